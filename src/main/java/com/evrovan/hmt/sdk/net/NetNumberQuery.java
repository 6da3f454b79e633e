/*
 * Asks the server's query endpoint about one number and turns its JSON reply into an HMTNumber
 * carrying a network mark.
 */
package com.evrovan.hmt.sdk.net;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.hmt.sdk.manager.HMTNumber;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在网络号码库中查询号码的标记
 */
public final class NetNumberQuery extends NetUtil {

	public NetNumberQuery(Context context) {
		super(context);
	}

	/**
	 * @return 号码的网络标记，没有标记时为 null
	 */
	public HMTNumber query(String number) {
		String res = new HttpRequest(ServerConfig.getQueryUrl() + "?number="
				+ URLEncoder.encode(number)).getResponse();
		// A failed download (null) or an empty body means no answer, which is reported as no mark.
		if (TextUtils.isEmpty(res)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(res);
			if (!json.has("mark")) {
				return null;
			}
			// A reply that has a mark but no count, or that does not parse, lands in the catch and
			// also yields null.
			return new HMTNumber(number, HMTNumber.NET_MARK, json.getInt("count"), json.getString("mark"));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
