/*
 * Supplies ListView rows for recommended guilds, each with an icon, name, region and industry
 * label, and no footer row. setGuildToAdapter replaces the list. getView reuses row views and uses
 * the icon's tag to remember which picture path it last requested, so it cancels or starts an
 * image load only when that path changes.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.utils.Consts;

public class MyGuildOnlyRecommendAdapter extends BaseAdapter {

    private ArrayList<TiGuildInfo> guilds = new ArrayList<TiGuildInfo>();
    private LayoutInflater inflater;

    public MyGuildOnlyRecommendAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setGuildToAdapter(ArrayList<TiGuildInfo> arrayList) {
        // A null list keeps the current guilds but still refreshes the view.
        if (arrayList != null) {
            guilds.clear();
            guilds.addAll(arrayList);
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public TiGuildInfo getItem(int position) {
        return guilds.get(position);
    }

    @Override
    public int getCount() {
        return guilds != null ? guilds.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.inflate_my_guild_recommend,
                    null);
            convertView.setTag("normal");
        }
        TiGuildInfo tiGuildInfo = getItem(position);
        ImageView iv_my_guild_recommend_icon = (ImageView) convertView
                .findViewById(R.id.iv_my_guild_recommend_icon);
        TextView tv_my_guild_recommend_name = (TextView) convertView
                .findViewById(R.id.tv_my_guild_recommend_name);
        TextView tv_my_guild_recommend_region = (TextView) convertView
                .findViewById(R.id.tv_my_guild_recommend_tag1);
        TextView tv_my_guild_recommend_industry = (TextView) convertView
                .findViewById(R.id.tv_my_guild_recommend_tag2);

        // Cancels any pending load for a reused icon whose URL changes, so an image for an earlier
        // row cannot land on this one.
        if (iv_my_guild_recommend_icon.getTag() != null
                && !iv_my_guild_recommend_icon.getTag().equals(tiGuildInfo.getHeadPic())) {
            ImageLoader.getInstance().cancelDisplayTask(
                    iv_my_guild_recommend_icon);
        }
        String picUrl=tiGuildInfo.getHeadPic();
        // With no picture path the placeholder is shown and the tag is cleared, so the next row
        // with a real path always starts a load.
        if (null == picUrl || picUrl.isEmpty()) {
            iv_my_guild_recommend_icon.setImageResource(R.drawable.shequnjia_danwei_small);
            iv_my_guild_recommend_icon.setTag(null);
        } else {
            // Skips displayImage when the icon already holds this path. The request uses
            // PREFIX_AVATAR_THUMB_URL plus the path, while the tag stores the bare path so that
            // comparisons with getHeadPic match.
            if (iv_my_guild_recommend_icon.getTag() == null
                    || !picUrl.equals(iv_my_guild_recommend_icon.getTag())) {
                ImageLoader.getInstance().displayImage(
                        Consts.PREFIX_AVATAR_THUMB_URL + tiGuildInfo.getHeadPic(), iv_my_guild_recommend_icon,
                        Consts.GUILDOPTION);
                iv_my_guild_recommend_icon.setTag(picUrl);
            }
        }

        tv_my_guild_recommend_name.setText(tiGuildInfo.getName());
        // A missing region or industry is written as empty text, so a recycled row does not keep
        // the previous guild's labels. The industry shows its labelName.
        if(null!=tiGuildInfo.getRegion()){
            tv_my_guild_recommend_region.setText(tiGuildInfo.getRegion());
        } else {
            tv_my_guild_recommend_region.setText("");
        }
        if(null!=tiGuildInfo.getIndustry()){
            tv_my_guild_recommend_industry.setText(tiGuildInfo.getIndustry().labelName);
        } else {
            tv_my_guild_recommend_industry.setText("");
        }
        return convertView;
    }
}
