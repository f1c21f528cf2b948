/* Stand-in for the platform's delete query. */
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.List;

public interface DeleteQuery extends Serializable, Cloneable {

    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    List<Join> getJoins();

    /** With a range, the rows deleted are the first ones in this order. */
    void addSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    /** Deletes only the rows in the range. */
    void setRange(Range range);

    Range getRange();

    Object clone();
}
