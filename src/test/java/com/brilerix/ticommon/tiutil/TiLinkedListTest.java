/*
 * Tests a linked list ordered by last activity. kick() moves a node to the tail, so getFirst() is
 * the least recently active node. It also checks that a node can be removed repeatedly without
 * changing the count.
 */
package com.brilerix.ticommon.tiutil;

import static org.junit.Assert.*;

import org.junit.Test;

public class TiLinkedListTest {
    @Test
    public void keptInOrderOfLastActivityAndRemovedSafelyTwice() {
        TiLinkedList<String> list = new TiLinkedList<String>();
        TiLinkedNode<String> a = list.put("a");
        TiLinkedNode<String> b = list.put("b");
        list.put("c");
        // The order goes from a, b, c to b, c, a.
        a.kick();
        assertSame(b, list.getFirst());

        // Removing b three times in total, twice through the node and once through the list,
        // leaves the size at 2, not lower.
        b.suicide();
        b.suicide();
        list.remove(b);
        assertEquals(2, list.size());

        // After moveToHead, get() walks from the head, c then a, and returns null at the end.
        list.moveToHead();
        assertEquals("c", list.get().object());
        assertEquals("a", list.get().object());
        assertNull(list.get());

        assertEquals("a", list.takeAwayLast().object());
        assertEquals("c", list.takeAwayFirst().object());
        assertNull(list.getFirst());
        // Kicking a node already taken out of the list does not put it back.
        a.kick();
        assertEquals(0, list.size());
    }
}
