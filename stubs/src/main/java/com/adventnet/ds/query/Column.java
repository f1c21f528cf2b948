/* Stand-in for the platform's query column: a table column, "*", an aggregate, a function or an arithmetic operation. */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

import java.io.Serializable;
import java.sql.Types;

public class Column implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String tableAlias;
    private String columnName;
    private int columnIndex = -1;
    private String columnAlias;
    private int type = Types.OTHER;
    private String dataType;
    private ColumnDefinition definition;
    private boolean distinct;

    /** Name of the function (COUNT, MAX, BIT_AND, ...) or operator (+, -, ...) this column applies; null for a plain column. */
    private String function;
    private Object[] arguments;
    private boolean operation;

    protected Column() {
    }

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this(tableAlias, columnName);
        this.columnAlias = columnAlias;
    }

    /** A column given by its 1-based position in the table. */
    public Column(String tableAlias, int columnIndex) {
        this.tableAlias = tableAlias;
        this.columnIndex = columnIndex;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    /** Applies the SQL function to the arguments, which are Columns or values. */
    public static Column createFunction(String functionName, Object[] arguments) {
        Column col = new Column();
        col.function = functionName;
        col.arguments = arguments;
        Column first = arguments != null && arguments.length > 0 && arguments[0] instanceof Column ? (Column) arguments[0] : null;
        if (first != null) {
            col.tableAlias = first.tableAlias;
            col.columnName = first.columnName;
        }
        return col;
    }

    public static Column createOperation(Operation.operationType operationType, Object left, Object right) {
        Column col = new Column();
        col.function = operationType.getOperator();
        col.operation = true;
        col.arguments = new Object[] {left, right};
        if (left instanceof Column) {
            col.tableAlias = ((Column) left).tableAlias;
            col.columnName = ((Column) left).columnName;
        }
        return col;
    }

    private Column aggregate(String name) {
        Column col = createFunction(name, new Object[] {this});
        col.columnAlias = columnAlias;
        return col;
    }

    public Column count() {
        return aggregate("COUNT");
    }

    public Column maximum() {
        return aggregate("MAX");
    }

    public Column minimum() {
        return aggregate("MIN");
    }

    public Column summation() {
        return aggregate("SUM");
    }

    public Column average() {
        return aggregate("AVG");
    }

    public Column distinct() {
        Column col = (Column) clone();
        col.distinct = true;
        return col;
    }

    /** The column a function or aggregate is applied to; null for a plain column. */
    public Column getColumn() {
        return arguments != null && arguments.length > 0 && arguments[0] instanceof Column ? (Column) arguments[0] : null;
    }

    public String getFunction() {
        return function;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public boolean isOperation() {
        return operation;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public String getColumnAlias() {
        return columnAlias == null ? columnName : columnAlias;
    }

    /** The alias the caller gave, null when none. */
    public String getGivenAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDataType() {
        if (dataType == null && definition != null) {
            return definition.getDataType();
        }
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public ColumnDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(ColumnDefinition definition) {
        this.definition = definition;
    }

    public boolean isEncrypted() {
        return false;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Column)) {
            return false;
        }
        Column other = (Column) obj;
        return toString().equalsIgnoreCase(other.toString())
                && String.valueOf(columnAlias).equalsIgnoreCase(String.valueOf(other.columnAlias));
    }

    @Override
    public int hashCode() {
        return toString().toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        if (function != null) {
            StringBuilder sb = new StringBuilder(function).append('(');
            for (int i = 0; arguments != null && i < arguments.length; i++) {
                sb.append(i > 0 ? ", " : "").append(arguments[i]);
            }
            return sb.append(')').toString();
        }
        String name = columnName != null ? columnName : String.valueOf(columnIndex);
        return (distinct ? "DISTINCT " : "") + (tableAlias == null ? name : tableAlias + "." + name);
    }
}
