package com.calvodex.itsf.common.logcollection.dblog.query.dbLogBeans;

/**
 * One column read by a log collection query, and the key its value is stored under.
 */
public class SelectColumn {

    private Long columnID;
    private String table;
    private String column;
    private String key;
    private String alias;
    private String type;

    public SelectColumn(Long columnID, String table, String column, String key, String alias, String type) {
        this.columnID = columnID;
        this.table = table;
        this.column = column;
        this.key = key;
        this.alias = alias;
        this.type = type;
    }

    public String getColumn() {
        return column;
    }

    public String getQualifiedColumnName() {
        return table + '.' + column;
    }

    public String getKey() {
        return key;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * "open" marks a column whose alias text is stored as a constant instead of being read.
     */
    public String getType() {
        return type;
    }
}
