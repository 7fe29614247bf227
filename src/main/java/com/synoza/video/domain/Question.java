/*
 * Holds one question-and-answer record from the question table. All values come from the
 * constructor. Only the local id can be changed afterwards, through set_id, and it may be null
 * because it is a boxed Long.
 */
package com.synoza.video.domain;

/**
 * 问答class，保存在question表中
 * 
 */
public class Question {
	/**
	 * 本地记录id
	 */
	private Long _id;
	/**
	 * 0-提问 1-回答
	 */
	private int type;
	private String content;
	private int isopen;
	/**
	 * 时间，毫秒
	 */
	private long datetime;

	/**
	 * datetime is stored as given, so callers decide the millisecond base and no conversion
	 * happens here.
	 */
	public Question(Long _id, int type, String content, int isopen, long datetime) {
		super();
		this._id = _id;
		this.type = type;
		this.content = content;
		this.isopen = isopen;
		this.datetime = datetime;
	}

	public Long get_id() {
		return _id;
	}

	public void set_id(Long _id) {
		this._id = _id;
	}

	public int getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

	public int getIsopen() {
		return isopen;
	}

	public long getDatetime() {
		return datetime;
	}
}
