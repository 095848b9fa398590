/*
 * Complaint by a user about a feed item, which may also name a comment or a forward.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiReportModel {
    /**投诉人ID*/
    @TiFieldAnnotation(id=1)
    public long userId;
    
    /**投诉的动态ID*/
    @TiFieldAnnotation(id=2)
    public long contentId;
    
    /**投诉的评论ID*/
    @TiFieldAnnotation(id=3)
    public Long commentId;
    
    /**
     * Boxed like commentId, so it may be null.
     */
    @TiFieldAnnotation(id=4)
    public Long forwardId;
}
