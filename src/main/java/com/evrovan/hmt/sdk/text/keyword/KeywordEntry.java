package com.evrovan.hmt.sdk.text.keyword;

/**
 * keyword实体
 *
 */
public final class KeywordEntry {
    private String            keyword;
    private String            rankText;
    private String            countText;

    private int               countValue = Integer.MIN_VALUE;
    private int               rankValue  = Integer.MIN_VALUE;

    public KeywordEntry(String word, String rank, String count){
        keyword = word;
        rankText = rank;
        countText = count;
    }

    public final int getRank() {
        if (rankValue == Integer.MIN_VALUE) {
            rankValue = Integer.parseInt(rankText);
        }
        return rankValue;
    }

    public final int getCount() {
        if (countValue == Integer.MIN_VALUE) {
            countValue = Integer.parseInt(countText);
        }
        return countValue;
    }
}
