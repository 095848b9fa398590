/*
 * One entry in the chat list, with numbered fields 1 to 7 for serialization; messageId and message
 * have no annotation and stay out of it.
 */
package com.brilerix.im.model;

import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiChatListModel {
    @TiFieldAnnotation(id = 1)
    public Long sessionId;

    @TiFieldAnnotation(id = 2)
    public long sourceId;
    
    @TiFieldAnnotation(id = 3)
    public Integer messageType;
    
    @TiFieldAnnotation(id = 4)
    public Integer isTop;

    @TiFieldAnnotation(id = 5)
    public Integer unread;
    
    @TiFieldAnnotation(id = 6)
    public Long dateTime;
    
    @TiFieldAnnotation(id = 7)
    public Integer status;
    
    public byte[] messageId;
    
    public TiMessage message;
    
    /**
     * A positive sourceId marks a group chat; 0 or below means a one-to-one chat.
     */
    public boolean isGroup() {
    	return sourceId > 0;
    }
}
