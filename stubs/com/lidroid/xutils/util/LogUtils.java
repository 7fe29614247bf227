/*
 * Stand-in for xUtils 2's LogUtils (com.lidroid.xutils, not served by any registry): only the member the app calls.
 */
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

    public static void i(String content) {
        // Fixed tag; xUtils builds it from the caller.
        Log.i("xUtils", content);
    }
}
