/*
 * Turns delete and update notifications for a configured set of tables into JSON messages and
 * passes each one to DistributedSystemUtil.ManagedServerUtil.insertIntoDeleteUpdateQueries.
 * onMessage first uses shouldProcess to check whether the operation touches any listed table. It
 * then sends the delete actions and the update actions of the WritableDataObject through
 * auditOperation, which sends each listed table to processDelete or processUpdate. Both build
 * criteria from primary-key values, and processIDForConvertedDS may shift those values by the
 * collector start ID.
 */
package com.calvodex.ela.server.enterprise.dc;

import static com.calvodex.ela.server.distributed.DistributedSystemProperties.LOGGER;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;

import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reacts to persistence messages; the table set and the start-ID column map are fixed at
 * construction and shared by every call.
 */
public class DeleteUpdateNotificationListener implements MessageListener {

    private boolean isMssql = "mssql".equals(System.getProperty("DBType", "mysql"));

    /**
     * Names of the tables whose deletes and updates are forwarded; both the shouldProcess filter
     * and the auditOperation filter check against it.
     */
    private HashSet listOfTables;
    /**
     * Maps a table name to the single column whose values processIDForConvertedDS may offset by
     * the start ID.
     */
    private HashMap<String, String> tablesToAddStartID;

    /**
     * The collection must really be a HashSet, otherwise the cast throws ClassCastException. The
     * map is stored as given, so later changes to it are seen here.
     */
    public DeleteUpdateNotificationListener(Collection tableList, HashMap<String, String> tablesToAddStartID) {
        listOfTables = (HashSet) tableList;
        this.tablesToAddStartID = tablesToAddStartID;
    }

    @Override
    public void onMessage(Object msg) {
        // A null message is ignored; any other type fails the cast below and ends up in the catch
        // block.
        if (msg == null) {
            return;
        }
        try {
            OperationInfo opInfo = (OperationInfo) msg;
            String tables = null;

            if (isNull(opInfo)) {
                LOGGER.log(Level.FINER, " OperationInfo is NULL");
                return;
            }

            DataObject dobj = opInfo.getDataObject();

            LOGGER.log(Level.FINER, " DO from OpInfo is -->  {0} ", dobj);

            // Skips the whole message unless at least one table it touches is in listOfTables.
            if (!shouldProcess(opInfo, tables)) {
                LOGGER.log(Level.FINER, "RETURNING: DO Contained Tables --> " + dobj.getTableNames());
                return;
            }

            // Deletes are handled before updates. The code passed to auditOperation (1 here, 2
            // below) only chooses the handler, and is not the code sent to the queue.
            HashMap actionsForOperation = ((WritableDataObject) dobj).getActionsFor("delete");
            LOGGER.log(Level.FINER, "onMessage() actionsForDelete is -->  {0} ", actionsForOperation);

            if (!isNull(actionsForOperation)) {
                auditOperation(actionsForOperation, 1);
            }

            actionsForOperation = ((WritableDataObject) dobj).getActionsFor("update");
            LOGGER.log(Level.FINER, "onMessage() actionsForUpdate is --> {0}", actionsForOperation);

            if (!isNull(actionsForOperation)) {
                auditOperation(actionsForOperation, 2);
            }
        } catch (Exception exp) {
            // Any failure is printed and swallowed, so one bad message never reaches the caller.
            exp.printStackTrace();
        }
    }

    /**
     * Returns true as soon as one table name is in listOfTables. When the OperationInfo reports no
     * tables, it parses tableNames instead.
     */
    private boolean shouldProcess(OperationInfo opInfo, String tableNames) throws DataAccessException {
        long start = System.currentTimeMillis();
        boolean toReturn = false;
        List tables = null;

        if (opInfo != null) {
            LOGGER.log(Level.FINER, "DO NOT NULL ::::::: " + tableNames);
            tables = opInfo.getTableNames();

            tables = (tables.size() == 0) ? getTableList(tableNames) : tables;
        } else {
            LOGGER.log(Level.FINER, "DO NULL ::::::: ");
            tables = getTableList(tableNames);
        }

        LOGGER.log(Level.FINER, "FINALLLY LIST OF TABLENAME IS ::::::: {0}", tables);

        // A null list gives -1, so the loop does not run and the result stays false.
        int size = (tables != null) ? tables.size() : -1;

        for (int i = 0; i < size; i++) {
            String tableName = (String) tables.get(i);
            toReturn = (listOfTables.contains(tableName));

            if (toReturn) {
                break;
            }
        }

        long totalTimeTaken = System.currentTimeMillis() - start;

        return toReturn;
    }

    /**
     * Splits a comma-separated list and drops the first and last character of each item. For
     * example "'A','B'" gives [A, B]. Null input gives an empty list.
     */
    private List getTableList(String tables) {
        List toReturn = new ArrayList();

        if (tables != null) {
            String[] list = tables.split(",");

            for (int i = 0; i < list.length; i++) {
                String name = list[i];

                // Items are assumed to be wrapped in one quote character each. An item shorter
                // than two characters makes substring throw.
                name = name.substring(1, name.length() - 1);

                toReturn.add(name);
            }
        }
        return toReturn;
    }

    private boolean isNull(Object toTest) {
        return toTest == null;
    }

    /**
     * The map keys are table names and the values are ActionInfo lists. Tables not in
     * listOfTables, and null lists, are skipped.
     */
    private void auditOperation(HashMap actionsForOperation, int operation) {
        Set keyValuePair = actionsForOperation.entrySet();

        Iterator itr = keyValuePair.iterator();

        while (itr.hasNext()) {
            Map.Entry pair = (Map.Entry) itr.next();

            String tableName = (String) pair.getKey();
            List listOfActionInfos = (List) pair.getValue();

            if (!listOfTables.contains(tableName) || listOfActionInfos == null) {
                continue;
            }

            if (operation == 1) {
                processDelete(tableName, listOfActionInfos);
            } else if (operation == 2) {
                processUpdate(tableName, listOfActionInfos);
            }
        }
    }

    /**
     * Collects every deleted row of one table into a single JSON message with queue code 2, in the
     * form {tableName, deleteActions:[{criteriaArray:[{columnName, columnValue}]}]}.
     */
    private void processDelete(String tableName, List listOfActionInfos) {
        int size = (listOfActionInfos != null) ? listOfActionInfos.size() : -1;

        if (size <= 0) {
            LOGGER.log(Level.INFO, "processDelete() SIZE LESS THAN ZERO. RETURNING");
            return;
        }

        List pkCols = null;
        int noOfPkCols = -1;

        JSONArray deleteActions = new JSONArray();
        for (int i = 0; i < size; i++) {
            try {
                ActionInfo acInfo = (ActionInfo) listOfActionInfos.get(i);

                Row deletedRow = (Row) acInfo.getValue();

                // The primary-key columns and their count are read from the first row only and
                // reused for all rows of the same table.
                pkCols = (pkCols == null) ? deletedRow.getPKColumns() : pkCols;
                noOfPkCols = (noOfPkCols == -1) ? pkCols.size() : noOfPkCols;

                JSONArray criteriaArray = new JSONArray();
                if (noOfPkCols == 1) {
                    String columnName = (String) pkCols.get(0);
                    Object value = checkColumnTypeAndEscapeIfNeeded(columnName, deletedRow);
                    // A row whose single key value is null gets no action at all.
                    if (value == null) {
                        continue;
                    }
                    value = processIDForConvertedDS(tableName, columnName, value);

                    JSONObject criteriaObject = new JSONObject();
                    criteriaObject.put("columnName", columnName);
                    criteriaObject.put("columnValue", value);
                    criteriaArray.put(criteriaObject);
                } else {
                    // Composite keys go through formWhereClause with isDeleted true, so the row's
                    // current values are used. Columns with null values are left out of
                    // criteriaArray.
                    String criteria = formWhereClause(tableName, deletedRow, false, true, criteriaArray);
                    if (criteria == null) {
                        continue;
                    }
                }
                // This point is reached only when the row was not skipped above. A row that throws
                // is logged and left out, and the others go on.
                JSONObject action = new JSONObject();
                action.put("criteriaArray", criteriaArray);
                deleteActions.put(action);
            } catch (Exception e) {
                DistributedSystemUtil.log(e);
            }
        }
        try {
            // The message is sent even when deleteActions ends up empty, for example when every
            // row was skipped.
            JSONObject delete = new JSONObject();
            delete.put("tableName", tableName);
            delete.put("deleteActions", deleteActions);

            LOGGER.log(Level.FINE, "FINAL DELETE JSON FORMED IS {0}", delete.toString());
            DistributedSystemUtil.ManagedServerUtil.insertIntoDeleteUpdateQueries(2, delete.toString());
        } catch (Exception e) {
            DistributedSystemUtil.log(e);
        }
    }

    private String getComparator(int comparator) {
        String toReturn = null;
        switch (comparator) {
            case 0:
                return "=";
            case 1:
                return "!=";
            case 2:
                return " LIKE ";
            case 3:
                return " NOT LIKE ";
            case 4:
                return " >= ";
            case 5:
                return ">";
            case 6:
                return " <= ";
            case 7:
                return " < ";
        }
        return toReturn;
    }

    /**
     * Unlike processDelete, this sends one JSON message per updated row with queue code 1. Each
     * message carries the operation, the key criteria, the changed columns and the table name.
     */
    private void processUpdate(String tableName, List listOfActionInfos) {
        int size = listOfActionInfos.size();

        for (int i = 0; i < size; i++) {
            try {
                JSONObject action = new JSONObject();
                ActionInfo acInfo = (ActionInfo) listOfActionInfos.get(i);
                action.put("operation", acInfo.getOperation());

                Row modifiedRow = (Row) acInfo.getValue();

                JSONArray whereCriteriaArray = new JSONArray();

                // With isDeleted false, the criteria use the key's original values, so a row whose
                // key was changed still matches its old values.
                formWhereClause(tableName, modifiedRow, true, false, whereCriteriaArray);
                action.put("criteriaArray", whereCriteriaArray);
                JSONArray updateActions = new JSONArray();
                // The changed columns are added to updateActions. A null result would stop the
                // remaining rows, but the current method always returns a non-null value.
                String setPartOfUpdate = getSetClauseForUpdateQuery(modifiedRow, updateActions);
                if (setPartOfUpdate == null) {
                    return;
                }
                action.put("updateActions", updateActions);
                action.put("tableName", tableName);

                LOGGER.log(Level.FINE, "FINAL UPDATE JSON IS {0}", action.toString());
                // An exception in one row is logged and the loop goes on to the next row.
                DistributedSystemUtil.ManagedServerUtil.insertIntoDeleteUpdateQueries(1, action.toString());
            } catch (Exception e) {
                DistributedSystemUtil.log(e);
            }
        }
    }

    private String formWhereClause(String tableName, Row row) {
        return formWhereClause(tableName, row, true, false, new JSONArray());
    }

    /**
     * Adds one {columnName, columnValue} entry to crits for each primary-key column that has a
     * non-null value. appendWhere is not read.
     */
    private String formWhereClause(String tableName, Row row, boolean appendWhere, boolean isDeleted, JSONArray crits) {
        List pkCols = row.getPKColumns();
        if (pkCols == null) {
            LOGGER.log(Level.INFO, "NO PK COLUMN for TABLE " + row.getTableName());
            return null;
        }
        int size = pkCols.size();

        for (int i = 0; i < size; i++) {
            String cName = (String) pkCols.get(i);
            // For updates it prefers the value before the change and falls back to the current
            // value when there is no original.
            Object cValue = (!isDeleted) ? row.getOriginalValue(cName) : row.get(cName);
            cValue = (cValue == null) ? row.get(cName) : cValue;

            if (cValue != null) {
                    cValue = processIDForConvertedDS(tableName, cName, cValue);

                try {
                    JSONObject crit = new JSONObject();
                    crit.put("columnName", cName);
                    crit.put("columnValue", cValue);

                    crits.put(crit);
                } catch (Exception e) {
                    DistributedSystemUtil.log(e);
                }
            }
        }
        // Returns null only when the row has no key list. The empty string just marks success, and
        // the actual result is in crits.
        return "";
    }

    /**
     * Lists the row's changed columns as {columnName, columnValue} entries in updateActions. It
     * always returns an empty string.
     */
    private String getSetClauseForUpdateQuery(Row row, JSONArray updateActions) {
        int[] indexsModified = row.getChangedColumnIndex();

        if (indexsModified != null) {
            for (int index : indexsModified) {
                // getChangedColumnIndex gives 1-based indexes, so 1 is subtracted to look up the
                // name in the 0-based column list. row.get(index) takes the 1-based index as it
                // stands.
                String modifiedColumnName = (String) row.getColumns().get(index - 1);
                Object modifiedValue = row.get(index);

                // Columns changed to null are logged and left out, so they are not part of the
                // update message.
                if (modifiedValue == null) {
                    LOGGER.log(Level.INFO, "Column Value NULL, while updating ROW for Table " + row.getTableName() + " and Column " + modifiedColumnName);
                } else {
                    try {
                        JSONObject updateAction = new JSONObject();
                        updateAction.put("columnName", modifiedColumnName);
                        // Values are sent as their toString form, whatever their column type is.
                        updateAction.put("columnValue", row.get(modifiedColumnName).toString());

                        updateActions.put(updateAction);
                    } catch (Exception e) {
                        DistributedSystemUtil.log(e);
                    }
                }
            }
        }

        return "";
    }

    private Object checkColumnTypeAndEscapeIfNeeded(String columnName, Row row) {
        Object value = row.get(columnName);
        return value;
    }

    private Object checkColumnTypeAndEscapeIfNeeded(Object value, String columnName, Row row) {
        row.getColumnType(columnName);

        return value;
    }

    private Object checkColumnTypeAndEscapeIfNeeded(String tableName, String columnName, Object value) {
        try {
            TableDefinition tbDef = MetaDataUtil.getTableDefinitionByName(tableName);
            ColumnDefinition colDef = tbDef.getColumnDefinitionByName(columnName);

            return convert(columnName, colDef.getDataType(), value);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return null;
    }

    private Object convert(String columnName, String columnType, Object value) {
        if (columnType.indexOf("CHAR") > -1) {
            String strValue = (String) value;
            StringBuffer buffer = new StringBuffer();
            StringCharacterIterator iterator = new StringCharacterIterator(strValue);
            for (char character = iterator.current(); character != 65535; character = iterator.next()) {
                if (character == '\'') {
                    buffer.append("''");
                } else if (character == '\\') {
                    buffer.append("\\\\");
                } else if (character == '\r') {
                    buffer.append("\\r");
                } else if (character == '\n') {
                    buffer.append("\\n");
                } else if (character == 0) {
                    LOGGER.log(Level.FINER, " Ignoring charector");
                } else {
                    buffer.append(character);
                }
            }
            strValue = buffer.toString();
            if (isMssql) {
                return "N'" + strValue + "'";
            }
            return "'" + strValue + "'";
        }
        if ((isMssql) && (columnType.equals("BOOLEAN"))) {
            return ((Boolean) value).booleanValue() ? "'1'" : "'0'";
        }
        if ((columnType.equals("TIMESTAMP")) || (columnType.equals("BOOLEAN")) ) {
            return "'" + value + "'";
        }
        return value;
    }

    // IDs of configured tables below the collector's start ID are shifted by that start ID
    private Object processIDForConvertedDS(String tableName, String cName, Object cValue) {
        try {
            LOGGER.log(Level.FINER, "TableName :::::::: " + tableName + " ColumnName :::::::: " + cName + " ColumnValue ::::: " + cValue);
            // Only the column mapped to this table is adjusted; all other columns are returned
            // unchanged.
            if (cName.equals(tablesToAddStartID.get(tableName))) {
                long startID = DistributedSystemProperties.getInstance().getStartID();
                LOGGER.log(Level.FINER, "Collector startID :::::::: " + startID);
                // The value must be a Long. Any other type throws, the exception is printed, and
                // the original value is returned.
                long oldCValue = ((Long) cValue).longValue();
                // Values already at or above startID are kept as they are. With startID 1000, the
                // value 5 becomes 1005 and the value 1200 stays 1200.
                long newCValue = (oldCValue >= startID) ? oldCValue : oldCValue + startID;
                cValue = new Long(newCValue);
            }
            LOGGER.log(Level.FINER, "Updated ColumnValue :::::: " + cValue);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return cValue;
    }

}
