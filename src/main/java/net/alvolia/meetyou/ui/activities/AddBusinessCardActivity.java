/*
 * Lets the user add or edit one company entry and returns it to the caller serialized in the
 * result intent, along with the list position it was launched with. onCreate reads the optional
 * company and position, finds the views, wires the listeners, then fills the form. Saving with a
 * summary or any picture shows a progress dialog and starts a background thread: it resizes and
 * uploads the local pictures, waits for every upload callback, then sends the description. The id
 * in the reply becomes the company's descriptionId. Saving with neither finishes at once with id
 * 0. Network and upload callbacks reach the views only through the Handler created in onCreate.
 */
package net.alvolia.meetyou.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.foamtrace.photopicker.SelectModel;
import com.foamtrace.photopicker.intent.PhotoPickerIntent;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiCompanyDescription;
import net.alvolia.meetyou.models.TiUserCompany;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.network.UploadConnector;
import net.alvolia.meetyou.ui.adapters.ResourceDetailsAdapter;
import net.alvolia.meetyou.ui.controls.MyGridView;
import net.alvolia.meetyou.ui.controls.TiSwitchButton;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.ui.dialogs.TiProgressDialog;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiBitmapConverter;

public class AddBusinessCardActivity extends SwipeBackActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        setContentView(R.layout.activity_add_business_card);

        // The Handler is created on the main thread, so every runnable the network callbacks and
        // the upload thread post to it runs there.
        handler = new Handler();

        // Without this extra, userCompany stays null and bindCompanyData sets the screen up for a
        // new entry.
        if (getIntent().hasExtra("USERCOMPANY"))
            userCompany = TiObjectConverter.getObject(TiUserCompany.class, getIntent().getByteArrayExtra("USERCOMPANY"));
        // Defaults to -1 and is copied unchanged into both the save result and the delete result.
        position = getIntent().getIntExtra("position",-1);

        // Views must be found before listeners are attached. picAdapter is created last, in
        // bindCompanyData, but the listeners only read it when they fire.
        initFindView();
        initListener();
        bindCompanyData();
    }

    private void initFindView() {
        toolbar = (TiToolbar) findViewById(R.id.act_addbusiness_toolbar);
        companyNameEdit = (EditText) findViewById(R.id.act_addbusiness_companyname_edit);
        companyTitleEdit = (EditText) findViewById(R.id.act_addbusiness_companytitle_edit);
        companyAddressEdit = (EditText) findViewById(R.id.act_addbusiness_companyaddress_edit);
        companySummaryEdit = (EditText) findViewById(R.id.act_addbusiness_companysummary_edit);
        summaryGridView = (MyGridView) findViewById(R.id.act_addbusiness_companysummary_gridview);
        showInCardLayout = (RelativeLayout) findViewById(R.id.act_addbusiness_showincard_layout);
        showInCardText = (TextView) findViewById(R.id.act_addbusiness_showincard_tv);
        showInCardSwitch = (TiSwitchButton) findViewById(R.id.act_addbusiness_showincard_switchbutton);
        deleteCardButton = (Button) findViewById(R.id.act_addbusiness_deletecard_button);

        toolbar.addRightView(TiToolbar.NORMALRIGHTTV);
        // Save stays disabled until checkToolbarEnable sees both name and title non-blank, or
        // until bindCompanyData loads an existing company.
        toolbar.setRightEnabled(false);
    }

    private void initListener() {
        toolbar.setToolbarRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Since && binds tighter than ||, this goes to the upload path when the summary is
                // non-blank or when there is at least one local or remote picture.
                if (companySummaryEdit.getText() != null && companySummaryEdit.getText().toString().trim().length() != 0
                        || picAdapter.getLocalPaths().size() > 0 || picAdapter.getRemotePaths().size() > 0) {
                    // upload pictures
                    progressDialog = new TiProgressDialog(AddBusinessCardActivity.this, "上传中");
                    progressDialog.show();
                    // The local paths are read on the UI thread before the worker thread starts.
                    final ArrayList<String> localPaths = picAdapter.getLocalPaths();
                    // uploadPictures blocks in wait(), so it must not run on the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            uploadPictures(localPaths);
                        }
                    }).start();
                } else
                    saveAndFinish(0);
            }
        });
        companyNameEdit.addTextChangedListener(textWatcher);
        companyTitleEdit.addTextChangedListener(textWatcher);
        summaryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only cells after the last picture open the picker. With 3 local and 2 remote
                // pictures, cells 0 to 4 do nothing and cell 5 opens it. Cell 8 never opens it.
                if (position >= picAdapter.getLocalPaths().size() + picAdapter.getRemotePaths().size()
                        && position != 8) {
                    PhotoPickerIntent intent = new PhotoPickerIntent(AddBusinessCardActivity.this);
                    intent.setSelectModel(SelectModel.MULTI);
                    intent.setShowCarema(true);
                    // Earlier picks are passed back as preselected, because onActivityResult
                    // replaces the whole local list with the picker's result.
                    intent.setSelectedPaths(selectedPaths);
                    // Caps the total pictures, e.g. with 2 remote pictures the picker
                    // allows 7.
                    intent.setMaxTotal(9- picAdapter.getRemotePaths().size());
                    // onActivityResult handles request code 100.
                    startActivityForResult(intent, 100);
                }
            }
        });
    }

    private void bindCompanyData() {
        if (userCompany != null) {
            companyNameEdit.setText(userCompany.companyName);
            companyTitleEdit.setText(userCompany.companyTitle);
            companyAddressEdit.setText(userCompany.address);
            // The name and title were just filled in, so saving is allowed at once.
            toolbar.setRightEnabled(true);

            // A descriptionId of zero or less means there is no stored description to fetch.
            if (userCompany.descriptionId > 0)
                loadCompanyDescription(userCompany.descriptionId);

            userInfo = LoginInfo.getInstance().userInfo;

            // The entry counts as already on the card when both name and title equal the user's
            // main company. The switch is then neither made visible nor checked here, so
            // saveAndFinish adds no showincard extra.
            if (userInfo.mainCompanyName.equals(userCompany.companyName)
                    && userInfo.mainCompanyTitle.equals(userCompany.companyTitle))
                showInCardText.setText("已显示在名片上");
            else {
                showInCardText.setText("显示在名片上");
                showInCardSwitch.setVisibility(View.VISIBLE);
                showInCardSwitch.setChecked(false);
                showInCardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        showInCardSwitch.setChecked(isChecked);
                    }
                });
                // Tapping anywhere on the row flips the switch.
                showInCardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showInCardSwitch.setChecked(!showInCardSwitch.isChecked());
                    }
                });
            }

            // The delete button is shown only when the user has at least one company. Its result
            // carries just the position and no UserCompany extra.
            if (userInfo.companys!=null&&userInfo.companys.size()>0){
                deleteCardButton.setVisibility(View.VISIBLE);
                deleteCardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent();
                        intent.putExtra("position",position);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }

        } else {
            // New-entry mode: the switch is offered unchecked.
            showInCardText.setText("显示在名片上");
            showInCardSwitch.setVisibility(View.VISIBLE);
            showInCardSwitch.setChecked(false);
            showInCardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showInCardSwitch.setChecked(isChecked);
                }
            });
        }

        // loadCompanyDescription posts its view updates to the handler, so they run after this
        // method has assigned picAdapter.
        picAdapter = new ResourceDetailsAdapter();
        picAdapter.setOnDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each delete button's tag holds the path to remove.
                picAdapter.delete((String) v.getTag());
                picAdapter.notifyDataSetChanged();
            }
        });
        // Both picture lists start empty.
        picAdapter.setLocalDataToAdapter(null);
        picAdapter.setRemoteDataToAdapter(null);
        summaryGridView.setAdapter(picAdapter);
    }

    private EditText companyNameEdit;
    private EditText companyTitleEdit;
    private EditText companyAddressEdit;
    private EditText companySummaryEdit;
    private TextView showInCardText;
    private Button deleteCardButton;

    private MyGridView summaryGridView;
    /**
     * Also serves as the monitor for the upload wait and notify in uploadPictures.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();
    private ArrayList<String> uploadedPaths = new ArrayList<>();

    private RelativeLayout showInCardLayout;
    private TiSwitchButton showInCardSwitch;
    private TiToolbar toolbar;
    private TiUserCompany userCompany;
    private TiCompanyDescription companyDescription;
    private TiProgressDialog progressDialog;
    private ResourceDetailsAdapter picAdapter;
    private Handler handler;
    private TiUserInfo userInfo;
    private int position;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 100) {
            // The picker's "select_result" list becomes the full set of local pictures.
            selectedPaths = data.getStringArrayListExtra("select_result");
            picAdapter.setLocalDataToAdapter(selectedPaths);
            picAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still showing from an upload, so it does not outlive the activity.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on each edit of the name or title field.
            checkToolbarEnable();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void checkToolbarEnable() {
        // Whitespace-only text counts as empty. For example, a title of "  " disables save.
        if (companyNameEdit.getText() != null && companyNameEdit.getText().toString().trim().length() > 0
                && companyTitleEdit.getText() != null && companyTitleEdit.getText().toString().trim().length() > 0)
            toolbar.setRightEnabled(true);
        else
            toolbar.setRightEnabled(false);
    }

    private void loadCompanyDescription(long descId) {
        // Asks for the stored description with event 161, sending the id in header 9.
        TiRequest req = new TiRequest(TiRequestMethod.Service);
        req.addHeader(TiHeaderType.Event, 161);
        req.addHeader((byte) 9, descId);
        TiBroadcast trans = TiBroadcast.create(req);
        trans.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, final TiResponse rsp) {
                // A reply with no description header is ignored and the form keeps its contents.
                if (rsp.getHeader(TiHeaderType.Description) != null) {
                    companyDescription = TiObjectConverter.getObject(TiCompanyDescription.class,
                            rsp.getHeader(TiHeaderType.Description).getValue());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // If the conversion yields null, the summary and pictures stay empty.
                            if (companyDescription == null) {
                                return;
                            }
                            companySummaryEdit.setText(companyDescription.description);
                            picAdapter.setRemoteDataToAdapter(companyDescription.picUrls);
                            picAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void timeOut(TiBroadcast trans) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On timeout only a toast is shown. The form stays editable and can still
                        // be saved.
                        HuiyouApplication.getInstance().shortToast("上传失败");
                    }
                });
            }
        });
        trans.sendRequest();
    }

    private void uploadDescription(TiCompanyDescription desc) {
        TiRequest req = new TiRequest(TiRequestMethod.Service);
        req.addHeader(TiHeaderType.Event, 160);
        // Header 9 is added only when the company already has a description id. A new entry sends
        // the description alone.
        if (userCompany != null && userCompany.descriptionId != 0)
            req.addHeader((byte) 9, userCompany.descriptionId);
        req.addHeader(TiHeaderType.Description, TiObjectConverter.getBytes(desc));
        TiBroadcast trans = TiBroadcast.create(req);
        trans.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast trans, final TiResponse rsp) {
                // Both an OK code and header 9 are required. Any other reply is not acted on here.
                if (rsp.getResponseCode() == TiResponseCode.OK && rsp.getHeader((byte) 9) != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            // The long in header 9 of the reply becomes the descriptionId saved
                            // with the company.
                            long descId = rsp.getHeader((byte) 9).getLong();
                            saveAndFinish(descId);
                        }
                    });
                }
            }

            @Override
            public void timeOut(TiBroadcast trans) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        HuiyouApplication.getInstance().shortToast("上传失败");
                    }
                });
            }
        });
        trans.sendRequest();
    }

    /**
     * Resizes, saves and uploads every local picture, blocks until all uploads report back, then
     * sends the description, unless an upload failed.
     */
    private void uploadPictures(ArrayList<String> paths) {
        final ArrayList<String> tempPaths = new ArrayList<>();
        // Starts at the number of paths. Each upload callback or local failure decrements it, and
        // reaching zero wakes the waiting thread.
        final AtomicInteger count = new AtomicInteger(paths.size());
        // With no local pictures, the description is sent straight away with only the remote URLs.
        if (paths.size() > 0) {
            for (String url : paths) {
                try {
                    Bitmap bitmap = TiBitmapConverter.revisionImageSize(url);
                    // Gives each saved copy a random hex file name with a .jpg suffix.
                    String fileName = TiHelperHex.getHexString(TiHelperDigest.getRandomKey()) + ".jpg";
                    TiBitmapConverter.saveAsJpeg(bitmap, Consts.getUserLocalImagePath(), fileName);
                    // Frees the resized bitmap once its JPEG copy is written.
                    bitmap.recycle();
                    UploadConnector.Instance.uploadChatImage(fileName, new TiCallback() {
                        @Override
                        public void process(Object o) {
                            // The callback's object is the uploaded path, or null when that upload
                            // failed.
                            addUploadedPath((String) o);
                        }

                        public void addUploadedPath(String s) {
                            tempPaths.add(s);
                            if (count.decrementAndGet() == 0) {
                                // all uploads finished
                                synchronized (selectedPaths) {
                                    selectedPaths.notify();
                                }
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    // A picture that fails locally is dropped without a null entry, so it does not
                    // stop the save. If this brings the count to zero, no notify is needed,
                    // because the loop below checks the count before waiting.
                    count.decrementAndGet();
                }
            }

            // wait upload pictures
            synchronized (selectedPaths) {
                try {
                    // Rechecks the counter after each wake-up, and does not wait at all if it is
                    // already zero.
                    while (count.get() > 0)
                        selectedPaths.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A failed upload reports null: nothing is saved and the screen stays open for a retry.
            if (tempPaths.contains(null)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        HuiyouApplication.getInstance().shortToast("上传失败");
                    }
                });
                return;
            }
        }
        TiCompanyDescription desc = new TiCompanyDescription();
        desc.description = companySummaryEdit.getText().toString();
        // Remote URLs come first, then the new uploads. For example, 2 kept and 3 uploaded give 5
        // URLs.
        desc.picUrls = picAdapter.getRemotePaths();
        desc.picUrls.addAll(tempPaths);
        uploadDescription(desc);
    }

    private void saveAndFinish(long descId) {
        // A new object is built from the form fields only.
        TiUserCompany newUserCompany = new TiUserCompany();
        newUserCompany.companyName = companyNameEdit.getText().toString();
        newUserCompany.companyTitle = companyTitleEdit.getText().toString();
        newUserCompany.address = companyAddressEdit.getText().toString();
        // 0 when saving without a summary or pictures.
        newUserCompany.descriptionId = descId;
        Intent i = new Intent();
        // The extra is present only when the switch is checked.
        if (showInCardSwitch.isChecked())
            i.putExtra("showincard", true);
        i.putExtra("UserCompany", TiObjectConverter.getBytes(newUserCompany));
        i.putExtra("position",position);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Context is cast to Activity, so it must be one. The result returns with request code 11.
     */
    public static void goToAddBusinessCardActivity(Context context, TiUserCompany userCompany,int position) {
        Intent i = new Intent(context, AddBusinessCardActivity.class);
        if (userCompany != null)
            i.putExtra("USERCOMPANY", TiObjectConverter.getBytes(userCompany));
        i.putExtra("position",position);
        ((Activity) context).startActivityForResult(i, 11);
    }
}
