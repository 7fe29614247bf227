/*
 * Holds a response's result and message, plus a data object with the integer balance.
 */
package com.synoza.video.domain;

/**
 * 余额class
 * 
 */

public class BalanceInfo {
	public String result;
	public String msg;
	public DataEntity data;

	public class DataEntity {
		public int virtualbank;//余额
	}
}
