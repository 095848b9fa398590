/*
 * Shows a name-sorted, letter-indexed list of users and, for the mode set by the intent extras,
 * uses the picked users to start or extend a conference call, open a chat or create a group, or
 * invite or remove group members. onCreate reads the extras, calls initSelectedMap to lock certain
 * ids, wires the list, the strip of picked users and the letter bar, then calls loadUsers to fill
 * displayedUsers and hook up search. Both adapters share selectedUsers, so every change to it is
 * followed by notifying both and by onSucceed, which keeps the toolbar button in step. Confirming
 * dispatches an asynchronous request whose result is posted through handler before any view is
 * touched.
 */
package net.alvolia.meetyou.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.model.TiGroupMember;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.im.ui.item.Item_Contacts;
import com.brilerix.im.util.TiContactsAccess;
import com.brilerix.im.util.TiLetterListView;
import com.brilerix.im.util.TiSortByName;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.network.GroupProcessor;
import net.alvolia.meetyou.network.ServiceProcessor;
import net.alvolia.meetyou.ui.adapters.ChoiceUserListViewAdapter;
import net.alvolia.meetyou.ui.adapters.SelectedUsersAdapter;
import net.alvolia.meetyou.ui.controls.ClearEditText;
import net.alvolia.meetyou.ui.controls.TiToolbar;

/**
 * 选择群成员
 */
public class SelectGroupMemberActivity extends AppCompatActivity
{
    public static final String CONFIRM = "确定";
    /**
     * Intent extra keys, written by goToSelectGroupMemberActivity and read back in onCreate.
     */
    public static final String GROUPID = "GROUPID";
    public static final String ISREMOVE = "ISREMOVE";
    /**
     * Picks the mode: -1 starts a conference call, -2 adds people to the current one, 0 creates a
     * group (or a one-to-one chat), and a positive value is an existing group to invite into or
     * remove from. It defaults to 0 when the extra is missing.
     */
    private long groupId;
    private RecyclerView selectedUsersView;
    private SelectedUsersAdapter selectedUsersAdapter;
    private LinearLayoutManager layoutManager;
    private TextView letterDialog;
    private TiLetterListView letterListView;
    /**
     * Filled by buildLetterIndex and read by the letter bar's touch listener to scroll the list.
     */
    private HashMap<Character, Integer> letterPositions = new HashMap();
    private ClearEditText filterEdit;
    /**
     * Shown while a conference call or group-creation request is pending. It can be cancelled with
     * back but not by touching outside.
     */
    private ProgressDialog progressDialog;
    /**
     * Static, so it is shared by every instance. Ids in it cannot be toggled in the list. It is
     * cleared and refilled by initSelectedMap when inviting, cleared by it in the conference and
     * create modes, and cleared by loadUsers when removing.
     */
    public static HashMap<Long, Long> selectedMap = new HashMap<Long, Long>();
    private TiToolbar toolbar;
    private ListView listView;
    private boolean isRemove;

    /**
     * Created in onCreate, so it posts to the UI thread. Callback results are routed through it
     * before they change lists, adapters or the toolbar.
     */
    private Handler handler;

    /**
     * The choice adapter keeps this exact list, so it is only ever refilled in place with clear
     * and addAll, never reassigned.
     */
    private ArrayList<TiUserInfo> displayedUsers = new ArrayList<>();
    /**
     * Shared by reference with both adapters and read by confirm. Every change must be followed by
     * notifying both adapters.
     */
    private ArrayList<TiUserInfo> selectedUsers = new ArrayList<>();
    private ArrayList<TiUserInfo> lastSelectedUsers = new ArrayList<>();
    private ChoiceUserListViewAdapter choiceUserAdapter;
    /**
     * Prefix for the toolbar button text. onSucceed appends the selection count to it.
     */
    private String confirmText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_group_member);

        // Keeps the handler if one already exists, so runnables already posted through it stay
        // valid.
        if (handler==null) {
            handler = new Handler();
        }
        progressDialog = new ProgressDialog(SelectGroupMemberActivity.this);
        progressDialog.setMessage("进行中...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);

        Intent i = getIntent();
        // A missing extra gives 0, which is the group-creation mode.
        groupId = i.getLongExtra(GROUPID, 0);
        isRemove = i.getBooleanExtra(ISREMOVE, false);

        toolbar = (TiToolbar) findViewById(R.id.tiToolbar);
        // The right-hand button is the confirm action. It starts disabled with a prompt until
        // onSucceed sees at least one selection.
        toolbar.addRightView(TiToolbar.NORMALRIGHTTV);
        toolbar.setToolbarRightClickListener(confirmClickListener);
        confirmText = "确定";
        toolbar.setToolbarRightText("请选择");
        toolbar.setRightEnabled(false);

        filterEdit = (ClearEditText)findViewById(R.id.filter_edit);
        listView = (ListView) findViewById(R.id.listview);

        choiceUserAdapter = new ChoiceUserListViewAdapter(this, displayedUsers);
        // Must run after groupId and isRemove are read, since both pick which ids get locked. It
        // also runs before loadUsers, which clears the map again in remove mode.
        initSelectedMap();
        choiceUserAdapter.setSelectList(selectedUsers, lastSelectedUsers);
        listView.setAdapter(choiceUserAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Converts the list position to a row index. For example, with one header view,
                // position 3 maps to displayedUsers index 2.
                int i = position - listView.getHeaderViewsCount();
                // Rows whose gender is 3 ignore taps and are never added to the selection.
                if (displayedUsers.get(i).gender==3)
                    return;
                Item_Contacts item = (Item_Contacts)view;
                // Ids in the static selectedMap, such as current members and the user when
                // inviting, are locked and cannot be toggled.
                if (isSelected(displayedUsers.get(i).getUserId()))
                    return;
                // Toggles membership by equality with the tapped user and switches the row icon to
                // match.
                if (selectedUsers.contains(displayedUsers.get(i))) {
                    selectedUsers.remove(displayedUsers.get(i));
                    item.icon.setImageResource(R.drawable.fenxiang_ic_unselect);
                }
                else {
                    selectedUsers.add(displayedUsers.get(i));
                    item.icon.setImageResource(R.drawable.fenxiang_ic_select);
                }
                // The horizontal strip of picked users is shown only while the selection is
                // non-empty.
                if (selectedUsers.size()>0)
                    selectedUsersView.setVisibility(View.VISIBLE);
                else
                    selectedUsersView.setVisibility(View.GONE);
                choiceUserAdapter.notifyDataSetChanged();
                selectedUsersAdapter.notifyDataSetChanged();
                // Refreshes the confirm button's enabled state and count.
                onSucceed();
            }
        });

        // Assigned after the item listener is registered, but taps are delivered only after
        // onCreate returns, so the listener sees it set.
        selectedUsersView = (RecyclerView) findViewById(R.id.create_group_selected_users);
        selectedUsersView.setVisibility(View.GONE);
        layoutManager = new LinearLayoutManager(SelectGroupMemberActivity.this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedUsersView.setLayoutManager(layoutManager);
        selectedUsersAdapter = new SelectedUsersAdapter();
        selectedUsersAdapter.setList(selectedUsers);
        selectedUsersAdapter.setOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped chip's tag is cast back to the user it stands for. Removing that user
                // also clears its check in the main list, because both adapters read
                // selectedUsers.
                TiUserInfo u = (TiUserInfo) v.getTag();
                selectedUsers.remove(u);
                selectedUsersAdapter.notifyDataSetChanged();
                choiceUserAdapter.notifyDataSetChanged();
                if (selectedUsers.size()==0)
                    selectedUsersView.setVisibility(View.GONE);
                onSucceed();
            }
        });
        selectedUsersView.setAdapter(selectedUsersAdapter);



        letterListView = (TiLetterListView) findViewById(R.id.select_member_letter_list_view);
        letterDialog = (TextView) findViewById(R.id.select_member_letter_dialog);
        // Shows the touched letter in a bubble and jumps the list to the first row with that
        // letter, when the letter has a row.
        letterListView.setOnTouchingLetterChangedListener(new TiLetterListView.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(final char s) {
                letterDialog.setText(String.valueOf(s));
                letterDialog.setVisibility(View.VISIBLE);
                // Letters with no rows in the current (possibly filtered) list give null, so the
                // list does not move.
                Integer pos =  letterPositions.get(s);
                if(pos!=null) {
                    listView.setSelectionFromTop(pos,0);
                }
                // Restarts the hide timer on each letter change, so the bubble vanishes 1600 ms
                // after the last touch.
                if (r!=null)
                    handler.removeCallbacks(r);
                letterDialog.removeCallbacks(r);
                handler.postDelayed(r, 1600);
            }

            // A single Runnable instance is reused so that removeCallbacks can match and cancel
            // the pending hide.
            private Runnable r = new Runnable() {
                @Override
                public void run() {
                    letterDialog.setVisibility(View.GONE);
                }
            };
        });
        // Runs last because it needs filterEdit, the adapters and the letter map already set up.
        loadUsers();
    }


    /**
     * Stores the callback in confirmCallback. The confirm click listener checks that field for
     * null.
     */
    public void setConfirmCallback(TiCallback<ArrayList<TiUserInfo>> callback)
    {
        confirmCallback = callback;
    }

    /**
     * Builds the unfiltered source list for the mode. The final local list is captured by the
     * search callbacks, so clearing the filter restores exactly this list.
     */
    private void loadUsers()
    {
        final ArrayList<TiUserInfo> list = new ArrayList<TiUserInfo>();
        if (isRemove) {
            // Remove mode unlocks every id, including ids locked by an earlier instance, because
            // the map is static.
            selectedMap.clear();
            ArrayList<TiGroupMember> members = TiGroupDb.getGroupMembers(this, groupId);
            for (TiGroupMember member : members) {
                TiUserInfo u = TiUserInfoMap.get(member.userId);
                // For users flagged needLoad, the stored member's nickname and picture are used so
                // the row has something to show.
                if (u.needLoad) {
                    u.nickName = member.getNickName();
                    u.pictureUrl = member.pictureUrl;
                }
                list.add(u);
            }
        }
        else {
            // Reloads the shared user map once, under a lock, when its reload flag is set, before
            // its List is read below.
            synchronized (TiUserInfoMap.NeedReload) {
                if (TiUserInfoMap.NeedReload) {
                    TiUserInfoMap.reload();
                }
            }
            // Conference modes list app users plus phone contacts. Group modes list app users
            // only. Any other negative groupId leaves the list empty.
            if(groupId == -1 || groupId == -2)
            {
                list.addAll(mergeContacts(TiUserInfoMap.List, TiContactsAccess.getPhoneContacts(this)));
            }
            else if (groupId >= 0) {
                list.addAll(TiUserInfoMap.List);
            }
        }


        // Sorting must come before buildLetterIndex, which records the first row at which each
        // letter appears.
        Collections.sort(list, new TiSortByName());
        displayedUsers.clear();
        displayedUsers.addAll(list);
        buildLetterIndex();

        // When a search starts, filterEdit is handed the full list so it filters from the
        // unfiltered set.
        filterEdit.setOnStartSearch(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean aBoolean) {
                filterEdit.setList(list);
            }
        });

        filterEdit.setSearchCallback(new TiCallback<ArrayList<TiUserInfo>>() {
            @Override
            public void process(ArrayList<TiUserInfo> tiUserInfos) {
                handleSearchResult(tiUserInfos);
            }
            // Results are applied on the UI thread, then the letter index is rebuilt so letter
            // jumps match the filtered rows.
            public void handleSearchResult(final ArrayList<TiUserInfo> tiUserInfos) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayedUsers.clear();
                        displayedUsers.addAll(tiUserInfos);
                        buildLetterIndex();
                        choiceUserAdapter.init();
                        choiceUserAdapter.notifyDataSetChanged();
                    }
                });

            }
        });
        // Clearing the filter restores the full list and rebuilds the index in the same way as a
        // search result.
        filterEdit.setOnClearCallback(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean aBoolean) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayedUsers.clear();
                        displayedUsers.addAll(list);
                        buildLetterIndex();
                        choiceUserAdapter.init();
                        choiceUserAdapter.notifyDataSetChanged();
                    }
                });
            }
        });


    }

    /**
     * In invite mode, the existing members and the user are locked so they cannot be re-added.
     * With groupId 0 or less the map is emptied. In remove mode this leaves the map alone, and
     * loadUsers clears it.
     */
    private synchronized void initSelectedMap() {
        if (groupId > 0 && !isRemove) {
            final ArrayList<TiUserInfo> temp = new ArrayList<>();
            temp.addAll(TiUserInfoMap.List);
            ArrayList<TiGroupMember> tiGroupMembers = TiGroupDb.getGroupMembers(SelectGroupMemberActivity.this, groupId);
            if (tiGroupMembers!=null) {
                // Cleared only when the member query returns a list. On null, the earlier ids stay
                // and only the user's id is added below.
                selectedMap.clear();
                for (TiGroupMember member : tiGroupMembers) {
                    selectedMap.put(member.userId,member.userId);

                }
            }
            //加上自己
            selectedMap.put(LoginInfo.getInstance().userId, LoginInfo.getInstance().userId);
        }else if (groupId <= 0) {
            selectedMap.clear();
        }

    }

    /**
     * A user is locked when their id is a key in the static map.
     */
    private boolean isSelected(long userId) {
        return selectedMap.get(userId)!=null;
    }

    /**
     * Starts from every user in TiUserInfoMap.List and appends phone contacts. A contact with
     * userId 0 or less is always added. One with a positive userId is added only when the mapped
     * user's type is 0. For example, contacts with ids 0 and 42, where user 42 has type 1, add
     * only the first.
     */
    private ArrayList<TiUserInfo> mergeContacts(
            ArrayList<TiUserInfo> mapList, ArrayList<TiUserInfo> phoneList)
    {
        ArrayList<TiUserInfo> result = new ArrayList<>();

        result.addAll(TiUserInfoMap.List);
        for(TiUserInfo a : phoneList)
        {
            if (a.userId>0){
                if (TiUserInfoMap.get(a.userId).type==0){
                    result.add(a);
                }
            }else{
                result.add(a);
            }
        }

        return result;
    }



    /**
     * Maps each index letter to the first row where it appears. For example, nameIndex A, A, B, C
     * gives A→0, B→2, C→3. '*' always jumps to the top. The index is rebuilt whenever the
     * displayed rows change.
     */
    private void buildLetterIndex(){
        char oldCh = 0;
        letterPositions.clear();
        for(int i = 0; i < displayedUsers.size(); i++){
            if(displayedUsers.get(i).nameIndex != oldCh){
                oldCh = displayedUsers.get(i).nameIndex;
                letterPositions.put(oldCh, i);
            }
        }
        letterPositions.put('*', 0);


    }

    /**
     * Starts this screen for a group id and mode. The value given becomes groupId, including the
     * negative conference values.
     */
    public static void goToSelectGroupMemberActivity(Context context,long groupId,boolean isRemove) {
        Intent i = new Intent(context,SelectGroupMemberActivity.class);
        i.putExtra(GROUPID,groupId);
        i.putExtra(ISREMOVE, isRemove);
        context.startActivity(i);
    }



    /**
     * With three users picked, the button is enabled and reads confirmText followed by "(3)". With
     * none, it is disabled and shows the prompt.
     */
    private void onSucceed() {
        if (selectedUsers.size() > 0) {
            toolbar.setRightEnabled(true);
            toolbar.setToolbarRightText(confirmText + "(" + selectedUsers.size() + ")");
        } else {
            toolbar.setRightEnabled(false);
            toolbar.setToolbarRightText("请选择");
        }
    }

    /**
     * Disables the button first so repeat taps cannot send duplicate requests. Each failure path
     * turns it back on, and each success path finishes the screen or hands off to another screen.
     */
    private void confirm() {
        toolbar.setRightEnabled(false);
        // Two chained steps: create a conversation, then add the picked users' numbers using the
        // returned key. Each step's result is posted to the UI thread, and a null result at either
        // step ends in a failure toast.
        if (groupId == -1)//发起语音电话会议
        {
            progressDialog.show();
            ServiceProcessor.createIVRConversation(new TiCallback<String>() {
                @Override
                public void process(String s) {
                    handleConversationKey(s);
                }

                public void handleConversationKey(final String s) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (s!=null) {
                                ArrayList<String> numList = new ArrayList<>();
                                for (TiUserInfo u : selectedUsers) {
                                    // Only positive mobile numbers are dialled. Users without one
                                    // are skipped, so numList can be empty.
                                    if (u.mobileNo!=null && u.mobileNo>0){
                                        numList.add(""+u.mobileNo);
                                    }
                                }
                                ServiceProcessor.addParticipantIntoConversation(s, numList, new TiCallback<ArrayList<String>>() {
                                    @Override
                                    public void process(ArrayList<String> strings) {
                                        handleParticipants(strings);
                                    }
                                    public void handleParticipants(final ArrayList<String> strings) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (strings!=null) {
                                                    ConferenceCallActivity.goToConferenceCallActivity(SelectGroupMemberActivity.this, selectedUsers, strings,s);
                                                    toolbar.setRightEnabled(true);
                                                    progressDialog.dismiss();
                                                } else {
                                                    HuiyouApplication.getInstance().shortToast("发起电话会议失败!");
                                                    toolbar.setRightEnabled(true);
                                                    progressDialog.dismiss();
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                HuiyouApplication.getInstance().shortToast("发起电话会议失败!");
                                toolbar.setRightEnabled(true);
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            });
        } else if (groupId == -2)//再次发起语音电话会议
        {
            // Adds the picked numbers to the conversation whose key
            // ConferenceCallActivity.keyConferenceCall holds, rather than creating a new one.
            ArrayList<String> numList = new ArrayList<>();
            for (TiUserInfo u : selectedUsers) {
                if (u.mobileNo!=null && u.mobileNo>0){
                    numList.add(""+u.mobileNo);
                }
            }
            progressDialog.show();
            ServiceProcessor.addParticipantIntoConversation(ConferenceCallActivity.keyConferenceCall, numList, new TiCallback<ArrayList<String>>() {
                @Override
                public void process(ArrayList<String> strings) {
                    handleParticipants(strings);
                }

                public void handleParticipants(final ArrayList<String> strings) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (strings!=null) {
                                ConferenceCallActivity.goToAgainConferenceCallActivity(SelectGroupMemberActivity.this, selectedUsers, strings);
                                toolbar.setRightEnabled(true);
                                progressDialog.dismiss();
                            } else {
                                HuiyouApplication.getInstance().shortToast("发起电话会议失败!");
                                toolbar.setRightEnabled(true);
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            });
        } else if (groupId == 0) {//创建群组
            // A single pick opens a one-to-one chat and closes this screen instead of creating a
            // group. Since the button is enabled only with a selection, the other branch always
            // has two or more users.
            if (selectedUsers.size()==1){
                if (selectedUsers.size()==1){
                    ChatActivity.startChat(SelectGroupMemberActivity.this, selectedUsers.get(0).getUserId());
                    SelectGroupMemberActivity.this.finish();
                }
            } else {
                progressDialog.show();
                GroupProcessor.createGroup(selectedUsers, new TiCallback<TiGroupInfo>() {
                    @Override
                    public void process(TiGroupInfo tiGroupInfo) {
                        handleGroupCreated(tiGroupInfo);
                    }

                    public void handleGroupCreated(final TiGroupInfo tiGroupInfo) {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                if (tiGroupInfo!=null) {
                                    HuiyouApplication.getInstance().shortToast("创建群组成功");
                                    ChatActivity.startGroupChat(SelectGroupMemberActivity.this, tiGroupInfo.id);
                                    SelectGroupMemberActivity.this.finish();
                                } else {
                                    HuiyouApplication.getInstance().shortToast("创建群组失败");
                                    toolbar.setRightEnabled(true);
                                }
                            }
                        });
                    }
                });
            }
        } else if (groupId > 0){
            if (!isRemove) {
                // Sends only user ids. Locked members cannot be among them, because taps on locked
                // ids are ignored.
                final ArrayList<Long> tempId = new ArrayList<>();
                for (TiUserInfo u : selectedUsers) {
                    tempId.add(u.getUserId());
                }
                GroupProcessor.inviteGroupMember(groupId, tempId, new TiCallback<Boolean>() {
                    @Override
                    public void process(final Boolean aBoolean) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null or false result counts as failure and re-enables the
                                // button for a retry.
                                if (aBoolean!=null && aBoolean){
                                    ChatActivity.startGroupChat(SelectGroupMemberActivity.this, groupId);
                                    HuiyouApplication.getInstance().shortToast("添加好友成功");
                                    SelectGroupMemberActivity.this.finish();
                                } else {
                                    HuiyouApplication.getInstance().shortToast("添加好友失败");
                                    toolbar.setRightEnabled(true);
                                }
                            }
                        });
                    }
                });
            }else {
                //移除群聊成员
                final ArrayList<Long> tempId = new ArrayList<>();
                for (TiUserInfo u : selectedUsers) {
                    tempId.add(u.getUserId());
                }
                // Sends the picked ids for removal. Every member was selectable here because
                // loadUsers cleared the lock map.
                GroupProcessor.kickGroupMember(groupId, tempId, new TiCallback<Boolean>() {
                    @Override
                    public void process(final Boolean aBoolean) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (aBoolean!=null && aBoolean){
                                    ChatActivity.startGroupChat(SelectGroupMemberActivity.this, groupId);
                                    SelectGroupMemberActivity.this.finish();
                                    HuiyouApplication.getInstance().shortToast("移除群聊成员成功");
                                } else {
                                    HuiyouApplication.getInstance().shortToast("移除群聊成员失败");
                                    toolbar.setRightEnabled(true);
                                }
                            }
                        });
                    }
                });

            }

        }

    }

    /**
     * Built by a field initializer, so it is non-null when onCreate passes it to the toolbar.
     */
    private View.OnClickListener confirmClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            confirm();
            if (confirmCallback!=null) {

            }
        }
    };

    /**
     * Null unless setConfirmCallback was called.
     */
    private TiCallback<ArrayList<TiUserInfo>> confirmCallback;

}
