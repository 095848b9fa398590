/*
 * Shows one user's contact card and lets the viewer delete, block or unblock that user from a
 * popup menu. onCreate restores a serialized TiUserInfo from the launching Intent and renders it
 * at once through bindUserInfo and updateView. For a positive userId it then asks TiUserInfoMap to
 * reload the user, and renders again on the main thread if the screen still shows that same user.
 * updateView chooses one of three detail views from userId, type and resident. The static
 * goToContactDetailActivity helpers build the launching Intent, and the ISHIDE extra sets a static
 * flag on ContactDetailsNonMeetYouView that onDestroy clears.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.HashMap;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiObjResource;
import net.alvolia.meetyou.models.TiUserCompany;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.network.ServiceProcessor;
import net.alvolia.meetyou.ui.controls.ContactDetailsFriendView;
import net.alvolia.meetyou.ui.controls.ContactDetailsNonFriendView;
import net.alvolia.meetyou.ui.controls.ContactDetailsNonMeetYouView;
import net.alvolia.meetyou.ui.controls.TiToolbar;
import net.alvolia.meetyou.ui.dialogs.ResourceDialog;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiEmojiHelper;

public class ContactDetailActivity extends SwipeBackActivity implements View.OnClickListener {

    private ScrollView scrollView;
    private RelativeLayout msgLayout;
    private LinearLayout companyLayout;
    private ImageView avatarIcon;
    private ImageView certificationIcon;
    private ImageView guCertificationIcon;
    private RelativeLayout certificationLayout;
    private ContactDetailsNonMeetYouView nonMeetYouView;
    private ContactDetailsNonFriendView nonFriendView;
    private ContactDetailsFriendView friendView;
    private TiToolbar toolbar;
    private ImageView sexIcon;
    private TextView nameText;
    private TextView companyIntroduceText;
    private TextView companyNameText;
    private TextView companyTitleText;
    private TextView companyAddressText;
    private TextView addDeleteText;
    private TextView shieldText;
    private PopupWindow popupWindow;
    private TiDialogGlobal confirmDialog;
    private View popupView;
    /**
     * Name captured by bindUserInfo; updateView shows it whenever the rendered user's nickName
     * field is null or empty.
     */
    private String nickName;
    /**
     * User most recently passed to updateView; the click handlers and the popup menu read it, so
     * it must be set before any of them run.
     */
    private TiUserInfo userInfo;
    /**
     * Created in onCreate; callbacks post their UI work through it so that work runs on the thread
     * that created the activity.
     */
    private Handler handler;

    public static final String USERINFO = "USERINFO";
    public static final String ISHIDE = "ISHIDE";
    public static TiDialogGlobal _zhihuiDialog;

    /**
     * Read from the optional "isBlackList" extra and false otherwise; it shows the toolbar menu
     * for resident non-contacts and hides the block item in the popup.
     */
    private boolean isBlackList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);
        handler = new Handler();
        Intent i = getIntent();
        if (i.hasExtra("isBlackList"))
            isBlackList=i.getBooleanExtra("isBlackList",false);
        // The USERINFO extra must hold bytes made by TiObjectConverter.getBytes, as
        // goToContactDetailActivity writes them; the userId check below dereferences the result.
        TiUserInfo userInfo = TiObjectConverter.getObject(TiUserInfo.class,
                i.getByteArrayExtra(ContactDetailActivity.USERINFO));
        // Only the presence of ISHIDE is tested, not its value; the static flag it sets is shared
        // by every ContactDetailsNonMeetYouView until onDestroy resets it.
        if (i.hasExtra(ISHIDE))
        {
            ContactDetailsNonMeetYouView.isHide=true;
        }
        // Views must be looked up before bindUserInfo touches them, and bindUserInfo stores the
        // userId tag that the reload callback checks.
        initFindView();
        bindUserInfo(userInfo);
        initListener();
        // Users with userId 0 or less are shown from the Intent data only, with no reload.
        if (userInfo.userId > 0) {
            TiUserInfoMap.reload(userInfo.userId, new TiCallback() {

                @Override
                public void process(Object o) {
                    handleUser((TiUserInfo) o);
                }

                public void handleUser(final TiUserInfo userInfo) {
                    if (userInfo == null)
                        return;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The tag holds the userId set in bindUserInfo, so a reload for some
                            // other user is dropped, and so is one whose needLoad is still true.
                            if ((Long) nameText.getTag() == userInfo.userId) {
                                if (!userInfo.needLoad)
                                    updateView(userInfo);
                            }
                        }
                    });

                }
            });
        }
    }

    private void initFindView() {
        nameText = (TextView) findViewById(R.id.tv_mycard_name);
        sexIcon = (ImageView) findViewById(R.id.iv_mycard_sex_malePic);
        scrollView = (ScrollView) findViewById(R.id.contact_detail_scrollview);
        nonMeetYouView = (ContactDetailsNonMeetYouView) findViewById(R.id.contactDetailsNonMeetYouView);
        nonFriendView = (ContactDetailsNonFriendView) findViewById(R.id.contactDetailsNonFriendView);
        friendView = (ContactDetailsFriendView) findViewById(R.id.contactDetailsFriendView);
        toolbar = (TiToolbar) findViewById(R.id.tiToolbar);
        certificationIcon = (ImageView) findViewById(R.id.iv_contact_detail_certification);
        avatarIcon = (ImageView) findViewById(R.id.iv_contact_detail_icon);
        companyTitleText = (TextView) findViewById(R.id.tv_maincompanytitle);
        companyNameText = (TextView) findViewById(R.id.tv_maincompanyname);
        companyAddressText = (TextView) findViewById(R.id.tv_maincompanyaddress);
        companyIntroduceText = (TextView) findViewById(R.id.tv_mycard_company_introduce);
        companyLayout = (LinearLayout) findViewById(R.id.lv_maincompany);
        msgLayout = (RelativeLayout) findViewById(R.id.rl_contact_detail_msg);
        guCertificationIcon = (ImageView) findViewById(R.id.iv_contact_detail_gu_certification);
        certificationLayout = (RelativeLayout) findViewById(R.id.rl_contact_detail_certification);
    }

    private void initListener() {
        avatarIcon.setOnClickListener(this);
        companyIntroduceText.setOnClickListener(this);

    }

    /**
     * Copies type from the cached TiUserInfoMap entry only when that entry is fully loaded,
     * because updateView uses type to choose between the friend view and the other views.
     */
    private void bindUserInfo(TiUserInfo userInfo) {
        nickName = userInfo.getNickName();
        TiUserInfo u = TiUserInfoMap.get(userInfo.userId);
        if (u != null && !u.needLoad) {
            userInfo.type = u.type;
        }
        nameText.setTag(userInfo.userId);
        updateView(userInfo);
    }

    private void updateView(final TiUserInfo userInfo) {
        this.userInfo = userInfo;
        // Users whose gender is 3 get no popup menu button; every other user gets one on each
        // render.
        if (this.userInfo != null && this.userInfo.gender != 3) {
            toolbar.addRightView(TiToolbar.NORMALRIGHTIMG);
            toolbar.setToolbarRightClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(v);
                }
            });
        }
        // The company-introduction link is only made visible here and is never hidden again by
        // this method.
        if (userInfo.mainCompanyDescId != 0) {
            companyIntroduceText.setVisibility(View.VISIBLE);
        }
        // Any gender other than MALE or FEMALE hides the sex icon.
        if (userInfo.gender == TiUserInfo.MALE) {
            sexIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.mycaid_img_boy));
        } else if (userInfo.gender == TiUserInfo.FEMALE) {
            sexIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.mycaid_img_gril));
        } else {
            sexIcon.setVisibility(View.GONE);
        }
        // This fallback runs only when no name was captured; it leaves nickName non-null, because
        // the equals call below needs it.
        if (nickName == null) {
            if (userInfo.nickName != null) {
                nickName = userInfo.nickName;
            } else {
                nickName = "";
            }
        }
        // Example: captured name "Ann" and a reload whose nickName is "" shows "Ann"; a null
        // nickName field also shows the captured name. A different non-empty nickName is displayed
        // without changing the captured name.
        if (userInfo.nickName != null) {
            if (nickName.equals(userInfo.getNickName()) || userInfo.nickName == null || userInfo.nickName.isEmpty()) {
                nameText.setText(TiEmojiHelper.findEmoji(nickName, this, 22));
            } else {
                nameText.setText(TiEmojiHelper.findEmoji(userInfo.nickName, this, 22));
            }
        } else {
            nameText.setText(TiEmojiHelper.findEmoji(nickName, this, 22));
        }
        // memberType 1 and 2 each get their own badge; any other value gets a third badge.
        if (userInfo.roomInfo != null) {
            guCertificationIcon.setVisibility(View.VISIBLE);
            switch (userInfo.roomInfo.memberType) {
                case 1:
                    guCertificationIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_faqiren));
                    break;
                case 2:
                    guCertificationIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_hehuoren));
                    break;
                default:
                    guCertificationIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_huoban));
                    break;
            }

        } else {
            guCertificationIcon.setVisibility(View.GONE);
        }
        // A validated user gets one badge; an unvalidated user with no roomInfo gets another; an
        // unvalidated user with roomInfo gets none here.
        if (userInfo.isValidated) {
            certificationIcon.setVisibility(View.VISIBLE);
            certificationIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_shequn));
        } else if (userInfo.roomInfo == null) {
            certificationIcon.setVisibility(View.VISIBLE);
            certificationIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_weirenzheng));
        } else {
            certificationIcon.setVisibility(View.GONE);
        }
        // Universal Image Loader fetches the avatar asynchronously with Consts.USEROPTION; a null
        // URL uses the default head image instead.
        String url = userInfo.getAvatar(true);
        if (url != null) {
            ImageLoader.getInstance().displayImage(url, avatarIcon, Consts.USEROPTION);
        } else {
            avatarIcon.setImageResource(R.drawable.img_defaulthead_nor);
        }
        // Each branch sets the visibility of all three detail views, so a later render after a
        // reload or an unblock fully replaces the earlier choice. The order of tests is userId <=
        // 0 first, then type > 0 for the friend view, then a non-null resident for the non-friend
        // view, and the non-member view for everything else.
        if (userInfo.userId <= 0) {
            toolbar.setToolbarRightVisibility(View.GONE);
            certificationLayout.setVisibility(View.GONE);
            nonMeetYouView.setData(userInfo);
            nonMeetYouView.setVisibility(View.VISIBLE);
            friendView.setVisibility(View.GONE);
            nonFriendView.setVisibility(View.GONE);
            companyLayout.setVisibility(View.GONE);
            msgLayout.setVisibility(View.GONE);
        } else {
            if (userInfo.type > 0) {
                toolbar.setToolbarRightVisibility(View.VISIBLE);
                certificationLayout.setVisibility(View.VISIBLE);
                friendView.setData(userInfo);
                nonMeetYouView.setVisibility(View.GONE);
                friendView.setVisibility(View.VISIBLE);
                nonFriendView.setVisibility(View.GONE);
                msgLayout.setVisibility(View.VISIBLE);
                companyLayout.setVisibility(View.VISIBLE);
            } else if (userInfo.resident != null) {
                if (isBlackList)
                    toolbar.setToolbarRightVisibility(View.VISIBLE);
                else
                    toolbar.setToolbarRightVisibility(View.GONE);
                certificationLayout.setVisibility(View.VISIBLE);
                nonFriendView.setData(userInfo);
                nonMeetYouView.setVisibility(View.GONE);
                friendView.setVisibility(View.GONE);
                nonFriendView.setVisibility(View.VISIBLE);
                msgLayout.setVisibility(View.VISIBLE);
                companyLayout.setVisibility(View.VISIBLE);
            } else {
                toolbar.setToolbarRightVisibility(View.GONE);
                certificationLayout.setVisibility(View.GONE);
                nonMeetYouView.setData(userInfo);
                nonMeetYouView.setVisibility(View.VISIBLE);
                friendView.setVisibility(View.GONE);
                nonFriendView.setVisibility(View.GONE);
                companyLayout.setVisibility(View.GONE);
                msgLayout.setVisibility(View.GONE);
            }
            // A null or empty address hides the address row; setText on a later render does not
            // change that visibility.
            if (userInfo.mainCompanyAddress != null && userInfo.mainCompanyAddress.length() > 0) {
                companyAddressText.setText(userInfo.mainCompanyAddress);
            } else {
                companyAddressText.setVisibility(View.GONE);
            }
            companyNameText.setText(userInfo.mainCompanyName);
            companyTitleText.setText(userInfo.mainCompanyTitle);
        }
        // Returns to the top after every render, including the one triggered by a reload.
        scrollView.scrollTo(0, 0);
    }

    /**
     * Serves as the single listener for the avatar, the company link and the two popup items that
     * showPopupMenu wires up.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_contact_detail_icon:
                ImagePagerActivity.showUserPic(this, userInfo.pictureUrl);
                break;
            case R.id.tv_mycard_company_introduce:
                // Copies the main-company fields, including the description id, into a
                // TiUserCompany so that CompanySummaryActivity receives them as one object.
                TiUserCompany userCompany = new TiUserCompany();
                userCompany.companyName = userInfo.mainCompanyName;
                userCompany.companyTitle = userInfo.mainCompanyTitle;
                userCompany.address = userInfo.mainCompanyAddress;
                userCompany.descriptionId = userInfo.mainCompanyDescId;
                CompanySummaryActivity.goToCompanySummaryActivity(this, userCompany);
                break;
            case R.id.tv_add_delete:
                showDeleteDialog(userInfo);
                break;
            // A negative type opens the unblock dialog and a positive type opens the block dialog.
            // Type 0 does nothing, and showPopupMenu hides this item for that case.
            case R.id.tv_shielding_ornot:
                if (userInfo.type < 0) {
                    showUnblockDialog(userInfo);

                } else if (userInfo.type > 0) {
                    showBlockDialog(userInfo);
                }
                break;
            default:
                break;
        }
        // Any click, even on the avatar, closes the popup if it is showing.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * The popup is built once and then cached. Its item visibility and label reflect userInfo.type
     * and isBlackList at the first call only, so later changes to type leave the items as they
     * were.
     */
    private void showPopupMenu(View view) {
        if (popupWindow == null) {
            popupView = LayoutInflater.from(this).inflate(R.layout.dialog_popupwindow_contact_information, null);
            addDeleteText = (TextView) popupView.findViewById(R.id.tv_add_delete);
            shieldText = (TextView) popupView.findViewById(R.id.tv_shielding_ornot);
            if (isBlackList)
                shieldText.setVisibility(View.GONE);
            else
                shieldText.setVisibility(View.VISIBLE);
            View v1 = popupView.findViewById(R.id.v1);
            // Type 0 hides the block item and the v1 divider. A positive type relabels the block
            // item; a negative type keeps the label from the layout.
            if (userInfo.type == 0) {
                v1.setVisibility(View.GONE);
                shieldText.setVisibility(View.GONE);
            } else if (userInfo.type > 0) {
                shieldText.setText("加入黑名单");
            }
            popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set along with focusable and outside-touchable so that a touch
        // outside the popup dismisses it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(view, 0, 0);
        // Both popup items route back to onClick, which tells them apart by view id.
        addDeleteText.setOnClickListener(this);
        shieldText.setOnClickListener(this);

    }

    /**
     * Each call replaces confirmDialog with a new dialog, and the button listeners read it. On
     * confirm, the dialog runs the deletion; its callback shows a toast, opens MainFrameActivity
     * and finishes this screen.
     */
    private void showDeleteDialog(final TiUserInfo userInfo) {
        confirmDialog = new TiDialogGlobal(ContactDetailActivity.this, TiDialogGlobal.NOR);
        confirmDialog.setTiDialogTitle("删除联系人");
        confirmDialog.setContentMessage("确定删除联系人?");
        confirmDialog.setRightTextAndClickListener("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.startRingAnim();
                confirmDialog.deletedContact(userInfo, new TiDialogGlobal.TiDialogCallback() {
                    @Override
                    public void callback() {
                        HuiyouApplication.getInstance().shortToast("删除成功");
                        Intent i = new Intent(ContactDetailActivity.this, MainFrameActivity.class);
                        startActivity(i);
                        finish();
                    }
                });

            }
        });
        confirmDialog.setLeftTextAndClickListener("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                // popupWindow is non-null here because the delete item exists only inside the
                // popup that created it.
                popupWindow.dismiss();
            }
        });
        confirmDialog.show();
    }

    /**
     * On confirm, ServiceProcessor.blockContact runs and its Boolean result is handled through
     * handler. On true the screen closes; on false both the dialog and the popup are dismissed so
     * the user can try again.
     */
    private void showBlockDialog(final TiUserInfo userInfo) {
        confirmDialog = new TiDialogGlobal(ContactDetailActivity.this, TiDialogGlobal.NOR);
        confirmDialog.setTiDialogTitle("屏蔽联系人");
        confirmDialog.setContentMessage("确定屏蔽联系人?");
        confirmDialog.setRightTextAndClickListener("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.startRingAnim();
                ServiceProcessor.blockContact(userInfo, new TiCallback<Boolean>() {
                    @Override
                    public void process(final Boolean aBoolean) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (aBoolean) {
                                    HuiyouApplication.getInstance().shortToast("已屏蔽");
                                    confirmDialog.dismiss();
                                    ContactDetailActivity.this.finish();
                                } else {
                                    HuiyouApplication.getInstance().shortToast("屏蔽失败，请重试");
                                    confirmDialog.dismiss();
                                    popupWindow.dismiss();
                                }
                            }
                        });
                    }
                });
            }
        });
        confirmDialog.setLeftTextAndClickListener("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                popupWindow.dismiss();
            }
        });
        confirmDialog.show();
    }

    /**
     * On confirm, ServiceProcessor.addContact runs. On success the same userInfo is bound again in
     * a separately posted message, and bindUserInfo re-reads type from the TiUserInfoMap cache
     * when that entry is loaded. The cache therefore decides which view appears next.
     */
    private void showUnblockDialog(final TiUserInfo userInfo) {
        confirmDialog = new TiDialogGlobal(ContactDetailActivity.this, TiDialogGlobal.NOR);
        confirmDialog.setTiDialogTitle("取消屏蔽");
        confirmDialog.setContentMessage("确定取消屏蔽，添加为联系人?");
        confirmDialog.setRightTextAndClickListener("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.startRingAnim();
                ServiceProcessor.addContact(userInfo, new TiCallback<Boolean>() {
                    @Override
                    public void process(final Boolean aBoolean) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (aBoolean) {
                                    HuiyouApplication.getInstance().shortToast("已取消屏蔽，并添加好友");
                                    confirmDialog.dismiss();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            bindUserInfo(userInfo);
                                        }
                                    });
                                } else {
                                    HuiyouApplication.getInstance().shortToast("取消屏蔽失败，请重试");
                                    confirmDialog.dismiss();
                                    popupWindow.dismiss();
                                }
                            }
                        });
                    }
                });
            }
        });
        confirmDialog.setLeftTextAndClickListener("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                popupWindow.dismiss();
            }
        });
        confirmDialog.show();
    }


    /**
     * Acts only when requestCode and resultCode are both 100. It then adds the current user as a
     * contact with the result's "defaultValue" string; handler is passed to addContact and the
     * Boolean result is not acted on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 100 && requestCode == 100) {
            ServiceProcessor.addContact(userInfo, data.getStringExtra("defaultValue"), new TiCallback<Boolean>() {
                @Override
                public void process(Boolean aBoolean) {
                }
            }, handler);
        }
    }

    /**
     * Each call opens a new ResourceDialog for the given resource and name.
     */
    public void showResourcePopuWindow(View v, TiObjResource tiObjResource, String name) {
        ResourceDialog dialog = new ResourceDialog(this, tiObjResource, name);
        dialog.show();
    }

    /**
     * Delegates to the overload below with phone hiding turned off.
     */
    public static void goToContactDetailActivity(Context context, TiUserInfo u) {
        goToContactDetailActivity(context, u, false);
    }

    /**
     * A negative id opens nothing, but id 0 passes and ends up in the non-member view.
     */
    public static void goToContactDetailActivity(Context context, TiUserInfo u, boolean isHidePhone) {
        if (u.getUserId() < 0) {
            return;
        }

        boolean showZhihuiDialog = true;

        // Runs only when the logged-in user has no roomInfo. It clears the flag if u's id matches
        // any entry in TiUserInfoMap.List, then indexes the logged-in user's guilds by id.
        if (LoginInfo.getInstance().userInfo.roomInfo == null) {
            for (TiUserInfo userInfo: TiUserInfoMap.List){
                if (u.getId() == userInfo.getId()){
                    showZhihuiDialog = false;
                }
            }

            if ((showZhihuiDialog) && (u.guilds != null) && (LoginInfo.getInstance().userInfo.guilds != null)){
                HashMap<Long, TiGuildInfo> guildMap = new HashMap<Long, TiGuildInfo>();
                for (TiGuildInfo guildInfo: LoginInfo.getInstance().userInfo.guilds){
                    guildMap.put(guildInfo.getId(), guildInfo);
                }

                for(TiGuildInfo guildInfo: u.guilds){
                    if (guildMap.containsKey(guildInfo.getId())){
                    }
                }
            }
        }


        Intent i = new Intent(context, ContactDetailActivity.class);
        // Serialized with TiObjectConverter so that onCreate can restore it with getObject.
        i.putExtra(USERINFO, TiObjectConverter.getBytes(u));
        // ISHIDE is added only when true, because onCreate tests for the extra's presence and not
        // its value.
        if (isHidePhone)
        {
            i.putExtra(ISHIDE,isHidePhone);
        }
        context.startActivity(i);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static flag that ISHIDE set, so later ContactDetailsNonMeetYouView instances
        // start from false.
        ContactDetailsNonMeetYouView.isHide=false;
    }
}
