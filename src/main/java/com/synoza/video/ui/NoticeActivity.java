/*
 * Lists notices fetched from the server with their dates formatted as yyyy-MM-dd, and opens a
 * detail screen for a tapped item. onCreate prepares the list view and adapter, then a background
 * task posts the device code, version name and uid and parses the reply into the notices list.
 * Through mhandler it attaches the adapter to the list on the main thread. onPostExecute then
 * shows or hides the bottom line, dismisses the progress dialog and refreshes the adapter. The
 * adapter and the click listener both read notices by position, so they rely on that list being
 * filled before the adapter is set.
 */
package com.synoza.video.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synoza.video.R;
import com.synoza.video.db.NoticeDao;
import com.synoza.video.domain.AsyncTaskMessage;
import com.synoza.video.domain.Notice;
import com.synoza.video.utils.ConstantNetUtil;
import com.synoza.video.utils.DeviceUtil;
import com.synoza.video.utils.MyLogUtil;
import com.synoza.video.utils.NetUtil;
import com.synoza.video.utils.PickVersionName;
import com.synoza.video.utils.ShareUtil;
import com.synoza.video.utils.ToastUtil;
import com.synoza.video.utils.UIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 通知公告
 */
public class NoticeActivity extends BaseFunctionActivity {

	private ImageView bottom_line;

	private ListView listview;
	private List<Notice> infos;
	private NoticeAdapter mAdapter;
	private ProgressDialog mProgressDialog;
	private NoticeDao mNoticeDao;
	private int lastItem = -1;
	/**
	 * Replaced as a whole on each successful load; it is null until then, which onPostExecute
	 * checks.
	 */
	private List<Notice> notices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice);
		mContext = this;
		mNoticeDao = new NoticeDao();
		initTitleBar(true, getIntent().getStringExtra("home_func_name"), null);
		initUI();
		new MyAsyncTask().execute();
	}

	private void initUI() {
		infos = new ArrayList<Notice>();
		mAdapter = new NoticeAdapter();
		listview = (ListView) findViewById(R.id.listview);
		listview.setCacheColorHint(0);
		listview.setOnItemClickListener(mOnItemClickListener);
		bottom_line = (ImageView) findViewById(R.id.bottom_line);
	}
	/**
	 * Parses a yyyy-MM-dd date as midnight in the device's default time zone and returns seconds
	 * since the epoch: with a UTC zone, 1970-01-02 gives 86400. Any parse failure returns 0.
	 */
	private long StringToLong(String date){

		long l;
		try{
			SimpleDateFormat sdf =   new SimpleDateFormat( "yyyy-MM-dd" );
			Date dt = sdf.parse(date);
			l = dt.getTime()/1000;
		}catch (Exception e) {
			e.printStackTrace();
			l = 0;
		}
		return l;
	}
	
	/**
	 * Reverses StringToLong by multiplying seconds by 1000 for Date and formatting as yyyy-MM-dd,
	 * so 86400 gives 1970-01-02 in a UTC zone, and a 0 from a failed parse shows the epoch date.
	 */
	private String LongToDate(long date){

		String s;
		try{
			SimpleDateFormat sdf =   new SimpleDateFormat( "yyyy-MM-dd" );
			Date dt =new Date(date*1000);
			s=sdf.format(dt);
		}catch (Exception e) {
			e.printStackTrace();
			s = "";
		}
		return s;
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(NoticeActivity.this, NoticeDetailActivity.class);
			// The id travels as a String extra named nid, and the title as noticecontent, which
			// NoticeDetailActivity uses as its title bar text.
			String nid = "" + notices.get(position).get_id();
			intent.putExtra("nid", nid);
			intent.putExtra("noticecontent", notices.get(position).getTitle());
			startActivity(intent);
		}
	};

	/**
	 * Built during activity construction on the main thread, so messages sent from doInBackground
	 * are handled on the UI thread; what 1 means the list has loaded.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Because the adapter is set only here, getCount never runs before notices exists.
				listview.setAdapter(mAdapter);
				break;
			}
		}
	};

	private class NoticeAdapter extends BaseAdapter {
		/**
		 * Holds only the most recently bound row's holder; each getView call reassigns it before
		 * use.
		 */
		private ViewHolder viewHolder;

		NoticeAdapter() {
		}

		class ViewHolder {
			TextView datetime;
			TextView title;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Notice bean = notices.get(position);
			// A fresh row gets a holder stored as its tag; a recycled row reuses the holder from
			// its tag and skips findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.notice_item, null);
				viewHolder = new ViewHolder();
				viewHolder.title = (TextView) convertView.findViewById(R.id.title);
				viewHolder.datetime = (TextView) convertView.findViewById(R.id.datetime);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// An unread value of 0 shows the title in green; any other value shows black.
			if(bean.getUnread() == 0)
			{
				viewHolder.title.setTextColor(getResources().getColor(R.color.text_green));
			}
			else{
				viewHolder.title.setTextColor(getResources().getColor(R.color.text_black));
			}
			viewHolder.title.setText(bean.getTitle());
			// datetime holds epoch seconds, so it goes through LongToDate for display.
			viewHolder.datetime.setText(LongToDate(bean.getDatetime()));
		
			return convertView;
		}

		@Override
		public int getCount() {
			return notices.size();
		}

		@Override
		public Object getItem(int position) {
			return notices.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id; the click listener also indexes notices by position.
			return position;
		}

	}

	/**
	 * <p>
	 * 1、下载用戶数据<br>
	 * 2、 更新界面
	 */
	private class MyAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			mProgressDialog = UIUtil.showProgressDialog(NoticeActivity.this, mProgressDialog,
					NoticeActivity.this.getResources().getString(R.string.progress_notice_loading));
		}

		@Override
		protected Void doInBackground(Void... param) {
			// message only collects an error text; a non-null desc triggers the toast below.
			AsyncTaskMessage message = new AsyncTaskMessage();
			Map<String, String> params = new LinkedHashMap<String, String>();
			int uid = ShareUtil.getInt("uid", 0);
			params.put("machinecode", DeviceUtil.getImei());
			params.put("versioncode", PickVersionName.getVersionName(NoticeActivity.this));
			params.put("uid", "" + uid);
			byte[] resultByte = NetUtil.post(ConstantNetUtil.URL_NOTICE_MSG, params);
			if (resultByte != null) {
				try {
					JSONObject resultObj = new JSONObject(new String(resultByte));
					String result = resultObj.getString("result");
					if (result.equals("success")) {
						notices = new ArrayList<Notice>();
						JSONArray array = new JSONArray(resultObj.getString("data"));
						for (int i = 0; i < array.length(); i++) {

							JSONObject mynotice = array.optJSONObject(i);
							int id = Integer.parseInt(mynotice.getString("id"));
							String title = mynotice.getString("title");
							String createdate = mynotice.getString("createdate");
							// createdate is stored as epoch seconds, and an unparseable date
							// becomes 0.
							long data = StringToLong(createdate);

							Notice notice = new Notice(id, title, "", 0, 0,data);
							notices.add(notice);
						}
						// The handler message is queued before onPostExecute, so the adapter is
						// attached as soon as parsing ends.
						Message msg = new Message();
						msg.what = 1;
						mhandler.sendMessage(msg);
					} else {
						String msg = resultObj.getString("msg");
						MyLogUtil.e(msg);
						message.desc = msg;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.desc = getResources().getString(R.string.error_net);
				}
			} else {
				message.desc = getResources().getString(R.string.error_net);
			}
			if (message.desc != null) {
				ToastUtil.showToast(message.desc);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void flag) {
			// The bottom line appears only when at least one notice came back.
			if (notices != null && notices.size() > 0) {
				bottom_line.setVisibility(View.VISIBLE);
			} else {
				bottom_line.setVisibility(View.GONE);
			}
			mProgressDialog.dismiss();
			// Refreshes the rows if the adapter is already attached.
			mAdapter.notifyDataSetChanged();
		}
	}

}
