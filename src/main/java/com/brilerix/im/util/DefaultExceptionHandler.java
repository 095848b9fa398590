/*
 * Replaces the uncaught-exception handler: each crash is appended to a crash file under the data
 * path's "log" folder. Then it goes to the handler that was default when this one was created, or
 * the process is killed.
 */
package com.brilerix.im.util;

import android.content.Context;

import net.alvolia.meetyou.utils.Consts;

import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes an uncaught exception to the log folder, then hands it to the handler that was set before.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public DefaultExceptionHandler(Context context) {
        this.context = context;
        // Read at construction, so it is whatever handler was the default before this one.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // Opened in append mode, so each crash adds a time, package and thread line and a
            // stack trace.
            PrintWriter writer = new PrintWriter(new FileWriter(Consts.getDataPath() + "log/crash.txt", true));
            writer.println(System.currentTimeMillis() + " " + context.getPackageName() + " " + thread.getName());
            ex.printStackTrace(writer);
            writer.close();
        } catch (Exception e) {
            // A failed write still lets the crash go on to the previous handler below.
            e.printStackTrace();
        }

        if (previous != null) {
            previous.uncaughtException(thread, ex);
        } else {
            // With no earlier handler, the process ends here.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
