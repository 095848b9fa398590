/*
 * Runs a payment-password flow whose steps depend on the "state" extra and on how many entries
 * passwordParams holds. Each click of the next button reads the six-digit entry, clears the field
 * and then does one of three things: stores the entry, compares it with the stored new password,
 * or calls BonusProcessor. A mismatch or a failure clears the map and restarts the flow. In change
 * mode the old password is first traded for a credential, and the server's error count is
 * rechecked on resume and after a wrong old password. Network callbacks post their work to the
 * handler, so views are touched on the main thread.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.HashMap;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.network.BonusProcessor;
import net.alvolia.meetyou.ui.controls.PasswordInputView;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.ui.dialogs.TiPasswordInputDialog;
import net.alvolia.meetyou.ui.dialogs.TiProgressDialog;

public class AboutPaymentPasswordActivity extends SwipeBackActivity {

    /**
     * Values of the "state" extra. State 0 hands the confirmed password to the security question
     * screen instead of saving it here.
     */
    public static final int SET_PASSWORD_AND_SECURITYQUESTION_STATE = 0;
    public static final int SET_PASSWORD_STATE = 1;
    public static final int CHANGE_PASSWORD_STATE = 2;
    /**
     * Set once by readIntent; it is -1 when the launching intent carries no "state" extra.
     */
    private int state;

    private TiToolbar toolbar;
    private TextView noticeTextView;
    private TextView nextButton;
    private PasswordInputView passwordInputView;
    private TextView forgetPasswordTextView;

    /**
     * Created in onCreate on the main thread; every BonusProcessor callback below posts its UI
     * work to it.
     */
    private Handler handler;
    private TiProgressDialog progressDialog;
    /**
     * Its size is the step counter of the next-button flow. Change mode goes from 0 (nothing) to 1
     * (credential) to 2 (credential and new password); the other modes go from 0 to 1 (new
     * password). onPasswordError clears it to restart.
     */
    private HashMap<String,String> passwordParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_payment_password);
        handler=new Handler();
        progressDialog=new TiProgressDialog(this,"");
        // readIntent must run before initViews, which picks the title and the forget link by
        // state.
        readIntent();
        initFindView();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one, so the error count is refreshed each time
        // the screen comes back in change mode.
        if(state==CHANGE_PASSWORD_STATE)
            checkErrorCounts();
    }

    /**
     * Shows the progress dialog unless it is already up, fetches the password error count, then
     * dismisses the dialog on the main thread; a null reply only dismisses it. Header 1 holds the
     * count: a count of 5 opens the password input dialog, a count of 4 does nothing.
     */
    private void checkErrorCounts(){
        if(!progressDialog.isShowing())
            progressDialog.show();
        BonusProcessor.getPassWordErrorCounts(new TiCallback() {
            @Override
            public void process(Object o) {
                TiMessage message=(TiMessage)o;
                onErrorCountReceived(message);
            }
            public void onErrorCountReceived(final TiMessage tiMessage){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if(tiMessage!=null){
                            int count=tiMessage.getHeader((byte)1).getInt();
                            tiMessage.getHeader((byte)2).getLong();
                            if(count>=5)
                                showPasswordInputDialog();
                        }
                    }
                });
            }
        });
    }

    private void showPasswordInputDialog(){
        TiPasswordInputDialog dialog=new TiPasswordInputDialog(this,0,"",true);
        dialog.show();
    }

    private void readIntent(){
        // The extra is written by goToAboutPaymentPasswordActivity; -1 means the caller gave none,
        // and the wallet screen is started.
        state=getIntent().getIntExtra("state",-1);
        if(state==-1) {
            Intent intent=new Intent(this,MyWalletActivity.class);
            startActivity(intent);
        }
    }

    private void initFindView(){
        toolbar=findViewById(R.id.act_setpaypw_toolbar);
        noticeTextView=findViewById(R.id.act_setpaypw_notice_tv);
        forgetPasswordTextView=findViewById(R.id.act_setpaypw_forgetpw_tv);
        forgetPasswordTextView.setOnClickListener(forgetClickListener);
        nextButton=findViewById(R.id.act_setpaypw_next_bt);
        nextButton.setOnClickListener(nextClickListener);
        passwordInputView=findViewById(R.id.act_setpaypw_edit);
        // Numeric keyboard for the digit password. The watcher is attached before the setText
        // below, so clearing the field runs it with length 0 and the next button starts disabled.
        passwordInputView.setInputType(InputType.TYPE_CLASS_NUMBER);
        passwordInputView.addTextChangedListener(textWatcher);
        passwordInputView.setText("");
    }

    private void initViews(){
        passwordParams=new HashMap<>();
        setNextButtonText("下一步");
        // Only change mode gets the reset title and the forget-password link.
        toolbar.setMidTitle(state==CHANGE_PASSWORD_STATE?"重置支付密码":"设置支付密码");
        forgetPasswordTextView.setVisibility(state==CHANGE_PASSWORD_STATE?View.VISIBLE:View.GONE);
    }

    private void setNextButtonText(String text){
        nextButton.setText(text);
    }

    private TextWatcher textWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            // the password is exactly six digits
            if(sequence.length()==6){
                nextButton.setEnabled(true);
            }else{
                // Any other length, 0 to 5 or 7 and up, keeps the button disabled.
                nextButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private View.OnClickListener nextClickListener=new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Change mode: the map size picks the step.
            if(state==CHANGE_PASSWORD_STATE){
                switch (passwordParams.size()){
                    case 0:
                        // The field is cleared before the request, so the next entry is the new
                        // password once the credential arrives.
                        passwordParams.put("OldPassword",passwordInputView.getText().toString());
                        passwordInputView.setText("");
                        setNextButtonText("下一步");
                        progressDialog.show();
                        // Trades the old password for a credential. On success the map holds only
                        // PasswordCredential (size 1), so the next click stores the first entry of
                        // the new password.
                        BonusProcessor.getPasswordCredentialByOldPassword(passwordParams.get("OldPassword"), new TiCallback() {
                            @Override
                            public void process(Object o) {
                                String credential=(String)o;
                                onCredentialReceived(credential);
                            }
                            public void onCredentialReceived(final String credential){
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A null or empty credential counts as a wrong old
                                        // password.
                                        if(credential!=null&&credential.length()>0){
                                            progressDialog.dismiss();
                                            HuiyouApplication.getInstance().shortToast("请输入新密码");
                                            passwordParams.put("PasswordCredential",credential);
                                            // Removing the old password drops the size to 1 and
                                            // keeps it out of the map later sent to setPassword.
                                            passwordParams.remove("OldPassword");
                                        }else{
                                            onPasswordError("密码输入错误,请重试");
                                            // Refreshes the error count after a failure and may
                                            // lock the screen. The progress dialog stays up until
                                            // the count request ends.
                                            checkErrorCounts();
                                        }
                                    }
                                });
                            }
                        });
                        break;
                    case 1:
                        // Stores the first entry of the new password; the size becomes 2, so the
                        // next click confirms it.
                        passwordParams.put("Password",passwordInputView.getText().toString());
                        HuiyouApplication.getInstance().shortToast("请再次输入新密码");
                        passwordInputView.setText("");
                        setNextButtonText("确定");
                        break;
                    case 2:
                        // The second entry must equal the first; the map then carries
                        // PasswordCredential and Password to setPassword. A mismatch clears
                        // everything, so the user starts again from the old password.
                        if(passwordParams.get("Password").equals(passwordInputView.getText().toString())){
                            progressDialog.show();
                            BonusProcessor.setPassword(passwordParams, new TiCallback<Boolean>() {
                                @Override
                                public void process(final Boolean success) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            if(success)
                                                onPasswordSetSuccess();
                                            else
                                                onPasswordError("设置失败,请重试");
                                        }
                                    });

                                }
                            });
                        }else{
                            onPasswordError("两次密码不一致，请重试");
                        }
                        break;
                }


            }else{
                // Setting modes: size 0 stores the first entry and size 1 confirms it.
                if(passwordParams.size()==0){
                    passwordParams.put("Password",passwordInputView.getText().toString());
                    passwordInputView.setText("");
                    setNextButtonText("确定");
                    HuiyouApplication.getInstance().shortToast("请再次输入新密码");
                }else if(passwordParams.size()==1){
                    if(passwordInputView.getText().toString().equals(passwordParams.get("Password"))){
                        // State 0 saves nothing here; the confirmed password is passed to the
                        // security question screen in setting mode.
                        if(state==SET_PASSWORD_AND_SECURITYQUESTION_STATE){
                            //go to set up securityQuestion
                            AboutPaymentSecurityQuestionActivity.goToAboutPaymentSecurityQuestionActivity(v.getContext(),
                                    true,passwordParams.get("Password"));
                        }else if(state==SET_PASSWORD_STATE){
                            progressDialog.show();
                            // In this mode the credential comes from the launching intent rather
                            // than from an old password.
                            passwordParams.put("PasswordCredential",getIntent().getStringExtra("PasswordCredential"));
                            BonusProcessor.setPassword(passwordParams, new TiCallback<Boolean>() {
                                @Override
                                public void process(final Boolean success) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            if(success)
                                                onPasswordSetSuccess();
                                            else
                                                onPasswordError("设置失败,请重试");
                                        }
                                    });
                                }
                            });
                        }
                    }else{
                        onPasswordError("两次密码不一致，请重试");
                    }
                }
            }
        }
    };

    private View.OnClickListener forgetClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the question screen in verify mode with an empty password.
            AboutPaymentSecurityQuestionActivity.goToAboutPaymentSecurityQuestionActivity(v.getContext(),false,"");
        }
    };

    /**
     * Reached only after setPassword reports success; opens the wallet screen.
     */
    private void onPasswordSetSuccess(){
        HuiyouApplication.getInstance().shortToast("设置成功");
        Intent intent=new Intent(this,MyWalletActivity.class);
        startActivity(intent);
    }

    /**
     * Resets the flow to its first step by clearing the map and the field and restoring the first
     * button label. In change mode this means the old password must be entered again.
     */
    private void onPasswordError(String msg){
        setNextButtonText("下一步");
        passwordParams.clear();
        passwordInputView.setText("");
        HuiyouApplication.getInstance().shortToast(msg);
    }

    /**
     * state picks the flow. The credential is read back only on the confirm click in
     * SET_PASSWORD_STATE, and it is left out of the intent when null.
     */
    public static void goToAboutPaymentPasswordActivity(Context context,int state,String passwordCredential){
        Intent intent=new Intent(context, AboutPaymentPasswordActivity.class);
        intent.putExtra("state",state);
        if(passwordCredential!=null)
            intent.putExtra("PasswordCredential",passwordCredential);
        context.startActivity(intent);
    }
}
