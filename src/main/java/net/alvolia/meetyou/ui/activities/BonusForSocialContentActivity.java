/*
 * Lets the user pay a reward for asking a question, a thank-you for an answer, or an event ticket,
 * choosing between a WeChat payment and the in-app balance. The mode is taken from the start
 * intent in onCreate, and the labels, notice text and balance check all depend on it. A typed
 * amount is normalized and kept in hundredths, and it gates both the confirm button and whether
 * balance payment may be chosen. Confirming sends a social order, then either pays from the
 * balance with an optional password or starts a WeChat payment. Success arrives as a password-pay
 * result or as broadcast 23, and both finish the activity with the serialized order as its result.
 */
package net.alvolia.meetyou.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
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

import java.util.HashMap;
import java.util.List;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiChargeOrder;
import net.alvolia.meetyou.models.TiSocialOrder;
import net.alvolia.meetyou.network.BonusProcessor;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.ui.dialogs.TiPasswordInputDialog;
import net.alvolia.meetyou.utils.AmountUtils;
import net.alvolia.meetyou.wxapi.WXPayEntryActivity;

public class BonusForSocialContentActivity extends SwipeBackActivity {

    private Handler handler;
    private TiToolbar toolbar;
    private TextView tagView1,tagView2;
    private EditText amountEdit;
    private RelativeLayout wechatLayout,balanceLayout;
    private ImageView wechatChoseIcon,balanceChoseIcon;
    private TextView balanceView;
    private Button confirmButton;
    private TextView noticeView;
    /**
     * Filled step by step (commentId in initState, amount and orderString on confirm), then
     * serialized into the result intent by returnSocialOrder.
     */
    private TiSocialOrder socialOrder;

    /**
     * Available balance in the same hundredths unit as amount. It stays 0 until the getBalance
     * callback sets it.
     */
    private int balance;
    /**
     * Amount in hundredths of a yuan. In Buy mode it comes from the intent; otherwise the text
     * watcher sets it.
     */
    private int amount;
    private long commentId;
    private long eventId;
    /**
     * Static, so one value is shared by all instances of the activity; initState overwrites it on
     * every onCreate, before any view setup reads it.
     */
    private static int state = 0;
    private static final int Ask =  0;
    private static final int Answer  = 1;
    private static final int Buy = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bonus_for_social_content);

        handler = new Handler();
        socialOrder = new TiSocialOrder();

        // Order matters: initFindView switches on state, and initPayView's performClick needs the
        // click listeners that initListener installs.
        initState();
        initFindView();
        initListener();
        initPayView();

        // Removed again in onDestroy, so the activity only reacts to message type 23 while it
        // exists.
        TiBroadcast.registerBroadcastListener(23, broadcastListener);
    }

    /**
     * A "commentid" extra selects Answer and an "eventid" extra selects Buy. Comment takes
     * priority when both are present, and with neither the mode is Ask. Missing numeric extras
     * fall back to 0.
     */
    private void initState(){
        if(getIntent().hasExtra("commentid")){
            state = Answer;
            commentId = getIntent().getLongExtra("commentid",0L);
            socialOrder.commentId = commentId;
        }else if(getIntent().hasExtra("eventid")){
            state = Buy;
            eventId = getIntent().getLongExtra("eventid",0L);
            amount = getIntent().getIntExtra("amount",0);
        }else{
            state = Ask;
        }
    }

    /**
     * Any message of type 23 finishes the activity with the order as its result. The message
     * content is not examined, and the work is posted to the handler so the views and finish run
     * on the thread that created it.
     */
    private TiBroadcastListener broadcastListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage tiMessage) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    returnSocialOrder();
                }
            });
        }
    };

    private void initFindView(){
        toolbar = (TiToolbar) findViewById(R.id.act_bonus_for_socialcontent_toolbar);
        tagView1 = (TextView) findViewById(R.id.act_bonus_for_socialcontent_bonus_tag1);
        tagView2 = (TextView) findViewById(R.id.act_bonus_for_socialcontent_bonus_tag2);
        amountEdit = (EditText) findViewById(R.id.act_bonus_for_socialcontent_bonus_edit);
        wechatLayout = (RelativeLayout) findViewById(R.id.act_bonus_for_socialcontent_pay_wechat_layout);
        balanceLayout = (RelativeLayout) findViewById(R.id.act_bonus_for_socialcontent_pay_balance_layout);
        wechatChoseIcon = (ImageView) findViewById(R.id.iv_online_pay_wechat_chose);
        balanceChoseIcon = (ImageView) findViewById(R.id.iv_online_pay_balance_chose);
        balanceView = (TextView) findViewById(R.id.act_bonus_for_socialcontent_balance_tv);
        confirmButton = (Button) findViewById(R.id.act_bonus_for_socialcontent_bonus_btn);
        noticeView = (TextView) findViewById(R.id.act_bonus_for_socialcontent_notice_tv);

        // Ask and Answer let the user type an amount and open the keyboard. Buy hides the input,
        // shows the fixed ticket price, and enables the confirm button at once, since amount is
        // already known.
        switch (state){
            case Ask:
                toolbar.setMidTitle("悬赏提问");
                tagView1.setText("悬赏提问");
                tagView2.setText("元，求答案");
                confirmButton.setText("塞赏金");
                toggleKeyboard(true);
                break;
            case Answer:
                toolbar.setMidTitle("感谢");
                tagView1.setText("我要感谢");
                tagView2.setText("元");
                confirmButton.setText("感谢");
                toggleKeyboard(true);
                break;
            case Buy:
                toolbar.setMidTitle("活动门票支付");
                tagView1.setText("门票金额");
                // amount is in hundredths, so 1250 is formatted by AmountUtils and followed by the
                // yuan sign.
                tagView2.setText(AmountUtils.getBanlanceString(amount)+"元");
                amountEdit.setVisibility(View.GONE);
                confirmButton.setText("确认支付");
                confirmButton.setEnabled(true);
                break;
        }
    }

    /**
     * Keeps the typed text in the form AmountUtils accepts, and derives amount, the confirm button
     * state and balance availability from it.
     */
    private TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            final String ruleString = getAmountByRule(charSequence.toString());
            // If normalizing changed the text, the corrected text is written back after this
            // callback returns. That write re-enters onTextChanged with text that now matches the
            // rule, so the else branch then runs once.
            if(!ruleString.equals(charSequence.toString())){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        amountEdit.setText(ruleString);
                        // Places the cursor after the rewritten text.
                        amountEdit.setSelection(ruleString.length());
                    }
                });
            }else{
                if(charSequence.toString().length() > 0){
                    float inputAmount = Float.valueOf(charSequence.toString());
                    // Rounded to the nearest hundredth: "12.5" gives 1250, and "1.17" gives 117
                    // although the float is a little below it.
                    amount = Math.round(100 * inputAmount);
                    // A value such as "0" or "0.00" still parses, but it leaves confirm disabled.
                    if(inputAmount > 0f){
                        confirmButton.setEnabled(true);
                    }else{
                        confirmButton.setEnabled(false);
                    }
                }else{ amount = 0; confirmButton.setEnabled(false); }

                // Balance payment is offered only when it covers the whole amount. With balance
                // 500 and amount 1250 it is disabled and WeChat is reselected; with amount 300 it
                // is re-enabled but not selected.
                if(amount <= balance && balance > 0){
                    balanceLayout.setBackgroundColor(ContextCompat.getColor(BonusForSocialContentActivity.this, R.color.white));
                    balanceLayout.setEnabled(true);
                } else disableBalancePay();
            }
        }
        @Override
        public void afterTextChanged(Editable editable) {}
    };

    private void initListener(){
        amountEdit.addTextChangedListener(amountWatcher);
        wechatLayout.setOnClickListener(payTypeClickListener);
        balanceLayout.setOnClickListener(payTypeClickListener);
        confirmButton.setOnClickListener(confirmClickListener);
    }

    /**
     * The two chooser icons act as a radio pair, and the confirm handler reads balanceChoseIcon's
     * selected state to decide how to pay. Clicks on a disabled balanceLayout are not delivered,
     * so disableBalancePay keeps WeChat selected.
     */
    private View.OnClickListener payTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getId() == wechatLayout.getId()){
                wechatChoseIcon.setSelected(true);
                balanceChoseIcon.setSelected(false);
            }else{
                balanceChoseIcon.setSelected(true);
                wechatChoseIcon.setSelected(false);
            }
        }
    };

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (state){
                case Ask:
                case Answer:
                    // The order is sent to the server first. Only the order string it returns is
                    // then paid, either by password or through WeChat.
                    socialOrder.amount = amount;
                    BonusProcessor.sendSocialOrder(socialOrder, new TiCallback() {
                        @Override
                        public void process(Object obj) {
                            onOrderSent((String)obj);
                        }
                        public void onOrderSent(final String orderString){
                            // Stored before any payment call because payByPassword reads
                            // socialOrder.orderString.
                            socialOrder.orderString = orderString;
                            if(balanceChoseIcon.isSelected()){
                                BonusProcessor.checkHasPassword(new TiCallback<Boolean>() {
                                    @Override
                                    public void process(final Boolean aBoolean) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // With a password set, the dialog opens only after
                                                // the error count is known. Without one, payment
                                                // goes ahead at once with an empty password.
                                                if(aBoolean) {
                                                    BonusProcessor.getPassWordErrorCounts(new TiCallback() {
                                                        @Override
                                                        public void process(Object obj) {
                                                            onErrorCountReceived((TiMessage)obj);
                                                        }
                                                        public void onErrorCountReceived(final TiMessage tiMessage){
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // A null message means the count could not be
                                                                    // fetched, so no dialog is shown and the user is
                                                                    // asked to retry.
                                                                    if(tiMessage!=null) {
                                                                        int time = 0;
                                                                        int count = tiMessage.getHeader((byte) 1).getInt();
                                                                        // The cast applies to the long value before the
                                                                        // divisions, which divide it by 1000 and then by 60.
                                                                        // For example, 90000 gives 1 and 59999 gives 0.
                                                                        time = (int) tiMessage.getHeader((byte) 2).getLong() / 1000 / 60;
                                                                        boolean isLock = false;
                                                                        // The dialog is locked only when at least five
                                                                        // errors are recorded and the remaining time is at
                                                                        // least one whole unit. Count 5 with time 0 stays
                                                                        // unlocked.
                                                                        if (count < 5 || time <= 0) {
                                                                            isLock = false;
                                                                        } else {
                                                                            isLock = true;
                                                                        }
                                                                        showPasswordDialog(isLock);
                                                                    }else{
                                                                        HuiyouApplication.getInstance().shortToast("请重试");
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                }else{
                                                    payByPassword("");
                                                }
                                            }
                                        });
                                    }
                                });
                            }else if(isWeChatAvilible()){
                                // The WeChat charge is built from the same amount and server order
                                // string as the order just sent. The success path then relies on
                                // broadcast 23.
                                TiChargeOrder chargeOrder = TiChargeOrder.getSocialCharge(amount, orderString);
                                WXPayEntryActivity.onWechatPay(BonusForSocialContentActivity.this, chargeOrder);
                            }else{
                                HuiyouApplication.getInstance().shortToast("未检测到微信应用");
                            }
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Sets up the notice, defaults the payment method to WeChat, and then asynchronously fetches
     * the balance to decide whether balance payment is offered and preselected.
     */
    private void initPayView(){

        if(state == Ask){
            SpannableStringBuilder builder = new SpannableStringBuilder("小提示：悬赏提问有效期为7天，超时无采纳答案，赏金将直接退回至“我的钱包”中");
            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    view.getContext().startActivity(new Intent(view.getContext(), MyWalletActivity.class));
                }
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(ContextCompat.getColor(noticeView.getContext(), R.color.text_username));
                    ds.setUnderlineText(false);
                }
            };
            // The span covers the four characters before the closing quote and final character,
            // which are the wallet name inside the quotes. Tapping them opens MyWalletActivity.
            builder.setSpan(span, builder.length()-6, builder.length()-2, 0);
            noticeView.setText(builder);
            noticeView.setMovementMethod(LinkMovementMethod.getInstance());
        }else{
            noticeView.setVisibility(View.GONE);
        }

        // Until the balance arrives, balance payment is greyed out and disabled, and WeChat is
        // shown as chosen.
        disableBalancePay();
        wechatLayout.performClick();

        BonusProcessor.getBalance(new TiCallback() {
            @Override
            public void process(Object obj) {
                onBalanceReceived((Integer)obj);
            }
            public void onBalanceReceived(final Integer integer){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null balance is treated as 0, which disables balance payment.
                        if(integer == null) balance = 0;
                        else balance = integer;
                        balanceView.setVisibility(View.VISIBLE);
                        balanceView.setText("可用 "+AmountUtils.getBanlanceString(balance)+" 元");

                        // In Buy mode the fixed price must be covered. In the other modes a
                        // positive balance is enough here, because the text watcher rechecks it
                        // against the typed amount. performClick then selects balance as the
                        // default method.
                        if(balance > 0 && (state != Buy || balance >= amount) ) {
                            balanceLayout.setBackgroundColor(ContextCompat.getColor(BonusForSocialContentActivity.this, R.color.white));
                            balanceLayout.setEnabled(true);
                            balanceLayout.performClick();
                        }else{
                            disableBalancePay();
                        }
                    }
                });
            }
        });
    }

    /**
     * Also forces the WeChat icon selected, so a disabled balance option is never the chosen
     * method.
     */
    private void disableBalancePay(){
        balanceLayout.setBackgroundColor(ContextCompat.getColor(BonusForSocialContentActivity.this, R.color.gray_background));
        balanceLayout.setEnabled(false);
        balanceChoseIcon.setSelected(false);
        wechatChoseIcon.setSelected(true);
    }

    private String getAmountByRule(String amountStr){
        return AmountUtils.getAmountByRule(amountStr);
    }

    /**
     * Scans all installed packages for WeChat's package name. Returns false when the list is null
     * or the name is absent.
     */
    private boolean isWeChatAvilible(){
        final PackageManager packageManager = this.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息

        if(pinfo != null){
            for(int i = 0; i < pinfo.size(); i++){
                String pn = pinfo.get(i).packageName;
                if(pn.equals("com.tencent.mm"))
                    return true;
            }
        }
        return false;
    }

    /**
     * The dialog receives the amount to display and the lock flag. The callback is attached after
     * show, and its result goes to passwordCallback.
     */
    private void showPasswordDialog(boolean isLock) {
        passDialog = new TiPasswordInputDialog(this, amount, "", isLock);
        passDialog.show();
        passDialog.setCallback(passwordCallback);
    }

    private TiPasswordInputDialog passDialog;
    /**
     * Hides the keyboard and submits the entered password for the current order.
     */
    private TiCallback<String> passwordCallback = new TiCallback<String>(){
        @Override
        public void process(String obj) {
            onPasswordEntered(obj);
        }
        public void onPasswordEntered(String password){
            toggleKeyboard(false);
            payByPassword(password);
        }
    };

    /**
     * Pays the server order string from the balance, with order type "3" and the given password,
     * which is empty when none is set. A true result finishes with the order; false only shows a
     * wrong-password toast, so the user may retry.
     */
    private void payByPassword(String password){
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("Password", password);
        parameters.put("OrderType", "3");
        parameters.put("OrderString", socialOrder.orderString);
        BonusProcessor.sendPayByPassword(parameters, new TiCallback<Boolean>() {
            @Override
            public void process(final Boolean aBoolean) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(aBoolean){
                            returnSocialOrder();
                        }else {
                            HuiyouApplication.getInstance().shortToast("密码错误");
                        }
                    } });
            }
        });

    }

    /**
     * Returns the order as bytes made by TiObjectConverter, plus the comment id in Answer mode,
     * then finishes. Both the password path and broadcast 23 end here.
     */
    private void returnSocialOrder(){
        Intent intent = new Intent(BonusForSocialContentActivity.this, SocialPostContentActivity.class);
        intent.putExtra("socialorder", TiObjectConverter.getBytes(socialOrder));
        if(commentId > 0L) intent.putExtra("commentid",commentId);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard whenever the activity leaves the foreground.
        toggleKeyboard(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TiBroadcast.unRegisterBroadcastListener(23, broadcastListener);
    }

    /**
     * Runs after 200 ms. true focuses the amount field and shows the keyboard with flag 2, the
     * framework's SHOW_FORCED; false hides it using the field's window token.
     */
    private void toggleKeyboard(final boolean BLOCK){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(BLOCK){
                    amountEdit.setFocusable(true);
                    amountEdit.requestFocus();
                    InputMethodManager inputManager =
                            (InputMethodManager) amountEdit.getContext().
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(amountEdit, 2);
                }else{
                    ((InputMethodManager) BonusForSocialContentActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(amountEdit.getWindowToken(), 0);
                }
            }
        },200);
    }

    /**
     * Starts in Answer mode when commentId is positive and in Ask mode otherwise. The result comes
     * back through onActivityResult with requestCode.
     */
    public static void goToBonusForSocialActivity(final Activity ctx, long commentId, int requestCode){
        Intent intent = new Intent(ctx, BonusForSocialContentActivity.class);
        if(commentId > 0L) intent.putExtra("commentid", commentId);
        ctx.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts in Buy mode with a fixed ticket amount in hundredths. It uses startActivity, so no
     * request code is attached.
     */
    public static void goToBonusForSocialActivity(final Context ctx, long eventId, int amount){
        Intent intent = new Intent(ctx, BonusForSocialContentActivity.class);
        intent.putExtra("eventid", eventId);
        intent.putExtra("amount",amount);
        ctx.startActivity(intent);
    }
}
