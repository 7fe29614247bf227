/*
 * Infers whether the soft keyboard is showing from the height changes passed to onSizeChanged. A
 * registered listener receives KEYBOARD_STATE_SHOW when the height drops sharply and
 * KEYBOARD_STATE_HIDE when it grows back; without a listener nothing is computed.
 */
package com.synoza.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 监听软键盘显示/隐藏的 RelativeLayout:高度明显变小为显示,恢复为隐藏
 */
public class KeyboardListenRelativeLayout extends RelativeLayout {

	/**
	 * Distinct negative codes handed to the listener; callers compare against these constants, not
	 * against any size.
	 */
	public static final int KEYBOARD_STATE_HIDE = -2;
	public static final int KEYBOARD_STATE_SHOW = -3;

	private IOnKeyboardStateChangedListener onKeyboardStateChangedListener;

	public interface IOnKeyboardStateChangedListener {
		void onKeyboardStateChanged(int state);
	}

	public KeyboardListenRelativeLayout(Context context) {
		super(context);
	}

	public KeyboardListenRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeyboardListenRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnKeyboardStateChangedListener(IOnKeyboardStateChangedListener listener) {
		this.onKeyboardStateChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// 首次布局或宽度变化(如旋转)不算软键盘
		if (oldh == 0 || w != oldw || onKeyboardStateChangedListener == null) {
			return;
		}
		// A change counts only if it exceeds a quarter of the taller height. From 1000 to 600 the
		// threshold is 250, and the drop of 400 reports SHOW. From 600 back to 1000 it reports
		// HIDE. From 1000 to 900 it reports nothing, and equal heights never report.
		int threshold = Math.max(h, oldh) / 4;
		if (oldh - h > threshold) {
			onKeyboardStateChangedListener.onKeyboardStateChanged(KEYBOARD_STATE_SHOW);
		} else if (h - oldh > threshold) {
			onKeyboardStateChangedListener.onKeyboardStateChanged(KEYBOARD_STATE_HIDE);
		}
	}
}
