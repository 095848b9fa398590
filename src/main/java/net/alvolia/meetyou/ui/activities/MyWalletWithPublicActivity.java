/*
 * Collects a withdrawal to a corporate account: amount, account number, bank name, holder name and
 * contact phone. Each input has a FieldWatcher that recomputes that field's validity flag after
 * every edit and calls updateSubmitState, so the submit button is enabled only while all five
 * flags hold. On submit the fields are copied into a TiPickToCorporateAccountOrder and sent
 * through BonusProcessor. The result is handled on the UI thread, which either opens the record
 * screen or shows a failure toast. The upper limit for the amount comes from the "amount" extra
 * set by goToWithPublicActivity.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brilerix.ticommon.tiutil.TiCallback;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiPickToCorporateAccountOrder;
import net.alvolia.meetyou.network.BonusProcessor;
import net.alvolia.meetyou.utils.AmountUtils;

public class MyWalletWithPublicActivity extends SwipeBackActivity implements View.OnClickListener {


    private EditText amountEt;                //提现金额
    private EditText accountEt;               //对公账户
    private EditText bankNameEt;              //开户行
    private EditText accountNameEt;           //户主姓名
    private EditText phoneEt;                 //预留电话

    /**
     * Each flag starts false and only its own FieldWatcher changes it, so a field the user never
     * edits keeps submit disabled.
     */
    private boolean amountValid;
    private boolean accountValid;
    private boolean bankNameValid;
    private boolean accountNameValid;
    private boolean isPhone;
    private Button submitBtn;
    /**
     * Balance taken from the intent extra, in hundredths; the amount check divides it by 100.
     */
    private int amount;
    private TextView balanceTv;

    private TiPickToCorporateAccountOrder order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet_with_public);
        initFindView();
        initListener();
        // loadData has to run after initFindView because it attaches watchers to the views found
        // there.
        loadData();
    }

    private void initFindView() {
        submitBtn = (Button) findViewById(R.id.act_public_submit_bt);
        amountEt = (EditText) findViewById(R.id.act_public_money_content_tv);
        accountEt = (EditText) findViewById(R.id.act_public_account_content_tv);
        bankNameEt = (EditText) findViewById(R.id.act_public_bankname_content_tv);
        accountNameEt = (EditText) findViewById(R.id.act_public_accountname_content_tv);
        phoneEt = (EditText) findViewById(R.id.act_public_phone_content_tv);
        balanceTv = (TextView) findViewById(R.id.act_public_balance_money_tv);
    }

    private void initListener() {
        submitBtn.setOnClickListener(this);
    }

    private void loadData() {

        amountEt.addTextChangedListener(new FieldWatcher(FieldWatcher.TYPE_AMOUNT));          //提现金额
        accountEt.addTextChangedListener(new FieldWatcher(FieldWatcher.TYPE_ACCOUNT));         //对公账户
        bankNameEt.addTextChangedListener(new FieldWatcher(FieldWatcher.TYPE_BANKNAME));       //开户行
        accountNameEt.addTextChangedListener(new FieldWatcher(FieldWatcher.TYPE_ACCOUNTNAME)); //户主姓名
        phoneEt.addTextChangedListener(new FieldWatcher(FieldWatcher.TYPE_PHONE));             //预留电话

        // One order object is created for the screen and overwritten on each submit.
        order = new TiPickToCorporateAccountOrder();

        // A missing extra defaults to 0, which makes every positive amount fail the limit check
        // and keeps submit disabled.
        amount = getIntent().getIntExtra("amount", 0);
        // The amount check compares against amount in yuan, the value this text shows.
        balanceTv.setText(AmountUtils.getBanlanceString(amount));

    }

    class FieldWatcher implements TextWatcher {

        static final int TYPE_AMOUNT = 1;
        static final int TYPE_ACCOUNT = 2;
        static final int TYPE_BANKNAME = 3;
        static final int TYPE_ACCOUNTNAME = 4;
        static final int TYPE_PHONE = 5;

        /**
         * Chooses which branch of afterTextChanged runs; holds one of the TYPE_ constants.
         */
        int fieldType;

        public FieldWatcher(int type) {
            this.fieldType = type;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (fieldType) {
                case TYPE_AMOUNT:
                    // Valid when non-empty, above zero and not above amount / 100; for example,
                    // with amount 5000 the limit is 50.0, so "50" passes while "50.01" and "0"
                    // fail.
                    amountValid = !s.toString().equals("") && Double.parseDouble(s.toString()) > 0 && Double.parseDouble(s.toString()) <= amount / 100d;
                    updateSubmitState();
                    break;
                case TYPE_ACCOUNT:
                    // The remaining four fields only need to be non-empty; no format is checked,
                    // the phone included.
                    accountValid = s.toString().equals("") ? false : true;
                    updateSubmitState();
                    break;
                case TYPE_BANKNAME:
                    bankNameValid = s.toString().equals("") ? false : true;
                    updateSubmitState();
                    break;
                case TYPE_ACCOUNTNAME:
                    accountNameValid = s.toString().equals("") ? false : true;
                    updateSubmitState();
                    break;
                case TYPE_PHONE:
                    isPhone = s.toString().equals("") ? false : true;
                    updateSubmitState();
                    break;
            }

        }
    }

    /**
     * Runs after a change to any single field, because submit depends on all five flags together.
     */
    private void updateSubmitState() {
        if (amountValid && accountValid && bankNameValid && accountNameValid && isPhone) {
            submitBtn.setEnabled(true);
        } else {
            submitBtn.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.act_public_submit_bt:

                String _amount = amountEt.getText().toString();
                // The whole-unit input is multiplied by 100 to match the hundredths used for
                // amount; for example, "12" becomes 1200.
                order.amount = (_amount == null || _amount.equals("")) ? 0 : Integer.parseInt(_amount) * 100;
                order.account = accountEt.getText().toString();
                order.bankname = bankNameEt.getText().toString();
                order.accountname = accountNameEt.getText().toString();
                order.contact = phoneEt.getText().toString();


                BonusProcessor.getPickToCorporateAccount(order, new TiCallback<Boolean>() {
                    @Override
                    public void process(Boolean aBoolean) {
                        // The result is handled on the UI thread, so the toast and startActivity
                        // run there whatever thread the callback used.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (aBoolean) {
                                    Intent i = new Intent(MyWalletWithPublicActivity.this,RechargeAndWithdrawalsRecordActivity.class);
                                    MyWalletWithPublicActivity.this.startActivity(i);
                                } else {
                                    HuiyouApplication.getInstance().shortToast("提现失败");
                                }
                            }
                        });
                    }
                });

                break;
        }
    }


    /**
     * Entry point used by the wallet screen; amount becomes the balance that the limit check is
     * built from.
     */
    public static void goToWithPublicActivity(Context context, int amount) {
        Intent i = new Intent(context, MyWalletWithPublicActivity.class);
        i.putExtra("amount", amount);
        context.startActivity(i);
    }
}
