package com.evrovan.hmt.sdk.charmap;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SpamFilter {

    private static volatile SpamFilter instance = null;
    private ArrayList rules;
    private AtomicBoolean initialized = new AtomicBoolean(false);

    private Context mContext = null;
    private SpamFilter() {
    }


    private void addRule(SpamRule rule) {
        rules.add(rule);
    }

    public static SpamFilter getInstance() {
        if (instance == null) {
            instance = new SpamFilter();
        }
        return instance;
    }

    public final void init(Context context) {
    	mContext = context;

        if (!initialized.get()) {
            rules = new ArrayList();
            addRule(new DictionaryRule(mContext));
            addRule(new VariantContactRule());
            initialized.set(true);
        }
    }

    public final Context getContext() {
    	return mContext;
    }
    /**
     * Filter the text, returning true when it's a spam, false otherwise.
     *
     * @param text The text to examine.
     * @param hits  when hit, the matched patterns are added to it, so that we can
     *              see what's happening.
     * @return true if the text is spam
     */
    public final boolean isSpam(String text, ArrayList hits) {
        int score = 0;
        boolean isSpam = false;
        Iterator iter = rules.iterator();

        String normalized = TextNormalizer.toPinyin(text);
        // 如果字符减少得太多，可能有问题
        int normalizedLength = normalized.length();
        int rawLength = text.length();

        double strippingShrinkPercentage = (double) (rawLength - normalizedLength) / rawLength;
        if(strippingShrinkPercentage >= 0.3) { // hit bad stripping situation
            score += 50;
        }


        normalized = normalized.toLowerCase(); // 1. irrespective of cap or low
        text = text.toLowerCase();

        while (iter.hasNext()) {
            SpamRule rule = (SpamRule) iter.next();
            // the rules' evaluate function shoule tell us whether it's hit or not,
            // AND the score of the hit
            RuleResult result = rule.evaluate(normalized, text, hits);

            if (result.getScore() < 0) {
                break;
            }

            score += result.getScore();
            if (score >= 100) {
                isSpam = true;
                break;
            }
        }
        return isSpam;
    }

}
