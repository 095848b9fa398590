/*
 * Feeds a ListView with course check-in records plus one extra footer row at the end.
 * setDataToAdapter replaces the records and decides from their count whether another page is
 * expected; addDataToAdapter appends a later page; the needLoadMore flag then decides what the
 * footer shows. getView builds a new footer each time it is asked for the last position, and
 * reuses a recycled row only when its tag marks it as a record row, so the two layouts are never
 * mixed. Each record row shows a cover image, title, speaker, teaching time, check-in and
 * check-out times, and one or two status icons.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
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
import com.brilerix.ticommon.tiutil.TiDateFormatter;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiSceneSignupInfo;
import net.alvolia.meetyou.utils.Consts;

public class MyCourseCheckinRecordAdapter extends BaseAdapter{

    // All the Data
    private ArrayList<TiSceneSignupInfo> records = new ArrayList<>();
    /**
     * Rotation for the footer's loading icon, built once in the constructor and shared by every
     * footer view.
     */
    private RotateAnimation loadAnimation;
    /**
     * True when the last page was full, so the footer shows the loading state instead of the
     * end-of-list message.
     */
    private boolean needLoadMore;

    private Context context;

    public MyCourseCheckinRecordAdapter(Context context) {
        // The load_more animation
        loadAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.rotating);
        // A linear interpolator keeps the spin at a constant speed, so repeated turns join without
        // slowing at each turn.
        LinearInterpolator lir = new LinearInterpolator();
        loadAnimation.setInterpolator(lir);
        this.context = context;
    }

    public void setDataToAdapter(ArrayList<TiSceneSignupInfo> arrayList){
        // A null list keeps the current records and flag, but the list is still redrawn.
        if(arrayList != null){
            records.clear();
            records.addAll(arrayList);
            // A page of 20 or more entries counts as full, so another may follow: 20 records set
            // needLoadMore to true and 7 records set it to false.
            if (arrayList.size() > 19) {
                setNeedMore(true);
            } else {
                setNeedMore(false);
            }

        }

        notifyDataSetChanged();
    }

    /**
     * Appends without touching needLoadMore, so the caller must call setNeedMore once it knows
     * whether this page was the last. arrayList must not be null, because addAll throws on null.
     */
    public void addDataToAdapter(ArrayList<TiSceneSignupInfo> arrayList) {
        records.addAll(arrayList);
        notifyDataSetChanged();
    }

    /**
     * Each call redraws the list so the footer text and icon change at once.
     */
    public void setNeedMore(boolean status) {
        needLoadMore = status;
        notifyDataSetChanged();
    }

    public boolean getNeedLoadMore() {
        return needLoadMore;
    }

    @Override
    public int getCount() {
        int count = 0;
        // With records the count is their size plus one for the footer, so 5 records give 6 rows,
        // the sixth being the footer. An empty list gives 0, so no footer is shown at all.
        if (records != null && records.size() > 0) {
            count = records.size() + 1;
        }
        return count;
    }

    @Override
    public TiSceneSignupInfo getItem(int position) {
        // Valid only for record positions below records.size(); the footer position has no item
        // behind it.
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The footer is inflated fresh on each call rather than recycled, and tagged "loadmore" so
        // the record branch knows not to reuse it.
        if (position == getCount() - 1) {
            // 最后一个position，显示加载
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_load_more, parent, false);
            convertView.setTag("loadmore");
            if (position == 0) {
                convertView.findViewById(R.id.loadmore_view).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.pullup_icon).setVisibility(View.GONE);
                TextView loadMoreTextView = (TextView) convertView.findViewById(R.id.loadstate_tv);
                loadMoreTextView.setText("");
            } else {
                convertView.findViewById(R.id.pullup_icon).setVisibility(View.GONE);
                // While more pages are expected, the footer shows "加载中..." (loading) with the
                // spinning icon. Otherwise it hides the icon and shows "没有更多数据!" (no more data).
                if (needLoadMore) {
                    ((TextView) convertView.findViewById(R.id.loadstate_tv)).setText("加载中...");
                    convertView.findViewById(R.id.loading_icon).setAnimation(loadAnimation);
                } else {
                    convertView.findViewById(R.id.loading_icon).setVisibility(View.GONE);
                    ((TextView) convertView.findViewById(R.id.loadstate_tv)).setText("没有更多数据!");
                }
            }
        } else {
            // A recycled footer has the wrong layout, so it is swapped for a fresh record row
            // tagged "normal". Every view this adapter returns carries one of the two tags.
            if (convertView == null || convertView.getTag().equals("loadmore")) {
                convertView = LayoutInflater.from(context).inflate(R.layout.inflate_mycourse_checkin_record,null);
                convertView.setTag("normal");
            }

            TiSceneSignupInfo info = getItem(position);

            ImageView inflate_record_coverplan_iv = (ImageView) convertView.findViewById(R.id.inflate_record_coverplan_iv);
            // Without a picture path the placeholder is set explicitly, so a reused row never
            // keeps the previous record's image.
            if(info.picurl != null) {
                ImageLoader.getInstance().displayImage(Consts.ZHIHUITANGPIC + info.picurl, inflate_record_coverplan_iv, Consts.SINEUPOPTION);
            } else{
                inflate_record_coverplan_iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tihuan));
            }

            TextView inflate_record_title_tv = (TextView) convertView.findViewById(R.id.inflate_record_title_tv);
            inflate_record_title_tv.setText(info.title);

            TextView inflate_record_speaker_content_tv = (TextView) convertView.findViewById(R.id.inflate_record_speaker_content_tv);
            inflate_record_speaker_content_tv.setText(info.speakerName);

            TextView inflate_record_teachingtime_content_tv = (TextView) convertView.findViewById(R.id.inflate_record_teachingtime_content_tv);
            // Teaching time joins the full begin date and time, a dash, and only the end hour and
            // minute.
            String teachingtime = TiDateFormatter.format(info.beginTime, "yyyy-MM-dd kk:mm") + "-" + TiDateFormatter.format(info.endTime, "kk:mm");
            inflate_record_teachingtime_content_tv.setText(teachingtime);

            TextView inflate_record_checkintime_content_tv = (TextView) convertView.findViewById(R.id.inflate_record_checkintime_content_tv);
            inflate_record_checkintime_content_tv.setText(TiDateFormatter.format(info.checkinTime, "yyyy-MM-dd kk:mm"));

            TextView inflate_record_checkouttime_content_tv = (TextView) convertView.findViewById(R.id.inflate_record_checkouttime_content_tv);
            inflate_record_checkouttime_content_tv.setText(TiDateFormatter.format(info.checkoutTime, "yyyy-MM-dd kk:mm"));

            ImageView inflate_record_state_first_iv = (ImageView) convertView.findViewById(R.id.inflate_record_state_first_iv);
            ImageView inflate_record_state_second_iv = (ImageView) convertView.findViewById(R.id.inflate_record_state_second_iv);
            // Statuses 1 to 5 stand for arrived, late, left early, late and left early, and
            // absent. Only status 4 uses the second icon.
            switch (info.status){
                case 1: //已到
                    inflate_record_state_first_iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_select));
                    inflate_record_state_second_iv.setVisibility(View.GONE);
                    break;
                case 2: //迟到
                    inflate_record_state_first_iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_late));
                    inflate_record_state_second_iv.setVisibility(View.GONE);
                    break;
                case 3: //早退
                    inflate_record_state_first_iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tardy));
                    inflate_record_state_second_iv.setVisibility(View.GONE);
                    break;
                case 4: //迟到，早退
                    // Status 4 must make the second icon visible again, because the other statuses
                    // hide it and the row may be reused.
                    inflate_record_state_second_iv.setVisibility(View.VISIBLE);
                    inflate_record_state_first_iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_late));
                    inflate_record_state_second_iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tardy));
                    break;
                case 5://缺勤
                    inflate_record_state_first_iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_absent));
                    inflate_record_state_second_iv.setVisibility(View.GONE);
                    break;
            }
        }

        return convertView;
    }
}
