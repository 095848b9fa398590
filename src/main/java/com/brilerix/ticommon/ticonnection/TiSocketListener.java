/*
 * Opens a non-blocking server socket on an address and hands it to a TiSocketThreadListen, which
 * accepts connections and passes them on for reading and writing. The constructor fixes the pool
 * size, buffer size and idle timeout that every listen call passes to the new thread. All listen
 * overloads end in the InetSocketAddress variant. setProcessManager and setEvent must be called
 * before listen to take effect; if no process manager was set, a TiTransactionProcessManager is
 * created and kept.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiTransactionProcessManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

public class TiSocketListener {
    private static final TiTracer tracer = TiTracer.create(TiSocketListener.class);
    private int threadPoolSize, bufferSize, timeOut;
    private TiSocketThreadListen listenThread;
    private iSocketProcessManager processManager;
    private TiEventSocketAccept acceptEvent;

    public TiSocketListener(int threadPool, int rxtxBufferSize, int connectionIdleTimeOut) {
        this.threadPoolSize = threadPool;
        this.bufferSize = rxtxBufferSize;
        // The timeout is given in seconds and stored in milliseconds, so 30 becomes 30000.
        this.timeOut = connectionIdleTimeOut * 1000;
    }

    public void setProcessManager(iSocketProcessManager processManager) {
        this.processManager = processManager;
    }

    public void setEvent(TiEventSocketAccept event) {
        this.acceptEvent = event;
    }

    public void listen(int port, int backlog) {
        listen(port, backlog, acceptEvent);
    }

    public void listen(String ipPort, int backlog) {
        listen(ipPort, backlog, acceptEvent);
    }

    public void listen(int port, int backlog, TiEventSocketAccept event) {
        // The wildcard address binds every local IPv4 interface.
        listen("0.0.0.0", port, backlog, event);
    }

    public void listen(String ipPort, int backlog, TiEventSocketAccept event) {
        String[] endPoint = ipPort.split(":");
        listen(new InetSocketAddress(endPoint[0], Integer.valueOf(endPoint[1])), backlog, event);
    }

    public void listen(String ip, int port, int backlog, TiEventSocketAccept event) {
        listen(new InetSocketAddress(ip, port), backlog, event);
    }

    public void listen(InetSocketAddress endPoint, int backlog, TiEventSocketAccept event) {
        ServerSocketChannel _serverChannel = null;
        try {
            _serverChannel = ServerSocketChannel.open();

            _serverChannel.configureBlocking(false);
            // Set before bind, because accepted sockets take their receive buffer size from the
            // listening socket.
            _serverChannel.socket().setReceiveBufferSize(bufferSize);
            _serverChannel.socket().bind(endPoint, backlog);

            listenThread = new TiSocketThreadListen(_serverChannel, endPoint, threadPoolSize, bufferSize, timeOut, event);

            if (processManager == null)
                processManager = new TiTransactionProcessManager();

            listenThread.setProcessManager(processManager);
            listenThread.start();

            if (tracer.InfoAvailable())
                tracer.Info("Tcp Listener @" + _serverChannel.socket().getLocalSocketAddress());
        } catch (IOException e) {
            // The error is only logged and not rethrown, so a failed bind leaves the caller with
            // no thread started for this call.
            tracer.Error(e);
            if (_serverChannel != null) {
                try {
                    _serverChannel.close();
                } catch (IOException ignored) {
                }
            }
        }

    }

    /**
     * Only the thread from the most recent listen call is stopped, since each call overwrites
     * listenThread.
     */
    public void dispose() {
        if (listenThread != null) listenThread.dispose();
    }
}
