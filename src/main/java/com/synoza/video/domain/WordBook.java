/*
 * Describes one word book, keyed locally by bid, and carries it through a Parcel. Equality,
 * hashing and ordering all depend on bid alone. writeToParcel writes the eleven fields in one
 * fixed order and the Parcel constructor reads them back in that same order, so the two must
 * change together. Null fields travel as 0 or as an empty string and come back as those values,
 * not as null.
 */
package com.synoza.video.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class WordBook implements Parcelable, Comparable<WordBook> {
	/**
	 * 本地词库id
	 */
	private Long bid;
	/**
	 * 词书名称
	 */
	private String title;
	/**
	 * 类型
	 */
	private String type;
	/**
	 * 学习方式：1-直播 2-点播
	 */
	private Integer studytype;
	
	/**
	 * 版本
	 */
	private Integer version;
	/**
	 * 单词数量
	 */
	private Integer count;
	/**
	 * zip大小
	 */
	private String zipsize;
	/**
	 * 价格
	 */
	private String price;
	/**
	 * 注释
	 */
	private String note;
	/**
	 *服务器端词库id，uuid
	 */
	private String goodid;
	/**
	 *是否可以观看ccfree的视频，0-不可以 1 可以
	 */
	private Integer ccfree;

	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeLong and writeInt take primitives, so a null boxed value is replaced by 0 before
		// unboxing. Null strings are likewise replaced by "", so a book with no note comes back
		// with note "".
		dest.writeLong(bid == null ? 0 : bid);
		dest.writeString(title == null ? "" : title);
		dest.writeString(type == null ? "" : type);
		dest.writeInt(studytype == null ? 0 : studytype);
		dest.writeInt(version == null ? 0 : version);
		dest.writeInt(count == null ? 0 : count);
		dest.writeString(zipsize == null ? "" : zipsize);
		dest.writeString(price == null ? "" : price);
		dest.writeString(note == null ? "" : note);
		dest.writeString(goodid == null ? "" : goodid);
		dest.writeInt(ccfree == null ? 0 : ccfree);
	}
	
	/**
	 * Mirrors writeToParcel field for field: bid, title, type, studytype, version, count, zipsize,
	 * price, note, goodid, ccfree.
	 */
	public WordBook(Parcel in) {
		bid = in.readLong();
		title = in.readString();
		type = in.readString();
		studytype = in.readInt();
		version = in.readInt();
		count = in.readInt();
		zipsize = in.readString();
		price = in.readString();
		note = in.readString();
		goodid = in.readString();
		ccfree = in.readInt();
	}

	/**
	 * Lets Android rebuild WordBook objects, and arrays of them, from a Parcel.
	 */
	public static final Creator<WordBook> CREATOR = new Creator<WordBook>() {
		@Override
		public WordBook createFromParcel(Parcel source) {
			return new WordBook(source);
		}

		@Override
		public WordBook[] newArray(int size) {
			return new WordBook[size];
		}
	};
	
	public WordBook() {
		super();
	}

	public WordBook(Long bid, String title, String type, Integer studytype,
			Integer version, Integer count, String zipsize, String price,
			String note, String goodid, Integer ccfree) {
		super();
		this.bid = bid;
		this.title = title;
		this.type = type;
		this.studytype = studytype;
		this.version = version;
		this.count = count;
		this.zipsize = zipsize;
		this.price = price;
		this.note = note;
		this.goodid = goodid;
		this.ccfree = ccfree;
	}

	public Long getBid() {
		return bid;
	}

	public void setBid(Long bid) {
		this.bid = bid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getStudytype() {
		return studytype;
	}

	public void setStudytype(Integer studytype) {
		this.studytype = studytype;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public String getZipsize() {
		return zipsize;
	}

	public void setZipsize(String zipsize) {
		this.zipsize = zipsize;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getGoodid() {
		return goodid;
	}

	public void setGoodid(String goodid) {
		this.goodid = goodid;
	}

	public Integer getCcfree() {
		return ccfree;
	}

	public void setCcfree(Integer ccfree) {
		this.ccfree = ccfree;
	}

	/**
	 * Uses only bid, matching equals, so two books with bid 5 and different titles share a hash
	 * code.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((bid == null) ? 0 : bid.hashCode());
		return result;
	}

	/**
	 * Two books are equal when their bids are equal or both null. Title, version and the other
	 * fields are ignored, so a HashSet keeps only one of two books with bid 5.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WordBook other = (WordBook) obj;
		if (bid == null) {
			if (other.bid != null)
				return false;
		} else if (!bid.equals(other.bid))
			return false;
		return true;
	}

	/**
	 * Orders by bid ascending, and both books must have a non-null bid. For bids 3 and 7 the
	 * result is negative, so a sort puts book 3 first.
	 */
	@Override
	public int compareTo(WordBook another) {
		return this.bid.compareTo(another.bid);
	}

}
