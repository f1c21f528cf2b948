/*
 * Time-window filter for imports. includeFilterInfo builds ITSImportFilterDetails and
 * ITSImportTimeFilter rows from a request's TIME object. applyAllFilters later reads that window
 * back by import id and tests each record's TIME value against it. One shared instance is handed
 * out through getInstance.
 */
package com.calvodex.itsf.common.logcollection.importlog.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeFilter extends ImportFilters {
    private static TimeFilter instance = null;

    public static ImportFilters getInstance(Long type) {
        // Created on the first call; later calls return that same object and ignore their type
        // argument.
        if (instance == null) {
            instance = new TimeFilter(type);
        }
        return instance;
    }

    public TimeFilter(Long type) {
        super(type);
    }

    @Override
    public boolean applyAllFilters(Long importId, Map<String,Object> fields)
            throws DataAccessException, JSONException {
        DataObject dataObject = DBHandler.getPersistenceObject().get("ITSImportTimeFilter",
                new Criteria(Column.getColumn("ITSImportFilterDetails",
                        "IMPORT_ID"), importId, 0));

        Row timeFilterRow = dataObject.getRow("ITSImportTimeFilter");

        Long startsFrom = (Long) timeFilterRow.get("START_TIME");
        Long endsAt = (Long) timeFilterRow.get("END_TIME");
        // TIME may be any object whose toString is a decimal long.
        Long time = Long.parseLong(fields.get("TIME").toString());
        // Bounds are inclusive: with START_TIME 100 and END_TIME 200, a time of 200 gives false
        // and 201 gives true, so true means the record lies outside the window.
        return time < startsFrom || time > endsAt;
    }

    @Override
    public DataObject includeFilterInfo(JSONObject filterObject, Object importId)
            throws DataAccessException, JSONException {

        JSONObject timeParams = filterObject.optJSONObject("TIME");
        Long startsFrom =   timeParams.getLong("startTime");
        Long endsAt =       timeParams.getLong("endTime");

        DataObject dataObject = PersistenceHandler.getPersistence().constructDataObject();
        Row importFilterDetailsRow  = new Row("ITSImportFilterDetails");
        Row timeFilterRow           = new Row("ITSImportTimeFilter");

        importFilterDetailsRow.set("IMPORT_ID", importId);
        importFilterDetailsRow.set("FILTER_TYPE", filterType);

        timeFilterRow.set("START_TIME", startsFrom);
        timeFilterRow.set("END_TIME", endsAt);
        // Copies the details row's FILTER_ID so the time row refers to it; both rows are only
        // assembled here, and the DataObject is returned for the caller to persist.
        timeFilterRow.set("FILTER_ID", importFilterDetailsRow.get("FILTER_ID"));

        dataObject.addRow(importFilterDetailsRow);
        dataObject.addRow(timeFilterRow);

        return dataObject;

    }
}
