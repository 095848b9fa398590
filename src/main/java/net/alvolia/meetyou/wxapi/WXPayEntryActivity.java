/*
 * Starts WeChat payments and receives their results. The static entry point first sends the charge
 * order to the server through BonusProcessor. It then builds a PayReq from the returned
 * WXOrderInfo and hands it to the WeChat SDK. The SDK later delivers the outcome to this activity:
 * onCreate and onNewIntent both pass their intent to handleIntent, so onResp runs, shows a toast
 * and closes the activity.
 */
package net.alvolia.meetyou.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.models.TiChargeOrder;
import net.alvolia.meetyou.models.WXOrderInfo;
import net.alvolia.meetyou.network.BonusProcessor;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Created in onCreate and reused by onNewIntent, so onNewIntent relies on onCreate having run
     * first.
     */
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.handleIntent(getIntent(), this);
    }
    
    public static void onWechatPay(final Context context , TiChargeOrder chargeOrder){
        BonusProcessor.sendChargeOrder(chargeOrder,new TiCallback(){
        
            @Override
            public void process(Object object) {
                // The result is cast to WXOrderInfo without a check, so sendChargeOrder must
                // deliver that type.
                sendPayRequest((WXOrderInfo) object);
            }
        
            public void sendPayRequest(WXOrderInfo object) {
                IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
                PayReq req = new PayReq();
                req.appId = object.appId;
                req.partnerId = object.mch_id;
                req.prepayId = object.prepay_id;
                // Fixed package value for the WeChat pay request; every other field is copied
                // unchanged from the server's order.
                req.packageValue = "Sign=WXPay";
                req.nonceStr = object.nonce_str;
                req.timeStamp = object.timeStamp;
                req.sign = object.sign;
                api.sendReq(req);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that a later getIntent returns the newest result rather than the intent that
        // created the activity.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // errCode 0 is success, -1 an error and -2 a user cancel, each with its own toast. Any
        // other code shows nothing, but the activity still finishes below.
        switch (baseResp.errCode) {
            case 0:
                HuiyouApplication.getInstance().shortToast("支付成功");
                TiBroadcast.sendLocalBroadcast(24,null);
                finish();
                break;
            case -1:
                HuiyouApplication.getInstance().shortToast("支付错误");
                break;
            case -2:
                HuiyouApplication.getInstance().shortToast("支付取消");
                break;
            default:
                break;
        }
        finish();
    }
}
