/*
 * Mutable holder for one value of any type, kept in its public field.
 */
package com.brilerix.ticommon.tiutil;

public class TiContainer {
	public Object Object;
}
