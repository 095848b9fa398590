/*
 * Collects friend-search filters into a TiSearchModel and opens the results screen with that model
 * serialized under "SEARCH_MODEL". Gender comes from a three-option dialog, hometown and current
 * residence from ResourceDetailsRegionActivity, and industry from
 * PersonSetDetailsIndustryActivity. Each picker result arrives in onActivityResult, keyed by the
 * request code chosen in onClick. A choice of "不限" clears the matching model field to null, or
 * sets gender to 0.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.im.model.TiLabelInfo;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiSearchModel;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;
import net.alvolia.meetyou.utils.CommonIndustry;

public class SearchFriendActivity extends SwipeBackActivity implements OnClickListener {
    private RelativeLayout sexLayout, hometownLayout, addressLayout, industryLayout, hobbyLayout;

    private TextView sexText, hometownText, addressText, industryText;

    private Button searchButton;
    private AlertDialog dialog;
    /**
     * Filter state built up by the pickers. A fresh model is created in onCreate, so any filter
     * the user never touches keeps the model's default.
     */
    private TiSearchModel searchModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchModel = new TiSearchModel();
        setContentView(R.layout.activity_search_friend);
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
        sexLayout = (RelativeLayout) findViewById(R.id.rl_searchfriend_sex);
        hometownLayout = (RelativeLayout) findViewById(R.id.rl_searchfriend_hometown);
        addressLayout = (RelativeLayout) findViewById(R.id.rl_searchfriend_address);
        industryLayout = (RelativeLayout) findViewById(R.id.rl_searchfriend_industry);
        hobbyLayout = (RelativeLayout) findViewById(R.id.rl_searchfriend_hobby);


        sexText = (TextView) findViewById(R.id.tv_searchfriend_sex_content);
        hometownText = (TextView) findViewById(R.id.tv_searchfriend_hometown_content);
        addressText = (TextView) findViewById(R.id.tv_searchfriend_address_content);
        industryText = (TextView) findViewById(R.id.tv_searchfriend_industry_content);
        searchButton = (Button) findViewById(R.id.btn_searchfriend);
    }

    private void initListener() {
        sexLayout.setOnClickListener(this);
        hometownLayout.setOnClickListener(this);
        addressLayout.setOnClickListener(this);
        industryLayout.setOnClickListener(this);
        hobbyLayout.setOnClickListener(this);
        searchButton.setOnClickListener(this);

    }

    private void loadData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_searchfriend_sex:
                dialog = new AlertDialog.Builder(SearchFriendActivity.this, R.style.TiDialogGlobal).create();
                TiDialogGlobal.initAlertDialog(dialog);
                dialog.show();
                // The layout is set after show(), as on the resource details screen, so
                // AlertDialog's own content does not replace it.
                dialog.getWindow().setContentView(R.layout.dialog_searchfriend);
                dialog.getWindow().findViewById(R.id.tv_nolimit).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Resource id 0 removes the text view's background before the choice is
                        // shown.
                        sexText.setBackgroundResource(0);
                        sexText.setText("不限");
                        // Gender 0 goes with the "不限" label; the other two options use the
                        // TiUserInfo constants.
                        searchModel.gender = 0;
                    }
                });
                dialog.getWindow().findViewById(R.id.tv_man).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        sexText.setBackgroundResource(0);
                        sexText.setText("男");
                        searchModel.gender = TiUserInfo.MALE;

                    }
                });
                dialog.getWindow().findViewById(R.id.tv_woman).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        sexText.setBackgroundResource(0);
                        sexText.setText("女");
                        searchModel.gender = TiUserInfo.FEMALE;
                    }
                });
                break;
            case R.id.rl_searchfriend_hometown:
                // Request codes 11, 0x0A (10) and 0x0C (12) are the ones onActivityResult matches
                // for hometown, residence and industry.
                startPickerActivity(ResourceDetailsRegionActivity.class, "选择籍贯", 11);
                break;
            case R.id.rl_searchfriend_address:
                startPickerActivity(ResourceDetailsRegionActivity.class, "选择现居地", 0x0A);
                break;
            case R.id.rl_searchfriend_industry:
                startPickerActivity(PersonSetDetailsIndustryActivity.class, "search_industry", 0x0C);
                break;
            case R.id.btn_searchfriend:
                Intent intent = new Intent(SearchFriendActivity.this, MyGuildDetailsSearchResoultActivity.class);
                intent.putExtra("title", "查找结果");
                // The model is sent as bytes, so the results screen gets a snapshot of the filters
                // at the moment of the tap.
                intent.putExtra("SEARCH_MODEL", TiObjectConverter.getBytes(searchModel));
                startActivity(intent);
                break;
        }
    }

    private void startPickerActivity(Class activityClass, String title, int requestCode) {
        Intent intent = new Intent(SearchFriendActivity.this, activityClass);
        intent.putExtra("title", title);
        SearchFriendActivity.this.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 10:
                    // The region picker returns its path under "KEY_SET_CONTENT". A real path is
                    // split on "-" into one entry per level, so "A-B" gives residence [A, B].
                    String str_region = data.getStringExtra("KEY_SET_CONTENT");
                    if (null != str_region && !str_region.equals("不限")) {
                        addressText.setText(str_region);
                        searchModel.residence = new ArrayList<>();
                        for (String region : str_region.split("-")) {
                            searchModel.residence.add(region);
                        }
                    } else {
                        // A null result or "不限" clears the residence filter, while the label still
                        // shows what came back.
                        addressText.setText(str_region);
                        searchModel.residence = null;
                    }

                    break;

                case 11:
                    // Hometown follows the same rules as residence: split on "-", and null or "不限"
                    // clears the filter.
                    String str_hometown = data.getStringExtra("KEY_SET_CONTENT");
                    if (null != str_hometown && !str_hometown.equals("不限")) {
                        hometownText.setText(str_hometown);
                        searchModel.homeTown = new ArrayList<>();
                        for (String region : str_hometown.split("-")) {
                            searchModel.homeTown.add(region);
                        }
                    } else {
                        hometownText.setText(str_hometown);
                        searchModel.homeTown = null;
                    }
                    break;

                case 12:
                    // The industry picker sends an id under "KEY_SET_CONTENT_ID", and a missing
                    // extra reads as -1. Any id for which CommonIndustry.get returns null is shown
                    // as "不限" and clears the industry filter.
                    if (null != CommonIndustry.get(data.getIntExtra("KEY_SET_CONTENT_ID", -1))) {
                        TiLabelInfo tiLabelInfo = CommonIndustry.get(data.getIntExtra("KEY_SET_CONTENT_ID", -1));
                        industryText.setText(tiLabelInfo.labelName);
                        searchModel.industry = tiLabelInfo;
                    } else {
                        industryText.setText("不限");
                        searchModel.industry = null;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
