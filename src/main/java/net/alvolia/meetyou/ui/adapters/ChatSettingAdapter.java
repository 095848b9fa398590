/*
 * Feeds a grid of group members, each showing an avatar and nickname and opening the member's
 * contact detail on tap, followed by up to two action cells. getCount decides how many action
 * cells exist from groupId, the manager flag set by setLevel and the robot flag. getView draws any
 * position past the member list as an action cell: the first with more_pic, the second with
 * reduce_pic. setData must supply the member list before the grid asks for a count.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.model.TiGroupMember;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.ui.activities.ContactDetailActivity;
import net.alvolia.meetyou.ui.controls.MyImageView;
import net.alvolia.meetyou.utils.Consts;

public class ChatSettingAdapter extends BaseAdapter {

    private ArrayList<TiGroupMember> groupMembers;
    private LayoutInflater inflater;
    private boolean isManager = false;
    /**
     * Stays -1 until setGroupId is called; any value of 0 or below takes the non-group branch in
     * getCount.
     */
    private long groupId = -1;
    private boolean isRobot = false;

    public ChatSettingAdapter(Context context, int level) {
        inflater = LayoutInflater.from(context);
        setLevel(level);
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setLevel(int level) {
        // Any positive level counts as manager; 0 or a negative level does not.
        this.isManager = level > 0;
    }

    public boolean getIsManager() {
        return isManager;
    }

    public void setIsRobot(boolean isRobot) {
        this.isRobot = isRobot;
    }

    public boolean getIsRobot() {
        return isRobot;
    }

    @Override
    public TiGroupMember getItem(int position) {
        return groupMembers.get(position);
    }

    @Override
    public int getCount() {
        // Worked cases with 4 members: groupId 5 gives 4 cells and no actions; groupId
        // 9000000000001 gives 6 for a manager (more and reduce) or 5 otherwise (more only);
        // groupId -1 gives 4 when isRobot is set, else 5. Only the large-groupId branch checks for
        // a null member list.
        int total = 0;
        if (groupId > 0) {

            if (groupId < 9000000000000l) {
                total = groupMembers.size();
            } else {
                if (groupMembers != null) {
                    if (isManager) {
                        total = groupMembers.size() + 2;
                    } else {
                        total = groupMembers.size() + 1;
                    }
                }
            }

        } else {
            if (isRobot) {
                total = groupMembers.size();
            } else {
                total = groupMembers.size() + 1;
            }
        }

        return total;
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    public View getView(int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            // Recycled views are reused as they are, so each branch below resets the image, the
            // tag, the name visibility and the click listener.
            convertView = inflater.inflate(R.layout.inflate_chat_set_image, null);
        }
        final MyImageView iv_img = (MyImageView) convertView.findViewById(R.id.iv_img);
        TextView tv_chat_set_name = (TextView) convertView.findViewById(R.id.tv_chat_set_name);
        tv_chat_set_name.setVisibility(View.VISIBLE);

        // Positions after the last member are action cells: the position equal to the member count
        // draws more_pic, and the next one draws reduce_pic. The listener is removed and the view
        // made non-clickable, so a recycled member cell no longer opens a contact.
        if (position >= groupMembers.size()) {
            ImageLoader.getInstance().cancelDisplayTask(iv_img);
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
            if (position == groupMembers.size()) {
                iv_img.setImageResource(R.drawable.more_pic);
                iv_img.setTag(null);
            } else {
                iv_img.setImageResource(R.drawable.reduce_pic);
                iv_img.setTag(null);
            }
            // INVISIBLE rather than GONE keeps the layout space of the name, so action cells line
            // up with member cells.
            tv_chat_set_name.setVisibility(View.INVISIBLE);

        } else {
            final TiGroupMember groupMember = groupMembers.get(position);
            tv_chat_set_name.setText(groupMember.getNickName());
            String urlPic = groupMember.getAvatar(true);
            // The tag stores the URL last requested for this view, so rebinding the same member
            // does not restart the load.
            if (urlPic != null && !urlPic.isEmpty()) {
                if (iv_img.getTag() == null || iv_img.getTag().toString().equals(urlPic) == false) {
                    ImageLoader.getInstance().cancelDisplayTask(iv_img);
                    ImageLoader.getInstance().displayImage(urlPic, iv_img, Consts.USEROPTION);
                    iv_img.setTag(urlPic);
                }
            } else {
                ImageLoader.getInstance().cancelDisplayTask(iv_img);
                iv_img.setImageResource(R.drawable.img_defaulthead_nor);
                iv_img.setTag(null);
            }
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The user is looked up in TiUserInfoMap at tap time, not when the cell is
                    // bound.
                    TiUserInfo user = TiUserInfoMap.get(groupMember.userId);
                    ContactDetailActivity.goToContactDetailActivity(parent.getContext(), user);
                }
            });
        }

        return convertView;
    }

    public void setData(ArrayList<TiGroupMember> groupMembers) {
        this.groupMembers = groupMembers;
    }
}
