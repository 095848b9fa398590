/*
 * Runs a TLS handshake through an SSLEngine over a raw socket connection, then decrypts incoming
 * bytes and hands the plaintext to the next processor. Raw bytes reach read, fillNetIn copies them
 * into netIn, and they then either drive doHandshake while the engine is still handshaking or are
 * unwrapped into appIn and passed on. Handshake records from wrap go out through conn.sendBuffer,
 * and the send-complete callback re-enters doHandshake, so the exchange moves forward as sends
 * finish. When the engine reports NOT_HANDSHAKING, finishHandshake fires the connection's stored
 * agent. Engine exceptions and closed results go through closeEngine, which shuts both engine
 * directions and closes the connection.
 */
package com.brilerix.ticommon.ticonnection.ssl;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiEventSocketAccept;
import com.brilerix.ticommon.ticonnection.TiEventSocketConnect;
import com.brilerix.ticommon.ticonnection.iSocketProcessManager;
import com.brilerix.ticommon.ticonnection.iSocketProcesser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionProcesser;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public class TiTLSConnection implements iSocketProcesser {
	private static final TiTracer tracer = TiTracer.create(TiTLSConnection.class);
	private SSLEngine engine;
	private ByteBuffer netOut;
	/**
	 * Ciphertext from the socket, kept in read mode: position to limit is the unread data.
	 */
	private ByteBuffer netIn;
	/**
	 * Passed as the wrap source during the handshake; nothing in this class writes into it.
	 */
	private ByteBuffer appOut;
	/**
	 * Receives decrypted plaintext and is cleared after each unwrap, so the next unwrap writes
	 * from the start.
	 */
	private ByteBuffer appIn;

	/**
	 * Processor for the plaintext side, obtained from the application's manager; it is set to null
	 * by dispose.
	 */
	private iSocketProcesser nextProcesser;

	/**
	 * A client-mode engine speaks first and so reports NEED_WRAP here, which starts doHandshake at
	 * once; a server engine waits in NEED_UNWRAP until read supplies the peer's bytes.
	 */
	public TiTLSConnection(TiConnection conn, SSLEngine engine, iSocketProcessManager appProcessManager) {
		this.engine = engine;
		try {
			this.engine.beginHandshake();
		} catch (SSLException e1) {
			if (tracer.WarnAvailable()) {
				tracer.Error(e1);
			}
		}

		SSLSession session = this.engine.getSession();

		netOut = ByteBuffer.allocate(session.getPacketBufferSize());
		netIn = ByteBuffer.allocate(session.getPacketBufferSize());
		appOut = ByteBuffer.allocate(session.getApplicationBufferSize());
		appIn = ByteBuffer.allocate(session.getApplicationBufferSize());

		// With position 0 and limit 0 netIn starts empty in read mode, so needsMoreWork and
		// fillNetIn count no bytes that were never received.
		netIn.position(0);
		netIn.limit(0);
		nextProcesser = appProcessManager.get(conn);

		if (engine.getHandshakeStatus() == HandshakeStatus.NEED_TASK
				|| engine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP) {
			doHandshake(conn);
		}
	}

	/**
	 * Returns true while the engine can act without waiting. For NEED_UNWRAP with an empty netIn
	 * it returns false, so the loop stops until read brings more bytes.
	 */
	private boolean needsMoreWork(HandshakeStatus status) {
		return status == HandshakeStatus.NEED_TASK || status == HandshakeStatus.NEED_WRAP
				|| (status == HandshakeStatus.NEED_UNWRAP && netIn.hasRemaining());
	}

	@Override
	public void setEvent(Object event) {
		if (nextProcesser != null) {
			nextProcesser.setEvent(event);
		}
	}

	/**
	 * Steps the engine's handshake state machine in a loop and returns when it must wait for
	 * network input or for a send to complete.
	 */
	private void doHandshake(TiConnection conn) {
		if (tracer.InfoAvailable()) {
			tracer.Info("Start: " + Thread.currentThread().getName() + ", " + "About to do handshake..."
					+ engine.getHandshakeStatus() + ", conn: " + conn + ", Thread: " + Thread.currentThread().getName());
		}
		SSLEngineResult result = null;

		boolean moreWork;
		do {
			moreWork = false;
			switch (engine.getHandshakeStatus()) {

			case NEED_TASK:
				Runnable t;
				// Delegated tasks run one after another on the calling thread until the engine has
				// none left.
				while ((t = engine.getDelegatedTask()) != null) {
					t.run();
				}
				moreWork = needsMoreWork(engine.getHandshakeStatus());
				break;

			case NEED_WRAP:
				// Clearing netOut makes wrap write the record from the start of the buffer.
				netOut.clear();
				// 发送握手数据
				try {
					result = engine.wrap(appOut, netOut);
				} catch (final SSLException e) {
					if (tracer.WarnAvailable()) {
						tracer.Warn("A problem was encountered while processing the data that caused the SSLEngine to abort. Will try to properly close connection..."
								+ conn + ", Thread: " + Thread.currentThread().getName(), e);
					}
					closeEngine(conn);
					break;
				}

				switch (result.getStatus()) {
				// moreWork stays false, so the loop ends here, and sendSuccess resumes the
				// handshake once the bytes are sent. After the last wrap the status is
				// NOT_HANDSHAKING, and this re-entry reaches finishHandshake.
				case OK:
					netOut.flip();
					Runnable sendSuccess = new Runnable() {
						@Override
						public void run() {
							HandshakeStatus status = engine.getHandshakeStatus();
							if ((status == HandshakeStatus.NEED_TASK || status == HandshakeStatus.NEED_WRAP
									|| status == HandshakeStatus.NEED_UNWRAP
									|| status == HandshakeStatus.FINISHED
									|| status == HandshakeStatus.NOT_HANDSHAKING)) {
								doHandshake(conn);
							}

						}
					};
					// Same send, but with a description string for tracing.
					if (tracer.InfoAvailable()) {
						conn.sendBuffer(netOut, sendSuccess,
								"[SEND OK]TLS: handShake, Send Data." + conn
										+ ", Thread: " + Thread.currentThread().getName());
					} else {
						conn.sendBuffer(netOut, sendSuccess);
					}

					break;

				case BUFFER_OVERFLOW:
					if (tracer.InfoAvailable()) {
						tracer.Info(new SSLException(
								"Buffer overflow occured after a wrap. I don't think we should ever get here."
										+ conn + ", Thread: " + Thread.currentThread().getName()));
					}
					break;

				case BUFFER_UNDERFLOW:
					if (tracer.InfoAvailable()) {
						tracer.Info(new SSLException(
								"Buffer underflow occured after a wrap. I don't think we should ever get here."
										+ conn + ", Thread: " + Thread.currentThread().getName()));
					}
					break;

				default:
					if (tracer.InfoAvailable()) {
						tracer.Info("TLS Engine: WRAP, CLOSE: " + conn + ", Thread: " + Thread.currentThread().getName()
								+ ", _tlsEngine: isOutboundDone");
					}
					closeEngine(conn);
					moreWork = false;
					break;
				}
				break;

			case NEED_UNWRAP:
				moreWork = false;
				// If netIn is empty nothing happens and the loop ends; read refills netIn and
				// calls back in.
				if (netIn.hasRemaining()) {
					try {
						result = engine.unwrap(netIn, appIn);
					} catch (final SSLException e) {
						if (tracer.WarnAvailable()) {
							tracer.Warn("Status: " + engine.getHandshakeStatus()
									+ ", A problem was encountered while processing the data that caused the SSLEngine to abort. Will try to properly close connection..."
									+ conn + ", Thread: " + Thread.currentThread().getName(), e);
						}
						closeEngine(conn);
						break;
					}
					switch (result.getStatus()) {
					case OK:
						// Any plaintext from a handshake unwrap is dropped.
						appIn.clear();
						if (tracer.InfoAvailable()) {
							tracer.Info("TLS: OK, " + engine.getHandshakeStatus() + ", conn: " + conn + ", Thread: "
									+ Thread.currentThread().getName());
						}
						moreWork = needsMoreWork(engine.getHandshakeStatus());
						// Forces another pass so that the FINISHED/NOT_HANDSHAKING case runs and
						// calls finishHandshake.
						if (engine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING) {
							moreWork = true;
						}
						break;

					// The record is incomplete. Its bytes stay in netIn, and fillNetIn appends the
					// rest after them on the next read.
					case BUFFER_UNDERFLOW:
						if (tracer.InfoAvailable()) {
							tracer.Info("TLS: BUFFER_UNDERFLOW, " + engine.getHandshakeStatus() + ", conn: " + conn
									+ ", Thread: " + Thread.currentThread().getName());
						}
						moreWork = false;
						break;

					case BUFFER_OVERFLOW:
						appIn.clear();
						if (tracer.InfoAvailable()) {
							tracer.Info("TLS: BUFFER_OVERFLOW, " + engine.getHandshakeStatus() + ", conn: " + conn
									+ ", Thread: " + Thread.currentThread().getName());
						}
						break;

					default:
						if (tracer.InfoAvailable()) {
							tracer.Info("TLS UNWRAP result: CLOSED, conn: " + conn + ", Thread: "
									+ Thread.currentThread().getName());
						}
						moreWork = false;
						closeEngine(conn);
						break;
					}
				}
				break;

			case FINISHED:
			// isHandshakeDone is true only for NOT_HANDSHAKING, so FINISHED just ends the loop
			// without firing the agent.
			case NOT_HANDSHAKING:
				if (tracer.InfoAvailable()) {
					tracer.Info("HAND_SHAKE FINISHED: " + conn + ", Thread: " + Thread.currentThread().getName()
							+ ", Status: " + engine.getHandshakeStatus());
				}
				moreWork = false;
				if (isHandshakeDone(conn)) {
					finishHandshake(conn);
				}
				break;

			// Any status not handled above throws an IllegalStateException to the caller.
			default:
				throw new IllegalStateException("Invalid SSL status: " + engine.getHandshakeStatus() + ", conn: " + conn
						+ ", Thread: " + Thread.currentThread().getName());
			}
		} while (moreWork);
		if (tracer.InfoAvailable()) {
			tracer.Info("END: " + conn + ", Thread: " + Thread.currentThread().getName() + ", Status: "
					+ engine.getHandshakeStatus());
		}
	}

	/**
	 * Once the handshake is done, each pass moves as much of buffer as fits into netIn, unwraps
	 * every complete record and passes the plaintext on, repeating until buffer is drained. Before
	 * that, each chunk feeds doHandshake instead.
	 */
	@Override
	public void read(TiConnection conn, ByteBuffer buffer) {
		if (isHandshakeDone(conn)) {
			do {
				SSLEngineResult result = null;
				fillNetIn(buffer);
				try {
					while (netIn.hasRemaining()) {
						if (tracer.DebugAvailable()) {
							long time = System.currentTimeMillis();
							int remain = netIn.remaining();
							result = engine.unwrap(netIn, appIn);
							time = System.currentTimeMillis() - time;
							tracer.Debug("peerNetData: " + remain + ", peerAppData: " + appIn.position() + ", Conn: "
									+ conn + ", UNWRAP time: " + time);
						} else {
							result = engine.unwrap(netIn, appIn);
						}
						switch (result.getStatus()) {
						case OK:
							// The flip lets the next processor read the plaintext, and the clear
							// afterwards readies appIn for the next record.
							appIn.flip();

							if (appIn.hasRemaining()) {
								nextProcesser.read(conn, appIn);
							}
							appIn.clear();
							break;
						case BUFFER_UNDERFLOW:
							// move the unread bytes to the front of the buffer
							int remaining = netIn.remaining();
							System.arraycopy(netIn.array(), netIn.position(), netIn.array(), 0, remaining);
							// Example: 5 bytes of a partial record remain, so netIn becomes
							// position 0 and limit 5, and the outer loop's fillNetIn appends the
							// following bytes after them.
							netIn.limit(remaining);
							netIn.position(0);
							break;
						case BUFFER_OVERFLOW:
							appIn.clear();
							break;
						default:
							if (tracer.WarnAvailable()) {
								tracer.Warn("read.unwrap: " + result);
							}
							// Marks all input consumed so that no more unwrapping is tried after
							// the engine is closed.
							buffer.position(buffer.limit());
							closeEngine(conn);
							return;
						}
						// Any status other than OK leaves the inner loop, so the outer loop can
						// top up netIn before unwrapping again.
						if (result == null || result.getStatus() != Status.OK) {
							break;
						}
					}
				} catch (Exception e) {
					if (tracer.WarnAvailable()) {
						tracer.Warn("read.Exception, conn: " + conn + ", Thread: " + Thread.currentThread().getName(),
								e);
					}
					closeEngine(conn);
					return;
				}
			} while (buffer.hasRemaining());
		} else {
			// isConnected is checked on every pass because closeEngine, called from doHandshake,
			// closes the connection.
			while (conn.isConnected() && buffer.hasRemaining()) {
				fillNetIn(buffer);
				doHandshake(conn);
			}
			// Application records can arrive in the same chunk as the peer's last handshake
			// record. The recursive call unwraps them, because its do-while body runs once even
			// when buffer is already empty.
			if (conn.isConnected() && isHandshakeDone(conn) && netIn.hasRemaining()) {
				read(conn, buffer);
			}
		}
	}

	/**
	 * Moves unread ciphertext to the front of netIn, copies in as much of buffer as fits, and
	 * flips netIn back to read mode. Example: capacity 100 with 30 unread and 90 incoming: 70
	 * bytes are copied, buffer keeps 20, and netIn ends with limit 100. buffer must expose its
	 * backing array.
	 */
	private void fillNetIn(ByteBuffer buffer) {

		int remaining = netIn.remaining();
		if (remaining > 0) {
			System.arraycopy(netIn.array(), netIn.position(), netIn.array(), 0, netIn.remaining());
		}
		netIn.position(remaining);
		netIn.limit(netIn.capacity());

		int left = netIn.remaining();
		if (buffer.remaining() > left) {
			netIn.put(buffer.array(), buffer.position(), left);
			buffer.position(buffer.position() + left);
		} else {
			netIn.put(buffer.array(), buffer.position(), buffer.remaining());
			buffer.position(buffer.limit());
		}

		netIn.flip();
	}

	/**
	 * Passing null to closeEngine shuts the engine but skips connectFailed and conn.close. Nulling
	 * nextProcesser makes later dispose calls do nothing.
	 */
	@Override
	public void dispose(TiConnection conn) {
		if (nextProcesser != null) {
			closeEngine(null);
			nextProcesser.dispose(conn);
			nextProcesser = null;
		}
	}

	/**
	 * Each direction is closed only if it is not already done, and closeInbound's SSLException is
	 * ignored. If a handshake is still in progress and the agent is a connect event, connectFailed
	 * is reported before the connection closes.
	 */
	private void closeEngine(TiConnection conn) {
		if (tracer.InfoAvailable()) {
			tracer.Info("TLS Engine: engineClose: " + conn + ", Thread: " + Thread.currentThread().getName());
		}
		if (engine.isOutboundDone()) {
			if (tracer.WarnAvailable()) {
				tracer.Warn("TLS Engine: engineClose: " + conn + ", Thread: " + Thread.currentThread().getName()
						+ ", _tlsEngine: isOutboundDone");
			}
		} else {
			engine.closeOutbound();
		}
		if (engine.isInboundDone()) {
			if (tracer.WarnAvailable()) {
				tracer.Warn("TLS Engine: engineClose: " + conn + ", Thread: " + Thread.currentThread().getName()
						+ ", _tlsEngine: isInboundDone");
			}
		} else {
			try {
				engine.closeInbound();
			} catch (SSLException e) {
			}
		}
		if (conn != null) {
			if (!isHandshakeDone(conn)) {
				if (conn.getAgent() != null&& conn.getAgent() instanceof TiEventSocketConnect) {
					((TiEventSocketConnect) conn.getAgent()).connectFailed();
				}
			}
			conn.close();
		}
	}

	private void finishHandshake(TiConnection conn) {
		if (tracer.InfoAvailable()) {
			tracer.Info("HAND_SHAKE finishEvent: " + conn + ", Thread: " + Thread.currentThread().getName()
					+ ", Status: " + engine.getHandshakeStatus() + ", conn.Agent = " + conn.getAgent());
		}
		Object event = conn.getAgent();
		if (event != null) {
			// The agent is cleared before dispatch, so a later pass that sees NOT_HANDSHAKING does
			// not fire the event a second time.
			conn.setAgent(null);
			if (engine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING) {
				conn.setTLSEngine(engine);
			}

			if (event instanceof TiEventSocketAccept) {
				((TiEventSocketAccept) event).accept(conn);
			} else if (event instanceof TiEventSocketConnect) {
				((TiEventSocketConnect) event).connected(conn);
			}
		}
	}

	/**
	 * Ignores conn and looks only at the engine, so FINISHED does not count as done.
	 */
	private boolean isHandshakeDone(TiConnection conn) {
		return engine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING;
	}

	@Override
	public void onDisconnected(TiConnection conn) {
		if (nextProcesser != null) {
			nextProcesser.onDisconnected(conn);
		}
	}

	/**
	 * Returns null when the next processor is not a TiTransactionProcesser.
	 */
	public TiTransaction createTransaction(TiRequest req) {
		return (nextProcesser instanceof TiTransactionProcesser)
				? ((TiTransactionProcesser) nextProcesser).createTransaction(req) : null;
	}
}
