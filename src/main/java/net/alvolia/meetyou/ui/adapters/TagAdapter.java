/*
 * Shows items as tappable tags whose look follows a selection list shared with
 * PersonalSetResourceActivity. Each TiLabelInfo row shows its labelName and is styled selected or
 * unselected by whether that list contains it. A tap passes the label to the callback given at
 * construction, then restyles the row from the list as the callback left it. At most ten tags may
 * be selected. The activity's static instance must exist before the adapter is built.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brilerix.im.model.TiLabelInfo;

import java.util.ArrayList;
import java.util.List;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.activities.PersonalSetResourceActivity;

public class TagAdapter<T> extends BaseAdapter {
    private final Context mContext;
    private final List<T> items;
    /**
     * This is the same list object as the activity's resList, not a copy, so changes made there
     * show up in contains() checks here.
     */
    private ArrayList<TiLabelInfo> selectedList;

    private PersonalSetResourceAdapter.ResourceCallback callback;

    public TagAdapter(Context context, PersonalSetResourceAdapter.ResourceCallback callback) {
        mContext = context;
        this.callback = callback;
        items = new ArrayList<T>();
        // Throws a NullPointerException if PersonalSetResourceActivity.instance has not been set.
        selectedList = PersonalSetResourceActivity.instance.resList;
    }


    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so rows are never
        // recycled.
        View view = LayoutInflater.from(mContext).inflate(R.layout.inflate_personal_set_resource_two, null);
        final TextView tv_personalset_resource_details = (TextView) view.findViewById(R.id.tv_personalset_resource_details);

        final T t = items.get(position);
        // Items of any other type get an empty row with no text and no click handling.
        if (t instanceof TiLabelInfo) {
            tv_personalset_resource_details.setText(((TiLabelInfo) t).labelName);
            updateStyle(t, tv_personalset_resource_details);
            tv_personalset_resource_details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Below ten selected, any tap goes to the callback. At ten, only tags already
                    // in the list pass. For example, with ten selected, tapping an unselected tag
                    // shows the toast and changes nothing.
                    if (selectedList.size() < 10) {
                        callback.onSucceed(((TiLabelInfo) t));
                        // Restyling after the callback makes the row reflect the list as the
                        // callback left it.
                        updateStyle(t, tv_personalset_resource_details);
                    } else {
                        // 判断选择的标签是不是已选中的
                        if (selectedList.contains(t)) {
                            callback.onSucceed(((TiLabelInfo) t));
                            updateStyle(t, tv_personalset_resource_details);
                        } else {
                            Toast.makeText(parent.getContext(), "标签最多只可选十个", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }

        return view;
    }

    /**
     * contains() relies on equals(), so a label counts as selected if an equal object is in the
     * shared list.
     */
    private void updateStyle(T t, TextView tv) {
        if (selectedList.contains(t)) {
            tv.setTextColor(ContextCompat.getColor(tv.getContext(), R.color.colorWhite));
            tv.setBackgroundResource(R.drawable.bg_select);
        } else {
            tv.setTextColor(ContextCompat.getColor(tv.getContext(), R.color.text_color));
            tv.setBackgroundResource(R.drawable.denglu_bt);
        }
    }

    public void onlyAddAll(List<T> datas) {
        items.addAll(datas);
        notifyDataSetChanged();
    }

    /**
     * Clears the list, then refills it through onlyAddAll, which notifies observers once.
     */
    public void clearAndAddAll(List<T> datas) {
        items.clear();
        onlyAddAll(datas);
    }
}
