/*
 * Launch screen that checks the saved login before opening the app. onCreate starts
 * CheckedAsyncTask, whose doInBackground posts the stored credentials to the login URL, caches the
 * returned profile in ShareUtil and a User row, and then calls upgrade() to ask the upgrade URL
 * for a newer version. onPostExecute branches on message.what: 1 opens HomeActivity, 2 deletes the
 * stored user and opens LoginActivity, and any other value shows the error and closes.
 * mUpgradeInfo is written in doInBackground and read in onPostExecute, which AsyncTask always runs
 * after the background step has finished.
 */
package com.synoza.video.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.synoza.video.R;
import com.synoza.video.db.UserDao;
import com.synoza.video.domain.AsyncTaskMessage;
import com.synoza.video.domain.UpgradeInfo;
import com.synoza.video.domain.User;
import com.synoza.video.service.ApkUpgradeService;
import com.synoza.video.service.StudyManager;
import com.synoza.video.service.SystemManager;
import com.synoza.video.utils.ConstantNetUtil;
import com.synoza.video.utils.DeviceUtil;
import com.synoza.video.utils.FileUtil;
import com.synoza.video.utils.MyLogUtil;
import com.synoza.video.utils.NetUtil;
import com.synoza.video.utils.PickVersionName;
import com.synoza.video.utils.ShareUtil;
import com.synoza.video.utils.ToastUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
	/**
	 * Upgrade result handed from doInBackground to onPostExecute; null when no upgrade data was
	 * obtained.
	 */
	private UpgradeInfo mUpgradeInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		new CheckedAsyncTask().execute();
	}

	private class StartThread extends Thread {

		@Override
		public void run() {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			FileUtil.createProjectSdcardFile();
			StudyManager.resetTempParam();
			UpgradeInfo info = upgrade();
			Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
			if (info != null) {
				intent.putExtra("upgrade_info", info);
			}
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Returns null when ApkUpgradeService is already running, when the response bytes are null,
	 * when result is not "success", or when any exception is thrown, such as a missing JSON key.
	 * Only a complete success builds an UpgradeInfo from versionCode, versionName, url and
	 * content.
	 */
	private UpgradeInfo upgrade() {
		boolean isRunning = SystemManager.isServiceRunning(this,
				ApkUpgradeService.class.getName());
		UpgradeInfo info = null;
		if (isRunning) {
			MyLogUtil.e("isRunning");
		} else {
			try {
				Map<String, String> params = new LinkedHashMap<String, String>();
				params.put("machinecode", DeviceUtil.getImei());
				params.put("versioncode",
						PickVersionName.getVersionName(SplashActivity.this));
				byte[] resultByte = NetUtil.post(ConstantNetUtil.URL_CHECK_UPGRADE,
						params);
				if (resultByte != null) {
					// new String(byte[]) decodes with the platform default charset.
					JSONObject resultObj = new JSONObject(new String(resultByte));
					String result = resultObj.getString("result");
					String msg = resultObj.getString("msg");
					if (result.equals("success")) {
						// The "data" field holds a JSON document as a string, so it is parsed a
						// second time.
						String data = resultObj.getString("data");
						JSONObject obj = new JSONObject(data);
						info = new UpgradeInfo();
						info.setVersionCode(obj.getString("versionCode"));
						info.setVersionName(obj.getString("versionName"));
						MyLogUtil.i("versionCode=" + obj.getString("versionCode"));
						MyLogUtil.i("versionName=" + obj.getString("versionName"));
						info.setUrl(obj.getString("url"));
						info.setContent(obj.getString("content"));
					} else {
						ToastUtil.showToast(msg);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				MyLogUtil.e("3");
			}
		}
		return info;
	}

	private class CheckedAsyncTask extends
			AsyncTask<Void, Void, AsyncTaskMessage> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected AsyncTaskMessage doInBackground(Void... voidParams) {
			AsyncTaskMessage message = new AsyncTaskMessage();
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("machinecode", DeviceUtil.getImei());
			params.put("versioncode",
					PickVersionName.getVersionName(SplashActivity.this));
			// The stored username and password are sent, each defaulting to an empty string when
			// nothing is saved.
			params.put("username", ShareUtil.getString("username", ""));
			params.put("password", ShareUtil.getString("pwd", ""));
			byte[] resultByte = NetUtil.post(ConstantNetUtil.URL_LOGIN, params);
			if (resultByte != null) {
				try {
					JSONObject resultObj = new JSONObject(new String(resultByte));
					String result = resultObj.getString("result");
					// Each getString/getLong/getInt throws JSONException on a missing key. Fields
					// written to ShareUtil before that key stay written, and the User row is saved
					// only after all of them are read.
					if (result.equals("success")) {
						JSONObject resultdata = new JSONObject(
								resultObj.getString("data"));
						String email = resultdata.getString("email");
						ShareUtil.setString("email", email);
						String nickname = resultdata.getString("nickname");
						ShareUtil.setString("nickname", nickname);
						String phoneno = resultdata.getString("phoneno");
						ShareUtil.setString("phoneno", phoneno);
						String createdate = resultdata.getString("createdate");
						ShareUtil.setString("createdate", createdate);
						Long virtualbank = resultdata.getLong("virtualbank");
						ShareUtil.setLong("virtualbank", virtualbank);
						int uid = resultdata.getInt("uid");
						ShareUtil.setInt("uid", uid);
						String versionname = resultdata.getString("versionname");
						ShareUtil.setString("versioncode", versionname);

						UserDao mUserDao = new UserDao();
						User bean = new User(email, nickname, phoneno, virtualbank,
								createdate, uid);
						mUserDao.save(bean);
						message.what = 1;
					} else {
						message.desc = getResources().getString(
								R.string.error_login_error);
						message.what = 2;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.desc = getResources().getString(R.string.error_net);
				}
			} else {
				message.desc = getResources().getString(R.string.error_net);
			}
			// The upgrade check runs after the login whatever its outcome, still on the background
			// thread, but its result is only used in the what == 1 branch.
			mUpgradeInfo = upgrade();
			return message;
		}

		@Override
		protected void onPostExecute(AsyncTaskMessage message) {
			if (message.what == 1) {
				try {
					// This sleep runs on the UI thread and holds the splash screen for 500 ms
					// before navigating.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				FileUtil.createProjectSdcardFile();
				StudyManager.resetTempParam();
				Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
				String oldvn = PickVersionName.getVersionName(SplashActivity.this);
				// Upgrade info is attached only when the server's version name differs from the
				// installed one; for example, "1.2" on both sides sends no extra.
				if (mUpgradeInfo != null
						&& !mUpgradeInfo.getVersionName().equals(oldvn)) {
					intent.putExtra("upgrade_info", mUpgradeInfo);
				}
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				finish();
			} else if (message.what == 2) {
				// A rejected login clears the locally saved user before sending the user to the
				// login screen.
				UserDao userDao = new UserDao();
				userDao.deleteUser();
				Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
				ToastUtil.showToast(message.desc);
			} else {
				ToastUtil.showToast(message.desc);
				finish(); // 网络错误:关闭,下次启动重新验证
			}
		}
	}

}
