/*
 * Reads and writes the database records that describe deployed agents: machine rows keyed by
 * object GUID, installation rows keyed by AGENT_MSI_ID, module mappings, configuration-sync and
 * health-check timestamps, registry key values and component statuses. Every method is static and
 * builds Criteria, Join, select or delete queries, run through CommonDBUtils, DataAccess or the
 * persistence returned by CommonUtil.getPersistence(). Most writers fetch one row for an agent and
 * key pair, then insert it if absent or update it if present. Registry values stored by
 * addAgentRegEditDetails are read back by getRegEditData and compared with the live AgentObject by
 * RegEditDataStatus, which folds per-key bit values into masks and ranks them into a
 * RegistryErrorStatus. updateAgentDriverStatus queries two remote services through ADHandler and
 * maps their error and status codes onto the agent's installation row.
 */
package com.calvodex.dsp.framework.component.agent;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.notification.NotificationManager;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.constants.DspSourceConstants;
import com.calvodex.dsp.framework.constants.RegistryErrorStatus;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.objects.source.DomainSource;
import com.calvodex.dsp.framework.objects.source.DspSource;
import com.calvodex.dsp.framework.objects.source.WorkgroupSource;
import com.calvodex.dsp.framework.utils.CommonDBUtils;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static and each call opens its own query, so methods
 * can be called in any order.
 */
public class AgentManagerUtil {

    private static Logger logger = Logger.getLogger(AgentManagerUtil.class.getName());
    
    private static final Long MATCHED = 1L;
    private static final Long UNMATCHED = 2L;
    private static final Long EMPTY = 3L; //AGENT_KEY_NAME has no row in DspAgentRegEditKeyValue or its VALUE is empty
    
    /**
     * Class-wide bundle; updateAgentDriverStatus fetches its own local bundle, which shadows this
     * field inside that method.
     */
    private static AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    
    /**
     * Returns true when at least one DspComputerGeneralDetails row carries the GUID; a null result
     * list and an empty one both count as absent.
     */
    public static boolean checkGUIDExist(String objectGUID) throws Exception{
        
        Criteria criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), objectGUID, QueryConstants.EQUAL);
        ArrayList<HashMap<String,Object>> data = CommonDBUtils.getTableValues("DspComputerGeneralDetails", criteria);
        
        if(data != null && data.size() > 0){
            return Boolean.TRUE;
        }           
        return Boolean.FALSE;
    }
    
    /**
     * Returns the first matching machine row as a column-to-value map, or null when no row
     * matches, so callers must null-check before reading columns.
     */
    public static HashMap<String,Object> getAgentMachineDetails(String objectGUID) throws Exception{
        HashMap<String,Object> computerDetails = null;
        Criteria criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), objectGUID, QueryConstants.EQUAL);
        ArrayList<HashMap<String,Object>> data = CommonDBUtils.getTableValues("DspComputerGeneralDetails", criteria);
        
        if(data != null && data.size() > 0){
            computerDetails = data.get(0);
        }           
        return computerDetails;
    }
    
    /**
     * An agent counts as configured as soon as a DspAgentMSIDetails row exists for the GUID;
     * install or run status is not looked at here.
     */
    public static boolean isConfiguredAgent(String objectGUID) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("DspAgentMSIDetails", "OBJECT_GUID"), objectGUID, QueryConstants.EQUAL);
        ArrayList<HashMap<String,Object>> data = CommonDBUtils.getTableValues("DspAgentMSIDetails", criteria);
        
        if(data != null && data.size() > 0){
            return Boolean.TRUE;
        }           
        return Boolean.FALSE;
    }
    
      /**
       * True only when a mapping row exists for this exact agent and module pair; a mapping for
       * the same module on another agent does not count.
       */
      public static boolean isConfiguredAgentModule(Long agentMsiID, Long moduleID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DspAgentModuleMapping", "AGENT_MSI_ID"), agentMsiID, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("DspAgentModuleMapping", "MODULE_ID"), moduleID, QueryConstants.EQUAL);
        ArrayList<HashMap<String,Object>> data = CommonDBUtils.getTableValues("DspAgentModuleMapping", criteria);
        if (data != null && data.size() > 0) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
      
       /**
        * Uses DataAccess directly rather than CommonDBUtils, so it tests DataObject emptiness and
        * only declares DataAccessException.
        */
       public static boolean isAnyModuleConfigured(Long agentMsiID) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("DspAgentModuleMapping", "AGENT_MSI_ID"), agentMsiID, QueryConstants.EQUAL);
        DataObject dataObject = DataAccess.get("DspAgentModuleMapping", criteria);
        if (!dataObject.isEmpty()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
    
    /**
     * Returns the first installation row for the GUID, or null; that row holds the AGENT_MSI_ID
     * the other methods here take as their agent key.
     */
    public static HashMap<String,Object> getConfiguredAgentDetails(String objectGUID) throws Exception{
        HashMap<String,Object> agentDetails = null;
        Criteria criteria = new Criteria(Column.getColumn("DspAgentMSIDetails", "OBJECT_GUID"), objectGUID, QueryConstants.EQUAL);
        ArrayList<HashMap<String,Object>> data = CommonDBUtils.getTableValues("DspAgentMSIDetails", criteria);
        
        if(data != null && data.size() > 0){
            agentDetails = data.get(0);
        }
        return agentDetails;
    }          

    /**
     * Builds one JSON object per sync definition that applies to the agent, merging the agent's
     * module mapping (ADDED_TIME, IS_DISABLED) and sync details (LAST_SYNC_TIME, STATUS) when
     * those rows are in the result; keys whose value is null may be left out by JSONObject.put.
     */
    @SuppressWarnings("unchecked")
    public static JSONArray getAgentModulesDetails(Long agentMsiID) throws Exception {
        JSONArray moduleDetailList = new JSONArray();

        // The combined filter reads (sync MODULE_ID is null OR (mapping MODULE_ID not null AND
        // mapping AGENT_MSI_ID is this agent)) AND (mapping MODULE_ID not null OR both MODULE_IDs
        // null), which keeps sync entries tied to no module plus entries whose module is mapped to
        // this agent.
        Criteria criteria = new Criteria(Column.getColumn("DspAgentConfigurationSync", "MODULE_ID"), null, QueryConstants.EQUAL);
        Criteria moduleCriteria = new Criteria(Column.getColumn("DspAgentModuleMapping", "MODULE_ID"), null, QueryConstants.NOT_EQUAL);
        moduleCriteria = moduleCriteria.and(Column.getColumn("DspAgentModuleMapping", "AGENT_MSI_ID"), agentMsiID, QueryConstants.EQUAL);
        criteria = criteria.or(moduleCriteria);

        // Both joins use type 1, and the lookups below null-check the joined rows, so a sync entry
        // without a mapping or details row still yields an object with just its own columns.
        Join join = new Join("DspAgentConfigurationSync", "DspAgentModuleMapping", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 1);
        Join valueJoin = new Join("DspAgentConfigurationSync", "DspAgentConfigurationSyncDetails", new String[]{"SYNC_ID"}, new String[]{"SYNC_ID"}, 1);

        Criteria moduleCriteria2 = new Criteria(Column.getColumn("DspAgentModuleMapping", "MODULE_ID"), null, QueryConstants.NOT_EQUAL);
        Criteria moduleCriteria1 = new Criteria(Column.getColumn("DspAgentModuleMapping", "MODULE_ID"), null, QueryConstants.EQUAL);
        moduleCriteria1 = moduleCriteria1.and(Column.getColumn("DspAgentConfigurationSync", "MODULE_ID"), null, QueryConstants.EQUAL);
        moduleCriteria2 = moduleCriteria2.or(moduleCriteria1);
        criteria = criteria.and(moduleCriteria2);

        SelectQuery selectQuery = new SelectQueryImpl(new Table("DspAgentConfigurationSync"));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.addJoin(join);
        selectQuery.addJoin(valueJoin);
        DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
        logger.log(java.util.logging.Level.SEVERE, RelationalAPI.getInstance().getSelectSQL(selectQuery));
        if (!dObj.isEmpty()) {
            Iterator iter = dObj.getRows("DspAgentConfigurationSync");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                JSONObject moduleDetail = new JSONObject();

                moduleDetail.put("MODULE_ID", row.get("MODULE_ID"));
                moduleDetail.put("SYNC_DISPLAY_NAME", row.get("SYNC_DISPLAY_NAME"));
                moduleDetail.put("SYNC_ID", row.get("SYNC_ID"));
                moduleDetail.put("CLASS_NAME", row.get("CLASS_NAME"));
                moduleDetail.put("AGENT_SYNC_ID", row.get("AGENT_SYNC_ID"));

                // Reassigning criteria cannot change the query, which has already run; from here
                // it only filters rows inside the fetched DataObject, where mapping rows are
                // already limited to this agent.
                criteria = new Criteria(Column.getColumn("DspAgentModuleMapping", "MODULE_ID"), row.get("MODULE_ID"), QueryConstants.EQUAL);
                Row referenceRow = dObj.getRow("DspAgentModuleMapping", criteria);
                if (referenceRow != null) {
                    moduleDetail.put("ADDED_TIME", referenceRow.get("ADDED_TIME"));
                    moduleDetail.put("IS_DISABLED", referenceRow.get("IS_DISABLED"));
                }

                // Details rows are matched only by SYNC_ID within the result, so the first details
                // row carrying that SYNC_ID supplies LAST_SYNC_TIME and STATUS.
                criteria = new Criteria(Column.getColumn("DspAgentConfigurationSyncDetails", "SYNC_ID"), row.get("SYNC_ID"), QueryConstants.EQUAL);
                Row valueRow = dObj.getRow("DspAgentConfigurationSyncDetails", criteria);
                if (valueRow != null) {
                    moduleDetail.put("LAST_SYNC_TIME", valueRow.get("LAST_SYNC_TIME"));
                    moduleDetail.put("STATUS", valueRow.get("STATUS"));
                }

                moduleDetailList.put(moduleDetail);
            }
        }

        return moduleDetailList;
    }
    
    /**
     * Returns the health check's definition plus, when present, this agent's attempt and sync
     * times, connection flag and message; when no check row has the id, an empty object is
     * returned.
     */
    @SuppressWarnings("unchecked")
    public static JSONObject getAgentHealtchCheckDetails(Long agentMsiID,Long healthCheckID) throws Exception{
        JSONObject healthcheckDetail = new JSONObject();
        
        Join join = new Join("DspAgentHealthCheck","DspAgentHealthCheckDetails",new String[]{"HEALTH_CHECK_ID"},new String[]{"HEALTH_CHECK_ID"},1);
        Column selectColumn = Column.getColumn(null, "*");
        Criteria criteria = new Criteria(Column.getColumn("DspAgentHealthCheck", "HEALTH_CHECK_ID"), healthCheckID, QueryConstants.EQUAL);
        Criteria subCriteria = new Criteria(Column.getColumn("DspAgentHealthCheckDetails", "AGENT_MSI_ID"), agentMsiID, QueryConstants.EQUAL);
        // The null alternatives in both sub-criteria let the check row through when no matching
        // details row exists on the joined side.
        subCriteria = subCriteria.or(Column.getColumn("DspAgentHealthCheckDetails", "AGENT_MSI_ID"), null, QueryConstants.EQUAL);
        Criteria subCriteria1 = new Criteria(Column.getColumn("DspAgentHealthCheckDetails", "HEALTH_CHECK_ID"), healthCheckID, QueryConstants.EQUAL);
        subCriteria1 = subCriteria1.or(Column.getColumn("DspAgentHealthCheckDetails", "HEALTH_CHECK_ID"), null, QueryConstants.EQUAL);

        subCriteria = subCriteria.and(subCriteria1);
        
        SelectQuery sq = new SelectQueryImpl(new Table("DspAgentHealthCheck"));
        sq.addJoin(join);
        sq.addSelectColumn(selectColumn);
        sq.setCriteria(criteria);
        // This filter is set on the join rather than in the WHERE clause, so it narrows which
        // details rows attach without dropping the health-check row itself.
        join.setCriteria(subCriteria);
        DataObject dObj = CommonUtil.getPersistence().get(sq);
        logger.log(java.util.logging.Level.SEVERE, RelationalAPI.getInstance().getSelectSQL(sq));
        if (!dObj.isEmpty()) {
            // The WHERE clause matches a single HEALTH_CHECK_ID, so the first check row is the one
            // asked for.
            Row row = dObj.getRow("DspAgentHealthCheck");

                healthcheckDetail.put("HEALTH_CHECK_ID", row.get("HEALTH_CHECK_ID"));
                healthcheckDetail.put("HEALTH_CHECK_NAME", row.get("HEALTH_CHECK_NAME"));
                healthcheckDetail.put("HEALTH_CHECK_DISPLAY_NAME", row.get("HEALTH_CHECK_DISPLAY_NAME"));
                healthcheckDetail.put("AGENT_SYNC_ID", row.get("AGENT_SYNC_ID"));
                
                row = dObj.getRow("DspAgentHealthCheckDetails");
                if(row != null){
                    healthcheckDetail.put("LAST_ATTEMPT_TIME", row.get("LAST_ATTEMPT_TIME"));
                    healthcheckDetail.put("LAST_SYNC_TIME", row.get("LAST_SYNC_TIME"));
                    healthcheckDetail.put("CONNECTION_STATUS", row.get("CONNECTION_STATUS"));
                    healthcheckDetail.put("MESSAGE", row.get("MESSAGE"));
                }
            
        }
        
        return healthcheckDetail;
    }
    
    /**
     * Upserts the sync-details row for the agent and sync pair: inserts it with time and status
     * when missing, otherwise overwrites LAST_SYNC_TIME and STATUS on the fetched row.
     */
    public static void updateLastSynctime(Long agentID, Long syncID, Long time, Boolean status, String message) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("DspAgentConfigurationSyncDetails", "AGENT_MSI_ID"), agentID, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("DspAgentConfigurationSyncDetails", "SYNC_ID"), syncID, QueryConstants.EQUAL);
        
        DataObject dObj = CommonUtil.getPersistence().get("DspAgentConfigurationSyncDetails", criteria);
        if(dObj.isEmpty()){
            dObj = new WritableDataObject();
            Row row = new Row("DspAgentConfigurationSyncDetails");
            row.set("AGENT_MSI_ID", agentID);
            row.set("SYNC_ID", syncID);
            row.set("LAST_SYNC_TIME", time);
            row.set("STATUS", status);    
            dObj.addRow(row);
            CommonUtil.getPersistence().add(dObj);
        }
        else{
            Row row = dObj.getRow("DspAgentConfigurationSyncDetails");
            row.set("LAST_SYNC_TIME", time);
            row.set("STATUS", status);
            dObj.updateRow(row);
            CommonUtil.getPersistence().update(dObj);
        }     
    }
    
    
    /**
     * Flips IS_DISABLED on an existing mapping; unlike the sync and health upserts, a missing
     * mapping raises an exception naming both ids instead of creating a row.
     */
    public static void updateModuleEnableDisable(Long agentID, Long moduleID, Boolean isDisable) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("DspAgentModuleMapping", "AGENT_MSI_ID"), agentID, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("DspAgentModuleMapping", "MODULE_ID"), moduleID, QueryConstants.EQUAL);
        
        DataObject dObj = CommonUtil.getPersistence().get("DspAgentModuleMapping", criteria);
        if(dObj.isEmpty()){
            throw new Exception("No row found for module-"+moduleID+" and agent -"+agentID);
        }
        else{
            Row row = dObj.getRow("DspAgentModuleMapping");
            row.set("IS_DISABLED", isDisable);
            dObj.updateRow(row);
            CommonUtil.getPersistence().update(dObj);
        }     
    }
    
    /**
     * Records an attempt and resets CONNECTION_STATUS to false, so the pair reads as not connected
     * until updateLastSyncTime runs for it; a new row gets no LAST_SYNC_TIME.
     */
    public static void updateLastAttemptTime(Long agentID, Long healthCheckID, Long time) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("DspAgentHealthCheckDetails", "AGENT_MSI_ID"), agentID, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("DspAgentHealthCheckDetails", "HEALTH_CHECK_ID"), healthCheckID, QueryConstants.EQUAL);
        
        DataObject dObj = CommonUtil.getPersistence().get("DspAgentHealthCheckDetails", criteria);
        if(dObj.isEmpty()){
            dObj = new WritableDataObject();
            Row row = new Row("DspAgentHealthCheckDetails");
            row.set("AGENT_MSI_ID", agentID);
            row.set("HEALTH_CHECK_ID", healthCheckID);
            row.set("LAST_ATTEMPT_TIME", time);
            row.set("CONNECTION_STATUS", Boolean.FALSE);
            dObj.addRow(row);
            CommonUtil.getPersistence().add(dObj);
        }
        else{
            Row row = dObj.getRow("DspAgentHealthCheckDetails");
            row.set("LAST_ATTEMPT_TIME", time);
            row.set("CONNECTION_STATUS", Boolean.FALSE);
            dObj.updateRow(row);
            CommonUtil.getPersistence().update(dObj);
        }     
    }
    
    /**
     * Marks a successful sync: CONNECTION_STATUS becomes true and LAST_SYNC_TIME is set, on insert
     * or update.
     */
    public static void updateLastSyncTime(Long agentID, Long healthCheckID, Long time) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("DspAgentHealthCheckDetails", "AGENT_MSI_ID"), agentID, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("DspAgentHealthCheckDetails", "HEALTH_CHECK_ID"), healthCheckID, QueryConstants.EQUAL);
        
        DataObject dObj = CommonUtil.getPersistence().get("DspAgentHealthCheckDetails", criteria);
        if(dObj.isEmpty()){
            dObj = new WritableDataObject();
            Row row = new Row("DspAgentHealthCheckDetails");
            row.set("AGENT_MSI_ID", agentID);
            row.set("HEALTH_CHECK_ID", healthCheckID);
            // A brand-new row has no earlier attempt, so the attempt time is seeded with the same
            // value as the sync time.
            row.set("LAST_ATTEMPT_TIME", time);
            row.set("LAST_SYNC_TIME", time);//time of the status sync
            row.set("CONNECTION_STATUS", Boolean.TRUE);
            dObj.addRow(row);
            CommonUtil.getPersistence().add(dObj);
        }
        else{
            Row row = dObj.getRow("DspAgentHealthCheckDetails");
            // On update LAST_ATTEMPT_TIME is left as written by updateLastAttemptTime, so the two
            // timestamps can differ.
            row.set("LAST_SYNC_TIME", time);
            row.set("CONNECTION_STATUS", Boolean.TRUE);
            dObj.updateRow(row);
            CommonUtil.getPersistence().update(dObj);
        }     
    }
    
    /**
     * Loads every registry key definition into a name-to-KEY_ID map; if two rows share an
     * AGENT_KEY_NAME, the one read last wins.
     */
    private static HashMap<String, Long> getRegEditKeys() throws Exception {
        HashMap<String, Long> agentPropertyName = new HashMap<String, Long>();
        DataObject dataObject = CommonUtil.getPersistence().get("DspAgentRegEditKey", (Criteria) null);
        Iterator rows = dataObject.getRows("DspAgentRegEditKey");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            agentPropertyName.put((String) row.get("AGENT_KEY_NAME"), (Long) row.get("KEY_ID"));
        }
        return agentPropertyName;
    }
    
    /**
     * Rewrites the agent's registry values: one row per known key, taking the value from
     * agentDetails by AGENT_KEY_NAME. Returns true whenever no exception is thrown.
     */
    public static Boolean addAgentRegEditDetails(Long agentID,Hashtable<String,Object> agentDetails) throws Exception{
        HashMap<String, Long> regEditKeyMap = getRegEditKeys();
        Criteria criteria = new Criteria(Column.getColumn("DspAgentRegEditKeyValue", "AGENT_MSI_ID"), agentID, QueryConstants.EQUAL);
        // Old rows are deleted only when agentDetails has entries; with an empty table the
        // existing rows stay and the new "-" rows are added next to them.
        if(agentDetails.size() > 0){
            CommonUtil.getPersistence().delete(criteria);
        }
        DataObject dObj = new WritableDataObject();
        Row row;
        for(String key :regEditKeyMap.keySet()){
            row = new Row("DspAgentRegEditKeyValue");
            row.set("AGENT_MSI_ID", agentID);
            row.set("KEY_ID", regEditKeyMap.get(key));
            // Keys the agent did not report are stored as "-", the same placeholder getRegEditData
            // shows; RegEditDataStatus treats "-" as a non-empty value, so it is compared with the
            // server value rather than counted as empty.
            row.set("VALUE", agentDetails.get(key) != null ? agentDetails.get(key) : "-");    
            dObj.addRow(row);
        }
        CommonUtil.getPersistence().add(dObj);
        return Boolean.TRUE;
    }
    
    /**
     * Replaces the agent's component status values by calling, through reflection, each
     * METHOD_NAME listed in DspAgentComponentStatus on the cached AgentObject and storing the
     * result against the row's SERVICE_ID. Returns false when no definitions exist, after the old
     * values have already been removed.
     */
    public static Boolean addAgentComponentStatusDetails(Long agentID) throws Exception{
        AgentObject agentObj = AgentManager.getInstance().getAgentObject(agentID);
        
        Criteria criteria = new Criteria(Column.getColumn("DspAgentComponentStatusValue", "AGENT_MSI_ID"), agentID, QueryConstants.EQUAL);
        DataObject valueDataObject = CommonUtil.getPersistence().get("DspAgentComponentStatusValue", criteria);
        // The fetched DataObject is not checked for emptiness, so the delete runs before any new
        // values are built.
        if(valueDataObject != null){
            CommonUtil.getPersistence().delete(criteria);    
        }
        
        DataObject dataObject = CommonUtil.getPersistence().get("DspAgentComponentStatus", (Criteria) null);
        Long serviceID = 0L;
        DataObject writableDataObject = null;
        if (!dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("DspAgentComponentStatus");
            writableDataObject = new WritableDataObject();
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                serviceID = (Long) row.get("SERVICE_ID");
                // getMethod finds only public no-argument methods; a METHOD_NAME absent from the
                // AgentObject class throws NoSuchMethodException, and nothing from this call is
                // added.
                Method method = agentObj.getClass().getMethod((String) row.get("METHOD_NAME"));
                Object value = method.invoke(agentObj);
                Row componentStatusRow = new Row("DspAgentComponentStatusValue");
                componentStatusRow.set("AGENT_MSI_ID", agentID);
                componentStatusRow.set("SERVICE_ID", serviceID);
                componentStatusRow.set("STATUS", value);
                writableDataObject.addRow(componentStatusRow);
            }
            CommonUtil.getPersistence().add(writableDataObject);
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }
    
    /**
     * Lists each registry key joined with this agent's stored value as KEY_ID, KEY_DISPLAY_NAME,
     * AGENT_KEY_NAME and VALUE objects; an agent with no rows yields an empty array.
     */
    public static JSONArray getRegEditData(Long agentID)throws Exception{
        JSONArray keyValueList = new JSONArray();
        JSONObject keyValue;
        
        Join join = new Join("DspAgentRegEditKey","DspAgentRegEditKeyValue",new String[]{"KEY_ID"},new String[]{"KEY_ID"},1);
        Column selectColumn = Column.getColumn(null, "*");
        Criteria criteria = new Criteria(Column.getColumn("DspAgentRegEditKeyValue", "AGENT_MSI_ID"), agentID, QueryConstants.EQUAL);
        SelectQuery sq = new SelectQueryImpl(new Table("DspAgentRegEditKey"));
        sq.addJoin(join);
        sq.addSelectColumn(selectColumn);
        sq.setCriteria(criteria);
        DataObject dObj = CommonUtil.getPersistence().get(sq);
        if (!dObj.isEmpty()) {
            Iterator iter = dObj.getRows("DspAgentRegEditKey");
            while (iter.hasNext()) {
                keyValue = new JSONObject();
                Row row = (Row) iter.next();
                keyValue.put("KEY_ID", row.get("KEY_ID"));
                keyValue.put("KEY_DISPLAY_NAME", row.get("KEY_DISPLAY_NAME"));
                keyValue.put("AGENT_KEY_NAME", row.get("AGENT_KEY_NAME"));

                // Within the result the value rows are already limited to this agent, so matching
                // by KEY_ID alone picks that agent's value for the key.
                criteria = new Criteria(Column.getColumn("DspAgentRegEditKeyValue", "KEY_ID"), row.get("KEY_ID"), QueryConstants.EQUAL);
                row = dObj.getRow("DspAgentRegEditKeyValue", criteria);
                if(row != null){
                    keyValue.put("VALUE", row.get("VALUE"));
                }
                else{
                    // Uses the same "-" placeholder that addAgentRegEditDetails stores for
                    // unreported keys.
                    keyValue.put("VALUE", "-");
                }
                keyValueList.put(keyValue);
            }
        }
        return keyValueList;
    }
    
    /**
     * Flattens the agent's installation row into JSON, preferring the machine NAME from
     * DspComputerGeneralDetails for AGENT_NAME; an unknown agent id returns an empty object.
     */
    public static JSONObject getAgentMsiDetails(Long agentID) throws Exception {
        JSONObject data = new JSONObject();

        Row row;
        SelectQuery agentSelectQuery = new SelectQueryImpl(Table.getTable("DspAgentMSIDetails"));
        Criteria criteria = new Criteria(Column.getColumn("DspAgentMSIDetails", "AGENT_MSI_ID"), agentID, QueryConstants.EQUAL);
        Join computerJoin = new Join("DspAgentMSIDetails", "DspComputerGeneralDetails", new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2);
        agentSelectQuery.setCriteria(criteria);
        agentSelectQuery.addJoin(computerJoin);
        agentSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dObj = CommonUtil.getPersistence().get(agentSelectQuery);
        if (!dObj.isEmpty()) {
            row = dObj.getRow("DspAgentMSIDetails");
            Criteria computerCriteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), row.get("OBJECT_GUID").toString(), QueryConstants.EQUAL);
            Row computerRow = dObj.getRow("DspComputerGeneralDetails", computerCriteria);
            data.put("AGENT_MSI_ID", row.get("AGENT_MSI_ID"));
            // Falls back to the installation row's own AGENT_NAME when no machine row shares its
            // OBJECT_GUID.
            if (computerRow != null) {
                data.put("AGENT_NAME", computerRow.get("NAME"));
            } else {
                data.put("AGENT_NAME", row.get("AGENT_NAME"));
            }
            data.put("AGENT_STATUS", row.get("AGENT_STATUS"));
            data.put("AGENT_UID", row.get("AGENT_UID"));
            data.put("SOURCE_ID", row.get("SOURCE_ID"));
            data.put("DRIVER_STATUS", row.get("DRIVER_STATUS"));
            data.put("HAS_SPECIFIC_CREDIENTIAL", row.get("HAS_SPECIFIC_CREDIENTIAL"));
            data.put("INSTALL_STATUS", row.get("INSTALL_STATUS"));
            data.put("INSTALLED_VERSION", row.get("INSTALLED_VERSION"));
            data.put("IS_INSTALLED", row.get("IS_INSTALLED"));
            data.put("LAST_INSTALLATION_TIME", row.get("LAST_INSTALLATION_TIME"));
            data.put("OBJECT_GUID", row.get("OBJECT_GUID"));
            data.put("IS_AUTOINSTALL_ENABLED", row.get("IS_AUTOINSTALL_ENABLED"));
            data.put("CAN_DELETE", row.get("CAN_DELETE")); 
        }
        return data;
    }
    
    /**
     * Returns every AGENT_MSI_ID in DspAgentMSIDetails, whatever its CAN_DELETE value, or an empty
     * list when the table has no rows.
     */
    public static ArrayList<Long> getAllAgentIds() throws Exception{
        
        ArrayList<Long> ids = new ArrayList<Long>();
        Row row;
        DataObject dObj = CommonUtil.getPersistence().get("DspAgentMSIDetails", (Criteria) null);
        if (!dObj.isEmpty()) {
            Iterator iter = dObj.getRows("DspAgentMSIDetails");
            while (iter.hasNext()) {
                row = (Row) iter.next();
                ids.add((Long) row.get("AGENT_MSI_ID"));
               
            }
        }
        return ids;
    }
    
    public static ArrayList<Long> getNotDeletedAgentIds() throws Exception {

        ArrayList<Long> ids = new ArrayList<Long>();
        Row row;
        // Keeps only agents with CAN_DELETE equal to false; rows where it is true or null are
        // excluded.
        Criteria criteria = new Criteria(Column.getColumn("DspAgentMSIDetails", "CAN_DELETE"), Boolean.FALSE, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("DspAgentMSIDetails", criteria);
        if (!dObj.isEmpty()) {
            Iterator iter = dObj.getRows("DspAgentMSIDetails");
            while (iter.hasNext()) {
                row = (Row) iter.next();
                ids.add((Long) row.get("AGENT_MSI_ID"));

            }
        }
        return ids;
    }
    
     /**
      * Deletes the module mapping for this agent and module; the notification is logged only when
      * the delete removed at least one row.
      */
     public static void removeModule(Long agentID, Long moduleID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DspAgentModuleMapping", "MODULE_ID"), moduleID, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("DspAgentModuleMapping", "AGENT_MSI_ID"), agentID, QueryConstants.EQUAL);
        DeleteQuery query = new DeleteQueryImpl("DspAgentModuleMapping");
        query.setCriteria(criteria);
        if (CommonUtil.getPersistence().delete(query) > 0) {
            AgentObject agentObj = AgentManager.getInstance().getAgentObject(agentID);
            // The FALSE flag passed here marks the entry as a removal.
            NotificationManager.getInstance().logAddedOrRemovedServerDetails(agentID, agentObj.getAgentName(), Boolean.FALSE, moduleID);
            logger.log(Level.INFO, "Agent module mapping is deleted for the agentID - " + agentID + "from the module - " + moduleID);
        } else {
            logger.log(Level.INFO, "No agent module mapping is deleted for the agentID - " + agentID + "from the module - " + moduleID);
        }
    }
     
     /**
      * Queries the agent service and the fapmonitor service on SERVER_NAME, writes the resulting
      * AGENT_STATUS, IS_INSTALLED and DRIVER_STATUS onto the agent's installation row, and returns
      * that row; returns null when the agent id has no row.
      */
     public static Row updateAgentDriverStatus(Long agentID, JSONObject userCredientialsHashMap) throws Exception{
        String userName = null;
        String password = null;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        
        // Credentials are read only when IS_AUTHENTICATION_REQUIRED is the string "true" in any
        // letter case; otherwise null user name and password go to the service queries.
        if(userCredientialsHashMap.has("IS_AUTHENTICATION_REQUIRED") && userCredientialsHashMap.get("IS_AUTHENTICATION_REQUIRED").toString().equalsIgnoreCase("true")) {
            userName = null;
            password = null;
            if(userCredientialsHashMap.has("USER_NAME")){
                userName = userCredientialsHashMap.get("USER_NAME").toString();
            } 
            if(userCredientialsHashMap.has("PASSWORD")){
                password = userCredientialsHashMap.get("PASSWORD").toString();
            } 
       }
       // The cast expects USER_DOMAIN_NAME to hold a string; SERVER_NAME must be present, since
       // get on a missing key throws JSONException.
       String domainName = (String)userCredientialsHashMap.get("USER_DOMAIN_NAME");
       String serverName = "\\\\"+ userCredientialsHashMap.get("SERVER_NAME").toString();
       // Both service queries run before the database read, so they happen even when the agent row
       // is missing and the method returns null.
       Hashtable<String,Object> agentStatus= ADHandler.queryService(userCredientialsHashMap.get("SERVER_NAME").toString(), userName, password,"CalvoDexDataSecurityPlus -AgentService", domainName);
       Hashtable<String,Object> driverStatus = ADHandler.queryService(userCredientialsHashMap.get("SERVER_NAME").toString(), userName, password,"fapmonitor", domainName);
       
       logger.log(Level.INFO, "Agent status is {0}",agentStatus.toString());
       logger.log(Level.INFO, "Driver status is {0}",driverStatus.toString());
       
       Criteria fileserver_criteria = new Criteria(Column.getColumn("DspAgentMSIDetails", "AGENT_MSI_ID"),agentID,QueryConstants.EQUAL);
       DataObject dObj = CommonUtil.getPersistence().get("DspAgentMSIDetails", fileserver_criteria);
       if(!dObj.isEmpty()){
           Row agentdetailRow = dObj.getFirstRow("DspAgentMSIDetails");
           // A result lacking either the Error or Status key leaves AGENT_STATUS and IS_INSTALLED
           // untouched.
           if(agentStatus != null && agentStatus.containsKey("Error") && agentStatus.containsKey("Status")){
               Integer errorId = (Integer) agentStatus.get("Error");
               if(errorId == 0){ // 0 means no error found. Hence Checking for status
                   Integer status =(Integer) agentStatus.get("Status");
                   // Status codes 1 to 7 each map to one AGENT_* value and set IS_INSTALLED true;
                   // a status outside that range leaves the row unchanged.
                   if(status == 1){ // Stopped
                       agentdetailRow.set("AGENT_STATUS", AgentAndDriverStatus.AGENT_STOPPED.toValue().toString()); // Agent is stopped
                       agentdetailRow.set("IS_INSTALLED", Boolean.TRUE);
                   }else if(status == 2){ // Starting
                       agentdetailRow.set("AGENT_STATUS", AgentAndDriverStatus.AGENT_STARTING.toValue().toString()); // Agent is starting
                       agentdetailRow.set("IS_INSTALLED", Boolean.TRUE);
                   }else if(status == 3){ // Stopping
                       agentdetailRow.set("AGENT_STATUS",AgentAndDriverStatus.AGENT_STOPPING.toValue().toString()); // Agent is stopping
                       agentdetailRow.set("IS_INSTALLED", Boolean.TRUE);
                   }else if(status == 4){
                       agentdetailRow.set("AGENT_STATUS", AgentAndDriverStatus.AGENT_RUNNING.toValue().toString());
                       agentdetailRow.set("IS_INSTALLED", Boolean.TRUE);
                   }else if(status == 5){
                       agentdetailRow.set("AGENT_STATUS", AgentAndDriverStatus.AGENT_CONTINUE_PENDING.toValue().toString()); // Agent continue pending 
                       agentdetailRow.set("IS_INSTALLED", Boolean.TRUE);
                       logger.info("Agent continue pending");
                   }else if(status==6){
                       agentdetailRow.set("AGENT_STATUS", AgentAndDriverStatus.AGENT_PAUSED_PENDING.toValue().toString());     // Agent pause pending         
                       agentdetailRow.set("IS_INSTALLED", Boolean.TRUE);
                       logger.info("Agent pause pending");
                   }else if(status==7){
                       agentdetailRow.set("AGENT_STATUS", AgentAndDriverStatus.AGENT_PAUSED.toValue().toString());     // Agent paused         
                       agentdetailRow.set("IS_INSTALLED", Boolean.TRUE);
                       logger.info("Agent paused");    
                   }
                   
               }else if(errorId == 1060){
                   // Error 1060 is recorded as AGENT_NOT_INSTALLED and clears IS_INSTALLED.
                   agentdetailRow.set("AGENT_STATUS", AgentAndDriverStatus.AGENT_NOT_INSTALLED.toValue().toString());
                   agentdetailRow.set("IS_INSTALLED", Boolean.FALSE);
               }else if(errorId == 5){
                   // Error 5 sets ACCESS_DENIED but leaves IS_INSTALLED as it was.
                   agentdetailRow.set("AGENT_STATUS",AgentAndDriverStatus.ACCESS_DENIED.toValue().toString());
               }else if(errorId == 1722){
                   //Do nothing
               }else {
                   // Error 1722 was matched just above and leaves the row unchanged; any other
                   // code is stored as text, e.g. errorId 42 gives the bundle's
                   // fap.agent.error_code text followed by " 42".
                   String errorCode = rb.getObject("fap.agent.error_code") + " " + errorId;
                   agentdetailRow.set("AGENT_STATUS", errorCode);
               }
           }
           
           //------------------ Driver status--------------------
           
           if(driverStatus != null && driverStatus.containsKey("Error") && driverStatus.containsKey("Status")){
               // The driver result is mapped the same way, but only DRIVER_STATUS is written and
               // IS_INSTALLED stays as the agent result left it.
               Integer errorId = (Integer) driverStatus.get("Error");
               if(errorId == 0){ // 0 means no error found. Hence Checking for status
                   Integer status =(Integer) driverStatus.get("Status");
                   if(status ==1){ 
                       agentdetailRow.set("DRIVER_STATUS", AgentAndDriverStatus.DRIVER_STOPPED.toValue().toString()); // Driver is stopped
                   }else if(status ==2){
                       agentdetailRow.set("DRIVER_STATUS",AgentAndDriverStatus.DRIVER_STARTING.toValue().toString()); // Driver is starting
                   }else if(status ==3){
                       agentdetailRow.set("DRIVER_STATUS", AgentAndDriverStatus.DRIVER_STOPPED.toValue().toString()); // Driver is stopping
                   }else if(status ==4){
                       agentdetailRow.set("DRIVER_STATUS", AgentAndDriverStatus.DRIVER_RUNNING.toValue().toString());
                   }else if(status == 5){
                       agentdetailRow.set("DRIVER_STATUS",AgentAndDriverStatus.DRIVER_CONTINUE_PENDING.toValue().toString());           
                       logger.info("Driver continue pending");
                   }else if(status==6){
                       agentdetailRow.set("DRIVER_STATUS", AgentAndDriverStatus.DRIVER_PAUSED_PENDING.toValue().toString());             
                       logger.info("driver pause pending");
                   }else if(status==7){
                       agentdetailRow.set("DRIVER_STATUS", AgentAndDriverStatus.DRIVER_PAUSED.toValue().toString());            
                       logger.info("driver paused");
                   }
               }else if(errorId == 1060){
                   // Error 1060 on the driver service stores the AGENT_NOT_INSTALLED value in
                   // DRIVER_STATUS.
                   agentdetailRow.set("DRIVER_STATUS", AgentAndDriverStatus.AGENT_NOT_INSTALLED.toValue().toString());
               }else if(errorId == 5){
                   agentdetailRow.set("DRIVER_STATUS",AgentAndDriverStatus.ACCESS_DENIED.toValue().toString());
               }else if(errorId == 1722){
               //Do nothing   
               }else {
                  String s=rb.getObject("fap.agent.error_code") + " " + errorId;
                   
               }
           }      
           
           // Agent and driver changes go out in a single update; if neither result could be
           // mapped, the row is written back unchanged.
           dObj.updateRow(agentdetailRow);
           CommonUtil.getPersistence().update(dObj);
           
           return agentdetailRow;
       }else{
           return null;
       }
     }
     
     /**
      * Sets one named column on the agent's installation row; an unknown agent id is silently
      * ignored, and an invalid column name fails inside Row.set.
      */
     public static void updateAgentDetailInDB(Long agentMsiID,String columnName,Object value) throws Exception{
        
        Criteria criteria = new Criteria(Column.getColumn("DspAgentMSIDetails", "AGENT_MSI_ID"), agentMsiID, QueryConstants.EQUAL);
        DataObject dObj = CommonUtil.getPersistence().get("DspAgentMSIDetails", criteria);
        if(!dObj.isEmpty()){
            Row row = dObj.getRow("DspAgentMSIDetails");
            row.set(columnName, value);
            dObj.updateRow(row);
            CommonUtil.getPersistence().update(dObj);
        }
     }
     
     @SuppressWarnings("unchecked")
    public static String RegEditDataStatus(Long agentID)throws Exception{
        Integer emptyKeys=0;
        Integer unmatchedKeys=0;
        
        AgentObject agentObj = AgentManager.getInstance().getAgentObject(agentID);

        Join join = new Join("DspAgentRegEditKey","DspAgentRegEditKeyValue",new String[]{"KEY_ID"},new String[]{"KEY_ID"},1);
        Column selectColumn = Column.getColumn(null, "*");
        Criteria criteria = new Criteria(Column.getColumn("DspAgentRegEditKeyValue", "AGENT_MSI_ID"), agentID, QueryConstants.EQUAL);
        SelectQuery sq = new SelectQueryImpl(new Table("DspAgentRegEditKey"));
        sq.addJoin(join);
        sq.addSelectColumn(selectColumn);
        sq.setCriteria(criteria);
        DataObject dObj = CommonUtil.getPersistence().get(sq);
        if (!dObj.isEmpty()) {
            Iterator iter = dObj.getRows("DspAgentRegEditKey");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                criteria = new Criteria(Column.getColumn("DspAgentRegEditKeyValue", "KEY_ID"), row.get("KEY_ID"), QueryConstants.EQUAL);
                Row referenceRow = dObj.getRow("DspAgentRegEditKeyValue", criteria);
                // BIT_POSITION is OR-ed in as a mask, not a shift count: with keys whose
                // BIT_POSITION values are 1, 2 and 4, an empty value on the first and a differing
                // value on the third give emptyKeys 1 and unmatchedKeys 4.
                Integer binary_position=((Long)row.get("BIT_POSITION")).intValue();
                if(referenceRow !=null){
                Method method = agentObj.getClass().getMethod((String)row.get("METHOD_NAME"));
                 Object value = method.invoke(agentObj);
                 // Both sides are lower-cased, so values that differ only in letter case count as
                 // matched.
                 String serverValue=value.toString().toLowerCase();
                 String agentValue=((referenceRow.get("VALUE")).toString()).toLowerCase();
                 
                 // Only a truly empty stored string counts as empty here; the "-" placeholder
                 // falls through to the comparison.
                 if(agentValue.isEmpty()){
                     emptyKeys|=binary_position;
                 }else if(!agentValue.equals(serverValue)){
                     unmatchedKeys|=binary_position;
                 }   
                }else {
                 // A key with no value row for this agent is counted as empty, like an empty
                 // string.
                 emptyKeys|=binary_position;   
                }
                
            }
        }
        String finalRegEditStatus="ALL_MATCHED";
        
        // The ranking runs only when at least one bit is set in either mask.
        if(!(emptyKeys==0&&unmatchedKeys==0)){
            finalRegEditStatus=regeditStatusConditionalCheck(emptyKeys,unmatchedKeys).getString();
        }
        
        return finalRegEditStatus;
    }
    
    /**
     * Picks one status from the empty and unmatched masks by fixed priority, so when several
     * problems apply the first matching branch wins.
     */
    private static RegistryErrorStatus regeditStatusConditionalCheck(Integer emptyKeys,Integer unmatchedKeys){
        
        // Requires emptyKeys to equal the check code exactly; a superset of its bits falls through
        // to the later checks.
        if(emptyKeys.equals(RegistryErrorStatus.PROBLEM_FETCH.getCheckCode())){
             return RegistryErrorStatus.PROBLEM_FETCH;
         }else if((unmatchedKeys&RegistryErrorStatus.OUTDATED_AGENT.getCheckCode())!=0){
             return RegistryErrorStatus.OUTDATED_AGENT;
         }else if((unmatchedKeys&RegistryErrorStatus.AGENT_PROPERTY_MISMATCHED.getCheckCode())!=0){
             return RegistryErrorStatus.AGENT_PROPERTY_MISMATCHED;
         }else if((emptyKeys&RegistryErrorStatus.FIELD_MISMATCH_OR_NOT_FILLED.getCheckCode())==RegistryErrorStatus.FIELD_MISMATCH_OR_NOT_FILLED.getCheckCode()&&((emptyKeys&~(RegistryErrorStatus.FIELD_MISMATCH_OR_NOT_FILLED.getCheckCode()))!=0||(unmatchedKeys&~(RegistryErrorStatus.FIELD_MISMATCH_OR_NOT_FILLED.getCheckCode()))!=0)){
             return RegistryErrorStatus.FIELD_MISMATCH_OR_NOT_FILLED;
         }else if((emptyKeys&RegistryErrorStatus.AGENT_PROPERTY_MISSING.getCheckCode())!=0){
             return RegistryErrorStatus.AGENT_PROPERTY_MISSING;
         }else {
             return RegistryErrorStatus.COMMUNICATION_PROPERTY_MISMATCHED;
         }
    }
    
    /**
     * Returns machineType "domain" with the domain id, or "workgroup" with the workgroup id, for
     * the source's id.
     */
    public static HashMap<Object,Object> domainOrWorkgroupDetail(Long sourceId) throws Exception{ 
        
        HashMap<Object,Object> domainOrWorkgroupDetail = new HashMap<Object,Object>();
        DspSource source = DspSourceManager.getInstance().getSource(sourceId);
        // Any source type other than DOMAIN is cast to WorkgroupSource, so the source must be one
        // of these two kinds or the cast throws ClassCastException.
        if (source.getSourceTypeId().equals(DspSourceConstants.SourceType.DOMAIN)) {
            domainOrWorkgroupDetail.put("machineType", "Domain".toLowerCase());
            DomainSource domainSource = (DomainSource) source;
            domainOrWorkgroupDetail.put("domainOrWorkgroupId", domainSource.getDomainID());
        } else {
            domainOrWorkgroupDetail.put("machineType", "Workgroup".toLowerCase());
            WorkgroupSource workgroupSource = (WorkgroupSource) source;
            domainOrWorkgroupDetail.put("domainOrWorkgroupId", workgroupSource.getWorkgroupID());
        }
        return domainOrWorkgroupDetail;
    }
}
