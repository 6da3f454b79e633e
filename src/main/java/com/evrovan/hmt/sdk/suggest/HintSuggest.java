/*
 * Fetches keyword suggestions from the hint server. getHint puts the URL-encoded word and type
 * into the query string of ServerConfig's hint URL, reads the reply through HttpRequest and hands
 * it to parseHints, which expects a JSON array of strings.
 */
package com.evrovan.hmt.sdk.suggest;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.hmt.sdk.net.HttpRequest;
import com.evrovan.hmt.sdk.net.NetUtil;
import com.evrovan.hmt.sdk.net.ServerConfig;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 根据输入的关键字和城市名称，获得关键字提示
 * 
 */
public final class HintSuggest extends NetUtil {

	public HintSuggest(Context context) {
		super(context);
	}

	/**
	 * 获得关键字提示
	 * 
	 * @param word
	 *            - 关键字
	 * @param inputType
	 *            - 输入词的类型
	 * @return 返回关键字提示的列表
	 */
	public static ArrayList getHint(String word, String inputType) {
		StringBuilder sb = new StringBuilder();
		sb.append(ServerConfig.getHintUrl()).append("?");
		sb.append("word=").append(
				URLEncoder.encode(word)).append("&").append("type=").append(
				URLEncoder.encode(inputType));
		HttpRequest request = new HttpRequest(sb.toString());
		String res = request.getResponse();
		return parseHints(res);
	}

	/**
	 * 解析关键字提示
	 * 
	 * @param res
	 *            - 服务器返回的 JSON 数组字符串
	 * @return 返回关键字提示的列表
	 */
	private static ArrayList parseHints(String res) {
		ArrayList hints = null;
		// An empty or null response gives null rather than an empty list, so callers must check
		// for null.
		if (!TextUtils.isEmpty(res)) {
			JSONArray array = null;
			hints = new ArrayList();
			try {
				array = new JSONArray(res);
				int size = array.length();
				for (int i = 0; i < size; i++) {
					hints.add((String) array.get(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return hints;
	}

}
