package com.adventnet.logsearch.index.util;

/**
 * Constants of the log index.
 */
public class LuceneConstants {

    /** Analyzer for Chinese and Japanese text. */
    public static final int CJK_ANALYZER = 1;

    /** Standard analyzer for text, keyword analyzer for the host and format fields. */
    public static final int PER_FIELD_ANALYZER = 2;

    /** Shape of a search result: each hit as a list of values or as a field-to-value map. */
    public enum ResultFormat {
        LIST_OF_LIST,
        LIST_OF_MAP
    }
}
