/*
 * Lets the user pay a red-envelope order either from the account balance or through WeChat, and
 * closes the screen once a matching confirmation arrives. onCreate registers a broadcast listener
 * and binds the views. loadData then decodes the order from the intent and fetches the balance in
 * the background; the balance decides whether the balance row can be selected. Tapping send places
 * the order on the server, stores the returned order string on bonusOrder, and routes it to a
 * password dialog, a direct balance payment or the WeChat pay screen. Network callbacks hop back
 * to the main thread before touching views, and a broadcast on id 23 carrying the same order
 * string re-broadcasts the order on id 22 and finishes the activity.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiBonusOrder;
import net.alvolia.meetyou.models.TiChargeOrder;
import net.alvolia.meetyou.network.BonusProcessor;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.ui.dialogs.PasswordInputDialog;
import net.alvolia.meetyou.wxapi.WXPayEntryActivity;

public class RedEnvelopeOnlinePayActivity extends SwipeBackActivity implements View.OnClickListener {

    private TiToolbar toolbar;
    private TextView moneyText, balanceDesText;
    private ImageView wechatChoseIcon, balanceChoseIcon;
    private RelativeLayout wechatLayout, balanceLayout;
    private Button sendButton;
    /**
     * Decoded from the intent in loadData. Its orderString is filled in after the server accepts
     * the order, and incoming broadcasts are later matched against it.
     */
    private TiBonusOrder bonusOrder;
    /**
     * Created in loadData on the UI thread, so every runnable posted to it from a network callback
     * runs on the main thread.
     */
    private Handler handler;
    /**
     * amount is the order's cent value divided by 100. balance stays 0 until the balance query
     * succeeds.
     */
    private double amount, balance = 0d;
    /**
     * Held in a field so the delayed keyboard task can reach the dialog created inside the
     * error-count callback.
     */
    private PasswordInputDialog passwordDialog;
    /**
     * Set by the two payment-option rows. False, the default, sends the order down the WeChat
     * path.
     */
    private boolean useBalance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_envelope_online_pay);
        // Paired with the unregister in onDestroy, which must pass the same id and the same
        // listener instance.
        TiBroadcast.registerBroadcastListener(23, broadcastListener);
        initFindView();
        initListener();
        // Must run after initFindView, since it writes to moneyText, and the balance callback
        // writes to balanceDesText and balanceLayout.
        loadData();
    }

    private void initFindView() {
        toolbar = (TiToolbar)findViewById(R.id.tiToolbar);
        moneyText = (TextView)findViewById(R.id.tv_online_pay_money_right);
        wechatLayout = (RelativeLayout)findViewById(R.id.rl_online_pay_wechat);
        balanceLayout = (RelativeLayout)findViewById(R.id.rl_online_pay_balance);
        wechatChoseIcon = (ImageView) findViewById(R.id.iv_online_pay_wechat_chose);
        balanceChoseIcon = (ImageView) findViewById(R.id.iv_online_pay_balance_chose);
        balanceDesText = (TextView) findViewById(R.id.tv_online_pay_balance_des);
        sendButton = (Button) findViewById(R.id.btn_send_save);
    }

    private void initListener() {
        // the balance option only becomes clickable once the balance covers the amount
        wechatLayout.setOnClickListener(this);
        sendButton.setOnClickListener(this);
    }

    private void loadData() {
        handler = new Handler();
        // Deserializes the order that the caller serialized under the BONUSORDER extra.
        bonusOrder = TiObjectConverter.getObject(TiBonusOrder.class, getIntent().getByteArrayExtra("BONUSORDER"));
        // The order stores cents, so dividing by 100 gives the displayed value; for example, 1250
        // becomes 12.5.
        amount = Double.valueOf(bonusOrder.amount)/100;
        toolbar.setToolbarBg();
        DecimalFormat decimalFormat = new DecimalFormat(getString(R.string.money_format));
        moneyText.setText(decimalFormat.format(amount)+" 元");
        // Runs asynchronously. Until it answers, balance is 0 and the balance row has no click
        // listener, so only the WeChat row can be chosen.
        BonusProcessor.getBalance(new TiCallback() {
            @Override
            public void process(Object o) {
                // A null result marks a failed query and is handled in the else branch of
                // showBalance.
                showBalance((Integer) o);
            }

            public void showBalance(final Integer integer) {
                // The callback can arrive off the main thread, so the view updates are posted to
                // the UI handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (integer != null) {
                            // Locale.US fixes the decimal separator to a dot so Double.parseDouble
                            // can read the formatted text back; a comma separator would make
                            // parsing throw.
                            DecimalFormat decimalFormat = new DecimalFormat(getString(R.string.money_format), new DecimalFormatSymbols(Locale.US));
                            // Rounds the cent balance through the money format before comparing it
                            // with amount; for example, 12345 cents gives 123.45 if the pattern
                            // keeps two decimals.
                            balance = Double.parseDouble(decimalFormat.format(integer / 100d));
                            balanceDesText.setText("可用 " + balance + " 元");
                            // An equal balance counts as enough. Only a strictly smaller balance
                            // greys the row and leaves it unclickable.
                            if (balance < amount)
                                balanceLayout.setBackgroundColor(ContextCompat.getColor(RedEnvelopeOnlinePayActivity.this, R.color.gray_background));
                            else {
                                balanceLayout.setBackgroundColor(ContextCompat.getColor(RedEnvelopeOnlinePayActivity.this, R.color.white));
                                balanceLayout.setOnClickListener(RedEnvelopeOnlinePayActivity.this);
                            }
                        } else {
                            // On failure the row stays greyed and unclickable, leaving WeChat as
                            // the only option.
                            balanceLayout.setBackgroundColor(ContextCompat.getColor(RedEnvelopeOnlinePayActivity.this, R.color.gray_background));
                            HuiyouApplication.getInstance().shortToast("查询余额失败");
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Both option rows and the send button share this handler, which tells them apart by view
        // id.
        switch (v.getId()){
            case R.id.rl_online_pay_wechat:
                wechatChoseIcon.setImageResource(R.drawable.fenxiang_ic_select);
                balanceChoseIcon.setImageResource(R.drawable.fenxiang_ic_unselect);
                // Choosing either option enables send. The two rows are kept mutually exclusive
                // through the icons and the useBalance flag.
                sendButton.setEnabled(true);
                useBalance = false;
                break;
            case R.id.rl_online_pay_balance:
                wechatChoseIcon.setImageResource(R.drawable.fenxiang_ic_unselect);
                balanceChoseIcon.setImageResource(R.drawable.fenxiang_ic_select);
                useBalance = true;
                sendButton.setEnabled(true);
                break;
            case R.id.btn_send_save:
                // Disabled at once so repeated taps cannot place duplicate orders. Every path
                // below re-enables it except a successful direct balance payment.
                sendButton.setEnabled(false);
                BonusProcessor.sendBonusOrder(bonusOrder, new TiCallback() {
                    @Override
                    public void process(Object o) {
                        // The server reply is the order string, or null when placing the order
                        // failed.
                        handleOrderString((String) o);
                    }

                    public void handleOrderString(final String s) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (s != null) {
                                    // Stored before branching so the broadcast listener can match
                                    // the later confirmation against it.
                                    bonusOrder.orderString = s;
                                    if (useBalance) {
                                        // Balance payments first ask whether the account has a
                                        // payment password. The answer chooses between the
                                        // password dialog and a direct payment.
                                        BonusProcessor.checkHasPassword(new TiCallback<Boolean>() {
                                            @Override
                                            public void process(Boolean aBoolean) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (aBoolean) {
                                                            // Fetches the wrong-password record so the dialog
                                                            // can open in its locked state when needed.
                                                            BonusProcessor.getPassWordErrorCounts(new TiCallback() {
                                                                @Override
                                                                public void process(Object o) {
                                                                    handleErrorCounts((TiMessage) o);
                                                                }

                                                                public void handleErrorCounts(final TiMessage tiMessage) {
                                                                    handler.post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // Re-enabled before the null check, so the button
                                                                            // becomes usable again even if no dialog is shown.
                                                                            sendButton.setEnabled(true);
                                                                            if (tiMessage != null) {
                                                                                // Header 1 is read as an int and used as the error
                                                                                // count; header 2 is read as a long and converted
                                                                                // below.
                                                                                int errorCount = tiMessage.getHeader((byte) 1).getInt();
                                                                                // The cast applies to getLong() before the
                                                                                // divisions, which are then integer divisions. For
                                                                                // example, 150000 gives 2, and anything under 60000
                                                                                // gives 0.
                                                                                int minutes = (int) tiMessage.getHeader((byte) 2).getLong()/1000/60;
                                                                                // The dialog opens locked only with at least five
                                                                                // errors and one whole minute or more; for example,
                                                                                // 5 errors with 59000 left gives 0 minutes, so it
                                                                                // opens unlocked.
                                                                                if (errorCount >= 5 && minutes > 0)
                                                                                    passwordDialog = new PasswordInputDialog(RedEnvelopeOnlinePayActivity.this, amount, s, true);
                                                                                else
                                                                                    passwordDialog = new PasswordInputDialog(RedEnvelopeOnlinePayActivity.this, amount, s, false);
                                                                                // Clearing this flag and giving the dialog an
                                                                                // EditText view let the dialog window take soft
                                                                                // keyboard input.
                                                                                passwordDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                                                                                passwordDialog.setView(new EditText(RedEnvelopeOnlinePayActivity.this));
                                                                                passwordDialog.show();
                                                                                // The keyboard request waits 100 ms after show(). It
                                                                                // runs on the Timer's own thread, not the main
                                                                                // thread.
                                                                                Timer timer = new Timer();
                                                                                timer.schedule(new TimerTask() {
                                                                                    public void run() {
                                                                                        passwordDialog.setIsShowKeyboard(true);
                                                                                    }
                                                                                }, 100);
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        } else {
                                                            // With no password set, the balance payment is sent
                                                            // directly with an empty Password entry.
                                                            HashMap<String, String> map = new HashMap<>();
                                                            map.put("Password", new String());
                                                            map.put("OrderType", "1");
                                                            map.put("OrderString", s);
                                                            BonusProcessor.sendPayByPassword(map, new TiCallback<Boolean>() {
                                                                @Override
                                                                public void process(Boolean aBoolean) {
                                                                    // Uses runOnUiThread instead of the handler; either
                                                                    // way, the button update runs on the main thread.
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // On success the button stays disabled, and the
                                                                            // screen closes only through the broadcast listener.
                                                                            if (aBoolean)
                                                                                return;
                                                                            else
                                                                                sendButton.setEnabled(true);
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        // Re-enabled before leaving for the pay screen, so the
                                        // user can retry if they come back without paying.
                                        sendButton.setEnabled(true);
                                        // Pay is launched only when the app is installed. The
                                        // charge built from amount and the order string is handed
                                        // to WXPayEntryActivity.
                                        if (isWeChatAvilible()) {
                                            WXPayEntryActivity.onWechatPay(RedEnvelopeOnlinePayActivity.this, TiChargeOrder.getChargeBalance(amount, s));
                                        } else
                                            HuiyouApplication.getInstance().shortToast("未检测到微信应用");
                                    }
                                } else {
                                    sendButton.setEnabled(true);
                                    HuiyouApplication.getInstance().shortToast("红包下单失败...");
                                }
                            }
                        });
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Scans every installed package for the hard-coded package name. A null list counts as not
     * installed.
     */
    private boolean isWeChatAvilible() {
        final PackageManager packageManager = getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides any soft keyboard left open, such as the password dialog's, when the activity is
        // paused.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener registered in onCreate so broadcasts stop reaching a destroyed
        // activity.
        TiBroadcast.unRegisterBroadcastListener(23, broadcastListener);
    }

    /**
     * Listens on id 23 and finishes only when a message's header 10 string equals this order's
     * orderString.
     */
    private TiBroadcastListener broadcastListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            if (msg != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Messages carrying another order's string are ignored, and the screen
                        // stays open.
                        if (bonusOrder.orderString.equals(msg.getHeader((byte) 10).getString())) {
                            TiMessage message = new TiMessage((byte) 1);
                            message.setBody(TiObjectConverter.getBytes(bonusOrder));
                            // Passes the whole serialized order, with its orderString set, to id
                            // 22 listeners before closing.
                            TiBroadcast.sendLocalBroadcast(22, message);
                            finish();
                        }
                    }
                });
            }
        }
    };
}
