/*
 * Runs a UDP endpoint on one selector thread, in a mode fixed by the first listen or connect. In
 * listen mode one bound channel serves all peers: a worker drains waiting datagrams, creates a
 * TiConnection per new remote address, and processWrite sends from a queue shared with those
 * connections. In connect mode each connect opens a connected channel; the selector thread
 * registers it with a new TiConnection, and that connection's agents do its reads and writes. A
 * ready op is cleared from its key before the work goes to a pooled worker or runs inline, and it
 * is re-armed through addReadKey or addWriteKey.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.ticleaner.TiCleanerThread;
import com.brilerix.ticommon.titrace.TiTracer;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TiUdpSocket extends Thread implements TiSocketInteface {
	private static final TiTracer tracer = TiTracer.create(TiUdpSocket.class);
	/**
	 * Every listen-mode receive uses a fresh buffer of this size; DatagramChannel.receive discards
	 * whatever part of a larger datagram does not fit.
	 */
	private static final int MTU_SIZE = 1500;

	private Random _random;
	private int _bufferSize;

	private int _timeOut;
	private InetSocketAddress _localAddress;

	/**
	 * Listen mode only: one connection per remote peer, keyed by "udp:" + local address + " - " +
	 * remote address.
	 */
	private ConcurrentHashMap<String, TiConnection> _connMap;
	/**
	 * Channels opened by connect agents wait here until the selector thread registers them.
	 */
	private ConcurrentLinkedQueue<DatagramChannel> _channels;
	/**
	 * Keys whose read or write interest must be re-enabled; any thread may fill them, and
	 * refreshKey drains them on the selector thread.
	 */
	private ConcurrentLinkedQueue<SelectionKey> _readKeys, _writeKeys;
	/**
	 * Scratch state used only by the selector thread.
	 */
	private Iterator<SelectionKey> _keys;
	private SelectionKey _key;
	private Selector _selector;
	private DatagramChannel _channel;
	/**
	 * Listen-mode send queue, handed with _sending to every accepted connection; the head packet
	 * stays queued until processWrite is done with it.
	 */
	private ConcurrentLinkedQueue<TiBufferPacket> _sendPackets;
	private TiBufferPacket _sendingPacket;
	private AtomicBoolean _sending;
	private TiEventSocket _event;

	private SelectionKey _selectionKey;
	private int _sendCount, _keyNums;
	private TiCleanerThread _cleaner;
	/**
	 * getWorker takes idle workers from this queue; each worker is built with it.
	 */
	private LinkedBlockingQueue<TiThreadWorker> _workers;
	private TiThreadWorker[] _allWorkers;
	/**
	 * Volatile so that the false written by dispose is seen by the selector loop and by
	 * processRead running on workers.
	 */
	private volatile boolean _running;

	private TiThreadAgent _readAgent, _writeAgent;

	/**
	 * Null until the first listen or connect, then true for listen mode or false for connect mode;
	 * it also keeps the thread from being started twice.
	 */
	private Boolean _isListen;

	/**
	 * @param threadSize
	 * @param bufferSize
	 * @param timeOut
	 */
	public TiUdpSocket(int threadSize, int bufferSize, int timeOut) {
		this.setPriority(Thread.MAX_PRIORITY);
		this.setName("TiUdpSocket");
		// The cleaner and all threadSize workers start here, before any listen or connect; with a
		// threadSize of zero, getWorker always times out and every agent runs on the calling
		// thread.
		_cleaner = new TiCleanerThread(timeOut);
		_cleaner.setName("TiUdpCleanerThread");
		_cleaner.start();
		_timeOut = timeOut;
		_sending = new AtomicBoolean(false);
		_random = new Random(System.currentTimeMillis());
		_bufferSize = bufferSize;

		_channels = new ConcurrentLinkedQueue<DatagramChannel>();

		_readKeys = new ConcurrentLinkedQueue<SelectionKey>();
		_writeKeys = new ConcurrentLinkedQueue<SelectionKey>();

		_workers = new LinkedBlockingQueue<TiThreadWorker>();
		_allWorkers = new TiThreadWorker[threadSize];

		_connMap = new ConcurrentHashMap<String, TiConnection>();
		_sendPackets = new ConcurrentLinkedQueue<TiBufferPacket>();

		_readAgent = new TiThreadAgent() {
			@Override
			public void process() {
				processRead();
			}
		};

		_writeAgent = new TiThreadAgent() {
			@Override
			public void process() {
				processWrite();
			}
		};

		for (int i = 0; i < threadSize; i++) {
			TiThreadWorker worker = new TiThreadWorker(_workers);
			_allWorkers[i] = worker;
			worker.setName("TiUdpWorker-" + i);
			worker.start();
		}
		try {
			_selector = Selector.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Udp Listener
	 * 
	 * @param host
	 * @param port
	 * @throws Exception
	 */
	public void listen(String host, int port) throws Exception {
		if (_isListen != null)
			throw new Exception("Don't listen or connect twice on 1 socket.");

		_channel = DatagramChannel.open();
		DatagramSocket socket = _channel.socket();
		socket.setReceiveBufferSize(_bufferSize);
		socket.setSendBufferSize(_bufferSize);
		socket.setTrafficClass(20);
		_channel.configureBlocking(false);
		// Address reuse is set before bind, since the option's effect is defined only for an
		// unbound socket.
		socket.setReuseAddress(true);

		_localAddress = new InetSocketAddress(host, port);
		socket.bind(_localAddress);
		this.setName("TiUdpSocket@" + _localAddress);

		if (tracer.InfoAvailable())
			tracer.Info("Udp Listener @ " + socket.getLocalSocketAddress());

		// The key's attachment is the socket itself; listen mode dispatches through _readAgent and
		// _writeAgent, not through the attachment.
		_selectionKey = _channel.register(_selector, SelectionKey.OP_READ, this);

		if (_isListen == null) {
			_running = true;
			_isListen = true;
			this.start();// 监听线程
		}
	}

	/**
	 * Udp Connector
	 * 
	 * @param host
	 * @param port
	 * @param bindAddress
	 * @throws Exception
	 */
	public void connect(final String host, final int port, final InetAddress bindAddress) throws Exception {
		// A listen after connect fails on the null check in listen, and a connect after listen
		// fails here; repeated connect calls are allowed and each opens one more channel.
		if (_isListen != null && _isListen)
			throw new Exception("Don't connect on a listenning Socket.");
		// The channel is opened inside an agent, on a worker if one is free, and is only queued;
		// the wakeup lets the selector thread register it in register.
		this.processAgent(new TiThreadAgent() {
			@Override
			public void process() {
				DatagramChannel channel = null;
				try {
					channel = DatagramChannel.open();
					DatagramSocket socket = channel.socket();
					socket.setReceiveBufferSize(_bufferSize);
					socket.setSendBufferSize(_bufferSize);
					channel.configureBlocking(false);
					socket.setTrafficClass(20);
					socket.setReuseAddress(true);
					SocketAddress remote = new InetSocketAddress(host, port);
					// The local port is random in 30000 to 59999: nextInt(30000) yields 0 to
					// 29999, and 30000 is added. A bind or connect failure is printed and the
					// channel closed, so no connection appears.
					socket.bind(new InetSocketAddress(bindAddress, _random.nextInt(30000) + 30000));
					socket.connect(remote);
					_channels.add(channel);
				} catch (Exception e) {
					e.printStackTrace();
					if (channel != null) {
						try {
							channel.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
				}
				_selector.wakeup();
			}
		});
		if (_isListen == null) {
			_running = true;
			_isListen = false;
			// Only the first connect starts the thread; later calls rely on the running loop to
			// pick up their channels.
			this.start();// 连接线程
		}
	}

	/**
	 * Same as the overload above, but binds to the wildcard address.
	 */
	public void connect(final String host, final int port) throws Exception {
		if (_isListen != null && _isListen)
			throw new Exception("Don't connect on a listenning Socket.");
		this.processAgent(new TiThreadAgent() {
			@Override
			public void process() {
				DatagramChannel channel = null;
				try {
					channel = DatagramChannel.open();
					DatagramSocket socket = channel.socket();
					socket.setReceiveBufferSize(_bufferSize);
					socket.setSendBufferSize(_bufferSize);
					channel.configureBlocking(false);
					socket.setTrafficClass(20);
					socket.setReuseAddress(true);
					SocketAddress remote = new InetSocketAddress(host, port);
					socket.bind(new InetSocketAddress(_random.nextInt(30000) + 30000));
					socket.connect(remote);
					_channels.add(channel);
				} catch (Exception e) {
					e.printStackTrace();
					if (channel != null) {
						try {
							channel.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
				}
				_selector.wakeup();
			}
		});
		if (_isListen == null) {
			_running = true;
			_isListen = false;
			this.start();// 连接线程
		}
	}

	@Override
	public void run() {
		// An exception in one round is printed, and the loop goes on until dispose clears
		// _running.
		if (_isListen) {
			// 监听线程
			while (_running) {
				try {
					refreshKey();
					selectListen();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// 连接线程
			while (_running) {
				try {
					// Registration and interest changes run here, while this thread is not blocked
					// in select; the wakeup from connect or addReadKey is what brought it back.
					register();
					refreshKey();
					selectConnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// dispose ended the loop. The listening or connector channels and the selector are closed
		// here, on the selector thread, so no registration runs beside them.
		for (SelectionKey key : _selector.keys()) {
			try {
				key.channel().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			_selector.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void selectListen() throws IOException {
		// select blocks until a key is ready or wakeup is called; a wakeup with nothing ready
		// returns 0, and the loop goes round to refreshKey.
		_keyNums = _selector.select();
		if (_keyNums > 0) {
			_keys = _selector.selectedKeys().iterator();
			while (_keys.hasNext()) {
				_key = _keys.next();
				if (_key.isValid()) {
					if (_key.isReadable()) {
						// 修改SelectionKey为非读事件，处理完前不能阻塞selector
						_key.interestOps(_key.interestOps() & ~SelectionKey.OP_READ);
						processAgent(_readAgent);
					}
					if (_key.isWritable()) {
						// Write interest is dropped in the same way, and processWrite restores it
						// through addWriteKey while packets remain queued.
						_key.interestOps(_key.interestOps() & ~SelectionKey.OP_WRITE);
						processAgent(_writeAgent);
					}
				} else
					_key.cancel();
				// The selector never clears its selected-key set itself, so each handled key is
				// removed here to be reported again on its next readiness.
				_keys.remove();
			}
		}
	}

	private void selectConnect() throws IOException {
		_keyNums = _selector.select();
		if (_keyNums > 0) {
			_keys = _selector.selectedKeys().iterator();
			while (_keys.hasNext()) {
				_key = _keys.next();
				if (_key.isValid()) {
					if (_key.isReadable()) {
						_key.interestOps(_key.interestOps() & ~SelectionKey.OP_READ);
						// In connect mode the attachment is the TiConnection made in register, and
						// that connection's own read or write agent handles the key.
						processAgent(((TiConnection) _key.attachment()).getReadAgent());
					}
					if (_key.isWritable()) {
						_key.interestOps(_key.interestOps() & ~SelectionKey.OP_WRITE);
						processAgent(((TiConnection) _key.attachment()).getWriteAgent());
					}
				} else
					_key.cancel();
				_keys.remove();
			}
		}
	}

	/**
	 * Runs on the selector thread before select, because registering a channel while another
	 * thread is blocked in select on the same selector would wait for that select to end.
	 */
	private void register() throws ClosedChannelException {
		DatagramChannel channel;
		while (!_channels.isEmpty()) {
			channel = _channels.poll();
			TiConnection conn = TiConnection.create(channel.socket().getLocalSocketAddress(),
					channel.socket().getRemoteSocketAddress(), _timeOut);
			conn.setUdp(true);
			conn.setTiSocket(this);
			// Attaching the connection to its key is what lets selectConnect find its agents.
			SelectionKey key = channel.register(_selector, SelectionKey.OP_READ, conn);
			conn.setSelectionKey(key);
			conn.setChannel(channel);
			conn.keepAlive();
			conn.setCleanner(_cleaner);
			conn.createBufferPackets();
			if (tracer.InfoAvailable())
				tracer.Info("Connection: [" + conn.toString() + "] is Connected. [CONNECT]");
			// 注册后回调
			processAgent(new TiUdpSocketRegisterAgent(conn));
		}
	}

	/**
	 * Reapplies interests cleared in the select methods, on the selector thread, after addReadKey
	 * or addWriteKey woke it.
	 */
	private void refreshKey() {
		_key = null;
		while (!_readKeys.isEmpty()) {
			_key = _readKeys.poll();
			_key.interestOps(_key.interestOps() | SelectionKey.OP_READ);
		}

		while (!_writeKeys.isEmpty()) {
			_key = _writeKeys.poll();
			_key.interestOps(_key.interestOps() | SelectionKey.OP_WRITE);
		}
	}

	/**
	 * With no idle worker within getWorker's wait, the agent runs on the calling thread, which in
	 * the select methods is the selector thread itself.
	 */
	private void processAgent(TiThreadAgent agent) {
		TiThreadWorker worker = getWorker();
		if (worker != null)
			worker.setAgentAndWorkingOn(agent);
		else
			agent.process();
	}

	@Override
	public void addReadKey(SelectionKey key) {
		_readKeys.add(key);
		// The wakeup makes a blocked select return, so refreshKey applies the interest at once.
		_selector.wakeup();
	}

	@Override
	public void addWriteKey(SelectionKey key) {
		_writeKeys.add(key);
		_selector.wakeup();
	}

	/**
	 * 给TiSocket绑定Event
	 * 
	 * @param event
	 */
	public void setEvent(TiEventSocket event) {
		_event = event;
	}

	private class TiUdpSocketRegisterAgent implements TiThreadAgent {
		private TiConnection _conn;

		public TiUdpSocketRegisterAgent(TiConnection conn) {
			_conn = conn;
		}

		@Override
		public void process() {
			if (_event != null)
				_event.connected(_conn);
		}
	}

	/**
	 * 进行Udp读操作 Listen模式：_channel.receive
	 */
	private void processRead() {
		// Runs as _readAgent after selectListen cleared read interest, and drains every waiting
		// datagram.
		ByteBuffer buffer;
		SocketAddress remote;
		TiConnection conn;
		TiThreadWorker worker;

		while (_running) {
			// 每次接收都使用新的Buffer，交由TiConnection处理
			buffer = ByteBuffer.allocate(MTU_SIZE);
			try {
				// On a non-blocking channel, receive returns null once no datagram is waiting,
				// which ends the loop.
				remote = _channel.receive(buffer);
				if (remote != null) {
					conn = _connMap.get("udp:" + _localAddress + " - " + remote);
					// The first datagram from an unknown peer creates its connection, which shares
					// the listen key, the send queue and the sending flag. The connected event
					// fires before that datagram is processed.
					if (conn == null) {
						// 服务端被动连接
						conn = TiConnection.create(_localAddress, remote, _timeOut);
						conn.setUdpPackets(_sendPackets, _sending);
						conn.setUdp(true);
						conn.setTiSocket(this);
						conn.keepAlive();
						conn.setSelectionKey(_selectionKey);
						conn.setCleanner(_cleaner);
						_connMap.put("udp:" + _localAddress + " - " + remote, conn);
						if (tracer.InfoAvailable())
							tracer.Info("Connection: [" + conn.toString() + "] is Connected. [ACCEPT]");
						if (_event != null)
							_event.connected(conn);
					}

					// When processUdpBuffer returns false, the connection's read agent runs, on a
					// worker if one is free.
					if (!conn.processUdpBuffer(buffer)) {
						// 放入线程资源池
						worker = getWorker();
						if (worker != null) {
							worker.setAgentAndWorkingOn(conn.getReadAgent());
						} else
							conn.getReadAgent().process();
					}
				} else {
					break;
				}
			} catch (Exception e) {
				// An exception for one datagram is printed, and the loop goes on to the next
				// receive.
				e.printStackTrace();
			}
		}
		// 完成读后再次设置IO
		this.addReadKey(_selectionKey);
	}

	/**
	 * 进行Udp写操作 Listen模式：_channel.send
	 */
	void processWrite() {
		// Sends queued packets in order from the head, keeping the one in progress in
		// _sendingPacket across loop turns.
		while (!_sendPackets.isEmpty() || _sendingPacket != null) {
			try {
				if (_sendingPacket == null) {
					_sendingPacket = _sendPackets.peek();
					if (_sendingPacket != null && _sendingPacket.Message != null) {
						// Packets with a message are serialized just before sending; packets
						// without one are sent from the Buffer they already carry.
						_sendingPacket.Buffer = ByteBuffer.wrap(_sendingPacket.Message.toBytes());
						if (tracer.DebugAvailable())
							tracer.Debug("send Ti" + _sendingPacket.Message.getMessageType() + " @" + toString()
									+ ". key: " + _sendingPacket.Message.getMessageName() + "["
									+ _sendingPacket.Message.getKey() + "]\r\n" + _sendingPacket.Message);
					}
				}
				if (_sendingPacket != null) {
					_sendCount = 0;

					// A datagram send writes the whole buffer or nothing, so the count stays zero
					// when nothing left the socket, as when the send buffer is full, the buffer is
					// empty or the channel is closed.
					if (_sendingPacket.Buffer.hasRemaining()) {
						if (_channel.isOpen()) // 防止传入已经关闭的连接
							_sendCount = _channel.send(_sendingPacket.Buffer, _sendingPacket.RemoteAddress);
					}

					if (_sendCount > 0) {
						if (!_sendingPacket.Buffer.hasRemaining()) {
							// sendOK runs on a worker when one is free, so callback code does not
							// hold up the send loop.
							if (_sendingPacket.getCallback() != null) {
								try {
									TiThreadWorker worker = getWorker();
									if (worker != null) {
										final TiBufferPacket s = _sendingPacket;
										worker.setAgentAndWorkingOn(new TiThreadAgent() {
											@Override
											public void process() {
												s.getCallback().sendOK();
											}
										});
									} else
										_sendingPacket.getCallback().sendOK();
								} catch (Exception e) {
									if (tracer.WarnAvailable())
										tracer.Warn("_sendingPacket.Message.getCallback().sendOK();", e);
								}
							}
							_sendingPacket = null;
							_sendPackets.poll();
						} else {
							if (_channel instanceof DatagramChannel) {
								_sendingPacket = null;
								_sendPackets.poll();
							}
						}
					} else {
						// A packet that sent nothing is dropped and the loop stops. For example,
						// if three packets are queued, two go out and the third sends zero bytes,
						// all three leave the queue and _sending is cleared below.
						_sendingPacket = null;
						_sendPackets.poll();
						break;
					}
				}
			} catch (Exception e) {
				if (tracer.ErrorAvailable())
					tracer.Error("conn: " + this.toString() + " " + "processWrite" + ". Disconnected[D]", e);
				return;
			}
		}
		// The queue check and the flag update run under the _sending monitor, so they happen as
		// one step for any code that locks the same object.
		synchronized (_sending) {
			if (!_sendPackets.isEmpty())
				this.addWriteKey(_selectionKey);// 重新设置Write
			else
				_sending.set(false);
		}
	}

	/**
	 * 销毁此监听
	 */
	public void dispose() {
		// The wakeup makes the blocked run loop recheck _running, and run then closes the channels
		// and the selector. Every worker is told to exit; a busy one exits when its agent ends.
		_running = false;
		_selector.wakeup();
		for (TiThreadWorker w : _allWorkers)
			w.exit();
		_cleaner.dispose();
	}

	public void remove(TiConnection conn) {
		_connMap.remove(conn.toString());
	}

	/**
	 * 从资源池获取Worker，等待超时则返回null
	 *
	 * @return
	 */
	@Override
	public TiThreadWorker getWorker() {
		TiThreadWorker worker = null;
		try {
			// The wait is 4000 microseconds, that is 4 ms; on timeout or interruption null is
			// returned, and the caller runs the agent itself.
			worker = _workers.poll(4000, TimeUnit.MICROSECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return worker;
	}
}
