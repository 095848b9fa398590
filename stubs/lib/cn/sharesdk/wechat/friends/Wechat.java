// Stand-in for the ShareSDK library (cn.sharesdk.wechat.friends.Wechat): the WeChat platform,
// which is not available here (see cn.sharesdk.framework.Platform).
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

    public static final String NAME = "Wechat";
}
