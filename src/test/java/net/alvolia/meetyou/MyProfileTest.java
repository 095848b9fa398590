package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerix.im.db.TiLoginInfoDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiLabelInfo;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.foamtrace.photopicker.PhotoPickerActivity;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiCompanyDescription;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.activities.AddBusinessCardActivity;
import net.alvolia.meetyou.ui.activities.CompanySummaryActivity;
import net.alvolia.meetyou.ui.activities.BindingPhoneNumberActivity;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.MyGuildDetailsSearchResoultActivity;
import net.alvolia.meetyou.ui.activities.MyInformationActivity;
import net.alvolia.meetyou.ui.activities.MySettingAboutActivity;
import net.alvolia.meetyou.ui.activities.MySettingActivity;
import net.alvolia.meetyou.ui.activities.PersonDetailSetupActivity;
import net.alvolia.meetyou.ui.activities.PersonSetDetailsIndustryActivity;
import net.alvolia.meetyou.ui.activities.PersonSetDetailsdownActivity;
import net.alvolia.meetyou.ui.activities.PersonalSetActivity;
import net.alvolia.meetyou.ui.activities.PersonalSetResourceActivity;
import net.alvolia.meetyou.ui.activities.ResourceDescriptionActivity;
import net.alvolia.meetyou.ui.activities.ResourceDetailsActivity;
import net.alvolia.meetyou.ui.dialogs.ResourceDialog;
import net.alvolia.meetyou.ui.dialogs.UpdateDialog;
import net.alvolia.meetyou.utils.Consts;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {
    private final AppHost host = new AppHost();

    private UserStore.User start(long mobile, String name) throws Exception {
        UserStore.User me = Accounts.user(mobile, name);
        Accounts.login(mobile);
        host.grantPermissions();
        host.launch();
        host.waitFor(MainFrameActivity.class, 15000);
        host.waitUntil("the logon", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HuiyouApplication.LOGON_STATUS;
            }
        });
        host.click(R.id.main_frame_tab_my);
        return me;
    }

    private void pick(int listId, String item) {
        ListView list = (ListView) host.find(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (item.equals(o instanceof TiLabelInfo ? ((TiLabelInfo) o).labelName : o)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                host.pump();
                return;
            }
        }
        throw new AssertionError("no " + item + " in " + host.top());
    }

    private View shown(final int id) {
        host.waitUntil("view " + id, 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.find(id) != null;
            }
        });
        return host.find(id);
    }

    private void clickShown(int id) {
        shown(id);
        host.click(id);
    }

    private String text(int id) {
        return ((TextView) shown(id)).getText().toString();
    }

    @Test
    public void editedProfileShowsOnMyCardAfterARestartAndToOthers() throws Exception {
        final UserStore.User me = start(13800000001L, "甲");
        host.click(R.id.rl_my_personalset);
        host.waitFor(PersonalSetActivity.class, 5000);

        clickShown(R.id.rl_personalset_name);
        host.waitFor(PersonDetailSetupActivity.class, 5000);
        host.type(R.id.et_personset_detailsup_input, "甲乙");
        host.click(R.id.toolbar_right_text);
        host.waitFor(PersonalSetActivity.class, 5000);

        clickShown(R.id.rl_personalset_industry);
        host.waitFor(PersonSetDetailsIndustryActivity.class, 5000);
        host.waitUntil("the industries", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ListView) host.find(R.id.lv_personset_details_industry)).getAdapter().getCount() > 0;
            }
        });
        pick(R.id.lv_personset_details_industry, "金融");
        pick(R.id.lv_personset_details_industry, "证券");

        host.waitFor(PersonalSetActivity.class, 5000);
        clickShown(R.id.rl_personalset_address);
        host.waitFor(PersonSetDetailsdownActivity.class, 5000);
        pick(R.id.lv_personset_detailsdown, "上海市");
        while (host.top() instanceof PersonSetDetailsdownActivity) {
            ListView list = (ListView) host.find(R.id.lv_personset_detailsdown);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            host.pump();
        }
        host.waitUntil("the saved profile", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TiUserInfo info = me.info;
                return "甲乙".equals(info.nickName) && info.industry != null && "证券".equals(info.industry.labelName)
                        && info.resident != null && info.resident.startsWith("上海");
            }
        });
        String resident = LoginInfo.getInstance().userInfo.resident;
        System.out.println("screen: " + host.saveScreen(host.top()));

        for (Activity a : host.activities) a.finish();
        host.pump();
        LoginInfo.setInstance(TiLoginInfoDb.getInstance(host.app));
        host.launch();
        host.waitFor(MainFrameActivity.class, 15000);
        host.click(R.id.main_frame_tab_my);
        host.click(R.id.rl_my_msg);
        host.waitFor(MyInformationActivity.class, 5000);
        assertEquals("甲乙", text(R.id.tv_mycard_name));
        assertEquals("证券", text(R.id.tv_mycard_industry_content));
        assertEquals(resident, text(R.id.tv_mycard_address_content));
        System.out.println("screen: " + host.saveScreen(host.top()));

        ServerTest.Peer b = new ServerTest.Peer(Accounts.user(13800000002L, "乙"));
        TiRequest get = new TiRequest((byte) 1);
        get.setEvent(113);
        get.addHeader((byte) 9, me.userId);
        TiUserInfo seen = TiObjectConverter.getObject(TiUserInfo.class, b.call(get).get(0).getHeader((byte) 10).getValue());
        assertEquals("甲乙", seen.nickName);
        assertEquals("证券", seen.industry.labelName);
        assertEquals(resident, seen.resident);
    }

    private static void picture() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "card.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void pickFirstPicture() throws Exception {
        PhotoPickerActivity picker = host.waitFor(PhotoPickerActivity.class, 5000);
        ListView list = findList(picker.getWindow().getDecorView());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Field done = PhotoPickerActivity.class.getDeclaredField("doneText");
        done.setAccessible(true);
        ((View) done.get(picker)).performClick();
        host.pump();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void companyCardWithAPictureIsShownInMyCardAndToOthers() throws Exception {
        picture();
        final UserStore.User me = start(13800000011L, "丙");
        host.click(R.id.rl_my_personalset);
        host.waitFor(PersonalSetActivity.class, 5000);
        clickShown(R.id.rl_personalset_more);
        host.waitFor(AddBusinessCardActivity.class, 5000);
        host.type(R.id.act_addbusiness_companyname_edit, "新公司");
        host.type(R.id.act_addbusiness_companytitle_edit, "总监");
        host.type(R.id.act_addbusiness_companysummary_edit, "做软件");
        host.click(R.id.act_addbusiness_showincard_switchbutton);
        GridView grid = (GridView) host.find(R.id.act_addbusiness_companysummary_gridview);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        host.pump();
        pickFirstPicture();
        host.waitFor(AddBusinessCardActivity.class, 5000);
        host.click(R.id.toolbar_right_text);
        host.waitUntil("the saved card", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "新公司".equals(me.info.mainCompanyName) && me.info.mainCompanyDescId > 0;
            }
        });
        assertTrue(host.top() instanceof PersonalSetActivity);
        assertEquals("公司丙", me.info.companys.get(0).companyName);

        host.top().finish();
        host.pump();
        host.click(R.id.rl_my_msg);
        host.waitFor(MyInformationActivity.class, 5000);
        assertEquals("新公司", text(R.id.tv_maincompanyname));
        clickShown(R.id.tv_mycard_company_introduce);
        host.waitFor(CompanySummaryActivity.class, 5000);
        host.waitUntil("the company summary", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "做软件".equals(text(R.id.act_companysummary_summary_tv));
            }
        });
        assertEquals(1, ((GridView) host.find(R.id.act_companysummary_picture_gridview)).getAdapter().getCount());

        ServerTest.Peer b = new ServerTest.Peer(Accounts.user(13800000012L, "丁"));
        TiRequest get = new TiRequest((byte) 1);
        get.setEvent(161);
        get.addHeader((byte) 9, me.info.mainCompanyDescId);
        TiCompanyDescription desc = TiObjectConverter.getObject(TiCompanyDescription.class, b.call(get).get(0).getHeader((byte) 10).getValue());
        assertEquals("做软件", desc.description);
        HttpURLConnection image = (HttpURLConnection) new URL(Consts.PREFIX_IMAGES_IMAGE_URL + desc.picUrls.get(0)).openConnection();
        assertEquals(200, image.getResponseCode());
    }

    private static TextView withText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void clickText(final String text) {
        host.waitUntil(text, 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return withText(host.top().getWindow().getDecorView(), text) != null;
            }
        });
        View tapped = withText(host.top().getWindow().getDecorView(), text);
        while (!tapped.isClickable()) tapped = (View) tapped.getParent();
        tapped.performClick();
        host.pump();
    }

    @Test
    public void describedResourceIsShownOnMyCardAndFoundBySearch() throws Exception {
        final UserStore.User me = start(13800000021L, "戊");
        host.click(R.id.rl_my_personalset);
        host.waitFor(PersonalSetActivity.class, 5000);
        clickShown(R.id.rl_personalset_resource);
        host.waitFor(PersonalSetResourceActivity.class, 5000);
        clickText("天使投资");
        host.click(R.id.toolbar_right_text);
        host.waitFor(ResourceDescriptionActivity.class, 5000);
        ListView labels = (ListView) host.find(R.id.lv_resource_description);
        labels.performItemClick(labels.getAdapter().getView(0, null, labels), 0, 0);
        host.pump();
        host.waitFor(ResourceDetailsActivity.class, 5000);
        host.type(R.id.et_resource_details_description, "种子轮投资");
        host.click(R.id.toolbar_right_text);
        host.waitFor(ResourceDescriptionActivity.class, 5000);
        host.click(R.id.toolbar_right_text);
        host.waitFor(PersonalSetActivity.class, 10000);
        assertEquals("天使投资", me.info.resources.get(0).labelName);

        host.top().finish();
        host.pump();
        host.click(R.id.rl_my_msg);
        host.waitFor(MyInformationActivity.class, 5000);
        clickText("天使投资");
        host.waitUntil("the resource dialog", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof ResourceDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals("种子轮投资", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_resource_details_description_content)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        Accounts.user(13800000022L, "己");
        host.app.startActivity(new Intent(host.app, PersonalSetResourceActivity.class).putExtra("RIGHT", "查找").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.waitFor(PersonalSetResourceActivity.class, 5000);
        clickText("天使投资");
        host.click(R.id.toolbar_right_text);
        host.waitFor(MyGuildDetailsSearchResoultActivity.class, 5000);
        final ListView found = (ListView) host.find(R.id.lv_myguild_recommend);
        host.waitUntil("the search result", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return found.getAdapter().getCount() > 0;
            }
        });
        assertEquals(2, found.getAdapter().getCount());
        assertEquals(me.userId, ((TiUserInfo) found.getAdapter().getItem(0)).userId);
    }

    private void toast(final String text) {
        host.waitUntil(text, 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void phoneBindsWithTheSmsCodeOnlyToAFreeNumber() throws Exception {
        final UserStore.User me = Accounts.user(13800000031L, "庚");
        Accounts.user(13800000033L, "辛");
        Accounts.login(13800000031L);
        // an account made through WeChat has no number
        LoginInfo.getInstance().mobileNo = 0;
        LoginInfo.getInstance().unionid = "union-1";
        LoginInfo.getInstance().userInfo.mobileNo = 0L;
        LoginInfo.saveInstance();
        host.grantPermissions();
        host.launch();
        host.waitFor(MainFrameActivity.class, 15000);
        host.waitUntil("the logon", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HuiyouApplication.LOGON_STATUS;
            }
        });
        host.click(R.id.main_frame_tab_my);
        host.click(R.id.rl_my_personalset);
        host.waitFor(PersonalSetActivity.class, 5000);
        clickShown(R.id.rl_personalset_phone);
        host.waitFor(PersonDetailSetupActivity.class, 5000);
        host.click(R.id.tv_personalset_bindphone_tv);
        host.waitFor(BindingPhoneNumberActivity.class, 5000);

        host.type(R.id.act_binding_phone_number_et, "13800000033");
        host.click(R.id.act_binding_phone_getcode_tv);
        host.waitUntil("the bind tip", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_tv) != null;
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_tv).performClick();
        assertNull(StubServer.lastSmsCode(13800000033L));

        host.type(R.id.act_binding_phone_number_et, "13800000032");
        host.click(R.id.act_binding_phone_getcode_tv);
        toast("短信验证码已发送");
        String code = StubServer.lastSmsCode(13800000032L);
        host.type(R.id.act_binding_phone_sms_verification_et, "000000".equals(code) ? "111111" : "000000");
        host.click(R.id.act_binding_phone_number_complete_btn);
        toast("验证失败...");
        assertEquals(13800000031L, me.mobile);

        host.type(R.id.act_binding_phone_sms_verification_et, code);
        host.click(R.id.act_binding_phone_number_complete_btn);
        host.waitFor(PersonalSetActivity.class, 10000);
        assertEquals(13800000032L, me.mobile);
        assertEquals(13800000032L, LoginInfo.getInstance().mobileNo);
        assertEquals("13800000032", text(R.id.tv_personalset_phone_content));
    }

    private static Dialog shownDialog() {
        Dialog shown = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !(d instanceof ProgressDialog)) shown = d;
        }
        return shown;
    }

    @Test
    public void checkForUpdateSaysWhenTheVersionIsTheLatest() throws Exception {
        start(13800000041L, "壬");
        host.click(R.id.rl_my_setting);
        host.waitFor(MySettingActivity.class, 5000);
        host.click(R.id.tv_mysetting_about);
        host.waitFor(MySettingAboutActivity.class, 5000);
        host.click(R.id.btn_mysetting_check_update);
        host.waitUntil("the latest version", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownDialog() != null && shownDialog().findViewById(R.id.tv_update_ok) != null;
            }
        });
        Dialog latest = shownDialog();
        latest.findViewById(R.id.tv_update_ok).performClick();
        assertFalse(latest.isShowing());

        StubServer.setLatestVersion("9.9.9", false, "新版本", "/files/app.apk", "00");
        host.click(R.id.btn_mysetting_check_update);
        host.waitUntil("the update", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownDialog() instanceof UpdateDialog;
            }
        });
    }
}
