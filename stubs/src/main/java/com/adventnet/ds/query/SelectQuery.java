/* Stand-in for the platform's select query. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {

    List<Table> getTableList();

    void addJoin(Join join);

    List<Join> getJoins();

    void addSelectColumn(Column column);

    void addSelectColumns(List columns);

    List<Column> getSelectColumns();

    void removeSelectColumn(Column column);

    void removeSelectColumn(int index);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    /** Inserts the sort column at the position, so that it sorts before the later ones. */
    void addSortColumn(SortColumn sortColumn, int index);

    void addSortColumns(List sortColumns);

    List<SortColumn> getSortColumns();

    void removeSortColumn(SortColumn sortColumn);

    void setGroupByClause(GroupByClause groupByClause);

    /** Adds the column to the group-by clause, creating the clause when there is none. */
    void addGroupByColumn(Column column);

    GroupByClause getGroupByClause();

    void setRange(Range range);

    Range getRange();

    void setDistinct(boolean distinct);

    boolean isDistinct();
}
