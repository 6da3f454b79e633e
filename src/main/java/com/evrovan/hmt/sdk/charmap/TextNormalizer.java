package com.evrovan.hmt.sdk.charmap;

import android.text.TextUtils;
import android.util.Log;

public final class TextNormalizer {

    static final int[] gbkBoundaries = {
            1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594,
            2787, 3106, 3212, 3472, 3635, 3722, 3730, 3858,
            4027, 4086, 4390, 4558, 4684, 4925, 5249, 5600
    };

    static final char[] pinyinInitials = {
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l', 'm', 'n',
            'o', 'p', 'q', 'r', 's', 't', 'w', 'x', 'y', 'z',
    };


    private static CharType classify(char c) {
        if (c >= 0x4e00 && c <= 0x9fbb) {
            // this is a chinese character
            return CharType.CHINESE;
        } else if (c >= 0x2460 && c <= 0x2468) {
            // circled one to nine
            return CharType.SPECIAL;
        } else if ((c >= 0xff00 && c <= 0xffef)) {
            // this is a full-width character
            if ((c >= 0xff21 && c <= 0xff3A) || (c >= 0xff41 && c <= 0xff5a)) {
            	// full-width letters
                return CharType.LETTER;
            } else if (((c >= 0xff10 && c <= 0xff19))) {
            	// full-width numbers
                return CharType.NUM;
            } else { // other characters
                return CharType.DELIMITER;
            }
        } else if (c >= 33 && c <= 126) { // ASCII code
            if (c >= 48 && c <= 57) {
                // this is a num letter
                return CharType.NUM;
            } else if ((c >= 65 && c <= 90) || (c >= 97 && c <= 122)) {
                // this is an English letter
                return CharType.LETTER;
            } else { // other characters
                return CharType.DELIMITER;
            }
        } else if (c >= 161 && c <= 255) { // Latin-1 code
            if (c >= 192 && c <= 255) {
                // this is a Latin letter
                return CharType.LETTER;
            } else { // other characters
                return CharType.DELIMITER;
            }
        }

        return CharType.OTHER;
    }

    /**
     * strip off all delimiters from text
     */
    public static String stripDelimiters(String raw) {
        CharType charType;
        char[] chars = raw.toCharArray();
        StringBuffer ret = new StringBuffer();

        for (int i = 0, len = chars.length; i < len; i++) {
            charType = classify(chars[i]);

            if (charType == CharType.NUM || charType == CharType.LETTER || charType == CharType.CHINESE || charType == CharType.SPECIAL) {
                ret.append(charType == CharType.LETTER && chars[i] > 0xff00 ? (char) (chars[i] - 65248) : chars[i]);
            } else {
                if (chars[i] > 0xff00 && chars[i] < 0xff5f) {
                    chars[i] = (char) (chars[i] - 65248);
                    // wrap around, noticing i++
                    i--;
                }
            }
        }

        return ret.toString();
    }

    /**
     * this function normalizes the text by translating chinese characters through the
     * character map and eliminating delimiters.
     */
    public static String toPinyin(String raw) {
    	if (CharMapping.charMap.isEmpty()) {
    		long start = System.currentTimeMillis();
    		CharMapping.initCharMap();
    		Log.i("SMSGUARD", "push t2s time used " + (System.currentTimeMillis() - start));
    	}

    	long start = System.currentTimeMillis();
        CharType charType;
        char[] chars = raw.toCharArray();
        StringBuilder ret = new StringBuilder();

        for (int i = 0, len = raw.length(); i < len; i++) {
            charType = classify(chars[i]);

            if (charType == CharType.NUM || charType == CharType.LETTER || charType == CharType.CHINESE
                    || charType == CharType.SPECIAL) {

                if (charType == CharType.CHINESE) {
                	String curChar = String.valueOf(chars[i]);
					String code = (String) CharMapping.charMap.get(curChar);

                    if (!TextUtils.isEmpty(code)) {
                        ret.append(code);
                    } else {
                        // no mapping, keep the character
                        ret.append(chars[i]);
                    }
                } else {
                    // full-width letters are kept as their half-width forms
                    ret.append(charType == CharType.LETTER && chars[i] > 0xff00 ? (char) (chars[i] - 65248) : chars[i]);
                }
            } else {
                if (chars[i] > 0xff00 && chars[i] < 0xff5f) {
                    chars[i] = (char) (chars[i] - 65248);
                    // wrap around, noticing i++
                    i--;
                }
            }
        }
        Log.i("SMSGUARD", "FORMAT BODY AFTER PUSH " + (System.currentTimeMillis() - start));
        return ret.toString();
    }
    
    /**
     * Judges if a text is all non chinese character, including any languages other than chinese, like arabic, 
     * hebrew, french etc.
     * 
     * @param text the text to examine
     * @return true if the text contains no chinese character
     */
    
    public static boolean isNonChinese(String text) {
		for (char c : text.toCharArray()) {
			if (classify(c) == CharType.CHINESE) {
				return false;
			}
		}
		return true;
    }

}
