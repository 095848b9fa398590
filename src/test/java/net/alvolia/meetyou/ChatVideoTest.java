/*
 * Runs the chat's video attachment flow end to end under Robolectric with native graphics. Two
 * files are written to the public Movies folder and registered with VideoShelf. The user opens the
 * recorder from the input bar and imports from the local video list. The oversized file must raise
 * a toast and leave the list on top, while the other is sent. The peer's received request, the
 * stored upload and its thumbnail are then compared with the local bytes and the local trip.jpg.
 * Finally the peer sends the description back with fileName pointed elsewhere, so the app must
 * download the file, show a blue thumbnail and play the downloaded copy.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.tiutil.TiHelperDigest;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

import net.alvolia.meetyou.models.TiFileDescription;
import net.alvolia.meetyou.ui.activities.LocalVideoListActivity;
import net.alvolia.meetyou.ui.activities.VideoPlayerActivity;
import net.alvolia.meetyou.video.camera.TiVideoRecorderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import stubserver.StubServer;
import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatVideoTest {
    private final AppHost host = new AppHost();

    @Test
    public void aLocalVideoOverTheLimitIsRefusedAndOneWithinReachesThePeerWithItsThumbnailAndPlays() throws Exception {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        File big = new File(movies, "big.mp4");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // 20 * 1024 * 1024 + 1 = 20971521 bytes, one byte past the 20 MB limit the toast
            // names, so the size check is reached without writing real content.
            f.setLength(20 * 1024 * 1024 + 1);
        }
        File trip = new File(movies, "trip.mp4");
        byte[] content = new byte[120000];
        // The fixed seed 3 gives the same 120000 bytes on every run, so the byte-for-byte
        // comparisons below check the real transfer and not only a length.
        new Random(3).nextBytes(content);
        Files.write(trip.toPath(), content);
        // Each file is registered with a colour; trip's blue one is what the pixel check on the
        // received row later expects.
        VideoShelf.add(big, 0xff000000);
        VideoShelf.add(trip, 0xff2266dd);
        UserStore.User a = Accounts.user(13800000051L, "韩七");
        UserStore.User b = Accounts.user(13800000052L, "杨八");
        ServerTest.Peer peer = new ServerTest.Peer(b);
        final ChatActivity chat = ChatPictureTest.openChat(host, a, b, "杨八");
        host.click(R.id.inputbar_attachment_button);
        host.click(R.id.input_attachment_layout_radio_record);
        TiVideoRecorderActivity recorder = host.waitFor(TiVideoRecorderActivity.class, 10000);
        ChatTest.clickText(recorder.getWindow().getDecorView(), "导入本地视频");
        host.pump();
        LocalVideoListActivity videos = host.waitFor(LocalVideoListActivity.class, 10000);
        GridView grid = (GridView) host.find(R.id.act_localvideo_gv);
        // Child 0 has to be the oversized file, because the next assertions expect the size toast
        // and the list still on top; child 1 is then sent.
        grid.getChildAt(0).performClick();
        host.pump();
        assertEquals("文件大小超过20MB", ShadowToast.getTextOfLatestToast());
        assertSame(videos, host.top());
        grid.getChildAt(1).performClick();
        ChatVoiceTest.waitSent(host, chat);

        // The peer's request must carry 7 in header 11 and, in header 10, the serialized file
        // description whose fileName is the sender's absolute path.
        TiRequest msg = peer.request(2);
        assertEquals(7, msg.getHeader((byte) 11).getInt());
        TiFileDescription desc = TiFileDescription.getObj(msg.getHeader((byte) 10).getValue());
        assertEquals(trip.getAbsolutePath(), desc.fileName);
        String name = new File(desc.fileUrl).getName();
        // The stored upload is located by the last path part of fileUrl under the stub server's
        // files folder, and the thumbnail under images/thumb uses the same name. The thumbnail may
        // be written later, which is why it is polled for rather than read at once.
        assertArrayEquals(content, Files.readAllBytes(new File(StubServer.root(), "files/" + name).toPath()));
        final File thumb = new File(StubServer.root(), "images/thumb/" + name);
        host.waitUntil("the thumbnail stored", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return thumb.length() > 0;
            }
        });
        // The uploaded thumbnail must match the bytes of trip.jpg in the Movies folder byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(new File(movies, "trip.jpg").toPath()), Files.readAllBytes(thumb.toPath()));

        // the peer's phone has not the sender's file
        TiRequest r = new TiRequest((byte) 2);
        r.addHeader((byte) 2, a.userId);
        r.addHeader((byte) 7, TiHelperDigest.getRandomKey());
        r.addHeader((byte) 11, 7);
        // No file was created at this DCIM path, so the app cannot reuse a local copy and has to
        // fetch fileUrl from the server.
        desc.fileName = "/storage/emulated/0/DCIM/trip.mp4";
        r.addHeader(desc, (byte) 10);
        r.setBody("[小视频]");
        assertEquals(-16, peer.call(r).get(0).getResponseCode());
        View video = ChatPictureTest.lastRow(host, chat, R.id.peer_video);
        final ImageView image = (ImageView) video.findViewById(R.id.chat_message_video_image);
        host.waitUntil("the thumbnail shown", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Until the bitmap arrives the drawable is not a BitmapDrawable. Pixel (10,10)
                // must then be mostly blue: red below 0x40 and blue above 0xc0, which trip's
                // 0xff2266dd (red 0x22, blue 0xdd) satisfies.
                if (!(image.getDrawable() instanceof BitmapDrawable)) return false;
                int pixel = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(10, 10);
                return Color.red(pixel) < 0x40 && Color.blue(pixel) > 0xc0;
            }
        });
        System.out.println("screen: " + host.saveScreen(chat));
        video.performClick();
        VideoPlayerActivity player = host.waitFor(VideoPlayerActivity.class, 20000);
        // The player must be handed the downloaded copy at filesDir/<a's
        // userId>/chat/video/<upload name>, not the Movies file, and its bytes must equal the
        // content sent.
        assertEquals(chat.getFilesDir() + "/" + a.userId + "/chat/video/" + name, player.getIntent().getStringExtra("path"));
        assertArrayEquals(content, Files.readAllBytes(new File(player.getIntent().getStringExtra("path")).toPath()));
        final ShadowVideoView view = shadowOf((VideoView) player.findViewById(R.id.act_videoplayer_vv));
        // ShadowVideoView records the state the app requests instead of decoding, so START only
        // shows that playback was started.
        host.waitUntil("the video playing", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getCurrentVideoState() == ShadowVideoView.START;
            }
        });
    }
}
