/*
 * Lets the user enter a coupon code, checks it with the server on a background task, and hands an
 * accepted coupon back to the calling screen. A button click stores the field text in mCouponCode.
 * RequestCouponTask later posts that code with the device code, the app version name and the
 * stored uid, then parses the JSON reply into CouponInfo. Only a reply that has data, a result
 * other than "failed", an expiry still in the future and isused false ends the activity with
 * result code 200. Every other outcome shows a toast and leaves the screen open.
 */
package com.synoza.video.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.synoza.video.R;
import com.synoza.video.domain.CouponInfo;
import com.synoza.video.service.GlobalApplication;
import com.synoza.video.utils.ConstantNetUtil;
import com.synoza.video.utils.DeviceUtil;
import com.synoza.video.utils.NetUtil;
import com.synoza.video.utils.PickVersionName;
import com.synoza.video.utils.ShareUtil;
import com.synoza.video.utils.ToastUtil;
import com.synoza.video.utils.UIUtil;

import java.util.LinkedHashMap;

public class CouponActivity extends BaseFunctionActivity implements View.OnClickListener{
	
	private EditText et_coupon_num;
	private Button btn_submit;
	/**
	 * Written on the UI thread at each click before the task starts, then read by doInBackground,
	 * so the request carries the code entered at that click.
	 */
	private String mCouponCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        initTitleBar(true, "优惠券/折扣券", null);
        initView();
        initData();
    }
    
    private void initView(){
    	btn_submit = (Button) findViewById(R.id.btn_submit);
    	et_coupon_num = (EditText) findViewById(R.id.et_coupon_code);
    }
    
    private void initData(){
    	btn_submit.setOnClickListener(this);
    }
 
	@Override
	public void onClick(View v) {
		// The text is upper-cased and then trimmed, so " ab12 " becomes "AB12". An empty or blank
		// entry closes the screen without a result and without calling the server.
		mCouponCode = et_coupon_num.getText().toString().toUpperCase().trim();
		if (TextUtils.isEmpty(mCouponCode)) {
			finish();
		}else {
			new RequestCouponTask().execute();
		}
	}

	
    private class RequestCouponTask extends AsyncTask<Void, Void, CouponInfo> {
        private ProgressDialog mDialog;

        @Override
        protected void onPreExecute() {
            mDialog = UIUtil.showProgressDialog(mContext, mDialog, "正在验证优惠券...");
        }

        @Override
        protected CouponInfo doInBackground(Void... params) {
        	// Stays null if the post, the conversion or the JSON parse throws, because the catch
        	// below swallows every exception. onPostExecute reports a null result as a network or
        	// server error.
        	CouponInfo info = null;
            try {
            	LinkedHashMap<String, String> postParams = new LinkedHashMap<String, String>();
            	// When no uid is stored this yields "0".
            	String uid = "" + ShareUtil.getInt("uid", 0); 
            	String versionCode = PickVersionName.getVersionName(GlobalApplication.getApplication());
            	postParams.put("machinecode", DeviceUtil.getImei());
            	postParams.put("versioncode", versionCode);
            	postParams.put("uid", uid);
            	postParams.put("couponcode", mCouponCode);
                byte[] bytes = NetUtil.post(ConstantNetUtil.URL_COUPON_CHECK, postParams);
                Gson gson = new Gson();
                String result = new String(bytes);
                info = gson.fromJson(result, CouponInfo.class);
            } catch (Exception e) {
            }
			return info;
        	
        }

        @Override
        protected void onPostExecute(CouponInfo couponInfo) {
            // The progress dialog is closed before the branches, so it is gone whichever message
            // follows.
            mDialog.dismiss();
            if (couponInfo == null) {
                ToastUtil.showToast("网络连接或服务器异常");
            } else {
            	if("failed".equals(couponInfo.result) || couponInfo.data == null){
            		ToastUtil.showToast("无效的优惠券/折扣券");
            	}else{
            		// expiretime is read as epoch milliseconds so that it can be compared directly
            		// with System.currentTimeMillis(); any value below the current clock counts as
            		// expired.
            		long couponExpireTime = Long.parseLong(couponInfo.data.expiretime);
					String expiretime = DateFormat.format("yyyy-MM-dd HH:mm:ss", couponExpireTime).toString();
					// Expiry is tested before the used flag, so a coupon that is both expired and
					// used reports only that it has expired.
					if(couponExpireTime < System.currentTimeMillis()){
            			ToastUtil.showToast("优惠券已过期!");
            		}else if(couponInfo.data.isused){
            			ToastUtil.showToast("优惠券已经使用!");
            		}else{
            			Intent intent = new Intent();
            			intent.putExtra("couponInfo", couponInfo);
            			// Result code 200 plus the "couponInfo" extra is what the caller receives;
            			// putExtra with this type requires CouponInfo to be Serializable or
            			// Parcelable.
            			setResult(200, intent);
            			finish();
            		}
            	}
            }
        }
    }


}
