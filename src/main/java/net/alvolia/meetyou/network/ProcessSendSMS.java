/*
 * Requests a registration SMS for a phone number on a new thread, sending an MD5 of the
 * registration key and the number as proof. The callback reports only whether the HTTP status was
 * successful.
 */
package net.alvolia.meetyou.network;

import com.brilerix.im.util.TiCookieJar;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.alvolia.meetyou.utils.Consts;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ProcessSendSMS {
    private static final byte[] regKey = Consts.getREGKEY();

    public static void SendSMS(final long mobileNo, final SendSMSCallback callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient httpClient = new OkHttpClient.Builder()
                        .cookieJar(TiCookieJar.Instance)
                        .build();

                // request key: md5 of the registration key followed by the mobile number
                ByteBuffer bf = ByteBuffer.allocate(24);
                // With a key shorter than 16 bytes the unused tail of the buffer stays zero and is
                // part of the hashed bytes, since the whole array is digested.
                bf.put(regKey);
                bf.putLong(mobileNo);

                byte[] key = TiHelperDigest.md5(bf.array());

                Request req = new Request.Builder()
                        .url(Consts.REGISTER_SMS_URL + "id=" + mobileNo + "&key=" + TiHelperHex.getHexString(key))
                        .build();

                try {
                    Response response = httpClient.newCall(req).execute();
                    // Every non-2xx status becomes false, with no distinction by code; an
                    // IOException also gives false.
                    callback.callback(response.isSuccessful());

                    response.body().close();

                } catch (IOException e) {
                    e.printStackTrace();
                    callback.callback(false);
                }
            }
        });
        t.start();
    }

    /**
     * Invoked on the worker thread started by SendSMS, not on the thread that called it.
     */
    public interface SendSMSCallback {
        void callback(boolean result);
    }
}
