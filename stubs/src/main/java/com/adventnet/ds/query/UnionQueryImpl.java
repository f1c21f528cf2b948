/* Stand-in for the platform's union query: two queries joined by UNION or UNION ALL. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class UnionQueryImpl implements UnionQuery {

    private static final long serialVersionUID = 1L;

    private final Query leftQuery;
    private final Query rightQuery;
    private final boolean retainDuplicateRows;
    private ArrayList<SortColumn> sortColumns = new ArrayList<SortColumn>();
    private Range range;

    public UnionQueryImpl(Query leftQuery, Query rightQuery, boolean retainDuplicateRows) {
        this.leftQuery = leftQuery;
        this.rightQuery = rightQuery;
        this.retainDuplicateRows = retainDuplicateRows;
    }

    @Override
    public Query getLeftQuery() {
        return leftQuery;
    }

    @Override
    public Query getRightQuery() {
        return rightQuery;
    }

    @Override
    public boolean isRetainDuplicateRows() {
        return retainDuplicateRows;
    }

    @Override
    public UnionQuery union(Query query, boolean retainDuplicateRows) {
        return new UnionQueryImpl(this, query, retainDuplicateRows);
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            UnionQueryImpl copy = (UnionQueryImpl) super.clone();
            copy.sortColumns = (ArrayList<SortColumn>) sortColumns.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return leftQuery + (retainDuplicateRows ? " UNION ALL " : " UNION ") + rightQuery;
    }
}
