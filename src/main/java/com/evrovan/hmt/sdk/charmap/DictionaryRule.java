/*
 * Scores a message for spam by running cheap checks first and a keyword dictionary scan last.
 * evaluate receives the pinyin-normalized text and the lowercased original, and it returns at the
 * first check that decides. No Chinese, an allow regex, a listed keyword or a short text each
 * yield a negative score, while a spam regex yields 255. Only texts of 15 or more characters that
 * pass all of these reach matchDictionary. It segments each text from its end against
 * KeywordManager's map, sums entry ranks per category and reports the best category, stopping once
 * a score reaches 100.
 */
package com.evrovan.hmt.sdk.charmap;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.evrovan.hmt.sdk.text.keyword.KeywordEntry;
import com.evrovan.hmt.sdk.text.keyword.KeywordManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class DictionaryRule implements SpamRule {

    /**
     * Holds the words already counted in the current matchDictionary call. It is cleared only at
     * the start of each call, so it spans both texts: a word found in the normalized text is not
     * scored again in the raw one.
     */
    private HashMap matchedWords;
    /**
     * Guards the one-time creation of matchedWords in evaluate; being static, it is shared by
     * every instance.
     */
    private static boolean initialized = false;

    /**
     * Loads the keyword dictionary into the KeywordManager singleton, which evaluate and
     * matchDictionary read from later.
     */
    public DictionaryRule(Context context) {
    	//init keyword dict
    	KeywordManager.getInstance().init(context);
    }

    /**
     * check if the text contains any words in the collection
     *
     * @param wrapped   text
     * @param raw     raw text
     * @param patterns collection of string
     * @return true if there is a match, false otherwise
     */
    private static boolean containsAnyWord(String wrapped, String raw, Collection patterns) {
       
    	// A null or empty collection means nothing can match.
    	if (patterns == null || patterns.size() <= 0) {
    		return false;
    	}

        /* empty words are skipped */
        Iterator iter = patterns.iterator();
        String word = null;
        while (iter.hasNext()) {
        	word = (String)iter.next();
            if (word.equals("")) {
                continue;
            }
            
            // Words are trimmed before matching, so surrounding spaces in the list are ignored. A
            // word made only of spaces trims to empty, which every string contains, so it matches.
            if (wrapped.contains(word.trim()) || raw.contains(word.trim())) {
                return true;
            }
        }    
        
        return false;
    }

    /**
     * match dictionary
     */
    private RuleResult matchDictionary(String wrapped, String raw, ArrayList hits) {
    	
    	Map dict = KeywordManager.getInstance().getKeywordMap();
    	
    	// Without a loaded dictionary the scan is skipped with score 0 and code 8; a score of 0
    	// lets SpamFilter go on to its next rule.
    	if (dict == null || dict.isEmpty()) {
    		return new RuleResult(0, 8);
    	}
    	
        matchedWords.clear();

        String[] toBeMatched = new String[2];
        toBeMatched[0] = wrapped;
        toBeMatched[1] = raw;

        int total = 0;
        int category = -1;
        // accumulated score of each category, shared by both texts
        SparseIntArray categoryScores = null;
        
        // 从最后一个字母开始尝试匹配 个数从长到短
        for (int scheme = 0; scheme < 2; scheme++) { // wrapped & raw
        	String clip = toBeMatched[scheme];
            // Scans backward: each pass tries the substrings that end at the clip's last
            // character, longest first, then cuts that part off the end. With a max length of 4
            // and clip "abcde", it looks up "bcde", "cde", "de" and "e". If "de" is a keyword, it
            // is scored and the clip becomes "abc"; if none matches, the clip becomes "abcd".
            while (!TextUtils.isEmpty(clip)) {
                String subText = "";
                int countDown = KeywordManager.maxKeywordLength;
                int len = clip.length();
                if (len < KeywordManager.maxKeywordLength) {
                    countDown = len;
                }

                while (countDown > 0) {
                    subText = clip.substring(clip.length() - countDown, clip.length());
                    if (TextUtils.isEmpty(subText)) {
                        countDown--;
                        continue;
                    }

                    // words already matched in this text are not counted again
                    if (!matchedWords.isEmpty() && matchedWords.containsKey(subText)) {
                        // An already counted word still ends the inner loop with countDown at its
                        // length, so the clip is cut past it without scoring it again.
                        break;
                    } else {
                    	KeywordEntry entry = (KeywordEntry) dict.get(subText);
                        if (entry == null) {
                            countDown--;
                            continue;
                        } else {
                            hits.add(subText);
                            matchedWords.put(subText, 1);
                            int rank = entry.getRank();
                            int entryCategory = entry.getCategory();
                            
                            if (categoryScores == null) {
                                categoryScores = new SparseIntArray();
                            }
                            
                            // SparseIntArray.get returns 0 for a category not yet seen, so the
                            // first hit starts from its own rank.
                            int categoryScore = categoryScores.get(entryCategory) + rank;
                            categoryScores.put(entryCategory, categoryScore); // record the additive
                            // score of its category
                            
                            if (entryCategory != 0 && total < categoryScore) {
                            	// total keeps the highest score of any single non-zero category,
                            	// and category 0 never becomes the result category here. Ranks 40
                            	// and 70 in category 3 give 40, then 110, and 110 ends the scan at
                            	// once with category 3.
                            	if(categoryScore >= 100) {
                            		return new RuleResult(categoryScore, entryCategory, (byte) 0);
                            	} else {
                                    category = entryCategory;
                                    total = categoryScore;
                            	}
                            }
                            
                            break;
                        }
                    }
                }

                // countDown is 0 only when no keyword ends at this position, so one character is
                // dropped. Otherwise the length of the matched or skipped word is dropped.
                if (countDown == 0) {
                    clip = clip.substring(0, clip.length() - 1);
                } else {
                    clip = clip.substring(0, clip.length() - countDown);
                }
            }

            // the score of category 0 is added on top of the best category
            if (categoryScores != null && categoryScores.get(0) != 0) {
                // Category 0 scores add to the best other category rather than compete with it.
                // After the normalized pass the addition is undone, because categoryScores keeps
                // accumulating into the raw pass and is added again there. Best 60 plus category 0
                // at 30 gives 90, which is below 100, so total goes back to 60.
                total = total + categoryScores.get(0);
                if (total >= 100) {
             	    return new RuleResult(total, category, (byte) 0);
                }
                if (scheme == 0) {
                    total = total - categoryScores.get(0);
                }
            }
        }

        // A score below 100 is still returned, and SpamFilter adds it to the scores of the other
        // rules.
        return new RuleResult(total, category, (byte) 0);
    }

    @Override
    public final RuleResult evaluate(String wrapped, String raw, ArrayList hits) {
        RuleResult result = null;
        if (!initialized) {
            matchedWords = new HashMap(10);
            initialized = true;
        }

        // These checks run in this order and the first that applies decides. A negative score
        // makes SpamFilter stop evaluating rules, so these cases end the filter without flagging
        // spam.
        if (TextNormalizer.isNonChinese(raw)) {
            result = new RuleResult(-1, 14); // no chinese character
        } else if (RegexRules.isAllowed(wrapped, raw)) {
            result = new RuleResult(-1, 15); // allowed pattern
        } else if (RegexRules.isSpamPattern(wrapped, raw)) {
            hits.add("命中正则表达式");
            result = new RuleResult(255, 16);
        } else if (containsAnyWord(wrapped, raw, KeywordManager.getInstance().getKeywords())){
            result = new RuleResult(-1, 5);
        } else if (raw.length() < 15) { // short text, let go all rule
            result = new RuleResult(-1, 9);
        } else {
            result = matchDictionary(wrapped, raw, hits);
        }

        return result;
    }
}
