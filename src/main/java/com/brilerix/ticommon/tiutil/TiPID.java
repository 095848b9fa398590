/*
 * Packs a session's service id, server id, connection id, logon milliseconds, client ability bits
 * and client type into a 32-byte array and reads them back at fixed offsets. Every accessor wraps
 * the held array afresh, so reads and setConnectionId all work directly on that one array.
 */
package com.brilerix.ticommon.tiutil;

import com.brilerix.ticommon.tirouter.TiRouteService;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class TiPID {
	public static final byte CLIENT_ANDROID = 0x01;
	public static final byte CLIENT_IOS = 0x02;
	private static final int POS_SERVICE_LENGTH = 1;
	/**
	 * Offsets follow the big-endian layout the constructor writes: byte 0 service, 1-4 server, 5-8
	 * connection, 9-16 milliseconds, 17-20 ability, 21 client type, leaving bytes 22-31 zero.
	 */
	private static final int POS_SERVERID = 1;
	private static final int POS_CONNECTION_ID = 5;
	private static final int POS_LOGON_DATETIME = 9;
	private static final int POS_CLIENT_ABILITY = 17;
	private static final int POS_CLIENT_TYPE = 21;
	/**
	 * Indexed by the signed client type byte, so only types 0 to 127 can be looked up; unset slots
	 * print as null.
	 */
	private static final String[] CLIENTTYPE = new String[128];
	static {
		CLIENTTYPE[0x01] = "Android";
		CLIENTTYPE[0x02] = "iOS";
	}
	private byte[] _pid;

	public TiPID(byte serviceId, int serverId, int connId, long mills, int clientAbility, byte clientType) {
		// The fields take 22 bytes (1+4+4+8+4+1); allocating 32 gives equals four full longs to
		// compare.
		ByteBuffer bf = ByteBuffer.allocate(32);
		bf.put(serviceId);
		bf.putInt(serverId);
		bf.putInt(connId);
		bf.putLong(mills);
		bf.putInt(clientAbility);
		bf.put(clientType);
		_pid = bf.array();
	}

	public TiPID(byte[] value) {
		// The array is held without copying, so later changes by the caller show through.
		_pid = value;
	}

	public byte getServiceId() {
		ByteBuffer bf = ByteBuffer.wrap(_pid);
		return bf.get();
	}

	public int getServerId() {
		ByteBuffer bf = ByteBuffer.wrap(_pid);
		((Buffer) bf).position(POS_SERVERID);
		return bf.getInt();
	}

	public void setConnectionId(int id) {
		ByteBuffer bf = ByteBuffer.wrap(_pid);
		((Buffer) bf).position(POS_CONNECTION_ID);
		// Writes in place, so the array returned by getBytes changes too.
		bf.putInt(id);
	}

	public int getConnectionId() {
		ByteBuffer bf = ByteBuffer.wrap(_pid);
		((Buffer) bf).position(POS_CONNECTION_ID);
		return bf.getInt();
	}

	public long getMills() {
		ByteBuffer bf = ByteBuffer.wrap(_pid);
		((Buffer) bf).position(POS_LOGON_DATETIME);
		return bf.getLong();
	}

	public boolean getAbility(int pos) {
		ByteBuffer bf = ByteBuffer.wrap(_pid);
		((Buffer) bf).position(POS_CLIENT_ABILITY);
		// Bit pos counts from the least significant bit: an ability of 5 gives true for positions
		// 0 and 2.
		return ((bf.getInt() & (1 << pos)) != 0);
	}

	public byte getClientType() {
		ByteBuffer bf = ByteBuffer.wrap(_pid);
		((Buffer) bf).position(POS_CLIENT_TYPE);
		return bf.get();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SVC: ");
		sb.append(TiRouteService.get(getServiceId()));
		sb.append(" - id: ");
		sb.append(getServerId());
		sb.append(", connId: ");
		sb.append(getConnectionId());
		sb.append(", createMills: ");
		sb.append(getMills());
		sb.append(", clientType: ");
		sb.append(CLIENTTYPE[getClientType()]);
		sb.append(", clientAbility: ");
		// Bits are printed from 0 up, so the lowest ability bit appears first.
		for (int i = 0; i < 32; i++) {
			sb.append(getAbility(i) ? "1" : "0");
		}
		return sb.toString();
	}

	@Override
	public int hashCode() {
		ByteBuffer bf = ByteBuffer.wrap(_pid);
		// Reads the first seven ints in sequence, so the array needs at least 28 bytes.
		return (bf.getInt() / 31 + bf.getInt() / 31) << (bf.getInt() / 31 + 8) << (bf.getInt() / 31 + 16)
				<< (bf.getInt() / 31 + 24) << (bf.getInt() / 31 + 24) << (bf.getInt() / 31 + 16) << (bf.getInt() / 31 + 8);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TiPID) {
			ByteBuffer bf = ByteBuffer.wrap(_pid);
			ByteBuffer bf2 = ByteBuffer.wrap(((TiPID) obj)._pid);
			// Compares the first 32 bytes as four longs; both arrays need at least that length,
			// and any bytes past it are ignored.
			return bf.getLong() == bf2.getLong() && bf.getLong() == bf2.getLong() && bf.getLong() == bf2.getLong() && bf.getLong() == bf2.getLong();
		} else {
			return false;
		}
	}

	public byte[] getBytes() {
		return _pid;
	}
}
