/*
 * Accepts incoming TCP connections on one selector thread for a server channel that
 * TiSocketListener has already bound. Each accepted socket is made non-blocking, tuned and wrapped
 * in a TiConnection, then handed to an owned TiSocketThreadReadWrite. That thread registers the
 * connection and runs its pendingTask on its pool, which attaches a processer from processManager,
 * sets the timeout, raises the accept event and enables reading. setProcessManager must be called
 * before the first connection is accepted, because the pending task reads the field when it runs.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class TiSocketThreadListen extends Thread {
    private static final TiTracer tracer = TiTracer.create(TiSocketThreadListen.class);

    private ServerSocketChannel serverChannel;
    private InetSocketAddress address;
    private Selector selector;
    private iSocketProcessManager processManager;
    private TiSocketThreadReadWrite readWriteThread;
    private TiEventSocketAccept event;
    private boolean _running;
    private int bufferSize, timeOut;

    TiSocketThreadListen(ServerSocketChannel serverChannelEndPoint, InetSocketAddress endPoint, int readWriteThreadPoolSize, int readWriteBufferSize, int timeOut, TiEventSocketAccept event) {
        readWriteThread = new TiSocketThreadReadWrite(endPoint.toString(), readWriteThreadPoolSize);
        readWriteThread.start();

        this.serverChannel = serverChannelEndPoint;
        this.address = endPoint;
        this.bufferSize = readWriteBufferSize;
        this.timeOut = timeOut;
        this.event = event;
        _running = true;

        setName("Listen: " + address.toString());
        setPriority(Thread.MAX_PRIORITY);

        try {
            selector = Selector.open();
            // Accept interest is registered here, so the run loop only needs to select.
            serverChannel.register(selector, SelectionKey.OP_ACCEPT);
        } catch (Exception e) {
            if (tracer.ErrorAvailable())
                tracer.Error(e);
        }
    }

    void setProcessManager(iSocketProcessManager processManager) {
        this.processManager = processManager;
    }

    @Override
    public void run() {
        SocketChannel _channel = null;
        int _selectCount = 0;
        while (_running) {
            try {
                // After a wakeup from dispose, select returns 0 and the loop re-checks _running.
                _selectCount = selector.select();
            } catch (Exception e) {
                if (tracer.ErrorAvailable())
                    tracer.Error(e);
            }

            if (tracer.DebugAvailable())
                tracer.Debug("Listener - SelectedKeys: " + _selectCount + ", RegKeys: " + selector.keys().size());

            if (_selectCount > 0) {
                Iterator<SelectionKey> i = selector.selectedKeys().iterator();
                while (i.hasNext()) {
                    SelectionKey _selectionKey = i.next();
                    // Removed by hand so the key is not reported again from a stale selected set.
                    i.remove();

                    if (_selectionKey.isAcceptable()) {
                        // Accepts until accept returns null, meaning no more pending connections,
                        // so one ready event drains the whole backlog.
                        do {
                            try {
                                // Reset first: if accept itself throws, _channel stays null, the
                                // catch closes nothing and the do-while ends.
                                _channel = null;
                                _channel = serverChannel.accept();
                                if (_channel == null) break;

                                _channel.configureBlocking(false);
                                // Disables Nagle's algorithm so small writes are sent without
                                // delay.
                                _channel.socket().setTcpNoDelay(true);
                                _channel.socket().setSendBufferSize(bufferSize);
                                _channel.socket().setReceiveBufferSize(bufferSize);

                                final TiConnection conn = TiConnection.create(_channel, bufferSize);
                                // Runs on the read/write pool after registration; the accept event
                                // fires before addReadKey, so the handler is in place before any
                                // data arrives.
                                conn.pendingTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        conn.setProcesser(processManager.get(conn));
                                        conn.setTimeOut(timeOut);

                                        if (tracer.InfoAvailable())
                                            tracer.Info("Connection: " + conn.toString() + " is Accepted. [ACCEPT], connection timeOut: " + timeOut);

                                        if (event != null)
                                            event.accept(conn);

                                        conn.addReadKey();
                                    }
                                };

                                readWriteThread.addConnection(conn);
                            } catch (Exception e) {
                                if (tracer.ErrorAvailable())
                                    tracer.Error(e);
                                // A channel that fails during setup is closed; _channel stays
                                // non-null, so the loop goes on to accept the next connection.
                                if (_channel != null) {
                                    try {
                                        _channel.close();
                                    } catch (IOException ce) {
                                        if (tracer.ErrorAvailable())
                                            tracer.Error(ce);
                                    }
                                }
                            }
                        } while (_channel != null);
                    }
                }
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
     * Stops this loop and the read/write thread with its pool; the server channel itself is not
     * closed here.
     */
    void dispose() {
        _running = false;
        selector.wakeup();
        readWriteThread.dispose();
    }
}
