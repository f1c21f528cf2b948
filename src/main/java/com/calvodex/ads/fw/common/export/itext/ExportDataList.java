package com.calvodex.ads.fw.common.export.itext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Supplies the rows of one export item in batches. getNextList gives the next batch, null (or
 * an empty batch) when there is no more data.
 */
public interface ExportDataList {

    JSONObject getExportParams();

    void setExportParams(JSONObject exportParams);

    boolean isDataFillCompleted();

    void setDataFillCompleted();

    long getTotalCount();

    void setTotalCount(long totalCount);

    JSONArray getNextList() throws Exception;
}
