package com.calvodex.ela.webclient.ember.servlet.data.table.model.constants;

/**
 * How a table search is run: as criteria on the table's query (DBBASED), or by first finding the
 * keys whose displayed text matches and then reading their rows (KEYBASED).
 */
public enum SearchType {

    DBBASED(1), KEYBASED(2);

    private final int type;

    SearchType(int type) {
        this.type = type;
    }

    /**
     * Unknown or null types search on the database.
     */
    public static SearchType get(Integer type) {
        for (SearchType searchType : values()) {
            if (type != null && searchType.type == type) {
                return searchType;
            }
        }
        return DBBASED;
    }
}
