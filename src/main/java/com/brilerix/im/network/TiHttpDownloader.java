/*
 * Starts a background TiDownloadThread, which tells any running download of the same URL to stop.
 */
package com.brilerix.im.network;

import com.brilerix.ticommon.tiutil.TiCallback;

public class TiHttpDownloader {
    public static void download(String url, int size, String filePath, TiCallback<Integer> callback) {
        TiDownloadThread t = new TiDownloadThread(url, size, filePath, callback);
        t.download();
    }
}
