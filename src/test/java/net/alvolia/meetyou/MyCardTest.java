/*
 * Drives one profile edit end to end under Robolectric. A signed-in user renames themself, picks
 * an industry and a residence, and the test checks three things: the stub server's stored record,
 * what a second account fetches for that user, and what My Card shows after a relaunch from the
 * stored login. Navigation and polling come from ProfileScreens and its AppHost. The steps must
 * run in this order, since each screen is reached from the one before it.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.brilerix.im.db.TiLoginInfoDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.MyInformationActivity;
import net.alvolia.meetyou.ui.activities.PersonDetailSetupActivity;
import net.alvolia.meetyou.ui.activities.PersonSetDetailsIndustryActivity;
import net.alvolia.meetyou.ui.activities.PersonSetDetailsdownActivity;
import net.alvolia.meetyou.ui.activities.PersonalSetActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
public class MyCardTest extends ProfileScreens {
    @Test
    public void editedProfileShowsOnMyCardAfterARestartAndToOthers() throws Exception {
        // start creates the account, signs in, waits for logon and opens the My tab, so the
        // personal-settings row is on screen for the next click.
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
        // The industry list fills asynchronously; calling pick on an empty adapter would throw its
        // AssertionError.
        host.waitUntil("the industries", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ListView) host.find(R.id.lv_personset_details_industry)).getAdapter().getCount() > 0;
            }
        });
        pick(R.id.lv_personset_details_industry, "金融");
        // Both picks use the same list id, so "证券" has to appear in the rows the list shows after
        // "金融" is picked; the second pick is what returns to PersonalSetActivity.
        pick(R.id.lv_personset_details_industry, "证券");

        host.waitFor(PersonalSetActivity.class, 5000);
        clickShown(R.id.rl_personalset_address);
        host.waitFor(PersonSetDetailsdownActivity.class, 5000);
        pick(R.id.lv_personset_detailsdown, "上海市");
        // The number of address levels below the city is not fixed, so row 0 is picked at each
        // level until the screen closes; that is why the residence is later checked only by its
        // "上海" prefix.
        while (host.top() instanceof PersonSetDetailsdownActivity) {
            ListView list = (ListView) host.find(R.id.lv_personset_detailsdown);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            host.pump();
        }
        // Polls the stub server's record rather than the screen, so the test goes on only once the
        // save has reached the server.
        host.waitUntil("the saved profile", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TiUserInfo info = me.info;
                return "甲乙".equals(info.nickName) && info.industry != null && "证券".equals(info.industry.labelName)
                        && info.resident != null && info.resident.startsWith("上海");
            }
        });
        // Captured here because its exact value depends on the row-0 picks; the later checks
        // compare against it.
        String resident = LoginInfo.getInstance().userInfo.resident;
        System.out.println("screen: " + host.saveScreen(host.top()));

        // A second account acts as another client: header 9 carries this user's id, and header 10
        // of the first reply holds the serialized TiUserInfo it sees.
        ServerTest.Peer b = new ServerTest.Peer(Accounts.user(13800000002L, "乙"));
        TiRequest get = new TiRequest((byte) 1);
        get.setEvent(113);
        get.addHeader((byte) 9, me.userId);
        TiUserInfo seen = TiObjectConverter.getObject(TiUserInfo.class, b.call(get).get(0).getHeader((byte) 10).getValue());
        assertEquals("甲乙", seen.nickName);
        assertEquals("证券", seen.industry.labelName);
        assertEquals(resident, seen.resident);

        // Finishing every activity and reloading LoginInfo from its database simulates a restart,
        // so My Card must show what was persisted, not the old in-memory singleton.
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
        host.click(R.id.toolbar_right_image);
        // No WeChat app is installed under Robolectric, so the share choice has to end in this
        // toast.
        shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_shared_wechat).performClick();
        assertEquals("未检测到微信应用", ShadowToast.getTextOfLatestToast());
        System.out.println("screen: " + host.saveScreen(host.top()));

    }
}
