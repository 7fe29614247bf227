/*
 * Carries the four text fields of an available upgrade and implements Parcelable so it can travel
 * in an Intent. writeToParcel and the Parcel constructor must read and write the same four strings
 * in the same order, and CREATOR is the entry point Android uses to rebuild it. The no-argument
 * constructor plus setters is the other way to fill it.
 */
package com.synoza.video.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 版本升级信息class
 * 
 */
public class UpgradeInfo implements Parcelable {
	/**
	 * 版本号
	 */
	private String versionCode;
	/**
	 * 版本名称
	 */
	private String versionName;
	/**
	 * apk下载地址
	 */
	private String url;
	/**
	 * 升级说明，##表示换行
	 */
	private String content;

	/**
	 * Returns 0 because no file descriptors are written into the parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order must match the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(versionCode);
		dest.writeString(versionName);
		dest.writeString(url);
		dest.writeString(content);
	}

	/**
	 * Reads strings in the order writeToParcel wrote them. Adding a field means adding it at the
	 * same position in both methods.
	 */
	public UpgradeInfo(Parcel in) {
		versionCode = in.readString();
		versionName = in.readString();
		url = in.readString();
		content = in.readString();
	}

	/**
	 * Android looks up this public static field by name when unparcelling, so it must keep this
	 * exact name and type.
	 */
	public static final Creator<UpgradeInfo> CREATOR = new Creator<UpgradeInfo>() {
		@Override
		public UpgradeInfo createFromParcel(Parcel source) {
			return new UpgradeInfo(source);
		}

		@Override
		public UpgradeInfo[] newArray(int size) {
			return new UpgradeInfo[size];
		}
	};

	public UpgradeInfo() {
		super();
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
