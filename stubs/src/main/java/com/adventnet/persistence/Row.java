/* Stand-in for the platform's row: the column values of one table row, with the changes made to it. */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Columns are found ignoring case; getColumns() reports the table's columns in their defined
 * order (upper case) when the table is known to the database. A new row holds a
 * UniqueValueHolder in each column the database generates. Rows are equal when they are of the
 * same table and have the same primary key values.
 */
public class Row implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(Row.class.getName());

    public static final int NOT_CHANGED = 0;
    public static final int INSERTED = 1;
    public static final int UPDATED = 2;
    public static final int DELETED = 3;

    private final String tableName;
    private transient TableDefinition definition;
    private transient boolean definitionRead;
    private ArrayList<String> columns = new ArrayList<String>();
    private HashMap<String, Object> values = new HashMap<String, Object>();
    private HashMap<String, Object> originalValues;
    private LinkedHashSet<String> changed = new LinkedHashSet<String>();
    private int operation = NOT_CHANGED;

    /** A row of no table; it cannot be added to a DataObject. */
    public Row() {
        this(null, false);
    }

    public Row(String tableName) {
        this(tableName, true);
    }

    /** A row of the table; with placeholders (a new row), each generated column gets a UniqueValueHolder and each other column its default. */
    Row(String tableName, boolean placeholders) {
        this.tableName = tableName;
        TableDefinition td = definition();
        if (td != null) {
            for (ColumnDefinition column : td.getColumnList()) {
                columns.add(column.getColumnName());
                if (placeholders && column.getUniqueValueGeneration() != null) {
                    values.put(column.getColumnName(), new UniqueValueHolder(tableName, column.getColumnName(), null));
                } else if (placeholders && column.getDefaultValue() != null) {
                    values.put(column.getColumnName(), column.getDefaultValue());
                }
            }
        }
    }

    TableDefinition definition() {
        if (!definitionRead && tableName != null) {
            definitionRead = true;
            try {
                definition = MetaDataUtil.getTableDefinitionByName(tableName);
            } catch (MetaDataException e) {
                LOGGER.log(Level.FINE, "No definition for " + tableName, e);
            }
        }
        return definition;
    }

    private static String key(String columnName) {
        return columnName.toUpperCase(Locale.ROOT);
    }

    public String getTableName() {
        return tableName;
    }

    public String getOriginalTableName() {
        return tableName;
    }

    public List<String> getColumns() {
        return new ArrayList<String>(columns);
    }

    /** The values in the order of getColumns(). */
    public List getValues() {
        List<Object> list = new ArrayList<Object>();
        for (String column : columns) {
            list.add(values.get(column));
        }
        return list;
    }

    public Object get(String columnName) {
        return values.get(key(columnName));
    }

    /** The value of the column at the 1-based position. */
    public Object get(int columnIndex) {
        return values.get(columns.get(columnIndex - 1));
    }

    public String getString(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value.toString();
    }

    public Long getLong(String columnName) {
        Object value = get(columnName);
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public Integer getInt(String columnName) {
        Object value = get(columnName);
        if (value == null || value instanceof Integer) {
            return (Integer) value;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }

    public Boolean getBoolean(String columnName) {
        Object value = get(columnName);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text) || "t".equalsIgnoreCase(text);
    }

    public Object getOriginalValue(String columnName) {
        String key = key(columnName);
        return originalValues != null && originalValues.containsKey(key) ? originalValues.get(key) : values.get(key);
    }

    public void set(String columnName, Object value) {
        String key = key(columnName);
        if (!columns.contains(key)) {
            columns.add(key);
        }
        Object old = values.get(key);
        if (originalValues != null && !originalValues.containsKey(key)) {
            originalValues.put(key, old);
        }
        values.put(key, value);
        if (value == null ? old != null : !value.equals(old)) {
            changed.add(key);
        }
    }

    /** Sets the column at the 1-based position. */
    public void set(int columnIndex, Object value) {
        set(columns.get(columnIndex - 1), value);
    }

    public void setAll(Map values) {
        for (Object entry : values.entrySet()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
            set(String.valueOf(e.getKey()), e.getValue());
        }
    }

    /** The platform type name of the column (BIGINT, CHAR, ...), null when the table is not known. */
    public String getColumnType(String columnName) {
        TableDefinition td = definition();
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(columnName);
        return cd == null ? null : cd.getDataType();
    }

    public List getPKColumns() {
        TableDefinition td = definition();
        if (td == null || td.getPrimaryKey() == null) {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(td.getPrimaryKey().getColumnList());
    }

    /** True when a primary key column is generated by the database. */
    public boolean hasUVGColInPK() {
        TableDefinition td = definition();
        for (Object column : getPKColumns()) {
            if (td.getColumnDefinitionByName((String) column).getUniqueValueGeneration() != null) {
                return true;
            }
        }
        return false;
    }

    /** The 1-based positions of the columns changed since the row was read or added, null when none. */
    public int[] getChangedColumnIndex() {
        if (changed.isEmpty()) {
            return null;
        }
        int[] indexes = new int[changed.size()];
        int i = 0;
        for (String column : changed) {
            indexes[i++] = columns.indexOf(column) + 1;
        }
        return indexes;
    }

    public List<Integer> getChangedColumnIndices() {
        int[] indexes = getChangedColumnIndex();
        if (indexes == null) {
            return null;
        }
        List<Integer> list = new ArrayList<Integer>();
        for (int index : indexes) {
            list.add(index);
        }
        return list;
    }

    /** The names of the changed columns. */
    Set<String> getChangedColumns() {
        return changed;
    }

    /** 1 added, 2 updated, 3 deleted, 0 unchanged. */
    public int getOperationIndex() {
        return operation;
    }

    void setOperation(int operation) {
        this.operation = operation;
    }

    /** Marks the current values as the stored ones: no changes, originals equal to the values. */
    void markStored() {
        changed.clear();
        originalValues = new HashMap<String, Object>();
        operation = NOT_CHANGED;
    }

    /** Sets a value read from the database, without recording a change. */
    void setStored(String columnName, Object value) {
        String key = key(columnName);
        if (!columns.contains(key)) {
            columns.add(key);
        }
        values.put(key, value);
    }

    boolean hasColumnValue(String columnName) {
        return values.containsKey(key(columnName));
    }

    public JSONObject getAsJSON() {
        JSONObject json = new JSONObject();
        for (String column : columns) {
            Object value = values.get(column);
            json.put(column, value == null ? JSONObject.NULL : value instanceof UniqueValueHolder ? ((UniqueValueHolder) value).getValue() : value);
        }
        return json;
    }

    private List<Object> identity() {
        List<Object> pk = new ArrayList<Object>();
        for (Object column : getPKColumns()) {
            Object value = values.get(key((String) column));
            pk.add(value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getValue() != null
                    ? ((UniqueValueHolder) value).getValue() : value);
        }
        return pk.isEmpty() ? Arrays.asList(getValues().toArray()) : pk;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Row)) {
            return false;
        }
        Row other = (Row) obj;
        return String.valueOf(tableName).equalsIgnoreCase(String.valueOf(other.tableName)) && identity().equals(other.identity());
    }

    @Override
    public int hashCode() {
        return String.valueOf(tableName).toLowerCase(Locale.ROOT).hashCode() * 31 + identity().hashCode();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            Row copy = (Row) super.clone();
            copy.columns = (ArrayList<String>) columns.clone();
            copy.values = (HashMap<String, Object>) values.clone();
            copy.originalValues = originalValues == null ? null : (HashMap<String, Object>) originalValues.clone();
            copy.changed = (LinkedHashSet<String>) changed.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        Map<String, Object> shown = new LinkedHashMap<String, Object>();
        for (String column : columns) {
            shown.put(column, values.get(column));
        }
        return tableName + shown;
    }
}
