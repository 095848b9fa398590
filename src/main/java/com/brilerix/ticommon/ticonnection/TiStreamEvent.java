/*
 * Callbacks for raw stream connections: data received and disconnect notices.
 */
package com.brilerix.ticommon.ticonnection;

import java.nio.ByteBuffer;

public interface TiStreamEvent {
    void disconnected(TiConnection connection);

    void received(TiConnection connection, ByteBuffer buffer);
}
