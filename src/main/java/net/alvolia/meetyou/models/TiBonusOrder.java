/*
 * Red packet order: target id and target type, packet count, total int amount, a flag for the
 * luck-split mode, an order string and a greeting, embedded in history and pick records.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiBonusOrder {
    /**发送目标ID*/
    @TiFieldAnnotation(id=1)
    public long toid;
    
    /**发送目标类型*/
    @TiFieldAnnotation(id=2)
    public int type;
    
    /**红包数*/
    @TiFieldAnnotation(id=3)
    public int number;
    
    /**红包总金额*/
    @TiFieldAnnotation(id=4)
    public int amount;
    
    /**是否为拼手气红包*/
    @TiFieldAnnotation(id=5)
    public boolean isGroup;
    
    /**订单信息*/
    @TiFieldAnnotation(id=6)
    public String orderString;
    
    /**问候语*/
    @TiFieldAnnotation(id=7)
    public String body;
}
