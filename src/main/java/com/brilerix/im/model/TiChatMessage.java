/*
 * Plain record for one chat message, with its session, optional source id, payload and a sendMark
 * code.
 */
package com.brilerix.im.model;

import com.brilerix.ticommon.timessage.TiMessage;

public class TiChatMessage {
    public long id;
    public String messageId;
    public long serverDBId;
    public long sessionId;
    public Long sourceId;
    public TiMessage message;
    public long dateTime;
    public int sendMark;
    public int type;

    /**
     * Status codes 0 to 3; DELETED is -1, outside that range.
     */
    public static final int RECEVIED = 0;
    public static final int SENDING = 1;
    public static final int SENDOK = 2;
    public static final int SENDFAILED = 3;
    
    public static final int DELETED = -1;
}
