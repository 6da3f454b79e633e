package com.evrovan.hmt.sdk.charmap;

import java.util.ArrayList;

/**
 * rules for identifying variant contact method like web addresses, Mobile numbers
 */
public final class VariantContactRule implements SpamRule {

	/**
	 * scan the text, returning score at 50 if there's a unformatted mobile
	 * number( a sequence of digit with length of 7-12 ), 255 if there's a
	 * variant ,0 if nether
	 * 
	 * @param wrapped
	 *            -- text to be scanned
	 * @param raw
	 *            -- raw string thus we can skip 12.50:20 like sequence
	 * @return score
	 */
	private static int scanNumbers(String wrapped, String raw) {
		int score = 0;
		StringBuilder sb = new StringBuilder();
		char chars[] = wrapped.toCharArray();
		int numLen = 0;
		boolean isVar = false;

		for (int curPos = 0; curPos < chars.length; curPos++) {
			char curChar = chars[curPos];
			// step1: if normal num char, add it
			if ("0123456789".contains(String.valueOf(curChar))) {
				sb.append(curChar);
				numLen++;
				continue;
			}
			// step2: character variant check
			// varDefined = ① ② ③ ④ ⑤ ⑥ ⑦ ⑧ ⑨ I l o O
			String varDefined = "①②③④⑤⑥⑦⑧⑨IloO";
			boolean isListedVariant = varDefined.contains(String.valueOf(curChar));
			boolean isFullWidth = curChar >= '０' && curChar <= '９';
			if (isListedVariant || isFullWidth) {
				sb.append(curChar);
				numLen++;
				isVar = true;
				continue;
			}
			// step3: not a phone-length number, reset
			if (!isPhoneLength(numLen)){
				sb.delete(0, sb.length()); // empty sb
				numLen = 0; // refresh vars
				isVar = false;
				continue;
			}
			// step4: a mobile number we need score
			// variant -> 255
			if (isVar) {
				score = 255;
				break;
			}

			// step5: nomal number, check if isFormattedNumber
			String number = sb.toString();
			boolean isFormatted = checkFormattedNumber(number, raw);
			if (!isFormatted) {
				score = 50;
			}
			sb.delete(0, sb.length());
			numLen = 0;
		}

		// the last part of the text
		if (numLen != 0 && isPhoneLength(numLen)) {
			if (isVar) {
				score = 255;
			} else {
				String number = sb.toString();
				boolean isFormatted = checkFormattedNumber(number, raw);
				if (!isFormatted) {
					score = 50;
				}
			}
		}

		return score;
	}

	/**
	 * check if numStr appears in raw in a formatted way, like 81.50 or
	 * 1:23-45:67; numbers of other lengths count as formatted
	 * 
	 * @param numStr current string
	 * @param raw raw string
	 */
	private static boolean checkFormattedNumber(String numStr, String raw) {
		boolean phoneLength = false;
		if (numStr.length() >= 7 && numStr.length() <= 12){
			phoneLength = true;
		}else{
			return true; // if not, our judgement would not work
		}
		// 1. xxxxx.xx
		String target = numStr.substring(0, numStr.length() - 2) + "."
				+ numStr.substring(numStr.length() - 2, numStr.length());
		boolean asAmount = raw.contains(target);

		// 2. x:xx-xx:xx
		StringBuilder strb = new StringBuilder();

		strb.insert(0, numStr.subSequence(numStr.length() - 2, numStr.length()));
		strb.insert(0, ':');
		strb.insert(0, numStr.subSequence(numStr.length() - 4, numStr.length() - 2));
		strb.insert(0, '-');
		strb.insert(0, numStr.subSequence(numStr.length() - 6, numStr.length() - 4));
		strb.insert(0, ':');
		strb.insert(0, numStr.substring(0, numStr.length() - 6));

		boolean asTimeRange = raw.contains(strb.toString());
		if (!asTimeRange) {
			// 3. x:x-xx:xx
			strb.delete(0, strb.length());
			strb.insert(0, numStr.subSequence(numStr.length() - 2, numStr.length()));
			strb.insert(0, ':');
			strb.insert(0, numStr.subSequence(numStr.length() - 3, numStr.length() - 2));
			strb.insert(0, '-');
			strb.insert(0, numStr.subSequence(numStr.length() - 5, numStr.length() - 3));
			strb.insert(0, ':');
			strb.insert(0, numStr.substring(0, numStr.length() - 5));
			asTimeRange = raw.contains(strb.toString());
		}

		return phoneLength && (asAmount || asTimeRange);
	}

	private static boolean isPhoneLength(int length) {
		return length >= 7 && length <= 12;
	}
	
	@Override
	public RuleResult evaluate(String wrapped, String raw, ArrayList hits) {
		RuleResult result = null;
		
		// 1. web url
		String webKeywords[] = { ".com", ".cn", ".net", ".hk", ".tw", ".us",
				"http:", "https:", "www." };
		int urlScore = 0;
		for (int i = 0; i < webKeywords.length; i++) {
			if (wrapped.contains(webKeywords[i])) {
				urlScore = 50;
			}
		}
		
		// 2. numbers
		int numberScore = scanNumbers(wrapped, raw); // 数字的得分
		// nothing found in the normalized text, scan the raw text too
		if (numberScore == 0) {
			numberScore = scanNumbers(raw, raw);
		}
		
		// take the higher of the two scores
		int score = Math.max(urlScore, numberScore);
		if (score == 255) {
			hits.add("命中变种联系方式");
			result = new RuleResult(score, 17);
		} else {
			result = new RuleResult(score, 6);
		}

		return result;
	}
}
