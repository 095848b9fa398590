/*
 * Holds one shared pair of 50-entry LRU caches that map long keys to draft strings.
 */
package com.brilerix.im.util;

import android.support.v4.util.LruCache;

public class DraftCache {
    public static DraftCache instance = new DraftCache();
    public LruCache<Long, String> contentCache = new LruCache<Long, String>(50);
    public LruCache<Long, String> commentCache = new LruCache<Long, String>(50);

}
