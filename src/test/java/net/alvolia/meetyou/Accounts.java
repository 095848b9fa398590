package net.alvolia.meetyou;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiLabelInfo;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiUserInfo;
import net.alvolia.meetyou.network.ProcessRegister;
import net.alvolia.meetyou.network.ProcessSendSMS;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;
import stubserver.UserStore;

/**
 * Users on the local server, and a login made the way the login screen makes it.
 */
public class Accounts {
    public static UserStore.User user(long mobile, String name) {
        UserStore.User user = StubServer.users().register(mobile);
        TiUserInfo info = new TiUserInfo();
        info.userId = user.userId;
        info.setNickName(name);
        info.resident = "北京";
        info.industry = new TiLabelInfo();
        info.industry.labelId = 1;
        info.industry.labelName = "互联网";
        info.mainCompanyName = "公司" + name;
        info.mainCompanyTitle = "经理";
        StubServer.users().updateInfo(user, info);
        return user;
    }

    /**
     * Registers by SMS through the app's own network code and keeps the login as the login screen
     * does; the app then starts as it does with a saved login.
     */
    public static LoginInfo login(long mobile) throws Exception {
        final BlockingQueue<Object> result = new ArrayBlockingQueue<Object>(1);
        ProcessSendSMS.SendSMS(mobile, new ProcessSendSMS.SendSMSCallback() {
            @Override
            public void callback(boolean ok) {
                result.add(ok);
            }
        });
        if (!Boolean.TRUE.equals(result.poll(10, TimeUnit.SECONDS))) throw new AssertionError("no SMS");
        ProcessRegister.ProcessRegister(mobile, StubServer.lastSmsCode(mobile), new ProcessRegister.RegisterCallback() {
            @Override
            public void callback(LoginInfo info, String msg) {
                result.add(info != null ? info : "refused: " + msg);
            }
        });
        Object info = result.poll(10, TimeUnit.SECONDS);
        if (!(info instanceof LoginInfo)) throw new AssertionError(info);
        LoginInfo.setInstance((LoginInfo) info);
        LoginInfo.saveInstance();
        HuiyouApplication.getInstance().initialized();
        return LoginInfo.getInstance();
    }
}
