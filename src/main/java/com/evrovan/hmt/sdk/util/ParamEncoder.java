/*
 * Converts bytes to lower-case hex, two characters per byte, and back.
 */
package com.evrovan.hmt.sdk.util;

/**
 * 加密参数与应答在 URL 和报文中的十六进制形式
 */
public final class ParamEncoder {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private ParamEncoder() {
	}

	public static String encode(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking after the shift removes sign extension: byte -1 (0xff) gives f then f.
			sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}

	public static byte[] decode(String hex) {
		// An odd trailing character is ignored.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
