/*
 * Shows a row of chosen users' avatars, with each item tagged with its user so one shared click
 * listener can tell which was tapped. The image view's tag holds the url it last started loading.
 * A rebind uses it to skip reloading the same picture and to cancel a load for a different one.
 */
package net.alvolia.meetyou.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.holders.SelectedUsersHolder;
import net.alvolia.meetyou.utils.Consts;

public class SelectedUsersAdapter extends RecyclerView.Adapter<SelectedUsersHolder> {
    private ArrayList<TiUserInfo> users;
    private View.OnClickListener clickListener;

    @Override
    public SelectedUsersHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selected_user, parent, false);
        // The listener is attached only here, so setOnclickListener must come before holders are
        // created.
        view.setOnClickListener(clickListener);
        return new SelectedUsersHolder(view);
    }

    @Override
    public void onBindViewHolder(SelectedUsersHolder holder, int position) {
        holder.itemView.setTag(users.get(position));
        String urlPic = users.get(position).getAvatar(true);

        if (holder.image.getTag() != null && !holder.image.getTag().equals(urlPic)) {
            ImageLoader.getInstance().cancelDisplayTask(holder.image);
        }
        if (urlPic != null && urlPic.length() > 0) {
            if (holder.image.getTag() == null || !urlPic.equals(holder.image.getTag())) {
                ImageLoader.getInstance().displayImage(urlPic, holder.image, Consts.USEROPTION);
                holder.image.setTag(urlPic);
            }
        } else {
            // Clearing the tag makes the next bind with a url load it.
            holder.image.setImageResource(R.drawable.img_defaulthead_nor);//默认头像
            holder.image.setTag(null);
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Keeps the caller's list without refreshing; it must be set before the list is counted, and
     * the caller notifies of changes.
     */
    public void setList(ArrayList<TiUserInfo> list) {
        users = list;
    }

    public void setOnclickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
