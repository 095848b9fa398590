/*
 * Tests voice messages under Robolectric by pressing the voice button with synthetic touch events
 * through hold. A 300 ms hold must be refused with a too-short toast, and a 1600 ms one must be
 * sent. The sent request's file description is checked against the local recording, the copy
 * served at the voice URL and the AMR frame layout. Echoing the message back from the peer makes
 * it arrive as a received voice row, whose click must download the file into b's folder and play
 * it from start to stop. waitSent is static so ChatVideoTest reuses it.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.im.ui.adapter.ChatMessageAdapter;
import com.brilerix.ticommon.timessage.TiRequest;
import com.symera.tiemu.utils.AmrDecoder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import net.alvolia.meetyou.models.TiFileDescription;
import net.alvolia.meetyou.utils.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatVoiceTest {
    private final AppHost host = new AppHost();

    /**
     * Holds the voice button for the time, the recorder starting 300 ms after the touch.
     */
    private void hold(View button, long millis) throws Exception {
        long now = SystemClock.uptimeMillis();
        // Down and up share downTime now, and the up's event time is now + 300 + millis, so the
        // gesture length the button sees covers the delay plus the hold.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // idleFor advances the paused main looper 300 ms so work posted for that delay runs;
        // Thread.sleep then lets millis of real time pass while recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Thread.sleep(millis);
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 300 + millis, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /**
     * Waits until the chat's last message is marked sent.
     */
    static void waitSent(AppHost host, final ChatActivity chat) {
        host.waitUntil("the message sent", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ChatMessageAdapter list = (ChatMessageAdapter) ((RecyclerView) chat.findViewById(R.id.chat_list)).getAdapter();
                // An empty list counts as not sent yet; otherwise only the last item is checked,
                // so an earlier unsent message does not hold the wait.
                return list.getItemCount() > 0 && list.getItem(list.getItemCount() - 1).sendMark == 2;
            }
        });
    }

    @Test
    public void aRecordedVoiceIsSentAsAmrAndAReceivedOneIsDownloadedAndPlayedToTheEnd() throws Exception {
        UserStore.User a = Accounts.user(13800000041L, "蒋五");
        final UserStore.User b = Accounts.user(13800000042L, "沈六");
        ServerTest.Peer peer = new ServerTest.Peer(b);
        final ChatActivity chat = ChatPictureTest.openChat(host, a, b, "沈六");
        host.click(R.id.inputbar_voice_message_button);
        View button = host.find(R.id.inputbar_voice_bar_button);

        // A 300 ms hold is expected to fall under the app's minimum, while the 1600 ms hold below
        // is expected to pass it.
        hold(button, 300);
        host.waitUntil("the short recording refused", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "录音时间太短".equals(ShadowToast.getTextOfLatestToast());
            }
        });

        hold(button, 1600);
        waitSent(host, chat);
        TiRequest msg = peer.request(2);
        assertEquals(1, msg.getHeader((byte) 11).getInt());
        assertEquals("[语音]", msg.getBody().getString());
        TiFileDescription desc = TiFileDescription.getObj(msg.getHeader((byte) 10).getValue());
        // The local recording is found by the voice path plus fileName, and the server copy by
        // PREFIX_VOICE_URL plus fileUrl. fileLength and both copies must agree byte for byte.
        byte[] recorded = Files.readAllBytes(new File(Consts.getUserLocalVoicePath() + desc.fileName).toPath());
        assertEquals(recorded.length, desc.fileLength);
        try (InputStream in = new URL(Consts.PREFIX_VOICE_URL + desc.fileUrl).openStream()) {
            assertArrayEquals(recorded, in.readAllBytes());
        }
        // AMR-NB 12.2 kbit/s frames of 20 ms, each led by its mode byte
        assertEquals(0, recorded.length % 32);
        assertTrue(recorded.length / 32 >= 50);
        for (int i = 0; i < recorded.length; i += 32) assertEquals(0x3c, recorded[i]);

        // After echo the last row has to be a peer_voice row, so clicking it plays the received
        // message rather than the sent one.
        ChatPictureTest.echo(peer, a, msg);
        ChatPictureTest.lastRow(host, chat, R.id.peer_voice).performClick();
        // The received copy goes to the voice path plus b's userId plus fileUrl, apart from the
        // sender's own recording at the voice path plus fileName.
        final String path = Consts.getUserLocalVoicePath() + b.userId + desc.fileUrl;
        // The one-element array lets the anonymous Callable remember across polls that playback
        // was seen once. The wait ends only after playing has been seen and then stopped, that is,
        // after playing to the end.
        final boolean[] started = new boolean[1];
        host.waitUntil("the voice downloaded and played to the end", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] |= AmrDecoder.checkPlaying(path);
                return started[0] && !AmrDecoder.checkPlaying(path);
            }
        });
        assertArrayEquals(recorded, Files.readAllBytes(new File(path).toPath()));
    }
}
