/*
 * Backs the conference-call grid, with one cell for each participant in userList and a final
 * "more" cell. Each participant is labelled with their call state. The constructor builds
 * userInfoMap keyed by mobile number. conferenceCallJoined and conferenceCallLeaved move that user
 * between the joined and left maps passed in through setUserInfoMap, then redraw. getView works
 * out each state from which map holds the user, so setUserInfoMap must be called before either
 * callback or the first draw. Once every listed user is in the left map, the context, which must
 * be a ConferenceCallActivity, is finished.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.activities.ConferenceCallActivity;
import net.alvolia.meetyou.ui.activities.ContactDetailActivity;
import net.alvolia.meetyou.ui.controls.MyImageView;
import net.alvolia.meetyou.utils.Consts;

public class ConferenceCallAdapter extends BaseAdapter {

    /**
     * Click handler for the trailing "more" cell. It stays null until setMoreListener is called.
     */
    private View.OnClickListener moreListener;

    class ViewHolder {
        public MyImageView image;
        public TextView name;
    }

    private LayoutInflater inflater;
    private ArrayList<TiUserInfo> userList = new ArrayList<TiUserInfo>();
    private HashMap<String, TiUserInfo> joinedMap;
    /**
     * Maps each mobile number, turned into a string by concatenating it with "", to its
     * participant. This lets the join and leave callbacks pass just the number.
     */
    private HashMap<String, TiUserInfo> userInfoMap = new HashMap<>();
    private HashMap<String, TiUserInfo> leavedMap = new HashMap<>();
    private Context context;
    /**
     * State codes used only by getView's switch. A user found in neither map counts as connecting.
     */
    private final int stateConnecting = 0;
    private final int stateJoined = 1;
    private final int stateLeaved = 2;

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to it show on the
     * next redraw. If two users share a mobile number, the last one wins in userInfoMap.
     */
    public ConferenceCallAdapter(Context context, ArrayList<TiUserInfo> userList) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.userList = userList;
        for (TiUserInfo u : userList) {
            userInfoMap.put("" + u.mobileNo, u);
        }
    }

    /**
     * Both maps are shared with the caller by reference, so the caller sees every join and leave
     * update made here.
     */
    public void setUserInfoMap(HashMap<String, TiUserInfo>joinedMap, HashMap<String, TiUserInfo> leavedMap){
        this.joinedMap = joinedMap;
        this.leavedMap = leavedMap;
    }

    /**
     * Stores the user looked up by number, which is null if the number was not in the
     * constructor's list. It then clears any earlier leave so the user sits in only one map.
     */
    public void conferenceCallJoined(String mobileNo) {
        joinedMap.put(mobileNo, userInfoMap.get(mobileNo));
        if (leavedMap.containsKey(mobileNo)) {
            leavedMap.remove(mobileNo);
        }
        notifyDataSetChanged();
    }

    public void conferenceCallLeaved(String mobileNo) {
        leavedMap.put(mobileNo, userInfoMap.get(mobileNo));
        if (joinedMap.containsKey(mobileNo)) {
            joinedMap.remove(mobileNo);
        }
        notifyDataSetChanged();
        // containsAll compares the listed users against the left users with equals. For example,
        // with three listed users who have all left, the activity closes and a toast is shown.
        if (leavedMap.values().containsAll(userList)) {
            ((ConferenceCallActivity) context).finish();
            HuiyouApplication.getInstance().shortToast("所有人都已离线,退出电话会议");
        }
    }

    public void setMoreListener(View.OnClickListener moreListener) {
        this.moreListener = moreListener;
    }

    @Override
    public int getCount() {
        // One extra slot for the "more" cell, so 4 participants give 5 cells.
        return userList != null ? userList.size() + 1 : 0;
    }

    @Override
    public TiUserInfo getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.inflate_conference_call, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.image = (MyImageView) view.findViewById(R.id.iv_img);
            viewHolder.name = (TextView) view.findViewById(R.id.tv_conference_call_name);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        //头像
        if (userList != null) {
            // The last position is the "more" cell. Its tag is reset to null so that, if this view
            // is recycled for a participant, the avatar check below still loads the image.
            if (i == getCount() - 1) {
                //点击扩展
                viewHolder.image.setImageResource(R.drawable.more_pic);
                viewHolder.image.setTag(null);
                viewHolder.name.setVisibility(View.GONE);
                viewHolder.image.setOnClickListener(moreListener);
            } else {
                //判断连接状态
                final TiUserInfo u = userList.get(i);
                int state = stateConnecting;
                // Joined is checked first, so a user found in both maps shows as joined.
                if (joinedMap.containsValue(u)) {
                    state = stateJoined;
                } else if (leavedMap.containsValue(u)) {
                    state = stateLeaved;
                }
                //头像
                String urlPic = userList.get(i).getAvatar(true);
                // The image tag holds the URL last requested for this view. A recycled view that
                // now needs a different URL has its pending load cancelled, so a late image cannot
                // land on the wrong cell.
                if (viewHolder.image.getTag() != null && !viewHolder.image.getTag().toString().equals(urlPic)) {
                    ImageLoader.getInstance().cancelDisplayTask(viewHolder.image);
                }
                if (urlPic == null || urlPic.isEmpty()) {
                    //没有头像时显示默认图片
                    viewHolder.image.setImageResource(R.drawable.img_bigdefaulthead_nor);
                    viewHolder.image.setTag(null);
                } else if ((viewHolder.image.getTag() == null) || !viewHolder.image.getTag().toString().equals(urlPic)) {
                    ImageLoader.getInstance().displayImage(urlPic, viewHolder.image, Consts.USEROPTION);
                    viewHolder.image.setTag(urlPic);
                }

                //人名
                viewHolder.name.setVisibility(View.VISIBLE);
                //显示连接状态
                switch (state) {
                    case stateConnecting:
                        viewHolder.name.setText("连接中");
                        break;
                    // Only joined users show their nickname; connecting and left users show a
                    // status word instead.
                    case stateJoined:
                        viewHolder.name.setText(userList.get(i).getNickName());
                        break;
                    case stateLeaved:
                        viewHolder.name.setText("离线");
                        break;
                }

                // The listener is set again on every bind because views are recycled. The final u
                // captures this row's user.
                viewHolder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ContactDetailActivity.goToContactDetailActivity(view.getContext(), u);
                    }
                });
            }

        }
        return view;
    }
}
