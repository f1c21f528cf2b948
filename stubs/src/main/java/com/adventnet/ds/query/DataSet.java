/* Stand-in for the platform's data set: a forward-only reader over the result of a query. */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/** Reads the rows of a ResultSet; columns are numbered from 1 and looked up by name or alias ignoring case. */
public class DataSet implements AutoCloseable {

    private final ResultSet resultSet;
    private final Statement statement;
    private final ResultSetMetaData metaData;
    private boolean closed;

    public DataSet(ResultSet resultSet, Statement statement) throws SQLException {
        this.resultSet = resultSet;
        this.statement = statement;
        this.metaData = resultSet.getMetaData();
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public int getColumnCount() throws SQLException {
        return metaData.getColumnCount();
    }

    public String getColumnName(int index) throws SQLException {
        return metaData.getColumnLabel(index).toUpperCase();
    }

    public int findColumn(String name) throws SQLException {
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if (metaData.getColumnLabel(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        String shortName = name.substring(name.lastIndexOf('.') + 1);
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if (metaData.getColumnLabel(i).equalsIgnoreCase(shortName)) {
                return i;
            }
        }
        throw new SQLException("No column " + name + " in the result");
    }

    /** A row count (an unnamed COUNT column) is an Integer, as the platform gives it. */
    public Object getValue(int index) throws SQLException {
        Object value = resultSet.getObject(index);
        if (value instanceof Long && "count".equalsIgnoreCase(metaData.getColumnLabel(index)) && metaData.getTableName(index).isEmpty()) {
            return Integer.valueOf(((Long) value).intValue());
        }
        return value;
    }

    public Object getValue(String name) throws SQLException {
        return getValue(findColumn(name));
    }

    public String getAsString(int index) throws SQLException {
        Object value = getValue(index);
        return value == null ? null : value.toString();
    }

    public String getAsString(String name) throws SQLException {
        return getAsString(findColumn(name));
    }

    public Long getAsLong(int index) throws SQLException {
        Object value = getValue(index);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        return Long.valueOf(value.toString().trim());
    }

    public Long getAsLong(String name) throws SQLException {
        return getAsLong(findColumn(name));
    }

    public Boolean getAsBoolean(int index) throws SQLException {
        Object value = getValue(index);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text) || "t".equalsIgnoreCase(text);
    }

    public Boolean getAsBoolean(String name) throws SQLException {
        return getAsBoolean(findColumn(name));
    }

    public String getString(String name) throws SQLException {
        return resultSet.getString(findColumn(name));
    }

    public int getInt(String name) throws SQLException {
        return resultSet.getInt(findColumn(name));
    }

    public long getLong(String name) throws SQLException {
        return resultSet.getLong(findColumn(name));
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            resultSet.close();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }
}
