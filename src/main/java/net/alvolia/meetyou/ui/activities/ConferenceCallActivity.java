/*
 * Shows a running callback conference: a call timer, the logged-in user's name and avatar, and a
 * grid of participants held in static lists that the entry methods fill before this screen starts.
 * goToConferenceCallActivity replaces those lists, stores the conference key and zeroes the timer.
 * goToAgainConferenceCallActivity appends new members and finishes its caller with RESULT_OK,
 * which onActivityResult turns into a rebuilt grid. Join and leave broadcasts for the stored key
 * are forwarded to the adapter, and a handler message ticks the timer once a second. onCreate must
 * run initFindView, then loadData, then initListener, because initListener needs the adapter that
 * loadData builds.
 */
package net.alvolia.meetyou.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.network.TiMessengerEvent;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.util.TiContactsAccess;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiHeaderType;

import java.util.ArrayList;
import java.util.HashMap;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.adapters.ConferenceCallAdapter;
import net.alvolia.meetyou.ui.controls.MyGridView;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;
import net.alvolia.meetyou.utils.Consts;

/**
 *回拨电话会议
 */
public class ConferenceCallActivity extends AppCompatActivity implements View.OnClickListener {

    public static ArrayList<TiUserInfo> _selectConferenceCallList = new ArrayList<>();//回拨中保存的所有成员
    public static ArrayList<String> numList = new ArrayList<>();//回拨号码列表
    public static String keyConferenceCall;//回拨会议的key
    /**
     * Static, so a recreated screen keeps counting from the stored value; only
     * goToConferenceCallActivity sets it back to zero.
     */
    public static long timeusedinsec;//回拨时间

    private TextView hourText;
    private TextView minuteText;
    private TextView secondText;
    /**
     * Message 1 redraws the timer and reposts itself 1000 ms later, so a single
     * sendEmptyMessage(1) starts a once-a-second loop that runs until removeCallbacksAndMessages
     * in onDestroy; any other message value is ignored.
     */
    private Handler handler =
            new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what){
                        case 1:
                            updateView();
                            handler.sendEmptyMessageDelayed(1,1000);
                            break;
                        default:
                            break;
                    }
                }
            };


    /**
     * Both maps are keyed by mobile number as a string and are handed to the adapter; this class
     * only creates them, reads userInfoMap and removes entries from leftUserInfoMap.
     */
    private HashMap<String, TiUserInfo> userInfoMap;
    private HashMap<String, TiUserInfo> leftUserInfoMap;

    private TextView participatorText;
    private StringBuilder participatorBuilder;
    private MyGridView participatorGrid;
    private TextView presenterText;
    private ScrollView scrollView;
    private Button exitButton;
    private ImageView avatarView;

    private ConferenceCallAdapter conferenceCallAdapter;

    private boolean ready;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_call);
        ready = true;

        initFindView();
        loadData();
        initListener();

        // Registered after loadData so conferenceCallAdapter already exists when a broadcast
        // arrives; onDestroy unregisters this same listener instance.
        TiBroadcast.registerBroadcastListener(TiBroadcastType.CONFERENCE_UPDATE, joinLeaveListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the scroll view 300 ms after each resume and jumps it to the top; if the screen is
        // destroyed first, onDestroy drops this pending runnable along with the timer messages.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.setVisibility(View.VISIBLE);
                scrollView.scrollTo(0,0);
            }
        },300);

    }

    /**
     * 初始化adapter
     */
    private void initAdapter() {
        // Reorders the members to follow numList: each user is indexed by mobileNo as a string,
        // then looked up once per number. For example, members with 111 and 222 and numList [222,
        // 111] give [user222, user111], and a member whose number is not in numList drops out.
        HashMap<String,TiUserInfo> temp = new HashMap<>();
        ArrayList<TiUserInfo> userList = new ArrayList<>();
        for (TiUserInfo u : _selectConferenceCallList){
            temp.put(""+u.mobileNo,u);
        }

        for (String str : numList){
            userList.add(temp.get(str));
        }

        // Refilled in place, so the static field keeps pointing to the same list object that the
        // adapter below is given.
        _selectConferenceCallList.clear();
        _selectConferenceCallList.addAll(userList);

        conferenceCallAdapter =
                new ConferenceCallAdapter(this,_selectConferenceCallList);
        userInfoMap = new HashMap<>();
        leftUserInfoMap = new HashMap<>();
        conferenceCallAdapter.setUserInfoMap(userInfoMap,leftUserInfoMap);
        participatorGrid.setAdapter(conferenceCallAdapter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // The static lists are nulled only when the screen closes: one recreated (after a rotation,
        // say) rebuilds itself from them, and its picker appends to them. goToConferenceCallActivity
        // and goToAgainConferenceCallActivity re-create them when they are null.
        if (isFinishing()) {
            _selectConferenceCallList = null;
            numList = null;
        }
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.CONFERENCE_UPDATE, joinLeaveListener);
    }


    private void initFindView() {
        participatorGrid = (MyGridView) findViewById(R.id.gv_conference_call);
        participatorText = (TextView) findViewById(R.id.tv_conference_call_participator);
        presenterText = (TextView) findViewById(R.id.tv_conference_call_presenter_content);
        hourText = (TextView) findViewById(R.id.tv_conference_call_ing_hour);
        minuteText = (TextView) findViewById(R.id.tv_conference_call_ing_minite);
        secondText = (TextView) findViewById(R.id.tv_conference_call_ing_second);
        exitButton = (Button) findViewById(R.id.btn_conference_call_exit);
        avatarView = (ImageView) findViewById(R.id.iv_conference_call);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
    }

    private void initListener() {
        exitButton.setOnClickListener(this);
        // Uses conferenceCallAdapter, which loadData creates, so this has to run after loadData.
        conferenceCallAdapter.setMoreListener(addParticipantListener);
    }

    private void loadData() {
        initAdapter();
        scrollView.fullScroll(ScrollView.FOCUS_UP);
        participatorBuilder = new StringBuilder();
        participatorBuilder.append("参与者: ( ");
        // The count is the reordered list's size, so three numbers give "参与者: ( 3人 )".
        participatorBuilder.append(_selectConferenceCallList.size());
        participatorBuilder.append("人 )");
        participatorText.setText(participatorBuilder.toString());

        TiUserInfo userInfo = LoginInfo.getInstance().userInfo;
        presenterText.setText(userInfo.getNickName());
        // The default avatar is set first and stays unless an avatar URL exists and the image
        // loader replaces it.
        avatarView.setImageResource(R.drawable.img_my_nor);
        String url = userInfo.getAvatar(true);
        if(url != null){
            ImageLoader.getInstance().displayImage(url,avatarView, Consts.USEROPTION);
        }
        // Starts the tick loop; the first tick runs at once and increments before drawing, so the
        // display starts one second above the stored count.
        handler.sendEmptyMessage(1);
    }

    private void updateView() {
        timeusedinsec++;
        long usetime_sec = timeusedinsec;

        // Worked example: 3725 seconds gives hour 1, minute 2 and second 5, shown as 01, 02 and
        // 05; hours are not wrapped, so 100 hours or more shows three digits.
        int hour = (int) (usetime_sec / (3600));
        int minute = (int) (usetime_sec % 3600 / 60);
        int second = (int) ((usetime_sec % 3600) % 60);


        if(hour < 10){
            hourText.setText("0"+hour);
        }else{
            hourText.setText(""+hour);
        }

        if (minute < 10){
            minuteText.setText("0"+minute);
        }else{
            minuteText.setText(""+minute);
        }

        if (second < 10){
            secondText.setText("0"+second);
        }else {
            secondText.setText(""+second);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true swallows Back, so the screen closes only through the dialog's confirm
        // button; all other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            final TiDialogGlobal dialog = new TiDialogGlobal(this, TiDialogGlobal.ONLYTITLE);
            dialog.setTiDialogTitle("要退出会议管理吗?");
            dialog.setLeftTextAndClickListener("取消",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dialogClose();
                        }
                    });
            dialog.setRightTextAndClickListener("确定",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dialogClose();
                            // Finishing here makes isFinishing() true in onDestroy, which nulls
                            // the static lists.
                            finish();
                        }
                    });
            dialog.dialogShow();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_conference_call_exit:
                final TiDialogGlobal dialog =
                        new TiDialogGlobal(ConferenceCallActivity.this, TiDialogGlobal.ONLYTITLE);
                dialog.setTiDialogTitle("请确实是否退出?");
                dialog.setLeftTextAndClickListener("取消",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dialogClose();
                            }
                        });
                dialog.setRightTextAndClickListener("确定",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dialogClose();
                                // Same effect as the Back dialog: onDestroy sees the screen
                                // finishing and nulls the static lists.
                                ConferenceCallActivity.this.finish();
                            }
                        });
                dialog.dialogShow();
                break;
        }

    }

    //添加参会人
    private View.OnClickListener addParticipantListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes data to the picker through its static fields: every friend and
                    // contact is offered, and those whose mobileNo is already a key of userInfoMap
                    // also go into the disabled list.
                    final Context mContext = v.getContext();
                    SelectUserForResultActivity.static_canSelectUserList =
                            TiContactsAccess.getFriendAndContacts(mContext);
                    SelectUserForResultActivity.static_disSelectUserList = new ArrayList<>();
                    for (TiUserInfo u : SelectUserForResultActivity.static_canSelectUserList){
                        if (userInfoMap.containsKey(""+u.mobileNo)){
                            SelectUserForResultActivity.static_disSelectUserList.add(u);
                        }
                    }

                    Intent i =
                            SelectUserForResultActivity.goToSelectUserForResultActivity(
                            mContext,"添加参会人", 0L,
                            "TYPE_ADDPARTICIPANT_IVRCONVERSATION");

                    // Request code 100 is the value onActivityResult checks before rebuilding the
                    // grid.
                    startActivityForResult(i, 100);
                }
            };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 100){
            // Builds a fresh adapter over the static list, which now holds the appended members,
            // but passes in the existing maps so their entries carry over. The count here is
            // getCount() minus one, while loadData uses the list size.
            conferenceCallAdapter =
                    new ConferenceCallAdapter(ConferenceCallActivity.this,
                            _selectConferenceCallList);
            conferenceCallAdapter.setUserInfoMap(userInfoMap,leftUserInfoMap);
            conferenceCallAdapter.setMoreListener(addParticipantListener);
            participatorGrid.setAdapter(conferenceCallAdapter);
            participatorBuilder = new StringBuilder();
            participatorBuilder.append("参与者: ( ");
            participatorBuilder.append(conferenceCallAdapter.getCount()-1);
            participatorBuilder.append("人 )");
            participatorText.setText(participatorBuilder.toString());

            // Removes anyone picked again from leftUserInfoMap by mobile number, then drops the
            // picker's static result list so it is not reused.
            for (TiUserInfo u : SelectUserForResultActivity.static_selectedUserList){
                if (leftUserInfoMap.containsKey(""+u.mobileNo)){
                    leftUserInfoMap.remove(""+u.mobileNo);
                }
            }

            SelectUserForResultActivity.static_selectedUserList = null;
        }
    }

    // 146: member joined, 147: member left
    private TiBroadcastListener joinLeaveListener =
            new TiBroadcastListener() {
                @Override
                public void receive(TiMessage msg) {
                    // Only broadcasts whose Key header equals keyConferenceCall are handled. The
                    // number read from header 9 goes to the adapter's joined or left handler,
                    // chosen by event type, and any other event is ignored.
                    final String key = msg.getHeader(TiHeaderType.Key).getString();
                    if(key.equals(keyConferenceCall)){
                        final String mobile = msg.getHeader((byte) 9).getString();
                            if(msg.getEvent() == TiMessengerEvent.CALL_CONFERENCE_NEW_JOINED){
                                conferenceCallAdapter.conferenceCallJoined(mobile);
                            }else if (msg.getEvent() == TiMessengerEvent.CALL_CONFERENCE_LEAVED){
                                conferenceCallAdapter.conferenceCallLeaved(mobile);
                            }
                    }
                }
            };

    /**
     * 回拨过程中的活动跳转
     */
    public static void goToConferenceCallActivity(Context context,
                                                  final ArrayList<TiUserInfo> selectList,
                                                  final ArrayList<String> numList, String key) {
        // The lists are null after an earlier conference screen finished, so they are recreated
        // before being filled.
        if (_selectConferenceCallList == null) {
            _selectConferenceCallList = new ArrayList<>();
        }

        if (ConferenceCallActivity.numList == null) {
            ConferenceCallActivity.numList = new ArrayList<>();
        }

        // Replaces rather than appends, so members of any earlier conference are dropped.
        _selectConferenceCallList.clear();
        _selectConferenceCallList.addAll(selectList);

        ConferenceCallActivity.numList.clear();
        ConferenceCallActivity.numList.addAll(numList);

        keyConferenceCall = key;
        // Restarts the timer; updateView continues from this shared counter.
        timeusedinsec = 0;

        // context must be an Activity, because it is cast and finished right after the conference
        // screen is started.
        Intent i = new Intent(context, ConferenceCallActivity.class);
        context.startActivity(i);
        ((Activity)context).finish();
    }

    /**
     * 再次呼叫时的跳转
     */
    public static void goToAgainConferenceCallActivity(Context context,
                                                       final ArrayList<TiUserInfo> selectList,
                                                       final ArrayList<String> numList) {
        final HashMap<String,TiUserInfo> tempMap = new HashMap<>();
        final ArrayList<TiUserInfo> tempList = new ArrayList<>();

        // The lists are null if the conference screen closed while the picker was open.
        if (_selectConferenceCallList == null) {
            _selectConferenceCallList = new ArrayList<>();
        }

        if (ConferenceCallActivity.numList == null) {
            ConferenceCallActivity.numList = new ArrayList<>();
        }

        // Keeps, in numList order, only the numbers that match a selected user's mobileNo. For
        // example, users 111 and 222 with numList [222, 333] give [user222], yet all of numList is
        // still appended below.
        for (TiUserInfo u : selectList){
            tempMap.put(""+u.mobileNo,u);
        }

        for (String num : numList){
            if (tempMap.containsKey(num)){
                tempList.add(tempMap.get(num));
            }
        }
        //每个人的信息添加到中间列表
        _selectConferenceCallList.addAll(tempList);
        //每个人的号码添加到参数列表中
        ConferenceCallActivity.numList.addAll(numList);

        // Starts no new screen; the Intent only carries the result, and finishing the caller with
        // RESULT_OK delivers it to the onActivityResult of the activity that started that caller
        // for a result.
        Intent i = new Intent(context, ConferenceCallActivity.class);
        ((Activity)context).setResult(Activity.RESULT_OK,i);
        ((Activity)context).finish();
    }
}
