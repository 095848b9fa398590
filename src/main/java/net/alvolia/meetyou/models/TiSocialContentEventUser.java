/*
 * Annotated record of one event participant; checkInDateTime and evaluation are boxed, so they can
 * stay null.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiSocialContentEventUser {
    @TiFieldAnnotation(id = 1)
    public long userId;
    @TiFieldAnnotation(id = 2)
    public String nickName;
    @TiFieldAnnotation(id = 3)
    public String pictureURL;
    @TiFieldAnnotation(id = 4)
    public Long checkInDateTime;
    @TiFieldAnnotation(id = 5)
    public Integer evaluation;
}
