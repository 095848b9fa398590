/*
 * Forwards received bytes and disconnect notices to a TiStreamEvent set through setEvent, and on
 * dispose returns itself to its manager's pool. dispose does not clear the event, so a reused
 * processer keeps the previous event until setEvent is called again.
 */
package com.brilerix.ticommon.ticonnection;

import java.nio.ByteBuffer;

public class TiStreamProcesser implements iSocketProcesser {
    private TiStreamProcessManager processManager;
    private TiStreamEvent event;

    public TiStreamProcesser(TiStreamProcessManager processManager, TiConnection connection) {
        this.processManager = processManager;
    }

    @Override
    public void setEvent(Object event) {
        this.event = (TiStreamEvent) event;
    }

    @Override
    public void read(TiConnection connection, ByteBuffer reader) {
        event.received(connection, reader);
    }

    @Override
    public void dispose(TiConnection connection) {
        processManager.put(this);
    }

    @Override
    public void onDisconnected(TiConnection connection) {
        if (event != null) event.disconnected(connection);
    }
}
