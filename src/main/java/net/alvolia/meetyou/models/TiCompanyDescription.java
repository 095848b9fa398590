/*
 * Company text plus a list of picture URLs, the list marked as a StringArray field.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation.TiFieldType;

import java.util.ArrayList;

public class TiCompanyDescription {
    /**公司描述*/
    @TiFieldAnnotation(id=1)
    public String description;
    
    /**图片列表*/
    @TiFieldAnnotation(id=2, fieldtype = TiFieldType.StringArray)
    public ArrayList<String> picUrls;
}
