/*
 * Plain record of one comment, with reply id, author id, text, order string and timestamp.
 */
package net.alvolia.meetyou.models;

public class TiSocialContentComment {
    public long commentId;
    public long replyId;
    public long fromId;
    public String comment;
    public String orderString;
    public long dateTime;
}
