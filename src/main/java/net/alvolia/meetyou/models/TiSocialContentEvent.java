/*
 * Describes an event post with numbered TiFieldAnnotation fields for the annotation-driven
 * converter; imgList is marked as a string array.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

import java.util.ArrayList;

public class TiSocialContentEvent {
    /**
     * It carries no annotation id, so it sits outside the numbered field set and has to be filled
     * separately.
     */
    public long contentId;
    @TiFieldAnnotation(id = 1)
    public long fromId;
    @TiFieldAnnotation(id = 2)
    public String subject;
    @TiFieldAnnotation(id = 3)
    public long startDate;
    @TiFieldAnnotation(id = 4)
    public long endDate;
    @TiFieldAnnotation(id = 5)
    public String city;
    @TiFieldAnnotation(id = 6)
    public String location;
    @TiFieldAnnotation(id = 7)
    public int maxSignUp;
    @TiFieldAnnotation(id = 8)
    public String spending;
    @TiFieldAnnotation(id = 9)
    public String details;
    @TiFieldAnnotation(id = 10, fieldtype = TiFieldAnnotation.TiFieldType.StringArray)
    public ArrayList<String> imgList;
}
