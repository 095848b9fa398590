/*
 * Shows the phone's address-book contacts and matches each one by mobile number against
 * TiUserInfoMap.MobileMap to attach a user id and picture, then syncs the list with
 * UploadSyncContacts. showList either reuses the already loaded list when the application reports
 * no contact change, or loads contacts on a worker thread and does the matching and sync in the
 * list's callback. Both paths fade out the mask view 100 ms later and null it so the fade happens
 * once. A ClearEditText searches by mobile number over the full list, a letter index scrolls the
 * list, and a CONTACTS_CHANGED listener re-matches contacts while the activity lives.
 */
package net.alvolia.meetyou.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brilerix.im.network.UploadSyncContacts;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.im.ui.listview.ListMainContacts;
import com.brilerix.im.util.TiLetterListView;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.ui.controls.ClearEditText;

/**
 * 手机通讯录联系人
 * 
 */
public class PhoneContactsActivity extends SwipeBackActivity {
    /**
     * Created on the main thread in onCreate. It posts search results and list resets back to the
     * UI from callbacks that may run on other threads.
     */
    private Handler                    uiHandler;

    private View                       rootView;
    private TextView                   letterHintView;
    private TiLetterListView           letterListView;
    private ListMainContacts           contactsList;
    /**
     * A second main-thread handler. It drives the letter-hint timeout and the mask fade, and it is
     * passed to loadContacts.
     */
    private Handler                    handler;
    private TextView                   maskView;

    private ClearEditText              searchEdit;
    /**
     * Starts at 0. The keyboard is hidden only when the scroll state changes, not on every scroll
     * event.
     */
    private int                        lastScrollState;
    /**
     * Reacts to broadcasts on channel 1, which is the same id passed to
     * unRegisterBroadcastListener in onDestroy. The reload check runs under the same lock as in
     * showList, so the map is reloaded once per NeedReload flag. Contacts, once loaded, are then
     * re-matched against the reloaded map.
     */
    private TiBroadcastListener        broadcastListener = new TiBroadcastListener() {
                                                             @Override
                                                             public void receive(TiMessage msg) {
                                                                 synchronized (TiUserInfoMap.NeedReload) {
                                                                     if (TiUserInfoMap.NeedReload) {
                                                                         TiUserInfoMap.reload();
                                                                     }
                                                                 }
                                                                 // The list stays null until contacts have been
                                                                 // loaded, and matchContactsWithUsers iterates it
                                                                 // directly.
                                                                 if (contactsList.getList() != null) {
                                                                     matchContactsWithUsers();
                                                                     contactsList.notifyDataSetChanged();
                                                                 }
                                                             }
                                                         };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler = new Handler();
        setContentView(R.layout.activity_phone_contacts);
        rootView = findViewById(R.id.im_root_view);
        contactsList = (ListMainContacts) rootView.findViewById(R.id.im_main_contacts_list);

        contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg2 is the clicked position and is used to fetch the contact shown there.
                TiUserInfo tiUserInfo = contactsList.getContact(arg2);
                // 联系人跳转
                ContactDetailActivity.goToContactDetailActivity(PhoneContactsActivity.this, tiUserInfo, true);
            }
        });
        // If the list already holds contacts at creation, they are matched and shown right away,
        // before showList decides whether to reload.
        if (contactsList.getList() != null) {
            matchContactsWithUsers();
            contactsList.init();
        }
        contactsList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != lastScrollState) {
                    lastScrollState = scrollState;
                    hideInput();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
        searchEdit = (ClearEditText) findViewById(R.id.filter_edit);
        searchEdit.setSearchMobileNum(true);
        searchEdit.setOnStartSearch(new TiCallback<Boolean>() {

            @Override
            public void process(Boolean t) {
                // Before each search, the search field is given the full unfiltered list as the
                // set to search over.
                searchEdit.setList(contactsList.getResetList());

            }

        });
        searchEdit.setSearchCallback(new TiCallback() {
            @Override
            public void process(Object t) {
                showSearchResult((ArrayList<TiUserInfo>) t);
            }

            void showSearchResult(final ArrayList<TiUserInfo> list) {
                // Search results may arrive off the UI thread, so the list swap, init and refresh
                // are posted together.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        contactsList.showArrayList(list);
                        contactsList.init();
                        contactsList.notifyDataSetChanged();
                    }
                });
            }

        });
        searchEdit.setOnClearCallback(new TiCallback<Boolean>() {

            @Override
            public void process(Boolean t) {
                // 如果当前显示的列表不是搜索出的联系人列表则需要置换
                if (contactsList.getList() != searchEdit.getList()) {
                    // Compares by reference. The full list is restored only when the list on
                    // screen is not the one held by the search field.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            contactsList.resetArrayList();

                            contactsList.init();
                            contactsList.notifyDataSetChanged();
                            System.out.println("setOnClearCallback");
                        }

                    });
                }

            }

        });
        handler = new Handler();
        letterHintView = (TextView) rootView.findViewById(R.id.im_char_view_for_letter_list);
        letterListView = (TiLetterListView) rootView.findViewById(R.id.im_letter_list);
        maskView = (TextView) rootView.findViewById(R.id.im_contacts_mask);

        letterListView.setOnTouchingLetterChangedListener(new TiLetterListView.OnTouchingLetterChangedListener() {
            private Runnable r = new Runnable() {

                @Override
                public void run() {
                    letterHintView.setVisibility(View.GONE);

                }

            };

            @Override
            public void onTouchingLetterChanged(char s) {
                letterHintView.setText(String.valueOf(s));
                // Shows the touched letter and jumps the list to the first contact under it.
                letterHintView.setVisibility(View.VISIBLE);
                contactsList.moveTo(s);
                if (r != null) {
                    // Removes any pending hide before posting a new one, which restarts the 1600
                    // ms timer. The hint therefore disappears 1.6 s after the last letter change.
                    handler.removeCallbacks(r);
                }
                letterHintView.removeCallbacks(r);
                handler.postDelayed(r, 1600);
            }
        });
        showList();
        // Registered after showList has started, so broadcasts only re-match a list once it
        // exists.
        TiBroadcast.registerBroadcastListener(TiBroadcastType.CONTACTS_CHANGED, broadcastListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The search field is reset before the listener is removed and the activity is torn down.
        searchEdit.reset();
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.CONTACTS_CHANGED, broadcastListener);
        super.onDestroy();
    }

    private void hideInput() {
        if (searchEdit != null) {
            InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            mInputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
    }

    public void showList() {
        // Reloads the user map first if it is flagged, so that matching in either branch uses
        // current data.
        synchronized (TiUserInfoMap.NeedReload) {
            if (TiUserInfoMap.NeedReload) {
                TiUserInfoMap.reload();
            }
        }
        // 判断通讯录是否更新
        if (!(HuiyouApplication.getInstance()).isContactsChanged() && contactsList.getList() != null) {
            // 通讯录没有更新
            UploadSyncContacts sync = new UploadSyncContacts(contactsList.getList());
            // When contacts have not changed, the existing list is synced as it stands, without
            // being re-matched.
            sync.sync();

            // maskView is checked because it is nulled once faded, so later calls skip the
            // animation.
            if (maskView != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation ani = new AlphaAnimation(1.0F, 0.0F);
                        ani.setDuration(150);
                        maskView.setAnimation(ani);
                        maskView.startAnimation(ani);
                        maskView.setVisibility(View.GONE);
                        maskView = null;
                    }
                }, 100);
            }
        } else {
            // 通讯录有更新,重新显示列表
            contactsList.setCallback(new TiCallback<Boolean>() {
                @Override
                public void process(Boolean t) {
                    // Runs after loadContacts finishes: contacts are matched to users first, then
                    // the matched list is synced.
                    matchContactsWithUsers();
                    UploadSyncContacts sync = new UploadSyncContacts(contactsList.getList());
                    sync.sync();

                    if (maskView != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Animation ani = new AlphaAnimation(1.0F, 0.0F);
                                ani.setDuration(150);
                                maskView.setAnimation(ani);
                                maskView.startAnimation(ani);
                                maskView.setVisibility(View.GONE);
                                maskView = null;
                            }
                        }, 100);
                    }
                }
            });
            // Loading contacts runs on a worker thread, and results come back through the callback
            // set above.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    contactsList.loadContacts(handler, 100);

                }
            });
            t.start();
        }

    }

    private void matchContactsWithUsers() {
        for (TiUserInfo data : contactsList.getList()) {
            // Skips contacts whose mobile number is missing or not positive. Example: a contact
            // with number 0 is skipped, and one whose number is a key in MobileMap takes that
            // user's userId and pictureUrl. Contacts without a match keep their current values.
            if (data.getMobileNo() == null || data.getMobileNo() <= 0) {
                continue;
            }
            TiUserInfo u = TiUserInfoMap.MobileMap.get(data.getMobileNo());
            if (u != null) {
                data.setUserId(u.userId);
                data.pictureUrl=u.pictureUrl;
            }
        }
    }
}
