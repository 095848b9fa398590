/*
 * On a first launch without granted permissions, which the other tests grant up front, the app
 * must show PermissionActivity with a prompt dialog. Tapping the prompt's right button and
 * allowing the system request must lead on to DirectionalPagerActivity.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import net.alvolia.meetyou.ui.activities.DirectionalPagerActivity;
import net.alvolia.meetyou.ui.activities.PermissionActivity;
import net.alvolia.meetyou.ui.dialogs.TiDialogGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private final AppHost host = new AppHost();

    @Test
    public void grantingThePermissionsLeadsOnToTheIntro() {
        host.launch();
        host.waitFor(PermissionActivity.class, 5000);
        TiDialogGlobal prompt = (TiDialogGlobal) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.dialog_global_button_right).performClick();
        // Answers the pending runtime permission request as granted.
        host.allowPermissionRequest();
        host.waitFor(DirectionalPagerActivity.class, 5000);
    }
}
