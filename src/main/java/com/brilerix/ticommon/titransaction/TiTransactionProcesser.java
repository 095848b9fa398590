/*
 * Per-connection handler that parses incoming bytes into messages and routes them. Requests become
 * new transactions passed to the TiTransactionReceived listener. Responses are matched by key
 * against the map of armed transactions, which TiTransaction adds to and removes from. On dispose
 * every pending transaction is timed out, state is cleared and the processer goes back to its
 * manager for reuse.
 */
package com.brilerix.ticommon.titransaction;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.iSocketProcesser;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParseException;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titrace.TiTracer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class TiTransactionProcesser implements iSocketProcesser {
	
	private static final TiTracer tracer = TiTracer.create(TiTransactionProcesser.class);
	
	private TiTransactionReceived received;
	private TiTransactionProcessManager manager;
	private TiConnection connection;
	private TiMessageParser parser;
	/**
	 * Keyed by request key. Entries exist only between setEvent and dispose of each outgoing
	 * transaction.
	 */
	private ConcurrentHashMap<String, TiTransaction> transactions;

	TiTransactionProcesser(TiTransactionProcessManager manager ,TiConnection conn) {
		this.manager = manager;
		connection = conn;
		parser = TiMessageParser.create();
		transactions = new ConcurrentHashMap<String, TiTransaction>();
	}
	
	/**
	 * Clearing drops leftover parser input and any entries from the previous connection before
	 * reuse.
	 */
	void setConnection(TiConnection conn){
		connection = conn;
		parser.clear();
		transactions.clear();
	}

	public TiTransaction createTransaction(TiRequest req){
		return newTransaction(req,true);
	}
	
	/**
	 * Builds an unregistered transaction on the current connection, so incoming requests never
	 * enter the map.
	 */
	TiTransaction newTransaction(TiRequest req,boolean isSend){
		return new TiTransaction(connection, this, req);
	}

	private TiTransaction findTransaction(String key) {
		return transactions.get(key);
	}

	void registerTransaction(TiTransaction trans) {
		transactions.put(trans.getKey(), trans);
	}
	
	void removeTransaction(String key){
		transactions.remove(key);
	}

	@Override
	public void setEvent(Object event) {
		// The event must be a TiTransactionReceived, or the cast throws ClassCastException.
		received = (TiTransactionReceived)event;
	}

	@Override
	public void read(TiConnection conn,ByteBuffer buffer) {
		try {
			// One buffer may yield several complete messages, and each is routed in order.
			ArrayList<TiMessage> messages = parser.read(buffer);
			
			for(TiMessage message : messages){
				if(message.isRequest()){
					if(tracer.InfoAvailable()){
						tracer.Info("req recv conn: " + connection.toString() + ". key: " + message.getMessageName() + "[" + message.getKey() + "].\r\n" + message);
					}
					
					TiTransaction trans = newTransaction((TiRequest)message,false);
					// With no listener set, an incoming request is silently dropped.
					if(received != null){
						received.transactionCreated(connection, trans);
					}
				}
				else{
					TiTransaction trans = findTransaction(message.getKey());
					if(trans != null){
						if(tracer.InfoAvailable()){
							tracer.Info("rsp recv conn: " + connection.toString() + ". key: " + trans.getRequest().getMessageName() + "." + message.getMessageName() + "[" + trans.getKey() + "]. \r\n" + message);
						}
						
						// A failure in the response handler is logged, so later messages from the
						// same buffer are still processed.
						try{
							trans.receiveResponse((TiResponse)message);
						}catch(Throwable tw){
							if(tracer.ErrorAvailable()){
								tracer.Error("ERROR on process rsp.\r\n" + message, tw);
							}
						}						
					}
					else{
						// No armed transaction matches, for example because it already timed out
						// or received its final response.
						if(tracer.WarnAvailable()){
							tracer.Warn("oob rsp conn: " + connection.toString() + ". key: " + message.getMessageName() + "[" + message.getKey() + "].\r\n" + message);
						}
					}
				}
			}
		} catch (TiMessageParseException e) {
			// A parse failure skips routing for this buffer and is logged only at Info level.
			if(tracer.InfoAvailable()){
				tracer.Info("Conn: " + connection.toString(),e);
			}
		}
	}

	@Override
	public void dispose(TiConnection conn) {
		// fireTimeout calls removeTransaction during this loop. ConcurrentHashMap's weakly
		// consistent iteration tolerates that removal.
		for(TiTransaction trans : transactions.values()){
			if(tracer.DebugAvailable()){
				tracer.Debug("Connection " + connection.toString() + " Closed, TiMessageProcesser Dispose Transaction: " + trans.toString());
			}		
			trans.fireTimeout();
		}
		transactions.clear();
		parser.clear();
		// With the connection nulled before put, a recycled processer works again only after get
		// calls setConnection.
		connection = null;
		manager.put(this);
	}

	@Override
	public void onDisconnected(TiConnection conn) {
		// Only forwards the disconnect to the listener. Pending transactions are left to dispose.
		if(received != null){
			received.disconnected(conn);
		}
	}
}
