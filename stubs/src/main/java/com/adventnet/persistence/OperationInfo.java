/* Stand-in for the platform's description of one completed write: its operation, tables and data. */
package com.adventnet.persistence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OperationInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int ADD = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;

    private final int operation;
    private final List<String> tableNames;
    private final DataObject dataObject;
    private final List<Object> inputDeleteCriterias;

    public OperationInfo(int operation, List<String> tableNames, DataObject dataObject, List<Object> inputDeleteCriterias) {
        this.operation = operation;
        this.tableNames = tableNames == null ? new ArrayList<String>() : tableNames;
        this.dataObject = dataObject;
        this.inputDeleteCriterias = inputDeleteCriterias == null ? new ArrayList<Object>() : inputDeleteCriterias;
    }

    /** 1 add, 2 update, 3 delete. */
    public int getOperation() {
        return operation;
    }

    public List getTableNames() {
        return tableNames;
    }

    public DataObject getDataObject() {
        return dataObject;
    }

    /** The criteria of a delete by criteria. */
    public List getInputDeleteCriterias() {
        return inputDeleteCriterias;
    }
}
