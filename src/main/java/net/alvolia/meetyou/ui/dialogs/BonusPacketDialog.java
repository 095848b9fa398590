/*
 * Shows a centered, dimmed dialog built from the bonus packet layout, with an avatar, a name, a
 * content text and a close icon. onCreate inflates the layout, looks up the views, wires the close
 * icon to dismiss, and then sets the cancel rules.
 */
package net.alvolia.meetyou.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import net.alvolia.meetyou.R;

public class BonusPacketDialog extends AlertDialog {
    private Context context;
    private ImageView avatarImageView, closeImageView;
    private TextView nameTextView, contentTextView;

    public BonusPacketDialog(Context context) {
        super(context, R.style.TiDialogGlobal);
        this.context = context;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Dims the window behind to 60 percent. dimAmount takes effect because FLAG_DIM_BEHIND is
        // added below.
        params.dimAmount = 0.6f;
        params.gravity = Gravity.CENTER;

        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //add bonus packet view
        setContentView(R.layout.dialog_bonuspacket);

        // Order matters: initListener uses closeImageView, which initFindView assigns.
        initFindView();
        initListener();
        setDialogProperties();
    }

    /**
     * getView by id
     */
    private void initFindView() {
        avatarImageView = (ImageView) findViewById(R.id.dialog_bonuspacket_avatar_iv);
        nameTextView = (TextView) findViewById(R.id.dialog_bonuspacket_name_tv);
        contentTextView = (TextView) findViewById(R.id.dialog_bonuspacket_content_tv);
        closeImageView = (ImageView) findViewById(R.id.dialog_bonuspacket_close_iv);
    }

    /**
     * add listener
     */
    private void initListener() {
        closeImageView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BonusPacketDialog.this.dismiss();
            }
        });
    }

    private void setDialogProperties() {
        // Outside taps do not close the dialog, but the back key does, and so does the close icon.
        setCanceledOnTouchOutside(false);
        setCancelable(true);
    }
}
