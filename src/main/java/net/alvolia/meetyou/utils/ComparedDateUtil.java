/*
 * Returns true when the given epoch-millisecond time is now or still in the future, and false once
 * it has passed.
 */
package net.alvolia.meetyou.utils;

import java.util.Date;

public class ComparedDateUtil {
    public static boolean isExpiredDate(long expired_date){
        Date nowDate = new Date();
        long now_date = nowDate.getTime();
        if(expired_date-now_date>=0){
            return true;
        }else{
            return false;
        }
    }
}
