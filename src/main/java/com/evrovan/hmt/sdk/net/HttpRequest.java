/*
 * Wraps one GET: getResponse downloads the URL through NetUtil.download and decodes the body as
 * UTF-8, or returns null on failure.
 */
package com.evrovan.hmt.sdk.net;

import java.nio.charset.StandardCharsets;

/**
 * 一次 GET 请求
 */
public final class HttpRequest {

	private final String mUrl;

	public HttpRequest(String url) {
		mUrl = url;
	}

	/**
	 * @return 服务器返回的文本，失败时为 null
	 */
	public String getResponse() {
		byte[] body = NetUtil.download(mUrl);
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}
}
