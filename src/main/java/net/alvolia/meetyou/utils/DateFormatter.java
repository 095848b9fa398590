/*
 * Formats message timestamps for display. The format patterns are read from string resources once,
 * when the class loads, so the application instance must exist before first use. getTimestamp
 * chooses a pattern by whether the year matches the current one. sessionTime gives relative labels
 * for recent times.
 */
package net.alvolia.meetyou.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;

public class DateFormatter {
    private static final String FORMAT = HuiyouApplication.getInstance().getString(R.string.format);
    private static final String formatWithYear = HuiyouApplication.getInstance().getString(R.string.format_with_year);
    private static final String formatDateWithYear = HuiyouApplication.getInstance().getString(R.string.format_date_with_year);
    private static final String formatOnlyDate = HuiyouApplication.getInstance().getString(R.string.format_only_date);
    public static String getTimestamp(long timestamp) {
        // 0 is treated as no timestamp and yields null, so callers must handle a null string.
        if (timestamp == 0) {
            return null;
        }
        Calendar messageCalendar = Calendar.getInstance();
        messageCalendar.setTimeInMillis(timestamp);
        Calendar currectCalendar = Calendar.getInstance();
        if (messageCalendar.get(Calendar.YEAR) == currectCalendar.get(Calendar.YEAR)) {
            SimpleDateFormat sdf = new SimpleDateFormat(FORMAT,Locale.getDefault());
            return sdf.format(new Date(timestamp));
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(formatWithYear,Locale.getDefault());
            return sdf.format(new Date(timestamp));
        }
    }
    public static String sessionTime(long whenSay){
        // Any time within 600000 ms (10 minutes) of now, including any future time, returns the
        // just-now string.
        if(System.currentTimeMillis() - whenSay <= 600000){
            return HuiyouApplication.getInstance().getString(R.string.just_now);
        }else {
            Calendar curCalendar = Calendar.getInstance();
            int curDay = curCalendar.get(Calendar.DAY_OF_YEAR);
            int curYear = curCalendar.get(Calendar.YEAR);
            Calendar thenCalendar = Calendar.getInstance();
            thenCalendar.setTimeInMillis(whenSay);
            int thenDay = thenCalendar.get(Calendar.DAY_OF_YEAR);
            int thenYear = thenCalendar.get(Calendar.YEAR);

            // Yesterday is detected by day of year within the same year. So a time on 31 December
            // seen on 1 January takes this year branch and shows the full date.
            if (curYear!=thenYear){
                //如果不是同一年，展示完整的日期格式
                SimpleDateFormat sdf = new SimpleDateFormat(formatDateWithYear,Locale.getDefault());
                return sdf.format(new Date(whenSay));
            }else {
                if (curDay == thenDay) {
                    //如果是同一天，展示时间
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    return sdf.format(new Date(whenSay));
                } else {
                    //如果不是同一天,再看是不是昨天
                    if (curDay == thenDay + 1) {
                        //如果是昨天
                        return HuiyouApplication.getInstance().getString(R.string.yesterday);
                    } else {
                        //如果不是昨天，显示日期
                        SimpleDateFormat sdf = new SimpleDateFormat(formatOnlyDate,Locale.getDefault());
                        return sdf.format(new Date(whenSay));
                    }
                }
            }
        }
    }
}
