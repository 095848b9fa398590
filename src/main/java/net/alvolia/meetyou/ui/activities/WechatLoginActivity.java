/*
 * Entry screen for signing in. onCreate drops any current login by nulling LoginInfo, clearing
 * LOGON_STATUS and calling TiUserInfoMap.logoff, then clears the app cache folder. The WeChat
 * button starts WxLogon authorization and sets its goToAuthorize flag; on the next resume,
 * onResume shows WxLogon's progress dialog once and resets the flag. Each resume also releases the
 * IM database holders, and onDestroy clears WxLogon.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.db.TiChatMessageDb;
import com.brilerix.im.db.TiChatMessageDraftDb;
import com.brilerix.im.db.TiFriendsDb;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.db.TiGroupMessageDb;
import com.brilerix.im.model.LoginInfo;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiUserInfoMap;
import net.alvolia.meetyou.utils.ClearWebViewCache;
import net.alvolia.meetyou.utils.NoDoubleCLickUtil;
import net.alvolia.meetyou.wxapi.WxLogon;

public class WechatLoginActivity extends AppCompatActivity {

    private TextView wechatLoginButton;
    private TextView oldLoginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_login);

        LoginInfo.setInstance(null);
        HuiyouApplication.LOGON_STATUS = false;
        TiUserInfoMap.logoff();
        initFindView();
        initListener();
        loadData();
        ClearWebViewCache.clearCacheFolder(HuiyouApplication.getInstance().getCacheDir(), System.currentTimeMillis());
    }

    private void initFindView() {
        wechatLoginButton = (TextView) findViewById(R.id.act_wechat_login);
        oldLoginButton = (TextView) findViewById(R.id.act_old_login);
    }

    private void initListener() {

        wechatLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NoDoubleCLickUtil filters rapid repeat taps so authorization is not started
                // twice.
                if (!NoDoubleCLickUtil.isFastDoubleClick()){
                    // WxLogon gets this activity as context before the availability check; only
                    // when WeChat is available are authorization and the flag that onResume acts
                    // on set, otherwise a toast is shown.
                    WxLogon.getInstance().setContext(WechatLoginActivity.this);
                    if( WxLogon.getInstance().isWeChatAvilible() ) {
                        WxLogon.getInstance().startAuthorize();
                        WxLogon.getInstance().goToAuthorize = true;
                    }
                    else
                        HuiyouApplication.getInstance().shortToast("未检测到微信应用");
                }
            }
        });

        oldLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The older login screen opens on top, and this activity stays in the back stack
                // since it is not finished.
                Intent i = new Intent(WechatLoginActivity.this, LoginActivity.class);
                startActivity(i);
            }
        });
    }

    private void loadData() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        clearDatabases();
        // The dialog appears only on the resume that follows a started authorization; resetting
        // the flag afterwards makes later resumes skip it.
        if (!(WxLogon.isNull()) && WxLogon.getInstance().goToAuthorize && WxLogon.getInstance().getProgressDialog() != null )
            WxLogon.getInstance().getProgressDialog().show();
        WxLogon.getInstance().goToAuthorize = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WxLogon.clear();
    }

    /**
     * Runs on every resume, disposing or closing the friend, group, chat list, chat message, group
     * message and draft database holders.
     */
    private void clearDatabases() {
        TiFriendsDb.dispose();
        TiGroupDb.dispose();
        TiChatListDb.closeDb();
        TiChatMessageDb.dispose();
        TiGroupMessageDb.dispose();
        TiChatMessageDraftDb.dispose();
    }
}
