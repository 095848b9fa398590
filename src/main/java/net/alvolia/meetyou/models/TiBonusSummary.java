/*
 * Red packet totals: count and int amount sent, then count and int amount received, ids 1 to 4.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiBonusSummary {
    /**发送红包个数*/
    @TiFieldAnnotation(id=1)
    public int sendCount;
    
    /**发送红包金额*/
    @TiFieldAnnotation(id=2)
    public int sendAmount;
    
    /**领取红包个数*/
    @TiFieldAnnotation(id=3)
    public int receiveCount;
    
    /**领取红包金额*/
    @TiFieldAnnotation(id=4)
    public int receiveAmount;
}
