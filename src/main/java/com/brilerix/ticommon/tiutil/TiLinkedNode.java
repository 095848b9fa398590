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
	
	/**
	 * list must be set before this call; the constructor leaves it null.
	 */
	public void suicide() {
		list.remove(this);
	}
}
