/*
 * Lists the groups stored in TiGroupDb in a RecyclerView and opens a group chat when a row is
 * tapped. onCreate attaches GroupListAdapter, which reads groupList directly, and then fills
 * groupList from the database. Each holder keeps its bound TiGroupInfo so the click handler knows
 * which group to open. The avatar view's tag records the last URL requested, so recycled rows
 * start or cancel image loads only when the URL changes.
 */
package net.alvolia.meetyou.ui.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.ui.activity.ChatActivity;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.utils.Consts;

public class GroupListActivity extends SwipeBackActivity {
    private RecyclerView groupListView;
    /**
     * Shared with the adapter by reference; the item count and every bind read it, so it is the
     * only source of rows.
     */
    private ArrayList<TiGroupInfo> groupList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list);

        groupListView = findViewById(R.id.group_list_activity_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        groupListView.setLayoutManager(linearLayoutManager);
        groupListView.setAdapter(new GroupListAdapter());

        // Added after setAdapter; the adapter reads groupList on demand, so these groups are the
        // rows it counts.
        ArrayList<TiGroupInfo> groups = TiGroupDb.getGroupList(this);
        groupList.addAll(groups);
    }

    class GroupViewHolder extends RecyclerView.ViewHolder {
        public TiGroupInfo group;
        public ImageView avatarView;
        public TextView nameView;
        public TextView descView;
        public RelativeLayout barView;
        /**
         * URL this holder last resolved for its group, or null when the group has no avatar.
         */
        public String picUrl;

        public GroupViewHolder(View v) {
            super(v);

            avatarView = v.findViewById(R.id.iv_my_guild_recommend_icon);
            nameView = v.findViewById(R.id.tv_my_guild_recommend_name);
            descView = v.findViewById(R.id.main_list_view_item_status);
            descView.setVisibility(View.VISIBLE);
            barView = v.findViewById(R.id.main_list_view_item_bar);
            // The listener is set once per holder and reads the group field at click time, so
            // after a rebind it opens the group now shown.
            barView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatActivity.startGroupChat(GroupListActivity.this, group.id);
                }
            });
        }
    }

    class GroupListAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Every holder comes from createGroupViewHolder, so this cast always holds.
            bindGroupViewHolder((GroupViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createGroupViewHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            return groupList.size();
        }

        public GroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
            // Inflates the item_contacts row layout without attaching it; the RecyclerView does
            // the attaching.
            return new GroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contacts, parent, false));
        }

        public void bindGroupViewHolder(final GroupViewHolder holder, int position) {
            holder.group = groupList.get(position);
            holder.nameView.setText(holder.group.name);
            if (holder.group.desc != null) {
                holder.descView.setText(String.valueOf(holder.group.desc));
            } else {
                // A null description is shown as empty text so a recycled row does not keep the
                // previous group's text.
                holder.descView.setText("");
            }

            // The tag holds the URL last requested for this view; a pending load is cancelled
            // before a recycled view is rebound to a different URL.
            if (holder.avatarView.getTag() != null && !holder.avatarView.getTag().equals(holder.group.getAvatar(true))) {
                ImageLoader.getInstance().cancelDisplayTask(holder.avatarView);
            }

            holder.picUrl = holder.group.getAvatar(true);

            if (holder.picUrl != null) {
                // A load starts only when the tag differs from the URL, so rebinding a row to the
                // same avatar does not restart its image.
                if (holder.avatarView.getTag() == null || !holder.picUrl.equals(holder.avatarView.getTag())) {
                    ImageLoader.getInstance().displayImage(
                            holder.picUrl,
                            holder.avatarView,
                            holder.group.id >= 9000000000000L ? Consts.GROUPOPTION : Consts.GUILDOPTION);
                    holder.avatarView.setTag(holder.picUrl);
                }
            } else {
                holder.avatarView.setImageDrawable(ContextCompat.getDrawable(GroupListActivity.this, holder.group.id >= 9000000000000L ? R.drawable.img_groupchat_nor : R.drawable.shequnjia_danwei_small));
                // Clearing the tag makes the next non-null URL bound to this view start a fresh
                // load.
                holder.avatarView.setTag(null);
            }
        }
    }
}
