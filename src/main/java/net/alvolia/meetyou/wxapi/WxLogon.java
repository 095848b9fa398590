/*
 * Runs WeChat authorization through ShareSDK and uses the result either to log in or to bind
 * WeChat to the current account. A single shared instance comes from getInstance and must get an
 * Activity through setContext before startAuthorize, because both the progress dialog and the
 * branch choice depend on that context. When ShareSDK reports the user-info action, onComplete
 * reads the open id, union id and token. From a login screen it registers or signs in, saves the
 * user, seeds chat list rows and opens the main or profile-setup screen. From any other screen it
 * binds the account, and in every case the SDK account is removed afterwards.
 */
package net.alvolia.meetyou.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.HashMap;
import java.util.List;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.network.ProcessRegister;
import net.alvolia.meetyou.ui.activities.LoginActivity;
import net.alvolia.meetyou.ui.activities.MainFrameActivity;
import net.alvolia.meetyou.ui.activities.UserInfoInitActivity;
import net.alvolia.meetyou.ui.activities.WechatLoginActivity;
import net.alvolia.meetyou.ui.dialogs.TiProgressDialog;
import net.alvolia.meetyou.utils.Consts;

public class WxLogon implements PlatformActionListener {

    /**
     * Created lazily by getInstance and dropped by clear. The first getInstance after clear builds
     * a fresh object with no context or dialog.
     */
    private static WxLogon instance;
    private Context context;
    /**
     * Reset to false when authorization fails or is cancelled. It is public, so callers read or
     * set it directly.
     */
    public boolean goToAuthorize;
    
    static {
        // Runs once when the class loads, so ShareSDK is ready before any platform lookup. It is
        // initialized with the application object, not an activity.
        ShareSDK.initSDK(HuiyouApplication.getInstance());
    }

    public void setContext(Context context) {
        this.context = context;
        // Each call builds a new dialog bound to the given context and replaces the previous one.
        // The dialog is cancelable and gets a delay of 3 * 1000 = 3000 ms.
        progressDialog = new TiProgressDialog(this.context, "请稍候...");
        progressDialog.setCancelable(true);
        progressDialog.setDelayMillis(3 * 1000);
    }

    private TiProgressDialog progressDialog;

    public static synchronized WxLogon getInstance() {
        if (instance == null) {
            instance = new WxLogon();
        }
        return instance;
    }

    /**
     * Only drops the static reference; anyone still holding the object keeps its context and
     * dialog.
     */
    public static synchronized void clear() {
        if (instance != null) {
            instance = null;
        }
    }

    public static boolean isNull() {
        return instance == null ? true : false;
    }

    /**
     * 判断是否安装微信app软件.
     * 
     * @return
     */
    public boolean isWeChatAvilible() {
        // Requires setContext first, because context is null on a fresh instance. The method scans
        // installed packages for the WeChat package name, and a null list counts as not installed.
        PackageManager manager = context.getPackageManager();
        // 获取所有已安装程序的包信息
        List<PackageInfo> pinfo = manager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                if (pinfo.get(i).packageName.equals("com.tencent.mm"))
                    return true;
            }
        }
        return false;
    }

    /**
     * 启动微信授权.
     */
    public void startAuthorize() {
        // If ShareSDK has no WeChat platform, nothing happens and no listener callback fires.
        Platform weChat = ShareSDK.getPlatform(Wechat.NAME);
        if (weChat != null) {
            authorize(weChat, false);
        }
    }

    private void authorize(Platform plat, Boolean isSSO) {
        // The listener must be set before showUser, so that the result reaches onComplete, onError
        // or onCancel below.
        plat.setPlatformActionListener(this);
        plat.SSOSetting(isSSO);
        plat.showUser(null);
    }

    public void cancleAuth() {
        Platform plat = ShareSDK.getPlatform(Wechat.NAME);
        // Unlike startAuthorize, this method does not check for a null platform.
        plat.removeAccount(true);
    }

    public TiProgressDialog getProgressDialog() {
        return progressDialog;
    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        // Stops the dialog's automatic dismissal. The login branch below dismisses the dialog
        // itself once the server answers.
        progressDialog.cancelAutoDismiss();
        // 8: user info action
        if (i == 8) {
            // All four values are read from ShareSDK's stored record for the platform right after
            // authorization completes.
            String openId = platform.getDb().getUserId();
            final String imageUrl = platform.getDb().getUserIcon();
            final String unionid = platform.getDb().get("unionid");
            final String wechatToken = platform.getDb().getToken();
                // Login screens register or sign in. Any other context is treated as a request to
                // bind WeChat to the signed-in account.
                if (context instanceof LoginActivity || context instanceof WechatLoginActivity) {
                    // Both outcomes post their UI work through runOnUiThread on the context, so
                    // the context must be an Activity.
                    ProcessRegister.ProcessWXRegister(openId,unionid,wechatToken , new ProcessRegister.RegisterCallback() {
    
                        @Override
                        public void callback(final LoginInfo user, String msg) {
                            if( user != null ){
                                // The returned user becomes the shared login and is persisted
                                // before the UI code below reads it.
                                LoginInfo.setInstance(user);
                                LoginInfo.saveInstance();
                                // The returned paths are ignored; these calls are made only for
                                // their own effect, before the UI work starts.
                                Consts.getDataPath();
                                Consts.getUserDataPath();
                                Consts.getUserSocialPath();
                                Consts.getUserSocialImageThumbPath();
                                Consts.getUserChatPath();
                                ((Activity) context).runOnUiThread(new Runnable() {
            
                                    @Override
                                    public void run() {
                                        // For each guild that has no chat list row yet, a pinned
                                        // row is inserted, owned by the current user and dated one
                                        // minute (60000 ms) in the past. Existing rows are left
                                        // alone, so repeated logins add no duplicates.
                                        if( LoginInfo.getInstance().userInfo.guilds != null && LoginInfo.getInstance().userInfo.guilds.size()>0){
                                            for (TiGuildInfo guild : LoginInfo.getInstance().userInfo.guilds) {
                                                TiChatListModel guildModel = TiChatListDb.getChatListModel(HuiyouApplication.getInstance(),guild.guildId,true);
                                                if( guildModel == null ){
                                                    guildModel = new TiChatListModel();
                                                    guildModel.sessionId = guild.guildId;
                                                    guildModel.sourceId = LoginInfo.getInstance().userId;
                                                    guildModel.isTop = 1;
                                                    guildModel.dateTime = System.currentTimeMillis() - 60000;
                                                    TiChatListDb.update(context, guildModel);
                                                }
                                            }
                                        }
                                        // The same pinned, one-minute-old row is ensured for
                                        // session 10000000L. Unlike the guild rows, its lookup
                                        // passes false and it gets no sourceId.
                                        TiChatListModel tempModel = TiChatListDb.getChatListModel(HuiyouApplication.getInstance(),10000000L,false);
                                        if( tempModel  == null ){
                                            tempModel = new TiChatListModel();
                                            tempModel.sessionId = 10000000L;
                                            tempModel.isTop = 1;
                                            tempModel.dateTime = System.currentTimeMillis() - 60000;    
                                            TiChatListDb.update(context, tempModel);
                                        }
                                        // Application start-up runs after the chat rows exist and
                                        // before the next screen opens.
                                        HuiyouApplication.getInstance().initialized();
                                        HuiyouApplication.getInstance().startService();
                                        HuiyouApplication.getInstance().isFirstLoad = true;
                                        // isInit(0) picks the destination. True opens the main
                                        // frame; false opens profile setup with the WeChat icon
                                        // URL passed as USERICON. Both clear the task, so Back
                                        // does not return to login.
                                        if (LoginInfo.getInstance().isInit(0) ) {
                                            Intent intent = new Intent(context, MainFrameActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            context.startActivity(intent);
                                            progressDialog.dismiss();
                                            // Only the two login classes reach this branch, so the
                                            // else case casts to LoginActivity.
                                            if (context instanceof WechatLoginActivity) {
                                                ((WechatLoginActivity) context).finish();
                                            } else {
                                                ((LoginActivity) context).finish();
                                            }                                            
                                        } else {
                                            Intent intent = new Intent(context, UserInfoInitActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            intent.putExtra("USERICON", imageUrl);
                                            context.startActivity(intent);
                                            progressDialog.dismiss();
                                            if (context instanceof WechatLoginActivity) {
                                                ((WechatLoginActivity) context).finish();
                                            } else {
                                                ((LoginActivity) context).finish();
                                            }
                                        }
                                    }
                                    });
                            }else{
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        // A null user ends with the dialog closed and a retry
                                        // toast, and nothing is saved.
                                        progressDialog.dismiss();
                                        HuiyouApplication.getInstance().shortToast("登录失败，请重试");
                                    }
                                });
                            }
                        }
                    });
                    
                } else {
                    // Binding reports an Integer status. 200 saves the union id and closes the
                    // main frame's dialog if it is showing, 404 means the WeChat account is
                    // already bound to another account, and any other code shows nothing.
                    ProcessRegister.BindWeChat(openId,unionid,wechatToken, new TiCallback() {

                        @Override
                        public void process(Object object) {
                            showBindResult((Integer)object);
                        }
                        
                        public void showBindResult(final Integer code){
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (code == 200) {
                                        LoginInfo.getInstance().unionid = unionid;
                                        LoginInfo.saveInstance();
                                        HuiyouApplication.getInstance().shortToast("微信绑定成功");
                                        // This branch requires the context to be a
                                        // MainFrameActivity.
                                        if( ((MainFrameActivity) context).dialog != null && ((MainFrameActivity) context).dialog.isShowing()){
                                            ((MainFrameActivity) context).dialog.dismiss();
                                        }
                                    } else if( code == 404){
                                        HuiyouApplication.getInstance().shortToast("该微信号已绑定其他账号，无法重复绑定"); 
                                    }
                                }
                            });
                        }
                    });
                }
        }
        // Runs after every completion, whatever the action code, even before the asynchronous
        // register or bind callbacks return. The values they need were already copied into locals
        // above.
        cancleAuth();
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        // A failure only resets the flag and closes the dialog; unlike onCancel, it shows no
        // message.
        goToAuthorize = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCancel(Platform platform, int i) {
        goToAuthorize = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The toast appears even if no dialog was showing.
        HuiyouApplication.getInstance().shortToast("取消授权成功!");
    }

}
