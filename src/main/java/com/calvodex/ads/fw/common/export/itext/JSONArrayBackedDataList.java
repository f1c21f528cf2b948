/*
 * Hands over the whole array as the first batch and null on every call after that.
 */
package com.calvodex.ads.fw.common.export.itext;

import org.json.JSONArray;

/**
 * Gives rows already at hand, all in the first batch.
 */
public class JSONArrayBackedDataList extends DefaultExportDataList {

    private final JSONArray rows;

    public JSONArrayBackedDataList(JSONArray rows) {
        this.rows = rows == null ? new JSONArray() : rows;
        setTotalCount(this.rows.length());
    }

    @Override
    public JSONArray getNextList() {
        if (isDataFillCompleted()) {
            return null;
        }
        // Marked before returning, so the next call gets null; a null array was made empty, with
        // count 0.
        setDataFillCompleted();
        return rows;
    }
}
