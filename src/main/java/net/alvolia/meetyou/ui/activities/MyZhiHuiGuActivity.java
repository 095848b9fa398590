/*
 * Shows the signed-in user's room membership, read from the LoginInfo singleton on every resume.
 * With a room id above zero it fills in the avatar, the nickname and a badge chosen by memberType;
 * otherwise it shows the not-joined layout. Taps open web pages in GuildIntroductionActivity with
 * the user credential appended as ctoken, open the check-in record and partner lists, or show
 * MyEventDialog. The invite entry starts a web share only when a fixed package is installed and
 * reports the outcome as a toast.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.List;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.RoomInfo;
import net.alvolia.meetyou.ui.dialogs.MyEventDialog;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiH5UrlUtil;
import net.alvolia.meetyou.utils.TiWXShare;

public class MyZhiHuiGuActivity extends SwipeBackActivity implements View.OnClickListener {

    private RelativeLayout myGuLayout;
    private RelativeLayout recordLayout;
    private RelativeLayout memberLayout;
    private TextView codeTv;
    private RelativeLayout contentLayout;
    private RelativeLayout notLayout;
    private ImageView iconIv;
    private TextView nameTv;
    private ImageView certificationIv;
    private TextView inviteTv;
    private TextView notAddTv;

    /**
     * Refreshed from LoginInfo on every loadData; null means the user has no room.
     */
    private RoomInfo roomInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_zhi_hui_gu);

        initFindView();
        initListener();
    }

    private void initFindView() {
        myGuLayout = (RelativeLayout) findViewById(R.id.act_mygu_mygu_rl);
        recordLayout = (RelativeLayout) findViewById(R.id.act_mygu_record_rl);
        memberLayout = (RelativeLayout) findViewById(R.id.act_mygu_member_rl);
        codeTv = (TextView) findViewById(R.id.act_mygu_code_tv);
        contentLayout = (RelativeLayout) findViewById(R.id.act_mygu_rl);
        notLayout = (RelativeLayout) findViewById(R.id.act_mygu_not_rl);
        iconIv = (ImageView) findViewById(R.id.act_mygu_icon_iv);
        nameTv = (TextView) findViewById(R.id.act_mygu_name_tv);
        certificationIv = (ImageView) findViewById(R.id.act_mygu_certification_iv);
        inviteTv = (TextView) findViewById(R.id.act_mygu_invite_tv);
        notAddTv = (TextView) findViewById(R.id.act_mygu_not_add_tv);

    }

    private void initListener() {
        myGuLayout.setOnClickListener(this);
        recordLayout.setOnClickListener(this);
        memberLayout.setOnClickListener(this);
        codeTv.setOnClickListener(this);
        inviteTv.setOnClickListener(this);
        notAddTv.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here instead of in onCreate re-reads the membership each time the screen comes
        // back to the front.
        loadData();
    }

    private void loadData() {
        roomInfo = LoginInfo.getInstance().userInfo.roomInfo;
        // Both a null roomInfo and a roomId of 0 or less count as not joined.
        if (null != roomInfo && roomInfo.roomId > 0) {
            contentLayout.setVisibility(View.VISIBLE);
            notLayout.setVisibility(View.GONE);

            // A null avatar URL falls back to the bundled default image instead of going through
            // the loader.
            String picUrl = LoginInfo.getInstance().userInfo.getAvatar(true);
            if (picUrl != null) {
                // Loaded asynchronously by the shared ImageLoader using the app's user display
                // options.
                ImageLoader.getInstance().displayImage(picUrl, iconIv, Consts.USEROPTION);
            } else {
                iconIv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.img_my_nor));
            }

            nameTv.setText(LoginInfo.getInstance().userInfo.nickName);

            // memberType values 1 and 2 have their own badges; any other value, 0 included, uses
            // the third badge.
            switch (roomInfo.memberType) {
                case 1:
                    certificationIv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_faqiren));
                    break;

                case 2:
                    certificationIv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_hehuoren));
                    break;
                default:
                    certificationIv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_huoban));
                    break;
            }

        } else {

            contentLayout.setVisibility(View.GONE);
            notLayout.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.act_mygu_not_add_tv:         //申请加入
                Intent i1 = new Intent(this, GuildIntroductionActivity.class);
                StringBuilder builder = new StringBuilder();
                // The URL is the base constant followed by "ctoken=" and the user credential,
                // handed to the page through the "_URL" extra.
                builder.append(Consts.ZHIHUITANGLIST).append("ctoken=").append(HuiyouApplication.getUserCredential());
                i1.putExtra("_URL", builder.toString());
                startActivity(i1);
                break;
            case R.id.act_mygu_mygu_rl:             //我的智慧馆
                Intent i = new Intent(this, GuildIntroductionActivity.class);
                // Built the same way as the join URL, on a different base constant.
                i.putExtra("_URL", Consts.MYZHIHUITANG + "ctoken=" + HuiyouApplication.getUserCredential());
                startActivity(i);
                break;
            case R.id.act_mygu_record_rl:          //参课记录

                Intent i2 = new Intent(this, MyCourseCheckinRecordActivity.class);
                startActivity(i2);
                break;
            case R.id.act_mygu_member_rl:           //我发展的伙伴

                Intent i3 = new Intent(this, MyDevelopmentalPartnerActivity.class);
                startActivity(i3);
                break;
            case R.id.act_mygu_code_tv:             //我的专属二维码
                // The dialog gets null as its second argument and is shown without keeping a
                // reference to it.
                MyEventDialog dialog = new MyEventDialog(this, null);
                dialog.show();
                break;

            case R.id.act_mygu_invite_tv:             //邀请会员加入
                // When the check fails, the tap does nothing and shows no message.
                if (isWeChatAvilible()) {
                    TiWXShare.weiXinWebShare(new TiCallback() {
                        @Override
                        public void process(Object p) {
                            // The raw callback result is cast to Integer before it is used.
                            onShareResult((Integer) p);
                        }

                        public void onShareResult(final Integer results) {
                            MyZhiHuiGuActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A positive result means success, a negative one means
                                    // failure and zero means cancelled; each gets its own toast,
                                    // shown on the UI thread.
                                    if (results > 0) {
                                        HuiyouApplication.getInstance().shortToast("分享成功");
                                    } else if (results < 0) {
                                        HuiyouApplication.getInstance().shortToast("分享失败");
                                    } else {
                                        HuiyouApplication.getInstance().shortToast("取消分享");
                                    }
                                }
                            });
                        }
                    }, true, this, "来自【社群家】的分享", "快来加入实体馆，即可获得全年免费学习和好项目优先参投的资格，赶快点击加入吧！", null, TiH5UrlUtil.getAddZhiHuiGuUrl());
                }
                break;
            default:
                break;

        }


    }

    //判断是否安装微信
    private boolean isWeChatAvilible() {
        // Scans every installed package, fetched with flags 0, and returns true on the first exact
        // package-name match; a null list gives false.
        PackageManager packageManager = getPackageManager();
        // 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        // 获取所有已安装程序的包信息
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }

}
