/*
 * Composes and publishes a new social post from text, up to nine pictures, an anonymity flag and
 * an optional bonus. Pictures come back from the photo picker (request 1) and the previewer
 * (request 2) and replace picPaths. Send stays enabled while there is text or at least one
 * picture. With bonus selected, sending opens the bonus screen and posts only when request 3
 * returns a serialized TiSocialOrder; otherwise it posts with an empty order. sendPost chooses the
 * picture or text-only SocialWorker.post and handles the result through a handler: on success it
 * stores lastContent, broadcasts and finishes, and on failure it toasts.
 */
package net.alvolia.meetyou.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.foamtrace.photopicker.SelectModel;
import com.foamtrace.photopicker.intent.PhotoPickerIntent;
import com.foamtrace.photopicker.intent.PhotoPreviewIntent;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiSocialOrder;
import net.alvolia.meetyou.models.TiSocialType;
import net.alvolia.meetyou.network.SocialWorker;
import net.alvolia.meetyou.ui.adapters.GridViewAdapter;
import net.alvolia.meetyou.ui.controls.TiToolbar;

public class SocialPostContentActivity extends SwipeBackActivity implements TextWatcher, View.OnClickListener {


    private TiToolbar toolbar;
    private EditText contentEdit;
    private Button redEnvelopeButton;
    private GridView picGrid;
    private GridViewAdapter picAdapter;
    /**
     * Selected picture paths, replaced wholesale by picker and preview results. Its size decides
     * which post call sendPost uses.
     */
    private ArrayList<String> picPaths;
    /**
     * Copied from anonymousIcon's selected state; it picks the social type header of the success
     * broadcast.
     */
    private boolean isAnonymous;
    private LinearLayout anonymousLayout;
    private LinearLayout bonusLayout;
    private ImageView anonymousIcon;
    private ImageView bonusIcon;

    private ProgressDialog progressDialog;

    /**
     * Created in onCreate; post results are posted to it before any views are touched.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        setContentView(R.layout.activity_add_text);
        toolbar = (TiToolbar) findViewById(R.id.top_layout);
        toolbar.addRightView(TiToolbar.NORMALRIGHTTV);
        toolbar.setToolbarRightText("发送");

        // Must exist before initFindView, because initPicGrid hands it to the adapter.
        picPaths = new ArrayList<>();

        handler = new Handler();
        initFindView();
        initListener();
        loadData();
    }


    private void initFindView() {
        contentEdit = (EditText) findViewById(R.id.et_addtext_content);
        redEnvelopeButton = (Button) findViewById(R.id.btn_addtext_redenvelope);
        anonymousLayout = (LinearLayout) findViewById(R.id.layout_post_anonymous);
        bonusLayout = (LinearLayout) findViewById(R.id.layout_post_bonus);
        anonymousIcon = (ImageView) findViewById(R.id.iv_post_anonymous);
        bonusIcon = (ImageView) findViewById(R.id.iv_post_bonus);
        initPicGrid();
        // Send starts disabled; updateRightEnabled enables it once there is text or a picture.
        toolbar.setRightEnabled(false);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("发送中...");
        progressDialog.setCanceledOnTouchOutside(false);
        // Back can dismiss the progress dialog, but a touch outside cannot.
        progressDialog.setCancelable(true);

    }

    private void initPicGrid() {
        picGrid = (GridView) findViewById(R.id.gv_addtext_pic);
        picGrid.setVisibility(View.VISIBLE);
        picAdapter = new GridViewAdapter();
        picAdapter.setOnDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each delete button carries its picture path as its view tag.
                picAdapter.delete((String) v.getTag());
                picAdapter.notifyDataSetChanged();
                updateRightEnabled();
            }
        });
        picAdapter.setDataToAdapter(picPaths);
        picGrid.setAdapter(picAdapter);
        picGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A position equal to the path count is the cell after the last picture; it opens
                // the multi-select picker with the current paths preselected. Example: with 3
                // pictures, positions 0 to 2 open the preview and position 3 opens the picker.
                if (position == picAdapter.getPaths().size()) {
                    PhotoPickerIntent intent = new PhotoPickerIntent(SocialPostContentActivity.this);
                    intent.setSelectModel(SelectModel.MULTI);
                    intent.setShowCarema(true); // 是否显示拍照
                    intent.setSelectedPaths(picAdapter.getPaths()); // 已选中的照片地址
                    intent.setMaxTotal(9); // 最多选择照片数量
                    startActivityForResult(intent, 1);
                } else {
                    PhotoPreviewIntent intent = new PhotoPreviewIntent(SocialPostContentActivity.this);
                    // Request 2 opens the preview at the tapped picture; the list it returns
                    // replaces picPaths.
                    intent.setCurrentItem(position);
                    intent.setPhotoPaths(picAdapter.getPaths());
                    startActivityForResult(intent, 2);
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results leave the pictures and the send button unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    picPaths = data.getStringArrayListExtra("select_result");
                    picAdapter.setDataToAdapter(picPaths);
                    picAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    picPaths = data.getStringArrayListExtra("preview_result");
                    picAdapter.setDataToAdapter(picPaths);
                    picAdapter.notifyDataSetChanged();
                    break;

                case 3:
                    // Request 3 returns the bonus order as bytes under socialorder. It is
                    // deserialized and the post is sent at once.
                    TiSocialOrder order = TiObjectConverter.getObject(TiSocialOrder.class, data.getByteArrayExtra("socialorder"));
                    sendPost(order);
                    return;
            }
            // Runs for every OK result except request 3, which has just started sendPost.
            updateRightEnabled();
        }
    }

    private void initListener() {
        contentEdit.addTextChangedListener(this);
        redEnvelopeButton.setOnClickListener(this);
        toolbar.setToolbarRightClickListener(this);
        anonymousLayout.setOnClickListener(this);
        bonusLayout.setOnClickListener(this);
    }

    private void loadData() {
        isAnonymous = getIntent().getBooleanExtra("ISANONYMOUS", false);
        anonymousIcon.setSelected(isAnonymous);
        // A shared string prefills the text with the cursor after it. Because initListener has
        // already run, setText fires afterTextChanged and enables send.
        if (getIntent().hasExtra("shared")) {
            String url = getIntent().getStringExtra("shared");
            contentEdit.setText(url);
            contentEdit.setSelection(url.length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_post_anonymous:
                // The icon's selected state is the source of truth, and isAnonymous is copied from
                // it on every toggle.
                isAnonymous = !anonymousIcon.isSelected();
                anonymousIcon.setSelected(isAnonymous);
                break;
            case R.id.layout_post_bonus:
                // Only the icon state flips; the send action reads it to decide whether a bonus
                // screen comes first.
                bonusIcon.setSelected(!bonusIcon.isSelected());
                break;
            case R.id.btn_addtext_redenvelope:
                redEnvelopeButton.setEnabled(true);
                Intent intent = new Intent(this, RedEnvelopeActivity.class);
                startActivity(intent);
                break;
            case R.id.toolbar_right_text:
                // Hides the soft keyboard before either opening the bonus screen or sending.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
                // With bonus selected the post waits: sendPost runs later from onActivityResult
                // request 3 with the returned order.
                if (bonusIcon.isSelected()) {
                    BonusForSocialContentActivity.goToBonusForSocialActivity(this, 0L, 3);
                } else {
                    sendPost(new TiSocialOrder());
                }
                break;
        }
    }


    private void sendPost(TiSocialOrder socialOrder) {
        // Shows progress and disables send so a second tap cannot start another post. Both are
        // restored when the result arrives.
        progressDialog.show();
        toolbar.setRightEnabled(false);
        // With pictures the picture form of post is used, otherwise the text-only form; both
        // callbacks handle the result the same way.
        if (picPaths.size() > 0) {
            SocialWorker.post(isAnonymous, picPaths, contentEdit.getText().toString(), socialOrder, new TiCallback() {
                @Override
                public void process(Object object) {
                    TiSocialContent result = (TiSocialContent) object;
                    handleResult(result);
                }

                public void handleResult(final TiSocialContent tiSocialContent) {
                    // Posted to handler so the dialog, toolbar and finish run on the thread that
                    // created it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (tiSocialContent != null) {
                                TiMessage msg = new TiMessage((byte) 3);
                                // The header type follows isAnonymous as read when the result
                                // arrives, not when sending began.
                                msg.addHeader(TiHeaderType.Type, isAnonymous ? TiSocialType.ANONYMOUSSOCIAL : TiSocialType.SOCIAL);
                                HuiyouApplication.getInstance().lastContent = tiSocialContent;
                                TiBroadcast.sendLocalBroadcast(TiBroadcastType.SOCIAL_CONTENT_UPDATE, msg);
                                finish();
                            } else {
                                HuiyouApplication.getInstance().shortToast("发表话题失败，请稍后重试");
                            }
                            progressDialog.dismiss();
                            // Re-enabled in both outcomes; after a failure this lets the user
                            // retry with the same text and pictures.
                            toolbar.setRightEnabled(true);
                        }
                    });

                }
            });
        } else {
            SocialWorker.post(isAnonymous, contentEdit.getText().toString(), socialOrder, new TiCallback() {
                @Override
                public void process(Object object) {
                    TiSocialContent result = (TiSocialContent) object;
                    handleResult(result);
                }

                public void handleResult(final TiSocialContent tiSocialContent) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (tiSocialContent != null) {
                                TiMessage msg = new TiMessage((byte) 3);
                                // Same success path as the picture branch: type header,
                                // lastContent, broadcast, then finish.
                                msg.addHeader(TiHeaderType.Type, isAnonymous ? TiSocialType.ANONYMOUSSOCIAL : TiSocialType.SOCIAL);
                                HuiyouApplication.getInstance().lastContent = tiSocialContent;
                                TiBroadcast.sendLocalBroadcast(TiBroadcastType.SOCIAL_CONTENT_UPDATE, msg);
                                finish();
                            } else {
                                HuiyouApplication.getInstance().shortToast("发表话题失败，请稍后重试");
                            }
                            progressDialog.dismiss();
                            toolbar.setRightEnabled(true);
                        }
                    });

                }
            });
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only afterTextChanged does work; the other two TextWatcher hooks are empty.
        updateRightEnabled();
    }

    private void updateRightEnabled() {
        String str = contentEdit.getText().toString();
        // Disabled only with no pictures and blank text. Example: 0 pictures and "   " disables
        // send, while 1 picture with empty text enables it.
        if (picPaths.size() == 0 && str.trim().length() == 0) {
            toolbar.setRightEnabled(false);
        } else {
            toolbar.setRightEnabled(true);
        }
    }
}
