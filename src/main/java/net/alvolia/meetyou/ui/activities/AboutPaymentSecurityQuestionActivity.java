/*
 * Lists security questions, either a fixed local set while setting a password or a set fetched
 * from the server for verification. The launch extras pick the mode and carry the password. The
 * questions, the mode and the password are all passed to PaymentSecurityQuestionRVAdapter, which
 * fills the list.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.network.BonusProcessor;
import net.alvolia.meetyou.ui.adapters.PaymentSecurityQuestionRVAdapter;
import net.alvolia.meetyou.ui.controls.TiToolbar;

public class AboutPaymentSecurityQuestionActivity extends SwipeBackActivity {

    private TiToolbar toolbar;
    private RecyclerView recyclerView;
    private Handler handler;

    private String[] questions;

    private boolean isSetPassword;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_payment_security_question);
        handler=new Handler();
        readIntent();
        initFindView();
        initData();
    }

    private void readIntent(){
        // A missing isSetPw defaults to setting mode. The password may be empty, because the
        // forget-password link passes "".
        isSetPassword=getIntent().getBooleanExtra("isSetPw",true);
        password=getIntent().getStringExtra("password");
    }

    private void initFindView(){
        toolbar=findViewById(R.id.act_setpaysecquestion_toolbar);
        recyclerView=findViewById(R.id.act_setpaysecquestion_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void initData(){
        if(isSetPassword){
            toolbar.setMidTitle("设置密保问题");
        }else {
            toolbar.setMidTitle("验证密保问题");
        }
        getQuestionList();
    }

    public void getQuestionList(){
        if(isSetPassword){
            // Setting mode reads the question_array resource and sets the adapter at once, on the
            // calling thread.
            questions=getResources().getStringArray(R.array.question_array);
            recyclerView.setAdapter(new PaymentSecurityQuestionRVAdapter(this,isSetPassword,questions,password));
        }else{
            BonusProcessor.getSecurityQuestion(new TiCallback() {
                @Override
                public void process(Object o) {
                    ArrayList<String> questionItems= (ArrayList<String>) o;
                    onQuestionsReceived(questionItems);
                }
                public void onQuestionsReceived(ArrayList<String> strings){
                    // A null list returns early, so the list gets no adapter and shows no
                    // questions.
                    if (strings == null)
                        return;
                    questions=new String[strings.size()];
                    // The array is presized to the list's size, so toArray fills it and hands it
                    // back.
                    questions=strings.toArray(questions);
                    // The adapter is set through the handler so that the view is changed on the
                    // main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.setAdapter(new PaymentSecurityQuestionRVAdapter(AboutPaymentSecurityQuestionActivity.this,isSetPassword,questions,password));
                        }
                    });
                }
            });
        }
    }

    /**
     * isSetPw true is used with a confirmed new password from the password screen; false opens
     * verify mode.
     */
    public static void goToAboutPaymentSecurityQuestionActivity(Context context,boolean isSetPw,String password){
        Intent intent=new Intent(context, AboutPaymentSecurityQuestionActivity.class);
        intent.putExtra("isSetPw",isSetPw);
        intent.putExtra("password",password);
        context.startActivity(intent);
    }

}
