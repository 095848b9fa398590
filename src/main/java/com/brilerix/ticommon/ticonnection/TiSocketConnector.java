/*
 * Starts one TiSocketThreadConnect when constructed and hands each new TiConnector to it. The
 * connect overloads fill in a default timeout and buffer size. Timeouts are given in seconds and
 * converted to milliseconds before use. dispose stops the thread.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiTransactionProcessManager;

public class TiSocketConnector {
	private static final TiTracer tracer = TiTracer.create(TiSocketConnector.class);
	private int threadPoolSize;
	private int bufferSize;
	private int connectTimeoutMillis;
	private TiSocketThreadConnect connectThread;	

	public TiSocketConnector(int threadPoolSize, int bufferSize, int timeOut) {
		this(new TiTransactionProcessManager(), threadPoolSize, bufferSize, timeOut);
	}
	
	public TiSocketConnector(iSocketProcessManager manager, int threadPoolSize, int bufferSize, int timeOut) {
		this.threadPoolSize = threadPoolSize;
		this.bufferSize = bufferSize;
		// Seconds to milliseconds: for example, 10 becomes 10000.
		this.connectTimeoutMillis = timeOut * 1000;
		// connectThread is always null at this point in the constructor, so every instance starts
		// its own thread.
		if (connectThread == null) {
			connectThread = new TiSocketThreadConnect(manager, this.threadPoolSize, bufferSize, this.connectTimeoutMillis);
			connectThread.start();
		}
	}

	public TiConnector connect(String address, TiEventSocketConnect event) {
		// Uses a default connect timeout of 15 seconds.
		return connect(address, 15, event);		
	}
	
	public TiConnector connect(String address, int connectTimeout, TiEventSocketConnect event) {
		// Expects "host:port", so "host:8080" gives port 8080. Input without a colon throws
		// ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
		String[] ipEndPoint = address.split(":");
		return connect(ipEndPoint[0], Integer.parseInt(ipEndPoint[1]), this.bufferSize, connectTimeout, event);		
	}

	public TiConnector connect(String address, int port, int connectTimeout, TiEventSocketConnect event) {
		return connect(address, port, this.bufferSize, connectTimeout, event);
	}

	/**
	 * The returned connector lets the caller abort with stopConnect.
	 */
	public TiConnector connect(String address, int port, int bufferSize, int connectTimeout, TiEventSocketConnect event) {
		TiConnector connector = new TiConnector(address, port, bufferSize, event);
		connector.setTimeOut(connectTimeout * 1000);
		connectThread.addConnector(connector);
		if(tracer.InfoAvailable()){
			tracer.Info("TiConnector connect to: @R/" + address + ":" + port + ", timeout: " + connectTimeout);
		}
		return connector;
	}
	
	public void dispose(){
		if(connectThread != null){
			connectThread.dispose();
		}
	}	
	
}
