package com.calvodex.ela.server.common.database.constants;

/**
 * How the displayed text of a key is matched against the searched text, both in lower case.
 */
public enum SearchType {

    CONTAINS_IGNORE_CASE {
        @Override
        public boolean applyCondition(String value, String searchText) {
            return value != null && value.toLowerCase().contains(searchText);
        }
    },
    EQUALS_IGNORE_CASE {
        @Override
        public boolean applyCondition(String value, String searchText) {
            return value != null && value.equalsIgnoreCase(searchText);
        }
    };

    /**
     * @param value      the displayed text of a key
     * @param searchText the searched text, in lower case
     */
    public abstract boolean applyCondition(String value, String searchText);
}
