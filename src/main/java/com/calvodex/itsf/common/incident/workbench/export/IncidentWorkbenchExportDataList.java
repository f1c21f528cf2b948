/*
 * Holds the shared state of an export data list, namely the export request, a completion flag and
 * an accumulated row total. getExportItem builds a TABLE or ITEM_IMAGE export item, copies the
 * request into this list, and initialises a list data source with this list as its supplier.
 */
package com.calvodex.itsf.common.incident.workbench.export;

import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.export.itext.datasource.ListDataSource;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class IncidentWorkbenchExportDataList implements ExportDataList {

    long totalCount = 0;
    JSONObject exportParams;
    boolean isDataFillCompleted;

    public JSONObject getExportParams() {
        return exportParams;
    }

    @Override
    public void setExportParams(JSONObject exportParams) {
        this.exportParams = exportParams;
    }

    public boolean isDataFillCompleted(){
        return isDataFillCompleted;
    }

    public void setDataFillCompleted() {
        this.isDataFillCompleted = Boolean.TRUE;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        // Adds rather than assigns, so the total sums every call.
        this.totalCount += totalCount;
    }

    protected ExportItem getExportItem(JSONObject additionData, JSONArray columnData, String graphTitle) throws Exception {
        // EXPORT_ID is required, since getLong throws when it is missing.
        long exportId = additionData.getLong("EXPORT_ID");
        ExportItem exportItem = new ExportItem();

        // Column data selects a table item with parameters built from the columns and export id;
        // null selects an image item titled with graphTitle.
        if (columnData != null) {
            JSONObject exportItemParamDetails = IncidentWorkbenchExportHandler.getExportParams(columnData, exportId);
            exportItem.setParams(exportItemParamDetails);
            exportItem.setType("TABLE");
        } else {
            exportItem.setType("ITEM_IMAGE");
            exportItem.setTitle(graphTitle);    //Send the Title for the Graph
        }
        DataSource tabDataSource = new ListDataSource();
        // Stores a new object holding every top-level key of additionData, so later replacing
        // those keys on the caller's object does not change this list's parameters; it is stored
        // before the data source is initialised with this list.
        setExportParams(new JSONObject(additionData, additionData.keySet().toArray(new String[0])));
        tabDataSource.init(1, exportId, this);
        exportItem.setDataSource(tabDataSource);
        exportItem.setIndexNeeded(Boolean.FALSE);
        return exportItem;
    }

}
