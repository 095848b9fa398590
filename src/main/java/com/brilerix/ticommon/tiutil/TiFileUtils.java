/*
 * Static file helpers: read a text file, recursively delete, save or load an object through
 * TiObjectConverter as raw or hex bytes, and hash a file with MD5. Most methods swallow
 * exceptions, printing them or returning an empty or null result.
 */
package com.brilerix.ticommon.tiutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TiFileUtils {
	/**
	 * One MD5 instance shared by md5(File), which is synchronized because MessageDigest keeps
	 * state between calls; it stays null if MD5 is unavailable.
	 */
	static MessageDigest md = null;
	static {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (final NoSuchAlgorithmException ex) {
			;
		}
	}

	public static String readFile(final String file) {
		final StringBuilder builer = new StringBuilder("");
		String result = "";
		try (final InputStream input = new FileInputStream(file)) {
			if (input != null) {
				final BufferedReader buffreader = new BufferedReader(new InputStreamReader(input));
				// Reads lines while the reader reports buffered data, appending "\n" to each line;
				// on an IOException the result is "".
				while (buffreader.ready()) {
					builer.append(buffreader.readLine() + "\n");
				}
				result = builer.toString();
				input.close();
			}
		} catch (final java.io.IOException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	public static void deleteFile(final File file) {
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				final File[] childFile = file.listFiles();
				if (childFile != null && childFile.length != 0) {
					for (File i : childFile)
						deleteFile(i);
				}
			}
		}
	}

	public static void saveObjectToFile(final Object object, final String filePath) {
		try {
			try(final FileOutputStream fos = new FileOutputStream(filePath)) {
				// Writes the bytes TiObjectConverter produces; any exception is printed and the
				// file may be left partly written.
				fos.write(TiObjectConverter.getBytes(object));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void saveObjectToHexFile(final Object object, final String filePath) {
		try {
			try(final FileOutputStream fos = new FileOutputStream(filePath)) {
				// Stores the hex text of the object's bytes, encoded with the platform default
				// charset.
				fos.write(TiHelperHex.getHexString(TiObjectConverter.getBytes(object)).getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static <E> E loadObjectFromFile(final Class<E> cls, final String filePath) {
		try {
			try(FileInputStream fis = new FileInputStream(filePath)) {
				// Reads the whole file in one read sized by available(); an empty file, any
				// exception or a null conversion all give null.
				if (fis != null && fis.available() > 0) {
					final byte[] buff = new byte[fis.available()];
					fis.read(buff);
					E result = TiObjectConverter.getObject(cls, buff);
					if (result != null) {
						return result;
					}
				}
			}
		} catch (Exception e) {
		}
		
		return null;
	}

	/**
	 * md is reset first, so each call starts fresh. Reads 102400 bytes (1024 * 100) at a time and
	 * returns null on I/O errors.
	 */
	public static synchronized String md5(final File f) {
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(f);
			md.reset();
			final byte[] buffer = new byte[1024 * 100];
			int length = -1;
			while ((length = fs.read(buffer)) != -1) {
				md.update(buffer, 0, length);
			}
			return new String(TiHelperHex.getHexString(md.digest()));
		} catch (final FileNotFoundException e) {
			return null;
		} catch (final java.io.IOException e) {
			return null;
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
