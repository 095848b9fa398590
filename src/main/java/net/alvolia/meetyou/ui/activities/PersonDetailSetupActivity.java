/*
 * Edits one text field of the user's profile and returns the new value to the calling screen. The
 * "title" extra picks the field: it becomes the toolbar title and chooses the starting text. For
 * company, job title and contact, that text comes from a "content" extra when present; otherwise
 * it comes from the logged-in user's info. The toolbar's right button returns the current text
 * under KEY_SET_CONTENT with RESULT_OK and finishes, and a text watcher enables that button only
 * while the trimmed text is non-empty. For the phone case a link opens the phone-binding screen,
 * and a FINISH_LAST broadcast closes this screen.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiMessage;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.controls.TiToolbar;

/**
 * 根据设置内容类型设置相应的布局
 */

public class PersonDetailSetupActivity extends SwipeBackActivity implements View.OnClickListener {
    private TiToolbar toolbar;
    private String title;
    private EditText inputEdit;
    private TextView bindPhoneView;
    /**
     * Result extra key under which the edited text is sent back to the caller.
     */
    public static final String KEY_SET_CONTENT = "KEY_SET_CONTENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so the broadcast can close the screen even
        // while another screen, such as the phone-binding one, is on top.
        TiBroadcast.registerBroadcastListener(TiBroadcastType.FINISH_LAST,finishListener);
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        setContentView(R.layout.activity_person_set_detailsup);

        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
        inputEdit = (EditText) findViewById(R.id.et_personset_detailsup_input);
        toolbar = (TiToolbar) findViewById(R.id.tiToolbar);
        bindPhoneView= (TextView) findViewById(R.id.tv_personalset_bindphone_tv);
    }

    private void initListener() {
        inputEdit.addTextChangedListener(new RightEnableWatcher());
    }

    private void loadData() {
        title = getIntent().getStringExtra("title");

        // Hidden by default; only the phone case shows it.
        bindPhoneView.setVisibility(View.GONE);

        // The title must equal one of these labels; any other value leaves the field with the
        // layout's initial text and shows no bind-phone link.
        switch (title) {
            case "填写姓名":
                inputEdit.setText(LoginInfo.getInstance().userInfo.getNickName());
                break;
            case "填写单位":
                if (getIntent().hasExtra("content")) {
                    String content = getIntent().getStringExtra("content");
                    inputEdit.setText(content);
                } else {
                    inputEdit.setText(LoginInfo.getInstance().userInfo.mainCompanyName == null ? "" : LoginInfo.getInstance().userInfo.mainCompanyName);
                }
                break;
            case "填写职务":
                if (getIntent().hasExtra("content")) {
                    String content = getIntent().getStringExtra("content");
                    inputEdit.setText(content);
                } else {
                    inputEdit.setText(LoginInfo.getInstance().userInfo.mainCompanyTitle == null ? "" : LoginInfo.getInstance().userInfo.mainCompanyTitle);
                }
                break;
            case "填写联系方式":
                if (getIntent().hasExtra("content")) {
                    String content = getIntent().getStringExtra("content");
                    inputEdit.setText(content);
                } else {
                    inputEdit.setText(LoginInfo.getInstance().userInfo.contact == null ? "" : LoginInfo.getInstance().userInfo.contact);
                }
                break;
            case "填写电话":
                // Only the phone case shows the bind link and handles its clicks; it starts from
                // the user's contact value.
                bindPhoneView.setVisibility(View.VISIBLE);
                bindPhoneView.setOnClickListener(this);
                inputEdit.setText(LoginInfo.getInstance().userInfo.contact == null ? "" : LoginInfo.getInstance().userInfo.contact);
                break;
            case "填写邮箱":
                inputEdit.setText(LoginInfo.getInstance().userInfo.email == null ? "" : LoginInfo.getInstance().userInfo.email);
                break;
        }

        // Puts the cursor after the prefilled text so the user can keep typing at its end.
        inputEdit.setSelection(inputEdit.getText().length());
        if (inputEdit.getText().length() > 0) {
            toolbar.setRightEnabled(true);
        } else {
            toolbar.setRightEnabled(false);
        }
        toolbar.addRightView(TiToolbar.NORMALRIGHTTV);
        toolbar.setMidTitle(title);
        toolbar.setRightEnabled(false);
        // Returns the text exactly as typed, without trimming, even though the enable check trims
        // it.
        toolbar.setToolbarRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(KEY_SET_CONTENT, inputEdit.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_personalset_bindphone_tv:
                Intent i=new Intent(this,BindingPhoneNumberActivity.class);
                i.putExtra("PHONE",inputEdit.getText().toString());
                startActivity(i);
                break;
        }
    }

    /**
     * Closes this screen when another screen sends FINISH_LAST.
     */
    private TiBroadcastListener finishListener=new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            finish();
        }
    };

    /**
     * Re-evaluates after every edit; for example "  " trims to empty and disables the right
     * button, while "Ann" enables it.
     */
    class RightEnableWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!s.toString().trim().equals("")) {
                toolbar.setRightEnabled(true);
            } else {
                toolbar.setRightEnabled(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.FINISH_LAST,finishListener);
    }
}
