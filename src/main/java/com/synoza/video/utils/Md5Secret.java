/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex characters through
 * EncryptUtil.toHex; any failure is rethrown unchecked.
 */
package com.synoza.video.utils;

import java.security.MessageDigest;

public class Md5Secret {

	/**
	 * 小写十六进制的 MD5
	 */
	public static String md5Use(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return EncryptUtil.toHex(md.digest(str.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
