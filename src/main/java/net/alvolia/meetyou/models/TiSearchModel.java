/*
 * Search filter: gender, hometown and residence lists as StringArray fields, an industry label as
 * an Object field, and a boxed Long search id that may be null.
 */
package net.alvolia.meetyou.models;

import com.brilerix.im.model.TiLabelInfo;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation.TiFieldType;

import java.util.ArrayList;

public class TiSearchModel {
	/**性别*/
    @TiFieldAnnotation(id=1)
    public int gender;
    
    /**籍贯*/
    @TiFieldAnnotation(id=2, fieldtype=TiFieldType.StringArray)
    public ArrayList<String> homeTown;
    
    
    /**本地*/
    @TiFieldAnnotation(id=3, fieldtype=TiFieldType.StringArray)
    public ArrayList<String> residence;
    
    /**行业*/
    @TiFieldAnnotation(id=4, fieldtype=TiFieldType.Object)
    public TiLabelInfo industry;
    
    /**搜索ID*/
    @TiFieldAnnotation(id=5)
    public Long searchId;
}
