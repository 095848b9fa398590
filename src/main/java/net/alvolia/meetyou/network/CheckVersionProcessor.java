/*
 * Asks the version-check endpoint about the current app version and passes the parsed reply to the
 * callback. It blocks the calling thread for the whole round trip. The callback gets a parsed
 * TiMessage on success. It gets null for a non-2xx status, for a hex body that yields no bytes, or
 * for an IOException.
 */
package net.alvolia.meetyou.network;

import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperHex;

import java.io.IOException;

import net.alvolia.meetyou.utils.Consts;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CheckVersionProcessor {
    public static void checkVersion(final TiCallback<TiMessage> callback) {

        OkHttpClient httpClient = new OkHttpClient();

        Request req = new Request.Builder()
                .url(Consts.REGISTER_CHECK_VERSION_URL + "a=" + Consts.getVersion())
                .build();

        try {
            Response response = httpClient.newCall(req).execute();
            if (response.isSuccessful()) {
                // The body arrives as a hex string. A null result from getBytes is reported as
                // null to the callback rather than being handed to the parser.
                byte[] bytes = TiHelperHex.getBytes(response.body().string());
                if (bytes == null) {
                    callback.process(null);
                } else {
                    TiMessage msg = TiMessageParser.parse(bytes);
                    callback.process(msg);
                }

            } else {
                callback.process(null);
            }
            response.body().close();

        } catch (IOException e) {
            e.printStackTrace();
            callback.process(null);
        }

    }
}
