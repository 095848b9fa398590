/*
 * Supplies ListView rows for a score history. Each row shows the giving user's avatar and
 * nickname, the time formatted by Consts.getStandardTimeStamp, and the score with a leading plus
 * sign. setDataToAdapter copies entries into the adapter's own list. getView reuses row views and
 * keeps the avatar URL in the icon's tag so it can skip reloading the same picture.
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
import net.alvolia.meetyou.models.TiScoreHistoryObj;
import net.alvolia.meetyou.utils.Consts;

public class MySincerityAdapter extends BaseAdapter {

    private ArrayList<TiScoreHistoryObj> scoreHistory = new ArrayList<TiScoreHistoryObj>();
    private LayoutInflater inflater;

    public MySincerityAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setDataToAdapter(ArrayList<TiScoreHistoryObj> arrayList) {
        // A null list keeps the current entries. No notifyDataSetChanged is called, so the caller
        // must refresh the view.
        if (arrayList != null) {
            scoreHistory.clear();
            scoreHistory.addAll(arrayList);
        }
    }

    @Override
    public TiScoreHistoryObj getItem(int position) {
        return scoreHistory.get(position);
    }

    @Override
    public int getCount() {
        return scoreHistory != null ? scoreHistory.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.inflate_my_sincerity, null);
        }
        TiScoreHistoryObj historyObj = scoreHistory.get(position);
        ImageView iv_my_sincerity_icon = (ImageView) convertView.findViewById(R.id.iv_my_sincerity_icon);
        String headerUrl=historyObj.fromUser.getAvatar(true);
        // Cancels any pending load for a reused avatar with a different URL, so an image for another
        // row cannot replace this one.
        if (iv_my_sincerity_icon.getTag() != null
                && !iv_my_sincerity_icon.getTag().equals(headerUrl)) {
            ImageLoader.getInstance().cancelDisplayTask(
                    iv_my_sincerity_icon);
        }
        // With no avatar URL the default head is shown and the tag is cleared, so the next real
        // URL always starts a load.
        if (null==headerUrl || headerUrl.length()<=0) {
            iv_my_sincerity_icon.setImageResource(R.drawable.img_defaulthead_nor);
            iv_my_sincerity_icon.setTag(null);
        } else {
            // Loads only when the tag differs from this URL, so rebinding the same row does not
            // restart the request. The tag then records the URL.
            if (iv_my_sincerity_icon.getTag() == null
                    || !headerUrl.equals(iv_my_sincerity_icon.getTag())) {
                ImageLoader.getInstance().displayImage(headerUrl,
                        iv_my_sincerity_icon, Consts.USEROPTION);
                iv_my_sincerity_icon.setTag(headerUrl);
            }
        }
        TextView tv_my_sincerity_name = (TextView) convertView.findViewById(R.id.tv_my_sincerity_name);
        tv_my_sincerity_name.setText(historyObj.fromUser.getNickName());
        String date=Consts.getStandardTimeStamp(historyObj.datetime);
        TextView tv_my_sincerity_tag1 = (TextView) convertView.findViewById(R.id.tv_my_sincerity_tag1);
        tv_my_sincerity_tag1.setText(date);
        TextView tv_my_sincerity_core = (TextView) convertView.findViewById(R.id.tv_my_sincerity_core);
        // A score of 5 is shown as "+5".
        tv_my_sincerity_core.setText("+"+historyObj.score);
        return convertView;
    }
}
