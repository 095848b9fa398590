/*
 * Tracks one request/response exchange on a connection. An outgoing exchange is armed by setEvent:
 * it stamps a new sequence number on the request, registers the transaction in its processer under
 * the request key and sets an expiry. A final response, the expiry or a closed connection then
 * ends it, clears its event and hands the outcome to that event. An incoming request is wrapped in
 * an unregistered transaction and answered through the sendResponse overloads, which neither
 * register nor expire anything.
 */
package com.brilerix.ticommon.titransaction;

import com.brilerix.ticommon.ticleaner.TiCleanerObject;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventTransaction;
import com.brilerix.ticommon.timessage.TiBody;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titrace.TiTracer;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class TiTransaction extends TiCleanerObject {
	private static final TiTracer tracer = TiTracer.create(TiTransaction.class);
	/**
	 * Defaults to 30 000 ms. initialize affects transactions armed afterwards, since setEvent
	 * reads the value on each call.
	 */
	private static long timeoutMillis = 1000 * 30;
	/**
	 * Process-wide counter. Each setEvent call stamps the next value on its request.
	 */
	private static final AtomicInteger sequence = new AtomicInteger(0);
	
	public static void initialize(long millis){
		timeoutMillis = millis;
	}
	
	private TiResponse response;
	private TiEventTransaction event;
	private TiTransaction stateTransaction;
	private Object stateObject;
	private TiConnection connection;
	private TiTransactionProcesser processer;
	private TiRequest request;

	/**
	 * Only TiTransactionProcesser builds these, passing its current connection and itself.
	 */
	TiTransaction(TiConnection conn, TiTransactionProcesser processer, TiRequest req) {
		connection = conn;
		this.processer = processer;
		request = req;
	}

	public TiConnection getConnection(){
		return connection;
	}
	
	String getKey() {
		return request.getKey();
	}

	public TiRequest getRequest() {
		return request;
	}

	public TiResponse getResponse() {
		return response;
	}

	public TiResponse buildResponse() {
		return buildResponse(TiResponseCode.OK);
	}
	
	/**
	 * Kept so that getResponse and the deprecated no-argument sendResponse can reuse it.
	 */
	public TiResponse buildResponse(byte code) {
		response = new TiResponse(request, code);
		return response;
	}

	public void sendRequestOnEvent(TiEventTransaction event){
		setEvent(event);
		// Registering before sending lets a fast reply find the transaction in the processer's
		// map.
		sendRequest(null,null);
	}
	
	public void sendRequestOnEvent(TiEventTransaction event,Runnable sendSuccess){
		setEvent(event);
		sendRequest(sendSuccess,null);
	}
	
	public void sendRequestOnEvent(TiEventTransaction event,Runnable sendSuccess,Runnable sendFailed){
		setEvent(event);
		sendRequest(sendSuccess,sendFailed);
	}
	
	public void sendRequest(){
		sendRequest(null,null);
	}
	
	public void sendRequest(Runnable sendSuccess){
		sendRequest(sendSuccess,null);
	}
	/**
	 * Without a prior setEvent the request is still sent, but nothing is registered, so its reply
	 * is logged as out-of-band.
	 */
	public void sendRequest(Runnable sendSuccess,Runnable sendFailed) {
		boolean result;
		// The log text is built only when Info tracing is on and is handed to the connection along
		// with the bytes.
		if(tracer.InfoAvailable()){
			String log = "send Ti" + request.getMessageType() + " " + connection.toString() + ". key: " + request.getMessageName() + "[" + request.getKey() + "]\r\n" + request;
			result = connection.sendBuffer(ByteBuffer.wrap(request.toBytes()),sendSuccess,sendFailed,log);
		}
		else{
			result = connection.sendBuffer(ByteBuffer.wrap(request.toBytes()),sendSuccess,sendFailed);
		}
		
		// A false result means the connection refused the buffer. sendFailed runs on the caller's
		// thread, then dispose unregisters the transaction.
		if(!result){
			if(tracer.InfoAvailable()){
				tracer.Info("sendRequest Failed, Conn: " + connection + " is not Connected. Request:\r\n" + request);
			}
			if(sendFailed != null){
				sendFailed.run();
			}
			dispose();
		}
	}
	
	@Deprecated
	public synchronized void sendResponse() {
		// Sends the stored response, or an OK response built now if none was built.
		if (response == null) {
			TiResponse rsp = buildResponse();
			sendResponse(rsp);
		} else {
			sendResponse(response);
		}
	}

	public void sendResponse(TiResponse rsp) {
		sendResponse(rsp,null,null);
	}
	
	public void sendResponse(TiResponse rsp,Runnable sendSuccess) {
		sendResponse(rsp,sendSuccess,null);
	}
	
	public void sendResponse(TiResponse rsp,Runnable sendSuccess,Runnable sendFailed) {
		boolean result;
		if(tracer.InfoAvailable()){
			String log = "send Ti" + rsp.getMessageType() + " " + connection.toString() + ". key: " + rsp.getMessageName() + "[" + rsp.getKey() + "]\r\n" + rsp;
			result = connection.sendBuffer(ByteBuffer.wrap(rsp.toBytes()),sendSuccess,sendFailed,log);
		}
		else{
			result = connection.sendBuffer(ByteBuffer.wrap(rsp.toBytes()),sendSuccess,sendFailed);
		}
		
		// Unlike sendRequest, a failed response send does not dispose the transaction.
		if(!result){
			if(tracer.InfoAvailable()){
				tracer.Info("SendResponse Failed, Conn: " + connection + " is not Connected. Response:\r\n" + rsp);
			}
			
			if(sendFailed != null){
				sendFailed.run();
			}
		}
	}
	
	public void sendResponse(byte responseCode){
		TiResponse rsp = new TiResponse(request,responseCode);
		sendResponse(rsp);
	}
	
	public void sendResponse(byte responseCode,byte[] error){
		TiResponse rsp = new TiResponse(request,responseCode);
		rsp.setBody(new TiBody(error));
		sendResponse(rsp);
	}
	
	public void sendResponse(byte responseCode,String error){
		TiResponse rsp = new TiResponse(request,responseCode);
		rsp.setBody(new TiBody(error));
		sendResponse(rsp);
	}
	
	public void sendResponse(byte responseCode,TiBody body){
		TiResponse rsp = new TiResponse(request,responseCode);
		rsp.setBody(body);
		sendResponse(rsp);
	}
	
	public void sendResponse(byte responseCode,Runnable sendSucess){
		TiResponse rsp = new TiResponse(request,responseCode);
		sendResponse(rsp,sendSucess);
	}
	
	public void sendResponse(byte responseCode,Runnable sendSucess,Runnable sendFailed){
		TiResponse rsp = new TiResponse(request,responseCode);
		sendResponse(rsp,sendSucess,sendFailed);
	}

	public Object getStateObject() {
		return stateObject;
	}

	public void setStateObject(Object stateObject) {
		this.stateObject = stateObject;
	}

	public void setStateTransaction(TiTransaction trans) {
		stateTransaction = trans;
	}

	public TiTransaction getStateTransaction() {
		return stateTransaction;
	}

	public void setEvent(TiEventTransaction event) {
		// Stamps the next sequence number, registers under the request key, then passes
		// timeoutMillis to the cleaner base, so calling it again re-arms the same transaction.
		request.setCsquence(sequence.getAndIncrement());
		this.event = event;
		processer.registerTransaction(this);
		if(tracer.InfoAvailable()){
			tracer.Info("Transaction setEvent: " + this);
		}
		setClearnerExpire(timeoutMillis);
		
	}

	void receiveResponse(TiResponse rsp) {
		response = rsp;
		TiEventTransaction event = null;
		// a response with id -13 keeps the transaction alive instead of ending it
		if (response.getId() != TiResponseCode.Pending) {
			// A final response reads and clears the event under the same lock as fireTimeout, so
			// whichever of the two runs first gets the event and the other sees null.
			synchronized (this) {
				event = this.event;
				dispose();
			}
		} else {
			event = this.event;
			// A pending reply leaves the transaction registered, calls keepAlive on the cleaner
			// base and still notifies the event.
			super.keepAlive();
		}
		
		// The event is called outside the lock, so a listener that sends or blocks does not hold
		// this transaction's monitor.
		if(event != null){
			event.responseReceived(this, response);
		}
	}

	/**
	 * Reached from onCleanUp when the cleaner expires the transaction, and from the processer when
	 * its connection is disposed.
	 */
	void fireTimeout() {
		TiEventTransaction event = null;
		synchronized (this) {
			event = this.event;			
			dispose();
		}
		if(tracer.InfoAvailable()){
			tracer.Info("Transaction Timeout: " + connection.toString() + ". key: " + toString() + ". Event:" + event + "\r\n" + request);
		}
		if(event != null){
			event.timeOut(this);
		}		
	}
	
	@Override
	public String toString(){
		StringBuffer str = new StringBuffer();
		str.append("[Transaction: ");
		str.append(TiRequestMethod.get(request.getMethod()));
		str.append(" -> ");
		str.append(getKey());
		str.append("]");
		return str.toString();
	}

	/**
	 * Removes the map entry by key, so a later response with the same key is logged by the
	 * processer as out-of-band.
	 */
	private void dispose() {
		processer.removeTransaction(getKey());
		event = null;
		super.suicide();
		if(tracer.InfoAvailable()){
			tracer.Info("Dispose Transaction: " + toString());
		}
	}
	
	@Override
	protected void onCleanUp() {
		fireTimeout();
	}
}
