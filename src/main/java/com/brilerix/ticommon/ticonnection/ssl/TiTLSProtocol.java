/*
 * Protocol name strings for SSLContext.getInstance.
 */
package com.brilerix.ticommon.ticonnection.ssl;

public class TiTLSProtocol {
	public final static String SSL = "SSLv3";
	public final static String TLS = "TLSv1.2";
}
