/*
 * Signup for a scene slot: speaker name, topic and picture URL, begin and end times, check-in and
 * check-out times, and an int status, with ids 1 to 8 in declaration order.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiSceneSignupInfo {
    /**场景报名演讲人姓名*/
    @TiFieldAnnotation(id=1)
    public String speakerName;
    
    /**场景报名主题*/
    @TiFieldAnnotation(id=2)
    public String title;
    
    /**场景报名人头像*/
    @TiFieldAnnotation(id=3)
    public String picurl;
    
    /**场景报名开始时间*/
    @TiFieldAnnotation(id=4)
    public long beginTime;
    
    /**场景报名结束时间*/
    @TiFieldAnnotation(id=5)
    public long endTime;
    
    /**场景报名签到时间*/
    @TiFieldAnnotation(id=6)
    public long checkinTime;
    
    /**场景报名签出时间*/
    @TiFieldAnnotation(id=7)
    public long checkoutTime;
    
    /**场景报名状态*/
    @TiFieldAnnotation(id=8)
    public int status;
}
