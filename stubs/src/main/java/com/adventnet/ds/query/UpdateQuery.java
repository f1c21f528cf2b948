/* Stand-in for the platform's update query. */
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface UpdateQuery extends Serializable, Cloneable {

    String getTableName();

    /** The value is a plain value, a Column, a CaseExpression or null. */
    void setUpdateColumn(String columnName, Object value);

    Map<String, Object> getUpdateColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    List<Join> getJoins();

    Object clone();
}
