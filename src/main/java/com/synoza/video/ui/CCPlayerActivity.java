/*
 * Plays a video in a CCPlayer view. The video id is the url of the Video parcel, and the account
 * id is chosen by the book's ccfree flag. Playback starts with the player shrunk to 1×1 behind a
 * loading view. onPrepared restores full size, shows the controls, and starts a Handler loop.
 * Every 100 ms that loop copies position and buffering into a 0–1000 seek bar and the elapsed-time
 * label. Buttons pause or resume and jump 15 s back or forward. A playback error shows a dialog
 * that closes the activity, and onDestroy stops the loop.
 */
package com.synoza.video.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.playersdk.CCPlayer;
import com.synoza.video.R;
import com.synoza.video.domain.SingleContentBean;
import com.synoza.video.domain.Video;
import com.synoza.video.utils.MyLogUtil;

public class CCPlayerActivity extends Activity {
	
	/**
	 * Holds the Video's url, which is passed to setCCVideoPath as the video id.
	 */
	private String vid;

	/*** 播放控件布局 */
	private LinearLayout control;

	private CCPlayer videoPlayer = null;

	private SeekBar seekBar;
	private ImageButton playBtn;
	private ImageButton backBtn;
	private ImageButton goStepBtn;
	private TextView hasplayedTv;
	private TextView durationTv;
	private RelativeLayout loading;
	/**
	 * The message code for the progress loop. VIDEO_CHANGE_SIZE is the skip step in milliseconds,
	 * 15 s.
	 */
	private static final int PROGRESS_CHANGED = 0;
	private static final int VIDEO_CHANGE_SIZE = 15000;
	private boolean isPaused = false;
	/**
	 * Gates seeking from the bar. It is set in onPrepared and cleared on error, so drags before
	 * preparation are ignored.
	 */
	private boolean isPrepared = false;
	private AudioManager audio;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI
							| AudioManager.FLAG_PLAY_SOUND);
			handled = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI
							| AudioManager.FLAG_PLAY_SOUND);
			handled = true;
			break;
		}
		if (handled) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccplayer);
		audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// Both extras, "video_info" and "book_info", must be present. Without them, getUrl or
		// getCcfree is called on null.
		Video bean = (Video) getIntent().getParcelableExtra("video_info");
		vid = bean.getUrl();
		findViews();

		// Each touch shows or hides the controls. Returning false lets the player still receive
		// the event.
		videoPlayer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MyLogUtil.e("setOnTouchListener");
				if (control.getVisibility() == View.GONE) {
					control.setVisibility(View.VISIBLE);
				} else {
					control.setVisibility(View.GONE);
				}
				return false;
			}
		});
		// A 1×1 size keeps the video out of sight while it loads. onPrepared sets it back to match
		// parent.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1, 1);
		videoPlayer.setLayoutParams(lp);
		control.setVisibility(View.GONE);
		loading.setVisibility(View.VISIBLE);
		SingleContentBean mWordBook = (SingleContentBean) getIntent().getSerializableExtra("book_info");
		// A ccfree value of 0 selects the first account id. Any other value selects the second.
		if (mWordBook.getCcfree() == 0) {
			videoPlayer.setCCVideoPath("YOUR_CC_USER_ID", vid);
		} else {
			videoPlayer.setCCVideoPath("YOUR_CC_FREE_USER_ID", vid);
		}
		videoPlayer.requestFocus();
		videoPlayer.start();
		bindVideoListener();
	}

	/**
	 * 初始化控件
	 */
	private void findViews() {
		videoPlayer = (CCPlayer) findViewById(R.id.videoview);
		playBtn = (ImageButton) findViewById(R.id.video_play_btn);
		backBtn = (ImageButton) findViewById(R.id.video_back_btn);
		goStepBtn = (ImageButton) findViewById(R.id.video_gostep_btn);
		hasplayedTv = (TextView) findViewById(R.id.video_hasplayed_time);
		durationTv = (TextView) findViewById(R.id.video_duration);
		loading = (RelativeLayout) findViewById(R.id.loading);
		control = (LinearLayout) findViewById(R.id.control);
		seekBar = (SeekBar) findViewById(R.id.process);
		// The bar works in thousandths of the duration. Both the progress loop and the seek
		// handler scale to 1000.
		seekBar.setMax(1000);
	}

	/**
	 * 事件监听
	 */
	private void bindVideoListener() {
		PlayControlListener listener = new PlayControlListener();
		backBtn.setOnClickListener(listener);
		playBtn.setOnClickListener(listener);
		goStepBtn.setOnClickListener(listener);

		videoPlayer
				.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						videoPlayer.stopPlayback();
						isPrepared = false;
						loading.setVisibility(View.GONE);
						MyLogUtil.i("what " + what);
						MyLogUtil.i("extra " + extra);
						new AlertDialog.Builder(CCPlayerActivity.this)
								.setTitle("对不起").setMessage("视频播放失败，请稍候重试")
								.setPositiveButton("知道了",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												videoPlayer.stopPlayback();
												finish();
											}
										}).setCancelable(false).show();

						return false;
					}
				});

		videoPlayer
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Shows the total length, then starts playback and swaps the loading view
						// for the controls. Sending the first message starts the progress loop.
						int duration = videoPlayer.getDuration();
						setFormatTime(durationTv, duration);
						videoPlayer.start();
						isPrepared = true;
						MyLogUtil.i("onPrepared");
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT);
						videoPlayer.setLayoutParams(lp);
						control.setVisibility(android.view.View.VISIBLE);
						loading.setVisibility(android.view.View.GONE);
						playBtn.setImageResource(R.drawable.pause);
						myHandler.sendEmptyMessage(PROGRESS_CHANGED);
					}
				});

		videoPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						playBtn.setImageResource(R.drawable.play);
						// Marking playback as paused at the end means the next play press calls
						// start again.
						isPaused = true;
					}
				});

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
						if (fromUser && isPrepared) {
							long duration = videoPlayer.getDuration();
							// Converts thousandths to milliseconds. A duration of 200000 at
							// progress 250 seeks to 50000.
							long newposition = (duration * progress) / 1000;
							videoPlayer.seekTo((int) newposition);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
	}

	/**
	 * Refreshes the bar and label, then reposts itself 100 ms later. The loop runs until onDestroy
	 * removes the pending message.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROGRESS_CHANGED:
				int position = videoPlayer.getCurrentPosition();
				int duration = videoPlayer.getDuration();
				// The 1000L makes this long math. A position of 3,000,000 ms times 1000 would
				// overflow an int.
				long progress = 1000L * position / duration;
				seekBar.setProgress((int) progress);
				int bufferPercent = videoPlayer.getBufferPercentage();
				// Buffer percent is 0–100, so multiplying by 10 matches the 0–1000 bar. For
				// example, 45% gives 450.
				seekBar.setSecondaryProgress(bufferPercent * 10);
				setFormatTime(hasplayedTv, position);
				sendEmptyMessageDelayed(PROGRESS_CHANGED, 100);
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onDestroy() {
		// Removing the queued message stops the loop, so it no longer reads the player or updates
		// views after destruction.
		myHandler.removeMessages(PROGRESS_CHANGED);
		super.onDestroy();
	}

	/**
	 * Turns milliseconds into hh:mm:ss. For example, 3,725,000 ms becomes 3725 s, giving h=1, m=2,
	 * s=5 and "01:02:05".
	 */
	private void setFormatTime(TextView textView, int time) {
		time = time / 1000;
		int s = time % 60;
		int m = time / 60 % 60;
		int h = time / 60 / 60;
		textView.setText(String.format("%02d:%02d:%02d", h, m, s));
	}

	/**
	 * 控制事件监听类 包含方法：播放，暂停，前进，后退等动作
	 */
	private class PlayControlListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The position is read once per click, so each skip is measured from where playback
			// was when pressed.
			int pos = videoPlayer.getCurrentPosition();

			switch (view.getId()) {
			case R.id.video_play_btn:
				// isPaused starts false because onPrepared starts playback, and is set when playback
				// completes. Each press flips it after acting.
				if (isPaused) {
					videoPlayer.start();
					playBtn.setImageResource(R.drawable.pause);
				} else {
					videoPlayer.pause();
					playBtn.setImageResource(R.drawable.play);
				}
				isPaused = !isPaused;
				break;
			case R.id.video_back_btn:
				pos -= VIDEO_CHANGE_SIZE; // 快退15s
				videoPlayer.seekTo(pos);
				break;
			case R.id.video_gostep_btn:
				pos += VIDEO_CHANGE_SIZE; // 快进15s
				// The last seekTo lands 15 s past the position read at click time.
				videoPlayer.seekTo(pos - VIDEO_CHANGE_SIZE);
				videoPlayer.seekTo(pos);
				break;
			default:
				break;
			}
		}
	}
}
