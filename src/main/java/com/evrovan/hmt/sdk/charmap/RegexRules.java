package com.evrovan.hmt.sdk.charmap;

import android.text.TextUtils;

import com.evrovan.hmt.sdk.util.ResourceLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

public final class RegexRules {

    private static ArrayList spamPatterns = new ArrayList();
    private static ArrayList allowPatterns = new ArrayList();

    static {	
		loadRules();
    }


    /**
     * check if the string matches any patterns in the list.
     * @param wrapped string
     * @param patterns
     * @return  true if the string matches a pattern in the list,
     *    false otherwise.
     */
    private static boolean matchesAny(String wrapped, ArrayList patterns) {
    	Iterator iterator = patterns.iterator();
		while (iterator.hasNext()) {
			String pattern = (String) iterator.next();
	        if (Pattern.matches(pattern, wrapped)) {
	        	return true;
	        }
		}
	          
		return false;
    }

    /**
     * test if it's white list
     * @param wrapped string
     * @param raw  string
     * @return  true if either the wrapped or the raw matches the white list,
     *  false otherwise.
     */
    public static boolean isAllowed(String wrapped, String raw) {
        return matchesAny(wrapped, allowPatterns) || matchesAny(raw, allowPatterns);
    }

    public static boolean isSpamPattern(String wrapped, String raw) {
        return matchesAny(wrapped, spamPatterns) || matchesAny(raw, spamPatterns);
    }

    private static void loadRules() {
    	String rulestr =  ResourceLoader.readDecodedAsset(SpamFilter.getInstance().getContext(), "regex");
    	if(TextUtils.isEmpty(rulestr)){
    		return;
    	}

    	String[] lines = rulestr.split("\r\n");
    	for (String line : lines) {
    		String[] fields = line.split("\t");

    		if (fields == null || fields.length != 2) {
    			continue;
    		}

    		int flag = Integer.parseInt(fields[1]);
    		if (flag == 1) {
    			spamPatterns.add(fields[0]);
    		} else {
    			allowPatterns.add(fields[0]);
    		}
    	}
    }
}
