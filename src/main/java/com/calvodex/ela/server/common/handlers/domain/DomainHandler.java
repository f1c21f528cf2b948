/*
 * Adds, updates, inspects and removes Active Directory domain configurations for the log server,
 * on top of the shared domain handler it extends. Adding or updating resolves domain properties
 * from the given controllers and credential, enriches them through the native domain lookup,
 * stores them, then starts object resyncs or discovery and pushes the change to host and
 * managed-server sync. The add and lookup steps share a per-domain controller cache that is filled
 * before the native call and cleared afterwards. Read-side helpers build discovery-status JSON,
 * ordered controller lists and a flattened property set that merges domain, forest and credential
 * rows.
 */
package com.calvodex.ela.server.common.handlers.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.discovery.ad.domain.DomainNativeImpl;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.application.mysqlserver.discovery.MySQLDiscoveryHandler;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.discovery.windows.domain.ADSync.SyncInitiator;
import com.calvodex.ela.server.distributed.DistributedSystemConstants;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.ManagedServerSyncScheduler;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.discovery.DiscoveryHandler;
import com.calvodex.itsf.common.discovery.windows.domain.DomainDiscoveryListener;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parent class has the same simple name, so its static methods are called through the fully
 * qualified name to avoid recursing into this class.
 */
public class DomainHandler extends com.calvodex.itsf.common.settings.domainconfig.domains.handlers.DomainHandler
{

    private static final Logger LOGGER=Logger.getLogger(DomainHandler.class.getName());
    
    /**
     * Wraps the plain user name and password into a custom credential for the domain, then takes
     * the add-with-users path.
     */
    public static void addDomain(String domain,ArrayList<String> dcList,String userName,String password,boolean... flag) throws Exception{
        addDomainWithUsers(domain, dcList, HostCredentialHandler.getCustomCredential(userName, password,domain,null),flag);
    }

    /**
     * Unlike addDomain, an already configured domain is not an error: the store step is skipped
     * and only the reloads and device update run. Reloads here pass false for the threaded flag.
     */
    public static JSONObject addDomainForTechnicianMigration(String domain,ArrayList<String> dcList,HostCredential cred,boolean... flag) throws Exception{
        JSONObject result=new JSONObject();
        Properties domainDetails=findDomainDetails(domain,dcList,cred);
        if(!ADSDomainHandler.checkDomainExists(domain)){
            DomainNativeImpl impl=new DomainNativeImpl();
            try{
                // The controller cache must be filled before the native lookup and is cleared in
                // the finally block, so it is emptied on both success and failure.
                DomainDiscoveryListener.addDCCache(domain, dcList);
                domainDetails=impl.getDomainDetails(domainDetails);
                if(!checkISValidDomainFromNative(domainDetails, domain)){
                    throw BaseStatusCode.getBaseStatusCode(6913);
                }
                ADSDomainHandler.addDomainDetails(domainDetails,flag);
            }catch(BaseStatusCode exp){
                throw exp;
            }catch(Exception exp){
                throw BaseStatusCode.getBaseStatusCode(4097,exp.getMessage(), exp.getMessage(), "");
            }finally{
                DomainDiscoveryListener.clearDCCache(domain.toUpperCase());
            }
            LOGGER.info("Domain successfully configured : "+domain);
        }else{
            LOGGER.info("Domain Already configured : "+domain);
        }
        // Details are re-read from storage so that the stored DOMAIN_ID is available to the reload
        // and device-update calls.
        JSONObject configuredDomain=ADSDomainHandler.getDomainDetails(domain);
        reloadDomainObjects(configuredDomain,102,false);
        reloadDomainObjects(configuredDomain, 7,false);
        DeviceUtil.updateExistingDevicesForAddedDomain(configuredDomain);
        return result;
    }

    /**
     * Runs the full add, then reloads with flag 101 in threaded mode. An exception from addDomain
     * means this reload never runs.
     */
    public static JSONObject addDomainWithUsers(String domain,ArrayList<String> dcList,HostCredential cred,boolean... flag) throws Exception{
        JSONObject result= addDomain(domain,dcList,cred,flag);
        reloadDomainObjects(ADSDomainHandler.getDomainDetails(domain),101,true);
        return result;
    }
    
    /**
     * Order matters: details are resolved first, a duplicate name is rejected with 7681 before
     * anything native runs, and the post-store steps use the stored row.
     */
    public static JSONObject addDomain(String domain,ArrayList<String> dcList,HostCredential cred,boolean... flag) throws Exception {
    	JSONObject result=new JSONObject();
        Properties domainDetails=findDomainDetails(domain,dcList,cred);
        if(ADSDomainHandler.checkDomainExists(domain)){
            throw BaseStatusCode.getBaseStatusCode(7681);
        }
        DomainNativeImpl impl=new DomainNativeImpl();
        try{
            DomainDiscoveryListener.addDCCache(domain, dcList);
            // The native call returns the enriched property set that replaces the one built from
            // the inputs; it is validated against the requested name before storing.
            domainDetails=impl.getDomainDetails(domainDetails);
            if(!checkISValidDomainFromNative(domainDetails, domain)){
                throw BaseStatusCode.getBaseStatusCode(6913);
            }
            ADSDomainHandler.addDomainDetails(domainDetails,flag);
            
            // The discovery status is set both on the in-memory bean and in the
            // SystemConfigurations table so that both read true.
            ServerDetailsBean.getInstance().setDoaminDiscoveryStatus(true);
            ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "DOAMIN_DISCOVERY_STATUS", Boolean.TRUE, true);
            
        }catch(BaseStatusCode exp){
            throw exp;
        }catch(Exception exp){
            throw BaseStatusCode.getBaseStatusCode(4097,exp.getMessage(),exp.getMessage(),"");
        }finally{
            DomainDiscoveryListener.clearDCCache(domain.toUpperCase());
        }
        JSONObject configuredDomain=ADSDomainHandler.getDomainDetails(domain);
        try{
            // Resyncs run only on a non-admin server; failures here are logged and do not stop the
            // add, so the domain stays stored.
            if(!DistributedSystemProperties.getInstance().isAdminServer()){
                reloadDomainObjects(configuredDomain,3,true);
                reloadDomainObjects(configuredDomain, 7,true);
            }
        }catch(Exception exp){
            exp.printStackTrace();
            LOGGER.info("Unable to start device discovery");
        }

        // The result carries the new DOMAIN_ID, a true STATUS and a resource key for the success
        // message.
        result.put("DOMAIN_ID", configuredDomain.getLong("DOMAIN_ID"));
        result.put("STATUS",true);
        result.put("STATUS_MESSAGE", "ads.domain_confg.native.success.configured");

        // Host data, existing devices and managed servers are synchronised only after a successful
        // store; the audit entry is committed last.
        HostDBHandler.synchronizeNow("Domain Add Sync");
        DeviceUtil.updateExistingDevicesForAddedDomain(configuredDomain);
        
        ManagedServerSyncScheduler.syncNow(DistributedSystemConstants.RequestFrom.DEVICE_ALLOCATION);

        new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.DOMAIN_OPERATION,
                ELATechnicianAuditEntry.AuditActions.ADD, "AUDIT_ADD_DOMAIN", domain, "ads.technician_audit.success.message").commitEntry();

        return result;
    }

   
   /**
    * Looks up the stored domain by ID and reloads in threaded mode.
    */
   public static void reloadDomainObjects(Long domainID,int flag) throws BaseStatusCode{
       JSONObject domainDetails=ADSDomainHandler.getDomainDetailsFromID(domainID);
       reloadDomainObjects(domainDetails,flag,true);
   }
   
   /**
    * Same as the ID overload, but resolves the stored details by domain name.
    */
   public static void reloadDomainObjects(String domainName,int flag) throws BaseStatusCode{
       JSONObject domainDetails=ADSDomainHandler.getDomainDetails(domainName);
       reloadDomainObjects(domainDetails,flag,true);
   }
   
   /**
    * Routes the flag to resyncs and discovery runs: 3 and 7 each trigger a single resync (7
    * resyncs with 5), 101 and 102 each start one discovery run, and 10 does both resyncs and both
    * discovery runs in sequence. Any exception inside, including a missing DOMAIN_ID, is rethrown
    * as status 6913.
    */
   public static void reloadDomainObjects(JSONObject domainDetails,int flag,boolean isTHreaded) throws BaseStatusCode{
       try{
            switch(flag){
               case 3: SyncInitiator.reSync(domainDetails.getLong("DOMAIN_ID"), 3, true); break;
                case 7:
                    SyncInitiator.reSync(domainDetails.getLong("DOMAIN_ID"), 5, true);
                    break;
                case 10: {
                    // Each resync is issued before the discovery run that follows it in this
                    // sequence.
                    SyncInitiator.reSync(domainDetails.getLong("DOMAIN_ID"), 3, true);
                    DiscoveryHandler.startWindowsObjectDiscovery(domainDetails, isTHreaded,true , 101, 1);
                    SyncInitiator.reSync(domainDetails.getLong("DOMAIN_ID"), 5, true);
                    DiscoveryHandler.startWindowsObjectDiscovery(domainDetails, isTHreaded,true ,102, 1);
                    break;
                }
                case 101: DiscoveryHandler.startWindowsObjectDiscovery(domainDetails,isTHreaded, true,101, 1); break;
                case 102: DiscoveryHandler.startWindowsObjectDiscovery(domainDetails,isTHreaded, true,102, 1); break;
                default: throw BaseStatusCode.getBaseStatusCode(7427);
            }
        }catch(Exception e){
            throw BaseStatusCode.getBaseStatusCode(6913);
        }
   }
    
   /**
    * Builds a custom credential from the plain user name and password, then updates and reloads
    * with flag 101.
    */
   public static void updateDomain(String domainName,ArrayList<String> dcList,String userName,String password,boolean... flag) throws BaseStatusCode {
       updateDomainWithUsers(domainName, dcList, HostCredentialHandler.getCustomCredential(userName,password,domainName,null),flag);
   }
   
   /**
    * Reload runs only if the update returned normally.
    */
   public static void updateDomainWithUsers(String domainName,ArrayList<String> dcList,HostCredential cred,boolean... flag) throws BaseStatusCode {
       updateDomain(domainName, dcList, cred,flag);
       reloadDomainObjects(ADSDomainHandler.getDomainDetails(domainName),101,true);
   }
   
    /**
     * Unlike addDomain, there is no existence check and the controller cache is not filled before
     * the native lookup. The audit entry is committed inside the try, so an audit failure is also
     * reported as 4097.
     */
    public static void updateDomain(String domainName,ArrayList<String> dcList,HostCredential cred,boolean... flag) throws BaseStatusCode {
        Properties domainDetails =  findDomainDetails(domainName,dcList,cred);
            try {
                DomainNativeImpl ins = new DomainNativeImpl();
                Properties finalizedDomain = ins.getDomainDetails(domainDetails);
                ADSDomainHandler.updateDomainDetails(finalizedDomain,flag);
                new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.DOMAIN_OPERATION,
                        ELATechnicianAuditEntry.AuditActions.UPDATE
                        , "AUDIT_UPDATE_DOMAIN", domainName, "ads.technician_audit.success.message").commitEntry();
            }catch(Exception exp){
                throw BaseStatusCode.getBaseStatusCode(4097,exp.getMessage(),exp.getMessage(),"");
            }
           // Sync steps run only after a successful update, since any failure above has already
           // thrown.
           HostDBHandler.synchronizeNow("Domain update Sync");
           ManagedServerSyncScheduler.syncNow(DistributedSystemConstants.RequestFrom.DEVICE_ALLOCATION);
        }
    
    public static String getDomainName(Long domainID){
    	return com.calvodex.itsf.common.settings.domainconfig.domains.handlers.DomainHandler.getDomainName(domainID);
    }
    
    public static Long getDomainID(String domainName){
    	return com.calvodex.itsf.common.settings.domainconfig.domains.handlers.DomainHandler.getDomainID(domainName);
    }
    
    /**
     * Counts login rows whose DOMAINNAME equals the domain's flat name; a missing flat name is
     * passed to the criteria as null. Any non-zero count returns true.
     */
    public static boolean areUsersPresentForDomain(Long domainID) throws JSONException{
    	String domainFlatName = ADSDomainHandler.getDomainDetailsFromID(domainID).optString("DOMAIN_FLAT_NAME", null);
    	Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME") , domainFlatName , QueryConstants.EQUAL);
    	return  DBUtil.getCountLong("AaaLogin", criteria) != 0 ;
    }
    
    /**
     * Delegates unchanged to the parent delete.
     */
    @Override
	public void deleteDomain(Long domainId) throws BaseStatusCode {
    	super.deleteDomain(domainId);
    }
    
    /**
     * Cancels MySQL discovery by domain name, so the name must still resolve from the ID when this
     * runs.
     */
    public void preDeleteDomain(Long domainID){
    	MySQLDiscoveryHandler.getInstatnce().cancelDiscovery(getDomainName(domainID));
    }
    
    /**
     * Pushes the removal to host data and managed servers.
     */
    public void postDeleteDomain(){
    	HostDBHandler.synchronizeNow("Domain delete Sync");
    	ManagedServerSyncScheduler.syncNow(DistributedSystemConstants.RequestFrom.DEVICE_ALLOCATION);
    }

    /**
     * Collects status rows with DISCOVERY_TYPE 1 for this DOMAIN_ID and files each under a key
     * chosen by its CATEGORY_ID. For example, a row with category 101 becomes the "USERS" entry.
     */
    public static JSONObject getDomainDiscoveryStatus(Long domainID,Locale locale) {
        JSONObject discoveryStatus = new JSONObject();
        Criteria crit = new Criteria(Column.getColumn("ELADiscoveryStatus", "DOMAIN_ID"), domainID, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ELADiscoveryStatus", "DISCOVERY_TYPE"), 1, QueryConstants.EQUAL));
             try {
            DataObject dobj = PersistenceDBUtil.getPersistenceLite().get("ELADiscoveryStatus", crit);
            Iterator<?> itr = dobj.getRows("ELADiscoveryStatus");
            while (itr.hasNext()) {
                    Row row = (Row)itr.next();
                    Integer category = (Integer)row.get("CATEGORY_ID");
                    JSONObject result = new JSONObject();
                    loadDiscoveryStatusInformation(row, result, locale);
                // Categories other than 3, 7, 10, 101 and 102 are skipped. If two rows share a
                // category, the later row overwrites the earlier one. A null category throws on
                // unboxing, and the catch returns whatever was collected so far.
                switch (category) {
                    case 3: discoveryStatus.put("COMPUTERS", result); break;
                    case 101: discoveryStatus.put("USERS", result); break;
                    case 102: discoveryStatus.put("GROUPS", result); break;
                    case 7:
                        discoveryStatus.put("OU", result);
                        break;
                    case 10:
                        discoveryStatus.put("ALL", result);
                        break;
                }
            
            }
            
        }catch(Exception exp){
        	// Errors are printed and the partly filled or empty object is returned, so callers
        	// never see an exception.
        	exp.printStackTrace();
        }
        return discoveryStatus;
    }
    
   /**
    * The type selects the identity column: 1 matches DOMAIN_ID, 2 matches WORKGROUP_ID, and any
    * other value matches DEVICE_ID. Only the first matching row is used.
    */
   public static JSONObject getObjectsDiscoveryStatus(int type , int categoryId , long identity , Locale locale) {
        JSONObject result = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("ELADiscoveryStatus", "DISCOVERY_TYPE"), type, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ELADiscoveryStatus", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
            if(type == 1){
            crit = crit.and(new Criteria(Column.getColumn("ELADiscoveryStatus", "DOMAIN_ID"), identity, QueryConstants.EQUAL));
            }else if(type == 2){
                crit = crit.and(new Criteria(Column.getColumn("ELADiscoveryStatus", "WORKGROUP_ID"), identity, QueryConstants.EQUAL));
            }else{
                crit = crit.and(new Criteria(Column.getColumn("ELADiscoveryStatus", "DEVICE_ID"), identity, QueryConstants.EQUAL));
            }

            DataObject dobj = PersistenceDBUtil.getPersistenceLite().get("ELADiscoveryStatus", crit);
            // With no matching row the result stays an empty object rather than null.
            if(!dobj.isEmpty()){
                Row row = dobj.getFirstRow("ELADiscoveryStatus");
                DomainHandler.loadDiscoveryStatusInformation(row, result, locale);
            }
        } catch(Exception exp){
        	exp.printStackTrace();
        }
        return result;
   }
   
   /**
    * Fills the caller's JSON in place. When STATUS_FLAG is false, the stored code is copied and
    * the stored message is localised if present. When it is true, the code and display text come
    * from status 7682 for the locale. A null flag throws on unboxing and leaves the JSON
    * unchanged.
    */
   private static JSONArray loadDiscoveryStatusInformation(Row row, JSONObject discoveryStatus,Locale locale) {
        JSONArray array = new JSONArray();
        try {
            Boolean status = (Boolean)row.get("STATUS_FLAG");
            Long status_code = (Long)row.get("STATUS_CODE");
            if(!status) {
                String statusMessage = (String)row.get("STATUS_MESSAGE");
                discoveryStatus.put("STATUS_FLAG", status);
                discoveryStatus.put("STATUS_CODE", status_code);
                if(statusMessage != null) {
                    discoveryStatus.put("STATUS_MESSAGE",ProductBundle.getInstance().getString(locale,statusMessage));
                }
            } else {
                BaseStatusCode basestatuscode = BaseStatusCode.getBaseStatusCode(7682);
                discoveryStatus.put("STATUS_FLAG", status);
                discoveryStatus.put("STATUS_CODE", basestatuscode.getStatusCode());
                discoveryStatus.put("STATUS_MESSAGE",basestatuscode.resolveDisplayText(locale).getDisplayText());
            }
        }catch (Exception exp){
        exp.printStackTrace();
        }
        return array;
    }
   
   public static JSONObject getDomainDetailsJSON(Long domainID) throws Exception{
	   return com.calvodex.itsf.common.settings.domainconfig.domains.handlers.DomainHandler.getDomainDetailsJSON(domainID);
   }
   
    public static JSONArray getDiscoveredDCList(String domainName){
        JSONArray dcList = new JSONArray();
        try{
        // Each controller entry may be a Properties map or any other object; nulls are skipped.
        ArrayList<?> list = ADSNativeHandler.GetDCName(domainName);
            if(list != null && list.size()>0){
            for(Object domainController : list) {
                if(domainController != null){
                    if(domainController instanceof Properties){
                    Properties dcName = (Properties)domainController;
                    // NAME is preferred over DNSNAME. A Properties entry with neither key adds
                    // nothing.
                    if (dcName.containsKey("NAME")) {
                        dcList.put(dcName.get("NAME"));
                    }
                    else if (dcName.containsKey("DNSNAME")) {
                        dcList.put(dcName.get("DNSNAME"));
                    }
                    }
                    else if(!domainController.toString().trim().isEmpty())
                        dcList.put(domainController);
                }
            }
        }
        }catch(Exception exp){
            // On any native error, the controllers collected so far are returned.
            exp.printStackTrace();
        }
        return dcList;
        
    }
    
    

    public static List<String> getDCListObject(Long domainId){
        List<String> dcList = new ArrayList<>();
		String tableDCName = ADSDomainHandler.tableDCName;
		try
		{
			// The whole controller table is read from the cached persistence, then filtered to
			// this domain in memory.
			DataObject dataObject = CommonUtil.getCachedPersistence().get(tableDCName,(Criteria)null);
			Criteria criteria = new Criteria(Column.getColumn(tableDCName,"DOMAIN_ID"),domainId,QueryConstants.EQUAL);
			java.util.Iterator iterator = dataObject.getRows(tableDCName,criteria);
			// ordered by priority
			TreeMap map = new TreeMap();
			while (iterator.hasNext())
			{
				Row row = (Row)iterator.next();
				map.put(row.get("PRIORITY_ID"),row.get("DOMAIN_CONTROLLER_NAME"));
			}
			Set keys =  map.keySet();
			Iterator it = keys.iterator();
			while(it.hasNext())
			{
				dcList.add((String)map.get(it.next()));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return dcList;
    }  
	
	/**
	 * Left joins keep domains that have no forest or credential row. On error the failure is
	 * printed and null is returned.
	 */
	public static DataObject getCachedDomains() throws Exception{
		DataObject dataObj = null;
		String tableName = "ADSDomainConfiguration";
		String tableForestName = "ADSForestConfiguration";
		String credentialsTableName = "ADSCredentials";
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			Column c1 = new Column(tableName, "*");
			Column c2 = new Column(credentialsTableName, "*");
			Column c3 = new Column(tableForestName, "*");
			ArrayList colList = new ArrayList();
			colList.add(c1);
			colList.add(c2);
			colList.add(c3);
			sq.addSelectColumns(colList);
			Join join1 = new Join(tableName, tableForestName, new String[]{"FOREST_ID"}, new String[]{"FOREST_ID"}, Join.LEFT_JOIN);
			sq.addJoin(join1);
			Join join2 = new Join(tableName, credentialsTableName, new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"},Join.LEFT_JOIN);			
			sq.addJoin(join2);
			// Fetched through the non-cached persistence, so each call queries the store again.
			dataObj = CommonUtil.getPersistence().get(sq);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataObj;
	} 
    
	/**
	 * Flattens the domain row, its forest row and, if authentication is required, its credential
	 * row into one Properties object. Later rows overwrite columns with the same name, and null
	 * column values are skipped. A missing domain row throws, and the exception is rethrown after
	 * being printed.
	 */
	public static Properties getConfiguredValues(Long domainId) throws Exception {
		int error_code = 0;
		Properties domainProperties = new Properties();
		String tableName = "ADSDomainConfiguration";
		String tableForestName = "ADSForestConfiguration";
		String credentialsTableName = "ADSCredentials";
		try {
			DataObject obj = getCachedDomains();
			Row domainRow;
			Criteria crit = new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			domainRow = obj.getRow(tableName, crit);
			Long forestId = (Long) domainRow.get("FOREST_ID");
			Long credentialId = (Long) domainRow.get("CREDENTIAL_ID");
			Row forestRow = obj.getRow(tableForestName, new Criteria(Column.getColumn(tableForestName, "FOREST_ID"), forestId, QueryConstants.EQUAL));
			Row credentialRow = obj.getRow(credentialsTableName, new Criteria(Column.getColumn(credentialsTableName, "CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
			List columnNames;
			columnNames = domainRow.getColumns();

			String columnName;
			for (int i = 0; i < columnNames.size(); i++) {
				columnName = (String) columnNames.get(i);
				if (domainRow.get(columnName) != null)
					domainProperties.put(columnName, domainRow.get(columnName));
			}
			if (domainProperties.get("FOREST_ID") != null) {
				columnNames = forestRow.getColumns();
				for (int i = 0; i < columnNames.size(); i++) {
					columnName = (String) columnNames.get(i);
					if (forestRow.get(columnName) != null) {
						domainProperties.put(columnName, forestRow.get(columnName));
					}
				}
			}
			String userDomain =(String) domainProperties.get("DOMAIN_NAME");
		// The flag is compared through String.valueOf, so it matches both a Boolean true and the
		// string "true" in any case.
		if(String.valueOf(domainProperties.get("IS_AUTHENTICATION_REQUIRED")).equalsIgnoreCase("true")){
			columnNames = credentialRow.getColumns();
			for (int i = 0; i < columnNames.size(); i++) {
				columnName = (String) columnNames.get(i);
				if (credentialRow.get(columnName) != null) {
					domainProperties.put(columnName, credentialRow.get(columnName));
				}
			}
			String encryptedPassword=(String)domainProperties.get("PASSWORD");
			String userName = (String)domainProperties.get("USER_NAME");
			// The raw login is kept as USER_DISTINGUISHED_NAME before USER_NAME is split.
			domainProperties.put("USER_DISTINGUISHED_NAME",userName);
			int backSlashindex = userName.indexOf("\\");
			int atIndex = userName.indexOf("@");
			if(backSlashindex !=-1)  {   //checking if username contains "\"
			userDomain = userName.substring(0,backSlashindex);
			userName = userName.substring(backSlashindex+1);
		}
			else if(atIndex != -1) {  //checking if username contains @
				userDomain = userName.substring(atIndex+1);
				userName = userName.substring(0,atIndex);
			}
			domainProperties.put("USER_NAME", userName);
		}else{
			// Without authentication, the user name, distinguished name and password are all set
			// to "****".
			domainProperties.put("USER_NAME", "****");
			domainProperties.put("USER_DISTINGUISHED_NAME", "****");
			domainProperties.put("PASSWORD", "****");
		}
		// Controllers are added in priority order from getDCListObject, and SSL is always set to
		// "false".
		List<String> dcList=getDCListObject(domainId);	
		
		domainProperties.put("DOMAIN_CONTROLLER_LIST", dcList);
		domainProperties.put("USER_DOMAIN_NAME", userDomain);
		domainProperties.put("SSL","false");
		} catch (Exception e) {
			e.printStackTrace();
			if (error_code == 1) {
				throw new Exception("ads.error.product_settings.general.sso.no_credentials_found");
			}
			throw e;
		}
		return domainProperties;
	}

      /**
       * Returns "success" when the stored message matches no known credential error, and also when
       * loading or matching throws, since the exception is only printed.
       */
      public static String checkForCredentialError(Long domainId){
          String credentialError="success";
          try{
          Properties prop=DomainHandler.getConfiguredValues(domainId);
          String statusMessage=prop.getProperty("STATUS_MESSAGE");
         credentialError=getcredentialErrorMessage(statusMessage);
         if(credentialError.equalsIgnoreCase("")){
             credentialError="success";
         }
          }catch(Exception e){
              e.printStackTrace();
          }
          return credentialError;
    }

     /**
      * Plain substring checks on the stored message, with the privilege check tested first;
      * anything else gives an empty string.
      */
     public static String getcredentialErrorMessage(String statusMessage){
       String message="";
       if(statusMessage.contains("user/system.no_adminprivilege")){
           message="User/system does not have Admin Privilege";
       }else  if(statusMessage.contains("username/password.wrong")){
           message="Invalid username or password";
       }
       return message;
    }

	public static Map<Long, String> getDomainIdNameMap() throws DataAccessException {
		Map<Long, String> map=new HashMap<Long, String>();

		// An admin server reads the collector-to-domain mapping table; other servers read the
		// local domain configuration. Duplicate DOMAIN_IDs keep the last name read.
		String tableName=ServerDetailsBean.getInstance().isAdminServer()?"ASCollectorDomainMapping":"ADSDomainConfiguration";
		DataObject dao=DataAccess.get(tableName,(Criteria) null);
		if(!dao.isEmpty()){
			Row row;
			Iterator<Row> iter=dao.getRows(tableName);
			while(iter.hasNext()){
				row=iter.next();
				map.put((Long)row.get("DOMAIN_ID"),(String) row.get("DOMAIN_NAME"));
			}
		}

		return map;
	}
	
	/**
	 * Returns computer rows of this domain whose OBJECT_GUID is in the given list, using an IN
	 * criteria.
	 */
	public static DataObject getDomainDiscoveredDevicesDO(String[] guidList, Long domainID) throws DataAccessException {
		Criteria cri = new Criteria(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"),domainID, QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("ELADomainComputerDetails", "OBJECT_GUID"), guidList, QueryConstants.IN));
		return PersistenceDBUtil.getPersistenceLite().get("ELADomainComputerDetails", cri); 
	}
}
