/* Stand-in for the platform's query type: a select or a union of selects. */
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.List;

public interface Query extends Serializable, Cloneable {

    void setRange(Range range);

    Range getRange();

    void addSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    Object clone();
}
