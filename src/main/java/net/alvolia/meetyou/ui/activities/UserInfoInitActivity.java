/*
 * Runs the first-time profile setup screen shown after login. It fills an avatar, a nickname and a
 * guild choice from the logged-in user's info, and passes the chosen main guild and nickname on to
 * UserInfoInitNextActivity. Tapping the avatar starts a chain: camera (request 0) or photo picker
 * (request 1), then the system crop (request 2), then an upload whose callback is posted through
 * the handler. canProceed decides whether the next button is enabled, and it is re-checked on
 * load, on resume and on each text change. A static instance and a logoff broadcast listener let
 * the screen be finished from outside, the latter sending the user back to LauncherActivity.
 */
package net.alvolia.meetyou.ui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.foamtrace.photopicker.SelectModel;
import com.foamtrace.photopicker.intent.PhotoPickerIntent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.network.TiHttpDownloader;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.io.File;
import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.network.UploadConnector;
import net.alvolia.meetyou.ui.controls.TiRadioButtonGroup;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;
import net.alvolia.meetyou.utils.Consts;

public class UserInfoInitActivity extends AppCompatActivity implements TextWatcher, View.OnClickListener,
        View.OnFocusChangeListener {

    /**
     * Set in onCreate and cleared in onDestroy; closeInstance uses it to finish whichever screen
     * is currently alive.
     */
    private static UserInfoInitActivity instance;
    private EditText nameEdit;
    private View lineView;
    private TiRadioButtonGroup guildRadioGroup;
    private RelativeLayout allLayout;
    private RelativeLayout oneGuildLayout;
    private ImageView avatarView;
    private ImageView certificationView;
    private AlertDialog dialog;
    private TextView nameLabel;
    /**
     * 选择标签
     */
    private TextView choseLabel;
    private TextView oneGuildLabel;
    private TextView tipLabel; // 提示标签
    /**
     * Only set to true when the user has more than one guild, which is the one case where
     * canProceed returns this flag.
     */
    private boolean guildSelected;
    private TiUserInfo userInfo;
    /**
     * Created in onCreate; upload callbacks post through it so their view and user-info updates
     * run on the thread that created it.
     */
    private Handler handler;
    /**
     * The same list object as userInfo.guilds, so an index into the radio group maps directly to
     * an entry here.
     */
    private ArrayList<TiGuildInfo> guilds;
    private ProgressDialog progressDialog;

    /**
     * Set in onCreate from the user logged in at that moment.
     * Camera output, crop output and both uploads all use this one file name under the user data
     * path.
     */
    private String avatarFileName;

    private Button nextButton;

    /**
     * Registered for NOTIFY_LOGOFF in onCreate and removed in onDestroy, so a logoff anywhere
     * closes this screen.
     */
    private TiBroadcastListener broadcastListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            logoff();
        }
    };

    /**
     * Acts only while a login exists: it clears it, opens the launcher and finishes this screen.
     */
    private void logoff() {
        if (LoginInfo.getInstance() != null) {
            LoginInfo.logoff();
            Intent i = new Intent(UserInfoInitActivity.this, LauncherActivity.class);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        setContentView(R.layout.activity_init_settings);

        initFindView();
        initListener();
        // Without a login, avatarFileName and userInfo stay null and the check below redirects to
        // the launcher. The handler, the progress dialog and the listener are still set up first,
        // so the unregister in onDestroy has a matching register.
        if (LoginInfo.getInstance() != null) {
            avatarFileName = LoginInfo.getInstance().userId + ".jpg";
            loadData(); // 负责默认显示
        }

        handler = new Handler();
        initProgressDialog();
        // 收到登出广播则退出
        TiBroadcast.registerBroadcastListener(TiBroadcastType.NOTIFY_LOGOFF, broadcastListener);

        if (LoginInfo.getInstance() == null) {
            Intent i = new Intent(this, LauncherActivity.class);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
        TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.NOTIFY_LOGOFF, broadcastListener);
    }

    private void initFindView() {
        nextButton = (Button) findViewById(R.id.btn_leading_next);
        avatarView = (ImageView) findViewById(R.id.iv_leading_photo);
        nameEdit = (EditText) findViewById(R.id.et_leading_name);
        nameLabel = (TextView) findViewById(R.id.tv_leading_name);
        certificationView = (ImageView) findViewById(R.id.iv_leading_certification);
        allLayout = (RelativeLayout) findViewById(R.id.rl_leading_all);
        lineView = findViewById(R.id.v_leading_line);
        oneGuildLayout = (RelativeLayout) findViewById(R.id.rl_leading_one);
        choseLabel = (TextView) findViewById(R.id.tv_leading_chose);
        oneGuildLabel = (TextView) findViewById(R.id.tv_leading_one_guild);
        guildRadioGroup = (TiRadioButtonGroup) findViewById(R.id.rg_leading_chose);
        tipLabel = (TextView) findViewById(R.id.tv_leading_tip);
    }

    /**
     * Cannot be cancelled by back or an outside touch; only the crop-upload callback dismisses it,
     * on success or failure.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("头像上传中,请勿取消!");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    private void initListener() {
        nextButton.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        // Making the avatar focusable lets onResume pull focus away from the name field, which
        // triggers onFocusChange to restore the hint.
        avatarView.setFocusable(true);
        avatarView.setFocusableInTouchMode(true);
        nameEdit.setOnFocusChangeListener(this);
        nameEdit.addTextChangedListener(this);
        allLayout.setOnClickListener(this);
    }

    private void loadData() {
        HuiyouApplication.getInstance().initialized();

        // Same object as LoginInfo's userInfo, so later writes through either reference are seen
        // by both.
        userInfo = LoginInfo.getInstance().userInfo;

        String url = null;
        // With a non-empty USERICON extra, the URL is shown straight from the network while a copy
        // is downloaded to the avatar file and then uploaded. An empty extra falls through to the
        // default drawable. Without the extra, the stored avatar is used, and a null avatar leaves
        // the layout's image untouched.
        if (getIntent().hasExtra("USERICON")) {
            url = getIntent().getStringExtra("USERICON");
            if (!url.equals("")) {
                TiHttpDownloader.download(url, 0, Consts.getUserDataPath() + avatarFileName, new TiCallback() {
                    @Override
                    public void process(Object o) {
                        onDownloaded((Integer) o);
                    }

                    public void onDownloaded(Integer integer) {
                        // Only a reported value of exactly 100 leads to the upload; any other
                        // value passed to the callback is ignored.
                        if (integer == 100) {
                            File img = new File(Consts.getUserDataPath(), avatarFileName);
                            if (img.exists()) {
                                UploadConnector.Instance.uploadAvatar(avatarFileName, new TiCallback() {
                                    @Override
                                    public void process(Object o) {
                                        onAvatarUploaded((String) o);
                                    }

                                    public void onAvatarUploaded(final String url) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A null upload result is dropped quietly here,
                                                // unlike the crop upload, which warns the user.
                                                if (url != null) {
                                                    LoginInfo.getInstance().userInfo.pictureUrl = url;
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                });
            }
        } else {
            url = userInfo.getAvatar(true);
        }
        if (url != null) {
            if (url.equals("")) {
                avatarView.setImageResource(R.drawable.denglu_pic_nor);
            } else {
                ImageLoader.getInstance().displayImage(url, avatarView, Consts.ROUNDIMGOPTION);
            }
        }

        String nickName = userInfo.nickName;
        // nickName is compared with equals, so it is expected to be non-null; an empty name leaves
        // both views as laid out.
        if (!nickName.equals("")) {
            nameLabel.setText(nickName);
            nameEdit.setText(nickName);
        }

        guilds = userInfo.guilds;

        if (guilds != null) {
            // Radio entries keep the order of guilds, and index 0 is preselected, so the next
            // button can be enabled at once. With exactly one guild, a fixed label replaces the
            // chooser; with zero guilds, nothing is shown.
            if (guilds.size() > 1) {
                ArrayList<String> list = new ArrayList<String>();
                for (TiGuildInfo g : guilds) {
                    list.add(g.guildName);
                }
                guildRadioGroup.setRadioArray(list);
                guildRadioGroup.select(0);
                guildSelected = true;
                nextButton.setEnabled(canProceed());
            } else if (guilds.size() == 1) {
                oneGuildLayout.setVisibility(View.VISIBLE);
                choseLabel.setVisibility(View.GONE);
                guildRadioGroup.setVisibility(View.GONE);
                oneGuildLabel.setText(guilds.get(0).guildName);
            }
        }

        // An unvalidated user gets the editable name and the tip, and every guild view is hidden
        // again, even if it was set up above. The guild is still assigned silently on next.
        if (!userInfo.isValidated) {
            nameLabel.setVisibility(View.GONE);
            certificationView.setVisibility(View.GONE);
            oneGuildLayout.setVisibility(View.GONE);
            choseLabel.setVisibility(View.GONE);
            guildRadioGroup.setVisibility(View.GONE);

            nameEdit.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.VISIBLE);
            tipLabel.setVisibility(View.VISIBLE);

            if (!nickName.equals("")) {
                nameEdit.setText(nickName);
            }
        }

        nextButton.setEnabled(canProceed());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap on the background layout only hides the soft keyboard.
            case R.id.rl_leading_all:
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
            case R.id.btn_leading_next:

                // Copies the chosen guild's id, company name and title into the main fields. With
                // one guild it is entry 0; with several, the radio index, which matches guilds
                // order. With zero guilds, or a null list, the previous values stay.
                if (guilds != null) {
                    if (guilds.size() == 1) {
                        userInfo.mainGuildId = guilds.get(0).guildId;
                        userInfo.mainCompanyName = guilds.get(0).companyName;
                        userInfo.mainCompanyTitle = guilds.get(0).companyTitle;
                    } else if (guilds.size() > 1) {
                        int selected = guildRadioGroup.getSelected();
                        userInfo.mainGuildId = guilds.get(selected).guildId;
                        userInfo.mainCompanyName = guilds.get(selected).companyName;
                        userInfo.mainCompanyTitle = guilds.get(selected).companyTitle;
                    }
                }

                // Only unvalidated users typed a name, so only their trimmed input replaces the
                // nickname.
                if (!userInfo.isValidated) {
                    LoginInfo.getInstance().userInfo.setNickName(nameEdit.getText().toString().trim());
                }

                // This screen is not finished here and stays in the back stack; closeInstance is
                // the static way to end it later.
                Intent intent = new Intent(this, UserInfoInitNextActivity.class);
                startActivity(intent);
                break;
            case R.id.iv_leading_photo:
                // A new dialog is built on every tap, and its layout is set on the window after
                // show(). Each option dismisses the dialog before launching its picker.
                dialog = new AlertDialog.Builder(this, R.style.TiDialogGlobal).create();
                TiDialogGlobal.initAlertDialog(dialog);
                dialog.show();
                dialog.getWindow().setContentView(R.layout.dialog_leading);
                dialog.getWindow().findViewById(R.id.tv_photo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        getAvatarFromCamera();
                    }
                });
                dialog.getWindow().findViewById(R.id.tv_upload).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        getAvatarFromGallery();
                    }
                });

                break;

            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After a 200 ms delay it re-checks the button state and moves focus onto the avatar, so
        // the name field starts unfocused with its hint visible.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nextButton.setEnabled(canProceed());
                avatarView.requestFocus();
            }
        }, 200);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Registered only on nameEdit, so v is that EditText.
        final EditText editText = (EditText) v;
        if (hasFocus) {
            // On focus gain the hint is kept in the view's tag and cleared; on focus loss it is
            // read back from the tag. A loss therefore expects an earlier gain to have stored it.
            final String hint = editText.getHint().toString();
            editText.setTag(hint);
            editText.setHint("");
        } else {
            final String hint = editText.getTag().toString();
            editText.setHint(hint);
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
        // Blank text, such as "  " after trim, disables the button directly. This holds even when
        // canProceed would return true for a multi-guild user.
        if (!s.toString().trim().equals("")) {
            nextButton.setEnabled(canProceed());
        } else {
            nextButton.setEnabled(false);
        }
    }

    /**
     * Checks in order: with more than one guild only guildSelected counts; otherwise an
     * unvalidated user with a blank name is blocked; every other case passes. For example, a
     * validated user with one guild gets true.
     */
    private boolean canProceed() {
        if (userInfo.guilds != null && userInfo.guilds.size() > 1) {
            return guildSelected;
        } else if (!userInfo.isValidated && nameEdit.getText().toString().trim().isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    // 从相机获取头像
    protected void getAvatarFromCamera() {
        // The camera writes the full-size photo straight into the avatar file, which the crop step
        // then reads.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 调用android自带的照相机
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Consts.getUserDataPath(), avatarFileName)));
        startActivityForResult(intent, 0);
    }

    // 从相册获取头像, 调用三方库
    protected void getAvatarFromGallery() {
        PhotoPickerIntent intent = new PhotoPickerIntent(this);
        // Single-select mode; the chosen path comes back in the "select_result" list read in
        // onActivityResult.
        intent.setSelectModel(SelectModel.SINGLE);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK is ignored, so cancelling the camera, picker or crop changes
        // nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0: // 拍照
                    File img = new File(Consts.getUserDataPath(), avatarFileName);
                    // The crop starts only if the camera actually produced the file.
                    if (img.exists()) {
                        startPhotoZoom(Uri.fromFile(new File(Consts.getUserDataPath(), avatarFileName)));
                    }
                    break;
                case 1: // 从图库选择头像
                    ArrayList<String> list = data.getStringArrayListExtra("select_result");
                    // Only the first selected path is used; a null or empty list skips the crop.
                    if (list != null && list.size() > 0) {
                        Uri uri = Uri.fromFile(new File(list.get(0)));
                        startPhotoZoom(uri);
                    }
                    break;
                // The crop has overwritten the avatar file. Any pending network display is
                // cancelled so it cannot replace the local preview, then the blocking dialog is
                // shown for the upload.
                case 2: // 上传
                    ImageLoader.getInstance().cancelDisplayTask(avatarView);
                    ImageLoader.getInstance().displayImage(Consts.getUserDataPath() + avatarFileName, avatarView,
                            Consts.ROUNDIMGOPTION);
                    progressDialog.show();
                    UploadConnector.Instance.uploadAvatar(avatarFileName, new TiCallback() {
                        @Override
                        public void process(Object o) {
                            onAvatarUploaded((String) o);
                        }

                        public void onAvatarUploaded(final String url) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // On success the new URL is stored and shown. On failure a
                                    // toast appears and the view reverts to the previous avatar,
                                    // or to the default drawable if there is none. Either way the
                                    // dialog is dismissed.
                                    if (url != null) {
                                        LoginInfo.getInstance().userInfo.pictureUrl = url;
                                        ImageLoader.getInstance().displayImage(
                                                LoginInfo.getInstance().userInfo.getAvatar(false), avatarView,
                                                Consts.ROUNDIMGOPTION);
                                    } else {
                                        HuiyouApplication.getInstance().shortToast("个人头像更新失败,请重试");
                                        String avatar = LoginInfo.getInstance().userInfo.getAvatar(false);
                                        if (avatar == null) {
                                            avatarView.setImageResource(R.drawable.denglu_pic_nor);
                                        } else {
                                            ImageLoader.getInstance()
                                                    .displayImage(avatar, avatarView, Consts.ROUNDIMGOPTION);
                                        }
                                    }
                                    progressDialog.dismiss();
                                }
                            });
                        }
                    });
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * 系统裁剪
     *
     * @param uri
     */
    public void startPhotoZoom(Uri uri) {

        // Asks the system crop activity for a 1:1 square saved as JPEG into the avatar file,
        // overwriting the camera output. return-data is false so the image arrives through the
        // file, not the result intent, and the result comes back as request 2.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Consts.getUserDataPath() + avatarFileName)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", false);

        startActivityForResult(intent, 2);
    }

    /**
     * Static entry point that finishes the live screen, if any, and drops the reference so a
     * second call does nothing.
     */
    public static void closeInstance(){
        if(instance != null){
            instance.finish();
            instance = null;
        }
    }
}
