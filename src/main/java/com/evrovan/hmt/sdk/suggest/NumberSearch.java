/*
 * Searches the server for phone contacts matching keywords and turns the reply into HMTResultItem
 * objects. search joins the common parameters with the words, place, coordinates and sta, then
 * encrypts and encodes the whole string into one parames value. It unwraps and parses the
 * response, and parseResults maps each entry of the numbers array to an item by its source. A
 * trailing paging item may carry next_sta, which a later call passes back as sta.
 */
package com.evrovan.hmt.sdk.suggest;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.hmt.sdk.lib.Encryption;
import com.evrovan.hmt.sdk.manager.HMTResultItem;
import com.evrovan.hmt.sdk.net.HttpRequest;
import com.evrovan.hmt.sdk.net.NetUtil;
import com.evrovan.hmt.sdk.net.ServerConfig;
import com.evrovan.hmt.sdk.util.ParamEncoder;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通过输入的关键字得到带有手机联系方式信息的完整搜索结果
 * 
 * @note: 通过联网得到数据
 */
public final class NumberSearch extends NetUtil {

	public NumberSearch(Context context) {
		super(context);
	}

	/**
	 * 搜索输入关键字获得搜索结果
	 * 
	 * @note: 搜索时附带用户的地理位置信息
	 * @param words
	 *            - 输入的关键字
	 * @param city
	 *            - 地点名称
	 * @param lng
	 *            - 地理位置：经度信息
	 * @param lat
	 *            - 地理位置: 纬度信息
	 * @param sta
	 *            - 指定 sta，从之前的请求结果中获得
	 * @return 返回完整关键字搜索结果
	 */
	public ArrayList search(String words, String city, double lng, double lat, int sta) {

		StringBuilder sb = new StringBuilder();
		sb.append(ServerConfig.getSearchUrl()).append("?");
		sb.append("v=1.2").append("&").append("parames=").append(
				ParamEncoder.encode(Encryption.wrap_encrypt(ServerConfig
						.getCommonParams(mContext)
						+ "&words="
						+ URLEncoder.encode(words)
						+ "&place="
						+ URLEncoder.encode(city)
						+ "&lng="
						+ lng
						+ "&lat="
						+ lat
						+ "&sta="
						+ sta)));
		HttpRequest request = new HttpRequest(sb.toString());
		String res = request.getResponse();
		res = unwrapResponse(res);
		JSONObject json = parseJson(res);
		// Null here means there was no usable reply, as opposed to an empty list, which means the
		// server answered with no numbers.
		if (json == null) {
			return null;
		}
		
		return parseResults(json);
	}

	private static JSONObject parseJson(String res) {
		JSONObject json = null;
		if (!TextUtils.isEmpty(res)) {
			try {
				json = new JSONObject(res);
			} catch (Exception ignore) {
			}
		}

		return json;
	}

	/**
	 * 解析得到的JSON字符串
	 * 
	 * @return 返回解析后的 ArrayList<HMTResultItem>
	 */
	private static ArrayList parseResults(JSONObject json) {
		ArrayList results = null;
		if (json == null) {
			return results;
		}

		try {
			results = new ArrayList();
			// Both default to 0 when absent, so no paging item is added unless the reply says
			// more=1.
			int more = 0, sta = 0;
			if (json.has("more")) {
				more = json.getInt("more");
			}
			if (json.has("next_sta")) {
				sta = json.getInt("next_sta");
			}
			if (json.has("numbers")) {
				JSONArray numbers = json.getJSONArray("numbers");
				// An empty numbers array returns the empty list early, which also skips the more
				// item.
				if (numbers == null || numbers.length() == 0) {
					return results;
				}
				final int len = numbers.length();
				for (int i = 0; i < len; i++) {
					JSONObject entry = numbers.getJSONObject(i);
					// These keys are read for every source type. getInt, getString and getDouble
					// throw when a key is missing, which jumps to the catch below and drops this
					// entry and every later one.
					int type = entry.getInt("source");
					String name = entry.getString("tag");
					String tel = entry.getString("number");
					int count = entry.getInt("option");
					double distance = entry.getDouble("distance");
					String icon = entry.getString("icon");
					String url = entry.getString("url");
					HMTResultItem item = null;
					// A source that matches none of the three types leaves item null, so the entry
					// is skipped.
					switch (type) {
					case HMTResultItem.TYPE_NORMAL:// 普通结果
						String words = entry.getString("hit_words");
						String[] hits = null;
						// hit_words is pipe-separated, so "a|b" gives ["a","b"]; an empty value
						// leaves hits null.
						if (!TextUtils.isEmpty(words)) { // 不为空的话，按 | 拆分
							hits = words.trim().split("\\|");
						}
						item = HMTResultItem.createNormalResult(name, tel, distance,
								count, hits, url);
						break;
					case HMTResultItem.TYPE_DIANPING:// 大众点评
						String rating = entry.getString("rating");
						String exTag = entry.getString("ex_tag");
						item = HMTResultItem.createDianpingItem(name, tel,
								rating, exTag, distance, count, icon, url);
						break;
					case HMTResultItem.TYPE_OPERATE:// 运营项
						String rating2 = entry.getString("rating");
						item = HMTResultItem.createOperateItem(name, tel, count,
								icon, url, rating2);
						break;
					}

					if (item != null) {
						results.add(item);
					}
				}
			}
			// 如果more=1且有结果，追加“查看更多”项
			if (more == 1 && results.size() != 0) {
				// The more item goes last, and only after real results were added.
				results.add(HMTResultItem.createMoreItem(sta));
			}
		} catch (Exception e) {
			// Any parsing failure returns the items collected so far, without the more item.
			e.printStackTrace();
		}
		return results;
	}
}
