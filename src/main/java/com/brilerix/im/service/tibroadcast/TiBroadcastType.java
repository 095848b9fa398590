/*
 * Defines named int constants with no behavior of their own.
 */
package com.brilerix.im.service.tibroadcast;

/**
 * Values are compared as plain ints, so two names sharing a value could not be told apart. The
 * current set has no repeats, and every value lies between 1 and 255, so check this list before
 * adding one.
 */
public class TiBroadcastType {
	public static final int NEW_GROUP_JOINED = 48;
	public static final int EXITAPPLICATION = 242;
	public static final int CONTACTS_CHANGED = 1;
	public static final int CONTACTS_REQUEST_CHANGED = 2;

	public static final int DELETE_CHAT_MESSAGE = 224;

	public static final int SEND_RED_ENVELOPE_FINISH = 22;
	public static final int CLEAN_NOTIFICATION = 32;
	public static final int SOCIAL_CONTENT_UPDATE = 20;
	public static final int CONFERENCE_UPDATE = 146;
	public static final int LOGON_STATUS = 240;
	public static final int MAIN_SOCIAL_INPUTBAR = 251;

	public static final int GROUP_MEMBER_UPDATED = 49;
	public static final int GROUP_MEMBER_JOINED = 50;
	public static final int GROUP_MEMBER_REMOVED = 51;
	public static final int GROUP_JUMP_MAIN = 52;
	public static final int ZHIHUIGU_REFRESH = 25;
	public static final int CHAT_LIST_CHANGED = 17;
	public static final int CHAT_MESSAGE_VIDEO_PLAY = 21;//播放录制的视频消息
	public static final int SELF_USER_INFO_UPDATED = 254;
	public static final int MESSAGE_STATE_UPDATE = 13;
	public static final int ENTER_CHAT_ACTIVITY = 31;
	public static final int DISABLE_SYSTEM_NOTIFICATION = 33;
	public static final int TICOMMON_LOG_SWITCH = 34;
	public static final int FINISH_LAST = 35;
	public static final int GET_LOGON_STATUS = 241;
	public static final int UNREAD_GUILD_STATE = 244;//有了未读的公会数据
	public static final int UNREAD_GUILD_MANAGE_STATE = 245;

	public static final int GROUP_INFO_UPDATE = 63;

	public static final int PLEASE_RECONNECT = 246;
	public static final int BONUS_READEY_SUCCEED = 23;
	public static final int CHARGE_OK_SUCCEED = 24;
	public static final int DELETE_GROUP_MESSAGE = 225;

	public static final int MAIN_REMINDER_UPDATE = 253;
	public static final int MAIN_DOUBLE_CLICK = 252;//双击主页面的Tab

	public static final int NEW_MESSAGE = 16;
	public static final int NEW_SOCIAL_NOTIFY = 18;
	public static final int NOTIFY_LOGOFF = 255;
}
