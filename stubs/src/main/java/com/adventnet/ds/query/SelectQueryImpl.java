/* Stand-in for the platform's select query: tables and joins, columns, criteria, sort, group-by, range. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private static final long serialVersionUID = 1L;

    private ArrayList<Table> tables = new ArrayList<Table>();
    private ArrayList<Join> joins = new ArrayList<Join>();
    private ArrayList<Column> selectColumns = new ArrayList<Column>();
    private ArrayList<SortColumn> sortColumns = new ArrayList<SortColumn>();
    private Criteria criteria;
    private GroupByClause groupByClause;
    private Range range;
    private boolean distinct;

    public SelectQueryImpl(Table table) {
        tables.add(table);
    }

    @Override
    public List<Table> getTableList() {
        return tables;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
        Table base = join.getBaseTable();
        Table ref = join.getReferencedTable();
        if (!containsAlias(ref.getTableAlias())) {
            tables.add(ref);
        }
        if (!containsAlias(base.getTableAlias())) {
            tables.add(base);
        }
    }

    private boolean containsAlias(String alias) {
        for (Table table : tables) {
            if (table.getTableAlias().equalsIgnoreCase(alias)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Join> getJoins() {
        return joins;
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addSelectColumns(List columns) {
        for (Object column : columns) {
            selectColumns.add((Column) column);
        }
    }

    @Override
    public List<Column> getSelectColumns() {
        return new ArrayList<Column>(selectColumns);
    }

    @Override
    public void removeSelectColumn(Column column) {
        selectColumns.remove(column);
    }

    @Override
    public void removeSelectColumn(int index) {
        selectColumns.remove(index);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void addSortColumn(SortColumn sortColumn, int index) {
        sortColumns.add(index, sortColumn);
    }

    @Override
    public void addSortColumns(List sortColumns) {
        for (Object sortColumn : sortColumns) {
            this.sortColumns.add((SortColumn) sortColumn);
        }
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return new ArrayList<SortColumn>(sortColumns);
    }

    @Override
    public void removeSortColumn(SortColumn sortColumn) {
        sortColumns.remove(sortColumn);
    }

    @Override
    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    @Override
    public void addGroupByColumn(Column column) {
        List<Column> columns = new ArrayList<Column>();
        Criteria having = null;
        if (groupByClause != null) {
            for (GroupByColumn col : groupByClause.getGroupByColumns()) {
                columns.add(col.getGroupByColumn());
            }
            having = groupByClause.getCriteriaForHavingClause();
        }
        columns.add(column);
        groupByClause = new GroupByClause(columns, having);
    }

    @Override
    public GroupByClause getGroupByClause() {
        return groupByClause;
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
    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    @Override
    public boolean isDistinct() {
        return distinct;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            SelectQueryImpl copy = (SelectQueryImpl) super.clone();
            copy.tables = (ArrayList<Table>) tables.clone();
            copy.joins = (ArrayList<Join>) joins.clone();
            copy.selectColumns = (ArrayList<Column>) selectColumns.clone();
            copy.sortColumns = (ArrayList<SortColumn>) sortColumns.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "SELECT " + selectColumns + " FROM " + tables + " JOINS " + joins + " WHERE " + criteria;
    }
}
