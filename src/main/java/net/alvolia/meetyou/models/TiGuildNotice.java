/*
 * Guild notice with id, text, publish time and an attached file, the attachment being a
 * TiFileDescription marked as an Object field.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation.TiFieldType;

public class TiGuildNotice {
    /**公会公告ID*/
    @TiFieldAnnotation(id=1)
    public long noticeId;
    
    /**公会公告内容*/
    @TiFieldAnnotation(id=2)
    public String content;
    
    /**公会公告发布时间*/
    @TiFieldAnnotation(id=3)
    public long dateTime;
    
    /**公会公告文件附件*/
    @TiFieldAnnotation(id=4, fieldtype = TiFieldType.Object)
    public TiFileDescription fileDesc;
}
