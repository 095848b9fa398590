package net.alvolia.meetyou.utils;

import java.io.File;

public class ClearWebViewCache {

    /**
     * Deletes the files under dir, at any depth, last modified before the given time in epoch
     * milliseconds; the folders stay. Returns how many files were deleted.
     */
    public static int clearCacheFolder(File dir, long time) {
        int deleted = 0;
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return 0;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleted += clearCacheFolder(child, time);
            } else if (child.lastModified() < time && child.delete()) {
                deleted++;
            }
        }
        return deleted;
    }
}
