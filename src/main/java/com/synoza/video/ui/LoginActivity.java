/*
 * Login screen and app entry point. If a User is already saved in the local database, it goes
 * straight to SplashActivity; otherwise it shows the account and password form. The login button
 * requires a non-blank account and a trimmed password of at least six characters, then runs
 * LoginAsyncTask. That task posts the MD5-hashed password with the device code and version name.
 * On a "success" reply it copies the profile into ShareUtil and saves a User through UserDao. The
 * result comes back as an AsyncTaskMessage whose what is 1 only on success; otherwise desc holds
 * the server message or a network error text, shown in an alert.
 */
package com.synoza.video.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.synoza.video.R;
import com.synoza.video.db.UserDao;
import com.synoza.video.domain.AsyncTaskMessage;
import com.synoza.video.domain.User;
import com.synoza.video.utils.ConstantNetUtil;
import com.synoza.video.utils.DeviceUtil;
import com.synoza.video.utils.Md5Secret;
import com.synoza.video.utils.MyLogUtil;
import com.synoza.video.utils.NetUtil;
import com.synoza.video.utils.ShareUtil;
import com.synoza.video.utils.ToastUtil;
import com.synoza.video.utils.UIUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private Button btn_login;
	private Button btn_regist;
	private ProgressDialog mProgressDialog;
	private UserDao mUserDao;
	private EditText sid;
	private EditText password;
	private User user;
	private TextView bar_title;
	private ImageButton btn_back;
	private Button btn_right;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		initTitleBar();
		mUserDao = new UserDao();
		// The User saved by doInBackground after a successful login is what makes later launches
		// skip this form.
		user = mUserDao.getUser();// 获取用户信息

		if (user != null) {
			Intent intent = new Intent(LoginActivity.this, SplashActivity.class);
			startActivity(intent);
			finish();

		} else {
			initUI();
		}
	}

	private void initTitleBar() {

		btn_back = (ImageButton) findViewById(R.id.btn_back);
		// The back button and the right-hand button are hidden, so the title bar shows only the
		// title.
		btn_back.setVisibility(View.GONE);
		bar_title = (TextView) findViewById(R.id.bar_title);
		bar_title.setText(R.string.home_title);
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);
	}

	private void initUI() {
		sid = (EditText) findViewById(R.id.sid);
		password = (EditText) findViewById(R.id.password);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both checks use trimmed text: "   " counts as an empty account, and "12345 "
				// trims to five characters and is rejected as a password.
				if (sid.getText().toString().trim().equals("")) {
					ToastUtil.showToast(getResources().getString(R.string.toast_sid));
				} else if (password.getText().toString().trim().length() < 6) {
					ToastUtil.showToast(getResources().getString(R.string.toast_pwd));
				} else {
					new LoginAsyncTask().execute();
				}
			}
		});
		btn_regist = (Button) findViewById(R.id.btn_regist);
		btn_regist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (NetUtil.netIsConnect()) {
					Intent intent = new Intent(LoginActivity.this, RegistActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
					// Login is finished after opening registration, so it does not stay underneath
					// that screen.
					finish();
				} else {
					ToastUtil.showToast(getResources().getString(R.string.toast_neterror));
				}
			}
		});
	}

	private class LoginAsyncTask extends AsyncTask<Void, Void, AsyncTaskMessage> {

		@Override
		protected void onPreExecute() {
			mProgressDialog = UIUtil.showProgressDialog(LoginActivity.this, mProgressDialog, getResources()
					.getString(R.string.progress_login));
		}

		@Override
		protected AsyncTaskMessage doInBackground(Void... voidParams) {
			// Only the success branch sets what to 1; every other path leaves it unchanged and
			// fills desc instead.
			AsyncTaskMessage message = new AsyncTaskMessage();
			Map<String, String> params = new LinkedHashMap<String, String>();

			// MD5加密密码
			String pwd = Md5Secret.md5Use(password.getText().toString().trim());
			// The hash and the username are stored before the request, so they are written even
			// when the login fails.
			ShareUtil.setString("pwd", pwd);

			// 保存用户名
			String siduser = sid.getText().toString().trim();
			ShareUtil.setString("username", siduser);

			params.put("machinecode", DeviceUtil.getImei());
			params.put("versioncode", getVersionCode());
			params.put("username", sid.getText().toString().trim());
			params.put("password", pwd);

			// A null response is reported below with the network error text.
			byte[] resultByte = NetUtil.post(ConstantNetUtil.URL_LOGIN, params);
			if (resultByte != null) {

				try {
					JSONObject resultObj = new JSONObject(new String(resultByte));
					String code = resultObj.getString("result");
					if (code.equals("success")) {
						// getString returns the "data" value as text, which is parsed again here
						// as an object.
						JSONObject resultdata = new JSONObject(resultObj.getString("data"));
						String email = resultdata.getString("email");
						ShareUtil.setString("email", email);
						String nickname = resultdata.getString("nickname");
						ShareUtil.setString("nickname", nickname);
						String phoneno = resultdata.getString("phoneno");
						ShareUtil.setString("phoneno", phoneno);
						String createdate = resultdata.getString("createdate");
						ShareUtil.setString("createdate", createdate);
						// A missing key throws JSONException and falls into the catch with the
						// network error text, even after some fields have already been stored.
						Long virtualbank = resultdata.getLong("virtualbank");
						ShareUtil.setLong("virtualbank", virtualbank);
						int uid = resultdata.getInt("uid");
						ShareUtil.setInt("uid", uid);
						String versionname = resultdata.getString("versionname");
						// The server's versionname is stored under the key "versioncode".
						ShareUtil.setString("versioncode", versionname);
						// 保存用户信息到数据库
						UserDao mUserDao = new UserDao();
						User bean = new User(email, nickname, phoneno, virtualbank, createdate, uid);
						mUserDao.save(bean);
						message.what = 1;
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
			return message;
		}

		@Override
		protected void onPostExecute(AsyncTaskMessage message) {
			if (message.what == 1) {
				Intent intent = new Intent(LoginActivity.this, SplashActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				ToastUtil.showToast(getResources().getString(R.string.toast_login));
				finish();
			} else {
				// Message: 网络错误或用户身份信息有误
				UIUtil.showAlertDialog(LoginActivity.this, message.desc);
			}
			// Dismissed after either branch, using the dialog created in onPreExecute.
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Returns this package's versionName, or "" if the lookup throws; doInBackground sends it as
	 * the versioncode parameter.
	 */
	public String getVersionCode() {
		String versionCode = "";
		try {
			// ---get the package info---
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versionCode = pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

}
