/*
 * Holds a payment response's result, message and data as three strings.
 */
package com.synoza.video.domain;

import java.io.Serializable;

/**
 * 支付结果实体类
 * 
 */

public class PayResultInfo implements Serializable {
	public String result;//0 支付成功
	public String msg;
	public String data;
}
