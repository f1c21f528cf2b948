package com.calvodex.o365.server.db;

/**
 * Kinds of value a task parameter holds.
 */
public enum ColumnDataType {
    STRING,
    INTEGER,
    BOOLEAN,
    DATE,
    IDENTITY,
    IDENTITY_COLLECTION
}
