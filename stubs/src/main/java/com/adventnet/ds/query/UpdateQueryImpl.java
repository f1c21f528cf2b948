/* Stand-in for the platform's update query: a table, its new column values, joins and a criteria. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private LinkedHashMap<String, Object> updateColumns = new LinkedHashMap<String, Object>();
    private ArrayList<Join> joins = new ArrayList<Join>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    @Override
    public Map<String, Object> getUpdateColumns() {
        return updateColumns;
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
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public List<Join> getJoins() {
        return joins;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            UpdateQueryImpl copy = (UpdateQueryImpl) super.clone();
            copy.updateColumns = (LinkedHashMap<String, Object>) updateColumns.clone();
            copy.joins = (ArrayList<Join>) joins.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "UPDATE " + tableName + " SET " + updateColumns + " WHERE " + criteria;
    }
}
