/*
 * Holds the word, rank and category text of one keyword line, and turns rank and category into
 * ints only when first asked, keeping the parsed value for later calls.
 */
package com.evrovan.hmt.sdk.text.keyword;

/**
 * keyword实体
 *
 */
public final class KeywordEntry {
    private String            keyword;
    private String            rankText;
    private String            categoryText;

    /**
     * Integer.MIN_VALUE stands for "not parsed yet"; both getters test for it, parse the text once
     * and store the int.
     */
    private int               categoryValue = Integer.MIN_VALUE;
    private int               rankValue  = Integer.MIN_VALUE;

    public KeywordEntry(String word, String rank, String category){
        keyword = word;
        rankText = rank;
        categoryText = category;
    }

    public final int getRank() {
        if (rankValue == Integer.MIN_VALUE) {
            // parseInt throws NumberFormatException for text that is not a whole number, so "3"
            // gives 3 but "abc" fails here.
            rankValue = Integer.parseInt(rankText);
        }
        return rankValue;
    }

    public final int getCategory() {
        if (categoryValue == Integer.MIN_VALUE) {
            categoryValue = Integer.parseInt(categoryText);
        }
        return categoryValue;
    }
}
