/*
 * Multiplexes many connections on one selector thread and runs the actual I/O on a thread pool.
 * Other threads hand in new connections and ask for read or write interest through three
 * concurrent queues. The loop applies those requests before each select, so registration and
 * interestOps changes happen on this thread. Readiness is one-shot: when a key is readable or
 * writable, that interest bit is cleared and the connection's readTask or writeTask is queued on
 * the pool. The connection gets no further events of that kind until enableRead or enableWrite is
 * called again.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.tithread.TiThreadPool;
import com.brilerix.ticommon.titrace.TiTracer;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TiSocketThreadReadWrite extends Thread {
    private static final TiTracer tracer = TiTracer.create(TiSocketThreadReadWrite.class);

    private Selector selector;
    private ConcurrentLinkedQueue<TiConnection> connections;
    /**
     * Keys waiting to have read or write interest added by the select loop.
     */
    private ConcurrentLinkedQueue<SelectionKey> readKeys, writeKeys;
    private boolean _running;
    private TiThreadPool threadPool;

    TiSocketThreadReadWrite(String name, int threadPoolSize) {
        connections = new ConcurrentLinkedQueue<>();
        readKeys = new ConcurrentLinkedQueue<>();
        writeKeys = new ConcurrentLinkedQueue<>();

        setName("RW: " + name);
        setPriority(Thread.MAX_PRIORITY);
        _running = true;
        threadPool = TiThreadPool.create("RW: " + name, threadPoolSize);
        // Opened here, not in run(), so a connection added right after start() finds it.
        try {
            selector = Selector.open();
        } catch (java.io.IOException e) {
            if (tracer.ErrorAvailable())
                tracer.Error(e);
        }
    }

    /**
     * Also used by the connect thread to run connectFailed callbacks off its selector thread.
     */
    void addTask(Runnable task) {
        threadPool.addTask(task);
    }

    void addConnection(TiConnection connection) {
        connections.add(connection);
        // The wakeup makes the queued change take effect before the next blocking select.
        selector.wakeup();
    }

    /**
     * Takes effect on the next loop pass; the wakeup ends a blocking select so that pass happens
     * at once.
     */
    void enableRead(SelectionKey key) {
        readKeys.add(key);
        selector.wakeup();
    }

    void enableWrite(SelectionKey key) {
        writeKeys.add(key);
        selector.wakeup();
    }

    @Override
    public void run() {
        while (_running) {
            try {
                while (!connections.isEmpty()) {
                    TiConnection conn = connections.poll();
                    // Registered with no interest, so no events arrive until the pending task
                    // enables reading.
                    SelectionKey key = conn.getChannel().register(selector, 0, conn);
                    key.attach(conn);

                    // Hands the connection this thread, the selector and its key.
                    conn.setSelectionKey(this, selector, key);
                    Runnable pendingTask = conn.pendingTask;
                    // Cleared so the setup task is queued only once per connection.
                    conn.pendingTask = null;
                    threadPool.addTask(pendingTask);
                }

                while (!readKeys.isEmpty()) {
                    SelectionKey rKey = readKeys.poll();
                    // Keys cancelled in the meantime are skipped, because interestOps on a
                    // cancelled key throws CancelledKeyException.
                    if (rKey.isValid())
                        rKey.interestOps(rKey.interestOps() | SelectionKey.OP_READ);
                }

                while (!writeKeys.isEmpty()) {
                    SelectionKey wKey = writeKeys.poll();
                    if (wKey.isValid())
                        wKey.interestOps(wKey.interestOps() | SelectionKey.OP_WRITE);
                }

                int selectCount = selector.select();
                if (selectCount > 0) {
                    Iterator<SelectionKey> i = selector.selectedKeys().iterator();
                    while (i.hasNext()) {
                        SelectionKey _selectionKey = i.next();
                        i.remove();
                        try {

                        if (!_selectionKey.isValid()) {
                            if (tracer.WarnAvailable())
                                tracer.Warn("KEY CANCELLED. " + _selectionKey);

                            _selectionKey.cancel();

                        } else if (_selectionKey.isReadable()) {
                            // Read interest is cleared before the task is queued, so the selector
                            // stops reporting the same data while the pool reads it, until
                            // enableRead is called.
                            _selectionKey.interestOps(_selectionKey.interestOps() & ~SelectionKey.OP_READ);

                            TiConnection conn = (TiConnection) _selectionKey.attachment();
                            threadPool.addTask(conn.readTask);

                        } else if (_selectionKey.isWritable()) {
                            if (tracer.DebugAvailable())
                                tracer.Debug("Select[Write] - SelectedKeys: " + selectCount + ", RegKeys: " + selector.keys().size());

                            _selectionKey.interestOps(_selectionKey.interestOps() & ~SelectionKey.OP_WRITE);

                            TiConnection conn = (TiConnection) _selectionKey.attachment();
                            threadPool.addTask(conn.writeTask);
                        }
                        } catch (Exception keyEx) {
                            if (tracer.ErrorAvailable())
                                tracer.Error(keyEx);
                        }
                    }
                } else {
                    if (tracer.DebugAvailable())
                        tracer.Debug("Select[Read&Write] - SelectedKeys: " + selectCount + ", RegKeys: " + selector.keys().size());
                }
            } catch (Exception ex) {
                if (tracer.ErrorAvailable())
                    tracer.Error(ex);
            }
        }

        try {
            selector.close();
        } catch (java.io.IOException e) {
            if (tracer.ErrorAvailable())
                tracer.Error(e);
        }
    }

    /**
     * The pool is disposed before wakeup, so tasks are stopped first and the loop then exits on
     * its next check.
     */
    void dispose() {
        _running = false;
        threadPool.dispose();
        selector.wakeup();
    }
}
