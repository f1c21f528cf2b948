/*
 * Holds the import filters for a source, built either from a request JSON object or from the
 * filter tables stored for a source ID; only a time filter is supported. applyAllFilters runs that
 * filter on a parsed record's fields, and addFiltersToDatabase stores it against an import ID.
 */
package com.calvodex.ela.server.importlog;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.importlog.filter.TimeFilter;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportFilters {

    private TimeFilter timeFilter = null;

    public ImportFilters(JSONObject filterObject) throws JSONException {
        // A time filter is made only when TIME is present, non-null and has startTime, otherwise
        // timeFilter stays null and every record passes; a TIME value that is not an object makes
        // getJSONObject throw JSONException.
        if (!filterObject.isNull("TIME") && filterObject.getJSONObject("TIME").has("startTime")) {
            timeFilter = new TimeFilter(filterObject.getJSONObject("TIME"));
        }
    }


    public ImportFilters(Long sourceId) throws JSONException, DataAccessException {
        SelectQuery filterDetailsSelectQuery = new SelectQueryImpl(Table.getTable("ELAImportFilterDetails"));
        filterDetailsSelectQuery.addJoin(new Join("ELAImportFilterDetails", "ELAImportFilter", new String[]{"FILTER_TYPE"}, new String[]{"FILTER_ID"}, 2));
        filterDetailsSelectQuery.addJoin(new Join("ELAImportFilterDetails", "ELAImportLogConfigurations", new String[]{"IMPORT_ID"}, new String[]{"IMPORT_ID"}, 2));
        filterDetailsSelectQuery.addSelectColumn(Column.getColumn("ELAImportFilterDetails", "*"));
        filterDetailsSelectQuery.addSelectColumn(Column.getColumn("ELAImportFilter", "*"));
        filterDetailsSelectQuery.addSelectColumn(Column.getColumn("ELAImportLogConfigurations", "*"));
        Criteria filterDetailsCriteria = new Criteria(Column.getColumn("ELAImportLogConfigurations", "SOURCE_ID"), sourceId, 0);
        filterDetailsSelectQuery.setCriteria(filterDetailsCriteria);
        DataObject filterDetailsDataObject = PersistenceDBUtil.getPersistenceLite().get(filterDetailsSelectQuery);

        if (!filterDetailsDataObject.isEmpty()) {
            Iterator filterIterator = filterDetailsDataObject.getRows("ELAImportFilter");
            Iterator filterDetailsIterator = filterDetailsDataObject.getRows("ELAImportFilterDetails");
            // Filter and detail rows are paired by position, not by key, and the loop stops at the
            // end of the shorter list.
            while (filterIterator.hasNext() && filterDetailsIterator.hasNext()) {
                Row filterRow = (Row) filterIterator.next();
                Row filterDetailsRow = (Row) filterDetailsIterator.next();
                String filterType = (String) filterRow.get("FILTER_NAME");
                // FILTER_TYPE_ID goes through String.valueOf, so a null value becomes "null" and
                // Long.parseLong throws NumberFormatException.
                Long filterId = Long.parseLong(String.valueOf(filterDetailsRow.get("FILTER_TYPE_ID")));
                String filterName = (String) filterRow.get("FILTER_TABLE");
                // Only TIME is recognised and other names are skipped; with several TIME rows the
                // last one processed replaces the earlier ones, and a null FILTER_NAME fails on
                // toUpperCase.
                switch (filterType.toUpperCase()) {
                    case "TIME":
                        timeFilter = new TimeFilter(filterId, filterName);
                }
            }
        }
    }


    public TimeFilter getTimeFilter() {
        return timeFilter;
    }

    public void setTimeFilter(TimeFilter timeFilter) {
        this.timeFilter = timeFilter;
    }

    public boolean applyAllFilters(Map<String, Object> fields) {
        boolean filterPassed = true;
        // A record passes unless a time filter exists and its TIME field is numeric text; a
        // missing TIME becomes "null" through String.valueOf, is not numeric, and so passes
        // unfiltered.
        if ((timeFilter != null) && NumberUtils.isNumber(String.valueOf(fields.get("TIME")))) {
            filterPassed = timeFilter.isFilterPassed(fields);
        }
        return filterPassed;
    }


    public void addFiltersToDatabase(Object import_id) throws DataAccessException {
        // Without a time filter nothing is written.
        if (timeFilter != null) {
            timeFilter.addToDb(import_id);
        }
    }

    public JSONObject getJSON() {
        return null;
    }

}
