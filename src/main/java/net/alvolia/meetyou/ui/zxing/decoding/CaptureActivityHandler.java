/*
 * Drives a scan loop between the main thread and a worker: the constructor sets zxing hints,
 * starts the decode thread and the camera preview, and asks CameraManager for one frame. That
 * frame reaches decodeHandler; decode posts DECODE_SUCCEEDED or DECODE_FAILED back to this
 * handler, and a failure asks for the next frame. As a result, at most one frame is requested at a
 * time. The loop ends with the first success or with quitSynchronously, after which running is
 * false and queued results are ignored.
 */
package net.alvolia.meetyou.ui.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

import net.alvolia.meetyou.ui.activities.MipcaActivityCapture;
import net.alvolia.meetyou.ui.zxing.camera.CameraManager;
import net.alvolia.meetyou.ui.zxing.view.ViewfinderResultPointCallback;

/**
 * Runs the scan on the UI thread's side: camera frames are decoded on a worker thread with zxing,
 * a found code goes to the activity's handleDecode, and a miss asks the camera for the next frame.
 */
public final class CaptureActivityHandler extends Handler {

    /**
     * DECODE goes to decodeHandler on the worker thread; the other two come back to this handler.
     */
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    private final MipcaActivityCapture activity;
    private final MultiFormatReader reader;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private boolean running;

    public CaptureActivityHandler(MipcaActivityCapture activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        // Bound to the main looper whatever thread constructs it, so handleDecode and
        // drawViewfinder run on the UI thread.
        super(Looper.getMainLooper());
        this.activity = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // A null or empty format list leaves POSSIBLE_FORMATS unset and the choice of formats to
        // the reader.
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        // The reader reports candidate points to the viewfinder while decoding, which happens on
        // the decode thread.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ViewfinderResultPointCallback(activity.getViewfinderView()));
        reader = new MultiFormatReader();
        reader.setHints(hints);

        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };

        // running must be true before the first frame is requested, or the result of that frame
        // would be dropped.
        running = true;
        CameraManager.get().startPreview();
        requestNextFrame();
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        switch (message.what) {
            case DECODE_SUCCEEDED:
                // No further frame is requested after a success; whether scanning resumes is left
                // to the activity.
                running = false;
                Object[] found = (Object[]) message.obj;
                activity.handleDecode((Result) found[0], (Bitmap) found[1]);
                break;
            case DECODE_FAILED:
                requestNextFrame();
                break;
        }
    }

    public void quitSynchronously() {
        running = false;
        CameraManager.get().stopPreview();
        // The decode thread gets up to 500 ms to finish a frame in progress; removing the result
        // messages only after the join drops anything it posted meanwhile.
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the caught exception cleared.
            Thread.currentThread().interrupt();
        }
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }

    private void requestNextFrame() {
        CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
        activity.drawViewfinder();
    }

    /**
     * Runs on the decode thread. The frame is a YUV preview whose first width * height bytes are
     * the luminance.
     */
    private void decode(byte[] data, int width, int height) {
        Result result = null;
        PlanarYUVLuminanceSource source = null;
        try {
            // The whole frame is the crop region, so the whole preview is searched, not only the
            // framing rect.
            source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            result = null;
        } finally {
            // Clears the reader's state after every attempt, success or failure.
            reader.reset();
        }
        if (result != null) {
            // The thumbnail of the decoded frame is sent with the result as a Bitmap.
            int[] pixels = source.renderThumbnail();
            Bitmap barcode = Bitmap.createBitmap(pixels, source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
            obtainMessage(DECODE_SUCCEEDED, new Object[] {result, barcode}).sendToTarget();
        } else {
            obtainMessage(DECODE_FAILED).sendToTarget();
        }
    }
}
