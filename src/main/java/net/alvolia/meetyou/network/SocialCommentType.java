/*
 * Integer codes for comment kinds, passed as the workers' type argument.
 */
package net.alvolia.meetyou.network;

public class SocialCommentType {
    public final static int COMMENT = 1;
    public final static int FORWARD = 2;
    public final static int LIKE = 3;
    public final static int BONUS = 4;
}
