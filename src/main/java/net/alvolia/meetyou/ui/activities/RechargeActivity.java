/*
 * Lets the user type a top-up amount, confirm it in a dialog and then pay through the WeChat app.
 * Each edit passes through amountWatcher, which rewrites text that breaks the AmountUtils rule,
 * stores accepted text in params under "Amount" and enables the next button only for amounts above
 * 0 and at most 5000. The next button hides the keyboard and opens the confirm dialog. Its confirm
 * button checks that WeChat is installed and calls requestWechatPay, which sends a charge order
 * and, once BonusProcessor returns order info, posts a PayReq to WeChat through handler. A null
 * message on broadcast 24 closes the activity.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.List;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiChargeOrder;
import net.alvolia.meetyou.models.WXOrderInfo;
import net.alvolia.meetyou.network.BonusProcessor;
import net.alvolia.meetyou.ui.dialogs.TiProgressDialog;
import net.alvolia.meetyou.ui.dialogs.TiRechargeConfirmDialog;
import net.alvolia.meetyou.utils.AmountUtils;

public class RechargeActivity extends SwipeBackActivity{
    private TiProgressDialog progressDialog;
    private TiRechargeConfirmDialog confirmDialog;

    /**
     * Holds the last amount text that passed the rule under the key "Amount". It is written before
     * the range check, so it can hold 0 or more than 5000, but the next button then stays
     * disabled.
     */
    private HashMap<String, String> params;

    private EditText amountEdit;
    private Button nextButton;

    // 充值金额的长度
    private int lastAmountLength;

    /**
     * Set when the broadcast asks to close; onResume calls finish again whenever it is set.
     */
    private boolean finishPending = false;

    /**
     * Created in onCreate, so posts run on that thread's looper; the text rewrite, the order
     * result and the delayed keyboard changes all go through it.
     */
    private Handler handler;

    private TiBroadcastListener broadcastListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            if (msg == null) {
                finishPending = true;
                RechargeActivity.this.finish();
            }
        }
    };

            // 下一步点击事件
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 隐藏输入法
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(amountEdit.getWindowToken(), 0);

            showConfirmDialog();
        }
    };
    // 确认点击事件
    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissConfirmDialog();

            // 判断是否安装微信
            if (isWechatInstalled()) {
                requestWechatPay();
            } else {
                HuiyouApplication.getInstance().shortToast("未检测到微信应用");
            }
        }
    };
    // 金额改变事件
    private TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // When AmountUtils changes the text, the corrected text is posted rather than set
            // here, so the EditText is not changed from inside its own change callback. Setting it
            // fires the watcher again with the corrected text, and the cursor is moved to the end.
            String temp = getAmountByRule(s.toString());
            if (!temp.equals(s.toString())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        amountEdit.setText(temp);
                        amountEdit.setSelection(temp.length());
                    }
                });
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null && s.length() > 0) {
                String ruleString = getAmountByRule(s.toString());
                // Text that breaks the rule is skipped here and left to the posted rewrite, so
                // only corrected text reaches params and the button state.
                if (ruleString.equals(s.toString())) {
                    params.put("Amount", s.toString());
                    double amount = Double.valueOf(s.toString());
                    // The toast shows only when the text got shorter than before yet still exceeds
                    // 5000. Going from "60000" to "6000" shows it, while typing "5001" after "500"
                    // only disables the button.
                    if (amount > 5000) {
                        nextButton.setEnabled(false);
                        if (lastAmountLength > s.length()) {
                            HuiyouApplication.getInstance().shortToast("充值金额不能大于5000");
                        }
                    } else if (amount == 0) {
                        nextButton.setEnabled(false);
                    } else {
                        nextButton.setEnabled(true);
                    }
                }
                lastAmountLength = s.length();
            } else {
                // Empty text resets the length and disables the button; params keeps the previous
                // amount.
                lastAmountLength = 0;
                nextButton.setEnabled(false);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TiBroadcast.registerBroadcastListener(24, broadcastListener);

        setContentView(R.layout.activity_recharge);

        handler = new Handler();

        initFindView();
        initListener();
        initRecordMap();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setInputFocus(true);
        if (finishPending) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        setInputFocus(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TiBroadcast.unRegisterBroadcastListener(24, broadcastListener);
    }


    private void initFindView() {
        amountEdit = (EditText) findViewById(R.id.act_recharge_edit);
        nextButton = (Button) findViewById(R.id.act_recharge_next_bt);
    }

    private void initListener() {
        amountEdit.addTextChangedListener(amountWatcher);
        nextButton.setOnClickListener(nextClickListener);
    }

    private void initRecordMap() {
        params = new HashMap<>();
    }

    private String getAmountByRule(String text) {
        return AmountUtils.getAmountByRule(text);
    }

    /**
     * 生成并发送充值订单到后台，拿到回传的微信支付信息之后，吊起微信支付
     */
    private void requestWechatPay() {
        TiChargeOrder order;
        try {
            // The amount text is parsed as a double. Text that can't be parsed shows a toast and
            // returns, before any order is sent or the progress dialog is shown.
            order = TiChargeOrder.getChargeBalance(Double.valueOf(params.get("Amount")), "");
        } catch (NumberFormatException e) {
            HuiyouApplication.getInstance().shortToast("输入金额有误，请重试");
            return;
        }

        // The progress dialog stays up until the order result comes back; the posted Runnable
        // hides it for both a null and a non-null result.
        showProgressDialog();
        BonusProcessor.sendChargeOrder(order, new TiCallback() {
            @Override
            public void process(Object obj) {
                WXOrderInfo wxOrderInfo = (WXOrderInfo) obj;
                handleOrder(wxOrderInfo);
            }

            public void handleOrder(final WXOrderInfo wxOrderInfo) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        if (wxOrderInfo != null) {
                            // Every PayReq field comes from the returned order except
                            // packageValue, which is the fixed value the WeChat app-pay request
                            // takes. sendReq hands the request to the WeChat app.
                            IWXAPI msgApi = WXAPIFactory.createWXAPI(RechargeActivity.this, "YOUR_WECHAT_APP_ID", false);
                            PayReq request = new PayReq();
                            request.appId = wxOrderInfo.appId;
                            request.partnerId = wxOrderInfo.mch_id;
                            request.prepayId = wxOrderInfo.prepay_id;
                            request.packageValue = "Sign=WXPay";
                            request.nonceStr = wxOrderInfo.nonce_str;
                            request.timeStamp = wxOrderInfo.timeStamp;
                            request.sign = wxOrderInfo.sign;
                            msgApi.sendReq(request);
                        } else {
                            HuiyouApplication.getInstance().shortToast("请重试 ");
                        }
                    }
                });
            }
        });
    }

    /**
     * Scans all installed packages for WeChat's package name and returns true at the first match;
     * a null list or no match gives false.
     */
    private boolean isWechatInstalled() {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        List<PackageInfo> infos = pm.getInstalledPackages(0);
        if (infos != null) {
            for (int i = 0; i < infos.size(); i++) {
                PackageInfo info = infos.get(i);
                if (info.packageName.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return installed;
    }


    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new TiProgressDialog(this, "");
        }
        progressDialog.show();
    }

    private void hideProgressDialog() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showConfirmDialog() {
        if (confirmDialog == null) {
            confirmDialog = new TiRechargeConfirmDialog(this);
        }

        // Converts the amount to a whole count of hundredths before formatting. For "12.5", 12.5f
        // * 100 = 1250, and Math.round gives 1250, which getBanlanceString turns into the
        // displayed text.
        confirmDialog.setBalance(AmountUtils.getBanlanceString(Math.round(Float.valueOf(params.get("Amount")) * 100)));
        confirmDialog.setConfirmClickListener(confirmClickListener);
        confirmDialog.show();
    }

    private void dismissConfirmDialog() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
    }

    /**
     * 设置输入框获取焦点
     */
    private void setInputFocus(final boolean show) {
        // Runs 200 ms later on handler. With show true it focuses amountEdit and asks the input
        // method to show the keyboard; with false it hides the keyboard using the field's window
        // token.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    amountEdit.setFocusable(true);
                    amountEdit.requestFocus();
                    InputMethodManager inputManager =
                            (InputMethodManager) amountEdit.getContext().getSystemService(INPUT_METHOD_SERVICE);

                    inputManager.showSoftInput(amountEdit, 2);
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(amountEdit.getWindowToken(), 0);

                }
            }
        }, 200);

    }
}
