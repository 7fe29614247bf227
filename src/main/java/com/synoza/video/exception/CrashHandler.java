/*
 * Installs itself as the process-wide uncaught-exception handler. It logs the crash, tries to show
 * a toast and then hands the exception to whichever handler was installed before it. init must run
 * with a Context before a crash, since the toast text is read from that Context.
 */
package com.synoza.video.exception;

import android.content.Context;
import android.util.Log;

import com.synoza.video.R;
import com.synoza.video.utils.ToastUtil;

/**
 * 未捕获异常处理:记录日志、提示用户,再交给原来的默认处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";
	/**
	 * Created eagerly, so getInstance always returns the same object and init may be called more
	 * than once.
	 */
	private static CrashHandler mInstance = new CrashHandler();

	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return mInstance;
	}

	public void init(Context context) {
		mContext = context;
		// The previous handler is kept only when it is not this instance. A second init therefore
		// never makes the handler delegate to itself, which would recurse without end.
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			mDefaultHandler = current;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
		// Any failure here, including a null mContext when init was never called, is caught so
		// that delegation below still happens.
		try {
			ToastUtil.showToastSafe(mContext.getString(R.string.error_crash));
		} catch (Exception e) {
			Log.e(TAG, "crash toast failed", e);
		}
		// When no earlier handler existed, nothing runs after the log and toast.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
