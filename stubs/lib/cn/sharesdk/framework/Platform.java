// Stand-in for the ShareSDK library (cn.sharesdk.framework.Platform). WeChat is not available
// here: showUser reports onError to the listener (posted to the main thread), no account is ever
// stored, so isValid() is false and the PlatformDb values are null.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

public abstract class Platform {

    private static final int ACTION_USER_INFOR = 8;

    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void SSOSetting(boolean disable) {
    }

    public void showUser(String account) {
        final PlatformActionListener l = listener;
        if (l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onError(Platform.this, ACTION_USER_INFOR, new IllegalStateException("WeChat is not available"));
            }
        });
    }

    public boolean isValid() {
        return false;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void removeAccount() {
    }

    public void removeAccount(boolean removeCookie) {
        removeAccount();
    }
}
