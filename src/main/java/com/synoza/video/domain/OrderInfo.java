package com.synoza.video.domain;

import java.util.List;

/**
 * 首页订单class
 * 
 */

public class OrderInfo {
	public String result;
	public String msg;
	public List<DataEntity> data;

	/**
	 * price and yprice are strings while couponcash and realpay are ints, so convert before
	 * comparing them.
	 */
	public class DataEntity {
		//订单编号
		public String orderid;
		//订单类型 lesson课程直播点播
		public String goodstype;
		//书包id
		public String bid;
		//原价格
		public String price;
		//优惠之后的价格
		public String yprice;
		//优惠劵面值
		public int couponcash;
		//优惠码
		public String couponcode;
		//是否使用了优惠劵
		public boolean usecoupon;
		//课程标题
		public String goodstitle;
		//课程学习方式 //1-直播 2－点播
		public int studytype;
		//现在需要支付的价格
		public int realpay;
		//是否支持CC视频
		public int ccfree;
		//开课数量
		public int lessoncount;
		//0或者无 - 待支付 ，1 已经支付，2 已经取消, 4退款中, 5已退款
		public int orderstate;
		//课程描述
		public String desc;
	}
}
