/*
 * Gives each routed service a one-byte id. When the class loads, reflection builds a 256-slot
 * table from id to field name, which is used for lookups both ways. Only the slots of declared
 * fields are filled; all other slots stay null, so get(byte) returns null for an undeclared id
 * such as 0x04. TiRouter uses get(String) to turn a service name received from configuration into
 * the index of its router table.
 */
package com.brilerix.ticommon.tirouter;

import java.lang.reflect.Field;

public class TiRouteService {
    public static final byte APNS = (byte) 0x0F;
    public static final byte CFG = (byte) 0x01;
    public static final byte CS = (byte) 0x09;
    public static final byte DBA = (byte) 0x0A;
    public static final byte DTS = (byte) 0x03;
    public static final byte GRP = (byte) 0x0B;
    public static final byte LOCAL = (byte) 0xFD;
    public static final byte LOG = (byte) 0xFF;
    public static final byte MS = (byte) 0x07;
    public static final byte OTMP = (byte) 0x06;
    public static final byte RBT = (byte) 0xFE;
    public static final byte RDBA = (byte) 0x0E;
    public static final byte REG = (byte) 0x02;
    public static final byte SDBA = (byte) 0x0D;
    public static final byte SOP = (byte) 0x0C;
    public static final byte TMP = (byte) 0x05;
    public static final byte UDS = (byte) 0x08;
    public static final byte IVR = (byte) 0x10;
    public static final byte SGW = (byte) 0x11;
    public static final byte PAY = (byte) 0x12;

    private static String[] routeNames;

    static {
        try {
            Class<?> c = Class.forName(TiRouteService.class.getCanonicalName());
            Field[] fields = c.getFields();

            routeNames = new String[256];

            // Public fields are the byte constants only; the private name table is not returned by
            // getFields.
            for (int i = 0; i < fields.length; i++) {
                if (fields[i] != null)
                    routeNames[fields[i].getByte(null) & 0xFF] = fields[i].getName();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String get(byte id) {
        return routeNames[id & 0xFF];
    }

    /**
     * Scans slots 0..255 in order and returns the index of the first slot whose name equals the
     * argument, for example 1 for "CFG". Returns -1 when nothing matches, which includes a null
     * name because equals(null) is false.
     */
    public static int get(String name) {
        for (int i = 0; i < routeNames.length; i++) {
            if ((routeNames[i] != null) && (routeNames[i].equals(name))) {
                return i;
            }
        }
        return -1;
    }
}
