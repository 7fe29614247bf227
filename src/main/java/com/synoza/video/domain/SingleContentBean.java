/*
 * Describes one course offered for sale and is passed between screens as a Serializable extra.
 * OrderDetailActivity reads it under "goods_info" to price an order and to block purchase when
 * paid is 1. Only paid and ccfree can change after construction.
 */
package com.synoza.video.domain;

import java.io.Serializable;

/**
 * 课程（商品）class，作为Serializable在界面之间传递
 * 
 */
public class SingleContentBean implements Serializable {
	/**
	 * Fixed at 1L so that instances serialized before a field change can still be read back after
	 * it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 课程id
	 */
	private String bid;
	private String title;
	/**
	 * 学习方式：1-直播 2-点播 3-视频
	 */
	private int studytype;
	/**
	 * 是否可以观看ccfree的视频，0-不可以 1 可以
	 */
	private int ccfree;
	/**
	 * 优惠之后的价格
	 */
	private String yprice;
	/**
	 * 原价格
	 */
	private String price;
	/**
	 * 课程描述
	 */
	private String desc;
	/**
	 * 0-未购买 1-已购买
	 */
	private int paid;
	/**
	 * 课时数量
	 */
	private int count;
	/**
	 * 过期时间
	 */
	private String expiredate;

	public SingleContentBean() {
		super();
	}

	/**
	 * expiredate is left null by this overload. Only the ten-argument constructor sets it.
	 */
	public SingleContentBean(String bid, String title, int studytype, int ccfree,
			String yprice, String price, String desc, int paid, int count) {
		super();
		this.bid = bid;
		this.title = title;
		this.studytype = studytype;
		this.ccfree = ccfree;
		this.yprice = yprice;
		this.price = price;
		this.desc = desc;
		this.paid = paid;
		this.count = count;
	}

	/**
	 * Delegates to the nine-argument constructor, so both overloads give identical values for the
	 * shared fields.
	 */
	public SingleContentBean(String bid, String title, int studytype, int ccfree,
			String yprice, String price, String desc, int paid, int count, String expiredate) {
		this(bid, title, studytype, ccfree, yprice, price, desc, paid, count);
		this.expiredate = expiredate;
	}

	public String getBid() {
		return bid;
	}

	public String getTitle() {
		return title;
	}

	public int getStudytype() {
		return studytype;
	}

	public int getCcfree() {
		return ccfree;
	}

	public void setCcfree(int ccfree) {
		this.ccfree = ccfree;
	}

	/**
	 * Kept as text. OrderDetailActivity runs Integer.parseInt on it, so any value reaching that
	 * screen must be a plain integer string such as "30". A value like "29.9" fails there with
	 * NumberFormatException.
	 */
	public String getYprice() {
		return yprice;
	}

	public String getPrice() {
		return price;
	}

	public String getDesc() {
		return desc;
	}

	public int getPaid() {
		return paid;
	}

	/**
	 * Lets a screen mark the course as bought without rebuilding the bean. OrderDetailActivity
	 * refuses every button while this is 1.
	 */
	public void setPaid(int paid) {
		this.paid = paid;
	}

	public int getCount() {
		return count;
	}

	public String getExpiredate() {
		return expiredate;
	}
}
