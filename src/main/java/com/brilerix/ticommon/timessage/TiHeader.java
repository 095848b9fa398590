/*
 * Holds one type-length-value field of a message: a type byte and a raw value. The value can be
 * built from a UTF-8 string, a byte array, an int (4 bytes) or a long (8 bytes), and is read back
 * through typed getters. Numbers are big-endian, as ByteBuffer writes and reads them by default.
 * toBytes produces the wire form that TiMessage.toBytes concatenates and the parser reads back.
 * toString renders a readable dump using the type name from TiHeaderType.
 */
package com.brilerix.ticommon.timessage;

import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class TiHeader {
	/**
	 * Shared empty array stored for every header whose value is missing or null.
	 */
	public static byte[] _defaultValue = new byte[0];
	private byte type;
	private byte[] data;
	public TiHeader(byte id)
	{
		type = id;
		this.setValue(_defaultValue);
	}

	public TiHeader(byte id, String value)
	{
		this(id);
		// A null string or array is stored as the empty value, so headers built by these
		// constructors start with a non-null value.
		if (value != null)
			this.setValue(value.getBytes(Charset.forName("UTF-8")));
		else
			this.setValue(_defaultValue);
	}
	
	public TiHeader(byte id, byte[] value)
	{
		this(id);
		if (value != null)
			this.setValue(value);
		else
			this.setValue(_defaultValue);
	}
	
	public TiHeader(byte id, int value)
	{
		this(id);
		ByteBuffer bf = ByteBuffer.allocate(4);
		bf.putInt(value);
		this.setValue(bf.array());
	}
	
	public TiHeader(byte id, long value)
	{
		this(id);
		ByteBuffer bf = ByteBuffer.allocate(8);
		bf.putLong(value);
		this.setValue(bf.array());
	}
	
	public byte getType()
	{
		return type;
	}
	
	public <E> E getObject(Class<E> cls)
	{
		return data == null ? null : TiObjectConverter.getObject(cls, this.data);
	}
	
	public void setValue(byte[] value)
	{
		data = value;
	}
	
	public byte[] getValue()
	{
		return data;
	}
	
	public String getString()
	{
		if (data == null)
			return null;
		// Returned only if UTF-8 decoding throws; a null value returns null instead.
		String s = "[Not Available]";
		try
		{
			s = new String(data, Charset.forName("UTF-8"));
		}
		catch(Exception exp){}
		return s;
	}
	
	public long getLong()
	{
		// Each numeric getter returns -1 when the value is null or too short, because the
		// underflow exception is swallowed; only the leading bytes are read, so getInt on an
		// 8-byte value returns its top four bytes.
		long l = -1;
		if (data != null)
		{
			try
			{
				 l = ByteBuffer.wrap(data).getLong();
			}
			catch (Exception exp){

			}
		}
		return l;
	}
	
	public int getInt()
	{
		int i = -1;
		if (data != null)
		{
			try
			{
				 i = ByteBuffer.wrap(data).getInt();
			}
			catch (Exception exp){

			}
		}
		return i;
	}
	
	public short getShort()
	{
		short s = -1;
		if (data != null)
		{
			try
			{
				 s = ByteBuffer.wrap(data).getShort();
			}
			catch (Exception exp){

			}
		}
		return s;
	}
	
	public byte getByte()
	{
		byte b = -1;
		if (data != null)
		{
			try
			{
				 b = ByteBuffer.wrap(data).get();
			}
			catch (Exception exp){

			}
		}
		return b;		
	}
	
	public String getHexString()
	{
		return TiHelperHex.getHexString(data);
	}
	
	// Layout: type byte, length (1 byte, or 2 bytes with the high bit set when over 127), value
	public byte[] toBytes()
	{
		byte[] data = this.data != null ? this.data : _defaultValue;
		int length = data.length;
		// Example: a 5-byte value gives 1+1+5 = 7 bytes; a 200-byte value gives the type, 0x80,
		// 0xC8, then 200 bytes, 203 in all.
		length += data.length > 127 ? 3 : 2;
		byte[] result = new byte[length];
		int pos = 0;
		result[pos++] = type;
		if (data.length > 127)
		{
			result[pos++] = (byte)(((data.length >> 8) & 0xff) | 0x80);
			result[pos++] = (byte)(data.length & 0xff);
		}
		else
		{
			result[pos++] = (byte)data.length;
		}
		
		if (data != null)
		{
			System.arraycopy(data, 0, result, pos, data.length);
			pos += data.length;
		}
		
		return result;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(TiHeaderType.get(type));
		buffer.append("[");
		if (data != null)
			buffer.append(data.length);
		else
			buffer.append(-1);
		buffer.append("]: ");
		// Values over 256 bytes are shown as the hex of their first 256 bytes followed by ......,
		// without the string form.
		if (data != null && data.length > 256)
		{
			byte[] v = new byte[256];
			System.arraycopy(data, 0, v, 0, v.length);
			buffer.append(TiHelperHex.getHexString(v));
			buffer.append("......");
		}
		else
		{
			buffer.append(TiHelperHex.getHexString(data));
			buffer.append(" | String: ");
			buffer.append(this.getString());
		}
		
		
		buffer.append("\r\n");
		return buffer.toString();
	}
}
