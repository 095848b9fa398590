/*
 * Annotated account record: user id, mobile number as a long, raw byte arrays for token, password
 * and device token, a push notification type and a union id.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiUserData {
    @TiFieldAnnotation(id = 1)
    public long userId;

    @TiFieldAnnotation(id = 2)
    public long mobileNo;

    @TiFieldAnnotation(id = 3)
    public byte [] token;

    @TiFieldAnnotation(id = 4)
    public byte [] password;

    @TiFieldAnnotation(id = 5)
    public byte [] deviceToken;

    @TiFieldAnnotation(id = 6)
    public int pushNotificationType;

    @TiFieldAnnotation(id = 7)
    public String unionId;
}
