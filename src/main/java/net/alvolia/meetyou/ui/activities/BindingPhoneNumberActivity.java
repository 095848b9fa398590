/*
 * Binds a phone number to the logged-in account through a two-step SMS check: the get-code view
 * asks ProcessRegister to text a code to the typed number, and the complete button sends the typed
 * code back for checking. The fields requestedPhone, codeRequested and countingDown are shared by
 * the click handlers, the text watcher, the 60-second timer and the network callbacks, and
 * refreshViewState reads them to decide which views are enabled. Network results arrive as integer
 * status codes and are applied on the UI thread. After a successful check, the number from the
 * last accepted SMS request is written into LoginInfo and saved.
 */
package net.alvolia.meetyou.ui.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.regex.Pattern;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.network.ProcessRegister;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;

public class BindingPhoneNumberActivity extends SwipeBackActivity {

    /**
     * Set only when an SMS request returns 200, and later written to LoginInfo once the code check
     * succeeds, so the number bound is the one the code was sent to, not whatever is typed now.
     */
    private long pendingPhone;

    private TiToolbar toolbar;
    private EditText phoneEdit;
    private Button completeButton;
    private TextView getCodeView;
    private EditText smsCodeEdit;

    private ProgressDialog sendCodeDialog;
    private ProgressDialog validateDialog;

    /**
     * Phone text captured at the moment of the get-code tap; null when no request or countdown is
     * live, which lets refreshViewState tell whether the typed number is the one being counted
     * down.
     */
    private String requestedPhone;
    /**
     * Set true on the first tap and never cleared by the code shown here.
     */
    private boolean codeRequested;
    /**
     * Gates the countdown text in onTick, so editing the number to a different one stops the
     * visible count while the timer keeps running.
     */
    private boolean countingDown;

    private Handler handler;
    /**
     * 60 seconds with a tick every second, e.g. millisUntilFinished 59400 shows "59".
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (countingDown) {
                getCodeView.setText("已发送 " + millisUntilFinished / 1000);
            }
        }

        @Override
        public void onFinish() {
            // Clearing requestedPhone first makes refreshViewState take its non-matching branch,
            // which re-enables the get-code view if the typed number is valid.
            requestedPhone = null;
            countingDown = false;

            refreshViewState(phoneEdit.getText());

            // Only replaces the text with the retry string when the number is valid; an invalid
            // number keeps the disabled plain label.
            if (getCodeView.isEnabled()) {
                getCodeView.setText(R.string.retry_get_sms);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_phone_number);
        handler = new Handler();
        // Views must be looked up before initData and initListener, which both use these fields.
        initFindView();
        initData();
        initListener();
    }

    @Override
    protected void onDestroy() {
        // Stops pending ticks from touching views of a destroyed activity.
        countDownTimer.cancel();
        super.onDestroy();
    }

    private void initData() {
        if (getIntent().hasExtra("PHONE")) {
            phoneEdit.setText(getIntent().getStringExtra("PHONE"));
        }
        // Puts the cursor after any prefilled number.
        phoneEdit.setSelection(phoneEdit.getText().length());

        // The watcher is not attached yet, so the prefilled text would not trigger it; this call
        // sets the initial enabled states.
        refreshViewState(phoneEdit.getText());
    }

    private void initFindView() {
        phoneEdit = (EditText) findViewById(R.id.act_binding_phone_number_et);
        smsCodeEdit = (EditText) findViewById(R.id.act_binding_phone_sms_verification_et);
        completeButton = (Button) findViewById(R.id.act_binding_phone_number_complete_btn);
        getCodeView = (TextView) findViewById(R.id.act_binding_phone_getcode_tv);
        toolbar = (TiToolbar) findViewById(R.id.toolbar_binding_phone);
    }

    private void initListener() {
        getCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a second tap cannot send another request while the first is
                // pending.
                getCodeView.setEnabled(false);
                countingDown = true;
                codeRequested = true;
                sendCodeDialog = new ProgressDialog(BindingPhoneNumberActivity.this);
                sendCodeDialog.setMessage("请稍候...");
                sendCodeDialog.setCanceledOnTouchOutside(false);
                sendCodeDialog.setCancelable(false);
                sendCodeDialog.show();
                requestedPhone = phoneEdit.getText().toString();
                completeButton.setEnabled(true);
                // Cannot throw for the usual path because the view is only enabled after
                // isValidMobileNo matched 11 digits.
                requestSmsCode(Long.parseLong(requestedPhone));
                smsCodeEdit.setFocusable(true);
                smsCodeEdit.requestFocus();
            }
        });

        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = phoneEdit.getText().toString();
                String smsCode = smsCodeEdit.getText().toString();

                // Only emptiness is checked here; the typed mobile is not sent, since the check
                // call carries only the code.
                if (mobile.equals("")) {
                    showToast("请填写手机号");
                } else if (smsCode.equals("")) {
                    showToast("请填写验证码");
                } else {
                    validateDialog = new ProgressDialog(BindingPhoneNumberActivity.this);
                    validateDialog.setMessage(getString(R.string.validating));
                    validateDialog.setCanceledOnTouchOutside(false);
                    validateDialog.setCancelable(false);
                    validateDialog.show();
                    checkSmsCode(smsCode.trim());
                }
            }
        });
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshViewState(s);
            }
        });
        toolbar.setToolbarLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A zero mobile number means no phone is bound yet, so leaving asks for
                // confirmation; otherwise the screen just closes.
                if (LoginInfo.getInstance().mobileNo == 0L) {
                    showCancelBindDialog();
                } else {
                    finish();
                }
            }
        });


    }

    private void showCancelBindDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this,R.style.TiDialogGlobal).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        TiDialogGlobal.initAlertDialog(dialog);
        dialog.show();
        // Content is set after show(), once the dialog window exists.
        dialog.getWindow().setContentView(R.layout.dialog_bindingphone);
        dialog.getWindow().findViewById(R.id.dialog_cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.getWindow().findViewById(R.id.dialog_contentbind_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog, keeping the user on the binding screen.
                dialog.dismiss();
            }
        });
    }


    private void showToast(final String strToast) {
        // The handler was created on the main thread in onCreate, so toasts can be requested from
        // network callback threads.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BindingPhoneNumberActivity.this, strToast, Toast.LENGTH_SHORT).show();
            }
        });

    }


    private boolean requestSmsCode(final long mobileNo) {
        ProcessRegister.GetSMSForBind(mobileNo, new TiCallback() {
            @Override
            public void process(Object o) {
                // The callback object is cast to an Integer status code.
                handle_sms_response((Integer) o);
            }

            public void handle_sms_response(final Integer i) {
                sendCodeDialog.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 200 means the SMS was sent; only then is the countdown started and the
                        // number remembered for binding.
                        if (i == 200) {
                            showToast("短信验证码已发送");
                            pendingPhone = mobileNo;
                            countDownTimer.start();
                        } else if (i == 404) {
                            showBindTipDialog();
                            if (phoneEdit.getText().toString().equals(requestedPhone)) {
                                countingDown = false;
                                requestedPhone = null;
                                getCodeView.setText("重新获取");
                                getCodeView.setEnabled(true);
                            }
                            // Cleared in every failure case so a later matching number does not
                            // resume a countdown that never started.
                            requestedPhone = null;
                        } else {
                            showToast("短信验证码获取失败,可能是获取次数过多,请稍后再试");
                            if (phoneEdit.getText().toString().equals(requestedPhone)) {
                                countingDown = false;
                                requestedPhone = null;
                                getCodeView.setText("重新获取");
                                getCodeView.setEnabled(true);
                            }
                            requestedPhone = null;
                        }
                    }
                });
            }
        });
        return true;
    }

    public void showBindTipDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this,R.style.TiDialogGlobal).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        TiDialogGlobal.initAlertDialog(dialog);
        dialog.show();
        dialog.getWindow().setContentView(R.layout.dialog_bind_tip);
        dialog.getWindow().findViewById(R.id.dialog_ok_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void checkSmsCode(String smsCode) {
        ProcessRegister.CheckSMSForBind(smsCode, new TiCallback() {
            @Override
            public void process(Object o) {
                handleCheckResponse((Integer) o);
            }

            public void handleCheckResponse(final Integer i) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        validateDialog.dismiss();
                        // 200 binds the number; 503 is reported as an expired code; any other
                        // status is a generic failure.
                        if (i == 200) {
                            HuiyouApplication.getInstance().shortToast("绑定成功");
                            LoginInfo.getInstance().mobileNo = pendingPhone;
                            LoginInfo.getInstance();
                            LoginInfo.saveInstance();
                            // When opened with a prefilled number, a FINISH_LAST local broadcast
                            // is also sent before closing.
                            if (getIntent().hasExtra("PHONE")) {
                                TiBroadcast.sendLocalBroadcast(TiBroadcastType.FINISH_LAST, null);
                            }
                            finish();
                        } else if (i == 503) {

                            HuiyouApplication.getInstance().shortToast("验证码超时");
                        } else {
                            HuiyouApplication.getInstance().shortToast("验证失败...");
                        }
                    }
                });
            }
        });
    }

    private void refreshViewState(Editable s) {
        String strPhone = s.toString();

        // Example: after requesting for 13812345678, deleting the last digit makes the number
        // invalid and disables both buttons; typing it back matches requestedPhone and resumes the
        // countdown display.
        if (isValidMobileNo(strPhone)) {
            // getCodeView is disabled again here; the next tick restores its countdown text.
            if (strPhone.equals(requestedPhone) && codeRequested) {
                countingDown = true;
                getCodeView.setEnabled(false);
                completeButton.setEnabled(true);
            } else {
                countingDown = false;
                getCodeView.setText(R.string.login_get_code);
                getCodeView.setEnabled(true);
            }
        } else {
            countingDown = false;
            completeButton.setEnabled(false);
            getCodeView.setText(R.string.login_get_code);
            getCodeView.setEnabled(false);
        }
    }

    /**
     * Eleven digits: a leading 1, a second digit from 3 to 9, then nine more; "13812345678"
     * passes, "12812345678" fails on the second digit.
     */
    String mobilePattern = "1[3-9]{1}[0-9]{9}";

    public boolean isValidMobileNo(String mobileNo) {
        // Pattern.matches requires the whole string to match, so extra characters or spaces fail.
        return Pattern.matches(mobilePattern, mobileNo);
    }

}
