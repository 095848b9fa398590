/*
 * Builds a grid of the device's videos and returns the one the user picks to the calling screen.
 * onCreate first reads all video file paths from the MediaStore into videoPaths, then builds the
 * grid adapter, whose constructor starts two background threads: a loader fed by a queue of image
 * views and a prefetcher that walks the whole list. Both threads fill one path-to-bitmap cache
 * that is locked for every read and write, and finished images are posted back to the UI thread
 * through a Handler. Tapping a cell under 20 MB writes a square JPEG thumbnail next to the video,
 * sets the path as the result and closes the screen.
 */
package net.alvolia.meetyou.ui.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.ui.controls.MyImageView;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.utils.TiBitmapConverter;
import net.alvolia.meetyou.video.camera.TiVideoRecorderActivity;

/**
 *
 * 读取手机本地视频列表
 */
public class LocalVideoListActivity extends SwipeBackActivity {

    private TiToolbar toolbar;
    private GridView gridView;
    private Handler handler;
    /**
     * Maps a video path to its thumbnail; the loader thread, the prefetch thread and the UI thread
     * all use it, so every access goes through getCached and putCached, which lock on this map.
     */
    private HashMap<String, Bitmap> thumbnailCache;
    private Thread loaderThread;
    /**
     * Image views waiting for a thumbnail; getView adds them and the loader thread removes them in
     * order.
     */
    private LinkedBlockingQueue<MyImageView> loadQueue;
    private Bitmap thumbnail;
    private Drawable placeholder;
    /**
     * Binary unit sizes of 1024, 1048576 and 1073741824 bytes, used by formatSize.
     */
    private long bytesPerKb = 1024, bytesPerMb = bytesPerKb * 1024,
            bytesPerGb = bytesPerMb * 1024;
    private ArrayList<String> videoPaths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_video_list);
        // Must run before initFindView, because the adapter built there reads videoPaths in
        // getCount and copies it in the prefetch thread.
        getSDCardVideoFiles();    //读取视频列表
        initFindView();
    }

    private void initFindView() {
        toolbar = (TiToolbar) findViewById(R.id.act_localvideo_toolbar);
        toolbar.addRightView(TiToolbar.NORMALTRANSPARENTMALRIGHTTV);
        toolbar.setRightEnabled(true);
        toolbar.setToolbarRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        gridView = (GridView) findViewById(R.id.act_localvideo_gv);
        gridView.setAdapter(new VideoGridAdapter());
    }

    //读取手机本地视频文件
    public void getSDCardVideoFiles() {
        videoPaths = new ArrayList<String>();

        ContentResolver cr = this.getContentResolver();
        String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE};
        // Sorted by title; only the DATA column, the file path, is read below.
        Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Video.Media.TITLE);

        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                String address = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                videoPaths.add(address);
            }
        }
        cursor.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loaderThread != null) {
            // Interrupting wakes loadQueue.take() with an InterruptedException, which the loader's
            // catch absorbs, ending its loop.
            loaderThread.interrupt();
        }
    }

    /**
     * Picks the largest unit the size reaches and prints two decimals. For example, 1536 bytes is
     * 1.5 KB and gives "1.50 kb", while 500 stays "500 b" with no decimals.
     */
    private String formatSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        String s;
        if (size < bytesPerKb) {
            s = size + " b";
        } else if (size < bytesPerMb) {
            double value = (double) size / bytesPerKb;
            s = df.format(value) + " kb";
        } else if (size < bytesPerGb) {
            double value = (double) size / bytesPerMb;
            s = df.format(value) + " mb";
        } else {
            double value = (double) size / bytesPerGb;
            s = df.format(value) + " gb";
        }
        return s;
    }

    private void loadThumbnails() {

        // Created on the UI thread, so posts made to it from the loader run on the UI thread.
        handler = new Handler();
        thumbnailCache = new HashMap<String, Bitmap>();
        loadQueue = new LinkedBlockingQueue<MyImageView>();
        placeholder = ContextCompat.getDrawable(this, R.color.white);

        loaderThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Blocks on take() until getView queues a view; each queued view carries its
                    // video path as its tag.
                    while (true) {

                        MyImageView iv = loadQueue.take();
                        if (iv == null)
                            return;

                        String path = (String) iv.getTag();

                        if (getCached(path) == null) {

                            // The small MICRO_KIND thumbnail is built only when neither thread has
                            // cached this path yet.
                            thumbnail = ThumbnailUtils.createVideoThumbnail(path,
                                    MediaStore.Video.Thumbnails.MICRO_KIND);    //取小文件速度快

                            putCached(path, thumbnail);
                        }

                        // Posts even when the cache already held the path, so a view that was
                        // queued again still gets its image.
                        showThumbnail(iv);
                    }
                } catch (Exception e) {
                }
            }
        });
        loaderThread.start();

        // Prefetches the larger MINI_KIND thumbnails for every path, last to first, over a copy of
        // the list. Each thread checks the cache before building, but if both build the same path,
        // the later put replaces the earlier bitmap.
        new Thread(new Runnable() {
            @Override
            public void run() {

                ArrayList<String> tempAddress = new ArrayList<>();
                tempAddress.addAll(videoPaths);
                for (int i = tempAddress.size() - 1; i >= 0; i--) {
                    String path = tempAddress.get(i);

                    if (getCached(path) == null) {

                        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path,
                                MediaStore.Video.Thumbnails.MINI_KIND);
                        putCached(path, thumb);
                    }
                }
            }
        }).start();
    }

    private void showThumbnail(final MyImageView iv) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The tag is read again when the post runs, so a view recycled to another path
                // meanwhile shows that path's cached entry, or none.
                iv.setImageBitmap(getCached((String) iv.getTag()));
            }
        });
    }

    private Bitmap getCached(String path) {
        synchronized (thumbnailCache) {
            return thumbnailCache.get(path);
        }
    }

    private void putCached(String path, Bitmap bitmap) {
        synchronized (thumbnailCache) {
            thumbnailCache.put(path, bitmap);
        }
    }

    /**
     * Its constructor calls loadThumbnails, which creates the handler, cache, queue and
     * placeholder that getView needs.
     */
    class VideoGridAdapter extends BaseAdapter {

        public VideoGridAdapter() {
            loadThumbnails();
        }

        @Override
        public int getCount() {
            return videoPaths.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View v, ViewGroup parent) {

            if (v == null) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.inflate_localvideo_item, parent, false);

            }
            final TextView tv = (TextView) v.findViewById(R.id.inflate_localvideo_time_tv);
            MyImageView iv = (MyImageView) v.findViewById(R.id.inflate_localvideo_iv);

            // Queues a load only for a new view or one now bound to another path, so binding the
            // same cell again adds no duplicate.
            if ((iv.getTag() == null) || (!iv.getTag().equals(videoPaths.get(position)))) {
                iv.setImageDrawable(placeholder);
                iv.setTag(videoPaths.get(position));
                loadQueue.add(iv);
            }
            final File file = new File(videoPaths.get(position));
            tv.setText(formatSize(file.length()));

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The limit is 20 * 1024 * 1024 = 20,971,520 bytes; a larger file only shows a
                    // toast, and the list stays open.
                    if (file.length() <= (20 * 1024 * 1024)) {
                        returnVideo(videoPaths.get(position));
                    } else {
                        HuiyouApplication.getInstance().shortToast("文件大小超过20MB");
                    }
                }
            });
            return v;
        }
    }

    /**
     * Prefers the cached thumbnail, otherwise builds a MINI_KIND one synchronously on the UI
     * thread, then crops it to a centered 180-pixel square.
     */
    private void returnVideo(String path) {

        Bitmap thumb = null;
        if (getCached(path) != null) {
            thumb = getCached(path);
        } else {
            thumb = ThumbnailUtils.createVideoThumbnail(path,
                    MediaStore.Video.Thumbnails.MINI_KIND);
        }
        thumb = TiBitmapConverter.centerSquareScaleBitmap(thumb, 180);
        // Keeps everything up to and including the last dot and appends jpg, so /sdcard/a/clip.mp4
        // becomes /sdcard/a/clip.jpg.
        String thumbPath = path.substring(0, path.lastIndexOf(".") + 1) + "jpg";

        saveThumbnail(thumb, thumbPath);

        // The intent is not started; setResult only hands its "path" extra back to the caller.
        Intent i = new Intent(this, TiVideoRecorderActivity.class);
        i.putExtra("path", path);
        setResult(RESULT_OK, i);
        finish();
    }

    private void saveThumbnail(Bitmap bitmap, String path) {
        try {
            File file = new File(path);
            FileOutputStream stream = new FileOutputStream(file);
            // JPEG at quality 75; on IOException a retry toast is shown, but returnVideo still
            // sets the result and finishes.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
            stream.flush();
            stream.close();
        } catch (IOException e) {
            HuiyouApplication.getInstance().shortToast("请重试");
        }
    }

    /**
     * The cast requires an Activity context; the pick arrives in that activity's onActivityResult
     * with request code 500, RESULT_OK and the "path" extra.
     */
    public static void goToLocalVideoListActivity(Context context){
        Intent i = new Intent(context, LocalVideoListActivity.class);
        ((Activity)context).startActivityForResult(i, 500);
    }
}
