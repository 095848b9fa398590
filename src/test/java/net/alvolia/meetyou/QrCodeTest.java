package net.alvolia.meetyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import com.brilerix.im.model.LoginInfo;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.ui.activities.GuildIntroductionActivity;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.MipcaActivityCapture;
import net.alvolia.meetyou.ui.activities.MyInformationActivity;
import net.alvolia.meetyou.ui.activities.MyInformationSquarecodeActivity;
import net.alvolia.meetyou.ui.activities.ShowTicketActivity;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.TiH5UrlUtil;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {
    private final AppHost host = new AppHost();

    private void openMyTab(long mobile) throws Exception {
        Accounts.user(mobile, "张三");
        Accounts.login(mobile);
        host.grantPermissions();
        host.launch();
        host.waitFor(MainFrameActivity.class, 15000);
        host.click(R.id.main_frame_tab_my);
    }

    @Test
    public void scannedTicketUrlOpensWithTheCredentialAndAnEmptyFrameKeepsScanning() throws Exception {
        openMyTab(13700000001L);
        host.click(R.id.rl_my_event);
        host.waitFor(ShowTicketActivity.class, 5000);
        host.click(R.id.toolbar_right_image);
        final MipcaActivityCapture scanner = host.waitFor(MipcaActivityCapture.class, 5000);

        assertTrue(host.cameraFrame(null));
        final String url = Consts.ACTIVITYCODE + "activityid=7";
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
        assertEquals(url + "&ctoken=" + HuiyouApplication.getUserCredential(), shadowOf(web).getLastLoadedUrl());
        assertNotNull(HuiyouApplication.getUserCredential());
    }

    @Test
    public void myQrCardDecodesToMyVCard() throws Exception {
        openMyTab(13700000002L);
        host.click(R.id.rl_my_msg);
        host.waitFor(MyInformationActivity.class, 5000);
        host.waitUntil("the card shown", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.find(R.id.rl_mycard_code) != null;
            }
        });
        host.click(R.id.rl_mycard_code);
        MyInformationSquarecodeActivity card = host.waitFor(MyInformationSquarecodeActivity.class, 5000);
        ImageView image = (ImageView) card.findViewById(R.id.iv_my_information_squarecode_browse);
        String text = decode(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals(TiH5UrlUtil.getVCardUrlFromUser(LoginInfo.getInstance().userInfo), text);
        assertTrue(text.contains("FN:张三\r\n"));
        assertEquals(LoginInfo.getInstance().userId, TiH5UrlUtil.getUserIdFromVCardurl(text));
    }

    static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
