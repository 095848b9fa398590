/*
 * Lists a user's subordinate partners grouped by each user's nameIndex character, with an index
 * header on the first row of each group. getView compares the nameIndex of the current item and
 * the one before it to choose between the header and the rl_partner_v1 row, and shows v2 only
 * under the last item. Groups form only if the list is already ordered by nameIndex. Each row also
 * shows an avatar, nickname, review-status label and member-type label. setDataToAdapter does not
 * notify the list, so the caller must call notifyDataSetChanged.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiSubordinateInfo;
import net.alvolia.meetyou.utils.Consts;

public class MyDevelopmentalPartnerAdapter extends BaseAdapter {

    private ArrayList<TiSubordinateInfo> partners;
    private Context context;

    public MyDevelopmentalPartnerAdapter(Context context) {
        this.context = context;
        partners = new ArrayList<>();
    }

    public void setDataToAdapter(ArrayList<TiSubordinateInfo> arrayList) {
        if (arrayList != null) {
            // The caller's list is kept by reference, so later changes the caller makes to it show
            // up here. A null argument keeps the previous list.
            partners = arrayList;
        }
    }

    @Override
    public int getCount() {
        return partners != null ? partners.size() : 0;
    }

    @Override
    public TiSubordinateInfo getItem(int position) {
        return partners.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.inflate_mydevelopmental_partner,null);
        }

        TiSubordinateInfo info = getItem(position);

        TextView inflate_index_tv = (TextView) convertView.findViewById(R.id.inflate_index_tv);

        ImageView inflate_partner_icon_iv = (ImageView) convertView.findViewById(R.id.inflate_partner_icon_iv);
        String headerUrl = info.userInfo.getAvatar(true);
        if (headerUrl != null && headerUrl.length() > 0) {
            // 与gird一样,防止viewholder复用而显示错乱的头像
            if (inflate_partner_icon_iv.getTag() == null || !(inflate_partner_icon_iv.getTag().toString().equals(headerUrl))) {
                ImageLoader.getInstance().cancelDisplayTask(inflate_partner_icon_iv);
            }
            ImageLoader.getInstance().displayImage(Consts.PREFIX_AVATAR_THUMB_URL + info.userInfo.pictureUrl, inflate_partner_icon_iv, Consts.USEROPTION);
            inflate_partner_icon_iv.setTag(headerUrl);
        } else {
            // With no avatar, any pending load is cancelled and the tag cleared before the default
            // head image is set, so a late download cannot overwrite it.
            ImageLoader.getInstance().cancelDisplayTask(inflate_partner_icon_iv);
            inflate_partner_icon_iv.setImageResource(R.drawable.img_defaulthead_nor);
            inflate_partner_icon_iv.setTag(null);
        }

        TextView inflate_partner_name_tv = (TextView) convertView.findViewById(R.id.inflate_partner_name_tv);
        inflate_partner_name_tv.setText(info.userInfo.nickName);

        TextView inflate_partner_state_tv = (TextView) convertView.findViewById(R.id.inflate_partner_state_tv);
        View v2 = convertView.findViewById(R.id.v2);
        // Status 0 shows "审核中" (under review) in the normal text color. Statuses 1 and 2 both show
        // "已通过" (approved) in the link color.
        switch (info.status){
            case 0: //待审核
                inflate_partner_state_tv.setText("审核中");
                inflate_partner_state_tv.setTextColor(ContextCompat.getColor(context, R.color.text_color));
                break;
            case 1://已通过
            case 2:
                inflate_partner_state_tv.setText("已通过");
                inflate_partner_state_tv.setTextColor(ContextCompat.getColor(context, R.color.link_color));
                break;
        }

        TextView inflate_partner_right_tv = (TextView) convertView.findViewById(R.id.inflate_partner_right_tv);
        // memberType 1 shows "发起人" and 2 shows "合伙人". Every other value, 0 included, falls through
        // to "伙伴".
        switch (info.memberType){
            case 1:
                inflate_partner_right_tv.setText("发起人");
                break;
            case 2:
                inflate_partner_right_tv.setText("合伙人");
                break;
            default:
                inflate_partner_right_tv.setText("伙伴");
                break;
        }

        RelativeLayout rl_partner_v1 = (RelativeLayout) convertView.findViewById(R.id.rl_partner_v1);
        char c1 = partners.get(position).userInfo.nameIndex;

        // Only the last row shows v2; with 4 partners that is position 3.
        if (partners.size() > 0 && position == (partners.size() - 1)){
            v2.setVisibility(View.VISIBLE);
        }else{
            v2.setVisibility(View.GONE);
        }

        // A row starts a new group when its nameIndex differs from the previous row's: the index
        // header then shows and rl_partner_v1 hides, and inside a group it is the other way round.
        // For nameIndex values A, A, B, headers appear on rows 0 and 2.
        if (position > 0){
            char c2 = partners.get(position-1).userInfo.nameIndex;
            if (c1 == c2){
                inflate_index_tv.setVisibility(View.GONE);
                rl_partner_v1.setVisibility(View.VISIBLE);
            }else{
                inflate_index_tv.setVisibility(View.VISIBLE);
                rl_partner_v1.setVisibility(View.GONE);
                // A nameIndex of 127 is shown as "#" instead of the character itself.
                if (c1 != 127){
                    inflate_index_tv.setText(String.valueOf(c1));
                }else{
                    inflate_index_tv.setText("#");
                }
            }
        }else{
            // The first row always opens a group, so it always shows the header.
            inflate_index_tv.setVisibility(View.VISIBLE);
            rl_partner_v1.setVisibility(View.GONE);
            if (c1 != 127){
                inflate_index_tv.setText(String.valueOf(c1));
            }else{
                inflate_index_tv.setText("#");
            }
        }

        return convertView;
    }
}
