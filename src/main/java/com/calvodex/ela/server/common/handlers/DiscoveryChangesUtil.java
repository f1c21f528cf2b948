/*
 * Manages temporary tables that copy a base table's columns, and builds rows that describe
 * discovery changes. createTempTable either empties an existing table or creates a new one with
 * the base table's columns and primary key, and dropTempTable removes it afterwards.
 * addToDiscoveryChangesTable only appends rows to a caller-supplied DataObject, on managed
 * servers, and leaves persisting them to the caller.
 */
package com.calvodex.ela.server.common.handlers;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;

import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DiscoveryChangesUtil {
    private static final int BATCH_SIZE = 50;
    private static final Logger LOGGER = Logger.getLogger(DiscoveryChangesUtil.class.getName());
    
    /**
     * createTempTable relies on this delete with a null Criteria to empty a temp table it reuses.
     */
    public static void deleteData(String tableName) throws DataAccessException {
        DataAccess.delete(tableName, (Criteria) null);
    }
    
    public static void createTempTable(String baseTableName, String newTableName) throws MetaDataException, DataAccessException, SQLException {
        // An existing table is reused without comparing its definition to the base table, so it
        // keeps the column layout from when it was first created.
        if (MetaDataUtil.getTableDefinitionByName(newTableName) != null) {
            LOGGER.log(Level.FINE, "{0} already exists, so deleting the data", newTableName);
            DiscoveryChangesUtil.deleteData(newTableName);
            return;
        }
        LOGGER.info("Creating Temp table : " + newTableName);
        // The base table must already be defined; otherwise tableDef is null and the next calls
        // throw.
        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(baseTableName);
        TableDefinition tempDef = new TableDefinition();
        tempDef.setTableName(newTableName);
        PrimaryKeyDefinition oldPK = tableDef.getPrimaryKey();
        List<String> primaryCols = oldPK.getColumnList();
        PrimaryKeyDefinition newPK = new PrimaryKeyDefinition();
        // For example, a temp table named "Hostdtemp7" gets the primary key name "Hostdtemp7_PK".
        newPK.setName(newTableName + "_PK");
        for (Object columnName : tableDef.getColumnNames()) {
            ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName.toString());
            ColumnDefinition tempColDef = new ColumnDefinition();
            tempColDef.setColumnName(colDef.getColumnName());
            tempColDef.setDescription(colDef.getDescription());
            tempColDef.setDataType(colDef.getDataType());
            tempColDef.setMaxLength(colDef.getMaxLength());
            // Only the name, description, data type and maximum length are copied, and every
            // column is made nullable regardless of the base definition.
            tempColDef.setNullable(true);
            tempDef.addColumnDefinition(tempColDef);
            // Key columns are added in the table's column order, which can differ from the order
            // in the base key.
            if (primaryCols.contains(tempColDef.getColumnName())) {
                newPK.addColumnName(tempColDef.getColumnName());
            }
        }
        newPK.setTableName(newTableName);
        tempDef.setPrimaryKey(newPK);
        // The table is created under the module name "EventLogAnalyzer".
        PersistenceDBUtil.getPersistenceLite().createTable("EventLogAnalyzer", tempDef);
    }
    
    public static void addToDiscoveryChangesTable(DataObject discoveryChangesDo, JSONObject changesRow, int changeType, int objectType)
     {
        try {
        // Outside a managed server, nothing is recorded.
        if (! DistributedSystemProperties.getInstance().isManagedServer()) {
            return;
        }
        Row discoveryChangesRow = new Row("DiscoveryChanges");   
        // CHANGES holds the row's JSON text, and SYNC_TIME holds the current time in epoch
        // milliseconds.
        discoveryChangesRow.set("CHANGES", changesRow.toString());
        discoveryChangesRow.set("CHANGES_TYPE", changeType);
        discoveryChangesRow.set("OBJECT_TYPE", objectType);
        discoveryChangesRow.set("SYNC_TIME", System.currentTimeMillis());
        // The row is only added in memory; it reaches the database when the caller flushes the
        // DataObject.
        discoveryChangesDo.addRow(discoveryChangesRow);
        } catch (Exception e) {
            // Exceptions are printed and not thrown, so a row that fails is dropped and the caller
            // carries on.
            e.printStackTrace();
        }
    }
    
    public static void dropTempTable(String tempTableName) throws DataAccessException, SQLException, MetaDataException {
        // Can be called when the table does not exist, in which case it does nothing.
        if (MetaDataUtil.getTableDefinitionByName(tempTableName) != null) {
            PersistenceDBUtil.getPersistenceLite().dropTable(tempTableName);
            LOGGER.info("Successfully dropped tempTable : " + tempTableName);
        }
    }
}
