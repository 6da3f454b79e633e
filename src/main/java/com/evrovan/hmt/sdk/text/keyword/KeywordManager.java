/*
 * Loads the "keyword" asset once through ResourceLoader, which decrypts it, unzips it and decodes
 * it as UTF-8, then splits the tab-separated lines into a list of plain keywords and a map from
 * lowercased word to KeywordEntry. All of this data lives in one shared instance. init must run
 * before getKeywords or getKeywordMap return anything but empty read-only views. The static
 * maxKeywordLength is raised during parsing to the longest entry word.
 */
package com.evrovan.hmt.sdk.text.keyword;

import android.content.Context;
import android.util.Log;

import com.evrovan.hmt.sdk.charmap.TextNormalizer;
import com.evrovan.hmt.sdk.util.ResourceLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class KeywordManager {

    private static volatile KeywordManager instance;

    /**
     * Starts at 5 and only grows, to the length of the longest word among entry lines; for
     * example, a 7-character word raises it to 7.
     */
    public static int maxKeywordLength = 5;

    /**
     * Set after the first init run even when the asset could not be read, so later init calls do
     * nothing.
     */
    private AtomicBoolean initialized;

    private ArrayList keywords;
    private ArrayList entries;
    private HashMap keywordMap;

    private KeywordManager() {
        initialized = new AtomicBoolean(false);

        keywords = null;
        entries = null;
        keywordMap = null;
    }

    public static KeywordManager getInstance() {
        if (instance == null){
            instance = new KeywordManager();
        }
        return instance;
    }


    public final void init(Context context) {
        if (!initialized.get()) {
            long start = System.currentTimeMillis();
            keywords = new ArrayList();
            keywordMap = new HashMap();
            entries = new ArrayList();
            String text = ResourceLoader.readDecodedAsset(context, "keyword");
            if (text != null) {
                int length = text.length();
                // values collects word, rank and category for the current line, field is the index
                // being filled, and fieldStart is where that field begins.
                String[] values = new String[3];
                // Flips to 1 at the first line whose category is not "-1"; after that, even "-1"
                // lines become entries.
                int inEntries = 0;
                int fieldStart = 0;
                int field = 0;
                // lines are "word\trank\tcategory\r\n"; plain keywords (category -1) come first
                for (int i = 0; i < length; i++) {
                    char c = text.charAt(i);
                    // The third field is closed only by '\r', so a line ending in a bare '\n' or
                    // with an empty category is never stored. Tracing "abc\t3\t-1\r\n": the tabs
                    // at 3 and 5 give "abc" and "3", and the '\r' at 8 gives "-1".
                    if (c == '\r' && field == 2 && fieldStart < i) {
                        values[2] = text.substring(fieldStart, i);
                        // Map keys are lowercased, while the entry keeps the word in its original
                        // case.
                        String key = values[0].toLowerCase();
                        if (inEntries == 0 && values[2].equals("-1")) {
                            keywords.add(TextNormalizer.stripDelimiters(key));
                        } else {
                            inEntries = 1;
                            KeywordEntry entry = new KeywordEntry(values[0], values[1], values[2]);
                            entries.add(entry);
                            // A repeated key replaces the earlier entry in the map, but entries
                            // keeps both.
                            keywordMap.put(key, entry);
                            if (values[0].length() > KeywordManager.maxKeywordLength) {
                                KeywordManager.maxKeywordLength = values[0].length();
                            }
                        }
                    } else if (c == '\n') {
                        // Each newline starts a new line, so field resets to 0 and the next field
                        // begins just after the '\n'.
                        field = 0;
                        fieldStart = i + 1;
                    } else if (c == '\t' && field < 2 && fieldStart < i) {
                        values[field] = text.substring(fieldStart, i);
                        fieldStart = i + 1;
                        field++;
                    }
                }
            }
            initialized.set(true);
            Log.i("SOGOUMMS", "INIT KEY WORD USED " + String.valueOf(System.currentTimeMillis() - start));
        }
    }

    public final Collection getKeywords() {
        // The view is empty until init has run.
        return Collections.unmodifiableCollection(keywords == null ? new ArrayList(0) : keywords);
    }

    public final Map getKeywordMap() {
        return Collections.unmodifiableMap(keywordMap == null ? new HashMap(0) : keywordMap);
    }

}
