/* Stand-in for the platform's column definition: name, type, size, nullability, default and generation. */
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.sql.Types;

/** The data type is the platform's type name: BIGINT, INTEGER, BOOLEAN, CHAR, NCHAR, SCHAR, DOUBLE, FLOAT, DECIMAL, TIMESTAMP, DATE, TIME, BLOB. */
public class ColumnDefinition implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String tableName;
    private String columnName;
    private String dataType;
    private int maxLength = -1;
    private boolean nullable = true;
    private boolean unique;
    private boolean key;
    private Object defaultValue;
    private String description;
    private String displayName;
    private ColumnDefinition rootColumn;
    private UniqueValueGeneration uniqueValueGeneration;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType == null ? null : dataType.toUpperCase();
    }

    /** The java.sql.Types code of the data type. */
    public int getSQLType() {
        return sqlType(dataType);
    }

    public static int sqlType(String dataType) {
        if (dataType == null) {
            return Types.OTHER;
        }
        switch (dataType) {
            case "BIGINT":
                return Types.BIGINT;
            case "INTEGER":
                return Types.INTEGER;
            case "TINYINT":
                return Types.SMALLINT;
            case "BOOLEAN":
                return Types.BOOLEAN;
            case "DOUBLE":
                return Types.DOUBLE;
            case "FLOAT":
                return Types.REAL;
            case "DECIMAL":
                return Types.NUMERIC;
            case "TIMESTAMP":
            case "DATETIME":
                return Types.TIMESTAMP;
            case "DATE":
                return Types.DATE;
            case "TIME":
                return Types.TIME;
            case "BLOB":
            case "SBLOB":
                return Types.BINARY;
            default:
                return Types.VARCHAR;
        }
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /** The value must suit the data type when that is set (for example a number for BIGINT). */
    public void setDefaultValue(Object defaultValue) throws MetaDataException {
        if (defaultValue != null && dataType != null) {
            try {
                com.adventnet.db.persistence.metadata.util.MetaDataUtil.convert(defaultValue.toString(), dataType);
            } catch (IllegalArgumentException e) {
                throw new MetaDataException("Default value " + defaultValue + " does not suit type " + dataType + " of " + columnName, e);
            }
        }
        this.defaultValue = defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDisplayName() {
        return displayName == null ? columnName : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setRootColumn(ColumnDefinition rootColumn) {
        this.rootColumn = rootColumn;
    }

    public ColumnDefinition getRootColumn() {
        return rootColumn;
    }

    public UniqueValueGeneration getUniqueValueGeneration() {
        return uniqueValueGeneration;
    }

    public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration) {
        this.uniqueValueGeneration = uniqueValueGeneration;
    }

    @Override
    public String toString() {
        return tableName + "." + columnName + " " + dataType + (maxLength > 0 ? "(" + maxLength + ")" : "");
    }
}
