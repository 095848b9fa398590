/*
 * Runs the withdrawal screen. The balance in cents comes from the launching intent, and the typed
 * amount is checked against it in yuan. Next asks the server whether a pay password exists, then
 * opens the password dialog. The entered password starts a WeChat authorization through ShareSDK,
 * and on completion the amount in cents, open id and password are sent together. On each resume
 * the request map is cleared and the password error count is fetched again. Server and ShareSDK
 * callbacks post through the shared handler before they touch views or dialogs.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.HashMap;
import java.util.List;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.network.BonusProcessor;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;
import net.alvolia.meetyou.ui.dialogs.TiPasswordInputDialog;
import net.alvolia.meetyou.ui.dialogs.TiProgressDialog;
import net.alvolia.meetyou.utils.AmountUtils;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiDoubleCallback;

public class WithdrawalsActivity extends SwipeBackActivity {
    static {
        // Runs once, when the class loads, with the application instance, so ShareSDK is set up
        // before any getPlatform call made by this activity.
        ShareSDK.initSDK(HuiyouApplication.getInstance());
    }

    private TiToolbar toolbar;
    private TextView agreementText, balanceText, allBalanceText;
    private Button nextButton;
    private EditText amountEdit;
    private TiPasswordInputDialog passwordDialog;

    private TiDialogGlobal noPasswordDialog;
    /**
     * Balance in cents from the "amount" extra, 0 when the extra is absent; divided by 100
     * wherever it is compared with or shown as a yuan amount.
     */
    private int balanceCents;
    /**
     * Length of the amount text at the previous afterTextChanged, so warnings are toasted only
     * while the text grows and not while the user deletes.
     */
    private int lastInputLength;

    /**
     * Withdrawal request body: cleared on every resume and after every result, and filled only in
     * platformListener.onComplete just before submitWithdrawal.
     */
    private HashMap<String, String> requestParams;
    /**
     * Held from the password dialog until authorization completes, when it is copied into
     * requestParams.
     */
    private String payPassword;
    private TiProgressDialog progressDialog;
    /**
     * Created in onCreate on the main thread; server and ShareSDK callbacks post here so dialogs
     * and views are only changed on that thread.
     */
    private Handler handler;


    private TiCallback<String> passwordCallback = new TiCallback() {
        @Override
        public void process(Object o) {
            // The raw TiCallback hands over an Object, so it is cast to the password string here.
            storePassword((String) o);
        }

        public void storePassword(String s) {
            // The password is stored before authorization starts because onComplete reads it from
            // this field.
            WithdrawalsActivity.this.payPassword = s;
            WithdrawalsActivity.this.startWechatAuth();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawals);
        handler = new Handler();
        // Must run before initFindView, which formats the balance text from balanceCents.
        loadAmountFromIntent();
        initFindView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs when returning from the payment password setup screen, so the error count
        // reflects any change made there.
        refreshState();
    }

    private void loadAmountFromIntent() {
        balanceCents = getIntent().getIntExtra("amount", 0);
    }

    private void initFindView() {
        toolbar = (TiToolbar)findViewById(R.id.act_withdrawals_toolbar);
        toolbar.setRightEnabled(true);
        toolbar.addRightView(TiToolbar.NORMALTRANSPARENTMALRIGHTTV);
        toolbar.setToolbarRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HuiyouApplication.getInstance().shortToast("帮助");
            }
        });

        amountEdit = (EditText)findViewById(R.id.act_withdrawals_edit);
        amountEdit.addTextChangedListener(amountTextWatcher);
        nextButton = (Button)findViewById(R.id.act_withdrawals_next_bt);
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(nextClickListener);
        balanceText = (TextView)findViewById(R.id.act_withdrawals_balance_tv);
        balanceText.setText(getString(R.string.show_mybalance, AmountUtils.getBanlanceString(balanceCents)));
        allBalanceText = (TextView)findViewById(R.id.act_withdrawals_allbalance_tv);
        allBalanceText.setOnClickListener(allBalanceClickListener);
        agreementText = (TextView)findViewById(R.id.act_withdrawals_useragreement_tv);
        agreementText.setOnClickListener(agreementClickListener);

        toggleSoftInput(true);
    }

    private void refreshState() {
        if (requestParams == null) {
            requestParams = new HashMap<>();
        }
        // Drops any partly filled parameters left from an abandoned attempt.
        requestParams.clear();

        //检测密码错误次数
        checkPasswordErrorCount();
    }

    private void checkPasswordErrorCount() {
        // Progress stays up until the posted runnable below hides it; a null message only hides
        // it.
        showProgress();
        BonusProcessor.getPassWordErrorCounts(new TiCallback() {
            @Override
            public void process(Object o) {
                handleErrorCount((TiMessage) o);
            }

            public void handleErrorCount(final TiMessage tiMessage) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        if (tiMessage == null) {
                            return;
                        }
                        // At five or more recorded errors the password dialog is opened in its
                        // error state without waiting for Next.
                        if (tiMessage.getHeader((byte) 1).getInt() >= 5L) {
                            showPasswordDialog(true);
                        }
                    }
                });
            }
        });
    }

    private View.OnClickListener agreementClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(WithdrawalsActivity.this, GuildIntroductionActivity.class);
            i.putExtra("_URL", Consts.HUIYOU_WALLET_LICENSE_URL);
            startActivity(i);
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showProgress();
            BonusProcessor.checkHasPassword(new TiCallback<Boolean>(){

                @Override
                public void process(final Boolean aBoolean) {
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            hideProgress();
                            // True opens password entry for the typed amount; false leads to the
                            // setup prompt instead, since no withdrawal can be sent without a
                            // password.
                            if (aBoolean) {
                                showPasswordDialog(false);
                            } else {
                                //显示未设置支付密码
                                showSetPasswordDialog();
                            }
                        }
                    });
                }
            });
        }
    };

    private View.OnClickListener allBalanceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Example: 1234 cents fills "12"; the fraction is dropped so the filled amount never
            // exceeds the balance, and under 100 cents nothing happens. setText runs
            // amountTextWatcher, which decides whether Next is enabled.
            if (balanceCents >= 100) {
                int showAmount = balanceCents / 100;
                amountEdit.setText(showAmount + "");
                HuiyouApplication.getInstance().shortToast(getString(R.string.taost_set_balance, showAmount));
            }
        }
    };

    private void submitWithdrawal() {
        showProgress();
        // The callback arrives with a message string and a response code; both are handled on the
        // main thread.
        BonusProcessor.sendPickUpByPassword(requestParams, new TiDoubleCallback() {
            @Override
            public void process(Object o, Object o1) {
                handleWithdrawResult((String) o, (Integer) o1);
            }

            public void handleWithdrawResult(final String codeStr, final Integer responseCode) {
                //提现完成
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        requestParams.clear();
                        int code = responseCode;
                        // A null message still gets a generic failure toast so every result is
                        // reported.
                        if (codeStr == null) {
                            HuiyouApplication.getInstance().shortToast("提现失败");
                        } else {
                            HuiyouApplication.getInstance().shortToast(codeStr);
                        }
                        // A 2xx code closes the screen; 501 refetches the error count, which may
                        // reopen the password dialog in its error state.
                        if (code >= 200 && code < 300) {
                            finish();
                        } else if (code == 501) {
                            checkPasswordErrorCount();
                        }
                    }
                });
            }
        });
    }

    private TextWatcher amountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, final int count) {
            // The text is normalized by AmountUtils; when it differs, the replacement is posted
            // rather than set inside the callback, and the resulting second change matches the
            // rule, so this stops after one pass.
            final String ruleString = getAmountByRule(s.toString());
            if (!ruleString.equals(s.toString())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        amountEdit.setText(ruleString);
                        amountEdit.setSelection(ruleString.length());
                    }
                });
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null && s.length() > 0) {
                String ruleString = getAmountByRule(s.toString());
                // Text that breaks the rule is skipped here because the posted replacement will
                // run this check again.
                if (ruleString.equals(s.toString())) {
                    float inputAmount = Float.valueOf(s.toString());
                    // The balance is compared in yuan, like the typed amount.
                    float myamount = balanceCents / 100f;
                    // Checks run in order: at least 1 yuan, not above the balance, not above 2000
                    // per withdrawal. Example with 1500 cents: "0.5" fails the minimum, "20"
                    // exceeds 15.0, and "12" enables Next.
                    if (inputAmount < 1) {//最少一元
                        nextButton.setEnabled(false);
                        if (s.length() > lastInputLength) { //判断是新输入的 不是删除的
                            HuiyouApplication.getInstance().shortToast("提现金额最小为1元");
                        }
                    } else if (inputAmount > myamount) {
                        nextButton.setEnabled(false);
                        if (s.length() > lastInputLength) {
                            HuiyouApplication.getInstance().shortToast("提现金额不可超过账户余额");
                        }
                    } else if (inputAmount > 2000) {
                        nextButton.setEnabled(false);
                        if (s.length() > lastInputLength) {
                            HuiyouApplication.getInstance().shortToast("单笔金额不能超过2000");
                        }
                    } else if (inputAmount == 0) {
                        nextButton.setEnabled(false);
                    } else {
                        nextButton.setEnabled(true);
                    }
                }
                // Updated even when the text broke the rule, so the next comparison uses the
                // latest length.
                lastInputLength = s.length();
            } else {
                lastInputLength = 0;
                nextButton.setEnabled(false);
            }
        }
    };

    private String getAmountByRule(String text) {
        return AmountUtils.getAmountByRule(text);
    }


    private void showProgress() {
        if (progressDialog == null) {
            // Built lazily once and reused for every request on this screen.
            progressDialog = new TiProgressDialog(this, "");
        }
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showPasswordDialog(boolean errorState) {
        String amountText = amountEdit.getText().toString();
        // Example: "12.5" becomes 1250 cents, empty text becomes 0; Math.round keeps a float
        // product that lands just below a whole number from losing a cent.
        int amountCents = TextUtils.isEmpty(amountText) ? 0 : Math.round(Float.valueOf(amountText) * 100);
        passwordDialog = new TiPasswordInputDialog(WithdrawalsActivity.this, amountCents, "", errorState);
        passwordDialog.show();
        // A new dialog is built on each call, so the error state and amount always match the
        // current request.
        passwordDialog.setCallback(passwordCallback);
    }

    private void showSetPasswordDialog() {
        // Built once and reused; "go set" leaves it open, and onResume runs the error-count check
        // again when the user returns.
        if (noPasswordDialog == null) {
            noPasswordDialog = new TiDialogGlobal(this, TiDialogGlobal.NOR);
            noPasswordDialog.setTiDialogTitle("请设置支付密码");
            noPasswordDialog.setContentMessage("未设置支付密码无法进行账户余额提现");
            noPasswordDialog.setLeftTextAndClickListener("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissSetPasswordDialog();
                }
            });
            noPasswordDialog.setRightTextAndClickListener("去设置", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AboutPaymentPasswordActivity.goToAboutPaymentPasswordActivity(v.getContext(), 0, null);
                }
            });
        }
        noPasswordDialog.show();
    }

    private void dismissSetPasswordDialog() {
        if (noPasswordDialog != null && noPasswordDialog.isShowing()) {
            noPasswordDialog.dismiss();
        }
    }

    private void toggleSoftInput(final boolean show) {
        // The 200 ms delay gives the window time to attach before focus is requested and the
        // keyboard is shown or hidden.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    amountEdit.setFocusable(true);
                    amountEdit.requestFocus();
                    InputMethodManager inputManager = (InputMethodManager) amountEdit.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(amountEdit, 2);
                } else {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(amountEdit.getWindowToken(), 0);
                }
            }
        }, 200);
    }

    private void startWechatAuth() {
        // Without the app installed, no authorization is attempted and only a toast is shown.
        if (isWeChatAvilible()) {
            Platform wx = ShareSDK.getPlatform(this, Wechat.NAME);
            if (wx != null) {
                authorize(wx, false);
            }
        } else {
            HuiyouApplication.getInstance().shortToast("未检测到微信应用");
        }
    }

    private boolean isWeChatAvilible() {
        // Scans every installed package for an exact package name match; false when the list is
        // null or has no match.
        PackageManager packageManager = this.getPackageManager();
        List<PackageInfo> infos = packageManager.getInstalledPackages(0);
        if (infos != null) {
            for (int i = 0; i < infos.size(); i++) {
                if (infos.get(i).packageName.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 认证方法
     * @param plat 平台
     * @param isSSO 是否走SSO流程
     */
    private void authorize(Platform plat, Boolean isSSO) {
        // When a stored account with a user id exists, it is removed and authorization restarts,
        // so each withdrawal goes through a fresh authorization.
        if (plat.isValid()) {
            String userId = plat.getDb().getUserId();
            if (!TextUtils.isEmpty(userId)) {
                cancleAuth();
                startWechatAuth();
                return;
            }
        }
        // showUser(null) starts the flow whose outcome arrives in platformListener.
        plat.setPlatformActionListener(platformListener);
        plat.SSOSetting(isSSO);
        plat.showUser(null);
    }

    private PlatformActionListener platformListener = new PlatformActionListener() {
        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
            // Only action code 8 builds and submits the request; any other code just removes the
            // account below.
            if (i == 8) {
                final String openId = platform.getDb().getUserId();
                float _amount;
                try { //防止转换异常崩溃
                    _amount = Float.valueOf(amountEdit.getText().toString());
                } catch (Exception e) {
                    // The amount text is unusable here, so it is cleared on the main thread and
                    // the account is removed before returning.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            amountEdit.setText("");
                            HuiyouApplication.getInstance().shortToast("请重新输入");
                        }
                    });
                    cancleAuth();
                    return;
                }
                // Converted to cents the same way as in showPasswordDialog, e.g. 12.5 is sent as
                // "1250".
                requestParams.put("Amount", String.valueOf(Math.round(_amount * 100)));
                requestParams.put("OpenId", openId);
                requestParams.put("Password", payPassword);
                // Posted because submitWithdrawal shows a progress dialog, which must happen on
                // the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        submitWithdrawal();
                    }
                });
            }
            // The account is removed after each completion so the next withdrawal authorizes
            // again.
            cancleAuth();
        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    HuiyouApplication.getInstance().shortToast("调用微信失败");
                }
            });
            cancleAuth();
        }

        @Override
        public void onCancel(Platform platform, int i) {
            HuiyouApplication.getInstance().shortToast("提现取消");
            cancleAuth();
        }
    };

    /**
     * 取消授权
     */
    public void cancleAuth() {
        // Looks up the platform without a context, unlike startWechatAuth, and removes its stored
        // account.
        Platform wxPlatform = ShareSDK.getPlatform(Wechat.NAME);
        wxPlatform.removeAccount();
    }

    /**
     * The amount must be a balance in cents; loadAmountFromIntent reads it back under the same
     * "amount" key.
     */
    public static void goToWithdrawalsActivity(Context context, int amount) {
        Intent i = new Intent(context, WithdrawalsActivity.class);
        i.putExtra("amount", amount);
        context.startActivity(i);
    }

}
