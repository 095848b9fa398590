package net.alvolia.meetyou.models;

/**
 * 用于分享功能分享的对象
 *
 */
public class ShareObject {
    /**
     * 分享的标题
     */
    public String shareTitle;

    /**
     * 分享内容描述
     */
    public String shareDesc;

    /**
     * 分享的图片url
     */
    public String shareImageUrl;

    /**
     * 分享的url地址
     */
    public String shareUrl;

}
