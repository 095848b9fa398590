/*
 * Walks one user through adding a described resource on the personal settings screens. It then
 * checks the resource on the profile card's dialog and in a search run on the label screen opened
 * in search mode, and finally checks a failed image upload. Before any screen opens, the stub
 * server's label file is rewritten with an extra childless label at the front. Screens are driven
 * through ProfileScreens helpers and the shared host, and each step waits for the expected
 * activity before the next click.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerix.im.model.TiLabelInfo;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import net.alvolia.meetyou.models.TiObjResource;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.ui.activities.MyGuildDetailsSearchResoultActivity;
import net.alvolia.meetyou.ui.activities.MyInformationActivity;
import net.alvolia.meetyou.ui.activities.PersonalSetActivity;
import net.alvolia.meetyou.ui.activities.PersonalSetResourceActivity;
import net.alvolia.meetyou.ui.activities.ResourceDescriptionActivity;
import net.alvolia.meetyou.ui.activities.ResourceDetailsActivity;
import net.alvolia.meetyou.ui.activities.ResourceDetailsRegionActivity;
import net.alvolia.meetyou.ui.dialogs.ResourceDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
public class ResourceTest extends ProfileScreens {
    @Test
    public void describedResourceIsShownOnMyCardAndFoundBySearch() throws Exception {
        final UserStore.User me = start(13800000021L, "戊");
        // a first label that has no child labels yet: each later label keeps its own tags
        File file = new File(StubServer.root(), "files/resource.txt");
        // The file holds hex text in ASCII. It is decoded to bytes and then to a TiLabelInfo tree,
        // and written back with the same two steps in reverse.
        TiLabelInfo resources = TiObjectConverter.getObject(TiLabelInfo.class, TiHelperHex.getBytes(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII)));
        TiLabelInfo other = new TiLabelInfo();
        other.labelId = 600;
        other.labelName = "其他";
        // Label 600, with no subLabels, goes in at index 0, ahead of every existing label.
        resources.subLabels.add(0, other);
        Files.write(file.toPath(), TiHelperHex.getHexString(TiObjectConverter.getBytes(resources)).getBytes(StandardCharsets.US_ASCII));
        host.click(R.id.rl_my_personalset);
        host.waitFor(PersonalSetActivity.class, 5000);
        clickShown(R.id.rl_personalset_resource);
        host.waitFor(PersonalSetResourceActivity.class, 5000);
        clickText("天使投资");
        View row = withText(host.top().getWindow().getDecorView(), "天使投资");
        while (row.findViewById(R.id.tv_personalset_resource_one) == null) row = (View) row.getParent();
        assertEquals("资金", ((TextView) row.findViewById(R.id.tv_personalset_resource_one)).getText().toString());
        host.click(R.id.toolbar_right_text);
        host.waitFor(ResourceDescriptionActivity.class, 5000);
        ListView labels = (ListView) host.find(R.id.lv_resource_description);
        // performItemClick needs a child view, so one is built from the adapter for position 0.
        // The click is then pumped.
        labels.performItemClick(labels.getAdapter().getView(0, null, labels), 0, 0);
        host.pump();
        host.waitFor(ResourceDetailsActivity.class, 5000);
        host.type(R.id.et_resource_details_description, "种子轮投资");
        // A province opened and left by the back button, then 不限 on the first level
        host.click(R.id.rl_resource_details_region);
        host.waitFor(ResourceDetailsRegionActivity.class, 5000);
        pick(R.id.lv_personset_detailsdown, "上海市");
        host.click(R.id.toolbar_left_cancel);
        // After backing out of the province, 不限 on the first level returns to the details screen
        // and fills the region with 不限.
        pick(R.id.lv_personset_detailsdown, "不限");
        host.waitFor(ResourceDetailsActivity.class, 5000);
        assertEquals("不限", text(R.id.tv_resource_details_region_content));
        // Two saves follow: first the details, then the description list. The stub user's info is
        // checked only after the settings screen is back.
        host.click(R.id.toolbar_right_text);
        host.waitFor(ResourceDescriptionActivity.class, 5000);
        host.click(R.id.toolbar_right_text);
        host.waitFor(PersonalSetActivity.class, 10000);
        assertEquals("天使投资", me.info.resources.get(0).labelName);

        // Finishing the settings screen returns to the screen holding rl_my_msg.
        host.top().finish();
        host.pump();
        host.click(R.id.rl_my_msg);
        host.waitFor(MyInformationActivity.class, 5000);
        clickText("天使投资");
        host.waitUntil("the resource dialog", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the dialog type and isShowing are required, so an older or closed dialog
                // does not end the wait.
                return ShadowDialog.getLatestDialog() instanceof ResourceDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals("种子轮投资", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_resource_details_description_content)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        Accounts.user(13800000022L, "己");
        // The RIGHT extra set to 查找 opens the label screen for searching rather than editing.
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
        // Two users are found, with the user who added the resource first.
        assertEquals(2, found.getAdapter().getCount());
        assertEquals(me.userId, ((TiUserInfo) found.getAdapter().getItem(0)).userId);

        // a picked image whose upload fails is not saved, and the screen stays open for a retry
        picture();
        // An empty TiObjResource is passed in as bytes to open a new details screen.
        host.app.startActivity(new Intent(host.app, ResourceDetailsActivity.class).putExtra(ResourceDetailsActivity.RESOURCEDETAILS, TiObjectConverter.getBytes(new TiObjResource())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.waitFor(ResourceDetailsActivity.class, 5000);
        GridView grid = (GridView) host.find(R.id.gv_addtext_pic);
        // Position 0 of the picture grid is clicked to start picking an image.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        host.pump();
        pickFirstPicture();
        host.waitFor(ResourceDetailsActivity.class, 5000);
        // Uploads stop after the picture is picked, so only the save step meets the failure.
        StubServer.stopUploads();
        host.click(R.id.toolbar_right_text);
        toast("网络异常,请重试");
        assertTrue(host.top() instanceof ResourceDetailsActivity);
        // No dialog is left showing after the failed save.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
