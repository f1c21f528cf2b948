/*
 * Abstract base that holds the state shared by index-backed table adapters: sort field and
 * direction, selected and dummy columns, a forward-search flag and a stored hit count. Subclasses
 * fill selectFields and override addCriteria, page and getTotalCount; the defaults here do
 * nothing, return null, or return the stored count.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

public abstract class ClientTableIndexDataAdapter extends ClientTableDataAdapter
{

    /**
     * ClientTableESDataAdapter.addCriteria maps each constant to an Elasticsearch query clause.
     */
    public enum SearchCondition {

        EQUAL, NOTEQUAL, CONTAINS, EQUALS_REGEX, EXISTS, IN

    }

    protected String sortField = null;
    protected boolean sortOrder;
    protected boolean isForwardSearch = true;
    /**
     * Null here; setFields and addField throw until a subclass assigns a list, as the ES adapter's
     * constructor does.
     */
    protected List<FieldInfo<String>> selectFields = null;
    /**
     * Extra columns placed after selectFields by getAllColumns.
     */
    protected List<FieldInfo<String>> dummyColumn = null;
    /**
     * Defaults to 0; the ES adapter sets it to null so that its count is fetched lazily.
     */
    protected Long hitCount = 0L;

    public ClientTableIndexDataAdapter(TableUniqueIdentifier tableIdentifier, Locale locale, TimeZone timeZone,
                                       String dateFormat) throws BaseStatusCode {
        super(tableIdentifier, locale, timeZone, dateFormat);
    }

    /**
     * startTime and endTime are fields inherited from ClientTableDataAdapter.
     */
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long strt) {
        startTime = strt;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }


    public TimeZone getTimeZone() {
        return timeZone;
    }

    @Override
    public long getTotalCount() throws BaseStatusCode {

        // Unboxes the stored count, so it depends on hitCount being non-null.
        return hitCount;
    }

    /**
     * Only one sort field is kept; a later call replaces the earlier field and direction.
     */
    public void addSort(String field, boolean isAscending) {

        sortField = field;
        sortOrder = isAscending;
    }

    public String getSortField() {
        return sortField;
    }

    public boolean getSortOrder() {
        return sortOrder;
    }

    public void setForwardSearch(boolean frwdSearch) {
        isForwardSearch = frwdSearch;
    }

    /**
     * A null list is ignored; fields are appended, so duplicates are kept.
     */
    public void setFields(List<FieldInfo<String>> fieldList) {
        if (fieldList != null) {
            selectFields.addAll(fieldList);
        }
    }

    public void addField(FieldInfo<String> field) {
        if (field != null) {
            selectFields.add(field);
        }
    }

    public void setDummyFields(List<FieldInfo<String>> dummyColumn) {
        this.dummyColumn = dummyColumn;
    }

    public List<FieldInfo<String>> getAllColumns() {
        // Returns a new list, selected columns first and then dummy ones; FieldBasedESAdapter
        // fills rows by these positions.
        ArrayList<FieldInfo<String>> cols = new ArrayList<>(selectFields);
        if (dummyColumn != null) {
            cols.addAll(dummyColumn);
        }
        return cols;
    }

    /**
     * Default does nothing; subclasses supply the query mapping.
     */
    public void addCriteria(String field, Object value, SearchCondition condn) throws BaseStatusCode {
    }

    /**
     * Default returns null; ClientTableESDataAdapter overrides it, reading the two ints as start
     * and pageLength.
     */
    public JSONArray page(int pageLength, int indexType) {
        return null;
    }

}
