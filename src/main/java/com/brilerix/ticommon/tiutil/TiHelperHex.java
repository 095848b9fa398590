/*
 * Converts between byte arrays and hex text. Output is uppercase, two characters per byte. Parsing
 * accepts either case and yields null for null, odd-length or non-hex input.
 */
package com.brilerix.ticommon.tiutil;

public class TiHelperHex {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String getHexString(byte[] data) {
		if (data == null) {
			return "";
		}

		char[] chars = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// Example: byte 0xA5 is -91; shifting keeps its sign, and masking with 0x0F leaves 10,
			// giving "A", then 5, giving "5".
			chars[i * 2] = DIGITS[(data[i] >> 4) & 0x0F];
			chars[i * 2 + 1] = DIGITS[data[i] & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * Upper or lower case; null when the text is not whole hex bytes.
	 */
	public static byte[] getBytes(String hex) {
		if (hex == null) {
			return null;
		}

		// Leading and trailing whitespace is dropped before the length check.
		hex = hex.trim();
		// Example: "ABC" has three characters, so it cannot be whole bytes.
		if (hex.length() % 2 != 0) {
			return null;
		}

		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int high = Character.digit(hex.charAt(i * 2), 16);
			int low = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (high < 0 || low < 0) {
				return null;
			}
			// Example: "a5" gives high 10 and low 5, so (10 << 4) | 5 = 165, stored as byte -91.
			data[i] = (byte) ((high << 4) | low);
		}
		return data;
	}
}
