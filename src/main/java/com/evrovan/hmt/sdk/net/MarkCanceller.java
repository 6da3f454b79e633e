/*
 * Sends a number and mark to the server's unmark endpoint; cancel is true only when the server
 * answers ok.
 */
package com.evrovan.hmt.sdk.net;

import android.content.Context;

/**
 * 撤销用户对号码上传过的标记
 */
public final class MarkCanceller extends NetUtil {

	public MarkCanceller(Context context) {
		super(context);
	}

	public boolean cancel(String number, String mark) {
		return sendMark(ServerConfig.getCancelUrl(), number, mark);
	}
}
