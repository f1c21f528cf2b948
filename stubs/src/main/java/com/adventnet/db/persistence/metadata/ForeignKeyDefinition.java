/* Stand-in for the platform's foreign key definition: the referring (slave) and referred (master) tables and their column pairs. */
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int ON_DELETE_RESTRICT = 0;
    public static final int ON_DELETE_CASCADE = 1;
    public static final int ON_DELETE_SET_NULL = 2;

    private String name;
    private String slaveTableName;
    private String masterTableName;
    private int constraints;
    private boolean bidirectional;
    private final List<ForeignKeyColumnDefinition> fkColumns = new ArrayList<ForeignKeyColumnDefinition>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlaveTableName() {
        return slaveTableName;
    }

    public void setSlaveTableName(String slaveTableName) {
        this.slaveTableName = slaveTableName;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public void setMasterTableName(String masterTableName) {
        this.masterTableName = masterTableName;
    }

    public int getConstraints() {
        return constraints;
    }

    public void setConstraints(int constraints) {
        this.constraints = constraints;
    }

    public boolean isBidirectional() {
        return bidirectional;
    }

    public void setBidirectional(boolean bidirectional) {
        this.bidirectional = bidirectional;
    }

    public void addForeignKeyColumns(ForeignKeyColumnDefinition fkColumn) {
        fkColumns.add(fkColumn);
    }

    /** The column pairs, local and referenced. */
    public List<ForeignKeyColumnDefinition> getForeignKeyColumns() {
        return fkColumns;
    }

    /** The names of the local columns. */
    public List<String> getFkColumns() {
        List<String> names = new ArrayList<String>();
        for (ForeignKeyColumnDefinition pair : fkColumns) {
            names.add(pair.getLocalColumnDefinition().getColumnName());
        }
        return names;
    }
}
