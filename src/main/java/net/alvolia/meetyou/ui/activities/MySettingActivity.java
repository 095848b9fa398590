/*
 * Settings screen with entries for the notification mode, the privacy blacklist, the about page
 * and logging out; a long press on log-out opens a log-level picker. The notification choice is
 * stored as LoginInfo's DISABLE_SYSTEM_NOTIFICATION mark, mirrored in the right-hand label and
 * announced by a remote broadcast. Logging out starts WechatLoginActivity, sends NOTIFY_LOGOFF
 * both locally and remotely, and then finishes. Between onCreate and onDestroy the screen also
 * finishes on the EXITAPPLICATION broadcast.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiMessage;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;
import net.alvolia.meetyou.utils.Consts;

/**
 * 我的界面——设置界面
 */
public class MySettingActivity extends SwipeBackActivity implements View.OnClickListener {

    private TextView msgRightText, blacklistText, aboutText,
            exitText;
    private RelativeLayout msgLayout;
    /**
     * Shared by the notification dialog and the exit dialog. Each click replaces it, and the inner
     * listeners read the field when clicked, so they dismiss whichever dialog is current.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so the exit listener lives exactly as long as
        // the activity.
        TiBroadcast.registerBroadcastListener(TiBroadcastType.EXITAPPLICATION, finishListener);
        setContentView(R.layout.activity_my_setting);
        initFindView();
        initListener();
        loadData();
    }

    @Override
    protected void onDestroy() {
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.EXITAPPLICATION, finishListener);
        super.onDestroy();
    }

    /*
     * find所有view
     */
    private void initFindView() {
        // 通知消息方式
        msgRightText = (TextView) findViewById(R.id.tv_mysetting_msgright);
        msgLayout = (RelativeLayout) findViewById(R.id.rl_mysetting_msg);
        // 隐私设置
        blacklistText = (TextView) findViewById(R.id.tv_mysetting_blacklist);
        // 关于
        aboutText = (TextView) findViewById(R.id.tv_mysetting_about);
        // 退出
        exitText = (TextView) findViewById(R.id.tv_mysetting_exit);
    }

    /*
     * 监听事件
     */
    private void initListener() {
        msgLayout.setOnClickListener(this);
        blacklistText.setOnClickListener(this);
        aboutText.setOnClickListener(this);
        exitText.setOnClickListener(this);
        exitText.setOnLongClickListener(exitLongClickListener);
    }

    /*
     * 加载数据
     */
    private void loadData() {
        // The label follows the stored mark: set shows "不提醒", clear shows "跟随系统".
        if (LoginInfo.getInstance().checkMark(LoginInfo.DISABLE_SYSTEM_NOTIFICATION)) {
            msgRightText.setText("不提醒");

        } else {
            msgRightText.setText("跟随系统");

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //通知
            case R.id.rl_mysetting_msg:
            case R.id.tv_mysetting_msgright:
                // The dialog is created, shown, and then has its custom layout installed on its
                // window; the option views can only be found after that.
                dialog = new AlertDialog.Builder(MySettingActivity.this, R.style.TiDialogGlobal).create();
                TiDialogGlobal.initAlertDialog(dialog);
                dialog.show();
                dialog.getWindow().setContentView(R.layout.dialog_mysetting);
                dialog.getWindow().findViewById(R.id.tv_system).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // "Follow system" clears the mark, updates the label and sends the
                        // broadcast with a null message.
                        LoginInfo.getInstance().setMark(LoginInfo.DISABLE_SYSTEM_NOTIFICATION, false);
                        msgRightText.setText("跟随系统");
                        TiBroadcast.sendRemoteBroadcast(TiBroadcastType.DISABLE_SYSTEM_NOTIFICATION, null);
                    }
                });
                dialog.getWindow().findViewById(R.id.tv_nothing).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        LoginInfo.getInstance().setMark(LoginInfo.DISABLE_SYSTEM_NOTIFICATION, true);
                        msgRightText.setText("不提醒");
                        // "No reminder" sets the mark and sends the same broadcast type. In the
                        // broadcast, the two choices differ only by this byte-1 message versus
                        // null.
                        TiBroadcast.sendRemoteBroadcast(TiBroadcastType.DISABLE_SYSTEM_NOTIFICATION, new TiMessage((byte) 1));
                    }
                });
                break;

            //隐私
            case R.id.tv_mysetting_blacklist:
                Intent i = new Intent(MySettingActivity.this, PrivacySetBlackListActivity.class);
                startActivity(i);
                break;

            //关于
            case R.id.tv_mysetting_about:
                Intent intent = new Intent(MySettingActivity.this, MySettingAboutActivity.class);
                startActivity(intent);
                break;

            // 退出
            case R.id.tv_mysetting_exit:
                dialog = new AlertDialog.Builder(MySettingActivity.this, R.style.TiDialogGlobal).create();
                TiDialogGlobal.initAlertDialog(dialog);
                dialog.show();
                dialog.getWindow().setContentView(R.layout.dialog_mysetting_exit);
                // With outside-touch and back cancelling off, only the exit or cancel button
                // closes this dialog.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.getWindow().findViewById(R.id.tv_exit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The login screen is started first, then the logoff broadcasts go out
                        // locally and remotely, and only then are the dialog and this activity
                        // closed.
                        Intent i = new Intent(MySettingActivity.this, WechatLoginActivity.class);
                        MySettingActivity.this.startActivity(i);
                        TiBroadcast.sendLocalBroadcast(TiBroadcastType.NOTIFY_LOGOFF, null);
                        TiBroadcast.sendRemoteBroadcast(TiBroadcastType.NOTIFY_LOGOFF, null);
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog.getWindow().findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                break;

            default:
                break;
        }
    }

    private View.OnLongClickListener exitLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            // The chosen index, 0 to 4, is passed to Consts.changeLogSwitch. Picking "Warn", for
            // example, passes 2 and toasts "Warn".
            final String[] items = {"Debug", "Info", "Warn", "Error", "Critical"};
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    HuiyouApplication.getInstance().shortToast("已打开" + items[which] + "级别日志");
                    Consts.changeLogSwitch(which);
                }
            });
            builder.show();
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    };

    private TiBroadcastListener finishListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            finish();
        }
    };
}
