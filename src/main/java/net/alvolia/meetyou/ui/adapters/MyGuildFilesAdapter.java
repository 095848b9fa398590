/*
 * Backs a RecyclerView listing a guild's shared files, followed by one footer row that shows
 * either a loading spinner or an end-of-list label. setDataToAdapter installs the first batch, the
 * guild id and the footer state. addDataToAdapter appends later batches, and setNeedMore switches
 * the footer. getItemViewType marks only the last position as the footer, onCreateViewHolder picks
 * the layout by that type, and onBindViewHolder fills either the footer or a file row whose taps
 * open FileDetailActivity.
 */
package net.alvolia.meetyou.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.im.model.LoginInfo;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiGuildNotice;
import net.alvolia.meetyou.ui.activities.FileDetailActivity;
import net.alvolia.meetyou.ui.holders.MyGuildFilesHolder;
import net.alvolia.meetyou.ui.holders.SocialLoadingHolder;
import net.alvolia.meetyou.utils.FileUtils;

public class MyGuildFilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private ArrayList<TiGuildNotice> guildNotices=new ArrayList<TiGuildNotice>();
    private boolean needLoadMore;
    private long guildId;

    public void setDataToAdapter(ArrayList<TiGuildNotice> tiGuildInfos, long guildId) {
        // Keeps the caller's list object itself, so later addDataToAdapter calls append into that
        // same list.
        guildNotices=tiGuildInfos;
        // A batch of 10 or more puts the footer in the loading state; 9 or fewer shows the
        // end-of-list label.
        if(tiGuildInfos.size()>9){
            setNeedMore(true);
        } else {
            setNeedMore(false);
        }
        this.guildId=guildId;
        notifyDataSetChanged();
    }

    public void addDataToAdapter(ArrayList<TiGuildNotice> tiGuildInfos) {
        // Appends without changing needLoadMore, so the caller decides through setNeedMore whether
        // the footer keeps loading.
        guildNotices.addAll(tiGuildInfos);notifyDataSetChanged();
    }

    public void setNeedMore(boolean needMore) {
        needLoadMore=needMore;
        notifyDataSetChanged();
    }

    public boolean getNeedMore() {
        return needLoadMore;
    }

    // the last position is the load-more footer
    @Override
    public int getItemViewType(int position) {
        return (position == getItemCount() - 1) ?1:0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if(viewType==1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_load_more, parent,false);
            holder=new SocialLoadingHolder(v);
        } else {
            View fileView=LayoutInflater.from(parent.getContext()).inflate(R.layout.inflate_myguild_files,parent,false);
            holder=new MyGuildFilesHolder(fileView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        if(viewHolder instanceof SocialLoadingHolder) {
            // Both branches set every footer view explicitly, because a recycled footer holder
            // keeps the visibility and animation left by its previous bind.
            if(needLoadMore) {
                ((SocialLoadingHolder)viewHolder).relaLayout.setVisibility(View.VISIBLE);
                ((SocialLoadingHolder)viewHolder).loading_img.setVisibility(View.VISIBLE);
                ((SocialLoadingHolder)viewHolder).loading_img.setAnimation(((SocialLoadingHolder)viewHolder).loadAnimation);
                ((SocialLoadingHolder)viewHolder).loading_tv.setText("加载中...");
            } else {
                ((SocialLoadingHolder)viewHolder).relaLayout.setVisibility(View.VISIBLE);
                ((SocialLoadingHolder)viewHolder).loading_img.setAnimation(null);
                ((SocialLoadingHolder)viewHolder).loading_img.setVisibility(View.GONE);
                ((SocialLoadingHolder)viewHolder).loading_tv.setText("没有更多数据...");
            }
        }
        if(viewHolder instanceof MyGuildFilesHolder){
            // Positions below the footer map straight to list indexes. With 3 files getItemCount
            // is 4, so positions 0–2 bind files and 3 binds the footer.
            final TiGuildNotice tiGuildNotice=guildNotices.get(position);
            final MyGuildFilesHolder holder=(MyGuildFilesHolder)viewHolder;
            // The last file row hides rl_v1 and shows v2, and every other row gets the reverse, so
            // a recycled holder does not carry the last-row look into a middle row.
            if(guildNotices.size()-1==position){
                holder.rl_v1.setVisibility(View.GONE);
                holder.v2.setVisibility(View.VISIBLE);
            }else{
                holder.rl_v1.setVisibility(View.VISIBLE);
                holder.v2.setVisibility(View.GONE);
            }
            holder.iv_myguild_file_icon.setImageResource(R.drawable.file_pic);
            // A missing file name shows as empty text, and FileUtils.FormetFileSize turns
            // fileLength into the size label.
            if(null!=tiGuildNotice && null!=tiGuildNotice.fileDesc){
                holder.tv_myguild_file_name.setText(tiGuildNotice.fileDesc.fileName==null?"":tiGuildNotice.fileDesc.fileName);
                holder.tv_myguild_file_size.setText(FileUtils.FormetFileSize(tiGuildNotice.fileDesc.fileLength));
                holder.tv_myguild_file_look.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FileDetailActivity.startActivity(v.getContext(),tiGuildNotice.fileDesc, LoginInfo.getInstance().userId,guildId);
                    }
                });
                // Tapping anywhere on the row replays a click on the look button. Both paths
                // therefore open FileDetailActivity with the same file, the logged-in user's id
                // and the guild id from setDataToAdapter.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.tv_myguild_file_look.performClick();
                    }
                });
            }
        }
    }
    @Override
    public int getItemCount() {
        // An empty or null list gives 0, so no footer appears; otherwise one extra slot is added
        // for the footer.
        return guildNotices!=null && guildNotices.size()>0?guildNotices.size()+1:0;
    }



}
