/*
 * Supplies ListView rows for either recommended guilds or recommended users, both held as
 * TiBasiceModel, followed by one footer row. The set methods replace the list, the add methods
 * append to it, and each records a state that getView reads: 1 loads guild icons and 2 loads user
 * avatars. The footer shows a spinner or an end-of-list label depending on needLoadMore. Each row
 * view carries two keyed tags, one naming its kind and one holding a ViewHolder, so footers and
 * item rows are never reused for each other.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiBasiceModel;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.utils.Consts;

public class MyGuildRecommendAdapter extends BaseAdapter {

    private ArrayList<TiBasiceModel> items = new ArrayList<TiBasiceModel>();
    private LayoutInflater inflater;
    private RotateAnimation loadAnimation;
    private boolean needLoadMore;
    /**
     * Chooses how icons are loaded: 1 for guilds and 2 for users. It starts at 0, and any value
     * other than 1 or 2 leaves the icon image unchanged.
     */
    private int state = 0;

    public MyGuildRecommendAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        loadAnimation = (RotateAnimation) AnimationUtils.loadAnimation(
                context, R.anim.rotating);
        LinearInterpolator lir = new LinearInterpolator();
        loadAnimation.setInterpolator(lir);
    }

    public void setGuildToAdapter(ArrayList<TiGuildInfo> arrayList, int state) {
        if (arrayList != null) {
            items.clear();
            items.addAll(arrayList);
            this.state = state;
            // A batch of 20 or more shows the loading footer; 19 or fewer shows the end label. A
            // null list leaves the items, state and footer as they were.
            if (arrayList.size() > 19) {
                setNeedMore(true);
            } else {
                setNeedMore(false);
            }
        }
        notifyDataSetChanged();
    }

    public void addGuildToAdapter(ArrayList<TiGuildInfo> list, int state) {
        // Appends without changing needLoadMore, so the caller must call setNeedMore when a page
        // comes back short.
        items.addAll(list);
        this.state = state;
        notifyDataSetChanged();
    }

    public void setUserToAdapter(ArrayList<TiUserInfo> arrayList, int state) {
        if (arrayList != null) {
            items.clear();
            items.addAll(arrayList);
            this.state = state;
            if (arrayList.size() > 19) {
                setNeedMore(true);
            } else {
                setNeedMore(false);
            }
        }
        notifyDataSetChanged();
    }

    public void addUserToAdapter(ArrayList<TiUserInfo> list, int state) {
        // Follows the same appending rule as addGuildToAdapter, with the state overwritten for the
        // whole list.
        items.addAll(list);
        this.state = state;
        notifyDataSetChanged();
    }

    public void setNeedMore(boolean needLoadMore) {
        this.needLoadMore = needLoadMore;
        notifyDataSetChanged();
    }

    public boolean getNeedLoadMore() {
        return needLoadMore;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public TiBasiceModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        // With 20 items the count is 21: positions 0–19 are items and 20 is the footer. An empty
        // list gives 0, so no footer appears.
        return items != null && items.size() > 0 ? items.size() + 1 : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (position == getCount() - 1) {
            // The footer is inflated fresh on each call and tagged under adapter_first. The item
            // branch checks that tag so it throws the footer away instead of reusing it.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_load_more, parent, false);
            convertView.setTag(R.id.adapter_first, "loadmore");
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
            ViewHolder holder;
            // Keyed tags let the row kind (adapter_first) and the ViewHolder (adapter_second) live
            // on one view, so findViewById runs only when a new row is inflated.
            if (convertView == null || convertView.getTag(R.id.adapter_first).toString().equals("loadmore")) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.inflate_my_guild_recommend,
                        null);
                convertView.setTag(R.id.adapter_first, "normal");
                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_my_guild_recommend_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_my_guild_recommend_name);
                holder.tag1View = (TextView) convertView.findViewById(R.id.tv_my_guild_recommend_tag1);
                holder.tag2View = (TextView) convertView.findViewById(R.id.tv_my_guild_recommend_tag2);
                convertView.setTag(R.id.adapter_second, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.adapter_second);
            }
            TiBasiceModel tiBasiceModel = getItem(position);


            // Stops an unfinished load on a recycled icon whose stored path differs from this
            // item's picture, so the earlier row's image cannot arrive here.
            if (holder.iconView.getTag() != null
                    && !holder.iconView.getTag().equals(tiBasiceModel.getHeadPic())) {
                ImageLoader.getInstance().cancelDisplayTask(
                        holder.iconView);
            }
            String picUrl=tiBasiceModel.getHeadPic();
            // For an empty path the tag is cleared, so a later real path always starts a load. The
            // placeholder image depends on state.
            if (null == picUrl || picUrl.isEmpty()) {
                holder.iconView.setTag(null);
                if(state==1){
                    holder.iconView.setImageResource(R.drawable.shequnjia_danwei_small);
                }else if(state==2){
                    holder.iconView.setImageResource(R.drawable.img_defaulthead_nor);
                }
            } else {
                // Loads only when the stored path differs from this one. Guild icons (state 1) get
                // PREFIX_AVATAR_THUMB_URL prepended and use GUILDOPTION, while user avatars (state
                // 2) use the path as a full URL with USEROPTION. In both cases the tag keeps the
                // bare path.
                if (holder.iconView.getTag() == null
                        || !picUrl.equals(holder.iconView.getTag())) {
                    if(state==1){
                        ImageLoader.getInstance().displayImage(
                                Consts.PREFIX_AVATAR_THUMB_URL + picUrl, holder.iconView,
                                Consts.GUILDOPTION);
                    }else if(state==2){
                        ImageLoader.getInstance().displayImage(
                                picUrl, holder.iconView,
                                Consts.USEROPTION);
                    }
                    holder.iconView.setTag(picUrl);
                }
            }


            holder.nameView.setText(tiBasiceModel.getName());
            // Labels with no value are hidden rather than emptied. The industry label needs both
            // the industry object and its labelName.
            if (null != tiBasiceModel.getRegion()) {
                holder.tag1View.setVisibility(View.VISIBLE);
                holder.tag1View.setText(tiBasiceModel.getRegion());
            }else{
                holder.tag1View.setVisibility(View.GONE);
            }
            if (null != tiBasiceModel.getIndustry() && null!=tiBasiceModel.getIndustry().labelName) {
                holder.tag2View.setVisibility(View.VISIBLE);
                holder.tag2View.setText(tiBasiceModel.getIndustry().labelName);
            }else{
                holder.tag2View.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Caches the four views of an item row so that rebinding skips findViewById.
     */
    private static class ViewHolder{
        ImageView iconView;
        TextView tag1View;
        TextView tag2View;
        TextView nameView;
    }
}
