/*
 * Shows the user's contacts in one list with guild rows and fixed shortcut rows at the top, a side
 * letter bar for jumping and a search box for filtering. Contacts are copied from TiUserInfoMap
 * into allContacts, sorted on a worker thread by showContacts, and put into the static displayList
 * on the UI thread through handler, after which buildLetterIndex maps each index character to its
 * first row. refreshContacts only runs when the fragment is resumed, visible to the user and not
 * already loading, and the CONTACTS_CHANGED broadcast clears loading and refreshes. A search swaps
 * in the filtered results, and clearing the box restores the full list.
 */
package net.alvolia.meetyou.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.im.ui.item.Item_Contacts;
import com.brilerix.im.util.TiLetterListView;
import com.brilerix.im.util.TiSortByName;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.ui.activities.ContactDetailActivity;
import net.alvolia.meetyou.ui.activities.GroupListActivity;
import net.alvolia.meetyou.ui.activities.GuildMembersWithTitleActivity;
import net.alvolia.meetyou.ui.activities.NewFriendActivity;
import net.alvolia.meetyou.ui.activities.PhoneContactsActivity;
import net.alvolia.meetyou.ui.activities.SelectUserForResultActivity;
import net.alvolia.meetyou.ui.adapters.HuiyouContactsAdapter;
import net.alvolia.meetyou.ui.controls.ClearEditText;
import net.alvolia.meetyou.ui.controls.TiToolbar;

public class HuiYouContactsFragment extends Fragment {
    private Handler handler;
    /**
     * Static, so every instance of this fragment shares one displayed list; the adapter holds this
     * same object, so the list is changed in place and never reassigned.
     */
    private static final ArrayList<TiUserInfo> displayList = new ArrayList<>();
    /**
     * Unsorted copy of TiUserInfoMap.List, and also the lock shared by refresh, search start and
     * search clear.
     */
    private ArrayList<TiUserInfo> allContacts;
    private HuiyouContactsAdapter contactsAdapter;
    private boolean visibleToUser;
    private ListView contactListView;
    private ClearEditText filterEdit;
    /**
     * Set while a refresh is in progress; only a forced reload inside refreshContacts or the
     * CONTACTS_CHANGED listener clears it, and until then later calls to refreshContacts are
     * skipped.
     */
    private boolean loading;
    private boolean resumed;
    /**
     * The three shortcut rows built in onCreateView, each with its own click action and the index
     * character '*'.
     */
    private ArrayList<TiUserInfo> specialEntries;
    private TiLetterListView letterListView;
    private TextView letterOverlay;
    /**
     * Maps an index character to the first displayList row that carries it; buildLetterIndex
     * rebuilds it after each change to the list.
     */
    private HashMap<Character, Integer> letterPositions = new HashMap<>();
    private TiToolbar toolbar;
    private PopupWindow morePopup;
    private View popupView;
    private ArrayList<TiGuildInfo> guildList;
    private TextView initiateGroupView;
    private TextView addContactsView;
    /**
     * Guild rows from the last full rebuild, kept so that a search can match guilds as well as
     * contacts.
     */
    private ArrayList<TiUserInfo> guildEntries;
    private TiBroadcastListener reloadListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            // Cleared first, because a refresh that ran earlier leaves loading set and would block
            // this one.
            loading = false;
            refreshContacts();
        }
    };
    private TiBroadcastListener refreshListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            // Events 3 and 4 only redraw the current rows; the list itself is not rebuilt.
            switch (msg.getEvent()){
                case 3:
                case 4:
                    contactsAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Last scroll state seen, so the keyboard is hidden once per change of state and not on every
     * callback.
     */
    private int scrollState;
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i;
            switch (v.getId()) {
                case R.id.addcontacts_tv:
                    i = new Intent(getContext(), NewFriendActivity.class);
                    startActivity(i);
                    break;
                case R.id.initiatedgroup_tv:
                    // Before the selection screen opens, every known user is made selectable and
                    // none is excluded, through static fields on that activity.
                    SelectUserForResultActivity.static_canSelectUserList = TiUserInfoMap.List;
                    SelectUserForResultActivity.static_disSelectUserList = new ArrayList<>();
                    i = SelectUserForResultActivity.goToSelectUserForResultActivity(v.getContext(), "发起群聊", 0L, "TYPE_CREATE_GROUP");
                    getActivity().startActivity(i);
                    break;
            }
            // Runs for either menu item, so the popup closes after any choice.
            morePopup.dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_huiyoucontacts, container, false);
        // Created here on the UI thread, so the results that showContacts posts from its worker
        // thread run back on it.
        if (handler == null) {
            handler = new Handler();
        }
        toolbar = (TiToolbar) v.findViewById(R.id.contacts_fragment_toolbar);
        toolbar.addRightView(TiToolbar.NORMALRIGHTIMG);
        toolbar.setRightEnabled(true);
        toolbar.setToolbarLeftBackGONE();
        toolbar.setToolbarRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMorePopup(v);
            }
        });
        letterListView = (TiLetterListView) v.findViewById(R.id.ti_letter_list_view);
        letterListView.setOnTouchingLetterChangedListener(new TiLetterListView.OnTouchingLetterChangedListener() {
            private Runnable hideOverlayRunnable = new Runnable() {
                @Override
                public void run() {
                    letterOverlay.setVisibility(View.GONE);
                }
            };

            @Override
            public void onTouchingLetterChanged(char c) {
                letterOverlay.setText(String.valueOf(c));
                letterOverlay.setVisibility(View.VISIBLE);
                // A letter with no row shows the overlay but does not scroll.
                Integer pos = letterPositions.get(c);
                if (pos != null) {
                    contactListView.setSelectionFromTop(pos, 0);
                }
                // Removes the pending hide, so the overlay stays up for 1600 ms after the last
                // letter touched rather than the first.
                if (hideOverlayRunnable != null) {
                    handler.removeCallbacks(hideOverlayRunnable);
                }
                letterOverlay.removeCallbacks(hideOverlayRunnable);
                handler.postDelayed(hideOverlayRunnable, 1600);
            }
        });
        letterOverlay = (TextView) v.findViewById(R.id.dialog);
        contactListView = (ListView) v.findViewById(R.id.sortlist);
        contactListView.setDividerHeight(0);
        // The adapter is bound to displayList itself, so later clear and addAll calls followed by
        // notifyDataSetChanged are all it needs.
        contactsAdapter = new HuiyouContactsAdapter(getContext(), displayList);
        contactListView.setAdapter(contactsAdapter);
        contactListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != HuiYouContactsFragment.this.scrollState) {
                    HuiYouContactsFragment.this.scrollState = scrollState;
                    hideInput();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row view is an Item_Contacts. Guild and shortcut rows carry their own click
                // listener, while an ordinary contact opens the detail screen for displayList at
                // that position; the position indexes displayList directly because the adapter
                // uses that list and no header rows are added here.
                Item_Contacts contact=(Item_Contacts)view;
                if(contact.data!=null&&contact.data.clickListener!=null){
                    contact.data.clickListener.onClick(view);
                }else {
                    ContactDetailActivity.goToContactDetailActivity(parent.getContext(), displayList.get(position));
                }
            }
        });
        guildEntries = new ArrayList<>();
        specialEntries = new ArrayList<>();
        TiUserInfo info;
        // All three shortcut rows share the index '*', so buildLetterIndex gives them a single
        // jump target.
        info = new TiUserInfo("群聊");
        info.gender = 100;
        info.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), GroupListActivity.class);
                startActivity(i);
            }
        };
        info.nameIndex='*';
        specialEntries.add(info);
        info = new TiUserInfo("手机通讯录");
        info.gender = 200;
        info.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), PhoneContactsActivity.class);
                startActivity(i);
            }
        };
        info.nameIndex='*';
        specialEntries.add(info);
        info = new TiUserInfo("添加联系人");
        info.gender = 300;
        info.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), NewFriendActivity.class);
                startActivity(i);
            }
        };
        info.nameIndex='*';
        specialEntries.add(info);
        // Starts as a copy of whatever displayList holds now, which may be rows left by another
        // instance because the list is static; refreshContacts replaces it with fresh data.
        allContacts = new ArrayList<>();
        allContacts.addAll(displayList);
        filterEdit = (ClearEditText) v.findViewById(R.id.filter_edit);
        filterEdit.setOnStartSearch(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean aBoolean) {
                // When a search starts, the box gets a new list of contacts plus guild rows, built
                // under the allContacts lock so that a refresh cannot change it midway.
                synchronized (allContacts) {
                    ArrayList<TiUserInfo> temp=new ArrayList<>();
                    temp.addAll(allContacts);
                    temp.addAll(guildEntries);
                    filterEdit.setList(temp);
                }
            }
        });
        filterEdit.setSearchCallback(new TiCallback() {
            @Override
            public void process(Object o) {
                showSearchResults((ArrayList) o);
            }

            public void showSearchResults(ArrayList<TiUserInfo> tiUserInfos) {
                // Search results take the place of the whole displayed list, with no guild or
                // shortcut rows, and are sorted the same way as the full list.
                contactsAdapter.setShowSearch(true);
                showContacts(tiUserInfos, false);
            }
        });
        filterEdit.setOnClearCallback(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean aBoolean) {
                // Restores the full list only when the box is not already filtering displayList
                // itself. The restore is posted to the UI thread and passes a copy, so sorting it
                // does not reorder allContacts.
                if (displayList != filterEdit.getList()){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (allContacts) {
                                contactsAdapter.setShowSearch(false);
                                showContacts(new ArrayList<>(allContacts), true);
                            }
                        }
                    });
                }
            }
        });
        filterEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // While the box has focus the window pans instead of resizing; on losing focus the
                // keyboard is hidden and resize mode comes back.
                if (hasFocus) {
                    if (getContext() instanceof Activity) {
                        Activity activity = (Activity) getContext();
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                } else {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    if (getContext() instanceof Activity) {
                        Activity activity = (Activity) getContext();
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }
            }
        });
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so the listeners live as long as the fragment
        // does, even when its view is rebuilt.
        TiBroadcast.registerBroadcastListener(TiBroadcastType.CONTACTS_CHANGED, reloadListener);
        TiBroadcast.registerBroadcastListener(TiBroadcastType.MAIN_REMINDER_UPDATE,refreshListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // resumed must be set first, since refreshContacts does nothing while it is false.
        refreshContacts();
    }

    @Override
    public void onPause() {
        resumed = false;
        // Empties the search box when the screen is left, so it comes back with no filter text.
        filterEdit.setText("");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.CONTACTS_CHANGED, reloadListener);
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.MAIN_REMINDER_UPDATE, refreshListener);
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.visibleToUser = isVisibleToUser;
        // Can run before onCreateView. hideInput checks for a missing view, and refreshContacts
        // waits for resumed, which only becomes true after the views exist.
        hideInput();
        refreshContacts();
    }
    private void hideInput(){
        if(filterEdit!=null) {
            InputMethodManager mInputMethodManager = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
            mInputMethodManager.hideSoftInputFromWindow(filterEdit.getWindowToken(), 0);
        }
    }
    // Reloads the contact list only while the fragment is both visible and resumed
    private synchronized void refreshContacts() {
        if (!loading && visibleToUser && resumed) {
            loading = true;
            // When TiUserInfoMap.NeedReload is set, the shared map is rebuilt first and loading is
            // cleared at once, so the next call may refresh again; otherwise loading stays set
            // until the CONTACTS_CHANGED listener clears it.
            synchronized (TiUserInfoMap.NeedReload) {
                if (TiUserInfoMap.NeedReload) {
                    TiUserInfoMap.reload();
                    loading = false;
                }
            }
            // The list given to showContacts is its own copy because it is sorted on another
            // thread, which must not reorder TiUserInfoMap.List or allContacts.
            ArrayList<TiUserInfo> list = new ArrayList<>();
            list.addAll(TiUserInfoMap.List);
            synchronized (allContacts) {
                allContacts.clear();
                allContacts.addAll(TiUserInfoMap.List);
            }
            showContacts(list, true);
        }

    }

    // Sorts the list off the UI thread, then rebuilds the displayed list (guilds and special entries first)
    private void showContacts(final ArrayList<TiUserInfo> list, final boolean showSpcialList) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Collections.sort(list, new TiSortByName());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread through handler. With showSpcialList true the rows
                        // go guilds, then the three shortcuts, then the sorted list; for example 2
                        // guilds, 3 shortcuts and 4 contacts fill rows 0–1, 2–4 and 5–8.
                        displayList.clear();
                        if (showSpcialList) {
                            // If the logged-in user has no guild list, no guild rows are added and
                            // guildEntries keeps what it held before.
                            guildList = LoginInfo.getInstance().userInfo.guilds;
                            if (guildList != null) {
                                for(TiGuildInfo g:guildList){
                                    TiUserInfo data=new TiUserInfo(g.guildName);
                                    data.pictureUrl=g.guildPicutureUrl;
                                    // Gives every guild row the same letter-bar key.
                                    data.nameIndex='↑';
                                    data.gender = 99;
                                    data.clickListener=new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent i=new Intent(getActivity(), GuildMembersWithTitleActivity.class);
                                            // The members screen gets the guild as bytes from
                                            // TiObjectConverter under the key TiGuildInfo.
                                            i.putExtra("TiGuildInfo",TiObjectConverter.getBytes(g));
                                            startActivity(i);
                                        }
                                    };
                                    displayList.add(data);
                                }
                                // displayList was cleared above and holds only guild rows at this
                                // point, so exactly those are copied.
                                guildEntries.clear();
                                guildEntries.addAll(displayList);
                            }
                            displayList.addAll(specialEntries);
                        }
                        displayList.addAll(list);
                        buildLetterIndex();
                        contactsAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Records where each run of equal index characters begins. For example, rows with indexes
     * ↑,↑,*,*,*,A,A,B give {↑:0, *:2, A:5, B:7}. Starting c at 0 makes row 0 begin a run, and a
     * character that comes back after a different one is overwritten with the later start.
     */
    private void buildLetterIndex() {
        char c = 0;
        letterPositions.clear();
        for (int i = 0; i < displayList.size(); i++) {
            if (displayList.get(i).nameIndex != c) {
                c = displayList.get(i).nameIndex;
                letterPositions.put(c, i);
            }
        }
    }

    /**
     * Inflates and wires the popup on first use only, then toggles it: shown below the toolbar
     * button when hidden, dismissed when showing.
     */
    private void toggleMorePopup(View view) {
        if (morePopup == null) {
            popupView = LayoutInflater.from(getContext()).inflate(R.layout.popupwindow_contacts_more, null);
            addContactsView = (TextView) popupView.findViewById(R.id.addcontacts_tv);
            addContactsView.setOnClickListener(menuClickListener);
            initiateGroupView = (TextView) popupView.findViewById(R.id.initiatedgroup_tv);
            initiateGroupView.setOnClickListener(menuClickListener);
            morePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (morePopup.isShowing()) {
            morePopup.dismiss();
        } else {
            morePopup.setFocusable(true);
            morePopup.setOutsideTouchable(true);
            // 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
            morePopup.setBackgroundDrawable(new BitmapDrawable());
            morePopup.showAsDropDown(view, 0, 0);
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this == null)
            return;
        // Once its view is destroyed the fragment removes itself, unless there is no manager or
        // the manager is already destroyed.
        final FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null || fragmentManager.isDestroyed()) {
            return;
        }
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (transaction != null) {
            transaction.remove(this).commit();
        }
    }

}
