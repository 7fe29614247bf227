/*
 * Shows the user's own video courses grouped by type name and offers to resume the last-watched
 * one. On creation a background task posts the device code, version name and stored uid to the
 * server. It parses the JSON reply into a TreeMap from type name to course beans. Back on the UI
 * thread it either builds one section per type with a clickable row per course, or, if the map is
 * empty, sends the user to the course store and leaves. The resume check runs only after the
 * sections are built, because it searches treemaps for the bid saved under study_last_video.
 */
package com.synoza.video.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synoza.video.R;
import com.synoza.video.db.VideoDao;
import com.synoza.video.db.WordBookDao;
import com.synoza.video.domain.AsyncTaskMessage;
import com.synoza.video.domain.SingleContentBean;
import com.synoza.video.domain.WordBook;
import com.synoza.video.utils.ConstantNetUtil;
import com.synoza.video.utils.DeviceUtil;
import com.synoza.video.utils.NetUtil;
import com.synoza.video.utils.PickVersionName;
import com.synoza.video.utils.ShareUtil;
import com.synoza.video.utils.UIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVideoActivity extends BaseFunctionActivity {

	private LinearLayout container;
	private ProgressDialog loadbookDialog;
	private VideoDao mVideoDao;
	private WordBookDao mWordBookDao;
	private Map<String, List<WordBook>> maps;
	/**
	 * Filled by the background task only on a success reply and sorted by type name, so sections
	 * appear in key order: keys "B" and "A" render as A then B. It stays null until a load
	 * succeeds.
	 */
	private TreeMap<String, List<SingleContentBean>>treemaps;
	/**
	 * One listener serves every row; the row's tag holds its SingleContentBean, set in
	 * createItemChild.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			studyGo((SingleContentBean) v.getTag());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myvideo);
		mContext = this;
		initTitleBar(true, getIntent().getStringExtra("home_func_name"), null);
		// The task both fills treemaps and triggers initUI, so the layout stays empty until the
		// reply arrives.
		new LoadBookAsyncTask().execute();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initUI() {
		container = (LinearLayout) findViewById(R.id.container);
		// Clearing first keeps a repeated call from stacking duplicate sections.
		container.removeAllViews();
		for (String key : treemaps.keySet()) {
			createItemParent(key, treemaps.get(key));
		}
	}

	/**
	 * Inflates a section with the subject heading, appends each course row followed by a divider,
	 * and attaches the section to container itself, so callers need not use the returned view.
	 */
	private LinearLayout createItemParent(String subjectStr, List<SingleContentBean> infos) {
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.myvideo_parent, null);
		TextView subject = (TextView) view.findViewById(R.id.tv_subject);
		subject.setText(subjectStr);
		LinearLayout parent = (LinearLayout) view.findViewById(R.id.parent);
		for (SingleContentBean info : infos) {
			parent.addView(createItemChild(info));
			// A divider follows every row, including the last one in a section.
			parent.addView(UIUtil.createBoxDivide(MyVideoActivity.this), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		container.addView(view);
		return view;
	}

	private View createItemChild(SingleContentBean info) {
		View item = inflater.inflate(R.layout.myvideo_child, null);
		item.setOnClickListener(mOnClickListener);
		// The tag is how the shared click listener recovers which course was tapped.
		item.setTag(info);
		TextView title = (TextView) item.findViewById(R.id.title);
		title.setText(info.getTitle());
		TextView view = (TextView) item.findViewById(R.id.datetime);
		TextView count = (TextView) item.findViewById(R.id.count);
		String countText = getString(R.string.text_video_count);
		// The string resource is a format pattern whose placeholder is filled with the course's
		// count.
		countText = String.format(countText, info.getCount());
		count.setText(countText);
		return item;
	}

	boolean clickFlag = false;

	/**
	 * Hands the bean to StudyVideoActivity under the extra key book_info.
	 */
	private void studyGo(SingleContentBean book) {
		if (!clickFlag) {
			clickFlag = true;
			Intent intent = new Intent(mContext, StudyVideoActivity.class);
			intent.putExtra("book_info", book);
			startActivity(intent);
			clickFlag =false;
		}
	}
	
	/**
	 * Holds the match found by CheckLastLook; the dialog's OK handler reads it later.
	 */
	SingleContentBean  last = null;
	
	/**
	 * Looks for the bean whose bid equals the first comma-separated field of the saved
	 * study_last_video string and, if one is found, asks whether to continue it. An empty saved
	 * string skips the search. If the same bid appears under several types, the one met last in
	 * key order wins.
	 */
	private void CheckLastLook() {
		String str = ShareUtil.getString("study_last_video", "");
		if(!"".equals(str))
		{
			// Only the first field is used; a string with no comma still splits into a one-element
			// array, so arr[0] exists.
			String[] arr = str.split(",");//0-bid
			for (Map.Entry<String, List<SingleContentBean>> entry : treemaps.entrySet())
			{
				for (SingleContentBean bean : entry.getValue())
				{
					if(arr[0].equals(bean.getBid()))
					{
						last = bean;
					}
				}
			}
			// No dialog appears when the saved bid matches none of the loaded courses.
			if(last != null)
			{
				new AlertDialog.Builder(this)
				.setTitle(this.getResources().getString(R.string.dialog_tips))
				.setMessage(this.getResources().getString(R.string.dialog_mybook_continue)+"《"+last.getTitle()+"》?")
				.setPositiveButton(this.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						studyGo(last);
					}
				})
				.setNegativeButton(this.getResources().getString(R.string.dialog_quxiao), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
			}
		}
		
	}

	/**
	 * <p>
	 * 下载课程列表
	 */
	private class LoadBookAsyncTask extends AsyncTask<Void, Void, AsyncTaskMessage> {

		@Override
		protected void onPreExecute() {
			// The existing dialog reference is passed in so the helper can reuse it; onPostExecute
			// dismisses it on every path.
			loadbookDialog = UIUtil.showProgressDialog(MyVideoActivity.this, loadbookDialog,
					getResources().getString(R.string.progress_booklist));
		}

		@Override
		protected AsyncTaskMessage doInBackground(Void... param) {
			// what is set to 1 only after the whole reply parses; otherwise desc carries the
			// server msg or the network error text for the failure alert.
			AsyncTaskMessage message = new AsyncTaskMessage();
			Map<String, String> params = new LinkedHashMap<String, String>();
			int uid = ShareUtil.getInt("uid", 0);
			params.put("machinecode", DeviceUtil.getImei());
			params.put("versioncode", PickVersionName.getVersionName(MyVideoActivity.this));
			params.put("uid", uid + "");
			// A null reply is treated as a network failure.
			byte[] resultByte = NetUtil.post(ConstantNetUtil.URL_MYGETBOOKS, params);
			if (resultByte != null) {
				try {
					JSONObject resultObj = new JSONObject(new String(resultByte));
					String result = resultObj.getString("result");
					String msg = resultObj.getString("msg");
					if (result.equals("success")) {
						String data = resultObj.getString("data");
						//data为大的json, key为typename，value为childata
						JSONArray bookArray = new JSONArray(data);
						Map<String, List<SingleContentBean>>tempMap = new HashMap<String,List<SingleContentBean>>();
						for(int i = 0; i< bookArray.length();i++)
						{
							JSONObject bookObj = bookArray.optJSONObject(i);
							String filetype = bookObj.getString("typename");
							JSONArray filechild = new JSONArray(bookObj.getString("childata"));
							List<SingleContentBean> list = new ArrayList<SingleContentBean>();
							for(int j=0; j<filechild.length();j++)
							{
								JSONObject fileObj = filechild.optJSONObject(j);
								// Every field read here must exist in each course object; one
								// missing key throws JSONException, and the whole load fails with
								// the network error text.
								String bid = fileObj.getString("bid");
								String title = fileObj.getString("title");
								int studytype = fileObj.getInt("studytype");
								int ccfree = fileObj.getInt("ccfree");
								String price = fileObj.getString("price");
								int count = fileObj.getInt("count");
								String desc = fileObj.getString("desc");
								int paid = fileObj.getInt("paid");
								String yprice = fileObj.getString("yprice");
								
								// The argument order differs from the read order: yprice comes
								// before price, and count is last.
								SingleContentBean temp = new SingleContentBean(bid, title,
										studytype, ccfree, yprice, price, desc, paid, count);
								list.add(temp);
							}
							// Two entries with the same typename overwrite each other, so only the
							// later list is kept.
							tempMap.put(filetype, list);
						}
						// Copying into a TreeMap sorts the sections by type name.
						treemaps = new TreeMap<String, List<SingleContentBean>>(tempMap);
						message.what = 1;
					} else {
						message.desc = msg;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.desc = getResources().getString(R.string.error_net);
				}
			} else {
				message.desc = getResources().getString(R.string.error_net);
			}
			return message;
		}

		@Override
		protected void onPostExecute(AsyncTaskMessage message) {
			loadbookDialog.dismiss();
			if (message.what == 1) {
				// A successful reply with an empty array leads to the store prompt instead of an
				// empty screen.
				if(treemaps.size() !=0)
				{
					initUI();
					CheckLastLook();
				}
				else
				{
					new AlertDialog.Builder(MyVideoActivity.this)
					.setTitle(R.string.dialog_tips)
					.setMessage(getResources().getString(R.string.dialog_havebug_null))
					.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opens OnlineBookActivity with a fixed title, then closes this screen
							// through onBackPressed.
							Intent intent = new Intent(MyVideoActivity.this,OnlineBookActivity.class);
							intent.putExtra("home_func_name", "购买下载课程");
							startActivity(intent);
							dialog.dismiss();
							onBackPressed();
						}
					})
					.show();
				}
			} else {
				// Shows either the server's msg or the network error text.
				UIUtil.showAlertDialog(MyVideoActivity.this, message.desc);
			}
		}
	}
}
