/*
 * Social feed kinds as plain int constants numbered 1 through 8, with no enum to restrict which
 * values are used.
 */
package net.alvolia.meetyou.models;

public class TiSocialType {
    public static final int SOCIAL = 1;
    public static final int ANONYMOUSSOCIAL = 2;
    public static final int SOCIALEVENT = 3;
    public static final int MYSOCIAL = 4;
    public static final int MYANONYMOUSSOCIAL = 5;
    public static final int MYEVENT = 6;
    public static final int MYJOINEVENT = 7;
    public static final int MYNOTFINISHEDEVENT = 8;
}
