/*
 * Signs a user in with a phone number and a one-time SMS code, or starts an authorization through
 * WxLogon. A text watcher checks the number against phonePattern and, together with the codeSent,
 * codeRequested and sentPhone fields and a 60-second countdown, decides when the get-code and
 * login buttons are enabled. Requesting a code calls ProcessSendSMS, and logging in calls
 * ProcessRegister. A successful login stores LoginInfo, makes sure the chat list has pinned
 * entries for the user's guilds and for a fixed session, starts the application service, and
 * replaces the task with either the main frame or the profile setup screen. Network callbacks
 * reach the UI by posting to a Handler created with the activity.
 */
package net.alvolia.meetyou.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatListModel;

import java.util.regex.Pattern;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.network.ProcessRegister;
import net.alvolia.meetyou.network.ProcessSendSMS;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.NoDoubleCLickUtil;
import net.alvolia.meetyou.wxapi.WxLogon;

/**
 * Activity_Login activity, using phone received code to log in.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Created when the activity is constructed on the main thread, so every runnable posted to it
     * runs on the UI thread.
     */
    private Handler handler = new Handler();
    private EditText phoneEdit, codeEdit;
    private TextView getCodeView, permissionsView, wechatLoginView;
    private Button loginButton;
    private RelativeLayout rootLayout;
    /**
     * True while the get-code view belongs to the number in sentPhone; onTick only shows the
     * countdown while this is set.
     */
    private boolean codeSent;
    /**
     * Set on the first code request and never cleared in this class; it lets the watcher restore
     * the sent state when the user types the same number back.
     */
    private boolean codeRequested;
    private String sentPhone;
    private ProgressDialog sendingDialog;
    private ProgressDialog loginDialog;
    /**
     * Counts 60 seconds in one-second ticks and is started only after the server confirms the SMS
     * was sent.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (codeSent) {
                getCodeView.setText("已发送 " + (millisUntilFinished / 1000));
            }
        }

        @Override
        public void onFinish() {
            sentPhone = null;
            codeSent = false;
            // Re-runs the watcher with sentPhone cleared, so the get-code view is enabled again
            // only if the current text is a valid number.
            onPhoneTextChanged(phoneEdit.getText());
            if (getCodeView.isEnabled())
                getCodeView.setText(R.string.retry_get_sms);
        }
    };

    /**
     * Matches only a whole string of 11 digits: a 1, then a digit from 3 to 9, then nine more
     * digits. For example, 13812345678 passes and 12812345678 fails.
     */
    String phonePattern = "1[3-9]{1}[0-9]{9}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        setContentView(R.layout.activity_login);
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        codeEdit = (EditText) findViewById(R.id.et_code);
        getCodeView = (TextView) findViewById(R.id.tv_get_code);
        permissionsView = (TextView) findViewById(R.id.tv_userpermissions);
        loginButton = (Button) findViewById(R.id.btn_login);
        rootLayout = (RelativeLayout) findViewById(R.id.rl_landing_all);
        wechatLoginView = (TextView) findViewById(R.id.tv_wechat_login);
    }

    private void initListener() {
        getCodeView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        phoneEdit.addTextChangedListener(new PhoneTextWatcher());
        rootLayout.setOnClickListener(this);
        wechatLoginView.setOnClickListener(this);
    }

    private void loadData() {
        permissionsView.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String permissionsStr = "注册登录代表您同意社群家用户服务协议";
        ssb.append(permissionsStr);
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent i = new Intent(LoginActivity.this, GuildIntroductionActivity.class);
                i.putExtra("_URL", Consts.HUIYOU_LICENSE_URL);
                i.putExtra("title", "社群家用户协议");
                startActivity(i);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(LoginActivity.this, R.color.link_color));
                // Keeps the link color but removes the default underline.
                ds.setUnderlineText(false);
            }
        }, 9, permissionsStr.length(), 0);

        permissionsView.setText(ssb);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.rl_landing_all:

                // A tap on the empty background hides the soft keyboard.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;

            case R.id.tv_get_code:

                // The view is disabled and the flags are set before the request, so a second tap
                // cannot send another SMS while this one is pending.
                getCodeView.setEnabled(false);
                codeSent = true;
                codeRequested = true;
                sendingDialog = new ProgressDialog(this);
                sendingDialog.setMessage("请稍候...");
                sendingDialog.setCanceledOnTouchOutside(false);
                sendingDialog.setCancelable(false);
                sendingDialog.show();
                // Remembers which number the code went to; the watcher and the failure callback
                // compare the field against it.
                sentPhone = phoneEdit.getText().toString();
                loginButton.setEnabled(true);
                // Long.parseLong relies on the watcher, which enables this view only for text that
                // matches phonePattern.
                sendSmsCode(Long.parseLong(sentPhone));
                codeEdit.setFocusable(true);
                codeEdit.requestFocus();
                break;

            case R.id.btn_login:

                String mobile = phoneEdit.getText().toString();
                String smsCode = codeEdit.getText().toString();

                // An empty number or code only shows a toast and sends nothing.
                if (mobile.equals("")) {
                    showToast("请填写手机号");
                    break;
                } else if (smsCode.equals("")) {
                    showToast("请填写验证码");
                    break;
                }

                loginDialog = new ProgressDialog(this);
                loginDialog.setMessage(getString(R.string.validating));
                loginDialog.setCanceledOnTouchOutside(false);
                loginDialog.setCancelable(false);
                loginDialog.show();

                // Only the code is trimmed; the number is parsed as typed.
                register(Long.parseLong(mobile), smsCode.trim());
                break;

            case R.id.tv_wechat_login:

                // isFastDoubleClick filters a rapid second tap, so authorization is not started
                // twice.
                if (!NoDoubleCLickUtil.isFastDoubleClick()) {
                    WxLogon.getInstance().setContext(this);
                    if (WxLogon.getInstance().isWeChatAvilible()) {
                        WxLogon.getInstance().startAuthorize();
                        // Read in onResume when the user comes back from authorization, so the
                        // WxLogon progress dialog can be shown.
                        WxLogon.getInstance().goToAuthorize = true;
                    } else {
                        HuiyouApplication.getInstance().shortToast("未检测到微信应用");
                    }
                }
                break;
        }
    }

    private boolean sendSmsCode(long mobileNo) {
        ProcessSendSMS.SendSMS(mobileNo, new ProcessSendSMS.SendSMSCallback() {
            @Override
            public void callback(boolean isOK) {
                sendingDialog.dismiss();
                // On success, the countdown starts and keeps the get-code view disabled for 60
                // seconds.
                if (isOK) {
                    showToast("短信验证码已发送");
                    countDownTimer.start();
                } else {
                    showToast("短信验证码获取失败,可能是获取次数过多,请稍后再试");
                    // The UI is reset for a retry only if the field still holds the number the
                    // code was sent to. If the user changed it, the watcher has already reset the
                    // view, so only sentPhone is cleared.
                    if (phoneEdit.getText().toString().equals(sentPhone)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                codeSent = false;
                                sentPhone = null;
                                getCodeView.setText("重新获取");
                                getCodeView.setEnabled(true);
                            }
                        });
                    } else {
                        sentPhone = null;
                    }
                }
            }
        });
        return true;
    }

    private void register(long mobileNo, String smsCode) {
        // On a non-null LoginInfo the session is saved and the UI is set up; otherwise the server
        // message, or a default text, is shown.
        ProcessRegister.ProcessRegister(mobileNo, smsCode, new ProcessRegister.RegisterCallback() {
            @Override
            public void callback(LoginInfo info, final String msg) {
                if (info != null) {
                    LoginInfo.setInstance(info);
                    LoginInfo.saveInstance();
                    // These path getters are called for their side effects right after the new
                    // LoginInfo is saved, before any screen uses it.
                    Consts.getDataPath();
                    Consts.getUserDataPath();
                    Consts.getUserSocialPath();
                    Consts.getUserSocialImageThumbPath();
                    Consts.getUserChatPath();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            loginDialog.dismiss();

                            // Adds a chat list entry for each guild that lacks one, pinned with
                            // isTop 1 and a time one minute (60000 ms) before now; entries that
                            // already exist are left unchanged.
                            if (LoginInfo.getInstance().userInfo.guilds != null && LoginInfo.getInstance().userInfo.guilds.size() > 0) {
                                for (TiGuildInfo g : LoginInfo.getInstance().userInfo.guilds) {
                                    TiChatListModel guildModel = TiChatListDb.getChatListModel(HuiyouApplication.getInstance(), g.guildId, true);
                                    if (guildModel == null) {
                                        TiChatListModel guildModel1 = new TiChatListModel();
                                        guildModel1.sessionId = g.guildId;
                                        guildModel1.sourceId = LoginInfo.getInstance().userId;
                                        guildModel1.isTop = 1;
                                        guildModel1.dateTime = System.currentTimeMillis() - (60000);
                                        TiChatListDb.update(LoginActivity.this, guildModel1);
                                    }
                                }
                            }

                            //自动添加系统消息聊天
                            TiChatListModel tempModel = TiChatListDb.getChatListModel(HuiyouApplication.getInstance(), 10000000L, false);
                            // Session 10000000 gets the same pinned, one-minute-old entry, but
                            // only if no entry for it exists yet.
                            if (tempModel == null) {

                                TiChatListModel tempModel1 = new TiChatListModel();
                                tempModel1.sessionId = 10000000L;
                                tempModel1.isTop = 1;
                                tempModel1.dateTime = System.currentTimeMillis() - (60000);
                                TiChatListDb.update(LoginActivity.this, tempModel1);
                            }
                            // The application is marked as initialized and its service is started
                            // before leaving, so the next screen finds both ready.
                            HuiyouApplication.getInstance().initialized();
                            HuiyouApplication.getInstance().startService();
                            // isInit(0) chooses the destination: the main frame when it holds, the
                            // user info setup screen otherwise.
                            if (LoginInfo.getInstance().isInit(0)) {
                                Intent intent = new Intent(LoginActivity.this, MainFrameActivity.class);
                                // NEW_TASK together with CLEAR_TASK removes this screen and
                                // everything below it, so Back cannot return to login.
                                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            } else {
                                Intent intent = new Intent(LoginActivity.this, UserInfoInitActivity.class);
                                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loginDialog.dismiss();
                            // A null server message falls back to the default failure text.
                            HuiyouApplication.getInstance().shortToast(msg != null ? msg : "验证失败……");
                        }
                    });
                }
            }
        });
    }

    class PhoneTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit of the phone field re-evaluates the button states.
            onPhoneTextChanged(s);
        }
    }

    /**
     * Handles three cases. An invalid number disables both buttons. A valid number equal to
     * sentPhone after a request restores the sent state with login enabled. Any other valid number
     * re-enables get-code with its default text. For example, after requesting for A, typing B
     * re-enables the button, and typing A again disables it while the countdown continues.
     */
    private void onPhoneTextChanged(Editable s) {
        String strPhone = s.toString();
        if (isValidMobileNo(strPhone)) {
            if (strPhone.equals(sentPhone) && codeRequested) {
                codeSent = true;
                getCodeView.setEnabled(false);
                loginButton.setEnabled(true);
            } else {
                codeSent = false;
                getCodeView.setText(R.string.login_get_code);
                getCodeView.setEnabled(true);
            }
        } else {
            codeSent = false;
            loginButton.setEnabled(false);
            getCodeView.setText(R.string.login_get_code);
            getCodeView.setEnabled(false);
        }
    }

    public boolean isValidMobileNo(String mobileNo) {
        // Pattern.matches requires the whole string to match, so extra spaces or a leading plus
        // sign fail.
        return Pattern.matches(phonePattern, mobileNo);
    }

    private void showToast(final String strToast) {
        // Posting makes this usable from network callbacks on any thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoginActivity.this, strToast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the WxLogon progress dialog only when returning from an authorization started
        // here; the flag is then cleared, so later resumes do not show it again.
        if (!WxLogon.isNull()) {
            if (WxLogon.getInstance().goToAuthorize && WxLogon.getInstance().getProgressDialog() != null) {
                WxLogon.getInstance().getProgressDialog().show();
            }
        }
        WxLogon.getInstance().goToAuthorize = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks and onFinish from touching the views of a destroyed
        // activity.
        countDownTimer.cancel();
        WxLogon.clear();
    }
}
