package com.calvodex.ads.fw.common.export.itext;

import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;

import org.json.JSONObject;

/**
 * One part of an export: its type (ITEM_TABLE, ITEM_IMAGE or a type the design handles), title,
 * parameters (for a table: "headers" and "tableType") and the source of its rows.
 */
public class ExportItem {

    public static final String ITEM_TABLE = "ITEM_TABLE";
    public static final String ITEM_IMAGE = "ITEM_IMAGE";

    private String type = ITEM_TABLE;
    private String title = null;
    private JSONObject params = new JSONObject();
    private DataSource dataSource = null;
    private boolean indexNeeded = true;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public JSONObject getParams() {
        return params;
    }

    public void setParams(JSONObject params) {
        this.params = params == null ? new JSONObject() : params;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Whether the item is listed on the export's index page.
     */
    public boolean isIndexNeeded() {
        return indexNeeded;
    }

    public void setIndexNeeded(Boolean indexNeeded) {
        this.indexNeeded = indexNeeded == null || indexNeeded;
    }
}
