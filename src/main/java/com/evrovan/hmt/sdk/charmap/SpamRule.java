package com.evrovan.hmt.sdk.charmap;

import java.util.ArrayList;

public interface SpamRule {

	/**
	 * all rules should implement evaluate method
	 * 
	 * @param normalized
	 *            after transfer chinese into pinyin
	 * @param raw
	 *            orginal string
	 * @param hits
	 *            receives the matched patterns
	 * @return the score of this rule
	 */
	public RuleResult evaluate(String normalized, String raw, ArrayList hits);
}
