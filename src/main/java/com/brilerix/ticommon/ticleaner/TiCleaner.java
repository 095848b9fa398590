/*
 * Schedules objects for expiry. put files each TiCleanerObject in a linked list keyed by its
 * expiry in milliseconds, creates that list and its container on first use, and wakes the single
 * cleaner thread. The thread iterates containers, a copy-on-write list, so put can add new
 * expiries while a scan runs. The static block starts the thread with a pool of three when the
 * class loads.
 */
package com.brilerix.ticommon.ticleaner;

import com.brilerix.ticommon.tiutil.TiLinkedList;
import com.brilerix.ticommon.tiutil.TiLinkedNode;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TiCleaner {
    public static TiCleanerThread Instance;
    private static HashMap<Long, TiLinkedList<TiCleanerObject>> cleanerLists = new HashMap<Long, TiLinkedList<TiCleanerObject>>();
    static CopyOnWriteArrayList<TiCleanerContainer> containers = new CopyOnWriteArrayList<TiCleanerContainer>();

    static {
        initialize(3);
    }

    public static synchronized void initialize(int cleanerThreadPoolSize)
    {
        if(Instance == null)
        {
            Instance = new TiCleanerThread(cleanerThreadPoolSize);
            Instance.start();
        }
    }

    /**
     * A list is created once for each distinct millis value and is never removed, so containers
     * grows with the number of different expiries used.
     */
    public static synchronized TiLinkedNode<TiCleanerObject> put(Long millis, TiCleanerObject obj)
    {
        TiLinkedList<TiCleanerObject> list = cleanerLists.get(millis);
        if(list == null)
        {
            list = new TiLinkedList<TiCleanerObject>();
            cleanerLists.put(millis, list);
            containers.add(new TiCleanerContainer(millis, list));
        }

        TiLinkedNode<TiCleanerObject> node = list.put(obj);
        Instance.wakeup(millis);
        return node;
    }

    public static synchronized void dispose()
    {
        Instance.dispose();
        Instance = null;
    }

    public static String report() {
        StringBuffer strBuffer = new StringBuffer();

        strBuffer.append("TiCleaner Report:\r\n");
        for (TiCleanerContainer container:containers) {
            strBuffer.append("Expire: " + container.expireMillis + ", class: " + container.objects.getClass().getName() + ", size: " + container.objects.size() + ".\r\n");
        }

        return strBuffer.toString();
    }
}
