/*
 * Sends info, debug and error messages to the Android log under one fixed tag, and only after
 * setLogEnable turns the shared static switch on.
 */
package com.synoza.video.utils;

import android.util.Log;

public class MyLogUtil {
	public static final String TAG = "MyLogUtil";
	public static boolean on = false;
	
	public static void setLogEnable(boolean isDebuggable) {
		on = isDebuggable;
	}
	
	public static void i(String msg) {
		if(on) Log.i(TAG, msg);
	}
	
	public static void e(Object msg) {
		if(on) Log.e(TAG, msg.toString());
	}
	
	public static void d(String msg) {
		if(on) Log.d(TAG, msg);
	}
}
