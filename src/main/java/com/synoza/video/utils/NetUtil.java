/*
 * Sends form POSTs and reports connectivity. getPostParams puts the common machinecode,
 * versioncode and uid fields ahead of the caller's extras. post URL-encodes any map into a form
 * body, sends it with a fixed length and returns the raw response bytes. It returns null on a
 * non-200 status or any exception, so every caller must handle null. Both connectivity helpers
 * read the active NetworkInfo through GlobalApplication.mContext.
 */
package com.synoza.video.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.synoza.video.service.GlobalApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class NetUtil {

	/**
	 * 以表单方式 POST 参数,返回响应内容;任何失败返回 null
	 */
	public static byte[] post(String url, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder sb = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if (sb.length() > 0) {
						sb.append('&');
					}
					// A null value is sent as an empty field: {a="x y", b=null} becomes
					// "a=x+y&b=".
					String value = entry.getValue() == null ? "" : entry.getValue();
					sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(value, "UTF-8"));
				}
			}
			// The body is encoded before the connection opens because setFixedLengthStreamingMode
			// needs its exact byte length, and the connection rejects any other count.
			byte[] body = sb.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(ConstantNetUtil.CONNECT_TIMEOUT);
			conn.setReadTimeout(ConstantNetUtil.READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			// Only 200 counts as success; every other status, including other 2xx codes, is logged
			// and gives null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				MyLogUtil.e("post " + url + " response " + conn.getResponseCode());
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			return bos.toByteArray();
		} catch (Exception e) {
			MyLogUtil.e("post " + url + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 公共参数 machinecode, versioncode, uid,再加上 extra
	 */
	public static Map<String, String> getPostParams(Context context, Map<String, String> extra) {
		// LinkedHashMap keeps the common fields first in the body. An extra with the same key
		// replaces the common value.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("machinecode", DeviceUtil.getImei());
		params.put("versioncode", PickVersionName.getVersionName(context));
		// With no stored uid, the string "0" is sent.
		params.put("uid", "" + ShareUtil.getInt("uid", 0));
		if (extra != null) {
			params.putAll(extra);
		}
		return params;
	}

	private static NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) GlobalApplication.mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean netIsConnect() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 网络类型:-1 无网络,0 (TYPE_MOBILE) 移动网络,1 (TYPE_WIFI) wifi
	 */
	public static int getAPNType() {
		NetworkInfo info = getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return -1;
		}
		// Any other connected network returns its ConnectivityManager type number, not only 0 or
		// 1.
		return info.getType();
	}
}
