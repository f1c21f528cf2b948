package com.calvodex.ela.webclient.ember.servlet.data.table.model.export;

import java.util.Iterator;

/**
 * Iterator for paginating through different types of table dataSources
 * @param <T>
 */
public interface TableRowExportIterator<T> extends Iterator<T> {
    /**
     * Rows handed out so far, summed over returned blocks.
     */
    long getCountExported();

    long getTotalCount();
}
