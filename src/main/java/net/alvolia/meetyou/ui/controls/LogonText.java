/*
 * Login input row that inflates an icon next to a text field, sets the icon, hint and maximum
 * length from XML attributes, and forwards text access and change listeners to the inner field.
 */
package net.alvolia.meetyou.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.alvolia.meetyou.R;

public class LogonText extends LinearLayout {

    ImageView iconView;
    EditText valueEdit;

    public LogonText(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.control_logon_text, this);

        // Attributes are read by index in the styleable's order: icon, hint, then maximum length.
        // The length defaults to 11 characters when it is not set.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LogonText);
        int iconRid = ta.getResourceId(0, 0);
        String hintText = ta.getString(1);
        int valueLength = ta.getInt(2, 11);

        ta.recycle();

        iconView = (ImageView) findViewById(R.id.iv_icon);
        iconView.setImageResource(iconRid);

        valueEdit = (EditText) findViewById(R.id.et_value);
        valueEdit.setHint(hintText);
        // The length filter caps how many characters can be typed or pasted into the field.
        valueEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(valueLength)});
    }

    /**
     * Callers watch the inner EditText through this view without reaching into it.
     */
    public void addTextChangedListener(TextWatcher watcher) {
        valueEdit.addTextChangedListener(watcher);
    }

    public Editable getText() {
        return valueEdit.getText();
    }

}
