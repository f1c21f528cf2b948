/*
 * Creates, alters and drops per-server report tables whose schemas come from template table
 * definitions in the persistence metadata. createReportsTable names each table as TABLE_PREFIX +
 * "_" + serverId and clones a template through createTemplateTable and setTableDefinition; for
 * storage type 2 it also registers a data repository built by getDataRepositoryForPrefix.
 * deleteReportsTable undoes this: it drops the lookup tables listed in DspMetaTable, then the
 * repository, then the main table. The remaining methods add columns to existing tables, either as
 * raw SQL guarded by a DspSystemParams flag or through AlterTableQuery objects. The only state in
 * this class is the static logger; everything else lives in the database.
 */
package com.calvodex.fap.common.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.calvodex.fap.common.server.util.DataTableUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static helpers; no instance state beyond the shared logger.
 */
public class TemplateTableHandler {

    private static Logger logger = Logger.getLogger(TemplateTableHandler.class.getName());

    
    /**
     * Passes dataObj to update first, then clones the definition of templateTable under the name
     * tableName. The update runs before the table is created, so if creation throws, the method
     * returns false after dataObj has already been written. Any exception is printed and turned
     * into false; createReportsTable passes an empty WritableDataObject here and ignores the
     * result.
     */
    public static boolean createTemplateTable(String templateTable, String tableName, DataObject dataObj, Object serverid) {
        try {
            
            logger.info(" the table is being created for" + serverid + "");
            Table.getTable("FAP_FILEINFO_REPORT");
            // The Row is built only to read its table name back, which is templateTable, for the
            // metadata lookup.
            Row dataRow = new Row(templateTable);
            CommonUtil.getPersistence().update(dataObj);
            setTableDefinition(MetaDataUtil.getTableDefinitionByName(dataRow.getTableName()), tableName, serverid);
            logger.info("THE TABLE .." + templateTable + "" + tableName + " IS ADDED  ........");
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    
    
    /**
     * Reads the referenceTable rows selected by the OBJECT_GUID criteria, sets SERVER_ID on the
     * first row only, and writes the DataObject back in one update.
     */
    private static void updateServerId(Object guid, Object serverId, String referenceTable) throws Exception {


        Criteria criteria = new Criteria(Column.getColumn(referenceTable, "OBJECT_GUID"), guid, 0);
        DataObject fsObj = CommonUtil.getPersistence().get(referenceTable, criteria);
        Row row = fsObj.getFirstRow(referenceTable);
        row.set("SERVER_ID", serverId);
        fsObj.updateRow(row);
        CommonUtil.getPersistence().update(fsObj);
    }

    
    
    
    /**
     * Clones the template definition and renames the clone's primary key, unique keys and indexes
     * after tableName before creating it. For example, tableName "FapAuditReport_12" yields
     * FapAuditReport_12_PK, FapAuditReport_12_UK1, FapAuditReport_12_UK2 and
     * FapAuditReport_12_IDX1. Naming every constraint after the new table gives each created copy
     * its own constraint names instead of the template's.
     */
    private static void setTableDefinition(TableDefinition tdtemplate, String tableName, Object serverid) throws Exception {


        TableDefinition td = (TableDefinition) tdtemplate.clone();
        PrimaryKeyDefinition pk = td.getPrimaryKey();
        logger.info(" The uVH Vvalue is  " + serverid.toString() + "");
        pk.setName(tableName + "_PK");
        // Unique keys and indexes each keep their own counter starting at 1, in list order; a null
        // list is skipped.
        List<UniqueKeyDefinition> ukList = td.getUniqueKeys();
        if (ukList != null) {
            int index = 1;
            for (UniqueKeyDefinition uk : ukList) {
                uk.setName(tableName + "_UK" + index++);
            }
        }

        List<IndexDefinition> indexDefinitions = td.getIndexes();
        if (indexDefinitions != null) {
            int index = 1;
            for (IndexDefinition indexDefinition : indexDefinitions) {
                
                indexDefinition.setName(tableName + "_IDX" + index++);
            }
        }

        
        td.setTableName(tableName);
        // The template must define a UNIQUE_ID column, because its definition is modified without
        // a null check.
        ColumnDefinition cd = td.getColumnDefinitionByName("UNIQUE_ID");
        cd.setTableName(tableName);
        
        // The generator name is per table, for example "FapAuditReport_12.UNIQUE_ID", so each
        // created table draws UNIQUE_ID values from its own generator rather than the template's.
        UniqueValueGeneration uvg = new UniqueValueGeneration();
        uvg.setGeneratorName(tableName + ".UNIQUE_ID");
        cd.setUniqueValueGeneration(uvg);

        // The table is created under the "DsFramework" module using the modified clone.
        DataAccess.createTable("DsFramework", td);

    }

    
    /**
     * Returns true when referenceTable holds at least one row for the criteria on OBJECT_GUID. A
     * failed lookup is printed and also yields false, so callers cannot tell an error from an
     * absent entry.
     */
    public static boolean isTableCreated(Object objectGuid, String referenceTable) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(referenceTable, "OBJECT_GUID"), objectGuid, 0);
            DataObject fsObj = CommonUtil.getPersistence().get(referenceTable, criteria);
            return (fsObj.size(referenceTable) > 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        logger.log(Level.INFO, "Returning False");
        return false;
    }

    /**
     * Uses a DspSystemParams row named "AlterAuditTable" + audit table name as a one-time flag:
     * PARAM_VALUE holds a number passed as end_index to getMetaDataTableList, or "-" once the work
     * is done. If no row exists, nothing happens. For each listed lookup table it first adds an
     * older set of columns, then a newer set. Setting the flag to "-" at the end makes later calls
     * skip the work.
     */
    public static void checkAlterTableBug(Long serverId) throws DataAccessException {
        String auditTableName = DataTableUtil.getAuditReportTableName(serverId);
        logger.log(Level.INFO, "Alter Table Bug Check TableName : " + serverId + auditTableName + "Time :" + System.currentTimeMillis());
        DataObject dObj = CommonUtil.getPersistence().get("DspSystemParams", new Criteria(Column.getColumn("DspSystemParams", "PARAM_NAME"), "AlterAuditTable" + auditTableName, 0));
        if (!dObj.isEmpty()) {
            logger.log(Level.INFO, "Alter Table IN : " + auditTableName);
            Row r = dObj.getFirstRow("DspSystemParams");
            // Any PARAM_VALUE other than "-" must parse as a long, or parseLong throws
            // NumberFormatException out of this method.
            if (r != null && !"-".equals(r.get("PARAM_VALUE"))) {
                ArrayList<String> metataTableNameArrayList = getMetaDataTableList(auditTableName, Long.parseLong(r.get("PARAM_VALUE").toString()));
                logger.log(Level.INFO, "Meta tables to be updated: " + metataTableNameArrayList);
                for (String metataTableString : metataTableNameArrayList) {
                    // A failure here, for example because the columns already exist, is logged and
                    // ignored so the second ALTER still runs.
                    try {
                        String alterTableQuery = "alter table " + metataTableString + " add PROFILE_ID bigint, add USER_ID bigint, add OLD_SACL citext, add NEW_SACL citext, add DIFF_SACL citext, add FILE_SIZE bigint,add CLIENT_IP citext,add CLIENT_HOST citext, add OWNER_INFO citext, add OTHERINFO_1 citext,add OTHERINFO_2 citext";
                        logger.log(Level.INFO, "Query for altering table : " + alterTableQuery);
                        QueryUtil.executeSingleQuery(metataTableString, alterTableQuery);
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Error in adding older columns : " + e);
                    }
                    // This ALTER is outside any try, so a failure leaves the method before the
                    // flag is set to "-" and the whole run repeats on the next call.
                    String alterAuditReportTableQuery = "alter table " + metataTableString + " add IS_SENSITIVE_DATA boolean, add FILETYPE_EXTENSION citext, add FILETYPE_CATEGORY citext, add ACCESS_FORM bigint, add EVENT_GENERATED_BY bigint, add LOGIN_ID bigint, add LOGIN_NAME citext, add OWNER_SID citext,add IS_USB_EVENT boolean";
                    logger.log(Level.INFO, "Query for altering table : " + alterAuditReportTableQuery);
                    QueryUtil.executeSingleQuery(metataTableString, alterAuditReportTableQuery);
                }
                // If getMetaDataTableList returned an empty list, the loop does nothing and the
                // flag is still marked done here.
                r.set("PARAM_VALUE", "-");
                dObj.updateRow(r);
                CommonUtil.getPersistence().update(dObj);
            }
        }
        logger.log(Level.INFO, "Alter Table Bug Completed" + System.currentTimeMillis());
    }

    /**
     * Same flow as checkAlterTableBug, but for the alert table named by
     * DataTableUtil.getAlertReportTableName("FapAlertReport", serverId). Its flag row is
     * "AlterAlertTable" + that name; the column lists sent to the lookup tables are identical to
     * the audit ones.
     */
    public static void checkAlterAlertTableBug(Long serverId) throws DataAccessException {
        String alertTableName = DataTableUtil.getAlertReportTableName("FapAlertReport", serverId);
        logger.log(Level.INFO, "Alter Alter Table Bug Check TableName : " + serverId + alertTableName + "Time :" + System.currentTimeMillis());
        DataObject dObj = CommonUtil.getPersistence().get("DspSystemParams", new Criteria(Column.getColumn("DspSystemParams", "PARAM_NAME"), "AlterAlertTable" + alertTableName, 0));
        if (!dObj.isEmpty()) {
            logger.log(Level.INFO, "Alter Table IN : " + alertTableName);
            Row r = dObj.getFirstRow("DspSystemParams");
            if (r != null && !"-".equals(r.get("PARAM_VALUE"))) {
                ArrayList<String> metataTableNameArrayList = getMetaDataTableList(alertTableName, Long.parseLong(r.get("PARAM_VALUE").toString()));
                logger.log(Level.INFO, "Meta tables to be updated: " + metataTableNameArrayList);
                for (String metataTableString : metataTableNameArrayList) {
                    try {
                        String alterTableQuery = "alter table " + metataTableString + " add PROFILE_ID bigint, add USER_ID bigint, add OLD_SACL citext, add NEW_SACL citext, add DIFF_SACL citext, add FILE_SIZE bigint,add CLIENT_IP citext,add CLIENT_HOST citext, add OWNER_INFO citext, add OTHERINFO_1 citext,add OTHERINFO_2 citext";
                        logger.log(Level.INFO, "Query for altering alert table : " + alterTableQuery);
                        QueryUtil.executeSingleQuery(metataTableString, alterTableQuery);
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Error in adding older columns : " + e);
                    }
                    // Not wrapped in a try, so a failure here skips the flag update below and
                    // leaves the work to be repeated.
                    String alterAlertReportTableQuery = "alter table " + metataTableString + " add IS_SENSITIVE_DATA boolean, add FILETYPE_EXTENSION citext, add FILETYPE_CATEGORY citext, add ACCESS_FORM bigint, add EVENT_GENERATED_BY bigint, add LOGIN_ID bigint, add LOGIN_NAME citext, add OWNER_SID citext,add IS_USB_EVENT boolean";
                    logger.log(Level.INFO, "Query for altering alert table : " + alterAlertReportTableQuery);
                    QueryUtil.executeSingleQuery(metataTableString, alterAlertReportTableQuery);
                }
                r.set("PARAM_VALUE", "-");
                dObj.updateRow(r);
                CommonUtil.getPersistence().update(dObj);
            }
        }
        logger.log(Level.INFO, "Alter Alert Table Bug Completed" + System.currentTimeMillis());
    }

    /**
     * Selects DspMetaTable rows whose TABLE_NAME condition matches auditTableName and whose
     * END_INDEX satisfies the comparison against end_index, then collects their LOOKUP_TABLENAME
     * values. On DataAccessException the stack trace is printed and the names collected so far,
     * normally none, are returned.
     */
    private static ArrayList<String> getMetaDataTableList(String auditTableName, Long end_index) {
        ArrayList<String> tableNames = new ArrayList<>();
        Table baseTable = Table.getTable("DspMetaTable");
        SelectQuery sq = new SelectQueryImpl(baseTable);
        Criteria criteria = new Criteria(Column.getColumn("DspMetaTable", "TABLE_NAME"), auditTableName, 0);
        Criteria indexCriteria = new Criteria(Column.getColumn("DspMetaTable", "END_INDEX"), end_index, 6);
        sq.setCriteria(criteria.and(indexCriteria));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            Iterator iter = dataObject.getRows("DspMetaTable");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                tableNames.add((String) row.get("LOOKUP_TABLENAME"));
            }
        } catch (DataAccessException ex) {
            ex.printStackTrace();
        }
        return tableNames;
    }

    /**
     * Builds one alter query per table and applies both. The audit table gets PROFILE_ID plus the
     * shared columns; the alert table gets the shared columns without PROFILE_ID, plus
     * ALERT_DISPLAY, THRESHOLD_COUNT and TUID. Both tables then have USERNAME, SERVERNAME and
     * MESSAGE redefined as NCHAR with lengths 256, 256 and 250. The alert table is altered first,
     * so if that alter throws, the audit table is left unchanged.
     */
    public static void alterDataTables(String auditTableName, String alertTableName) throws QueryConstructionException, DataAccessException, SQLException {
        logger.log(Level.INFO, "Start Time " + auditTableName + " -- > " + System.currentTimeMillis());
        AlterTableQuery alterDataTable = new AlterTableQueryImpl(auditTableName);
        AlterTableQuery alterAlertTable = new AlterTableQueryImpl(alertTableName);
        ColumnDefinition columnDefinition;
        // A fresh ColumnDefinition is made for each column, and most instances are added to both
        // queries.
        columnDefinition = new ColumnDefinition();
        columnDefinition.setColumnName("PROFILE_ID");
        columnDefinition.setDataType("BIGINT");
        columnDefinition.setNullable(true);
        columnDefinition.setUnique(false);
        alterDataTable.addColumn(columnDefinition);
        columnDefinition = new ColumnDefinition();
        columnDefinition.setColumnName("USER_ID");
        columnDefinition.setDataType("BIGINT");
        columnDefinition.setNullable(true);
        columnDefinition.setUnique(false);
        alterDataTable.addColumn(columnDefinition);
        alterAlertTable.addColumn(columnDefinition);
        columnDefinition = new ColumnDefinition();
        columnDefinition.setColumnName("OLD_SACL");
        columnDefinition.setDataType("NCHAR");
        // OLD_SACL, NEW_SACL, DIFF_SACL, OWNER_INFO and both OTHERINFO columns use length -1,
        // while CLIENT_IP and CLIENT_HOST use 256.
        columnDefinition.setMaxLength(-1);
        columnDefinition.setNullable(true);
        columnDefinition.setUnique(false);
        alterDataTable.addColumn(columnDefinition);
        alterAlertTable.addColumn(columnDefinition);
        columnDefinition = new ColumnDefinition();
        columnDefinition.setColumnName("NEW_SACL");
        columnDefinition.setDataType("NCHAR");
        columnDefinition.setMaxLength(-1);
        columnDefinition.setNullable(true);
        columnDefinition.setUnique(false);
        alterDataTable.addColumn(columnDefinition);
        alterAlertTable.addColumn(columnDefinition);
        columnDefinition = new ColumnDefinition();
        columnDefinition.setColumnName("DIFF_SACL");
        columnDefinition.setDataType("NCHAR");
        columnDefinition.setMaxLength(-1);
        columnDefinition.setNullable(true);
        columnDefinition.setUnique(false);
        alterDataTable.addColumn(columnDefinition);
        alterAlertTable.addColumn(columnDefinition);
        columnDefinition = new ColumnDefinition();
        columnDefinition.setColumnName("FILE_SIZE");
        columnDefinition.setDataType("BIGINT");
        columnDefinition.setNullable(true);
        columnDefinition.setUnique(false);
        alterDataTable.addColumn(columnDefinition);
        alterAlertTable.addColumn(columnDefinition);
        columnDefinition = new ColumnDefinition();
        columnDefinition.setColumnName("CLIENT_IP");
        columnDefinition.setDataType("NCHAR");
        columnDefinition.setMaxLength(256);
        columnDefinition.setNullable(true);
        columnDefinition.setUnique(false);
        alterDataTable.addColumn(columnDefinition);
        alterAlertTable.addColumn(columnDefinition);
        columnDefinition = new ColumnDefinition();
        columnDefinition.setColumnName("CLIENT_HOST");
        columnDefinition.setDataType("NCHAR");
        columnDefinition.setMaxLength(256);
        columnDefinition.setNullable(true);
        columnDefinition.setUnique(false);
        alterDataTable.addColumn(columnDefinition);
        alterAlertTable.addColumn(columnDefinition);
        columnDefinition = new ColumnDefinition();
        columnDefinition.setColumnName("OWNER_INFO");
        columnDefinition.setDataType("NCHAR");
        columnDefinition.setMaxLength(-1);
        columnDefinition.setNullable(true);
        columnDefinition.setUnique(false);
        alterDataTable.addColumn(columnDefinition);
        alterAlertTable.addColumn(columnDefinition);
        columnDefinition = new ColumnDefinition();
        columnDefinition.setColumnName("OTHERINFO_1");
        columnDefinition.setDataType("NCHAR");
        columnDefinition.setMaxLength(-1);
        columnDefinition.setNullable(true);
        columnDefinition.setUnique(false);
        alterDataTable.addColumn(columnDefinition);
        alterAlertTable.addColumn(columnDefinition);
        columnDefinition = new ColumnDefinition();
        columnDefinition.setColumnName("OTHERINFO_2");
        columnDefinition.setDataType("NCHAR");
        columnDefinition.setMaxLength(-1);
        columnDefinition.setNullable(true);
        columnDefinition.setUnique(false);
        alterDataTable.addColumn(columnDefinition);
        alterAlertTable.addColumn(columnDefinition);
        columnDefinition = new ColumnDefinition();
        columnDefinition.setColumnName("ALERT_DISPLAY");
        columnDefinition.setDataType("BOOLEAN");
        columnDefinition.setNullable(true);
        columnDefinition.setUnique(false);
        alterAlertTable.addColumn(columnDefinition);
         columnDefinition = new ColumnDefinition();
        columnDefinition.setColumnName("THRESHOLD_COUNT");
        columnDefinition.setDataType("BIGINT");
        // If setting the default throws MetaDataException, the trace is printed and the column is
        // still added, without a default.
        try{
			columnDefinition.setDefaultValue(0);
		} catch (MetaDataException e) {
			e.printStackTrace();
		}
	columnDefinition.setNullable(true);
	columnDefinition.setUnique(false);
	alterAlertTable.addColumn(columnDefinition);
	columnDefinition = new ColumnDefinition();
	columnDefinition.setColumnName("TUID");
	columnDefinition.setDataType("BIGINT");
	// Same handling as THRESHOLD_COUNT: on failure TUID is added without its default of 0.
	try {
		columnDefinition.setDefaultValue(0);
	} catch (MetaDataException e) {
		e.printStackTrace();
	}
	columnDefinition.setNullable(true);
	columnDefinition.setUnique(false);
	alterAlertTable.addColumn(columnDefinition);      
        // Each modified column needs a complete definition that carries its own table name, so
        // separate objects are built for the audit and the alert table.
        ColumnDefinition auditCD=new ColumnDefinition();
        auditCD.setColumnName("USERNAME");
        auditCD.setDataType("NCHAR");
        auditCD.setMaxLength(256);
        auditCD.setTableName(auditTableName);
        alterDataTable.modifyColumn("USERNAME", auditCD);
        ColumnDefinition alertCD=new ColumnDefinition();
        alertCD.setColumnName("USERNAME");
        alertCD.setDataType("NCHAR");
        alertCD.setMaxLength(256);
        alertCD.setTableName(alertTableName);
        alterAlertTable.modifyColumn("USERNAME", alertCD);
        
        auditCD=new ColumnDefinition();
        auditCD.setColumnName("SERVERNAME");
        auditCD.setDataType("NCHAR");
        auditCD.setMaxLength(256);
        auditCD.setTableName(auditTableName);
        alterDataTable.modifyColumn("SERVERNAME", auditCD);
        alertCD=new ColumnDefinition();
        alertCD.setColumnName("SERVERNAME");
        alertCD.setDataType("NCHAR");
        alertCD.setMaxLength(256);
        alertCD.setTableName(alertTableName);
        alterAlertTable.modifyColumn("SERVERNAME", alertCD);
        
        auditCD=new ColumnDefinition();
        auditCD.setColumnName("MESSAGE");
        auditCD.setDataType("NCHAR");
        auditCD.setMaxLength(250);
        auditCD.setTableName(auditTableName);
        // Only the audit MESSAGE definition is marked nullable; the alert MESSAGE definition does
        // not set it.
        auditCD.setNullable(true);
        alterDataTable.modifyColumn("MESSAGE", auditCD);
        alertCD=new ColumnDefinition();
        alertCD.setColumnName("MESSAGE");
        alertCD.setDataType("NCHAR");
        alertCD.setMaxLength(250);
        alertCD.setTableName(alertTableName);
        alterAlertTable.modifyColumn("MESSAGE", alertCD);
        // The SQL is generated only for logging, before either alter runs.
        logger.log(Level.INFO, RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(alterAlertTable));
        logger.log(Level.INFO, RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(alterDataTable));
        logger.log(Level.INFO, "BEFORE ALTER TIME" + System.currentTimeMillis());
        DataAccess.alterTable(alterAlertTable);
        logger.log(Level.INFO, "After Alert Alter Table  ALTER TIME" + System.currentTimeMillis());

        DataAccess.alterTable(alterDataTable);
        logger.log(Level.INFO, "After data alter table ALTER TIME" + System.currentTimeMillis());
    }

    /**
     * Adds nine columns to one audit or alert table, but only when TableDetails has an entry for
     * tableName; otherwise it only logs. Whether the metadata already lists FILETYPE_EXTENSION
     * decides the path. If it does, only the generated SQL runs against the database. If it does
     * not, the nine columns are dropped from the database first and then added through
     * DataAccess.alterTable. Exceptions inside that decision are logged and swallowed, while a
     * failed TableDetails read propagates.
     */
    public static void alterAuditAndAlertTables(String tableName) throws QueryConstructionException, DataAccessException, SQLException {
        logger.log(Level.INFO, "Start Time " + tableName + " -- > " + System.currentTimeMillis());
        Criteria criteria=new Criteria(Column.getColumn("TableDetails", "TABLE_NAME") , tableName, 0);
        DataObject dObj=CommonUtil.getPersistence().get("TableDetails" , criteria);
        if(dObj.isEmpty()){
            logger.log(Level.INFO,         " Table entry not present in tabledetails -"+tableName);
        }
        else
        {
        AlterTableQuery alterDataTable = new AlterTableQueryImpl(tableName);
        ColumnDefinition columnDefinition;
        columnDefinition = new ColumnDefinition();
        columnDefinition.setColumnName("IS_SENSITIVE_DATA");
        columnDefinition.setDataType("BOOLEAN");
        columnDefinition.setNullable(true);
        columnDefinition.setUnique(false);
        alterDataTable.addColumn(columnDefinition);
        columnDefinition = new ColumnDefinition();
        columnDefinition.setColumnName("FILETYPE_EXTENSION");
        columnDefinition.setDataType("NCHAR");
        columnDefinition.setMaxLength(-1);
        columnDefinition.setNullable(true);
        columnDefinition.setUnique(false);
        alterDataTable.addColumn(columnDefinition);
        columnDefinition = new ColumnDefinition();
        columnDefinition.setColumnName("FILETYPE_CATEGORY");
        columnDefinition.setDataType("NCHAR");
        columnDefinition.setMaxLength(-1);
        columnDefinition.setNullable(true);
        columnDefinition.setUnique(false);
        alterDataTable.addColumn(columnDefinition);
        columnDefinition = new ColumnDefinition();
        columnDefinition.setColumnName("ACCESS_FORM");
        columnDefinition.setDataType("BIGINT");
        columnDefinition.setNullable(true);
        columnDefinition.setUnique(false);
        alterDataTable.addColumn(columnDefinition);
        columnDefinition = new ColumnDefinition();
        columnDefinition.setColumnName("EVENT_GENERATED_BY");
        columnDefinition.setDataType("BIGINT");
        columnDefinition.setNullable(true);
        columnDefinition.setUnique(false);
        alterDataTable.addColumn(columnDefinition);
        columnDefinition = new ColumnDefinition();
        columnDefinition.setColumnName("LOGIN_ID");
        columnDefinition.setDataType("BIGINT");
        columnDefinition.setNullable(true);
        columnDefinition.setUnique(false);
        alterDataTable.addColumn(columnDefinition);
        columnDefinition = new ColumnDefinition();
        columnDefinition.setColumnName("LOGIN_NAME");
        columnDefinition.setDataType("NCHAR");
         columnDefinition.setMaxLength(-1);
        columnDefinition.setNullable(true);
        columnDefinition.setUnique(false);
        alterDataTable.addColumn(columnDefinition);
        columnDefinition = new ColumnDefinition();
        columnDefinition.setColumnName("OWNER_SID");
        columnDefinition.setDataType("NCHAR");
         columnDefinition.setMaxLength(-1);
        columnDefinition.setNullable(true);
        columnDefinition.setUnique(false);
        alterDataTable.addColumn(columnDefinition);
        columnDefinition = new ColumnDefinition();
        columnDefinition.setColumnName("IS_USB_EVENT");
        columnDefinition.setDataType("BOOLEAN");
        columnDefinition.setNullable(true);
        columnDefinition.setUnique(false);
        alterDataTable.addColumn(columnDefinition);         
        // FILETYPE_EXTENSION alone stands in for all nine columns when deciding which path to
        // take.
        try{
            Row row=new Row(tableName);
            // A new Row for tableName lists the columns defined in the metadata for that table,
            // not those in the database.
            List<String> columns=row.getColumns();
            // Columns already known to the metadata: only the database needs them
            if(columns.contains("FILETYPE_EXTENSION")){
                    logger.log(Level.INFO,         "Newly added column present for this table -"+tableName);
                    String addColumnQuery=RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(alterDataTable);
                    logger.log(Level.INFO,         "Alter query for adding newly added column-"+tableName);
                     QueryUtil.executeSingleQuery("addding newly added column",addColumnQuery);
                      logger.log(Level.INFO,         " add column query executed successfully -"+tableName);
            } else
            {
                logger.log(Level.INFO,     "Newly added column not present for this table -"+tableName+" .Going to add new columns");
                // Dropping first means that columns the database may already have, while the
                // metadata lacks them, don't make the later add fail.
                AlterTableQuery deleteColumnQuery = new AlterTableQueryImpl(tableName);
                deleteColumnQuery.removeColumn("IS_SENSITIVE_DATA");
                deleteColumnQuery.removeColumn("FILETYPE_EXTENSION");
                deleteColumnQuery.removeColumn("FILETYPE_CATEGORY");
                deleteColumnQuery.removeColumn("ACCESS_FORM");
                deleteColumnQuery.removeColumn("EVENT_GENERATED_BY");
                deleteColumnQuery.removeColumn("LOGIN_ID");
                deleteColumnQuery.removeColumn("LOGIN_NAME");
                deleteColumnQuery.removeColumn("OWNER_SID");
                deleteColumnQuery.removeColumn("IS_USB_EVENT");
                String dropQuery=RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(deleteColumnQuery);
                logger.log(Level.INFO,         "Alter query for removing newly added column-"+dropQuery);
                // A failed drop, for example when the columns are absent from the database, is
                // logged and the add still proceeds.
                try{
                QueryUtil.executeSingleQuery("Dropping newly added column",dropQuery);
                logger.log(Level.INFO,         " Drop query executed successfully -"+tableName);
                }
                catch(Exception ex){
                    logger.log(Level.INFO,         "No column in mickey and DB -"+ex.getMessage());
                }
                logger.log(Level.INFO, "Alter Add query - "+RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(alterDataTable));
                logger.log(Level.INFO, "BEFORE ALTER TIME" + System.currentTimeMillis());
                 // Runs only on this path, after the drop attempt.
                 DataAccess.alterTable(alterDataTable);
                 logger.log(Level.INFO, "After data alter table ALTER TIME" + System.currentTimeMillis());
            }
        }       
        catch(Exception ex){
        logger.log(Level.INFO, "Exception in pre validation"+ex.getMessage());
        }
        }   
    }
    
    /**
     * For each prefix map it creates the table TABLE_PREFIX + "_" + serverId from
     * TEMPLATE_TABLE_NAME. For example, prefix "FapAuditReport" and server 12 give
     * "FapAuditReport_12". The map keys match those built by getPrefixTableList. An exception for
     * one map is printed and the loop moves on to the next map.
     */
    public static void createReportsTable(Long serverId , List<Map<String,Object>> prefixtableNamelist)throws Exception{              
        for (Map prefixTableMap : prefixtableNamelist) {
            try
            {
                DataObject dataObj = new WritableDataObject();
                String dataTable= (String)prefixTableMap.get("TABLE_PREFIX")+"_"+serverId;
                // The boolean result is not checked, so the repository step below runs whether or
                // not the table was created.
                createTemplateTable((String)prefixTableMap.get("TEMPLATE_TABLE_NAME"), dataTable, dataObj, serverId);
                // equals(2L) compares against a Long, so STORAGE_TYPE only matches when it is
                // stored as a Long with value 2. A null STORAGE_TYPE throws here and is caught for
                // this map only.
                if(prefixTableMap.get("STORAGE_TYPE").equals(2L)){                                
                    // The repository JSON is empty when no DspDETableConfiguration row exists for
                    // the prefix.
                    DE.DR().createDataRepository(getDataRepositoryForPrefix(dataTable,(String)prefixTableMap.get("TABLE_PREFIX")));
                }
                
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Only maps whose ON_SERVER_DELETE is true are processed, using the same TABLE_PREFIX + "_" +
     * serverId naming as createReportsTable. Order: lookup tables listed in DspMetaTable, then the
     * data repository for storage type 2, then the main table. The result of
     * deleteMetaTablesforMainTable is ignored, so the main table is dropped even if some lookup
     * drops failed. A null ON_SERVER_DELETE fails on unboxing and is caught for that map only.
     */
    public static void deleteReportsTable(Long serverId , List<Map<String,Object>> prefixtableNamelist)throws Exception{
       
        for (Map prefixTableMap : prefixtableNamelist) {
            try
            {   
                String dataTable = (String)prefixTableMap.get("TABLE_PREFIX");
                if((Boolean)prefixTableMap.get("ON_SERVER_DELETE")){
                    dataTable = dataTable+"_"+serverId;
                    deleteMetaTablesforMainTable(dataTable);
                    if(prefixTableMap.get("STORAGE_TYPE").equals(2L)){ 
                        DE.DR().deleteDataRepository(dataTable);
                    }
                    CommonUtil.getPersistence().dropTable(dataTable);                
                } 
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Selects DspMetaTable rows by TABLE_NAME and passes them to the Criteria overload.
     */
    private static boolean deleteMetaTablesforMainTable(String tableName) {        
        Criteria criteria = new Criteria(Column.getColumn("DspMetaTable","TABLE_NAME"),tableName,0);
        return deleteMetaTablesforMainTable(criteria);
    }
    
    /**
     * Drops each LOOKUP_TABLENAME with raw SQL, then writes the DataObject back. It returns FALSE
     * if any single drop, the read or the final update fails, and TRUE otherwise; an empty
     * selection returns TRUE after an update with no changes.
     */
    private static boolean deleteMetaTablesforMainTable(Criteria criteria) {
        String query;
        Row row;
        Boolean status = Boolean.TRUE;
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("DspMetaTable", criteria);
            Iterator<Row> iter = dataObject.getRows("DspMetaTable");
            while(iter.hasNext()){
                row = iter.next();
                try {
                    query = "DROP table "+row.get("LOOKUP_TABLENAME").toString();
                    logger.log(Level.INFO, "query is :"+query);
                    QueryUtil.executeSingleQuery("Droping meta tables :", query);
                    // iter.remove() runs only after a successful drop, so rows for tables that
                    // failed to drop stay in the DataObject written back below.
                    iter.remove();
                }
                catch(Exception e) {
                    logger.log(Level.SEVERE, "delete meta data table for row" + row, e);
                    status = Boolean.FALSE;
                }
                
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "delete meta data table", e);
            status = Boolean.FALSE;
        }
        return status;
    }
    
    
    /**
     * Copies repository settings from the DspDETableConfiguration row for prefixTable into a JSON
     * object for DE.DR().createDataRepository. The concrete tableName is used for dr_name,
     * repository_name, legacy_table_name and block_prefix. The only node listed is "localhost". If
     * no row matches, or a read or JSON error occurs, the object is returned empty or partly
     * filled.
     */
    private static JSONObject getDataRepositoryForPrefix(String tableName, String prefixTable) {
        JSONObject dataRepo = new JSONObject();
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("DspDETableConfiguration","REPOSITORY_PREFIX_TABLE"),prefixTable,0);
            DataObject preTableObj = CommonUtil.getPersistence().get("DspDETableConfiguration", criteria);
            if (!preTableObj.isEmpty()) {
                
                // getRow returns a single row, so only one configuration row per prefix is used.
                Row row = preTableObj.getRow("DspDETableConfiguration");
                dataRepo.put("dr_name", tableName);
                dataRepo.put("repository_name", tableName );
                dataRepo.put("repository_state", row.get("REPOSITORY_STATE"));
                dataRepo.put("repository_type", row.get("REPOSITORY_TYPE"));
                dataRepo.put("store_raw_data", row.get("STORE_RAW_DATA"));
                dataRepo.put("container_name", row.get("CONTAINER_NAME"));
                dataRepo.put("description", row.get("DESCRIPTION"));
                dataRepo.put("is_legacy", row.get("IS_LEGACY"));
                dataRepo.put("legacy_table_name", tableName);
                dataRepo.put("schema_name", row.get("SCHEMA_NAME"));
                dataRepo.put("block_prefix", tableName);
                dataRepo.put("block_main_hot_count", row.get("BLOCK_MAIN_HOT_COUNT"));
                dataRepo.put("block_main_hot_refresh_interval", row.get("BLOCK_MAIN_HOT_REFRESH_INTERVAL"));
                dataRepo.put("block_main_hot_rotation_type", row.get("BLOCK_MAIN_HOT_ROTATION_TYPE"));
                dataRepo.put("block_main_hot_rotation_size", row.get("BLOCK_MAIN_HOT_ROTATION_SIZE"));
                JSONArray jArray = new JSONArray();
                jArray.put("localhost");
                dataRepo.put("xnodes",jArray);
            }
        } catch (DataAccessException | JSONException e )
        {
            e.printStackTrace();
        }
        return dataRepo;
    }

    /**
     * Reads every DSPTablePrefixes row into a map with the keys TABLE_PREFIX, TEMPLATE_TABLE_NAME,
     * ON_SERVER_DELETE and STORAGE_TYPE. These are the keys createReportsTable and
     * deleteReportsTable read. On failure the maps collected so far are returned.
     */
    private static List<Map<String,Object>> getPrefixTableList() {
       List<Map<String,Object>> tableNameList = new ArrayList<>();
       try
       {
            DataObject preTableObj = CommonUtil.getPersistence().get("DSPTablePrefixes", (Criteria)null);
            if (!preTableObj.isEmpty()) {                
                Iterator<Row> iter = preTableObj.getRows("DSPTablePrefixes");              
                while (iter.hasNext()) {
                    Row row = iter.next();
                    Map<String,Object> tableNameMap = new HashMap<>();
                    tableNameMap.put("TABLE_PREFIX",row.get("TABLE_PREFIX"));
                    tableNameMap.put("TEMPLATE_TABLE_NAME",row.get("TEMPLATE_TABLE_NAME"));
                    tableNameMap.put("ON_SERVER_DELETE",row.get("ON_SERVER_DELETE"));
                    tableNameMap.put("STORAGE_TYPE",row.get("STORAGE_TYPE"));
                    tableNameList.add(tableNameMap);
                }
            }
       }catch(Exception ex){
            ex.printStackTrace();
       }
        return tableNameList;
   }
    
    /**
     * For each DspServers row it builds FapAuditReport_<SERVER_ID> and FapAlertReport_<SERVER_ID>,
     * for example FapAuditReport_7 and FapAlertReport_7, and passes both to
     * alterAuditAndAlertTables. The catch sits outside the loop, so an exception for one server,
     * such as a failed TableDetails read, stops the servers after it.
     */
    public static void checkAndAddMissedColumns() {
        try{               
            DataObject fsObj = DataAccess.get("DspServers", (Criteria) null);
            logger.log(Level.INFO, "NO of Rows in table " + fsObj.size("DspServers"));
            Iterator<Row> iter = fsObj.getRows("DspServers");
            while (iter.hasNext()) {                
                Row fsrow = iter.next();
                Object serverid = fsrow.get("SERVER_ID");
                String auditTableName="FapAuditReport_"+serverid.toString();
                String alertTableName="FapAlertReport_"+serverid.toString();
                alterAuditAndAlertTables(auditTableName);
                alterAuditAndAlertTables(alertTableName);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }  
}
