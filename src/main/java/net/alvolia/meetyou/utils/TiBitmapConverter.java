/*
 * Loads image files bounded by a longest edge of 1280, 240 or 120 pixels. A bounds-only decode
 * picks a power-of-two sample size, and the sampled decode is then scaled down exactly. Results
 * can be cropped to a centered square or written out as JPEG.
 */
package net.alvolia.meetyou.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decodes pictures scaled down for upload and thumbnails, and saves them as JPEG.
 */
public class TiBitmapConverter {
    private static final int IMAGE_EDGE = 1280;
    private static final int THUMB_EDGE = 240;
    private static final int THUMB_EDGE_SMALL = 120;

    public static Bitmap revisionImageSize(String path) throws IOException {
        return decode(path, IMAGE_EDGE);
    }

    public static Bitmap revisionThumbSize(String path) throws IOException {
        return decode(path, THUMB_EDGE);
    }

    public static Bitmap revisionThumbSize2(String path) throws IOException {
        return decode(path, THUMB_EDGE_SMALL);
    }

    private static Bitmap decode(String path, int maxEdge) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the size is read, and outWidth and outHeight are not
        // positive when the file is not an image.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("not a picture: " + path);
        }

        int sample = 1;
        // Doubles the sample while the halved edge still reaches maxEdge: 4000x3000 at 1280 stops
        // at 2, since 4000/4 = 1000 is below 1280.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxEdge) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("not a picture: " + path);
        }

        int edge = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (edge <= maxEdge) {
            return bitmap;
        }
        // The exact scale finishes the job: the sampled 2000-pixel edge times 1280/2000 gives
        // 1280x960.
        float scale = (float) maxEdge / edge;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Writes dir + fileName; dir may end in a name prefix such as "thumb_".
     */
    public static File saveAsJpeg(Bitmap bitmap, String dir, String fileName) throws IOException {
        // No separator is added between dir and fileName.
        File file = new File(dir + fileName);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } finally {
            out.close();
        }
        return file;
    }

    public static Bitmap centerSquareScaleBitmap(Bitmap bitmap, int edge) {
        if (bitmap == null || edge <= 0) {
            return bitmap;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Crops the middle square of the shorter side, so 300x200 keeps x from 50 to 250, then
        // scales it to edge by edge.
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                (bitmap.getHeight() - side) / 2, side, side);
        return Bitmap.createScaledBitmap(square, edge, edge, true);
    }
}
