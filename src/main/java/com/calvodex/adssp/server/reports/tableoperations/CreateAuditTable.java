/*
 * Builds and creates a database table from the JSON description stored under the table's
 * upper-cased name in AuditMgmtUtil.auditTables. create makes an empty TableDefinition with the
 * given name, has fillColumns add columns, indexes, foreign keys, an identity column and a primary
 * key to it, and then passes it to the persistence layer's createTable under the "adssp" module.
 * fillColumns logs and swallows its own exceptions, so create still calls createTable with
 * whatever had been added before the failure. create reports failure only by returning false.
 */
package com.calvodex.adssp.server.reports.tableoperations;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.reports.AuditMgmtUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Creates the Audit table given the table name
 *
 * This uses the auditTables map to create the Audit tables
 */

public class CreateAuditTable {

    private static final Logger LOGGER = Logger.getLogger(CreateAuditTable.class.getName());
    /**
     * Creates the audit table in DB
     * @param tableName Table name to be created
     * @return true if the table was created, false otherwise
     */
    public static boolean create(String tableName) {
        try {
            TableDefinition tableDef = new TableDefinition();
            tableDef.setTableName(tableName);
            fillColumns(tableDef);
            DBUtil.getPersistence().createTable("adssp", tableDef);
            return true;
        } catch (Exception e) {
            // Any exception from createTable lands here, including one caused by an incompletely
            // filled definition, and is reported only as false.
            LOGGER.log(Level.INFO, "Exception message :  " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Fills the new Audit table columns
     *
     * @param def TableDefinition of the Table object
     */
    private static void fillColumns(TableDefinition def) {
        try {
            // The description map is keyed by upper-case names. This upper-cased form is also used
            // in the foreign key, generator and primary key names built below.
            String tableName = def.getTableName().toUpperCase();
            // Called before the static auditTables map is read; the returned instance itself is
            // not used.
            AuditMgmtUtil.getInstance();
            JSONObject table = (JSONObject) AuditMgmtUtil.auditTables.get(tableName);
            JSONObject columns = table.getJSONObject("COLUMNS");
            String[] columnNames = JSONObject.getNames(columns);
            // INDEX must be stored as a Java String[] object inside the JSON. A JSONArray in that
            // slot would make this cast throw.
            String[] indexColumns = (String[]) table.get("INDEX");
            // Null when the description has no PK entry.
            String uniqueKeyColumnName = table.optString("PK", null);
            for (int i = 0; i < columnNames.length; i++) {
                ColumnDefinition coldef = new ColumnDefinition();
                JSONObject column = columns.getJSONObject(columnNames[i]);
                boolean nullable = true;
                String type = column.optString("type", null);
                coldef.setColumnName(columnNames[i]);
                coldef.setDescription(column.optString("desc", null));
                coldef.setDataType(type);
                if (column.has("length")) {
                    // The maximum length is set only when the description gives one; otherwise the
                    // ColumnDefinition default stays.
                    coldef.setMaxLength(column.getInt("length"));
                }
                if (column.has("default")) {
                    // A default is applied only to BIGINT and INTEGER columns (read as an int) and
                    // to NCHAR columns (read as a string). For any other type a "default" entry is
                    // ignored.
                    if (type.equalsIgnoreCase("BIGINT") || type.equalsIgnoreCase("INTEGER")) {
                        coldef.setDefaultValue(column.getInt("default"));
                    }
                    if (type.equalsIgnoreCase("NCHAR")) {
                        coldef.setDefaultValue(column.optString("default", null));
                    }
                }
                if (column.has("nullable")) {
                    nullable = column.getBoolean("nullable");
                }
                // Columns are nullable unless the description explicitly says "nullable": false.
                coldef.setNullable(nullable);
                def.addColumnDefinition(coldef);
            }
            // Each INDEX entry becomes its own single-column index. For example, USER_NAME yields
            // an index named USER_NAMEIndex followed by the current millisecond clock, so
            // recreating the table produces new index names.
            for (int i = 0; i < indexColumns.length; i++) {
                IndexDefinition iDef = new IndexDefinition();
                iDef.addColumn(indexColumns[i]);
                iDef.setName(indexColumns[i] + "Index" + System.currentTimeMillis());
                def.addIndex(iDef);
            }

            if (table.has("FK")) {
                // Each FK row holds {referenced table, referenced column, local column}. A null
                // value returns at once, which also skips the identity column and primary key
                // added below.
                String[][] fk = (String[][]) table.get("FK");
                if (fk == null) {
                    return;
                }
                for (int i = 0; i < fk.length; i++) {
                    String refTable = fk[i][0]; //Referenced Table
                    String refColumn = fk[i][1]; //Referenced Column
                    String localColumn = fk[i][2]; //Local column name
                    // The referenced table must already have metadata known to MetaDataUtil.
                    TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(refTable);
                    ColumnDefinition rcd = tableDefinition.getColumnDefinitionByName(refColumn);
                    ColumnDefinition cd = new ColumnDefinition();
                    cd.setColumnName(localColumn);
                    cd.setTableName(tableName);
                    // The local column copies the referenced column's type, display name and
                    // length, so both sides of the key match.
                    cd.setDataType(rcd.getDataType());
                    cd.setDisplayName(rcd.getDisplayName());
                    cd.setMaxLength(rcd.getMaxLength());
                    cd.setKey(true);
                    cd.setRootColumn(rcd);
                    ForeignKeyColumnDefinition fkc = new ForeignKeyColumnDefinition();
                    fkc.setLocalColumnDefinition(cd);
                    fkc.setReferencedColumnDefinition(rcd);
                    ForeignKeyDefinition fkDef = new ForeignKeyDefinition();
                    fkDef.setName(tableName + "_FK" + System.currentTimeMillis());
                    fkDef.setMasterTableName(refTable);
                    fkDef.setBidirectional(false);
                    fkDef.addForeignKeyColumns(fkc);
                    fkDef.setConstraints(1);
                    def.addForeignKey(fkDef);
                }
            }
            //Adding the identity column
            ColumnDefinition uniqueColumnDefinition = new ColumnDefinition();
            // The identity column is a non-null BIGINT. Its values come from a generator named
            // "<TABLENAME>.<PK>"; for example, table AUDIT_X with PK LOG_ID uses "AUDIT_X.LOG_ID".
            // MoveRecreateTableHandler clears the generator name built from table name and PK
            // before it recreates the table.
            uniqueColumnDefinition.setColumnName(uniqueKeyColumnName);
            uniqueColumnDefinition.setDescription("Unique ID");
            uniqueColumnDefinition.setDataType("BIGINT");
            uniqueColumnDefinition.setNullable(false);
            UniqueValueGeneration uniqGen = new UniqueValueGeneration();
            uniqGen.setGeneratorName(tableName + "." + uniqueKeyColumnName);
            uniqGen.setNameColumn(uniqueKeyColumnName);
            uniqueColumnDefinition.setUniqueValueGeneration(uniqGen);
            def.addColumnDefinition(uniqueColumnDefinition);
            // The primary key covers only the generated identity column.
            PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
            pkDef.setName(tableName + "_PK" + System.currentTimeMillis());
            pkDef.addColumnName(uniqueKeyColumnName);
            pkDef.setTableName(tableName);
            def.setPrimaryKey(pkDef);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exeption in FillColumns ", e);
        }
    }
    
}
