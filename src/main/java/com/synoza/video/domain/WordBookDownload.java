/*
 * Holds the details of one word book download as public fields and can be serialized, with
 * serialVersionUID fixed at 1L. As in WordBook, equality, hashing and ordering use bid alone.
 */
package com.synoza.video.domain;

import java.io.Serializable;

public class WordBookDownload implements Serializable, Comparable<WordBookDownload> {
	private static final long serialVersionUID = 1L;
	
	/**
	 * 本地词库id
	 */
	public Long bid;
	/**
	 * 词库名字
	 */
	public String title;
	/**
	 * 类型
	 */
	public String type;
	/**
	 * 版本
	 */
	public Integer version;
	/**
	 * 单词数量
	 */
	public Integer count;
	/**
	 * zip大小
	 */
	public String zipsize;
	/**
	 * 价格
	 */
	public String price;
	/**
	 * 注释
	 */
	public String note;
	/**
	 * 返回订单号
	 */
	public Integer order_id;
	/**
	 * 签名
	 */
	public String sig;
	/**
	 * 地址
	 */
	public String path;
	/**
	 * 定制码
	 */
	public String customCode;
	/**
	 * 机器码
	 */
	public String vacCode;
	/**
	 * 费用名称
	 */
	public String feename;
	/**
	 * 是否交过费用
	 */
	public Integer paid;
	/**
	 *是否可以观看直播，0-不可以 1 可以
	 */
	public Integer ccfree;
	/**
	 * 学习方式
	 */
	public Integer studytype;

	
	/**
	 * Both counters start at 0 rather than null, so they can be unboxed before anything sets them.
	 */
	public Integer barMax = 0;
	public Integer barSize = 0;
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((bid == null) ? 0 : bid.hashCode());
		return result;
	}

	/**
	 * Entries with the same bid are equal even if their path, sig or counters differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WordBookDownload other = (WordBookDownload) obj;
		if (bid == null) {
			if (other.bid != null)
				return false;
		} else if (!bid.equals(other.bid))
			return false;
		return true;
	}

	/**
	 * Sorts ascending by bid, and both objects need a non-null bid.
	 */
	@Override
	public int compareTo(WordBookDownload another) {
		return this.bid.compareTo(another.bid);
	}
}
