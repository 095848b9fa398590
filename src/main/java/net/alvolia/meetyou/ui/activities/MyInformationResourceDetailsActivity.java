/*
 * Shows a read-only detail screen for one resource handed over by the launching Intent. The
 * resource arrives as a serialized byte array under "RESOURCEDETAILS" and its display name as a
 * separate string under "NAME". onCreate inflates the layout, binds the views and the image-grid
 * adapter, wires the listeners, and then loads data, in that order because loadData writes into
 * views and an adapter that initFindView creates. Tapping a grid image opens ImagePagerActivity on
 * the resource's image list, and the cancel button closes the screen with a popup-style exit
 * animation.
 */
package net.alvolia.meetyou.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.brilerix.ticommon.tiutil.TiObjectConverter;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiObjResource;
import net.alvolia.meetyou.ui.adapters.MyInformationResourceDetailsAdapter;
import net.alvolia.meetyou.ui.controls.MyGridView;

/**
 * 我的界面——我的资源的详细信息界面
 */
public class MyInformationResourceDetailsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private MyInformationResourceDetailsAdapter adapter;
    private TextView nameText, regionText, wayText, modelText, descriptionText;
    private MyGridView imageGrid;
    private Button cancelButton;
    /**
     * Decoded in loadData. When conversion yields null, only the name is filled and the grid
     * adapter is given no images.
     */
    private TiObjResource resource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_information_resource_details);
        initFindView();
        initListener();
        loadData();
    }

    /*
     * find各个id
     */
    private void initFindView() {
        nameText = (TextView) findViewById(R.id.tv_resource_details_name_content);
        regionText = (TextView) findViewById(R.id.tv_resource_details_region_content);
        wayText = (TextView) findViewById(R.id.tv_resource_details_way_content);
        modelText = (TextView) findViewById(R.id.tv_resource_details_model_content);
        descriptionText = (TextView) findViewById(R.id.tv_resource_details_description_content);
        cancelButton = (Button) findViewById(R.id.btn_resource_details_cancel);
        imageGrid = (MyGridView) findViewById(R.id.gv_addtext_pic);

        adapter = new MyInformationResourceDetailsAdapter();
        imageGrid.setAdapter(adapter);
    }

    /*
     * 监听事件
     */
    private void initListener() {
        cancelButton.setOnClickListener(this);
        imageGrid.setOnItemClickListener(this);
    }

    /*
     * 加载数据
     */
    private void loadData() {
        // Turns the byte-array extra back into a TiObjResource, and the null check below guards
        // the case where nothing usable comes out.
        resource = TiObjectConverter.getObject(TiObjResource.class, getIntent().getByteArrayExtra("RESOURCEDETAILS"));
        String name = getIntent().getStringExtra("NAME");

        // The name comes from its own extra, so it is shown even when the resource could not be
        // decoded.
        nameText.setText(name);
        if (resource != null) {
            regionText.setText(resource.svcArea);
            wayText.setText(resource.svcType);
            modelText.setText(resource.chargeMode);
            // This same image URL list is later handed to the pager in onItemClick, so the grid
            // and the pager work from one list.
            adapter.setDataToAdapter(resource.imageList);
            descriptionText.setText(resource.resDesc);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //取消
            case R.id.btn_resource_details_cancel:
                finish();
                // Called right after finish() so this pair of animations replaces the default exit
                // transition.
                overridePendingTransition(R.anim.popwindow_in, R.anim.popwindow_out);
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(MyInformationResourceDetailsActivity.this, ImagePagerActivity.class);
        // The tapped grid position becomes the pager's starting index; tapping the third cell
        // sends 2.
        i.putExtra("position", position);
        i.putStringArrayListExtra("_url_list", resource.imageList);
        startActivity(i);
    }
}
