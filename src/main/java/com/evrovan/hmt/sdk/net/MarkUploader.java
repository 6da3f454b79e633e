/*
 * Sends a number and mark to the server's mark endpoint; upload is true only when the server
 * answers ok.
 */
package com.evrovan.hmt.sdk.net;

import android.content.Context;

/**
 * 上传用户对号码的标记
 */
public final class MarkUploader extends NetUtil {

	public MarkUploader(Context context) {
		super(context);
	}

	public boolean upload(String number, String mark) {
		return sendMark(ServerConfig.getUploadUrl(), number, mark);
	}
}
