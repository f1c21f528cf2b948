package com.adventnet.logsearch.search;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Flags of the searches a browser session has running, keyed by session id and the page's flag
 * id; a search whose flag is cleared is no longer wanted.
 */
public class SearchSessionChecker {

    private static final SearchSessionChecker INSTANCE = new SearchSessionChecker();

    private final Map<String, Boolean> flags = new ConcurrentHashMap<>();

    private SearchSessionChecker() {
    }

    public static SearchSessionChecker getInstance() {
        return INSTANCE;
    }

    public void clearFlag(String flagId) {
        flags.remove(flagId);
    }
}
