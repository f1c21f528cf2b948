/*
 * Moves alert audit rows from the relational database into Elasticsearch alert indices in batches,
 * and keeps progress in the DataMigrationStatus row named ALERTDATAMIGRATION so that a restarted
 * run picks up from the last saved offset. preMigrationProcess builds the joined select query,
 * saves its row count as the total and reads the batch size. migrationProcess must run after it,
 * because it relies on the selectQuery, count and limit fields set there. Each row becomes a JSON
 * document built from the column-to-field map plus a few hand-built fields, is indexed under a
 * random id and is passed to the incident handler. postMigrationProcess deletes the source rows
 * only when the saved migrated and total counts are equal.
 */
package com.calvodex.ela.server.alert.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ela.server.common.alerts.AlertsConstants;
import com.calvodex.ela.server.common.ember.datasource.DefaultDataSource;
import com.calvodex.ela.server.incident.migration.IncidentDataMigrationHandler;
import com.calvodex.ela.server.migration.MigrationProperties;
import com.calvodex.ela.server.migration.handler.DataMigrationHandler;
import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.DAEUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.client.Client;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertDataMigration extends DataMigrationHandler {

    private static final Logger LOGGER = Logger.getLogger(AlertDataMigration.class.getName());
    private static final String MIGRATION_PROP_FILE_NAME = "DataMigration.properties";
    private static final String TIMEFIELD = "NOTIFIEDTIME";
    private static final String ALERTMIGRATION = "ALERTDATAMIGRATION";
    /**
     * Row count of the select query, set in preMigrationProcess; if that step fails before setting
     * it, it stays 0 and the batch loop runs no iterations.
     */
    private int count;
    /**
     * Batch size from dae.alert.migration.limit in DataMigration.properties, 5000 when the key is
     * absent; it is both the page size and the step added to the resume offset.
     */
    private int limit;
    /**
     * Built once in preMigrationProcess, counted there and then paged through by migrationProcess,
     * so both see the same joins and order.
     */
    private SelectQuery selectQuery;

    /**
     * Every key here is also added as a select column by getMigSelectQuery, so one new entry both
     * fetches the column and writes its value under the given field name. Keys are Column objects
     * typed as Object and cast back where used.
     */
    public static HashMap<Object, String> getDBToESFieldMapping(){
        HashMap<Object, String> columnMap = new HashMap<Object, String>();
        columnMap.put(Column.getColumn("LAAlertAudit", "NF_ID"),"NF_ID");
        columnMap.put(Column.getColumn("LAAlertAudit", "NOTIFIEDTIME"),"TIME");
        columnMap.put(Column.getColumn("LAAlertAudit", "SOURCE"),"NF_SOURCE");
        columnMap.put(Column.getColumn("LAAlertAudit", "STATUS"),"STATUS");
        columnMap.put(Column.getColumn("LAAlertAudit", "STATE"),"STATE");
        columnMap.put(Column.getColumn("LAAlertAudit", "CRITICALITY"),"ALERTSEVERITY");
        columnMap.put(Column.getColumn("LAAlertAudit", "ERROR_DETAILS"),"MESSAGE");
        columnMap.put(Column.getColumn("LAAlertAudit", "RECORD_COLUMN"),"RECORD_COLUMN");
        columnMap.put(Column.getColumn("LAAlertAudit", "RECORD_ID"),"RECORD_ID");
        columnMap.put(Column.getColumn("LAAlertAudit", "OWNERNAME"),"OWNERNAME");
        columnMap.put(Column.getColumn("NotificationType", "NOTIFNAME"),"NF_KEY");
        columnMap.put(Column.getColumn("NotificationType", "TYPE"),"NF_TYPE");
        columnMap.put(Column.getColumn("NotificationType", "NOTIFID"),"NOTIFID");
        columnMap.put(Column.getColumn("ELA_AlertComments", "COMMENT"),"NOTES");
        columnMap.put(Column.getColumn("AaaLogin", "NAME"),"ASSIGNED_TO_NAME");
        return columnMap;
    }

    /**
     * Fills fields that are not copied straight from a column. Ids arrive as objects and are
     * parsed from their string form; a missing execution id becomes 0, and a missing assignee or
     * host becomes AlertsConstants.EMPTY_ID, since the outer joins can leave these columns null.
     * NF_NAME is the notification name looked up in the product bundle for the server locale, with
     * "-" as the key when there is no notification type row.
     */
    public void setManualData(JSONObject jsonObject, HashMap<Column, Object> map) throws JSONException, SQLException, DataAccessException {
    	Object execId = map.get(Column.getColumn("ELAAlertVsIncidentWFExec", "EXECUTION_ID"));
        jsonObject.put("EXECUTION_ID",execId != null ? Long.valueOf(execId.toString()) : 0L);
        
        Object assignId = map.get(Column.getColumn("ELA_AlertAssignMapping", "USER_ID"));
        jsonObject.put("ASSIGNED_TO",assignId != null ? Long.valueOf(assignId.toString()) : AlertsConstants.EMPTY_ID);
        
        Object host = map.get(Column.getColumn("Hosts", "HOST_ID"));
        jsonObject.put("HOSTID",host != null ? Long.valueOf(host.toString()) : AlertsConstants.EMPTY_ID);
        
        Object notifValue = map.get(Column.getColumn("NotificationType", "NOTIFNAME"));
        String notifname = notifValue != null ? notifValue.toString() : "-";
        jsonObject.put("NF_NAME",ProductBundle.getInstance().getString(ResourceBundleMgr.getInstance().getServerLocale(), notifname));
        
    }

    @Override
    public void preMigrationProcess() {
        try {
        	// The query is built first because the count, and later the paged reads, both use this
        	// one instance; any failure in these steps is only logged.
        	selectQuery = getMigSelectQuery();
        	count = DBUtil.getTotalIntCount(selectQuery);
            updateMigrationTotalCount(count);
            // Resolves to <product folder>/conf/DataMigration.properties.
            String propFilePath = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + MIGRATION_PROP_FILE_NAME;
            Properties properties = PropertiesHandler.getProperties(propFilePath);
            limit = Integer.parseInt(properties.getProperty("dae.alert.migration.limit","5000"));
        } catch (Exception e){
            LOGGER.severe("exception in pre migration process" + e.getMessage());
        }
    }

    @Override
    public void migrationProcess() {
        long start = System.currentTimeMillis();
        // Used heap is total minus free memory, read again at the end; the logged difference is
        // rough because garbage collection can run in between.
        long beforeUsedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        LOGGER.log(Level.INFO, "starting alert migration. mem: "+beforeUsedMem);
    	Client client = Node.getClient();
    	IncidentDataMigrationHandler incidentDataMigrationHandler = new IncidentDataMigrationHandler();
    	incidentDataMigrationHandler.populateAdditionalData();
    	// These two maps live for the whole run and are passed to every migrateIncident call, so
    	// whatever the incident handler keeps in them carries across batches.
    	Map<Long,Map<Long, Map<String, Long>>> incidentMap = new HashMap<Long, Map<Long,Map<String,Long>>>();
    	Map<Long, Integer> incidentCountMap = new HashMap<>();
    	
    	// Remembers where the most recent document went, so the readiness check after each batch
    	// knows which document to fetch.
    	String lastIndex = "";
    	String lastDocId = "";
    	
        try {
            // Resumes from the saved count. Example with count 12000 and limit 5000 from 0:
            // batches start at offsets 0, 5000 and 10000, and saves after each batch are 5000,
            // 10000 and 15000. A restart after 10000 was saved reads only the batch at offset
            // 10000.
            int startFrom = getMigratedCount();
            while (startFrom < count) {
                LinkedList<HashMap<Column, Object>> resultList = DefaultDataSource.getRows(selectQuery, startFrom, limit);
                // Advanced before the batch is processed, so the value saved after the wait is the
                // offset of the next batch, not of this one.
                startFrom += limit;
                for (int i = 0; i < resultList.size(); i++) {
                    JSONObject alertObject = new JSONObject();
                    HashMap<Column, Object> map = resultList.get(i);

                    for (Map.Entry<Object,String> entry: migrationProperties.getMigrationFieldsMap().entrySet()) {
                        Column column = (Column) entry.getKey();
                        String field = entry.getValue();
                        Object value = map.get(column);
                        // Every mapped field is written, with "-" in place of a null column value.
                        alertObject.put(field , value != null ? value : "-");
                    }
                    
                    setManualData(alertObject, map);
                    // The index is chosen by LogIndexer from the alert index type, the "alerts_"
                    // prefix set in setMigrationProperties and this row's NOTIFIEDTIME, so rows in
                    // one batch may go to different indices.
                    String indexName = LogIndexer.getIndexName(DAEUtils.IndexType.ALERTINDEX,migrationProperties.getDestination(), map.get(Column.getColumn("LAAlertAudit", "NOTIFIEDTIME")));
                    // A fresh random id for each document, so a row read again after a restart is
                    // indexed under a new id rather than the earlier one.
                    String docId = UUID.randomUUID().toString();
                    LogIndexer.indexRecord(indexName,alertObject.toString(),docId);
                    
                    incidentDataMigrationHandler.migrateIncident(alertObject, incidentMap, incidentCountMap, true);
                    
                    lastIndex = indexName;
                    lastDocId = docId;
                }
                
                // wait until the last indexed document of this batch is readable before saving progress
                boolean isLogExist = isLogAvailable(lastIndex,lastDocId,client);
                // Polls every five seconds, checking only the last document of the batch; the
                // migrated count is saved only once that document can be fetched.
                while(!isLogExist){
                	Thread.sleep(5000);
                    isLogExist = isLogAvailable(lastIndex,lastDocId,client);
                }
                updateMigratedCount(startFrom);
            }
            // Writes the exact total, because the last in-loop save can overshoot it, as with
            // 15000 against 12000 in the example above; it also runs when the loop had nothing
            // left to do.
            updateMigratedCount(count);
        } catch (Exception e) {
            e.printStackTrace();
        }

        long afterUsedMem=Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
        long actualMemUsed=afterUsedMem-beforeUsedMem;
        LOGGER.log(Level.INFO, "alert migration ended in " + (System.currentTimeMillis()-start) + "ms.  mem: "+actualMemUsed);
    }
    /**
     * Fetches the document by index, type "logs" and id. It returns false both when the document
     * is not found and when the request throws, for example before the index exists, so the caller
     * keeps waiting in either case.
     */
    public boolean isLogAvailable(String lastIndex, String lastDocId, Client client){
    	try{
    		GetResponse response =(GetResponse) client.prepareGet(lastIndex, "logs", lastDocId).execute().actionGet();
    		if(!response.isExists()){
    			return false;
    		}
    	}catch(Exception e){
    		return false;
    	}
    	return true;
    }

    @Override
    public void postMigrationProcess() {
        try {
        	LOGGER.log(Level.INFO, "deleting alert data from db");
            // Compares the saved counts, not the fields of this instance, so a run that stopped
            // partway leaves every source row in place.
            if(getMigratedCount() == getTotalCount()) {
                // The delete joins the comment and assignment tables with the same join type as
                // the select; no criteria are set on it.
                DeleteQuery deleteQuery = getMigDeleteQuery();
                DataAccess.delete(deleteQuery);
                LOGGER.log(Level.INFO, "alert data deleted successfully");
            }
        }catch (Exception e){
            LOGGER.severe("exception in post migration process. "+ e.getMessage());
        }
    }

    @Override
    public void setMigrationProperties() {
        MigrationProperties properties = new MigrationProperties();
        properties.setMigrationFieldsMap(getDBToESFieldMapping());
        // isMigrationNeeded runs its own count query here, separate from the one in
        // preMigrationProcess.
        properties.setIsMigrationNeeded(isMigrationNeeded());
        // Prefix passed to LogIndexer when naming the destination alert indices.
        properties.setDestination("alerts_");
        setMigrationProperties(properties);
    }

    @Override
    public void setIsMigrationRunning(boolean status) {
        try {
            UpdateQuery query = new UpdateQueryImpl("DataMigrationStatus");
            query.setUpdateColumn("IS_MIGRATION_RUNNING",status);
            // Every status read and write in this class targets the single DataMigrationStatus row
            // whose MIGRATION_NAME is ALERTDATAMIGRATION.
            query.setCriteria(new Criteria(new Column("DataMigrationStatus","MIGRATION_NAME"),ALERTMIGRATION,0));
            DataAccess.update(query);
        }catch (Exception e){
            LOGGER.severe("exception in migration status update. "+e.getMessage());
        }
    }
    
    /**
     * Reads LAAlertAudit joined to its comments, its assignment, the host whose DISPLAY_NAME
     * equals the alert SOURCE, its notification type and its incident workflow execution. The
     * login table is joined through the assignment's USER_ID to give the assignee name. AUDIT_ID,
     * EXECUTION_ID, HOST_ID and USER_ID are selected beyond the mapped fields, and setManualData
     * reads the last three.
     */
    public SelectQuery getMigSelectQuery(){
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("LAAlertAudit"));
    	for(Map.Entry<Object, String> entry : getDBToESFieldMapping().entrySet()){
    		 selectQuery.addSelectColumn((Column) entry.getKey());
    	}
    	selectQuery.addSelectColumn(Column.getColumn("LAAlertAudit", "AUDIT_ID"));
    	selectQuery.addSelectColumn(Column.getColumn("ELAAlertVsIncidentWFExec", "EXECUTION_ID"));
    	selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
    	selectQuery.addSelectColumn(Column.getColumn("ELA_AlertAssignMapping", "USER_ID"));
    	
        selectQuery.addJoin(new Join(Table.getTable("LAAlertAudit"), Table.getTable("ELA_AlertComments"), new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, 1));
        selectQuery.addJoin(new Join(Table.getTable("LAAlertAudit"), Table.getTable("ELA_AlertAssignMapping"), new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, 1));
        selectQuery.addJoin(new Join(Table.getTable("LAAlertAudit"), Table.getTable("Hosts"), new String[]{"SOURCE"}, new String[]{"DISPLAY_NAME"}, 1));
    	selectQuery.addJoin(new Join(Table.getTable("LAAlertAudit"), Table.getTable("NotificationType"), new String[]{"NF_ID"}, new String[]{"NOTIFID"}, 1));
    	selectQuery.addJoin(new Join(Table.getTable("LAAlertAudit"), Table.getTable("ELAAlertVsIncidentWFExec"), new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, 1));
        selectQuery.addJoin(new Join(Table.getTable("ELA_AlertAssignMapping"), Table.getTable("AaaLogin"), new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        // Sorting on NOTIFIEDTIME gives the offset-based pages a fixed order, across batches and
        // across restarts.
        selectQuery.addSortColumn(new SortColumn("LAAlertAudit",TIMEFIELD , true));
        return selectQuery;
    }
    
    public DeleteQuery getMigDeleteQuery(){
        DeleteQuery deleteQuery = new DeleteQueryImpl("LAAlertAudit");
        deleteQuery.addJoin(new Join(Table.getTable("LAAlertAudit"),Table.getTable("ELA_AlertComments"),new String[]{"AUDIT_ID"},new String[]{"AUDIT_ID"},1));
        deleteQuery.addJoin(new Join(Table.getTable("LAAlertAudit"),Table.getTable("ELA_AlertAssignMapping"),new String[]{"AUDIT_ID"},new String[]{"AUDIT_ID"},1));
        deleteQuery.addSortColumn(new SortColumn("LAAlertAudit",TIMEFIELD,true));
        return deleteQuery;
    }

    /**
     * Stored once in preMigrationProcess; postMigrationProcess later reads it back through
     * getTotalCount.
     */
    public void updateMigrationTotalCount(int total) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("DataMigrationStatus");
        query.setUpdateColumn("TOTAL_COUNT",total);
        query.setCriteria(new Criteria(new Column("DataMigrationStatus","MIGRATION_NAME"),ALERTMIGRATION,0));
        DataAccess.update(query);
    }

    /**
     * Called after each confirmed batch and once at the end, so the saved value is the resume
     * offset that getMigratedCount returns to the next run.
     */
    public void updateMigratedCount(int count) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("DataMigrationStatus");
        query.setUpdateColumn("MIGRATED_COUNT",count);
        query.setCriteria(new Criteria(new Column("DataMigrationStatus","MIGRATION_NAME"),ALERTMIGRATION,0));
        DataAccess.update(query);
    }

    /**
     * Takes the first matching status row in MIGRATION_ID order and narrows its stored Long to an
     * int.
     */
    public int getMigratedCount() throws DataAccessException {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DataMigrationStatus"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("DataMigrationStatus", "MIGRATION_NAME"),ALERTMIGRATION,0));
        query.addSortColumn(new SortColumn("DataMigrationStatus", "MIGRATION_ID", true));
        DataObject doo = PersistenceDBUtil.getPersistence().get(query);
        Row row=doo.getFirstRow("DataMigrationStatus");
        Long count = (Long) row.get("MIGRATED_COUNT");
        return count.intValue();
    }

    /**
     * Reads the same status row as getMigratedCount, but the TOTAL_COUNT column written by
     * updateMigrationTotalCount.
     */
    public int getTotalCount() throws DataAccessException {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DataMigrationStatus"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("DataMigrationStatus", "MIGRATION_NAME"),ALERTMIGRATION,0));
        query.addSortColumn(new SortColumn("DataMigrationStatus", "MIGRATION_ID", true));
        DataObject doo = PersistenceDBUtil.getPersistence().get(query);
        Row row=doo.getFirstRow("DataMigrationStatus");
        Long count = (Long) row.get("TOTAL_COUNT");
        return count.intValue();
    }

    /**
     * Builds a fresh select query and returns true when it matches at least one row.
     */
    public boolean isMigrationNeeded(){
        boolean val = false;
        long count = DBUtil.getTotalCount(getMigSelectQuery());
        if(count > 0){
            val = true;
        }
        return val;
    }
}
