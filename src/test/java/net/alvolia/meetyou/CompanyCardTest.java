/*
 * Saves a company card with one picture from the personal settings under Robolectric, using
 * ProfileScreens' helpers. The card is then checked three ways: in the stub user's stored info, on
 * the my card and company summary screens, and through a second user's request for the description
 * plus an HTTP fetch of its picture. A second card is then saved after the stub server stops
 * uploads. That save must toast an upload failure and keep the card screen on top with no dialog
 * showing.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.GridView;

import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import net.alvolia.meetyou.models.TiCompanyDescription;
import net.alvolia.meetyou.ui.activities.AddBusinessCardActivity;
import net.alvolia.meetyou.ui.activities.CompanySummaryActivity;
import net.alvolia.meetyou.ui.activities.MyInformationActivity;
import net.alvolia.meetyou.ui.activities.PersonalSetActivity;
import net.alvolia.meetyou.utils.Consts;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
public class CompanyCardTest extends ProfileScreens {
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
        // Clicking cell 0 of the summary grid opens a picker, which pickFirstPicture answers
        // before control returns to the card screen.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        host.pump();
        pickFirstPicture();
        host.waitFor(AddBusinessCardActivity.class, 5000);
        host.click(R.id.toolbar_right_text);
        host.waitUntil("the saved card", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The save is checked on the server side: both the new main company name and a
                // positive description id must be stored. The assertion after the wait shows the
                // first entry of companys keeps the name it had.
                return "新公司".equals(me.info.mainCompanyName) && me.info.mainCompanyDescId > 0;
            }
        });
        assertTrue(host.top() instanceof PersonalSetActivity);
        assertEquals("公司丙", me.info.companys.get(0).companyName);

        // Finishing the personal settings screen returns to the main frame, from which the my card
        // entry is opened.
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
        // Exactly one picture must be listed, the one picked on the card screen.
        assertEquals(1, ((GridView) host.find(R.id.act_companysummary_picture_gridview)).getAdapter().getCount());

        ServerTest.Peer b = new ServerTest.Peer(Accounts.user(13800000012L, "丁"));
        // Event 161 with the description id in header 9 is answered with the description in header
        // 10, read here as another user would read it. Its first picUrl must return HTTP 200 under
        // the image URL prefix.
        TiRequest get = new TiRequest((byte) 1);
        get.setEvent(161);
        get.addHeader((byte) 9, me.info.mainCompanyDescId);
        TiCompanyDescription desc = TiObjectConverter.getObject(TiCompanyDescription.class, b.call(get).get(0).getHeader((byte) 10).getValue());
        assertEquals("做软件", desc.description);
        HttpURLConnection image = (HttpURLConnection) new URL(Consts.PREFIX_IMAGES_IMAGE_URL + desc.picUrls.get(0)).openConnection();
        assertEquals(200, image.getResponseCode());

        // a picture whose upload fails is not saved, and the screen stays open for a retry
        host.top().startActivity(new Intent(host.top(), AddBusinessCardActivity.class));
        host.waitFor(AddBusinessCardActivity.class, 5000);
        host.type(R.id.act_addbusiness_companyname_edit, "另一家");
        host.type(R.id.act_addbusiness_companytitle_edit, "顾问");
        grid = (GridView) host.find(R.id.act_addbusiness_companysummary_gridview);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        host.pump();
        pickFirstPicture();
        host.waitFor(AddBusinessCardActivity.class, 5000);
        // Uploads stop only after the picture is picked, so picking still works and only the
        // save's upload fails.
        StubServer.stopUploads();
        host.click(R.id.toolbar_right_text);
        toast("上传失败");
        assertTrue(host.top() instanceof AddBusinessCardActivity);
        // After the failure the latest dialog must no longer be showing, so the screen is left
        // usable for another save.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
