package com.calvodex.itsf.common.database;

/**
 * How field values are written into a file that the database loads in bulk.
 */
public interface DefaultValueProvider {

    /**
     * Text between two fields of a row.
     */
    String getFieldDelimiter();

    /**
     * Text written for a missing value.
     */
    String getNullValue();

    /**
     * The value quoted and escaped for the load format.
     */
    String getEscapedString(String value);

    String getEncloseChar();

    /**
     * Rows written to one file before the next file is started.
     */
    int getBulkUploadLimit();
}
