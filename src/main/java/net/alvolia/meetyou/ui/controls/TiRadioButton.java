/*
 * A single option row inflated from a layout, with a text label and a check image; the group sets
 * its text and item id and toggles the check through select.
 */
package net.alvolia.meetyou.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.alvolia.meetyou.R;

public class TiRadioButton extends LinearLayout {

    private final Context context;
    private TextView textView;
    private ImageView checkImage;
    /**
     * Index assigned by TiRadioButtonGroup; 0 until set.
     */
    private int itemId;

    public TiRadioButton(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public TiRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init(){
        // Two-argument inflate with this as root attaches the layout's views to this row.
        LayoutInflater.from(context).inflate(R.layout.item_ti_radio_button, this);
        textView = (TextView) findViewById(R.id.item_ti_radio_button_text);
        checkImage = (ImageView) findViewById(R.id.item_ti_radio_button_image);
    }

    public void setText(String text){
        textView.setText(text);
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getItemId() {
        return itemId;
    }

    /**
     * Only the image's selected flag changes; the row itself is not marked selected.
     */
    public void select(boolean b){
        checkImage.setSelected(b);
    }

}
