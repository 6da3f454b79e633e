/*
 * Base for the SDK's network helpers. Static methods fetch a URL or a file into bytes, and send a
 * number mark as a GET that succeeds only on an ok reply. An instance method turns a hex-encoded
 * encrypted reply back into text; subclasses pass their Context up.
 */
package com.evrovan.hmt.sdk.net;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.hmt.sdk.lib.Encryption;
import com.evrovan.hmt.sdk.util.ParamEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class NetUtil {

	/**
	 * Milliseconds, used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 10000;

	protected Context mContext;

	public NetUtil(Context context) {
		mContext = context;
	}

	/**
	 * 服务器加密应答（十六进制）解密为文本
	 */
	protected String unwrapResponse(String res) {
		if (TextUtils.isEmpty(res)) {
			return null;
		}
		// Hex text becomes bytes through ParamEncoder and then goes through
		// Encryption.wrap_decrypt; a null result from it means failure.
		byte[] plain = Encryption.wrap_decrypt(ParamEncoder.decode(res.trim()));
		if (plain == null) {
			return null;
		}
		int len = plain.length;
		// Trailing zero bytes are cut before decoding, so they never show up as NUL characters at
		// the end of the text.
		while (len > 0 && plain[len - 1] == 0) {
			len--;
		}
		return new String(plain, 0, len, StandardCharsets.UTF_8);
	}

	/**
	 * 把号码的标记发给服务器
	 * @return 服务器是否接受
	 */
	protected static boolean sendMark(String url, String number, String mark) {
		// A failed request gives a null reply, which compares unequal, so network errors give
		// false.
		return "ok".equals(new HttpRequest(url + "?number=" + URLEncoder.encode(number)
				+ "&mark=" + URLEncoder.encode(mark)).getResponse());
	}

	/**
	 * @return url 的内容，失败时为 null
	 */
	public static byte[] download(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Any status other than 200 counts as failure, as does an IOException; finally
			// releases the connection on every path.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return readAll(conn.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static byte[] readAll(File file) {
		try {
			// A missing or unreadable file is caught here and gives null.
			return readAll(new FileInputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
