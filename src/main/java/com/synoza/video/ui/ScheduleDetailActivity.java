/*
 * Shows a statistics page for the WordBook passed in the intent under "book_info". onCreate reads
 * the book, puts its title in the title bar, then initUI inflates one parent panel. It fills the
 * panel's sort_list_layout with label/value rows and adds the panel to the container. Every number
 * comes from a WordDao query keyed by the book's bid, and all of them run one after another on the
 * UI thread during onCreate. createSortBg and createOneItem inflate the panel and row layouts
 * through the inherited inflater field.
 */
package com.synoza.video.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synoza.video.R;
import com.synoza.video.db.WordDao;
import com.synoza.video.domain.WordBook;
import com.synoza.video.utils.DateUtil;
import com.synoza.video.utils.UIUtil;

import java.util.Date;

public class ScheduleDetailActivity extends BaseFunctionActivity {
	private LinearLayout container;
	/**
	 * The book read from the intent: getTitle feeds the title bar and getBid keys every count
	 * query in initUI.
	 */
	private WordBook mWordBook;
	/**
	 * Created once in onCreate and reused for all the count queries.
	 */
	private WordDao mWordDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_detail);
		mContext = this;
		mWordDao = new WordDao();
		// getParcelableExtra returns null when the extra is absent, and the next line dereferences
		// the book, so whoever starts this activity must always put a WordBook under "book_info".
		mWordBook = getIntent().getParcelableExtra("book_info");
		// Has to run after mWordBook is assigned because it reads the book's title.
		initTitleBar(true, mWordBook.getTitle(), null);
		initUI();
	}

	private void initUI() {
		container = (LinearLayout) findViewById(R.id.container);
		LinearLayout bg_one_part = createSortBg();
		// Rows are added to the sort_list_layout child found inside the inflated panel, not to the
		// panel root.
		LinearLayout layout_one_part = (LinearLayout) bg_one_part
				.findViewById(R.id.sort_list_layout);
		// A plain 1-pixel View tinted bg_parent_divide forms the top line above the first row; the
		// height 1 in these LayoutParams is in pixels, as are the divider heights below.
		View view = new View(this);
		view.setBackgroundColor(getResources().getColor(
				R.color.bg_parent_divide));
		layout_one_part.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 1));
		// Each value is the number concatenated with a unit suffix, so a count of 120 shows as
		// "120个".
		layout_one_part.addView(createOneItem(
				getResources().getString(R.string.detail_zsd),
				mWordBook.getCount() + "个"));
		layout_one_part.addView(UIUtil.createGrayDivide(this),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						1));
		layout_one_part.addView(createOneItem(
				getResources().getString(R.string.detail_yxxcs),
				mWordDao.getTotalSum(mWordBook.getBid()) + "次"));
		layout_one_part.addView(UIUtil.createGrayDivide(this),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						1));
		layout_one_part.addView(createOneItem(
				getResources().getString(R.string.detail_yxgzsd),
				mWordDao.getHasStudy(mWordBook.getBid()) + "个"));
		layout_one_part.addView(UIUtil.createGrayDivide(this),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						1));
		// getQueueCount takes a queue name string; this row and the next four query "queue_new",
		// "queue_well", "queue_ok", "queue_uncertain" and "queue_studying" in that order, each
		// separated by a gray divider.
		layout_one_part.addView(createOneItem(
				getResources().getString(R.string.detail_wxdzsd),
				mWordDao.getQueueCount(mWordBook.getBid(),
						"queue_new") + "个"));
		layout_one_part.addView(UIUtil.createGrayDivide(this),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						1));
		layout_one_part.addView(createOneItem(
				getResources().getString(R.string.detail_hsxdzsd),
				mWordDao.getQueueCount(mWordBook.getBid(),
						"queue_well") + "个"));
		layout_one_part.addView(UIUtil.createGrayDivide(this),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						1));
		layout_one_part.addView(createOneItem(
				getResources().getString(R.string.detail_sxdzsd),
				mWordDao.getQueueCount(mWordBook.getBid(),
						"queue_ok") + "个"));
		layout_one_part.addView(UIUtil.createGrayDivide(this),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						1));
		layout_one_part.addView(createOneItem(
				getResources().getString(R.string.detail_bqddzsd),
				mWordDao.getQueueCount(mWordBook.getBid(),
						"queue_uncertain") + "个"));
		layout_one_part.addView(UIUtil.createGrayDivide(this),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						1));
		layout_one_part.addView(createOneItem(
				getResources().getString(R.string.detail_bhdzsd),
				mWordDao.getQueueCount(mWordBook.getBid(),
						"queue_studying") + "个"));
		layout_one_part.addView(UIUtil.createGrayDivide(this),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						1));
		DateUtil.format2(new Date());
		layout_one_part.addView(UIUtil.createGrayDivide(this),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						1));
		// getTotalRange is called with the selectors 1, 2 and 3 for the last three rows, each
		// shown with the "个" suffix.
		layout_one_part.addView(createOneItem(
				getResources().getString(R.string.detail_13),
				mWordDao.getTotalRange(mWordBook.getBid(), 1) + "个"));
		layout_one_part.addView(UIUtil.createGrayDivide(this),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						1));
		layout_one_part.addView(createOneItem(
				getResources().getString(R.string.detail_48),
				mWordDao.getTotalRange(mWordBook.getBid(), 2) + "个"));
		layout_one_part.addView(UIUtil.createGrayDivide(this),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						1));
		layout_one_part.addView(createOneItem(
				getResources().getString(R.string.detail_9),
				mWordDao.getTotalRange(mWordBook.getBid(), 3) + "个"));

		// The panel is attached to the container only after all rows are in it.
		container.addView(bg_one_part);
	}

	private LinearLayout createSortBg() {
		// Inflating with a null root drops the XML root's layout_ attributes, so the panel takes
		// the container's default layout params when addView attaches it.
		return (LinearLayout) inflater.inflate(
				R.layout.schedule_detail_parent, null);
	}

	/**
	 * Inflates one row layout and writes the label into its title TextView and the value into its
	 * content TextView; the row is not attached here, so the caller must add it.
	 */
	private RelativeLayout createOneItem(String titleStr, String contentStr) {
		RelativeLayout item = (RelativeLayout) inflater.inflate(
				R.layout.schedule_detail_child, null);
		TextView title = (TextView) item.findViewById(R.id.title);
		title.setText(titleStr);
		TextView content = (TextView) item.findViewById(R.id.content);
		content.setText(contentStr);
		return item;
	}

}
