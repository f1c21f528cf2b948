package com.calvodex.ads.fw.common.table.constants;

/**
 * How a table search is run: as criteria on the table's own query, or by first finding the keys
 * whose (possibly localized) text matches and then reading their rows.
 */
public enum SearchType {

    DBBASED(1), KEYBASED(2);

    private final int type;

    SearchType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Unknown or null types are searched on the database.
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
