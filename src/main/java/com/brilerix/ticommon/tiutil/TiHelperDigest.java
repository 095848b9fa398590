/*
 * Computes MD5 or SHA-1 digests of byte arrays and makes 16-byte random keys from a random UUID.
 */
package com.brilerix.ticommon.tiutil;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.UUID;

public class TiHelperDigest {
	/**
	 * 摘要算法类型:MD5
	 */
	public static final String MD5 = "MD5";
	/**
	 * 摘要算法类型:SHA-1
	 */
	public static final String SHA1 = "SHA1";

	public static byte[] md5(byte[] bytes) {
		return encode(MD5, bytes);
	}

	public static byte[] sha1(byte[] bytes) {
		return encode(SHA1, bytes);
	}

	/**
	 * 采用指定的摘要算法对指定的字节数组进行摘要加密。
	 * @param algorithm 指定的消息摘要算法。
	 * @param bytes 要加密的字节数组。
	 * @return byte[] 摘要算法返回的字节数组。
	 */
	public static synchronized byte[] encode(final String algorithm, final byte[] bytes) {
		// A new MessageDigest is made per call, so no digest state carries over between calls.
		byte[] digest = null;
		// Null input, or an algorithm name the runtime rejects, gives null rather than an
		// exception.
		if (bytes != null) {
			try {
				final MessageDigest mda = MessageDigest.getInstance(algorithm);
				mda.update(bytes);
				digest = mda.digest();
			} catch (Exception e) {
			}
		}

		return digest;
	}
	
	public static byte[] getRandomKey() {
		final UUID uuid = UUID.randomUUID();
		final ByteBuffer buff = ByteBuffer.allocate(16);
		// Most significant bits go in first, big-endian, then the least significant bits, filling
		// all 16 bytes.
		buff.putLong(uuid.getMostSignificantBits());
		buff.putLong(uuid.getLeastSignificantBits());
		return buff.array();
	}
}
