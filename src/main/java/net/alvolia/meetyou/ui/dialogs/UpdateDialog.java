/*
 * Shows a non-cancelable update prompt built from a TiMessage whose event value selects optional
 * or forced behaviour. onCreate binds views, fills the scrollable body from the message's
 * Description header and wires both buttons. The update button closes this dialog and opens a
 * DownLoadDialog with the same message. The close button either resumes the main screen's flow or
 * exits the app, depending on the event and on the isMainActivity flag.
 */
package net.alvolia.meetyou.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;

public class UpdateDialog extends AlertDialog {
    private Context context;
    private TextView closeButton;
    private TextView updateButton;
    private TextView updateContentText;
    private TextView tv_title;
    private TiMessage message;
    private DownLoadDialog downLoadDialog;
    /**
     * Boxed flag that the close handler unboxes, so it must not be null; when true, the context
     * must be a MainFrameActivity because it is cast to one.
     */
    private Boolean isMainActivity;

    public UpdateDialog(Context context, TiMessage message,Boolean isMainActivity) {
        super(context, R.style.TiDialogGlobal);
        this.context = context;
        this.message = message;
        this.setCanceledOnTouchOutside(false);
        // With touch-outside and back cancellation both off, the user can leave only through the
        // two buttons.
        this.setCancelable(false);

        this.isMainActivity = isMainActivity;

        // Window attributes are set in the constructor, so they are in place before the first
        // show; 250 dp at density 2.0 gives a 500 px wide window.
        WindowManager.LayoutParams p = new WindowManager.LayoutParams();

        float density = context.getResources().getDisplayMetrics().density;
        p.width = (int) (250 * density);
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        p.dimAmount = 0.6f;

        getWindow().setAttributes(p);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);

        bindViews();
        showUpdateContent();
        setupUpdateClick();
        setupCloseClick();
    }
    private void bindViews()
    {
        updateButton=(TextView)findViewById(R.id.tv_update);
        closeButton=(TextView)findViewById(R.id.tv_close);
        updateContentText=(TextView)findViewById(R.id.tv_updatecontent);
        tv_title=(TextView)findViewById(R.id.tv_title);

        // event 1: optional update, event 2: forced update
        if(message.getEvent() == 1){
            tv_title.setText("建议更新");
            closeButton.setText("关闭");
        }else if(message.getEvent() == 2){
            tv_title.setText("强制更新");
            closeButton.setText("退出");
        }
    }
    private void showUpdateContent(){
        // When the header is absent, the layout's own text stays; the scrolling method is set
        // either way so long release notes scroll inside the view.
        if(message.getHeader(TiHeaderType.Description) != null){
            updateContentText.setText(message.getHeader(TiHeaderType.Description).getString());
        }
        updateContentText.setMovementMethod(ScrollingMovementMethod.getInstance());
    }
    private void setupUpdateClick(){
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog closes first, so only the download dialog stays on screen; that
                // dialog is kept in a field.
                dismiss();
                downLoadDialog = new DownLoadDialog(context,message);
                downLoadDialog.show();
            }
        });
    }
    private void setupCloseClick(){
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (message.getEvent()){
                    case 1:
                        dismiss();

                        if(isMainActivity){
                            // For an optional update on the main screen, a non-empty unionid
                            // continues with checkGuildTimeOut, while a null or empty one shows
                            // the activity's own dialog instead.
                            if(LoginInfo.getInstance().unionid != null && !LoginInfo.getInstance().unionid.equals("")){
                                ((MainFrameActivity)context).checkGuildTimeOut();
                            }else{
                                ((MainFrameActivity)context).dialog.show();
                            }
                        }
                        break;
                    case 2:
                        dismiss();
                        // FirstLoad is set back to true before the app is left on a forced update.
                        HuiyouApplication.FirstLoad=true;

                        if(isMainActivity){
                            ((MainFrameActivity)context).finish();
                        }else{
                            // Off the main screen, the exit request is broadcast on both the
                            // remote and the local channel, so listeners on either one receive it.
                            TiBroadcast.sendRemoteBroadcast(TiBroadcastType.EXITAPPLICATION,null);
                            TiBroadcast.sendLocalBroadcast(TiBroadcastType.EXITAPPLICATION,null);
                        }

                        break;
                }
            }
        });
    }
}
