/*
 * Request to withdraw an int amount to a corporate bank account, with bank name, account number,
 * holder name and contact.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiPickToCorporateAccountOrder {
    /**提取到对公账户金额*/
    @TiFieldAnnotation(id=1)
    public int amount;

    /**银行名称*/
    @TiFieldAnnotation(id=2)
    public String bankname;
    
    /**银行卡账号*/
    @TiFieldAnnotation(id=3)
    public String account;
    
    /**银行卡持有人*/
    @TiFieldAnnotation(id=4)
    public String accountname;
    
    /**联系方式*/
    @TiFieldAnnotation(id=5)
    public String contact;
}
