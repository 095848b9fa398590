/*
 * Shows the details of one bonus order and who has picked it. gotoRedEnvelopeDetailsActivity packs
 * the order, the sender's user info and an isSender flag into the Intent. onCreate binds the
 * views, attaches click listeners, then loadData decodes those extras and fills the parts known at
 * once: avatar, nickname, message and formatted amount. It then asks BonusProcessor for the pick
 * records. The callback posts back to the main thread, where a header value, the pick list,
 * isGroup, isSender and order.type together choose which layouts are visible and which summary
 * text appears.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiBonusOrder;
import net.alvolia.meetyou.models.TiBonusPickInfo;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.network.BonusProcessor;
import net.alvolia.meetyou.ui.adapters.RedEnvelopeDetailsAdapter;
import net.alvolia.meetyou.ui.controls.MyListView;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiDoubleCallback;
import net.alvolia.meetyou.utils.TiEmojiHelper;

/**
 * Implements View.OnClickListener itself, so one onClick serves the cancel icon and the three
 * tappable texts registered in initListener.
 */
public class RedEnvelopeDetailsActivity extends SwipeBackActivity implements
        View.OnClickListener {
    private ImageView cancelView, userHeadView, iconView;
    private TextView comesText, moneyText, resultText, welcomeText,
            someBalanceText;
    private TextView showText, balanceText, recordText;
    private RedEnvelopeDetailsAdapter adapter;
    private RelativeLayout moneyLayout, balanceLayout, someBalanceLayout;
    /**
     * This list is passed to the adapter in initFindView. Records that arrive later go in through
     * setDatatoAdapter.
     */
    private ArrayList<TiBonusPickInfo> picks = new ArrayList<TiBonusPickInfo>();

    /**
     * Holds the int from message header 7. The nested switches in the callback branch on it to
     * pick the layouts and text.
     */
    private int key;
    private boolean isGroup;
    private boolean isSender;
    /**
     * Set from optional header 9 and shown after "￥". It stays unset when that header is absent.
     */
    private String headerAmount;
    /**
     * Running sum of picked amounts in currency units, built by sumPickAmounts.
     */
    private double pickTotal;
    private TiUserInfo userInfo;
    private Handler handler;
    private TiBonusOrder order;
    private MyListView recordList;

    /**
     * The order of calls matters: views must be found before listeners are attached, and the
     * adapter must exist before loadData's callback hands it data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_envelope_details);
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
        cancelView = (ImageView) findViewById(R.id.toolbar_left_cancel); // 取消
        userHeadView = (ImageView) findViewById(R.id.iv_details_user_head); // 用户头像
        comesText = (TextView) findViewById(R.id.tv_details_comes); // 用户昵称
        moneyLayout = (RelativeLayout) findViewById(R.id.rl_details_money);
        moneyText = (TextView) findViewById(R.id.tv_details_money);
        showText = (TextView) findViewById(R.id.tv_details_show); // 提示信息
        resultText = (TextView) findViewById(R.id.tv_details_result);
        balanceLayout = (RelativeLayout) findViewById(R.id.rl_details_balance); // 已超过24小时
        balanceText = (TextView) findViewById(R.id.tv_details_balance); // 返回余额
        recordList = (MyListView) findViewById(R.id.lv_details_record);
        recordText = (TextView) findViewById(R.id.tv_details_record); // 红包领取记录
        someBalanceLayout = (RelativeLayout) findViewById(R.id.rl_details_some_balance); // 已经有部分人领取，显示退回的金额
        someBalanceText = (TextView) findViewById(R.id.tv_details_some_balance); // 红包过期返回余额
        iconView = (ImageView) findViewById(R.id.iv_details_icon); // 领取红包的图标
        welcomeText = (TextView) findViewById(R.id.tv_details_welcome); // 红包的留言

        // The adapter is created here, before any data is loaded, so the list starts empty and is
        // filled once the pick query returns.
        adapter = new RedEnvelopeDetailsAdapter(this, picks);
        recordList.setAdapter(adapter);
    }

    private void initListener() {
        cancelView.setOnClickListener(this);
        balanceText.setOnClickListener(this);
        recordText.setOnClickListener(this);
        someBalanceText.setOnClickListener(this);
    }

    /**
     * Reads the extras written by gotoRedEnvelopeDetailsActivity, renders the fixed parts, then
     * starts the asynchronous pick query. Everything that depends on pick state is set inside the
     * callback.
     */
    private void loadData() {
        // The Handler is made here, inside onCreate, so it is bound to the main looper. Runnables
        // posted to it can therefore touch views whatever thread the callback runs on.
        handler = new Handler();
        order = TiObjectConverter.getObject(TiBonusOrder.class,
                getIntent().getByteArrayExtra("BONUSORDER"));
        // Defaults to false when the extra is missing, which sends the code down the receiver
        // branches.
        isSender = getIntent().getBooleanExtra("ISSENDER", false);
        userInfo = TiObjectConverter.getObject(TiUserInfo.class,
                getIntent().getByteArrayExtra("USERINFO"));
        String url = userInfo.getAvatar(true);
        // The avatar is loaded only when a URL is returned. Otherwise the image view keeps what
        // the layout gives it.
        if (url != null)
            ImageLoader.getInstance().displayImage(url, userHeadView, Consts.BONUSROUNDIMGOPTION);
        comesText.setText(userInfo.getNickName() + "的红包");
        welcomeText.setText(TiEmojiHelper.findEmoji(order.body,
                RedEnvelopeDetailsActivity.this, 20));
        // Copied into a field so the callback can choose between the single-order branch and the
        // group branches.
        isGroup = order.isGroup;

        final DecimalFormat decimalFormat = new DecimalFormat(
                getString(R.string.money_format));
        // order.amount is divided by 100 before formatting, so an amount of 1250 becomes 12.5 and
        // is then rendered with the money_format pattern. This string is reused in every summary
        // text.
        final String money = decimalFormat.format((Double.valueOf(order.amount) / 100));

        // The callback receives untyped objects and casts them to a TiMessage and a list of pick
        // records before handing them on.
        BonusProcessor.getBonusPickInfo(order.orderString, new TiDoubleCallback() {

            @Override
            public void process(Object message, Object pickInfos) {
                onPickInfoLoaded((TiMessage) message, (ArrayList) pickInfos);
            }

            public void onPickInfoLoaded(final TiMessage msg, final ArrayList<TiBonusPickInfo> bonusPickInfos) {
                // The whole UI update is posted as one runnable, so all view changes happen
                // together on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both the message and the list are needed. If either is null, the only
                        // result is the failure toast below, and no layout changes.
                        if (msg != null && bonusPickInfos != null) {
                            key = msg.getHeader((byte) 7).getInt();
                            // Header 9 is read only when present. It gets the same /100 conversion
                            // and pattern as the order amount.
                            if (msg.getHeader((byte) 9) != null)
                                headerAmount = decimalFormat.format((Double
                                        .valueOf(msg.getHeader((byte) 9).getInt()) / 100));
                            // order.type is passed along with the records, so the adapter can vary
                            // how rows are shown.
                            adapter.setDatatoAdapter(bonusPickInfos, order.type);
                            // This must run before pickTotalMoney is formatted on the next lines,
                            // since it fills the pickTotal field they read.
                            sumPickAmounts(bonusPickInfos);
                            // A new local DecimalFormat with the same money_format pattern. Inside
                            // this block it shadows the final one captured above.
                            DecimalFormat decimalFormat = new DecimalFormat(getString(R.string.money_format));
                            String pickTotalMoney = decimalFormat.format(pickTotal);

                            // Non-group orders have no pick count. The sender sees a status
                            // sentence, and anyone else sees the received amount from header 9
                            // plus the record link.
                            if (!isGroup) {
                                if (isSender) {
                                    // Any key other than 4 or 6 falls to the waiting message, and
                                    // the record list stays hidden.
                                    switch (key) {
                                        case 4: // 已领取
                                            resultText.setVisibility(View.GONE);
                                            recordList.setVisibility(View.VISIBLE);
                                            showText.setText("红包金额：" + money
                                                    + "元，已被对方领取");
                                            break;
                                        case 6: // 已经24小时
                                            resultText.setVisibility(View.GONE);
                                            showText.setText("红包金额：" + money
                                                    + "元，已过24小时");
                                            balanceLayout
                                                    .setVisibility(View.VISIBLE);
                                            break;
                                        default:
                                            showText.setText("红包金额：" + money
                                                    + "元，等待对方领取");
                                            break;
                                    }
                                } else {
                                    resultText.setVisibility(View.GONE);
                                    showText.setVisibility(View.GONE);
                                    moneyLayout.setVisibility(View.VISIBLE);
                                    recordText.setVisibility(View.VISIBLE);
                                    moneyText.setText("￥" + headerAmount);
                                }
                            } else {
                                // Group orders split on order.type: 1 takes this branch, and every
                                // other type takes the else branch at the bottom.
                                if (order.type == 1) {
                                    if (isSender) {
                                        // For key 4, the text pairs the shown count with
                                        // order.number and pickTotal with the order total. For
                                        // example, 3 records of 5 would read "已领取3/5个" followed by
                                        // both amounts.
                                        switch (key) {
                                            case 4:
                                                resultText.setVisibility(View.GONE);
                                                recordList.setVisibility(View.VISIBLE);
                                                showText.setText("已领取" + adapter.getCount()
                                                        + "/" + order.number + "个,共"
                                                        + pickTotalMoney + "/" + money
                                                        + "元");
                                                break;
                                            case 6: // 已经24小时
                                                resultText.setVisibility(View.GONE);
                                                // At least one pick shows the list and the layout
                                                // for a partial return. With none, the counts are
                                                // written as fixed 0 and 0.00 rather than from
                                                // pickTotal, and the full-balance layout is shown.
                                                if (adapter.getCount() > 0) {
                                                    recordList.setVisibility(View.VISIBLE);
                                                    showText.setText("该红包已过期，已领取"
                                                            + adapter.getCount() + "/"
                                                            + order.number + "个，共"
                                                            + pickTotalMoney + "/"
                                                            + money + "元");
                                                    someBalanceLayout.setVisibility(View.VISIBLE);
                                                } else {
                                                    showText.setText("该红包已过期，已领取0/" + order.number + "个，共0.00/" + money + "元");
                                                    balanceLayout.setVisibility(View.VISIBLE);
                                                }
                                                break;
                                            default:
                                                // With zero records the group order reads like a
                                                // single one waiting to be picked. Otherwise the
                                                // list and the partial count are shown.
                                                if (adapter.getCount() == 0) {
                                                    showText.setText("红包金额：" + money
                                                            + "元，等待对方领取");
                                                } else {
                                                    recordList.setVisibility(View.VISIBLE);
                                                    showText.setText("领取" + adapter.getCount() + "/" + order.number + "个,共"
                                                            + pickTotalMoney + "/" + money + "元");
                                                }
                                                break;
                                        }
                                    } else {
                                        // Receivers of a type-1 group order see their own amount
                                        // for keys 2 and 3. For key 4 they see the fully-taken
                                        // sentence plus the list. Any other key leaves the layout
                                        // as it was inflated.
                                        switch (key) {
                                            case 2:
                                            case 3:
                                                resultText.setVisibility(View.GONE);
                                                showText.setVisibility(View.GONE);
                                                moneyLayout.setVisibility(View.VISIBLE);
                                                recordText.setVisibility(View.VISIBLE);
                                                moneyText.setText("￥" + headerAmount);
                                                break;
                                            case 4:
                                                moneyLayout.setVisibility(View.GONE);
                                                resultText.setVisibility(View.GONE);
                                                showText.setText(order.number + "个红包共" + money + "元，已被领完");
                                                recordText.setVisibility(View.VISIBLE);
                                                recordList.setVisibility(View.VISIBLE);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else {
                                    // These visibility settings apply to every key in this branch.
                                    // They run first, so the later cases can override them, as
                                    // cases 5 and 6 do by hiding recordText.
                                    resultText.setVisibility(View.GONE);
                                    recordText.setVisibility(View.VISIBLE);
                                    recordList.setVisibility(View.VISIBLE);
                                    iconView.setVisibility(View.VISIBLE);
                                    switch (key) {
                                        case 1:
                                            // Comparing the record count with order.number chooses
                                            // the sentence. For example, 5 of 5 gives the
                                            // fully-taken text, and 3 of 5 gives "领取3/5个" with
                                            // pickTotal against the order total.
                                            if (adapter.getCount() == order.number) {
                                                showText.setText(order.number + "个红包共" + money + "元，已被抢光");
                                            } else {    //领取部分
                                                showText.setText("领取" + adapter.getCount() + "/" + order.number + "个,共" + pickTotalMoney + "/" + money + "元");
                                            }
                                            if (isSender){
                                                recordText.setVisibility(View.VISIBLE);
                                            }
                                            break;
                                        // Keys 2 and 3 also show the amount from header 9 above
                                        // the summary. Key 2 reports a partial count, and key 3
                                        // reports that all were taken.
                                        case 2:
                                            moneyLayout.setVisibility(View.VISIBLE);
                                            moneyText.setText("￥" + headerAmount);
                                            showText.setText("领取" + adapter.getCount() + "/" + order.number + "个,共" + pickTotalMoney + "/" + money + "元");
                                            if (isSender){
                                                recordText.setVisibility(View.VISIBLE);
                                            }
                                            break;
                                        case 3:
                                            moneyLayout.setVisibility(View.VISIBLE);
                                            moneyText.setText("￥" + headerAmount);
                                            showText.setText(order.number + "个红包共" + money + "元，已被抢光");
                                            if (isSender){
                                                recordText.setVisibility(View.VISIBLE);
                                            }
                                            break;
                                        case 4:
                                            moneyLayout.setVisibility(View.GONE);
                                            showText.setText(order.number + "个红包共" + money + "元，已被抢光");
                                            if (isSender){
                                                recordText.setVisibility(View.VISIBLE);
                                            }
                                            break;
                                        // Keys 5 and 6 share the expired handling. The count and
                                        // balance layouts appear only for the sender, so a
                                        // receiver sees just the list, with recordText hidden.
                                        case 5:
                                        case 6:
                                            recordText.setVisibility(View.GONE);
                                            if (isSender){
                                                moneyLayout.setVisibility(View.GONE);
                                                if (adapter.getCount() > 0) {
                                                    showText.setText("该红包已过期，已领取" + adapter.getCount() + "/" + order.number + "个，共" + pickTotalMoney + "/" + money + "元");
                                                    someBalanceLayout.setVisibility(View.VISIBLE);
                                                } else {
                                                    showText.setText("该红包已过期，已领取0/" + order.number + "个，共0.00/" + money + "元");
                                                    balanceLayout.setVisibility(View.VISIBLE);
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        } else {
                            // Shown when the query returns no message or no list. The views keep
                            // their inflated state.
                            HuiyouApplication.getInstance().shortToast("查询红包领取状态失败...");
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Routes by view id. Ids without a case are ignored.
        switch (v.getId()) {
            case R.id.toolbar_left_cancel:
                RedEnvelopeDetailsActivity.this.finish();
                break;
            // Both balance texts open the wallet screen, whether the whole amount or only part of
            // it was returned.
            case R.id.tv_details_balance :
            case R.id.tv_details_some_balance :
                Intent i = new Intent(RedEnvelopeDetailsActivity.this, MyWalletActivity.class);
                startActivity(i);
                break;
            // Opens the record screen with a bare Intent and passes no order data.
            case R.id.tv_details_record:
                Intent j = new Intent(RedEnvelopeDetailsActivity.this, RedEnvelopeRecordActivity.class);
                startActivity(j);
                break;
        }
    }

    /**
     * Each pickAmount is divided by 100, formatted with money_format and parsed back from position
     * 0. Each pick is therefore rounded to the pattern's precision before it is added. For
     * example, a pickAmount of 333 adds 3.33 when the pattern keeps two decimals.
     */
    private void sumPickAmounts(ArrayList<TiBonusPickInfo> bonusPickInfos) {
        for (TiBonusPickInfo i : bonusPickInfos) {
            // A DecimalFormat is built on each pass through the loop, always from the same
            // pattern.
            DecimalFormat decimalFormat = new DecimalFormat(
                    getString(R.string.money_format));
            pickTotal += decimalFormat.parse(decimalFormat.format((Double
                    .valueOf(i.pickAmount) / 100)), new ParsePosition(0)).doubleValue();
        }
    }

    /**
     * The entry point for this screen. The extra keys written here must match those read in
     * loadData. Both objects are serialized to bytes with TiObjectConverter and rebuilt with
     * getObject there.
     */
    public static void gotoRedEnvelopeDetailsActivity(Context context,
            TiBonusOrder order, TiUserInfo userInfo, boolean isSender) {
        Intent i = new Intent(context, RedEnvelopeDetailsActivity.class);
        i.putExtra("BONUSORDER", TiObjectConverter.getBytes(order));
        i.putExtra("USERINFO", TiObjectConverter.getBytes(userInfo));
        i.putExtra("ISSENDER", isSender);
        context.startActivity(i);
    }
}
