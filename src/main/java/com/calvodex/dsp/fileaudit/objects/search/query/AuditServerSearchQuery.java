/*
 * Builds server listing and count queries whose base table, joins, base criteria and count column
 * all come from the search type given to the constructor. Callers set the optional fields through
 * setters, then call getSelectQuery or getCountQuery. Both share getAbstractSelectQuery, and the
 * search type reads this object's state when it builds its criteria.
 */
package com.calvodex.dsp.fileaudit.objects.search.query;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.dsp.fileaudit.objects.search.type.AuditServerSearchType;

public class AuditServerSearchQuery {

    /**
     * Stays null until setSourceID is called.
     */
    private Long sourceID;
    /**
     * Stored as a primitive int, so an unset machine type reads as 0. getMachineType boxes it to
     * an Integer.
     */
    private int machineType;
    private AuditServerSearchType searchType;
    private Criteria criteria;
    private Range range;
    private SortColumn sortColumn;

    public AuditServerSearchQuery(AuditServerSearchType searchType) {
        this.searchType = searchType;
    }

    public Long getSourceID() {
        return sourceID;
    }

    public void setSourceID(Long sourceID) {
        this.sourceID = sourceID;
    }

    public AuditServerSearchType getSearchType() {
        return searchType;
    }

    public Criteria getCriteria() {

        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setMachineType(int machineType) {
        this.machineType = machineType;
    }

    public Range getRange() {
        return range;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public SortColumn getSortColumn() {
        return sortColumn;
    }

    public Integer getMachineType() {
        return machineType;
    }

    public void setSortColumn(SortColumn sortColumn) {
        this.sortColumn = sortColumn;
    }

    private SelectQuery getAbstractSelectQuery() {
        // Unlike the profile and report queries, the base table name is taken from the search
        // type.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(getSearchType().getBaseTable()));

        for (Join join : getSearchType().getJoin()) {
            selectQuery.addJoin(join);
        }

        // The search type builds its criteria from this object's getters. Setters must therefore
        // be called before either query method, and any extra criteria are ANDed onto the search
        // type's criteria.
        Criteria searchCriteria = getSearchType().getCriteria(this);
        if (getCriteria() != null) {
            searchCriteria = searchCriteria.and(getCriteria());
        }
        selectQuery.setCriteria(searchCriteria);
        return selectQuery;
    }

    public SelectQuery getCountQuery() {
        SelectQuery selectQuery = getAbstractSelectQuery();
        // The count query gets no range or sort, so it counts every matching row.
        selectQuery.addSelectColumn(getSearchType().getCountColumn());
        return selectQuery;
    }

    public SelectQuery getSelectQuery() {
        SelectQuery selectQuery = getAbstractSelectQuery();
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        // Range and sort are applied only when the caller has set them. No tie-breaking sort is
        // added, so rows with equal values come back in whatever order the database returns.
        if (getRange() != null) {
            selectQuery.setRange(getRange());
        }
        if (getSortColumn() != null) {
            selectQuery.addSortColumn(getSortColumn());
        }
        return selectQuery;
    }
}
