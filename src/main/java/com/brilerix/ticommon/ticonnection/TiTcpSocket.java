package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.ticleaner.TiCleanerThread;
import com.brilerix.ticommon.titrace.TiTracer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A single selector thread serves both accepted and outgoing connections and turns ready keys into
 * agents run on the worker pool. Other threads request interest changes through the add*Key
 * queues, which register applies on this thread.
 */
public class TiTcpSocket extends Thread implements TiSocketInteface {
	private static final TiTracer		tracer				= TiTracer.create(TiTcpSocket.class);
	private Selector					_selector;
	private TiCleanerThread				_cleaner;
	private TiEventSocket				_event;

	int									_timeOut;
	private SelectionKey				_key;
	private int							_keyNums;
	private Iterator<SelectionKey>		_keys;
	private ConcurrentLinkedQueue<TiTcpConnector>		_connectors;
	private ConcurrentLinkedQueue<TiTcpConnector>		_connectorsCleanner;
	private ConcurrentLinkedQueue<SocketChannel> 		_channels;
	private ConcurrentLinkedQueue<SelectionKey> 		_acceptKeys;
	private ConcurrentLinkedQueue<SelectionKey> 		_readKeys;
	private ConcurrentLinkedQueue<SelectionKey> 		_writeKeys;
	private LinkedBlockingQueue<TiThreadWorker>			_workers;
	private TiThreadWorker[]							_allWorkers;
	private int											_bufferSize;
	private boolean										_running;

	/**
	 * TiTcpSocket is a regular TCP interface object. It can handle connectivity of both TCP connect and accept.
	 * 
	 * @param threadSize This define the thread size TiTcpSocket uses to handle read, write, and accept.
	 */
	public TiTcpSocket(int threadSize, int bufferSize, int timeOut) {
		setPriority(Thread.MAX_PRIORITY);
		setName("TiTcpSocket");
		
		//cleaner thread
		_cleaner = new TiCleanerThread(timeOut);
		_cleaner.setName("TiTcpCleanerThread");
		_cleaner.start();
		
		_timeOut = timeOut;
		_bufferSize = bufferSize;
		_connectors = new ConcurrentLinkedQueue<TiTcpConnector>();
		_connectorsCleanner = new ConcurrentLinkedQueue<TiTcpConnector>();
		_channels = new ConcurrentLinkedQueue<SocketChannel>();
		_acceptKeys = new ConcurrentLinkedQueue<SelectionKey>();
		_readKeys = new ConcurrentLinkedQueue<SelectionKey>();
		_writeKeys = new ConcurrentLinkedQueue<SelectionKey>();
		_workers = new LinkedBlockingQueue<TiThreadWorker>();
		_allWorkers = new TiThreadWorker[threadSize];

		for (int i = 0; i < threadSize; i++) {
			// Each worker puts itself into _workers when idle, so the queue holds only free
			// workers. _allWorkers holds them all, busy or idle, for dispose.
			TiThreadWorker worker = new TiThreadWorker(_workers);
			_allWorkers[i] = worker;
			worker.setName("TiTcpWorker-" + i);
			worker.start();
		}
		try {
			_selector = Selector.open();
		} catch (Exception e) { e.printStackTrace(); }
		_running = true;
		start();
	}
	public void addChannel(SocketChannel channel) {
		// wakeup makes a blocked select return so register picks up the channel.
		_channels.add(channel);
		_selector.wakeup();
	}
	public void connect(String host) {
		String[] tokens = host.split(":");
		int port = Integer.parseInt(tokens[1]);
		connect(tokens[0], port, _timeOut);
	}
	public void connect(String host, int timeOut) {
		String[] tokens = host.split(":");
		int port = Integer.parseInt(tokens[1]);
		connect(tokens[0], port, timeOut);
	}
	public void connect(String host, int port, int timeOut) {
		connect(host, port, _event, timeOut);
	}
	public void connect(String host, TiEventSocket e) {
		String[] tokens = host.split(":");
		int port = Integer.parseInt(tokens[1]);
		connect(tokens[0], port, e, _timeOut);
	}
	public void connect(String host, TiEventSocket e, int timeOut) {
		String[] tokens = host.split(":");
		int port = Integer.parseInt(tokens[1]);
		connect(tokens[0], port, e, timeOut);
	}
	public void connect(String host, int port, TiEventSocket e) {
		connect(host, port, e, _timeOut);
	}
	/**
	 * Connect to the target ip address.
	 * 
	 * @param host target ip address.
	 * @param port target port.
	 * @param e Event handler which handles all the event such as connected, disconnected and so on.
	 * @param timeOut connection timeout is second unit.
	 */
	public void connect(final String host, final int port, final TiEventSocket e, final int timeOut) {
		TiThreadAgent agent = new TiThreadAgent() {
			@Override
			public void process() {
				SocketChannel channel = null;
				try {
					channel = SocketChannel.open();
					Socket socket = channel.socket();
					socket.setReceiveBufferSize(_bufferSize);
					socket.setSendBufferSize(_bufferSize);
					channel.configureBlocking(false);
					channel.socket().setTcpNoDelay(true);
					InetSocketAddress remote = new InetSocketAddress(host, port);
					channel.connect(remote);
					// Converts seconds to the connector's milliseconds, e.g. 30 becomes 30000.
					TiTcpConnector connector = new TiTcpConnector(channel, remote, e, (timeOut * 1000));
					_connectors.add(connector);
					_selector.wakeup();
				} catch (Exception ex) {
					if (channel != null) {
						try { channel.close(); } catch (IOException ce) { ce.printStackTrace(); }
					}
					// The event gets null because no connection object exists yet.
					e.connectFailed(null);
					ex.printStackTrace();
				}
			}
		};
		setAgentProcess(agent);
	}
	void setAgentProcess(TiThreadAgent agent) {
		TiThreadWorker worker = getWorker();
		// With no idle worker the agent runs on the calling thread, which may be the selector
		// thread.
		if(worker != null) worker.setAgentAndWorkingOn(agent);
		else agent.process();
	}
	/**
	 * Processing all connections (TCP) read, write, and accept.
	 */
	public void run() {
		while (_running) {
			try {
				// Pending registrations and interest changes are applied before every select.
				register();
				selectKeys();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// dispose ended the loop. The channels still registered and the selector are closed here,
		// on the selector thread, so no registration runs beside it.
		for (SelectionKey key : _selector.keys()) {
			try { key.channel().close(); } catch (IOException e) { e.printStackTrace(); }
		}
		try { _selector.close(); } catch (IOException e) { e.printStackTrace(); }
	}
	private void selectKeys() throws IOException {
		// While connects are pending, select returns at least every 1000 ms so expired attempts
		// are checked even without traffic.
		if(_connectorsCleanner.isEmpty()) _keyNums = _selector.select();
		else _keyNums = _selector.select(1000);
		if (_keyNums > 0) {
			_keys = _selector.selectedKeys().iterator();
			while (_keys.hasNext()) {
				_key = _keys.next();
				_keys.remove();
				if (_key.isValid()) {
					if (_key.isReadable()) {
						// Read interest is dropped while the read agent runs, so the key is not
						// selected again for the same data. It returns only through addReadKey.
						_key.interestOps(_key.interestOps() & ~SelectionKey.OP_READ);
						setAgentProcess(((TiConnection)_key.attachment()).getReadAgent());
					} else if (_key.isWritable()) {
						_key.interestOps(_key.interestOps() & ~SelectionKey.OP_WRITE);
						setAgentProcess(((TiConnection)_key.attachment()).getWriteAgent());
					} else if (_key.isConnectable()) {
						_key.interestOps(_key.interestOps() & ~SelectionKey.OP_CONNECT);
						TiConnection conn = ((TiConnection) _key.attachment());
						// The attempt has completed, so the timeout sweep must no longer see it.
						_connectorsCleanner.remove(((TiTcpConnector)conn.getAgent()));
						_key.attach(this);
						setAgentProcess(conn.getFinAgent());
					}
				} else {
					if (tracer.WarnAvailable()) tracer.Warn("KEY CANCELLED. " + _key);
					_key.cancel();
				}
			}
		}else {
			// Runs only when select returned no keys. The sweep stops at the first unexpired
			// entry, and later entries wait for a later pass.
			while(!_connectorsCleanner.isEmpty()) {
				TiTcpConnector connector = _connectorsCleanner.peek();
				if(connector.ExpireDateTime >= System.currentTimeMillis()) break;
				_key = connector.SelectionKey;
				_key.interestOps(_key.interestOps() & ~SelectionKey.OP_CONNECT);
				_connectorsCleanner.remove(connector);
				// An expired attempt goes through the same fin agent as a completed one.
				setAgentProcess(((TiConnection)connector.Connection).getFinAgent());
			}
		}
	}
	private void register() throws Exception{
		_key = null;
		while (!_channels.isEmpty()) {
			SocketChannel channel = _channels.poll();
			// Accepted channels start with OP_READ interest and report connected at once.
			TiConnection conn = TiConnection.create(channel.socket().getLocalSocketAddress(),
					channel.socket().getRemoteSocketAddress(), _timeOut);
			conn.setChannel(channel);
			conn.createBufferPackets();
			conn.setTiSocket(this);
			SelectionKey key = channel.register(_selector, SelectionKey.OP_READ, conn);
			conn.setSelectionKey(key);
			conn.setCleanner(_cleaner);
			if (tracer.InfoAvailable()) tracer.Info("Connection: [" + conn.toString() + "] is Accepted. [ACCEPT]");
			_event.connected(conn);
		}
		
		while(!_connectors.isEmpty()) {
			TiTcpConnector connector = _connectors.poll();
			SocketChannel channel = (SocketChannel)connector.Channel;
			TiConnection conn = TiConnection.create(channel.socket().getLocalSocketAddress(),
					channel.socket().getRemoteSocketAddress(), _timeOut);
			conn.setChannel(channel);
			conn.setRemoteAddress(connector.Remote);
			conn.setTiSocket(this);
			conn.setAgent(connector);
			// Outgoing channels register for OP_CONNECT only; connected is reported later through
			// finishConnect.
			SelectionKey key = channel.register(_selector, SelectionKey.OP_CONNECT, conn);
			conn.setSelectionKey(key);
			connector.Connection = conn;
			connector.SelectionKey = key;
			// Added to the sweep only after its key exists, because the sweep uses
			// connector.SelectionKey.
			_connectorsCleanner.add(connector);
		}
		while (_acceptKeys.size() > 0) {
			_key = _acceptKeys.poll();
			_key.interestOps(_key.interestOps() | SelectionKey.OP_ACCEPT);
		}
		while (_readKeys.size() > 0) {
			_key = _readKeys.poll();
			// Closed channels are skipped, since changing interest on a cancelled key throws
			// CancelledKeyException.
			if(_key.channel().isOpen()) _key.interestOps(_key.interestOps() | SelectionKey.OP_READ);
		}
		while (_writeKeys.size() > 0) {
			_key = _writeKeys.poll();
			if(_key.channel().isOpen()) _key.interestOps(_key.interestOps() | SelectionKey.OP_WRITE);
		}
	}
	/**
	 * Add Key to selector to accept connections.
	 * 
	 * @param key The SelectionKey to accept connections.
	 */
	void addAcceptKey(SelectionKey key) {
		_acceptKeys.add(key);
		_selector.wakeup();
	}
	/**
	 * Add Key to selector to read data.
	 * 
	 * @param key The SelectionKey to read data.
	 */
	public void addReadKey(SelectionKey key) {
		_readKeys.add(key);
		_selector.wakeup();
	}
	/**
	 * Add Key to selector to write data.
	 * 
	 * @param key The SelectionKey to write data.
	 */
	public void addWriteKey(SelectionKey key) {
		_writeKeys.add(key);
		_selector.wakeup();
	}
	/**
	 * Set the event handler to the TiTcpSocket. It will handle TiTcpSocket's callback.
	 * 
	 * @param e Event handler for socket.
	 */
	public void setEvent(TiEventSocket e) {
		_event = e;
	}
	void finishConnect(TiConnection conn, TiEventSocket e) {
		// The cleaner is attached only once the connect has succeeded.
		conn.setCleanner(_cleaner);
		e.connected(conn);
		
	}
	void connectedFailed(TiConnection conn, TiEventSocket e) {
		conn.dispose();
		e.connectFailed(conn);
	}
	public void dispose() {
		_running = false;
		// wakeup lets run leave select and see _running false, and run then closes the channels
		// and the selector. Every worker is told to exit; a busy one exits when its agent ends.
		_selector.wakeup();
		for(TiThreadWorker w : _allWorkers){
			w.exit();
		}
		_cleaner.dispose();
	}
	public TiThreadWorker getWorker() {
		TiThreadWorker worker = null;
		try {
			// Waits at most 4000 microseconds (4 ms) for an idle worker. Null makes the caller run
			// the agent itself.
			worker = _workers.poll(4000, TimeUnit.MICROSECONDS);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return worker;
	}
}
