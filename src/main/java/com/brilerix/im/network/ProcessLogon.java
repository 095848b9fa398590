/*
 * Logs the current user in with two Register requests on one connection. The first sends only the
 * user id, and its OK reply must carry a Key header. That key is hashed with the stored token into
 * the credential of the second request, and the second OK reports success. One instance handles
 * both replies and uses the retried flag to tell them apart, so each logon needs a new instance.
 */
package com.brilerix.im.network;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastType;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperDigest;

import java.nio.ByteBuffer;

import net.alvolia.meetyou.application.HuiyouApplication;

public class ProcessLogon implements TiEventTransaction {

    private TiCallback<Boolean> resultCallback;
    /**
     * A reused instance would already have this set, so it would take the very first OK as success
     * without sending credentials.
     */
    private boolean retried = false;

    public void process(TiConnection conn, TiCallback<Boolean> callback) {
        resultCallback = callback;
        TiRequest req = new TiRequest(TiRequestMethod.Register);
        req.addHeader(new TiHeader(TiHeaderType.From, LoginInfo.getInstance().userId));
        TiTransaction trans = conn.createTransaction(req);
        trans.setEvent(this);
        trans.sendRequest();
    }

    @Override
    public void responseReceived(TiTransaction trans, TiResponse rsp) {
        if (rsp.getResponseCode() == TiResponseCode.OK) {
            if (!retried) {
                retried = true;
                sendAuthRequest(trans, rsp);
            } else
                resultCallback.process(true);
        }
        else {
            // The connection is closed before the callback fires. A timeout reports false without
            // closing it.
            trans.getConnection().close();
            resultCallback.process(false);
            if (rsp.getResponseCode() == TiResponseCode.NotAvailable || rsp.getResponseCode() == TiResponseCode.NotExist) {
                TiBroadcast.sendLocalBroadcast(TiBroadcastType.NOTIFY_LOGOFF, null);
                TiBroadcast.sendRemoteBroadcast(TiBroadcastType.NOTIFY_LOGOFF, null);
            }
        }
    }

    @Override
    public void timeOut(TiTransaction trans) {
        resultCallback.process(false);
    }

    private void sendAuthRequest(TiTransaction trans, TiResponse rsp) {
        byte[] key = rsp.getHeader(TiHeaderType.Key).getValue();
        TiRequest req = new TiRequest(TiRequestMethod.Register);
        // Holds 8 bytes of user id, then the token, then the key. Token and key must fit in 32
        // bytes or put throws BufferOverflowException. Any unused tail stays zero and is still
        // hashed, because array() returns the whole backing array.
        ByteBuffer buffer = ByteBuffer.allocate(40);
        buffer.putLong(LoginInfo.getInstance().userId);
        buffer.put(LoginInfo.getInstance().token);
        buffer.put(key);
        byte[] tokenDigest = TiHelperDigest.md5(buffer.array());
        byte[] passwordDigest = TiHelperDigest.encode("MD5", LoginInfo.getInstance().password);
        // The token digest followed by the password digest must fit in these 32 bytes.
        buffer = ByteBuffer.allocate(32);
        buffer.put(tokenDigest);
        buffer.put(passwordDigest);
        req.addHeader(new TiHeader(TiHeaderType.Credential, buffer.array()));
        PackageManager manager = HuiyouApplication.getInstance().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo("net.alvolia.meetyou", 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        // If the package lookup fails, only the version header is left out; the request is still
        // sent.
        if (info != null) {
            req.addHeader(new TiHeader((byte) 9, info.versionName));
        }
        req.addHeader(new TiHeader((byte) 11, 1));
        req.addHeader(new TiHeader((byte) 10, 1));
        TiTransaction t = trans.getConnection().createTransaction(req);
        t.setEvent(this);
        t.sendRequest();
    }
}
