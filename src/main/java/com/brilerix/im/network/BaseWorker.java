/*
 * A task that runs its work over a given connection.
 */
package com.brilerix.im.network;

import com.brilerix.ticommon.ticonnection.TiConnection;

public interface BaseWorker {
    void work(TiConnection conn);
}
