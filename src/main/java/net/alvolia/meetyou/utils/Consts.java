/*
 * Gathers app-wide settings and helpers: server endpoints built from one host, shared image-loader
 * display options, the trace-level switch, and the folder layout under the app's private files
 * directory. The path getters build on one another (data, then user, then chat or social, then a
 * subfolder), and each call creates its folder if missing. The trace level lives in
 * SharedPreferences; initLogSwitch loads and applies it, and changeLogSwitch stores and broadcasts
 * a new one.
 */
package net.alvolia.meetyou.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.WindowManager;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.titrace.TiTraceLevel;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.tirpc.TiRPC;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Consts {
    /**
     * The servers' host: the system property meetyou.server.host, this machine by default.
     */
    public static final String SERVER_HOST = System.getProperty("meetyou.server.host", "127.0.0.1");
    /**
     * Each host:port string and HTTP_URL is fixed when the class loads, so setting the system
     * property later changes none of them.
     */
    public static final int HTTP_PORT = 18080;
    public static final int IM_PORT = 18081;
    public static final int SOCIAL_PORT = 18082;
    public static final int UPLOAD_PORT = 18083;

    public static final String IM_HOST_AND_PORT = SERVER_HOST + ":" + IM_PORT;
    public static final String SOCIAL_HOST_AND_PORT = SERVER_HOST + ":" + SOCIAL_PORT;
    public static final String UPLOAD_HOST_AND_PORT = SERVER_HOST + ":" + UPLOAD_PORT;

    /**
     * HTTP_URL ends in a slash and every endpoint appends a relative path; entries ending in "?"
     * take query parameters appended by the caller.
     */
    public static final String HTTP_URL = "http://" + SERVER_HOST + ":" + HTTP_PORT + "/";

    public static final String REGISTER_SMS_URL = HTTP_URL + "register/sms?";
    public static final String REGISTER_URL = HTTP_URL + "register/check?";
    public static final String REGISTER_WECHAT = HTTP_URL + "register/wechat?";
    public static final String BINDWECHAT_URL = HTTP_URL + "bind/wechat?";
    public static final String BIND_SMS_GET_URL = HTTP_URL + "bind/sms?";
    public static final String BIND_SMS_CHECK_URL = HTTP_URL + "bind/check?";
    public static final String REGISTER_CHECK_VERSION_URL = HTTP_URL + "version?";
    public static final String CHECK_NET_URL = HTTP_URL + "ping";
    public static final String LAUNCHER_IMAGES = HTTP_URL + "launcher/images";

    public static final String SET_SECURITY_QUESTION = HTTP_URL + "wallet/setquestion";
    public static final String GET_SECURITY_QUESTION = HTTP_URL + "wallet/getquestion";
    public static final String GET_PASS_WORD_ERROR_COUNTS = HTTP_URL + "wallet/errorcounts";
    public static final String CHECK_SECURITY_QUESTION = HTTP_URL + "wallet/checkquestion";
    public static final String CHECK_HAS_PASSWORD = HTTP_URL + "wallet/haspassword";
    public static final String SET_PASSWORD = HTTP_URL + "wallet/setpassword";
    public static final String GET_PASSWORD_CREDENTIAL_BY_OLDPASSWORD = HTTP_URL + "wallet/oldpassword";
    public static final String PAY_BY_PASSWORD = HTTP_URL + "wallet/pay";
    public static final String PICK_UP_BY_PASSWORD = HTTP_URL + "wallet/pickup";

    public static final String GUILD_INTRODUCTION_URL = HTTP_URL + "h5/guild?";
    public static final String PAYMENT_MONEY_URL = HTTP_URL + "h5/payment?";
    public static final String GUILD_SET = HTTP_URL + "h5/guildset?";
    public static final String SEND_NOTICE = HTTP_URL + "h5/sendnotice?";
    public static final String CHECK_DEAL = HTTP_URL + "h5/checkdeal?";
    public static final String ZHIHUIGU = HTTP_URL + "h5/zhihuigu?";
    public static final String ZHIHUITANGLIST = HTTP_URL + "h5/zhihuitanglist?";
    public static final String MYZHIHUITANG = HTTP_URL + "h5/myzhihuitang?";
    public static final String HUIYOU_LICENSE_URL = HTTP_URL + "h5/license.html";
    public static final String HUIYOU_WALLET_LICENSE_URL = HTTP_URL + "h5/walletlicense.html";

    public static final String SOCIAL_SHARE_URL = HTTP_URL + "h5/social";
    public static final String SOCIAL_EVENT_URL = HTTP_URL + "h5/event";
    public static final String SOCIAL_SHARE_USER_URL = HTTP_URL + "h5/user";
    public static final String SHARED_GUILD_INTRODUCTION = HTTP_URL + "h5/sharedguild?";
    public static final String ACTIVITYCODE = HTTP_URL + "h5/activity?";
    public static final String ADDZHUIHUITANG = HTTP_URL + "h5/addzhihuitang?";
    public static final String CREATE_QR_CODE_URL = HTTP_URL + "h5/qrcode?";

    /**
     * These prefixes take a file or id appended directly after the trailing slash.
     */
    public static final String PREFIX_AVATAR_THUMB_URL = HTTP_URL + "avatar/thumb/";
    public static final String PREFIX_AVATAR_IMAGE_URL = HTTP_URL + "avatar/image/";
    public static final String PREFIX_IMAGES_THUMB_URL = HTTP_URL + "images/thumb/";
    public static final String PREFIX_IMAGES_IMAGE_URL = HTTP_URL + "images/image/";
    public static final String PREFIX_VOICE_URL = HTTP_URL + "voice/";
    public static final String PREFIX_FILES_URL = HTTP_URL + "files";
    public static final String ZHIHUITANGPIC = HTTP_URL + "images/image/";

    /**
     * Built once at class load from options(); they differ in placeholder image, and the round
     * variants also draw with a corner radius of 1000 pixels.
     */
    public static final DisplayImageOptions USEROPTION = options(R.drawable.img_defaulthead_nor).build();
    public static final DisplayImageOptions GUILDOPTION = options(R.drawable.shequnjia_danwei_small).build();
    public static final DisplayImageOptions GROUPOPTION = options(R.drawable.img_groupchat_nor).build();
    public static final DisplayImageOptions THUMB_IMGOPTION = options(R.drawable.huiyou_pic_notloadfail_nor).build();
    public static final DisplayImageOptions IMGOPTION = options(R.drawable.huiyou_pic_notloadfail_nor).build();
    public static final DisplayImageOptions SINEUPOPTION = options(R.drawable.huiyou_pic_notloadfail_nor).build();
    public static final DisplayImageOptions ROUNDIMGOPTION = options(R.drawable.img_defaulthead_nor).displayer(new RoundedBitmapDisplayer(1000)).build();
    public static final DisplayImageOptions BONUSROUNDIMGOPTION = options(R.drawable.img_defaulthead_nor).displayer(new RoundedBitmapDisplayer(1000)).build();

    /**
     * 0 traces to file in the service; it follows TiTraceLevel's order (0 Debug to 4 Critical).
     */
    public static int LOG_TICOMMON_TRACE = 3;

    private static final byte[] REGKEY = "MeetYou-LocalKey".getBytes();

    /**
     * The given image appears while loading, for an empty URI and on failure; RGB_565 uses 2 bytes
     * per pixel and drops alpha.
     */
    private static DisplayImageOptions.Builder options(int defaultImage) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultImage)
                .showImageForEmptyUri(defaultImage)
                .showImageOnFail(defaultImage)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565);
    }

    /**
     * Returns a copy, so a caller changing the array leaves the shared key untouched.
     */
    public static byte[] getREGKEY() {
        return REGKEY.clone();
    }

    /**
     * Returns the versionName, or "" if the package lookup fails.
     */
    public static String getVersion() {
        try {
            HuiyouApplication app = HuiyouApplication.getInstance();
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Disk cache of 50·1024·1024 = 52 428 800 bytes. BaseImageDownloader hands URIs with no
     * recognized scheme to getStreamFromOtherSource, so a plain path such as one under getDataPath
     * opens as a file.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .diskCacheSize(50 * 1024 * 1024)
                .imageDownloader(new BaseImageDownloader(context) {
                    @Override
                    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
                        // local files are also given as bare paths
                        return new FileInputStream(imageUri);
                    }
                })
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Prefs file "log_switch", key "level", shared by the read and write paths below.
     */
    private static SharedPreferences logPreferences() {
        return HuiyouApplication.getInstance().getSharedPreferences("log_switch", Context.MODE_PRIVATE);
    }

    public static void initLogSwitch() {
        // If nothing is stored, the field's current value (3 at start) is kept as the default.
        LOG_TICOMMON_TRACE = logPreferences().getInt("level", LOG_TICOMMON_TRACE);
        setLogTicommonTrace();
    }

    public static void setLogTicommonTrace() {
        // The level is scaled by 100 before lookup, so 3 asks TiTraceLevel for 300.
        TiTracer.setTiTraceLevel(TiTraceLevel.get(LOG_TICOMMON_TRACE * 100));
    }

    /**
     * commit writes synchronously; the level goes out in header 9 to both local and remote
     * receivers. This method does not update LOG_TICOMMON_TRACE or call setLogTicommonTrace.
     */
    public static void changeLogSwitch(int which) {
        logPreferences().edit().putInt("level", which).commit();
        TiMessage msg = TiRPC.create(1);
        msg.addHeader((byte) 9, which);
        TiBroadcast.sendLocalBroadcast(TiBroadcastType.TICOMMON_LOG_SWITCH, msg);
        TiBroadcast.sendRemoteBroadcast(TiBroadcastType.TICOMMON_LOG_SWITCH, msg);
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Dims the activity window to alpha 0.6 or restores it to 1; a context that is not an Activity
     * is ignored.
     */
    public static void setWindowsAlpha(Context context, boolean dim) {
        if (context instanceof Activity) {
            WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
            lp.alpha = dim ? 0.6f : 1f;
            ((Activity) context).getWindow().setAttributes(lp);
        }
    }

    public static void ClipBoardHelper(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public static String getStandardTimeStamp(long time) {
        return DateFormatter.sessionTime(time);
    }

    public static String getStandardTimeStamp(long time, boolean withTime) {
        return withTime ? DateFormatter.getTimestamp(time) : DateFormatter.sessionTime(time);
    }

    /**
     * A null time gives an empty string instead of a formatted one.
     */
    public static String getChatListTimeStamp(Long time) {
        return time == null ? "" : DateFormatter.sessionTime(time);
    }

    /**
     * The result of mkdirs is ignored and the path comes back unchanged, so an existing folder is
     * fine and a failed creation goes unnoticed.
     */
    private static String dir(String path) {
        new File(path).mkdirs();
        return path;
    }

    public static String getDataPath() {
        return dir(HuiyouApplication.getInstance().getFilesDir().getAbsolutePath() + "/");
    }

    public static String getDefaultPath() {
        return dir(getDataPath() + "default/");
    }

    /**
     * Reads the logged-in user's id at call time, so these paths change when the user changes.
     */
    public static String getUserDataPath() {
        return dir(getDataPath() + LoginInfo.getInstance().userId + "/");
    }

    public static String getUserCardPath() {
        return dir(getUserDataPath() + "card/");
    }

    public static String getUserChatPath() {
        return dir(getUserDataPath() + "chat/");
    }

    public static String getUserChatPath(String sub) {
        // Strips leading and trailing slashes from sub: "/a/b/" becomes "a/b", giving chat/a/b/.
        return dir(getUserChatPath() + sub.replaceAll("^/+|/+$", "") + "/");
    }

    public static String getUserChatDraft() {
        return dir(getUserChatPath() + "draft/");
    }

    public static String getUserLocalImagePath() {
        return dir(getUserChatPath() + "image/");
    }

    public static String getUserLocalVoicePath() {
        return dir(getUserChatPath() + "voice/");
    }

    public static String getUserTempThumbPath() {
        return dir(getUserChatPath() + "thumb/");
    }

    public static String getUserSocialPath() {
        return dir(getUserDataPath() + "social/");
    }

    public static String getUserSocialImagePath() {
        return dir(getUserSocialPath() + "image/");
    }

    public static String getUserSocialImageThumbPath() {
        return dir(getUserSocialPath() + "thumb/");
    }
}
