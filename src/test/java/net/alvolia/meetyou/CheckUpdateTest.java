/*
 * Walks the settings screens under Robolectric with ProfileScreens' start, host and shownDialog. A
 * long click on the exit entry opens a log level list, and picking entry 2 must toast the Warn
 * level. The about screen's update check must first report the version as the latest. After the
 * stub server advertises 9.9.9, the same button must open an UpdateDialog.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import net.alvolia.meetyou.ui.activities.MySettingAboutActivity;
import net.alvolia.meetyou.ui.activities.MySettingActivity;
import net.alvolia.meetyou.ui.dialogs.UpdateDialog;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdateTest extends ProfileScreens {
    @Test
    public void settingsPickALogLevelAndCheckForUpdateSaysWhenTheVersionIsTheLatest() throws Exception {
        start(13800000041L, "壬");
        host.click(R.id.rl_my_setting);
        host.waitFor(MySettingActivity.class, 5000);
        host.find(R.id.tv_mysetting_exit).performLongClick();
        ListView levels = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row view built for position 2 is passed with 2 as both position and id, so the
        // list's listener sees the third entry.
        levels.performItemClick(levels.getAdapter().getView(2, null, levels), 2, 2);
        assertEquals("已打开Warn级别日志", ShadowToast.getTextOfLatestToast());
        host.click(R.id.tv_mysetting_about);
        host.waitFor(MySettingAboutActivity.class, 5000);
        host.click(R.id.btn_mysetting_check_update);
        host.waitUntil("the latest version", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The latest-version dialog is recognised by having tv_update_ok, and clicking
                // that button must close it.
                return shownDialog() != null && shownDialog().findViewById(R.id.tv_update_ok) != null;
            }
        });
        Dialog latest = shownDialog();
        latest.findViewById(R.id.tv_update_ok).performClick();
        assertFalse(latest.isShowing());

        // With 9.9.9 advertised, the second check must open an UpdateDialog instead of the
        // latest-version dialog.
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
