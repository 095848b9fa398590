package net.alvolia.meetyou.video.camera;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the small-video camera SDK's setup calls. Recording is not available here, so this
 * only keeps the cache folder ready.
 */
public class VCamera {

    private static String videoCachePath;

    public static void setVideoCachePath(String path) {
        videoCachePath = path;
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void initialize(Context context) {
        if (videoCachePath != null) {
            new File(videoCachePath).mkdirs();
        }
    }
}
