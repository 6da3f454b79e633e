/*
 * Holds what a lookup found for one phone number: the mark text, how many people gave it, where it
 * came from, and an optional rating, slogan and icon. Each constructor fills the fields of one
 * kind of result and leaves the rest at their defaults: count 0, rating -1, type -1. The icon
 * bitmap is set only by LoadIcon, which downloads from the URL given to setIconUrl; isHaveIcon and
 * getIconBitmap report that outcome. toString turns the fields into one display line.
 */
package com.evrovan.hmt.sdk.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.evrovan.hmt.sdk.net.NetUtil;

public class HMTNumber {
	private String phoneNumber;
	private int markNumber = 0;
	private String markContent;
	/**
	 * -1 marks an unset rating; toString prints the rating only when it is 0 or more.
	 */
	private double rating = -1;// 评分
	private String slogan;
	/**
	 * -1 matches none of the three type constants, so toString then writes no mark text.
	 */
	private int infoSourceType = -1;
	public final static int LOCAL_MARK = 1;
	public final static int NET_MARK = 2;
	public final static int USER_MARK = 3;
	private String markSource;
	private String iconUrl;
	private Bitmap iconBitmap;

	public HMTNumber(String phoneNumber, int infoSourceType, int markNumber,
			String markContent) {
		super();
		this.infoSourceType = infoSourceType;
		this.markNumber = markNumber;
		this.markContent = markContent;
		this.phoneNumber = phoneNumber;
	}

	public HMTNumber(String phoneNumber, int infoSourceType,
			String markContent, String markSource) {
		super();
		this.infoSourceType = infoSourceType;
		this.markContent = markContent;
		this.markSource = markSource;
		this.phoneNumber = phoneNumber;
	}
	
	public HMTNumber(String phoneNumber, int infoSourceType, String markContent,
			String markSource, double rating) {
		super();
		this.infoSourceType = infoSourceType;
		this.markContent = markContent;
		this.markSource = markSource;
		this.phoneNumber = phoneNumber;
		this.rating = rating;
	}
	
	public HMTNumber(String phoneNumber, String content) {
		super();
		this.infoSourceType = USER_MARK;
		this.markContent = content;
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Callers pass a non-null array. An empty one gives null without decoding, and bytes that are
	 * not an image also give null from decodeByteArray.
	 */
	private Bitmap bytesToBitmap(byte[] b) {
		if (b.length != 0) {
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		} else {
			return null;
		}
	}

	public boolean LoadIcon(){
		byte[] res = NetUtil.download(iconUrl);	
		// The assignment runs inside the test, so a failed decode overwrites an earlier icon with
		// null, while a null download leaves the old icon in place.
		if(res!=null && (iconBitmap = bytesToBitmap(res))!=null){
			return true;
		}
		return false;
	}
	/**
	 * 仅仅是加载图片，并不赋值
	 * @param url 图片的url
	 * @return 加载的图片，如果没有则返回null
	 */
	public Bitmap LoadIconFromUrl(String url){
		byte[] res = NetUtil.download(url);	
		if(res == null)
			return null;
		return bytesToBitmap(res);
	}
	
	public Bitmap getIconBitmap() {
		return iconBitmap;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	/**
	 * 返回标记的内容
	 * 
	 * @return 标记内容
	 */

	public String getMarkContent() {
		return markContent;
	}

	/**
	 * 返回该号码被标记过的次数
	 * 
	 * @return 标记过的次数
	 */

	public int getMarkNumber() {
		return markNumber;
	}

	/**
	 * 返回标记的来源
	 * 
	 * @return 标记来源
	 */

	public String getMarkSource() {
		return markSource;
	}

	/**
	 * 返回查询的号码
	 * 
	 * @return 被查询的号码
	 */

	public String getNumber() {
		return phoneNumber;
	}

	/**
	 * 返回对该标记的评分
	 * 
	 * @return 该标记评分，未设置时为-1
	 */

	public double getRating() {
		return rating;
	}

	public String getSolgan() {
		return slogan;
	}

	/**
	 * 返回标记的类型
	 * 
	 * @return NET_MARK 网络标记类型 LOCAL_MARK 本地标记类型 USER_MARK 用户标记
	 */

	public int getType() {
		return infoSourceType;
	}

	public boolean isHaveIcon() {
		return iconBitmap!=null;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setSolgan(String slogan) {
		this.slogan = slogan;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		if (infoSourceType == USER_MARK) {
			sb.append(markContent);
		} else if (infoSourceType == NET_MARK || infoSourceType == LOCAL_MARK) {
			// A count of 0 shows the source instead of a count; with NET_MARK, count 5 and content
			// X, the text is 5人标记为X.
			if (markNumber == 0) {
				sb.append(markContent);
				sb.append(" 来自:");
				sb.append(markSource);
			} else {
				sb.append(markNumber);
				sb.append("人标记为");
				sb.append(markContent);
			}
		}
		if (rating>=0) {
			sb.append("-rating：");
			sb.append(rating);
		}
		if (!TextUtils.isEmpty(slogan)) {
			sb.append("-slogan：");
			sb.append(slogan);
		}
		if (!TextUtils.isEmpty(iconUrl)) {
			sb.append("-iconPath：");
			sb.append(iconUrl);
		}
		
		
		return sb.toString();
	}

}
