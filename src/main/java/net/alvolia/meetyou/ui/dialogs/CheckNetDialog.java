/*
 * Runs a two-step network check inside a dialog. On the first screen, cancel dismisses the dialog
 * and sets the class-wide isHide flag. Ok switches to an animated checking screen, then either
 * reports no local network at once or fetches Consts.CHECK_NET_URL on a new thread. showResult
 * turns the outcome into a result screen. Results from that thread are posted back through the
 * Handler made in the constructor, and a successful response also sends a PLEASE_RECONNECT
 * broadcast.
 */
package net.alvolia.meetyou.ui.dialogs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilerix.im.service.receiver.TiNetworkChangeReceiver;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;

import java.io.IOException;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.utils.Consts;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CheckNetDialog extends AlertDialog {
    private Context context;
    private TextView contentTextView,cancelTextView,okTextView,tv_title;
    private ImageView pointImageView;
    private LinearLayout allLayout,pointLayout;

    private Handler handler;

    /**
     * Static, so every instance shares it, and it stays true once any dialog's cancel is pressed;
     * nothing in this class resets it.
     */
    public static boolean isHide=false;


    public CheckNetDialog(Context context) {
        super(context, R.style.TiDialogGlobal);
        this.context = context;
        // Bound to the looper of the thread that builds the dialog, so results posted from the
        // check thread run there. The dialog must therefore be built on the UI thread.
        handler=new Handler();

        setCanceledOnTouchOutside(false);
        setCancelable(false);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        float density = context.getResources().getDisplayMetrics().density;
        // 250 dp converted to pixels; a density of 3.0 gives 750.
        params.width = (int) (250 * density);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.6f;

        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_check_net);

        initViews();
        initListeners();
    }

    private void initViews() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        contentTextView=(TextView)findViewById(R.id.tv_content);
        cancelTextView=(TextView)findViewById(R.id.tv_cancel);
        okTextView=(TextView)findViewById(R.id.tv_ok);
        pointImageView=(ImageView) findViewById(R.id.iv_point);
        allLayout=(LinearLayout) findViewById(R.id.ll_all);
        pointLayout=(LinearLayout) findViewById(R.id.ll_point);
    }

    private void initListeners() {
        cancelTextView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                isHide=true;
            }
        });
        okTextView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checking screen is shown before the availability test, so even the
                // no-network result replaces it.
                startChecking();
                if (isNetworkAvailable()){
                    // The request runs off the UI thread because execute blocks until a response
                    // arrives or an IOException is thrown.
                    Thread thread=new Thread(new Runnable() {
                        @Override
                        public void run() {
                            checkNetwork();
                        }
                    });
                    thread.start();
                }else{
                    // Called on the click thread, which is why state 1 in showResult changes views
                    // directly.
                    showResult(1);
                }
            }
        });
    }

    public boolean isHideDialog(){
        return isHide;
    }

    private void startChecking() {
        allLayout.setVisibility(View.GONE);
        tv_title.setText("网络检查中");
        pointLayout.setVisibility(View.VISIBLE);

        AnimationDrawable anim = new AnimationDrawable();
        // Five frames at 300 ms each, looped, so one cycle takes 1.5 seconds. The loop bound of 4
        // matches the array's last index.
        int[] frames={R.drawable.networkcheck_1,R.drawable.networkcheck_2,R.drawable.networkcheck_3,R.drawable.networkcheck_4,R.drawable.networkcheck_5};
        for(int i=0;i<=4;i++){
            int id=frames[i];
            Drawable drawable=context.getResources().getDrawable(id);
            anim.addFrame(drawable,300);
        }
        anim.setOneShot(false);
        // Set as the background, not the image source; each check replaces the drawable from the
        // previous one.
        pointImageView.setBackgroundDrawable(anim);
        anim.start();
    }

    private boolean isNetworkAvailable() {
        return TiNetworkChangeReceiver.NetWorkAvailable(getContext());
    }

    private void checkNetwork(){
        OkHttpClient httpClient=new OkHttpClient();
        Request req=new Request.Builder().url(Consts.CHECK_NET_URL).build();
        try {
            Response response=httpClient.newCall(req).execute();
            // Any HTTP status outside 200 to 299 counts as a poor network, the same as an
            // IOException.
            if (response.isSuccessful()){
                showResult(2);
            }else{
                showResult(3);
            }
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
            showResult(3);
        }
    }
/*诊断结果: 1 本地网络不可用, 2 正常, 3 异常*/
    private void showResult(final int state) {
        // State 1 replaces both listeners, so cancel no longer sets isHide, and ok dismisses the
        // dialog and then opens the wireless settings.
        if (state==1){
            allLayout.setVisibility(View.VISIBLE);
            pointLayout.setVisibility(View.GONE);
            tv_title.setText("诊断结果");
            contentTextView.setVisibility(View.VISIBLE);
            contentTextView.setText("你的移动数据没有打开,请打开wifi或移动数据");
            cancelTextView.setText("取消");
            okTextView.setText("确定");
            cancelTextView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            okTextView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    openWirelessSettings();
                }
            });
        }else if (state==2||state==3){
            // States 2 and 3 arrive from the check thread, so the view changes are posted to the
            // Handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    allLayout.setVisibility(View.VISIBLE);
                    pointLayout.setVisibility(View.GONE);
                    tv_title.setText("诊断结果");
                    // The result screen keeps only the ok control, which now just dismisses the
                    // dialog.
                    cancelTextView.setVisibility(View.GONE);
                    contentTextView.setVisibility(View.VISIBLE);
                    okTextView.setText("确定");
                    if (state==2){
                        contentTextView.setText("你的网络状态正常,请继续使用");
                        // Only a successful response triggers the reconnect broadcast, and it
                        // carries no payload.
                        TiBroadcast.sendRemoteBroadcast(TiBroadcastType.PLEASE_RECONNECT, null);
                    }else if (state==3){
                        contentTextView.setText("你的网络状态欠佳,请稍后再试");
                    }
                    okTextView.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismiss();
                        }
                    });
                }
            });
        }
    }

    private void openWirelessSettings(){
        Intent intent;
        // Above API level 10 the public wireless settings action is used. Older versions target
        // the settings component directly with a VIEW action.
        if (Build.VERSION.SDK_INT > 10 ) {
            intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
        } else {
            intent = new Intent();
            ComponentName comp = new ComponentName("com.android.settings","com.android.settings.WirelessSettings");
            intent.setComponent(comp);
            intent.setAction("android.intent.action.VIEW");
        }
        context.startActivity(intent);
    }

}
