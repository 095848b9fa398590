/*
 * Normalizes a typed money amount string, and formats integer cent balances as text with two
 * decimals.
 */
package net.alvolia.meetyou.utils;

import java.text.DecimalFormat;

public class AmountUtils {
    /**
     * Keeps at most five integer digits with leading zeros stripped and at most two decimals, and
     * keeps a trailing dot. Example: "007.456" gives "7.45", "123456" gives "12345", ".5" gives
     * "0.5" and "12." gives "12.". An integer part that cannot be parsed becomes "0".
     */
    public static String getAmountByRule(String amount){
        String returnAmount;
        if(amount.equals("")){
            returnAmount = "";
        }else{
            String _int;
            String splitSign="";
            String _dec="";
            if(amount.contains(".")){
                _int = amount.substring(0,amount.indexOf("."));
                splitSign = ".";
                _dec = amount.substring(amount.indexOf(".")+1);
            }else{
                _int = amount;
            }
            if(_int.equals("")){
                _int = "0";
            }else{
                if(_int.length()>5){
                    _int = _int.substring(0,5);
                }
                try {
                    _int = Long.toString(Long.valueOf(_int));  //去掉前面0的显示
                } catch (NumberFormatException e) {
                    _int = "0";
                }
            }
            // Only the text before a second dot survives, so "1.2.3" yields "1.2".
            if(_dec.contains(".")){
                _dec = _dec.substring(0,_dec.indexOf("."));
            }
            if(_dec.length()>2){
                _dec = _dec.substring(0,2);
            }
            returnAmount = _int+splitSign+_dec;
        }
        return returnAmount;
    }
    public static String getBanlanceString(int money){
        // Example: 1234 cents gives "12.34" and 5 gives "0.05".
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(money/100d);
    }
}
