/*
 * One-method callback interface that hands a single value of type T.
 */
package com.brilerix.ticommon.tiutil;

public interface TiCallback<T> {
	void process(T t);
}
