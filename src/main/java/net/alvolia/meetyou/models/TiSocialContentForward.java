/*
 * A forward is itself a message, plus the source post id and the forwarded message nested inside.
 */
package net.alvolia.meetyou.models;

public class TiSocialContentForward extends TiSocialContentMessage {
    public long sourceContentId;
    public TiSocialContentMessage message;
}
