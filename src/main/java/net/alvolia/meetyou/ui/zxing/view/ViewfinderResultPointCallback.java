/*
 * Forwards each candidate point reported by the ZXing decoder to a ViewfinderView, which stores it
 * and draws it as a dot on its next frame.
 */
package net.alvolia.meetyou.ui.zxing.view;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

public final class ViewfinderResultPointCallback implements ResultPointCallback {

    private final ViewfinderView viewfinder;

    public ViewfinderResultPointCallback(ViewfinderView viewfinderView) {
        viewfinder = viewfinderView;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        viewfinder.addPossibleResultPoint(point);
    }

}
