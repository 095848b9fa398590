/*
 * Builds one child view per adapter item and places the views left to right, wrapping to a new row
 * when the next one would pass the inner width. onMeasure and onLayout apply the same wrap test to
 * the same widths, margins included, so the rows laid out match the rows measured. Every adapter
 * change rebuilds all children and clears the checked positions. Each child's click listener
 * updates mCheckedTagArray and the selected states before it calls the tag listener.
 */
package net.alvolia.meetyou.ui.controls;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * 流式标签布局：标签由Adapter提供，一行放不下就换行。
 * Check mode 0 only reports clicks; 1 keeps one tag selected and 2 any number, shown through the
 * tag view's selected state. With rightToLeft each row is aligned to the right edge.
 */
public class FlowTagLayout extends ViewGroup {

    private static final int FLOW_TAG_CHECKED_NONE = 0;
    private static final int FLOW_TAG_CHECKED_SINGLE = 1;
    private static final int FLOW_TAG_CHECKED_MULTI = 2;

    private ListAdapter mAdapter;
    private DataSetObserver mDataSetObserver;
    private OnTagClickListener mOnTagClickListener;
    private int mTagCheckMode = FLOW_TAG_CHECKED_NONE;
    /**
     * Holds only true entries, keyed by adapter position; a missing key reads as false.
     */
    private SparseBooleanArray mCheckedTagArray = new SparseBooleanArray();
    private boolean rightToLeft;

    public FlowTagLayout(Context context) {
        super(context);
    }

    public FlowTagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowTagLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRightToLeft(boolean rightToLeft) {
        this.rightToLeft = rightToLeft;
        requestLayout();
    }

    /**
     * Changing the mode keeps any tags already selected, and only later clicks follow the new
     * mode.
     */
    public void setTagCheckedMode(int tagMode) {
        this.mTagCheckMode = tagMode;
    }

    public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
        this.mOnTagClickListener = onTagClickListener;
    }

    /**
     * The old adapter's observer is removed first, so changes to that adapter no longer rebuild
     * this layout; a null adapter leaves the layout empty.
     */
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null && mDataSetObserver != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        removeAllViews();
        mAdapter = adapter;
        if (mAdapter != null) {
            mDataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    reloadData();
                }

                @Override
                public void onInvalidated() {
                    reloadData();
                }
            };
            mAdapter.registerDataSetObserver(mDataSetObserver);
            reloadData();
        }
    }

    /**
     * Needs mAdapter to be set, and is only called from setAdapter and the observer. Views are
     * requested with a null convertView, so none are reused and every reload replaces every child.
     */
    private void reloadData() {
        removeAllViews();
        mCheckedTagArray.clear();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            final int position = i;
            final View childView = mAdapter.getView(i, null, this);
            // Converting to MarginLayoutParams here keeps the casts in onMeasure and onLayout
            // valid.
            addView(childView, childView.getLayoutParams() != null
                    ? generateLayoutParams(childView.getLayoutParams()) : generateDefaultLayoutParams());
            childView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTagCheckMode == FLOW_TAG_CHECKED_SINGLE) {
                        // In single mode everything is cleared first, then the tapped tag is set
                        // only if it was not checked before; for example, with tag 2 checked,
                        // tapping 3 leaves only 3 checked, and tapping 2 again leaves none.
                        boolean checked = !mCheckedTagArray.get(position);
                        mCheckedTagArray.clear();
                        for (int j = 0; j < getChildCount(); j++) {
                            getChildAt(j).setSelected(false);
                        }
                        if (checked) {
                            mCheckedTagArray.put(position, true);
                            childView.setSelected(true);
                        }
                    } else if (mTagCheckMode == FLOW_TAG_CHECKED_MULTI) {
                        // Multi mode flips just the tapped position, and it deletes the key rather
                        // than storing false, so the array holds only checked tags.
                        boolean checked = !mCheckedTagArray.get(position);
                        if (checked) {
                            mCheckedTagArray.put(position, true);
                        } else {
                            mCheckedTagArray.delete(position);
                        }
                        childView.setSelected(checked);
                    }
                    // Reached in every mode, including mode 0, after the checked state has been
                    // updated.
                    if (mOnTagClickListener != null) {
                        mOnTagClickListener.onItemClick(FlowTagLayout.this, childView, position);
                    }
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        // With an unspecified width there is no limit, so all tags stay on one row.
        int maxLineWidth = modeWidth == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : sizeWidth - getPaddingLeft() - getPaddingRight();

        int lineWidth = 0;
        int lineHeight = 0;
        int resultWidth = 0;
        int resultHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The lineWidth > 0 test lets a tag wider than the row sit alone on its own row,
            // instead of leaving an empty row before it. For example, an inner width of 300 and
            // three tags of 120 give rows of 240 and 120, a width of 240 and a height of the two
            // row heights, plus padding.
            if (lineWidth > 0 && lineWidth + childWidth > maxLineWidth) {
                resultWidth = Math.max(resultWidth, lineWidth);
                resultHeight += lineHeight;
                lineWidth = childWidth;
                lineHeight = childHeight;
            } else {
                lineWidth += childWidth;
                lineHeight = Math.max(lineHeight, childHeight);
            }
        }
        // The last row is added after the loop, because inside the loop only a wrap closes a row.
        resultWidth = Math.max(resultWidth, lineWidth) + getPaddingLeft() + getPaddingRight();
        resultHeight += lineHeight + getPaddingTop() + getPaddingBottom();

        // resolveSize keeps the content size within the parent's limit in AT_MOST mode and takes
        // the given size in EXACTLY mode.
        setMeasuredDimension(resolveSize(resultWidth, widthMeasureSpec), resolveSize(resultHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rows are formed against the inner width of the measured size, using the same wrap test
        // as onMeasure.
        int maxLineWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int lineStart = 0;
        int lineWidth = 0;
        int lineHeight = 0;
        int top = getPaddingTop();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (lineWidth > 0 && lineWidth + childWidth > maxLineWidth) {
                // The free space passed on is what the row leaves unused; in the example above,
                // the first row leaves 300 - 240 = 60, which a right-aligned row puts before its
                // first tag.
                layoutLine(lineStart, i, top, maxLineWidth - lineWidth);
                top += lineHeight;
                lineStart = i;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
        }
        // Lays out the final row; with no visible children it gets the whole width as free space
        // and places nothing.
        layoutLine(lineStart, count, top, maxLineWidth - lineWidth);
    }

    /**
     * Lays out children [start, end) as one row. The free space goes before the row when it is
     * right-aligned.
     */
    private void layoutLine(int start, int end, int top, int freeSpace) {
        // A single tag wider than the row makes freeSpace negative, and the clamp starts it at the
        // left padding instead.
        int left = getPaddingLeft() + (rightToLeft ? Math.max(0, freeSpace) : 0);
        for (int i = start; i < end; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childLeft = left + lp.leftMargin;
            int childTop = top + lp.topMargin;
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            // Each tag advances by its full width, both margins included, which matches the widths
            // summed in onMeasure.
            left += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * addView converts params that fail this check through generateLayoutParams(LayoutParams).
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
