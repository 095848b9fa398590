/*
 * Plain record pairing a comment id with a sender id and a timestamp.
 */
package net.alvolia.meetyou.models;

public class TiSocialContentLike {
    public long commentId;
    public long fromId;
    public long dateTime;
}
