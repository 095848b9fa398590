/*
 * Defines the byte codes of header types and a 256-entry table mapping each code to a readable
 * name. The static block fills every slot with H-<n> and then names each constant's slot through
 * reflection. Finally it names 0xFE Cseq and 0xFF Body, the codes used for the sequence header and
 * the body.
 */
package com.brilerix.ticommon.timessage;

import java.lang.reflect.Field;

public class TiHeaderType {
    public static final byte From = (byte)0x1;
    public static final byte To = (byte)0x2;
    public static final byte CallId = (byte)0x3;
    public static final byte FPID = (byte)0x5;
    public static final byte TPID = (byte)0x6;
    public static final byte Key = (byte)0x7;
    public static final byte Time = (byte)0x8;
    public static final byte Index = (byte)0x9;
    public static final byte Description = (byte)0xA;
    public static final byte Type = (byte)0xB;
    public static final byte Credential = (byte)0xC;
    public static final byte At = (byte)0xD;
    public static final byte Event = (byte)0x10;
    private static String[] names;
    static
    {
        try {
            Class<TiHeaderType> cls = TiHeaderType.class;
            Class<?> type = Class.forName(cls.getCanonicalName());
            Field[] fields = type.getFields();
            names = new String[256];
            for (int i = 0; i < names.length; i++) {
                names[i] = "H-" + i;
            }
            // getFields lists only public fields, so names is skipped; every public field must be
            // a static byte, or getByte throws and the catch leaves the remaining slots unnamed.
            for (int i = 0; i < fields.length; i++) {
                if (fields[i] != null) {
                    names[fields[i].getByte(null) & 0xFF] = fields[i].getName();
                }
            }
            names[0xFE] = "Cseq";
            names[0xFF] = "Body";
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static String get(byte type)
    {
        // Masking maps negative bytes to 128-255, so -2 gives slot 254, Cseq.
        return names[type & 0xff];
    }
}
