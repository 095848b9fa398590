/*
 * Screen whose one interactive element is the withdraw-all row; tapping it hides the soft
 * keyboard, and setup only finds that view and binds the listener.
 */
package net.alvolia.meetyou.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import net.alvolia.meetyou.R;

public class MyWalletWithdrawActivity extends AppCompatActivity implements View.OnClickListener{

    private RelativeLayout withdrawAllLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet_withdraw);
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
        withdrawAllLayout = (RelativeLayout) findViewById(R.id.rl_mywallet_withdraw_all);
    }

    private void initListener() {
        withdrawAllLayout.setOnClickListener(this);
    }

    private void loadData() {

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.rl_mywallet_withdraw_all:
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Uses the tapped view's window token, which belongs to this activity's window, so
                // any keyboard open for this screen is closed.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
            default:
                break;
        }
    }
}
