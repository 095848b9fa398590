/*
 * Sizes the input bar's surface panel to match the soft keyboard by watching global layout passes
 * on the bar. A single static instance is rebound to each bar passed to assist, and it removes its
 * listener from the previous bar first. The measured keyboard height lives in a static field that
 * getHeight reads. On each layout pass the visible window height is compared with the previous
 * one, and a drop of more than a tenth of the root height counts as the keyboard opening.
 */
package net.alvolia.meetyou.utils;

import android.graphics.Rect;
import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.brilerix.im.ui.input.TiInput_Bar;

public class AndroidBug5497Workaround {

    // Resizes the input bar's surface to the soft keyboard height; call assist() with the input bar.

    private static AndroidBug5497Workaround instance;
    /**
     * Last measured keyboard height in pixels. It is 0 until a keyboard opening has been seen and
     * is kept across rebinds.
     */
    private static int keyboardHeight = 0;
    public static void assist(TiInput_Bar view){
        if(instance == null){
            instance = new AndroidBug5497Workaround(view);
        }else{
            instance.bind(view);
        }
    }
    private TiInput_Bar inputBar;
    /**
     * This starts at 0 for a new instance, so the first layout pass sees a negative difference and
     * takes the hidden branch.
     */
    private int lastUsableHeight;
    private int lastRootWidth;
    private ViewGroup.LayoutParams layoutParams;
    public AndroidBug5497Workaround(TiInput_Bar view) {
        bind(view);
    }
    private void bind(TiInput_Bar view){
        // Detaches the listener from any previously bound bar before attaching to the new one, so
        // only one bar is watched at a time.
        dispose();
        inputBar = view;
        lastRootWidth = inputBar.getRootView().getWidth();
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        layoutParams = inputBar.getSurface().getLayoutParams();
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            adjustLayout();
        }
    };

    private void adjustLayout() {
        // A change in root width is treated as a rotation, so input and surface are hidden.
        if(lastRootWidth != inputBar.getRootView().getWidth()){
            //横屏
            lastRootWidth = inputBar.getRootView().getWidth();
            inputBar.hideInput();
            inputBar.hideSurface();
        }
        // In landscape the surface is fixed at two fifths of the root height and keyboard tracking
        // is skipped entirely.
        if(inputBar.getRootView().getWidth()>inputBar.getRootView().getHeight()) {
            layoutParams.height = inputBar.getRootView().getHeight()*2/5;
            return;
        }
        if(keyboardHeight>0) {
            if(layoutParams.height!=keyboardHeight) {
                layoutParams.height = keyboardHeight;
            }
        }else{
            layoutParams.height = inputBar.getRootView().getHeight()*2/5;
        }
        int usableHeightNow = getUsableHeight();
        if (usableHeightNow != lastUsableHeight) {
            // Example: usable height falling from 1800 to 1100 on a 1920 px root gives a
            // difference of 700. That is above 192, so 700 becomes the keyboard height and the
            // surface height.
            int heightDifference = lastUsableHeight - usableHeightNow;
            if (heightDifference > (inputBar.getRootView().getHeight() / 10)) {
                // keyboard probably just became visible
                if(keyboardHeight!=heightDifference){
                    keyboardHeight = heightDifference;
                    layoutParams.height = keyboardHeight;
                    inputBar.requestLayout();
                    inputBar.invalidate();
                }
                inputBar.showInput();
            } else if(!inputBar.getSurfacePopup()){
                // keyboard probably just became hidden
                inputBar.hideSurface();
                inputBar.inputSourceHidden();
            }
            // Recorded only when the height changed, so repeated passes at the same height do
            // nothing more.
            lastUsableHeight = usableHeightNow;
        }
    }
    public static int getHeight(){
        return keyboardHeight;
    }
    private int getUsableHeight() {
        Rect r = new Rect();
        inputBar.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

    public void dispose() {
        if (inputBar!=null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                inputBar.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                inputBar.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }
    }
}
