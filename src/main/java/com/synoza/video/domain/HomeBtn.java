/*
 * Holds a home button's index, name, description and image as Integer fields and lets it travel in
 * a Parcel. writeToParcel and the Parcel constructor handle the four fields in the same order:
 * name, desc, imgRes, index.
 */
package com.synoza.video.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 首页按钮class
 * 
 */

public class HomeBtn implements Parcelable {
	
	/**
	 * 序号
	 */
	private Integer index;
	/**
	 * 按钮名称
	 */
	private Integer name;
	/**
	 * 按钮描述
	 */
	private Integer desc;
	
	/**
	 * 按钮图片
	 */
	private Integer imgRes;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null field is written as 0, so after a round trip it comes back as 0 rather than null.
		dest.writeInt(name == null ? 0 : name);
		dest.writeInt(desc == null ? 0 : desc);
		dest.writeInt(imgRes == null ? 0 : imgRes);
		dest.writeInt(index == null ? 0 : index);
	}
	
	/**
	 * Reads must follow the write order exactly; swapping two reads would mix up the fields.
	 */
	public HomeBtn(Parcel in) {
		name = in.readInt();
		desc = in.readInt();
		imgRes = in.readInt();
		index = in.readInt();
	}

	public static final Creator<HomeBtn> CREATOR = new Creator<HomeBtn>() {
		@Override
		public HomeBtn createFromParcel(Parcel source) {
			return new HomeBtn(source);
		}

		@Override
		public HomeBtn[] newArray(int size) {
			return new HomeBtn[size];
		}
	};
	
	public HomeBtn() {
		super();
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	/**
	 * Unboxes name, so name must be set before this is called; the no-argument constructor leaves
	 * it null.
	 */
	public int getName() {
		return name;
	}

	public void setName(int name) {
		this.name = name;
	}

	/**
	 * Unboxes desc, so the same rule as for getName applies.
	 */
	public int getDesc() {
		return desc;
	}

	public void setDesc(int desc) {
		this.desc = desc;
	}

	public Integer getImgRes() {
		return imgRes;
	}

	public void setImgRes(Integer imgRes) {
		this.imgRes = imgRes;
	}

	public HomeBtn(Integer index, int name, int desc, Integer imgRes) {
		super();
		this.index = index;
		this.name = name;
		this.desc = desc;
		this.imgRes = imgRes;
	}

}
