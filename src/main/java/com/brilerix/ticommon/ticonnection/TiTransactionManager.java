/*
 * Per-connection registry of transactions keyed by their request key, held in a concurrent map. It
 * creates transactions bound to itself. A transaction adds itself when its event is set and
 * removes itself when disposed, and dispose here disposes every transaction still registered.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.timessage.TiRequest;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

class TiTransactionManager {

	private TiConnection _conn;
	private ConcurrentHashMap<String, TiTransaction> _map;

	TiTransactionManager(TiConnection conn) {
		_conn = conn;
		_map = new ConcurrentHashMap<String, TiTransaction>();
	}

	static TiTransactionManager create(TiConnection conn) {
		TiTransactionManager manager = new TiTransactionManager(conn);
		return manager;
	}

	/**
	 * 以TiRequest为参数创建Transaction
	 * 
	 * @param req
	 * @return
	 */
	TiTransaction createTransaction(TiRequest req) {
		TiTransaction trans = new TiTransaction(req);
		trans.setManager(this);
		return trans;
	}

	/**
	 * Remove Transaction from Manager
	 * 
	 * @param trans
	 */
	void removeTransaction(TiTransaction trans) {
		// The two-argument remove deletes only while the key maps to this very transaction, so
		// disposing an older one never evicts a newer one stored under an equal key.
		_map.remove(trans.getKey(), trans);
	}

	/**
	 * 销毁所有Transaction
	 */
	void dispose() {
		Collection<TiTransaction> values = _map.values();
		// The map's iterator tolerates the removals each disposal makes through removeTransaction,
		// so no ConcurrentModificationException arises.
		for (TiTransaction trans : values) {
			trans.dispose();
		}
	}

	/**
	 * 获取TransactionManger的父TiConnection
	 * 
	 * @return
	 */
	TiConnection getConnection() {
		return _conn;
	}

	TiTransaction getTransaction(String key) {
		return _map.get(key);
	}

	void add(TiTransaction trans) {
		// A later transaction with an equal key replaces the earlier one.
		_map.put(trans.getKey(), trans);
	}

}
