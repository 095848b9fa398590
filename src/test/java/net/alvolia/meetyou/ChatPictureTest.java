/*
 * Sends a picture chosen in the photo picker and one taken with the camera, and checks what
 * reaches the stub server and how a received picture is shown. Three helpers here are shared with
 * the other chat tests. openChat logs in and reaches the chat through the contacts. echo sends a
 * captured request back to the app from the peer. lastRow waits for a view inside the chat's last
 * row. The picker flow checks that the uploaded file equals the app's local copy and that a
 * thumbnail is stored. It then echoes the message, waits for the thumbnail, opens the full-size
 * picture, compares the disk-cache file and saves the picture by long press. The camera flow
 * checks only the width of the stored upload.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.ticommon.timessage.TiRequest;
import com.foamtrace.photopicker.PhotoPickerActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import net.alvolia.meetyou.models.TiFileDescription;
import net.alvolia.meetyou.ui.activities.ContactDetailActivity;
import net.alvolia.meetyou.ui.activities.ImagePagerActivity;
import net.alvolia.meetyou.utils.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatPictureTest {
    private final AppHost host = new AppHost();

    /**
     * Logs in as me and opens the chat with the friend from the contacts.
     */
    static ChatActivity openChat(AppHost host, UserStore.User me, UserStore.User friend, String name) throws Exception {
        // ChatTest.start sets up the mutual friendship and waits for the logon, so the friend's
        // row is present in the contacts list clicked next.
        ChatTest.start(host, me, friend);
        host.click(R.id.main_frame_tab_contacts);
        ChatTest.clickRow(host, R.id.sortlist, name);
        host.waitFor(ContactDetailActivity.class, 10000);
        host.click(R.id.btn_friend_send_msg);
        return host.waitFor(ChatActivity.class, 10000);
    }

    /**
     * Sends the message back to the app as the peer, as if the peer had sent it.
     */
    static void echo(ServerTest.Peer peer, UserStore.User to, TiRequest got) throws Exception {
        // Addresses the new request to the given user with header 2 and copies headers 7, 11 and
        // 10 and the body from what the app sent, so the app receives the same content as an
        // incoming message. The peer's call must return -16, as the other sends in these tests do.
        TiRequest r = new TiRequest((byte) 2);
        r.addHeader((byte) 2, to.userId);
        for (byte type : new byte[]{7, 11, 10}) r.addHeaders(got.getHeaders(type));
        r.setBody(got.getBody());
        assertEquals(-16, peer.call(r).get(0).getResponseCode());
    }

    /**
     * The shown view of the chat's last row with the id, once it is shown.
     */
    static View lastRow(final AppHost host, final ChatActivity chat, final int id) {
        // Polls because rows are bound asynchronously. The adapter count gives the last position,
        // the layout manager's view for it is null until that position is laid out, and the helper
        // returns only once the view with the id is shown.
        final View[] found = new View[1];
        host.waitUntil("the last row's view " + id, 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat_list);
                int n = list.getAdapter().getItemCount();
                View row = n == 0 ? null : list.getLayoutManager().findViewByPosition(n - 1);
                found[0] = row == null ? null : row.findViewById(id);
                return found[0] != null && found[0].isShown();
            }
        });
        return found[0];
    }

    @Test
    public void picturesFromThePickerAndTheCameraReachThePeerAndAReceivedOneOpensFullSize() throws Exception {
        // Writes an 80 by 60 PNG into the public pictures folder so the picker has a picture to
        // list.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff33aa66);
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "garden.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        UserStore.User a = Accounts.user(13800000021L, "冯一");
        final UserStore.User b = Accounts.user(13800000022L, "陈二");
        ServerTest.Peer peer = new ServerTest.Peer(b);
        final ChatActivity chat = openChat(host, a, b, "陈二");
        host.click(R.id.inputbar_attachment_button);
        host.click(R.id.input_attachment_layout_image);
        PhotoPickerActivity picker = host.waitFor(PhotoPickerActivity.class, 5000);
        // The picker is navigated by view position. The second child of the content root holds the
        // list whose first item is selected, and the second view of the first child is clicked to
        // confirm.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick();
        host.pump();

        TiRequest msg = peer.request(2);
        // Header 11 must carry 2, and header 10 holds a file description. The file it names in the
        // app's local image folder must equal the upload the stub server stored under
        // images/image.
        assertEquals(2, msg.getHeader((byte) 11).getInt());
        TiFileDescription desc = TiFileDescription.getObj(msg.getHeader((byte) 10).getValue());
        byte[] sent = Files.readAllBytes(new File(Consts.getUserLocalImagePath(), desc.fileName).toPath());
        final File stored = new File(StubServer.root(), "images/image/" + desc.fileUrl);
        assertArrayEquals(sent, Files.readAllBytes(stored.toPath()));
        // The thumbnail is stored under images/thumb with the same name; the wait lasts until that
        // file is non-empty.
        host.waitUntil("the thumbnail stored", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(StubServer.root(), "images/thumb/" + stored.getName()).length() > 0;
            }
        });

        echo(peer, a, msg);
        final ImageView thumb = (ImageView) lastRow(host, chat, R.id.peer_image);
        // Waits until the bound drawable is a bitmap 80 pixels wide, the width of the picture
        // written above.
        host.waitUntil("the thumbnail shown", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 80;
            }
        });
        System.out.println("screen: " + host.saveScreen(chat));
        thumb.performClick();
        host.pump();
        final ImagePagerActivity pager = host.waitFor(ImagePagerActivity.class, 10000);
        // The full-size URL is the image prefix plus the file URL. The pager must show a bitmap,
        // and the image loader's disk cache must hold a file for that URL whose bytes equal the
        // uploaded file.
        final String full = Consts.PREFIX_IMAGES_IMAGE_URL + desc.fileUrl;
        host.waitUntil("the full picture loaded", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View photo = host.find(R.id.fragment_imagedetail_img);
                File cached = ImageLoader.getInstance().getDiskCache().get(full);
                return photo != null && ((ImageView) photo).getDrawable() instanceof BitmapDrawable && cached != null && cached.exists();
            }
        });
        assertArrayEquals(sent, Files.readAllBytes(ImageLoader.getInstance().getDiskCache().get(full).toPath()));
        System.out.println("screen: " + host.saveScreen(pager));
        View photo = host.find(R.id.fragment_imagedetail_img);
        // A long press is simulated: a down event, one second of main looper time, and an up event
        // timed 1000 ms later. The first item of the resulting dialog is then tapped, and a 保存成功
        // toast is expected.
        long now = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 100, 100, 0));
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        save.getListView().performItemClick(null, 0, 0);
        host.pump();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        pager.onBackPressed();
        host.waitFor(ChatActivity.class, 10000);

        host.click(R.id.inputbar_attachment_button);
        host.click(R.id.input_attachment_layout_camera);
        // After the camera attachment is tapped no further step is taken; the next request must
        // again carry 2 in header 11, and the stored image must be 120 pixels wide.
        msg = peer.request(2);
        assertEquals(2, msg.getHeader((byte) 11).getInt());
        desc = TiFileDescription.getObj(msg.getHeader((byte) 10).getValue());
        Bitmap taken = BitmapFactory.decodeFile(new File(StubServer.root(), "images/image/" + desc.fileUrl).getPath());
        assertEquals(120, taken.getWidth());
    }
}
