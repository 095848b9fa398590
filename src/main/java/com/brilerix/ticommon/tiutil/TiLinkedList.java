/*
 * Keeps nodes in a synchronized doubly linked list. put and kick append at the tail. takeAwayFirst
 * and takeAwayLast detach the head or tail. moveToHead plus repeated get walk the list through a
 * cursor. Each node's list field records which list holds it, so kick and remove ignore nodes that
 * are not in this list.
 */
package com.brilerix.ticommon.tiutil;

/**
 * Doubly linked list of nodes ordered by last activity: put and kick go to the tail, so the head
 * is the node idle longest.
 */
public class TiLinkedList<K> {
	private TiLinkedNode<K> head;
	private TiLinkedNode<K> tail;
	/**
	 * Next node that get will return; null once the walk has passed the tail.
	 */
	private TiLinkedNode<K> cursor;
	/**
	 * Changed only by append and unlink.
	 */
	private int size;

	public synchronized TiLinkedNode<K> put(final K object) {
		final TiLinkedNode<K> node = new TiLinkedNode<K>(object);
		// Marks ownership; kick and remove check it.
		node.list = this;
		append(node);
		return node;
	}

	public synchronized void kick(final TiLinkedNode<K> node) {
		if (node.list != this) {
			return;
		}
		unlink(node);
		// Unlinking first keeps size unchanged and puts the node at the tail.
		append(node);
	}

	/**
	 * Removing a node that is no longer in this list does nothing.
	 */
	public synchronized void remove(final TiLinkedNode<K> node) {
		if (node.list != this) {
			return;
		}
		unlink(node);
		// Cleared so a second remove, or a kick after it, does nothing.
		node.list = null;
	}

	public synchronized TiLinkedNode<K> getFirst() {
		return head;
	}

	public synchronized TiLinkedNode<K> takeAwayFirst() {
		final TiLinkedNode<K> node = head;
		if (node != null) {
			remove(node);
		}
		return node;
	}

	public synchronized TiLinkedNode<K> takeAwayLast() {
		final TiLinkedNode<K> node = tail;
		if (node != null) {
			remove(node);
		}
		return node;
	}

	public synchronized void moveToHead() {
		cursor = head;
	}

	/**
	 * Returns the cursor's node and moves it on; call moveToHead first to start a walk from the
	 * head.
	 */
	public synchronized TiLinkedNode<K> get() {
		final TiLinkedNode<K> node = cursor;
		if (node != null) {
			cursor = node.next;
		}
		return node;
	}

	public synchronized int size() {
		return size;
	}

	private void append(final TiLinkedNode<K> node) {
		node.previous = tail;
		node.next = null;
		if (tail != null) {
			tail.next = node;
		} else {
			head = node;
		}
		tail = node;
		size++;
	}

	private void unlink(final TiLinkedNode<K> node) {
		// Moves the cursor past a node being unlinked, so a walk still goes on after the current
		// node is removed or kicked.
		if (cursor == node) {
			cursor = node.next;
		}
		if (node.previous != null) {
			node.previous.next = node.next;
		} else {
			head = node.next;
		}
		if (node.next != null) {
			node.next.previous = node.previous;
		} else {
			tail = node.previous;
		}
		// Detached links stop a removed node from reaching back into the list.
		node.previous = null;
		node.next = null;
		size--;
	}
}
