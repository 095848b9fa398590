/*
 * Shows a fixed-width dialog that cannot be cancelled and whose only action starts the WxLogon
 * authorization. The button hands the dialog's context to the WxLogon singleton. It then either
 * dismisses the dialog and starts authorization or, when isWeChatAvilible reports false, shows a
 * toast and leaves the dialog open.
 */
package net.alvolia.meetyou.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.wxapi.WxLogon;

public class BindingWechatDialog extends AlertDialog {
    private Context context;
    private TextView contentTextView;
    private TextView bindingTextView;

    //state
    private boolean bindEnabled = true;

    public BindingWechatDialog(Context context) {
        super(context, R.style.TiDialogGlobal);
        this.context = context;
        setCanceledOnTouchOutside(false);
        // Back presses and outside taps are both blocked, so the dialog closes only through the
        // dismiss call in bindWechat.
        setCancelable(false);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        float density = context.getResources().getDisplayMetrics().density;
        // 250 dp converted to pixels; a density of 2.0 gives 500.
        params.width = (int) (250 * density);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.6f;

        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_binding_wechat);

        initViews();
    }

    /**
     * 寻找控件,并设置初始化界面
     */
    private void initViews() {
        contentTextView = (TextView) findViewById(R.id.dialog_content_tv);
        bindingTextView = (TextView) findViewById(R.id.dialog_binding_tv);

        bindingTextView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bindWechat();
            }
        });
    }

    /**
     * 绑定微信
     */
    private void bindWechat() {
        // The context is set on the shared instance before either of the two calls below.
        WxLogon.getInstance().setContext(context);
        if (WxLogon.getInstance().isWeChatAvilible()) {
            // The dialog is dismissed before startAuthorize is called.
            dismiss();
            WxLogon.getInstance().startAuthorize();
        } else {
            HuiyouApplication.getInstance().shortToast("未检测到微信应用");
        }
    }
}
