/*
 * Exposes SwitchCompat under its own class name for layout files; each constructor passes its
 * arguments unchanged to the matching SwitchCompat constructor.
 */
package net.alvolia.meetyou.ui.controls;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * 开关按钮，在布局文件中使用。Checked state and its listener are SwitchCompat's own.
 */
public class TiSwitchButton extends SwitchCompat {

    public TiSwitchButton(Context context) {
        super(context);
    }

    public TiSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TiSwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
