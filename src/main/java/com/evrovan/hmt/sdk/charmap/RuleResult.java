package com.evrovan.hmt.sdk.charmap;

/**
 * a result with type and score;
 * a negative score stops further evaluation
 */
public final class RuleResult {

	private int score;
	private int category;
	private int type;

	public RuleResult(int score, int category) {
		this.score = score;
		this.type = -1;
		this.category = category;
	}

	public RuleResult(int score, int type, byte flag) {
		this.score = score;
		this.type = type;
		this.category = 6;
	}

	public final int getScore() {
		return score;
	}
}
