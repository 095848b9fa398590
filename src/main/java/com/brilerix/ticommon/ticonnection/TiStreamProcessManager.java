/*
 * Pools TiStreamProcesser objects. get reuses a pooled one or creates a new one, and put returns
 * one to the pool. The queue is concurrent, so get and put can come from different threads; a
 * reused processer ignores the connection passed to get.
 */
package com.brilerix.ticommon.ticonnection;

import java.util.concurrent.ConcurrentLinkedQueue;

public class TiStreamProcessManager implements iSocketProcessManager {
    private ConcurrentLinkedQueue<TiStreamProcesser> pool;

    public TiStreamProcessManager() {
        pool = new ConcurrentLinkedQueue<>();
    }

    @Override
    public TiStreamProcesser get(TiConnection connection) {
        TiStreamProcesser processer = pool.poll();
        if (processer == null)
            processer = new TiStreamProcesser(this, connection);

        return processer;
    }

    @Override
    public void put(iSocketProcesser processer) {
        pool.add((TiStreamProcesser) processer);
    }
}
