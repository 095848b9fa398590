/*
 * Formats byte counts as readable sizes, using 1024 as the step between units.
 */
package net.alvolia.meetyou.utils;

import java.text.DecimalFormat;

public class FileUtils {

    /**
     * Sizes in the largest unit they reach, with two decimals: 1536 gives "1.50KB".
     */
    public static String FormetFileSize(long size) {
        // DecimalFormat rounds, so 1048575 bytes shows as "1024.00KB" instead of moving up to MB.
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024L) {
            return df.format((double) size) + "B";
        } else if (size < 1024L * 1024) {
            return df.format((double) size / 1024) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format((double) size / (1024 * 1024)) + "MB";
        }
        return df.format((double) size / (1024L * 1024 * 1024)) + "GB";
    }
}
