/*
 * Published resource or service: id, area, type, charge mode, image URLs as a StringArray field,
 * description and publisher id. The publisher id is a boxed Long, so it can be null, unlike the
 * int resource id.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation.TiFieldType;

import java.util.ArrayList;

public class TiObjResource {

    /**资源Id*/
    @TiFieldAnnotation(id=1)
    public int resId;
    
    /**服务区域*/
    @TiFieldAnnotation(id=2)
    public String svcArea;
    
    /**服务分类*/
    @TiFieldAnnotation(id=3)
    public String svcType;
    
    /**服务收费方式*/
    @TiFieldAnnotation(id=4)
    public String chargeMode;
    
    /**图片列表*/
    @TiFieldAnnotation(id=5, fieldtype=TiFieldType.StringArray)
    public ArrayList<String> imageList;
    
    /**资源描述*/
    @TiFieldAnnotation(id=6)
    public String resDesc;
    
    /**发布者ID*/
    @TiFieldAnnotation(id=7)
    public Long userId;
}
