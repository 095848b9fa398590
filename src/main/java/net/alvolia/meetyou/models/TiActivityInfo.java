/*
 * Activity record with field ids 1 to 9 in declaration order, covering the publisher, subject,
 * start and end times, address, a signed-up user id and one ticket's title and int amount. Times
 * and user ids are long values.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiActivityInfo {
    /**活动Id*/
    @TiFieldAnnotation(id = 1)
    public int activityid;
    
    /**活动发起者Id*/
    @TiFieldAnnotation(id = 2)
    public long publishuserid;
    
    /**活动主题*/
    @TiFieldAnnotation(id = 3)
    public String subject;
    
    /**开始时间*/
    @TiFieldAnnotation(id = 4)
    public long begindatetime;
    
    /**结束时间*/
    @TiFieldAnnotation(id = 5)
    public long enddatetime;
    
    /**活动地址*/
    @TiFieldAnnotation(id = 6)
    public String address;
    
    /**报名用户Id*/
    @TiFieldAnnotation(id = 7)
    public long signupuserid;
    
    /**活动门票标题*/
    @TiFieldAnnotation(id=8)
    public String tickettitle;
    
    /**活动门票金额*/
    @TiFieldAnnotation(id=9)
    public int ticketamout;
}
