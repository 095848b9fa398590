/*
 * Seeds one downloaded file on disk and two rows in the app's file database. It then checks that
 * My Files lists both rows, that tapping the newer row opens its on-disk file with ACTION_VIEW,
 * and that edit mode's delete removes only the ticked row together with its file.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerix.im.db.TiMyFileDb;

import net.alvolia.meetyou.ui.activities.MyFileActivity;
import net.alvolia.meetyou.utils.Consts;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFileTest extends ProfileScreens {
    @Test
    public void fileReceivedInAChatOpensFromMyFiles() throws Exception {
        start(13800000061L, "子");
        File file = new File(Consts.getUserChatPath("files") + "report.pdf");
        file.getParentFile().mkdirs();
        // Only the file's existence and path are checked, so a four-byte body is enough.
        Files.write(file.toPath(), new byte[] {'%', 'P', 'D', 'F'});
        // as the chat's file screen keeps a downloaded file
        TiMyFileDb.insert(host.app, "报告.pdf", "report.pdf", 100002L, 100002L, System.currentTimeMillis());
        // One minute older than report.pdf; the assertions below expect newest first, so row 0 is
        // report.pdf and old.pdf is what remains.
        TiMyFileDb.insert(host.app, "旧.pdf", "old.pdf", 100002L, 100002L, System.currentTimeMillis() - 60000);
        host.click(R.id.rl_my_file);
        host.waitFor(MyFileActivity.class, 5000);
        ListView files = (ListView) shown(R.id.lv_myfile);
        assertEquals(2, files.getAdapter().getCount());
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getData().getPath().endsWith("/report.pdf"));

        // 编辑, one file ticked: 删除 deletes just that one
        TextView edit = (TextView) host.find(R.id.toolbar_right_text);
        while (!edit.getText().toString().equals("删除")) host.click(R.id.toolbar_right_text);
        // In edit mode with nothing ticked, the delete button stays disabled until a row is
        // ticked.
        assertFalse(edit.isEnabled());
        // Uses the laid-out row from getChildAt, unlike the open step, which built a fresh view
        // from the adapter.
        files.performItemClick(files.getChildAt(0), 0, 0);
        host.pump();
        assertTrue(edit.isEnabled());
        host.click(R.id.toolbar_right_text);
        // Delete must remove the file on disk as well as its database row.
        assertFalse(file.exists());
        assertEquals(1, files.getAdapter().getCount());
        assertEquals("old.pdf", TiMyFileDb.getAll(host.app).get(0).fileUrl);
    }
}
