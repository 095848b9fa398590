/*
 * Shows the signed-in user's pending friend requests from the local friends database and lets the
 * user search for another user by an 11-digit mobile number. Opening the screen clears the
 * new-contact reminder and broadcasts that change. While the screen is resumed, a broadcast
 * listener reloads the request list whenever it changes; onPause removes that listener. Typing
 * digits hides the request list and shows a "search" row. Tapping that row validates the number
 * and asks the server for the user, and the shared handler then fills a single result row on the
 * main thread; tapping the result opens the contact's detail page.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.db.TiFriendsDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.im.ui.item.Item_Contacts;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;
import java.util.regex.Pattern;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.network.ServiceProcessor;
import net.alvolia.meetyou.ui.adapters.NewFriendAdapter;
import net.alvolia.meetyou.utils.Consts;

/**
 * 申请好友界面
 */

public class NewFriendActivity extends SwipeBackActivity {
    private TextView searchTextView;
    private Handler handler;
    private EditText filterEdit;
    private RecyclerView recyclerView;
    private NewFriendAdapter friendAdapter;
    private ImageView clearButton;
    private LinearLayoutManager layoutManager;
    /**
     * Latest text of the filter field, updated on every change and read by the search click; it
     * stays null until the user first types.
     */
    private String filterText;
    private ArrayList<TiUserInfo> requestList;
    /**
     * Backing list given to the adapter once in initAdapter; showRequests refills it in place
     * instead of replacing it.
     */
    private ArrayList<TiUserInfo> adapterData;
    private Item_Contacts searchResultView;

    /**
     * Runs when a CONTACTS_REQUEST_CHANGED broadcast arrives, which only happens while resumed
     * because the listener is registered in onResume and removed in onPause; it rereads all
     * requests and rebuilds the rows.
     */
    private TiBroadcastListener requestListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {// 请求列表接收

            requestList = TiFriendsDb.readAllRequest(NewFriendActivity.this);
            showRequests(requestList);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        // Clears the reminder as soon as the screen opens; it uses only login state and
        // broadcasts, so it does not need the layout.
        markRequestsRead();
        setContentView(R.layout.activity_your_new_friend);

        recyclerView = (RecyclerView) findViewById(R.id.act_newfridend_recyclerview);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setVisibility(View.VISIBLE);

        requestList = TiFriendsDb.readAllRequest(this);

        handler = new Handler();

        initViews();
        // Must run inside onCreate, because onResume's showRequests writes into adapterData and
        // friendAdapter, which this call creates.
        initAdapter();
    }

    /**
     * Turns off the main-screen new-contact reminder flag and sends the same MAIN_REMINDER_UPDATE
     * message, carrying event code 4, both locally and remotely so listeners on either side
     * refresh their reminder display.
     */
    private void markRequestsRead() {
        LoginInfo.getInstance().setMark(LoginInfo.REMINDER_MAIN_NEW_CONTACT, false);
        TiMessage msg = new TiMessage((byte) 1);
        msg.setEvent(4);

        TiBroadcast.sendLocalBroadcast(TiBroadcastType.MAIN_REMINDER_UPDATE, msg);
        TiBroadcast.sendRemoteBroadcast(TiBroadcastType.MAIN_REMINDER_UPDATE, msg);
    }


    @Override
    protected void onResume() {
        super.onResume();
        TiBroadcast.registerBroadcastListener(TiBroadcastType.CONTACTS_REQUEST_CHANGED, requestListener); //请求列表
        // Reloads on every resume, because request changes made while paused arrive with no
        // listener registered.
        showRequests(TiFriendsDb.readAllRequest(this));

        // After 200 ms the keyboard is hidden and the filter field becomes editable again; until
        // then the field cannot take touch focus, because initViews and onPause leave it
        // unfocusable or disabled.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideInput();
                filterEdit.setEnabled(true);
                filterEdit.setFocusableInTouchMode(true);
            }
        }, 200);
    }

    //隐藏键盘
    private void hideInput() {
        // filterEdit is null until initViews runs, so the keyboard is only hidden once the field
        // exists.
        if (filterEdit != null) {
            InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mInputMethodManager.hideSoftInputFromWindow(filterEdit.getWindowToken(), 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.CONTACTS_REQUEST_CHANGED, requestListener);
        // Disabled while paused; the delayed task in onResume enables it again.
        filterEdit.setEnabled(false);
    }

    // 遍历好友请求
    private void showRequests(ArrayList<TiUserInfo> list) {
        adapterData.clear();
        if (list.size() > 0) {
            adapterData.addAll(list);
        }
        friendAdapter.setData(adapterData);
    }

    private void initAdapter() {
        adapterData = new ArrayList<TiUserInfo>();
        friendAdapter = new NewFriendAdapter(this, adapterData);
        recyclerView.setAdapter(friendAdapter);
    }

    private void initViews() {
        filterEdit = (EditText) findViewById(R.id.act_newfriend_filter_edit);
        filterEdit.setFocusableInTouchMode(false);
        // Accepts only digit characters and reports a phone input type, which makes the soft
        // keyboard show a phone keypad.
        filterEdit.setKeyListener(new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                char[] numberChars = {'0', '1', '2', '3', '4', '5', '6', '7', '7', '8', '9'};
                return numberChars;
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_PHONE;
            }
        });

        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null) return;
                filterText = s.toString();
                // Empty text restores the request list and hides the search row and any earlier
                // result; for example, tapping the clear button leads here.
                if (s.length() == 0) {
                    clearButton.setVisibility(View.INVISIBLE);
                    searchTextView.setVisibility(View.GONE);
                    searchResultView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    searchTextView.setVisibility(View.GONE);
                } else {
                    // Any text hides the requests and the previous result and shows one tappable
                    // row reading "搜索 : " followed by the typed digits.
                    clearButton.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    searchResultView.setVisibility(View.GONE);

                    searchTextView.setVisibility(View.VISIBLE);
                    searchTextView.setText("搜索 : " + s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Together with setFocusableInTouchMode(false) above, this keeps the field from taking
        // focus until onResume's delayed task turns touch focus back on.
        filterEdit.setFocusable(false);

        clearButton = (ImageView) findViewById(R.id.act_newfriend_clear_btn);
        clearButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged with length 0, which switches the screen
                // back to the request list.
                filterEdit.setText("");
            }
        });

        searchTextView = (TextView) findViewById(R.id.act_newfriend_search_tv);
        searchTextView.setSelected(true);
        searchTextView.setOnClickListener(searchClickListener);
        searchResultView = (Item_Contacts) findViewById(R.id.act_newfriend_search_result);
        searchResultView.icon.setVisibility(View.GONE);
    }

    /**
     * Cancels any image load still bound to the result row, whose tag holds the URL being loaded.
     * It then shows the default head picture and, when the user has an avatar URL, starts loading
     * it and tags the view with that URL. Tapping the row opens this user's contact detail page.
     */
    private void showSearchResult(final TiUserInfo userInfo) {
        String urlPic = userInfo.getAvatar(true);
        if (searchResultView.image.getTag() != null)
            ImageLoader.getInstance().cancelDisplayTask(searchResultView.image);
        searchResultView.image.setImageResource(R.drawable.img_defaulthead_nor);
        searchResultView.image.setTag(null);
        if (urlPic != null) {

            ImageLoader.getInstance().displayImage(urlPic, searchResultView.image, Consts.USEROPTION);
            searchResultView.image.setTag(urlPic);
        }
        searchResultView.name.setText(userInfo.getNickName());
        searchResultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactDetailActivity.goToContactDetailActivity(NewFriendActivity.this,userInfo);

            }
        });
    }

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Needs exactly 11 characters that also match mobilePattern; for example "13812345678"
            // passes, while "12812345678" fails because the second digit must be 3–9.
            if (filterText == null || filterText.length() != 11 || !isValidMobileNo(filterText)) {
                HuiyouApplication.getInstance().shortToast("请输入正确的手机号");
            } else {
                HuiyouApplication.getInstance().shortToast("搜索中...");
                hideInput();
                // After the checks the text is 11 digits, so Long.valueOf parses it without
                // overflow.
                ServiceProcessor.fetchUserByMobileNo(Long.valueOf(filterText), new TiCallback() {
                    @Override
                    public void process(Object o) {
                        onUserFetched((TiUserInfo) o);
                    }

                    public void onUserFetched(final TiUserInfo tiUserInfo) {
                        // View work is posted to the handler created on the main thread in
                        // onCreate, not run directly in the network callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null user means no match was found, which shows an "empty
                                // result" toast instead of the result row.
                                if (tiUserInfo != null) {
                                    searchResultView.setVisibility(View.VISIBLE);
                                    showSearchResult(tiUserInfo);
                                } else {
                                    HuiyouApplication.getInstance().shortToast("搜索结果为空");
                                }
                            }
                        });
                    }
                });
            }
        }
    };

    /**
     * A 1, one digit from 3 to 9, then nine digits, eleven in all; Pattern.matches requires the
     * whole string to match.
     */
    private String mobilePattern = "1[3-9]{1}[0-9]{9}";

    private boolean isValidMobileNo(String mobileNo) {
        return Pattern.matches(mobilePattern, mobileNo);
    }
}
