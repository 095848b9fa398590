package com.brilerix.im.model;

/**
 * Codes are not contiguous: 0 to 11 are content kinds, and 32, 180, 181 and 241 are notices. A new
 * code must not reuse an existing value.
 */
public class TiChatMessageType {
	//文字
	public final static int MESSAGE = 0;
	//音频
	public final static int VOICE = 1;
	//图片
	public final static int IMAGE = 2;
	//文件
	public final static int FILE = 3;
	//名片
	public final static int VCARD = 4;
	//连接
	public final static int URL = 5;
	//位置
	public final static int LOCATION = 6;
	//视频消息
	public final static int VIDEO = 7;
	//红包消息
	public final static int BONUSPACKET = 8;
	//社交留言
	public final static int SOCIALMESSAGE = 9;
	//视频短消息
	public final static int VIDEOCLIP = 10;

	//URL消息
	public final static int URLMESSAGE = 11;

	//公告信息
	public final static int GUILDNOTICE = 32;

	//红包摇了
	public final static int BONUSPICKNOTICE=180;
	//红包被抢光了
    public final static int BONUSEXPIRENOTICE=181;

	//消息撤回
	public final static int RECALL = 241;

}
