/*
 * One balance log entry: an int amount (id 1), type and description strings, and a long creation
 * time.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiBalanceLogObj {
    /**交易类型*/
    @TiFieldAnnotation(id=2)
    public String type;
    
    /**交易信息*/
    @TiFieldAnnotation(id=3)
    public String desc;

    /**交易金额*/
    @TiFieldAnnotation(id=1)
    public int balance;
    
    /** 创建时间*/
    @TiFieldAnnotation(id=4)
    public long createtime;
}
