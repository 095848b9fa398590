/*
 * Runs one chat screen, private or group, chosen by the GROUPID or USERID intent extra. It loads
 * the session's chat-list model, pages messages from the local databases into a
 * ChatMessageAdapter, and sends text, mentions, images, voice, video, contact cards, red-envelope
 * orders and social items as TiRequest objects through TiBroadcast. Five broadcast listeners,
 * registered in onCreate and removed in onDestroy, feed new messages, send-state updates, recalls,
 * deletions and group renames back into the adapter. Group history is kept contiguous by comparing
 * message indexes and asking the server for missing pages, with lastMessageId, lastServerDBId and
 * loadedServerDBId as shared cursors. Voice is recorded by a press-and-hold touch listener driving
 * AmrEncoder, and the proximity sensor switches AmrDecoder playback.
 */
package com.brilerix.im.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symera.tiemu.utils.AmrDecoder;
import com.symera.tiemu.utils.AmrEncoder;
import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.db.TiChatMessageDb;
import com.brilerix.im.db.TiChatMessageDraftDb;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.db.TiGroupMessageDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiChatMessage;
import com.brilerix.im.model.TiChatMessageType;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.model.TiSocialMessage;
import com.brilerix.im.network.TiHttpDownloader;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.im.ui.adapter.ChatMessageAdapter;
import com.brilerix.im.ui.holder.MessageHolder;
import com.brilerix.im.ui.input.TiInput_Bar;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiBonusOrder;
import net.alvolia.meetyou.models.TiFileDescription;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.ui.activities.ChatSettingActivity;
import net.alvolia.meetyou.ui.activities.ImagePagerActivity;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.SendRedEnvelopeActivity;
import net.alvolia.meetyou.ui.activities.SingleSelectUserActivity;
import net.alvolia.meetyou.ui.activities.SwipeBackActivity;
import net.alvolia.meetyou.ui.controls.TiChatToolbar;
import net.alvolia.meetyou.ui.dialogs.CheckNetDialog;
import net.alvolia.meetyou.utils.AndroidBug5497Workaround;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiBitmapConverter;
import net.alvolia.meetyou.utils.TiEmojiHelper;
import net.alvolia.meetyou.video.camera.TiVideoRecorderActivity;
import net.alvolia.meetyou.video.camera.VCamera;
import net.alvolia.meetyou.video.camera.model.MediaRecorderConfig;

/**
 * Also serves as the TiBroadcastEvent for plain sends, where responseReceived and timeOut hand the
 * outcome to the TiCallback stored as each broadcast's state object, and as the proximity listener
 * while resumed.
 */
public class ChatActivity extends SwipeBackActivity implements SensorEventListener, TiBroadcastEvent {

    /**
     * Shared by every instance. onNewIntent sets it, and the next onResume clears it, finishes
     * this screen and restarts it with the new intent.
     */
    public static boolean newIntent;
    /**
     * File name, under the user's local image folder, that the request-code 200 result reads and
     * sends.
     */
    public static String IMAGE_CAPTURE = "image_capture.jpg";

    private TiInput_Bar inputBar;
    private TiChatToolbar toolbar;
    private Handler handler;
    private RelativeLayout voiceMask;
    private ImageView voiceImage;
    private TextView voiceText;
    private RecyclerView messageList;
    private LinearLayoutManager layoutManager;
    private LinearLayout unreadLayout;
    private TextView unreadText;
    private ChatMessageAdapter messageAdapter;
    private TiChatListModel chatListModel;
    /**
     * True only until the first onResume, which scrolls to the last row once and then checks
     * whether to show the unread banner.
     */
    private boolean needScrollToBottom;
    /**
     * Set while jumping to the first unread row. While it holds, loadMessages scrolls again after
     * each page and reaching the top does not load older rows; the next idle scroll clears it.
     */
    private boolean locateUnread;
    /**
     * Counts the server page requests scrollToUnread makes for one banner tap; reset on each tap
     * and capped at 10.
     */
    private int retryLocateCount;
    /**
     * Group id from the GROUPID extra; 0 means a private chat, and only values above 0 turn on
     * mention selection and group lookups.
     */
    private long groupId;
    private Sensor proximitySensor;
    private SensorManager sensorManager;
    private Vibrator vibrator;
    private CheckNetDialog netDialog;
    private String chatName;
    private static ChatActivity instance;

    /**
     * Set in onCreate and cleared in onDestroy only if it still points to that object, so callers
     * may get null when no chat screen exists.
     */
    public static ChatActivity getInstance(){

        return instance;
    }

    /**
     * Standard Android vibration pattern, played once because vibrate gets -1 as the repeat index:
     * wait 200 ms, vibrate 250 ms, pause 200 ms, vibrate 250 ms.
     */
    private final static long[] vibratePattern = new long[]{200L, 250L, 200L, 250L};// 震动效果
    /**
     * Five loudness levels for the recording overlay; onEncoded picks an index from 0 to 4.
     */
    private int[] voiceIcons = new int[]{R.drawable.pic_voice_0, R.drawable.pic_voice_1, R.drawable.pic_voice_2, R.drawable.pic_voice_3,R.drawable.pic_voice_4};
    /**
     * Voice touch states: idle before any press, recording after a press, done once
     * sendVoiceMessage has run.
     */
    private static int stateIdle = 0;
    private static int stateDone = 1;
    private static int stateRecording = 2;
    private int voiceState;
    private AudioManager audioManager;

    /**
     * Turns each NEW_MESSAGE broadcast into a TiChatMessage and shows it only when both its
     * session id and its group or private kind match this screen; other messages are built and
     * dropped.
     */
    private TiBroadcastListener messageReceiver= new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {

            TiChatMessage cm = new TiChatMessage();
            cm.message = msg;
            // The Key header is optional; without it messageId keeps the value a new TiChatMessage
            // starts with.
            TiHeader keyHeader=msg.getHeader(TiHeaderType.Key);
            if(keyHeader!=null) {
                cm.messageId = TiHelperHex.getHexString(keyHeader.getValue());
            }
            // Header 6 must be present, as getInt is called on it directly; its value becomes
            // sendMark.
            cm.sendMark = msg.getHeader((byte) 6).getInt();
            // Incoming messages name the peer in From; without From the To header is used, so one
            // session id covers both directions.
            if (msg.getHeader(TiHeaderType.From) != null) {
                cm.sessionId = msg.getHeader(TiHeaderType.From).getLong();
            } else {
                cm.sessionId = msg.getHeader(TiHeaderType.To).getLong();
            }
            boolean isGroup = false;
            // Message ids 8 and 9 are the ones handled as group messages; for them the Index
            // header is read without a null check, so it must be present.
            if (msg.getId() == 9 || msg.getId() == 8) {
                isGroup = true;
                // Header 3 names the sender in a group; when it is absent the message is taken as
                // the logged-in user's own.
                TiHeader callIdHeader = msg.getHeader((byte) 3);
                if (callIdHeader != null) {
                    cm.sourceId = callIdHeader.getLong();
                } else {
                    cm.sourceId = LoginInfo.getInstance().userId;
                }
                cm.id = msg.getHeader(TiHeaderType.Index).getLong();
                // Without header 12 the server id is set to one past the newest in the adapter, so
                // newest 500 gives 501.
                if (msg.getHeader((byte) 12) != null) {
                    cm.serverDBId = msg.getHeader((byte) 12).getLong();
                } else {
                    cm.serverDBId = messageAdapter.getNewestServerDBId()+1;
                }
            }
            if (!isGroup && cm.sendMark == TiChatMessage.RECEVIED) {
                // Incoming private messages get a trailing "0" on their key. This keeps them apart
                // from an outgoing message with the same key. ackReceiver matches on the same
                // suffix (incomingKey) when sendMark is 0.
                cm.messageId += "0";
            }
            // Missing Time or Type headers default to 0.
            cm.dateTime = (msg.getHeader(TiHeaderType.Time) == null) ? 0 : msg.getHeader(TiHeaderType.Time).getLong();
            cm.type = (msg.getHeader(TiHeaderType.Type) == null) ? 0 : msg.getHeader(TiHeaderType.Type).getInt();
            // Both the id and isGroup() must agree, so a group and a private chat that share a
            // numeric id are kept apart.
            if (cm.sessionId == chatListModel.sessionId.longValue() && chatListModel.isGroup() == isGroup) {
                // A jump in index means rows are missing. With newest id 40 and an incoming 45,
                // the list is cleared, only the new message is kept, and requestHistoryFrom
                // fetches the history behind it; an id of exactly 41 is simply appended.
                if (cm.id>messageAdapter.getNewestId()+1) {
                    messageAdapter.clear();
                    messageAdapter.appendData(cm);
                    requestHistoryFrom(cm.id, cm.serverDBId);
                } else {
                    messageAdapter.appendData(cm);
                    // While the unread banner is shown, new arrivals add to the unread count that
                    // scrollToUnread uses.
                    if (unreadLayout.getVisibility() == View.VISIBLE) {
                        chatListModel.unread++;
                    }
                    // Vibrates only for received messages and only when login mark 4 is not set;
                    // group messages also skip it when the group rejects push. The group info is
                    // read from the database on each message.
                    if (cm.sendMark == TiChatMessage.RECEVIED && !LoginInfo.getInstance().checkMark(4L)) {
                        if (isGroup) {
                            TiGroupInfo info = TiGroupDb.getGroupInfo(ChatActivity.this, groupId);
                            if (!info.isRejectPUSH()) {
                                vibrator.vibrate(vibratePattern, -1);
                            }
                        } else {
                            vibrator.vibrate(vibratePattern, -1);
                        }
                    }
                }
                // Every matching message, sent or received, moves the list to its last row.
                scrollToBottom();
            }
        }
    };

    /**
     * Handles MESSAGE_STATE_UPDATE in two forms: a Notify request marks a matching row as
     * recalled, and any other request updates a sent row's state, time, index and server id.
     */
    private TiBroadcastListener ackReceiver = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {

            if (msg == null) {
                return;
            }
            // Header 1 holds the session id and a Type above 0 marks a group; both headers are
            // read without null checks, so both must be present.
            long sessionId = msg.getHeader((byte) 1).getLong();
            boolean isGroup = msg.getHeader(TiHeaderType.Type).getInt() > 0;
            if (chatListModel.sessionId.longValue() == sessionId && ((TiRequest) msg).getMethod() == TiRequestMethod.Notify) {
                String key = msg.getHeader((byte) 2).getHexString();
                // Received rows store their key with a trailing "0" (see messageReceiver), so both
                // spellings are prepared and each row's sendMark picks which one to compare.
                String incomingKey = msg.getHeader((byte) 2).getHexString() + "0";
                long date = msg.getHeader(TiHeaderType.Time).getLong();
                for (int i = 0; i < messageAdapter.getItemCount(); i++) {
                    TiChatMessage m = messageAdapter.getItem(i);
                    // A row matches only if its time, key and sendMark all agree, with sendMark
                    // compared to the notify's event. The first match becomes a RECALL row that
                    // carries the notify message for display.
                    if (m.dateTime == date && (m.sendMark == TiChatMessage.RECEVIED ? m.messageId.equals(incomingKey) : m.messageId.equals(key)) && m.sendMark == msg.getEvent()) {
                        m.type = TiChatMessageType.RECALL;
                        m.message = msg;
                        messageAdapter.notifyItemChanged(i);
                        break;
                    }
                }
            } else if (chatListModel.sessionId.longValue() == sessionId && chatListModel.isGroup() == isGroup) {
                // Here the key is compared as is, without the "0" suffix.
                String key = msg.getHeader((byte) 2).getHexString();
                int sendMark = msg.getHeader((byte) 6).getInt();
                // Index of the changed row, or -1 when no row has this key, in which case nothing
                // is redrawn.
                int update = -1;
                for (int i = 0; i < messageAdapter.getItemCount(); i++) {
                    TiChatMessage m = messageAdapter.getItem(i);
                    if (m.messageId.equals(key)) {
                        m.sendMark = sendMark;
                        TiHeader timeHeader = msg.getHeader(TiHeaderType.Time);
                        if (timeHeader != null) {
                            m.dateTime = timeHeader.getLong();
                        }
                        // Only GroupNotify replaces the stored message; other updates keep the
                        // original content.
                        if (((TiRequest) msg).getMethod() == TiRequestMethod.GroupNotify) {
                            m.message = msg;
                        }
                        TiHeader indexHeader = msg.getHeader(TiHeaderType.Index);
                        if (indexHeader != null) {
                            m.id = indexHeader.getLong();
                        }
                        if (msg.getHeader((byte) 12) != null) {
                            m.serverDBId = msg.getHeader((byte) 12).getLong();
                        }
                        update = i;
                        break;
                    }
                }
                if (update >= 0) {
                    // A group row can receive a new index and server id, so the whole list is
                    // sorted and redrawn; a private row is redrawn in place.
                    if (chatListModel.isGroup()) {
                        messageAdapter.sort();
                        messageAdapter.notifyDataSetChanged();
                    } else {
                        messageAdapter.notifyItemChanged(update);
                    }
                }
                // A failed send opens a fresh CheckNetDialog unless the current dialog reports
                // itself hidden or is already on screen.
                if (sendMark == TiChatMessage.SENDFAILED && !netDialog.isHideDialog() && !netDialog.isShowing()) {
                    netDialog = new CheckNetDialog(ChatActivity.this);
                    netDialog.show();
                }
            }
        }
    };

    /**
     * Fires on every layout pass of the input bar. The check is posted so messageList's height is
     * read after the pass, and the list scrolls only when that height changed, for example when
     * the resized window makes room for the keyboard.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // listHeight starts at 0, so the first measured height also scrolls to the
                    // bottom.
                    if (listHeight != messageList.getHeight()) {
                        listHeight = messageList.getHeight();
                        scrollToBottom();
                    }
                }
            });
        }
    };

    /**
     * Removes a private row named by a DELETE_CHAT_MESSAGE broadcast; the second argument tells
     * the adapter whether header 6 of the broadcast is 0.
     */
    private TiBroadcastListener recallPrivateReceiver = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {

            // Broadcasts for other sessions, and any broadcast while this screen is a group chat,
            // are ignored.
            if (chatListModel.sessionId.longValue() != msg.getHeader(TiHeaderType.To).getLong() || chatListModel.isGroup()) {
                return;
            }
            String msgId = msg.getHeader(TiHeaderType.Key).getString();
            messageAdapter.remove(msgId, msg.getHeader((byte) 6).getInt() == 0);
        }
    };
    /**
     * Group counterpart of recallPrivateReceiver, which removes by key alone and ignores
     * broadcasts while this is a private chat.
     */
    private TiBroadcastListener recallGroupReceiver = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {

            if (chatListModel.sessionId.longValue() != msg.getHeader(TiHeaderType.To).getLong() || !chatListModel.isGroup()) {
                return;
            }
            String msgId = msg.getHeader(TiHeaderType.Key).getString();
            messageAdapter.remove(msgId);
        }
    };
    /**
     * Refreshes the toolbar title when a GROUP_INFO_UPDATE names this group in its From header.
     */
    private TiBroadcastListener groupNameListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {

            // Defaults to -1 when From is missing; groupId is 0 for private chats, so those never
            // match the default.
            long id = -1;
            if (msg.getHeader(TiHeaderType.From) != null) {
                id = msg.getHeader(TiHeaderType.From).getLong();
            }
            if (groupId == id) {
                final TiGroupInfo info = TiGroupDb.getGroupInfo(ChatActivity.this, groupId);
                if (info != null && info.name != null) {
                    // The name is read from the database here and applied on the UI thread through
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toolbar.setLeftChatName(info.name);
                        }
                    });
                }
            }
        }
    };

    /**
     * Builds the screen from the GROUPID or USERID extra, wires the toolbar, input bar, list and
     * adapter listeners, registers the broadcast listeners and restores any draft; loading
     * messages is left to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null instead of savedInstanceState, so no saved state is handed to the
        // superclass.
        super.onCreate(null);

        // Created up front because ackReceiver queries this dialog's state before it ever shows
        // one.
        netDialog = new CheckNetDialog(ChatActivity.this);

        instance = this;

        needScrollToBottom = true;

        // Requested before setContentView, as window features must be.
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without a proximity sensor; the value is passed
        // as is to registerListener in onResume.
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        setContentView(R.layout.activity_chat);
        handler = new Handler();
        toolbar = (TiChatToolbar) findViewById(R.id.chat_act_toolbar);
        voiceMask = (RelativeLayout) findViewById(R.id.chat_voice_mask);
        voiceImage = (ImageView) findViewById(R.id.chat_voice_image);
        voiceText = (TextView) findViewById(R.id.chat_voice_text);

        toolbar.setLeftCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Return to the main activity and close this one.
                Intent intent = new Intent(ChatActivity.this, MainFrameActivity.class);
                startActivity(intent);
                finish();
            }
        });

        inputBar = (TiInput_Bar) findViewById(R.id.chatwindow_inputbar);
        inputBar.setShowSendButton(true);
        // The at-character callback opens SingleSelectUserActivity; start and count travel with
        // the request and come back in the request-code 400 result.
        inputBar.setOnAtChar(new TiInput_Bar.TiInput_OnTextAt() {
            @Override
            public void selectUser(int start, int count) {
                // Only group chats (groupId above 0) offer a user to mention; in a private chat
                // the callback does nothing.
                if (groupId > 0) {
                    Intent i = new Intent(ChatActivity.this, SingleSelectUserActivity.class);
                    i.putExtra(SingleSelectUserActivity.TYPE, SingleSelectUserActivity.ATUSER);
                    i.putExtra(SingleSelectUserActivity.GROUPID, groupId);
                    i.putExtra("start", start);
                    i.putExtra("count", count);
                    startActivityForResult(i, 400);
                }
            }
        });
        AndroidBug5497Workaround.assist(inputBar);
        Intent intent = getIntent();

        // A positive GROUPID selects a group session; otherwise USERID is the peer. The chat-list
        // model is looked up with that id and the matching group flag.
        groupId = intent.getLongExtra("GROUPID", 0);
        chatListModel = TiChatListDb.getChatListModel(ChatActivity.this, groupId > 0 ? groupId : intent.getLongExtra("USERID", 0), groupId > 0);

        // No stored model yet: a fresh one gets the session id, and for groups the own user id as
        // sourceId.
        if (chatListModel == null) {
            chatListModel = new TiChatListModel();
            chatListModel.sessionId = groupId > 0 ? groupId : intent.getLongExtra("USERID", 0);
            if (groupId > 0) {
                chatListModel.sourceId = LoginInfo.getInstance().userId;
            }
        }

        if (!chatListModel.isGroup()){

            // A known user sets the title, at once or after an async load; an unknown user leaves
            // chatName null.
            TiUserInfo userInfo = TiUserInfoMap.get(chatListModel.sessionId);
            if (userInfo != null) {
                // needLoad marks an incomplete cached entry. The nickname arrives in the callback
                // and is posted to the UI thread, while showChatPersonal below still gets the
                // incomplete entry.
                if (userInfo.needLoad) {
                    TiUserInfoMap.load(userInfo.userId, new TiCallback() {
                        @Override
                        public void process(Object o) {
                            onUserInfoLoaded((TiUserInfo) o);
                        }

                        public void onUserInfoLoaded(TiUserInfo userInfo) {
                            chatName = userInfo.getNickName();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    toolbar.setLeftChatName(chatName);
                                }
                            });
                        }
                    });
                } else {
                    chatName = userInfo.getNickName();
                }

                toolbar.showChatPersonal(userInfo);
            }

        }
        else {

            TiGroupInfo info = null;
            if (groupId > 0) {
                info = TiGroupDb.getGroupInfo(ChatActivity.this, groupId);
            }
            // A group without stored info cannot be shown, so the screen goes back to the main
            // activity and returns early, skipping the rest of setup.
            if (info == null) {
                Intent i = new Intent(ChatActivity.this, MainFrameActivity.class);
                startActivity(i);
                finish();
                return;
            }
            chatName = info.name;
            // Ids below 9000000000000 never show group icons; ids at or above it show them only
            // when the group's datetime is 0.
            if (groupId < 9000000000000L) {
                toolbar.showGroupIcons(false);
            } else {
                toolbar.showGroupIcons(info.datetime == 0);
            }
        }

        toolbar.setLeftChatName(chatName);

        toolbar.setChatSettingListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatSettingActivity.startChatSettingActivity(v.getContext(),chatListModel.sessionId,chatListModel.isGroup());
            }
        });

        messageList = (RecyclerView) findViewById(R.id.chat_list);
        layoutManager = new LinearLayoutManager(ChatActivity.this);
        // Rows fill from the top; scrolling to the newest row is done explicitly through
        // scrollToBottom.
        layoutManager.setStackFromEnd(false);
        messageList.setLayoutManager(layoutManager);
        messageAdapter = new ChatMessageAdapter();
        messageList.setAdapter(messageAdapter);
        // Long press opens an action menu whose items depend on who sent the row and on its type;
        // menuShift maps the picked index back to an action.
        messageAdapter.setLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final MessageHolder holder = (MessageHolder) v.getTag();
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                // Only rows with sendMark SENDOK count as own; any other sendMark, SENDFAILED
                // included, gets the menu without recall.
                final boolean mySelf = holder.getMessage().sendMark == TiChatMessage.SENDOK;
                int type = holder.getMessage().type;
                // A GUILDNOTICE without a Description header gets the text-message menu.
                if (type == TiChatMessageType.GUILDNOTICE && holder.getMessage().message.getHeader(TiHeaderType.Description) == null) {
                    type = TiChatMessageType.MESSAGE;
                }
                String[] items = null;
                // caseId shifts item positions so one set of comparisons serves every menu: the
                // action at logical slot n (copy 0, forward 1, recall 2, delete 3) runs when which
                // equals n minus caseId.
                int caseId = 1;
                // Own rows: text uses shift 0 (copy, forward, recall, delete at 0 to 3); a red
                // envelope uses shift 3, so its lone delete at 0 is slot 3; voice uses shift 2, so
                // recall is 0 and delete 1; other types keep shift 1, so forward is 0, recall 1
                // and delete 2.
                if (mySelf) {
                    if (type == TiChatMessageType.MESSAGE) {
                        // Text
                        items = new String[]{"复制", "转发", "撤回", "删除"};
                        caseId = 0;
                    } else if (type == TiChatMessageType.BONUSPACKET) {
                        // Pay
                        caseId = 3;
                        items = new String[]{"删除"};
                    } else if (type == TiChatMessageType.VOICE) {
                        // Voice
                        items = new String[]{"撤回", "删除"};
                        caseId = 2;
                    } else {
                        // Image, Video, Contact
                        items = new String[]{"转发", "撤回", "删除"};
                    }
                } else {
                    // Other senders: text with shift 0 puts delete at 2; envelope, link and voice
                    // rows have shift 2 with delete alone at 0; other types keep shift 1, with
                    // forward at 0 and delete at 1.
                    if (type == TiChatMessageType.MESSAGE) {
                        // Text
                        caseId = 0;
                        items = new String[]{"复制", "转发", "删除"};
                    } else if (type == TiChatMessageType.BONUSPACKET || type == TiChatMessageType.URLMESSAGE) {
                        items = new String[]{"删除"};
                        caseId = 2;
                    } else if (type == TiChatMessageType.VOICE) {
                        // Voice
                        items = new String[]{"删除"};
                        caseId = 2;
                    } else {
                        // Image, Video, Contact
                        items = new String[]{"转发", "删除"};
                    }
                }

                final int menuShift = caseId;
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mySelf) {
                            // Copy puts the body string on the clipboard, or an empty string when
                            // any link of that chain is null.
                            if (which == 0 - menuShift) {
                                String str = "";
                                if (holder.getMessage() != null && holder.getMessage().message != null
                                        && holder.getMessage().message.getBody() != null
                                        && holder.getMessage().message.getBody().getString() != null) {
                                    str = holder.getMessage().message.getBody().getString();
                                }

                                Consts.ClipBoardHelper(ChatActivity.this, str);
                            } else if (which == 1 - menuShift) {
                                // Forwarding hands the raw message over through a static field of
                                // SingleSelectUserActivity before opening it.
                                SingleSelectUserActivity._Message = holder.getMessage().message;
                                SingleSelectUserActivity.goToSingleSelectUserActivity(ChatActivity.this, false,SingleSelectUserActivity.FORWARDMESSAGE);


                            } else if (which == 2 - menuShift) {
                                // Recall is a Service request carrying Type 0 for private or 1 for
                                // group, the row's time, and the whole original message serialized
                                // into header 10.
                                TiRequest req = new TiRequest(TiRequestMethod.Service);
                                req.setEvent(TiBroadcast.SERVICE_RECALL_CHAT_MESSAGES);
                                req.addHeader(TiHeaderType.Type, !chatListModel.isGroup() ? 0 : 1);
                                req.addHeader(TiHeaderType.Time, holder.getMessage().dateTime);
                                req.addHeader((byte) 10, holder.getMessage().message.toBytes());
                                TiBroadcast b = TiBroadcast.create(req);
                                b.setEvent(new TiBroadcastEvent() {
                                    @Override
                                    public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                // Runs on the UI thread through handler: OK shows a
                                                // success toast, otherwise the server's body text or
                                                // a generic failure toast.
                                                if (rsp.getResponseCode() == TiResponseCode.OK) {
                                                    HuiyouApplication.getInstance().shortToast("撤回成功");
                                                }else {
                                                    if (rsp.getBody() != null){

                                                        HuiyouApplication.getInstance().shortToast(rsp.getBody().getString());

                                                    }else {
                                                        HuiyouApplication.getInstance().shortToast("撤回失败");
                                                    }
                                                }


                                            }
                                        });
                                    }

                                    @Override
                                    public void timeOut(TiBroadcast trans) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                HuiyouApplication.getInstance().shortToast("撤回失败");

                                            }
                                        });
                                    }
                                });
                                b.sendRequest();
                            } else if (which == 3 - menuShift) {
                                // Delete goes out as a remote broadcast keyed by the row's
                                // messageId; group deletes name the session's sourceId in header
                                // 3, private ones send the row's sendMark in header 6.
                                if (chatListModel.isGroup()) {
                                    TiMessage msg = new TiMessage(TiRequestMethod.GroupMessage);
                                    msg.addHeader(TiHeaderType.To, chatListModel.sessionId.longValue());
                                    msg.addHeader((byte) 3, chatListModel.sourceId);
                                    msg.addHeader(TiHeaderType.Key, holder.getMessage().messageId);
                                    TiBroadcast.sendRemoteBroadcast(TiBroadcastType.DELETE_GROUP_MESSAGE, msg);
                                } else {
                                    TiMessage msg = new TiMessage(TiRequestMethod.Message);
                                    msg.addHeader(TiHeaderType.To, chatListModel.sessionId.longValue());
                                    msg.addHeader((byte) 6, holder.getMessage().sendMark);
                                    msg.addHeader(TiHeaderType.Key, holder.getMessage().messageId);
                                    TiBroadcast.sendRemoteBroadcast(TiBroadcastType.DELETE_CHAT_MESSAGE, msg);
                                }
                            }
                        } else {
                            // The same shift applies to other people's messages, whose menu has no
                            // recall action, so delete is matched at 2 - menuShift. For a text message
                            // (caseId 0), delete is at 2. For a voice message (caseId 2), the only
                            // item, delete at 0, equals 2-2.
                            if (which == 0 - menuShift) {
                                String str = "";
                                if (holder.getMessage() != null && holder.getMessage().message != null
                                        && holder.getMessage().message.getBody() != null
                                        && holder.getMessage().message.getBody().getString() != null) {
                                    str = holder.getMessage().message.getBody().getString();
                                }

                                Consts.ClipBoardHelper(ChatActivity.this, str);
                            } else if (which == 1 - menuShift) {
                                SingleSelectUserActivity._Message = holder.getMessage().message;
                                SingleSelectUserActivity.goToSingleSelectUserActivity(ChatActivity.this, false,SingleSelectUserActivity.FORWARDMESSAGE);



                            } else if (which == 2 - menuShift) {
                                if (chatListModel.isGroup()) {
                                    TiMessage msg = new TiMessage(TiRequestMethod.GroupMessage);
                                    msg.addHeader(TiHeaderType.To, chatListModel.sessionId.longValue());
                                    msg.addHeader((byte) 3, chatListModel.sourceId);
                                    msg.addHeader(TiHeaderType.Key, holder.getMessage().messageId);
                                    TiBroadcast.sendRemoteBroadcast(TiBroadcastType.DELETE_GROUP_MESSAGE, msg);
                                } else {
                                    TiMessage msg = new TiMessage(TiRequestMethod.Message);
                                    msg.addHeader(TiHeaderType.To, chatListModel.sessionId.longValue());
                                    msg.addHeader((byte) 6, holder.getMessage().sendMark);
                                    msg.addHeader(TiHeaderType.Key, holder.getMessage().messageId);
                                    TiBroadcast.sendRemoteBroadcast(TiBroadcastType.DELETE_CHAT_MESSAGE, msg);
                                }
                            }
                        }
                    }
                });
                builder.show();
                return true;
            }
        });
        // Long press on a tagged view in a group inserts a mention of that user at the cursor; the
        // tag must hold a positive Long user id.
        messageAdapter.setATUserLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (v.getTag() != null && groupId > 0 && v.getTag() instanceof Long) {
                    long userId = (Long) v.getTag();
                    if (userId > 0) {
                        final TiUserInfo u = TiUserInfoMap.get(userId);
                        // An incomplete cached user is loaded first and the insertion is posted to
                        // the UI thread; count 0 inserts without replacing any text.
                        if (u.needLoad) {
                            TiUserInfoMap.load(userId, new TiCallback() {
                                @Override
                                public void process(Object o) {
                                    onUserInfoLoaded((TiUserInfo) o);
                                }
                                public void onUserInfoLoaded(final TiUserInfo tiUserInfo) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            inputBar.setText(tiUserInfo, inputBar.getEditorSelection(), 0);
                                        }
                                    });
                                }
                            });
                        } else {
                            inputBar.setText(u, inputBar.getEditorSelection(), 0);
                        }
                    }
                }
                return true;
            }
        });


        // Groups send the collected mention ids as At headers while private chats send plain text;
        // in both cases the editor is cleared only after an OK response.
        inputBar.setSendEvent(new TiInput_Bar.OnSendEvent() {
            @Override
            public void send(Editable messageText) {

                if (chatListModel.isGroup()) {
                    TiInput_Bar.TiImageSpan[] spans = messageText.getSpans(0, messageText.length(), TiInput_Bar.TiImageSpan.class);
                    LinkedList<Long> userIdList = new LinkedList<Long>();
                    if(spans != null && spans.length > 0) {
                        for (TiInput_Bar.TiImageSpan span : spans) {
                            boolean exist = false;
                            // Repeated mentions of one user are sent once, and the list keeps
                            // first-seen order.
                            for (Long id : userIdList) {
                                if (id == span.userId) {
                                    exist = true;
                                }
                            }
                            if (!exist) {
                                userIdList.add(span.userId);
                            }
                        }
                    }
                    String message = messageText.toString();
                    sendTextWithAt(message, userIdList, new TiCallback<Boolean>() {
                        @Override
                        public void process(Boolean aBoolean) {
                            if (aBoolean) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        inputBar.setEditorText("");
                                    }
                                });
                            }
                        }
                    });
                } else {
                    sendTextMessage(messageText.toString(), new TiCallback<Boolean>() {
                        @Override
                        public void process(Boolean aBoolean) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    if (aBoolean) {
                                        inputBar.setEditorText("");
                                    }

                                }
                            });
                        }
                    });
                }
            }
        });
        inputBar.setEditorOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A synthetic ACTION_CANCEL at 0,0 ends any touch the list is tracking before the
                // input opens.
                messageList.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
                inputBar.showInput();
                scrollToBottom();
            }
        });
        inputBar.setVoiceEvent(voiceTouchListener);
        inputBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus){
                    scrollToBottom();
                }
            }
        });
        // Touching the list closes every input panel; returning false lets the list still scroll.
        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    inputBar.hideAllInput();
                }
                return false;
            }
        });
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // On coming to rest at the top (first fully visible row 0, or no row fully
                // visible), older messages are loaded, except while jumping to unread rows.
                if (newState== RecyclerView.SCROLL_STATE_IDLE){
                    if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0 ||  layoutManager.findFirstCompletelyVisibleItemPosition() == -1) {
                        if (!locateUnread) {
                            loadMessages(false);
                        }
                    }
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // The unread jump ends with the first idle state, and video rows are told
                        // to update playback.
                        if (locateUnread) {
                            locateUnread = false;
                        }
                        TiBroadcast.sendLocalBroadcast(TiBroadcastType.CHAT_MESSAGE_VIDEO_PLAY, null);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // unreadText's tag holds the unread count captured in onCreate. The banner hides
                // once the first fully visible row reaches the first unread one: with 50 rows and
                // 8 unread, it hides at index 42 or less.
                if (unreadLayout.getVisibility() == View.VISIBLE&&layoutManager.findFirstCompletelyVisibleItemPosition()<=(messageAdapter.getItemCount()-Integer.valueOf(unreadText.getTag().toString()))) {
                    unreadLayout.setVisibility(View.GONE);
                }
            }
        });
        // Registered on the input bar's tree; onDestroy removes it.
        inputBar.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        unreadLayout = (LinearLayout) findViewById(R.id.chat_unread_layout);
        unreadText = (TextView) findViewById(R.id.chat_unread_position);
        // Stored as text because onScrolled parses it back with Integer.valueOf; a null unread
        // count becomes "0".
        unreadText.setTag(chatListModel.unread != null ? "" + chatListModel.unread : "0");
        // Registered once here and removed in onDestroy, so they can fire before the first
        // onResume has loaded any rows.
        TiBroadcast.registerBroadcastListener(TiBroadcastType.MESSAGE_STATE_UPDATE, ackReceiver);
        TiBroadcast.registerBroadcastListener(TiBroadcastType.DELETE_CHAT_MESSAGE, recallPrivateReceiver);
        TiBroadcast.registerBroadcastListener(TiBroadcastType.DELETE_GROUP_MESSAGE, recallGroupReceiver);
        TiBroadcast.registerBroadcastListener(TiBroadcastType.NEW_MESSAGE, messageReceiver);
        TiBroadcast.registerBroadcastListener(TiBroadcastType.GROUP_INFO_UPDATE, groupNameListener);

        // A saved draft passes through TiEmojiHelper.findEmoji at size 24 and is set as its string
        // form.
        String str = TiChatMessageDraftDb.getDraft(chatListModel.sessionId, chatListModel.isGroup());
        if (str != null) {
            inputBar.setText(TiEmojiHelper.findEmoji(str, this, 24).toString());
        }
        // An intent carrying a social item sends it automatically, 300 ms later.
        if (getIntent().hasExtra("socialmessage")) {
            sendSocialMessage();
        }
    }


    /**
     * Opens the red-envelope screen with the serialized chat-list model; the order comes back
     * under request code 600 and goes to sendBonusPacket.
     */
    public void goSendRedEnvelopeActivity() {
        Intent i = new Intent(this, SendRedEnvelopeActivity.class);
        i.putExtra("MODEL", TiObjectConverter.getBytes(chatListModel));
        startActivityForResult(i, 600);
    }

    /**
     * Clears the adapter's rows; the next onResume reloads because the item count is then 0.
     */
    public void cleanMessageList() {
        messageAdapter.clear();
    }

    /**
     * Records the new intent; the switch happens in onResume, which restarts the screen so
     * onCreate runs again with the new extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ChatActivity.newIntent = true;
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On a pending new intent the screen finishes, hides its main view and starts a fresh copy
        // with that intent; the rest of onResume still runs on this finishing instance.
        if (newIntent) {
            finish();
            ChatActivity.newIntent = false;
            findViewById(R.id.main_view).setVisibility(View.INVISIBLE);
            startActivity(getIntent());
        }
        HuiyouApplication.getInstance().startService();

        // Proximity is watched only between onResume and onPause.
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        setADJUST_RESIZE();
        // On a first visit or after cleanMessageList, a locatePos extra jumps to that position
        // with unread reset to 0; otherwise the newest page is read.
        if (messageAdapter.getItemCount() == 0) {
            if (getIntent().hasExtra("locatePos")) {
                chatListModel.unread = 0;
                // Long.MAX_VALUE starts the search from the newest stored message.
                locateMessage(Long.MAX_VALUE);
            } else {
                loadMessages(false);
            }
        } else {
            TiBroadcast.sendLocalBroadcast(TiBroadcastType.CHAT_MESSAGE_VIDEO_PLAY, null);
        }

        // Tells the service which session is open: header 1 is the session id, and Type is 0 when
        // sourceId is 0, else 1. onPause sends the same broadcast type with no message.
        TiMessage msg = new TiMessage(TiRequestMethod.Message);
        if (chatListModel != null) {
            msg.addHeader((byte) 1, chatListModel.sessionId.longValue());
            msg.addHeader(TiHeaderType.Type, chatListModel.sourceId == 0 ? 0 : 1);
            TiBroadcast.sendRemoteBroadcast(TiBroadcastType.ENTER_CHAT_ACTIVITY, msg);
        }
        TiBroadcast.sendRemoteBroadcast(TiBroadcastType.CLEAN_NOTIFICATION, null);


        // Runs once per instance: jumps to the last row, then waits for layout before deciding on
        // the unread banner.
        if (needScrollToBottom) {
            messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
            needScrollToBottom = false;
            checkUnreadAfterLayout();
        }
    }

    /**
     * Reposts itself until the layout has placed rows, if there are any.
     * findFirstCompletelyVisibleItemPosition returns -1 before layout and whenever no row is fully
     * shown.
     */
    private void checkUnreadAfterLayout() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Stops without showing the banner when rows are on screen but none is fully
                // visible, or when the adapter is empty.
                if (layoutManager.findFirstCompletelyVisibleItemPosition() != -1) {
                    showUnreadHint();
                } else if (layoutManager.getChildCount() == 0 && messageAdapter.getItemCount() > 0) {
                    checkUnreadAfterLayout();
                }
            }
        });
    }

    /**
     * Clears the open-session marker, closes input panels, stops sensor updates and voice
     * playback, and resets CheckNetDialog.isHide before the superclass runs.
     */
    @Override
    protected void onPause() {
        TiBroadcast.sendRemoteBroadcast(TiBroadcastType.ENTER_CHAT_ACTIVITY, null);
        inputBar.hideAllInput();

        sensorManager.unregisterListener(this);
        AmrDecoder.stopPlay();
        CheckNetDialog.isHide = false;
        super.onPause();
    }

    /**
     * Removes the listeners added in onCreate, then saves the draft, the group read position and,
     * for a non-empty draft, a refreshed chat-list entry.
     */
    @Override
    protected void onDestroy() {

        // A restarted screen can be created before this one is destroyed; the check keeps the
        // newer instance reachable.
        if (instance == this) {
            instance = null;
        }
        // removeOnGlobalLayoutListener exists from API 16; older releases use the older method
        // name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            inputBar.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else {
            inputBar.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.MESSAGE_STATE_UPDATE, ackReceiver);
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.DELETE_CHAT_MESSAGE, recallPrivateReceiver);
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.DELETE_GROUP_MESSAGE, recallGroupReceiver);
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.NEW_MESSAGE, messageReceiver);
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.GROUP_INFO_UPDATE, groupNameListener);

        // The editor text is handed to updateDraft every time, empty or not.
        TiChatMessageDraftDb.updateDraft(this, chatListModel.sessionId, inputBar.getEditorText(), chatListModel.isGroup());

        // For groups, the Index header of the last row is stored as the read position; if that row
        // lacks the header, nothing is stored.
        if (messageAdapter != null && messageAdapter.getList() != null && messageAdapter.getList().size() > 0 && chatListModel.isGroup()) {
            TiHeader h = messageAdapter.getList().get(messageAdapter.getList().size() - 1).message.getHeader(TiHeaderType.Index);
            if (h != null) {
                messageAdapter.setMessagePos(h.getLong(), chatListModel.sessionId);
            }
        }

        if (!inputBar.getEditorText().equals("")) {

            // A non-empty draft refreshes this session's chat-list entry with the current time and
            // zero unread, through a Service request carrying the model in header 10.
            TiChatListModel model = new TiChatListModel();
            if (chatListModel.isGroup()) {
                model.sessionId = chatListModel.sessionId;
                model.sourceId = LoginInfo.getInstance().userId;
            } else {
                model.sessionId = chatListModel.sessionId;
                model.sourceId = 0;
            }

            model.dateTime = System.currentTimeMillis();
            model.unread = 0;


            TiRequest req = new TiRequest(TiRequestMethod.Service);
            req.setEvent(TiBroadcast.SERVICE_UPDATE_CHAT_LIST_MODEL);
            req.addHeader(model, (byte) 10);
            TiBroadcast broadcast = TiBroadcast.create(req);
            broadcast.sendRequest();

        }
        super.onDestroy();
    }

    /**
     * The random Key header identifies the message; the callback rides along as the broadcast's
     * state object and is called from responseReceived or timeOut.
     */
    private void sendTextMessage(String messageText, TiCallback<Boolean> callback) {

        TiRequest req = new TiRequest(TiRequestMethod.Message);
        req.addHeader(TiHeaderType.To, chatListModel.sessionId.longValue());
        req.addHeader(TiHeaderType.Key, TiHelperDigest.getRandomKey());
        req.setBody(messageText);
        TiBroadcast trans = TiBroadcast.create(req);
        trans.setStateObject(callback);
        trans.setEvent(this);
        trans.sendRequest();
    }

    /**
     * Group text: one At header per mentioned user id, added before the Key header; an empty list
     * adds none.
     */
    private void sendTextWithAt(String messageText, LinkedList<Long> atUserList, TiCallback<Boolean> callback) {
        TiRequest req = new TiRequest(TiRequestMethod.GroupMessage);
        req.addHeader(TiHeaderType.To, chatListModel.sessionId.longValue());
        if (atUserList != null && atUserList.size() > 0) {
            for (Long l : atUserList) {
                req.addHeader(TiHeaderType.At, l.longValue());
            }
        }
        req.addHeader(TiHeaderType.Key, TiHelperDigest.getRandomKey());
        req.setBody(messageText);
        TiBroadcast trans = TiBroadcast.create(req);
        trans.setStateObject(callback);
        trans.setEvent(this);
        trans.sendRequest();
    }

    /**
     * Index of the oldest contiguous group message read so far; 0 turns off the gap check in
     * loadMessages until a page has been read.
     */
    private long lastMessageId = 0;
    /**
     * Server id of that oldest message; Long.MAX_VALUE until one is read.
     */
    private long lastServerDBId = Long.MAX_VALUE;
    /**
     * Value of header 12 from the last older-page request that got an OK reply;
     * requestOlderMessages sends nothing while it equals lastServerDBId.
     */
    private long loadedServerDBId = 0;

    /**
     * Reads the next older page from the local store and appends it. forceLoad true means the page
     * follows a server reply, so the gap check and the top-up request are skipped and one reply
     * cannot start another request from here.
     */
    private void loadMessages(boolean forceLoad) {
        ArrayList<TiChatMessage> result = new ArrayList<TiChatMessage>();
        ArrayList<TiChatMessage> list;
        if (chatListModel.isGroup()) {
            // getLastId(true) marks the adapter's oldest row, so each call reads the page before
            // it.
            list = TiGroupMessageDb.readMessage(ChatActivity.this, chatListModel.sessionId, messageAdapter.getLastId(true));
            int displayCount = 0;
            for (int i = 0; i < list.size(); i++) {
                TiChatMessage message = list.get(i);
                // Gap check between consecutive reads: with lastMessageId 120, id 119 is
                // contiguous (120 is not below 120), but id 117 gives 118 < 120, so the server is
                // asked for the missing range and reading stops at that message.
                if (!forceLoad && lastMessageId > 0 && message.id + 1 < lastMessageId) {
                    requestOlderMessages();
                    forceLoad = true;
                    break;
                }
                // Rows with id 0 or below leave the cursors unchanged.
                if (message.id > 0) {
                    lastMessageId = message.id;
                    lastServerDBId = message.serverDBId;
                }
                // Each message goes to the front, so the batch is appended in reverse of the order
                // the store returned it.
                result.add(0, message);
                // Rows with a negative sendMark are added but not counted as visible.
                if (message.sendMark >= 0) {
                    displayCount++;
                }
            }
            messageAdapter.appendData(result);
            // Video rows are told to update only when the whole page was used without a gap.
            if (list.size() > 0 && list.size() == result.size()) {
                TiBroadcast.sendLocalBroadcast(TiBroadcastType.CHAT_MESSAGE_VIDEO_PLAY, null);
            }
            if (locateUnread) {
                scrollToUnread();
            }
            // Fewer than 10 visible rows from the store, say 4, asks the server for older ones.
            if (displayCount < 10 && !forceLoad) {
                requestOlderMessages();
            }
        } else {
            // Private chats have no gap check or server paging; whatever the store returns is
            // appended.
            result = TiChatMessageDb.readMessage(ChatActivity.this, chatListModel.sessionId, messageAdapter.getLastId(false));
            messageAdapter.appendData(result);
            if (locateUnread) {
                scrollToUnread();
            }
            TiBroadcast.sendLocalBroadcast(TiBroadcastType.CHAT_MESSAGE_VIDEO_PLAY, null);
        }
    }

    /**
     * Points the cursors at a message that arrived after a gap, so the server request starts
     * behind it.
     */
    private void requestHistoryFrom(long loadId, long loadServerDBId) {
        lastMessageId = loadId;
        lastServerDBId = loadServerDBId;
        requestOlderMessages();
    }

    /**
     * Asks the server for group history older than the cursors, with header 12 carrying
     * lastMessageId and Index carrying lastServerDBId. An OK reply records header 12 and reloads
     * from the store on the UI thread with forceLoad; errors and timeouts do nothing.
     */
    private void requestOlderMessages() {
        if (loadedServerDBId != lastServerDBId) {
            TiRequest req = new TiRequest(TiRequestMethod.GroupService);
            req.addHeader(TiHeaderType.To, chatListModel.sessionId.longValue());
            req.setEvent(64);
            req.addHeader((byte) 12, lastMessageId);
            req.addHeader(TiHeaderType.Index, lastServerDBId);
            TiBroadcast broadcast = TiBroadcast.create(req);
            broadcast.setEvent(new TiBroadcastEvent() {
                @Override
                public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                    if (rsp.getResponseCode() == TiResponseCode.OK) {
                        // The value is read back from the request itself, so it is the
                        // lastMessageId that was sent, even if the cursors moved since.
                        loadedServerDBId = trans.getRequest().getHeader((byte) 12).getLong();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadMessages(true);
                            }
                        });
                    }
                }

                @Override
                public void timeOut(TiBroadcast trans) {
                }
            });
            broadcast.sendRequest();
        }
    }

    /**
     * Jumps to the locatePos extra. For groups it walks back from id through the local store and
     * fetches server pages whenever the stored history has a gap or ends before the target; each
     * successful fetch calls this method again with the id handed to requestLocatePage.
     */
    private void locateMessage(long id) {
        if (chatListModel.isGroup()) {
            // lastIndex starts at 0, so the first message can never count as a gap.
            long lastPos = 0, lastIndex = 0;
            ArrayList<TiChatMessage> list = TiGroupMessageDb.readMessage(ChatActivity.this, chatListModel.sessionId, id);
            if (list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    TiChatMessage message = list.get(i);
                    // Same gap test as loadMessages: ids 50 then 47 give 48 < 50, so a page is
                    // requested from the last contiguous message.
                    if (message.id + 1 < lastIndex) {
                        requestLocatePage(lastPos, lastIndex);
                        return;
                    }
                    lastPos = message.serverDBId;
                    lastIndex = message.id;
                }
                // An oldest server id at or below locatePos means the target is stored locally.
                if (lastPos <= getIntent().getLongExtra("locatePos", 0)) {
                    loadMessagesAtPosition();
                    return;
                } else {
                    // Otherwise more is requested only while the oldest index is above the group's
                    // stored messagePos; at or below it, the local rows are shown as they are.
                    TiGroupInfo g = TiGroupDb.getGroupInfo(ChatActivity.this, chatListModel.sessionId);
                    if (!g.isNull && lastIndex > g.messagePos) {
                        requestLocatePage(lastPos, lastIndex);
                        return;
                    }
                }
                loadMessagesAtPosition();
            } else {
                // No local rows before id: fetch from the newest end when id is past messagePos,
                // else show what is stored.
                TiGroupInfo g = TiGroupDb.getGroupInfo(ChatActivity.this, chatListModel.sessionId);
                if (!g.isNull && id > g.messagePos) {
                    requestLocatePage(Long.MAX_VALUE, Long.MAX_VALUE);
                } else {
                    loadMessagesAtPosition();
                }
            }
        } else {
            loadMessagesAtPosition();
        }
    }

    /**
     * Same request as requestOlderMessages, but here Index carries id and header 12 carries index.
     * Success reruns locateMessage with id; errors and timeouts end the search.
     */
    private void requestLocatePage(long id, long index) {
        TiRequest req = new TiRequest(TiRequestMethod.GroupService);
        req.addHeader(TiHeaderType.To, chatListModel.sessionId.longValue());
        req.setEvent(64);
        req.addHeader(TiHeaderType.Index, id);
        req.addHeader((byte) 12, index);
        TiBroadcast broadcast = TiBroadcast.create(req);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
                if (rsp.getResponseCode() == TiResponseCode.OK) {
                    locateMessage(id);
                }
            }

            @Override
            public void timeOut(TiBroadcast trans) {
            }
        });
        broadcast.sendRequest();
    }

    /**
     * Reads rows from locatePos onward; the append is posted to the list, and the scroll to row 0
     * follows 500 ms later so it comes after the append.
     */
    private void loadMessagesAtPosition(){
        final ArrayList<TiChatMessage> result = new ArrayList<TiChatMessage>();
        if (chatListModel.isGroup()) {
            result.addAll(TiGroupMessageDb.readMessageFromPosition(ChatActivity.this, chatListModel.sessionId, Long.valueOf(getIntent().getLongExtra("locatePos", 0))));
        } else {
            result.addAll(TiChatMessageDb.readMessageFromPosition(ChatActivity.this, chatListModel.sessionId, Long.valueOf(getIntent().getLongExtra("locatePos", 0))));
        }

        messageList.post(new Runnable() {
            @Override
            public void run() {
                messageAdapter.appendData(result);
            }
        });
        messageList.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageList.scrollToPosition(0);
            }
        }, 500);
    }
    /**
     * An empty list is left alone instead of scrolling to -1.
     */
    private void scrollToBottom() {
        if (messageAdapter.getItemCount() > 0) {
            messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
        }
    }

    /**
     * Shared completion for sends that set this activity as event. The state object must be a
     * TiCallback<Boolean>, because a null one would throw here; the callback gets true only for an
     * OK response code.
     */
    @Override
    public void responseReceived(TiBroadcast trans, TiResponse rsp) {
        TiCallback<Boolean> callback = (TiCallback<Boolean>) trans.getStateObject();
        callback.process(rsp.getResponseCode() == TiResponseCode.OK);
    }

    /**
     * A timeout reports false to the same callback.
     */
    @Override
    public void timeOut(TiBroadcast trans) {
        TiCallback<Boolean> callback = (TiCallback<Boolean>) trans.getStateObject();
        callback.process(false);
    }

    /**
     * Last mode set through setADJUST_PAN or setADJUST_RESIZE and returned by getInputMode; 0
     * until one of them runs.
     */
    private int inputMode;
    /**
     * Last list height seen by layoutListener.
     */
    private int listHeight;

    public int getInputMode() {
        return inputMode;
    }

    /**
     * PAN shifts the window instead of resizing it; onResume always switches back to RESIZE.
     */
    public void setADJUST_PAN() {
        inputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        getWindow().setSoftInputMode(inputMode);
    }

    public void setADJUST_RESIZE() {
        inputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Back while an input popup is up only closes it; onKeyDown consumes the matching press so the
     * default back handling does not also start.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && inputBar.getSurfacePopup()) {
            inputBar.hideAllInput();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return (keyCode == KeyEvent.KEYCODE_BACK && inputBar.getSurfacePopup()) || super.onKeyDown(keyCode, event);
    }

    /**
     * After the default back handling finishes this screen, a GROUP_JUMP_MAIN local broadcast is
     * sent and the main activity is started.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        TiBroadcast.sendLocalBroadcast(TiBroadcastType.GROUP_JUMP_MAIN, null);
        startActivity(new Intent(ChatActivity.this, MainFrameActivity.class));
    }

    /**
     * The GROUPID extra makes onCreate open a group chat.
     */
    public static void startGroupChat(Context context, long groupId){

        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("GROUPID",groupId);
        context.startActivity(intent);
    }

    /**
     * The USERID extra makes onCreate open a private chat with that peer.
     */
    public static void startChat(Context context, long sessionId){

        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("USERID",sessionId);
        context.startActivity(intent);
    }
    /**
     * The locatePos extra makes onResume jump to that message position instead of loading the
     * newest page.
     */
    public static void startChatAndLocate(Context context,long sessionId,boolean isGroup, long pos){

        Intent intent = new Intent(context, ChatActivity.class);
        if (isGroup){

            intent.putExtra("GROUPID",sessionId);
        }else {
            intent.putExtra("USERID",sessionId);
        }
        intent.putExtra("locatePos", pos);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Code 100 returns image paths under select_result; each is sent as its own image
                // message.
                case 100:
                    if (data != null) {
                        ArrayList<String> imagePaths = data.getStringArrayListExtra("select_result");
                        for (String imgPath : imagePaths) {
                            File f = new File(imgPath);
                            sendImageFile(f);
                        }
                    }
                    break;
                case 200: {

                    // Code 200 waits on the UI thread, up to 50 × 100 ms = 5 s, for login to
                    // finish, then sends the fixed capture file whether login finished or not.
                    if (!HuiyouApplication.LOGON_STATUS){
                        for (int i=0;i<50 && !HuiyouApplication.LOGON_STATUS;i++){
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    File f = new File(Consts.getUserLocalImagePath() + "/" + IMAGE_CAPTURE);
                    sendImageFile(f);
                }
                break;
                // Code 300 sends a contact card: data must carry USERINFO, which is rebuilt as a
                // TiUserInfo and added as header 10.
                case 300: {
                    TiRequest req = new TiRequest(chatListModel.isGroup() ? TiRequestMethod.GroupMessage : TiRequestMethod.Message);
                    req.addHeader(TiHeaderType.To, chatListModel.sessionId.longValue());
                    req.addHeader(TiHeaderType.Type, TiChatMessageType.VCARD);
                    req.addHeader(TiHeaderType.Key, TiHelperDigest.getRandomKey());
                    req.addHeader(TiObjectConverter.getObject(TiUserInfo.class, data.getByteArrayExtra("USERINFO")), (byte) 10);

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
                    break;
                }
                // Code 400 is the mention picker opened by the at-character callback: the chosen
                // user replaces count characters at start, and the input opens 300 ms later.
                case 400: {
                    final TiUserInfo u = TiObjectConverter.getObject(TiUserInfo.class, data.getByteArrayExtra("USERINFO"));
                    int start = data.getIntExtra("start", 0);
                    int count = data.getIntExtra("count", 0);
                    inputBar.setText(u, start, count);
                    inputBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            inputBar.showInput();
                        }
                    }, 300);
                    break;
                }
                // Code 500 carries a video path and a message type that defaults to VIDEOCLIP; a
                // missing file shows a failure toast and sends nothing.
                case 500: {
                    // 接收相机回调的视频
                    if (data.hasExtra("video_uri")) {
                        String url = data.getStringExtra("video_uri");
                        int type = data.getIntExtra("type", TiChatMessageType.VIDEOCLIP);
                        File f = new File(url);
                        if (!f.exists()) {
                            HuiyouApplication.getInstance().shortToast("导入文件失败");
                            return;
                        }
                        sendVideoFile(f, type);
                    }
                    break;
                }
                // Code 600 carries the serialized order from the red-envelope screen.
                case 600: {
                    sendBonusPacket(TiObjectConverter.getObject(TiBonusOrder.class, data.getByteArrayExtra("BONUSORDER")));
                    break;
                }
            }
        }
    }

    // 发送视频
    private void sendVideoFile(File f, int type) {
        // The length goes into an int field, so files over Integer.MAX_VALUE bytes are refused
        // with a toast.
        if (f.length() > Integer.MAX_VALUE) {
            HuiyouApplication.getInstance().shortToast("文件太大了，无法发送此文件");
            return;
        }
        TiRequest req;
        if (!chatListModel.isGroup()) {
            req = new TiRequest(TiRequestMethod.Message);
        } else {
            req = new TiRequest(TiRequestMethod.GroupMessage);
        }
        req.addHeader(TiHeaderType.To, chatListModel.sessionId.longValue());
        req.addHeader(TiHeaderType.Key, TiHelperDigest.getRandomKey());
        req.addHeader(TiHeaderType.Type, type);
        TiFileDescription desc = new TiFileDescription();
        desc.fileUrl = null;
        // Unlike images, the absolute local path is sent as the file name, and no url is set.
        desc.fileName = f.getAbsolutePath();
        desc.fileLength = (int) f.length();
        req.addHeader(desc, TiHeaderType.Description);
        req.setBody("[小视频]");
        TiBroadcast trans = TiBroadcast.create(req);
        // An empty callback is still attached because responseReceived and timeOut call process on
        // the state object.
        trans.setStateObject(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean aBoolean) {

            }
        });
        trans.setEvent(this);
        trans.sendRequest();
    }

    /**
     * Sends a red-envelope message: the order is serialized into header 10, and its body text
     * follows a fixed prefix in the message body.
     */
    public void sendBonusPacket(TiBonusOrder bonusOrder) {
        TiRequest req;
        if (!chatListModel.isGroup()) {
            req = new TiRequest(TiRequestMethod.Message);
        } else {
            req = new TiRequest(TiRequestMethod.GroupMessage);
        }
        req.addHeader(TiHeaderType.To, chatListModel.sessionId.longValue());
        req.addHeader(TiHeaderType.Key, TiHelperDigest.getRandomKey());
        req.addHeader(TiHeaderType.Type, TiChatMessageType.BONUSPACKET);
        req.addHeader((byte) 10, TiObjectConverter.getBytes(bonusOrder));
        req.setBody("[社群家红包]" + bonusOrder.body);
        TiBroadcast trans = TiBroadcast.create(req);
        trans.setStateObject(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean aBoolean) {

            }
        });
        trans.setEvent(this);
        trans.sendRequest();
    }

    private void sendImageFile(File f) {
        // A missing source file sends nothing and shows nothing.
        if (f.exists()) {

            try {
                // The image is resized and saved again as a new JPEG named by a random hex key
                // in the user image folder. Only that file name is sent, so the receiver side
                // resolves it against the same folder.
                Bitmap bitmap = TiBitmapConverter.revisionImageSize(f.getAbsolutePath());
                String fileName = TiHelperHex.getHexString(TiHelperDigest.getRandomKey()) + ".jpg";

                File file1 = TiBitmapConverter.saveAsJpeg(bitmap, Consts.getUserLocalImagePath(), fileName);
                // The re-saved file's length is sent, not the original's; an IOException while
                // resizing or saving shows a failure toast.
                int fileLength = (int) file1.length();

                // A save that leaves no file sends nothing.
                if (file1.exists()) {
                    sendImageMessage(fileName, fileLength, new TiCallback<Boolean>() {
                        @Override
                        public void process(Boolean aBoolean) {


                        }
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
                HuiyouApplication.getInstance().shortToast("图片发送失败");
            }
        }
    }

    /**
     * Image message with only the file name and length in the Description header; fileUrl stays
     * null.
     */
    private void sendImageMessage(String fileName, int fileLength, TiCallback<Boolean> callback) {
        TiRequest req;
        if (!chatListModel.isGroup()) {
            req = new TiRequest(TiRequestMethod.Message);
        } else {
            req = new TiRequest(TiRequestMethod.GroupMessage);
        }
        req.addHeader(TiHeaderType.To, chatListModel.sessionId.longValue());
        req.addHeader(TiHeaderType.Key, TiHelperDigest.getRandomKey());
        req.addHeader(TiHeaderType.Type, TiChatMessageType.IMAGE);
        TiFileDescription desc = new TiFileDescription();
        desc.fileUrl = null;
        desc.fileName = fileName;
        desc.fileLength = fileLength;
        req.addHeader(desc, TiHeaderType.Description);
        req.setBody("[图片]");
        TiBroadcast trans = TiBroadcast.create(req);
        trans.setStateObject(callback);
        trans.setEvent(this);
        trans.sendRequest();
    }

    /**
     * Encoded audio pieces for one recording, in arrival order; onEnd writes and clears them, and
     * a new recording clears them again.
     */
    ArrayList<byte[]> voiceChunks = new ArrayList<byte[]>();
    /**
     * Whole seconds recorded, from the encoder's elapsed milliseconds, so 1900 ms counts as 1.
     */
    int voiceSeconds = 0;
    /**
     * Encoder callbacks for one recording: onEncoded updates the level icon, stores the chunk and
     * enforces the 120 s limit, and onEnd either cancels or writes the chunks to a file and sends
     * it.
     */
    private AmrEncoder.Callback encoderCallback = new AmrEncoder.Callback() {
        @Override
        public void onEncoded(byte[] buffer, long millsec, int dbs) {
            // Loudness to icon index: 57 gives 2, 25 gives 0 because integer division truncates
            // -5/10 to 0, and 90 gives 6, clamped to 4.
            int i = (dbs - 30) / 10;
            if (i < 0) {
                i = 0;
            } else if (i > 4) {
                i = 4;
            }
            final int finalI = i;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    voiceImage.setImageResource(voiceIcons[finalI]);
                }
            });
            voiceChunks.add(buffer);
            voiceSeconds = (int) (millsec / 1000);
            // At 120 s the encoder is stopped; the timeout text appears only while the recording
            // is not being cancelled.
            if (voiceSeconds >= 120) {
                AmrEncoder.getInstance().stop();
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (voiceText.isEnabled()) {
                            voiceText.setText("录音超时!");
                        }
                    }
                });
            } else if (voiceSeconds > 110) {
                // From 111 to 119 s the remaining time is shown, so 115 s shows 5.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (voiceText.isEnabled()) {
                            voiceText.setText("还可以说" + (120 - voiceSeconds) + "秒");
                        }
                    }
                });
            }
        }

        @Override
        public void onEnd() {

            // Send message.
            if (!voiceText.isEnabled()) {
                // A disabled voiceText means the finger slid up to cancel; sendVoiceMessage with
                // -1 only hides the overlay, and the chunks wait for startRecordRunnable to clear
                // them.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendVoiceMessage("", -1);
                    }
                });
            } else {
                // The chunks are written to a file named by a random hex key under the voice
                // folder, and only the key is sent as the file name. "rwd" makes each write reach
                // storage before returning. If writing fails, length is -1 and nothing is sent.
                final String key = TiHelperHex.getHexString(TiHelperDigest.getRandomKey());
                File f = new File(Consts.getUserLocalVoicePath() + key);
                int length = 0;
                try (RandomAccessFile file = new RandomAccessFile(f, "rwd")) {
                    for (byte[] bytes : voiceChunks) {
                        file.write(bytes);
                    }
                    length = (int) file.length();
                } catch (IOException e) {
                    e.printStackTrace();
                    length = -1;
                }
                // Chunks are dropped after the write, whether it worked or not.
                voiceChunks.clear();
                final int finalLength = length;
                runOnUiThread(new Runnable() {
                    @Override public void run() {

                        sendVoiceMessage(key, finalLength);
                    }
                });
            }
        }
    };

    /**
     * Runs on the UI thread 300 ms after a press, posted through the view. It blocks in 10 ms
     * steps until the encoder reports release, then resets the counters, shows the overlay in its
     * send state and starts a new recording.
     */
    private Runnable startRecordRunnable = new Runnable() {
        @Override
        public void run() {
            while (!AmrEncoder.getInstance().isRelease()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            voiceSeconds = 0;
            voiceChunks.clear();
            voiceMask.setVisibility(View.VISIBLE);
            voiceImage.setImageResource(R.drawable.pic_voice_1);
            voiceText.setText("手指上滑，取消发送");
            voiceText.setEnabled(true);
            AmrEncoder.getInstance().start(encoderCallback);
        }
    };

    /**
     * Ends a recording by marking the touch state done and hiding the overlay before deciding
     * whether to send, so cancelled, failed and too-short recordings all close it.
     */
    private void sendVoiceMessage(String filePathAndName, int length) {
        voiceState = stateDone;
        voiceMask.setVisibility(View.GONE);
        if (!voiceText.isEnabled() || length == -1) {
            return;
        }

        // Anything under one whole second, such as 0.8 s giving voiceSeconds 0, is refused with a
        // toast.
        if (voiceSeconds < 1) {
            HuiyouApplication.getInstance().shortToast("录音时间太短");
            return;
        }

        TiRequest req;
        if (!chatListModel.isGroup()) {
            req = new TiRequest(TiRequestMethod.Message);
        } else {
            req = new TiRequest(TiRequestMethod.GroupMessage);
        }
        req.addHeader(TiHeaderType.To, chatListModel.sessionId.longValue());
        req.addHeader(TiHeaderType.Type, TiChatMessageType.VOICE);
        req.addHeader(TiHeaderType.Key, TiHelperDigest.getRandomKey());
        TiFileDescription desc = new TiFileDescription();
        desc.fileLength = length;
        // The random key from onEnd is the file name, and the length is the written file's size.
        desc.fileName = filePathAndName;
        req.addHeader(desc, TiHeaderType.Description);
        req.setBody("[语音]");
        TiBroadcast broadcast = TiBroadcast.create(req);
        // Replies and timeouts are ignored here.
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, TiResponse rsp) {
            }

            @Override
            public void timeOut(TiBroadcast trans) {
            }
        });
        broadcast.sendRequest();
    }

    /**
     * Hold to record: a press schedules recording after 300 ms, so a tap released sooner removes
     * it before it starts; release stops the encoder, whose onEnd then sends or cancels.
     */
    View.OnTouchListener voiceTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                AmrDecoder.stopPlay();
                v.postDelayed(startRecordRunnable, 300);
                voiceState = stateRecording;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.removeCallbacks(startRecordRunnable);
                AmrEncoder.getInstance().stop();
            } else if (voiceState == stateRecording) {
                // While recording, dragging more than 100 dp above the button's top (y below -100
                // × density) disables voiceText, the cancel flag read by onEnd and
                // sendVoiceMessage; dragging back enables it.
                if (0.0F - event.getY() > 100 * Consts.getDensity(v.getContext())) {
                    if (voiceText.isEnabled()) {
                        voiceText.setEnabled(false);
                        voiceText.setText("松开手指，取消发送");
                    }
                } else {
                    if (!voiceText.isEnabled()) {
                        voiceText.setEnabled(true);
                        // Re-enabling restores the hint below 110 s, else the countdown, so 113 s
                        // shows 7.
                        if (voiceSeconds < 110) {
                            voiceText.setText("手指上滑，取消发送");
                        } else {
                            voiceText.setText("还可以说" + (120 - voiceSeconds) + "秒");
                        }
                    }
                }
                // Move events are consumed while recording.
                return true;
            } else if (voiceState != stateDone) {
                // Any other event while idle schedules recording as a press would; after a
                // finished recording such events fall through unhandled.
                AmrDecoder.stopPlay();
                v.postDelayed(startRecordRunnable, 300);
                voiceState = stateRecording;
                return true;
            }
            return false;
        }
    };

    /**
     * A reading below the sensor's maximum range counts as near and calls replay(false); a reading
     * at the maximum calls replay(true).
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float f_proximiny = event.values[0];
        if (f_proximiny < proximitySensor.getMaximumRange()) {
            AmrDecoder.replay(false);
        } else {
            AmrDecoder.replay(true);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Runs 300 ms after onCreate; the social item is rebuilt from the intent's bytes and sent in
     * header 10 without reply handling.
     */
    private void sendSocialMessage(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TiSocialMessage socialMessage = TiObjectConverter.getObject(TiSocialMessage.class, getIntent().getByteArrayExtra("socialmessage"));
                TiRequest req = new TiRequest(chatListModel.isGroup() ? TiRequestMethod.GroupMessage : TiRequestMethod.Message);
                req.addHeader(TiHeaderType.To, chatListModel.sessionId.longValue());
                req.addHeader(TiHeaderType.Type, TiChatMessageType.SOCIALMESSAGE);
                req.addHeader(TiHeaderType.Key, TiHelperDigest.getRandomKey());
                req.addHeader(socialMessage, (byte) 10);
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
            }
        }, 300);
    }

    /**
     * Shows the banner only when unread rows exist and the first of them lies above the first
     * fully visible row: with 30 rows and 5 unread, the first unread is index 25, so the first
     * fully visible row must be past 25.
     */
    private void showUnreadHint() {
        if (chatListModel.unread != null && chatListModel.unread > 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > (messageAdapter.getItemCount() - chatListModel.unread)) {
            unreadLayout.setVisibility(View.VISIBLE);
            unreadText.setText(chatListModel.unread + "条新消息");
            unreadLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap starts the jump to the first unread row, fetching older pages as
                    // needed.
                    locateUnread = true;
                    retryLocateCount = 0;
                    unreadLayout.setVisibility(View.GONE);
                    scrollToUnread();
                }
            });
        }
    }

    /**
     * Scrolls to the first unread row or, when it is not loaded yet, requests older history; each
     * OK reply reloads through loadMessages, which calls back here while locateUnread holds.
     */
    private void scrollToUnread() {
        // With 40 rows and 12 unread, the first unread is at 28; with 50 unread the result is -22,
        // meaning 22 rows are still missing.
        final int position = messageAdapter.getItemCount() - chatListModel.unread;
        if (position < 0) {
            // Up to 10 requests per tap; after that the list goes to the top and the jump ends.
            if (retryLocateCount < 10) {
                retryLocateCount++;
                requestOlderMessages();
            } else {
                locateUnread = false;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageList.stopScroll();
                        messageList.scrollToPosition(0);
                    }
                }, 500);
            }
        } else {
            // Lands one row above the first unread after 500 ms, so 28 scrolls to 27 and 0 stays
            // 0; stopScroll halts any fling first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int pos = 0;
                    if (position != 0) {
                        pos = position - 1;
                    }
                    messageList.stopScroll();
                    messageList.scrollToPosition(pos);
                }
            }, 500);

        }
    }

    /**
     * Continues voice playback after the row at position. It finds the next received voice row; if
     * that row's local file is missing, an on-screen row plays through its holder, and otherwise
     * the file is downloaded and played, calling this method again from that row when playback
     * reports false.
     */
    public void checkAutoPlayVoice(int position) {
        // The last row, or anything past it, has no next row to play.
        if (position<0 || position >= (messageAdapter.getList().size() - 1)){
            return;
        }

        ArrayList<TiChatMessage> tempList = messageAdapter.getList();
        // The scan always ends at the first received voice row it finds, played or not.
        for (int i=position+1;i<= tempList.size()-1;i++){

            TiChatMessage message = tempList.get(i);
            if (message.sendMark == TiChatMessage.RECEVIED&&message.type == TiChatMessageType.VOICE){
                if (message.message.getHeader(TiHeaderType.Description) != null ){
                    try {
                        final TiFileDescription desc = TiFileDescription.getObj(message.message.getHeader(TiHeaderType.Description).getValue());

                        // Local copies are named by the voice folder, the session id and the file
                        // url joined without separators.
                        File file = new File(Consts.getUserLocalVoicePath()+message.sessionId+desc.fileUrl);
                        if (!file.exists()){

                            // Adapter positions become child indexes relative to the first visible
                            // row: first visible 10 and target 13 give child 3. A target above the
                            // first visible row ends the scan.
                            final int firstItemPosition = layoutManager.findFirstVisibleItemPosition();
                            if (i-firstItemPosition<0){
                                break;
                            }

                            final int finalI = i;
                            // An on-screen row plays through its MessageHolder, posted to the UI
                            // thread.
                            if (messageList.getChildAt(i-firstItemPosition) != null && messageList.getChildViewHolder(messageList.getChildAt(i-firstItemPosition))!=null && messageList.getChildViewHolder(messageList.getChildAt(i-firstItemPosition)) instanceof  MessageHolder) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        ((MessageHolder) messageList.getChildViewHolder(messageList.getChildAt(finalI - firstItemPosition))).autoPlayVoice();

                                    }
                                });
                            }else {

                                // The download starts only when isInVoiceFolder places the target
                                // inside the voice folder; otherwise a missing-file toast is
                                // shown.
                                if (desc.fileUrl != null && isInVoiceFolder(Consts.getUserLocalVoicePath() + chatListModel.sessionId, desc.fileUrl)) {
                                    TiHttpDownloader.download(Consts.PREFIX_VOICE_URL + desc.fileUrl, desc.fileLength, Consts.getUserLocalVoicePath() + chatListModel.sessionId + desc.fileUrl,
                                            new TiCallback() {
                                                @Override
                                                public void process(Object o) {

                                                    onVoiceDownloadProgress((Integer) o);

                                                }
                                                public void onVoiceDownloadProgress(Integer progress) {
                                                    // Progress 100 plays the file 200 ms later if it
                                                    // exists; -1 asks the user to retry.
                                                    if (progress == 100) {
                                                        final File f = new File(Consts.getUserLocalVoicePath()+ chatListModel.sessionId + desc.fileUrl);
                                                        if (f.exists()) {

                                                            handler.postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                    AmrDecoder.play(Consts.getUserLocalVoicePath()+ chatListModel.sessionId + desc.fileUrl, new TiCallback<Boolean>() {
                                                                        @Override
                                                                        public void process(final Boolean aBoolean) {

                                                                            handler.post(new Runnable() {
                                                                                @Override
                                                                                public void run() {

                                                                                    // A false result continues the chain from this row.
                                                                                    if (!aBoolean) {
                                                                                        checkAutoPlayVoice(finalI);
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    });
                                                                }
                                                            }, 200);
                                                        }
                                                    } else if (progress == -1) {
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                HuiyouApplication.getInstance().shortToast("请重试");
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                }
                                else {
                                    HuiyouApplication.getInstance().shortToast("语音文件不存在");
                                }
                            }

                            break;
                        }
                    }catch ( Exception e){

                        // Any exception, for example from reading the Description, ends the scan
                        // silently.
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Resolves both paths and accepts fileUrl only if the joined path lands strictly inside the
     * parent folder of sessionPrefix. Prefix /v/12 with url a.amr gives /v/12a.amr under /v and
     * passes; url /../../x resolves to /x and fails. Resolution errors return false.
     */
    private static boolean isInVoiceFolder(String sessionPrefix, String fileUrl) {
        try {
            File base = new File(sessionPrefix).getCanonicalFile().getParentFile();
            File target = new File(sessionPrefix + fileUrl).getCanonicalFile();
            return base != null && target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 图片列表展示
     * @param url
     */
    public void showPicList(String url){

        // Builds the pager list from every non-deleted image row in list order, using the url when
        // set and the local file name otherwise; position is the index of the last entry equal to
        // url, or 0 if none matches.
        ArrayList<String> picList = new ArrayList<String>();
        int position=0;

        ArrayList<TiChatMessage> tiChatMessages = messageAdapter.getList();
        for (TiChatMessage message : tiChatMessages) {
            if (message.type == TiChatMessageType.IMAGE && message.sendMark != TiChatMessage.DELETED) {
                TiHeader desc = message.message.getHeader(TiHeaderType.Description);
                if (desc != null) {
                    TiFileDescription d = TiFileDescription.getObj(desc.getValue());
                    if (d != null) {
                        if (d.fileUrl != null&&!d.fileUrl.equals("")) {
                            picList.add(d.fileUrl);
                            if (d.fileUrl.equals(url)){

                                position = picList.size()-1;
                            }
                        } else {
                            if (d.fileName != null&&!d.fileName.equals("")) {
                                picList.add(d.fileName);
                                if (d.fileName.equals(url)){

                                    position = picList.size()-1;
                                }
                            }
                        }
                    }
                }
            }
        }

        Intent i = new Intent(this, ImagePagerActivity.class);
        i.putExtra("_url_list", picList);
        i.putExtra("position", position);
        startActivity(i);
    }

    /**
     * 开始录制视频
     */
    public void videoRecord() {
        // Camera setup has to run before the recorder screen opens.
        initVideoCamera();
        // Videos are 480×360 at 8 to 20 fps, H.264-compressed, with recording time between 1500
        // (written as 1.5 × 1000) and 6000 in the same unit.
        MediaRecorderConfig config = new MediaRecorderConfig.Buidler()
                .doH264Compress(true)
                .smallVideoWidth(480)
                .smallVideoHeight(360)
                .recordTimeMax(6000)
                .maxFrameRate(20)
                .minFrameRate(8)
                .captureThumbnailsTime(1)
                .recordTimeMin((int) (1.5 * 1000))
                .build();
        TiVideoRecorderActivity.goSmallVideoRecorder(this, getClass().getName(), config);
    }

    private void initVideoCamera() {
        // Recordings are cached under the user's videorecord chat folder.
        VCamera.setVideoCachePath(Consts.getUserChatPath("videorecord"));

        // 开启log输出
        VCamera.setDebugMode(true);
        // 初始化拍摄SDK
        VCamera.initialize(HuiyouApplication.getInstance());
    }
}
