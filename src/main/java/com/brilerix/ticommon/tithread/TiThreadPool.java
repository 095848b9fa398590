/*
 * A fixed set of started worker threads plus a queue of idle ones. addTask gives each task to an
 * idle thread if one is queued; otherwise it picks a random thread, and the task waits behind that
 * thread's work. Workers put themselves back on the idle queue after draining their tasks.
 */
package com.brilerix.ticommon.tithread;

import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TiThreadPool {
	private TiThread[] threads;
	private ConcurrentLinkedQueue<TiThread> idleThreads = new ConcurrentLinkedQueue<TiThread>();
	private Random random;
	public static TiThreadPool create(String name,int poolSize){
		return new TiThreadPool(name,poolSize);
	}
	private TiThreadPool(String name,int poolSize){
		threads = new TiThread[poolSize];
		for(int i = 0 ; i < poolSize ; i++){
			threads[i] = new TiThread(this,name + "-" + i);
			threads[i].start();
			idleThreads.add(threads[i]);
		}
		random = new Random(System.nanoTime());
	}
	public int size(){
		return threads.length;
	}
	public void addTask(Runnable r){
		acquireThread().addTask(r);
	}
	private TiThread acquireThread(){
		TiThread t = idleThreads.poll();
		if(t == null){
			// With none idle and poolSize 4, any of threads[0..3] may be picked. With poolSize 0,
			// nextInt throws IllegalArgumentException.
			t = threads[random.nextInt(threads.length)];
		}
		return t;
	}
	void releaseThread(TiThread t){
		idleThreads.add(t);
	}
	public void dispose(){
		for(TiThread t : threads){
			t.dispose();
		}
	}
}
