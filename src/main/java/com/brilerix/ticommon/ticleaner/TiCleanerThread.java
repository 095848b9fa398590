/*
 * Runs the cleaning loop. Each pass scans every container from the head of its list, hands expired
 * objects to a thread pool for onCleanUp, and then sleeps until the earliest remaining expiry, at
 * most one hour. wakeup lets TiCleaner.put cut a sleep short when a shorter expiry arrives, and
 * dispose stops both the loop and the pool. sleepDuration is shared between the loop and wakeup
 * under this object's monitor.
 */
package com.brilerix.ticommon.ticleaner;

import com.brilerix.ticommon.tithread.TiThreadPool;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiLinkedList;
import com.brilerix.ticommon.tiutil.TiLinkedNode;

public class TiCleanerThread extends Thread {
    private static final TiTracer tracer = TiTracer.create(TiCleanerThread.class);
    private TiThreadPool threadPool;
    private long nextSleep;

    public TiCallback<Long> fixSleep;
    private long sleepDuration; // keep sleep time
    private boolean _running;

    TiCleanerThread(int threadPoolSize) {
        threadPool = TiThreadPool.create("TiCleaner", threadPoolSize);
        this.setName("TiCleanerThread");

        this.setPriority(Thread.MAX_PRIORITY);

        sleepDuration = 60 * 60 * 1000;
        _running = true;
    }

    @Override
    public void run() {
        long time = System.currentTimeMillis();
        long d;
        int c = 0;
        int cc = 0;
        while(_running) {
            // Each pass starts with a one-hour ceiling, which the scan lowers to the shortest
            // remaining time.
            nextSleep = 60 * 60 * 1000;
            for(TiCleanerContainer container: TiCleaner.containers)
            {
                TiLinkedList<TiCleanerObject> objects = container.objects;
                TiLinkedNode<TiCleanerObject> node = objects.getFirst();
                // Only head nodes are checked; once the head has not expired, the rest of that
                // list is skipped.
                while (node != null)
                {
                    if(tracer.DebugAvailable())
                    {
                        ++c;
                    }
                    d = node.object().getExpire();
                    // Time left before expiry; for example, expiry 30000 and idle 25000 gives
                    // 5000, and an expired node gives zero or less, which makes nextSleep
                    // non-positive.
                    long s = container.expireMillis - d;
                    if (nextSleep > s) {
                        nextSleep = s;
                    }

                    if (d >= container.expireMillis) {
                        if(tracer.DebugAvailable())
                        {
                            ++cc;
                        }

                        // The node is detached before its cleanup is queued, and then the new head
                        // is read.
                        node.suicide();
                        TiCleanerObject obj = node.object();
                        threadPool.addTask(obj.onCleanUpRunnable);

                        node = objects.getFirst();
                    }
                    else
                    {
                        node = null;
                    }
                }
            }

            if(tracer.DebugAvailable())
            {
                d = time;
                time = System.currentTimeMillis();
                d = time - d;
                tracer.Debug("Clean Cost: " + d + ", Check: " + c + ", Clean: " + cc + ", at: " + time);
                c = 0;
                cc = 0;
            }

            // A zero or negative nextSleep means something expired in this pass, so the loop scans
            // again at once.
            if (nextSleep > 0) {
                try {
                    synchronized (this) {
                        if(tracer.DebugAvailable())
                        {
                            tracer.Debug("Start Sleep: " + nextSleep + ", at: " + System.currentTimeMillis());
                            time = System.currentTimeMillis();
                        }

                        // Takes the smaller of the planned sleep and any shorter duration recorded
                        // by wakeup, with at least 1 ms because wait(0) would block until
                        // notified.
                        sleepDuration = Math.max(1, Math.min(nextSleep, sleepDuration));
                        fixSleep(sleepDuration);
                        // wait releases the monitor so wakeup can notify; an early notify ends the
                        // wait, and the next pass recalculates.
                        this.wait(sleepDuration);
                        // While not waiting, wakeup compares against one hour or a shorter duration it recorded.
                        sleepDuration = 60 * 60 * 1000; // reset sleeping duration
                    }
                } catch (InterruptedException e) {
                    tracer.Warn(e);
                }

                if(tracer.DebugAvailable())
                {
                    d = time;
                    time = System.currentTimeMillis();
                    d = time - d;
                    tracer.Debug("End Sleep: " + d + ", at: " +time);
                    time = System.currentTimeMillis();
                }
            }
            else
            {
                if(tracer.DebugAvailable())
                {
                    tracer.Debug("No Sleep: " + nextSleep + ", at: " + (time = System.currentTimeMillis()));
                    time = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Passes each planned sleep to the optional fixSleep callback before the wait.
     */
    public void fixSleep(Long millis)
    {
        if(fixSleep != null)
        {
            fixSleep.process(millis);
        }
    }

    /**
     * Notifies only when the new expiry is not longer than the current sleep; for example, a sleep
     * of 60000 is cut short by a put with 30000 but not by one with 90000. The recorded value caps
     * the next sleep if the thread is in the middle of a scan.
     */
    public void wakeup(long sleepDuration) {
        synchronized (this) {
            if(this.sleepDuration >= sleepDuration)
            {
                if(tracer.DebugAvailable())
                {
                    tracer.Debug("Wakeup: " + nextSleep + ", at: " + System.currentTimeMillis());
                }
                this.notify();
                // wakeup(0) only cuts a pending wait short; it plans no sleep of its own.
                if (sleepDuration > 0)
                    this.sleepDuration = sleepDuration;
            }
        }
    }

    public void dispose()
    {
        // Cleared before notify, so the woken loop ends at its next condition check.
        _running = false;

        synchronized (this) {
            if(tracer.DebugAvailable())
            {
                tracer.Debug("Dispose, at: " + System.currentTimeMillis());
            }
            this.notify();
        }

        threadPool.dispose();
    }
}
