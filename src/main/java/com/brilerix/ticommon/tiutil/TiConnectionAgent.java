/*
 * Keeps a fixed pool of 100000 reusable connection agents, built once at class load. take hands
 * out a free agent and reset clears one and returns it to the pool. get finds the agent for a
 * TiPID by its connection id, which doubles as the index into the pool.
 */
package com.brilerix.ticommon.tiutil;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiHeaderType;
import com.brilerix.ticommon.titrace.TiTracer;

import java.util.concurrent.ConcurrentLinkedQueue;

public class TiConnectionAgent {
	private static final TiTracer tracer = TiTracer.create(TiConnectionAgent.class);
	private static ConcurrentLinkedQueue<TiConnectionAgent> _queue = new ConcurrentLinkedQueue<TiConnectionAgent>();
	/**
	 * Sized by the literal 100000, which matches MAX_CONNECTION_AGENTS; the static block below
	 * must stay after this field and _queue, or it would run against null.
	 */
	private static TiConnectionAgent[] _agents = new TiConnectionAgent[100000];
	private final static int MAX_CONNECTION_AGENTS = 100000;
	
	static {
		for (int i = 0; i < MAX_CONNECTION_AGENTS; ++i) {
			_agents[i] = new TiConnectionAgent(i);
			_queue.add(_agents[i]);
		}
	}
	
	private final int _id;
	private TiPID _pid;
	private TiHeader _fpid;
	private long _userId;
	private TiConnection _conn;
	private TiHeader _from;
	
	TiConnectionAgent(int id) {
		_id = id;
	}
	
	/**
	 * The connection id must lie in 0..99999, or the array index throws; the agent is returned
	 * whether or not it is in use.
	 */
	public static TiConnectionAgent get(final TiPID pid) {
		return _agents[pid.getConnectionId()];
	}
	
	/**
	 * Null is ignored; a non-null agent is cleared and requeued so take can hand it out again.
	 */
	public static void reset(final TiConnectionAgent ca) {
		if (ca != null) {
			ca.reset();
			_queue.add(ca);
		}
	}	
	
	private void reset() {
		_pid = null;
		_fpid = null;
		// -1 marks an agent with no sender; a never-reset agent still holds the field default 0.
		_userId = -1;
		_conn = null;
		_from = null;
	}
	
	public void setPID(final TiPID pid) {
		_pid = pid;
	}
	
	public TiPID getPID() {
		return _pid;
	}

	public TiHeader getFPIDHeader() {
		if (_fpid == null) {
			// Built lazily from the current PID and cached until reset, so setPID must come first
			// or this throws on a null _pid.
			_fpid = new TiHeader(TiHeaderType.FPID, _pid.getBytes());
		}
		return _fpid;
	}
	
	public void setConnection(final TiConnection conn) {
		_conn = conn;
	}
	
	public TiConnection getConnection() {
		return _conn;
	}
	
	public void setFromHeader(final TiHeader from) {
		_from = from;
		// The user id is read from the header's long value, so from must be non-null.
		_userId = _from.getLong();
	}
	
	public TiHeader getFromHeader() {
		return _from;
	}
	
	public long getUserId() {
		return _userId;
	}
	
	public int getId() {
		return _id;
	}
	
	public boolean isEmpty() {
		return _pid == null;
	}

	public static TiConnectionAgent take() {
		if (tracer.InfoAvailable()) tracer.Info("TiConnectionAgent Left: " + _queue.size());
		
		// Blocks until some agent is returned: each empty poll waits 5 ms on the queue's monitor,
		// then polls again.
		while (true) {
			TiConnectionAgent result = _queue.poll();
			if (result != null) {
				return result;
			}
			
			try {
				// wait requires holding the queue's monitor
				synchronized (_queue) {
					_queue.wait(5);
				}
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
