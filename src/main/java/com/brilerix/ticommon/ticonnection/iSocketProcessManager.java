/*
 * Hands out a processer for each connection and takes it back afterwards.
 */
package com.brilerix.ticommon.ticonnection;

public interface iSocketProcessManager {
    iSocketProcesser get(TiConnection connection);

    void put(iSocketProcesser processer);
}
