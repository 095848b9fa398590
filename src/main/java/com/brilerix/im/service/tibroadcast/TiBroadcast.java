/*
 * Carries request/response exchanges and one-way events between two sides of the same app over
 * package-limited broadcasts. initialize registers a receiver on one filter name and sends to the
 * other, so the two sides mirror each other. An outgoing request gets a sequence number in
 * setEvent and is stored under it. TiBroadcastReceiver later finds it with get(cseq) and hands
 * over the reply through receiveResponse. RPC-method requests are events fanned out to registered
 * listeners, and no response is expected for them.
 */
package com.brilerix.im.service.tibroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.brilerix.ticommon.ticleaner.TiCleanerObject;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class TiBroadcast extends TiCleanerObject {
	/**
	 * These are the intent extra keys. TYPE is 0 for requests and 1 for responses, but
	 * TiBroadcastReceiver reads only CSEQ and DATA and tells the kinds apart by parsing DATA.
	 */
	public static final String DATA = "DATA";
	public static final String CSEQ = "CSEQ";
	public static final String TYPE = "TYPE";
	/**
	 * These names are not final, so they can be changed, but only before initialize, because
	 * registerReceiver copies them into localFilter and remoteFilter.
	 */
	public static String FILTER_NAME_SERVICE = "com.brilerix.im.huiyou.SERVICE";
	public static String FILTER_NAME_ACTIVITY = "com.brilerix.im.huiyou.ACTIVITY";
	
	public static final int SERVICE_GET_RESOURCE_DETAILS = 80;
	public static final int SERVICE_SEARCH_USER_BY_RESOURCES = 81;
	public static final int SERVICE_GET_MORE_SEARCH_RESULT = 82;
	public static final int SERVICE_RESET_RESOURCE_DETAILS = 83;
	public static final int SERVICE_DELETE_CHAT_LIST_MODEL = 6;
	public static final int SERVICE_UPDATE_CHAT_LIST_MODEL = 5;
	public static final int SERVICE_DELETE_CHAT_MESSAGES = 7;
	public static final int SERVICE_UPDATE_GROUP_READ_POS = 9;
	public static final int SERVICE_RECALL_CHAT_MESSAGES = 8;
	public static final int SERVICE_DETECT_MOBILE = 115;
	public static final int SERVICE_DETECT_CONTACTS = 116;
	public static final int SERVICE_GET_USER_INFO = 113;
	public static final int SERVICE_UPDATE_MY_USER_INFO = 114;
	public static final int SERVICE_SEARCH_USER_BY_CONDITIONS = 118;
	public static final int SERVICE_ADD_PARTICIPANT_INTO_CONVERSATION = 145;
	public static final int SERVICE_CREATE_IVR_CONVERSATION = 144;
	public static final int SEND_ADD_CONTACT = 97;
	public static final int SEND_ACCEPT_CONTACT = 98;
	public static final int SEND_REJECT_CONTACT = 99;
	public static final int SEND_DELETE_CONTACT = 100;
	public static final int SEND_BLOCK_CONTACT = 101;
	public static final int SEND_DELETE_REQUEST = 111;

	public static final int SERVICE_GET_GUILD_MEMBERS = 128;
	public static final int SERVICE_GET_GUILD_LEADERS = 129;
	public static final int SERVICE_SEARCH_GUILD_BY_CONDITIONS = 130;
	public static final int SERVICE_GET_RECOMMEND_GUILD_INFO = 131;
	public static final int SERVICE_GET_GUILD_NOTICES = 132;
	public static final int SERVICE_GET_GUILD_FILES = 133;
	
	/**
	 * Holds the expiry in milliseconds, set from the expire seconds passed to initialize; for
	 * example, expire 30 gives 30000.
	 */
	private static long timeout;
	private static BroadcastReceiver receiver;
	private static TiBroadcastReceived receivedHandler;
	private static Context context;
	private static String localFilter;
	private static String remoteFilter;

	/**
	 * Maps sequence numbers to transactions still waiting for a reply. Every access synchronizes
	 * on the map itself.
	 */
	private static SparseArray<TiBroadcast> transactions = new SparseArray<TiBroadcast>();
	private static AtomicInteger csequence = new AtomicInteger(0);
	private final TiRequest request;
	private TiResponse response;
	private TiBroadcastEvent eventListener;
	private Object stateObject;

	/**
	 * Maps each event id to the listeners that receive that event's broadcasts.
	 */
	public static final ConcurrentHashMap<Integer, ConcurrentLinkedQueue<TiBroadcastListener>> _listeners = new ConcurrentHashMap<Integer, ConcurrentLinkedQueue<TiBroadcastListener>>();

	/**
	 * Synchronized so that two first registrations for the same event cannot each create a queue
	 * and lose one of the listeners.
	 */
	public static synchronized void registerBroadcastListener(int event, TiBroadcastListener listener) {
		ConcurrentLinkedQueue<TiBroadcastListener> array = _listeners.get(event);
		if (array == null) {
			array = new ConcurrentLinkedQueue<TiBroadcastListener>();
			_listeners.put(event, array);
		}
		array.add(listener);
	}

	public static synchronized void unRegisterBroadcastListener(int event, TiBroadcastListener listener) {
		ConcurrentLinkedQueue<TiBroadcastListener> array = _listeners.get(event);
		if (array != null)
			array.remove(listener);
	}

	public static synchronized void clearRegistedBroadcastListener(){
		_listeners.clear();
	}
	
	/**
	 * Sends to localFilter, which is the filter this side's own receiver listens on, so the event
	 * loops back to this side's listeners. sendRemoteBroadcast targets the other side instead.
	 */
	public static void sendLocalBroadcast(int event, TiMessage msg) {
		TiRequest rpc = new TiRequest(TiRequestMethod.RPC);
		rpc.setEvent(event);
		if (msg != null)
			rpc.setBody(msg.toBytes());
		Intent i = new Intent(localFilter);
		i.putExtra(DATA, rpc.toBytes());
		sendPackageBroadcast(i);
	}

	public static void sendRemoteBroadcast(int event, TiMessage msg) {
		TiRequest rpc = new TiRequest(TiRequestMethod.RPC);
		rpc.setEvent(event);
		if (msg != null)
			rpc.setBody(msg.toBytes());
		Intent i = new Intent(remoteFilter);
		i.putExtra(DATA, rpc.toBytes());
		sendPackageBroadcast(i);
	}

	/**
	 * setPackage limits delivery to this app. Before initialize sets the context, the intent is
	 * silently dropped.
	 */
	private static void sendPackageBroadcast(Intent i) {
		Context ctx = context;
		if (ctx != null) {
			i.setPackage(ctx.getPackageName());
			ctx.sendBroadcast(i);
		}
	}

	/**
	 * With serviceToActivity true, this side listens on FILTER_NAME_SERVICE and sends to
	 * FILTER_NAME_ACTIVITY; with false, the roles are swapped.
	 */
	public static void initialize(Context context, int expire, boolean serviceToActivity) {
		if (serviceToActivity)
			registerReceiver(context, expire, FILTER_NAME_SERVICE, FILTER_NAME_ACTIVITY);
		else
			registerReceiver(context, expire, FILTER_NAME_ACTIVITY, FILTER_NAME_SERVICE);
	}

	// Method 127 marks an event broadcast, handed to the listeners registered for its event id;
	// any other request goes to the transaction handler.
	static void transactionCreated(TiBroadcast trans) {
		// The body is parsed once per listener, so each listener gets its own message; an empty
		// body gives null. Non-RPC requests need a handler set through setTransactionCreated
		// beforehand.
		if (trans.getRequest().getMethod() == TiRequestMethod.RPC) {
			int event = trans.getRequest().getEvent();
			ConcurrentLinkedQueue<TiBroadcastListener> array = _listeners.get(event);
			if (array != null) {
				for (TiBroadcastListener l : array) {
					if (trans.getRequest().getBody() != null)
						l.receive(TiMessageParser.parse(trans.getRequest().getBody().getValue()));
					else
						l.receive(null);
				}
			}
		} else
			receivedHandler.transactionCreated(trans);
	}

	private static void registerReceiver(Context context, int expire, String from, String to) {
		// Only the first call that stores a context takes effect; later calls with a different
		// expiry or direction are ignored.
		if (TiBroadcast.context == null) {
			Log.d( "TiBroadcast", "From: " + from + " - To: " + to);
			timeout = expire * 1000;
			localFilter = from;
			remoteFilter = to;
			IntentFilter localIntentFilter = new IntentFilter(from);
			localIntentFilter.setPriority(1000);
			receiver = new TiBroadcastReceiver(from);
			TiBroadcast.context = context;
			// On API 33 and later the receiver is registered as not exported, so only broadcasts
			// from inside the app reach it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				TiBroadcast.context.registerReceiver(receiver, localIntentFilter, Context.RECEIVER_NOT_EXPORTED);
			else
				TiBroadcast.context.registerReceiver(receiver, localIntentFilter);
		}
	}

	public static void setTransactionCreated(TiBroadcastReceived received) {
		receivedHandler = received;
	}

	public static TiBroadcast create(TiRequest req) {
		return new TiBroadcast(req);
	}

	public static void remove(int id) {
		synchronized (TiBroadcast.transactions) {
			TiBroadcast.transactions.remove(id);
		}
	}

	public static TiBroadcast get(int cseq) {
		synchronized (TiBroadcast.transactions) {
			return TiBroadcast.transactions.get(cseq);
		}
	}

	/**
	 * Package-private so TiBroadcastReceiver can wrap incoming requests. These keep the sequence
	 * number set by the sender.
	 */
	TiBroadcast(TiRequest req) {
		request = req;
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
	 * The response copies the request's sequence number so the other side can match it to its
	 * pending transaction. The request must already carry one.
	 */
	public TiResponse buildResponse(byte rspCode) {
		response = new TiResponse(rspCode);
		response.setCsquence(request.getCsquence().getInt());
		return response;
	}

	/**
	 * setEvent must run before sendRequest, or no CSEQ extra is sent and the reply cannot be
	 * matched. When the counter passes Integer.MAX_VALUE, getAndIncrement returns a negative
	 * value, so it resets to 0. For example, after 2147483647 the next call gets 0.
	 */
	public synchronized void setEvent(TiBroadcastEvent event) {
		int cseq = csequence.getAndIncrement();
		if (cseq < 0) {
			csequence.set(0);
			cseq = csequence.getAndIncrement();
		}
		request.setCsquence(cseq);

		synchronized (transactions) {
			transactions.put(request.getCsquence().getInt(), this);
		}
		eventListener = event;
		setClearnerExpire(timeout);
	}

	/**
	 * The CSEQ extra is present only after setEvent has assigned a number.
	 */
	public synchronized void sendRequest() {
		Intent i = new Intent(remoteFilter);
		if (request.getCsquence() != null)
			i.putExtra(CSEQ, request.getCsquence().getInt());
		i.putExtra(TYPE, 0);
		i.putExtra(DATA, request.toBytes());
		sendPackageBroadcast(i);
	}

	/**
	 * Reuses a response built earlier, so headers and body added to it are kept; otherwise an OK
	 * response is built.
	 */
	public void sendResponse() {
		if (response == null)
			response = buildResponse();
		sendResponse(response);
	}

	public synchronized void sendResponse(byte code) {
		sendResponse(buildResponse(code));
	}

	public synchronized void sendResponse(TiResponse rsp) {
		Intent i = new Intent(remoteFilter);
		i.putExtra(CSEQ, rsp.getCsquence().getInt());
		i.putExtra(TYPE, 1);
		i.putExtra(DATA, rsp.toBytes());
		sendPackageBroadcast(i);
	}

	/**
	 * A Pending code keeps the transaction registered and calls keepAlive. Any other code removes
	 * it and clears eventListener, so a later onCleanUp does not call timeOut.
	 */
	public synchronized void receiveResponse(TiResponse rsp) {
		response = rsp;
		if (eventListener != null)
			eventListener.responseReceived(this, response);

		if (rsp.getResponseCode() != TiResponseCode.Pending) {
			TiBroadcast.remove(rsp.getCsquence().getInt());
			eventListener = null;
			suicide();
		} else {
			keepAlive();
		}
	}

	@Override
	protected void onCleanUp() {
		if (request.getCsquence() != null)
			TiBroadcast.remove(request.getCsquence().getInt());
		// The listener is taken and cleared before the call, so timeOut fires at most once and
		// never after a final response.
		TiBroadcastEvent listener = eventListener;
		eventListener = null;
		if (listener != null)
			listener.timeOut(this);
	}

	public void setStateObject(Object stateObject) {
		this.stateObject = stateObject;
	}
	public Object getStateObject() {
		return stateObject;
	}

	@Override
	public String toString() {
		return "TiBroadCast: Key: " + request.getKey();
	}
}
