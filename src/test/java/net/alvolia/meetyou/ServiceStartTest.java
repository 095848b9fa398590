/*
 * Checks under Robolectric that the application built from the manifest is HuiyouApplication and
 * is its own static instance, and that creating and starting TiMessengerService makes that service
 * the static instance.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import com.brilerix.im.service.TiMessengerService;

import net.alvolia.meetyou.application.HuiyouApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {
    @Test
    public void applicationFromManifestStartsTheService() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof HuiyouApplication);
        assertSame(RuntimeEnvironment.getApplication(), HuiyouApplication.getInstance());

        // Creating the service and then delivering one start command with flags 0 and start id 1
        // is what sets the instance checked next.
        TiMessengerService service = Robolectric.buildService(TiMessengerService.class).create().startCommand(0, 1).get();
        assertSame(service, TiMessengerService.getInstance());
    }
}
