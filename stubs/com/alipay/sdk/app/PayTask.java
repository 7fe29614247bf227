/*
 * Stand-in for the Alipay SDK's payment call (billing service: not rebuilt).
 * No payment service is reachable, so every payment answers unpaid (resultStatus other than "9000");
 * nothing is charged and the order stays unpaid on the backend.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	/** Blocking call, made off the main thread; returns the payment result string. */
	public String pay(String orderInfo) {
		// Always fixed unpaid 4000; Alipay's PayTask runs a real payment.
		return "resultStatus={4000};memo={支付服务不可用};result={}";
	}
}
