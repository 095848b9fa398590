/*
 * Sets up process-wide state when the app starts and keeps it current through broadcast listeners.
 * Every process gets the uncaught exception handler plus a logoff listener and a log-switch
 * listener; other work depends on the process name. Processes whose name lacks ":core" restore the
 * saved login, set up the image loader and, when a login exists, run initialized() once. That
 * registers listeners that update shared static state: the hex credential, LOGON_STATUS, the
 * LoginInfo user info and reminder marks. It ends by requesting the logon status, and
 * credentialListener turns the reply into the credential.
 */
package net.alvolia.meetyou.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import com.brilerix.im.db.TiLoginInfoDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.network.TiHttpDownloader;
import com.brilerix.im.service.TiMessengerService;
import com.brilerix.im.service.receiver.TiNetworkChangeReceiver;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessMethod;
import com.brilerix.im.service.tibroadcast.TiBroadcastReceived;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.im.util.DefaultExceptionHandler;
import com.brilerix.im.util.TiCookieJar;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.titrace.TiTraceLevel;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.List;

import net.alvolia.meetyou.models.TiSocialContent;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.network.SocialConnector;
import net.alvolia.meetyou.network.UploadConnector;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.utils.LauncherImagesUtils;
import net.alvolia.meetyou.utils.UserCredentialUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HuiyouApplication extends Application
{
    /**
     * Set at the start of onCreate, so it is null only before the Application has been created.
     */
    private static HuiyouApplication instance;

    /**
     * Reads header type 9 as an int into the shared trace switch and applies it. Only when the
     * event is 1 and the value is 0 does it start the tracer at Debug level, writing under the
     * data path's "log/" folder.
     */
    public static final TiBroadcastListener TICOMMON_LOG_SWITCH_LISTENER = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            Consts.LOG_TICOMMON_TRACE = msg.getHeader((byte) 9).getInt();
            Consts.setLogTicommonTrace();
            if (msg.getEvent() == 1 && Consts.LOG_TICOMMON_TRACE == 0) {
                TiTracer.initialize(TiTraceLevel.Debug, "Service", Consts.getDataPath() + "log/");
            }
        }
    };

    /**
     * Loads lazily from saved storage on the first call, then returns the cached value. If storage
     * yields null, each later call tries again. credentialListener overwrites the cache on every
     * logon reply.
     */
    public static String getUserCredential(){
        if(credential==null){
            credential= UserCredentialUtils.getUserCredential();
        }
        return credential;
    }

    /**
     * Converts the whole message into a TiUserInfo. On success it replaces LoginInfo's user info
     * and forwards the same message as CONTACTS_CHANGED; a null conversion does nothing.
     */
    public static final TiBroadcastListener USERINFO_UPDATE_LISTENER = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            TiUserInfo u = TiObjectConverter.getObject(TiUserInfo.class, msg.toBytes());
            if (u != null)
            {
                LoginInfo.getInstance().userInfo=u;
                TiBroadcast.sendLocalBroadcast(TiBroadcastType.CONTACTS_CHANGED,msg);
            }
        }
    };


    /**
     * Event 3 sets the new-contact reminder and event 1 sets the social-notify reminder; other
     * events are ignored, and this listener only ever sets marks to true.
     */
    public static final TiBroadcastListener MAIN_REMINDER_UPDATE_LISTENER = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            switch (msg.getEvent())
            {
                case 3:
                    LoginInfo.getInstance().setMark(LoginInfo.REMINDER_MAIN_NEW_CONTACT, true);
                    break;
                case 1:
                    LoginInfo.getInstance().setMark(LoginInfo.REMINDER_MAIN_SOCIAL_NOTIFY, true);
                    break;
            }
        }
    };

    /**
     * 是否是首次登录
     */
    public static boolean FirstLoad = true;
    /**
     * 登录状态
     */
    public static boolean LOGON_STATUS=false;

    /**
     * Transaction handlers indexed by request method; a null slot means that method's transactions
     * are dropped.
     */
    private TiBroadcastProcessMethod[] processors;
    /**
     * Keeps initialized() to one run per Application instance, so receivers and observers are not
     * registered twice.
     */
    private boolean initDone = false;
    /**
     * Starts true so the first check treats contacts as changed.
     */
    private boolean contactsChanged = true;
    private static String credential;
    /**
     * Clears LOGON_STATUS first, so a reply without a credential header, or with no LoginInfo,
     * leaves the status false.
     */
    private TiBroadcastListener credentialListener=new TiBroadcastListener() {
        @Override
        public void receive(TiMessage msg) {
            LOGON_STATUS=false;
            if (msg != null && msg.getHeader(TiHeaderType.Credential) != null && LoginInfo.getInstance() != null) {
                // Header 3 is added from LoginInfo's userId and read back, so the id bytes come
                // from the message's own header encoding.
                msg.addHeader((byte) 3, LoginInfo.getInstance().userId);
                byte[] b = msg.getHeader(TiHeaderType.Credential).getValue();
                byte[] userId = msg.getHeader((byte) 3).getValue();
                // credential = 8 bytes of user id followed by the verification bytes, hex encoded
                byte[] value=new byte[b.length+8];
                // arraycopy throws if the id header holds fewer than 8 bytes.
                System.arraycopy(userId, 0, value, 0, 8);
                System.arraycopy(b, 0, value, 8, b.length);
                // Example: a 16-byte credential gives a 24-byte value and a 48-character hex
                // string.
                credential = TiHelperHex.getHexString(value);
                // Saved so getUserCredential can reload it after a restart.
                UserCredentialUtils.saveUserCredential(credential);
                LOGON_STATUS=true;
                // Sent only after the credential is saved and the status is true, so receivers see
                // the new values.
                TiBroadcast.sendLocalBroadcast(TiBroadcastType.ZHIHUIGU_REFRESH, null);
            }
        }
    };

    @Override
    public void onCreate()
    {
        // Assigned first so getInstance works for everything that runs during startup.
        instance = this;
        Consts.initLogSwitch();

        DefaultExceptionHandler exc = new DefaultExceptionHandler(this);
        Thread.setDefaultUncaughtExceptionHandler(exc);
        // Processes whose name contains ":core" skip the login restore, image loader and
        // initialized(); they still get the two listeners registered below.
        if (!getProcessName(this, android.os.Process.myPid()).contains(":core"))
        {
            LoginInfo u = TiLoginInfoDb.getInstance(this);
            if (u != null)
            {
                // Replaces the shared LoginInfo only when the database returns one.
                LoginInfo.setInstance(u);
            }
            Consts.initImageLoader(this);

            if (LoginInfo.getInstance() != null)
            {
                initialized();
            }
        }

        super.onCreate();
        // Registered in every process: on logoff both connectors disconnect.
        TiBroadcast.registerBroadcastListener(TiBroadcastType.NOTIFY_LOGOFF,new TiBroadcastListener() {
            @Override
            public void receive(TiMessage msg) {
                SocialConnector.Instance.disconnect();
                UploadConnector.Instance.disconnect();
            }
        });
        TiBroadcast.registerBroadcastListener(TiBroadcastType.TICOMMON_LOG_SWITCH, TICOMMON_LOG_SWITCH_LISTENER);
    }
    /**
     * initBroadcast runs before any listener is added, and the GET_LOGON_STATUS request is sent
     * last. That way credentialListener is registered before a reply can arrive.
     */
    public void initialized()
    {
        if (!initDone)
        {
            initDone = true;
            initBroadcast();
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.setPriority(1000);
            registerReceiver(TiNetworkChangeReceiver.getInstance(), intentFilter);

            // The no-argument Handler binds to the looper of the thread calling initialized(), so
            // that thread must have a looper.
            ContentObserver _observer = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    Log.i("Huiyou", "Contact Changed");
                    setContactsChanged(true);
                }
            };
            // true also reports changes to URIs below the contacts URI.
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, _observer);

            // Unregistering before registering keeps a listener from being added twice if it is
            // already present.
            TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.SELF_USER_INFO_UPDATED, USERINFO_UPDATE_LISTENER);
            TiBroadcast.registerBroadcastListener(TiBroadcastType.SELF_USER_INFO_UPDATED, USERINFO_UPDATE_LISTENER);
            TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.MAIN_REMINDER_UPDATE, MAIN_REMINDER_UPDATE_LISTENER);
            TiBroadcast.registerBroadcastListener(TiBroadcastType.MAIN_REMINDER_UPDATE, MAIN_REMINDER_UPDATE_LISTENER);

            TiBroadcast.unRegisterBroadcastListener(TiBroadcastType.LOGON_STATUS,credentialListener);
            TiBroadcast.registerBroadcastListener(TiBroadcastType.LOGON_STATUS, credentialListener);
            TiBroadcast.sendRemoteBroadcast(TiBroadcastType.GET_LOGON_STATUS, null);
        }
    }
    /**
     * Every transaction is routed to processors by its request method. The method must be 0–127 or
     * the lookup throws.
     */
    private void initBroadcast()
    {
        TiBroadcast.initialize(this, 30, false);
        processors = new TiBroadcastProcessMethod[128];
        TiBroadcastProcessMethod processService = new TiBroadcastProcessMethod();
        // Holds up to 256 event slots; this object is not placed in processors here.
        processService.Events = new TiBroadcastProcessEvent[256];
        TiBroadcast.setTransactionCreated(new TiBroadcastReceived() {
            @Override
            public void transactionCreated(TiBroadcast trans) {
                TiBroadcastProcessMethod processor = processors[trans.getRequest().getMethod()];
                if (processor != null)
                {
                    processor.process(trans);
                }
            }
        });
    }

    public boolean isContactsChanged()
    {
        return contactsChanged;
    }

    /**
     * The contacts observer sets this to true on every change.
     */
    public void setContactsChanged(boolean change)
    {
        contactsChanged = change;
    }

    public void startService()
    {
        startService(new Intent(this, TiMessengerService.class));
    }



    public static HuiyouApplication getInstance()
    {
        return instance;
    }

    /**
     * Returns null when the running-process list is null or no entry has the given pid.
     */
    public static String getProcessName(Context cxt, int pid)
    {
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null)
        {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps)
        {
            if (procInfo.pid == pid)
            {
                return procInfo.processName;
            }
        }
        return null;
    }

    @Override
    public void onLowMemory()
    {
        // The service is started five seconds later without blocking the calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startService();
            }
        }, 5000);
        // The delayed Handler uses the calling thread's looper, so the restart posts back to that
        // thread.
        super.onLowMemory();
    }

    /**
     * An instance field, separate from the static FirstLoad, and it starts false.
     */
    public boolean isFirstLoad=false;
    public TiSocialContent lastContent;

    /**
     * Runs on a new thread. It fetches the launcher-image JSON and continues only when status is
     * "OK" and checkUpdate accepts the "data" value.
     */
    public void initLauncherImage(final int phone_width, final int phone_height){
        Thread t=new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient httpClient= new OkHttpClient.Builder().cookieJar(TiCookieJar.Instance).build();
                Request req = new Request.Builder().url(Consts.LAUNCHER_IMAGES).build();
                Response response = null;
                try {
                    response =  httpClient.newCall(req).execute();
                    if(response.isSuccessful()){
                        JSONObject object = new JSONObject(response.body().string());
                        if(object.has("status")&&object.getString("status").equals("OK")
                                &&LauncherImagesUtils.checkUpdate(object.getString("data"))){
                            // A phone_height of 0 gives Infinity or NaN, and then no candidate
                            // wins by closeness after the first.
                            float phone_scale=(float)phone_width/phone_height;
                            JSONArray androidImgs= object.getJSONArray("androidlist");
                            String imageUrl="";
                            float closeScale=0;
                            // Picks an exact size match, otherwise the closest aspect ratio.
                            // Example: a 1080x1920 phone has scale 0.5625. Given 1080*2340
                            // (0.4615) first and 720*1280 (0.5625) second, the second wins because
                            // its difference is 0. Ties keep the earlier entry because the
                            // comparison is strict.
                            for(int i=0;i<androidImgs.length();i++){
                                JSONObject androidImg=androidImgs.getJSONObject(i);
                                String resolution=androidImg.getString("resolution");
                                // Expects "W*H"; a malformed value throws and the catch ends the
                                // whole update.
                                int width=Integer.valueOf(resolution.substring(0,resolution.indexOf("*")));
                                int height=Integer.valueOf(resolution.substring(resolution.indexOf("*")+1));
                                if(width==phone_width&&height==phone_height){
                                    //完美匹配
                                    imageUrl=androidImg.getString("picurl");
                                    break;
                                }else {
                                    float scale=(float)width/height;
                                    if(i==0){
                                        imageUrl=androidImg.getString("picurl");
                                        closeScale=scale;
                                    }else if(Math.abs(scale-phone_scale)<Math.abs(closeScale-phone_scale)){
                                        imageUrl=androidImg.getString("picurl");
                                        closeScale=scale;
                                    }
                                }
                            }
                            // Only an empty "androidlist" leaves the URL empty, and then nothing
                            // is saved or downloaded.
                            if(imageUrl.equals("")){
                                return;
                            }
                            // The JSON is saved before the download starts, so it is recorded even
                            // if the download then fails.
                            LauncherImagesUtils.saveImageJSON(imageUrl,object.getString("data"));
                            TiHttpDownloader.download(imageUrl, 0, LauncherImagesUtils.getLocalImagePath(imageUrl), new TiCallback()
                            {
                                @Override
                                public void process(Object arg)
                                {
                                    // The download status is passed to an empty handler, so the
                                    // result is not acted on.
                                    onImageDownloaded((Integer) arg);
                                }

                                public void onImageDownloaded(Integer status)
                                {
                                }
                            });
                        }
                    }
                }catch (Exception e){
                    // Network, JSON and parse failures are only printed; nothing is retried.
                    e.printStackTrace();
                }finally {
                    // Closes the body in every outcome once a response exists.
                    if(response!=null){
                        response.body().close();
                    }
                }
            }
        });
        t.start();
    }

    public void shortToast(String toast){
        // Toast.makeText needs a thread with a looper; calling it from a plain worker thread
        // throws.
        Toast.makeText(getBaseContext(), toast, Toast.LENGTH_SHORT).show();
    }

    public void longToast(String toast){
        Toast.makeText(getBaseContext(), toast, Toast.LENGTH_LONG).show();
    }
}
