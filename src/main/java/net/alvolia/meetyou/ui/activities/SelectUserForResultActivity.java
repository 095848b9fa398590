/*
 * Runs a contact picker that lists selectable users, with optional guild rows on top, an A–Z side
 * index, a search box and a horizontal strip of chosen users, then performs one action chosen by
 * the TYPE extra. That action is one of: start or extend a phone conference, create a group or
 * one-to-one chat, invite or remove group members, or hand the selection back to a caller. The
 * input lists arrive through the static fields, which readIntentExtras copies and clears before
 * any view is built; results of the hand-back mode leave through the same fields. A guild row
 * opens a nested copy of this screen in TYPE_FORRESULT mode with request code 100, and
 * onActivityResult merges its selection back and may run confirm at once.
 */
package net.alvolia.meetyou.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.im.ui.item.Item_Contacts;
import com.brilerix.im.util.TiLetterListView;
import com.brilerix.im.util.TiSortByName;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.network.GroupProcessor;
import net.alvolia.meetyou.network.ServiceProcessor;
import net.alvolia.meetyou.ui.adapters.SelectedUsersAdapter;
import net.alvolia.meetyou.ui.controls.ClearEditText;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.utils.Consts;

public class SelectUserForResultActivity extends SwipeBackActivity {

    /**
     * Intent extra keys; goToSelectUserForResultActivity writes string literals with the same
     * text, and readIntentExtras and onCreate read them back through these constants.
     */
    public final static String GROUPID = "GROUPID";
    public final static String TITLE = "TITLE";
    public final static String TYPE_STRING = "TYPE_STRING";

    // 创建群组
    public final static String TYPE_CREATE_GROUP = "TYPE_CREATE_GROUP";
    // 邀请群成员
    public final static String TYPE_INVITE_GROUPMEMBER = "TYPE_INVITE_GROUPMEMBER";
    // 踢出群成员
    public final static String TYPE_KICK_GROUPMEMBER = "TYPE_KICK_GROUPMEMBER";

    // 只选择联系人
    public final static String TYPE_FORRESULT = "TYPE_FORRESULT";
    /**
     * Prefix of the enabled right-button text; onSucceed appends the selection count in
     * parentheses, so two chosen users give this text followed by "(2)".
     */
    public final static String CONFIRM = "确定";

    /**
     * Hand-off lists shared by every instance: a launcher fills them before starting the screen,
     * readIntentExtras copies them into instance collections and sets them to null, and
     * TYPE_FORRESULT and the guild click fill them again for the screen that is returned to.
     */
    public static ArrayList<TiUserInfo> static_canSelectUserList,
            static_disSelectUserList, static_selectedUserList;


    /**
     * In these two conference modes the guild shortcut row is hidden, contact rows are enabled by
     * whether a mobile number exists, and confirm talks to the conference service.
     */
    public final static String TYPE_CREATE_IVRCONVERSATION = "TYPE_CREATE_IVRCONVERSATION";
    public final static String TYPE_ADDPARTICIPANT_IVRCONVERSATION = "TYPE_ADDPARTICIPANT_IVRCONVERSATION";

    private LinearLayoutManager layoutManager;


    /**
     * TYPE must be present in the launching intent, because readIntentExtras, onCreate and onKeyUp
     * call equals on it directly; confirmText is set once in onCreate.
     */
    private String TYPE, confirmText;

    private ContactAdapter contactAdapter;
    private SelectedUsersAdapter selectedAdapter;




    private TextView letterDialog;
    private RelativeLayout allGroupLayout;
    private ClearEditText searchEditText;
    private ListView listView;
    private TiLetterListView letterListView;
    private Handler handler;
    private TiToolbar toolbar;



    /**
     * Defaults to 0 when the extra is missing; only the invite and kick branches of confirm use
     * it.
     */
    private long groupId;
    /**
     * showGuilds is set by readIntentExtras for the create-group, invite and both conference
     * types; finishAfterSelect is set only by finishListener so the returned intent carries the
     * backAndFinish flag.
     */
    private boolean showGuilds, finishAfterSelect;
    private ProgressDialog progressDialog;
    /**
     * canSelectList is the very list the adapter displays, so search swaps its contents in place;
     * selectedList is shared by reference with both adapters.
     */
    private ArrayList<TiUserInfo> canSelectList, selectedList;
    /**
     * Users keyed by id that are shown with a disabled icon and no click handler;
     * TYPE_CREATE_GROUP also adds them to the new group.
     */
    private HashMap<Long, TiUserInfo> disSelectMap;
    /**
     * First list position of each nameIndex letter, plus '*' for the top, used by the side index
     * to scroll.
     */
    private HashMap<Character, Integer> letterPositions;
    private RecyclerView selectedUsersView;

    /**
     * Only the title, group id and type travel in the intent; the user lists must be placed in the
     * static fields before the returned intent is started.
     */
    public static Intent goToSelectUserForResultActivity(Context context,
                                                         String title, long groupId, String TYPE) {
        Intent intent = new Intent(context, SelectUserForResultActivity.class);
        intent.putExtra("TITLE", title);
        intent.putExtra("GROUPID", groupId);
        intent.putExtra("TYPE_STRING", TYPE);
        return intent;
    }

    /**
     * Collections are created here rather than in onCreate so readIntentExtras can fill them
     * before the adapters receive the same references.
     */
    public SelectUserForResultActivity() {
        super();
        canSelectList = new ArrayList<TiUserInfo>();
        disSelectMap = new HashMap<Long, TiUserInfo>();
        selectedList = new ArrayList<TiUserInfo>();
        letterPositions = new HashMap<Character, Integer>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_user_for_result);
        // Created in onCreate, so it is bound to the main thread's looper; every network callback
        // below posts through it before touching views or the shared lists.
        if (null == handler)
            handler = new Handler();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("处理中...");
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog can be dismissed with back but not by touching outside it.
        progressDialog.setCancelable(true);

        // Must run before the toolbar setup, because TYPE and showGuilds decide the listeners and
        // the guild row, and before the sort below, because it fills canSelectList.
        readIntentExtras();

        toolbar = (TiToolbar) findViewById(R.id.tiToolbar);
        toolbar.setMidTitle(getIntent().getStringExtra(TITLE));
        toolbar.addRightView(TiToolbar.NORMALRIGHTTV);
        // In hand-back mode the left toolbar action returns the selection and the right one
        // returns it with backAndFinish set; every other mode performs its action from the right
        // button.
        if (TYPE.equals(TYPE_FORRESULT)) {
            toolbar.setToolbarLeftClickListener(confirmListener);
            toolbar.setToolbarRightClickListener(finishListener);
        } else {

            toolbar.setToolbarRightClickListener(confirmListener);
        }
        confirmText = CONFIRM;
        toolbar.setToolbarRightText("请选择");
        // Starts disabled; onSucceed re-enables it and rewrites the text once at least one user is
        // selected.
        toolbar.setRightEnabled(false);


        // The all-groups row is offered only to guild-enabled types that are not conference calls;
        // tapping it opens GroupListActivity and closes this picker.
        if (showGuilds && !TYPE.equals(TYPE_CREATE_IVRCONVERSATION) && !TYPE.equals(TYPE_ADDPARTICIPANT_IVRCONVERSATION)) {

            allGroupLayout = (RelativeLayout) findViewById(R.id.select_allgroup_layout);
            allGroupLayout.setVisibility(View.VISIBLE);
            allGroupLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SelectUserForResultActivity.this,
                            GroupListActivity.class);
                    startActivity(intent);
                    finish();

                }
            });


        }

        searchEditText = (ClearEditText) findViewById(R.id.filter_edit);
        listView = (ListView) findViewById(R.id.listview);

        // Sorting first makes users with the same nameIndex contiguous, which both
        // buildLetterIndex and the section titles in getView rely on.
        Collections.sort(canSelectList, new TiSortByName());
        buildLetterIndex();
        // The adapter keeps canSelectList by reference; its callback fires after a row toggles
        // selectedList and refreshes both lists and the toolbar state.
        contactAdapter = new ContactAdapter(SelectUserForResultActivity.this, canSelectList, new callback() {
            @Override
            public void callback() {
                selectedAdapter.notifyDataSetChanged();
                contactAdapter.notifyDataSetChanged();
                onSucceed();
            }
        });
        // Shares the activity's selection list and disabled map rather than copies, so chip
        // removals and returned selections show up after a notify.
        contactAdapter.setSelectionData(selectedList, disSelectMap);

        listView.setAdapter(contactAdapter);
        letterListView = (TiLetterListView) findViewById(R.id.select_member_letter_list_view);
        letterDialog = (TextView) findViewById(R.id.select_member_letter_dialog);

        letterListView.setOnTouchingLetterChangedListener(new TiLetterListView.OnTouchingLetterChangedListener() {

            // One runnable instance is kept so each new letter can cancel the previously scheduled
            // hide.
            private Runnable hideLetterDialog = new Runnable() {
                @Override
                public void run() {
                    letterDialog.setVisibility(View.GONE);
                }
            };

            @Override
            public void onTouchingLetterChanged(char letter) {
                letterDialog.setText(String.valueOf(letter));
                letterDialog.setVisibility(View.VISIBLE);

                // Letters with no users have no entry and leave the list where it is; '*' maps to
                // 0 and scrolls to the top.
                Integer pos = letterPositions.get(letter);
                if (null != pos)
                    listView.setSelectionFromTop(pos, 0);

                // The field is set when the listener is built, so the pending hide is always
                // cancelled and the bubble stays up until 1600 ms after the last letter change.
                if (null != hideLetterDialog)
                    handler.removeCallbacks(hideLetterDialog);

                letterDialog.removeCallbacks(hideLetterDialog);
                handler.postDelayed(hideLetterDialog, 1600);
            }
        });

        selectedUsersView = (RecyclerView) findViewById(R.id.create_group_selected_users);
        // Initial strip visibility for a preloaded selection; onSucceed at the end of onCreate
        // sets it again.
        if (selectedList.size() > 0) {
            selectedUsersView.setVisibility(View.VISIBLE);
        } else {
            selectedUsersView.setVisibility(View.GONE);
        }

        layoutManager = new LinearLayoutManager(this);
        // Chosen users scroll sideways in one row above the list.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedUsersView.setLayoutManager(layoutManager);
        selectedAdapter = new SelectedUsersAdapter();
        selectedAdapter.setList(selectedList);
        // Tapping a chip reads its tag as the TiUserInfo and removes it by equals, then hides the
        // strip when nothing is left and updates the toolbar.
        selectedAdapter.setOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TiUserInfo u = (TiUserInfo) v.getTag();
                selectedList.remove(u);
                selectedAdapter.notifyDataSetChanged();
                contactAdapter.notifyDataSetChanged();
                if (selectedList.size() == 0)
                    selectedUsersView.setVisibility(View.GONE);
                onSucceed();
            }
        });
        selectedUsersView.setAdapter(selectedAdapter);

        // Must follow the adapter's creation, because loadGuildEntries hands its guild rows to
        // contactAdapter.
        setupSearch();

        // Brings the toolbar text and strip in line with any selection handed in through the
        // static fields.
        onSucceed();
    }

    /**
     * Scans the sorted list once and records the first index of each run of nameIndex; for letters
     * A, A, B, D it stores A→0, B→2, D→3 and finally '*'→0. Starting lastLetter at 0 makes the
     * first user open a run.
     */
    private void buildLetterIndex() {
        char lastLetter = 0;
        letterPositions.clear();
        for (int i = 0; i < canSelectList.size(); i++) {
            if (canSelectList.get(i).nameIndex != lastLetter) {
                lastLetter = canSelectList.get(i).nameIndex;
                letterPositions.put(lastLetter, i);
            }
        }
        letterPositions.put('*', 0);
    }

    /**
     * Wires the search box: a snapshot of the full sorted list is searched, results replace
     * canSelectList in place with guild rows hidden, and clearing restores the snapshot together
     * with the guild rows.
     */
    private void setupSearch() {
        final ArrayList<TiUserInfo> spcialGuildList = new ArrayList<>();
        if (showGuilds)
            loadGuildEntries(spcialGuildList);

        // The snapshot is needed because canSelectList is emptied and refilled during a search;
        // without it the clear callback would have nothing to restore.
        final ArrayList<TiUserInfo> list = new ArrayList<TiUserInfo>();
        list.addAll(canSelectList);

        searchEditText.setOnStartSearch(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean aBoolean) {
                // Gives the search box the full snapshot each time a search starts, not the
                // currently filtered list.
                searchEditText.setList(list);
            }
        });
        searchEditText.setSearchCallback(new TiCallback() {
            @Override
            public void process(Object o) {
                applySearchResult((ArrayList<TiUserInfo>) o);
            }

            public void applySearchResult(final ArrayList<TiUserInfo> tiUserInfos) {
                // The list swap runs on the main thread through handler before the adapter is told
                // to redraw.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        canSelectList.clear();
                        canSelectList.addAll(tiUserInfos);
                        // Guild rows are removed while results are shown so row positions map
                        // straight onto the filtered users.
                        contactAdapter.setGroupHeaders(new ArrayList<TiUserInfo>());
                        // Rebuilds the adapter's own letter map from the new contents.
                        contactAdapter.init();
                        contactAdapter.notifyDataSetChanged();
                    }
                });

            }
        });
        searchEditText.setOnClearCallback(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean aBoolean) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Restores the full list and the guild rows that loadGuildEntries
                        // produced.
                        canSelectList.clear();
                        canSelectList.addAll(list);
                        contactAdapter.setGroupHeaders(spcialGuildList);
                        contactAdapter.init();
                        contactAdapter.notifyDataSetChanged();
                    }
                });

            }
        });
    }

    /**
     * Turns each guild of the logged-in user into a pseudo-user row carrying the guild name and
     * picture, attaches a click handler that loads that guild's members, and installs all rows as
     * the adapter's header rows.
     */
    private void loadGuildEntries(final ArrayList<TiUserInfo> spcialGuildList) {

        // A null guild list leaves the adapter without header rows and spcialGuildList empty.
        ArrayList<TiGuildInfo> _guildList = LoginInfo.getInstance().userInfo.guilds;
        if (null != _guildList) {
            for (final TiGuildInfo g : _guildList) {
                TiUserInfo data = new TiUserInfo(g.guildName);
                data.pictureUrl = g.guildPicutureUrl;
                data.nameIndex = ' ';
                data.gender = -99;

                data.clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressDialog.show();
                        // Shows the progress dialog and asks the service for the guild's members;
                        // the nested picker opens only when a non-null list returns.
                        ServiceProcessor.getGuildMembers(g.guildId, new TiCallback() {
                            @Override
                            public void process(Object o) {
                                showGuildMembers((ArrayList<TiUserInfo>) o);
                            }

                            public void showGuildMembers(final ArrayList<TiUserInfo> tiUserInfos) {
                                if (null != tiUserInfos) {
                                    // Members are sorted so the nested picker receives contiguous
                                    // letter runs, as onCreate there does not see unsorted data.
                                    Collections.sort(tiUserInfos, new TiSortByName());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The nested picker gets the same disabled users as
                                            // this one, flattened from the map into a list.
                                            ArrayList<TiUserInfo> disSelectList = new ArrayList<TiUserInfo>();
                                            Iterator iter = disSelectMap.entrySet().iterator();
                                            while (iter.hasNext()) {
                                                Map.Entry entry = (Map.Entry) iter.next();
                                                disSelectList.add((TiUserInfo) entry.getValue());
                                            }

                                            // 获取已经选择框选择的用户
                                            ArrayList<TiUserInfo> tempSelectList = new ArrayList<TiUserInfo>();
                                            // Current selections are swapped for the guild's own
                                            // objects with the same user id, because
                                            // ArrayList.contains in the nested adapter uses equals
                                            // and must find the objects it lists; users outside
                                            // the guild are kept as they are.
                                            HashMap<Long, TiUserInfo> tempTiUserS = new HashMap<Long, TiUserInfo>();
                                            for (TiUserInfo u : tiUserInfos) {
                                                tempTiUserS.put(u.getUserId(), u);
                                            }
                                            for (TiUserInfo u : selectedList) {
                                                if (tempTiUserS.containsKey(u.getUserId())) {
                                                    tempSelectList.add(tempTiUserS.get(u.getUserId()));
                                                } else {
                                                    tempSelectList.add(u);
                                                }
                                            }

                                            progressDialog.dismiss();
                                            // Hands the three lists over through the static
                                            // fields, then opens the nested picker in hand-back
                                            // mode with group id 0 and request code 100, which
                                            // onActivityResult checks.
                                            static_canSelectUserList = tiUserInfos;
                                            static_disSelectUserList = disSelectList;
                                            static_selectedUserList = tempSelectList;
                                            Intent i = goToSelectUserForResultActivity(SelectUserForResultActivity.this, "选择联系人", 0, SelectUserForResultActivity.TYPE_FORRESULT);
                                            startActivityForResult(i, 100);

                                        }
                                    });
                                }
                            }
                        });
                    }
                };
                // Each guild row is appended in guild order, so guilds appear at the top in the
                // order the login data holds them.
                spcialGuildList.add(data);

            }
            contactAdapter.setGroupHeaders(spcialGuildList);

        }
    }

    /**
     * Keeps the toolbar and chip strip in step with selectedList: with two users the button is
     * enabled and reads CONFIRM plus "(2)", with none it is disabled with the placeholder text and
     * the strip is hidden.
     */
    private void onSucceed() {
        if (selectedList.size() > 0) {

            toolbar.setRightEnabled(true);
            toolbar.setToolbarRightText(confirmText + "(" + selectedList.size()
                    + ")");
            selectedUsersView.setVisibility(View.VISIBLE);
        } else {
            toolbar.setRightEnabled(false);
            toolbar.setToolbarRightText("请选择");
            selectedUsersView.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirm();
        }
    };
    /**
     * Sets the flag before confirming so the caller's onActivityResult also runs its own confirm.
     */
    private View.OnClickListener finishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishAfterSelect = true;
            confirm();
        }
    };

    /**
     * Shows the progress dialog, then performs the action for TYPE; every network branch posts its
     * result back through handler and dismisses the dialog there.
     */
    private void confirm() {

        progressDialog.show();
        switch (TYPE) {
            case TYPE_CREATE_IVRCONVERSATION:
                // The service returns a conference key string; null is treated as failure.
                ServiceProcessor.createIVRConversation(new TiCallback() {
                    @Override
                    public void process(Object o) {
                        onConversationCreated((String) o);
                    }

                    public void onConversationCreated(final String s) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (s != null) {

                                    // Only selected users with a positive mobile number are
                                    // dialled, and the local user's number is appended last; three
                                    // selected users of whom one lacks a number give three
                                    // entries.
                                    ArrayList<String> numList = new ArrayList<String>();
                                    for (TiUserInfo u : selectedList) {
                                        if (u.mobileNo != null && u.mobileNo > 0)
                                            numList.add("" + u.mobileNo);
                                    }
                                    numList.add("" + LoginInfo.getInstance().userInfo.mobileNo);
                                    ServiceProcessor.addParticipantIntoConversation(s, numList, new TiCallback() {
                                        @Override
                                        public void process(Object o) {
                                            onParticipantsAdded((ArrayList<String>) o);
                                        }

                                        public void onParticipantsAdded(final ArrayList<String> strings) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (strings != null) {
                                                        // The local user is added to selectedList so the
                                                        // conference screen lists every participant,
                                                        // including the caller.
                                                        selectedList.add(LoginInfo.getInstance().userInfo);
                                                        ConferenceCallActivity.goToConferenceCallActivity(SelectUserForResultActivity.this, selectedList, strings, s);
                                                    } else {
                                                        HuiyouApplication.getInstance().shortToast("发起电话会议失败!");
                                                    }
                                                    progressDialog.dismiss();
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    HuiyouApplication.getInstance().shortToast("发起电话会议失败!");
                                    progressDialog.dismiss();
                                }
                            }
                        });
                    }
                });
                break;
            case TYPE_ADDPARTICIPANT_IVRCONVERSATION:
                // Numbers are collected without filtering here, and the current conference key
                // comes from ConferenceCallActivity.keyConferenceCall.
                ArrayList<String> numList = new ArrayList<String>();
                for (TiUserInfo u : selectedList) {
                    numList.add("" + u.mobileNo);
                }
                ServiceProcessor.addParticipantIntoConversation(ConferenceCallActivity.keyConferenceCall, numList, new TiCallback() {
                    @Override
                    public void process(Object o) {
                        onParticipantsAdded((ArrayList<String>) o);
                    }

                    public void onParticipantsAdded(final ArrayList<String> strings) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (strings != null) {
                                    // The conference screen is also given the chosen users through
                                    // the static field.
                                    static_selectedUserList = selectedList;
                                    ConferenceCallActivity.goToAgainConferenceCallActivity(SelectUserForResultActivity.this,
                                            selectedList, strings);
                                } else {
                                    HuiyouApplication.getInstance().shortToast("添加参会人失败!");
                                }
                                progressDialog.dismiss();
                            }
                        });
                    }
                });
                break;
            case TYPE_CREATE_GROUP: //创建群组
                // The new group is the selected users plus every disabled user; the disabled ones
                // are members that cannot be deselected.
                ArrayList<TiUserInfo> tempSelectList = new ArrayList<TiUserInfo>();
                tempSelectList.addAll(selectedList);
                // 补充选择框外的成员
                if (disSelectMap != null && disSelectMap.size() > 0) {
                    Iterator<Map.Entry<Long, TiUserInfo>> iter = disSelectMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<Long, TiUserInfo> entry = iter.next();
                        tempSelectList.add(entry.getValue());
                    }
                    progressDialog.dismiss();
                }
                // A combined total of one person opens a one-to-one chat with the first selected
                // user instead of creating a group; break leaves the switch before createGroup.
                if (tempSelectList.size() == 1) {
                    progressDialog.dismiss();
                    ChatActivity.startChat(SelectUserForResultActivity.this, selectedList.get(0).getUserId());
                    finish();
                    break;
                }

                // A null group result shows a failure toast and keeps the picker open; success
                // opens the group chat and closes the picker.
                GroupProcessor.createGroup(tempSelectList, new TiCallback() {
                    @Override
                    public void process(Object o) {
                        onGroupCreated((TiGroupInfo) o);
                    }

                    public void onGroupCreated(final TiGroupInfo tiGroupInfo) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                if (tiGroupInfo != null) {
                                    // The member list is fetched after creation, but its result is
                                    // ignored.
                                    GroupProcessor.getGroupMembers(tiGroupInfo.id, new TiCallback() {
                                        @Override
                                        public void process(Object o) {
                                            onMembersLoaded((ArrayList<Long>) o);
                                        }

                                        public void onMembersLoaded(final ArrayList<Long> longs) {
                                            // 返回的成员不做处理
                                        }
                                    });
                                    HuiyouApplication.getInstance().shortToast("创建群组成功");
                                    ChatActivity.startGroupChat(SelectUserForResultActivity.this, tiGroupInfo.id);
                                    finish();
                                } else {
                                    HuiyouApplication.getInstance().shortToast("创建群组失败");
                                }
                            }
                        });
                    }
                });
                break;
            case TYPE_INVITE_GROUPMEMBER: //邀请群组成员
                // Both invite and kick send only user ids; true opens the group chat and closes
                // the picker, while false or null shows a failure toast and re-enables the button.
                ArrayList<Long> tempId = new ArrayList<Long>();
                for (TiUserInfo u : selectedList) {
                    tempId.add(u.getUserId());
                }
                GroupProcessor.inviteGroupMember(groupId, tempId, new TiCallback<Boolean>() {
                    @Override
                    public void process(final Boolean aBoolean) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                if (aBoolean != null && aBoolean) {
                                    ChatActivity.startGroupChat(SelectUserForResultActivity.this, groupId);
                                    HuiyouApplication.getInstance().shortToast("添加成功");
                                    finish();
                                } else {
                                    HuiyouApplication.getInstance().shortToast("添加失败");
                                    toolbar.setRightEnabled(true);
                                }
                            }
                        });
                    }
                });
                break;
            case TYPE_KICK_GROUPMEMBER: //踢出群组成员
                ArrayList<Long> tempId1 = new ArrayList<Long>();
                for (TiUserInfo u : selectedList) {
                    tempId1.add(u.getUserId());
                }
                GroupProcessor.kickGroupMember(groupId, tempId1, new TiCallback<Boolean>() {
                    @Override
                    public void process(final Boolean aBoolean) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                if (aBoolean != null && aBoolean) {
                                    ChatActivity.startGroupChat(SelectUserForResultActivity.this, groupId);
                                    finish();
                                    HuiyouApplication.getInstance().shortToast("移除成功");
                                } else {
                                    HuiyouApplication.getInstance().shortToast("移除失败");
                                    toolbar.setRightEnabled(true);
                                }
                            }
                        });
                    }
                });
                break;
            // Returns the current lists through the static fields; the result intent carries only
            // the optional backAndFinish flag, which the calling screen reads with hasExtra.
            case TYPE_FORRESULT: //返回选择结果
                progressDialog.dismiss();
                static_canSelectUserList = canSelectList;
                static_selectedUserList = selectedList;

                Intent i = new Intent(SelectUserForResultActivity.this, SelectUserForResultActivity.class);
                if (finishAfterSelect)
                    i.putExtra("backAndFinish", true);
                setResult(RESULT_OK, i);
                finish();
                break;
        }
    }

    /**
     * Reads the type, group id and static hand-off lists into this instance, then sets the statics
     * to null so a later launch cannot reuse stale lists.
     */
    private void readIntentExtras() {
        Intent i = getIntent();
        groupId = i.getLongExtra(GROUPID, 0);
        TYPE = i.getStringExtra(TYPE_STRING);

        // Guilds are offered for group creation, invitation and both conference types; kick and
        // hand-back modes get no guild rows.
        if (TYPE.equals(TYPE_CREATE_GROUP) ||
                TYPE.equals(TYPE_INVITE_GROUPMEMBER) || TYPE.equals(TYPE_CREATE_IVRCONVERSATION) || TYPE.equals(TYPE_ADDPARTICIPANT_IVRCONVERSATION))
            showGuilds = true;

        if (null != static_canSelectUserList)
            canSelectList.addAll(static_canSelectUserList);

        if (null != static_disSelectUserList)
            for (TiUserInfo user : static_disSelectUserList) {
                disSelectMap.put(user.getUserId(), user);
            }

        if (null != static_selectedUserList)
            selectedList.addAll(static_selectedUserList);

        static_canSelectUserList = null;
        static_disSelectUserList = null;
        static_selectedUserList = null;
    }

    /**
     * Merges a nested picker's selection: only a request-100 OK result with a non-empty returned
     * list is used, and returned users are mapped by id onto this screen's own objects so adapter
     * lookups by equals still match; users not listed here are kept as returned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if (null != static_canSelectUserList && static_canSelectUserList.size() > 0) {
                if (static_selectedUserList != null) {
                    HashMap<Long, TiUserInfo> tempSelectedMap = new HashMap<Long, TiUserInfo>();
                    // The returned list replaces the whole selection; it already held the earlier
                    // picks because the guild click passed them in.
                    selectedList.clear();
                    for (TiUserInfo u : canSelectList) {
                        tempSelectedMap.put(u.getUserId(), u);
                    }
                    for (TiUserInfo u : static_selectedUserList) {
                        if (tempSelectedMap.containsKey(u.getUserId())) {
                            selectedList.add(tempSelectedMap.get(u.getUserId()));
                        } else {
                            selectedList.add(u);
                        }
                    }
                }
                contactAdapter.notifyDataSetChanged();
                selectedAdapter.notifyDataSetChanged();
                onSucceed();
                // Cleared so a later launch or result does not pick up these lists again.
                static_canSelectUserList = null;
                static_disSelectUserList = null;
                static_selectedUserList = null;

                // When the nested picker was closed with its finish action, this screen runs its
                // own action straight away.
                if (data.hasExtra("backAndFinish")) {
                    confirm();
                }
            }
        }
    }

    /**
     * In hand-back mode the back key returns the current selection through confirm instead of
     * discarding it.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && TYPE.equals(TYPE_FORRESULT)) {
            confirm();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Rows are laid out as all guild header rows first, then all users; a row position below the
     * header count is a guild, and later positions index users after subtracting that count.
     */
    class ContactAdapter extends BaseAdapter {
        public final String TAG = SelectUserForResultActivity.class.getSimpleName();
        private Context context;
        private ArrayList<TiUserInfo> users, selectedList;
        private HashMap<Long, TiUserInfo> disabledMap;
        private HashMap<Character, Integer> letterPositions = null;
        private callback callback;
        private ArrayList<TiUserInfo> groupHeaders;

        public ContactAdapter(Context context, ArrayList<TiUserInfo> _list, callback callback) {
            super();
            this.context = context;
            this.users = _list;
            this.callback = callback;
            groupHeaders = new ArrayList<TiUserInfo>();
        }

        public void setSelectionData(ArrayList<TiUserInfo> list, HashMap<Long, TiUserInfo> _notList) {
            this.selectedList = list;
            this.disabledMap = _notList;
        }

        /**
         * Copies the given rows into the adapter's own list, so later changes to the caller's list
         * do not reach the adapter.
         */
        public void setGroupHeaders(ArrayList<TiUserInfo> groupList) {
            groupHeaders.clear();
            groupHeaders.addAll(groupList);
        }

        public void init() {
            buildLetterIndex();
        }

        /**
         * Same run scan as the activity's version, except that nameIndex 127 is stored under '#'.
         */
        private void buildLetterIndex() {
            char lastLetter = 0;
            letterPositions = new HashMap<Character, Integer>();
            for (int i = 0; i < users.size(); i++) {
                if (users.get(i).nameIndex != lastLetter) {
                    lastLetter = users.get(i).nameIndex;
                    if (lastLetter == 127)
                        letterPositions.put('#', i);
                    else
                        letterPositions.put(lastLetter, i);
                }
            }
            letterPositions.put('*', 0);
        }

        /**
         * Counts users plus guild rows; 3 guilds and 20 users give 23 rows.
         */
        public int getCount() {
            int count = 0;
            if (null != users)
                count = users.size();
            if (null != groupHeaders)
                count += groupHeaders.size();
            return count;
        }

        public TiUserInfo getItem(int position) {
            return users.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = new Item_Contacts(context);
            }

            final Item_Contacts item = (Item_Contacts) convertView;


            if (position < groupHeaders.size()) { // 群组显示在最上方
                item.setData(groupHeaders.get(position));
                item.name.setText(item.data.nickName);

                // A recycled view may still be loading the previous row's picture; the tag holds
                // the URL last requested, so a differing URL cancels that load.
                if (item.image.getTag() != null && !item.image.getTag().equals(item.data.getAvatar(true)))
                    ImageLoader.getInstance().cancelDisplayTask(item.image);

                String headerUrl = item.data.getAvatar(true);
                if (null != headerUrl && headerUrl.length() > 0) {
                    // The image is requested only when the URL changed, so rebinding the same row
                    // does not reload it.
                    if (null == item.image.getTag() || !headerUrl.equals(item.image.getTag())) {
                        ImageLoader.getInstance().displayImage(headerUrl, item.image,
                                Consts.USEROPTION);
                        item.image.setTag(headerUrl);
                    }

                } else {
                    // Without a URL the default head is shown and the tag cleared, so a later URL
                    // for this view always loads.
                    item.image.setImageResource(R.drawable.img_defaulthead_nor);
                    item.image.setTag(null);
                }

                item.icon.setVisibility(View.GONE);
                item.setEnabled(true);
                item.hideTitle();
                // The header's click handler is the guild loader set in loadGuildEntries.
                convertView.setOnClickListener(item.data.clickListener);

            } else {
                // 此item = 联系人其中的一个 + previous header
                item.setData(users.get(position - groupHeaders.size()));

                // Users with gender 3 are shown disabled and without a selection icon.
                if (item.data.gender == 3) { // gender 为 3 的项不可选
                    item.setEnabled(false);
                } else {
                    item.setEnabled(true);
                }

                // In conference modes enabling depends only on having a mobile number, overriding
                // the gender check above, and the number is shown in the status line.
                if (TYPE.equals(TYPE_CREATE_IVRCONVERSATION) || TYPE.equals(TYPE_ADDPARTICIPANT_IVRCONVERSATION)) {
                    if (null == item.data.mobileNo) {
                        item.setEnabled(false);
                        item.status.setVisibility(View.GONE);
                    } else {
                        item.setEnabled(true);
                        item.status.setText(item.data.mobileNo.toString());
                        item.status.setVisibility(View.VISIBLE);
                    }
                }
                item.name.setText(item.data.nickName);

                if (item.image.getTag() != null && !item.image.getTag().equals(item.data.getAvatar(true)))
                    ImageLoader.getInstance().cancelDisplayTask(item.image);

                String headerUrl = item.data.getAvatar(true);
                if (null != headerUrl && headerUrl.length() > 0) {
                    if (null == item.image.getTag() || !headerUrl.equals(item.image.getTag())) {
                        ImageLoader.getInstance().displayImage(headerUrl, item.image,
                                Consts.USEROPTION);
                        item.image.setTag(headerUrl);
                    }
                } else {
                    item.image.setImageResource(R.drawable.img_defaulthead_nor);
                    item.image.setTag(null);
                }

                char c1 = item.data.nameIndex;

                // A section title appears only where nameIndex differs from the previous user, and
                // on the first user; after A, the first B shows "B" and the next B shows none.
                // Code 127 is shown as "#".
                if (position - groupHeaders.size() > 0) { // 如果是一组，则除了第一个需要显示header，其他不需要
                    char c2 = users.get(position - groupHeaders.size() - 1).nameIndex;

                    if (c1 == c2)
                        item.hideTitle();
                    else if (c1 != 127)
                        item.setTitle(String.valueOf(c1));
                    else
                        item.setTitle("#");
                } else {
                    if (c1 != 127)
                        item.setTitle(String.valueOf(c1));
                    else
                        item.setTitle("#");
                }

                if (item.data.gender == 3) {
                    item.icon.setVisibility(View.GONE);
                } else {
                    item.icon.setVisibility(View.VISIBLE);
                }

                // Disabled users get the disabled icon and have the click handler cleared, which
                // also drops any handler left on a recycled view.
                if (disabledMap.containsKey(item.data.getUserId())) {
                    item.icon.setImageResource(R.drawable.fenxiang_ic_disabled);
                    convertView.setOnClickListener(null);
                } else {
                    if (selectedList.contains(item.data))
                        item.icon.setImageResource(R.drawable.fenxiang_ic_select);
                    else
                        item.icon.setImageResource(R.drawable.fenxiang_ic_unselect);

                    // Toggles the bound user in the shared selection list, then lets the activity
                    // refresh both adapters and the toolbar.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectedList.contains(item.data)) {
                                selectedList.remove(item.data);
                            } else {
                                selectedList.add(item.data);
                            }

                            callback.callback();

                        }
                    });
                }
            }

            // This part of the row is hidden for every row, guild and contact alike.
            item.tv_huiyou_user.setVisibility(View.GONE);
            return convertView;
        }
    }

    /**
     * Lets ContactAdapter tell the activity that the selection changed.
     */
    public interface callback {
        void callback();
    }
}
