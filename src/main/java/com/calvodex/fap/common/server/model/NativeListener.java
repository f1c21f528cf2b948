package com.calvodex.fap.common.server.model;

import java.util.Properties;

/**
 * Receives the objects of a directory or file-system search, one at a time, from the native
 * library. Each property is an attribute name mapped to the list of its values.
 */
public interface NativeListener {

    void addRow(Properties properties);

    /** True once the listener wants no more rows; the search stops there. */
    boolean isCompleted();
}
