/*
 * Holds a host, a port and their joined "host:port" text.
 */
package com.brilerix.ticommon.ticonnection;

public class TiRouteAddress {
    String Host;
    int Port;
    String Address;

    public TiRouteAddress(String host, int port) {
        Host = host;
        Port = port;
        Address = Host + ":" + Port;
    }

    /**
     * Input without a colon throws ArrayIndexOutOfBoundsException; a non-numeric port throws
     * NumberFormatException.
     */
    public TiRouteAddress(String serverIPEndPoint) {
        String[] ipport = serverIPEndPoint.split(":");

        Host = ipport[0];
        Port = Integer.valueOf(ipport[1]);
        Address = serverIPEndPoint;
    }
}
