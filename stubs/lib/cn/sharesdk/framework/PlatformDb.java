// Stand-in for the ShareSDK library (cn.sharesdk.framework.PlatformDb): the stored account of a
// platform. No account is ever stored here, so every value is null.
package cn.sharesdk.framework;

public class PlatformDb {

    public String getUserId() {
        return null;
    }

    public String getUserIcon() {
        return null;
    }

    public String getToken() {
        return null;
    }

    public String get(String key) {
        return null;
    }
}
