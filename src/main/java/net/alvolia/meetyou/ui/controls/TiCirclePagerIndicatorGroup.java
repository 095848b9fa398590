/*
 * A row of three indicator dots inflated from a layout; select marks one by index. Each dot gets
 * the same drawable and only its selected flag differs, so the look depends on that drawable
 * reacting to the selected state.
 */
package net.alvolia.meetyou.ui.controls;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.alvolia.meetyou.R;

public class TiCirclePagerIndicatorGroup extends LinearLayout {

    private Context context;
    private ArrayList<ImageView> indicators;

    public TiCirclePagerIndicatorGroup(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public TiCirclePagerIndicatorGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        LayoutInflater.from(context).inflate(R.layout.inflate_button_group, this, true);
        ImageView iv1 = (ImageView) findViewById(R.id.iv_button1);
        ImageView iv2 = (ImageView) findViewById(R.id.iv_button2);
        ImageView iv3 = (ImageView) findViewById(R.id.iv_button3);
        // The order here defines the index passed to select.
        indicators = new ArrayList<>();
        indicators.add(iv1);
        indicators.add(iv2);
        indicators.add(iv3);
    }

    /**
     * An id outside 0 to 2 leaves every dot unselected.
     */
    public void select(int id) {
        for (int i = 0; i < indicators.size(); i++) {
            ImageView iv = indicators.get(i);
            iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_button_selected_blue));
            iv.setSelected(i == id);
            iv.requestLayout();
        }
    }

}
