/*
 * Runs the registration and account-binding HTTP calls, each on a new thread. Every call uses an
 * OkHttp client sharing TiCookieJar.Instance, so cookies carry over between calls. The two
 * register methods parse a hex-encoded TiMessage reply; its Credential header holds a nested
 * TiMessage and its body holds the user profile, and both are combined into a LoginInfo for the
 * RegisterCallback. The bind and SMS methods only map the HTTP status to an integer code for a
 * TiCallback. All callbacks run on the worker thread, not on the caller's thread.
 */
package net.alvolia.meetyou.network;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.util.TiCookieJar;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.utils.Consts;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ProcessRegister {
    /**
     * Read once when the class loads and shared by every call; it forms the first bytes of the
     * buffer hashed in GetSMSForBind.
     */
    private static final byte[] regKey = Consts.getREGKEY();

    /**
     * Sends the phone number and SMS code. On success it builds a LoginInfo from the reply; status
     * 500 gives a fixed message string, and any other failure gives (null, null).
     */
    public static void ProcessRegister(final long mobileNo, final String smsCode, final RegisterCallback callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient httpClient = new OkHttpClient.Builder()
                        .cookieJar(TiCookieJar.Instance)
                        .build();

                Request req = new Request.Builder()
                        .url(Consts.REGISTER_URL + "id=" + mobileNo + "&key=" + smsCode)
                        .build();
                // Set just before the success callback, so an exception thrown inside that
                // callback or while closing the body does not lead to a second callback with null.
                boolean reported = false;

                try {
                    Response response = httpClient.newCall(req).execute();
                    if (response.isSuccessful()) {
                        byte[] bytes = TiHelperHex.getBytes(response.body().string());

                        // Parsing problems and absent headers throw runtime exceptions here and
                        // below. That is why the catch takes Exception and not just IOException.
                        TiMessage reg = TiMessageParser.parse(bytes);

                        // The Credential header's value is itself a serialized TiMessage carrying
                        // From (the user id) and headers 3, 4 and 7.
                        TiMessage msg = TiMessageParser.parse(reg.getHeader(TiHeaderType.Credential).getValue());

                        TiUserInfo userInfo = TiObjectConverter.getObject(TiUserInfo.class, reg.getBody().getValue());

                        LoginInfo user = new LoginInfo();
                        user.userId = msg.getHeader(TiHeaderType.From).getLong();
                        user.mobileNo = mobileNo;
                        user.token = msg.getHeader((byte) 3).getValue();
                        user.password = msg.getHeader((byte) 4).getValue();

                        // Header 7 is optional. A missing or empty value leaves unionid at
                        // LoginInfo's default.
                        if (msg.getHeader((byte) 7) != null && !msg.getHeader((byte) 7).getString().equals("")) {
                            user.unionid = msg.getHeader((byte) 7).getString();
                        }
                        user.userInfo = userInfo;

                        reported = true;
                        callback.callback(user, null);

                    } else {
                        // Status 500 is the only error reported with a message; ProcessWXRegister
                        // makes no such distinction.
                        if (response.code() == 500) {
                            callback.callback(null, "验证码已失效");
                        } else {
                            callback.callback(null, null);
                        }
                    }
                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!reported) callback.callback(null, null);
                }
            }
        });
        t.start();

    }

    /**
     * Sends the stored user credential together with openid, unionid and token. The callback gets
     * 200 on success, 404 for that status, and -1 for any other status or an IOException.
     */
    static public void BindWeChat(final String openid, final String unionid, final String token, final TiCallback<Integer> callback ){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient httpClient = new OkHttpClient.Builder()
                        .cookieJar(TiCookieJar.Instance)
                        .build();

                Request req = new Request.Builder()
                        .url(Consts.BINDWECHAT_URL + "c=" +
                                HuiyouApplication.getUserCredential() + "&openid=" +
                                openid+"&unionid="+unionid+"&token="+token)
                        .build();

                try {
                    Response response = httpClient.newCall(req).execute();
                    if (response.isSuccessful()) {
                        callback.process(200);

                    } else {
                        if (response.code() == 404) {
                            callback.process(404);
                        } else {
                            callback.process(-1);
                        }
                    }
                    response.body().close();
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.process(-1);
                }
            }
        });
        t.start();
    }

    /**
     * Parses the reply the same way as ProcessRegister, but takes the mobile number from header 2
     * of the credential instead of a parameter. Every non-2xx status gives (null, null).
     */
    public static void ProcessWXRegister(final String userid, final String unionid, final String token, final RegisterCallback callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient httpClient = new OkHttpClient.Builder()
                        .cookieJar(TiCookieJar.Instance)
                        .build();


                Request req = new Request.Builder()
                        .url(Consts.REGISTER_WECHAT + "openid=" + userid + "&unionid=" + unionid + "&token=" + token)
                        .build();
                boolean reported = false;

                try {
                    Response response = httpClient.newCall(req).execute();
                    if (response.isSuccessful()) {
                        byte[] bytes = TiHelperHex.getBytes(response.body().string());

                        TiMessage reg = TiMessageParser.parse(bytes);

                        TiMessage msg = TiMessageParser.parse(reg.getHeader(TiHeaderType.Credential).getValue());

                        TiUserInfo userInfo = TiObjectConverter.getObject(TiUserInfo.class, reg.getBody().getValue());

                        LoginInfo user = new LoginInfo();
                        user.userId = msg.getHeader(TiHeaderType.From).getLong();

                        // A missing header 2 or a value of zero leaves mobileNo at LoginInfo's
                        // default.
                        if (msg.getHeader((byte) 2) != null && msg.getHeader((byte) 2).getLong() != 0) {
                            user.mobileNo = msg.getHeader((byte) 2).getLong();
                        }
                        user.token = msg.getHeader((byte) 3).getValue();
                        user.password = msg.getHeader((byte) 4).getValue();
                        if (msg.getHeader((byte) 7) != null && !msg.getHeader((byte) 7).getString().equals("")) {
                            user.unionid = msg.getHeader((byte) 7).getString();
                        }
                        user.userInfo = userInfo;
                        reported = true;
                        callback.callback(user, null);

                    } else {
                        callback.callback(null, null);
                    }
                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!reported) callback.callback(null, null);
                }
            }
        });
        t.start();
    }

    /**
     * Requests a bind SMS for the number, sending the hashed key and the current user credential.
     * Results map to 200, 404 or -1 as in BindWeChat.
     */
    public static void GetSMSForBind(final long mobileNo, final TiCallback<Integer> callback) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient httpClient = new OkHttpClient.Builder()
                        .cookieJar(TiCookieJar.Instance)
                        .build();

                // request key: md5 of the registration key followed by the mobile number
                ByteBuffer bf = ByteBuffer.allocate(24);
                // The 24-byte buffer holds the key followed by the 8-byte big-endian number. put
                // overflows if the key exceeds 16 bytes. A shorter key leaves zero bytes at the
                // end, and these are hashed as well because array() returns the whole backing
                // array.
                bf.put(regKey);
                bf.putLong(mobileNo);

                // The 16-byte MD5 digest is sent hex-encoded as the key parameter.
                byte[] key = TiHelperDigest.md5(bf.array());

                Request req = new Request.Builder()
                        .url(Consts.BIND_SMS_GET_URL + "id=" + mobileNo + "&key=" + TiHelperHex.getHexString(key)
                                + "&c=" + HuiyouApplication.getUserCredential())
                        .build();

                try {
                    Response response = httpClient.newCall(req).execute();
                    if (response.isSuccessful()) {
                        callback.process(200);

                    } else {
                        if (response.code() == 404) {
                            callback.process(404);
                        } else {
                            callback.process(-1);
                        }
                    }
                    response.body().close();
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.process(-1);
                }
            }
        });
        t.start();
    }

    /**
     * Submits the SMS key. The callback gets 200 on success, 503 passed through as is, and -1 for
     * any other status or an IOException.
     */
    public static void CheckSMSForBind(final String smsKey, final TiCallback<Integer> callback) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient httpClient = new OkHttpClient.Builder()
                        .cookieJar(TiCookieJar.Instance)
                        .build();

                Request req = new Request.Builder()
                        .url(Consts.BIND_SMS_CHECK_URL + "key=" + smsKey)
                        .build();

                try {
                    Response response = httpClient.newCall(req).execute();
                    if (response.isSuccessful()) {
                        callback.process(200);

                    } else {
                        if (response.code() == 503) {
                            callback.process(503);
                        } else {
                            callback.process(-1);
                        }
                    }
                    response.body().close();
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.process(-1);
                }
            }
        });
        t.start();
    }


    /**
     * On success info is set and msg is null. On failure info is null and msg is either the fixed
     * status-500 message or null.
     */
    public interface RegisterCallback {
        void callback(LoginInfo info, String msg);
    }

}
