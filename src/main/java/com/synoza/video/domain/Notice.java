/*
 * Holds one notice row as read from the notice table: id, title, content, an int type, a read flag
 * and a publish time in milliseconds, all fixed at construction. Every field except type has a
 * getter.
 */
package com.synoza.video.domain;

/**
 * 通知class，保存在notice表中
 * 
 */
public class Notice {
	/**
	 * 通知id
	 */
	private int _id;
	private String title;
	private String content;
	/**
	 * 第四个构造参数，没有地方读取
	 */
	private int type;
	/**
	 * 0-未读 1-已读
	 */
	private int unread;
	/**
	 * 发布时间，毫秒
	 */
	private long datetime;

	/**
	 * Arguments are positional and title and content are both Strings, so swapping them still
	 * compiles. Callers must pass them in declaration order.
	 */
	public Notice(int _id, String title, String content, int type, int unread, long datetime) {
		super();
		this._id = _id;
		this.title = title;
		this.content = content;
		this.type = type;
		this.unread = unread;
		this.datetime = datetime;
	}

	public int get_id() {
		return _id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public int getUnread() {
		return unread;
	}

	public long getDatetime() {
		return datetime;
	}
}
