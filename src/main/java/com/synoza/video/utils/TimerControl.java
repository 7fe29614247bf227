/*
 * Each call starts a new daemon Timer that fires at once and then every 1000 ms. The callback runs
 * on the Timer's own thread, not the main thread. Calling twice runs two independent countdowns.
 */
package com.synoza.video.utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 倒计时:每秒回调一次,从 "60" 到 "1"
 */
public class TimerControl {

	private static final int COUNT = 60;

	public interface CountControl {
		void setCount(String count);
	}

	public void setTimerCount(final CountControl control) {
		final Timer timer = new Timer(true);
		timer.scheduleAtFixedRate(new TimerTask() {
			private int count = COUNT;

			@Override
			public void run() {
				control.setCount("" + count);
				// The count is delivered before it is decremented: "1" is shown, count then
				// reaches 0 and the timer cancels. That gives 60 callbacks over about 59 seconds.
				if (--count < 1) {
					timer.cancel();
				}
			}
		}, 0, 1000);
	}
}
