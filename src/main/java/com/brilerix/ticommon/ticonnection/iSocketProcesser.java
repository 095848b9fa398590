/*
 * Per-connection handler that is given an event object, read data, disposal and disconnect
 * notices.
 */
package com.brilerix.ticommon.ticonnection;

import java.nio.ByteBuffer;

public interface iSocketProcesser {

    void setEvent(Object event);

    void read(TiConnection connection, ByteBuffer reader);

    void dispose(TiConnection connection);

    void onDisconnected(TiConnection connection);
}
