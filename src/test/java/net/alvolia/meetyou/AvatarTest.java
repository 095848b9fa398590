/*
 * Drives the avatar upload end to end on the local stub server. It first writes a 64x64 PNG into
 * the public Pictures folder, so that the photo picker has a picture to list. It then logs in by
 * SMS before launching, so the app starts with a saved login and reaches UserInfoInitActivity. The
 * avatar tap opens a dialog, whose upload choice opens PhotoPickerActivity. The test picks the
 * first entry and waits until the login's user info holds the picture URL. Finally it checks that
 * the stub server stored a non-empty file under that name.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ListView;

import com.brilerix.im.model.LoginInfo;
import com.foamtrace.photopicker.PhotoPickerActivity;

import net.alvolia.meetyou.ui.activities.UserInfoInitActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AvatarTest {
    /**
     * Constructing the host also starts the stub server, so each test instance has one running.
     */
    private final AppHost host = new AppHost();

    @Test
    public void avatarPickedFromThePicturesIsUploaded() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "me.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Accounts.login(13600000001L);
        host.grantPermissions();
        host.launch();
        host.waitFor(UserInfoInitActivity.class, 15000);

        host.click(R.id.iv_leading_photo);
        // The dialog is not part of the top screen's views, so host.click cannot reach it. The
        // click goes through the dialog directly.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_upload).performClick();
        host.pump();
        PhotoPickerActivity picker = host.waitFor(PhotoPickerActivity.class, 5000);
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        // Falls back to a search of the whole view tree when the list does not use the platform
        // list id.
        if (list == null) list = findList(picker.getWindow().getDecorView());
        // Position 0 is expected to be the picture written above.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        host.waitUntil("the uploaded avatar", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LoginInfo.getInstance().userInfo.pictureUrl != null;
            }
        });
        // The picker and anything it started must have closed, handing the result back to the
        // profile screen.
        assertTrue(host.top() instanceof UserInfoInitActivity);
        assertTrue(new File(StubServer.root(), "avatar/image/" + LoginInfo.getInstance().userInfo.pictureUrl).length() > 0);
    }

    /**
     * Searches depth first and returns the first ListView found, or null when there is none.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
