/*
 * Holds a single process-wide service name in a public, mutable static field.
 */
package com.brilerix.ticommon.ticonfig;

public class TiConfig {
	public static String SERVICENAME;
}
