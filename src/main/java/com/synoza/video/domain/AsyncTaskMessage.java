/*
 * Carries a message code, a description, a payload object and an order id as public fields.
 */
package com.synoza.video.domain;

import java.io.Serializable;

/**
 * 用来发送消息的实体类
 * 
 */
public class AsyncTaskMessage implements Serializable {
	public int what = 0;//消息类型
	public String desc;//描述
	public Object obj;// 实体类
	public String orderid;
}
