/*
 * The abstract class owns the AppHost. start runs the common sign-in path. The other helpers find
 * views by id or by visible text with polling waits, pick list items by label, seed a picture and
 * choose it in the photo picker, wait for toasts, and find the dialog currently shown.
 */
package net.alvolia.meetyou;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerix.im.model.TiLabelInfo;
import com.foamtrace.photopicker.PhotoPickerActivity;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.UserStore;

/**
 * Steps through the profile screens as a user would; each test class runs in its own JVM, as the
 * app's singletons make one phone of it.
 */
public abstract class ProfileScreens {
    protected final AppHost host = new AppHost();

    /**
     * Grants permissions before launch so the permission screen is skipped. It waits up to 15 s
     * for the main frame and up to 20 s for LOGON_STATUS, then opens the My tab.
     */
    protected UserStore.User start(long mobile, String name) throws Exception {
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

    protected void pick(int listId, String item) {
        ListView list = (ListView) host.find(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            // A TiLabelInfo item matches on its labelName; any other item is compared with equals
            // against the string. The position is passed as the row id as well.
            if (item.equals(o instanceof TiLabelInfo ? ((TiLabelInfo) o).labelName : o)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                host.pump();
                return;
            }
        }
        throw new AssertionError("no " + item + " in " + host.top());
    }

    /**
     * Polls up to 5 s until host.find returns a view, then returns that view.
     */
    protected View shown(final int id) {
        host.waitUntil("view " + id, 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.find(id) != null;
            }
        });
        return host.find(id);
    }

    protected void clickShown(int id) {
        shown(id);
        host.click(id);
    }

    protected String text(int id) {
        return ((TextView) shown(id)).getText().toString();
    }

    /**
     * Writes a 64x64 single-color PNG named card.png into the public Pictures folder, so the photo
     * picker has an image to list.
     */
    protected static void picture() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "card.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Picks the first image, then taps the picker's done control, which is read from its doneText
     * field by reflection.
     */
    protected void pickFirstPicture() throws Exception {
        PhotoPickerActivity picker = host.waitFor(PhotoPickerActivity.class, 5000);
        ListView list = findList(picker.getWindow().getDecorView());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Field done = PhotoPickerActivity.class.getDeclaredField("doneText");
        done.setAccessible(true);
        ((View) done.get(picker)).performClick();
        host.pump();
    }

    /**
     * Depth-first search that returns the first ListView under the view, or null if there is none.
     */
    protected static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Only views that are shown count, so a hidden TextView with the same text is skipped.
     */
    protected static TextView withText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected void clickText(final String text) {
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

    protected void toast(final String text) {
        host.waitUntil(text, 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Returns the last dialog in the shown-dialogs list that is still showing and is not a
     * ProgressDialog, or null if there is none.
     */
    protected static Dialog shownDialog() {
        Dialog shown = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !(d instanceof ProgressDialog)) shown = d;
        }
        return shown;
    }
}
