package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class is a recycled Thread object. It points to different workload dynamically. 
 * 
 *
 */
public class TiThreadWorker extends Thread {
	private static final TiTracer	tracer			= TiTracer.create(TiThreadWorker.class);

	/**
	 * Shared queue of idle workers owned by TiTcpSocket.
	 */
	private LinkedBlockingQueue<TiThreadWorker> _list;
	private LinkedBlockingQueue<TiThreadAgent>	_agentQueue;
	private boolean					_running;

	public TiThreadWorker(LinkedBlockingQueue<TiThreadWorker> list) {
		setPriority(Thread.MAX_PRIORITY);
		_list = list;
		_running = true;
		_agentQueue = new LinkedBlockingQueue<TiThreadAgent>();
	}
	public void run() {
		TiThreadAgent agent = null;
		while(_running) {
			if(agent == null) {
				// Work queued while busy is taken before the worker reports itself idle again.
				agent = _agentQueue.poll();
			}
			
			if(agent == null) {
				// Listed as idle before blocking, so a caller that takes it can queue work while
				// it waits.
				_list.add(this);
				try {
					agent = _agentQueue.take();
				} catch (InterruptedException e) {
					tracer.Error("TiThreadWorker Exception. Obj: " + agent, e);
				}
			}else {
				try {
					agent.process();
				}catch(Exception e) {
					// An agent's exception is logged and the worker keeps running.
					tracer.Error("TiThreadWorker Exception. Obj: " + agent, e);
				}
				agent = null;
			}
		}
	}
	/**
	 * Set new entrance and let the worker work on it.
	 * 
	 * @param pointer This is the new work.
	 */
	public void setAgentAndWorkingOn(TiThreadAgent pointer) {
		if(pointer != null) _agentQueue.add(pointer);
	}
	void exit() {
		_running = false;
		// The empty agent wakes a worker blocked in take so the loop sees _running false.
		_agentQueue.add(new TiThreadAgent() {
			@Override
			public void process() {}
		});
	}
}
