package com.calvodex.ads.fw.common.reports.adapter;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;

import org.json.JSONObject;

/**
 * Changes the query of a reports request, and the rows it read.
 */
public interface ReportsQueryAdapter {

    SelectQuery getModifiedQuery(SelectQuery selectQuery) throws Exception;

    SelectQuery getModifiedQuery(JSONObject reqJSONObject, SelectQuery selectQuery) throws Exception;

    DataObject getModifiedDataObject(DataObject dataObject) throws Exception;
}
