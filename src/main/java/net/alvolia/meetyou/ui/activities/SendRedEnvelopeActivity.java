/*
 * Collects the amount, count and note for a red envelope in a one-to-one or group chat, builds a
 * TiBonusOrder from them, and opens the online payment screen with the order serialized. loadData
 * reads the chat model from the intent and sets the recipient, the order type and the group-only
 * controls. The count, amount and note watchers then update the shared fields amount and count and
 * call refreshTotal, which recomputes the total label, the order amount in cents and whether the
 * send button is enabled. A broadcast listener, registered under id 22 in onCreate and removed in
 * onDestroy, returns the resulting order to the chat screen as this activity's result and closes
 * it.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiBonusOrder;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.utils.TiEmojiHelper;

public class SendRedEnvelopeActivity extends SwipeBackActivity implements View.OnClickListener{

    private ImageView toolbarCancel;
    private TextView typeText;
    private TextView sendToText;
    private TextView sumText;
    private RelativeLayout countLayout;
    private RelativeLayout sendLayout;
    private ImageView moneyIcon;
    private EditText countEdit;
    private EditText moneyEdit;
    private EditText contentEdit;
    private TextView totalText;
    private Button saveButton;
    private TextView moneyLeftText;
    private TextView tipText;

    /**
     * The order under construction: toid and type are set in loadData, amount in refreshTotal, and
     * number, isGroup and body only when the send button is pressed.
     */
    private TiBonusOrder bonusOrder;

    /**
     * Value typed into moneyEdit: the total in the default mode, or the sum for each envelope when
     * isLuckyMode is true.
     */
    private double amount = 0;
    /**
     * Envelope count: fixed at 1 for a one-to-one chat, otherwise read from countEdit, with empty
     * text read as 0.
     */
    private int count = 0;
    private TiChatListModel chatModel;
    private String targetName;
    /**
     * When true, moneyEdit holds the amount for each envelope, the total is amount times count,
     * and the order is type 1. When false, moneyEdit holds the total, the order is type 2, and the
     * tip text describes random shares.
     */
    private boolean isLuckyMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_red_envelope);
        // Registered before the views are set up and removed under the same id in onDestroy, so a
        // result broadcast that arrives while this screen exists closes it.
        TiBroadcast.registerBroadcastListener(22, broadcastListener);

        initFindView();
        initListener();
        loadData();
    }

    /*
    * 初始化控件
    * */
    private void initFindView(){
        toolbarCancel = (ImageView) findViewById(R.id.toolbar_left_cancel);
        sendToText = (TextView) findViewById(R.id.tv_send_to);
        sumText = (TextView) findViewById(R.id.tv_send_sum);
        countLayout = (RelativeLayout) findViewById(R.id.rl_send_count);
        sendLayout = (RelativeLayout) findViewById(R.id.rl_send_v2);
        countEdit = (EditText) findViewById(R.id.et_send_count);
        moneyLeftText = (TextView) findViewById(R.id.tv_send_money_left);
        moneyIcon = (ImageView) findViewById(R.id.iv_send_money_icon);
        moneyEdit = (EditText) findViewById(R.id.et_send_money);
        tipText = (TextView) findViewById(R.id.tv_send_tip);
        typeText = (TextView) findViewById(R.id.tv_send_type);
        contentEdit = (EditText) findViewById(R.id.et_send_content);
        totalText = (TextView) findViewById(R.id.tv_send_money_total);
        saveButton = (Button) findViewById(R.id.btn_send_save);
    }

    /*
    * 初始化监听
    * */
    private void initListener(){
        toolbarCancel.setOnClickListener(this);
        typeText.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    /*
    * 加载数据:
    * 从聊天界面接收ChatListModel实体类，获取会话类型和目标id
    * 单聊时用人名作为发送对象，红包个数为1
    * 群聊时，显示群聊相关控件，用群名作为发送对象
    * 最终UI通过amount和count数值和监听类进行变化
    * */
    private void loadData() {
        chatModel = TiObjectConverter.getObject(TiChatListModel.class, getIntent().getByteArrayExtra("MODEL"));

        // Watchers are attached before the initial setup, but the setup below changes only plain
        // TextViews and visibility, so none of them fires here.
        countEdit.addTextChangedListener(new CountWatcher());
        moneyEdit.addTextChangedListener(new AmountWatcher());
        contentEdit.addTextChangedListener(contentWatcher);

        bonusOrder = new TiBonusOrder();
        bonusOrder.toid = chatModel.sessionId;
        // In a one-to-one chat there is a single recipient, so count is fixed at 1 and the order
        // is type 1.
        if(!chatModel.isGroup()){
            TiUserInfo userInfo = TiUserInfoMap.get(chatModel.sessionId);
            targetName = userInfo.getNickName();
            count = 1;
            bonusOrder.type = 1;
        }else{
            count = 0;
            sumText.setVisibility(View.VISIBLE);
            countLayout.setVisibility(View.VISIBLE);
            sendLayout.setVisibility(View.VISIBLE);
            tipText.setVisibility(View.VISIBLE);
            typeText.setVisibility(View.VISIBLE);
            bonusOrder.type = 2;
            // isLuckyMode is still false on this first load, so a group screen starts in
            // total-amount mode with type 2.
            if(!isLuckyMode){
                moneyIcon.setVisibility(View.VISIBLE);
                moneyLeftText.setText("总金额");
                tipText.setText("成员们领取的金额随机,");
                typeText.setText("切换为普通红包");
            }
            // The member count only feeds the label; it does not bound the envelope count, which
            // refreshTotal caps at 100.
            int size = TiGroupDb.getGroupMembers(this, chatModel.sessionId).size();
            sumText.setText("本群共" + size + "人");
            TiGroupInfo info = TiGroupDb.getGroupInfo(this, chatModel.sessionId);
            targetName = info.name;
        }
        sendToText.setText("发给\"" + targetName + "\"的红包");
    }

    /*
    * 点击事件：取消、保存（跳转到支付页面）、切换红包类型。
    * 切换类型时对bonusOrder的类型和金额输入框做不同的操作
    * */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.toolbar_left_cancel:
                finish();
                break;
            case R.id.btn_send_save:
                // number, isGroup and body are filled only at this point; the amount in cents was
                // already kept current by refreshTotal.
                bonusOrder.number = count;
                bonusOrder.isGroup = chatModel.isGroup();
                // A blank or whitespace-only note falls back to the default greeting. Any other
                // note is sent untrimmed.
                if(contentEdit.getText().toString().trim().equals("")){
                    bonusOrder.body = "恭喜发财，鸿运到来！";
                } else{
                    bonusOrder.body = contentEdit.getText().toString();
                }
                Intent intent = new Intent(SendRedEnvelopeActivity.this, RedEnvelopeOnlinePayActivity.class);
                intent.putExtra("BONUSORDER", TiObjectConverter.getBytes(bonusOrder));
                startActivity(intent);
                break;
            case R.id.tv_send_type:
                // Once moneyEdit has text, refreshTotal has written totalText with a leading "￥",
                // so substring(1) leaves just the formatted number.
                String str = totalText.getText().toString();
                if (isLuckyMode){
                    isLuckyMode = false;
                    bonusOrder.type = 2;
                    moneyIcon.setVisibility(View.VISIBLE);
                    moneyLeftText.setText("总金额");
                    tipText.setText("成员们领取的金额随机,");
                    typeText.setText("切换为普通红包");
                    // Leaving per-envelope mode writes the old total (amount times count) into
                    // moneyEdit as the new total, so the sum paid stays the same. The setText
                    // fires AmountWatcher, which sees the new mode.
                    if (!moneyEdit.getText().toString().equals("")){
                        moneyEdit.setText(str.substring(1));
                    } else{
                        moneyEdit.setText("");
                    }
                }else {
                    isLuckyMode = true;
                    bonusOrder.type = 1;
                    moneyIcon.setVisibility(View.GONE);
                    moneyLeftText.setText("单个金额");
                    tipText.setText("成员们领取的金额相同,");
                    typeText.setText("切换为拼手气红包");

                    DecimalFormat decimalFormat = new DecimalFormat(getString(R.string.money_format), DecimalFormatSymbols.getInstance(Locale.US));
                    if (!moneyEdit.getText().toString().equals("")){
                        // Entering per-envelope mode divides the total by count (by 1 when count
                        // is 0). For example, a total of 10 over 4 envelopes writes 2.5 in
                        // money_format. A total of 10 over 3 gives 3.33 each and a 9.99 total if
                        // the format keeps two decimals.
                        moneyEdit.setText(decimalFormat.format(Double.valueOf(str.substring(1)) / ((count != 0 ? count : 1))));
                    } else {
                        moneyEdit.setText("");
                    }
                }
                // When moneyEdit was empty, the watcher's empty branch skips refreshTotal, so this
                // call recomputes the total, the order amount and the button for the new mode.
                refreshTotal();
                break;
        }
    }

    /*
    * 页面主要数据改变后金额信息的更新
    * 两种模式中获取useMoney的操作不同，每个人最多设置的金额不一样
    * 最后根据金额和个数确认保存按钮是否可点击，并显示总金额
    * */
    private void refreshTotal() {
        double useMoney;
        DecimalFormat decimalFormat = new DecimalFormat(getString(R.string.money_format), DecimalFormatSymbols.getInstance(Locale.US));
        if (chatModel.isGroup()) {
            if (isLuckyMode) {
                // In per-envelope mode the 200 limit applies to each share, and the total is the
                // share times the count, e.g. 5 × 3 = 15.
                useMoney = amount * count;
                if (amount > 200) {
                    HuiyouApplication.getInstance().shortToast("红包金额不得超过200元");
                }
            } else {
                // In total mode the limit scales at 200 per envelope. With count 0 or 1 no toast
                // is shown here, though the button check below still blocks a total above 200.
                if (count > 1) {
                    if (amount > 200 * count) {
                        HuiyouApplication.getInstance().shortToast("红包金额不得超过" + (200 * count) + "元");
                    }
                }
                useMoney = amount;
            }
        } else {
            useMoney = amount;
            if (amount > 200) {
                HuiyouApplication.getInstance().shortToast("红包金额不得超过200元");
            }
        }
        // Share per envelope. With count 0 this is Infinity or NaN, and the count > 0 test below
        // rejects it.
        double singMoney = useMoney / count;
        DecimalFormat decimalFormat2 = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        // Converts the total to whole cents. Rounding to money_format first, then formatting the
        // product with pattern "0", rounds before the int cast. For example, 0.29 × 100 is
        // 28.999999999999996 as a double and becomes 29 rather than truncating to 28.
        bonusOrder.amount = (int)(Double.parseDouble(decimalFormat2.format(Double.parseDouble(decimalFormat.format(useMoney)) * 100)));
        if (singMoney >0 && singMoney < 0.01){
            HuiyouApplication.getInstance().shortToast("单个红包不得低于0.01元");
        }
        // The button needs 1 to 100 envelopes of at least 0.01 each. Beyond that, one-to-one chats
        // and per-envelope mode are blocked when amount exceeds 200. Total mode is blocked only
        // when amount exceeds 200 per envelope, since amount > count * 200 already implies amount
        // > 200.
        if (singMoney >= 0.01 && count <= 100 && count >0){
            if (!chatModel.isGroup() || isLuckyMode || amount > count * 200){
                if (amount > 200){
                    saveButton.setEnabled(false);
                } else saveButton.setEnabled(true);
            } else saveButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
        }
        totalText.setText("￥" + decimalFormat.format(useMoney));
    }

    /*
    *红包个数监听类，更新个数及总金额，当发红包的个数大于100个时将保存按钮关闭
    * */
    class CountWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Empty text counts as 0 envelopes, which refreshTotal treats as invalid.
            count = Integer.parseInt(editable.toString().equals("") ? "0" : editable.toString());
            // The disable here is repeated by refreshTotal, whose count <= 100 test keeps the
            // button off.
            if (count > 100){
                saveButton.setEnabled(false);
                HuiyouApplication.getInstance().shortToast("一次最多发100个红包");
            }
            refreshTotal();
        }
    }

    /*
    *金额输入监听类，输入以“.”开头时自动补“0”，为空时关闭保存按钮并将总金额置为0
    * */
    class AmountWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (!editable.toString().equals("")){
                // A leading "." gets a "0" in front. The setText re-enters this watcher, which
                // parses the new text and refreshes, and this call then repeats the same parse:
                // ".5" becomes "0.5" and amount 0.5.
                if (editable.toString().substring(0, 1).equals(".")){
                    moneyEdit.setText("0" + editable.toString());
                    // setText resets the caret, so it is moved back to the end of the corrected
                    // text.
                    moneyEdit.setSelection(moneyEdit.getText().length());
                    amount = Double.parseDouble("0" + editable.toString());
                    refreshTotal();
                }else {
                    amount = Double.parseDouble(editable.toString());
                    refreshTotal();
                }
            } else {
                // A cleared field skips refreshTotal, so the total label and the button are set
                // here directly.
                amount = 0;
                saveButton.setEnabled(false);
                totalText.setText("￥0.00");
            }
        }
    }

    /*
    * 红包备注监听类，将文本中的emoji表情转换后重新显示
    * */
    TextWatcher contentWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The watcher removes itself before its own setText, which would otherwise fire
            // afterTextChanged again without end, and re-adds itself after.
            contentEdit.removeTextChangedListener(contentWatcher);
            // The caret position is saved and then clamped to the new length, since the converted
            // text may differ in length from what was typed.
            int selection = contentEdit.getSelectionEnd();
            contentEdit.setText(TiEmojiHelper.findEmoji(s.toString(), SendRedEnvelopeActivity.this, 20));
            contentEdit.setSelection(Math.max(0, Math.min(selection, contentEdit.getText().length())));
            contentEdit.addTextChangedListener(contentWatcher);
        }
    };

    /*
    *广播信息接收类，收到结果后将其返回给会话页面并关闭当前页面
    * */
    private TiBroadcastListener broadcastListener = new TiBroadcastListener() {
        @Override
        public void receive(final TiMessage msg) {
            // Messages without a body are ignored. The result is set and the screen closed on the
            // UI thread.
            if (msg != null && msg.getBody() != null){

                SendRedEnvelopeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(SendRedEnvelopeActivity.this, ChatActivity.class);
                        // The body's value goes back under "BONUSORDER" as RESULT_OK data to
                        // whichever activity started this one for a result.
                        intent.putExtra("BONUSORDER", msg.getBody().getValue());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }
    };

    /*
    *当页面暂停时软键盘隐藏
    * */
    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard through the decor view's window token, whichever field holds focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the listener no longer reaches this finished
        // activity.
        TiBroadcast.unRegisterBroadcastListener(22, broadcastListener);
    }
}
