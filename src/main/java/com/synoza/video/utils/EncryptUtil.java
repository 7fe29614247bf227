/*
 * Turns content into hex digests. getSHA1 streams a file through SHA-1 in 8 KB chunks, and toHex,
 * which Md5Secret also uses, renders any byte array as lowercase hex.
 */
package com.synoza.video.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptUtil {

	/**
	 * 文件的 SHA-1(小写十六进制),读取失败返回 null
	 */
	public static String getSHA1(File file) {
		InputStream is = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			is = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1) {
				md.update(buffer, 0, len);
			}
			// A SHA-1 digest is 20 bytes, so a non-null result is always 40 characters.
			return toHex(md.digest());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking with 0xff stops negative bytes from sign-extending: byte -1 becomes 255 and
			// prints "ff", and byte 10 prints "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
