/*
 * Wraps one non-blocking SocketChannel whose readTask and writeTask are run by a
 * TiSocketThreadReadWrite. readTask passes each chunk of bytes to the attached processer.
 * writeTask drains sendQueue one packet at a time, first passing each packet through the SSLEngine
 * when TLS is set. Senders and the write task share sendQueue and currentPacket under the
 * sendQueue lock. The connection closes on a timeout, a remote close or a read error, or a call to
 * close(). All of these go through closeConnection, and its processer handoff lets only the first
 * of them do the close work. setSelectionKey must run before any read or write interest is
 * enabled.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.ticleaner.TiCleanerObject;
import com.brilerix.ticommon.ticonnection.ssl.TiTLSConnection;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionProcesser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

import javax.net.ssl.SSLEngine;

public class TiConnection extends TiCleanerObject {
	private static final TiTracer tracer = TiTracer.create(TiConnection.class);	
	private TiSocketThreadReadWrite readWriteThread;
	private SocketChannel channel;
	private ByteBuffer readBuffer;
	private InetSocketAddress remoteAddress;
	private SelectionKey selectionKey;
	private Selector selector;
	/**
	 * Holds packets not yet started. It is guarded by its own monitor because sendBuffer callers
	 * and writeTask touch it from different threads.
	 */
	private LinkedList<TiDataPacket> sendQueue = new LinkedList<>(); 
	/**
	 * The packet being written. It can span several writeTask runs when the socket accepts only
	 * part of it.
	 */
	private TiDataPacket currentPacket;
	private Object agent;
	private InetSocketAddress localAddress;
	Runnable pendingTask;

	/**
	 * Set through setProcesser and swapped to null in closeConnection. That swap is what marks the
	 * connection as closed.
	 */
	private iSocketProcesser processer;	
	public static TiConnection create(SocketChannel channel, int bufferSize) {
		return new TiConnection(channel, bufferSize);
	}
	
	private TiConnection(SocketChannel channel, int bufferSize) {
		resetState(channel, bufferSize);
	}
	
	/**
	 * readWriteThread and selectionKey come from setSelectionKey, so that must have been called
	 * first; addWriteKey has the same requirement.
	 */
	protected void addReadKey() {
		readWriteThread.enableRead(selectionKey);
	}
	
	protected void addWriteKey() {
		readWriteThread.enableWrite(selectionKey);
	}
	
	
	void setProcesser(iSocketProcesser processer) {
		this.processer = processer;
	}
	
	/**
	 * Reuses readBuffer when its size matches. For example, a 4096-byte buffer reset with
	 * bufferSize 4096 is only cleared, while 8192 allocates a new one. The queue, current packet
	 * and agent are also dropped.
	 */
	private void resetState(SocketChannel channel, int bufferSize) {
		this.channel = channel;
		if(readBuffer != null && readBuffer.array().length == bufferSize) {
			readBuffer.clear();
		} else {
			readBuffer = ByteBuffer.allocate(bufferSize);
		}
		sendQueue.clear();
		// The addresses are captured once here; toString and the getters read these stored values.
		if (this.channel != null && this.channel.socket() != null) {
			localAddress = (InetSocketAddress) this.channel.socket().getLocalSocketAddress();
			remoteAddress = (InetSocketAddress) this.channel.socket().getRemoteSocketAddress();	
		}
		currentPacket = null;
		agent = null;
	}

	
	/**
	 * Returns null when the processer is neither supported type, and also after close, because
	 * instanceof is false for null.
	 */
	public TiTransaction createTransaction(TiRequest req){
		if(processer instanceof TiTransactionProcesser){
			return ((TiTransactionProcesser)processer).createTransaction(req);
		}else if (processer instanceof TiTLSConnection){
			return ((TiTLSConnection)processer).createTransaction(req);
		}
		return null;			
	}
	
	protected void setSelectionKey(TiSocketThreadReadWrite readWrite, Selector selector, SelectionKey key) {
		this.readWriteThread = readWrite;
		this.selector = selector;
		this.selectionKey = key;
	}

	public void setEvent(Object event)
	{
		processer.setEvent(event);
	}
	
	void setTimeOut(int timeOut) {
		super.setClearnerExpire(timeOut);
	}

	public SocketChannel getChannel() {
		return channel;
	}

	public InetSocketAddress getRemoteAddress() {
		return remoteAddress;
	}
	
	public InetSocketAddress getLocalAddress() {
		return localAddress;
	}
	
	public void setTLSEngine(SSLEngine engine) {
		this.tlsEngine = engine;
		// wrapBuffer matches readBuffer's capacity and is reused for every packet. Once an engine
		// is set, writeTask wraps each later packet through it.
		if(this.wrapBuffer == null || this.wrapBuffer.array().length != this.readBuffer.array().length) {
			this.wrapBuffer = ByteBuffer.allocate(this.readBuffer.array().length);
		}
	}
	public void setAgent(Object agent) {
		this.agent = agent;
	}
	public Object getAgent() {
		return this.agent;
	}
	
	public boolean isConnected() {
		return channel == null || channel.socket() == null ? false : channel.socket().isConnected();
	}
	
	
	/**
	 * Uses one read per run into the shared readBuffer. The next run clears that buffer, so the
	 * bytes handed to processer.read stay valid only during that call.
	 */
	Runnable readTask = new Runnable() {
		@Override
		public void run() {
			try {
				readBuffer.clear();
				int count = channel.read(readBuffer);
				if(tracer.DebugAvailable()) {
					tracer.Debug("Read: " + count + ", Conn: " + TiConnection.this);
				}
				readBuffer.flip();
				// A count of 0 is handled like end of stream (-1): both close the connection.
				if (count > 0) {
					processer.read(TiConnection.this, readBuffer);
					TiConnection.super.keepAlive();
					// Read interest is re-armed only after processing succeeds; every other exit
					// path closes the connection instead.
					addReadKey();
				} else {
					onRemoteClosed(count);
				}

			} catch (IOException ioEx) {
				if (tracer.WarnAvailable()) {
					tracer.Warn(
							"Read IOException, Conn: " + TiConnection.this.toString() + ", " + ioEx.getLocalizedMessage());
				}
				// The codes -2 (I/O failure) and -3 (processing failure) tell the read-close
				// causes apart in the log.
				onRemoteClosed(-2);

			} catch (Exception e) {
				if (tracer.WarnAvailable()) {
					tracer.Warn("Read Process Exception, Conn: " + TiConnection.this.toString(), e);
				}
				onRemoteClosed(-3);
			}
		}
	};

	private SSLEngine tlsEngine;

	private ByteBuffer wrapBuffer;
	
	/**
	 * Each run makes one write attempt for the current packet, then decides under the lock whether
	 * to move to the next packet and re-arm write interest.
	 */
	Runnable writeTask = new Runnable() {
		@Override
		public void run() {			
			// Taken under the lock because sendBuffer may be appending from another thread at the
			// same time.
			synchronized (sendQueue) {
				if (currentPacket == null && !sendQueue.isEmpty()) {
					currentPacket = sendQueue.poll();
				}
			}
			if(currentPacket == null) {
				return;
			}
			int count = 0;
			TiDataPacket sendingPacket = currentPacket;
			try {
				if(tlsEngine == null) {
					count = channel.write(sendingPacket.buffer);
				} else {
					if(tracer.DebugAvailable()) {
						long time = System.currentTimeMillis();
						// Wraps more plaintext into wrapBuffer before each write, so a large
						// packet is encrypted piece by piece across runs.
						sendingPacket.process(tlsEngine, wrapBuffer);
						count = channel.write(sendingPacket.buffer);
						tracer.Debug("Writed: " + count + ", Conn: " + TiConnection.this + ", WRAP time: "
								+ (System.currentTimeMillis() - time));
					} else {
						sendingPacket.process(tlsEngine, wrapBuffer);
						count = channel.write(sendingPacket.buffer);
					}
				}
			} catch (IOException ex) {
				if (tracer.InfoAvailable()) {
					tracer.Info("Write: IOException. Conn: " + TiConnection.this + ", " + ex.getLocalizedMessage());
					if(sendingPacket.logTag != null) {
						tracer.Info("[IOEXCEPTION]Write: " + count + ", Conn: " +
							TiConnection.this + ",  " + sendingPacket.logTag);
					}
				}
				if(sendingPacket.failedCallback != null) {
					sendingPacket.failedCallback.run();
				}
				// On a write failure the failed callback runs, and write interest is not re-armed
				// by this run.
				return;
			} catch (Exception e) {
				if (tracer.InfoAvailable()) {
					tracer.Info("Write: Exception. Conn: " + TiConnection.this, e);
					if(sendingPacket.logTag != null) {
						tracer.Info("[EXCEPTION]Write: " + count + ", Conn: " +
							TiConnection.this + ",  " + sendingPacket.logTag, e);
					}
				}
				if(sendingPacket.failedCallback != null) {
					sendingPacket.failedCallback.run();
				}
				return;
			}
			// The keepAlive is refreshed only when bytes actually moved.
			if(count > 0) {
				TiConnection.super.keepAlive();
			}
			// After a partial write isFinished is false, so the packet stays current and the next
			// run continues from the buffer's position.
			if(sendingPacket.isFinished()) {
				if(sendingPacket.logTag != null) {
					tracer.Info("Write Success: " + count + ", Conn: " + TiConnection.this + "\r\n"
							+ sendingPacket.logTag);
				}
				if(sendingPacket.successCallback != null) {					
					sendingPacket.successCallback.run();
				}
				// Clearing makes isEmpty true, and the block below relies on that to advance to
				// the next queued packet.
				sendingPacket.clear();
			}
			synchronized (sendQueue) {
				// a cleared packet is done; move on to the next queued one
				if (currentPacket.isEmpty()) {
					currentPacket = sendQueue.poll();
				}
				// When nothing is left, write interest stays off. The next sendBuffer then finds
				// the queue idle and re-arms it itself.
				if (currentPacket != null) {
					addWriteKey();
				}
			}
		}
	};

	/**
	 * Closes with doEvent true, so the processer's onDisconnected runs; close() does not do this.
	 */
	private void onRemoteClosed(int count) {
		if(tracer.InfoAvailable()) {
			tracer.Info("Remote Closed[Read]: " + count + ", Conn: " + TiConnection.this.toString());
		}
		TiConnection.this.suicide();
		closeConnection(true);
	}

	public boolean sendBuffer(ByteBuffer bf) {		
		return sendBuffer(bf, null, null, null);
	}

	public boolean sendBuffer(ByteBuffer bf, String logTag) {		
		return sendBuffer(bf, null, null, logTag);
	}
	
	public boolean sendBuffer(ByteBuffer bf, Runnable sendSuccess) {		
		return sendBuffer(bf, sendSuccess, null, null);
	}
	
	public boolean sendBuffer(ByteBuffer bf, Runnable sendSuccess, String logTag) {		
		return sendBuffer(bf, sendSuccess, null, logTag);
	}

	public boolean sendBuffer(ByteBuffer bf, Runnable sendSuccess, Runnable sendFailed) {		
		return sendBuffer(bf, sendSuccess, sendFailed, null);
	}
	
	/**
	 * Returns false when there is no connected channel; otherwise the packet is queued and true
	 * means queued, not delivered. Write interest is armed only when the queue was idle. For
	 * example, of three quick sends only the first arms writing, and the other two are drained by
	 * the chain of writeTask runs.
	 */
	public boolean sendBuffer(ByteBuffer bf, Runnable sendSuccess, Runnable sendFailed, String logTag) {
		if(channel == null || !channel.isConnected()) {
			return false;
		}
		TiDataPacket packet = TiDataPacket.create(bf, sendSuccess, sendFailed, logTag);	
		synchronized (sendQueue) {
			if (currentPacket == null && sendQueue.isEmpty()) {
				sendQueue.add(packet);
				addWriteKey();
			} else {
				sendQueue.add(packet);
			}
		}
		return true;
	}

	/**
	 * This is the timeout close path; unlike close(), it reports onDisconnected.
	 */
	@Override
	protected void onCleanUp() {
		if(tracer.InfoAvailable()) {
			tracer.Info("Connection Close[TimeOut], Conn: " + this.toString());
		}
		closeConnection(true);
	}
	
	/**
	 * Closes without firing onDisconnected.
	 */
	public void close() {
		suicide();
		closeConnection(false);
	}

	/**
	 * Swaps processer to null under the object lock, so only the first of several concurrent close
	 * paths gets a non-null value. The others do nothing. The socket is closed before the channel,
	 * and close failures are only logged. Packets still queued are logged, and their callbacks are
	 * not run.
	 */
	private void closeConnection(boolean doEvent) {
		iSocketProcesser processer;
		synchronized (this) {
			processer = this.processer;
			this.processer = null;
		}
		if (processer != null) {
			if (channel != null) {
				if (channel.socket() != null && channel.socket().isConnected()) {
					try {
						channel.socket().close();
						if(tracer.DebugAvailable()) {
							tracer.Debug("closeChannel(boolean doEvent), " + doEvent + ", Close socket.");
						}
					} catch (IOException e) {
						if(tracer.WarnAvailable()) {
							tracer.Warn("closeChannel(boolean doEvent), " + doEvent + ", Close socket.", e);
						}
					}
				}
				if (channel.isOpen()) {
					try {
						channel.close();
						if(tracer.DebugAvailable()) {
							tracer.Debug("closeChannel(boolean doEvent), " + doEvent + ", Close Channel.");
						}
					} catch (IOException e) {
						if(tracer.WarnAvailable()) {
							tracer.Warn("closeChannel(boolean doEvent), " + doEvent + ", Close Channel.", e);
						}
					}
				}
			}
			if(tracer.InfoAvailable()) {
				tracer.Info("[CONN CLOSED], SendQueue Size: " + sendQueue.size());
				for(TiDataPacket packet : sendQueue) {
					if(packet.logTag != null) {
						tracer.Info("[CONN CLOSED]" + packet.logTag);
					}
				}
			}
			if(doEvent) {
				processer.onDisconnected(this);
			}
			processer.setEvent(null);
			processer.dispose(this);
			
			// Wakes a select() that may be blocked on this selector.
			if (this.selector != null) {
				selector.wakeup();
			}
		}
	}
	
	@Override
	public String toString() {
		return "@tcp:L/" + getLocalAddress().getAddress().getHostAddress() + ":" + getLocalAddress().getPort()
				+ " - R/" + getRemoteAddress().getAddress().getHostAddress() + ":" + getRemoteAddress().getPort();
	}
}
