/*
 * Lets the logged-in user edit their own profile: name, phone, email, gender, hometown, address,
 * industry, companies, resource tags, avatar and a business-card photo. onResume copies the shared
 * LoginInfo userInfo into the rows each time the screen shows. Each row either opens a picker or
 * editor activity for a result, or a small dialog. When a result comes back, the new value is
 * written into the shared userInfo first, then saved through UpdateMyUserInfo, and the earlier
 * value is put back if that save reports false. Photos go camera (request 0) or gallery (1), then
 * crop (2), then resize, upload, a new picture or card URL, and one more profile save; the url
 * field decides which of the two images is in progress.
 */
package net.alvolia.meetyou.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.foamtrace.photopicker.SelectModel;
import com.foamtrace.photopicker.intent.PhotoPickerIntent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiLabelInfo;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiUserCompany;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.network.UpdateMyUserInfo;
import net.alvolia.meetyou.network.UploadConnector;
import net.alvolia.meetyou.ui.adapters.CompanysAdapter;
import net.alvolia.meetyou.ui.adapters.PersonalsetAdapter;
import net.alvolia.meetyou.ui.controls.FlowTagLayout;
import net.alvolia.meetyou.ui.controls.MyListView;
import net.alvolia.meetyou.ui.controls.OnTagClickListener;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;
import net.alvolia.meetyou.utils.CommonIndustry;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiBitmapConverter;
import net.alvolia.meetyou.utils.TiEmojiHelper;
import net.alvolia.meetyou.utils.TiFileProvider;

/**
 * Extends SwipeBackActivity and acts as the single click listener for every row, dispatching on
 * the view id in onClick. Results from child activities arrive in onActivityResult under the
 * request codes below.
 */
public class PersonalSetActivity extends SwipeBackActivity implements View.OnClickListener {

    /**
     * This is evaluated for each activity instance, so it takes the user id logged in at that
     * moment. The avatar and the card image share this file name; only the directory in url tells
     * them apart.
     */
    private final String avatarFileName = LoginInfo.getInstance().userId + ".jpg";
    /**
     * onActivityResult switches on these values, and 0, 1 and 2 are taken by camera,
     * gallery and crop. New codes must avoid 0 to 2 and must be added to that switch as well.
     */
    public static final int REQUEST_NAME = 3;
    public static final int REQUEST_COMPANY = 4;
    public static final int REQUEST_TITLE = 5;
    public static final int REQUEST_EMAIL = 6;
    public static final int REQUEST_HOMETOWN = 7;
    public static final int REQUEST_ADDRESS = 8;
    public static final int REQUEST_INDUSTRY = 9;
    public static final int REQUEST_MESSAGE = 10;
    public static final int REQUEST_USERCOMPANY = 11;
    public static final int REQUEST_PHONE = 12;
    /**
     * Directory for the current photo flow. onClick sets it before the camera or picker starts,
     * and it must keep that value until the crop result arrives, because files are built from it
     * together with avatarFileName. In result 2, a value equal to Consts.getUserDataPath() selects
     * the avatar upload; any other value selects the card upload.
     */
    private String url;
    /**
     * Rows of the form. Most get their click listener in initListener; phoneLayout and nameLayout
     * get theirs in loadData, depending on the user's state.
     */
    private RelativeLayout sexLayout, iconLayout, nameLayout, emailLayout, hometownLayout, addressLayout, industryLayout, resourceLayout, moreLayout, phoneLayout, addcardLayout, addcardIconLayout, cardContainer;
    private ScrollView scrollView;
    private MyListView companyList;
    private PersonalsetAdapter<TiLabelInfo> labelAdapter;
    private CompanysAdapter companyAdapter;
    private FlowTagLayout tagLayout;
    private ImageView avatarImage, nameArrow, phoneArrow, phoneBindIcon, cardImage;
    private TextView sexContent, nameContent, emailContent, hometownContent, addressContent, industryContent, titleContent, companyContent, phoneContent, phoneLabel, addcardText;
    /**
     * One field is shared by the avatar-source dialog and the gender dialog. Their inner listeners
     * dismiss whichever dialog was created last, which is the one on screen.
     */
    private AlertDialog dialog;
    /**
     * Set in loadData to the same object held by LoginInfo.getInstance().userInfo, so edits made
     * through LoginInfo in onActivityResult are visible through this field as well.
     */
    private TiUserInfo userInfo;
    /**
     * Starts empty so that clearAndAddAll in onResume has a list even when the user has no
     * resources; it is replaced by userInfo.resources when that list is non-empty.
     */
    private ArrayList<TiLabelInfo> resources = new ArrayList<>();
    /**
     * Created in onCreate on the main thread, so every runnable posted to it runs where views may
     * be touched. The save and upload callbacks use it to get back to the UI.
     */
    private Handler handler;
    /**
     * Holds the last text written into a row by setTextFromIntent or by the industry result. If
     * the industry result finds no industry, it reuses whatever this field already holds.
     */
    private String selectedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_set);
        handler = new Handler();
        // The scroll view is shown and scrolled to the top 300 ms after creation. The runnable
        // reads scrollView, which initFindView assigns further down. That is fine because a
        // delayed post cannot run before onCreate returns.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.setVisibility(View.VISIBLE);
                scrollView.scrollTo(0, 0);
            }
        }, 300);
        // Must come before initListener, which attaches listeners to the views found here. Data is
        // not loaded here; onResume does that, so values edited in child activities appear on
        // return.
        initFindView();
        initListener();
    }

    /**
     * Resolves every view of activity_personal_set and creates both adapters. Only the company
     * adapter is attached here; the label adapter is attached to the tag layout in onResume.
     */
    private void initFindView() {
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        avatarImage = (ImageView) findViewById(R.id.iv_personalset_icon);
        iconLayout = (RelativeLayout) findViewById(R.id.rl_personalset_icon);
        nameLayout = (RelativeLayout) findViewById(R.id.rl_personalset_name);
        emailLayout = (RelativeLayout) findViewById(R.id.rl_personalset_email);
        sexLayout = (RelativeLayout) findViewById(R.id.rl_personalset_sex);
        hometownLayout = (RelativeLayout) findViewById(R.id.rl_personalset_hometown);
        addressLayout = (RelativeLayout) findViewById(R.id.rl_personalset_address);
        industryLayout = (RelativeLayout) findViewById(R.id.rl_personalset_industry);
        resourceLayout = (RelativeLayout) findViewById(R.id.rl_personalset_resource);
        companyList = (MyListView) findViewById(R.id.lv_personalset_company);
        nameContent = (TextView) findViewById(R.id.tv_personalset_name_content);
        emailContent = (TextView) findViewById(R.id.tv_personalset_email_content);
        hometownContent = (TextView) findViewById(R.id.tv_personalset_hometown_content);
        addressContent = (TextView) findViewById(R.id.tv_personalset_address_content);
        industryContent = (TextView) findViewById(R.id.tv_personalset_industry_content);
        sexContent = (TextView) findViewById(R.id.tv_personalset_sex_content);
        nameArrow = (ImageView) findViewById(R.id.iv_personalsetr_name_right);
        moreLayout = (RelativeLayout) findViewById(R.id.rl_personalset_more);
        tagLayout = (FlowTagLayout) findViewById(R.id.flowTagLayout);
        // The resource tags are laid out from right to left inside the flow layout.
        tagLayout.setRightToLeft(true);
        labelAdapter = new PersonalsetAdapter<>(this, false);
        companyAdapter = new CompanysAdapter(this);
        companyList.setAdapter(companyAdapter);
        phoneLayout = (RelativeLayout) findViewById(R.id.rl_personalset_phone);
        cardContainer = (RelativeLayout) findViewById(R.id.rl_personalset_v3);
        phoneContent = (TextView) findViewById(R.id.tv_personalset_phone_content);
        phoneBindIcon = (ImageView) findViewById(R.id.iv_personalset_phonebind);
        phoneLabel = (TextView) findViewById(R.id.tv_personalset_phone);
        phoneArrow = (ImageView) findViewById(R.id.iv_personalsetr_phone_right);
        addcardText = (TextView)findViewById(R.id.tv_personalset_addcard);
        cardImage = (ImageView)findViewById(R.id.iv_personalset_addcard);
        addcardLayout = (RelativeLayout)findViewById(R.id.rl_personalset_addcard);
        addcardIconLayout = (RelativeLayout)findViewById(R.id.rl_personalset_addcard_icon);
    }

    /**
     * Refills every row from the shared user info. onResume calls it on each resume, so it must
     * also reset state that a previous run set, such as the card area visibility and the phone row
     * mode.
     */
    private void loadData() {
        userInfo = LoginInfo.getInstance().userInfo;
        // The default head goes in first, so the view never keeps an older image when the avatar
        // URL is null or while the loader is still fetching.
        avatarImage.setImageResource(R.drawable.img_bigdefaulthead_nor);
        String url = userInfo.getAvatar(true);
        if (url != null) {
            ImageLoader.getInstance().displayImage(url, avatarImage, Consts.ROUNDIMGOPTION);
        }
        String urlCard = userInfo.getCard();
        // With a card URL, the placeholder text is hidden and the thumbnail area shown; without
        // one, the reverse. requestLayout makes the row measure again after its children change
        // visibility.
        if(urlCard != null){
            addcardText.setVisibility(View.GONE);
            addcardIconLayout.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(urlCard, cardImage, Consts.THUMB_IMGOPTION);
            addcardLayout.requestLayout();
        } else {
            addcardText.setVisibility(View.VISIBLE);
            addcardIconLayout.setVisibility(View.GONE);
        }
        // A nonzero mobile number means the phone is bound. The row then shows that number
        // read-only, with no arrow or bind icon and no click. Otherwise it shows the free-text
        // contact field and becomes clickable, opening the phone editor.
        if (LoginInfo.getInstance().mobileNo != 0) {
            phoneLabel.setText("手机");
            phoneBindIcon.setVisibility(View.GONE);
            phoneContent.setText(String.valueOf(LoginInfo.getInstance().mobileNo));
            phoneArrow.setVisibility(View.GONE);
            phoneLayout.setClickable(false);
        } else {
            phoneLabel.setText("电话");
            phoneContent.setText(userInfo.contact);
            phoneBindIcon.setVisibility(View.VISIBLE);
            phoneLayout.setClickable(true);
            phoneLayout.setOnClickListener(this);
            phoneArrow.setVisibility(View.VISIBLE);
        }
        emailContent.setText(userInfo.email);
        sexContent.setText(userInfo.getGender());
        hometownContent.setText(userInfo.homeTown);
        addressContent.setText(userInfo.resident);
        if (userInfo.industry != null) {
            industryContent.setText(userInfo.industry.labelName);
        }
        nameContent.setText(userInfo.getNickName());
        // When the user has a main guild id above zero and a guild list, the name row shows a
        // badge icon in place of its arrow and gets no click listener, so the name cannot be
        // edited. Otherwise the row opens the name editor.
        if (userInfo.mainGuildId > 0 && userInfo.guilds != null) {
            nameArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_newbigrenzheng));
        } else {
            nameLayout.setOnClickListener(this);
        }
        // The adapter receives the main company followed by the other companies. Item positions in
        // that list are the positions later returned by the company editor.
        companyAdapter.setDatatocompanysAdapter(getAllCompany(userInfo));
        companyAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onResume() {
        super.onResume();
        loadData();
        // The tag adapter is attached on every resume, after loadData has refreshed userInfo. Tag
        // clicks open the resource editor only when the user already has resources.
        tagLayout.setAdapter(labelAdapter);
        if (userInfo.resources != null && userInfo.resources.size() > 0) {
            resources = userInfo.resources;
            tagLayout.setOnTagClickListener(new OnTagClickListener() {
                @Override
                public void onItemClick(FlowTagLayout parent, View view, int position) {
                    final Intent intent = new Intent(PersonalSetActivity.this, PersonalSetResourceActivity.class);
                    intent.putExtra("RIGHT", "下一步");
                    startActivity(intent);
                }
            });
        }
        // Refills the tags from resources. When userInfo has no resources, the list from an
        // earlier resume, or the initial empty list, is shown again.
        labelAdapter.clearAndAddAll(resources);
        // The count includes the main company, so the add-more row hides once there are ten
        // entries. For example, a main company plus 9 others gives a count of 10, and the row
        // hides; with 8 others the count is 9 and the row stays.
        if (companyAdapter.getCount() >= 10){
            moreLayout.setVisibility(View.GONE);
        } else {
            moreLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registers the rows whose click behaviour does not depend on user state. The name and phone
     * rows are handled in loadData instead.
     */
    private void initListener() {
            iconLayout.setOnClickListener(this);
            emailLayout.setOnClickListener(this);
            sexLayout.setOnClickListener(this);
            hometownLayout.setOnClickListener(this);
            addressLayout.setOnClickListener(this);
            industryLayout.setOnClickListener(this);
            resourceLayout.setOnClickListener(this);
            moreLayout.setOnClickListener(this);
            addcardLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_personalset_icon:
                // The avatar directory is stored before the dialog opens, because both the camera
                // and the gallery paths, and the crop that follows, build their files from url.
                url = Consts.getUserDataPath();
                // The dialog is shown before setContentView, so the layout is applied to a window
                // that already exists. The two options then take the photo from the camera or pick
                // one from the gallery.
                dialog = new AlertDialog.Builder(PersonalSetActivity.this, R.style.TiDialogGlobal).create();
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
            case R.id.rl_personalset_addcard:
                // The card has only a camera path and no gallery choice. Switching url to the card
                // directory is what later sends the cropped image to the card upload instead of
                // the avatar upload.
                url = Consts.getUserCardPath();
                getAvatarFromCamera();
                break;
            case R.id.rl_personalset_name:
                // Name, phone and email share one editor activity. Each passes its own title and
                // request code, and the entered value returns as the KEY_SET_CONTENT extra.
                startSetupActivity(PersonDetailSetupActivity.class, "填写姓名", REQUEST_NAME);
                break;
            case R.id.rl_personalset_phone:
                startSetupActivity(PersonDetailSetupActivity.class, "填写电话", REQUEST_PHONE);
                break;
            case R.id.rl_personalset_email:
                startSetupActivity(PersonDetailSetupActivity.class, "填写邮箱", REQUEST_EMAIL);
                break;
            case R.id.rl_personalset_more:
                AddBusinessCardActivity.goToAddBusinessCardActivity(this, null, -1);
                break;
            case R.id.rl_personalset_sex:
                // The current text and gender code are kept so that a failed save can restore both
                // the model and the row.
                final CharSequence sourceValue = sexContent.getText();
                final int sourceGender = LoginInfo.getInstance().userInfo.gender;
                dialog = new AlertDialog.Builder(PersonalSetActivity.this, R.style.TiDialogGlobal).create();
                TiDialogGlobal.initAlertDialog(dialog);
                dialog.show();
                dialog.getWindow().setContentView(R.layout.dialog_personalset);
                dialog.getWindow().findViewById(R.id.tv_man).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The new gender is written into the shared user info before saving,
                        // because the save call takes only a callback and no data. The posted
                        // runnable then either shows the new label or rolls back and shows a
                        // failure toast.
                        LoginInfo.getInstance().userInfo.gender = TiUserInfo.MALE;
                        saveUserInfo(new TiCallback<Boolean>() {
                            @Override
                            public void process(final Boolean aBoolean) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (aBoolean) {
                                            // Passing 0 removes the row text's background.
                                            sexContent.setBackgroundResource(0);
                                            sexContent.setText(TiUserInfo.getGender(TiUserInfo.MALE));
                                        } else {
                                            LoginInfo.getInstance().userInfo.gender = sourceGender;
                                            sexContent.setText(sourceValue);
                                            HuiyouApplication.getInstance().shortToast("网络异常，设置失败");
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
                dialog.getWindow().findViewById(R.id.tv_woman).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Same flow as the male option, with FEMALE written and shown on success.
                        LoginInfo.getInstance().userInfo.gender = TiUserInfo.FEMALE;
                        saveUserInfo(new TiCallback<Boolean>() {
                            @Override
                            public void process(final Boolean aBoolean) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (aBoolean) {
                                            sexContent.setBackgroundResource(0);
                                            sexContent.setText(TiUserInfo.getGender(TiUserInfo.FEMALE));
                                        } else {
                                            LoginInfo.getInstance().userInfo.gender = sourceGender;
                                            sexContent.setText(sourceValue);
                                            HuiyouApplication.getInstance().shortToast("网络异常，设置失败");
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
                break;
            case R.id.rl_personalset_hometown:
                // Hometown and address use the same region picker and differ only in request code,
                // which decides the field the result is written to.
                startSetupActivity(PersonSetDetailsdownActivity.class, "选择地区", REQUEST_HOMETOWN);
                break;
            case R.id.rl_personalset_address:
                startSetupActivity(PersonSetDetailsdownActivity.class, "选择地区", REQUEST_ADDRESS);
                break;
            case R.id.rl_personalset_industry:
                startSetupActivity(PersonSetDetailsIndustryActivity.class, "选择行业", REQUEST_INDUSTRY);
                break;
            case R.id.rl_personalset_resource:
                // Opens the resource editor directly rather than for a result; the new tags reach
                // this screen through userInfo when onResume runs again.
                final Intent intent = new Intent(PersonalSetActivity.this, PersonalSetResourceActivity.class);
                intent.putExtra("RIGHT", "下一步");
                startActivity(intent);
                break;
        }
    }

    /**
     * Starts an editor or picker with a title extra and the given request code. The chosen value
     * comes back through onActivityResult under that code.
     */
    private void startSetupActivity(Class activityClass, String title, int requestCode) {
        final Intent intent = new Intent(PersonalSetActivity.this, activityClass);
        intent.putExtra("title", title);
        startActivityForResult(intent, requestCode);
    }

    protected void getAvatarFromCamera() {
        if(Build.VERSION.SDK_INT>=24){
            Uri uri = TiFileProvider.getUriForFile(this, new File(url,avatarFileName));
            grantUriPermission("com.android.camera", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, 0);
        } else{
            Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(url, avatarFileName)));
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Opens the photo picker in single-selection mode under request 1. The picked path comes back
     * as the first entry of the select_result list.
     */
    protected void getAvatarFromGallery() {
        final PhotoPickerIntent intent = new PhotoPickerIntent(this);
        intent.setSelectModel(SelectModel.SINGLE);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. A cancelled editor, camera or crop changes nothing.
        if (resultCode == RESULT_OK) {
            // Declared once for the whole switch; each text case assigns it once from its row
            // before overwriting the model, so its callback can roll back to it.
            final CharSequence sourceValue;
            switch (requestCode) {
                case REQUEST_INDUSTRY:
                    industryContent.getText();
                    // The earlier industry object is kept so a failed save can put it back.
                    final TiLabelInfo origin = LoginInfo.getInstance().userInfo.industry;
                    // The picker returns only an id, and the label is looked up from
                    // CommonIndustry. Its four fields are copied into a fresh TiLabelInfo, so
                    // userInfo does not hold the same instance that CommonIndustry returned.
                    TiLabelInfo ind = CommonIndustry.get(data.getIntExtra("KEY_SET_CONTENT_ID", -1));
                    TiLabelInfo industry = new TiLabelInfo();
                    industry.labelId = ind.labelId;
                    industry.labelName = ind.labelName;
                    industry.parentId = ind.parentId;
                    industry.parentName = ind.parentName;
                    LoginInfo.getInstance().userInfo.industry = industry;
                    saveUserInfo(new TiCallback<Boolean>() {
                        @Override
                        public void process(final Boolean aBoolean) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // On failure the original industry is restored and a toast is
                                    // shown. In both outcomes the row is then redrawn from
                                    // whatever industry userInfo now holds, so after a rollback it
                                    // shows the old label.
                                    if (!aBoolean) {
                                        LoginInfo.getInstance().userInfo.industry = origin;
                                        HuiyouApplication.getInstance().shortToast("网络异常，设置失败");
                                    }
                                    industryContent.setBackgroundResource(R.color.white);
                                    // With a null industry, selectedText keeps the text from the
                                    // previous selection, and that text is what the row shows.
                                    if (LoginInfo.getInstance().userInfo.industry!=null) {
                                        selectedText = LoginInfo.getInstance().userInfo.industry.labelName;
                                    }
                                    industryContent.setText(TiEmojiHelper.findEmoji(selectedText, PersonalSetActivity.this, 24));
                                }
                            });
                        }
                    });
                    break;
                case REQUEST_NAME:
                    sourceValue = nameContent.getText();
                    // The new name is set in the model before saving. The old row text is used to
                    // roll back the model when the save fails.
                    LoginInfo.getInstance().userInfo.setNickName(data.getStringExtra("KEY_SET_CONTENT"));
                    saveUserInfo(new TiCallback<Boolean>() {
                        @Override
                        public void process(final Boolean aBoolean) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (aBoolean) {
                                        // On success the row shows the value from the editor's
                                        // result intent, passed through emoji rendering.
                                        setTextFromIntent(nameContent, data);
                                    } else {
                                        LoginInfo.getInstance().userInfo.setNickName(sourceValue.toString());
                                        nameContent.setText(sourceValue);
                                        HuiyouApplication.getInstance().shortToast("网络异常，设置失败");
                                    }
                                }
                            });
                        }
                    });
                    break;
                case REQUEST_USERCOMPANY:
                    // Snapshots of the main company fields are taken before any change, for
                    // rollback when the save fails.
                    final String oriName;
                    if (LoginInfo.getInstance().userInfo.mainCompanyName != null) {
                        oriName = LoginInfo.getInstance().userInfo.mainCompanyName;
                    } else {
                        oriName = null;
                    }
                    final String oriTitle;
                    if (LoginInfo.getInstance().userInfo.mainCompanyTitle != null) {
                        oriTitle = LoginInfo.getInstance().userInfo.mainCompanyTitle;
                    } else {
                        oriTitle = null;
                    }
                    final String oriAddress;
                    if (LoginInfo.getInstance().userInfo.mainCompanyAddress != null) {
                        oriAddress = LoginInfo.getInstance().userInfo.mainCompanyAddress;
                    } else {
                        oriAddress = null;
                    }
                    final Long oriDescId = LoginInfo.getInstance().userInfo.mainCompanyDescId;
                    // The company list is copied into a new ArrayList, so the removals and
                    // insertions below do not touch the copy. Only the list is new; it holds the
                    // same company objects.
                    final ArrayList<TiUserCompany> oriCompanys;
                    if (LoginInfo.getInstance().userInfo.companys != null) {
                        oriCompanys = new ArrayList<>();
                        oriCompanys.addAll(LoginInfo.getInstance().userInfo.companys);
                    } else {
                        oriCompanys = null;
                    }
                    if (data.hasExtra("UserCompany")) {
                        // An edited or new company is returned as bytes and rebuilt by
                        // TiObjectConverter. In the returned position, 0 means the main company, n
                        // above 0 means companys[n - 1], and -1 means a new company. This matches
                        // the order from getAllCompany.
                        TiUserCompany company = TiObjectConverter.getObject(TiUserCompany.class, data.getByteArrayExtra("UserCompany"));
                        int position = data.getIntExtra("position", -1);
                        if (data.hasExtra("showincard")) {     // the chosen company becomes the main one, the former main one moves into the list
                            // The former main company is packed into a TiUserCompany before its
                            // fields are overwritten, so it can go into the list.
                            TiUserCompany userCompany = new TiUserCompany();
                            userCompany.companyName = LoginInfo.getInstance().userInfo.mainCompanyName;
                            userCompany.companyTitle = LoginInfo.getInstance().userInfo.mainCompanyTitle;
                            userCompany.address = LoginInfo.getInstance().userInfo.mainCompanyAddress;
                            userCompany.descriptionId = LoginInfo.getInstance().userInfo.mainCompanyDescId;
                            LoginInfo.getInstance().userInfo.mainCompanyName = company.companyName;
                            LoginInfo.getInstance().userInfo.mainCompanyTitle = company.companyTitle;
                            LoginInfo.getInstance().userInfo.mainCompanyAddress = company.address;
                            LoginInfo.getInstance().userInfo.mainCompanyDescId = company.descriptionId;
                            // The chosen list entry is removed and the former main one is inserted
                            // at the front. For example, position 2 removes companys[1], then the
                            // old main becomes companys[0]. With position -1 the new company
                            // becomes main and the old main is only added at the front.
                            if (position != -1) {
                                if (LoginInfo.getInstance().userInfo.companys == null)
                                    LoginInfo.getInstance().userInfo.companys = new ArrayList<>();
                                LoginInfo.getInstance().userInfo.companys.remove(position - 1);
                                LoginInfo.getInstance().userInfo.companys.add(0, userCompany);
                            } else {
                                if (LoginInfo.getInstance().userInfo.companys == null)
                                    LoginInfo.getInstance().userInfo.companys = new ArrayList<>();
                                LoginInfo.getInstance().userInfo.companys.add(0, userCompany);
                            }
                        }else {
                            // Without the showincard flag, the company is saved where it was.
                            // Position 0 overwrites the main fields, a positive position replaces
                            // companys[position - 1], and -1 appends the new company to the end of
                            // the list.
                            if (position == 0) {
                                LoginInfo.getInstance().userInfo.mainCompanyName = company.companyName;
                                LoginInfo.getInstance().userInfo.mainCompanyTitle = company.companyTitle;
                                LoginInfo.getInstance().userInfo.mainCompanyAddress = company.address;
                                LoginInfo.getInstance().userInfo.mainCompanyDescId = company.descriptionId;
                            } else if (position > 0) {
                                if (LoginInfo.getInstance().userInfo.companys == null)
                                    LoginInfo.getInstance().userInfo.companys = new ArrayList<>();
                                LoginInfo.getInstance().userInfo.companys.set(position - 1, company);
                            } else {
                                if (LoginInfo.getInstance().userInfo.companys == null)
                                    LoginInfo.getInstance().userInfo.companys = new ArrayList<>();
                                LoginInfo.getInstance().userInfo.companys.add(company);
                            }
                        }
                    } else {
                        // With no company extra, the result is a deletion at the given position.
                        // Deleting the main entry promotes companys[0] into the main fields and
                        // removes it from the list. Deleting position n removes companys[n - 1],
                        // so position 3 removes index 2.
                        int position = data.getIntExtra("position", -1);
                        if (position == 0) {
                            TiUserCompany userCompany = LoginInfo.getInstance().userInfo.companys.get(0);
                            LoginInfo.getInstance().userInfo.mainCompanyName = userCompany.companyName;
                            LoginInfo.getInstance().userInfo.mainCompanyTitle = userCompany.companyTitle;
                            LoginInfo.getInstance().userInfo.mainCompanyAddress = userCompany.address;
                            LoginInfo.getInstance().userInfo.mainCompanyDescId = userCompany.descriptionId;
                            LoginInfo.getInstance().userInfo.companys.remove(0);
                        } else {
                            LoginInfo.getInstance().userInfo.companys.remove(position - 1);
                        }
                    }

                    // The save runs only after the model has been changed. Here the rollback
                    // writes the model directly in the callback; only the adapter refresh is
                    // posted to the main thread.
                    saveUserInfo(new TiCallback<Boolean>() {
                        @Override
                        public void process(final Boolean aBoolean) {
                            // A null result counts as a failure here, as false does. Each main
                            // field and the list get back their snapshot values, null included.
                            if (aBoolean == null || !aBoolean) {
                                if (oriName == null) {
                                    LoginInfo.getInstance().userInfo.mainCompanyName = null;
                                } else {
                                    LoginInfo.getInstance().userInfo.mainCompanyName = oriName;
                                }
                                if (oriTitle == null) {
                                    LoginInfo.getInstance().userInfo.mainCompanyTitle = null;
                                } else {
                                    LoginInfo.getInstance().userInfo.mainCompanyTitle = oriTitle;
                                }
                                if (oriAddress == null) {
                                    LoginInfo.getInstance().userInfo.mainCompanyAddress = null;
                                } else {
                                    LoginInfo.getInstance().userInfo.mainCompanyAddress = oriAddress;
                                }
                                if (oriCompanys == null) {
                                    LoginInfo.getInstance().userInfo.companys = null;
                                } else {
                                    LoginInfo.getInstance().userInfo.companys = oriCompanys;
                                }
                                LoginInfo.getInstance().userInfo.mainCompanyDescId = oriDescId;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // After a rollback the list is rebuilt from the restored
                                        // model, so rows show the pre-edit companies.
                                        companyAdapter.setDatatocompanysAdapter(getAllCompany(LoginInfo.getInstance().userInfo));
                                        companyAdapter.notifyDataSetChanged();
                                    }
                                });
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On success a toast is shown and the list is rebuilt from
                                        // the edited model, main company first.
                                        HuiyouApplication.getInstance().shortToast("设置成功");
                                        companyAdapter.setDatatocompanysAdapter(getAllCompany(LoginInfo.getInstance().userInfo));
                                        companyAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    });
                    break;
                case REQUEST_COMPANY:
                    // Single-field edits follow the name pattern: capture the row text, write the
                    // new value into userInfo, save, then either show the result intent's text or
                    // restore the old text in the model and the row.
                    sourceValue = companyContent.getText();
                    LoginInfo.getInstance().userInfo.mainCompanyName = data.getStringExtra("KEY_SET_CONTENT");
                    saveUserInfo(new TiCallback<Boolean>() {
                        @Override
                        public void process(final Boolean aBoolean) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (aBoolean) {
                                        setTextFromIntent(companyContent, data);
                                    } else {
                                        LoginInfo.getInstance().userInfo.mainCompanyName = sourceValue.toString();
                                        companyContent.setText(sourceValue);
                                        HuiyouApplication.getInstance().shortToast("网络异常，设置失败");
                                    }
                                }
                            });
                        }
                    });
                    break;
                case REQUEST_TITLE:
                    // Same pattern for the main company title.
                    sourceValue = titleContent.getText();
                    LoginInfo.getInstance().userInfo.mainCompanyTitle = data.getStringExtra("KEY_SET_CONTENT");
                    saveUserInfo(new TiCallback<Boolean>() {
                        @Override
                        public void process(final Boolean aBoolean) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (aBoolean) {
                                        setTextFromIntent(titleContent, data);
                                    } else {
                                        LoginInfo.getInstance().userInfo.mainCompanyTitle = sourceValue.toString();
                                        titleContent.setText(sourceValue);
                                        HuiyouApplication.getInstance().shortToast("网络异常，设置失败");
                                    }
                                }
                            });
                        }
                    });
                    break;
                case REQUEST_EMAIL:
                    // Same pattern for the email field.
                    sourceValue = emailContent.getText();
                    LoginInfo.getInstance().userInfo.email = data.getStringExtra("KEY_SET_CONTENT");
                    saveUserInfo(new TiCallback<Boolean>() {
                        @Override
                        public void process(final Boolean aBoolean) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (aBoolean) {
                                        setTextFromIntent(emailContent, data);
                                    } else {
                                        LoginInfo.getInstance().userInfo.email = sourceValue.toString();
                                        emailContent.setText(sourceValue);
                                        HuiyouApplication.getInstance().shortToast("网络异常，设置失败");
                                    }
                                }
                            });
                        }
                    });
                    break;
                case REQUEST_HOMETOWN:
                    // Same pattern for the hometown text returned by the region picker.
                    sourceValue = hometownContent.getText();
                    LoginInfo.getInstance().userInfo.homeTown = data.getStringExtra("KEY_SET_CONTENT");
                    saveUserInfo(new TiCallback<Boolean>() {
                        @Override
                        public void process(final Boolean aBoolean) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (aBoolean) {
                                        setTextFromIntent(hometownContent, data);
                                    } else {
                                        LoginInfo.getInstance().userInfo.homeTown = sourceValue.toString();
                                        hometownContent.setText(sourceValue);
                                        HuiyouApplication.getInstance().shortToast("网络异常，设置失败");
                                    }
                                }
                            });
                        }
                    });
                    break;
                case REQUEST_ADDRESS:
                    // Same pattern, writing the region into the resident field.
                    sourceValue = addressContent.getText();
                    LoginInfo.getInstance().userInfo.resident = data.getStringExtra("KEY_SET_CONTENT");
                    saveUserInfo(new TiCallback<Boolean>() {
                        @Override
                        public void process(final Boolean aBoolean) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (aBoolean) {
                                        setTextFromIntent(addressContent, data);
                                    } else {
                                        LoginInfo.getInstance().userInfo.resident = sourceValue.toString();
                                        addressContent.setText(sourceValue);
                                        HuiyouApplication.getInstance().shortToast("网络异常，设置失败");
                                    }
                                }
                            });
                        }
                    });
                    break;
                case REQUEST_PHONE:
                    sourceValue = phoneContent.getText();
                    // The contact text is saved only when userInfo's mobile number is zero or
                    // negative. With a bound mobile number the result is dropped and nothing is
                    // saved.
                    if (LoginInfo.getInstance().userInfo.mobileNo <= 0) {
                        LoginInfo.getInstance().userInfo.contact = data.getStringExtra("KEY_SET_CONTENT");
                        saveUserInfo(new TiCallback<Boolean>() {
                            @Override
                            public void process(final Boolean aBoolean) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (aBoolean) {
                                            setTextFromIntent(phoneContent, data);
                                        } else {
                                            LoginInfo.getInstance().userInfo.contact = sourceValue.toString();
                                            phoneContent.setText(sourceValue);
                                            HuiyouApplication.getInstance().shortToast("网络异常,设置失败");
                                        }
                                    }
                                });
                            }
                        });
                    }
                    break;
                case 0:
                    // The camera wrote into url/avatarFileName. The crop starts only if that file
                    // exists, so a camera that returned OK without a file leads nowhere.
                    File img = new File(url, avatarFileName);
                    if (img.exists()) {
                        startPhotoZoom(Uri.fromFile(new File(url, avatarFileName)));
                    }
                    break;
                case 1:
                    // The picker's first selected path is the crop source. An empty or missing
                    // list leaves the flow here.
                    ArrayList<String> list = data.getStringArrayListExtra("select_result");
                    if (list != null && list.size() > 0) {
                        startPhotoZoom(Uri.fromFile(new File(list.get(0))));
                    }
                    break;
                case 2:
                    // The crop wrote its output to this path. Its image is resized by
                    // revisionImageSize and saved back as JPEG under the same name, so the upload
                    // sends the resized file.
                    File photo = new File(url + avatarFileName);
                    if (photo.exists()) {
                        try {
                            Bitmap bitmap = TiBitmapConverter.revisionImageSize(photo.getAbsolutePath());
                            TiBitmapConverter.saveAsJpeg(bitmap, url, avatarFileName);
                        }catch (IOException e){
                            e.printStackTrace();
                        }
                        if(url.equals(Consts.getUserDataPath())) {
                            // Any pending avatar load is cancelled so it cannot overwrite the
                            // local preview shown on the next line.
                            ImageLoader.getInstance().cancelDisplayTask(avatarImage);
                            ImageLoader.getInstance().displayImage(photo.getAbsolutePath(), avatarImage, Consts.ROUNDIMGOPTION);
                            // The progress dialog stays up until the upload callback dismisses it
                            // in the posted runnable.
                            final ProgressDialog dialog = new ProgressDialog(PersonalSetActivity.this);
                            dialog.show();
                            // Uploads by file name only. The callback returns the remote URL as a
                            // String, and null means the upload failed.
                            UploadConnector.Instance.uploadAvatar(avatarFileName, new TiCallback() {
                                @Override
                                public void process(Object o) {
                                    onUploadFinished((String) o);
                                }

                                public void onUploadFinished(final String url) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                            if (url != null) {
                                                // The old picture URL is kept. The new one goes into
                                                // the model and is shown at once, then the profile
                                                // is saved. On a false result the old URL is
                                                // restored and the view falls back to it, or to the
                                                // default head if it was null.
                                                final String lastAvatar = LoginInfo.getInstance().userInfo.pictureUrl;
                                                LoginInfo.getInstance().userInfo.pictureUrl = url;
                                                ImageLoader.getInstance().displayImage(LoginInfo.getInstance().userInfo.getAvatar(false), avatarImage, Consts.ROUNDIMGOPTION);
                                                UpdateMyUserInfo.process(new TiCallback<Boolean>() {
                                                    @Override
                                                    public void process(Boolean aBoolean) {
                                                        if (!aBoolean) {
                                                            HuiyouApplication.getInstance().shortToast("个人头像更新失败,请重试");
                                                            LoginInfo.getInstance().userInfo.pictureUrl = lastAvatar;
                                                            String avatar = LoginInfo.getInstance().userInfo.getAvatar(false);
                                                            if (avatar == null) {
                                                                avatarImage.setImageResource(R.drawable.img_bigdefaulthead_nor);
                                                            } else {
                                                                ImageLoader.getInstance().displayImage(avatar, avatarImage, Consts.ROUNDIMGOPTION);
                                                            }
                                                        } else {
                                                            HuiyouApplication.getInstance().shortToast("头像设置成功");
                                                        }
                                                    }
                                                });
                                            } else {
                                                // When the upload fails, pictureUrl is unchanged, so
                                                // the view returns to the stored avatar, or to the
                                                // default head when there is none.
                                                HuiyouApplication.getInstance().shortToast("个人头像更新失败,请重试");
                                                String avatar = LoginInfo.getInstance().userInfo.getAvatar(false);
                                                if (avatar == null) {
                                                    avatarImage.setImageResource(R.drawable.img_bigdefaulthead_nor);
                                                } else {
                                                    ImageLoader.getInstance().displayImage(avatar, avatarImage, Consts.ROUNDIMGOPTION);
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            ImageLoader.getInstance().cancelDisplayTask(cardImage);
                            ImageLoader.getInstance().displayImage("file://"+photo.getAbsolutePath(),cardImage, Consts.THUMB_IMGOPTION);
                            final ProgressDialog dialog = new ProgressDialog(PersonalSetActivity.this);
                            dialog.show();
                            // The card upload passes the directory as well as the file name,
                            // unlike the avatar upload.
                            UploadConnector.Instance.uploadFile(avatarFileName, url, new TiCallback() {
                                @Override
                                public void process(Object o) {
                                    onUploadFinished((String) o);
                                }

                                public void onUploadFinished(final String url) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                            if (url != null) {
                                                // The card URL follows the avatar pattern: keep the
                                                // old one, show the new one, and save. On success
                                                // the placeholder text is hidden and the thumbnail
                                                // area shown. On failure the old URL is restored,
                                                // and the thumbnail is redrawn only when that URL is
                                                // not null.
                                                final String lastCard = LoginInfo.getInstance().userInfo.cardUrl;
                                                LoginInfo.getInstance().userInfo.cardUrl = url;
                                                ImageLoader.getInstance().displayImage(LoginInfo.getInstance().userInfo.getCard(),cardImage, Consts.THUMB_IMGOPTION);
                                                UpdateMyUserInfo.process(new TiCallback<Boolean>() {
                                                    @Override
                                                    public void process(final Boolean aBoolean) {
                                                        if(aBoolean){
                                                            addcardText.setVisibility(View.GONE);
                                                            addcardIconLayout.setVisibility(View.VISIBLE);
                                                            HuiyouApplication.getInstance().shortToast("图像名片添加成功");
                                                        }else{
                                                            HuiyouApplication.getInstance().shortToast("添加图像名片失败，请重试");
                                                            LoginInfo.getInstance().userInfo.cardUrl = lastCard;
                                                            String card = LoginInfo.getInstance().userInfo.getCard();
                                                            if (card != null) {
                                                                ImageLoader.getInstance().displayImage(card, cardImage, Consts.THUMB_IMGOPTION);
                                                            }
                                                        }

                                                    }
                                                });
                                            } else {
                                                // After a failed upload, cardUrl is untouched and
                                                // the thumbnail is redrawn only if a card URL
                                                // already exists.
                                                HuiyouApplication.getInstance().shortToast("添加图像名片失败,请重试");
                                                String card = LoginInfo.getInstance().userInfo.getCard();
                                                if (card != null) {
                                                    ImageLoader.getInstance().displayImage(card,cardImage, Consts.THUMB_IMGOPTION);
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Used only on successful saves, so the row shows the editor's returned text rather than
     * reading it back from the model. The text is kept in selectedText and rendered through
     * TiEmojiHelper at size 24.
     */
    private void setTextFromIntent(TextView textView, Intent data) {
            textView.setBackgroundResource(R.color.white);
            selectedText = data.getStringExtra("KEY_SET_CONTENT");
            textView.setText(TiEmojiHelper.findEmoji(selectedText, PersonalSetActivity.this, 24));
    }

    /**
     * Starts a square crop whose output overwrites url + avatarFileName, returning under request
     * 2. With return-data false the cropped image comes back only through the output file, not in
     * the result intent.
     */
    public void startPhotoZoom(Uri uri) {
        if (Build.VERSION.SDK_INT>=24){
            // From API 24 the source is first copied into the output file, so the crop can read
            // and write a single file exposed through TiFileProvider. If the copy fails, the
            // method returns and no crop starts.
            File result = new File(url + avatarFileName);
            if (CopySdcardFile(uri.getPath(),result.getAbsolutePath()) != 0) {
                return;
            }
            Uri uriForFile = TiFileProvider.getUriForFile(PersonalSetActivity.this, result);
            grantUriPermission("com.android.camera", uriForFile, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Read and write grants go on the intent as well as through the package grant above,
            // so a crop app can both read the source and write the output.
            final Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uriForFile,"image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra("crop","true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
            intent.putExtra("outputFormat", "JPEG");
            intent.putExtra("return-data", false);
            startActivityForResult(intent, 2);
        } else {
            final Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(url + avatarFileName)));
            intent.putExtra("outputFormat", "JPEG");
            intent.putExtra("return-data", false);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Copies one file to another and returns 0 on success or -1 on any exception, so callers test
     * only for nonzero.
     */
    public int CopySdcardFile(String fromFile, String toFile)
    {
        // Equal paths return 0 at once. Opening a FileOutputStream on the source would truncate it
        // before anything is read, so the camera photo, already at the target path, must not be
        // copied onto itself.
        if (fromFile.equals(toFile)){
            return 0;
        }
        // The try-with-resources statement closes both streams, including on the exception path.
        try (InputStream fosfrom = new FileInputStream(fromFile);
             OutputStream fosto = new FileOutputStream(toFile))
        {
            byte bt[] = new byte[1024];
            int c;
            // Copies in 1024-byte chunks until read returns -1 at end of file. For example, a
            // 2500-byte file takes reads of 1024, 1024 and 452 bytes.
            while ((c = fosfrom.read(bt)) > 0)
            {
                fosto.write(bt, 0, c);
            }
            return 0;

        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Only a callback is passed, so every caller writes its new value into LoginInfo's userInfo
     * before calling this and restores the old value when the callback reports false.
     */
    private void saveUserInfo(TiCallback<Boolean> callback) {
        UpdateMyUserInfo.process(callback);
    }
    /**
     * Builds the list shown by the company adapter: a main entry built from the four main-company
     * fields at index 0, then every other company in order. The main entry is added even when all
     * its fields are null, so the list has at least one item, and item n above 0 maps to
     * companys[n - 1].
     */
    public static ArrayList<TiUserCompany> getAllCompany(TiUserInfo userInfo){
        ArrayList<TiUserCompany> tiUserCompanyArrayList = new ArrayList<>();
        TiUserCompany tiMaincompany = new TiUserCompany();
        tiMaincompany.companyName = userInfo.mainCompanyName;
        tiMaincompany.companyTitle = userInfo.mainCompanyTitle;
        tiMaincompany.address = userInfo.mainCompanyAddress;
        tiMaincompany.descriptionId = userInfo.mainCompanyDescId;
        tiUserCompanyArrayList.add(tiMaincompany);
        if (userInfo.companys != null && userInfo.companys.size() > 0) {
            tiUserCompanyArrayList.addAll(userInfo.companys);
        }
        return tiUserCompanyArrayList;
    }
}
