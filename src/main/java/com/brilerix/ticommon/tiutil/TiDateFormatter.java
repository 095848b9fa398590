/*
 * Formats epoch-millisecond times and parses date strings with SimpleDateFormat instances. Each
 * instance is shared and used only while holding its own lock. One default pattern serves
 * format(long). A cache keyed by pattern string serves the other calls.
 */
package com.brilerix.ticommon.tiutil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class TiDateFormatter {
	private static String _format = "yyyy-MM-dd HH:mm";
	private static SimpleDateFormat _dateTimeFormater = new SimpleDateFormat(_format);
	private static ConcurrentHashMap<String, SimpleDateFormat> _map = new ConcurrentHashMap<String, SimpleDateFormat>();
	
	public static void initialize(final String format) {
		// Replaces the default formatter; later format(long) calls use the new pattern.
		_format = format;
		_dateTimeFormater = new SimpleDateFormat(_format);
	}
	
	public static String format(final long dateTime) {
		// Read once into a local so the lock and the format call use the same instance even if
		// initialize swaps it meanwhile.
		SimpleDateFormat formatter = _dateTimeFormater;
		synchronized (formatter) {
			return formatter.format(dateTime);
		}
	}
	
	public static String format(final long dateTime, final String format) {
		SimpleDateFormat formatter = _map.get(format);
		// The first call with a pattern creates and caches its formatter; getTimeFromStr shares
		// this cache.
		if (formatter == null) {
			formatter = new SimpleDateFormat(format);
			_map.put(format, formatter);
		}
		
		synchronized (formatter) {
			return formatter.format(dateTime);
		}
	}
	
	public static long getTimeFromStr(final String format, final String dateStr) throws Exception {
		SimpleDateFormat formatter = _map.get(format);
		if (formatter == null) {
			formatter = new SimpleDateFormat(format);
			_map.put(format, formatter);
		}
		
		synchronized (formatter) {
			// A parse failure throws ParseException to the caller.
			Date date = formatter.parse(dateStr);
			return date.getTime();
		}
	}
}
