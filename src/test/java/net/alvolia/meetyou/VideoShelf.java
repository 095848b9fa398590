/*
 * Fakes the device's media store for tests. add() records a video file and registers its width,
 * height, duration and one frame filled with the given color with Robolectric's shadow retriever.
 * query() returns the recorded files as rows. The provider is registered under the media store
 * authority on the first add, so content queries for that authority reach this class. The file
 * list is static, so every instance sees the same videos.
 */
package net.alvolia.meetyou;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The phone's media store of videos (its media provider and what its retriever reads of a video):
 * the video files a test puts there, each 320x240, 2 s long, with one solid frame.
 */
public class VideoShelf extends ContentProvider {
    private static final ArrayList<File> videos = new ArrayList<File>();

    public static void add(File video, int color) {
        // Registers the provider only on the first add, while the list is still empty.
        if (videos.isEmpty()) Robolectric.setupContentProvider(VideoShelf.class, MediaStore.AUTHORITY);
        videos.add(video);
        String path = video.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // The duration is in milliseconds, so 2000 is 2 s. The frame is keyed at 1000000
        // microseconds, which is 1 s into the video.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        ShadowMediaMetadataRetriever.addFrame(path, 1000000, frame);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Columns follow the caller's projection, and only DATA and TITLE are filled, with the
        // path and the file name. Other columns stay null. Selection, arguments and sort are
        // ignored, so every recorded video comes back in add order.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File video : videos) {
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                if (MediaStore.Video.Media.DATA.equals(projection[c])) row[c] = video.getAbsolutePath();
                else if (MediaStore.Video.Media.TITLE.equals(projection[c])) row[c] = video.getName();
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The remaining operations do nothing: no type, no insert, and zero rows changed.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
