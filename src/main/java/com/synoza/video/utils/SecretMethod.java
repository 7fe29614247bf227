/*
 * Builds a signed request URL by hashing the joined parameters plus the current millisecond
 * timestamp with Md5Secret.md5Use, then appending both sign and ts; returns null if anything
 * throws.
 */
package com.synoza.video.utils;

import java.util.Map;

public class SecretMethod {
	private SecretMethod() {
	}
	
	public static String getResultSecret(
			Map<String, String> paramsMap, String url) {
		try {
			long timestamp = System.currentTimeMillis();
			StringBuilder parameterBuilder = new StringBuilder();
			// 1.把参数按键值对组合，以+分隔。
			if (paramsMap != null && !paramsMap.isEmpty()) {
				for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
					parameterBuilder.append(entry.getKey() + "=" + entry.getValue()
							+ "+");
				}
				// Drops the trailing '+'; a null or empty map leaves the string empty, so only the
				// timestamp is hashed.
				parameterBuilder.deleteCharAt(parameterBuilder.length() - 1);
			}
			String str = parameterBuilder.toString();
			// 2.在后面拼接上13位时间戳，取MD5作为签名。
			String sign = Md5Secret.md5Use(str + timestamp);
			// 3.将签名和时间戳拼接到URL后面。
			return url + "?sign=" + sign + "&ts=" + timestamp;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
