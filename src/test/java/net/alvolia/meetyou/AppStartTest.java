package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: launches the app from its launcher, plays the host until the app waits for
 * the user, and saves each screen it reached under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            host.pump();
        }
        for (Activity activity : host.activities) {
            System.out.println("screen: target/screens/" + host.saveScreen(activity));
        }
        assertNotNull(host.top());
    }
}
