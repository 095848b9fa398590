/*
 * One sent red packet as history: the nested TiBonusOrder marked as an Object field, then status,
 * counts of picked and expired packets, and creation time.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation.TiFieldType;

public class TiBonusHistory implements TiBasiceBounsModel {
    /**红包设置{@link TiBonusOrder}*/
    @TiFieldAnnotation(id=1, fieldtype=TiFieldType.Object)
    public TiBonusOrder order;
    
    /**红包状态*/
    @TiFieldAnnotation(id=2)
    public int status;
    
    /**领取人数*/
    @TiFieldAnnotation(id=3)
    public int pickcount;
    
    /**过期人数*/
    @TiFieldAnnotation(id=4)
    public int expirecount;
    
    /**创建时间*/
    @TiFieldAnnotation(id=5)
    public long createtime;
}
