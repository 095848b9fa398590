/*
 * Builds guild search criteria by launching picker screens for region and industry and collecting
 * their results into a TiSearchModel. Each picker is started for a result with its own request
 * code, and onActivityResult writes the chosen value into both the visible label and the model.
 * The search button serialises the model as it stands into the "SEARCH_MODEL" extra for the
 * results screen, so unpicked criteria keep whatever the new model holds.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.im.model.TiLabelInfo;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiSearchModel;
import net.alvolia.meetyou.utils.CommonIndustry;

public class MyGuildDetailsSearchActivity extends SwipeBackActivity implements View.OnClickListener {
    /**
     * The request codes tell onActivityResult which picker returned, so they must stay distinct.
     */
    public static final int REQUEST_SEARCH_REGION=12;
    public static final int REQUEST_SEARCH_INDUSTRY=13;
    private TextView regionText, industryText;
    private RelativeLayout regionLayout, industryLayout;
    private Button searchButton;
    private TiSearchModel searchModel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_guild_details_search);
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView(){
        regionLayout = (RelativeLayout)findViewById(R.id.rl_myguild_details_search_region);
        industryLayout = (RelativeLayout)findViewById(R.id.rl_myguild_details_search_industry);
        regionText = (TextView)findViewById(R.id.tv_myguild_details_search_region_content);
        industryText = (TextView)findViewById(R.id.tv_myguild_details_search_industry_content);
        searchButton = (Button)findViewById(R.id.btn_myguild_details_search);

    }
    private void initListener(){
        regionLayout.setOnClickListener(this);
        industryLayout.setOnClickListener(this);
        searchButton.setOnClickListener(this);
    }
    private void loadData(){
        // A fresh model is created for each activity instance, and every pick overwrites its field
        // in it.
        searchModel = new TiSearchModel();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_myguild_details_search_region:
                startPickerForResult(PersonSetDetailsdownActivity.class,"选择地域", REQUEST_SEARCH_REGION);
                break;
            case R.id.rl_myguild_details_search_industry:
startPickerForResult(PersonSetDetailsIndustryActivity.class,"search_industry", REQUEST_SEARCH_INDUSTRY);
                break;
            case R.id.btn_myguild_details_search:
                Intent i=new Intent(this,MyGuildDetailsSearchResoultActivity.class);
                i.putExtra("SEARCH_MODEL", TiObjectConverter.getBytes(searchModel));
                startActivity(i);
                break;
        }
    }
    /**
     * Pickers receive their heading in the "title" extra and answer through setResult, which
     * arrives in onActivityResult.
     */
    private void startPickerForResult(Class activityClass,String title,int requestCode){
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("title",title);
        startActivityForResult(intent,requestCode);
    }
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled pickers are ignored, keeping the previous choice. A RESULT_OK result is assumed to
    // carry a non-null data intent.
    if (resultCode == RESULT_OK) {
        switch (requestCode) {
            case REQUEST_SEARCH_REGION:
                String str_region = data.getStringExtra("KEY_SET_CONTENT");
                // A null result or the "不限" choice clears homeTown, and the label shows the raw
                // value as returned.
                if(null==str_region||str_region.equals("不限")){
                    regionText.setText(str_region);
                    searchModel.homeTown = null;
                }else{
                regionText.setText(str_region);
                // The region string is split on "-" into ordered parts, so "A-B-C" becomes ["A",
                // "B", "C"]. A new list replaces any earlier pick.
                searchModel.homeTown = new ArrayList<>();
                String[] split = str_region.split("-");
                for (String region:split
                     ) {
                    searchModel.homeTown.add(region);
                }
                }
                break;
            case REQUEST_SEARCH_INDUSTRY:
                // The id defaults to -1 when the extra is absent and is looked up twice. When the
                // lookup yields null, the label reads "不限" and the industry filter is cleared.
                if (CommonIndustry.get(data.getIntExtra("KEY_SET_CONTENT_ID", -1)) != null) {
                    TiLabelInfo labelInfo = CommonIndustry.get(data.getIntExtra("KEY_SET_CONTENT_ID", -1));
                    industryText.setText(labelInfo.labelName);
                    searchModel.industry = labelInfo;
                }else{
                    industryText.setText("不限");
                    searchModel.industry = null;
                }
                break;
        }
    }
    }
}
