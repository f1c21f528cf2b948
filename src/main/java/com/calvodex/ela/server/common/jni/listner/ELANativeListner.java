package com.calvodex.ela.server.common.jni.listner;

import java.util.Properties;

/**
 * Receives the rows that the product's native library finds, one Properties per row.
 */
public interface ELANativeListner {

    void addRow(Properties row);

    /**
     * True when the listener wants no more rows.
     */
    boolean isCompleted();
}
