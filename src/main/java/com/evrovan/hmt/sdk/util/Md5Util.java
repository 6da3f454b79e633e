/*
 * Hashes bytes with MD5 and renders the 16-byte digest as 32 lowercase hex characters, or returns
 * null if MD5 is not available.
 */
package com.evrovan.hmt.sdk.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {

    public static String toMd5Hex(byte[] key) {
        String result = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key);
            byte[] digestBytes = digest.digest();
            StringBuilder builder = new StringBuilder(128);
            for (int i = 0; i < digestBytes.length; i++) {
                // The & 0x0f drops the sign bits that >> copies from negative bytes; for example,
                // byte 0xAB (-85) >> 4 is -6, and masked it becomes 10.
                int high = (digestBytes[i] >> 4) & 0x0f;
                int low = digestBytes[i] & 0x0f;
                // Nibbles 0–9 map to '0'–'9' by adding 48, and 10–15 map to 'a'–'f' by subtracting
                // 10 and adding 97, so 10 becomes 97 ('a').
                if (high > 9) {
                    high -= 10;
                    high += 97;
                } else {
                    high += 48;
                }
                if (low > 9) {
                    low -= 10;
                    low += 97;
                } else {
                    low += 48;
                }
                builder.append((char) high).append((char) low);
            }
            result = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }
}
