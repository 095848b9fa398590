/*
 * Supplies ListView rows for a guild's notices, each showing the guild name as title and the
 * notice text, followed by one footer row. setDataToAdapter replaces the list and sets the footer
 * state from the batch size, and addDataToAdapter appends further pages. getView builds either the
 * footer, with a spinning icon or an end-of-list label, or a notice row. Row views carry a string
 * tag, so footer and notice layouts are never reused for each other.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiGuildNotice;

public class MyGuildNoticeAdapter extends BaseAdapter {

    private ArrayList<TiGuildNotice> notices = new ArrayList<TiGuildNotice>();
    private String guildName;
    private LayoutInflater inflater;
    private RotateAnimation loadAnimation;
    private boolean needLoadMore;

    public MyGuildNoticeAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        // Loaded once and shared by every footer. The linear interpolator keeps the rotation at a
        // steady speed rather than easing in and out.
        loadAnimation = (RotateAnimation) AnimationUtils.loadAnimation(
                context, R.anim.rotating);
        LinearInterpolator lir = new LinearInterpolator();
        loadAnimation.setInterpolator(lir);
    }

    public void setDataToAdapter(ArrayList<TiGuildNotice> contents, String guildName) {
        if (notices != null) {
            notices.clear();
            // Copies the entries into the adapter's own list, so the caller's list is not held. A
            // batch of 10 or more shows the loading footer; 9 or fewer shows the end label.
            notices.addAll(contents);
            this.guildName = guildName;
            if (contents.size() > 9) {
                setNeedMore(true);
            } else {
                setNeedMore(false);
            }
        }
        notifyDataSetChanged();
    }

    public void addDataToAdapter(ArrayList<TiGuildNotice> contents, String guildName) {
        // Leaves needLoadMore as it was, so the caller must call setNeedMore once a page comes
        // back short.
        notices.addAll(contents);
        this.guildName = guildName;
        notifyDataSetChanged();
    }

    public void setNeedMore(Boolean needLoadMore) {
        this.needLoadMore = needLoadMore;
        notifyDataSetChanged();
    }

    public Boolean getNeedLoadMore() {
        return needLoadMore;
    }

    @Override
    public int getCount() {
        // With 4 notices the count is 5: positions 0–3 are notices and 4 is the footer. An empty
        // list gives 0, so no footer appears.
        return notices != null && notices.size() > 0 ? notices.size() + 1 : 0;
    }

    @Override
    public TiGuildNotice getItem(int position) {
        return notices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        if (position == getCount() - 1) {
            // The footer is inflated fresh on every call and never reused. Its "loadmore" tag lets
            // the notice branch recognise it and drop it.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_load_more, parent, false);
            convertView.setTag("loadmore");
            if (position == 0) {
                convertView.findViewById(R.id.loadmore_view).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.pullup_icon).setVisibility(View.GONE);
                ((TextView) (convertView.findViewById(R.id.loadstate_tv))).setText("");
            } else {
                convertView.findViewById(R.id.pullup_icon).setVisibility(View.GONE);
                if (needLoadMore) {
                    ((TextView) (convertView.findViewById(R.id.loadstate_tv))).setText("加载中...");
                    convertView.findViewById(R.id.loading_icon).setAnimation(loadAnimation);
                } else {
                    convertView.findViewById(R.id.loading_icon).setVisibility(View.GONE);
                    ((TextView) (convertView.findViewById(R.id.loadstate_tv))).setText("没有更多数据!");
                }
            }
        } else {

            // A recycled footer is replaced by a freshly inflated notice layout tagged "normal";
            // only views already tagged "normal" are reused.
            if (convertView == null || convertView.getTag().equals("loadmore")) {
                convertView = inflater.inflate(R.layout.inflate_myguild_notice, null);
                convertView.setTag("normal");
            }

            TiGuildNotice content = getItem(position);
            TextView tv_myguild_title = (TextView) convertView.findViewById(R.id.tv_myguild_title);
            TextView tv_myguild_content = (TextView) convertView.findViewById(R.id.tv_myguild_content);
            View v2 = convertView.findViewById(R.id.v2);

            tv_myguild_title.setText(guildName);
            tv_myguild_content.setText(content.content);
            // getCount() - 2 is the last notice, whose v2 is hidden. Every other row shows v2
            // again, so recycled views are reset.
            if (position == getCount() - 2) {
                v2.setVisibility(View.GONE);
            } else {
                v2.setVisibility(View.VISIBLE);
            }

        }
        return convertView;
    }
}
