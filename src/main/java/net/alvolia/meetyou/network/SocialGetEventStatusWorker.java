/*
 * Asks for the status of one event by id and reports it as an Integer through a TiCallback. Each
 * Pending response converts its header 10 values into event users and appends them to a list the
 * caller supplied. The final OK passes the int in header 11, while a missing connection, any other
 * code or a timeout passes -1.
 */
package net.alvolia.meetyou.network;

import com.brilerix.im.network.BaseWorker;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.util.ArrayList;

import net.alvolia.meetyou.models.TiSocialContentEventUser;

public class SocialGetEventStatusWorker implements BaseWorker, TiEventTransaction {
    private TiCallback<Integer> callback;
    private final long eventId;
    /**
     * Caller-owned list that is only appended to here; it holds the users received before the
     * callback fires.
     */
    private ArrayList<TiSocialContentEventUser> result;

    public SocialGetEventStatusWorker(long eventId, ArrayList<TiSocialContentEventUser> result,
                                      TiCallback<Integer> callback){
        this.eventId = eventId;
        this.result = result;
        this.callback = callback;
    }
    @Override
    public void work(TiConnection conn) {
        if(conn == null || !conn.isConnected()){
            callback.process(-1);
        }
        else{
            TiRequest req = new TiRequest(TiRequestMethod.Service);
            // Event 32 with the event id in header 2 selects the status service.
            req.setEvent(32);
            req.addHeader((byte) 2, eventId);
            TiTransaction trans = conn.createTransaction(req);
            trans.setEvent(this);
            trans.sendRequest();
        }
    }

    @Override
    public void responseReceived(TiTransaction trans, TiResponse rsp) {
        switch (rsp.getResponseCode()){
            case TiResponseCode.OK:
                // Header 11 of the OK response carries the status passed to the callback.
                int type = rsp.getHeader((byte) 11).getInt();
                callback.process(type);
                break;
            case TiResponseCode.Pending:
                // Each header 10 value is converted into a TiSocialContentEventUser and appended
                // in order.
                ArrayList<TiHeader> headers = rsp.getHeaders((byte) 10);
                for (TiHeader h: headers) {
                    TiSocialContentEventUser user = TiObjectConverter.getObject(TiSocialContentEventUser.class,
                            h.getValue());
                    result.add(user);
                }
                break;
            default:
                callback.process(-1);
                break;
        }
    }

    @Override
    public void timeOut(TiTransaction trans) {
        // A timeout reports -1, the same value as a failed connection or an error code.
        callback.process(-1);
    }
}
