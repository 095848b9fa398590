/*
 * Callback for a tap on one tag view in a FlowTagLayout, giving the view and its position.
 */
package net.alvolia.meetyou.ui.controls;

import android.view.View;

public interface OnTagClickListener {

    void onItemClick(FlowTagLayout parent, View view, int position);

}
