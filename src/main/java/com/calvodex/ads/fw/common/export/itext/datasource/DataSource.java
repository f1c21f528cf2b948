package com.calvodex.ads.fw.common.export.itext.datasource;

import com.calvodex.ads.fw.common.export.itext.ExportDataList;

/**
 * Iterates over the rows of one export item.
 */
public interface DataSource {

    /**
     * Binds the source to the rows of the data list; order is the item's position in its export.
     */
    void init(int order, long exportId, ExportDataList dataList) throws Exception;

    boolean hasNext() throws Exception;

    Object next() throws Exception;

    long getTotalCount();
}
