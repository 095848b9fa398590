/*
 * Notice that a packet was picked, with sender and picker ids, the order and the pick status.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiBonusPickNotice {
    /**红包发送者ID*/
    @TiFieldAnnotation(id=1)
    public long senderId;
    
    /**领取者ID*/
    @TiFieldAnnotation(id=2)
    public long pickerId;
    
    /**订单*/
    @TiFieldAnnotation(id=3)
    public TiBonusOrder order;
    
    /**红包领取状态*/
    @TiFieldAnnotation(id=4)
    public int status;
}
