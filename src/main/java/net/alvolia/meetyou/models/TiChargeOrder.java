/*
 * Charge order built by three factories, each fixing refType: 1 for a balance top-up, 2 for an
 * event ticket and 3 for a social charge. The two that take a double scale it by 100 and round it,
 * while the social one takes an int that is already scaled.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiChargeOrder {
    /**充值金额*/
    @TiFieldAnnotation(id=1)
    public int amount;
    
    /**外部请求类型*/
    @TiFieldAnnotation(id=2)
    public int refType;
    
    /**外部请求的内部ID*/
    @TiFieldAnnotation(id=3)
    public String refId;
    
    /**
     * Scales a decimal amount by 100 and rounds it to an int. For example, 12.5 gives 1250 with
     * refType 1.
     */
    public static TiChargeOrder getChargeBalance(double _amount, String _refId){
        TiChargeOrder order = new TiChargeOrder();
        order.amount = (int) Math.round(_amount*100);
        order.refType = 1;
        order.refId = _refId;
        return order;
    }
    
    /**
     * The amount is used unchanged, so pass it already in hundredths.
     */
    public static TiChargeOrder getSocialCharge(int _amount, String _refId){
    	TiChargeOrder order = new TiChargeOrder();
        order.amount = _amount;
        order.refType = 3;
        order.refId = _refId;
        return order;
    }
    
    /**
     * Same scaling as getChargeBalance, so 3.99 gives 399; refId stays null.
     */
    public static TiChargeOrder getEventTicket(double _amount){
    	TiChargeOrder order = new TiChargeOrder();
        order.amount = (int) Math.round(_amount*100);
        order.refType = 2;
        return order;
    }
}
