/*
 * Keeps the search settings of an index-backed client table on top of ClientTableDataAdapter: a
 * time window, one sort field and its direction, a forward-search flag, the selected and dummy
 * columns, and a hit count. The setters only store values, and getAllColumns is the only method
 * besides the getters that reads them back. addCriteria and page have an empty body and a null
 * result in this class.
 */
package com.calvodex.itsf.common.table.adapter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.itsf.common.table.datasource.FieldInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

public abstract class ClientTableIndexDataAdapter extends ClientTableDataAdapter {

    protected String sortField = null;
    protected boolean sortOrder;
    protected boolean isForwardSearch = true; // Asc or desc
    protected List<FieldInfo<String>> selectFields = null;
    protected List<FieldInfo<String>> dummyColumn = null;
    /**
     * Nothing here changes it, so getTotalCount returns 0 until it is assigned elsewhere;
     * getTotalCount unboxes it, so a null value would throw.
     */
    protected Long hitCount = Long.valueOf(0);

    public ClientTableIndexDataAdapter(TableUniqueIdentifier tableIdentifier, Locale locale, TimeZone timeZone, String dateFormat)
            throws BaseStatusCode {
        super(tableIdentifier, locale, timeZone, dateFormat);
    }

    /**
     * startTime, endTime and timeZone belong to the superclass; these accessors only read or
     * replace them.
     */
    public void setStartTime(long strt) {
        this.startTime = strt;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public TimeZone getTimeZone() {
        return this.timeZone;
    }

    public long getTotalCount() throws BaseStatusCode {
        return this.hitCount;
    }

    /**
     * Only one sort is held, so a later call replaces both the earlier field and its direction;
     * true means ascending.
     */
    public void addSort(String field, boolean isAscending) {
        this.sortField = field;
        this.sortOrder = isAscending;
    }

    public String getSortField() {
        return this.sortField;
    }

    public boolean getSortOrder() {
        return this.sortOrder;
    }

    public void setForwardSearch(boolean frwdSearch) {
        this.isForwardSearch = frwdSearch;
    }

    /**
     * Both this and addField append into selectFields, which starts null, so a list must be
     * assigned to it before either is called; a null argument is ignored.
     */
    public void setFields(List<FieldInfo<String>> fieldList) {
        if (fieldList != null) {
            this.selectFields.addAll(fieldList);
        }
    }

    public void addField(FieldInfo<String> field) {
        if (field != null) {
            this.selectFields.add(field);
        }
    }

    public void setDummyFields(List<FieldInfo<String>> dummyColumn) {
        this.dummyColumn = dummyColumn;
    }

    /**
     * Builds a new list with the selected columns first and the dummy columns after, so changing
     * the result leaves both fields as they were; selectFields must be non-null here too.
     */
    public List<FieldInfo<String>> getAllColumns() {
        ArrayList<FieldInfo<String>> cols = new ArrayList<FieldInfo<String>>(selectFields);
        if (dummyColumn != null) {
            cols.addAll(dummyColumn);
        }
        return cols;
    }

    public enum SearchCondition {
        EQUAL, NOTEQUAL, CONTAINS, EQUALS_REGEX, EXISTS, IN,
    };

    public void addCriteria(String field, Object value, SearchCondition condn) throws BaseStatusCode {
    }

    // This is for paginating the search responses
    public JSONArray page(int pageLength, int indexType, long startTime, long endTime) {
        return null;
    }

}
