/*
 * Holds, as plain mutable fields, the settings for one bulk load of a delimited file: the table,
 * the column order, the row and field syntax, and what happens to the file and to empty columns.
 * Nothing here checks or combines the values, so each one is read back exactly as it was set.
 */
package com.calvodex.itsf.common.database;

/**
 * Target table and file format of one bulk upload.
 */
public class BulkUploadDetailsBean {

    /**
     * Every text setting starts as null and stays null until its setter is called, so code that
     * reads one must handle null.
     */
    private String tableName = null;
    private String columnOrder = null;
    private String fieldTerminator = null;
    private String lineTerminator = null;
    private String encloseChar = null;
    private String escapeChar = null;
    private String startingString = null;
    /**
     * These flags start out as: delete the file after loading, character format on, and empty
     * columns not turned into null.
     */
    private boolean deleteAfterDump = true;
    private boolean characterFormat = true;
    private boolean nullValueForEmptyColumn = false;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Comma separated column names, in the order of the fields in each row.
     */
    public String getColumnOrder() {
        return columnOrder;
    }

    public void setColumnOrder(String columnOrder) {
        this.columnOrder = columnOrder;
    }

    public String getFieldTerminator() {
        return fieldTerminator;
    }

    public void setFieldTerminator(String fieldTerminator) {
        this.fieldTerminator = fieldTerminator;
    }

    public String getLineTerminator() {
        return lineTerminator;
    }

    public void setLineTerminator(String lineTerminator) {
        this.lineTerminator = lineTerminator;
    }

    public String getEncloseChar() {
        return encloseChar;
    }

    public void setEncloseChar(String encloseChar) {
        this.encloseChar = encloseChar;
    }

    public String getEscapeChar() {
        return escapeChar;
    }

    public String getStartingString() {
        return startingString;
    }

    public void setStartingString(String startingString) {
        this.startingString = startingString;
    }

    /**
     * Whether the file is removed once it has been loaded.
     */
    public boolean isDeleteAfterDump() {
        return deleteAfterDump;
    }

    public void setDeleteAfterDump(boolean deleteAfterDump) {
        this.deleteAfterDump = deleteAfterDump;
    }

    public boolean isCharacterFormat() {
        return characterFormat;
    }

    public boolean isNullValueForEmptyColumn() {
        return nullValueForEmptyColumn;
    }
}
