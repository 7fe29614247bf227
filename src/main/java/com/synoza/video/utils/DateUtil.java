/*
 * Converts between Date and text in two fixed layouts, a date-time one and a date-only one, using
 * Locale.CHINA. Both parse variants return null on a ParseException.
 */
package com.synoza.video.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final String PATTERN2 = "yyyy-MM-dd";

	public static String format(Date date) {
		// A new SimpleDateFormat is built on every call, so no formatter instance is shared
		// between callers. Formatting uses the default time zone.
		return new SimpleDateFormat(PATTERN, Locale.CHINA).format(date);
	}

	/** 解析失败返回 null */
	public static Date parse(String str) {
		return parse(str, PATTERN);
	}

	public static String format2(Date date) {
		return new SimpleDateFormat(PATTERN2, Locale.CHINA).format(date);
	}

	/** 解析失败返回 null */
	public static Date parse2(String str) {
		return parse(str, PATTERN2);
	}

	private static Date parse(String str, String pattern) {
		try {
			// DateFormat.parse reads from the start of the text and ignores anything after a
			// match, so parse2 also accepts a full date-time string. A null str is not caught
			// here, since only ParseException is handled.
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(str);
		} catch (ParseException e) {
			// Failure is only printed. Callers must check for null before using the result.
			e.printStackTrace();
			return null;
		}
	}
}
