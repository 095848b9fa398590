/*
 * One received packet: the sender's TiUserInfo and the TiBonusOrder, both marked as Object fields,
 * plus the picked amount as a long and the pick time.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation.TiFieldType;

public class TiBonusPickHistory implements TiBasiceBounsModel {
    /**发送人信息*/
    @TiFieldAnnotation(id=1, fieldtype=TiFieldType.Object)
    public TiUserInfo fromUser;
    
    /**红包订单信息*/
    @TiFieldAnnotation(id=2, fieldtype=TiFieldType.Object)
    public TiBonusOrder order;
    
    /**领取金额*/
    @TiFieldAnnotation(id=3)
    public long pickAmount;
    
    /**领取时间*/
    @TiFieldAnnotation(id=4)
    public long pickTime;
}
