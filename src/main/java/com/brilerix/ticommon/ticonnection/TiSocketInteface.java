package com.brilerix.ticommon.ticonnection;

import java.nio.channels.SelectionKey;

/**
 * This interface is used by connection to set a worker to Process SelectionKey.
 * 
 *
 */
interface TiSocketInteface {
    public TiThreadWorker getWorker();
    /**
     * Read and write interest are restored on a key through these calls once its work is handled.
     */
    public void addReadKey(SelectionKey key);
    public void addWriteKey(SelectionKey key);
}
