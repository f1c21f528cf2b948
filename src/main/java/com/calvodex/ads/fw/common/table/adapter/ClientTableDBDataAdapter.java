package com.calvodex.ads.fw.common.table.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.db.datasource.DBDataSource;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.datasource.ClientDBDataFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a table's rows with a SelectQuery: callers add columns, joins, criteria (and-ed) and sort
 * columns, then count and page. Rows are returned as JSON keyed "TABLE_COLUMN".
 */
public class ClientTableDBDataAdapter extends ClientTableDataAdapter {

    private static final Logger LOGGER = Logger.getLogger(ClientTableDBDataAdapter.class.getName());

    private SelectQuery selectQuery = null;
    private Criteria criteria = null;
    private List<Column> dummyColumns = null;
    private Long totalCount = null;
    private String tableAliasNameToGetCount = null;
    private String columnNameToGetCount = "*";
    private boolean isDistinctCount = false;

    public ClientTableDBDataAdapter(TableUniqueIdentifier tableIdentifier, Locale locale, TimeZone timeZone, String dateFormat) throws BaseStatusCode {
        super(tableIdentifier, locale, timeZone, dateFormat);
    }

    public ClientTableDBDataAdapter(TableUniqueIdentifier tableIdentifier, Locale locale, TimeZone timeZone, String dateFormat, Long startTime, Long endTime) throws BaseStatusCode {
        super(tableIdentifier, locale, timeZone, dateFormat);
        this.startTime = startTime == null ? -1 : startTime;
        this.endTime = endTime == null ? -1 : endTime;
    }

    /**
     * Replaces the query; criteria added afterwards are and-ed to the criteria it already has.
     */
    public void setSelectQuery(SelectQuery selectQuery) {
        this.selectQuery = selectQuery;
        this.criteria = selectQuery == null ? null : selectQuery.getCriteria();
        this.totalCount = null;
    }

    /**
     * The adapter's own query, not a copy.
     */
    public SelectQuery getSelectQuery() {
        return selectQuery;
    }

    private SelectQuery getQuery() {
        if (selectQuery == null) {
            throw new IllegalAccessError("Data Adapter is not initialized properly");
        }
        return selectQuery;
    }

    /**
     * Adds the columns not selected yet.
     */
    public void addSelectColumn(List<Column> columnList) {
        if (columnList == null) {
            return;
        }
        List<Column> selected = getQuery().getSelectColumns();
        for (Column column : columnList) {
            if (!selected.contains(column)) {
                getQuery().addSelectColumn(column);
            }
        }
    }

    public void addSelectColumn(Column column) {
        if (column != null) {
            addSelectColumn(Collections.singletonList(column));
        }
    }

    /**
     * Columns given to every row with no value, for the client to fill; null for none.
     */
    public void addDummyColumns(List<Column> columnList) {
        this.dummyColumns = columnList;
    }

    public void addSortColumn(SortColumn sortColumn) {
        if (sortColumn != null) {
            getQuery().addSortColumn(sortColumn);
        }
    }

    public void addSortColumn(List<SortColumn> sortColumns) {
        if (sortColumns != null) {
            getQuery().addSortColumns(sortColumns);
        }
    }

    /**
     * And-s the criteria to those added so far; null is ignored.
     */
    public void addCriteria(Criteria criteria) throws IllegalAccessError {
        if (criteria == null) {
            return;
        }
        this.criteria = this.criteria == null ? criteria : this.criteria.and(criteria);
        getQuery().setCriteria(this.criteria);
        this.totalCount = null;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    /**
     * Replaces all criteria added so far; null clears them.
     */
    public void resetToDefaultCriteria(Criteria defaultCriteria) {
        this.criteria = defaultCriteria;
        getQuery().setCriteria(defaultCriteria);
        this.totalCount = null;
    }

    public void addJoin(Join join) {
        if (join != null) {
            getQuery().addJoin(join);
        }
    }

    public void setTableAliasNameToGetCount(String tableAliasNameToGetCount) {
        this.tableAliasNameToGetCount = tableAliasNameToGetCount;
    }

    public void setColumnNameToGetCount(String columnNameToGetCount) {
        this.columnNameToGetCount = columnNameToGetCount == null ? "*" : columnNameToGetCount;
    }

    public void setDistinctCount(boolean distinctCount) {
        this.isDistinctCount = distinctCount;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * The number of rows the query matches, counted once until the query or criteria change. A
     * grouped query counts its groups. -1 (logged) when the rows cannot be counted.
     */
    @Override
    public long getTotalCount() {
        if (totalCount == null) {
            try {
                totalCount = count(getQuery());
            } catch (IllegalAccessError e) {
                throw e;
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Rows of table " + (tableIdentifier == null ? null : tableIdentifier.getUniqueId()) + " could not be counted", e);
                return -1L;
            }
        }
        return totalCount;
    }

    private long count(SelectQuery query) throws Exception {
        SelectQuery countQuery = (SelectQuery) query.clone();
        countQuery.setRange(null);
        for (SortColumn sortColumn : new ArrayList<SortColumn>(countQuery.getSortColumns())) {
            countQuery.removeSortColumn(sortColumn);
        }
        if (countQuery.getGroupByClause() != null || countQuery.isDistinct()) {
            LinkedList<HashMap<Column, Object>> rows = new LinkedList<HashMap<Column, Object>>();
            return DBDataSource.loadRequestResult(countQuery, rows);
        }
        for (Column column : new ArrayList<Column>(countQuery.getSelectColumns())) {
            countQuery.removeSelectColumn(column);
        }
        Column countColumn = Column.getColumn(tableAliasNameToGetCount, columnNameToGetCount);
        countQuery.addSelectColumn((isDistinctCount ? countColumn.distinct() : countColumn).count());
        LinkedList<HashMap<Column, Object>> rows = new LinkedList<HashMap<Column, Object>>();
        DBDataSource.loadRequestResult(countQuery, rows);
        Object count = rows.isEmpty() ? null : rows.getFirst().values().iterator().next();
        return count == null ? 0L : Long.parseLong(count.toString());
    }

    /**
     * The rows from the offset (counted from 1) on, at most limit of them, as JSON; null when the
     * query matches no row or the rows cannot be read.
     */
    public JSONArray page(int limit, int offset) {
        try {
            if (getTotalCount() <= 0) {
                return null;
            }
            LinkedList<HashMap<Column, Object>> rows = DBDataSource.getRows(getQuery(), offset, limit);
            return getTransformedResult(rows, tableIdentifier == null ? null : tableIdentifier.getUniqueId());
        } catch (IllegalAccessError e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Rows of table " + (tableIdentifier == null ? null : tableIdentifier.getUniqueId()) + " could not be read", e);
            return null;
        }
    }

    /**
     * The rows as JSON in the adapter's locale, time zone and date format, with the dummy columns
     * added; the unique id names the table whose column transformers apply.
     */
    public JSONArray getTransformedResult(LinkedList<HashMap<Column, Object>> rows, String uniqueId) throws JSONException {
        JSONObject request = tableIdentifier == null ? null : tableIdentifier.getRequest();
        if (dummyColumns == null) {
            return ClientDBDataFormatter.getInstance().getTransformedData(rows, locale, timeZone, dateFormat, uniqueId, request);
        }
        return ClientDBDataFormatter.getInstance().getTransformedDataWithDummyValue(rows, dummyColumns, locale, timeZone, dateFormat, uniqueId, request);
    }
}
