/*
 * Static helpers read and maintain domain records through the persistence layer. They list
 * domains, look up a domain's name, DNS name, naming context or id, build a detail object with
 * credential columns and a priority-ordered controller list, and record discovery status per
 * domain, workgroup or device. findDomainDetails and the native checks work only on in-memory
 * Properties, shaping credentials and extracting controller names from a DOMAIN_CONTROLLER_LIST
 * entry. deleteDomain and its two hooks are the only instance methods. Deletion asks the domain
 * utility for permission, clears the domain id from joined node rows, then wraps the row delete
 * between preDeleteDomain and postDeleteDomain.
 */
package com.calvodex.itsf.common.settings.domainconfig.domains.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.datasource.DBDataSource;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.discovery.DiscoveryStatusHolder;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 ********************************************************************************************************
 * Holds all the necessary mechanism to load and read all existing domains available in the System
 ********************************************************************************************************
 */
public class DomainHandler {

    /** Logger instance for getting details */
    private static final Logger LOGGER = Logger.getLogger ( DomainHandler.class.getName () );

    /**
     * Builds the keyed Properties form of a domain and its credentials. Properties is a Hashtable,
     * so a null domain or dcList makes put throw NullPointerException, and cred itself must not be
     * null.
     */
    public static Properties findDomainDetails ( String domain, ArrayList <String> dcList, HostCredential cred ) {
        Properties domainDetails = new Properties ();

        domainDetails.put ( "DOMAIN_CONTROLLER_LIST", dcList );
        domainDetails.put ( "DOMAIN_NAME", domain);

        // Authentication is marked required when the user name is non-empty and the password is
        // non-null, so an empty password still counts. Otherwise the else branch fills every
        // credential key with an empty string, so callers always find all four keys.
        if(cred.getUserName () != null && !cred.getUserName ().isEmpty () && cred.getPassword () != null) {
            domainDetails.put ( "IS_AUTHENTICATION_REQUIRED", "true" );

            if(cred.getUserName ().contains ( "\\" )) {
                domainDetails.put ( "USER_DISTINGUISHED_NAME", cred.getUserName () );
                domainDetails.put ( "USER_NAME", cred.getUserName ().split ( "\\\\" )[1] );
            }
            else {
                domainDetails.put ( "USER_DISTINGUISHED_NAME", domain + "\\" + cred.getUserName () );
                domainDetails.put ( "USER_NAME", cred.getUserName () );
            }

            domainDetails.put ( "PASSWORD", cred.getPassword () );
        }
        else {
            domainDetails.put ( "IS_AUTHENTICATION_REQUIRED", "false" );
            domainDetails.put ( "USER_DISTINGUISHED_NAME", "" );
            domainDetails.put ( "USER_NAME", "" );
            domainDetails.put ( "PASSWORD", "" );
        }

        return domainDetails;
    }

    /**
     * Updates the Discovery status of the Domain or Device into the Database.
     *
     * @param status    Discovery Status Holder
     */
    public static synchronized void updateDiscoveryStatus(DiscoveryStatusHolder status) {

        try {

            // Status rows are keyed by discovery type and category plus exactly one of the three
            // owner ids chosen below.
            Criteria crit = new Criteria(Column.getColumn("ELADiscoveryStatus", "DISCOVERY_TYPE"), status.getDiscoveryType(), 0);
            crit = crit.and(new Criteria(Column.getColumn("ELADiscoveryStatus", "CATEGORY_ID"), status.getDiscoveryCategory(), 0));

            // Domain id wins over workgroup id, which wins over device id; when the first two are
            // null the device id is matched even if it is null too.
            if(status.getDomainID() != null) {
                crit = crit.and(new Criteria(Column.getColumn("ELADiscoveryStatus", "DOMAIN_ID"), status.getDomainID(), 0));
            }
            else if (status.getWorkgroupID() != null) {
                crit = crit.and(new Criteria(Column.getColumn("ELADiscoveryStatus", "WORKGROUP_ID"), status.getWorkgroupID(), 0));
            }
            else {
                crit = crit.and(new Criteria(Column.getColumn("ELADiscoveryStatus", "DEVICE_ID"), status.getDeviceID(), 0));
            }

            // synchronized holds the class lock across this lookup and the insert below, so two
            // calls in the same JVM for the same key cannot both find no row and both add one.
            DataObject dobj = PersistenceHandler.getPersistenceLite().get("ELADiscoveryStatus", crit);

            // An existing row only has its message, progress flag and, when given, status code
            // replaced; its ids are left as they are.
            if(!dobj.isEmpty()) {
                Row row = dobj.getFirstRow("ELADiscoveryStatus");
                row.set("STATUS_MESSAGE", status.getStatusMessage());
                row.set("STATUS_FLAG", status.isInProgress());

                // A null status code keeps whatever code the row already holds rather than
                // clearing it.
                if(status.getStatusCode() != null) {
                    row.set("STATUS_CODE", status.getStatusCode());
                }

                dobj.updateRow(row);
            }
            else {
                // A new row stores all three ids as given, nulls included, along with the type,
                // category, message and flag.
                Row row = new Row("ELADiscoveryStatus");
                row.set("DISCOVERY_TYPE", status.getDiscoveryType());
                row.set("CATEGORY_ID", status.getDiscoveryCategory());
                row.set("DOMAIN_ID", status.getDomainID());
                row.set("WORKGROUP_ID", status.getWorkgroupID());
                row.set("DEVICE_ID", status.getDeviceID());
                row.set("STATUS_MESSAGE", status.getStatusMessage());
                row.set("STATUS_FLAG", status.isInProgress());

                if(status.getStatusCode() != null) {
                    row.set("STATUS_CODE", status.getStatusCode());
                }

                dobj.addRow(row);
            }

            // One update call persists either the changed row or the added row.
            PersistenceHandler.getPersistenceLite().update(dobj);
        }
        catch (Exception exp) {
            // Failures are logged and not rethrown, so callers get no signal that the status was
            // not stored.
            LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
        }
    }

    /**
     * Returns array of JsonObject containing the basic data of the domain
     * @return  Collection of {@link org.json.JSONObject}
     * @throws BaseStatusCode If exception occurs
     */
    public static JSONArray getAllDomains() throws BaseStatusCode {
        // Each domain row becomes an object with DOMAIN_ID, DOMAIN_NAME and DOMAIN_FLAT_NAME, and
        // an empty table yields an empty array. org.json drops a key whose value is null, so a
        // domain without a flat name has no DOMAIN_FLAT_NAME key.
        Table table = Table.getTable(ADSDomainHandler.tableName);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(table.getTableName()));
        selectQuery.addSelectColumn(Column.getColumn(table.getTableName(), "DOMAIN_ID"));
        selectQuery.addSelectColumn(Column.getColumn(table.getTableName(), "DOMAIN_NAME"));
        selectQuery.addSelectColumn(Column.getColumn(table.getTableName(), "DOMAIN_FLAT_NAME"));
        JSONArray domainJsonArray = new JSONArray();
        try {
            DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
            Iterator rowIterator = dataObject.getRows(table.getTableName());
            while (rowIterator.hasNext()) {
                Row row = (Row)rowIterator.next();
                JSONObject newDomainObject = new JSONObject();
                newDomainObject.put("DOMAIN_ID", row.get("DOMAIN_ID"));
                newDomainObject.put("DOMAIN_NAME", row.get("DOMAIN_NAME"));
                newDomainObject.put("DOMAIN_FLAT_NAME", row.get("DOMAIN_FLAT_NAME"));
                domainJsonArray.put(newDomainObject);
            }
            return domainJsonArray;
        }
        catch (DataAccessException exp) {
            // Database and JSON failures are reported as two different status codes rather than as
            // the original exceptions.
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        catch (JSONException e) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * check the devices are present for domain or not
     *
     * @param domainID Domain ID
     * @return True - if THere are devices present otherwise False
     */
    public static boolean areDevicesPresentForDomain(Long domainID) {
        // Counts this domain's node rows joined to Hosts on NODE_INFO_ID; any count other than
        // zero means devices exist.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
        selectQuery.addJoin(new Join("ELANetworkNodeInfo", "Hosts", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 2));
        Criteria criteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), domainID, 0);
        selectQuery.setCriteria(criteria);
        if(ImplProvider.getDBUtilImpl().getTotalCount(selectQuery)!= 0){
            return true;
        }
        return false;
    }
    
    
    /**
     * Clears DOMAIN_ID on this domain's ELANetworkNodeInfo rows joined to ELALogCollectors on
     * NODE_INFO_ID equal to MACHINE_IDENTITY, writing all changes in one update. A
     * DataAccessException is only logged, so the caller's deletion carries on.
     */
    private static void checkandRemoveCollectorsFromDomain(Long domainID){
    	try{
    		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
            selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
            selectQuery.addJoin(new Join("ELANetworkNodeInfo", "ELALogCollectors", new String[]{"NODE_INFO_ID"}, new String[]{"MACHINE_IDENTITY"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"),domainID, 0);
            selectQuery.setCriteria(criteria);
            
            DataObject dobj = PersistenceHandler.getPersistenceLite().get(selectQuery);
            
            for (Iterator itr = dobj.getRows("ELANetworkNodeInfo"); itr.hasNext();) {
                Row row = (Row) itr.next();
                row.set("DOMAIN_ID", null);
                dobj.updateRow(row);
            }
            
            PersistenceHandler.getPersistence().update(dobj);
    	}
    	catch (DataAccessException dae) {
    		LOGGER.log(Level.SEVERE, dae.getMessage(),dae);
        }
    }

    /**
     * Deletes the domain if it can be deleted, detaching its log collectors first
     * @param domainID
     * @throws BaseStatusCode
     */
    public void deleteDomain(Long domainID) throws BaseStatusCode {
        Persistence persistenceLite = PersistenceHandler.getPersistenceLite();

        try {

            // When the domain utility refuses, the method returns without deleting and without any
            // error.
            if(ImplProvider.getDomainUtilImpl().canDomainBeDeleted(domainID)) {
            	// Node rows are detached before the domain row goes, so none of them still carries
            	// the deleted id afterwards.
            	checkandRemoveCollectorsFromDomain(domainID);
            	
                // Only DOMAIN_ID is set on this row, so the delete is identified by that column
                // alone.
                Row row = new Row(ADSDomainHandler.tableName);
                row.set("DOMAIN_ID", domainID);

                // preDeleteDomain runs before the row is removed and postDeleteDomain runs after
                // it succeeds. If delete throws, the post hook is skipped and the
                // DataAccessException becomes a status code.
                preDeleteDomain(domainID);
                persistenceLite.delete(row);
                postDeleteDomain();
            }
        }
        catch (DataAccessException exp) {
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        catch (BaseStatusCode exception) {
            throw exception;
        }

    }

    /**
     * Empty hook that subclasses can override to act before the domain row is deleted.
     */
    public void preDeleteDomain(Long domainID) {  }

    /**
     * Empty hook that subclasses can override to act after the domain row is deleted; it receives
     * no domain id.
     */
    public void postDeleteDomain() {  }

    /**
     * Method to get domain name with the given domain id
     * @param domainID
     * @return domainName
     */
    public static String getDomainName(Long domainID) {
        // Looks up the domain row by id and returns its DOMAIN_NAME as text; a DataAccessException
        // is logged and null returned.
        try {
            Persistence persistenceLite = PersistenceHandler.getPersistenceLite();
            Criteria criteria = new Criteria(Column.getColumn(ADSDomainHandler.tableName,"DOMAIN_ID"), domainID, 0);
            DataObject dataObject = persistenceLite.get(ADSDomainHandler.tableName,criteria);
            Row row = dataObject.getFirstRow(ADSDomainHandler.tableName);
            return row.get("DOMAIN_NAME").toString();
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return null;
    }
    
    /**
     * Method to get domain id with the given domain name
     * @param domainName
     * @return domainID
     */
    public static Long getDomainID(String domainName) {
    	try {
    		// Delegates to ADSDomainHandler.getDomainDetails. A result without DOMAIN_ID and a
    		// JSONException, which is logged only at FINE, both give null.
    		JSONObject domainInfo = ADSDomainHandler.getDomainDetails(domainName);
    		if(!domainInfo.has("DOMAIN_ID")) {
    			return null;
    		}
    		return domainInfo.getLong("DOMAIN_ID");
    	}
    	catch (JSONException e) {
            LOGGER.log(Level.FINE, e.getMessage(), e);
    	}
    	return null;
    }

    /**
     * Method to get domain details with the given domain id
     * @param domainID
     * @return JSONObject
     */

    public static JSONObject getDomainDetailsJSON(Long domainID) throws Exception {
        // Joins the domain table to the credentials table on CREDENTIAL_ID and filters on the id.
        // It reads the result through DBDataSource.getRows and uses only its first entry.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ADSDomainHandler.tableName));
        selectQuery.addJoin(new Join(ADSDomainHandler.tableName, ADSDomainHandler.credentialsTableName, new String[] {"CREDENTIAL_ID"}, new String[] {"CREDENTIAL_ID"}, 1));
        Criteria criteria = new Criteria(Column.getColumn(ADSDomainHandler.tableName,"DOMAIN_ID"), domainID, 0);
        selectQuery.setCriteria(criteria);
        ArrayList<Column> columnList = new ArrayList<>();
        columnList.add(Column.getColumn(ADSDomainHandler.tableName,"DOMAIN_ID"));
        columnList.add(Column.getColumn(ADSDomainHandler.tableName,"DOMAIN_NAME"));
        columnList.add(Column.getColumn(ADSDomainHandler.tableName,"DOMAIN_FLAT_NAME"));
        columnList.add(Column.getColumn(ADSDomainHandler.tableName,"IS_AUTHENTICATION_REQUIRED"));
        columnList.add(Column.getColumn(ADSDomainHandler.credentialsTableName,"CREDENTIAL_ID"));
        columnList.add(Column.getColumn(ADSDomainHandler.credentialsTableName,"USER_NAME"));
        selectQuery.addSelectColumns(columnList);
        selectQuery.addSortColumn(new SortColumn(Column.getColumn(ADSDomainHandler.tableName,"DOMAIN_ID"),true));
        LinkedList<HashMap<Column,Object>> result = DBDataSource.getRows(selectQuery,0,1);
        JSONObject domainDetails = new JSONObject();
        if(result.size() > 0){
            HashMap<Column,Object> hashMap = result.getFirst();
            Set<Column> keySet = hashMap.keySet();
            // Each returned column is keyed by its bare column name, and only the credentials
            // table's CREDENTIAL_ID is selected, so no two columns share a name. A column whose
            // value is null is dropped by org.json.
            for (Column column : keySet) {
                domainDetails.put(column.getColumnName(),hashMap.get(column));
            }
          // The controller array from getDCList is attached under DOMAIN_CONTROLLER_LIST and is
          // empty when that lookup fails.
          domainDetails.put("DOMAIN_CONTROLLER_LIST",getDCList(domainID));
        }else{
            // An unknown id is reported as a status code instead of an empty object.
            throw BaseStatusCode.getBaseStatusCode(7940);
        }
        return domainDetails;
    }

    /**
     * Reads DEFAULT_NAMING_CONTEXT for one domain; unlike the name lookups, a DataAccessException
     * propagates to the caller.
     */
    public static String getDomainDNC(Long domainId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ADSDomainHandler.tableName));
        selectQuery.addSelectColumn(Column.getColumn(ADSDomainHandler.tableName,"DOMAIN_ID"));
        selectQuery.addSelectColumn(Column.getColumn(ADSDomainHandler.tableName,"DEFAULT_NAMING_CONTEXT"));
        Criteria criteria = new Criteria(Column.getColumn(ADSDomainHandler.tableName,"DOMAIN_ID"), domainId, 0);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
        Row row = dataObject.getFirstRow(ADSDomainHandler.tableName);
        return row.get("DEFAULT_NAMING_CONTEXT").toString();

    }
    /**
     * Returns the domain's controllers ordered by PRIORITY_ID, each as PRIORITY_ID,
     * DOMAIN_CONTROLLER_NAME and MESSAGE. A non-null MESSAGE is treated as a resource-bundle key
     * and replaced by its localized text, while a null one leaves MESSAGE absent.
     */
    public static JSONArray getDCList(Long domainID) {
        JSONArray dcList = new JSONArray();
        try{
            SelectQuery sq=new SelectQueryImpl(Table.getTable(ADSDomainHandler.tableDCName));
            sq.addSelectColumn(Column.getColumn(null,"*"));
            sq.setCriteria(new Criteria(Column.getColumn(ADSDomainHandler.tableDCName, "DOMAIN_ID"), domainID,0));
            sq.addSortColumn(new SortColumn(Column.getColumn(ADSDomainHandler.tableDCName,"PRIORITY_ID"),true));
            DataObject dataObject = PersistenceHandler.getPersistence().get(sq);
            Iterator<?> iterator = dataObject.getRows(ADSDomainHandler.tableDCName);
            while (iterator.hasNext()) {
                JSONObject dcDetails = new JSONObject();
                Row row = (Row) iterator.next();
                dcDetails.put("PRIORITY_ID",row.get("PRIORITY_ID"));
                dcDetails.put("DOMAIN_CONTROLLER_NAME",row.get("DOMAIN_CONTROLLER_NAME"));
                String message=(String)row.get("MESSAGE");
                if(message!=null){
                    ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();
                    message = resourceBundle.getString(message);
                }
                dcDetails.put("MESSAGE",message);
                dcList.put(dcDetails);
            }
        }catch(Exception e){
            // Any exception is logged at INFO without a stack trace and the entries built so far
            // are returned, so the array may be partial or empty.
            LOGGER.log(Level.INFO, e.getMessage());
        }
        return dcList;
    }
    
    
    /**
     * Gathers controller names from the properties and then applies the list check below.
     */
    public static boolean checkISValidDomainFromNative(Properties prop,String domainName){
    	List<String> domainList = collectDCListFromNativeProperties(prop,domainName);
    	return checkISValidDomainFromNative(prop,domainList);
    }
    
    public static boolean checkISValidDomainFromNative(Properties prop,List<String> domainList){
    	// A domain counts as valid only when at least one controller name was found and the
    	// properties contain DEFAULT_NAMING_CONTEXT, whatever its value.
    	if( domainList!= null && domainList.size() > 0 && prop.containsKey("DEFAULT_NAMING_CONTEXT")){
    		return true;
    	}
    	return false;
    }
    
    /**
     * Accepts DOMAIN_CONTROLLER_LIST either as a list of Properties carrying
     * DOMAIN_CONTROLLER_NAME or as a list of plain values. It returns a new list of names that is
     * empty rather than null on failure.
     */
    public static List<String> collectDCListFromNativeProperties(Properties prop,String domainName){
    	List<String> domainControllerList =new ArrayList<>();
    	try{
            List<?> dcList;
            try{
            	dcList = (ArrayList<?>) prop.get("DOMAIN_CONTROLLER_LIST");
            	// The first element decides the form; an empty list makes get(0) throw, which the
            	// inner catch turns into an empty result.
            	if(dcList.get(0) instanceof java.util.Properties){                		
            		collectDCNamesFromProp(dcList, domainControllerList);
            	}else{
            		collectDCNames(dcList, domainControllerList);
            	}
            }catch(Exception e){
            	// When the ArrayList cast or the element check fails, the value is read again as
            	// any List and its entries are collected as plain names. If that fails too, as
            	// with a missing key, the outer catch logs it and the names collected so far are
            	// returned.
            	dcList = (List<?>) prop.get("DOMAIN_CONTROLLER_LIST");
            	collectDCNames(dcList, domainControllerList);
            } 
        }
    	catch(Exception exp){
            LOGGER.log(Level.SEVERE,exp.getMessage(),exp);
        }
    	return domainControllerList;
    }
    
    /**
     * Casts every element to Properties and adds its DOMAIN_CONTROLLER_NAME, which may be null; a
     * non-Properties element throws ClassCastException back to the caller.
     */
    private static void collectDCNamesFromProp(List<?> dcData,List<String> domainControllerList){
    	for(int index = 0 ; index < dcData.size() ; index ++){
    		Properties prop = (Properties)dcData.get(index);
    		domainControllerList.add(prop.getProperty("DOMAIN_CONTROLLER_NAME"));
    	}
    }
    
    /**
     * Adds the text of each non-null element and skips nulls.
     */
    private static void collectDCNames(List<?> dcData,List<String> domainControllerList){
    	for(int index = 0 ; index < dcData.size() ; index ++){
    		Object dcName = dcData.get(index);
    		if(dcName != null) {
    			domainControllerList.add(dcName.toString());
    		}
    	}
    } 

    /**
     * Reads DOMAIN_DNS_NAME for one domain; a DataAccessException is logged at INFO without
     * details and null returned.
     */
    public static String getDomainDnsName(Long domainID) {
        try {
            Persistence persistenceLite = PersistenceHandler.getPersistenceLite();
            Criteria criteria = new Criteria(Column.getColumn(ADSDomainHandler.tableName,"DOMAIN_ID"), domainID, 0);
            DataObject dataObject = persistenceLite.get(ADSDomainHandler.tableName,criteria);
            Row row = dataObject.getFirstRow(ADSDomainHandler.tableName);
            return row.get("DOMAIN_DNS_NAME").toString();
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.INFO, "Exception occurred in getDomainDnsName Method");
        }
        return null;
    }
}
