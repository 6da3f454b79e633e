package com.evrovan.hmt.sdk.lib;

import android.text.TextUtils;

import com.evrovan.hmt.sdk.util.ResourceLoader;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class Encryption {
	private static int paddedLength;

	private Encryption() {
	}

	static {
		System.loadLibrary("HAOMA");
	}

	/**
	 *
	 * @param bytes
	 *            : the content that need to be encrypted;
	 * @param size
	 *            : always be multiples of 16 bytes;
	 */
	private static native byte[] encrypt(byte[] bytes, int size);

	/**
	 *
	 * @param bytes
	 *            : the content that need to be encrypted;
	 * @param size
	 *            : always be multiples of 16 bytes;
	 */
	private static native byte[] encrypt_sms(byte[] bytes, int size);

	/**
	 *
	 * @param bytes
	 *            : the content that need to be decrypted;
	 * @param size
	 *            : always be multiples of 16 bytes;
	 */
	private static native byte[] decrypt(byte[] bytes, int size);

	/**
	 *
	 * @param bytes
	 *            : the content that need to be uncompressed;
	 * @param size
	 *            : ten times the length of the input;
	 */
	private static native byte[] load_zip(byte[] bytes, int size);

	/**
	 *
	 * @param bytes
	 *            : the decrypted and uncompressed file content;
	 */
	private static native Object[] load_local_info(byte[] bytes, int size);

	/**
	 *
	 * @param name
	 *            : the name in Chinese character;
	 */
	private static native String name_to_pinyin(String name);

	/**
	 * @param key
	 *            : string to be padded to a multiple of 16 bytes
	 */
	private static byte[] convert(String key) {
		String str = null;
		try {
			str = new String(key.getBytes(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] bytes = str.getBytes();
		paddedLength = bytes.length;
		if (paddedLength % 16 != 0) {
			paddedLength = paddedLength - paddedLength % 16 + 16;
		}
		byte[] paddedBytes = new byte[paddedLength];
		System.arraycopy(bytes, 0, paddedBytes, 0, bytes.length);
		return paddedBytes;
	}

	/**
	 * @param key
	 *            : compressed byte array
	 */
	public static byte[] unzip(byte[] key) {
		return load_zip(key, key.length * 10);
	}

	/**
	 * @param key
	 *            : english string
	 */
	public static byte[] wrap_decrypt(String key) {
		return decrypt(convert(key), paddedLength);
	}

	/**
	 *
	 * @param key
	 *            : english string
	 */
	public static byte[] wrap_encrypt(String key) {
		return encrypt(convert(key), paddedLength);
	}

	public static byte[] wrap_encrypt(byte[] key) {
		paddedLength = key.length;
		if (paddedLength % 16 != 0) {
			paddedLength = paddedLength - paddedLength % 16 + 16;
		}
		key = Arrays.copyOf(key, paddedLength);
		return encrypt(key, paddedLength);
	}

	/**
	 * @param key
	 *            : english string
	 */
	public static byte[] wrap_encrypt_sms(String key) {
		return encrypt_sms(convert(key), paddedLength);
	}

	/**
	 * @param key
	 *            : byte[]
	 */
	public static byte[] wrap_encrypt_sms(byte[] key) {
		paddedLength = key.length;
		if (paddedLength % 16 != 0) {
			paddedLength = paddedLength - paddedLength % 16 + 16;
		}
		key = Arrays.copyOf(key, paddedLength);
		return encrypt_sms(key, paddedLength);
	}

	/**
	 * @param key
	 *            : byte[]
	 */
	public static byte[] wrap_decrypt(byte[] key) {

		if (null == key) {
			return null;
		}

		paddedLength = key.length;
		if (paddedLength % 16 != 0) {
			paddedLength = paddedLength - paddedLength % 16 + 16;
		}
		key = Arrays.copyOf(key, paddedLength);
		return decrypt(key, paddedLength);
	}

	/**
	 * @param key
	 *            : byte[]
	 */
	public static byte[] decryptCommon(byte[] key) {

		if (null == key) {
			return null;
		}

		int length = key.length;
		if (length % 16 != 0) {
			length = length - length % 16 + 16;
		}

		byte[] paddedBytes = new byte[length];
		System.arraycopy(key, 0, paddedBytes, 0, key.length);

		return decrypt(paddedBytes, length);
	}

	public static byte[] decryptCommon(String key) {
		if (TextUtils.isEmpty(key))
			return null;

		return decryptCommon(stringToBytes(key));
	}

	/**
	 * @param key
	 *            : byte[]
	 */
	public static byte[] encryptCommon(byte[] key) {

		if (null == key) {
			return null;
		}

		int length = key.length;
		if (length % 16 != 0) {
			length = length - length % 16 + 16;
		}

		byte[] paddedBytes = new byte[length];
		System.arraycopy(key, 0, paddedBytes, 0, key.length);

		return encrypt(paddedBytes, length);
	}

	public static byte[] encryptCommon(String key) {
		if (TextUtils.isEmpty(key))
			return null;

		return encryptCommon(stringToBytes(key));
	}

	private static byte[] stringToBytes(String value) {
		byte[] bytes = null;
		try {
			bytes = value.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			// utf-8 is always available
		}
		return bytes;
	}
	public static String[] load_local_info_file(String filename) {
		String[] result = null;
		if (filename != null) {
			byte[] temp = ResourceLoader.readFile(filename);
			temp = wrap_decrypt(temp);
			if (null != temp) {
				temp = load_zip(temp, temp.length * 10);
			}
			if (null != temp) {
				result = (String[]) load_local_info(temp, temp.length);
			}
		}
		return result;
	}

	/**
	 * @param name
	 *            : the name to convert
	 * @return the pinyin of name, or name itself if none was produced.
	 */
	public static String wrap_nameToPinyin(String name) {
		String result = name_to_pinyin(name);
		if (!TextUtils.isEmpty(result)) {
			return result;
		}
		return name;
	}
}
