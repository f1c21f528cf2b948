/*
 * Filters parsed log records by an inclusive time range and saves that range for an import. A
 * filter is built from JSON startTime/endTime, from two longs, or by loading a stored row by
 * filter id. isFilterPassed then checks each record's TIME field against the range. addToDb looks
 * up the TIME filter definition once, caching its id and table in static fields shared by all
 * instances, then saves the range row together with a row linking it to the import.
 */
package com.calvodex.ela.server.importlog.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeFilter implements FilterInterface {
    private static final Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();
    /**
     * These fields are static, so they are shared by every instance and filled by the first
     * successful addToDb.
     */
    private static Long filterId = null;
    private static String filterTableName = null;
    private long startsFrom;
    private long endsAt;

    public TimeFilter(JSONObject filterValue) throws JSONException {
        if(filterValue == null) {
            throw new JSONException("Filter Value cannot be null");
        } else {
            try {
                // Both keys are required; a missing or non-numeric value is rethrown as a
                // JSONException.
                this.startsFrom = filterValue.getLong("startTime");
                this.endsAt = filterValue.getLong("endTime");
            } catch (JSONException e) {
                throw new JSONException("Filter Value cannot be null");
            }
        }
    }

    public TimeFilter(long startsFrom, long endsAt) {
        this.startsFrom = startsFrom;
        this.endsAt = endsAt;
    }

    /**
     * The parameters hide the static fields of the same names, so the default table name set below
     * applies only to this lookup.
     */
    public TimeFilter(Long filterId, String filterTableName) throws DataAccessException {
        if(filterTableName == null) {
            filterTableName = "ELAImportTimeFilter";
        }

        SelectQuery timeFilterSelectQuery = new SelectQueryImpl(Table.getTable(filterTableName));
        timeFilterSelectQuery.addSelectColumn(Column.getColumn(filterTableName, "*"));
        Criteria filterIdCriteria = new Criteria(Column.getColumn(filterTableName, "FILTER_ID"), filterId, 0);
        timeFilterSelectQuery.setCriteria(filterIdCriteria);
        DataObject dataObject = PERSISTENCELITE.get(timeFilterSelectQuery);
        if(!dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows(filterTableName);
            if(iterator.hasNext()) {
                Row timeFilterRow = (Row)iterator.next();
                // NumberUtils.toLong gives 0 for a value it cannot parse, including a null column,
                // which String.valueOf turns into "null". If no row is found, both bounds stay 0.
                this.startsFrom = NumberUtils.toLong(String.valueOf(timeFilterRow.get("START_TIME")));
                this.endsAt = NumberUtils.toLong(String.valueOf(timeFilterRow.get("END_TIME")));
            }
        }

    }

    public boolean isFilterPassed(Map<String, Object> fields) {
        // The TIME field must be present, and its string form must parse as a long.
        Long time = Long.parseLong(fields.get("TIME").toString());
        // Both bounds are inclusive: with a range of 100 to 200, times 100 and 200 pass and 201
        // fails.
        return time >= this.startsFrom && time <= this.endsAt;
    }

    public void addToDb(Object import_id) throws DataAccessException {
        if(filterId == null) {
            Criteria criteria = new Criteria(Column.getColumn("ELAImportFilter", "FILTER_NAME"), "TIME", 0);
            DataObject dataObject = PERSISTENCELITE.get("ELAImportFilter", criteria);
            if(!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("ELAImportFilter");
                if(!iterator.hasNext()) {
                    throw new DataAccessException("Specified Filter Format is not defined");
                }

                Row row = (Row)iterator.next();
                // The filter id falls back to 1 when the stored FILTER_ID does not parse as a
                // number.
                filterId = NumberUtils.toLong(row.get("FILTER_ID").toString(), 1L);
                // The default table is used when the definition row names no table.
                filterTableName = row.get("FILTER_TABLE") != null?row.get("FILTER_TABLE").toString():"ELAImportTimeFilter";
            }
        }

        DataObject dataObject = PERSISTENCELITE.constructDataObject();
        Row timeFilterRow = new Row(filterTableName);
        timeFilterRow.set("START_TIME", this.startsFrom);
        timeFilterRow.set("END_TIME", this.endsAt);
        Row importFilter = new Row("ELAImportFilterDetails");
        importFilter.set("IMPORT_ID", import_id);
        importFilter.set("FILTER_TYPE", filterId);
        importFilter.set("FILTER_TYPE_ID", timeFilterRow.get("FILTER_ID"));
        dataObject.addRow(timeFilterRow);
        dataObject.addRow(importFilter);
        // Both rows are built in one DataObject so that they are saved in a single add call.
        PERSISTENCELITE.add(dataObject);
    }
}
