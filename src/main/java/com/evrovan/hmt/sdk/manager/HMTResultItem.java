/*
 * One search result row, built only through a factory per kind: TYPE_NORMAL, TYPE_DIANPING,
 * TYPE_OPERATE, or a TYPE_MORE marker that carries the next page's start offset. Each factory
 * passes the shared fields to the private constructor, then sets the fields its kind uses. Getters
 * expose type, name, number and the next offset.
 */
package com.evrovan.hmt.sdk.manager;

/**
 * 号码搜索的一条结果
 */
public final class HMTResultItem {

	public static final int TYPE_NORMAL = 1;
	public static final int TYPE_OPERATE = 5;
	public static final int TYPE_DIANPING = 10;
	public static final int TYPE_MORE = -1;

	private int type;
	private String name;
	private String number;
	/**
	 * Stays -1 unless the normal or TYPE_DIANPING factory sets it, so operate and more items carry
	 * no distance.
	 */
	private double distance = -1;
	private int markCount;
	private String[] hitWords;
	private String url;
	private String rating;
	private String exTag;
	private String iconUrl;
	private int nextSta;

	private HMTResultItem(int type, String name, String number, int markCount, String url) {
		this.type = type;
		this.name = name;
		this.number = number;
		this.markCount = markCount;
		this.url = url;
	}

	public static HMTResultItem createNormalResult(String name, String number, double distance,
			int count, String[] hits, String url) {
		HMTResultItem item = new HMTResultItem(TYPE_NORMAL, name, number, count, url);
		item.distance = distance;
		item.hitWords = hits;
		return item;
	}

	public static HMTResultItem createDianpingItem(String name, String number, String rating,
			String exTag, double distance, int count, String icon, String url) {
		HMTResultItem item = new HMTResultItem(TYPE_DIANPING, name, number, count, url);
		item.rating = rating;
		item.exTag = exTag;
		item.distance = distance;
		item.iconUrl = icon;
		return item;
	}

	public static HMTResultItem createOperateItem(String name, String number, int count,
			String icon, String url, String rating) {
		HMTResultItem item = new HMTResultItem(TYPE_OPERATE, name, number, count, url);
		item.iconUrl = icon;
		item.rating = rating;
		return item;
	}

	/** "查看更多"：下一页从 sta 开始 */
	public static HMTResultItem createMoreItem(int sta) {
		// Name, number and url are null and the mark count is 0; only nextSta matters for this
		// kind.
		HMTResultItem item = new HMTResultItem(TYPE_MORE, null, null, 0, null);
		item.nextSta = sta;
		return item;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public int getNextSta() {
		return nextSta;
	}
}
