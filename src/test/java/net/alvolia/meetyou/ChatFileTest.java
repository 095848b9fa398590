/*
 * Serves a 300000-byte random file from the stub server's files folder, has the peer send a
 * message describing it, and checks the download started from the chat's file bubble. Before the
 * download, a partial copy holding the first 100000 bytes is placed where the app keeps chat
 * files. The progress bar must therefore start at 33, and the finished file must equal the server
 * content byte for byte. The file must then be the single entry in the My files list. It opens
 * through a view intent of type application/pdf whose content equals the source, and the toolbar's
 * first tap switches the list into editing.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.tiutil.TiHelperDigest;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import net.alvolia.meetyou.models.TiFileDescription;
import net.alvolia.meetyou.ui.activities.FileDetailActivity;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.MyFileActivity;
import net.alvolia.meetyou.ui.controls.WithTextProgressBar;
import net.alvolia.meetyou.utils.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;
import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatFileTest {
    private final AppHost host = new AppHost();

    @Test
    public void aReceivedFileIsDownloadedWithProgressOpenedAndListedInMyFiles() throws Exception {
        UserStore.User a = Accounts.user(13800000031L, "褚三");
        UserStore.User b = Accounts.user(13800000032L, "卫四");
        ServerTest.Peer peer = new ServerTest.Peer(a);
        // The fixed seed 7 makes the random content the same on every run.
        final byte[] content = new byte[300000];
        new java.util.Random(7).nextBytes(content);
        Files.createDirectories(new File(StubServer.root(), "files").toPath());
        Files.write(new File(StubServer.root(), "files/plan.pdf").toPath(), content);
        final ChatActivity chat = ChatPictureTest.openChat(host, b, a, "褚三");

        // The incoming message is built by hand: header 2 addresses the receiving user, header 7
        // is a random key, header 11 is set to 3, and header 10 carries the file description,
        // whose URL names the file written above and whose length is the full content size.
        TiRequest r = new TiRequest((byte) 2);
        r.addHeader((byte) 2, b.userId);
        r.addHeader((byte) 7, TiHelperDigest.getRandomKey());
        r.addHeader((byte) 11, 3);
        TiFileDescription desc = new TiFileDescription();
        desc.fileUrl = "/plan.pdf";
        desc.fileName = "计划书.pdf";
        desc.fileLength = content.length;
        r.addHeader(desc, (byte) 10);
        r.setBody("[文件]");
        assertEquals(-16, peer.call(r).get(0).getResponseCode());
        // a third came before the connection broke: the download resumes from there
        File got = new File(Consts.getUserChatPath("files") + "/plan.pdf");
        // 100000 of 300000 bytes is one third, which is why the progress bar is expected to read
        // 33 right after the download button is tapped.
        Files.write(got.toPath(), Arrays.copyOf(content, 100000));
        ChatPictureTest.lastRow(host, chat, R.id.peer_file).performClick();
        host.pump();
        final FileDetailActivity detail = host.waitFor(FileDetailActivity.class, 10000);
        assertTrue(MainFrameTest.shows(detail.getWindow().getDecorView(), "计划书.pdf"));
        final Button action = (Button) host.find(R.id.file_detail_button);
        // Before the download the detail button must read 开始下载; once the file is complete the wait
        // below expects it to read 打开.
        assertEquals("开始下载", action.getText().toString());
        action.performClick();
        final WithTextProgressBar progress = (WithTextProgressBar) detail.findViewById(R.id.pb_file_detail);
        assertEquals(33, progress.getProgress());
        // The highest progress seen across polls is kept, so the later check that it reached 100
        // does not depend on what the bar shows after the button changes.
        final int[] most = new int[1];
        host.waitUntil("the open button", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                most[0] = Math.max(most[0], progress.getProgress());
                return "打开".equals(action.getText().toString());
            }
        });
        assertEquals(100, most[0]);
        assertArrayEquals(content, Files.readAllBytes(got.toPath()));
        System.out.println("screen: " + host.saveScreen(detail));
        detail.onBackPressed();
        chat.onBackPressed();

        host.waitFor(MainFrameActivity.class, 10000);
        host.click(R.id.main_frame_tab_my);
        host.click(R.id.rl_my_file);
        MyFileActivity files = host.waitFor(MyFileActivity.class, 10000);
        ListView list = (ListView) host.find(R.id.lv_myfile);
        // Exactly one file must be listed after this single download.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(MainFrameTest.shows(list.getChildAt(0), "计划书.pdf"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent view = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The view intent's data URI is read back through the content resolver and must equal the
        // source bytes.
        assertArrayEquals(content, readAll(files.getContentResolver().openInputStream(view.getData())));
        // No checkbox exists before editing starts; after the first toolbar tap the toolbar's
        // right label must read 删除.
        assertNull(host.find(R.id.cb_myfile));
        host.click(R.id.toolbar_right_text);
        assertEquals("the first tap edits", "删除", ((TextView) host.find(R.id.toolbar_right_text)).getText().toString());
        System.out.println("screen: " + host.saveScreen(files));
    }

    /**
     * Reads the whole stream and closes it in a finally block, so the stream is closed even when
     * reading throws.
     */
    private static byte[] readAll(java.io.InputStream in) throws Exception {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}
