/*
 * Carries a client table request whose data comes from a NOSQL index, reading paging values from
 * the request JSON and giving column lists for the request's table identifier. Column lookups go
 * through the shared ClientESDataFormatter instance, and are narrowed to indexColumns when that
 * field holds a list.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.es.request.handler;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.datasource.ClientESDataFormatter;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ClientTableESRequestHandler extends BaseClientTableRequestHandler {

    private ArrayList<FieldInfo<String>> indexColumns = null;

    /**
     * reqJsonObject is read only after super has run. A missing STARTFROM becomes offset 1, and a
     * missing LIMIT becomes limit 0.
     */
    public ClientTableESRequestHandler(JSONObject req, Locale locale) throws BaseStatusCode {
        super(req, locale);
        setOffset(reqJsonObject.optInt("STARTFROM", 1));
        setLimit(reqJsonObject.optInt("LIMIT", 0));
    }

    /**
     * With indexColumns null the formatter returns the table's whole column list; otherwise it is
     * asked for the list restricted to those columns.
     */
    public ArrayList<FieldInfo<String>> getNOSQLColumnList() throws BaseStatusCode {
        if (indexColumns == null) {
            return ClientESDataFormatter.getInstance().getColumnList(tableUniqueIdentifier);
        }
        return ClientESDataFormatter.getInstance().getColumnList(tableUniqueIdentifier, indexColumns);
    }

    /**
     * Same null check as getNOSQLColumnList, but returns every column group of the table keyed by
     * name.
     */
    public Map<String, ArrayList<FieldInfo<String>>> getAllNOSQLColumns() throws BaseStatusCode {
        if (indexColumns == null) {
            return ClientESDataFormatter.getInstance().getAllColumns(tableUniqueIdentifier);
        }
        return ClientESDataFormatter.getInstance().getAllColumns(tableUniqueIdentifier, indexColumns);
    }
}
