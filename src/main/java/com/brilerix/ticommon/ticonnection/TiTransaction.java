/*
 * Tracks one request and its response over a connection. TiTransactionManager.createTransaction
 * builds the transaction and sets its manager. setEvent then stamps a sequence number on the
 * request, attaches the shared cleaner, registers the transaction in the manager and marks it
 * available. A response arrives through receiveResponse, while expiry or a failed send goes
 * through disposal into onDispose and eventTimeOUT; the _available flag lets at most one of a
 * final response and a timeout reach the event. The sendResponse overloads serve the receiving
 * side, building or accepting a response and writing it on the manager's connection.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.ticleaner.TiCleanerObject;
import com.brilerix.ticommon.ticleaner.TiCleanerThread;
import com.brilerix.ticommon.timessage.TiBody;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titrace.TiTracer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TiTransaction extends TiCleanerObject {
	private static final TiTracer _tracer = TiTracer.create(TiTransaction.class);
	/**
	 * Process-wide counter shared by every transaction: the first setEvent gets 0, the next 1, and
	 * after Integer.MAX_VALUE the value wraps to Integer.MIN_VALUE.
	 */
	private static AtomicInteger _cseq = new AtomicInteger(0);

	/**
	 * One cleaner thread for all transactions, created by the first initialize; setEvent and
	 * updateExpireDateTime both read it, so initialize must run before either.
	 */
	private static TiCleanerThread CleanerThread;

	/**
	 * 初始化TransactionCleanner
	 * 
	 * @param expire_seconds
	 */
	public static synchronized void initialize(int expire_seconds) {
		// Later calls start no second thread and only change the expiry of the existing one;
		// synchronized keeps two concurrent first calls from both creating a thread.
		if (CleanerThread == null) {
			CleanerThread = new TiCleanerThread(expire_seconds);
			CleanerThread.setName("TransactionCleanerThread");
			CleanerThread.start();
		} else {
			updateExpireDateTime(expire_seconds);
		}
	}

	/**
	 * 更新Cleanner过期时长
	 * 
	 * @param expireInSeconds
	 */
	public static void updateExpireDateTime(int expireInSeconds) {
		CleanerThread.updateExpireDateTime(expireInSeconds);
	}

	private TiRequest _request;
	private TiResponse _response;

	private TiEventTransaction _event;

	/**
	 * True from setEvent until a final response, a timeout or a disposal claims it; whichever
	 * clears it first is the one that reaches the event.
	 */
	private AtomicBoolean _available;

	private TiTransactionManager _manager;

	/**
	 * Caller-owned values carried with the transaction; this class only stores and returns them.
	 */
	private Object _stateObject;
	private TiTransaction _stateTransaction;

	TiTransaction(TiRequest req) {
		_request = req;
		// A transaction starts unavailable, so a final response or a disposal before setEvent
		// delivers nothing to the event.
		_available = new AtomicBoolean(false);
	}

	/**
	 * 以Message形式发出请求
	 */
	public void sendRequest() {
		// When the connection is down, disposal removes the transaction from the manager and, if
		// setEvent already ran, fires the timeout event, so the caller learns of the failure as a
		// timeout.
		if (_manager.getConnection().isTcpConnected())
			_manager.getConnection().sendMessage(_request);
		else {
			if (_tracer.InfoAvailable())
				_tracer.Info("sendRequest Failed, Conn[" + _manager.getConnection() + "] is not Connected. Request:\r\n" + _request);
			dispose();
		}
	}

	/**
	 * 以Message形式发出请求
	 */
	public void sendRequest(TiConnection.SendCallback callback) {
		if (_manager.getConnection().isTcpConnected())
			_manager.getConnection().sendMessage(_request, callback);
		else {
			// The callback hears of the failure first; the disposal after it may then also raise
			// the timeout event.
			callback.sendFailed();
			if (_tracer.InfoAvailable())
				_tracer.Info("sendRequest Failed, Conn[" + _manager.getConnection() + "] is not Connected. Request:\r\n" + _request);
			dispose();
		}
	}

	/**
	 * 发送TiResponse
	 */
	public void sendResponse() {
		// Without a prepared response, a default one with code -16 is built and kept; unlike the
		// request path, neither branch disposes the transaction.
		if (_response == null) {
			_response = buildResponse();
		}
		if (_manager.getConnection().isTcpConnected()) {
			_manager.getConnection().sendMessage(_response);
		} else if (_tracer.InfoAvailable())
			_tracer.Info("SendResponse Failed, Conn[" + _manager.getConnection() + "] is not Connected. Response:\r\n" + _response);
	}

	/**
	 * 发送TiResponse
	 */
	public void sendResponse(TiResponse rsp) {
		// A response lacking a Csequence is neither stored nor sent; only an error is traced.
		if (rsp.getCsquence() != null) { // 需要有Csequence
			_response = rsp;
			sendResponse();
		} else {
			if (_tracer.ErrorAvailable())
				_tracer.Error("SendResponse Failed, need Csequence. Response:\r\n" + rsp);
		}
	}

	/**
	 * 发送TiResponse
	 */
	public void sendResponse(TiResponse rsp, TiConnection.SendCallback callback) {
		// On the disconnected path the callback hears sendFailed; when the Csequence is missing,
		// only an error is traced and the callback is not invoked.
		if (rsp.getCsquence() != null) { // 需要有Csequence
			_response = rsp;
			if (_manager.getConnection().isTcpConnected())
				_manager.getConnection().sendMessage(_response, callback);
			else {
				callback.sendFailed();
				if (_tracer.InfoAvailable())
					_tracer.Info("SendResponse Failed, Conn[" + _manager.getConnection() + "] is not Connected. Response:\r\n" + _response);
			}
		} else {
			if (_tracer.ErrorAvailable())
				_tracer.Error("SendResponse Failed, need Csequence. Response:\r\n" + _response);
		}
	}

	/**
	 * 以指定ExceptionCode发送TiResponse消息
	 * 
	 * @param responseCode
	 *            -- ExceptionCode
	 */
	public void sendResponse(byte responseCode) {
		// Each of these overloads replaces any earlier response with a new one built from the
		// request, so the no-argument sendResponse sends it instead of building the default.
		_response = new TiResponse(_request, responseCode);
		sendResponse();
	}

	/**
	 * 以指定ExceptionCode发送TiResponse消息
	 * 
	 * @param responseCode
	 *            -- ExceptionCode
	 * @param error
	 */
	public void sendResponse(byte responseCode, byte[] error) {
		_response = new TiResponse(_request, responseCode);
		_response.setBody(new TiBody(error));
		sendResponse();
	}

	/**
	 * 以指定ExceptionCode发送TiResponse消息
	 * 
	 * @param responseCode
	 *            -- ExceptionCode
	 * @param error
	 */
	public void sendResponse(byte responseCode, String error) {
		_response = new TiResponse(_request, responseCode);
		_response.setBody(new TiBody(error));
		sendResponse();
	}

	/**
	 * 以指定ExceptionCode发送TiResponse消息
	 * 
	 * @param responseCode
	 *            -- ExceptionCode
	 * @param body
	 */
	public void sendResponse(byte responseCode, TiBody body) {
		_response = new TiResponse(_request, responseCode);
		_response.setBody(body);
		sendResponse();
	}

	/**
	 * 以指定ExceptionCode发送TiResponse消息
	 * 
	 * @param responseCode
	 * @param callbcak
	 */
	public void sendResponse(byte responseCode, TiConnection.SendCallback callbcak) {
		_response = new TiResponse(_request, responseCode);
		sendResponse(_response, callbcak);
	}

	/**
	 * @return the stateObject
	 */
	public Object getStateObject() {
		return _stateObject;
	}

	/**
	 * @param stateObject
	 *            the stateObject to set
	 */
	public void setStateObject(Object stateObject) {
		_stateObject = stateObject;
	}

	public void setStateTransaction(TiTransaction trans) {
		_stateTransaction = trans;
	}

	/**
	 * @return the stateTransaction
	 */
	public TiTransaction getStateTransaction() {
		return _stateTransaction;
	}

	/**
	 * 设置为新建立的Transaction
	 * 
	 * @param event
	 */
	public void setEvent(TiEventTransaction event) {
		_event = event;
		// Order matters: the sequence is stamped, the shared cleaner attached, the transaction
		// stored in the manager, and only then marked available, so a final response handled
		// before the last step returns without reaching the event.
		_request.setCsquence(_cseq.getAndIncrement());
		this.setCleanner(CleanerThread);
		_manager.add(this);
		_available.set(true);
		if (_tracer.DebugAvailable())
			_tracer.Debug("Transaction setEvent: " + this);
	}

	/**
	 * 收到Response
	 * 
	 * @param rsp
	 */
	void receiveResponse(TiResponse rsp) {
		// The response is stored even when null; a null response skips the availability check and
		// goes straight to the event.
		_response = rsp;
		if (_response != null) {
			// Any id other than -13 ends the transaction: clearing _available before dispose makes
			// onDispose skip the timeout, and if the flag was already false the event is not
			// called again. An id of -13 only renews the cleaner's timer and is passed on, leaving
			// the transaction registered; a -13 response followed by a final one gives two
			// responseReceived calls and one disposal.
			if (_response.getId() != -13) {
				boolean wasAvailable = _available.getAndSet(false);
				dispose();
				if (!wasAvailable)
					return;
			} else
				super.keepAlive();
		}
		if (_event != null)
			_event.responseReceived(this, _response);
	}

	/**
	 * TimeOut事件
	 */
	void eventTimeOUT() {
		// Clearing the flag first makes a late final response return without reaching the event.
		_available.set(false);
		if (_event != null)
			_event.timeOut(this);
	}

	/**
	 * 获取TransactionKey
	 * 
	 * @return
	 */
	String getKey() {
		return _request.getKey();
	}

	/**
	 * 获取当前的TiRequest
	 * 
	 * @return
	 */
	public TiRequest getRequest() {
		return _request;
	}

	/**
	 * 获取当前的TiResponse
	 * 
	 * @return
	 */
	public TiResponse getResponse() {
		return _response;
	}

	/**
	 * 构造默认返回消息
	 * 
	 * @return
	 */
	public TiResponse buildResponse() {
		// The default code is -16; the built response is also kept as this transaction's response.
		return buildResponse((byte) -16);
	}

	/**
	 * 构造指定返回消息
	 * 
	 * @param code
	 * @return
	 */
	public TiResponse buildResponse(byte code) {
		_response = new TiResponse(_request, code);
		return _response;
	}

	/**
	 * 获取TiTransactionManager的父TiConnection
	 * 
	 * @return
	 */
	public TiConnection getConnection() {
		return _manager.getConnection();
	}

	void setManager(TiTransactionManager manager) {
		_manager = manager;
	}

	TiTransactionManager getManager() {
		return _manager;
	}

	@Override
	protected boolean onDispose() {
		// The manager drops the entry only if it still maps to this transaction. The
		// compare-and-set fires the timeout at most once, and only when no final response claimed
		// the flag first.
		_manager.removeTransaction(this);
		if (_available.compareAndSet(true, false)) {
			eventTimeOUT();
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append("[Transaction: ");
		str.append(TiRequestMethod.get(_request.getMethod()));
		str.append(" -> ");
		str.append(getKey());
		str.append("]");
		return str.toString();
	}

}
