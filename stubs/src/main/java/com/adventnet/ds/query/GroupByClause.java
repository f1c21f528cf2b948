/* Stand-in for the platform's group-by clause: the grouped columns and an optional HAVING criteria. */
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupByClause implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<GroupByColumn> columns = new ArrayList<GroupByColumn>();
    private final Criteria havingCriteria;

    /** Takes Column or GroupByColumn elements. */
    public GroupByClause(List groupByColumns) {
        this(groupByColumns, null);
    }

    public GroupByClause(List groupByColumns, Criteria havingCriteria) {
        for (Object col : groupByColumns) {
            columns.add(col instanceof GroupByColumn ? (GroupByColumn) col : new GroupByColumn((Column) col, true));
        }
        this.havingCriteria = havingCriteria;
    }

    public List<GroupByColumn> getGroupByColumns() {
        return columns;
    }

    public Criteria getCriteriaForHavingClause() {
        return havingCriteria;
    }
}
