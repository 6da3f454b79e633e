/*
 * Builds every server URL from one base, read afresh on each call from the SERVER_PROPERTY system
 * property, with a built-in local default when the property is unset. Setting the property
 * therefore redirects all later requests.
 */
package com.evrovan.hmt.sdk.net;

import android.content.Context;

import com.evrovan.hmt.sdk.util.DeviceInfo;

/**
 * 号码服务器地址：系统属性 hmt.server.url（README 说明如何指向本机的服务器）
 */
public final class ServerConfig {

	public static final String SERVER_PROPERTY = "hmt.server.url";

	private ServerConfig() {
	}

	public static String getServer() {
		return System.getProperty(SERVER_PROPERTY, "http://localhost:8765");
	}

	public static String getHintUrl() {
		return getServer() + "/hint";
	}

	public static String getSearchUrl() {
		return getServer() + "/search";
	}

	public static String getQueryUrl() {
		return getServer() + "/query";
	}

	public static String getUploadUrl() {
		return getServer() + "/mark";
	}

	public static String getCancelUrl() {
		return getServer() + "/unmark";
	}

	public static String getVersionUrl() {
		return getServer() + "/numbers/version";
	}

	public static String getUpdateUrl() {
		return getServer() + "/numbers/data";
	}

	public static String getCommonParams(Context context) {
		// A query-string fragment holding the product id and app version, with no leading ? or &.
		return "pid=" + DeviceInfo.getProductId() + "&ver=" + DeviceInfo.getVersionName(context);
	}
}
