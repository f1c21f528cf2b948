/* Stand-in for the platform's record of one pending change in a DataObject: an added, updated or deleted row. */
package com.adventnet.persistence;

import java.io.Serializable;

public class ActionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int INSERT = Row.INSERTED;
    public static final int UPDATE = Row.UPDATED;
    public static final int DELETE = Row.DELETED;

    private final int operation;
    private final Row row;

    public ActionInfo(int operation, Row row) {
        this.operation = operation;
        this.row = row;
    }

    public int getOperation() {
        return operation;
    }

    /** The row added, updated or deleted. */
    public Object getValue() {
        return row;
    }

    Row getRow() {
        return row;
    }

    @Override
    public String toString() {
        return (operation == INSERT ? "insert " : operation == UPDATE ? "update " : "delete ") + row;
    }
}
