/*
 * Describes one lesson video, read from the video table and parcelled to the player screen. The
 * boxed fields are written with writeValue and read back with readValue in the same order, so null
 * ids and counters survive the trip. The two field-setting constructors differ only in whether
 * play count and last-watched time are filled in.
 */
package com.synoza.video.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 视频课程class，保存在video表中，作为Parcelable传给播放界面
 * 
 */
public class Video implements Parcelable {
	/**
	 * 课时id
	 */
	private Long kid;
	/**
	 * 所属课程id
	 */
	private Long bid;
	private String title;
	/**
	 * 视频地址
	 */
	private String url;
	/**
	 * 观看次数
	 */
	private Integer total;
	/**
	 * 上次观看时间
	 */
	private Long lasttime;

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Written with writeValue so that nulls (a free lesson has no kid or bid) come back as null.
	 * The order must match the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(kid);
		dest.writeValue(bid);
		dest.writeString(title);
		dest.writeString(url);
		dest.writeValue(total);
		dest.writeValue(lasttime);
	}

	/**
	 * readValue returns the same boxed type that writeValue wrote, so these casts hold as long as
	 * the write order is unchanged. A swap of kid and title in either method would cause a
	 * ClassCastException or shifted values.
	 */
	public Video(Parcel in) {
		ClassLoader cl = Video.class.getClassLoader();
		kid = (Long) in.readValue(cl);
		bid = (Long) in.readValue(cl);
		title = in.readString();
		url = in.readString();
		total = (Integer) in.readValue(cl);
		lasttime = (Long) in.readValue(cl);
	}

	/**
	 * Android looks up this exact public static field name to rebuild Video objects.
	 */
	public static final Creator<Video> CREATOR = new Creator<Video>() {
		@Override
		public Video createFromParcel(Parcel source) {
			return new Video(source);
		}

		@Override
		public Video[] newArray(int size) {
			return new Video[size];
		}
	};

	public Video() {
		super();
	}

	/**
	 * Leaves total and lasttime null. Those nulls are kept through parcelling, so the player side
	 * must handle null counts.
	 */
	public Video(Long kid, Long bid, String title, String url) {
		super();
		this.kid = kid;
		this.bid = bid;
		this.title = title;
		this.url = url;
	}

	/**
	 * Chains to the four-argument constructor, then adds the play statistics.
	 */
	public Video(Long kid, Long bid, String title, String url, Integer total, Long lasttime) {
		this(kid, bid, title, url);
		this.total = total;
		this.lasttime = lasttime;
	}

	public Long getKid() {
		return kid;
	}

	public Long getBid() {
		return bid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Integer getTotal() {
		return total;
	}

	public Long getLasttime() {
		return lasttime;
	}
}
