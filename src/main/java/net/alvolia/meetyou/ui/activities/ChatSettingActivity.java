/*
 * Shows the settings screen for one chat, either a one-on-one chat with a user or a group session,
 * and applies the user's changes to it. onCreate reads the session from the intent, fills
 * groupMembers from the local database or the user cache, and then calls initFindView, loadData
 * and initListener in that order, because the later two use the views and the level found earlier.
 * For session ids above 9000000000000L it also fetches the member list from the server, reloads it
 * from the database, and re-runs loadData and initListener once every member's profile has loaded.
 * The switches, the dialogs and the rename result send their requests through TiBroadcast or
 * GroupProcessor and update the views or roll back local state when the reply arrives.
 */
package net.alvolia.meetyou.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.model.TiGroupMember;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.network.GroupProcessor;
import net.alvolia.meetyou.ui.adapters.ChatSettingAdapter;
import net.alvolia.meetyou.ui.controls.MyGridView;
import net.alvolia.meetyou.ui.controls.TiSwitchButton;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;

/**
 * Settings screen for a single or group chat; it also handles the clicks for the member, ring,
 * clear-history and exit rows.
 */
public class ChatSettingActivity extends SwipeBackActivity implements
        View.OnClickListener {

    private TextView allMemberText;
    private MyGridView picGridView;
    private TextView groupNameText;
    private TextView clearRecordText;
    private TextView exitText;
    /**
     * Group or session id from the intent; it stays 0 for one-on-one chats, so every sessionId > 0
     * check is false for them.
     */
    private long sessionId;
    /**
     * Members shown in the grid; setData may cut it down to the first 48 to 50 entries, and the
     * async member load clears and refills it.
     */
    private ArrayList<TiGroupMember> groupMembers = new ArrayList<TiGroupMember>();
    private ChatSettingAdapter adapter;
    /**
     * The current user's level within the group, taken from their member entry in loadData; 0 when
     * they are not found, and 1 enables dissolving the group.
     */
    private int level;
    /**
     * The confirm dialog that is showing now, kept in a field so its own button listeners can
     * close it.
     */
    private TiDialogGlobal dialog;
    private RelativeLayout ringLayout;
    /**
     * The peer's cached profile; it is set only for one-on-one chats and stays null for groups.
     */
    private TiUserInfo userInfo;
    private boolean isGroup;
    private TiSwitchButton pushSwitch;
    private TiSwitchButton topSwitch;
    private TiGroupInfo groupInfo;
    /**
     * Created in onCreate on the UI thread, so runnables posted to it from network callbacks run
     * where views can be touched.
     */
    private Handler handler;
    /**
     * Shared "processing" spinner used while a dissolve or quit request is pending.
     */
    private ProgressDialog progressDialog;
    private TiToolbar toolbar;
    /**
     * Member count before setData trims the list, used for the group member-count label.
     */
    private int memberCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_setting);
        toolbar = (TiToolbar) findViewById(R.id.tiToolbar);
        handler = new Handler();
        // ISGROUP picks which branch fills the member list and which rows initListener shows.
        isGroup = getIntent().getBooleanExtra("ISGROUP", false);
        if (!isGroup) {
            // For a one-on-one chat the SESSIONID extra is the peer's user id, and the grid gets a
            // single member built from that user's cached profile.
            userInfo = TiUserInfoMap.get(getIntent().getLongExtra("SESSIONID", 0));
            TiGroupMember groupMember = new TiGroupMember();
            groupMember.userId = userInfo.userId;
            groupMember.nickName = userInfo.getNickName();
            groupMember.pictureUrl = userInfo.pictureUrl;
            groupMembers.add(groupMember);
        } else {
            // For a group, members come from the local database first, so the screen can draw
            // before the server reply arrives.
            sessionId = getIntent().getLongExtra("SESSIONID", -1);
            ArrayList<TiGroupMember> tiGroupMembers = TiGroupDb.getGroupMembers(this, sessionId);
            groupMembers.clear();
            if (tiGroupMembers != null) {
                groupMembers.addAll(tiGroupMembers);
            }
            toolbar.setMidTitle("群组设置");
        }
        // level is still 0 here; loadData computes the real value and passes it to the adapter
        // through setLevel.
        adapter = new ChatSettingAdapter(this, level);
        adapter.setGroupId(sessionId);
        initFindView();
        // initFindView must run first, because loadData writes to exitText and picGridView.
        loadData();
        initListener();
        // Sessions below the 9000000000000L threshold, which the code's own comments call
        // organizations or departments, hide the exit row, the avatar grid and the divider view
        // v1.
        if (sessionId > 0 && sessionId < 9000000000000L) {
            exitText.setVisibility(View.GONE);
            picGridView.setVisibility(View.GONE);
            findViewById(R.id.v1).setVisibility(View.GONE);
        }
        //群组，获取群成员
        if (sessionId > 0 && sessionId > 9000000000000L) {
            // Asks the server for the group's members; the callback's list is only checked for
            // null, and the members are then read back from the local database.
            GroupProcessor.getGroupMembers(sessionId, new TiCallback() {
                @Override
                public void process(Object o) {
                    loadMembers((ArrayList<Long>) o);
                }
                public void loadMembers(ArrayList<Long> templist) {
                    if(templist != null){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clears the list before the profile loads finish, so the grid
                                // keeps its old adapter data until the final addAll and loadData
                                // run.
                                groupMembers.clear();
                                final ArrayList<TiGroupMember> members = TiGroupDb.getGroupMembers(ChatSettingActivity.this,sessionId);
                                // Counts down once per loaded profile. With 3 members the counter
                                // goes 3, 2, 1, 0, and only the callback that reaches 0 publishes
                                // the list, whatever order the loads finish in.
                                final AtomicInteger count = new AtomicInteger(members.size());
                                for(final TiGroupMember m:members){
                                    TiUserInfoMap.load(m.userId, new TiCallback() {
                                        @Override
                                        public void process(Object o) {
                                            onUserLoaded((TiUserInfo) o);
                                        }
                                        public void onUserLoaded(TiUserInfo tiUserInfo){
                                            // Copies the fetched nickname into originName and the
                                            // avatar into the member object shared with the final
                                            // list.
                                            m.originName = tiUserInfo.getNickName();
                                            m.pictureUrl = tiUserInfo.pictureUrl;
                                            if(count.decrementAndGet() == 0){
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Publishes the members and rebuilds the grid and
                                                        // listeners, which re-reads groupInfo and attaches
                                                        // new switch listeners.
                                                        groupMembers.addAll(members);
                                                        loadData();
                                                        initListener();
                                                    }
                                                });

                                            }
                                        }
                                    });
                                }
                            }
                        });

                    }
                }
            });
        }
    }

    /**
     * Looks up the views and sets up the shared progress dialog; it has no side effects beyond
     * that, so later calls to loadData and initListener can rely on these fields.
     */
    private void initFindView() {
        picGridView = (MyGridView) findViewById(R.id.gv_chat_set_pic);
        allMemberText = (TextView) findViewById(R.id.tv_chat_set_all_member);

        groupNameText = (TextView) findViewById(R.id.tv_group_name);
        clearRecordText = (TextView) findViewById(R.id.tv_chat_set_clear_record);
        exitText = (TextView) findViewById(R.id.tv_chat_set_exit);
        ringLayout = (RelativeLayout) findViewById(R.id.rl_chat_set_ring);
        pushSwitch = (TiSwitchButton) findViewById(R.id.tiswitchbutton);
        topSwitch = (TiSwitchButton) findViewById(R.id.tiswitchbutton2);
        progressDialog = new ProgressDialog(this);
        // The back key cannot dismiss the dialog, but a touch outside it can.
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setCancelable(false);
    }

    /**
     * Sets row visibility, labels and listeners for the chat type, and binds both switches to
     * their current state. It can be called more than once and replaces the listeners each time.
     */
    private void initListener() {
        if (isGroup) {
            // Group info is re-read from the database on each call, so the push switch reflects
            // the stored reject-push flag.
            groupInfo = TiGroupDb.getGroupInfo(this, sessionId);
            if (sessionId < 9000000000000L) {
                exitText.setVisibility(View.GONE);
                groupNameText.setVisibility(View.GONE);
                allMemberText.setText("社群成员");

            } else {
                exitText.setVisibility(View.VISIBLE);
                exitText.setOnClickListener(this);
                groupNameText.setText("群聊名称: " + groupInfo.name);
                groupNameText.setVisibility(View.VISIBLE);
                // memberCount comes from the latest loadData, which is why loadData must run
                // before this.
                allMemberText.setText(getString(R.string.group_member_number, memberCount));
            }
            allMemberText.setVisibility(View.VISIBLE);
            allMemberText.setOnClickListener(this);
            pushSwitch.setChecked(groupInfo.isRejectPUSH());
            pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    // The guard stops a second request when the rollback below calls
                    // setChecked(!isChecked). At that moment groupInfo still holds the old value,
                    // which equals the new checked state, so the listener exits early.
                    if (groupInfo.isRejectPUSH() != isChecked) {
                        final ProgressDialog dialog = new ProgressDialog(ChatSettingActivity.this);
                        dialog.show();
                        TiRequest req = new TiRequest(TiRequestMethod.GroupService);
                        req.addHeader(TiHeaderType.To, sessionId);
                        // Unchecking and checking send different event codes to the group service,
                        // addressed to this session through the To header.
                        if (!isChecked) {
                            req.setEvent(68);
                        } else {
                            req.setEvent(69);
                        }
                        TiBroadcast trans = TiBroadcast.create(req);
                        trans.setEvent(new TiBroadcastEvent() {
                            @Override
                            public void responseReceived(TiBroadcast trans, final TiResponse rsp) {
                                // The response is posted to the UI-thread handler, and the switch
                                // is set to the final state: the requested one on OK, the reverse
                                // on any other code.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (rsp.getResponseCode() == TiResponseCode.OK) {
                                            pushSwitch.setChecked(isChecked);
                                            groupInfo.setRejectPUSH(isChecked);
                                        } else {
                                            pushSwitch.setChecked(!isChecked);
                                            groupInfo.setRejectPUSH(isChecked ? false : true);
                                        }
                                        dialog.dismiss();
                                    }
                                });
                            }
                            // On timeout the switch and the stored flag go back to their state
                            // before the tap.
                            @Override
                            public void timeOut(TiBroadcast trans) {
                                pushSwitch.setChecked(!isChecked);
                                groupInfo.setRejectPUSH(isChecked ? false : true);
                                dialog.dismiss();
                            }
                        });
                        trans.sendRequest();
                    }
                }
            });
            // Only members with a level above 0 may open the rename editor; its result comes back
            // through onActivityResult.
            if(level > 0)
                groupNameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), CommonEditTextActivity.class);
                        intent.putExtra("title", "群聊名称");
                        intent.putExtra("defaultValue", groupInfo.name);
                        startActivityForResult(intent, 100);
                    }
                });
        } else {
            groupNameText.setVisibility(View.GONE);
            ringLayout.setVisibility(View.GONE);
            allMemberText.setVisibility(View.GONE);
            exitText.setVisibility(View.GONE);
        }
        // Chat-list entries are keyed by the group id for groups and by the peer's user id for
        // one-on-one chats.
        TiChatListModel model;
        if (isGroup) {
            model = TiChatListDb.getChatListModel(this, sessionId, isGroup);
        } else {
            model = TiChatListDb.getChatListModel(this, userInfo.userId, isGroup);
        }
        // With no stored entry, a fresh model not pinned is built, so the pin switch still has an
        // object to update.
        if (model == null) {
            model = new TiChatListModel();
            if (isGroup) {
                model.sourceId = LoginInfo.getInstance().userId;
                model.sessionId = sessionId;
            } else {
                model.sessionId = userInfo.userId;
            }
            model.dateTime = System.currentTimeMillis();
            model.isTop = 0;
        }
        // The pin switch is on when isTop is positive.
        topSwitch.setChecked(model != null && model.isTop > 0 ? true : false);
        final TiChatListModel finalModel = model;
        topSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle writes isTop into the shared model and sends it as an update request
                // with header type 10, without waiting for a reply.
                finalModel.isTop = isChecked ? 1 : 0;
                TiRequest req = new TiRequest(TiRequestMethod.Service);
                req.setEvent(TiBroadcast.SERVICE_UPDATE_CHAT_LIST_MODEL);
                req.addHeader(finalModel, (byte) 10);

                TiBroadcast trans = TiBroadcast.create(req);
                trans.sendRequest();
            }
        });
        ringLayout.setOnClickListener(this);
        clearRecordText.setOnClickListener(this);
    }

    /**
     * Finds the current user's level, sets the exit label and the adapter flags, records the full
     * member count, trims the list with setData, and rebinds the grid adapter and its click
     * handling.
     */
    private void loadData() {
        for (TiGroupMember groupMember : groupMembers) {
            // Stops at the first entry that matches the logged-in user; if none matches, level
            // keeps its earlier value.
            if (groupMember.userId == LoginInfo.getInstance().userId) {
                level = groupMember.level;
                break;
            }
        }
        // Level 1 gets the dissolve wording, and showExitDialog checks the same value to choose
        // between deleteGroup and quitGroup.
        if (level == 1) {
            exitText.setText("解散群聊");
        } else {
            exitText.setText("退出群聊");
        }
        adapter.setLevel(level);
        // A one-on-one peer with gender 3 marks the adapter as a robot, which changes the trim
        // limit in setData from 49 to 50.
        if (userInfo != null)
            if (userInfo.gender == 3) {
                adapter.setIsRobot(true);
            }
        // Read before setData, so a 120-member group shows "120" in the label while the grid holds
        // fewer entries.
        memberCount = groupMembers.size();
        setData();
        adapter.setData(groupMembers);
        picGridView.setAdapter(adapter);
        picGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isGroup) {
                    // Positions past the member entries are the adapter's extra add and remove
                    // tiles. Both rebuild the full member list from the database, not the trimmed
                    // grid list.
                    if (position >= groupMembers.size()) {
                        ArrayList<TiUserInfo> tempList = new ArrayList<>();
                        for(TiGroupMember m : TiGroupDb.getGroupMembers(ChatSettingActivity.this,ChatSettingActivity.this.sessionId)){
                            TiUserInfo u = TiUserInfoMap.get(m.userId);
                            // Profiles not yet loaded borrow the nickname and avatar from the
                            // member record, so the picker can show them.
                            if(u.needLoad){
                                u.setNickName(m.getNickName());
                                u.pictureUrl = m.pictureUrl;
                            }
                            // The current user is left out, so they can't remove themselves, and
                            // they are added back at index 0 only for the invite case.
                            if(u.userId != LoginInfo.getInstance().userId)
                                tempList.add(u);
                        }
                    // The first extra tile (position == size) invites people: anyone can be picked
                    // except current members. The next tile removes people: only current members
                    // can be picked.
                    if (position == groupMembers.size()) {
                        tempList.add(0,LoginInfo.getInstance().userInfo);
                        SelectUserForResultActivity.static_canSelectUserList = TiUserInfoMap.List;
                        SelectUserForResultActivity.static_disSelectUserList = tempList;
                        Intent i = SelectUserForResultActivity.goToSelectUserForResultActivity(ChatSettingActivity.this, "添加群聊", sessionId, "TYPE_INVITE_GROUPMEMBER");
                        startActivity(i);
                    } else {
                        SelectUserForResultActivity.static_canSelectUserList = tempList;
                        SelectUserForResultActivity.static_disSelectUserList = new ArrayList<>();
                        Intent i = SelectUserForResultActivity.goToSelectUserForResultActivity(ChatSettingActivity.this, "移除群聊", sessionId, "TYPE_KICK_GROUPMEMBER");
                        startActivity(i);
                    }
                    // This screen closes after starting the picker, so it is rebuilt fresh when
                    // the user returns.
                    finish();
                }
                } else {
                    // In a one-on-one chat position 0 is the peer; any later tile starts creating
                    // a group, with the peer blocked from selection and nothing preselected.
                    if (position > 0) {
                        SelectUserForResultActivity.static_canSelectUserList = TiUserInfoMap.List;
                        ArrayList<TiUserInfo> tempList = new ArrayList<>();
                        tempList.add(ChatSettingActivity.this.userInfo);
                        SelectUserForResultActivity.static_disSelectUserList = tempList;
                        SelectUserForResultActivity.static_selectedUserList = new ArrayList<>();
                        Intent i = SelectUserForResultActivity.goToSelectUserForResultActivity(ChatSettingActivity.this, "创建群聊", 0L, "TYPE_CREATE_GROUP");
                        startActivity(i);
                        finish();
                    }
                }
            }

        });

    }

    /**
     * Routes clicks from the rows registered in initListener by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_chat_set_all_member:
                // Organization-type sessions open a titled member list; groups open
                // GroupMembersActivity with the group id.
                if (sessionId > 0 && sessionId < 9000000000000L) {
                    GuildMembersWithTitleActivity.goToGuildMembersWithTitleActivity(this, sessionId, GuildMembersWithTitleActivity.SHOWOFFLINE, null);
                } else {
                    Intent i = new Intent(this, GroupMembersActivity.class);
                    i.putExtra("GROUPID", sessionId);
                    startActivity(i);
                }
                break;
            case R.id.rl_chat_set_ring://ring
                if (isGroup) {
                }
                break;
            case R.id.tv_chat_set_clear_record: {
                showClearRecordDialog();
            }
            break;
            case R.id.tv_chat_set_exit: {
                showExitDialog();
            }
            break;
        }
    }

    /**
     * Handles the rename editor, matching on resultCode 100 and reading the new name from the
     * defaultValue extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == 100){
            String value = data.getStringExtra("defaultValue");
            if(value != null){
                // The old name is kept so it can be restored if the server rejects the change; the
                // new name is trimmed before it is sent.
                final String lastName = groupInfo.name;
                groupInfo.name = value.trim();
                GroupProcessor.setGroupInfo(groupInfo.id, groupInfo,new TiCallback<Boolean>(){
                    @Override
                    public void process(Boolean aBoolean) {
                        // On success the label is updated on the UI thread; on failure the local
                        // name is rolled back.
                        if(aBoolean){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    groupNameText.setText("群聊名称: " + groupInfo.name);
                                    HuiyouApplication.getInstance().shortToast("群聊名称设置成功");
                                }
                            });
                        }else{
                            groupInfo.name = lastName;
                            HuiyouApplication.getInstance().shortToast("群聊名称设置失败");
                        }
                    }
                });

            }
        }
    }

    /**
     * Builds a confirm dialog whose title and action depend on level: level 1 dissolves the group,
     * and any other level leaves it.
     */
    private void showExitDialog() {
        dialog = new TiDialogGlobal(this, TiDialogGlobal.ONLYTITLE);
        dialog.setTiDialogTitle(level == 1 ? "是否解散群聊?" : "是否退出群聊?");
        dialog.setLeftTextAndClickListener("取消", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dialogClose();
            }
        });
        dialog.setRightTextAndClickListener("确定", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (level == 1) {//解散
                    progressDialog.setMessage("处理中...");
                    progressDialog.show();
                    GroupProcessor.deleteGroup(sessionId, new TiCallback<Boolean>(){
                        @Override
                        public void process(final Boolean aBoolean) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(aBoolean != null && aBoolean){
                                        HuiyouApplication.getInstance().shortToast("已解散群聊");
                                        Intent i = new Intent(ChatSettingActivity.this, MainFrameActivity.class);
                                        // On success a local broadcast is sent so other screens
                                        // can react, main is opened, and this activity finishes;
                                        // on failure only a toast is shown.
                                        TiBroadcast.sendLocalBroadcast(TiBroadcastType.GROUP_JUMP_MAIN, null);
                                        startActivity(i);
                                        finish();
                                    }else {
                                        HuiyouApplication.getInstance().shortToast("解散群聊失败");
                                    }
                                    progressDialog.dismiss();
                                }
                            });
                        }
                    });
                } else {//退出
                    progressDialog.setMessage("处理中...");
                    progressDialog.show();
                    GroupProcessor.quitGroup(sessionId, new TiCallback<Boolean>(){
                        @Override
                        public void process(final Boolean aBoolean) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(aBoolean != null && aBoolean){
                                        HuiyouApplication.getInstance().shortToast("已退出群聊");
                                        Intent i = new Intent(ChatSettingActivity.this, MainFrameActivity.class);
                                        TiBroadcast.sendLocalBroadcast(TiBroadcastType.GROUP_JUMP_MAIN, null);
                                        startActivity(i);
                                        finish();
                                    }else {
                                        HuiyouApplication.getInstance().shortToast("退出群聊失败");
                                    }
                                    progressDialog.dismiss();
                                }
                            });
                        }
                    });
                }
                // The confirm dialog closes right away; the progress spinner stays up until the
                // posted callback dismisses it.
                dialog.dialogClose();


            }
        });
        dialog.dialogShow();
    }

    /**
     * Asks for confirmation, then sends a delete-messages service request for this chat and
     * reports the outcome with a toast.
     */
    private void showClearRecordDialog() {
        dialog = new TiDialogGlobal(this, TiDialogGlobal.ONLYTITLE);
        dialog.setTiDialogTitle("是否清空聊天记录?");
        dialog.setLeftTextAndClickListener("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dialogClose();
            }
        });
        dialog.setRightTextAndClickListener("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TiRequest req = new TiRequest(TiRequestMethod.Service);
                req.setEvent(TiBroadcast.SERVICE_DELETE_CHAT_MESSAGES);
                // A fresh model carries only the keys that identify the chat: the session id, plus
                // the owner's user id as sourceId for groups.
                TiChatListModel model = new TiChatListModel();
                if (isGroup) {
                    model.sessionId = sessionId;
                    model.sourceId = LoginInfo.getInstance().userId;
                } else {
                    model.sessionId = userInfo.userId;
                }
                req.addHeader(model, (byte) 10);

                TiBroadcast trans = TiBroadcast.create(req);
                trans.setEvent(new TiBroadcastEvent() {

                    @Override
                    public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                        dialog.dialogClose();
                        if (rsp.getResponseCode() == TiResponseCode.OK) {
                            HuiyouApplication.getInstance().shortToast("清空聊天记录成功");
                            // An open chat screen is told to empty its message list, so it matches
                            // the cleared history.
                            if (ChatActivity.getInstance() != null)
                                ChatActivity.getInstance().cleanMessageList();
                        } else {
                            HuiyouApplication.getInstance().shortToast("清空聊天记录失败");
                        }
                    }

                    @Override
                    public void timeOut(TiBroadcast trans) {
                        dialog.dialogClose();
                    }
                });
                trans.sendRequest();
            }
        });
        dialog.dialogShow();
    }

    /**
     * Trims groupMembers in place to the number of avatars the grid has room for. The cap depends
     * on the chat type and on how many extra tiles the adapter adds.
     */
    public void setData() {
        ArrayList<TiGroupMember> tempGroupList = new ArrayList<TiGroupMember>();
        // Organization and department sessions get no add tile and are capped at 50.
        if (sessionId > 0) {//组织or部门的，不放加好友图片

            if (sessionId < 9000000000000L) { //组织或者部门的

                if (groupMembers.size() > 50) {
                    tempGroupList = copyFirstMembers(50);

                }


            } else {
                if (groupMembers != null) {
                // A group manager gets both an add and a remove tile, so 48 members plus 2 tiles
                // fill 50 cells. Others get 49 members plus the add tile.
                if (adapter.getIsManager()) {//群聊管理员,放添加群聊成员按钮和移除群聊成员按钮
                    if (groupMembers.size() > 48) {
                        tempGroupList = copyFirstMembers(48);

                    }

                } else {
                    if (groupMembers.size() > 49) {
                        tempGroupList = copyFirstMembers(49);

                    }

                }
            }
            }
        } else {//群聊好友
            //设置群
            if (adapter.getIsRobot()) {
                // A robot peer gets no add tile, so 50 members are kept; otherwise 49 leave room
                // for the add tile.
                if (groupMembers.size() > 50) {
                    tempGroupList = copyFirstMembers(50);

                }
            } else {
                //大于49
                if (groupMembers.size() > 49) {
                    tempGroupList = copyFirstMembers(49);

                }
            }
        }
        // An empty tempGroupList means the list is within the cap, so groupMembers is left as it
        // is.
        if (tempGroupList.size() > 0) {
            groupMembers.clear();
            groupMembers.addAll(tempGroupList);

        }
    }

    /**
     * Returns the first index members in order. Callers only use it when groupMembers.size() is
     * greater than index, so get(i) stays in range.
     */
    private ArrayList<TiGroupMember> copyFirstMembers(int index) {
        ArrayList<TiGroupMember> tempList = new ArrayList<>();
        for (int i = 0; i < index; i++) {
            tempList.add(groupMembers.get(i));
        }
        return tempList;
    }


    /**
     * Entry point: packs the session id and the group flag into the SESSIONID and ISGROUP extras
     * that onCreate reads.
     */
    public static void startChatSettingActivity(Context context, long sessionId, boolean isGroup) {
        Intent i = new Intent(context, ChatSettingActivity.class);
        i.putExtra("SESSIONID", sessionId);
        i.putExtra("ISGROUP", isGroup);
        context.startActivity(i);

    }
}
