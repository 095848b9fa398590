/*
 * Shows the app version and lets the user check for an update. A click disables the button, shows
 * a non-cancelable progress dialog and starts a background thread that calls
 * CheckVersionProcessor.checkVersion. Its callback posts the result through a Handler made on the
 * UI thread; that Runnable dismisses the progress dialog, re-enables the button and shows a
 * "latest version" dialog, an UpdateDialog, or a failure toast. Between onCreate and onDestroy the
 * screen listens for the EXITAPPLICATION broadcast and finishes when it arrives.
 */
package net.alvolia.meetyou.ui.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.network.CheckVersionProcessor;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;
import net.alvolia.meetyou.ui.dialogs.UpdateDialog;
import net.alvolia.meetyou.utils.Consts;

/**
 * 我的界面——设置界面——关于界面
 */
public class MySettingAboutActivity extends SwipeBackActivity {

    private TextView versionText;
    private TextView checkUpdateButton;
    private ProgressDialog progressDialog;
    /**
     * Created in initFindView, which runs from onCreate on the main thread, so anything posted to
     * it runs on the main thread.
     */
    private Handler handler;
    private UpdateDialog updateDialog;
    private AlertDialog latestDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the listener is only held while this
        // activity exists.
        TiBroadcast.registerBroadcastListener(TiBroadcastType.EXITAPPLICATION, finishListener);
        setContentView(R.layout.activity_my_setting_about);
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
    public void initFindView() {
        handler = new Handler();
        // 版本号
        versionText = (TextView) findViewById(R.id.tv_mysetting_about_version);
        // 检查更新
        checkUpdateButton = (TextView) findViewById(R.id.btn_mysetting_check_update);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground re-enables the button, including one left disabled by an
        // earlier check.
        checkUpdateButton.setEnabled(true);
    }

    /*
     * 监听事件
     */
    public void initListener() {
        // 检查更新
        checkUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 查看是否有新版本
                checkUpdateButton.setEnabled(false);
                progressDialog = new ProgressDialog(MySettingAboutActivity.this);
                progressDialog.setMessage(getString(R.string.checking));
                progressDialog.setCanceledOnTouchOutside(false);
                // With both cancel paths off, the only way this dialog closes is the result
                // Runnable.
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The version request runs on its own thread, and all UI work comes back through
                // the handler.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        checkUpdate();
                    }
                });
                t.start();
            }
        });
    }

    /*
     * 加载数据——显示版本号
     */
    public void loadData() {
        versionText.setText("社群家 " + Consts.getVersion());
    }

    /*
     * 发送请求,检查是否有更新
     */
    private void checkUpdate() {
        CheckVersionProcessor.checkVersion(new TiCallback() {
            @Override
            public void process(Object o) {
                // The callback hands back an untyped Object, which is cast to TiMessage; a null
                // result is treated as a failed check.
                showResult((TiMessage) o);
            }

            public void showResult(final TiMessage msg) {
                //回调函数中更新UI
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        checkUpdateButton.setEnabled(true);
                        if (msg != null) {
                            //无更新
                            if (msg.getEvent() != 1 && msg.getEvent() != 2) {
                                latestDialog = new AlertDialog.Builder(MySettingAboutActivity.this, R.style.TiDialogGlobal).create();
                                TiDialogGlobal.initAlertDialog(latestDialog);
                                latestDialog.show();
                                // The custom layout is put on the dialog window only after show(),
                                // and the OK view is then looked up from that window.
                                latestDialog.getWindow().setContentView(R.layout.dialog_update_version);
                                latestDialog.setCanceledOnTouchOutside(false);
                                latestDialog.setCancelable(false);
                                latestDialog.getWindow().findViewById(R.id.tv_update_ok).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        latestDialog.dismiss();
                                    }
                                });
                            } else {
                                updateDialog = new UpdateDialog(MySettingAboutActivity.this, msg, false);
                                updateDialog.show();
                            }
                        }
                        //检查失败
                        else {
                            progressDialog.dismiss();
                            checkUpdateButton.setEnabled(true);
                            // When the result is null, a short toast asks the user to check again.
                            HuiyouApplication.getInstance().shortToast("检查失败,请重新检查");
                        }
                    }
                });
            }
        });
    }

    /**
     * Closes this screen when the EXITAPPLICATION broadcast arrives.
     */
    private TiBroadcastListener finishListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            finish();
        }
    };
}
