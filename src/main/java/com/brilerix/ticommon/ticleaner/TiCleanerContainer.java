/*
 * Pairs one expiry in milliseconds with the list of objects that share it, for the cleaner thread
 * to scan.
 */
package com.brilerix.ticommon.ticleaner;

import com.brilerix.ticommon.tiutil.TiLinkedList;

public class TiCleanerContainer {
    long expireMillis;
    TiLinkedList<TiCleanerObject> objects;
    public TiCleanerContainer(long millis, TiLinkedList<TiCleanerObject> list) {
        expireMillis = millis;
        objects = list;
    }
}
