/*
 * Shows the full text of one notice, identified by the nid extra, under a title bar taken from the
 * noticecontent extra. onCreate reads the extras and finds the text view before starting a
 * background task. The task posts the device code, version name, uid and nid, then hands the
 * content string to mhandler so the view is updated on the main thread. Failures become a toast
 * with the server msg or a network error text, and the progress dialog is dismissed in
 * onPostExecute either way.
 */
package com.synoza.video.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.synoza.video.R;
import com.synoza.video.domain.AsyncTaskMessage;
import com.synoza.video.utils.ConstantNetUtil;
import com.synoza.video.utils.DeviceUtil;
import com.synoza.video.utils.MyLogUtil;
import com.synoza.video.utils.NetUtil;
import com.synoza.video.utils.PickVersionName;
import com.synoza.video.utils.ShareUtil;
import com.synoza.video.utils.ToastUtil;
import com.synoza.video.utils.UIUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeDetailActivity extends BaseFunctionActivity {

	private TextView tv_notice_datail;
	private String nid;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noticedetail);
		mContext = this;
		initTitleBar(true, getIntent().getStringExtra("noticecontent"), null);
		// 传递进来的id
		nid = getIntent().getStringExtra("nid");
		// This must run before the task starts so tv_notice_datail exists when the handler fires.
		inintUI();

		new MyAsyncTask().execute();
	}

	/**
	 * Built on the main thread; a message with what 1 carries the notice content in obj.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String content = (String) msg.obj;
				tv_notice_datail.setText(content);
				break;
			}
		}
	};

	/**
	 * 获取控件
	 */
	private void inintUI() {
		tv_notice_datail = (TextView) findViewById(R.id.tv_notice_detail);
	}

	// 异步请求网络数据
	private class MyAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			mProgressDialog = UIUtil.showProgressDialog(NoticeDetailActivity.this, mProgressDialog,
					NoticeDetailActivity.this.getResources().getString(R.string.progress_notice_loading));
		}

		@Override
		protected Void doInBackground(Void... param) {
			AsyncTaskMessage message = new AsyncTaskMessage();
			Map<String, String> params = new LinkedHashMap<String, String>();
			int uid = ShareUtil.getInt("uid", 0);
			params.put("machinecode", DeviceUtil.getImei());
			params.put("versioncode", PickVersionName.getVersionName(NoticeDetailActivity.this));
			params.put("uid", "" + uid);
			// nid comes straight from the intent; NoticeActivity sends the notice id as a string.
			params.put("nid", nid);
			byte[] resultByte = NetUtil.post(ConstantNetUtil.URL_NOTICE_MSG_DETAIL, params);
			if (resultByte != null) {
				try {
					JSONObject resultObj = new JSONObject(new String(resultByte));
					String result = resultObj.getString("result");
					if (result.equals("success")) {
						// data is itself a JSON string holding an object with a content field; a
						// missing field throws and is reported as a network error.
						JSONObject data = new JSONObject(resultObj.getString("data"));
						String content = data.getString("content");
						Message msg = new Message();
						msg.what = 1;
						msg.obj = content;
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
			// desc is set only on failure, so a successful load shows no toast.
			if (message.desc != null) {
				ToastUtil.showToast(message.desc);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void flag) {
			mProgressDialog.dismiss();
		}
	}
}
