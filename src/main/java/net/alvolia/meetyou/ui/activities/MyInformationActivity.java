/*
 * Shows the logged-in user's business card, filled from LoginInfo's userInfo. onCreate fills the
 * views once from the cached user, then asks TiUserInfoMap to reload that user. On a non-null
 * result it stores the new object back into LoginInfo and runs loadData again on the UI thread.
 * The scroll view is revealed after a short delay and scrolled to the top. One onClick switch
 * handles the avatar, QR code, card and company introduction, plus the two share entries inside a
 * lazily built popup. Resource tags fetch their detail from ServiceProcessor and show it in a
 * ResourceDialog.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiLabelInfo;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;
import java.util.List;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiObjResource;
import net.alvolia.meetyou.models.TiUserCompany;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.network.ServiceProcessor;
import net.alvolia.meetyou.ui.adapters.CompanysAdapter;
import net.alvolia.meetyou.ui.adapters.GuildsAdapter;
import net.alvolia.meetyou.ui.adapters.PersonalsetAdapter;
import net.alvolia.meetyou.ui.adapters.ShowCompanysAdapter;
import net.alvolia.meetyou.ui.controls.FlowTagLayout;
import net.alvolia.meetyou.ui.controls.MyListView;
import net.alvolia.meetyou.ui.controls.OnTagClickListener;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.ui.dialogs.ResourceDialog;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiH5UrlUtil;
import net.alvolia.meetyou.utils.TiWXShare;

/**
 * 名片
 */
public class MyInformationActivity extends SwipeBackActivity implements View.OnClickListener {

    private String url;
    private PopupWindow sharePopup;
    private TiToolbar toolbar;
    private ImageView certificationImage;
    private ImageView maleImage;
    private ImageView femaleImage;
    private TextView nameText;
    private TextView phoneContentText;
    private TextView emailContentText;
    private RelativeLayout guildsLayout;
    private RelativeLayout moreCompanyLayout;
    private RelativeLayout guildsEmptyLayout;
    private ScrollView scrollView;
    private ImageView iconImage;
    private TextView hometownText;
    private TextView addressText;
    private TextView industryText;
    private PopupWindow popupWindow;
    private View sharePopupView;
    private TextView sharedFriendText;
    private TextView sharedWechatText;
    private TextView mainCompanyNameText;
    private TextView mainCompanyTitleText;
    private TextView mainCompanyAddressText;
    private TextView companyIntroduceText;
    private MyListView guildsListView;
    private ArrayList<TiLabelInfo> resourceLabels;
    private FlowTagLayout flowTagLayout;
    private PersonalsetAdapter<TiLabelInfo> tagsAdapter;
    private MyListView companysListView;
    private CompanysAdapter companysAdapter;
    private ShowCompanysAdapter showCompanysAdapter;
    private GuildsAdapter guildsAdapter;
    private TiUserInfo userInfo;
    private Handler handler;
    private RelativeLayout codeLayout;
    private View separatorView1;
    private View separatorView2;
    private TextView phoneLabelText;
    private ImageView guildCertificationImage;
    private RelativeLayout cardLayout;

    /**
     * resourceLabels starts as an empty list and is replaced in loadData only when the user has at
     * least one resource.
     */
    public MyInformationActivity() {
        resourceLabels = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_information);
        handler = new Handler();
        // The runnable cannot run before onCreate returns on the main thread, so scrollView is
        // already assigned by initFindView. After 300 ms the scroll view is shown and reset to the
        // top.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.setVisibility(View.VISIBLE);
                scrollView.scrollTo(0, 0);
            }
        }, 300);
        initFindView();
        initListener();
        loadData();
        // Refreshes the cached user from TiUserInfoMap. The callback writes the result into
        // LoginInfo before loadData runs, because loadData reads the user only from LoginInfo. A
        // null result leaves the first rendering unchanged.
        TiUserInfoMap.reload(LoginInfo.getInstance().userId, new TiCallback() {
            @Override
            public void process(Object result) {
                onUserInfo((TiUserInfo) result);
            }

            public void onUserInfo(TiUserInfo tiUserInfo) {
                if (tiUserInfo != null) {
                    LoginInfo.getInstance().userInfo = tiUserInfo;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadData();
                        }
                    });
                }
            }
        });
    }

    /**
     * Looks up the views and creates the adapters. The company list is bound to
     * showCompanysAdapter, and tagsAdapter is attached to flowTagLayout later in loadData. The
     * empty view for the guild list shows when guildsAdapter has no rows.
     */
    private void initFindView() {
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        guildsListView = (MyListView) findViewById(R.id.lv_mycard_guilds);
        companysListView = (MyListView) findViewById(R.id.lv_mycard_companys);
        guildsAdapter = new GuildsAdapter(this);
        companysAdapter = new CompanysAdapter(this);
        showCompanysAdapter = new ShowCompanysAdapter(this);
        guildsListView.setAdapter(guildsAdapter);
        companysListView.setAdapter(showCompanysAdapter);
        guildsLayout = (RelativeLayout) findViewById(R.id.rl_mycard_guilds);
        moreCompanyLayout = (RelativeLayout) findViewById(R.id.rl_more_company);
        guildsEmptyLayout = (RelativeLayout) findViewById(R.id.rl_guilds_empty_view);
        guildsListView.setEmptyView(guildsEmptyLayout);
        mainCompanyNameText = (TextView) findViewById(R.id.tv_maincompanyname);
        mainCompanyTitleText = (TextView) findViewById(R.id.tv_maincompanytitle);
        mainCompanyAddressText = (TextView) findViewById(R.id.tv_maincompanyaddress);
        companyIntroduceText =  (TextView) findViewById(R.id.tv_mycard_company_introduce);
        codeLayout = (RelativeLayout) findViewById(R.id.rl_mycard_code);
        separatorView1 = findViewById(R.id.v5);
        separatorView2 = findViewById(R.id.v6);
        toolbar = (TiToolbar) findViewById(R.id.tiToolbar);
        iconImage = (ImageView) findViewById(R.id.iv_mycard_icon);
        nameText = (TextView) findViewById(R.id.tv_mycard_name);
        certificationImage = (ImageView) findViewById(R.id.iv_mycard_certification);
        phoneContentText = (TextView) findViewById(R.id.tv_mycard_phone_content);
        emailContentText = (TextView) findViewById(R.id.tv_mycard_email_content);
        femaleImage = (ImageView) findViewById(R.id.iv_mycard_sex_femalePic);
        maleImage = (ImageView) findViewById(R.id.iv_mycard_sex_malePic);
        hometownText = (TextView) findViewById(R.id.tv_mycard_hometown_content);
        addressText = (TextView) findViewById(R.id.tv_mycard_address_content);
        industryText = (TextView) findViewById(R.id.tv_mycard_industry_content);
        companyIntroduceText = (TextView) findViewById(R.id.tv_mycard_company_introduce);
        flowTagLayout = (FlowTagLayout) findViewById(R.id.flowTagLayout);
        flowTagLayout.setRightToLeft(true);
        tagsAdapter = new PersonalsetAdapter<>(this, true);
        phoneLabelText = (TextView) findViewById(R.id.tv_mycard_phone);
        guildCertificationImage = (ImageView) findViewById(R.id.iv_mycard_gu_certification);
        cardLayout = (RelativeLayout) findViewById(R.id.rl_mycard_card);
    }

    private void initListener() {
        iconImage.setOnClickListener(this);
        companyIntroduceText.setOnClickListener(this);
    }

    /**
     * Renders every field from LoginInfo's userInfo, which must be non-null. It runs twice, once
     * from onCreate and again after the reload, so each step re-applies its values over the
     * previous rendering.
     */
    private void loadData() {
        toolbar.addRightView(TiToolbar.NORMALRIGHTIMG);
        toolbar.setRightEnabled(true);
        toolbar.setToolbarRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSharePopup(v);
            }
        });

        userInfo = LoginInfo.getInstance().userInfo;
        // The placeholder is set first, so a user without an avatar URL keeps the default image
        // instead of a stale one.
        iconImage.setImageResource(R.drawable.img_my_nor);
        String picUrl = userInfo.getAvatar(true);
        if (picUrl != null) {
            ImageLoader.getInstance().displayImage(picUrl, iconImage, Consts.USEROPTION);
        }
        nameText.setText(userInfo.nickName);

        if (userInfo.roomInfo != null) {
            guildCertificationImage.setVisibility(View.VISIBLE);
            // memberType 1 and 2 each pick their own badge drawable, and any other value falls
            // back to a third.
            switch (userInfo.roomInfo.memberType){
                case 1:
                    guildCertificationImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_faqiren));
                    break;
                case 2:
                    guildCertificationImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_hehuoren));
                    break;
                default:
                    guildCertificationImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_huoban));
                    break;
            }

        }else {
            guildCertificationImage.setVisibility(View.GONE);
        }

        // The certification badge has three outcomes. A validated user gets one badge. An
        // unvalidated user without roomInfo gets a different badge. An unvalidated user with
        // roomInfo gets no badge, since the guild badge above is shown instead.
        if (userInfo.isValidated) {
            certificationImage.setVisibility(View.VISIBLE);
            certificationImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_shequn));
        }else {
            if (userInfo.roomInfo == null) {
                certificationImage.setVisibility(View.VISIBLE);
                certificationImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_weirenzheng));
            }else {
                certificationImage.setVisibility(View.GONE);
            }
        }

        // A mobile number shows only when it is non-null and positive. A null or 0 value switches
        // the label and shows the contact text instead.
        if (userInfo.getMobileNo() != null && userInfo.getMobileNo() > 0) {
            phoneLabelText.setText("手机:");
            phoneContentText.setText(userInfo.getMobileNo().toString());
        } else {
            phoneLabelText.setText("电话:");
            phoneContentText.setText(userInfo.contact);
        }

        // An email that is null or only whitespace is shown as the placeholder "无".
        emailContentText.setText(userInfo.email != null &&
                userInfo.email.trim().length() != 0 ? userInfo.email : "无");

        // Puts the main guild first and the rest after it in their original order. For guild ids
        // [5, 7, 9] with main id 7, the list becomes [7, 5, 9]. If the main id is absent, only the
        // others are listed. A missing main id, null guilds or an empty list hides the whole guild
        // section.
        if (userInfo.guilds != null && userInfo.mainGuildId > 0 && userInfo.guilds.size() > 0) {
            ArrayList<TiGuildInfo> guildInfos = new ArrayList<>();
            for (TiGuildInfo tiGuildInfo : userInfo.guilds) {
                if (tiGuildInfo.getId() == userInfo.mainGuildId) {
                    guildInfos.add(tiGuildInfo);
                    break;
                }
            }
            for (TiGuildInfo tiGuildInfo : userInfo.guilds) {
                if (tiGuildInfo.getId() != userInfo.mainGuildId) {
                    guildInfos.add(tiGuildInfo);
                }
            }
            guildsAdapter.setDatatoguildsAdapter(guildInfos);
            guildsAdapter.notifyDataSetChanged();
        } else {
            guildsLayout.setVisibility(View.GONE);
        }

        // With no companies, the extra-company section is hidden.
        if (userInfo.companys != null && userInfo.companys.size() > 0) {
            showCompanysAdapter.setDatatocompanysAdapter(userInfo.companys);
            showCompanysAdapter.notifyDataSetChanged();
        } else {
            moreCompanyLayout.setVisibility(View.GONE);
        }

        // The main company block is filled only when both name and title exist. Its address row is
        // hidden when blank.
        if (userInfo.mainCompanyName != null && userInfo.mainCompanyTitle != null) {
            mainCompanyNameText.setText(userInfo.mainCompanyName);
            mainCompanyTitleText.setText(userInfo.mainCompanyTitle);
            if (userInfo.mainCompanyAddress != null && userInfo.mainCompanyAddress.trim().length() > 0)
                mainCompanyAddressText.setText(userInfo.mainCompanyAddress);
            else
                mainCompanyAddressText.setVisibility(View.GONE);
        }


        // Any gender value other than the three constants leaves both icons as the layout defines
        // them.
        if (userInfo.gender == TiUserInfo.UNKNOWN) {
            maleImage.setVisibility(View.GONE);
            femaleImage.setVisibility(View.GONE);
        } else if (userInfo.gender == TiUserInfo.MALE) {
            maleImage.setVisibility(View.VISIBLE);
            femaleImage.setVisibility(View.GONE);
        } else if (userInfo.gender == TiUserInfo.FEMALE) {
            femaleImage.setVisibility(View.VISIBLE);
            maleImage.setVisibility(View.GONE);
        }
        // A nonzero description id reveals the introduction link, whose click opens the company
        // summary built from the main company fields.
        if (userInfo.mainCompanyDescId != 0){
            companyIntroduceText.setVisibility(View.VISIBLE);
        }

        hometownText.setText(userInfo.homeTown);

        addressText.setText(userInfo.resident);
        if (userInfo.industry != null) {
            industryText.setText(userInfo.industry.labelName);
        }

        // With a null URL the QR-code row gets no listener, so the rl_mycard_code case in onClick
        // is never reached.
        url = TiH5UrlUtil.getVCardUrlFromUser(userInfo);
        if (url != null) {
            codeLayout.setOnClickListener(this);
        }

        flowTagLayout.setAdapter(tagsAdapter);
        // tagsAdapter and resourceLabels are filled from the same list. A tag's position therefore
        // indexes resourceLabels directly in the click handler below.
        if (userInfo.resources != null && userInfo.resources.size() > 0) {
            resourceLabels = userInfo.resources;
            tagsAdapter.clearAndAddAll(resourceLabels);
        }
        flowTagLayout.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onItemClick(FlowTagLayout parent, final View view, final int position) {
                // Fetches the resource detail for this user and the clicked label. The callback
                // switches to the UI thread to show the dialog.
                ServiceProcessor.getResourceDetail(userInfo.getId(),resourceLabels.get(position).labelId, new TiCallback() {
                    @Override
                    public void process(Object result) {
                        onResource((TiObjResource) result);
                    }

                    public void onResource(final TiObjResource tiObjResource) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showResourcePopuWindow(view, tiObjResource, resourceLabels.get(position).labelName);
                            }
                        });
                    }
                });
            }
        });
        // The card row is clickable only when cardUrl is non-null. The click itself passes
        // getCard() of the cached user.
        if (userInfo.cardUrl != null){
            cardLayout.setOnClickListener(this);
        }
    }

    /**
     * One handler for all clickable views. The two share entries are registered each time
     * showSharePopup runs.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_mycard_icon:
                ImagePagerActivity.showUserPic(v.getContext(), userInfo.pictureUrl);
                break;
            case R.id.rl_mycard_code:
                // The QR-code and card entries open the same activity; they differ only in the
                // extra key, "URL" here and "CARDURL" below.
                Intent i = new Intent(this, MyInformationSquarecodeActivity.class);
                i.putExtra("URL", url);
                startActivity(i);
                MyInformationActivity.this.overridePendingTransition(R.anim.anim_in, R.anim.exit_in);
                break;
            case R.id.rl_mycard_card:
                Intent intent = new Intent(this, MyInformationSquarecodeActivity.class);
                intent.putExtra("CARDURL",LoginInfo.getInstance().userInfo.getCard());
                startActivity(intent);
                MyInformationActivity.this.overridePendingTransition(R.anim.anim_in, R.anim.exit_in);
                break;
            case R.id.tv_mycard_company_introduce:
                // Builds a company object from the user's main-company fields and opens the
                // summary screen with it.
                TiUserCompany tiUserCompany = new TiUserCompany();
                tiUserCompany.companyName = userInfo.mainCompanyName;
                tiUserCompany.companyTitle = userInfo.mainCompanyTitle;
                tiUserCompany.address = userInfo.mainCompanyAddress;
                tiUserCompany.descriptionId = userInfo.mainCompanyDescId;
                CompanySummaryActivity.goToCompanySummaryActivity(this, tiUserCompany);
                break;
            case R.id.tv_shared_friend:
                // The popup is dismissed before the install check, so it closes even when sharing
                // cannot start.
                sharePopup.dismiss();
                if (isWeChatAvilible()) {
                    // Shares a web card titled with the nickname, described by main company name
                    // and title on two lines, with the avatar and a link carrying the user id. The
                    // callback's Integer maps to three toasts: positive success, negative failure
                    // and zero cancelled.
                    TiWXShare.weiXinWebShare(new TiCallback() {
                        @Override
                        public void process(Object result) {
                            onShareResult((Integer) result);
                        }
                        public void onShareResult(final Integer integer) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (integer > 0)
                                        HuiyouApplication.getInstance().shortToast("分享成功");
                                    else if (integer < 0)
                                        HuiyouApplication.getInstance().shortToast("分享失败");
                                    else
                                        HuiyouApplication.getInstance().shortToast("取消分享");
                                }
                            });
                        }
                    }, false, this, LoginInfo.getInstance().userInfo.getNickName() + "的电子名片",
                            LoginInfo.getInstance().userInfo.mainCompanyName + "\n" + LoginInfo.getInstance().userInfo.mainCompanyTitle,
                            LoginInfo.getInstance().userInfo.getAvatar(true),
                            Consts.SOCIAL_SHARE_USER_URL + "?id=" + LoginInfo.getInstance().userId);
                } else {
                    HuiyouApplication.getInstance().shortToast("未检测到微信应用");
                }
                break;
            case R.id.tv_shared_wechat:
                sharePopup.dismiss();
                if (isWeChatAvilible()) {
                    // Same share as the branch above. The only difference is the boolean argument
                    // true in place of false.
                    TiWXShare.weiXinWebShare(new TiCallback() {
                        @Override
                        public void process(Object result) {
                            onShareResult((Integer) result);
                        }
                        public void onShareResult(final Integer integer) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (integer > 0)
                                        HuiyouApplication.getInstance().shortToast("分享成功");
                                    else if (integer < 0)
                                        HuiyouApplication.getInstance().shortToast("分享失败");
                                    else
                                        HuiyouApplication.getInstance().shortToast("取消分享");
                                }
                            });
                        }
                    }, true, this, LoginInfo.getInstance().userInfo.getNickName() + "的电子名片",
                            LoginInfo.getInstance().userInfo.mainCompanyName + "\n" + LoginInfo.getInstance().userInfo.mainCompanyTitle,
                            LoginInfo.getInstance().userInfo.getAvatar(true),
                            Consts.SOCIAL_SHARE_USER_URL + "?id=" + LoginInfo.getInstance().userId);
                } else {
                    HuiyouApplication.getInstance().shortToast("未检测到微信应用");
                }
                break;
        }
    }

    /**
     * 判断微信是否安装
     */
    private boolean isWeChatAvilible() {
        final PackageManager packageManager = getPackageManager();// 获取packagemanager
        List<PackageInfo> info = packageManager
                .getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (info != null) {
            for (int i = 0; i < info.size(); i++) {
                if (info.get(i).packageName.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * The popup and its views are built on the first call and reused afterwards. The focusable,
     * outside-touch and background settings are reapplied on every show. The empty BitmapDrawable
     * gives the popup a background, which PopupWindow needs to dismiss on outside touches. The
     * popup drops down under the clicked toolbar view.
     */
    private void showSharePopup(View view) {
        if (sharePopup == null) {
            sharePopupView = LayoutInflater.from(this).inflate(R.layout.dialog_popupwindow_shared, null);
            sharedFriendText = (TextView) sharePopupView.findViewById(R.id.tv_shared_friend);
            sharedWechatText = (TextView) sharePopupView.findViewById(R.id.tv_shared_wechat);
            sharePopup = new PopupWindow(sharePopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        sharePopup.setFocusable(true);
        sharePopup.setOutsideTouchable(true);
        sharePopup.setBackgroundDrawable(new BitmapDrawable());
        sharePopup.showAsDropDown(view, 0, 0);
        sharedFriendText.setOnClickListener(this);
        sharedWechatText.setOnClickListener(this);
    }

    /**
     * A null resource detail shows nothing.
     */
    private void showResourcePopuWindow(View view, TiObjResource tiObjResource, String name) {
        if (tiObjResource != null) {
            ResourceDialog dialog = new ResourceDialog(this, tiObjResource, name);
            dialog.show();
        }
    }

    /**
     * Dismisses popupWindow only if it is showing, then drops the reference.
     * Consts.setWindowsAlpha is called with false to undo the window dimming.
     */
    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
            Consts.setWindowsAlpha(this, false);
        }
    }

    /**
     * While popupWindow is showing, a back key release only dismisses it and returns false without
     * passing the event to super, so the activity stays open.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null && popupWindow.isShowing()) {
            dismissPopup();
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }
}
