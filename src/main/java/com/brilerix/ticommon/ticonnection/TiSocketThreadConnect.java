/*
 * Runs outbound connects on one selector thread. Callers queue TiConnector objects through
 * addConnector, and the run loop starts each connect and registers it. When the selector reports a
 * channel connectable, the loop completes the connect, wraps the channel in a TiConnection and
 * hands it to an owned read/write thread. Setup runs later on that thread's pool as the
 * connection's pendingTask: it gets a processer, sets the timeout, notifies the connector and
 * enables reading. Each failure path shown cancels the key, calls cancelConnect and queues the
 * connector's connectFailed task on that pool, so failure callbacks do not run on this selector
 * thread.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TiSocketThreadConnect extends Thread {
    private static final TiTracer tracer = TiTracer.create(TiSocketThreadConnect.class);

    private ConcurrentLinkedQueue<TiConnector> connectors;
    private TiSocketThreadReadWrite readWriteThread;
    private Selector selector;
    private iSocketProcessManager processManager;
    private int bufferSize, timeOut;
    /**
     * Volatile so that dispose, called from another thread, stops the loop.
     */
    private volatile boolean _running;

    TiSocketThreadConnect(iSocketProcessManager processManager, int readWriteThreadPoolSize, int readWriteBufferSize, int timeOut) {
        connectors = new ConcurrentLinkedQueue<>();

        // Started here so the read/write thread is already selecting before the first connection
        // reaches it.
        readWriteThread = new TiSocketThreadReadWrite("TiConnector", readWriteThreadPoolSize);
        readWriteThread.start();

        _running = true;
        this.processManager = processManager;
        this.bufferSize = readWriteBufferSize;
        this.timeOut = timeOut;

        setName("TiConnector");
        setPriority(Thread.MAX_PRIORITY);

        try {
            selector = Selector.open();
        } catch (Exception e) {
            if (tracer.ErrorAvailable())
                tracer.Error(e);
        }
    }

    /**
     * Connectors are queued rather than registered directly because the register call must wait
     * while select is blocked; wakeup returns select early so the loop drains the queue.
     */
    void addConnector(TiConnector connector) {
        this.connectors.add(connector);
        this.selector.wakeup();
    }

    @Override
    public void run() {
        TiConnector connector = null;
        int _selectCount = 0;
        while (_running) {
            while (true) {
                // Drains every queued connector before the next blocking select.
                connector = connectors.poll();
                if (connector == null) break;

                try {
                    // The key returned by connect carries the connector as its attachment, so the
                    // select loop below can find it again.
                    connector.connect(selector).attach(connector);
                } catch (Exception e) {
                    if (tracer.WarnAvailable())
                        tracer.Warn("TiConnector Connect Error, " + e.getLocalizedMessage() + ", connector: " + connector);
                    connector.cancelConnect();
                    readWriteThread.addTask(connector.connectFailed);
                }
            }

            try {
                // A wakeup makes select return 0, which sends the loop back to check _running and
                // drain new connectors.
                _selectCount = selector.select();
            } catch (Exception e) {
                if (tracer.ErrorAvailable())
                    tracer.Error(e);
            }

            if (tracer.DebugAvailable())
                tracer.Debug("Connector - SelectedKeys: " + _selectCount + ", RegKeys: " + selector.keys().size());

            if (_selectCount > 0) {
                Iterator<SelectionKey> i = selector.selectedKeys().iterator();
                while (i.hasNext()) {
                    SelectionKey _selectionKey = i.next();
                    connector = (TiConnector) _selectionKey.attachment();
                    // Removed from the selected set by hand; otherwise the key would stay there
                    // and be handled again after the next select.
                    i.remove();

                    if (_selectionKey.isConnectable()) {
                        final SocketChannel channel = (SocketChannel) _selectionKey.channel();

                        try {
                            // Any false result is treated as a failed connect rather than waited
                            // on.
                            if (channel.finishConnect()) {
                                connector.finishConnect();

                                final TiConnection conn = TiConnection.create(channel, bufferSize);
                                // A final copy is needed for the inner class, because connector is
                                // reassigned on each iteration.
                                final TiConnector finalConnector = connector;
                                conn.pendingTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        conn.setProcesser(processManager.get(conn));
                                        conn.setTimeOut(timeOut);

                                        if (tracer.InfoAvailable())
                                            tracer.Info("Connection: " + conn.toString() + " is Connected. [CONNECT], connection timeOut: " + timeOut);

                                        finalConnector.connected(conn);
                                        // Reading is enabled last, so no data is dispatched before
                                        // the processer is set and connected has been called.
                                        conn.addReadKey();
                                    }
                                };

                                // Cancels only this selector's key; the channel is then registered
                                // with the read/write thread's selector.
                                _selectionKey.cancel();
                                readWriteThread.addConnection(conn);
                            } else {
                                if (tracer.InfoAvailable())
                                    tracer.Info("Connect to: " + connector + " is Failed. [CONNECT]");
                                _selectionKey.cancel();
                                connector.cancelConnect();
                                readWriteThread.addTask(connector.connectFailed);
                            }
                        } catch (java.io.IOException e) {
                            if (tracer.InfoAvailable())
                                tracer.Info("Connect to: " + connector + " is Failed. [CONNECT], " + e.getLocalizedMessage());
                            _selectionKey.cancel();

                            connector.cancelConnect();
                            readWriteThread.addTask(connector.connectFailed);
                        } catch (Exception e) {
                            if (tracer.ErrorAvailable())
                                tracer.Error(e);
                            _selectionKey.cancel();

                            connector.cancelConnect();
                            readWriteThread.addTask(connector.connectFailed);
                        }
                    } else {
                        // A key that is selected but not connectable is handled as a failure.
                        _selectionKey.cancel();

                        connector.cancelConnect();
                        readWriteThread.addTask(connector.connectFailed);
                    }
                }
            }
        }

        try {
            // Closed only after the loop ends, so a pending select is never cut off by the close.
            selector.close();
        } catch (java.io.IOException e) {
            if (tracer.InfoAvailable())
                tracer.Info("_selector.close(), " + connector + " is Failed. [CONNECT], " + e.toString());
        }
    }

    /**
     * The flag is cleared before wakeup so the woken loop exits rather than selecting again.
     */
    public void dispose() {
        _running = false;
        selector.wakeup();
        readWriteThread.dispose();
    }
}
