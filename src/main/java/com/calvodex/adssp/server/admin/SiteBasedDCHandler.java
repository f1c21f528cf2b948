/*
 * Keeps, per Active Directory domain, which domain controllers an OU or the domain root should
 * use, in priority order, plus a per-domain override flag. updateDCForOU replaces the
 * configuration rows for the entries marked as modified and then records the override flag through
 * updateOverWriteDCUpdater. getDCsForGUID reads them back: getConfigIdForOU turns a GUID into a
 * distinguished name, and getConfigIdForOUDN matches that name against every configuration of the
 * domain, either exactly or through an ancestor that passes its setting down. Nearly every method
 * catches its own exceptions, logs them and returns a default such as null, false, true or an
 * empty array instead of throwing.
 */
package com.calvodex.adssp.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.domain.dcconfiguration.DCConfigUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static and works straight against the persistence
 * layer.
 */
public class SiteBasedDCHandler {
	private static Logger logger = Logger.getLogger(SiteBasedDCHandler.class.getName());
	/**
	 * Table names, used both to build queries and to create new Row objects.
	 */
	public static final String OU_CONFIGURATION = "SSPOUConfiguration";
	public static final String OU_DC_MAPPING = "SSPOUDCMapping";
	public static final String ADSM_DOMAIN_DETAILS = "ADSMDomainGeneralDetails";
	public static final String ADSM_OU_DETAILS = "ADSMOUDetails";
	public static final String ADSM_DC_CONFIGURATION = "ADSMDCConfiguration";
	public static final String DOMAIN_VS_DC_UPDATER = "SSPDomainVsDCUpdater";
	
	/**
	 * Expects ouAndDcData keyed by object GUID, each value holding INHERIT, IS_MODIFIED and a
	 * SEL_DCs array. Every entry must carry SEL_DCs, even an unmodified one, or getJSONArray
	 * throws and the method returns the failure status. An empty ouAndDcData makes
	 * JSONObject.getNames return null, which also ends in the failure status. The result holds
	 * either an sSTATUS or an eSTATUS message.
	 */
	public static JSONObject updateDCForOU(JSONObject ouAndDcData,String domainName,boolean overWriteDCUpdater,ADSSPResourceBundle rb){
		JSONObject responseObject=new JSONObject();
		try{
			DataObject dataObject=CommonUtil.getPersistence().constructDataObject();
			String[] objectGuid=JSONObject.getNames(ouAndDcData);
			// Sized for all GUIDs. Any slot past the number of modified entries stays null.
			String[] moifiedGuid=new String[objectGuid.length];
			int i=0,j=0;
			boolean isDataModified=false;
			for (String guid : objectGuid) {
				boolean isInherit=ouAndDcData.getJSONObject(guid).optBoolean("INHERIT");
				boolean isModified=ouAndDcData.getJSONObject(guid).optBoolean("IS_MODIFIED");
				JSONArray dcList=ouAndDcData.getJSONObject(guid).getJSONArray("SEL_DCs");
				if(isModified){
					 isDataModified=true;
					// j follows the position of guid in objectGuid, so this copies the current
					// GUID into the next free slot.
					moifiedGuid[i++]=objectGuid[j];
					Row ouConfigurationRow=new Row(OU_CONFIGURATION);
					ouConfigurationRow.set("OBJECT_GUID", guid);
					ouConfigurationRow.set("INHERIT_CHILD_OUS", isInherit);
					ouConfigurationRow.set("DOMAIN_NAME", domainName);
					dataObject.addRow(ouConfigurationRow);
					for (int priority = 0; priority < dcList.length(); priority++) {
						Row ouDcMappingRow=new Row(OU_DC_MAPPING);
						// Each mapping row copies CONFIG_ID from a configuration row that has not
						// been saved yet. Both rows go into the same DataObject so that they are
						// written together by the single add below.
						ouDcMappingRow.set("CONFIG_ID", ouConfigurationRow.get("CONFIG_ID"));
						ouDcMappingRow.set("DC_NAME", dcList.getString(priority));
						// PRIORITY_ID starts at 1 and follows the order of SEL_DCs. For
						// ["dcA","dcB"], dcA gets 1 and dcB gets 2, and getDCsForConfigID later
						// sorts on this value.
						ouDcMappingRow.set("PRIORITY_ID", priority+1);
						dataObject.addRow(ouDcMappingRow);
					}
				}
				j++;
			}
			if(isDataModified){
				// Removes the existing configuration rows for the modified GUIDs before adding the
				// new ones, so a GUID does not end up with two configurations.
				Criteria criteria=new Criteria(Column.getColumn(OU_CONFIGURATION, "OBJECT_GUID"), moifiedGuid, QueryConstants.IN, false);
				CommonUtil.getPersistence().delete(criteria);
				CommonUtil.getPersistence().add(dataObject);
			}
			// Runs whether or not any entry was modified, so the override flag is saved even when
			// only it changed.
			updateOverWriteDCUpdater(domainName,overWriteDCUpdater);
			responseObject.put("sSTATUS",rb.getString("adssp.common.text.success_update"));
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception while updating DC for OU:: "+e.getMessage(),e);
			responseObject.put("eSTATUS",rb.getString("adssp.common.text.failure"));
		}
		return responseObject;
	}
	
	/**
	 * Keeps a single row per domain holding OVERRIDE_DC_UPDATER: it inserts the row when none is
	 * found and otherwise updates the one that was fetched. Failures are only logged.
	 */
	public static void updateOverWriteDCUpdater(String domainName,boolean overWriteDCUpdater){
		try{
			SelectQuery selectQuery=new SelectQueryImpl(Table.getTable(DOMAIN_VS_DC_UPDATER));
			selectQuery.addSelectColumn(Column.getColumn(DOMAIN_VS_DC_UPDATER, "DOMAIN_NAME"));
			Criteria criteria=new Criteria(Column.getColumn(DOMAIN_VS_DC_UPDATER, "DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			DataObject dataObject=CommonUtil.getPersistence().get(selectQuery);
			if(dataObject==null || dataObject.isEmpty()){
				Row domainVsDCUpdaterRow=new Row(DOMAIN_VS_DC_UPDATER);
				domainVsDCUpdaterRow.set("DOMAIN_NAME", domainName);
				domainVsDCUpdaterRow.set("OVERRIDE_DC_UPDATER", overWriteDCUpdater);
				// When the lookup comes back empty, the DataObject that was fetched is reused to
				// carry the new row.
				dataObject.addRow(domainVsDCUpdaterRow);
				CommonUtil.getPersistence().add(dataObject);
			}else{
				Row domainVsDCUpdaterRow=dataObject.getRow(DOMAIN_VS_DC_UPDATER);
				domainVsDCUpdaterRow.set("OVERRIDE_DC_UPDATER", overWriteDCUpdater);
				dataObject.updateRow(domainVsDCUpdaterRow);
				CommonUtil.getPersistence().update(dataObject);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception while updating the over write DC updater:: "+e.getMessage());
		}
	}
	
	/**
	 * Deletes mapping rows for this domain whose DC_NAME is no longer in the domain's current
	 * default DC list, so that saved priorities do not point at controllers that have been
	 * removed.
	 */
	public static void clearDeletedDcInDcMappingTable(String domainName){
		try{
			JSONArray dcList=DCConfigUtil.getDefaultDCsOfDomain(domainName).getJSONArray("ALL_DCs");
			String[] list=new String[dcList.length()];
			for (int i = 0; i < dcList.length(); i++) {
				list[i]=(String) dcList.get(i);
			}
			DeleteQuery deleteQuery=new DeleteQueryImpl(OU_DC_MAPPING);
			// The mapping table has no domain column, so the join to the configuration table is
			// what lets the delete be limited by DOMAIN_NAME.
			Join join=new Join(OU_DC_MAPPING, OU_CONFIGURATION, new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"}, Join.LEFT_JOIN);
			deleteQuery.addJoin(join);
			Criteria criteria=new Criteria(Column.getColumn(OU_DC_MAPPING, "DC_NAME"), list, QueryConstants.NOT_IN, false);
			criteria=criteria.and(new Criteria(Column.getColumn(OU_CONFIGURATION, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
			deleteQuery.setCriteria(criteria);
			CommonUtil.getPersistence().delete(deleteQuery);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception while clearing deleted DC mapping table:: "+e.getMessage());
		}
	}
	
	/**
	 * Builds the data for one GUID: OVER_WRITE_DC, SEL_DCs (the ordered selection), ALL_DCs and
	 * NAVIGATION_DETAILS (from getDCsOfDomain with the given navigation and search data) and
	 * INHERIT. If an exception occurs, the object is returned holding only the keys set before it.
	 */
	public static JSONObject getDCsForGUID(String selectedGuid, String domainName, JSONObject navigationAndSearchData) {
		JSONObject selectedDCsDetails=new JSONObject();
		JSONArray dcList =new JSONArray();
		Long configId=null;
		boolean inheritChildOUs=true;
		try {
			boolean isOverWriteDCUpdater=isOverWriteEnabled(domainName);
			selectedDCsDetails.put("OVER_WRITE_DC", isOverWriteDCUpdater);
			configId=getConfigIdForOU(selectedGuid, domainName);
			 // The configuration can come from the GUID itself or from an inheriting ancestor.
			 // When none matches, the domain's default DCs are shown instead.
			 dcList = configId != null ? getDCsForConfigID(configId) : (JSONArray)DCConfigUtil.getDefaultDCsOfDomain(domainName).getJSONArray("ALL_DCs");
			 // A matched configuration can still give an empty list, for example when none of its
			 // mapped DCs is left in the DC configuration table. In that case the defaults are
			 // used as well.
			 dcList = (dcList == null || dcList.length() == 0) ? (JSONArray)DCConfigUtil.getDefaultDCsOfDomain(domainName).getJSONArray("ALL_DCs") : dcList;
			 JSONObject dcData = DCConfigUtil.getDCsOfDomain(domainName, navigationAndSearchData);
			 selectedDCsDetails.put("SEL_DCs", dcList);
			 selectedDCsDetails.put("ALL_DCs", dcData.get("ALL_DCs"));
			 // With no matched configuration, INHERIT stays true.
			 inheritChildOUs = configId != null ? getIsInheritChildOUs(configId) : inheritChildOUs;
			 selectedDCsDetails.put("INHERIT", inheritChildOUs);
			 selectedDCsDetails.put("NAVIGATION_DETAILS",dcData.get("NAVIGATION_DETAILS"));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting the DC for guid:: "+e.getMessage());
		}
		return selectedDCsDetails;
	}

	/**
	 * Returns true when there is no row or the lookup fails, matching the default that
	 * getDCsForGUID uses.
	 */
	public static boolean getIsInheritChildOUs(Long configId){
		boolean inheritChildOUs=true;
		try{
			SelectQuery selectQuery=new SelectQueryImpl(Table.getTable(OU_CONFIGURATION));
			selectQuery.addSelectColumn(Column.getColumn(OU_CONFIGURATION, "CONFIG_ID"));
			selectQuery.addSelectColumn(Column.getColumn(OU_CONFIGURATION, "OBJECT_GUID"));
			selectQuery.addSelectColumn(Column.getColumn(OU_CONFIGURATION, "INHERIT_CHILD_OUS"));
			Criteria criteria=new Criteria(Column.getColumn(OU_CONFIGURATION, "CONFIG_ID"), configId,QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			DataObject dataObject=CommonUtil.getPersistence().get(selectQuery);
			Row row=dataObject.getFirstRow(OU_CONFIGURATION);
			inheritChildOUs=(Boolean)row.get("INHERIT_CHILD_OUS");
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while checking if the OU is inherits chaild OUs:: "+e.getMessage());
		}
		return inheritChildOUs;
	}

	/**
	 * The GUID is looked up first as an OU and then as the domain object. The distinguished name
	 * found is then matched against the stored configurations. If neither lookup finds a name, the
	 * lowercasing in getConfigIdForOUDN throws inside that method and the result is null.
	 */
	public static Long getConfigIdForOU(String objectGuid, String domainName) {
		Long configId=null;
		String ouDN=null;
		Connection connection=null;
		DataSet dataSet=null;
		try{
			SelectQuery selectQuery=new SelectQueryImpl(Table.getTable(ADSM_OU_DETAILS));
			selectQuery.addSelectColumn(Column.getColumn(ADSM_OU_DETAILS, "DISTINGUISHED_NAME"));
			selectQuery.addSelectColumn(Column.getColumn(ADSM_OU_DETAILS, "DOMAIN_NAME"));
			selectQuery.addSelectColumn(Column.getColumn(ADSM_OU_DETAILS, "OBJECT_GUID"));
			Criteria criteria=new Criteria(Column.getColumn(ADSM_OU_DETAILS, "OBJECT_GUID"), objectGuid,QueryConstants.EQUAL);
			criteria=criteria.and(new Criteria(Column.getColumn(ADSM_OU_DETAILS, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			connection=RelationalAPI.getInstance().getConnection();
			dataSet=RelationalAPI.getInstance().executeQuery(selectQuery,connection);
			while(dataSet.next()){
				// Column 1 is DISTINGUISHED_NAME, the first select column. If several rows match,
				// the last one wins.
				ouDN=(String)dataSet.getValue(1);
			}
			if(ouDN==null){
				ouDN=getDNofDomain(objectGuid,domainName);
			}
			configId=getConfigIdForOUDN(ouDN,domainName);
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting the config ID for the OU:: "+e.getMessage());
		}finally{
			com.calvodex.adssp.server.util.CommonUtil.closeResources(connection, dataSet);
		}
		return configId;
	} 
	
	/**
	 * Same lookup as for OUs, but in the domain details table, where the domain name is held in
	 * NAME.
	 */
	public static String getDNofDomain(String selectedGuid,String domainName){
		String ouDN=null;
		Connection connection=null;
		DataSet dataSet=null;
		try{
			SelectQuery selectQuery=new SelectQueryImpl(Table.getTable(ADSM_DOMAIN_DETAILS));
			selectQuery.addSelectColumn(Column.getColumn(ADSM_DOMAIN_DETAILS, "DISTINGUISHED_NAME"));
			selectQuery.addSelectColumn(Column.getColumn(ADSM_DOMAIN_DETAILS, "NAME"));
			selectQuery.addSelectColumn(Column.getColumn(ADSM_DOMAIN_DETAILS, "OBJECT_GUID"));
			Criteria criteria=new Criteria(Column.getColumn(ADSM_DOMAIN_DETAILS, "OBJECT_GUID"), selectedGuid,QueryConstants.EQUAL);
			criteria=criteria.and(new Criteria(Column.getColumn(ADSM_DOMAIN_DETAILS, "NAME"), domainName, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			connection=RelationalAPI.getInstance().getConnection();
			dataSet=RelationalAPI.getInstance().executeQuery(selectQuery,connection);
			while(dataSet.next()){
				ouDN=(String)dataSet.getValue(1);
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting DN of the domain:: "+e.getMessage());
		}finally{
			com.calvodex.adssp.server.util.CommonUtil.closeResources(connection, dataSet);
		}
		return ouDN;
	}
	
	/**
	 * Loads every configuration of the domain and joins each one to its OU or domain entry to get
	 * its distinguished name. It returns the CONFIG_ID of the configuration whose name equals
	 * ouDN. Failing that, it returns the ID of an ancestor whose INHERIT_CHILD_OUS is true. If no
	 * configuration fits, the result is null.
	 */
	public static Long getConfigIdForOUDN(String ouDN,String domainName){
		Boolean inheritChildOUs = true;
		Long configId=null;
		Connection connection=null;
		DataSet dataSet=null;
		try{
			SelectQuery selectQuery=new SelectQueryImpl(Table.getTable(OU_CONFIGURATION));
			Join join=new Join(OU_CONFIGURATION, ADSM_OU_DETAILS, new String[] {"OBJECT_GUID"}, new String[] {"OBJECT_GUID"}, Join.LEFT_JOIN);
			selectQuery.addJoin(join);
			Join domainGeneralDetailsJoin=new Join(OU_CONFIGURATION, ADSM_DOMAIN_DETAILS, new String[] {"OBJECT_GUID"}, new String[] {"OBJECT_GUID"}, Join.LEFT_JOIN);
			selectQuery.addJoin(domainGeneralDetailsJoin);
			Criteria criteria=new Criteria(Column.getColumn(ADSM_OU_DETAILS, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false);
			criteria=criteria.or(new Criteria(Column.getColumn(ADSM_DOMAIN_DETAILS, "NAME"), domainName, QueryConstants.EQUAL,false));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(ADSM_DOMAIN_DETAILS, "DISTINGUISHED_NAME"));
			selectQuery.addSelectColumn(Column.getColumn(ADSM_OU_DETAILS, "DISTINGUISHED_NAME"));
			selectQuery.addSelectColumn(Column.getColumn(ADSM_OU_DETAILS, "DOMAIN_NAME"));
			selectQuery.addSelectColumn(Column.getColumn(ADSM_OU_DETAILS, "OBJECT_GUID"));
			selectQuery.addSelectColumn(Column.getColumn(ADSM_DOMAIN_DETAILS, "OBJECT_GUID"));
			selectQuery.addSelectColumn(Column.getColumn(ADSM_DOMAIN_DETAILS, "NAME"));
			selectQuery.addSelectColumn(Column.getColumn(OU_CONFIGURATION, "*"));
			Boolean isOUAvail=false;
			String dcDN = "";
			// The names are compared in lowercase, so endsWith and indexOf below ignore case.
			ouDN=ouDN.toLowerCase();
			connection=RelationalAPI.getInstance().getConnection();
			dataSet=RelationalAPI.getInstance().executeQuery(selectQuery,connection);
			while(dataSet.next()){
				// Column 1 is the domain's DN, which is filled only when the configuration belongs
				// to the domain root. Otherwise the OU's DN in column 2 is used.
				String allOUs=(String)dataSet.getValue(1);
				if(allOUs==null){
					allOUs=(String)dataSet.getValue(2);
				}
				allOUs=allOUs.toLowerCase();
				Boolean isInherit = (Boolean)dataSet.getValue("INHERIT_CHILD_OUS");
				// An exact match sets isOUAvail. From then on ancestors are ignored, and an
				// ancestor matched earlier is overwritten.
				if(ouDN.equalsIgnoreCase(allOUs)){
			          configId=(Long)dataSet.getValue("CONFIG_ID");
			          isOUAvail=true;
			          inheritChildOUs=isInherit;
			      }else if(ouDN.endsWith(allOUs) && !isOUAvail && !dcDN.equals(allOUs) && allOUs.indexOf(dcDN)!=-1){
			    	  inheritChildOUs=isInherit;
			    	  if(inheritChildOUs){
			    		  dcDN=allOUs;
			    		  configId=(Long)dataSet.getValue("CONFIG_ID");
			    	  }
			      }
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting the config ID for the OUDN:: "+e.getMessage());
		}finally{
			com.calvodex.adssp.server.util.CommonUtil.closeResources(connection, dataSet);
		}
		return configId;
	}

	/**
	 * Returns false when the domain has no row in the updater table or the read fails.
	 */
	public static boolean isOverWriteEnabled(String domainName){
		boolean isOverWrite=false;
		try{
			SelectQuery selectQuery=new SelectQueryImpl(Table.getTable(DOMAIN_VS_DC_UPDATER));
			selectQuery.addSelectColumn(Column.getColumn(DOMAIN_VS_DC_UPDATER, "DOMAIN_NAME"));
			selectQuery.addSelectColumn(Column.getColumn(DOMAIN_VS_DC_UPDATER, "OVERRIDE_DC_UPDATER"));
			Criteria criteria=new Criteria(Column.getColumn(DOMAIN_VS_DC_UPDATER, "DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			DataObject dataObject=CommonUtil.getPersistence().get(selectQuery);
			if(dataObject!=null && !dataObject.isEmpty()){
				Row domainVsDCUpdaterRow=dataObject.getFirstRow(DOMAIN_VS_DC_UPDATER);
				isOverWrite=(Boolean)domainVsDCUpdaterRow.get("OVERRIDE_DC_UPDATER");
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while finding over write is enabled for the domain:: "+e.getMessage());
		}
		return isOverWrite;
	}
	
	/**
	 * The inner join keeps only the DC names that also appear as DOMAIN_CONTROLLER_NAME in the DC
	 * configuration table. Rows come back in ascending PRIORITY_ID order.
	 */
	public static JSONArray getDCsForConfigID(Long configId) {
		JSONArray dclist = new JSONArray();
		try{
			SelectQuery selectQuery=new SelectQueryImpl(Table.getTable(OU_DC_MAPPING));
			selectQuery.addSelectColumn(Column.getColumn(OU_DC_MAPPING, "CONFIG_ID"));
			selectQuery.addSelectColumn(Column.getColumn(OU_DC_MAPPING, "DC_NAME"));
			SortColumn sortedColumn=new SortColumn(Column.getColumn(OU_DC_MAPPING, "PRIORITY_ID"), true);
			selectQuery.addSortColumn(sortedColumn);
			Join join=new Join(OU_DC_MAPPING, ADSM_DC_CONFIGURATION, new String[] {"DC_NAME"}, new String[] {"DOMAIN_CONTROLLER_NAME"}, Join.INNER_JOIN);
			selectQuery.addJoin(join);
			Criteria criteria=new Criteria(Column.getColumn(OU_DC_MAPPING,"CONFIG_ID"),configId,QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			DataObject dataObject=CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()){
				Iterator iterator=dataObject.getRows(OU_DC_MAPPING);
				while(iterator.hasNext()){
					Row row=(Row)iterator.next();
					dclist.put((String)row.get("DC_NAME"));
				}
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting DCs for the Config ID:: "+e.getMessage());
		}
		return dclist;
	}
	
	/**
	 * When ouName equals the domain name, ignoring case, the domain's own GUID is returned.
	 * Otherwise the OU is matched on CANONICAL_NAME within the domain. If there is no match, the
	 * result is null.
	 */
	public static String getOuObjectGuid(String domainName,String ouName){
		String objectGuid=null;
		try{
			if(domainName.equalsIgnoreCase(ouName)){
				objectGuid=DomainHandler.getDomainGUID(domainName);
				return objectGuid;
			}
			SelectQuery selectQuery =new SelectQueryImpl(Table.getTable(ADSM_OU_DETAILS));
			selectQuery.addSelectColumn(Column.getColumn(ADSM_OU_DETAILS, "OBJECT_GUID"));
			Criteria criteria=new Criteria(Column.getColumn(ADSM_OU_DETAILS, "CANONICAL_NAME"),ouName,QueryConstants.EQUAL,false);
			criteria=criteria.and(new Criteria(Column.getColumn(ADSM_OU_DETAILS, "DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			DataObject dataObject=CommonUtil.getPersistence().get(selectQuery);
			Row row=dataObject.getFirstRow(ADSM_OU_DETAILS);
			if(row!=null){
				objectGuid=(String)row.get("OBJECT_GUID");
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting GUID for the OU:: "+e.getMessage());
		}
		return objectGuid;
	}
	
	public static boolean isRequestForValidDomain(String requestedDomainName) {
		boolean isValidRequestedDomain = false;
		try {
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			Criteria criteria = null;
			Properties logonUserProps = null;
			// A logged-in user who is not an ADSSP user may only ask for their own login domain.
			// Everyone else, including the case where there is no login ID, is checked against the
			// licensed domains.
			if (loginId != null && !ADSSPRoleHandler.isADSSPUser(loginId)) {
				logonUserProps = ADAuthHandler.getLoginUserDetails(loginId);
				String domainName = logonUserProps.getProperty("LOGIN_DOMAIN_NAME");
				criteria = new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			} else {
				criteria = DomainUtil.getCriteriaForLicensedDomains();
			}
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMDomainConfiguration", criteria);
			Iterator iterator = dataObj.getRows("ADSMDomainConfiguration");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				String domainName = (String) row.get("DOMAIN_NAME");
				// The comparison is case-sensitive, so a request that differs only in case is
				// refused. Any exception also gives false.
				if (requestedDomainName.equals(domainName)) {
					isValidRequestedDomain = true;
					break;
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while finding if request for valid domain:: " + e.getMessage());
		}
		return isValidRequestedDomain;
	}
}
