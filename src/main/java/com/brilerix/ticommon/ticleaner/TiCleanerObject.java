/*
 * Base class for objects cleaned up after a period without activity. setClearnerExpire records the
 * current time and registers the object with TiCleaner. getExpire returns the idle milliseconds
 * since then, keepAlive resets that time and calls kick on the list node, and suicide detaches the
 * node. When the idle time reaches the expiry, the cleaner runs onCleanUp on its pool.
 */
package com.brilerix.ticommon.ticleaner;

import com.brilerix.ticommon.tiutil.TiLinkedNode;

public abstract class TiCleanerObject {
    private long activeTime;
    private TiLinkedNode<TiCleanerObject> node;

    protected Runnable onCleanUpRunnable = new Runnable() {
        @Override
        public void run() {
            onCleanUp();
        }
    };

    protected void setClearnerExpire(long millis){
        activeTime = System.currentTimeMillis();
        this.node = TiCleaner.put(millis, this);
    }

    protected long getExpire() {
        return System.currentTimeMillis() - activeTime;
    }

    protected void keepAlive() {
        activeTime = System.currentTimeMillis();
        if(this.node != null)
        {
            this.node.kick();
        }
    }

    protected void suicide() {
        if(this.node != null)
        {
            this.node.suicide();
        }
    }


    protected abstract void onCleanUp();
}
