/*
 * Flags a click as a double click when it comes under 800 ms after the last accepted one. Flagged
 * clicks leave the timer unchanged.
 */
package net.alvolia.meetyou.utils;

public class NoDoubleCLickUtil {
    private static long lastClickTime;
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if ( 0 < timeD  && timeD < 800) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
