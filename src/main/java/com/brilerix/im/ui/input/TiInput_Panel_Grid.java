/*
 * Builds one page of the emoticon picker as rows of equal-width cells. The last cell is a delete
 * key with id -1, and the others show consecutive emoticons from a drawable array that is loaded
 * once for all pages. setPage fixes the page geometry and index range and rebuilds the cells, each
 * a TiInput_Pannel_EmotionItem that receives the callback set beforehand. getSpan turns an
 * emoticon index into bracketed text displayed as a 24dp image, for inserting into text.
 */
package com.brilerix.im.ui.input;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.utils.TiEmotionMap;

public class TiInput_Panel_Grid extends LinearLayout {

    /**
     * Shared by every grid and indexed like TiEmotionMap.images. TiInput_Panel also reads its
     * length to count pages.
     */
    public static Drawable[] bitmaps = new Drawable[TiEmotionMap.images.length];
    public static Drawable delete;

    static {
        // Runs once when the class loads and uses the application instance, so every drawable is
        // loaded before any grid exists.
        for (int i = 0; i < TiEmotionMap.images.length; i++) {
            bitmaps[i] = ContextCompat.getDrawable(HuiyouApplication.getInstance(), TiEmotionMap.images[i]);
        }
        delete = ContextCompat.getDrawable(HuiyouApplication.getInstance(), R.drawable.selector_inputbar_deleted);
    }

    public static Drawable alpha = ContextCompat.getDrawable(HuiyouApplication.getInstance(), R.drawable.abc_ic_menu_cut_mtrl_alpha);

    private Context context;

    private LinearLayout gridContainer;
    private boolean initialized;

    private TiInput_Pannel_EmotionItem.OnClickCallback callback;
    private int rows, columns, page, itemsPerPage, firstIndex;

    public TiInput_Panel_Grid(Context context) {
        this(context, null);
    }

    public TiInput_Panel_Grid(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater lf = LayoutInflater.from(getContext());
        lf.inflate(R.layout.input_pannel_grid, this);
        gridContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.input_pannel_grid, this).findViewById(R.id.input_pannel_grid);
        gridContainer.setHorizontalScrollBarEnabled(false);
        gridContainer.setVerticalScrollBarEnabled(false);
        initialized = false;
    }

    public void setCallback(TiInput_Pannel_EmotionItem.OnClickCallback callback) {
        this.callback = callback;
    }

    public void setPage(int row, int column, int page) {
        this.rows = row;
        this.columns = column;
        this.page = page;
        this.itemsPerPage = rows * columns;
        // the last cell of every page is the delete key
        this.firstIndex = this.page * (itemsPerPage - 1);
        // With each row at height 0 and weight 1, a weight sum equal to rows gives all rows the
        // same height.
        gridContainer.setWeightSum(rows);
        // Cleared so that initViews rebuilds the cells even if they were already built for an
        // earlier page.
        initialized = false;
        initViews();
    }

    private void initViews() {
        if (!initialized) {
            gridContainer.removeAllViews();
            initialized = true;
            // Counts cells in row-major order across all rows, from 0 to rows*columns-1.
            int index = 0;
            for (int i = 0; i < rows; i++) {
                LinearLayout v = new LinearLayout(getContext());
                v.setWeightSum(columns);
                v.setGravity(Gravity.CENTER);
                v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
                for (int j = 0; j < columns; j++) {
                    TiInput_Pannel_EmotionItem image = new TiInput_Pannel_EmotionItem(context);
                    image.setOnClick(callback);
                    // The delete cell is always the last one, so its position does not depend on
                    // how many emoticons the page holds.
                    if (index == rows * columns - 1) {
                        image.setImage(delete);
                        image.setItemId(-1);
                        image.setVisibility(VISIBLE);
                    } else {
                        // With 41 emoticons and 21 cells, page 2 starts at 40, so cell 0 shows
                        // emoticon 40 and cells 1 to 19 have no emoticon.
                        int select = firstIndex + index;
                        if (select < bitmaps.length) {
                            image.setImage(bitmaps[select]);
                            image.setItemId(select);
                            image.setVisibility(VISIBLE);
                        } else {
                            // INVISIBLE rather than GONE keeps the empty cell's width, so the
                            // delete key stays in the bottom-right corner on a short last page.
                            image.setVisibility(INVISIBLE);
                        }
                    }
                    // Zero width with weight 1, inside a row whose weight sum is columns, splits
                    // the row evenly among the cells.
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
                    image.setLayoutParams(param);
                    v.addView(image);
                    index++;
                }
                gridContainer.addView(v);
            }
            gridContainer.invalidate();
        }

    }

    /**
     * id must be a valid index into TiEmotionMap.images, so the delete key's -1 cannot be passed
     * here.
     */
    public static SpannableString getSpan(Context context, int id) {
        SpannableString spanText = new SpannableString("[" + TiEmotionMap.getString(id) + "]");
        // Loads a separate drawable rather than the shared bitmaps entry, so the bounds set below
        // apply only to this span.
        Drawable d = ContextCompat.getDrawable(HuiyouApplication.getInstance(), TiEmotionMap.images[id]);
        float density = context.getResources().getDisplayMetrics().density;
        // This is 24dp in pixels, so at density 2 the image is 48 by 48.
        int size = (int) (24 * density);
        d.setBounds(0, 0, size, size);
        ImageSpan span = new ImageSpan(d);
        // The image span covers the whole bracketed text, so the text shows as the image while the
        // string still holds the text.
        spanText.setSpan(span, 0, spanText.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanText;
    }
}
