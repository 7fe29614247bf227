/*
 * Holds a response's result and message, plus one coupon's id, code, expiry time, face value and
 * used flag.
 */
package com.synoza.video.domain;

import java.io.Serializable;

/**
 * 优惠劵class
 * 
 */

public class CouponInfo implements Serializable {
	public String result;
	public String msg;
	public DataEntity data;

	public class DataEntity implements Serializable {
		public int id;
		public String code;//优惠码
		public String expiretime;
		public int cash;//面值
		public boolean isused;//是否已经使用
	}
}
