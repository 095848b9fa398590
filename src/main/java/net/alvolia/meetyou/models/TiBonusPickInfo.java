/*
 * One pick of a packet: the picker, an int amount, the pick time and whether this pick was the
 * best one.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiBonusPickInfo {
    /**领取人*/
    @TiFieldAnnotation(id=1)
    public TiUserInfo pickUser;
    
    /**领取金额*/
    @TiFieldAnnotation(id=2)
    public int pickAmount;
    
    /**领取时间*/
    @TiFieldAnnotation(id=3)
    public long pickTime;
    
    /**领取是否为手气最佳*/
    @TiFieldAnnotation(id=4)
    public boolean bestRace;
}
