/*
 * Holds one vocabulary entry from the word table: twelve text fields of word content plus review
 * state. That state is a repetition count, last review time, queue name, an upload flag and a
 * count of consecutive "familiar" choices. Content fields are fixed after construction, while the
 * review fields have setters so a study session can update them before saving. Parcelable lets the
 * entry pass between screens, and writeToParcel and the Parcel constructor must handle all
 * nineteen values in one shared order.
 */
package com.synoza.video.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 单词class，保存在word表中，f1到f12是单词内容的各个字段
 * 
 */
public class Word implements Parcelable {
	/**
	 * 单词id
	 */
	private Long kid;
	/**
	 * 所属词库id
	 */
	private Long bid;
	private String f1;
	private String f2;
	private String f3;
	private String f4;
	private String f5;
	private String f6;
	private String f7;
	private String f8;
	private String f9;
	private String f10;
	private String f11;
	private String f12;
	/**
	 * 背诵次数
	 */
	private Integer total;
	/**
	 * 上次背诵时间（毫秒）
	 */
	private Long lasttime;
	/**
	 * 所在队列，如queue_new
	 */
	private String queue;
	/**
	 * 1-待上传 0-已上传
	 */
	private Integer uploaded;
	/**
	 * 连续选择"熟悉"的次数
	 */
	private Integer wells;

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Written with writeValue so that nulls come back as null. The order must match the Parcel
	 * constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(kid);
		dest.writeValue(bid);
		dest.writeString(f1);
		dest.writeString(f2);
		dest.writeString(f3);
		dest.writeString(f4);
		dest.writeString(f5);
		dest.writeString(f6);
		dest.writeString(f7);
		dest.writeString(f8);
		dest.writeString(f9);
		dest.writeString(f10);
		dest.writeString(f11);
		dest.writeString(f12);
		dest.writeValue(total);
		dest.writeValue(lasttime);
		dest.writeString(queue);
		dest.writeValue(uploaded);
		dest.writeValue(wells);
	}

	/**
	 * Reads the nineteen values in the write order: kid, bid, f1 to f12, total, lasttime, queue,
	 * uploaded, wells. readString gives null back for a null written by writeString, so every
	 * field round-trips including nulls. Inserting a field in only one of the two methods shifts
	 * every later value.
	 */
	public Word(Parcel in) {
		ClassLoader cl = Word.class.getClassLoader();
		kid = (Long) in.readValue(cl);
		bid = (Long) in.readValue(cl);
		f1 = in.readString();
		f2 = in.readString();
		f3 = in.readString();
		f4 = in.readString();
		f5 = in.readString();
		f6 = in.readString();
		f7 = in.readString();
		f8 = in.readString();
		f9 = in.readString();
		f10 = in.readString();
		f11 = in.readString();
		f12 = in.readString();
		total = (Integer) in.readValue(cl);
		lasttime = (Long) in.readValue(cl);
		queue = in.readString();
		uploaded = (Integer) in.readValue(cl);
		wells = (Integer) in.readValue(cl);
	}

	/**
	 * Android finds this field by its exact name when unparcelling Word objects.
	 */
	public static final Creator<Word> CREATOR = new Creator<Word>() {
		@Override
		public Word createFromParcel(Parcel source) {
			return new Word(source);
		}

		@Override
		public Word[] newArray(int size) {
			return new Word[size];
		}
	};

	/**
	 * Takes all nineteen values positionally in the same order as the parcel layout. Fourteen
	 * adjacent String parameters mean a misplaced argument still compiles, so call sites need
	 * care.
	 */
	public Word(Long kid, Long bid, String f1, String f2, String f3, String f4,
			String f5, String f6, String f7, String f8, String f9, String f10,
			String f11, String f12, Integer total, Long lasttime, String queue,
			Integer uploaded, Integer wells) {
		super();
		this.kid = kid;
		this.bid = bid;
		this.f1 = f1;
		this.f2 = f2;
		this.f3 = f3;
		this.f4 = f4;
		this.f5 = f5;
		this.f6 = f6;
		this.f7 = f7;
		this.f8 = f8;
		this.f9 = f9;
		this.f10 = f10;
		this.f11 = f11;
		this.f12 = f12;
		this.total = total;
		this.lasttime = lasttime;
		this.queue = queue;
		this.uploaded = uploaded;
		this.wells = wells;
	}

	public Long getKid() {
		return kid;
	}

	public Long getBid() {
		return bid;
	}

	public String getF1() {
		return f1;
	}

	public String getF2() {
		return f2;
	}

	public String getF3() {
		return f3;
	}

	public String getF4() {
		return f4;
	}

	public String getF5() {
		return f5;
	}

	public String getF6() {
		return f6;
	}

	public String getF7() {
		return f7;
	}

	public String getF8() {
		return f8;
	}

	public String getF9() {
		return f9;
	}

	public String getF10() {
		return f10;
	}

	public String getF11() {
		return f11;
	}

	public String getF12() {
		return f12;
	}

	public Integer getTotal() {
		return total;
	}

	/**
	 * This and the setters below are the only way state changes after construction. They cover
	 * count, time, queue, upload flag and familiar streak, which a review step updates together
	 * before the row is written back.
	 */
	public void setTotal(Integer total) {
		this.total = total;
	}

	public Long getLasttime() {
		return lasttime;
	}

	public void setLasttime(Long lasttime) {
		this.lasttime = lasttime;
	}

	public String getQueue() {
		return queue;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}

	public Integer getUploaded() {
		return uploaded;
	}

	public void setUploaded(Integer uploaded) {
		this.uploaded = uploaded;
	}

	public Integer getWells() {
		return wells;
	}

	public void setWells(Integer wells) {
		this.wells = wells;
	}
}
