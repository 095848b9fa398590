/*
 * Exercises the app's QR code paths, with the camera faked through host.cameraFrame. It covers
 * scanning from the ticket screen and from a web page, the vCard codes for oneself and a friend,
 * and the ZhiHuiGu join code. Codes the app draws are decoded back with ZXing's QRCodeReader and
 * compared with the values the app builds. Each test creates its accounts on the stub server and
 * then signs in through openMyTab.
 */
package net.alvolia.meetyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerix.im.model.LoginInfo;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.RoomInfo;
import net.alvolia.meetyou.ui.activities.ContactDetailActivity;
import net.alvolia.meetyou.ui.activities.GuildIntroductionActivity;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.MipcaActivityCapture;
import net.alvolia.meetyou.ui.activities.MyInformationActivity;
import net.alvolia.meetyou.ui.activities.MyInformationSquarecodeActivity;
import net.alvolia.meetyou.ui.activities.MyZhiHuiGuActivity;
import net.alvolia.meetyou.ui.activities.ShowTicketActivity;
import net.alvolia.meetyou.ui.dialogs.MyEventDialog;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiH5UrlUtil;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import stubserver.UserStore;

@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {
    private final AppHost host = new AppHost();

    /**
     * Unlike ProfileScreens.start, this does not wait for logon before opening the My tab.
     */
    private void openMyTab(long mobile) throws Exception {
        Accounts.login(mobile);
        host.grantPermissions();
        host.launch();
        host.waitFor(MainFrameActivity.class, 15000);
        host.click(R.id.main_frame_tab_my);
    }

    @Test
    public void scannedTicketUrlOpensWithTheCredentialAnOutsideLinkWithoutItAndAnEmptyFrameKeepsScanning() throws Exception {
        Accounts.user(13700000001L, "张三");
        openMyTab(13700000001L);
        host.click(R.id.rl_my_event);
        host.waitFor(ShowTicketActivity.class, 5000);
        host.click(R.id.toolbar_right_image);
        final MipcaActivityCapture scanner = host.waitFor(MipcaActivityCapture.class, 5000);

        // Feeds an empty frame first; the poll below asserts the scanner is still on top, so an
        // empty frame must not close it.
        assertTrue(host.cameraFrame(null));
        final String url = Consts.ACTIVITYCODE + "activityid=7";
        // Keeps offering the URL frame until cameraFrame returns true. Each poll asserts the
        // scanner is still the top activity, so the wait fails if some other screen took over.
        host.waitUntil("the scanner asks for the next frame", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                assertSame(scanner, host.top());
                return host.cameraFrame(url);
            }
        });
        GuildIntroductionActivity page = host.waitFor(GuildIntroductionActivity.class, 10000);
        assertTrue(scanner.isFinishing());
        WebView web = (WebView) page.findViewById(R.id._webview);
        // A URL with the ACTIVITYCODE prefix is loaded with "&ctoken=" and the user credential
        // appended.
        assertEquals(url + "&ctoken=" + HuiyouApplication.getUserCredential(), shadowOf(web).getLastLoadedUrl());
        assertNotNull(HuiyouApplication.getUserCredential());

        ((GuildIntroductionActivity.NativeJavaScriptInterface) shadowOf(web).getJavascriptInterface("jsObj")).scanQRCode();
        final MipcaActivityCapture again = host.waitFor(MipcaActivityCapture.class, 5000);
        assertTrue(host.cameraFrame(null));

        // Unlike the ticket URL, a URL outside the app is expected to load unchanged, without the
        // credential.
        final String outside = "http://example.com/page?id=1";
        host.waitUntil("the scanner asks for the next frame", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                assertSame(again, host.top());
                return host.cameraFrame(outside);
            }
        });
        page = host.waitFor(GuildIntroductionActivity.class, 10000);
        assertEquals(outside, shadowOf((WebView) page.findViewById(R.id._webview)).getLastLoadedUrl());
    }

    @Test
    public void myQrCardAndAFriendsQrCardDecodeToTheirVCards() throws Exception {
        UserStore.User friend = Accounts.user(13700000003L, "李四");
        UserStore.User me = Accounts.user(13700000002L, "张三");
        // The contact is set in both directions, so the friend shows up in the contacts list.
        StubServer.users().setContact(me, friend, UserStore.FRIEND);
        StubServer.users().setContact(friend, me, UserStore.FRIEND);
        openMyTab(13700000002L);
        host.click(R.id.rl_my_msg);
        host.waitFor(MyInformationActivity.class, 5000);
        waitShown(R.id.rl_mycard_code);
        host.click(R.id.rl_mycard_code);
        String text = shownCode(host.waitFor(MyInformationSquarecodeActivity.class, 5000), R.id.iv_my_information_squarecode_browse);
        // The decoded code must equal the app's own vCard URL, carry this user's FN line ending in
        // CRLF, and yield this user's id back.
        assertEquals(TiH5UrlUtil.getVCardUrlFromUser(LoginInfo.getInstance().userInfo), text);
        assertTrue(text.contains("FN:张三\r\n"));
        assertEquals(me.userId, TiH5UrlUtil.getUserIdFromVCardurl(text));

        // A back key press and a finish pop screens back toward the main frame before the test
        // switches to the contacts tab.
        host.top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.pump();
        host.top().finish();
        host.pump();
        host.click(R.id.main_frame_tab_contacts);
        waitShown(R.id.sortlist);
        final ListView list = (ListView) host.find(R.id.sortlist);
        // Contacts load asynchronously. Each poll builds the row views, clicks the row containing
        // "李四" and returns performItemClick's result, which is true once a listener handled the
        // click.
        host.waitUntil("the friend in the contacts", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < list.getCount(); i++) {
                    View item = list.getAdapter().getView(i, null, list);
                    if (hasText(item, "李四")) return list.performItemClick(item, i, 0);
                }
                return false;
            }
        });
        host.pump();
        host.waitFor(ContactDetailActivity.class, 5000);
        waitShown(R.id.rl_friend_code);
        host.click(R.id.rl_friend_code);
        text = shownCode(host.waitFor(MyInformationSquarecodeActivity.class, 5000), R.id.iv_my_information_squarecode_browse);
        assertTrue(text.contains("FN:李四\r\n"));
        assertEquals(friend.userId, TiH5UrlUtil.getUserIdFromVCardurl(text));
    }

    @Test
    public void myZhiHuiGuCodeDecodesToTheJoinLink() throws Exception {
        RoomInfo room = new RoomInfo();
        // Room id 5 gives the expected link its "roominfoid=5" part.
        room.roomId = 5;
        Accounts.user(13700000004L, "王五").info.roomInfo = room;
        openMyTab(13700000004L);
        host.click(R.id.rl_my_gu);
        host.waitFor(MyZhiHuiGuActivity.class, 5000);
        host.click(R.id.act_mygu_code_tv);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MyEventDialog);
        String text = decode(((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.dialog_gu_code_iv)).getDrawable()).getBitmap());
        // The join link must be ADDZHUIHUITANG, then the room id, then the user credential.
        assertEquals(Consts.ADDZHUIHUITANG + "roominfoid=5&ctoken=" + HuiyouApplication.getUserCredential(), text);
    }

    /**
     * Does the same whole-text, depth-first match as MyGuildsTest.hasText, with the ViewGroup
     * check folded into the loop condition.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private void waitShown(final int id) {
        host.waitUntil("view " + id, 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.find(id) != null;
            }
        });
    }

    private static String shownCode(Activity activity, int id) throws Exception {
        return decode(((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap());
    }

    /**
     * Copies the bitmap's ARGB pixels row by row into an int array for RGBLuminanceSource. The
     * decode throws if no code is found, so a failed read fails the test instead of returning
     * null.
     */
    static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // The app draws its codes clean, unturned; without this hint a few contents in a hundred
        // fail to decode at 200 px.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
