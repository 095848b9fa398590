/*
 * Annotated order record with seven string fields: app id, merchant id, prepay id, signature,
 * nonce, timestamp and an order string.
 */
package net.alvolia.meetyou.models;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class WXOrderInfo {
    @TiFieldAnnotation(id = 1)
    public String appId;

    @TiFieldAnnotation(id = 2)
    public String mch_id;

    @TiFieldAnnotation(id = 3)
    public String prepay_id;

    @TiFieldAnnotation(id = 4)
    public String sign;

    @TiFieldAnnotation(id = 5)
    public String nonce_str;

    @TiFieldAnnotation(id = 6)
    public String timeStamp;

    @TiFieldAnnotation(id = 7)
    public String orderString;
}
