/*
 * Edits one resource record passed in as bytes. It shows the record's area, service type, charge
 * mode, description and images, lets the user change them, and returns the updated record as bytes
 * with RESULT_OK. Service type and charge mode come from small custom dialogs, the area from
 * ResourceDetailsRegionActivity, and new images from a multi-select photo picker. The toolbar's
 * right button saves. When local photos are picked, each is resized, written as a JPEG and
 * uploaded on a worker thread, and the results are appended to the record's image list only after
 * every upload reports back. The record object, the picked-path list and the grid adapter are
 * shared by all these steps.
 */
package net.alvolia.meetyou.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.foamtrace.photopicker.SelectModel;
import com.foamtrace.photopicker.intent.PhotoPickerIntent;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiObjResource;
import net.alvolia.meetyou.network.UploadConnector;
import net.alvolia.meetyou.ui.adapters.ResourceDetailsAdapter;
import net.alvolia.meetyou.ui.controls.MyGridView;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiBitmapConverter;

public class ResourceDetailsActivity extends SwipeBackActivity implements OnClickListener {
    public static final String RESOURCEDETAILS = "RESOURCEDETAILS";
    public static final String KEY_SET_CONTENT = "KEY_SET_CONTENT";
    /**
     * Request code for the region picker; the photo picker uses the literal 1, and
     * onActivityResult tells the two apart by these values.
     */
    public static final int REQUEST_REGION = 2;
    private TiToolbar toolbar;
    private TextView nameText;
    private RelativeLayout wayLayout, modelLayout, regionLayout;
    private TextView wayText, modelText,regionText;
    /**
     * Holds whichever choice dialog was opened last; the option listeners dismiss it through this
     * field.
     */
    private AlertDialog dialog;
    private MyGridView gridView;
    private EditText descriptionEdit;
    private ResourceDetailsAdapter resourceAdapter;
    /**
     * Local file paths that are picked but not yet uploaded. Each picker result replaces this list
     * wholesale, and the upload thread also uses it as the lock it waits on.
     */
    private ArrayList<String> selectedPaths;
    private ProgressDialog loadingDialog;
    /**
     * Record being edited: built from the intent, updated in place by the upload step and
     * saveAndFinish, then sent back.
     */
    private TiObjResource resource;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call comes first.
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_ACTION_MODE_OVERLAY);
        setContentView(R.layout.activity_resource_details);
        // The record arrives as bytes under RESOURCEDETAILS and is rebuilt as a TiObjResource. The
        // display name comes separately under "NAME" and is only shown, never written back.
        resource = TiObjectConverter.getObject(TiObjResource.class, getIntent().getByteArrayExtra(RESOURCEDETAILS));
        name = getIntent().getStringExtra("NAME");
        // Order matters: views and the adapter must exist before loadData fills them and before
        // initListener attaches to them.
        initFindView();
        loadData();
        initListener();
    }

    private void initFindView() {
        // imageList is made non-null here because the adapter, the add-cell check in the grid
        // click handler and the save after uploads all use it without checking.
        if (resource.imageList == null)
            resource.imageList = new ArrayList<>();
        selectedPaths = new ArrayList<>();
        toolbar = (TiToolbar) this.findViewById(R.id.tiToolbar);
        toolbar.addRightView(TiToolbar.NORMALRIGHTTV);
        toolbar.setToolbarRightText("保存");
        nameText = (TextView) findViewById(R.id.tv_resource_details_name_content);
        wayLayout = (RelativeLayout) findViewById(R.id.rl_resource_details_way);
        wayText = (TextView) findViewById(R.id.tv_resource_details_way_content);
        modelLayout = (RelativeLayout) findViewById(R.id.rl_resource_details_model);
        modelText = (TextView) findViewById(R.id.tv_resource_details_model_content);
        gridView = (MyGridView) findViewById(R.id.gv_addtext_pic);
        resourceAdapter = new ResourceDetailsAdapter();
        resourceAdapter.setOnDeleteListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked delete view's tag is handed to the adapter as a String, and the grid
                // is then redrawn.
                resourceAdapter.delete((String) v.getTag());
                resourceAdapter.notifyDataSetChanged();
            }
        });
        // The adapter gets the still-empty local list here. onActivityResult passes it again
        // because that field is then given a new list object.
        resourceAdapter.setLocalDataToAdapter(selectedPaths);
        resourceAdapter.setRemoteDataToAdapter(resource.imageList);
        resourceAdapter.notifyDataSetChanged();
        gridView.setAdapter(resourceAdapter);
        regionLayout= (RelativeLayout) findViewById(R.id.rl_resource_details_region);
        regionText= (TextView) findViewById(R.id.tv_resource_details_region_content);
        descriptionEdit = (EditText) findViewById(R.id.et_resource_details_description);
    }

    /**
     * Null fields show as empty text, so saveAndFinish later writes an empty string back, not
     * null, for any field left untouched.
     */
    private void loadData() {
        nameText.setText(name);
        if (resource != null) {
            regionText.setText(resource.svcArea == null ? "" : resource.svcArea);
            wayText.setText(resource.svcType == null ? "" : resource.svcType);
            modelText.setText(resource.chargeMode == null ? "" : resource.chargeMode);
            descriptionEdit.setText(resource.resDesc == null ? "" : resource.resDesc);
        }
    }

    /**
     * Copies the four on-screen values into the record, serializes it under KEY_SET_CONTENT and
     * closes with RESULT_OK. It may run after uploads, so it first closes the progress dialog if
     * that is still showing. Images are not handled here; the upload step appends them beforehand.
     */
    private void saveAndFinish() {
        Intent intent=new Intent();
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        resource.svcArea=regionText.getText().toString();
        resource.svcType=wayText.getText().toString();
        resource.chargeMode=modelText.getText().toString();
        resource.resDesc=descriptionEdit.getText().toString();
        intent.putExtra(KEY_SET_CONTENT, TiObjectConverter.getBytes(resource));
        setResult(RESULT_OK,intent);
        finish();
    }

    private void initListener() {
        toolbar.setToolbarRightClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // With no new local photos the record is saved at once; otherwise every photo goes
                // through the upload step first.
                if (selectedPaths != null && selectedPaths.size() > 0) {
                    // count starts at the number of photos and drops once per finished callback
                    // and once per photo that failed to prepare. For example, three photos where
                    // one throws leave two callbacks to wait for.
                    final AtomicInteger count = new AtomicInteger(selectedPaths.size());
                    // Upload results, null for a failed upload.
                    final ArrayList<String> uploaded = new ArrayList<>();
                    // The non-cancelable dialog keeps the user from editing or leaving the screen
                    // while the worker thread runs.
                    loadingDialog = new ProgressDialog(ResourceDetailsActivity.this);
                    loadingDialog.setMessage("上传中...");
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();
                    // Uploads and their wait run off the main thread so the screen stays
                    // responsive.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (String url : selectedPaths) {
                                try {
                                    // Each picked file is resized, saved as a JPEG under a random
                                    // hex name in the user's local image folder, and its bitmap is
                                    // freed before the upload of that saved file name starts.
                                    Bitmap bitmap = TiBitmapConverter.revisionImageSize(url);
                                    String fileName = TiHelperHex.getHexString(TiHelperDigest.getRandomKey()) + ".jpg";
                                    TiBitmapConverter.saveAsJpeg(bitmap, Consts.getUserLocalImagePath(), fileName);
                                    bitmap.recycle();
                                    UploadConnector.Instance.uploadChatImage(fileName, new TiCallback() {
                                        @Override
                                        public void process(Object context) {
                                            uploadFinished((String) context);
                                        }

                                        public void uploadFinished(String imageInfo) {
                                            // Upload results are kept in the order the callbacks arrive.
                                            uploaded.add(imageInfo);
                                            // Only the callback that brings count to zero wakes
                                            // the waiting worker; notify must hold the same lock
                                            // the waiter uses.
                                            if (count.decrementAndGet() == 0) {
                                                synchronized (selectedPaths) {
                                                    selectedPaths.notify();
                                                }
                                            }
                                        }
                                    });
                                } catch (IOException e) {
                                    // A photo that cannot be read or saved is dropped. It is
                                    // counted down but adds no entry to uploaded, so it neither
                                    // blocks the wait nor marks the save as failed.
                                    e.printStackTrace();
                                    count.decrementAndGet();
                                }
                            }
                            synchronized (selectedPaths) {
                                try {
                                    // The condition is checked under the lock. If every callback
                                    // has already finished, there is no wait at all, and any
                                    // wake-up while count is still above zero waits again.
                                    while (count.get() > 0)
                                        selectedPaths.wait();
                                } catch (InterruptedException e) {
                                    // When interrupted, the thread stops waiting and goes on with
                                    // whatever results have arrived so far.
                                    e.printStackTrace();
                                }
                            }
                            // Dialog handling and changes to the record happen on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A failed upload saves nothing and keeps the screen open for a
                                    // retry. Otherwise the results follow the images the resource had.
                                    if (uploaded.contains(null)) {
                                        loadingDialog.dismiss();
                                        HuiyouApplication.getInstance().shortToast("网络异常,请重试");
                                    } else {
                                        resource.imageList.addAll(uploaded);
                                        saveAndFinish();
                                    }
                                }
                            });
                        }
                    }).start();
                } else
                    saveAndFinish();
            }
        });
        wayLayout.setOnClickListener(this);
        modelLayout.setOnClickListener(this);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cell just past all local and remote images is treated as the add cell. With
                // 2 picked and 3 existing images, position 5 opens the picker, while positions 0
                // to 4 do nothing here.
                if (position == ResourceDetailsActivity.this.selectedPaths.size() + resource.imageList.size()) {
                    PhotoPickerIntent intent = new PhotoPickerIntent(ResourceDetailsActivity.this);
                    intent.setSelectModel(SelectModel.MULTI);
                    intent.setShowCarema(true); // 是否显示拍照
                    // The current picks are passed in, and the picker's result replaces the whole
                    // list, so the limit applies to the full local set. Existing images count
                    // against a total of nine: with 3 on the record, up to 6 can be picked.
                    intent.setSelectedPaths(ResourceDetailsActivity.this.selectedPaths); // 已选中的照片地址
                    intent.setMaxTotal(9 - resource.imageList.size()); // 最多选择照片数量
                    // Request code 1 matches the literal case in onActivityResult.
                    startActivityForResult(intent, 1);
                }
            }
        });
        regionLayout.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Data is read only on RESULT_OK; any other result leaves everything as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The picker returns the complete selection as a new list, so the field is
                    // replaced and the adapter must be given the new object.
                    selectedPaths = data.getStringArrayListExtra("select_result");
                    resourceAdapter.setLocalDataToAdapter(selectedPaths);
                    resourceAdapter.notifyDataSetChanged();
                    break;
                case REQUEST_REGION:
                    // The region screen's KEY_SET_CONTENT string is shown as-is and becomes
                    // svcArea on save.
                    regionText.setText(data.getStringExtra(ResourceDetailsRegionActivity.KEY_SET_CONTENT));
                    break;
            }

        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.rl_resource_details_region:
                Intent i = new Intent(ResourceDetailsActivity.this, ResourceDetailsRegionActivity.class);
                i.putExtra("title", "选择地域");
                startActivityForResult(i, REQUEST_REGION);
                break;
            case R.id.rl_resource_details_way:
                dialog = new AlertDialog.Builder(ResourceDetailsActivity.this, R.style.TiDialogGlobal).create();
                TiDialogGlobal.initAlertDialog(dialog);
                dialog.show();
                // The custom layout is set after show() because AlertDialog installs its own
                // content when first shown, which would replace a layout set earlier.
                dialog.getWindow().setContentView(R.layout.dialog_resource_details_way);
                dialog.getWindow().findViewById(R.id.tv_contractor).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The label chosen here is exactly what saveAndFinish stores as svcType.
                        wayText.setText("包干");
                    }
                });
                dialog.getWindow().findViewById(R.id.tv_intermediary).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        wayText.setText("中介");
                    }
                });
                dialog.getWindow().findViewById(R.id.tv_online).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        wayText.setText("线上");
                    }
                });
                dialog.getWindow().findViewById(R.id.tv_offline).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        wayText.setText("线下");
                    }
                });
                break;
            case R.id.rl_resource_details_model:
                dialog = new AlertDialog.Builder(ResourceDetailsActivity.this, R.style.TiDialogGlobal).create();
                TiDialogGlobal.initAlertDialog(dialog);
                dialog.show();
                dialog.getWindow().setContentView(R.layout.dialog_resource_details_model);
                dialog.getWindow().findViewById(R.id.tv_paid).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The label chosen here is exactly what saveAndFinish stores as
                        // chargeMode.
                        modelText.setText("有偿");
                    }
                });
                dialog.getWindow().findViewById(R.id.tv_free).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        modelText.setText("无偿");
                    }
                });
                break;

            default:
                break;
        }
    }
}
