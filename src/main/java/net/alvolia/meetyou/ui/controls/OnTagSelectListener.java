/*
 * Callback that hands a FlowTagLayout's list of selected tag positions to the listener.
 */
package net.alvolia.meetyou.ui.controls;

import java.util.List;

public interface OnTagSelectListener {

    void onItemSelect(FlowTagLayout parent, List<Integer> selectedList);

}
