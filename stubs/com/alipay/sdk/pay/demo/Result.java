/*
 * Stand-in for the Alipay SDK's pay-result wrapper (billing service: not rebuilt).
 * Reads resultStatus out of the string that the stand-in PayTask.pay returns,
 * written as key={value} pairs separated by ';'.
 */
package com.alipay.sdk.pay.demo;

public class Result {

	public String resultStatus;
	public String memo;

	public Result(String rawResult) {
		if (rawResult == null) {
			return;
		}
		for (String part : rawResult.split(";")) {
			int eq = part.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String value = part.substring(eq + 1).replaceAll("^\\{|\\}$", "");
			String key = part.substring(0, eq).trim();
			if (key.equals("resultStatus")) {
				resultStatus = value;
			} else if (key.equals("memo")) {
				memo = value;
			}
		}
	}
}
