/*
 * Lets the user pay for one course either from account balance or through the Alipay SDK. onCreate
 * reads the course and any existing order or coupon from the Intent and starts BalanceTask to
 * learn the balance. A click then runs BalancePayTask or AlipayTask, and both first call
 * submitOrder to create or reuse an order id. A successful Alipay result leads to CheckOrderTask,
 * which polls the server for confirmation. Balance success and every CheckOrderTask outcome end
 * through finishWith, returning an AsyncTaskMessage to the caller.
 */
package com.synoza.video.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.pay.demo.Result;
import com.google.gson.Gson;
import com.synoza.video.R;
import com.synoza.video.domain.AsyncTaskMessage;
import com.synoza.video.domain.BalanceInfo;
import com.synoza.video.domain.CouponInfo;
import com.synoza.video.domain.PayResultInfo;
import com.synoza.video.domain.SingleContentBean;
import com.synoza.video.utils.ConstantNetUtil;
import com.synoza.video.utils.NetUtil;
import com.synoza.video.utils.ToastUtil;
import com.synoza.video.utils.UIUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 订单详情：余额支付或支付宝支付。
 * 从 OnlineBookActivity（新订单）或 MyOrderActivity（未支付的订单，带 orderid）进入，
 * 支付成功后以 "message"（AsyncTaskMessage）返回结果。
 */
public class OrderDetailActivity extends BaseFunctionActivity implements View.OnClickListener {

	private static final int REQUEST_COUPON = 100;

	/**
	 * Read from the "goods_info" extra. onCreate dereferences it at once, so starting this screen
	 * without it crashes.
	 */
	private SingleContentBean info;
	/**
	 * Null for a new order. submitOrder fills it on a background thread, and CheckOrderTask later
	 * reads it from this field.
	 */
	private String orderid;
	/**
	 * Null means no coupon. showPrice and submitOrder both test this field, not couponCash.
	 */
	private String couponCode;
	private int couponCash;
	/**
	 * The amount to pay in whole currency units, shown in tv_real_price and compared with balance.
	 */
	private int realPrice;
	/**
	 * Stays 0 until BalanceTask succeeds. Until then balance payment is refused for any order with
	 * realPrice above 0.
	 */
	private int balance;

	private TextView tv_coupon_desc;
	private TextView tv_coupon_price;
	private TextView tv_real_price;
	private TextView tv_available_balance;

	/**
	 * One dialog reference shared by all tasks. Each task passes the current one to
	 * UIUtil.showProgressDialog and dismisses it in onPostExecute.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		initTitleBar(true, getString(R.string.title_order), null);

		Intent intent = getIntent();
		info = (SingleContentBean) intent.getSerializableExtra("goods_info");
		orderid = intent.getStringExtra("orderid");
		// yprice must be an integer string. For example "30" gives 30 here, while a decimal string
		// throws and ends onCreate.
		realPrice = Integer.parseInt(info.getYprice());
		// A coupon chosen on the previous screen arrives with its own precomputed price. If
		// "realprice" is absent, the course price stays.
		if (intent.getBooleanExtra("usecoupon", false)) {
			couponCode = intent.getStringExtra("couponcode");
			couponCash = intent.getIntExtra("couponcash", 0);
			realPrice = intent.getIntExtra("realprice", realPrice);
		}

		((TextView) findViewById(R.id.tv_order_title)).setText(info.getTitle());
		((TextView) findViewById(R.id.tv_goods_desc)).setText(String.format(
				getString(R.string.text_desc_buy), info.getCount(), info.getPrice(), info.getYprice()));
		((TextView) findViewById(R.id.tv_goods_price)).setText("￥" + info.getYprice());
		tv_coupon_desc = (TextView) findViewById(R.id.tv_coupon_desc);
		tv_coupon_price = (TextView) findViewById(R.id.tv_coupon_price);
		tv_real_price = (TextView) findViewById(R.id.tv_real_price);
		tv_available_balance = (TextView) findViewById(R.id.tv_available_balance);
		// Must run after the TextViews above are found, since it writes into them.
		showPrice();

		findViewById(R.id.rl_use_coupon).setOnClickListener(this);
		findViewById(R.id.ll_balance_pay).setOnClickListener(this);
		findViewById(R.id.ll_alipay_pay).setOnClickListener(this);
		findViewById(R.id.btn_pay_alipay).setOnClickListener(this);

		// Runs as soon as the screen opens, so balance is usually known before the user taps pay.
		new BalanceTask().execute();
	}

	private void showPrice() {
		if (couponCode != null) {
			tv_coupon_desc.setText(couponCode);
			tv_coupon_price.setText("￥-" + couponCash);
		}
		tv_real_price.setText("￥" + realPrice);
	}

	@Override
	public void onClick(View v) {
		// Checked before the switch, so a bought course blocks the coupon row as well as both
		// payment buttons.
		if (info.getPaid() == 1) {
			UIUtil.showAlertDialog(mContext, getString(R.string.error_buy_yimai));
			return;
		}
		switch (v.getId()) {
		case R.id.rl_use_coupon:
			// 已生成的订单，优惠券已随订单提交，不能再换
			if (orderid == null) {
				startActivityForResult(new Intent(mContext, CouponActivity.class), REQUEST_COUPON);
			}
			break;
		case R.id.ll_balance_pay:
			// Compared with the coupon-adjusted price. For example, balance 20 and realPrice 25
			// shows the insufficient-balance alert and sends nothing.
			if (balance < realPrice) {
				UIUtil.showAlertDialog(mContext, getString(R.string.error_buy_yue));
				return;
			}
			new AlertDialog.Builder(mContext)
					.setTitle(R.string.dialog_tips)
					.setMessage(getString(R.string.dialog_buy_order))
					.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							new BalancePayTask().execute();
						}
					})
					.setNegativeButton(R.string.dialog_quxiao, null)
					.show();
			break;
		// Every id other than the two above starts Alipay, so a new clickable view registered in
		// onCreate would also start a payment.
		default: // ll_alipay_pay, btn_pay_alipay
			new AlipayTask().execute();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result code of 200 with data counts as a chosen coupon. Cancelling leaves the
		// current coupon and price unchanged.
		if (requestCode == REQUEST_COUPON && resultCode == 200 && data != null) {
			CouponInfo couponInfo = (CouponInfo) data.getSerializableExtra("couponInfo");
			couponCode = couponInfo.data.code;
			couponCash = couponInfo.data.cash;
			// Recomputed from the course price rather than from the current realPrice, so picking
			// a second coupon replaces the first instead of stacking. With yprice "30" and cash 50
			// the result is clamped to 0.
			realPrice = Math.max(0, Integer.parseInt(info.getYprice()) - couponCash);
			showPrice();
		}
	}

	/** 返回支付结果给调用的界面 */
	private void finishWith(AsyncTaskMessage message) {
		Intent intent = new Intent();
		intent.putExtra("message", message);
		// RESULT_OK is used for both confirmed and unconfirmed payments. The caller must read
		// message.what to tell them apart.
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Builds a one-entry extra map in insertion order and lets NetUtil.getPostParams turn it into
	 * the full request map.
	 */
	private Map<String, String> params(String key, String value) {
		Map<String, String> extra = new LinkedHashMap<String, String>();
		extra.put(key, value);
		return NetUtil.getPostParams(mContext, extra);
	}

	/** order/submit，已有订单号时直接用它；失败时 message.desc 为原因 */
	private String submitOrder(AsyncTaskMessage message) {
		// An existing order is reused without a request, so repeated taps or a retry after a
		// failed payment never create a second order.
		if (orderid != null) {
			return orderid;
		}
		Map<String, String> map = params("bid", info.getBid());
		if (couponCode != null) {
			map.put("couponcode", couponCode);
		}
		String data = postForData(ConstantNetUtil.ORDERID, map, message);
		if (data != null) {
			try {
				// Stored in the field, so later tasks in this screen reuse the same order. A reply
				// without "orderid" leaves it null and reports a network error.
				orderid = new JSONObject(data).getString("orderid");
			} catch (Exception e) {
				message.desc = getString(R.string.error_net);
			}
		}
		return orderid;
	}

	/** 返回 data，失败时返回 null 并把原因写进 message.desc */
	private String postForData(String url, Map<String, String> map, AsyncTaskMessage message) {
		// The reply is decoded with the platform default charset.
		byte[] bytes = NetUtil.post(url, map);
		if (bytes == null) {
			message.desc = getString(R.string.error_net);
			return null;
		}
		try {
			JSONObject jsonObject = new JSONObject(new String(bytes));
			// This endpoint family signals success with result "success" and puts the payload
			// under "data". Anything else puts the server's "msg" into message.desc.
			if (jsonObject.getString("result").equals("success")) {
				return jsonObject.getString("data");
			}
			message.desc = jsonObject.getString("msg");
		} catch (Exception e) {
			message.desc = getString(R.string.error_net);
		}
		return null;
	}

	// users/getvirtualbank
	private class BalanceTask extends AsyncTask<Void, Void, BalanceInfo> {
		@Override
		protected void onPreExecute() {
			mProgressDialog = UIUtil.showProgressDialog(mContext, mProgressDialog,
					getString(R.string.progress_money));
		}

		@Override
		protected BalanceInfo doInBackground(Void... params) {
			// Parsed with Gson rather than postForData, so the server message stays available in
			// balanceInfo.msg when data is null.
			byte[] bytes = NetUtil.post(ConstantNetUtil.GET_BALANCE, NetUtil.getPostParams(mContext, null));
			if (bytes == null) {
				return null;
			}
			try {
				return new Gson().fromJson(new String(bytes), BalanceInfo.class);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(BalanceInfo balanceInfo) {
			mProgressDialog.dismiss();
			// Null means no reply or unparseable JSON. A parsed reply without data shows the
			// server's own message instead.
			if (balanceInfo == null) {
				ToastUtil.showToast(getString(R.string.error_net));
			} else if (balanceInfo.data == null) {
				ToastUtil.showToast(balanceInfo.msg);
			} else {
				balance = balanceInfo.data.virtualbank;
				tv_available_balance.setText("￥" + balance);
			}
		}
	}

	// order/submit + order/BalancePay
	private class BalancePayTask extends AsyncTask<Void, Void, AsyncTaskMessage> {
		@Override
		protected void onPreExecute() {
			mProgressDialog = UIUtil.showProgressDialog(mContext, mProgressDialog,
					getString(R.string.progress_buying));
		}

		@Override
		protected AsyncTaskMessage doInBackground(Void... params) {
			AsyncTaskMessage message = new AsyncTaskMessage();
			// A null id means order creation failed, and message.desc already holds the reason.
			String id = submitOrder(message);
			if (id == null) {
				return message;
			}
			message.orderid = id;
			byte[] bytes = NetUtil.post(ConstantNetUtil.URL_PAY_BALANCE, params("orderid", id));
			if (bytes == null) {
				message.desc = getString(R.string.error_net);
				return message;
			}
			try {
				PayResultInfo result = new Gson().fromJson(new String(bytes), PayResultInfo.class);
				// Balance payment reports success as result "0", unlike the "success" convention
				// used by postForData.
				if ("0".equals(result.result)) {
					message.what = 1;
					message.desc = getString(R.string.dialog_buy_success);
				} else {
					message.desc = result.msg;
				}
			} catch (Exception e) {
				message.desc = getString(R.string.error_net);
			}
			return message;
		}

		@Override
		protected void onPostExecute(AsyncTaskMessage message) {
			mProgressDialog.dismiss();
			// Only a confirmed balance payment closes the screen. Failures keep the user here with
			// an alert.
			if (message.what == 1) {
				finishWith(message);
			} else {
				UIUtil.showAlertDialog(mContext, message.desc);
			}
		}
	}

	// order/submit + order/pay + 支付宝
	private class AlipayTask extends AsyncTask<Void, Void, AsyncTaskMessage> {
		@Override
		protected void onPreExecute() {
			mProgressDialog = UIUtil.showProgressDialog(mContext, mProgressDialog,
					getString(R.string.progress_buying));
		}

		@Override
		protected AsyncTaskMessage doInBackground(Void... params) {
			AsyncTaskMessage message = new AsyncTaskMessage();
			// Shares submitOrder with balance payment, so switching method after one attempt
			// reuses the same order id.
			String id = submitOrder(message);
			if (id != null) {
				String orderInfo = postForData(ConstantNetUtil.ORDER_PAY, params("orderid", id), message);
				if (orderInfo != null) {
					// 支付宝的支付调用会阻塞，须在后台线程
					message.obj = new PayTask(OrderDetailActivity.this).pay(orderInfo);
					// what 1 here means only that the Alipay call returned. The payment outcome is
					// judged from resultStatus in onPostExecute.
					message.what = 1;
				}
			}
			return message;
		}

		@Override
		protected void onPostExecute(AsyncTaskMessage message) {
			mProgressDialog.dismiss();
			// A failed order or pay request shows its reason. Only resultStatus "9000" goes on to
			// server confirmation.
			if (message.what != 1) {
				UIUtil.showAlertDialog(mContext, message.desc);
			} else if (TextUtils.equals(new Result((String) message.obj).resultStatus, "9000")) {
				new CheckOrderTask().execute();
			} else {
				// resultStatus 不是 "9000"：支付失败
				ToastUtil.showToast("支付失败");
			}
		}
	}

	// order/paystatus：支付宝返回成功后向服务器确认
	private class CheckOrderTask extends AsyncTask<Void, Void, AsyncTaskMessage> {
		@Override
		protected void onPreExecute() {
			mProgressDialog = UIUtil.showProgressDialog(mContext, mProgressDialog,
					getString(R.string.progress_check_order));
		}

		@Override
		protected AsyncTaskMessage doInBackground(Void... params) {
			AsyncTaskMessage message = new AsyncTaskMessage();
			// Reads the field set by submitOrder, since the check runs only after AlipayTask has
			// produced an order id.
			message.orderid = orderid;
			// 服务器收到支付通知可能稍晚，最多查询三次
			for (int i = 0; i < 3 && message.what != 1; i++) {
				String data = postForData(ConstantNetUtil.URL_BOOK_ORDER, params("orderid", orderid), message);
				try {
					// Confirmed when the payload's "zf" is "1". For example, replies with "0",
					// "0", "1" confirm on the third attempt after two 2-second waits.
					if (data != null && new JSONObject(data).getString("zf").equals("1")) {
						message.what = 1;
						message.desc = getString(R.string.dialog_buy_success);
					} else {
						// Also runs after the third unconfirmed attempt, so a never-confirmed
						// order waits about 6 seconds in total plus request time.
						Thread.sleep(2000);
					}
				} catch (Exception e) {
					// Also catches an interrupted sleep. The loop then continues with the next
					// attempt.
					message.desc = getString(R.string.error_net);
				}
			}
			return message;
		}

		@Override
		protected void onPostExecute(AsyncTaskMessage message) {
			mProgressDialog.dismiss();
			// 未确认的订单也返回，调用的界面提示订单正在处理中
			finishWith(message);
		}
	}
}
