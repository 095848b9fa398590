/*
 * Sets up tracing at the given level, then transaction expiry after multiplying transactionExpire
 * by 1000, so 30 becomes 30000.
 */
package com.brilerix.ticommon.init;

import com.brilerix.ticommon.titrace.TiTraceLevel;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiTransaction;

public class TiCommon {
    public static void initialize(TiTraceLevel debugLevel, int transactionExpire)
    {
        TiTracer.initialize(debugLevel);
        TiTransaction.initialize(transactionExpire * 1000);
    }
}
