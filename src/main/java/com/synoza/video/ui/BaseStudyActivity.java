/*
 * Builds the shared word-study screen. onCreate inflates the study layout, binds its text views,
 * image views and buttons, and gives them typefaces from CacheUtil. mWord is never assigned here,
 * but setStyle and pronunciation both read it, so it must be set before either runs. The top-right
 * button, or a menu-key press through onPrepareOptionsMenu, opens and closes a popup list built
 * from infos. Picking an entry opens study settings, the system display settings, or a switch
 * dialog whose toggles are saved through ShareUtil. The voice button plays the word's audio, and
 * the volume keys change the music stream.
 */
package com.synoza.video.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synoza.video.R;
import com.synoza.video.domain.Word;
import com.synoza.video.utils.CacheUtil;
import com.synoza.video.utils.ShareUtil;
import com.synoza.video.utils.ToastUtil;
import com.synoza.video.utils.UIUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BaseStudyActivity extends BaseActivity {
	protected int uiStatus = 0;
	protected AudioManager audio;
	protected ImageButton btn_back;
	protected RelativeLayout btn_right;
	protected ImageButton btn_voice;
	protected TextView title;

	protected RelativeLayout layout_show;
	protected RelativeLayout layout_next;

	protected TextView text1;
	protected RelativeLayout text2RelativeLayout;
	protected TextView text2;
	protected TextView text3;
	protected TextView text4;
	protected TextView text5;
	protected ImageView imageView_a;
	protected ImageView imageView_b;

	protected Button btn1;
	protected Button btn2;
	protected Button btn3;
	protected Button btn4;
	protected Button btn_show;
	protected Button btn_next;

	/**
	 * Width in pixels given to each new PopupWindow. onCreate picks it from the inherited
	 * screenWidth.
	 */
	protected PopupWindow mPopupWindow;
	protected int mPopupWindow_width;
	private PopAdapter mAdapter;
	/**
	 * Popup labels by position. mOnItemClickListener switches on these positions, so the order
	 * added in onCreate must match its cases.
	 */
	private List<String> infos;

	private ListView popList;

	/**
	 * Maps each preference key to its row label for the switch dialog. LinkedHashMap keeps rows in
	 * insertion order. Picking menu item 2 puts the same two keys again, which replaces them, so
	 * rows never repeat.
	 */
	protected Map<String, String> checkboxMap = new LinkedHashMap<String, String>();

	protected Word mWord;

	/**
	 * btn_right only dismisses a popup that is showing and leaves the field set. showPopList
	 * checks isShowing, so the next press still builds a fresh window.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == btn_back) {
				onBackPressed();
			} else if (v == btn_right) {
				if (mPopupWindow != null && mPopupWindow.isShowing()) {
					mPopupWindow.dismiss();
				} else {
					showPopList(v);
				}
			} else if (v == btn_voice) {
				pronunciation();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.study);
		audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// For example, a screenWidth of 720 gives 220 and 320 gives 150, so phones narrower than
		// 480 get a slimmer menu.
		if (screenWidth >= 480) {
			mPopupWindow_width = 220;
		} else {
			mPopupWindow_width = 150;
		}
		infos = new ArrayList<String>();
		infos.add(getString(R.string.study_set));
		infos.add(getString(R.string.study_light_change));
		// The third entry exists only for study type 1. Position 2, and with it the switch dialog,
		// can only be reached then.
		if (CacheUtil.currentStudyBook.getStudytype() == 1) {
			infos.add(getString(R.string.study_love_set));
		}
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(mOnClickListener);

		btn_voice = (ImageButton) findViewById(R.id.btn_voice);
		btn_voice.setOnClickListener(mOnClickListener);

		btn_right = (RelativeLayout) findViewById(R.id.btn_right);
		btn_right.setOnClickListener(mOnClickListener);

		title = (TextView) findViewById(R.id.bar_title);
		title.setTextSize(14);
		
		text1 = (TextView) findViewById(R.id.text1);
		text2RelativeLayout = (RelativeLayout) findViewById(R.id.text2RelativeLayout);
		text2 = (TextView) findViewById(R.id.text2);
		text3 = (TextView) findViewById(R.id.text3);
		text4 = (TextView) findViewById(R.id.text4);
		text5 = (TextView) findViewById(R.id.text5);

		imageView_a = (ImageView) findViewById(R.id.imageView_a);
		imageView_b = (ImageView) findViewById(R.id.imageView_b);
		
		text1.setTypeface(CacheUtil.tnrFace);
		// text2 shows the phonetic line, so it gets the phonetic typeface while the other four get
		// tnrFace.
		text2.setTypeface(CacheUtil.phoneticFace);
		text3.setTypeface(CacheUtil.tnrFace);
		text4.setTypeface(CacheUtil.tnrFace);
		text5.setTypeface(CacheUtil.tnrFace);

		btn1 = (Button) findViewById(R.id.btn1);
		btn2 = (Button) findViewById(R.id.btn2);
		btn3 = (Button) findViewById(R.id.btn3);
		btn4 = (Button) findViewById(R.id.btn4);

		btn_show = (Button) findViewById(R.id.btn_show);
		layout_show = (RelativeLayout) findViewById(R.id.layout_show);
		
		btn_next = (Button) findViewById(R.id.btn_next);
		layout_next = (RelativeLayout) findViewById(R.id.layout_next);
	}
	
	/**
	 * Sizes and aligns each text view from mWord's odd fields F1, F3, F5, F7 and F9. text2 is
	 * sized together with its surrounding layout.
	 */
	protected void setStyle() {
		UIUtil.setSizeAndGravity(text1, mWord.getF1());
		UIUtil.setSizeAndGravityForText2(text2RelativeLayout, text2, mWord.getF3());
		UIUtil.setSizeAndGravity(text3, mWord.getF5());
		UIUtil.setSizeAndGravity(text4, mWord.getF7());
		UIUtil.setSizeAndGravity(text5, mWord.getF9());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Consumes every options-menu selection without acting. The menu key is handled through the
	 * popup instead.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	/**
	 * Each time the system prepares the options menu, the popup is toggled and anchored on
	 * btn_right, so the menu key opens or closes it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		showPopList(btn_right);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Toggles the popup. Closing dismisses it and nulls the field. Opening builds a new window,
	 * adapter and list each time, so later changes to infos show up on the next open.
	 */
	private void showPopList(View v) {
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		} else {
			View view = inflater.inflate(R.layout.poplistview, null);
			mPopupWindow = new PopupWindow(view, mPopupWindow_width,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			mAdapter = new PopAdapter();

			popList = (ListView) view.findViewById(R.id.listview);
			popList.setAdapter(mAdapter);
			popList.setCacheColorHint(0);
			popList.setOnItemClickListener(mOnItemClickListener);

			// A focusable popup takes key events away from the activity. The key listener below
			// therefore closes it on the menu key itself.
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(false);
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			view.setFocusableInTouchMode(true);
			view.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only the ACTION_DOWN of the menu key closes the popup. This keeps the
					// matching key-up from acting as a second press.
					if ((keyCode == KeyEvent.KEYCODE_MENU)
							&& (mPopupWindow.isShowing())
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						mPopupWindow.dismiss();
						return true;
					}
					return false;
				}
			});

			// Shifts the popup left so that its right edge sits near the screen's right side. With
			// screenWidth 480, an anchor at left 400 with width 60, and width 220: 480-430-220+10
			// gives -160, and the popup appears 5 px below the anchor.
			int offsetX = (screenWidth - (v.getLeft() + v.getWidth() / 2))
					- mPopupWindow_width + 10;
			mPopupWindow.showAsDropDown(v, offsetX, 5);
		}
	}

	/**
	 * Shows one on/off row per checkboxMap entry. Each row starts from ShareUtil's stored int for
	 * its key, where 1 means on and anything else means off.
	 */
	private void showSetDialog() {
		View modelSetDialog = getLayoutInflater().inflate(
				R.layout.dialog_switch, null);
		TextView title = (TextView) modelSetDialog.findViewById(R.id.title);
		title.setText(R.string.study_love_set);
		LinearLayout check_container = (LinearLayout) modelSetDialog
				.findViewById(R.id.check_container);
		for (String key : checkboxMap.keySet()) {
			View kaiguanView = getLayoutInflater().inflate(
					R.layout.common_switch, null);
			// The row's tag carries the preference key. The click handler reads it back from the
			// switch's parent, so the switch must be a direct child of the row's RelativeLayout
			// root.
			kaiguanView.setTag(key);
			TextView rowTitle = (TextView) kaiguanView.findViewById(R.id.title);
			rowTitle.setText(checkboxMap.get(key));
			ImageView btn_kaiguan = (ImageView) kaiguanView
					.findViewById(R.id.btn_kaiguan);
			if (ShareUtil.getInt(key, 0) == 1) {
				btn_kaiguan.setBackgroundResource(R.drawable.btn_switch_on);
				// The switch's own tag holds its current state, 0 or 1, so clicks can flip it
				// without querying ShareUtil.
				btn_kaiguan.setTag(1);
			} else {
				btn_kaiguan.setBackgroundResource(R.drawable.btn_switch_off);
				btn_kaiguan.setTag(0);
			}
			btn_kaiguan.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					RelativeLayout parent = (RelativeLayout) v.getParent();
					String key = parent.getTag().toString();
					ImageView btn_kaiguan = (ImageView) v;
					int status = Integer.parseInt(btn_kaiguan.getTag()
							.toString());
					// Flips the state, then updates the image, the tag and the stored value
					// together so all three stay in step.
					if (status == 0) {
						v.setBackgroundResource(R.drawable.btn_switch_on);
						v.setTag(1);
						ShareUtil.setInt(key, 1);
					} else {
						v.setBackgroundResource(R.drawable.btn_switch_off);
						v.setTag(0);
						ShareUtil.setInt(key, 0);
					}
				}
			});
			check_container.addView(kaiguanView);
		}
		Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(modelSetDialog);
		// Sizes the dialog relative to the screen. A 720×1280 screen gives 648×512 px.
		dialog.getWindow().setLayout((int) (screenWidth * 0.9),
				(int) (screenHeight * 0.4f));
		dialog.show();
		Button btn_close = (Button) modelSetDialog.findViewById(R.id.btn_close);
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Plays the word's mp3 from external storage, named by F12. Each call makes a new player,
	 * which is released on completion or error. prepare() runs synchronously here, and a missing
	 * file or a failure is logged and its player released.
	 */
	protected synchronized void pronunciation() {
		// The file is the external storage root plus /synoza/video/media/ plus the word's F12 and
		// ".mp3".
		String mp3path = Environment.getExternalStorageDirectory()
				+ "/synoza/video/media/" + mWord.getF12() + ".mp3";
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(mp3path);
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
			mediaPlayer
					.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							mp.release();
							return false;
						}
					});
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			mediaPlayer.release();
		}
	}

	/**
	 * Volume keys always change the music stream, showing the volume UI and playing a feedback
	 * sound, whatever stream would otherwise be active. All other keys go to the superclass.
	 */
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

	/**
	 * Dismisses the popup and nulls it first, so the next menu open rebuilds it. It then acts on
	 * the item's position in infos.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
				mPopupWindow = null;
			}
			switch (position) {
			case 0:
				startActivity(new Intent(BaseStudyActivity.this,
						StudySetActivity.class));
				break;
			// If no activity handles the display-settings intent, startActivityForResult throws.
			// The catch then shows a toast instead of crashing.
			case 1:
				try {
					Intent intent = new Intent(
							android.provider.Settings.ACTION_DISPLAY_SETTINGS);
					startActivityForResult(intent, 0);
				} catch (Exception ex) {
					ToastUtil.showToast(getResources().getString(
							R.string.study_light_change_no));
					ex.printStackTrace();
				}
				break;
			case 2:
				// Adds the two switch rows just before the dialog is built. The dialog reads
				// checkboxMap while creating its rows.
				checkboxMap.put("study_auto_voice",
						getString(R.string.study_auto_voice));
				checkboxMap.put("study_show_phonetic",
						getString(R.string.study_show_phonetic));
				showSetDialog();
				break;
			}
		}
	};

	/**
	 * Serves the infos list directly, so the count and labels always follow it. Item ids are
	 * simply positions.
	 */
	private class PopAdapter extends BaseAdapter {
		private ViewHolder viewHolder;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view and holder are made only when there is no recycled view. Otherwise
			// the holder stored in the view's tag is reused, which skips findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.poplistview_item, null);
				viewHolder = new ViewHolder();
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.title);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.title.setText(infos.get(position));

			return convertView;
		}

		@Override
		public int getCount() {
			return infos.size();
		}

		@Override
		public Object getItem(int position) {
			return infos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView title;
		}
	}
}
