/*
 * An AlertDialog that shows a recharge balance and a single confirm button. Callers set the
 * balance text and the click listener, then call show(). onCreate inflates the layout, attaches
 * the listener and sizes the window. onStart copies the stored balance into the text view each
 * time the dialog starts.
 */
package net.alvolia.meetyou.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import net.alvolia.meetyou.R;

/**
 *充值确认dialog
 */
public class TiRechargeConfirmDialog extends AlertDialog {

    private Context context;
    private View.OnClickListener confirmClickListener;
    private TextView contentText;
    private String balanceText;

    public TiRechargeConfirmDialog(Context context) {
        super(context, R.style.TiDialogGlobal);
        this.context = context;
        setCanceledOnTouchOutside(false);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_recharge_confirm);
        // Views are bound once, here. setConfirmClickListener only takes effect if called before
        // the first show(); the balance is shown on every show().
        bindViews();
        WindowManager.LayoutParams p = new WindowManager.LayoutParams();

        float density = context.getResources().getDisplayMetrics().density;
        // Converts 250 dp to pixels, so at a density of 3.0 the window is 750 px wide, while its
        // height follows the content.
        p.width = (int) (250 * density);
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        p.dimAmount = 0.6f;

        getWindow().setAttributes(p);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
    private void bindViews()
    {
        contentText=(TextView)findViewById(R.id.dialog_recharge_confirm_content);
        findViewById(R.id.dialog_recharge_confirm_button_left).setOnClickListener(confirmClickListener);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // If setBalance was never called, balanceText is null and the text view shows empty text.
        contentText.setText(balanceText);
    }
    public void setBalance(String text)
    {
        // A yuan sign and a space are prefixed, so "12.50" displays as "¥ 12.50"; a call made
        // while the dialog is showing appears only on the next show.
        balanceText="¥ "+text;
    }
    public void setConfirmClickListener(View.OnClickListener click) {
        confirmClickListener = click;
    }
}
