/*
 * Maps keys to values and keeps the keys in a TiLinkedList for ordering. hash finds each key's
 * list node and valueHash holds its value. Both put and get re-position an existing key through
 * list.kick. kickFirst and kickLast take a key off either end and remove it from both maps.
 */
package com.brilerix.ticommon.tiutil;

import com.brilerix.ticommon.titrace.TiTracer;

import java.util.concurrent.ConcurrentHashMap;

public class TiLinkedHashMap<K, V> {
	private static final TiTracer tracer = TiTracer.create(TiLinkedHashMap.class);
	TiLinkedList<K> list = new TiLinkedList<K>();
	ConcurrentHashMap<K, TiLinkedNode<K>> hash = new ConcurrentHashMap<K, TiLinkedNode<K>>();
	ConcurrentHashMap<K, V> valueHash = new ConcurrentHashMap<K, V>();

	public void put(final K node, final V value) {
		final TiLinkedNode<K> inList = hash.get(node);
		// A known key is re-positioned rather than inserted again, so each key keeps a single
		// node.
		if (inList != null) {
			list.kick(inList);
		} else {
			hash.put(node, list.put(node));
		}

		valueHash.put(node, value);
	}

	public K kickLast() {
		final TiLinkedNode<K> out = list.takeAwayLast();
		// The key leaves both maps as well as the list, so the three structures stay in step.
		hash.remove(out.object());
		valueHash.remove(out.object());
		return out.object();
	}

	public K kickFirst() {
		final TiLinkedNode<K> out = list.takeAwayFirst();
		hash.remove(out.object());
		valueHash.remove(out.object());
		return out.object();
	}

	public void printAll() {
		// The list cursor moves to the head even when info tracing is off; then get is called
		// until it returns null.
		list.moveToHead();
		if (tracer.InfoAvailable()) for (;;) {
			final TiLinkedNode<K> res = list.get();
			if (res == null) break;
			tracer.Info("list:" + res.object());
		}
	}
	
	public V get(final K key) {
		final TiLinkedNode<K> result = hash.get(key);
		if (result != null) {
			// A hit changes the order just as put does, so reads also decide which key sits at
			// each end.
			list.kick(result);
		}
		return valueHash.get(key);
	}
}
