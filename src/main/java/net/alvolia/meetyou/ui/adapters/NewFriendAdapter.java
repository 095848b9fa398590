/*
 * Drives a RecyclerView of friend requests: row 0 is a static header, and each later row shows one
 * TiUserInfo from a private copy of the caller's list, offset by one. Binding picks labels and an
 * action button from the entry's status and type. The button starts an accept or add request
 * through ServiceProcessor, a tap opens the contact's detail screen, and a long press offers to
 * delete the record. Request results update the row's views, and a successful delete removes the
 * entry from the list on the handler's thread before notifying the removal.
 */
package net.alvolia.meetyou.ui.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.ui.item.Item_Contacts;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.network.ServiceProcessor;
import net.alvolia.meetyou.ui.activities.ContactDetailActivity;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;
import net.alvolia.meetyou.ui.holders.NewFriendHeaderHolder;
import net.alvolia.meetyou.ui.holders.NewFriendHolder;
import net.alvolia.meetyou.utils.Consts;

public class NewFriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Owned copy of the entries; index i is shown at adapter position i + 1 because the header
     * takes position 0.
     */
    private ArrayList<TiUserInfo> contacts = new ArrayList<TiUserInfo>();
    /**
     * Created with no Looper argument, so it is bound to the thread that builds the adapter;
     * delete results are posted to it, and it is passed to the accept and add requests.
     */
    private Handler handler;
    /**
     * Used only to build the delete confirmation dialog.
     */
    private Context context;

    /**
     * Copies the entries into the adapter's own list, so later changes to recentContainer are not
     * seen until setData is called; a null list throws from addAll.
     */
    public NewFriendAdapter(Context context, ArrayList<TiUserInfo> recentContainer ) {
        this.context = context;
        handler = new Handler();
        contacts.clear();
        contacts.addAll(recentContainer);
    }


    /**
     * Replaces every entry with a copy of the given list and redraws all rows; an empty list
     * leaves only the header.
     */
    public void setData(ArrayList<TiUserInfo> recentContainer) {
        contacts.clear();
        contacts.addAll(recentContainer);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One extra item for the header: three entries give a count of 4, and an empty list still
        // gives 1.
        return contacts.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header and type 1 is every entry row; onCreateViewHolder relies on these
        // same two values.
        if(position==0)
            return 0;
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The header is inflated from a layout without attaching it to parent, while entry rows
        // are built directly as Item_Contacts views.
        return viewType==0?  new NewFriendHeaderHolder( LayoutInflater.from(parent.getContext( )).inflate(R.layout.heander_yournewfriend,parent,false) )
                :  new NewFriendHolder( new Item_Contacts(parent.getContext( )) );

    }


    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position) {
        // The header holder gets no binding here, so only entry rows are filled in.
        if(holder instanceof NewFriendHolder){
            final NewFriendHolder holder1 = (NewFriendHolder)holder;

            // Adapter position 1 maps to entry 0, since position 0 is the header.
            holder1.item.data = contacts.get(position - 1);
            String userPicUrl = holder1.item.data.getAvatar(true);

            // The tag holds the avatar URL last requested for this recycled view. A pending load
            // for a different URL is cancelled first so it cannot land on this row.
            if (holder1.item.image.getTag() != null && !holder1.item.image.getTag().equals(userPicUrl)) {
                ImageLoader.getInstance().cancelDisplayTask(holder1.item.image);
            }

            // A null or empty URL falls through to the default avatar, and the tag is cleared so
            // that the next real URL on this view will load.
            if (userPicUrl != null && userPicUrl.length() > 0) {
                // Loading only when the tag differs avoids reloading the same avatar each time the
                // row is rebound.
                if (holder1.item.image.getTag() == null || !userPicUrl.equals(holder1.item.image.getTag())) {
                    ImageLoader.getInstance().displayImage(holder1.item.data.getAvatar(true), holder1.item.image, Consts.USEROPTION);
                    holder1.item.image.setTag(userPicUrl);
                }
            } else {
                holder1.item.image.setImageResource(R.drawable.img_defaulthead_nor);
                holder1.item.image.setTag(null);
            }
            holder1.item.name.setText(holder1.item.data.getNickName());

            // Holders are recycled, so all optional views are hidden first; otherwise a button or
            // label shown for an earlier entry would remain. A status that matches no case leaves
            // them all hidden.
            holder1.item.icon.setVisibility(View.INVISIBLE);
            holder1.item.status.setVisibility(View.INVISIBLE);
            holder1.item.rightText.setVisibility(View.INVISIBLE);
            holder1.item.button.setVisibility(View.INVISIBLE);

            // Status decides which label or button appears; in the two accepted states, type
            // splits further into positive (a label only), negative and zero (both show an add
            // button, each with its own status note).
            switch (holder1.item.data.status){
                //等待对方接受
                case ServiceProcessor.SEND_ADD_CONTACT:
                    holder1.item.rightText.setVisibility(View.VISIBLE);
                    holder1.item.status.setVisibility(View.VISIBLE);
                    holder1.item.rightText.setText("等待对方接受");
                    holder1.item.status.setText(holder1.item.data.desc);
                    break;
                //对方拒绝
                case ServiceProcessor.RECV_REJECT_CONTACT:
                    holder1.item.rightText.setVisibility(View.VISIBLE);
                    holder1.item.status.setVisibility(View.VISIBLE);
                    holder1.item.rightText.setText("对方拒绝");
                    holder1.item.status.setText(holder1.item.data.desc);
                    break;
                //接受通过
                case ServiceProcessor.SEND_ACCEPT_CONTACT:
                    if(holder1.item.data.type > 0) {
                        holder1.item.rightText.setVisibility(View.VISIBLE);
                        holder1.item.status.setVisibility(View.VISIBLE);
                        holder1.item.rightText.setText("已接受");
                        holder1.item.status.setVisibility(View.GONE);
                    } else if(holder1.item.data.type < 0) {
                        holder1.item.button.setVisibility(View.VISIBLE);
                        holder1.item.button.setText("添加");
                        holder1.item.status.setVisibility(View.VISIBLE);
                        holder1.item.status.setText("对方已被屏蔽");
                        // The listener captures holder1, and addContact reads holder.item.data
                        // when clicked, so it acts on the entry bound at that moment.
                        holder1.item.button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                addContact(holder1);
                            }
                        });
                    } else {
                        holder1.item.button.setVisibility(View.VISIBLE);
                        holder1.item.button.setText("添加");
                        holder1.item.status.setVisibility(View.VISIBLE);
                        holder1.item.status.setText("对方已不是您的联系人");
                        holder1.item.button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                addContact(holder1);
                            }
                        });
                    }
                    break;
                //拒绝通过
                case ServiceProcessor.SEND_REJECT_CONTACT:
                    holder1.item.rightText.setVisibility(View.VISIBLE);
                    holder1.item.status.setVisibility(View.VISIBLE);
                    holder1.item.rightText.setText("已拒绝");
                    holder1.item.status.setText(holder1.item.data.desc);
                    break;
                //等待我接受
                case ServiceProcessor.RECV_ADD_CONTACT:
                    holder1.item.button.setVisibility(View.VISIBLE);
                    holder1.item.button.setText("接受");
                    holder1.item.status.setVisibility(View.VISIBLE);
                    holder1.item.status.setText(holder1.item.data.desc);
                    // Accepting is the only action offered for an incoming request.
                    holder1.item.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            acceptRequest(holder1);
                        }
                    });
                    break;
                case ServiceProcessor.RECV_ACCEPT_CONTACT:

                    if(holder1.item.data.type > 0) {
                        holder1.item.rightText.setVisibility(View.VISIBLE);
                        holder1.item.status.setVisibility(View.VISIBLE);
                        holder1.item.rightText.setText("已添加");
                        holder1.item.button.setVisibility(View.GONE);
                        holder1.item.status.setText(holder1.item.data.desc);
                    } else if(holder1.item.data.type < 0) {
                        holder1.item.button.setVisibility(View.VISIBLE);
                        holder1.item.button.setText("添加");
                        holder1.item.status.setVisibility(View.VISIBLE);
                        holder1.item.status.setText("对方已被屏蔽");
                        holder1.item.button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                addContact(holder1);
                            }
                        });
                    } else {
                        holder1.item.button.setVisibility(View.VISIBLE);
                        holder1.item.button.setText("添加");
                        holder1.item.status.setVisibility(View.VISIBLE);
                        holder1.item.status.setText("对方已不是您的联系人");
                        holder1.item.button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                addContact(holder1);
                            }
                        });
                    }
                    break;
                case ServiceProcessor.SEND_DELETE_CONTACT:
                    holder1.item.status.setVisibility(View.VISIBLE);
                    holder1.item.status.setText("已删除此联系人");
                    holder1.item.button.setVisibility(View.VISIBLE);
                    holder1.item.button.setText("添加");
                    holder1.item.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addContact(holder1);
                        }
                    });
                    break;
                case ServiceProcessor.SEND_BLOCK_CONTACT:
                    holder1.item.status.setVisibility(View.VISIBLE);
                    holder1.item.status.setText("已屏蔽此联系人");
                    holder1.item.button.setVisibility(View.VISIBLE);
                    holder1.item.button.setText("添加");
                    holder1.item.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addContact(holder1);
                        }
                    });
                    break;

            }

            // One shared listener serves every row; it finds the entry from the clicked view
            // itself.
            holder1.item.setOnClickListener(itemClickListener);

            holder1.item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // getAdapterPosition is read at press time, so it reflects rows removed since
                    // this holder was bound.
                    showDeleteDialog(holder1.item.data.getUserId(), holder1.getAdapterPosition());
                    // Returning true consumes the long press, so the item click does not also
                    // fire on release.
                    return true;
                }
            });
        }

    }

    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast holds because this listener is only set on Item_Contacts rows in
            // onBindViewHolder.
            Item_Contacts item=(Item_Contacts)v;
            ContactDetailActivity.goToContactDetailActivity(v.getContext(),item.data);
        }
    };

    /**
     * Sends acceptance for the row's current entry, including its eventIndex, and on success swaps
     * the button for the accepted label and a success note. Only the views change; the entry's
     * status field is not updated here, so a later rebind draws from the status the entry already
     * had.
     */
    private void acceptRequest(final NewFriendHolder holder) {
        TiUserInfo userInfo = holder.item.data;
        long indexId = holder.item.data.eventIndex;
        ServiceProcessor.acceptContact(userInfo, indexId, new TiCallback<Boolean>() {
            @Override
            public void process(Boolean aBoolean) {
                // The row changes only when the server accepted; a failure keeps the button.
                if(aBoolean) {
                    holder.item.button.setVisibility(View.GONE);
                    holder.item.rightText.setVisibility(View.VISIBLE);
                    holder.item.rightText.setText("已接受");
                    holder.item.status.setText("添加联系人成功,现在可以开始聊天了.");
                }
            }
        }, handler);

    }

    /**
     * Sends a contact request with a fixed greeting message; on success the button is hidden and a
     * short toast confirms it. On failure nothing changes, so the button stays for another try.
     */
    private void addContact(final NewFriendHolder holder) {
        ServiceProcessor.addContact(holder.item.data, "可以认识一下吗？", new TiCallback<Boolean>() {
            @Override
            public void process(Boolean aBoolean) {
                if(aBoolean) {
                    holder.item.button.setVisibility(View.GONE);
                    HuiyouApplication.getInstance().shortToast("请求已发送");
                }
            }
        }, handler);
    }

    /**
     * Shows a confirm/cancel dialog for deleting one request record; id is the entry's user id,
     * and position is its adapter position when the long press happened.
     */
    private void showDeleteDialog(final long id, final int position) {
        final TiDialogGlobal dialog = new TiDialogGlobal(context, TiDialogGlobal.ONLYTITLE);
        dialog.setTiDialogTitle("删除记录");
        dialog.setRightTextAndClickListener("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This call is given no handler, so the success path posts to handler itself
                // before touching contacts and notifying the adapter.
                ServiceProcessor.deleteRequest(id, new TiCallback<Boolean>() {
                    @Override
                    public void process(Boolean aBoolean) {
                        if(aBoolean) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // position 0 is the header, so the list index is one less
                                    if (position > 0 && position - 1 < contacts.size()) {
                                        // Example: position 3 removes contacts index 2, then
                                        // removal is notified at adapter position 3; the guard
                                        // skips the removal for the header or an out-of-range
                                        // position.
                                        contacts.remove(position - 1);
                                    }
                                    notifyItemRemoved(position);
                                }
                            });
                        } else {
                            // The failure toast is shown straight from the callback, without going
                            // through handler.
                            HuiyouApplication.getInstance().shortToast("删除失败");
                        }
                    }
                });
              // The dialog closes as soon as the request is sent, without waiting for its result.
              dialog.dismiss();
            }
        });
        dialog.setLeftTextAndClickListener("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; nothing is sent.
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
