/*
 * Shows the conversation list with a search box and a toolbar menu. A tap opens a one-to-one or
 * group chat by sessionId. A long press opens a dialog whose actions toggle read state, toggle
 * pinning or delete the conversation, each sent to the service as a TiRequest through TiBroadcast.
 * The list refreshes only while the fragment is both resumed and visible to the user, and while
 * resumed it also refreshes on CHAT_LIST_CHANGED broadcasts. Typing swaps the main list for a
 * search list.
 */
package net.alvolia.meetyou.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilerix.im.db.TiChatMessageDraftDb;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.im.ui.listview.MainChatList;
import com.brilerix.im.ui.listview.SearchChatList;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.ui.activities.NewFriendActivity;
import net.alvolia.meetyou.ui.activities.SelectUserForResultActivity;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;
import net.alvolia.meetyou.utils.TiEmojiHelper;

public class ChatListFragment extends Fragment
{

    private TiToolbar toolbar;

    private LinearLayout searchLayout;
    private EditText searchEdit;
    private ImageView searchClearButton;
    private SearchChatList searchList;
    private MainChatList chatList;
    private View rootView;

    /**
     * Resume state and user visibility arrive through separate callbacks in no fixed order, so
     * each callback checks the other flag before refreshing.
     */
    private boolean isResumed;
    private boolean isUserVisible;

    private AlertDialog longPressDialog;
    /**
     * Created in onCreate on the main thread; broadcast callbacks post list updates through it so
     * the list is touched on the main thread.
     */
    private Handler handler;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        toolbar = (TiToolbar) rootView.findViewById(R.id.main_frame_chatlist_toolbar);
        initToolbar();

        searchEdit = (EditText) rootView.findViewById(R.id.chat_search_edit);
        searchClearButton = (ImageView) rootView.findViewById(R.id.chat_search_clear_btn);
        searchLayout = (LinearLayout) rootView.findViewById(R.id.search_layout);
        searchList = (SearchChatList) rootView.findViewById(R.id.chat_search_lv);
        chatList = (MainChatList) rootView.findViewById(R.id.main_frame_chatlist);

        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                TiChatListModel model = (TiChatListModel) chatList.getItemAtPosition(position);
                // The model's group flag picks between a group chat and a one-to-one chat for the
                // same sessionId.
                if (!model.isGroup())
                    ChatActivity.startChat(view.getContext(), model.sessionId);
                else
                    ChatActivity.startGroupChat(view.getContext(), model.sessionId);
            }
        });
        chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                // A new dialog is built on every long press and kept in a field that the three
                // action listeners read to dismiss it.
                longPressDialog = new AlertDialog.Builder(view.getContext(), R.style.TiDialogGlobal).create();
                TiDialogGlobal.initAlertDialog(longPressDialog);
                longPressDialog.show();
                // The content is set after show() because AlertDialog installs its own layout when
                // it is first created, which would replace content set earlier.
                longPressDialog.getWindow().setContentView(R.layout.dialog_chat_list);
                final  TiChatListModel model = (TiChatListModel) chatList.getItemAtPosition(position);
                //设置对话框名字显示
                if (!model.isGroup())
                {
                    // A one-to-one name comes from the in-memory user map and a group name from
                    // the group database; both go through the emoji helper at size 24.
                    TiUserInfo userInfo = TiUserInfoMap.get(model.sessionId);
                    ((TextView) longPressDialog.getWindow().findViewById(R.id.tv_name))
                            .setText(TiEmojiHelper.findEmoji(userInfo.getNickName(), ChatListFragment.this.getContext(), 24));

                } else
                {
                    TiGroupInfo groupInfo = TiGroupDb.getGroupInfo(HuiyouApplication.getInstance(), model.sessionId);
                    ((TextView) longPressDialog.getWindow().findViewById(R.id.tv_name))
                            .setText(TiEmojiHelper.findEmoji(groupInfo.name,getContext(),24));
                }
                //设置已读状态 显示
                if(model.unread > 0){
                    ((TextView)longPressDialog.getWindow().findViewById(R.id.tv_read)).setText("标为已读");
                }else{
                    ((TextView)longPressDialog .getWindow().findViewById(R.id.tv_read)).setText("标为未读");
                }
                //设置置顶状态 显示
                if(model.isTop >0){
                    ((TextView)longPressDialog.getWindow().findViewById(R.id.tv_top)).setText("取消置顶");
                }else{
                    ((TextView)longPressDialog.getWindow().findViewById(R.id.tv_top)).setText("置顶会话");
                }

                longPressDialog.getWindow().findViewById(R.id.tv_read).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        longPressDialog.dismiss();

                        // Unread is forced to 0 or 1, so a count of 5 becomes 0, and a second
                        // toggle gives 1, not 5.
                        if(model.unread > 0){
                            model.unread =0;
                        }else{
                            model.unread =1;
                        }
                        // The model was changed in place above, and the whole model goes to the
                        // service as a header tagged with byte 10; the pin action sends the same
                        // kind of request.
                        TiRequest req = new TiRequest(TiRequestMethod.Service);
                        req.setEvent(TiBroadcast.SERVICE_UPDATE_CHAT_LIST_MODEL);
                        req.addHeader(model, (byte) 10);
                        TiBroadcast broadcast = TiBroadcast.create(req);
                        broadcast.sendRequest();
                    }
                });

                longPressDialog.getWindow().findViewById(R.id.tv_top).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        longPressDialog.dismiss();

                        // Flips 0 to 1 and 1 to 0; the arithmetic gives a toggle only for those
                        // two values.
                        model.isTop =1 - model.isTop;

                        TiRequest req = new TiRequest(TiRequestMethod.Service);
                        req.setEvent(TiBroadcast.SERVICE_UPDATE_CHAT_LIST_MODEL);
                        req.addHeader(model, (byte) 10);
                        TiBroadcast broadcast = TiBroadcast.create(req);
                        broadcast.sendRequest();
                    }
                });

                longPressDialog.getWindow().findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        longPressDialog.dismiss();
                        TiRequest req = new TiRequest(TiRequestMethod.Service);
                        req.setEvent(TiBroadcast.SERVICE_DELETE_CHAT_LIST_MODEL);
                        req.addHeader(model, (byte) 10);
                        TiBroadcast broadcast = TiBroadcast.create(req);
                        // On a response the list refreshes and any saved draft for this
                        // conversation is deleted; on timeout only the list refreshes, and the
                        // draft is kept.
                        broadcast.setEvent(
                                new TiBroadcastEvent()
                                {
                                    @Override
                                    public void responseReceived(TiBroadcast trans, TiResponse rsp)
                                    {
                                        handler.post(
                                                new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        chatList.dataChanged();
                                                        TiChatMessageDraftDb.deleteDraft(getContext(), model.sessionId, model.isGroup());
                                                    }
                                                });
                                    }

                                    @Override
                                    public void timeOut(TiBroadcast trans)
                                    {
                                        handler.post(
                                                new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        chatList.dataChanged();
                                                    }
                                                });
                                    }
                                });
                        broadcast.sendRequest();
                    }
                });
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                if (charSequence != null)
                {
                    // Empty text hides the clear button and restores the main list; non-empty text
                    // starts a new search on every change.
                    if (charSequence.length() == 0)
                    {
                        ChatListFragment.this.searchClearButton.setVisibility(View.GONE); //GONE=8
                        setSearchKeyword(null);
                    } else
                    {
                        setSearchKeyword(charSequence.toString());
                        ChatListFragment.this.searchClearButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });
        searchClearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Clearing the text fires onTextChanged with length 0, which restores the main
                // list through the branch above.
                searchEdit.setText("");
            }
        });
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                // While the box has focus the keyboard pans the window instead of resizing it; on
                // focus loss the keyboard is hidden and ADJUST_RESIZE is restored.
                if (hasFocus)
                {
                    if (getContext() instanceof Activity)
                    {
                        Activity activity = (Activity) ChatListFragment.this.getContext();
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                }
                //失去焦点
                else
                {
                    InputMethodManager imm = (InputMethodManager) ChatListFragment.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    if (getContext() instanceof Activity)
                    {
                        Activity activity = (Activity) ChatListFragment.this.getContext();
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        isResumed = true;
        // chatList is null until onCreateView has run; the broadcast listener is registered
        // whether or not the page is visible.
        if (chatList != null && isUserVisible)
            chatList.dataChanged();
        TiBroadcast.registerBroadcastListener(TiBroadcastType.CHAT_LIST_CHANGED, chatListReceiver);
    }

    @Override
    public void onPause()
    {
        isResumed = false;
        // Unregistering here pairs with the registration in onResume, so list-change broadcasts
        // are ignored while the fragment is paused.
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.CHAT_LIST_CHANGED, chatListReceiver);
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        isUserVisible = isVisibleToUser;
        // This hint can arrive before the view exists, so the list is refreshed only when it
        // exists and the fragment is resumed.
        if (chatList != null && isResumed && isUserVisible)
            chatList.dataChanged();
    }

    /**
     * Kept in a field so the same instance is registered and unregistered.
     */
    private TiBroadcastListener chatListReceiver = new TiBroadcastListener()
    {
        @Override
        public void receive(TiMessage msg)
        {
            if (ChatListFragment.this.chatList != null)
                ChatListFragment.this.chatList.dataChanged();
        }
    };


    /**
     * The popup and its views are created on the first menu open and reused afterwards.
     */
    private PopupWindow moreMenu;
    private View popupView;
    private TextView addContactsTextView;
    private TextView initiatedGroupTextView;

    private void initToolbar()
    {
        toolbar.addRightView(TiToolbar.NORMALRIGHTIMG);
        toolbar.setRightEnabled(true);
        toolbar.setToolbarRightClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showMoreMenu(v);
            }
        });
    }

    private View.OnClickListener moreMenuClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.addcontacts_tv:
                    Intent i = new Intent(getContext(), NewFriendActivity.class);
                    startActivity(i);
                    break;
                case R.id.initiatedgroup_tv:
                    // The selection screen reads these static fields: every known user can be
                    // selected and none is disabled; it opens in create-group mode with id 0.
                    SelectUserForResultActivity.static_canSelectUserList = TiUserInfoMap.List;
                    SelectUserForResultActivity.static_disSelectUserList = new ArrayList<>();
                    Intent intent = SelectUserForResultActivity.goToSelectUserForResultActivity(v.getContext(),
                            "发起群聊", 0L, "TYPE_CREATE_GROUP");
                    ChatListFragment.this.getActivity().startActivity(intent);
                    break;
                default:
                    break;
            }
            // The menu closes after any click, including ids that match no case.
            moreMenu.dismiss();
        }
    };

    private void showMoreMenu(View view)
    {
        if (moreMenu == null)
        {
            popupView = LayoutInflater.from(getContext()).inflate(R.layout.popupwindow_contacts_more, null);
            addContactsTextView = (TextView) popupView.findViewById(R.id.addcontacts_tv);
            addContactsTextView.setOnClickListener(moreMenuClickListener);
            initiatedGroupTextView = (TextView) popupView.findViewById(R.id.initiatedgroup_tv);
            initiatedGroupTextView.setOnClickListener(moreMenuClickListener);

            moreMenu = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        }
        // A second tap on the toolbar button while the menu is open closes it.
        if (moreMenu.isShowing())
        {
            moreMenu.dismiss();
        } else
        {
            moreMenu.setFocusable(true);

            moreMenu.setOutsideTouchable(true);
            // An empty drawable gives the popup a background, which PopupWindow needs on older
            // Android versions before an outside touch dismisses it.
            moreMenu.setBackgroundDrawable(new BitmapDrawable());
            moreMenu.showAsDropDown(view, 0, 0);
        }
    }

    private void setSearchKeyword(String str)
    {
        if (str != null)
        {
            // A keyword hides the main list, shows the search layout and runs the search; null
            // reverses the visibility without clearing earlier results.
            chatList.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            searchList.startSearching(str);
        } else
        {
            chatList.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
        }
    }

}
