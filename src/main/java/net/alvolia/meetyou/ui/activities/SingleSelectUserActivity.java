/*
 * Lets the user pick one contact, group or group member as the target of an action chosen by the
 * TYPE extra: opening a chat with a shared social message, forwarding a chat message, sharing a
 * URL, choosing a contact card or picking a member to mention. readIntent reads the payload for
 * that mode, initFindView sets the title and may show a group entry row, loadUsers fills userInfos
 * and setupList binds the adapter, whose callback dispatches on type. Tapping the group row starts
 * a second instance with showGroup true and keeps the first in _instance, so that finishInstance
 * can close both after a pick. Forwarding and sharing send a request and open the chosen chat 300
 * ms later.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.model.TiGroupMember;
import com.brilerix.im.model.TiSocialMessage;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.network.GroupProcessor;
import net.alvolia.meetyou.ui.adapters.SingleSelectUserAdapter;
import net.alvolia.meetyou.ui.controls.TiToolbar;

public class SingleSelectUserActivity extends SwipeBackActivity{
    /**
     * These strings serve both as intent extra keys and as TYPE values, and type is compared
     * against them with equals, so their text must stay distinct.
     */
    public static String TYPE = "TYPE";
    public static String SHOWGROUP = "SHOWGROUP";
    public static String SOCIALMESSAGE = "SOCIALMESSAGE";
    public static String VCARD = "VCARD";
    public static String FORWARDMESSAGE = "FORWARDMESSAGE";//转发消息
    public static String GUILDRESOURCE = "GUILDRESOURCE";
    public static String GROUPID = "GROUPID";
    public static String ATUSER = "ATUSER";//@
    /**
     * A forwarded message reaches the next instance through this static field instead of the
     * intent; readIntent takes it and sets the field back to null.
     */
    public static TiMessage _Message;//转发
    /**
     * The first-level picker that opened the group list; finishInstance closes it once a target
     * has been chosen on the second level.
     */
    public static SingleSelectUserActivity _instance;

    private SingleSelectUserAdapter adapter;
    private ArrayList<TiUserInfo> userInfos;
    private TiSocialMessage socialMessage;
    private RelativeLayout groupLayout;
    private Handler handler;
    private TiToolbar toolbar;
    private boolean showGroup;
    private String type;
    private long groupId;
    private String url;

    private RecyclerView recyclerView;
    private TiMessage message;

    /**
     * Invoked by the adapter on a row tap; isGroup tells whether id is a group id or a user id,
     * while for VCARD and ATUSER the id is used as a position in userInfos.
     */
    public interface callback{
        public void click(boolean isGroup,long id);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list);

        // Created on the UI thread, so the delayed navigation posted by forwardUrl and
        // forwardMessage runs there.
        handler = new Handler();
        // Must run first: type is read by every later step, and initFindView, loadUsers and
        // setupList all branch on it.
        readIntent();

        initFindView();
        initListener();
        loadUsers();
        // Runs after loadUsers so the adapter receives the filled list; in ATUSER mode
        // loadGroupMembers calls it again once the remote member list arrives.
        setupList();
    }

    private void readIntent(){
        showGroup = getIntent().getBooleanExtra(SHOWGROUP,false);
        type = getIntent().getStringExtra(TYPE);

        // Each mode reads its own payload; VCARD reads nothing beyond TYPE and SHOWGROUP.
        if(type.equals(SingleSelectUserActivity.SOCIALMESSAGE)){
            socialMessage = TiObjectConverter.getObject(TiSocialMessage.class,getIntent().getByteArrayExtra(SOCIALMESSAGE));
        }else if(type.equals(SingleSelectUserActivity.FORWARDMESSAGE)){
            // When no message was handed over, only a toast is shown and message stays null.
            if(_Message != null){
                message = _Message;
                _Message = null;
            }else{
                HuiyouApplication.getInstance().shortToast("未知错误");
            }
        }else if(type.equals(SingleSelectUserActivity.ATUSER)){
            // A missing GROUPID yields -1, which loadUsers treats as no group.
            groupId = getIntent().getLongExtra(SingleSelectUserActivity.GROUPID,-1);
        }else if(type.equals(GUILDRESOURCE)){
	        // The key "shared" matches the one written by the String overload of
	        // goToSingleSelectUserActivity.
	        url = getIntent().getStringExtra("shared");
        }
    }

    private void initFindView() {
        this.groupLayout = (RelativeLayout) this.findViewById(R.id.act_singleselect_group_layout);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.group_list_activity_list);
        this.toolbar = (TiToolbar) this.findViewById(R.id.phonecontact_act_toolbar);

        // In the three sending modes the group entry row is made visible only on the first level,
        // where showGroup is false; the second level lists groups instead.
        if(type.equals(SingleSelectUserActivity.SOCIALMESSAGE) || type.equals(SingleSelectUserActivity.FORWARDMESSAGE) || type.equals(SingleSelectUserActivity.GUILDRESOURCE)){
            this.toolbar.setMidTitle("转发至");
            if(!showGroup){
                showGroupLayout();
            }
        }else if(type.equals(SingleSelectUserActivity.VCARD)){
            this.toolbar.setMidTitle("选择名片");
        }else if(type.equals(SingleSelectUserActivity.ATUSER)){
            this.toolbar.setMidTitle("选择群成员");
        }
    }

    private void initListener() {

    }

    private void showGroupLayout(){
        this.groupLayout.setVisibility(View.VISIBLE);
        this.groupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records this first-level instance before the group list starts, so the second
                // level can finish it later.
                _instance = SingleSelectUserActivity.this;
                if(type.equals(SingleSelectUserActivity.SOCIALMESSAGE)){
                    SingleSelectUserActivity.goToSingleSelectUserActivity(SingleSelectUserActivity.this,true,type,socialMessage);
                }else if(type.equals(SingleSelectUserActivity.FORWARDMESSAGE)){
                    // The FORWARDMESSAGE launcher carries no payload, so the message is handed
                    // over through the static field.
                    SingleSelectUserActivity._Message = message;
                    SingleSelectUserActivity.goToSingleSelectUserActivity(SingleSelectUserActivity.this, true, type);
                }else if(type.equals(GUILDRESOURCE)){
	                SingleSelectUserActivity.goToSingleSelectUserActivity(SingleSelectUserActivity.this, true, type,url);
                }
            }
        });
    }

    /**
     * Fills userInfos by mode: group members for ATUSER, every local group for the sending modes
     * when showGroup is set, and every cached user otherwise.
     */
    private void loadUsers(){
        this.userInfos = new ArrayList<>();
        if(type.equals(ATUSER)){
            // Both -1 (missing extra) and 0 are skipped, which leaves the list empty.
            if(groupId != -1 && groupId != 0){
                ArrayList<TiGroupMember> tempGroupMembers = TiGroupDb.getGroupMembers(this,groupId);
                for(TiGroupMember gm : tempGroupMembers){
                    TiUserInfo userInfo = TiUserInfoMap.get(gm.userId);
                    // Only entries flagged needLoad take nickname and picture from the member
                    // record; clearing the flag keeps a later pass from overwriting them.
                    if(userInfo.needLoad){
                        userInfo.setNickName(gm.getNickName());
                        userInfo.pictureUrl = gm.pictureUrl;
                        userInfo.needLoad = false;
                    }
                    this.userInfos.add(userInfo);
                }
                // Local members appear at once; the remote load later replaces them.
                this.loadGroupMembers();
            }
        }else {
            if (showGroup && (type.equals(SingleSelectUserActivity.SOCIALMESSAGE) || type.equals(SingleSelectUserActivity.FORWARDMESSAGE) || type.equals(GUILDRESOURCE))) {
                if(showGroup){
                    ArrayList<TiGroupInfo> groupInfoList = TiGroupDb.getGroupList(this);
                    for(int i = 0; i < groupInfoList.size(); i++){
                        final TiGroupInfo groupInfo = groupInfoList.get(i);
                        // Each group is wrapped as a TiUserInfo whose user id is the group id, so
                        // it can be listed like a user.
                        TiUserInfo u = new TiUserInfo(groupInfo.name);
                        u.setUserId(groupInfo.id);
                        u.pictureUrl = groupInfo.picUrl;
                        // The group id is captured per row, and every branch below sends with
                        // isGroup set to true.
                        u.clickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(type.equals(SingleSelectUserActivity.SOCIALMESSAGE)){
                                    openChat(true, groupInfo.id);
                                }else if(type.equals(SingleSelectUserActivity.FORWARDMESSAGE)){
                                    forwardMessage(true, groupInfo.id);
                                }else if(type.equals(GUILDRESOURCE)){
                                	forwardUrl(true,groupInfo.id);
                                }
                                finishInstance();
                            }
                        };
                        // The list starts empty and i counts up from 0, so add(i, u) appends the
                        // groups in database order.
                        this.userInfos.add(i,u);
                    }
                }
            }else{
                // Every other mode lists all users held in TiUserInfoMap.List.
                this.userInfos.addAll(TiUserInfoMap.List);
            }
        }
    }

    /**
     * Creates a new adapter over the same userInfos list on each call and attaches it, replacing
     * any earlier adapter.
     */
    private void setupList(){
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SingleSelectUserAdapter(this.userInfos,this.type);
        adapter.setCallback(new callback() {
            @Override
            public void click(boolean isGroup, long id) {
                if(type.equals(SingleSelectUserActivity.SOCIALMESSAGE)){
                    openChat(isGroup, id);
                }else if(type.equals(SingleSelectUserActivity.VCARD) || type.equals(SingleSelectUserActivity.ATUSER)){
                    // The id is cast to int and used as a position in userInfos, not looked up as
                    // a user id.
                    returnUserResult(userInfos.get((int)id));
                }else if(type.equals(SingleSelectUserActivity.FORWARDMESSAGE)){
                    forwardMessage(isGroup, id);
                }else if(type.equals(GUILDRESOURCE)){
	                forwardUrl(isGroup,id);
                }
                // On the second level this also closes the first-level picker.
                finishInstance();
            }
        });
        this.recyclerView.setAdapter(adapter);
    }

    /**
     * Only whether the server list is null is checked; members are then read again from TiGroupDb,
     * each user is loaded through TiUserInfoMap, and userInfos is replaced once every load has
     * answered.
     */
    private void loadGroupMembers(){
        final ArrayList<TiUserInfo> tempList = new ArrayList<>();
        GroupProcessor.getGroupMembers(groupId, new TiCallback() {
            @Override
            public void process(Object o) {
                handleMembers((ArrayList<Long>) o);
            }

            public void handleMembers(ArrayList<Long> list){
                if(list != null){
                    SingleSelectUserActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<TiGroupMember> members = TiGroupDb.getGroupMembers(SingleSelectUserActivity.this,SingleSelectUserActivity.this.groupId);
                            // Counts down once per answered load, null or not. With 3 members it
                            // goes 3, 2, 1, 0, and only the answer that reaches 0 rebuilds the
                            // list. With no members nothing is loaded and the list stays as it
                            // was.
                            final AtomicInteger count = new AtomicInteger(members.size());
                            for(TiGroupMember m : members){
                                TiUserInfoMap.load(m.userId, new TiCallback() {
                                    @Override
                                    public void process(Object o) {
                                        handleUser((TiUserInfo) o);
                                    }
                                    public void handleUser(TiUserInfo tiUserInfo){
                                        // A null user is dropped but still counted, so the
                                        // countdown can still reach 0.
                                        if(tiUserInfo != null)
                                            tempList.add(tiUserInfo);
                                        if(count.decrementAndGet() == 0){
                                            // Runs the list swap and adapter rebuild on the UI
                                            // thread, whatever thread delivered the last answer.
                                            SingleSelectUserActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    userInfos.clear();
                                                    userInfos.addAll(tempList);
                                                    setupList();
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

    /**
     * Passes the serialized social message and puts the session id under GROUPID or USERID
     * depending on isGroup, then closes this picker.
     */
    private void openChat(boolean isGroup,long sessionId) {
        Intent i = new Intent(SingleSelectUserActivity.this, ChatActivity.class);
        i.putExtra("socialmessage",TiObjectConverter.getBytes(this.socialMessage));
        if(isGroup){
            i.putExtra("GROUPID",sessionId);
        }else{
            i.putExtra("USERID",sessionId);
        }
        startActivity(i);
        finish();
    }

	// 转发地址
	private void forwardUrl(boolean isGroup, long sessionId) {
		// isGroup picks the group or direct message method; To names the target, Key gets a fresh
		// random value, and the body is the shared URL.
		TiRequest req = new TiRequest(isGroup ? TiRequestMethod.GroupMessage : TiRequestMethod.Message);
		req.addHeader(TiHeaderType.To, sessionId);
		req.addHeader(TiHeaderType.Key, TiHelperDigest.getRandomKey());
		req.setBody(url);
		TiBroadcast trans = TiBroadcast.create(req);
		// Response and timeout are both ignored; the chat opens after the delay whether or not
		// sending succeeded.
		trans.setEvent(new TiBroadcastEvent() {
			@Override
			public void responseReceived(TiBroadcast trans, TiResponse rsp) {
			}

			@Override
			public void timeOut(TiBroadcast trans) {
			}
		});
		trans.sendRequest();
		// Sending is not awaited: after 300 ms the group or direct chat opens and this activity
		// finishes.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(isGroup){
					ChatActivity.startGroupChat(SingleSelectUserActivity.this, sessionId);
				}else{
					ChatActivity.startChat(SingleSelectUserActivity.this, sessionId);
				}
				SingleSelectUserActivity.this.finish();
			}
		}, 300);
	}

    /**
     * Hands the chosen user back to the caller; setResult does not start ChatActivity, so only the
     * extras reach the caller.
     */
    private void returnUserResult(TiUserInfo u) {
        Intent i = new Intent(SingleSelectUserActivity.this, ChatActivity.class);
        i.putExtra("USERINFO", TiObjectConverter.getBytes(u));
        if(type.equals(ATUSER)){
            // For ATUSER the start and count extras of the launching intent are passed back
            // unchanged, with 0 when absent.
            i.putExtra("start",this.getIntent().getIntExtra("start",0));
            i.putExtra("count",this.getIntent().getIntExtra("count",0));
        }
        setResult(RESULT_OK, i);
        finish();
    }

    private void forwardMessage(boolean isGroup,long sessionId){
        //构造消息，将消息体转发给选中的会话
        TiRequest req = new TiRequest(isGroup ? TiRequestMethod.GroupMessage : TiRequestMethod.Message);
        // Only Description and Type headers are copied from the original; To and Key are set fresh
        // below.
        for (TiHeader h : this.message.getHeaders()) {
            switch (h.getType()) {
                case TiHeaderType.Description:
                    req.addHeader(h);
                    break;
                case TiHeaderType.Type:
                    req.addHeader(h);
                    break;
            }
        }
        req.addHeader(TiHeaderType.To, sessionId);
        req.addHeader(TiHeaderType.Key, TiHelperDigest.getRandomKey());
        // The original body is reused unchanged, so any content kind carried by the Type header is
        // forwarded as is.
        req.setBody(this.message.getBody());
        TiBroadcast broadcast = TiBroadcast.create(req);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
            }

            @Override
            public void timeOut(TiBroadcast trans) {
            }
        });
        broadcast.sendRequest();
        // Same delayed navigation as in forwardUrl: the chat opens 300 ms after sending, then this
        // activity finishes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isGroup){
                    ChatActivity.startGroupChat(SingleSelectUserActivity.this, sessionId);
                }else{
                    ChatActivity.startChat(SingleSelectUserActivity.this, sessionId);
                }
                SingleSelectUserActivity.this.finish();
            }
        }, 300);
    }


    /**
     * Finishes the stored first-level instance only when it is another activity, then clears it;
     * called on the first level itself, it does nothing.
     */
    private void finishInstance(){
        if(_instance != null && _instance != this){
            _instance.finish();
            _instance = null;
        }
    }

    /**
     * The three launchers differ only in payload: none (a forward uses _Message), a serialized
     * social message, or a URL under "shared".
     */
    public static void goToSingleSelectUserActivity(Context context,boolean showGroup,String type){
        Intent i = new Intent(context,SingleSelectUserActivity.class);
        i.putExtra(SingleSelectUserActivity.SHOWGROUP,showGroup);
        i.putExtra(SingleSelectUserActivity.TYPE,type);
        context.startActivity(i);
    }

    public static void goToSingleSelectUserActivity(Context context,boolean showGroup,String type,TiSocialMessage message){
        Intent i = new Intent(context,SingleSelectUserActivity.class);
        i.putExtra(SingleSelectUserActivity.SHOWGROUP,showGroup);
        i.putExtra(SingleSelectUserActivity.TYPE,type);
        i.putExtra(SingleSelectUserActivity.SOCIALMESSAGE,TiObjectConverter.getBytes(message));
	    context.startActivity(i);
    }

    public static void goToSingleSelectUserActivity(Context context,boolean showGroup,String type,String url) {
        Intent i = new Intent(context, SingleSelectUserActivity.class);
        i.putExtra(SingleSelectUserActivity.SHOWGROUP, showGroup);
        i.putExtra(SingleSelectUserActivity.TYPE, type);
	    i.putExtra("shared", url);
        context.startActivity(i);
    }
}
