/*
 * Holds the state that every data list shares, so a subclass only writes getNextList and calls
 * setDataFillCompleted once its rows run out; later calls then see isDataFillCompleted as true.
 */
package com.calvodex.ads.fw.common.export.itext;

import org.json.JSONObject;

/**
 * Keeps the export parameters, the total count and whether all rows were given; subclasses give
 * the rows.
 */
public abstract class DefaultExportDataList implements ExportDataList {

    private JSONObject exportParams = new JSONObject();
    /**
     * One-way flag: nothing resets it, so a list is read through only once.
     */
    private boolean isFilled = false;
    private long totalCount = 0;

    @Override
    public JSONObject getExportParams() {
        return exportParams;
    }

    @Override
    public void setExportParams(JSONObject exportParams) {
        this.exportParams = exportParams;
    }

    @Override
    public boolean isDataFillCompleted() {
        return isFilled;
    }

    @Override
    public void setDataFillCompleted() {
        isFilled = true;
    }

    @Override
    public long getTotalCount() {
        return totalCount;
    }

    @Override
    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}
