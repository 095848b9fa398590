/*
 * Defines the request method codes carried in a message's id byte and a 256-entry table of their
 * names. The static block first names every slot UNKNOWN plus the hex string of its byte. It then
 * overwrites each constant's slot with the field name through reflection.
 */
package com.brilerix.ticommon.timessage;

import com.brilerix.ticommon.tiutil.TiHelperHex;

import java.lang.reflect.Field;

public class TiRequestMethod {
	private static String[] names;
	public static final byte Service = (byte)1;
	public static final byte Message = (byte)0x02;
	public static final byte Notify = (byte)0x03;
	public static final byte Data = (byte)0x04;
	public static final byte Invite = (byte)0x05;
	public static final byte Ack = (byte)0x6;
	public static final byte GroupService = (byte)0x7;
	public static final byte GroupMessage = (byte)0x8;
	public static final byte GroupNotify = (byte)0x9;
	public static final byte RPC = (byte)127;
	public static final byte Report = (byte)111;
	public static final byte Register = (byte)112;
    
	static
	{
		try {
			Class<TiRequestMethod> cls = TiRequestMethod.class;
			Class<?> type = Class.forName(cls.getCanonicalName());
			Field[] fields = type.getFields();
			names = new String[256];
			for (int i = 0; i < names.length; i++) {
				names[i] = "UNKNOWN" + TiHelperHex.getHexString(new byte[]{(byte)i});
			}
			// Only public fields are listed, so the private names array is skipped; each must be a
			// static byte for getByte to succeed.
			for (int i = 0; i < fields.length; i++) {
				if (fields[i] != null) {
					names[fields[i].getByte(null) & 0xFF] = fields[i].getName();
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static String get(byte type){
		return names[type & 0xFF];
	}
	
}
