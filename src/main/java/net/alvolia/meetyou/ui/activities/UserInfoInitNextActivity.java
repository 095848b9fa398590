/*
 * Second step of profile setup after login: it shows company, title, contact, region and industry
 * from the logged-in user's info, lets each be edited in a child screen, and submits them. Each
 * editable row starts a child activity with a request code, and onActivityResult writes the
 * returned text into the matching TextView. The next button is enabled by isInfoComplete, which is
 * re-run on resume, on the logon status broadcast and after a failed submit. Pressing next copies
 * the TextViews back into the shared userInfo object and calls UpdateMyUserInfo; on success it
 * opens MainFrameActivity and finishes this screen.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiLabelInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.network.UpdateMyUserInfo;
import net.alvolia.meetyou.ui.adapters.PersonalsetAdapter;
import net.alvolia.meetyou.utils.CommonIndustry;
import net.alvolia.meetyou.utils.TiEmojiHelper;

public class UserInfoInitNextActivity extends SwipeBackActivity  implements
        View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to pick
     * which TextView receives the returned content, so each value must stay distinct.
     */
    public static final int REQUEST_ADDRESS = 1;
    public static final int REQUEST_INDUSTRY = 2;
    public static final int REQUEST_COMPANY = 3;
    public static final int REQUEST_TITLE = 4;
    public static final int REQUEST_CONTACT = 5;
    private Button nextButton;
    private TextView addressText, industryText, contactText;
    private RelativeLayout addressLayout, industryLayout, contactLayout;
    private PersonalsetAdapter<TiLabelInfo> adapter;

    private Handler handler;
    private TiBroadcastListener broadcastListener;

    /**
     * Read once when the activity is constructed, so this is the userInfo object of the LoginInfo
     * instance current at that moment; the next button writes into this same object before
     * submitting.
     */
    private TiUserInfo userInfo = LoginInfo.getInstance().userInfo;

    private TextView companyText, titleText;
    private RelativeLayout companyLayout, titleLayout;
    private ImageView companyArrow, titleArrow;
    /**
     * The industry label object that gets submitted; the TextView only shows its name, so onClick
     * copies this field, not the displayed text, into userInfo.
     */
    private TiLabelInfo industry;
    private ArrayList<TiLabelInfo> labelList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(10);
        setContentView(R.layout.activity_user_info_init_next);

        // Views must be found before initListener and loadData, which attach listeners and set
        // text on them.
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
        handler = new Handler();
        companyLayout = (RelativeLayout) findViewById(R.id.rl_initnext_company);
        titleLayout = (RelativeLayout) findViewById(R.id.rl_initnext_title);
        companyText = (TextView) findViewById(R.id.tv_initnext_company_content);
        titleText = (TextView) findViewById(R.id.tv_initnext_title_content);
        addressLayout = (RelativeLayout) findViewById(R.id.rl_initnext_address);
        addressText = (TextView) findViewById(R.id.tv_initnext_address_content);
        industryLayout = (RelativeLayout) findViewById(R.id.rl_initnext_industry);
        industryText = (TextView) findViewById(R.id.tv_initnext_industry_content);

        adapter = new PersonalsetAdapter<>(this, false);

        nextButton = (Button) findViewById(R.id.btn_leading_next);
        companyArrow = (ImageView) findViewById(R.id.iv_initnext_company_right);
        titleArrow = (ImageView) findViewById(R.id.iv_initnext_title_right);
        // Initial state only; loadData fills the fields afterwards, and onResume, which follows
        // onCreate, evaluates the button again with the loaded text.
        nextButton.setEnabled(isInfoComplete());

        contactLayout = (RelativeLayout) findViewById(R.id.rl_initnext_contact);
        contactText = (TextView) findViewById(R.id.tv_initnext_contact_content);

        // isInfoComplete reads HuiyouApplication.LOGON_STATUS, so a logon status broadcast
        // re-evaluates the button; the check is posted to the Handler created in onCreate so the
        // button is touched on the UI thread whatever thread delivers the broadcast.
        broadcastListener = new TiBroadcastListener() {
            @Override
            public void receive(TiMessage msg) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        nextButton.setEnabled(isInfoComplete());
                    }
                });
            }
        };
        TiBroadcast.registerBroadcastListener(TiBroadcastType.LOGON_STATUS, broadcastListener);
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops new posts, then clearing the Handler queue drops any pending
        // re-check or submit-result runnable so none touches views of a destroyed activity.
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.LOGON_STATUS, broadcastListener);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Returns true only when logged on and every required field has text. A mobile number above 0
     * makes contact optional, so the first branch ignores contactText; with a null or 0 mobile
     * number the else branch also demands contact text, so an empty contact there returns false.
     */
    private boolean isInfoComplete() {
        boolean result = true;
        if (userInfo.getMobileNo()!=null  && userInfo.getMobileNo()>0  ){
            if (    !((HuiyouApplication.LOGON_STATUS) && (!(companyText.getText().toString().isEmpty())) &&
                    (!(titleText.getText().toString().isEmpty())) &&
                    (!(addressText.getText().toString().isEmpty())) &&
                    (!(industryText.getText().toString().isEmpty())))) {
                result = false;
            }
        }


        else if (! ((HuiyouApplication.LOGON_STATUS) && (!(companyText.getText().toString().isEmpty())) &&
                (!(titleText.getText().toString().isEmpty())) &&
                (!(contactText.getText().toString().isEmpty())) &&
                (!(addressText.getText().toString().isEmpty())) &&
                (!(industryText.getText().toString().isEmpty())))
                ) {
            result = false;
        }
        return result;
    }

    private void initListener() {
        addressLayout.setOnClickListener(UserInfoInitNextActivity.this);
        industryLayout.setOnClickListener(UserInfoInitNextActivity.this);
        nextButton.setOnClickListener(UserInfoInitNextActivity.this);
    }

    private void loadData() {
        companyText.setText(userInfo.mainCompanyName);
        titleText.setText(userInfo.mainCompanyTitle);
        contactText.setText(userInfo.contact);
        companyLayout.setOnClickListener(this);
        titleLayout.setOnClickListener(this);
        contactLayout.setOnClickListener(this);
        addressText.setText(userInfo.resident);
        // keep the stored industry unless the user picks another one
        industry = userInfo.industry;
        // Without a stored industry the text stays as inflated and the industry field stays null.
        if (userInfo.industry != null) {
            industryText.setText(userInfo.industry.labelName);
        }
        // Same mobile-number test as isInfoComplete: the contact row is hidden exactly when
        // contact is not required, so the two checks must change together.
        if (userInfo.getMobileNo() != null && userInfo.getMobileNo() > 0){
            contactLayout.setVisibility(View.GONE);
        }else{
            contactLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so returning from an editor or picker
        // re-evaluates the button with the newly set text.
        nextButton.setEnabled(isInfoComplete());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_leading_next:
                // Edited values are written into the shared userInfo before
                // UpdateMyUserInfo.process is called.
                userInfo.mainCompanyName = companyText.getText().toString();
                userInfo.mainCompanyTitle = titleText.getText().toString();
                userInfo.contact = contactText.getText().toString();
                userInfo.resident = addressText.getText().toString();
                userInfo.industry = industry;
                // Disabling the button keeps a second tap from starting another submit while the
                // callback is pending; the failure path restores the label and re-evaluates it.
                nextButton.setEnabled(false);
                nextButton.setText("提交中...");
                UpdateMyUserInfo.process(new TiCallback<Boolean>() {
                    @Override
                    public void process(Boolean aBoolean) {
                        // Both outcomes are posted through the Handler so navigation and view
                        // changes run on the UI thread.
                        if( aBoolean )
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent mainIntent = new Intent(UserInfoInitNextActivity.this,
                                            MainFrameActivity.class);
                                    startActivity(mainIntent);
                                    UserInfoInitActivity.closeInstance();
                                    finish();
                                }
                            });
                        else
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    nextButton.setText("完成");
                                    nextButton.setEnabled(isInfoComplete());
                                    HuiyouApplication.getInstance().shortToast("网络异常,请重试");
                                }
                            });

                    }
                });
                break;
            // Company, title and contact rows open the same text editor screen, passing a title
            // and the current text as content so the user edits the existing value.
            case R.id.rl_initnext_company :
                Intent intent3 = new Intent(UserInfoInitNextActivity.this, PersonDetailSetupActivity.class);
                intent3.putExtra("title", "填写单位");
                intent3.putExtra("content",companyText.getText().toString());
                startActivityForResult(intent3, REQUEST_COMPANY);
                break;
            case R.id.rl_initnext_title:
                Intent intent4 = new Intent(UserInfoInitNextActivity.this, PersonDetailSetupActivity.class);
                intent4.putExtra("title", "填写职务");
                intent4.putExtra("content",titleText.getText().toString());
                startActivityForResult(intent4, REQUEST_TITLE);
                break;
            case R.id.rl_initnext_contact:
                Intent intent5 = new Intent(UserInfoInitNextActivity.this, PersonDetailSetupActivity.class);
                intent5.putExtra("title", "填写联系方式");
                intent5.putExtra("content",contactText.getText().toString());
                startActivityForResult(intent5, REQUEST_CONTACT);
                break;
            // Region and industry open picker screens and send no current value; the choice comes
            // back under KEY_SET_CONTENT or KEY_SET_CONTENT_ID.
            case R.id.rl_initnext_address:
                Intent intent1 = new Intent(UserInfoInitNextActivity.this, PersonSetDetailsdownActivity.class);
                intent1.putExtra("title", "选择地区");
                startActivityForResult(intent1, REQUEST_ADDRESS);
                break;
            case R.id.rl_initnext_industry:
                Intent intent2 = new Intent(UserInfoInitNextActivity.this, PersonSetDetailsIndustryActivity.class);
                intent2.putExtra("title", "选择行业");
                startActivityForResult(intent2, REQUEST_INDUSTRY);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK leaves every field unchanged.
        if( resultCode == RESULT_OK ){
            switch (requestCode) {
                case REQUEST_ADDRESS:
                    // Every returned string goes through TiEmojiHelper.findEmoji with the same
                    // size argument before display.
                    addressText.setText(TiEmojiHelper.findEmoji(data.getStringExtra("KEY_SET_CONTENT"), this, 24));
                    break;
                case REQUEST_INDUSTRY:
                    // Industry returns an id rather than text; CommonIndustry maps it to the label
                    // object kept in industry, and only its name is shown.
                    industry = CommonIndustry.get(data.getIntExtra("KEY_SET_CONTENT_ID", -1));
                    industryText.setText(TiEmojiHelper.findEmoji(industry.labelName, this, 24));
                    break;
                case REQUEST_COMPANY:
                    companyText.setText(TiEmojiHelper.findEmoji(data.getStringExtra("KEY_SET_CONTENT"), this, 24));
                    break;
                case REQUEST_TITLE:
                    titleText.setText(TiEmojiHelper.findEmoji(data.getStringExtra("KEY_SET_CONTENT"), this, 24));
                    break;
                case REQUEST_CONTACT:
                    contactText.setText(TiEmojiHelper.findEmoji(data.getStringExtra("KEY_SET_CONTENT"), this, 24));
                    break;
            }
        }
    }
}
