/*
 * Shows a titled block of guild members as an avatar grid, with an optional select-all label
 * beside the title. setData copies the given list into a list the view keeps, records a display
 * mode, and creates or refreshes the inner adapter. For each member, the adapter draws the name
 * and avatar and then marks members missing from the activity's static onLineMap in a way that
 * depends on the mode. Taps either toggle the member in the activity's static seletedMap or open a
 * contact detail screen. Through those static maps and casts of its context, the view relies on
 * GuildMembersWithTitleActivity as its host.
 */
package net.alvolia.meetyou.ui.controls;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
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
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.activities.ContactDetailActivity;
import net.alvolia.meetyou.ui.activities.GuildMembersWithTitleActivity;
import net.alvolia.meetyou.utils.Consts;

/**
 * 功能：带标题的公会成员列表
 */
public class Item_GuildMembersWithTitle extends RelativeLayout {
    /**
     * Null until the first setData call, which creates it and attaches it to the grid.
     */
    private GuildMemberAdapter adapter;
    private TextView titleTv,allSelectTv;
    private MyGridView gridView;
    private ArrayList<TiUserInfo> members;
    /**
     * Compared against the activity's NOR, SHOWOFFLINE and SELECTOFFLINE constants. Each setData
     * call replaces it, and the adapter reads it when binding rows and handling taps.
     */
    private int state;// 0:不显示在线离线 1:长按 2:多选
    /**
     * Only the two-argument constructor sets this. It is attached to rows only in SHOWOFFLINE
     * mode.
     */
    private View.OnLongClickListener longClickListener;
    /**
     * Click handlers cast this to GuildMembersWithTitleActivity, so in SELECTOFFLINE mode the view
     * must be created with that activity as its context.
     */
    private Context context;

    public Item_GuildMembersWithTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        initFindView();
    }

    public Item_GuildMembersWithTitle(Context context, View.OnLongClickListener longClickListener) {
        super(context);
        this.context=context;
        this.longClickListener = longClickListener;
        initFindView();
    }

    public Item_GuildMembersWithTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        initFindView();
    }

    /**
     * Inflating with attachToRoot true makes the layout's children children of this view, so the
     * findViewById calls below can find them. Every constructor runs this before setData can be
     * used.
     */
    private void initFindView() {
        LayoutInflater.from(context).inflate(R.layout.item_guildmemberswithtitle, this, true);
        titleTv = (TextView) findViewById(R.id.item_guildtitle_tv);
        allSelectTv=(TextView)findViewById(R.id.item_guildtitle_allselect);
        gridView = (MyGridView) findViewById(R.id.item_guildmembers_gridview);
    }

    // 设置数据
    public void setData(final String title, ArrayList<TiUserInfo> list, int state) {
        // A null title hides both the header and the select-all label. Only the grid stays
        // visible.
        if (title == null)
        {
            titleTv.setVisibility(View.GONE);
            allSelectTv.setVisibility(GONE);
        }
        else
        {
            titleTv.setVisibility(View.VISIBLE);
            titleTv.setText(title);
            allSelectTv.setVisibility(GONE);
            // The select-all label appears only in SELECTOFFLINE mode. Other modes leave it
            // hidden.
            if(state==GuildMembersWithTitleActivity.SELECTOFFLINE)
                setAllSelectTv(title);
        }

        // The adapter reads this same list instance, so it is cleared and refilled rather than
        // replaced. An empty list gives an empty grid.
        if (members == null) {
            members = new ArrayList<>();
        }
        members.clear();
        members.addAll(list);
        // State is stored before the adapter is notified, so the rebound rows use the new mode.
        this.state = state;

        // The first call creates the adapter and attaches it to the grid. Later calls notify the
        // adapter at once and also post a refresh to the grid, which runs later on the UI thread.
        if (adapter == null) {
            adapter = new GuildMemberAdapter();
            gridView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
            gridView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Shows "取消全选" when the two entries stored for this title in allSelectMap are equal, and "全选"
     * otherwise. A click passes whether they differ, so {3,3} passes false and {3,1} passes true.
     * The array reference is captured here, and its entries are read again at click time.
     * allSelectMap must hold an entry for every title shown in this mode.
     */
    private void setAllSelectTv(final String title){
        allSelectTv.setVisibility(VISIBLE);
        final int[] temp= GuildMembersWithTitleActivity.allSelectMap.get(title);
        if(temp[1]==temp[0])
            allSelectTv.setText("取消全选");
        else
            allSelectTv.setText("全选");
        allSelectTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((GuildMembersWithTitleActivity) Item_GuildMembersWithTitle.this.context).setAllSelectMap(title,temp[1]!=temp[0]);
            }
        });
    }

    /**
     * Reads the outer members list and state directly, so any change shows after
     * notifyDataSetChanged.
     */
    class GuildMemberAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int i) {
            return members.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids are not stable when the list changes.
            return i;
        }

        @Override
        public View getView(final int i, View convertView, final ViewGroup viewGroup) {
            if (convertView == null)
                convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.inflate_guildmember, viewGroup, false);

            MyImageView iv_img = (MyImageView) convertView.findViewById(R.id.iv_img);
            TextView tv_chat_set_name = (TextView) convertView.findViewById(R.id.tv_chat_set_name);
            View offLineSigh = convertView.findViewById(R.id.offline_background_sigh);
            TextView offLineTv = (TextView) convertView.findViewById(R.id.offline_tv);
            ImageView offLineImg = (ImageView) convertView.findViewById(R.id.offline_selected_img);

            // Recycled rows keep the previous member's visibility, background and text colour, so
            // everything is reset here before the offline rules below are applied.
            tv_chat_set_name.setVisibility(VISIBLE);
            offLineSigh.setVisibility(GONE);
            offLineTv.setVisibility(View.GONE);
            offLineImg.setVisibility(View.GONE);

            iv_img.setBackgroundResource(R.color.white);
            tv_chat_set_name.setTextColor(ContextCompat.getColor(viewGroup.getContext(),R.color.text_color));

            final TiUserInfo userInfo = members.get(i);
            tv_chat_set_name.setText(userInfo.getNickName());
            // The image's tag holds the URL last requested for it. The same URL skips a reload. A
            // different URL cancels any pending load, so a recycled view cannot receive another
            // member's image. A null or empty URL shows the default head and clears the tag.
            String urlPic = userInfo.getAvatar(true);
            if (urlPic == null || urlPic.isEmpty()) {
                ImageLoader.getInstance().cancelDisplayTask(iv_img);
                iv_img.setImageResource(R.drawable.img_defaulthead_nor);
                iv_img.setTag(null);
            } else {
                if (iv_img.getTag() == null || !urlPic.equals(iv_img.getTag())) {
                    ImageLoader.getInstance().cancelDisplayTask(iv_img);
                    iv_img.setImageResource(R.drawable.img_defaulthead_nor);
                    ImageLoader.getInstance().displayImage(urlPic, iv_img, Consts.USEROPTION);
                    iv_img.setTag(urlPic);
                }
            }
            // Offline marking applies only when the mode is not NOR and the member's guildMemberId
            // is not a key in onLineMap. In SHOWOFFLINE the offline label shows and the name turns
            // grey. In other modes a member already in seletedMap shows the selected image
            // instead, and an id of 0 always counts as unselected.
            if(state!=GuildMembersWithTitleActivity.NOR&&!GuildMembersWithTitleActivity.onLineMap.containsKey(userInfo.guildMemberId)) {
                iv_img.setBackgroundResource(R.drawable.background_outoffline_borderline);
                offLineSigh.setVisibility(View.VISIBLE);
                if(state==GuildMembersWithTitleActivity.SHOWOFFLINE) {
                    offLineTv.setVisibility(View.VISIBLE);
                    tv_chat_set_name.setTextColor(ContextCompat.getColor(viewGroup.getContext(), R.color.offline_name_text));
                }
                else{
                    if(userInfo.guildMemberId==0||!GuildMembersWithTitleActivity.seletedMap.containsKey(userInfo.guildMemberId))
                    {
                        offLineTv.setVisibility(View.VISIBLE);
                        tv_chat_set_name.setTextColor(ContextCompat.getColor(viewGroup.getContext(), R.color.offline_name_text));
                    }
                    else
                        offLineImg.setVisibility(View.VISIBLE);
                }
            }

            // In SELECTOFFLINE mode, a tap toggles the member's id in seletedMap, ignoring id 0.
            // It reports the change to the activity, passing true when the member was removed, and
            // then rebinds the grid. In any other mode, a tap opens the contact detail screen for
            // the member at this position.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(state==GuildMembersWithTitleActivity.SELECTOFFLINE) {
                        if(userInfo.guildMemberId!=0) {
                            if(GuildMembersWithTitleActivity.seletedMap.containsKey(userInfo.guildMemberId)){
                                GuildMembersWithTitleActivity.seletedMap.remove(Integer.valueOf(userInfo.guildMemberId));
                                ((GuildMembersWithTitleActivity)Item_GuildMembersWithTitle.this.context).checkAllSelect(userInfo,true);
                            }
                            else{
                                GuildMembersWithTitleActivity.seletedMap.put(userInfo.guildMemberId,userInfo);
                                ((GuildMembersWithTitleActivity)Item_GuildMembersWithTitle.this.context).checkAllSelect(userInfo,false);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    else
                        ContactDetailActivity.goToContactDetailActivity(viewGroup.getContext(),members.get(i));
                }
            });

            // The row's tag carries its TiUserInfo, so the shared long-click listener can tell
            // which member was pressed.
            if (state==GuildMembersWithTitleActivity.SHOWOFFLINE&& longClickListener != null) {
                convertView.setTag(userInfo);
                convertView.setOnLongClickListener(longClickListener);
            }
            return convertView;
        }
    }
}
