/*
 * Defines one-byte response codes as public constants and, when the class loads, builds a 256-slot
 * table that turns any received code into a readable name. Every slot starts as "UNKNOWN" plus the
 * hex form of its byte. Reflection over the public fields then overwrites the slots of the
 * declared codes with their field names.
 */
package com.brilerix.ticommon.timessage;

import com.brilerix.ticommon.tiutil.TiHelperHex;

import java.lang.reflect.Field;

public class TiResponseCode {
    public static final byte Busy = (byte) 0xFE;
    public static final byte Error = (byte) 0xFD;
    public static final byte NotAvailable = (byte) 0xFC;
    public static final byte NotExist = (byte) 0xFB;
    public static final byte NotSupport = (byte) 0xFA;

    public static final byte Pending = (byte) 0xF3;
    public static final byte Processing = (byte) 0xF2;
    public static final byte Trying = (byte) 0xF1;
    public static final byte OK = (byte) 0xF0;

    private static String[] codeNames;

    static {
        try {
            Class<?> c = Class.forName(TiResponseCode.class.getCanonicalName());
            Field[] fields = c.getFields();
            codeNames = new String[256];

            for (int i = 0; i < codeNames.length; i++) {
                codeNames[i] = "UNKNOWN" + TiHelperHex.getHexString(new byte[]{(byte) i});
            }

            for (Field f : fields) {
                codeNames[f.getByte(null) & 0xFF] = f.getName();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String get(byte v) {
        // The mask maps a signed byte to 0..255, so OK (byte -16) reads slot 240.
        return codeNames[v & 0xff];
    }
}
