/*
 * Lists events with a footer row for loading more. setDataToAdapter replaces the list and turns
 * the footer's loading state on when 20 or more events arrive, and addDataToAdapter appends a
 * page. setNeedMore switches the footer between a spinning loading label and a no-more-data label.
 * Normal rows show name, start and end time, place, and an icon chosen by whether the logged-in
 * user published the event; tapping a row opens the event in a dialog.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.ticommon.tiutil.TiDateFormatter;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiActivityInfo;
import net.alvolia.meetyou.ui.dialogs.MyEventDialog;

public class ShowTicketAdapter extends BaseAdapter {
    private ArrayList<TiActivityInfo> activities = new ArrayList<>();
    /**
     * One rotate animation, given a linear interpolator so the spinner turns at an even speed,
     * shared by every footer.
     */
    private RotateAnimation loadAnimation;
    private boolean needLoadMore;
    private Context context;
    private Handler handler;

    public ShowTicketAdapter(Context context) {
        loadAnimation = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.rotating);
        LinearInterpolator lir = new LinearInterpolator();
        loadAnimation.setInterpolator(lir);
        this.context = context;
        if (handler == null) {
            handler = new Handler();
        }
    }

    public void setDataToAdapter(ArrayList<TiActivityInfo> arrayList) {
        if (arrayList != null) {
            activities.clear();
            activities.addAll(arrayList);
            // Example: 20 events give needLoadMore true, while 19 or fewer make the footer say no
            // more data. A null list keeps the old events but still refreshes.
            if (arrayList.size() > 19) {
                setNeedMore(true);
            } else//没有更多数据了
            {
                setNeedMore(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * arrayList must not be null. needLoadMore stays as it was, so only setNeedMore changes the
     * footer after a page is added.
     */
    public void addDataToAdapter(ArrayList<TiActivityInfo> arrayList) {
        activities.addAll(arrayList);
        notifyDataSetChanged();
    }

    public void setNeedMore(boolean needLoadMore) {
        this.needLoadMore = needLoadMore;
        notifyDataSetChanged();
    }

    public boolean getNeedLoadMore() {
        return needLoadMore;
    }

    public TiActivityInfo getDataToAdapter(int position) {
        return activities.get(position);
    }


    @Override
    public int getCount() {
        // Example: 5 events give 6 rows, with positions 0 to 4 for events and 5 for the footer; no
        // events give no rows, not even a footer.
        return activities != null && activities.size() > 0 ? activities.size() + 1 : 0;
    }

    @Override
    public TiActivityInfo getItem(int position) {
        return activities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 最后一项为加载更多
        if (position == getCount() - 1) {
            // The footer is inflated fresh each time rather than reused, and tagged so a normal
            // row never reuses it.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_load_more, parent, false);
            convertView.setTag("loadmore");
            if (position == 0) {
                convertView.findViewById(R.id.loadmore_view).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.pullup_icon).setVisibility(View.GONE);
                TextView marqueeView = (TextView) convertView.findViewById(R.id.loadstate_tv);
                marqueeView.setText("");
            } else {
                convertView.findViewById(R.id.pullup_icon).setVisibility(View.GONE);
                // Only the loading case attaches the animation; the no-more case hides the spinner
                // icon instead.
                if (needLoadMore) {
                    TextView marqueeView = (TextView) convertView.findViewById(R.id.loadstate_tv);
                    marqueeView.setText("加载中...");
                    convertView.findViewById(R.id.loading_icon).setAnimation(loadAnimation);
                } else {
                    convertView.findViewById(R.id.loading_icon).setVisibility(View.GONE);
                    TextView marqueeView = (TextView) convertView.findViewById(R.id.loadstate_tv);
                    marqueeView.setText("没有更多数据!");
                }
            }
        } else {
            // Normal rows reuse a view only when it is not the footer, since the footer uses a
            // different layout.
            if (convertView == null || convertView.getTag().equals("loadmore")) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.inflate_show_ticket, parent, false);
                convertView.setTag("normal");
            }
            final TiActivityInfo event = getItem(position);
            TextView tv_show_ticket_name = (TextView) convertView.findViewById
                    (R.id.tv_show_ticket_name);
            TextView tv_show_ticket_time = (TextView) convertView.findViewById
                    (R.id.tv_show_ticket_time);
            TextView tv_show_ticket_endtime = (TextView) convertView.findViewById
                    (R.id.tv_show_ticket_endtime);
            TextView tv_show_ticket_place = (TextView) convertView.findViewById
                    (R.id.tv_show_ticket_place);
            tv_show_ticket_name.setText(event.subject);
            // Both times use the same month-day hour:minute pattern and get fixed labels in front.
            String startDate = TiDateFormatter.format(event.begindatetime, "MM-dd kk:mm");
            String endDate = TiDateFormatter.format(event.enddatetime, "MM-dd kk:mm");
            tv_show_ticket_time.setText("开始时间：" + startDate);
            tv_show_ticket_endtime.setText("结束时间：" + endDate);
            tv_show_ticket_place.setText("地点：" + event.address);
            ImageView iv_show_ticket_pic = (ImageView) convertView.findViewById
                    (R.id.iv_show_ticket_pic);
            // Events published by the logged-in user get one icon, and all others get the ticket
            // icon.
            if (event.publishuserid == LoginInfo.getInstance().userId) {
                iv_show_ticket_pic.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_erweima));
            } else {
                iv_show_ticket_pic.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_ticket));
            }
            RelativeLayout rl_show_ticket = (RelativeLayout) convertView.findViewById(R.id.rl_show_ticket);
            // The click captures the event bound now, so a reused row opens the event it currently
            // shows.
            rl_show_ticket.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MyEventDialog dialog = new MyEventDialog(context, event);
                    dialog.show();
                }
            });


        }
        return convertView;
    }

}
