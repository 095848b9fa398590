/*
 * Draws the scanner overlay on the camera preview. It dims everything outside the framing
 * rectangle from CameraManager, then shows either a decoded result bitmap inside the frame or an
 * animated sweeping line with a hint text and dots for candidate points. Points arrive through
 * addPossibleResultPoint into possiblePoints. Each onDraw swaps that set out, draws its points
 * large, and draws the previous frame's points small and half transparent before dropping them.
 * While no result bitmap is set, onDraw re-posts an invalidate of the frame area every 10 ms, so
 * the animation keeps running until drawResultBitmap is called.
 */
package net.alvolia.meetyou.ui.zxing.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.Collection;
import java.util.HashSet;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.zxing.camera.CameraManager;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the laser scanner animation and result points.
 */
public final class ViewfinderView extends View {

    private Paint paint;
    private Bitmap resultBitmap;
    private final int maskColor;
    private final int resultColor;
    private final int possiblePointColor;
    /**
     * Points gathered since the last draw. onDraw replaces this with a fresh set each time it
     * renders a non-empty batch.
     */
    private Collection<ResultPoint> possiblePoints;
    /**
     * The batch drawn on the previous frame, which is redrawn once as faded small dots. It is null
     * when that frame had no points.
     */
    private Collection<ResultPoint> lastPossiblePoints;
    private Bitmap frameBitmap;
    private Bitmap lineBitmap;
    /**
     * Current bottom edge of the revealed sweep line, in view pixels. It moves down 10 px per draw
     * and wraps back to frame.top.
     */
    private int scanLineY;
    private int frameBottom;
    /**
     * Creates a new instance of the <code>ViewfinderView</code> class
     * 
     */
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // density is static, so the most recently constructed instance sets it for all instances.
        // It scales the default size, the text size and the text offset.
        density = context.getResources().getDisplayMetrics().density;
        defaultSize = (int) (20 * density);
        // Initialize these once for performance rather than calling them every time in onDraw().
        paint = new Paint();

        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);
        possiblePointColor = resources.getColor(R.color.possible_result_points);
        possiblePoints = new HashSet<>(5);
        frameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sweep_bg_frame);
        lineBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.sweep_bg_line);
    }

    /**
     * Set on the first draw that has a framing rect, so the sweep starts at the frame top.
     */
    boolean initialized;
    private static float density;
    private int defaultSize;
    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = CameraManager.get().getFramingRect();
        if (frame == null) { // 判断相机是否初始化，没有则返回
            return;
        }

        if(!initialized) {
            initialized = true;
            scanLineY = frame.top;
            frameBottom = frame.bottom;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(resultBitmap != null ? resultColor : maskColor); // 获取掩模颜色

        // The four rectangles tile the area around the frame. The +1 on the right and bottom
        // leaves the frame's own edge pixels unmasked.
        canvas.drawRect(0, 0, width, frame.top, paint); // 上掩模
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint); // 左掩模
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint); // 右掩模
        canvas.drawRect(0, frame.bottom + 1, width, height, paint); // 下掩模

        if (resultBitmap != null) {
            // Draw the opaque result bitmap over the scanning rectangle
            paint.setAlpha(255);
            canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint); // 在掩模之上，扫描框之内，画出扫描结果图
        } else {
            // Stretches the whole frame bitmap into the framing rect.
            canvas.drawBitmap(frameBitmap,new Rect(0,0,frameBitmap.getWidth(),frameBitmap.getHeight()),frame,paint);
            // Example: with frame.top 100 and frame.bottom 400, scanLineY goes 110, 120 and so on,
            // and on reaching 400 snaps back to 100, so one sweep takes 30 draws.
            scanLineY+=10;
            if (scanLineY >= frame.bottom) {
                scanLineY = frame.top;
            }

            // Takes the bottom (scanLineY - frame.top) rows of the line bitmap and stretches them
            // into the band from frame.top to scanLineY, so the line's lower edge appears to
            // travel down. Example: a 300 px tall bitmap with scanLineY 50 px below the top uses
            // source rows 250 to 300. Right after a wrap, both rects are empty and no line shows.
            Rect lineRect = new Rect(0, lineBitmap.getHeight() - (scanLineY - frame.top), lineBitmap.getWidth(), lineBitmap.getHeight());
            Rect targetRect = new Rect(frame.left,frame.top,frame.right,scanLineY);
            canvas.drawBitmap(lineBitmap,lineRect,targetRect,paint);

            // The paint is shared by every step, so the color, alpha and text settings made here
            // carry into the point loops below, which set their own alpha and color first.
            paint.setColor(Color.WHITE);
            paint.setTextSize(16.0f * density);
            paint.setAlpha(0x40);
            paint.setTextAlign(Align.CENTER);
            paint.setTypeface(Typeface.create("System", Typeface.BOLD));
            // The hint is centered horizontally, 30 dp below the frame.
            canvas.drawText(getResources().getString(R.string.scan_text), width / 2, frame.bottom + (30.0f * density), paint);

            // possiblePoints is replaced before the loop draws, so points added after the swap go
            // into the next batch instead of this one.
            Collection<ResultPoint> currentPossible = possiblePoints;
            Collection<ResultPoint> currentLast = lastPossiblePoints;
            if (currentPossible.isEmpty()) {
                lastPossiblePoints = null;
            } else {
                possiblePoints = new HashSet<>(5);
                lastPossiblePoints = currentPossible;
                paint.setAlpha(0xFF);
                paint.setColor(possiblePointColor);
                for (ResultPoint point : currentPossible) {
                    // Point coordinates are offset by the frame's top-left corner, so they are
                    // treated as relative to the framing rect. The radius is 6 px, not scaled by
                    // density.
                    canvas.drawCircle(frame.left + point.getX(), frame.top
                            + point.getY(), 6.0f, paint);
                }
            }
            if (currentLast != null) {
                paint.setAlpha(0x7F);
                paint.setColor(possiblePointColor);
                for (ResultPoint point : currentLast) {
                    canvas.drawCircle(frame.left + point.getX(), frame.top
                            + point.getY(), 3.0f, paint);
                }
            }
            // 只刷新扫描框的内容，其他地方不刷新
            postInvalidateDelayed(10,frame.left,frame.top,frame.right,frame.bottom);
        }
    }

    /**
     * Clears any result bitmap so the next draw goes back to the live scanning animation, which
     * then keeps re-posting itself.
     */
    public void drawViewfinder() {
        resultBitmap = null;
        invalidate();
    }

    /**
     * Draw a bitmap instead of the live scanning display.
     * 
     * @param barcode
     *            An image of the decoded barcode.
     */
    public void drawResultBitmap(Bitmap barcode) {
        // Ends the 10 ms redraw loop, because onDraw only re-posts while resultBitmap is null. The
        // bitmap is drawn unscaled at the frame's top-left corner.
        resultBitmap = barcode;
        invalidate();
    }

    /**
     * The point only appears on the next onDraw, which also empties the set.
     */
    public void addPossibleResultPoint(ResultPoint point) {
        possiblePoints.add(point);
    }

}
