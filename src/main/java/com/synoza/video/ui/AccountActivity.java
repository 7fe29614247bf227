/*
 * Shows the signed-in account's email and phone from shared preferences, plus a row that opens the
 * order list, and lets the user unbind the device. The unbind button asks for confirmation first.
 * UnbindAsyncTask then posts the device and login details to the unbind endpoint off the main
 * thread. On a success reply it wipes preferences, the database and the cached user and finishes
 * every tracked activity; otherwise it shows the server's message.
 */
package com.synoza.video.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synoza.video.R;
import com.synoza.video.db.UserDao;
import com.synoza.video.domain.AsyncTaskMessage;
import com.synoza.video.service.ApkUpgradeService;
import com.synoza.video.service.GlobalApplication;
import com.synoza.video.utils.CacheUtil;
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

public class AccountActivity extends BaseFunctionActivity {

	private LinearLayout container;
	/** 注意提示*/
	private TextView tips;
	/**解绑按钮*/
	private Button btn_unbind;
	/**解绑等待对话框*/
	private ProgressDialog unbindDialog;
	
	/** 用户数据库操作类*/
	private UserDao mUserDao ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		
		mContext = this;
		mUserDao = new UserDao();
		
		// No right-button text is passed, so BaseFunctionActivity hides btn_right; the title comes
		// from the launching intent's extra.
		initTitleBar(true,getIntent().getStringExtra("home_func_name"), null);
		
		initUI();
	}
	
	/**初始化控件*/
	@SuppressLint("InflateParams")
	private void initUI(){
		btn_right.setOnClickListener(mOnClickListener);
		
		btn_unbind = (Button)findViewById(R.id.btn_unbind);
		btn_unbind.setOnClickListener(mOnClickListener);
		
		this.container = (LinearLayout)findViewById(R.id.container);
		container.removeAllViews();
		/**第一部分背景*/
		LinearLayout bg_one_part = createSortBg();
		/**第一部分显示具体的内容*/
		LinearLayout layout_one_part = (LinearLayout)bg_one_part.findViewById(R.id.sort_list_layout);
		RelativeLayout item_one_part = null;
		// Rows read shared preferences under the keys email and phoneno.
		item_one_part = this.createOneItem(getResources().getString(R.string.account_email),ShareUtil.getString("email","email"));
		layout_one_part.addView(item_one_part);
		// A divider follows each of the first two rows, none after the order row.
		layout_one_part.addView(UIUtil.createBoxDivide(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		item_one_part = this.createOneItem(getResources().getString(R.string.account_phone),ShareUtil.getString("phoneno","phone"));
		layout_one_part.addView(item_one_part);
		layout_one_part.addView(UIUtil.createBoxDivide(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// The order row is the clickable one; the arrow text is set as its content.
		RelativeLayout myOrder = this.createOneItem("我的订单", ">");
		myOrder.setBackgroundResource(R.drawable.bg_rl_myorder);
		myOrder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MyOrderActivity.class);
				startActivity(intent);
			}
		});
		layout_one_part.addView(myOrder);
		container.addView(bg_one_part);
	
		this.tips = (TextView)findViewById(R.id.tips);
		this.tips.setText("注意：\n"+
							"    每个账户只能绑定一个设备。\n"+
							"    有任何疑问或是建议，请联系示例在线客服。\n"+
							"    全国400服务热线：400 000 0000。");
	}

	/**
	 * 创建背景
	 */
	@SuppressLint("InflateParams")
	private LinearLayout createSortBg() {
		return (LinearLayout)inflater.inflate(R.layout.common_box_bg, null);
	}
	/**
	 * 创建每个项目的内容
	 * @param titleStr 标题
	 * @param contentStr 内容
	 */
	@SuppressLint("InflateParams")
	private RelativeLayout createOneItem(String titleStr,String contentStr) {
		RelativeLayout item_one = (RelativeLayout)inflater.inflate(R.layout.common_box_text2, null);
		TextView title = (TextView)item_one.findViewById(R.id.title);
		title.setText(titleStr);
		TextView content = (TextView)item_one.findViewById(R.id.content);
		content.setText(contentStr);
		return item_one;
	}
	
	/**
	 * 处理按钮按下的事件，
	 * */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_unbind:
				// Unbinding starts only from the positive button; the negative button just closes
				// the dialog.
				new AlertDialog.Builder(AccountActivity.this)
							   .setTitle(R.string.dialog_tips)
							   .setMessage(getResources().getString(R.string.dialog_msg_unbinder))
							   .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// A new task instance per confirmation, since an AsyncTask can
									// execute only once.
									new UnbindAsyncTask().execute();
								}
							})
							.setNegativeButton(R.string.dialog_quxiao, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
				break;
			}
			
		}
	};
	
	/**
	 * 解绑的过程
	 */
	private class UnbindAsyncTask extends AsyncTask<Void, Void, AsyncTaskMessage>{

		@Override
		protected void onPreExecute() {
			String msgstr = AccountActivity.this.getResources().getString(R.string.progress_unbind);
			// Keeps the returned dialog so onPostExecute can dismiss it on either outcome.
			unbindDialog = UIUtil.showProgressDialog(AccountActivity.this, unbindDialog, msgstr);
		}

		@Override
		protected AsyncTaskMessage doInBackground(Void... params) {
			AsyncTaskMessage message = new AsyncTaskMessage();
			// LinkedHashMap keeps the parameters in the order they are put.
			Map<String,String> paramMap = new LinkedHashMap<String,String>();
			paramMap.put("machinecode", DeviceUtil.getImei());
			paramMap.put("versioncode", PickVersionName.getVersionName(AccountActivity.this));
			paramMap.put("username", ShareUtil.getString("username", ""));
			paramMap.put("password", ShareUtil.getString("pwd", ""));
			
			// Null bytes mean the request failed and map to the network error text.
			byte[] resultByte = NetUtil.post(ConstantNetUtil.URL_UNBIND, paramMap);
			if(resultByte != null){
				try {
					JSONObject resultObj = new JSONObject(new String(resultByte));
					// getString throws JSONException when result or msg is missing, so a reply
					// without msg, even a successful one, ends up as the network error.
					String result = resultObj.getString("result");
					String msg = resultObj.getString("msg");
					MyLogUtil.e("result = "+result);
					// what 1 marks success; on failure desc carries the server's msg for the
					// alert.
					if(result.equals("success")){
						message.what = 1;
					}else{
						message.desc = msg;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					message.desc = getResources().getString(R.string.error_net);
				}
			}else{
				message.desc = getResources().getString(R.string.error_net);
			}
			return message;
		}
		
		@Override
		protected void onPostExecute(AsyncTaskMessage result) {
			if(result.what == 1){
				// Teardown order: stop the upgrade service, clear preferences, close the shared
				// database helper, delete the database file, drop the cached user, then finish all
				// activities.
				stopService(new Intent(AccountActivity.this,ApkUpgradeService.class));
				/** 清空所有Share */
				ShareUtil.clearAll();
				/** 关闭数据库 */
				if(GlobalApplication.mDBOpenHelper!=null){
					GlobalApplication.mDBOpenHelper.close();
				}
				/** 删除数据库 */
				boolean flag = deleteDatabase("synoza_video.db");
				// flag tells whether the file was removed; it is only logged.
				MyLogUtil.e("flag = "+flag);
				/**移除数据*/
				CacheUtil.setUser(null);
				/**关闭所有Activity*/
				GlobalApplication.finishAll();
				/**提示*/
				ToastUtil.showToast(AccountActivity.this.getResources().getString(R.string.toast_unbind));
			}else{
				UIUtil.showAlertDialog(AccountActivity.this, result.desc);
			}
			// Dismissed on both outcomes, after the success path has already asked all activities
			// to finish.
			unbindDialog.dismiss();
		}
		
		
	}
}
