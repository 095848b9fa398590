/*
 * Holds one social notification; the raw socialContent bytes are parsed into a TiMessage only on
 * the first request and then cached.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;

public class TiSocialNotify {
    public long fromId;
    public long contentId;
    public int type;
    public long commentId;
    public long dateTime;
    public String comment;
    public byte[] socialContent;

    private TiMessage contentMessage;

    /**
     * The parse runs at most once per successful result, and while socialContent is null the
     * method keeps returning null.
     */
    public TiMessage getContentMessage() {
        if (contentMessage == null && socialContent != null) {
            contentMessage = TiMessageParser.parse(socialContent);
        }
        return contentMessage;
    }
}
