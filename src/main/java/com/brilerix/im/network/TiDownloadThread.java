/*
 * Downloads a URL to a file on its own thread and resumes from the file's current length with an
 * HTTP Range request. Progress is reported to a callback as 0 to 100, or -1 on an oversized result
 * or an exception. A static map keyed by URL holds the running download; starting another download
 * of the same URL tells the older thread to stop.
 */
package com.brilerix.im.network;

import com.brilerix.ticommon.tiutil.TiCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class TiDownloadThread extends Thread {
    /**
     * Entries are removed with remove(key, value), so an older thread that finishes late cannot
     * evict a newer one for the same URL.
     */
    private static final ConcurrentHashMap<String, TiDownloadThread> activeDownloads = new ConcurrentHashMap<>();
    private final TiCallback<Integer> progressCallback;
    private final String downloadUrl;
    private final String filePath;
    private int totalSize;
    private volatile boolean _running;

    public TiDownloadThread(String downloadUrl, int size, String filePath, TiCallback<Integer> callback) {
        setName("DownloadThread");
        this.downloadUrl = downloadUrl;
        totalSize = size;
        this.filePath = filePath;
        this.progressCallback = callback;
    }

    public void download() {
        // Cancelling only clears the older thread's flag, and that thread stops at its next loop
        // check.
        TiDownloadThread t = activeDownloads.put(this.downloadUrl, this);
        if (t != null) {
            t.cancel();
        }
        start();
    }

    public void cancel() {
        _running = false;
    }

    @Override
    public void run() {
        _running = true;
        OkHttpClient client = new OkHttpClient();
        Response response = null;
        try {
            // A size of 0 means unknown, so a separate GET reads Content-Length; getContentLength
            // returns -1 when the server omits it.
            if (totalSize == 0){
                URL url = new URL(downloadUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestMethod("GET");
                totalSize = connection.getContentLength();
                connection.disconnect();
            }
            // If the path has no "/", lastIndexOf returns -1 and substring throws; the catch then
            // reports -1.
            int mkDirIndex = filePath.lastIndexOf("/");
            String dir = filePath.substring(0, mkDirIndex);
            File mkdir = new File(dir);
            mkdir.mkdirs();
            File f = new File(filePath);
            // The bytes already on disk are the resume offset; this is 0 when the file does not
            // exist.
            long completedSize = f.length();
            if (completedSize == totalSize) {
                progressCallback.process(100);
                return;
            }
            // resume from the bytes already on disk
            Request request = new Request.Builder().url(downloadUrl).header("RANGE", "bytes=" + completedSize + "-").build();
            response = client.newCall(request).execute();
            if (response != null && response.isSuccessful()) {
                byte[] buffer = new byte[8192];
                int length;
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    RandomAccessFile file = new RandomAccessFile(f, "rwd");
                    try {
                        file.seek(completedSize);
                        InputStream inputStream = responseBody.byteStream();
                        BufferedInputStream bis = new BufferedInputStream(inputStream);
                        while ((length = bis.read(buffer)) > 0 && _running) {
                            file.write(buffer, 0, length);
                            completedSize += length;
                            // The percentage uses long arithmetic before the int cast, so 400 of
                            // 1000 bytes gives 40. The loop ends once exactly totalSize is
                            // reached, and 100 is reported after the loop.
                            if (completedSize != totalSize)
                                progressCallback.process((int) (completedSize * 100 / totalSize));
                            else
                                break;
                        }
                    } finally {
                        file.close();
                    }
                }
                // A cancel or a short stream reports a partial percentage and keeps the file for a
                // later resume. Going past the expected size reports -1 and deletes the file.
                if (completedSize > totalSize) {
                    progressCallback.process(-1);
                    f.delete();
                } else {
                    if (completedSize < totalSize) {
                        progressCallback.process((int) (completedSize * 100 / totalSize));
                    }
                    else {
                        progressCallback.process(100);
                    }
                }
            } else {
                // A non-success status reports the percentage already on disk and deletes the
                // file, so the next attempt starts from zero.
                progressCallback.process((int) (completedSize * 100 / totalSize));
                f.delete();
            }
            response.body().close();
        } catch (Exception e) {
            e.printStackTrace();
            progressCallback.process(-1);
        } finally {
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }
        activeDownloads.remove(downloadUrl, this);
    }
}
