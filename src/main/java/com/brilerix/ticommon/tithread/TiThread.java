/*
 * A worker thread that runs queued Runnables one at a time in its own loop and puts itself back on
 * its pool's idle queue whenever its queue drains. dispose stops the loop after the task currently
 * running.
 */
package com.brilerix.ticommon.tithread;

import com.brilerix.ticommon.titrace.TiTracer;

import java.util.concurrent.LinkedBlockingQueue;

public class TiThread extends Thread{
	private static TiTracer tracer = TiTracer.create(TiThread.class);
	private LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
	private TiThreadPool pool;
	private boolean _running;
	public TiThread(TiThreadPool pool,String name){
		setPriority(Thread.MAX_PRIORITY);
		setName(name);
		this.pool = pool;
	}
	public void addTask(Runnable r){
		tasks.add(r);
	}
	@Override
	public void run() {
		_running = true;
		while(_running){
			try{
				Runnable r = tasks.take();
				if(r != null){
					r.run();
				}
			}
			catch(Throwable t){
				if(tracer.ErrorAvailable()){
					tracer.Error(t);
				}
			}
			
			finally{
				// Rejoin the idle queue only when nothing else is queued, so a thread with pending
				// work is not handed out as idle.
				if(_running && tasks.isEmpty()){
					pool.releaseThread(this);
				}						
			}
		}
	}
	public void dispose(){
		_running = false;
		// The empty task wakes a thread blocked in take(), so the loop re-checks _running and
		// exits.
		tasks.add(new Runnable(){
			@Override
			public void run() {}});
	}
}
