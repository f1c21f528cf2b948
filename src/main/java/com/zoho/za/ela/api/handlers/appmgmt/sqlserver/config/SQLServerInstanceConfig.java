/*
 * Adds, enables or disables, edits and deletes SQL Server instances monitored for audit logs,
 * answering with JSON or BaseStatusCode status codes where 0 means success. addInstance walks the
 * requested entries and calls checkAndAddInstance for each one. That method registers the host as
 * a device with the MSSQL log format when needed, then hands off to addInstanceToDB, which checks
 * the login, stores a credential and inserts the SQLServerDetails row. changeStatus switches
 * IS_ENABLED on rows and their linked log formats and queues agent updates. updateInstance
 * rewrites the stored credential and calls updateDetailsInDb to bring auditing in line with the
 * new and old settings, and deleteInstance turns auditing off before removing triggers, rows and
 * credentials.
 */
package com.zoho.za.ela.api.handlers.appmgmt.sqlserver.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.application.others.ApplicationMgmtUtils;
import com.calvodex.ela.server.logcollection.logcollector.request.LCUpdateRequestManager;
import com.calvodex.itsf.common.credential.BaseCredentialHandler;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.database.actions.DataBaseReqestProcessor;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.adapter.DeviceAPIClientAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.AgentLogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.operations.SQLServerInstanceOperations;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.query.SQLServerQueryHandler;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.reports.SQLServerReportsHandler;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.utils.SQLServerProperties;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.utils.SQLServerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  Performs instance management operations such as add,edit and delete
 * */
public class SQLServerInstanceConfig {

    /**
     * Handle used for logging; every catch in this class logs at INFO level.
     */
    private static final Logger LOGGER = Logger.getLogger(SQLServerInstanceConfig.class.getName());
    /**
     * Handle used only by addInstanceToDB to insert the SQLServerDetails row.
     */
    private static final Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();
    /**
     * Handle used by deleteInstance to read and delete rows; changeStatus fetches its own handle
     * from PersistenceDBUtil instead.
     */
    private static final Persistence PERSISTENCE = PersistenceDBUtil.getPersistence();

    /**
     * Expects INSTANCE_ID to be a string holding a JSON array, for example "[12,15]", which gives
     * {12L, 15L}. On any failure the exception is logged and whatever ret holds is returned, which
     * is null when the string itself cannot be parsed.
     */
    public static Long[] getInstaceIDsFromRequest(JSONObject req){
        Long[] ret = null;
        try{
            JSONArray instanceIDs = new JSONArray(req.getString("INSTANCE_ID"));
            ret = new Long[instanceIDs.length()];
            for(int i = 0;i < instanceIDs.length();i++){
                ret[i] = instanceIDs.getLong(i);
            }
        }catch (Exception e){
            LOGGER.log(Level.INFO,"",e);
        }
        return ret;
    }

    /**
     * All entries share the request-level authentication, credentials, domain and auditing flag.
     * Only host, port and instance name are overwritten on the one prop object in each loop pass,
     * so each entry sees the values left by the previous one except those three.
     */
    public static JSONObject addInstance( JSONObject reqJson,UserAccessResource accessControl) {  
        JSONObject b = new JSONObject();
        JSONArray addedInstances = new JSONArray();
        SQLServerProperties prop = new SQLServerProperties();
        try {
            JSONArray js = null;
        	// If INSTANCE_ID is absent or null, the entries come from the INSTANCES array in the
        	// request; otherwise they are loaded from storage by the listed IDs.
        	if(reqJson.isNull("INSTANCE_ID")){
        		js = reqJson.getJSONArray("INSTANCES");
        	}else{
        		js = SQLServerUtils.getInstanceDetailsForIDS(SQLServerInstanceConfig.getInstaceIDsFromRequest(reqJson));
        	}
            prop.setAuth(reqJson.getInt("AUTHENTICATION"));
            prop.setUsername(reqJson.optString("USERNAME", null));
            prop.setPassword(reqJson.optString("PASSWORD", null));
            prop.setIsAuditingEnabled(reqJson.getBoolean("IS_AUDITING_ENABLED"));             
            prop.setDomain(reqJson.optString("DOMAIN", null));              
            for (int i = 0; i < js.length() ; i++) {
                JSONObject obj = js.getJSONObject(i);
                prop.setHostname(obj.optString("HOST_NAME",null));
                prop.setPort(obj.getInt("PORT"));
                String incomingInstance = obj.optString("INSTANCE_NAME",null);
                // A missing or empty instance name falls back to the host name, so host "db01"
                // with instance "" is stored as instance "db01".
                prop.setInstance(incomingInstance == null || incomingInstance.length() == 0 ? prop.getHostname() : incomingInstance);
                b = checkAndAddInstance(prop, accessControl);
                // Stops at the first failing entry and returns that entry's response as is.
                // Entries added before it stay added, and their IDs are not reported.
                if(b.getInt("STATUS_CODE") != 0){
                		return b;
                }
                addedInstances.put(b.getLong("SERVER_ID"));
            }
            // Replaces the last entry's single SERVER_ID with the array of every added ID. With an
            // empty entry list, b is the fresh object and carries only an empty SERVER_ID array
            // and no STATUS_CODE.
            b.put("SERVER_ID", addedInstances);
        } catch (Exception e) {
        	LOGGER.log(Level.INFO,"",e);
        	// Any exception, such as a missing AUTHENTICATION or PORT key, ends up reported as
        	// 7431.
        	try{
        		b.put("STATUS_CODE",7431); // device add failure
        	}catch(Exception e1){
        		e1.printStackTrace();
        	}
        }
        
        return b;
    }


    /**
     * Version validation runs first, and its status code is returned unchanged. After that, the
     * host is registered as a device with the MSSQL log format only when it is not already known
     * as a SQL Server. Both paths finish in addInstanceToDB.
     */
    public static JSONObject checkAndAddInstance(SQLServerProperties prop,UserAccessResource accessControl) {
        JSONObject bs = new JSONObject();
        try {
           SQLServerUtils.validateSQLVersion(prop);
      } catch (BaseStatusCode statusCode) {
           bs.put("STATUS_CODE", statusCode.getOrgStatusCode());
           return bs;
      }
        String host = prop.getHostname();
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // The host is matched only in all-lowercase and all-uppercase form. A missing host name
        // throws NullPointerException here, which addInstance catches and turns into 7431.
        List<String> hostList = new ArrayList<String>();
        hostList.add(host.toLowerCase());
        hostList.add(host.toUpperCase());
        
        // check and add instance in discovered device
        if(!SQLServerUtils.isDevicePresentAsSQLServer(hostList, null)) {
        	try {
        		JSONObject discoveryRequest = new JSONObject();
        		discoveryRequest.put("DEVICE_NAME", host);
        		DeviceUtil.fillDiscoveredDomainInfo(discoveryRequest);
        		Long hostID = DeviceAPI.addNewDevice(host ,6, DeviceCategory.EXTENDED_APPL_WINDOWS).getConfiguredDeviceID();
        		// A null device ID is thrown as a status and caught below, so it ends as 7431 like
        		// every other failure in this block.
        		if(hostID == null){
        			throw BaseStatusCode.getBaseStatusCode(7431);
        		}
        		// add log format to this device
        		
        		JSONObject json =  new JSONObject();
            	json.put("DEVICE_ID", hostID);
            	json.put("FORMAT_ID", LogFormats.MSSQL.getFormatID()); 
            	// A null appid means the MSSQL format is not yet configured on this device, so the
            	// format is added before the instance is stored.
            	Long appid = ApplicationMgmtUtils.getAppid(json);
            	if(appid == null){
            		json.put("DEVICE_NAME", host);
 		           	json.put("APPTYPE", "mssqlauditlogs");
 		           	json.put("LOG_FORMAT", "mssqlauditlogs");
 		           	JSONArray deviceDetails = DeviceUtil.loadDeviceDetailsFromJSON(json);
 		           	json.put("LOGSOURCE_INFO", deviceDetails);                   
 		           	DeviceAPIClientAdapter.addNewFormat(json, responseBuilder,DeviceCategory.EXTENDED_APPL_WINDOWS, accessControl, "mssqlauditlogs"); 
 		            // The add counts as failed only when the response has FORCE_RELOAD_TABLE and
 		            // its value is not TRUE; a response without the key is treated as success.
 		            if (responseBuilder.getResponseJson().has("FORCE_RELOAD_TABLE") && !(responseBuilder.getResponseJson().get("FORCE_RELOAD_TABLE").equals(Boolean.TRUE))) {
 		                //Failed to add log format
 		                bs.put("STATUS_CODE", 7431);
 		               return bs;
 		            }
            	}
            	
            	// Now the log format is configured from the above code. so we are adding to the database
        		
        	    bs = addInstanceToDB(prop);
            } catch (Exception e) {
            	try{
            		bs.put("STATUS_CODE",7431); // device add failure
            	}catch(Exception e1){
            		e1.printStackTrace();
            	}
            LOGGER.log(Level.INFO,"",e);
            }      	
        }
        else{
        	bs = addInstanceToDB(prop);
        }
  return bs;
    }

    /**
     * An authentication value of -1 skips the connection test and stores the instance with
     * SERVER_STATUS 2. Otherwise a verified login sets status 0 and reads the real instance name
     * from the server, and a failed login sets status 1. Auditing is started only when the
     * instance ended up enabled and auditing was requested.
     */
    public static JSONObject addInstanceToDB(SQLServerProperties prop) {
        JSONObject bs = new JSONObject();
        try {
            String hostName = prop.getHostname();
            int port = prop.getPort();
            int auth = prop.getAuth();
            String userName = prop.getUsername();
            String password = prop.getPassword();
            String domain = prop.getDomain();
            String instance = prop.getInstance();
            boolean isAuditingEnabled = prop.getIsAuditingEnabled();
            boolean isenabled = true;
            int serverStatus = 0;
            if(auth == -1){
            	isenabled = false;
            	serverStatus = 2;
            }
            else{
            	SQLServerQueryHandler handler = new SQLServerQueryHandler(prop);
                boolean isLoginVerified = handler.verifyConnection();
                if(isLoginVerified){
                	instance = SQLServerUtils.getInstanceName(prop);
                	serverStatus = 0;
                }
                else{
                	serverStatus = 1;
                	isenabled = false;
                }
            }
            
            // The device ID is used here to look up the appid that the duplicate check and the
            // stored row rely on.
            Long hostId = DeviceAPI.addNewDevice(hostName, 6, DeviceCategory.EXTENDED_APPL_WINDOWS).getConfiguredDeviceID();
            
                JSONObject json =  new JSONObject();
                json.put("DEVICE_ID", hostId);
                json.put("FORMAT_ID", LogFormats.MSSQL.getFormatID());           
                Long appid = ApplicationMgmtUtils.getAppid(json);
                // If checkDuplicate reports a match on appid, port and instance name, the method
                // returns 7938 before any credential is created.
                if(SQLServerUtils.checkDuplicate(appid, prop.getPort(), instance)){
                   bs.put("STATUS_CODE",7938);
                   return bs;
                }
                // An empty or missing user name or password is replaced by the placeholder strings
                // "LOG360_SQL_USERNAME" and "LOG360_SQL_PASSWORD", and an empty domain by "".
                HostCredential cred = HostCredentialHandler.getCustomCredential(userName != null && !userName.isEmpty() ? userName : "LOG360_SQL_USERNAME", 
        		password != null && !password.isEmpty() ? password : "LOG360_SQL_PASSWORD", domain !=null && !domain.isEmpty() ? domain : "",hostName);
                HostCredentialHandler.createNewCredentialEntry(cred);
                Long credentialid =cred.getCredentialID();
                // A credential entry that came back without an ID ends the add with 460, and no
                // row is written.
                if (credentialid == null)
                {
                    bs.put("STATUS_CODE",460);
               	 	return bs;
                }
                Row row = new Row("SQLServerDetails");
                row.set("HOST_NAME", hostName);
                row.set("APPID", appid);
                row.set("PORT", port);
                row.set("AUTHENTICATION",auth);
                row.set("CREDENTIAL_ID", cred.getCredentialID());
                row.set("IS_AUDITING_ENABLED", isAuditingEnabled);
                // The column is written as true in every case; the local isenabled only decides
                // whether auditing is started below.
                row.set("IS_ENABLED", true);
                row.set("SERVER_STATUS",serverStatus);
                row.set("INSTANCE_NAME",instance);
                DataObject dObj = PERSISTENCELITE.constructDataObject();
                dObj.addRow(row);
                PERSISTENCELITE.add(dObj);
                
                
                // The code relies on the add having set SERVER_ID on this same row object; it
                // becomes the ID returned to the caller.
                long SERVERID = (Long) row.get("SERVER_ID");
                if(isenabled){
                if (isAuditingEnabled) {
                    SQLServerInstanceOperations.enableAudit(SERVERID, prop);
                    // Registers the new server with the reports handler so that report insertion
                    // starts for it.
                    SQLServerReportsHandler.getInstance().add(new Long(SERVERID)); // add task for activating report insertion of this server
                }
                }
                LOGGER.log(Level.INFO, "HOSTID is = {0}", hostId);
                bs.put("STATUS_CODE",0);
                bs.put("SERVER_ID",SERVERID);
        }  catch (BaseStatusCode e) {
            bs.put("STATUS_CODE",e.getOrgStatusCode());
            }catch(Exception e) {
                LOGGER.log(Level.INFO,"",e);
                try{
                    bs.put("STATUS_CODE",7429);
                    }catch(Exception e1){
                    e1.printStackTrace();
                    }                
            }
        return bs;
    }

    /**
     * IS_INSTANCE_STATUS selects SQLServerDetails/SERVER_ID and IS_DATABASE_STATUS selects
     * SQLServerDatabases/DATABASE_ID. If neither flag is set, both stay null and are passed on as
     * such.
     */
    public static BaseStatusCode changeStatus(JSONObject reqJson, boolean flag) {
        BaseStatusCode bs = null;
        try {
            String table = null;
            String pkColumn = null;
            if (reqJson.optBoolean("IS_INSTANCE_STATUS")){
                table = "SQLServerDetails";
                pkColumn = "SERVER_ID";
            }else if(reqJson.optBoolean("IS_DATABASE_STATUS")){
                table = "SQLServerDatabases";
                pkColumn = "DATABASE_ID";
            }
            String updateCol = "IS_ENABLED";
            JSONArray pkValue = reqJson.getJSONArray("PK_VALUE");
            List<Long> pk = new ArrayList<Long>();
            
            Long[] deviceIDs = new Long[pkValue.length()];
            Long[] appIds = new Long[pkValue.length()];
            // Joins each configured log format to its SQLServerDetails row through
            // FORMAT_CONFIG_ID = APPID, which gives the device ID and format config ID of a
            // server.
            SelectQuery selectQuery = new SelectQueryImpl(new Table("ELAConfiguredLogFormats"));
            selectQuery.addSelectColumn(new Column("ELAConfiguredLogFormats", "*"));
            selectQuery.addSelectColumn(new Column("SQLServerDetails", "*"));
            selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "SQLServerDetails", new String[] { "FORMAT_CONFIG_ID" }, new String[] { "APPID" }, 2));

            for (int i = 0; i < pkValue.length(); i++) {
                long value = pkValue.getLong(i);
                pk.add(value);
                // setCriteria replaces the previous filter, so the one query is reused for each
                // value. The lookup matches every value against SERVER_ID whichever table was
                // chosen, and a value with no match leaves null slots in deviceIDs and appIds.
                selectQuery.setCriteria(new Criteria(Column.getColumn("SQLServerDetails", "SERVER_ID"), value, 0));
                DataObject dao = PersistenceDBUtil.getPersistence().get(selectQuery);
                Iterator<Row> rows = dao.getRows("ELAConfiguredLogFormats");
                if (rows.hasNext()) {
                    Row r = rows.next();
                    deviceIDs[i] = (Long) r.get("DEVICE_ID");
                    appIds[i] = (Long) r.get("FORMAT_CONFIG_ID");
                }
                
            }


            // The status returned to the caller comes from this call, unless a later step throws,
            // in which case 7429 is returned.
            bs = SQLServerUtils.changeMonitoringStatus(table, pkColumn, updateCol, pk, flag);
            Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"),(Object) appIds, 8);
            // Sets IS_ENABLED to 1 or 0 on every collected format config in one update.
            DataBaseReqestProcessor.executeUpdateQuery("ELAConfiguredLogFormats", "IS_ENABLED", flag?1:0, criteria, new boolean[]{flag});

            for (Long deviceID : deviceIDs) {
                // The "operation" field, not flag, decides whether each device gets an ADD or a
                // DELETE request for the MSSQL agent format.
                if (reqJson.getString("operation").equals("ENABLEOPERATION")) {
                    LCUpdateRequestManager.getInstance().handleUpdateRequest(LCModifiedData.getLCModifiedData(deviceID, LCModifiedCategory.APPLICATION, LCModifiedOperation.ADD, AgentLogFormats.MSSQL.getFormatId()));
                } else {
                    LCUpdateRequestManager.getInstance().handleUpdateRequest(LCModifiedData.getLCModifiedData(deviceID, LCModifiedCategory.APPLICATION, LCModifiedOperation.DELETE, AgentLogFormats.MSSQL.getFormatId()));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
            bs = BaseStatusCode.getBaseStatusCode(7429);
        }
        return bs;
    }

    /**
     * prop holds the new settings and disableProperties holds the stored ones. Auditing is enabled
     * with the new login, or disabled with the old one, before the row is rewritten. Returns false
     * only when an exception occurs.
     */
    public static boolean updateDetailsInDb(long serverid,SQLServerProperties prop,SQLServerProperties disableProperties){
    	boolean isUpdated = true;
        try{
            boolean verify = new SQLServerQueryHandler(prop).verifyConnection();
            boolean isAuditEnabled = prop.getIsAuditingEnabled();
        	// The connection check above has already run with the unmodified instance value; only
        	// later steps see the host-name fallback.
        	if(prop.getInstance().equalsIgnoreCase("")){
        		prop.setInstance(prop.getHostname());
        	}
        	// When the new login works, the instance name is read from the server, with the host
        	// name used if none is returned, and the audit state is applied according to the new
        	// auditing flag.
        	if(verify){
        		String instanceName = SQLServerUtils.getInstanceName(prop);
        		prop.setInstance(instanceName == null ? prop.getHostname() : instanceName);
        		SQLServerInstanceOperations.changeStatus(serverid, prop,isAuditEnabled);
        		if(isAuditEnabled){
        			SQLServerInstanceOperations.enableAudit(serverid, prop);
        			SQLServerInstanceOperations.changeStatus(serverid, prop,true);
        		}
        		else{
        			SQLServerInstanceOperations.disableAudit(serverid, disableProperties);
        			SQLServerInstanceOperations.changeStatus(serverid, disableProperties,false);
        		}
        	}
        	// Auditing is also turned off through the old login whenever the new settings disable
        	// it. When the new login also worked, disableAudit therefore runs twice.
        	boolean oldCredentialLogin = new SQLServerQueryHandler(disableProperties).verifyConnection();
            if(!isAuditEnabled && oldCredentialLogin){
            	SQLServerInstanceOperations.disableAudit(serverid, disableProperties);
            }
            // SERVER_STATUS becomes 0 and IS_ENABLED true only when the new login worked;
            // otherwise they become 1 and false. Host name and credential ID are left unchanged in
            // the row.
            int status = verify==true?0:1;
            Map<String,Object> update = new HashMap<String,Object>();
            update.put("AUTHENTICATION",prop.getAuth());
            update.put("PORT", prop.getPort());
            update.put("SERVER_STATUS", status);
            update.put("IS_ENABLED", verify);
            update.put("INSTANCE_NAME",prop.getInstance());
            update.put("IS_AUDITING_ENABLED",isAuditEnabled);
            
            DataBaseReqestProcessor.executeUpdateQuery("SQLServerDetails",update,new Criteria(Column.getColumn("SQLServerDetails", "SERVER_ID"), serverid, 0),new boolean[]{false});

        }catch(Exception e){
        	isUpdated = false;
            LOGGER.log(Level.INFO, "", e);
        }
        return isUpdated;
    }
    
    /**
     * INSTANCE_ID arrives as a numeric string such as "42". The host name is always taken from the
     * stored record, never from the request.
     */
    public static BaseStatusCode updateInstance(JSONObject json){
    	BaseStatusCode bs = null;
        try {      
        	long serverid = Long.parseLong(json.getString("INSTANCE_ID"));
        	Long credentialID = json.getLong("CREDENTIAL_ID");
        	SQLServerProperties prop = new SQLServerProperties();
        	SQLServerProperties disableProperties = SQLServerUtils.getDetailsAsProperties(serverid);
        	prop.setHostname(disableProperties.getHostname());
        	prop.setAuth(json.getInt("AUTHENTICATION"));
        	prop.setPort(json.getInt("PORT"));
        	prop.setUsername(json.optString("USERNAME", null));
        	prop.setPassword(json.optString("PASSWORD", null)); 
        	prop.setDomain(json.optString("DOMAIN", null));
        	prop.setInstance(json.optString("INSTANCE_NAME"));
        	prop.setIsAuditingEnabled(json.getBoolean("IS_AUDITING_ENABLED"));
        	String username = prop.getUsername();
        	String password = prop.getPassword();
        	// Version validation runs before the credential is touched, so a rejected version
        	// leaves the stored credential unchanged and its status is returned as is.
        	SQLServerUtils.validateSQLVersion(prop);
        	HostCredential cred = HostCredentialHandler.getADSCredential(credentialID);
        	cred.setCredentialID(credentialID);
        	// The existing credential is overwritten in place, with the same placeholder defaults
        	// as in addInstanceToDB for an empty user name or password.
        	HostCredentialHandler.setCredentialParameters(cred, prop.getDomain(), (username != null) && !username.isEmpty() ? username : "LOG360_SQL_USERNAME", (password != null) && !password.isEmpty() ? password : "LOG360_SQL_PASSWORD");
        	BaseCredentialHandler  hostCredentialHandler = BaseCredentialHandler.getCredentialHandler();
        	hostCredentialHandler.updateCredentialEntry(cred);          
        	boolean isUpdated = updateDetailsInDb(serverid, prop,disableProperties);
        	if(!isUpdated){
        		return BaseStatusCode.getBaseStatusCode(7429);
        	}
           bs = BaseStatusCode.getBaseStatusCode(0);
        }
        
        catch (BaseStatusCode statusCode) {
           LOGGER.log(Level.INFO, "", statusCode);
           bs = statusCode;
        }
        catch (Exception e) {            
            LOGGER.log(Level.INFO,"",e);
            bs = BaseStatusCode.getBaseStatusCode(7429);
        }
        
        return bs;
    }
    
    /**
     * Auditing is disabled for each instance first, because its stored properties can only be
     * loaded while the SQLServerDetails row still exists. Credential IDs and distinct appids are
     * also collected from the rows before the delete removes them. A failure part-way returns 7429
     * without undoing the steps already done.
     */
    public static BaseStatusCode deleteInstance( JSONObject reqJsonObject){
        
        BaseStatusCode bs = null;
        try {             
             List<Long> appids = new ArrayList<Long>();
             List<Long> credentials = new ArrayList<Long>();
             JSONArray instanceIDArray = new JSONArray(reqJsonObject.getString("INSTANCE_ID"));
             List<Long > instanceIDs = new ArrayList<>();
             for(int i = 0;i < instanceIDArray.length();i++){
            	 long instanceID = instanceIDArray.getLong(i);
            	 instanceIDs.add(instanceID);
            	 SQLServerProperties prop = SQLServerUtils.getDetailsAsProperties(instanceID);
            	 SQLServerInstanceOperations.disableAudit(instanceID, prop);
             }
             SQLServerInstanceOperations.deleteTriggersForThisInstance(instanceIDs); // deleting triggers in the DB 
             
             SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerDetails"));
             sq.addSelectColumn(Column.getColumn("SQLServerDetails", "*"));
             Criteria crit = new Criteria(Column.getColumn("SQLServerDetails", "SERVER_ID"), instanceIDs.toArray(new Long[instanceIDs.size()]), 8);
             sq.setCriteria(crit);
             DataObject detob = PERSISTENCE.get(sq);
             // The array is sized by the rows actually found, so requested IDs with no row
             // contribute no credential.
             Long[] credArray = new Long[detob.size("SQLServerDetails")];
             Iterator<?> it = detob.getRows("SQLServerDetails");
             int i = 0;
             while(it.hasNext()){
            	 Row r = (Row) it.next();
            	 Long appid = (Long) r.get("APPID");
            	 credentials.add((Long) r.get("CREDENTIAL_ID"));
            	 credArray[i] = (Long) r.get("CREDENTIAL_ID");
            	 i++;
            	 // Each appid is kept once, even when several deleted instances share it.
            	 if(!appids.contains(appid)){
            		 appids.add(appid);            		
            	 }
             }
             
             // deleting data from database table.
             
             PERSISTENCE.delete(crit);
             // Called with the distinct appids only after the rows are gone.
             ApplicationMgmtUtils.updateAppResources(appids);
            
             HostCredentialHandler.deleteCredential(credArray);
             bs = BaseStatusCode.getBaseStatusCode(0);
             
        }catch(Exception e){
            LOGGER.log(Level.INFO,"",e);
            bs = BaseStatusCode.getBaseStatusCode(7429);   
                
        }
        
       return bs; 
    }    
	
}
