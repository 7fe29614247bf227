/*
 * Flashcard-style study screen that shows one word at a time, using views and fields inherited
 * from BaseStudyActivity. The first word arrives in the intent as "next_word", and refrushUI fills
 * the text and image views from its fields. uiStatus switches between the question layout (0) and
 * the full answer layout (1). Pressing one of btn1–btn4 records which button was used and reveals
 * the answer. btn_next turns that choice into an index from 1 to 4, passes it to
 * StudyManager.dealLastWord, then loads StudyManager.getNextWord.
 */
package com.synoza.video.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.synoza.video.R;
import com.synoza.video.service.StudyManager;
import com.synoza.video.utils.CacheUtil;
import com.synoza.video.utils.FileUtil;
import com.synoza.video.utils.ShareUtil;
import com.synoza.video.utils.ToastUtil;

import java.util.Date;

/**
 * 点读背单词
 */
public class StudyBookActivity extends BaseStudyActivity {
	/**
	 * Set while the btn_next step runs and cleared at its end; a press that arrives while it is
	 * true is ignored.
	 */
	private boolean clickFlag = false;
	/**
	 * True after getNextWord returned null; the next btn_next press then skips grading and
	 * counting and only asks for another word.
	 */
	private boolean noWord = false;
	/**
	 * View id of the last grading button pressed; any id other than btn1–btn4, including the
	 * initial 0, maps to btnIndex 0.
	 */
	private int lastBtn = 0;// 记录点击的按钮

	private Bitmap aBitmap, bBitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mWord = getIntent().getParcelableExtra("next_word");
		initUI();
		refrushUI();
	}

	private void initUI() {
		// An empty F12 hides the voice button; the same check later blocks auto-play. Calling
		// equals on the literal also handles a null F12 without throwing.
		if (("").equals(mWord.getF12())) {
			btn_voice.setVisibility(View.GONE);
		}
		btn_show.setOnClickListener(judgeOnClickListener);
		btn1.setOnClickListener(judgeOnClickListener);
		btn2.setOnClickListener(judgeOnClickListener);
		btn3.setOnClickListener(judgeOnClickListener);
		btn4.setOnClickListener(judgeOnClickListener);
		btn_next.setOnClickListener(judgeOnClickListener);
	}

	private View.OnClickListener judgeOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reveals the answer views without changing uiStatus or recording a grading button.
			if (v == btn_show) {
				layout_show.setVisibility(View.GONE);
				text2.setVisibility(View.VISIBLE);
				text3.setVisibility(View.VISIBLE);
				text4.setVisibility(View.VISIBLE);
				text5.setVisibility(View.VISIBLE);
				imageView_b.setVisibility(View.VISIBLE);
			} else if (v == btn1 || v == btn2 || v == btn3 || v == btn4) {
				lastBtn = v.getId();
				uiStatus = 1;
				refrushUI();
			} else if (v == btn_next) {
				// Resetting uiStatus before refrushUI makes the next word open in question mode.
				uiStatus = 0;
				if (!clickFlag) {
					clickFlag = true;
					int btnIndex = 0;
					switch (lastBtn) {
					case R.id.btn1:
						btnIndex = 1;
						break;
					case R.id.btn2:
						btnIndex = 2;
						break;
					case R.id.btn3:
						btnIndex = 3;
						break;
					case R.id.btn4:
						btnIndex = 4;
						break;
					}
					if (!noWord) {
						// The session counter and dealLastWord are updated only while a word is
						// actually on screen.
						CacheUtil.thisTimeCount++;
						StudyManager.dealLastWord(mWord, btnIndex);
					}
					mWord = StudyManager.getNextWord();
					if (mWord != null) {
						refrushUI();
						noWord = false;
					} else {
						ToastUtil.showToast(getResources().getString(
								R.string.toast_noword));
						noWord = true;
					}
					clickFlag = false;
				}
			}
		}
	};

	private void refrushUI() {
		setStyle();
		int last_study;
		// A lasttime of 0 means the word was never studied; otherwise the elapsed milliseconds are
		// integer-divided into minutes, so 150000 ms gives 2.
		if (mWord.getLasttime() == 0) {
			last_study = 0;
		} else {
			last_study = (int) ((new Date().getTime() - mWord.getLasttime()) / (60 * 1000));
		}
		title.setText(mWord.getQueue() + "_" + mWord.getTotal() + "次_"
				+ StudyManager.queue_getcount + "_" + last_study + "分钟前");
		// "##" in the stored fields marks line breaks.
		text1.setText(mWord.getF2().replace("##", "\n"));
		text2.setText(mWord.getF4().replace("##", "\n"));
		text3.setText(mWord.getF6().replace("##", "\n"));
		text4.setText(mWord.getF8().replace("##", "\n"));
		text5.setText(mWord.getF10().replace("##", "\n"));

		// Images are read from external storage at "/synoza/video/media/" plus the kid plus
		// "a.jpg" or "b.jpg". A missing file makes decodeFile return null, and
		// setImageBitmap(null) clears the view.
		aBitmap = BitmapFactory.decodeFile((Environment
				.getExternalStorageDirectory() + "/synoza/video/media/"
				+ mWord.getKid() + "a.jpg"));
		if (aBitmap != null) {
			// The float cast keeps the ratio fractional: a 480-pixel screen and a 320-pixel bitmap
			// give 1.5, not 1, and this factor is handed to FileUtil.bigScale.
			float aScale = (float) screenWidth / aBitmap.getWidth();
			aBitmap = FileUtil.bigScale(aBitmap, aScale);
		}
		imageView_a.setImageBitmap(aBitmap);

		bBitmap = BitmapFactory.decodeFile((Environment
				.getExternalStorageDirectory() + "/synoza/video/media/"
				+ mWord.getKid() + "b.jpg"));
		if (bBitmap != null) {
			float bScale = (float) screenWidth / bBitmap.getWidth();
			bBitmap = FileUtil.bigScale(bBitmap, bScale);
		}
		imageView_b.setImageBitmap(bBitmap);
		if (uiStatus == 0) {
			text1.setVisibility(View.VISIBLE);
			// When studytype is 1 and study_show_phonetic is 0, text2 is made INVISIBLE, so it
			// keeps its space and the layout does not shift when it is revealed.
			if (CacheUtil.currentStudyBook.getStudytype() == 1
					&& ShareUtil.getInt("study_show_phonetic", 0) == 0) {
				text2.setVisibility(View.INVISIBLE);
			} else {
				text2.setVisibility(View.VISIBLE);
			}
			imageView_a.setVisibility(View.VISIBLE);

			text3.setVisibility(View.GONE);
			text4.setVisibility(View.GONE);
			text5.setVisibility(View.GONE);
			imageView_b.setVisibility(View.GONE);

			layout_show.setVisibility(View.VISIBLE);
			layout_next.setVisibility(View.GONE);

			// Auto-play happens only in question mode, only when F12 is non-empty and only when
			// study_auto_voice is 1.
			if (!("").equals(mWord.getF12())
					&& ShareUtil.getInt("study_auto_voice", 0) == 1) {
				pronunciation();// 播放音频
			}
		} else {
			text1.setVisibility(View.VISIBLE);
			text2.setVisibility(View.VISIBLE);
			imageView_a.setVisibility(View.VISIBLE);

			text3.setVisibility(View.VISIBLE);
			text4.setVisibility(View.VISIBLE);
			text5.setVisibility(View.VISIBLE);
			imageView_b.setVisibility(View.VISIBLE);

			layout_show.setVisibility(View.GONE);
			layout_next.setVisibility(View.VISIBLE);
		}
	}

}
