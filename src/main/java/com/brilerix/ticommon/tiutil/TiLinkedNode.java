/*
 * Node of a TiLinkedList holding one key; list, previous and next are package-private so the
 * owning list can link and unlink it.
 */
package com.brilerix.ticommon.tiutil;

public class TiLinkedNode<K> {
	private K _object;
	TiLinkedList<K> list;
	TiLinkedNode<K> previous;
	TiLinkedNode<K> next;

	public TiLinkedNode(final K node) {
		_object = node;
	}

	public K object() {
		return _object;
	}
	
	public void suicide() {
		// The owner is read once, so the null check and the call use the same list; a detached
		// node does nothing.
		TiLinkedList<K> owner = list;
		if (owner != null) {
			owner.remove(this);
		}
	}

	public void kick() {
		TiLinkedList<K> owner = list;
		if (owner != null) {
			owner.kick(this);
		}
	}
}
