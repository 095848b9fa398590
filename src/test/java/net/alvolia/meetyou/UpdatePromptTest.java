/*
 * Checks that when the stub server reports a newer version flagged true, the main screen shows the
 * update dialog, and closing that dialog finishes the main activity. The prompt is polled through
 * prompt() because it shows only after the main screen is up.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.app.Dialog;

import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.dialogs.UpdateDialog;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {
    private final AppHost host = new AppHost();

    private static UpdateDialog prompt() {
        // Returns the first showing UpdateDialog, or null so the wait keeps polling.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof UpdateDialog && d.isShowing()) return (UpdateDialog) d;
        }
        return null;
    }

    @Test
    public void refusingAForcedUpdateClosesTheApp() throws Exception {
        Accounts.user(13900000011L, "王五");
        Accounts.login(13900000011L);
        StubServer.setLatestVersion("9.9.9", true, "新版本", "/files/app.apk", "00");
        host.grantPermissions();
        host.launch();
        final MainFrameActivity main = host.waitFor(MainFrameActivity.class, 15000);
        host.waitUntil("the update prompt", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prompt() != null;
            }
        });
        UpdateDialog prompt = prompt();
        prompt.findViewById(R.id.tv_close).performClick();
        host.pump();
        // Closing this prompt finishes the main activity itself rather than only dismissing the
        // dialog.
        assertTrue(main.isFinishing());
    }
}
