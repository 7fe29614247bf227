/*
 * Drives account sign-up. The phone-code button asks the server for an SMS code and runs a
 * countdown on itself, and the register button checks the form locally before posting it. The
 * phone-code request stores the server-returned code in phoneVercode and refreshes the shared
 * ConstantNetUtil.UUID, which the registration request later sends back, so a code must be
 * requested before registering can pass. Countdown ticks come from a worker thread and reach the
 * button through mhandler on the main thread. A successful registration replaces the stored user,
 * saves login values through ShareUtil and opens SplashActivity.
 */
package com.synoza.video.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.synoza.video.utils.PickVersionName;
import com.synoza.video.utils.ShareUtil;
import com.synoza.video.utils.TimerControl;
import com.synoza.video.utils.ToastUtil;
import com.synoza.video.utils.UIUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 */
public class RegistActivity extends Activity {

	private TextView bar_title; // 标题
	private ImageButton btn_back;// 返回按钮
	private Button btn_right; // 右边键

	private EditText email; // 邮箱
	private EditText password; // 密码
	private EditText phoneno; // 手机号码
	private EditText vercode; // 验证码
	private Button btn_again_send;
	private EditText pwdagain; // 确认密码
	private TextView agreement_text; // 协议
	private CheckBox check_ok; // 是否愿意
	private Button btn_regist; // 注册
	private ImageView vercode_image;
	private TextView vercode_text;

	private ProgressDialog mProgressDialog;

	/**
	 * Set by the send button's click handler and cleared again by mhandler when the countdown
	 * ends; while it is true, a click restyles the button instead of sending.
	 */
	private boolean CanSend = false; // 是否可以发送验证码

	/**
	 * Filled only by VercodePhoneAsyncTask from the server's "data" field; the register click
	 * compares the typed code against it.
	 */
	private String phoneVercode = "";

	/**
	 * Accepts 11-digit numbers: a three-character prefix from the listed groups followed by
	 * exactly eight digits, e.g. "13812345678" matches while "12812345678" does not.
	 */
	public static final String PHONE_REGEX = "^^((13[0-9])|(15[^4,\\D])|(18[0,5-9])|(17[0,1]))\\d{8}$"; // 手机号正则
	public static final String EMAIL_REGEX = "^[_a-zA-Z0-9\\-\\.]+@([\\-_a-zA-Z0-9]+\\.)+[a-zA-Z0-9]{2,3}$"; // 邮箱正则

	/**
	 * 更新UI
	 */
	private Handler mhandler = new Handler() {
		// Handles countdown ticks posted by the timer callback; what == 1 carries the remaining
		// seconds as a String in obj, and when the tick reads "1" the button becomes clickable
		// again with its resend look.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case 1:
				String count = (String) msg.obj;
				btn_again_send.setText("重复发送（" + count + "）秒");
				if (count.equals("1")) {
					btn_again_send.setClickable(true);
					btn_again_send.setBackgroundResource(R.drawable.btn_send);
					btn_again_send.setText("重新发送");
					CanSend = false; // 倒计时结束,下次点击重新发送
				}
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist);

		// initUI must run after setContentView because it looks up views in the regist layout.
		initUI();

	}

	/**
	 * 初始化UI
	 */
	private void initUI() {
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		// Back leads to LoginActivity rather than just closing this screen; onBackPressed reuses
		// this click so the hardware key behaves the same way.
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Intent intent = new Intent(RegistActivity.this,
						LoginActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
				finish();

			}
		});

		bar_title = (TextView) findViewById(R.id.bar_title);
		bar_title.setText(R.string.label_regist);

		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);

		email = (EditText) findViewById(R.id.email);

		password = (EditText) findViewById(R.id.password);

		phoneno = (EditText) findViewById(R.id.phoneno);

		vercode = (EditText) findViewById(R.id.vercode);

		agreement_text = (TextView) findViewById(R.id.xieyi_text);
		 
		check_ok = (CheckBox) findViewById(R.id.check_ok);

		btn_regist = (Button) findViewById(R.id.btn_regist);

		btn_again_send = (Button) findViewById(R.id.btn_agaion_send);
		
		pwdagain = (EditText) findViewById(R.id.pwd_again);

		agreement_text.setOnClickListener(new View.OnClickListener() {// 免责条款
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(RegistActivity.this,
								AgreementActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.right_in,
								R.anim.left_out);
					}
				});

		btn_regist.setOnClickListener(new View.OnClickListener() {// 注册
					@Override
					public void onClick(View view) {
						// Checks run in a fixed order and stop at the first failure with its own
						// toast, so the user sees one problem at a time; the server request starts
						// only when every check passes.
						Pattern mPattern = Pattern.compile(EMAIL_REGEX);
						Matcher mMatcher = mPattern.matcher(email.getText()
								.toString().trim());
						if (!mMatcher.find()) {
							ToastUtil.showToast(getResources().getString(
									R.string.toast_email));
							return;
						}

						mPattern = Pattern.compile(PHONE_REGEX);
						mMatcher = mPattern.matcher(phoneno.getText()
								.toString().trim());
						if (!mMatcher.find()) {
							ToastUtil.showToast(getResources().getString(
									R.string.toast_unphone));
							return;
						}
						
						if (phoneno.getText().toString().trim().equals("")) {
							ToastUtil.showToast(getResources().getString(
									R.string.toast_phone));
							return;
						}
						
						// Length is measured after trimming, so "12345 " with a trailing space
						// counts as 5 characters and is rejected.
						if (password.getText().toString().trim().length() < 6) {
							ToastUtil.showToast(getResources().getString(
									R.string.toast_pwd));
							return;
						}

						// Both fields are trimmed before comparison, so a difference in
						// surrounding spaces alone does not fail this check.
						if (!password.getText().toString().trim()
								.equals(pwdagain.getText().toString().trim())) {
							ToastUtil.showToast(getResources().getString(
									R.string.toast_pwdnos));
							return;
						}

						if (vercode.getText().toString().trim().equals("")) {
							ToastUtil.showToast(getResources().getString(
									R.string.toast_vercode));
							return;
						}

						// Compares against the code last returned by VercodePhoneAsyncTask, so a
						// mistyped or stale code is refused locally before any request is made.
						if (!vercode.getText().toString().trim()
								.equals(phoneVercode)) {
							ToastUtil.showToast(getResources().getString(
									R.string.toast_badvercode));
							return;
						}
						if (!check_ok.isChecked()) {
							ToastUtil.showToast(getResources().getString(
									R.string.toast_checkxy));
							return;
						}
						
						// A fresh task is created on each click, since one AsyncTask instance can
						// be executed only once.
						RegistAsyncTask asyncTask = new RegistAsyncTask();
						asyncTask.execute();

					}
				});

		btn_again_send.setOnClickListener(new View.OnClickListener() {// 再次发送

					@Override
					public void onClick(View view) {

						// A phone number is required before sending because VercodePhoneAsyncTask
						// reads it directly from this field.
						if (phoneno.getText().toString().trim().equals("")) {
							ToastUtil.showToast(getResources().getString(
									R.string.toast_phone));
							return;
						}

						if (CanSend) {
							btn_again_send
									.setBackgroundResource(R.drawable.btn_send_red);
							btn_again_send.setText("重新发送");
							CanSend = false;
						} else {
							// Disabling the button keeps further clicks from starting overlapping
							// sends until mhandler re-enables it on the last tick.
							btn_again_send.setClickable(false);
							btn_again_send
									.setBackgroundResource(R.drawable.btn_send_white);
							btn_again_send.setTextColor(getResources()
									.getColor(R.color.black));

							// The worker thread starts the code request and the countdown; each
							// tick is wrapped in a Message with what = 1 and handed to mhandler,
							// so the button is updated on the thread that owns it.
							new Thread(new Runnable() {

								@Override
								public void run() {

									VercodePhoneAsyncTask asyncTask = new VercodePhoneAsyncTask();
									asyncTask.execute();
									new TimerControl().setTimerCount(new TimerControl.CountControl() {// 执行倒计时功能

														@Override
														public void setCount(
																String count) {
															Message msg = new Message();
															msg.what = 1;
															msg.obj = count;
															mhandler.sendMessage(msg);
														}
													});
								}
							}).start();

							CanSend = true;
						}
					}
				});

	}

	/**
	 * deleteUser runs before save, so the newly registered user replaces what deleteUser removes
	 * instead of being added next to it.
	 */
	private void saveNewUser(User u) {
		UserDao mUserDao = new UserDao();
		mUserDao.deleteUser();
		mUserDao.save(u);
	}

	/**
	 * 图形验证码加载
	 */
	private void dealVercodeImage() {
		// Shows the loading text and hides the image until VercodeImageAsyncTask finishes and
		// swaps them back.
		vercode_text.setText(getResources().getString(
				R.string.text_vercode_load));
		vercode_text.setVisibility(View.VISIBLE);
		vercode_image.setVisibility(View.INVISIBLE);

		VercodeImageAsyncTask asyncTask = new VercodeImageAsyncTask();
		asyncTask.execute();
	}

	private Bitmap bitmap = null;

	/**
	 * 图形验证码加载
	 */
	private class VercodeImageAsyncTask extends
			AsyncTask<Void, Void, AsyncTaskMessage> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected AsyncTaskMessage doInBackground(Void... params) {
			AsyncTaskMessage message = new AsyncTaskMessage();
			try {
				Map<String, String> kvs = new LinkedHashMap<String, String>();

				// Refreshes the shared UUID before the request; registration later sends this same
				// value.
				ConstantNetUtil.UUID = DeviceUtil.getUuid(); // 获取码平台
				kvs.put("uuid", ConstantNetUtil.UUID);
				kvs.put("versioncode", PickVersionName.getVersionName(RegistActivity.this));
				kvs.put("machinecode", DeviceUtil.getImei());
				byte[] resultByte = NetUtil.post(ConstantNetUtil.URL_IMGCODE, kvs);
				if (resultByte != null) {
					// The previous captcha bitmap is recycled before it is replaced, releasing its
					// pixel memory.
					if (bitmap != null) {
						bitmap.recycle();
					}

					bitmap = BitmapFactory.decodeByteArray(resultByte, 0,
							resultByte.length);
					// Set only when bytes came back; onPostExecute treats any other value as
					// failure and shows the underlined error text.
					message.what = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
			return message;
		}

		@Override
		protected void onPostExecute(AsyncTaskMessage message) {
			if (message.what == 1) {
				vercode_image.setImageBitmap(bitmap);
				vercode_text.setVisibility(View.INVISIBLE);
				vercode_image.setVisibility(View.VISIBLE);
			} else {
				vercode_text.setText(Html.fromHtml(("<u>" + getResources()
						.getString(R.string.text_vercode_load_error))
						+ "</u>"));
			}
		}

	}

	/**
	 * 注册
	 */
	private class RegistAsyncTask extends AsyncTask<Void, Void, AsyncTaskMessage> {

		@Override
		protected void onPreExecute() {
			// The returned dialog is kept in mProgressDialog so that onPostExecute can dismiss it.
			mProgressDialog = UIUtil.showProgressDialog(RegistActivity.this,
					mProgressDialog, getResources().getString(
							R.string.progress_zhuce));

		}

		@Override
		protected AsyncTaskMessage doInBackground(Void... params) {
			AsyncTaskMessage message = new AsyncTaskMessage();

			Map<String, String> kvs = new LinkedHashMap<String, String>();

			// 密码MD5加密,注册成功后保存到共享参数
			String pwd = Md5Secret.md5Use(password.getText().toString()
					.trim());
			// The trimmed phone number is what gets saved as the username after success.
			String sid = phoneno.getText().toString().trim();

			kvs.put("machinecode", DeviceUtil.getImei());
			kvs.put("versioncode", PickVersionName.getVersionName(RegistActivity.this));
			// Reuses the UUID set by the last code request rather than fetching a new one, which
			// ties registration to that request.
			kvs.put("uuid", ConstantNetUtil.UUID); // 获取码平台
			kvs.put("vercode", vercode.getText().toString().trim());
			kvs.put("phoneno", phoneno.getText().toString().trim());
			kvs.put("email", email.getText().toString().trim());
			kvs.put("password", pwd);
			kvs.put("phonetype", "0");
			byte[] resultByte = NetUtil.post(ConstantNetUtil.URL_REGIST, kvs);

			if (resultByte != null) {
				try {
					// The response is a JSON object with "result" and "msg"; on "success", "data"
					// holds a nested JSON string with the user's fields, which is parsed a second
					// time.
					JSONObject resultObj = new JSONObject(new String(resultByte));
					String result = resultObj.getString("result");
					// msg is read before the branch, so a response without it throws JSONException
					// and is reported as a network error even when result is "success".
					String msg = resultObj.getString("msg");

					if (result.equals("success")) {
						String resultmsg = resultObj.getString("data");
						JSONObject obj = new JSONObject(resultmsg);

						int uid = obj.getInt("uid");
						String phoneno = obj.getString("phoneno");
						ShareUtil.setString("phoneno", phoneno);
						String email = obj.getString("email");
						String nickname = obj.getString("nickname");
						String createdate = obj.getString("createdate");
						Long virtualbank = obj.getLong("virtualbank");

						User user = new User(email, nickname, phoneno,
								virtualbank, createdate, uid);

						MyLogUtil.e(msg);
						saveNewUser(user);
						// ShareUtil keeps the MD5 hash rather than the typed password, together
						// with the typed phone number as username.
						ShareUtil.setString("pwd", pwd);
						ShareUtil.setString("username", sid);
						message.what = 1;

					} else {
						// On a refusal, the server's own msg becomes the text of the alert dialog.
						message.desc = msg;
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
					message.desc = getResources().getString(R.string.error_net);
				}

			} else {
				message.desc = getResources().getString(R.string.error_net);
			}
			return message;
		}

		@Override
		protected void onPostExecute(AsyncTaskMessage message) {
			// Dismissed before branching so that both outcomes close the progress dialog.
			mProgressDialog.dismiss();
			if (message.what == 1) {
				Intent intent = new Intent(RegistActivity.this,
						SplashActivity.class);
				startActivity(intent);
				ToastUtil.showToast(getResources()
						.getString(R.string.toast_regist));
				// finish removes registration from the back stack, so returning does not show the
				// filled form again.
				finish();
			} else {
				UIUtil.showAlertDialog(RegistActivity.this, message.desc);
			}
		}
	}

	/**
	 * 手机验证码
	 */
	private class VercodePhoneAsyncTask extends
			AsyncTask<Void, Void, AsyncTaskMessage> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected AsyncTaskMessage doInBackground(Void... params) {

			AsyncTaskMessage message = new AsyncTaskMessage();

			// 连接网络上传
			try {
				Map<String, String> kvs = new LinkedHashMap<String, String>();

				ConstantNetUtil.UUID = DeviceUtil.getUuid(); // 获取码平台
				kvs.put("machinecode", DeviceUtil.getImei());
				kvs.put("versioncode", PickVersionName.getVersionName(RegistActivity.this));
				kvs.put("uuid", ConstantNetUtil.UUID);
				kvs.put("phoneno", phoneno.getText().toString().trim());

				byte[] resultByte = NetUtil
						.post(ConstantNetUtil.URL_VERCODE, kvs);
				if (resultByte != null) {

					try {
						JSONObject resultObj = new JSONObject(new String(
								resultByte));
						String result = resultObj.getString("result");
						String msg = resultObj.getString("msg");

						if (result.equals("success")) {
							String resultmsg = resultObj.getString("data");
							// Stored for the register click's local comparison; the typed code is
							// also sent with the registration request.
							phoneVercode = resultmsg;
							message.what = 1;

						} else {
							message.desc = msg;
						}
					} catch (JSONException ee) {
						ee.printStackTrace();
						message.desc = getResources().getString(
								R.string.error_net);
					}

				} else {
					message.desc = getResources().getString(R.string.error_net);
				}

			} catch (Exception e) {
				e.printStackTrace();
				message.desc = getResources().getString(R.string.error_net);
			}
			return message;
		}

		@Override
		protected void onPostExecute(AsyncTaskMessage message) {

			// Success needs no UI change because the countdown is already running; only failures
			// raise an alert with the reason.
			if (message.what == 1) {

			} else {
				UIUtil.showAlertDialog(RegistActivity.this, message.desc);
			}
		}
	}

	@Override
	public void onBackPressed() { // 返回键
		// btn_back is null until initUI runs; after that, the back key takes the same path as the
		// on-screen back button.
		if (btn_back != null) {
			btn_back.performClick();
		} else {
			super.onBackPressed();
		}
	}

}
