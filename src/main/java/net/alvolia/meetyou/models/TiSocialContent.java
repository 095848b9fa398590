/*
 * Holds one social post whose contentType selects which of the message, forward or event parts is
 * meaningful, and getFromId and setFromId route the author id to that part. The comment, forward,
 * like, bonus and own-comment lists and the optional order all hang off the same object.
 */
package net.alvolia.meetyou.models;

import java.util.ArrayList;

public class TiSocialContent {
    public static final int DELETEDTYPE = 0xff;
    public static final int ORIGINALTYPE = 1; //原创型文章、日志
    public static final int FORWARDTYPE = 2;  //转发型文章、日志
    public static final int EVENTTYPE = 16;  //活动
    public long contentId;
    public TiSocialContentMessage message;
    public TiSocialContentForward forward;
    public TiSocialContentEvent event;
    public int contentType;
    public boolean anomymous;
    public long dateTime;
    /**
     * Always four slots, allocated with every instance.
     */
    public int[] commentCounts = new int[4];
    public int socialType;
    public ArrayList<TiSocialContentComment> comments = new ArrayList<TiSocialContentComment>();
    public ArrayList<TiSocialContentForward> forwards = new ArrayList<TiSocialContentForward>();
    public ArrayList<TiSocialContentLike> likes = new ArrayList<TiSocialContentLike>();
    public ArrayList<TiSocialContentBonus> bonuses = new ArrayList<TiSocialContentBonus>();
    public ArrayList<TiSocialContentComment> mycomments = new ArrayList<TiSocialContentComment>();
    public TiSocialOrder socialOrder;
    /**
     * Returns -1 when contentType matches no case, as with DELETEDTYPE (255), or when the matching
     * part and every later part are null. Because each break sits inside its null check, an
     * ORIGINALTYPE post with a null message but a set forward returns forward.fromId.
     */
    public long getFromId() {
        long fromId = -1;
        // a missing part falls through to the next content kind
        switch (contentType) {
            case ORIGINALTYPE:
                if (message != null) {
                    fromId = message.fromId;
                    break;
                }
            case FORWARDTYPE:
                if (forward != null) {
                    fromId = forward.fromId;
                    break;
                }
            case EVENTTYPE:
                if (event != null) {
                    fromId = event.fromId;
                    break;
                }
        }
        return fromId;
    }

    /**
     * There is no null check and no fall-through here, so the part matching contentType must
     * already be set. Any other type, such as DELETEDTYPE, changes nothing.
     */
    public void setFromId(long fromId) {
        switch (contentType) {
            case ORIGINALTYPE:
                message.fromId = fromId;
                break;
            case FORWARDTYPE:
                forward.fromId = fromId;
                break;
            case EVENTTYPE:
                event.fromId = fromId;
                break;
        }
    }
}
