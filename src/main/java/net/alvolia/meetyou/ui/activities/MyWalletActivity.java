/*
 * Shows the wallet balance and leads to recharge, withdrawal and payment-password screens. Each
 * onResume reloads two things through BonusProcessor: the balance and whether a payment password
 * exists. The balance callback posts back through the Handler made in onCreate, and the last value
 * is kept in balance for the two withdrawal screens. The toolbar's right button toggles a popup
 * that is built on first use; its first entry reads noPaymentPassword both for its label and for
 * the mode it passes on.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilerix.ticommon.tiutil.TiCallback;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.network.BonusProcessor;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.utils.AmountUtils;

/**
 * 功能描述：我的钱包
 */
public class MyWalletActivity extends SwipeBackActivity {

    private TiToolbar toolbar;
    private TextView rechargeTv;
    private TextView withdrawalsTv;
    private TextView withdrawalsPublicTv;
    private TextView balanceTv;
    private PopupWindow morePopup;
    private View popupView;
    /**
     * Created in onCreate on the main thread, so runnables posted here run on the UI thread;
     * loadData and the delayed keyboard hide need it to exist before onResume.
     */
    private Handler handler;
    /**
     * Set from the checkHasPassword callback; until that arrives it stays false, so the popup
     * treats the user as already having a password.
     */
    private boolean noPaymentPassword;
    /**
     * Last loaded balance, in the units BonusProcessor returns, forwarded unchanged to both
     * withdrawal screens; it is 0 until the first load completes.
     */
    private int balance;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet);
        handler = new Handler();
        initFindView();
        initListener();
    }

    private void initFindView() {
        toolbar = (TiToolbar) findViewById(R.id.act_wallet_toolbar);
        toolbar.addRightView(TiToolbar.NORMALRIGHTIMG);
        toolbar.setRightEnabled(true);
        toolbar.setToolbarRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMorePopup(v);
            }
        });
        rechargeTv = (TextView) findViewById(R.id.act_wallet_balance_recharge_tv);
        rechargeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.getContext().startActivity(new Intent(v.getContext(), RechargeActivity.class));
            }
        });

        withdrawalsTv = (TextView) findViewById(R.id.act_wallet_balance_withdrawals_tv);
        withdrawalsTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the cached balance, so a tap before the first load finishes sends 0.
                WithdrawalsActivity.goToWithdrawalsActivity(v.getContext(), balance);
            }
        });
        balanceTv = (TextView) findViewById(R.id.act_wallet_balance_tv);
        withdrawalsPublicTv = (TextView) findViewById(R.id.act_wallet_balance_withdrawalspublic_tv);
        withdrawalsPublicTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyWalletWithPublicActivity.goToWithPublicActivity(v.getContext(), balance);
            }
        });

    }


    private void initListener() {

    }


    private void loadData() {
        // Hides and clears the old figure while the request is in flight, so a value from a
        // previous resume is not shown as current.
        balanceTv.setVisibility(View.INVISIBLE);
        balanceTv.setText("");
        BonusProcessor.getBalance(new TiCallback() {
            @Override
            public void process(Object p) {
                onBalanceLoaded((Integer) p);
            }

            // The view update is posted through handler rather than done here, so balanceTv is
            // only touched on the UI thread.
            public void onBalanceLoaded(final Integer integer) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null result is treated as a zero balance, so the text still becomes
                        // visible and shows 0 instead of staying hidden.
                        int amount =( integer == null ? 0 : integer);
                        balance = amount;
                        balanceTv.setVisibility(View.VISIBLE);
                        balanceTv.setText(getString(R.string.show_balance, AmountUtils.getBanlanceString(amount)));
                    }
                });
            }
        });

        BonusProcessor.checkHasPassword(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean aBoolean) {
                // Written straight from the callback without posting; it is only read later, when
                // the popup opens or one of its items is tapped.
                noPaymentPassword = !aBoolean;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs 200 ms after resume and uses the toolbar's window token, closing any soft keyboard
        // still open when this screen comes back.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(toolbar.getWindowToken(), 0);
            }
        }, 200);

        // Reloading on every resume refreshes the balance after returning from the recharge or
        // withdrawal screens.
        loadData();
    }

    private void showMorePopup(View view) {
        // The popup and its three item listeners are built once and reused; later calls only
        // toggle whether it is showing.
        if (morePopup == null) {
            popupView = LayoutInflater.from(this).inflate(R.layout.popupwindow_mywallet_more, null);
            TextView setPasswordTv = (TextView) popupView.findViewById(R.id.setpaymentpw_tv);
            setPasswordTv.setOnClickListener(moreClickListener);
            TextView billTv = (TextView) popupView.findViewById(R.id.bill_recorde_tv);
            billTv.setOnClickListener(moreClickListener);
            TextView redPacketTv = (TextView) popupView.findViewById(R.id.redPacket_recorde_tv);
            redPacketTv.setOnClickListener(moreClickListener);

            morePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (morePopup.isShowing()) {
            morePopup.dismiss();
        } else {
            ((TextView) popupView.findViewById(R.id.setpaymentpw_tv)).setText(noPaymentPassword ? "设置支付密码" : "修改支付密码");
            morePopup.setFocusable(true);
            morePopup.setOutsideTouchable(true);
            // The background drawable, together with focusable and outside-touchable, lets a touch
            // outside the popup dismiss it.
            morePopup.setBackgroundDrawable(new BitmapDrawable());
            morePopup.showAsDropDown(view, 0, 0);
        }
    }


    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.setpaymentpw_tv:
                    // Mode 0 is sent when no password is set and 2 otherwise, matching the label
                    // chosen in showMorePopup.
                    AboutPaymentPasswordActivity.goToAboutPaymentPasswordActivity(v.getContext(), noPaymentPassword ? 0 : 2, null);
                    break;
                case R.id.bill_recorde_tv:
                    v.getContext().startActivity(new Intent(v.getContext(), RechargeAndWithdrawalsRecordActivity.class));
                    break;
                case R.id.redPacket_recorde_tv:
                    v.getContext().startActivity(new Intent(v.getContext(), RedEnvelopeRecordActivity.class));
                    break;
                default:
                    break;
            }
            // Every tap closes the popup after its action, including a tap on an id the switch
            // does not handle.
            if (morePopup != null && morePopup.isShowing())
                morePopup.dismiss();
        }
    };
}
