/*
 * Feeds a RecyclerView with a mixed list of TiSocialContent posts and an optional TiUserInfo card
 * at the top, plus one loading footer row after the last item. The list passed to the constructor
 * is held by reference and changed in place by the add, set and remove methods, each of which
 * sends its own change notification. Lookups by content id skip the user card and take the first
 * post whose contentId matches. The needLoadMore flag only changes how the footer is drawn, and
 * setNeedLoadMore rebinds that row.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiSocialContentComment;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.controls.SocialContentView;
import net.alvolia.meetyou.ui.controls.SocialContentViewHolder;
import net.alvolia.meetyou.ui.holders.SocialCardHeaderHolder;
import net.alvolia.meetyou.ui.holders.SocialLoadingHolder;

public class SocialContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    //数据
    private ArrayList<Object> items; //TiSocialContent or TiUserInfo
    private Handler handler;
    private Context context;
    private LinearLayoutManager layoutManager;
    /**
     * Read when the footer is bound: true shows the animated image and loading text, and false
     * hides the image and shows the end-of-list text.
     */
    private boolean needLoadMore;
    private long myUserId;

    public SocialContentAdapter(Context ct, LinearLayoutManager layoutManager, ArrayList<Object> data) {
        this.context = ct;
        this.layoutManager = layoutManager;
        this.handler = new Handler();
        this.myUserId = LoginInfo.getInstance().userId;
        this.items = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if(viewType == 1) {//loading footer
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_load_more, parent, false);
            holder = new SocialLoadingHolder(v);
        } else if (viewType == 2) {//user card header
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_socialfragment, parent, false);
            holder = new SocialCardHeaderHolder(v);
        } else {//socialContent
            View v = new SocialContentView(context);
            holder = new SocialContentViewHolder(v);
        }
        return holder;
    }

    @Override
    public int getItemCount() {
        // An empty list shows nothing, not even the footer; otherwise the footer sits at index
        // items.size(), so 3 items give 4 rows with the footer at 3.
        return items.size() > 0 ? items.size() + 1 : 0;
    }

    /**
     * The position equal to items.size() is the footer (type 1); an object that is neither a post
     * nor a user card falls back to type 0 and gets a SocialContentView.
     */
    @Override
    public int getItemViewType(int position) {
        // 1: loading footer, 2: user card header, 0: social content
        return position == items.size() ? 1 : (items.get(position) instanceof TiSocialContent) ? 0 :  (items.get(position) instanceof TiUserInfo) ? 2 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The footer branch also requires a SocialLoadingHolder, so it only matches rows created
        // for view type 1.
        if(position == items.size() && viewHolder instanceof SocialLoadingHolder) {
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
        } else if(items.get(position) instanceof TiSocialContent) {
            SocialContentView view = (SocialContentView)viewHolder.itemView;
            view.setContent((TiSocialContent)items.get(position));
        } else if(items.get(position) instanceof TiUserInfo) {
            TiUserInfo data = (TiUserInfo)items.get(position);
            ((SocialCardHeaderHolder)viewHolder).setTiUserInfo(data);
        }
    }

    public void setHeaderData(ArrayList<TiSocialContent> data) {
        // Add data to data source.
        items.clear();
        // Because the list was cleared first, any user card header is gone after this call and
        // only the given posts remain.
        items.addAll(data);
        notifyDataSetChanged();
    }

    public void addFooterData(ArrayList<TiSocialContent> data) {
        items.addAll(items.size(), data);
        notifyDataSetChanged();
    }

    public void setNeedLoadMore(boolean flag) {
        needLoadMore = flag;
        // getItemCount() - 1 equals items.size(), the footer index; it is above zero only when
        // items exist, so with an empty list no row is refreshed.
        if(getItemCount() - 1 > 0)
            notifyItemChanged(getItemCount() - 1);
    }

    public boolean getNeedLoadMore() {
        return needLoadMore;
    }

    /**
     * Gives the contentId of the last list item for paging, or 0 when the list is empty or ends in
     * something other than a post, such as a list holding only the user card.
     */
    public long getLoadLastID() {
        if(items == null || items.size() == 0) {
            return 0;
        }
        Object o = null;
        o = items.get(items.size() - 1);
        if(o instanceof TiSocialContent)
            return ((TiSocialContent)o).contentId;
        else
            return 0;
    }

    public TiSocialContent getItem(long id) {
        int pos = -1;
        for(int i = 0; i < items.size(); i++) {
            if (!(items.get(i) instanceof TiSocialContent)) {
                continue;
            }
            if (((TiSocialContent) items.get(i)).contentId == id) {
                pos = i;
                break;
            }
        }
        // Null when no post has this id.
        return pos >= 0 ? (TiSocialContent)items.get(pos) : null;
    }

    public int getItemPosition(long id){
        int pos = -1;
        for(int i = 0; i < items.size(); i++) {
            if (!(items.get(i) instanceof TiSocialContent)) {
                continue;
            }
            if (((TiSocialContent) items.get(i)).contentId == id) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    public void remove(long id) {
        int pos = -1;
        for(int i = 0; i < items.size(); i++) {
            if(!(items.get(i) instanceof TiSocialContent)) {
                continue;
            }
            if(((TiSocialContent)items.get(i)).contentId == id) {
                pos = i;
                break;
            }
        }

        // The item leaves the list at once, while the notification is posted to the handler and
        // runs later on its thread; removing index 0 refreshes the whole list instead of a single
        // row.
        if(pos >= 0) {
            final int f_pos = pos;
            items.remove(pos);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(f_pos > 0)
                        notifyItemRemoved(f_pos);
                    else
                        notifyDataSetChanged();
                }
            });
        }
    }

    public void update(long id) {
        int pos = -1;
        for(int i = 0; i < items.size(); i++) {
            if(!(items.get(i) instanceof TiSocialContent)) {
                continue;
            }
            if(((TiSocialContent)items.get(i)).contentId == id) {
                pos = i;
                break;
            }
        }

        if(pos >= 0) {
            // Only rebinds the row; the post object itself must already have been changed, as
            // addMyComment does before calling this.
            notifyItemChanged(pos);
        }
    }

    public void addHeaderData(TiSocialContent data){
        // With a user card at index 0 the new post goes just below it at 1, so the card stays
        // first.
        if(items.size() > 0 && items.get(0) instanceof TiUserInfo) {
            items.add(1, data);
            notifyItemInserted(1);
        } else {
            // Example: adding to an empty list makes size 1 and getItemCount jump from 0 to 2, so
            // two rows are reported; with 3 posts already, size becomes 4 and one row is reported.
            items.add(0, data);
            // into an empty list the footer row comes too
            notifyItemRangeInserted(0, items.size() == 1 ? 2 : 1);
        }
    }

    public void addHeaderData(TiUserInfo data){
        // only add the header if there is none yet
        if(items.size() <= 0 || !(items.get(0) instanceof TiUserInfo)) {
            items.add(0, data);
            // into an empty list the footer row comes too
            notifyItemRangeInserted(0, items.size() == 1 ? 2 : 1);
        }
    }

    /**
     * Adds the comment carried by the message to the post named by its Key header, then rebinds
     * that post's row, even when the comment was already present.
     */
    public void addMyComment(TiMessage m){
        insertComment(m);
        update(m.getHeader(TiHeaderType.Key).getLong());
    }

//////////////发朋友圈生成 TiSocialContentComment 对象/////////////////////////
    private void insertComment(TiMessage m) {
        try{
            // If no post has this id, getItem returns null and reading mycomments throws; the
            // catch below swallows it, so nothing is added.
            TiSocialContent _content = getItem(m.getHeader(TiHeaderType.Key).getLong());
            TiSocialContentComment c = new TiSocialContentComment();
            c.commentId = m.getHeader((byte) 3).getLong();
            c.fromId = m.getHeader(TiHeaderType.From).getLong();
            c.comment = m.getHeader(TiHeaderType.Description).getString();
            c.dateTime = m.getHeader(TiHeaderType.Time).getLong();
            c.replyId = m.getHeader(TiHeaderType.To).getLong();

            // A comment whose commentId is already in mycomments is dropped, so a repeated message
            // neither duplicates it nor raises commentCounts[0].
            if(_content.mycomments != null) {
                for(TiSocialContentComment m_c : _content.mycomments) {
                    if(c.commentId == m_c.commentId) {
                        c = null;
                        break;
                    }
                }
                if(c != null) {
                    _content.mycomments.add(c);
                    _content.commentCounts[0]++;
                }
            } else {
                // For a post's first comment the list is created here.
                _content.mycomments = new ArrayList<TiSocialContentComment>();
                _content.mycomments.add(c);
                _content.commentCounts[0] ++;
            }
        }catch (Exception e){}
    }
}
