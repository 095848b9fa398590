/*
 * A single-choice list of TiRadioButton rows built from strings. The group listens to clicks on
 * each row, marks only the clicked row and records its index. select does the same from code, and
 * getSelected reads the chosen index.
 */
package net.alvolia.meetyou.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.alvolia.meetyou.R;

public class TiRadioButtonGroup extends LinearLayout implements View.OnClickListener {

    private final Context context;
    private LinearLayout radioContainer;
    private ArrayList<TiRadioButton> radioButtons;
    private int selectedIndex;// default is 0

    public TiRadioButtonGroup(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public TiRadioButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        LayoutInflater.from(context).inflate(R.layout.item_ti_radio_button_group, this);
        radioContainer = (LinearLayout) findViewById(R.id.item_ti_radio_button_group_layout);
        radioButtons = new ArrayList<>();
    }

    /**
     * Rows are appended; item ids count from 0 on each call, so they match list positions only on
     * the first call.
     */
    public void setRadioArray(ArrayList<String> list) {
        int i = 0;
        for (String s : list) {
            TiRadioButton radio = new TiRadioButton(context);
            radio.setItemId(i++);
            radioButtons.add(radio);
            radio.setOnClickListener(this);
            radio.setText(s);
            radioContainer.addView(radio);
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < radioButtons.size(); i++) {
            TiRadioButton radio = radioButtons.get(i);
            // Identity check: a view that is not one of the rows clears every row and leaves
            // selectedIndex unchanged.
            if(radio == v) {
                selectedIndex = i;
            }
            radio.select(radio == v);
        }
    }

    public int getSelected() {
        return selectedIndex;
    }

    public void select(int id) {
        for (int i = 0; i < radioButtons.size(); i++) {
            TiRadioButton radio = radioButtons.get(i);
            // An id out of range also clears every row and keeps the old selectedIndex.
            if(i == id) {
                selectedIndex = id;
            }
            radio.select(i == id);
        }
    }
}
