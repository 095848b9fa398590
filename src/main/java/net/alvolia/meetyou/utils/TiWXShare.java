package net.alvolia.meetyou.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.brilerix.ticommon.tiutil.TiCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * Shares a web page to WeChat through the OpenSDK. The work runs on its own thread, and the result
 * reaches the callback there: 1 when the request was handed to WeChat, -1 when WeChat is not
 * installed or refused the request.
 */
public class TiWXShare {

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final int THUMB_EDGE = 100;

    /**
     * toFriend true sends to a chat, false to the moments timeline.
     */
    public static void weiXinWebShare(final TiCallback<Integer> result, final boolean toFriend, final Context context,
            final String title, final String description, final String imageUrl, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IWXAPI api = WXAPIFactory.createWXAPI(context, APP_ID);
                if (!api.isWXAppInstalled()) {
                    result.process(-1);
                    return;
                }
                api.registerApp(APP_ID);
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                WXMediaMessage message = new WXMediaMessage(webpage);
                message.title = title;
                message.description = description;
                byte[] thumb = loadThumb(imageUrl);
                if (thumb != null) {
                    message.thumbData = thumb;
                }
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "webpage" + System.currentTimeMillis();
                req.message = message;
                req.scene = toFriend ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                result.process(api.sendReq(req) ? 1 : -1);
            }
        }).start();
    }

    /**
     * The page's picture as a small JPEG, or null when there is none or it cannot be loaded.
     */
    private static byte[] loadThumb(String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            return null;
        }
        try {
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(imageUrl, new ImageSize(THUMB_EDGE, THUMB_EDGE));
            if (bitmap == null) {
                return null;
            }
            int edge = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (edge > THUMB_EDGE) {
                float scale = (float) THUMB_EDGE / edge;
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return out.toByteArray();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
