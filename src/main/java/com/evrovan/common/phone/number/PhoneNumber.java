/*
 * Turns a raw phone string into bare digits, dropping a leading 0086 or, past 11 digits, a leading
 * 86; null gives an empty number.
 */
package com.evrovan.common.phone.number;

/**
 * 号码的规范形式：只留数字，去掉国家码 86
 */
public final class PhoneNumber {

	private final String number;

	public PhoneNumber(String raw) {
		StringBuilder sb = new StringBuilder();
		if (raw != null) {
			for (char c : raw.toCharArray()) {
				if (c >= '0' && c <= '9') {
					sb.append(c);
				}
			}
		}
		String digits = sb.toString();
		if (digits.startsWith("0086")) {
			digits = digits.substring(4);
		} else if (digits.startsWith("86") && digits.length() > 11) {
			digits = digits.substring(2);
		}
		number = digits;
	}

	/**
	 * @return 所有查询与标记使用的规范号码
	 */
	public String getNumber() {
		return number;
	}
}
