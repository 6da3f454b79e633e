/*
 * Builds, once, a map from each CJK ideograph that GB2312 encodes in two bytes to a pinyin
 * initial, chosen by the TextNormalizer boundary range that holds its area-position code.
 */
package com.evrovan.hmt.sdk.charmap;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * 汉字到拼音首字母的映射：一级汉字按 GB2312 区位码排列于拼音顺序，
 * TextNormalizer.gbkBoundaries 是每个首字母的起始区位码
 */
public final class CharMapping {

	public static final Map charMap = new HashMap();

	private CharMapping() {
	}

	public static synchronized void initCharMap() {
		if (!charMap.isEmpty()) {
			return;
		}
		Charset gb2312 = Charset.forName("GB2312");
		int[] bounds = TextNormalizer.gbkBoundaries;
		for (char c = 0x4e00; c <= 0x9fbb; c++) {
			String s = String.valueOf(c);
			byte[] code = s.getBytes(gb2312);
			if (code.length != 2) {
				continue;
			}
			// Area-position code is (first byte − 160) × 100 + (second byte − 160); bytes 0xB0
			// 0xA1 give 16 × 100 + 1 = 1601.
			int areaPos = ((code[0] & 0xff) - 160) * 100 + ((code[1] & 0xff) - 160);
			for (int i = 0; i < bounds.length - 1; i++) {
				if (areaPos >= bounds[i] && areaPos < bounds[i + 1]) {
					charMap.put(s, String.valueOf(TextNormalizer.pinyinInitials[i]));
					break;
				}
			}
		}
	}
}
