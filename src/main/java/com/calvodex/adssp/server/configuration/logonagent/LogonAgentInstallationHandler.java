/*
 * Queries logon-agent computer data for the admin pages and for exported reports, covering both
 * directory domains and workgroups. getComputersSelectQuery is the shared builder. It starts from
 * a domain computer table joined to AgentComputerDetails, or from AgentComputerDetails itself for
 * workgroups, and adds type, search, filter, OU, GUID and session-import criteria read from a JSON
 * request. getComputersCount and getComputers run that query for paging and export, and the inner
 * GinaReportDataProvider hands the resulting rows to JasperReports one at a time through next and
 * getFieldValue. The rest resolves OS names and ids from the SSPGinaOsTypes and SSPGinaOsList
 * catalog tables, compares agent versions, issues agent access keys, builds license banners and
 * counts installs.
 */
package com.calvodex.adssp.server.configuration.logonagent;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.GinaReportUtil;
import com.calvodex.adssp.server.configuration.logonagent.util.LogonAgentUtils;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.reports.AgentReportHandler;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.reports.dataprovider.ReportDataProvider;
import com.calvodex.adssp.server.reports.export.ReportExportUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Apart from the inner report provider, every member is static; GinaReportDataProvider is a
 * non-static inner class, so constructing it needs an enclosing instance.
 */
public class LogonAgentInstallationHandler {

	public static Logger logger = Logger.getLogger(LogonAgentInstallationHandler.class.getName());

	/**
	 * Treats the table as a directory-domain computer table; workgroup callers use the
	 * four-argument form with true.
	 */
	public static SelectQuery getComputersSelectQuery(String tableName, String computersType, JSONObject requestObject) throws Exception{
		return getComputersSelectQuery(tableName, computersType, requestObject, false);
	}

	/**
	 * Criteria are combined with and in a fixed order: computer type, the workgroup restriction,
	 * search, filter array, OUs, explicit GUIDs, then GUIDs imported into the session. A null from
	 * a builder leaves the accumulated criteria unchanged, and when nothing applies the query
	 * carries no criteria. The same request object is also read by getSearchCriteria and, through
	 * ReportUtil, by the filter builder.
	 */
	public static SelectQuery getComputersSelectQuery(String tableName, String computersType, JSONObject requestObject , Boolean isWorkgroupDomain) throws Exception{
		SelectQuery computersQuery = new SelectQueryImpl(Table.getTable(tableName));
		Criteria computersCriteria = getComputersCriteria(computersType);
		Criteria searchCriteria = getSearchCriteria(tableName , requestObject);
		
		// Workgroup queries run directly on AgentComputerDetails, so they are narrowed by a
		// criteria on WORKGROUP_NAME against null with the comparator code given here.
		computersCriteria = isWorkgroupDomain ? computersCriteria.and(new Criteria(Column.getColumn("AgentComputerDetails", "WORKGROUP_NAME"), null, 1)) : computersCriteria;

		if(searchCriteria != null){
			computersCriteria = computersCriteria != null ? computersCriteria.and(searchCriteria) : searchCriteria;
		}

		//OU- common filter
		if(requestObject.has("FILTER_ARRAY") && !StringUtil.isEmpty(requestObject.optString("FILTER_ARRAY", "")))  {
			// FILTER_ARRAY arrives as JSON text rather than a parsed array, so it is tokenized
			// here; an empty array adds nothing.
			String filters = requestObject.optString("FILTER_ARRAY");
			JSONArray filterArray = new JSONArray(new JSONTokener(filters));
			if(!filterArray.isEmpty()){
				computersCriteria = computersCriteria.and(ReportUtil.getFilterCriteria(filterArray, requestObject));
			}
		}

		if(requestObject.has("SELECTED_OUS")){
			JSONArray ousArray = requestObject.optJSONArray("SELECTED_OUS");
			// INHERIT_CHILD_OUS defaults to true when absent. A DOMAIN_VS_OUS map, also sent as
			// JSON text, overrides it with the flag stored under the request's DOMAIN_NAME, and
			// there a missing flag reads as false.
			boolean inheritChildOus = requestObject.optBoolean("INHERIT_CHILD_OUS", true);
			if(requestObject.has("DOMAIN_VS_OUS")){
				JSONObject domainVsOUs = new JSONObject(requestObject.optString("DOMAIN_VS_OUS"));
				inheritChildOus = domainVsOUs.optJSONObject(requestObject.optString("DOMAIN_NAME")).optBoolean("INHERIT_CHILD_OUS");
			}
			Criteria ousCriteria = OUUtil.getOUCriteria(tableName, ousArray, inheritChildOus);
			if(ousCriteria != null){
				computersCriteria = computersCriteria != null ? computersCriteria.and(ousCriteria) : ousCriteria;
			}
		}

		// Failures while reading the GUID lists or the session are printed and skipped, so the
		// query is still returned, only without those restrictions.
		try{
			JSONArray selectedObjectGuids = requestObject.optJSONArray("SELECTED_GUIDS");
			if(selectedObjectGuids != null && selectedObjectGuids.length() > 0){
				// SELECTED_GUIDS restricts the result to the given OBJECT_GUID values; an absent
				// or empty array adds nothing.
				Criteria guidCriteria = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), CommonUtil.jsonArrayToArrayList(selectedObjectGuids).toArray(), 8);
				computersCriteria = computersCriteria != null ? computersCriteria.and(guidCriteria) : guidCriteria;
			}
			
			// SESSION holds the live HttpSession object rather than JSON data. When its
			// GINA_IMPORTED_COMPUTERS attribute is non-empty it narrows the result to those GUIDs,
			// on top of any selected GUIDs, since both are joined with and.
			if(requestObject.has("SESSION")){
				HttpSession session = (HttpSession) requestObject.get("SESSION");
				ArrayList importedComputers = (ArrayList) session.getAttribute("GINA_IMPORTED_COMPUTERS");
				if(importedComputers!=null && importedComputers.size() > 0){
					Criteria guidCriteria = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), importedComputers.toArray(), 8);
					computersCriteria = computersCriteria != null ? computersCriteria.and(guidCriteria) : guidCriteria;
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

		if(computersCriteria != null){
			computersQuery.setCriteria(computersCriteria);
		}
		// Domain tables are joined to AgentComputerDetails on OBJECT_GUID. The join type is looked
		// up in COMPUTERS_TYPE_VS_JOIN_TYPE at the position computersType has in COMPUTERS_TYPE,
		// so the type must be one of those entries. Workgroup queries skip the join because they
		// already start from AgentComputerDetails.
		if(!isWorkgroupDomain){
			Join join = new Join(tableName,  "AgentComputerDetails" , new String[] {"OBJECT_GUID"}, 
					new String[]{"OBJECT_GUID"}, LogonAgentConstants.COMPUTERS_TYPE_VS_JOIN_TYPE.get(LogonAgentConstants.COMPUTERS_TYPE.indexOf(computersType)));
			computersQuery.addJoin(join);
		}
		return computersQuery;
	}

	public static int getComputersCount(String domainName, String computersType, JSONObject requestObject) {
		return getComputersCount(domainName, computersType, requestObject, false);
	}

	/**
	 * Returns 0 when the query fails, because the exception is only printed. The count is the
	 * number of base-table rows in the fetched DataObject, so every matching row is loaded rather
	 * than counted in SQL.
	 */
	public static int getComputersCount(String domainName, String computersType, JSONObject requestObject , Boolean isWorkgroupDomain) {
		int count = 0;
		try{
			String tableName = isWorkgroupDomain ? "AgentComputerDetails"  : DomainUtil.getDomainComputerTableName(domainName);
			SelectQuery computersQuery = getComputersSelectQuery(tableName, computersType, requestObject, isWorkgroupDomain);
			// getSearchCriteria filters workgroup rows on SSPGinaOsList columns, so the OS catalog
			// join must be added before the query runs.
			if(isWorkgroupDomain){
				computersQuery.addJoin(new Join(new Table(tableName), new Table("SSPGinaOsList"), new String[] {"OS_ID"}, 
						new String[]{"OS_ID"}, 2));
			}
			computersQuery.addSelectColumn(Column.getColumn(null, "*"));
			count = CommonUtil.getPersistenceLite().get(computersQuery).size(tableName);		
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO, " Size : "+count);
		return count;
	}

	/**
	 * Counts AgentComputerDetails rows for a type without any domain table join; for types other
	 * than NEW, INSTALLED and ERROR the criteria passed is null.
	 */
	public static int getComputersCount(String computerType) {
		return DBUtil.getRowsCount("AgentComputerDetails", getComputersCriteria(computerType));
	}

	public static ArrayList getComputers(String domainName, String computersType, JSONObject requestObject, Boolean isExport) {
		return getComputers(domainName, computersType, requestObject, isExport, false);
	}

	/**
	 * Returns a list of JSONObject rows, or an empty list on any failure. Workgroup rows come
	 * straight from one query joined to the OS catalog. Domain rows are read from the domain table
	 * and then matched with their AgentComputerDetails row, which a second query built from the
	 * same request fetches.
	 */
	public static ArrayList getComputers(String domainName, String computersType, JSONObject requestObject, Boolean isExport , Boolean isWorkgroupDomain) {
		ArrayList computersDetail =  new ArrayList();
		RelationalAPI relationalAPI = null;
		Connection connection = null;
		DataSet dataSet = null;
		try{
			String tableName = isWorkgroupDomain ? "AgentComputerDetails"  : DomainUtil.getDomainComputerTableName(domainName);
			SelectQuery computersQuery = getComputersSelectQuery(tableName, computersType, requestObject, isWorkgroupDomain);
			// Two identical queries are built because the domain path needs one that selects
			// domain table columns and one that loads the matching agent rows as a DataObject.
			SelectQuery computersQuery1 = getComputersSelectQuery(tableName, computersType, requestObject, isWorkgroupDomain);
			// Paging applies only outside export, with START_COUNT defaulting to 1 and
			// RECORDS_PER_PAGE to 25. Both queries get the same range.
			if(!isExport)
			{
				int startIndex =  requestObject.optInt("START_COUNT", 1);
				int pageSize = requestObject.optInt("RECORDS_PER_PAGE", 25);
				computersQuery.setRange(new Range(startIndex,pageSize));
				computersQuery1.setRange(new Range(startIndex,pageSize));
			}
			// getSortColumns also writes the resolved SORT_COLUMN and ASCENDING back into
			// requestObject.
			computersQuery.addSortColumns(getSortColumns(tableName, requestObject));
			if(isWorkgroupDomain){
				computersQuery.addJoin(new Join(new Table(tableName), new Table("SSPGinaOsList"), new String[] {"OS_ID"}, 
						new String[]{"OS_ID"}, 2));
				appendSelectColumns(computersQuery, "AgentComputerDetails", "OBJECT_GUID" , "COMPUTER_NAME" ,  "OS_ID" , "WORKGROUP_NAME" , 
						"AGENT_VERSION" , "IS_MFA_ENFORCED" , "INSTALL_STATUS");
				// The OS text for workgroup rows comes from the joined catalog's OS_NAME, not from
				// the agent row.
				computersQuery.addSelectColumn(Column.getColumn("SSPGinaOsList", "OS_NAME")); 

				relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(computersQuery, connection);

				while(dataSet.next()){
					JSONObject computerDetail = new JSONObject();
					computerDetail.put("COMPUTER_NAME"  , dataSet.getAsString("COMPUTER_NAME"));
					computerDetail.put("OBJECT_GUID"  , dataSet.getAsString("OBJECT_GUID"));
					computerDetail.put("OS", dataSet.getAsString("OS_NAME"));
					computerDetail.put("WORKGROUP_NAME"  , dataSet.getAsString("WORKGROUP_NAME"));
					// NAME is filled from COMPUTER_NAME so workgroup rows carry the same name key
					// as domain rows.
					computerDetail.put("NAME", dataSet.getAsString("COMPUTER_NAME"));
					computerDetail.put("AGENT_VERSION"  , dataSet.getAsString("AGENT_VERSION"));
					computerDetail.put("IS_MFA_ENFORCED"  , dataSet.getAsBoolean("IS_MFA_ENFORCED"));
					computerDetail.put("INSTALL_STATUS"  , dataSet.getAsString("INSTALL_STATUS"));

					computersDetail.add(computerDetail);
				}
			}
			else
			{
				computersQuery1.addSortColumns(getSortColumns(tableName, requestObject));
				appendSelectColumns(computersQuery, tableName,"*");
				appendSelectColumns(computersQuery1, "AgentComputerDetails","*");
				relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(computersQuery,connection);
				// The agent rows are loaded once into a DataObject and then searched in memory for
				// each domain row, instead of issuing one query per computer.
				DataObject dataObject1 = CommonUtil.getPersistenceLite().get(computersQuery1);
				ResourceBundleMgr.getInstance().getBundle(requestObject);
				Row agentRow=null;
				while(dataSet.next()){
					JSONObject computerDetail = new JSONObject();
					computerDetail.put("OBJECT_GUID"  , dataSet.getAsString("OBJECT_GUID"));
					computerDetail.put("OS", dataSet.getAsString("OS"));
					computerDetail.put("OS_VERSION", dataSet.getAsString("OS_VERSION"));
					computerDetail.put("DN_STRING" , dataSet.getAsString("DN_STRING"));
					computerDetail.put("OU_NAME", dataSet.getAsString("OU_NAME"));
					computerDetail.put("NAME", dataSet.getAsString("NAME"));
					computerDetail.put("LOCATION"  , dataSet.getAsString("LOCATION"));
					computerDetail.put("DNS_NAME" , dataSet.getAsString("DNS_NAME"));
					// Runs before the agent fields are merged, so only the domain table's OS and
					// OS_VERSION shape the OS text.
					setOSVersion(computerDetail);
						// Finds the agent row with the same OBJECT_GUID among the rows loaded by
						// the second query.
						agentRow = dataObject1.getRow("AgentComputerDetails",new Criteria(Column.getColumn("AgentComputerDetails", "OBJECT_GUID"), dataSet.getAsString("OBJECT_GUID"), 0,false));																	
						if(agentRow !=null)
						{
							computerDetail.put("COMPUTER_NAME",agentRow.get("COMPUTER_NAME"));
							computerDetail.put("COMPUTER_IP",agentRow.get("COMPUTER_IP"));
							computerDetail.put("INSTALL_STATUS",agentRow.get("INSTALL_STATUS"));
							computerDetail.put("AGENT_VERSION",agentRow.get("AGENT_VERSION"));
							computerDetail.put("IS_MFA_ENFORCED",agentRow.get("IS_MFA_ENFORCED"));

							// STATUS_LIST is stored as JSON text. A blank value or '-' yields
							// null, and org.json's put with a null value removes the key instead
							// of storing it.
							String statusListStr = (String)agentRow.get("STATUS_LIST");
							JSONObject statusList = null;
							if(statusListStr != null && !statusListStr.trim().equals("") && !statusListStr.trim().equals("-")){
								statusList = new JSONObject(statusListStr);
							}
							computerDetail.put("STATUS_LIST",statusList);
							// Values are escaped against spreadsheet formula injection only for
							// exports, passing REPORT_TYPE with '-' as default.
							if(isExport)
							{
								CommonUtil.escapeFormulaInjectionInJson(computerDetail, requestObject.optString("REPORT_TYPE","-"));
							}
							computersDetail.add(computerDetail);
						}
						else if(!computersType.equalsIgnoreCase("INSTALLED"))
						{
							if(isExport)
							{
								CommonUtil.escapeFormulaInjectionInJson(computerDetail, requestObject.optString("REPORT_TYPE","-"));
							}
							computersDetail.add(computerDetail);
						}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			// Releases the connection and data set opened by whichever path ran.
			DBUtil.closeQuietly(connection, dataSet);
		}
		return computersDetail;
	}
	
	/**
	 * Lists the computers touched by one scheduled agent action, read from AgentAuditActionResult
	 * for reportDetails' AGENT_ACTION_ID and the domain in DOMAIN_NAME. A missing AGENT_ACTION_ID
	 * makes getLong throw; that is logged and the list stays empty.
	 */
	public static ArrayList getInstallationSchedulerAuditData(String computersType , JSONObject reportDetails) {
		ArrayList computersDetail = new ArrayList();
		Connection connection = null;
		DataSet agentComputerDetailsDS = null;
		try{
			String tableName = DomainUtil.getDomainComputerTableName(reportDetails.optString("DOMAIN_NAME"));
			SelectQuery computersQuery = new SelectQueryImpl(Table.getTable(tableName));
			// Both joins use the join type mapped to computersType, chaining the domain table to
			// AgentComputerDetails and then to AgentAuditActionResult on OBJECT_GUID.
			Join domainVsAgentjoin = new Join(tableName,  "AgentComputerDetails" , new String[] {"OBJECT_GUID"},
					new String[]{"OBJECT_GUID"}, LogonAgentConstants.COMPUTERS_TYPE_VS_JOIN_TYPE.get(LogonAgentConstants.COMPUTERS_TYPE.indexOf(computersType)));
			Join agentVsAuditJoin = new Join("AgentComputerDetails",  "AgentAuditActionResult" , new String[] {"OBJECT_GUID"},
					new String[]{"OBJECT_GUID"}, LogonAgentConstants.COMPUTERS_TYPE_VS_JOIN_TYPE.get(LogonAgentConstants.COMPUTERS_TYPE.indexOf(computersType)));
			computersQuery.addJoin(domainVsAgentjoin);
			computersQuery.addJoin(agentVsAuditJoin);
			appendSelectColumns(computersQuery, tableName, "*");
			appendSelectColumns(computersQuery, "AgentComputerDetails", "OBJECT_GUID" , "COMPUTER_NAME" ,  "COMPUTER_IP" , 
					"AGENT_VERSION" ,  "INSTALL_STATUS" , "IS_MFA_ENFORCED");
			appendSelectColumns(computersQuery, "AgentAuditActionResult" , "STATUS");
			SortColumn sortColumn  = new  SortColumn(Column.getColumn("AgentComputerDetails", "COMPUTER_NAME"), true);
			computersQuery.addSortColumn(sortColumn);
			// Rows must belong to the given action and also match the computer type criteria.
			Criteria auditCriteria = new Criteria(Column.getColumn("AgentAuditActionResult", "AGENT_ACTION_ID"), reportDetails.getLong("AGENT_ACTION_ID"), 0);
			auditCriteria = auditCriteria.and(getComputersCriteria(computersType));
			
			computersQuery.setCriteria(auditCriteria);
			RelationalAPI relApi = RelationalAPI.getInstance();
			connection = relApi.getConnection();
			logger.log(Level.INFO,"getInstallationSchedulerAuditData method called ");
			agentComputerDetailsDS = relApi.executeQuery(computersQuery, connection);
			
			while(agentComputerDetailsDS.next()){
				JSONObject computerDetail = new JSONObject();
				computerDetail.put("OS" , agentComputerDetailsDS.getValue("OS"));
				computerDetail.put("OS_VERSION" ,  agentComputerDetailsDS.getValue("OS_VERSION"));
				// Called before NAME and the agent fields are added; it reads only OS and
				// OS_VERSION.
				setOSVersion(computerDetail);
				computerDetail.put("NAME" ,agentComputerDetailsDS.getValue("NAME"));
				computerDetail.put("LOCATION", agentComputerDetailsDS.getValue("LOCATION"));
				computerDetail.put("IS_MFA_ENFORCED" ,agentComputerDetailsDS.getValue("IS_MFA_ENFORCED"));
				computerDetail.put("COMPUTER_IP" ,agentComputerDetailsDS.getValue("COMPUTER_IP"));
				computerDetail.put("INSTALL_STATUS" ,agentComputerDetailsDS.getValue("INSTALL_STATUS"));
				computerDetail.put("AGENT_VERSION",agentComputerDetailsDS.getValue("AGENT_VERSION"));
				// Every row is escaped here, since this data feeds report exports.
				CommonUtil.escapeFormulaInjectionInJson(computerDetail, reportDetails.optString("REPORT_TYPE","-"));
				computersDetail.add(computerDetail);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"::Exception in getInstallationSchedulerAuditData::",e);
		}
		finally{
			DBUtil.closeQuietly(connection, agentComputerDetailsDS);
		}
		logger.log(Level.FINE,"getInstallationSchedulerAuditData -> "+computersDetail.toString());
		return computersDetail;
	}

	/**
	 * Maps a computer type, compared case-insensitively, to a criteria on AgentComputerDetails.
	 * NEW tests OBJECT_GUID against null, and INSTALLED accepts either the install-success or the
	 * reinstall-success status key. ERROR joins two criteria on those same keys with and, using a
	 * different comparator code. Any other type returns null, which getComputersSelectQuery treats
	 * as no type filter.
	 */
	public static Criteria getComputersCriteria(String computersType) {
		if(computersType.equalsIgnoreCase("NEW")){
			return new Criteria(Column.getColumn("AgentComputerDetails", "OBJECT_GUID"), null, 0);
		}
		else if(computersType.equalsIgnoreCase("INSTALLED")){
			Criteria criteria = new Criteria(Column.getColumn("AgentComputerDetails" , "INSTALL_STATUS"), "adssp_admin_gina_install_success", 0,false);
			return criteria.or(new Criteria(Column.getColumn("AgentComputerDetails" , "INSTALL_STATUS"), "adssp_admin_gina_reinstall_success", 0,false));
		}
		else if(computersType.equalsIgnoreCase("ERROR")){
			Criteria criteria = new Criteria(Column.getColumn("AgentComputerDetails" , "INSTALL_STATUS"), "adssp_admin_gina_install_success", 1,false);
			return criteria.and(new Criteria(Column.getColumn("AgentComputerDetails" , "INSTALL_STATUS"), "adssp_admin_gina_reinstall_success", 1,false));
		}
		return null;
	}

	/**
	 * Builds the text and attribute filters and returns null when none apply. SEARCH_STRING is
	 * JSON text whose NAME, AGENT_VERSION and WORKGROUP_NAME entries each become a pattern
	 * criteria, with the escaped value wrapped in '*'. MFA_ENFORCE_STATUS and OS are read from the
	 * top level of the request. NAME targets COMPUTER_NAME on AgentComputerDetails and NAME on a
	 * domain table.
	 */
	public static Criteria getSearchCriteria(String tableName , JSONObject filter) throws Exception {
		Criteria criteria = null;

		//name
		JSONObject searchObj = !StringUtil.isEmpty(filter.optString("SEARCH_STRING")) ? new JSONObject(filter.optString("SEARCH_STRING").trim()) : new JSONObject();
		if (searchObj != null && searchObj.has("NAME") && !searchObj.getString("NAME").trim().equals("")) {
			criteria = new Criteria(Column.getColumn(tableName, tableName.equalsIgnoreCase("AgentComputerDetails") ? "COMPUTER_NAME" : "NAME"), '*' + QueryUtil.mickeyCriteriaEscape(searchObj.getString("NAME")) + '*', 2, false);
		}

		//Version
		if (searchObj != null && searchObj.has("AGENT_VERSION") && !searchObj.getString("AGENT_VERSION").trim().equals("")) {
			Criteria agentCrit = new Criteria(Column.getColumn("AgentComputerDetails" , "AGENT_VERSION"), '*' + QueryUtil.mickeyCriteriaEscape(searchObj.getString("AGENT_VERSION")) + '*', 2, false);
			criteria = criteria != null ? criteria.and(agentCrit) : agentCrit;
		}

		//workgroup
		if(searchObj != null && searchObj.has("WORKGROUP_NAME") && !searchObj.getString("WORKGROUP_NAME").trim().equals("")){
			Criteria workgroupCriteria = new Criteria(Column.getColumn("AgentComputerDetails", "WORKGROUP_NAME"), '*' + QueryUtil.mickeyCriteriaEscape(searchObj.getString("WORKGROUP_NAME")) + '*', 2, false);
			criteria = criteria != null ? criteria.and(workgroupCriteria) : workgroupCriteria;
		}

		//MFA ENFORCE STATUS
		if (filter.has("MFA_ENFORCE_STATUS")) {
			Criteria statusCriteria = new Criteria(Column.getColumn("AgentComputerDetails", "IS_MFA_ENFORCED"), filter.optBoolean("MFA_ENFORCE_STATUS"), 0);
			criteria = criteria != null ? criteria.and(statusCriteria) : statusCriteria;
		}

		// OS is JSON text holding catalog OS_IDs. Each id is looked up in the cached
		// SSPGinaOsList, and the resulting criteria are joined with or and then and-ed onto the
		// rest. For macOS types the catalog name is matched against OS_VERSION; otherwise it is
		// matched against SSPGinaOsList.OS_NAME for workgroup queries or the domain table's OS
		// column. For example, two Windows ids on a domain table give two criteria on OS, one per
		// catalog name, joined with or.
		if(filter.has("OS")){
			JSONArray osList = new JSONArray(filter.optString("OS" , null));
			Criteria osCriteria = null;
			DataObject osListDataObj = getOSList();
			String colName;

			for(int i =0 ;i < osList.length() ;i++){
				Long osId = osList.optLong(i);
				Row osRow = osListDataObj.getRow("SSPGinaOsList",new Criteria(Column.getColumn("SSPGinaOsList", "OS_ID"), osId, 0 , false));

				Long typeID = (Long) osRow.get("OS_TYPE_ID");
				colName = LogonAgentConstants.MAC_OS_TYPE.equals(typeID) ? "OS_VERSION"  : "AgentComputerDetails".equalsIgnoreCase(tableName) ? "OS_NAME" : "OS";
				String osSearchStr =  (String) osRow.get("OS_NAME");
				Criteria crit = new Criteria(Column.getColumn("AgentComputerDetails".equalsIgnoreCase(tableName) ? "SSPGinaOsList" : tableName, colName), '*' + osSearchStr+ '*', 2, false);
				osCriteria = (i == (0)) ? crit : (osCriteria.or(crit));
			}
			criteria = (criteria != null && osCriteria != null) ? criteria.and(osCriteria) : (osCriteria != null) ? osCriteria :criteria;
		}

		return criteria;
	}

	/**
	 * Reads the whole SSPGinaOsList table through the cached persistence; returns null if that
	 * read fails.
	 */
	public static DataObject getOSList(){
		DataObject ginaOSList = null;
		try {
			ginaOSList = CommonUtil.getCachedPersistence().get("SSPGinaOsList", (Criteria) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ginaOSList;
	}

	/**
	 * Resolves the requested sort into one SortColumn and records the outcome in the filter.
	 * SORT_COLUMN defaults to COMPUTER_NAME for AgentComputerDetails and to NAME for domain
	 * tables, and a blank value or the other table's name column falls back to that default. The
	 * value written back always uses NAME for the computer name. Example: a workgroup request with
	 * SORT_COLUMN NAME sorts on COMPUTER_NAME and gets NAME back.
	 */
	public static List<SortColumn> getSortColumns(String tableName , JSONObject filter){
		List<SortColumn> sortColumns = new ArrayList<SortColumn>();
		try {
			Boolean isWorkgroupDomain =  tableName.equalsIgnoreCase("AgentComputerDetails");
			String defaultSortColumn = isWorkgroupDomain  ? "COMPUTER_NAME" : "NAME";
			String sortColumn = filter.optString("SORT_COLUMN" , defaultSortColumn);
			if(sortColumn.trim().equals("") || (isWorkgroupDomain && ("NAME".equalsIgnoreCase(sortColumn))) || (!isWorkgroupDomain && ("COMPUTER_NAME".equalsIgnoreCase(sortColumn)))){
				sortColumn = defaultSortColumn;
			}
			boolean sortType = filter.optBoolean("ASCENDING" , true);
			// Columns listed in AGENT_SORT_COLUMNS are taken from AgentComputerDetails, which
			// domain queries reach through the join.
			if(LogonAgentConstants.AGENT_SORT_COLUMNS.contains(sortColumn)){
				sortColumns.add(new SortColumn(Column.getColumn("AgentComputerDetails", sortColumn), sortType));
			}else{
				
				Column col = Column.getColumn(tableName, sortColumn);
				// On a domain table, sorting by OS concatenates OS and OS_VERSION, so rows order
				// by name and then by version text; the function column's type is set explicitly.
				// Workgroup rows sort by the catalog OS_NAME from the joined SSPGinaOsList.
				if("OS".equals(sortColumn)){
					if(!isWorkgroupDomain){
						
						col = Column.createFunction("CONCAT", new Object[] {Column.getColumn(tableName, "OS") , Column.getColumn(tableName, "OS_VERSION")});
						col.setType(1);
					}else{
						col =  Column.getColumn("SSPGinaOsList", "OS_NAME");						
					}
				}
				sortColumns.add(new SortColumn(col, sortType));
			}
			
			filter.put("SORT_COLUMN" , "COMPUTER_NAME".equalsIgnoreCase(sortColumn) ? "NAME" : sortColumn);
			filter.put("ASCENDING" , sortType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sortColumns;
	}
	
	/**
	 * Adds each name as a select column of the one given table; '*' adds that table's wildcard
	 * column.
	 */
	public static void appendSelectColumns(SelectQuery selectQuery,String tableName, String... columnNames)
	{
		for (String columnName : columnNames)
		{
			selectQuery.addSelectColumn(Column.getColumn(tableName, columnName));
		}
	}
	
	/**
	 * Appends the version to the OS text for macOS and for the Linux distributions in
	 * LINUX_DISTROS. For example, OS 'Mac OS X' with OS_VERSION '10.15' becomes 'Mac OS X -
	 * 10.15', while Windows names stay as they are. Because org.json drops keys put with null, a
	 * row whose OS and OS_VERSION were both null has neither key and gets '--'.
	 */
	public static void setOSVersion(JSONObject computerDetail){
		try {
			if(computerDetail.has("OS_VERSION")){
				String os = computerDetail.optString("OS");
				String osVersion = computerDetail.optString("OS_VERSION");
				if(!osVersion.isEmpty() && (("Mac OS X").equals(os) || "macOs".equalsIgnoreCase(os) || LogonAgentConstants.LINUX_DISTROS.contains(os))){
					computerDetail.put("OS", os + " - " + computerDetail.optString("OS_VERSION"));				
				}
			}
			else if(!computerDetail.has("OS")){
				computerDetail.put("OS", "--");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}

	/**
	 * Returns OS types in ascending OS_TYPE_ID order, each holding its row's columns plus an
	 * OS_LIST of its catalog rows in descending OS_ID order. Nothing is added unless getOSList is
	 * true, so false yields an empty array; getWindowsOsListOnly keeps only the Windows and
	 * Windows Server types.
	 */
	public static JSONArray getOSTypes(boolean getOSList , boolean getWindowsOsListOnly) {
		JSONArray osArray = new JSONArray();
		try {
			SelectQuery selQuery = new SelectQueryImpl(Table.getTable("SSPGinaOsTypes"));
			Join join = new Join("SSPGinaOsTypes", "SSPGinaOsList", new String[] { "OS_TYPE_ID" }, new String[] { "OS_TYPE_ID" }, 1);
			selQuery.addSelectColumn(Column.getColumn(null, "*"));
			selQuery.addJoin(join);
			selQuery.addSortColumn(new SortColumn(Column.getColumn("SSPGinaOsList", "OS_ID"), false));
			DataObject obj = CommonUtil.getPersistenceLite().get(selQuery);
			// The query's sort orders the OS rows; this reorders only the type rows of the fetched
			// DataObject.
			obj.sortRows("SSPGinaOsTypes", new SortColumn[] { new SortColumn(Column.getColumn("SSPGinaOsTypes", "OS_TYPE_ID"), true) });
			if (!obj.isEmpty()) {
				Iterator itr = obj.getRows("SSPGinaOsTypes");
				while (itr.hasNext()) {
					Row osTypesRow = (Row) itr.next();
					JSONObject osTypeDetails = DBUtil.getRowAsJSON(osTypesRow);
					// Selects this type's OS rows from the DataObject already fetched, with no
					// further query.
					Criteria crit = new Criteria(Column.getColumn("SSPGinaOsList", "OS_TYPE_ID"), osTypeDetails.getLong("OS_TYPE_ID"), 0, false);
					
					if(getWindowsOsListOnly && (osTypeDetails.getLong("OS_TYPE_ID") ==  LogonAgentConstants.WINDOWS_OS_TYPE || osTypeDetails.getLong("OS_TYPE_ID") ==  LogonAgentConstants.WINDOWS_SERVER_OS_TYPE) && getOSList){
						
						JSONArray list = new JSONArray();
						Iterator it = obj.getRows("SSPGinaOsList", crit);
						
						while (it.hasNext()) {
							Row row = (Row) it.next();
							list.put(DBUtil.getRowAsJSON(row));
						}
						osTypeDetails.put("OS_LIST", list);
						osArray.put(osTypeDetails);
					
					}else if(!getWindowsOsListOnly && getOSList){
						
						JSONArray list = new JSONArray();
						Iterator it = obj.getRows("SSPGinaOsList", crit);
						
						while (it.hasNext()) {
							Row row = (Row) it.next();
							list.put(DBUtil.getRowAsJSON(row));
						}
						osTypeDetails.put("OS_LIST", list);
						osArray.put(osTypeDetails);
					
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return osArray;
	}
	
	/**
	 * Maps each OBJECT_GUID to its STATUS for one agent action; if a GUID has several rows, the
	 * last one read wins. Returns an empty object on failure.
	 */
	public static JSONObject getUpdatedList(Long generationId) {
		JSONObject ginaInstallStatus = new JSONObject();
		try {	
			SelectQuery query = new SelectQueryImpl(Table.getTable("AgentAuditActionResult"));
			Criteria criteria = new Criteria(Column.getColumn("AgentAuditActionResult", "AGENT_ACTION_ID"), generationId, 0, false);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("AgentAuditActionResult", "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("AgentAuditActionResult", "STATUS"));
			query.addSelectColumn(Column.getColumn("AgentAuditActionResult","AGENT_ACTION_ID"));
			DataObject dataObject = CommonUtil.getPersistenceLite().get(query);
			Iterator iterator = dataObject.getRows("AgentAuditActionResult");

			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				ginaInstallStatus.put((String) row.get("OBJECT_GUID"), row.get("STATUS"));
			}
		}
		catch (Exception ee) {
			ee.printStackTrace();

		}
		return ginaInstallStatus;
	}
	//REPORTS

	public class GinaReportDataProvider extends ReportDataProvider{

		/**
		 * Set once a non-empty list is loaded and cleared on any constructor failure;
		 * isDataAvailable reports it.
		 */
		boolean dataAvailable = false;
		ADSSPResourceBundle rb = null;
		SimpleDateFormat simpleDateFormat = null;
		JSONObject customDateFormatMap =new JSONObject();
		String logoPath = "";
		String logoInAllHeader =  "";
		String exsDescription =  "";
		HttpServletRequest request = null;
		private ArrayList list=null;
		/**
		 * Position of the current row; -1 until the first call to next.
		 */
		private int index = -1;
		/**
		 * Resource key for the report title; it stays on the new-machines title unless the type
		 * resolves to installed or error.
		 */
		private String title = "adssp.configuration.management.gina_install.export.title_new_machines";
		private String domainName = "";
		private String typeOfReport = "";
		private String reportId = "";
		
		/**
		 * Builds the report from an interactive request. Requests flagged
		 * IS_REQUEST_FROM_REPORT_TAB = 1 take their rows and type from AgentReportHandler. Other
		 * requests run getComputers in export mode, with COMPUTERS_TYPE defaulting to INSTALLED
		 * for report 401 and to ERROR otherwise. Export settings are always read as pdf for the
		 * report id.
		 */
		public GinaReportDataProvider(JSONObject requestObject, HttpServletRequest request){

			try{
				domainName = requestObject.optString("DOMAIN_NAME");
				String reportType = "pdf";
				Boolean isWorkgroupDomain = CommonUtil.isLocalUserDomain(domainName);
				reportId = requestObject.optString("REPORT_ID");
				rb = ResourceBundleMgr.getInstance().getBundle(request);
				
				JSONObject requestObj = new JSONObject();
				// The servlet request is parsed separately into requestObj, so the date format and
				// the report-tab flag come from request parameters rather than from requestObject.
				CommonUtil.parseRequest(request, requestObj);
				customDateFormatMap = TimeZoneUtil.getCustomDateFormat(requestObj);
				simpleDateFormat = (SimpleDateFormat)customDateFormatMap.get("simpleDateFormat");
				this.request = request;
				
				String computersType = null;
				if(requestObj.has("IS_REQUEST_FROM_REPORT_TAB") && requestObj.getInt("IS_REQUEST_FROM_REPORT_TAB") == 1){
					JSONObject agentReportData = AgentReportHandler.getAgentReportData(requestObject, true);
					list = (ArrayList) agentReportData.opt("RESULTLIST");
					computersType =  agentReportData.optString("COMPUTER_TYPE");
				}
				else{
					computersType =  requestObject.optString("COMPUTERS_TYPE", (reportId.equals(String.valueOf(401))) ?  "INSTALLED" : "ERROR");
					list = getComputers(domainName, computersType, requestObject, true, isWorkgroupDomain);
				}
				if(list!=null && list.size()>0){
					dataAvailable = true;
				}
				if(computersType.equalsIgnoreCase("installed")){
					title = "adssp.configuration.management.gina_install.export.title_installed_machines";
					typeOfReport = "InstalledMachines";
					
				}
				else if(computersType.equalsIgnoreCase("error")){
					title = "adssp.configuration.management.gina_install.export.title_error_machines";
					typeOfReport = "ErrorMachines";
					// Error reports take their export settings under id 402 whatever REPORT_ID was
					// sent, and getDesignFileName then uses 402 as well.
					reportId = "402";
				}
				if(!list.isEmpty()){
					dataAvailable = true;
				}
				JSONObject exportSettings = ReportExportUtil.getExportSettings(reportType,Integer.parseInt(reportId));
				logoPath = exportSettings.optString("EXS_LOGO_PATH",null);
				logoInAllHeader = exportSettings.optString("EXS_LOGO_IN_ALL_HEADER",null);
				exsDescription = exportSettings.optString("EXS_DESCRIPTION",null);
				// The description setting holds a resource key, which is resolved to text here.
				exsDescription = rb.getString(exsDescription);
			}
			catch(Exception e){
				dataAvailable = false;
				e.printStackTrace();
			}
		}
		
		/**
		 * Builds the report for a scheduled run from stored properties. REPORT_ID defaults to 401,
		 * which selects installed machines, while 402 selects error machines. With AGENT_ACTION_ID
		 * the rows come from one action's audit results; otherwise they come from
		 * AgentReportHandler. The row count is written back into reportProps under the type plus
		 * _COUNT, for example INSTALLED_COUNT = 12 for twelve rows.
		 */
		public GinaReportDataProvider(JSONObject reportProps){
			try{
				domainName = reportProps.optString("DOMAIN_NAME");
				String reportType =	reportProps.optString("FILE_FORMAT","PDF");
				int reportId = reportProps.optInt("REPORT_ID",401);
				String computersType = "INSTALLED";
				rb = ResourceBundleMgr.getInstance().getBundle();
				// With no servlet request, the date format comes from the default admin login's
				// settings.
				customDateFormatMap = TimeZoneUtil.getCustomDateFormat(TechnicianUtil.getDefaultAdminLoginId());
				simpleDateFormat = (SimpleDateFormat) (SimpleDateFormat)customDateFormatMap.get("simpleDateFormat");
				
				if(reportId == 401){
					title = "adssp.configuration.management.gina_install.export.title_installed_machines";
					typeOfReport = "InstalledMachines";
					computersType = "INSTALLED";
				}
				else if(reportId == 402){
					title = "adssp.configuration.management.gina_install.export.title_error_machines";
					typeOfReport = "ErrorMachines";
					computersType = "ERROR";
				}
				if(reportProps.has("AGENT_ACTION_ID")){
					list = getInstallationSchedulerAuditData(computersType, reportProps);
				}
				else{
					list = (ArrayList) AgentReportHandler.getAgentAuditData(String.valueOf(reportId), reportProps).opt("RESULTLIST");
				}
				if(list != null && list.size() > 0){
					reportProps.put(computersType+"_COUNT", list.size());
					dataAvailable = true;
				}
				
				
				JSONObject exportSettings = ReportExportUtil.getExportSettings(reportType,reportId);
				logoPath = exportSettings.optString("EXS_LOGO_PATH",null);
				logoInAllHeader = exportSettings.optString("EXS_LOGO_IN_ALL_HEADER",null);
				exsDescription = exportSettings.optString("EXS_DESCRIPTION",null);
				exsDescription = rb.getString(exsDescription);
			}
			catch(Exception ex){
				dataAvailable = false;
				ex.printStackTrace();
			}
		}
		
		@Override
		public JRDataSource getJRDataSource() {
			return this;
		}
		
		@Override
		public Map getReportParams()
		{
			HashMap hm = new HashMap();
			
			hm.put("reportGenTimeLabel",rb.getString("adssp.reports.common.text.generated_at"));
			hm.put("reportGenTimeValue",((SimpleDateFormat) customDateFormatMap.opt("simpleDateFormat")).format(new Date(System.currentTimeMillis())));
			hm.put("domainname",rb.getString("adssp.common.text.domain_name"));
			hm.put("domainName",domainName);
			hm.put("name",rb.getString("adssp.admin.policies.gina_install.tablecol_computername"));
			hm.put("location",rb.getString("adssp.common.text.location"));
			hm.put("ipaddress",rb.getString("adssp.admin.policies.gina_install.tablecol_ip"));
			hm.put("reason",rb.getString("adssp.admin.policies.gina_install.tablecol_reason"));
			hm.put("TITLE",rb.getString(title));
			hm.put("title",rb.getString(title));
			hm.put("reportDesc",rb.getString("adssp.reports.common.text.description"));
			hm.put("typeOfReport",typeOfReport);
			hm.put("EXS_LOGO_PATH",logoPath);
			hm.put("EXS_LOGO_IN_ALL_HEADER",logoInAllHeader);
			hm.put("EXS_DESCRIPTION",exsDescription);
			hm.put("os",rb.getString("adssp.common.text.operating_system"));
			hm.put("AGENT_VERSION",rb.getString("adssp.config.gina_agent_version"));
			hm.put("MFA_STATUS" , rb.getString("adssp.configuration.mfa.computer.tablecol_enforce_status"));
			
			hm.put("domain_Name",rb.getString("adssp.common.text.domain_name"));
			hm.put("reportGenTime",rb.getString("adssp.reports.common.text.generated_at"));
			hm.put("date", hm.get("reportGenTimeValue"));
			return hm;
		}
		
		@Override
		public String getDesignFileName()
		{
			return ReportHandler.getExportDesignFileName(reportId);
		}
		
		/**
		 * Moves to the next row and returns false once index passes the last row, so an empty list
		 * ends the report at once.
		 */
		public boolean next() throws JRException {
			index++;
			return (index < list.size());
		}
		
		/**
		 * Maps report fields to row keys. IPNAME reads COMPUTER_IP, FQDN reads LOCATION, REASON
		 * localizes the INSTALL_STATUS key, and MFA_STATUS turns IS_MFA_ENFORCED into the enforced
		 * or exempted text. Any other field reads the row key of the same name, or null if it is
		 * absent. Any exception returns null for that field.
		 */
		public Object getFieldValue(JRField jrField) throws JRException {
			try{
				String fieldname = jrField.getName();
				Object value;
				JSONObject hash =(JSONObject)list.get(index);
				if(fieldname.equals("IPNAME"))
				{
					value = hash.optString("COMPUTER_IP");
				}
				else if(fieldname.equals("FQDN"))
				{
					value = hash.optString("LOCATION");
				}
				else if(fieldname.equals("REASON"))
				{
					value = rb.getString(hash.optString("INSTALL_STATUS"));
				}
				else if(fieldname.equals("MFA_STATUS"))
				{
					value = hash.optBoolean("IS_MFA_ENFORCED") ? rb.getString("adssp.configuration.mfa.computer.text.mfa_enforced") : rb.getString("adssp.configuration.mfa.computer.text.mfa_exempted");
				}
				else
				{
					value = hash.has(fieldname) ? hash.get(fieldname) : null;
				}
				return value;
			}
			catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public Object getList() {
			return list;
		}

		@Override
		public boolean isDataAvailable() {
			return dataAvailable;
		}
		
	}
	
/**
 * Counts installs of one OS across all domains. For each domain it joins AgentComputerDetails to
 * that domain's computer table and adds the COUNT(*) of rows whose status is the install-success
 * key and whose OS column matches os under the given comparator. Reinstall-success rows are not
 * counted here, unlike the INSTALLED type. When a query fails it returns 0 or the sum gathered so
 * far.
 */
public static long getGINAInstallCount(String os){
		
		long installCount = 0;
		Connection connection = null;
		DataSet dataSet = null;
		try{
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			ArrayList<Properties> domainNamesList = DomainHandler.getDomainList(false);
			String baseTable = "AgentComputerDetails";
			String joinTable = "";
			
			Criteria c = new Criteria(Column.getColumn(baseTable, "INSTALL_STATUS"), "adssp_admin_gina_install_success", 0, false);
			
			for(Properties p : domainNamesList)
			{
				String domainName = p.getProperty("DOMAIN_NAME");
				joinTable = DomainUtil.getDomainComputerTableName(domainName);
				SelectQuery curQuery = new SelectQueryImpl(new Table(baseTable));
				Criteria crit = c.and(new Criteria(Column.getColumn( joinTable, "OS"), os, 2, false));
				curQuery.setCriteria(crit);
				curQuery.addJoin(new Join(baseTable, joinTable, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2));
				// Selects only a counted wildcard column, so each domain's data set yields a
				// single count value at position 1.
				curQuery.addSelectColumns(new ArrayList<>(Arrays.asList(Column.getColumn(null, "*", "COUNT").count())));
				dataSet = relationalAPI.executeQuery(curQuery, connection);
				while(dataSet.next()){
					installCount +=  (int)dataSet.getValue(1);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DBUtil.closeQuietly(connection, dataSet);
		}
		return installCount;
	}
	
	/**
	 * Counts workgroup machines with the install-success status, meaning rows with a null
	 * DOMAIN_NAME whose WORKGROUP_NAME is tested against null with another comparator code. A -1
	 * from getRowsCount is returned as 0.
	 */
	public static long getWorkgroupAgentInstallationCount()
	{
		Criteria crit = new Criteria(Column.getColumn("AgentComputerDetails", "INSTALL_STATUS"), "adssp_admin_gina_install_success", 0 , false);
		crit = crit.and(new Criteria(Column.getColumn("AgentComputerDetails", "DOMAIN_NAME"), null, 0 , false));
		crit = crit.and(new Criteria(Column.getColumn("AgentComputerDetails", "WORKGROUP_NAME"), null, 1 , false));
		
		long count = new Long(DBUtil.getRowsCount("AgentComputerDetails", crit));
		return count != -1 ? count : 0;
	}
	
	/**
	 * Maps an action name, case-insensitively, to its display resource key; for example 'MFA
	 * ENFORCE' becomes the enforce-MFA key. Unknown names come back unchanged.
	 */
	public static String getAction(String action)
	{
		if(action.equalsIgnoreCase("install"))
		{
			action ="adssp.common.text.install";
		}
		else if(action.equalsIgnoreCase("uninstall")){
			
			action ="adssp.common.text.uninstall";
		
		}else if(action.equalsIgnoreCase("reinstall")){
			
			action ="adssp.common.text.reinstall";
		}
		else if(action.equalsIgnoreCase("MFA ENFORCE")){
			
			action ="adssp.configuration.mfa.computer.text.enforce_mfa";
		}
		else if(action.equalsIgnoreCase("MFA EXEMPT")){
			
			action ="adssp.configuration.mfa.computer.text.exempt_mfa";
		}
		return action;
	
	}
	
	/**
	 * True when either the ENDPOINT_MFA or the GINA_SSPR module is licensed.
	 */
	public static boolean isRemoteActionLicensed()
	{
		LicenseManager licenseManager = LicenseManager.getInstance();
		return licenseManager.isModuleLicensed("ENDPOINT_MFA") || licenseManager.isModuleLicensed("GINA_SSPR");
	}
	
	/**
	 * Fills response with the buy-now banner for an unlicensed remote action: IS_MODULE_LICENSED
	 * is set to false and the warning and button texts are localized. The warning depends on
	 * whether the product version is below 6.0, on trial status and on endpoint MFA licensing; the
	 * tooltip is already localized when it is chosen. On failure the exception is logged and
	 * response may lack some of these keys.
	 */
	public static void processLicenseAlert(JSONObject response ,ADSSPResourceBundle rb){

		try{

			LicenseManager licMgr = LicenseManager.getInstance();
			String licenseButtonText = "adssp.common.button.buy_now";
			String licenseWarning = "";
			String licenseTooltipAlert = "";
			if (licMgr.getLicenseProductVersion(null) < 6.0) {
				if(licMgr.isModuleLicensed("ENDPOINT_MFA") && !licMgr.isTrial())
				{
					licenseWarning = "adssp.license.std_emfa.agent_install_banner";
					licenseTooltipAlert = rb.getString("adssp.license.std_emfa.agent_install_banner_tooltip");
				}
				else
				{
					licenseWarning = "adssp.license.std.agent_install_banner";
					licenseTooltipAlert = rb.getString("adssp.license.std.agent_install_banner_tooltip");
				}
			}
			else
			{
				if (licMgr.isTrial()) {
					licenseWarning = "adssp.license.std.agent_install_banner";
					licenseTooltipAlert = rb.getString("adssp.license.common.agent_install_banner_tooltip")+rb.getString("adssp.license.trial.agent_install_banner_tooltip");
				} else if (!LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_WINDOWS_SERVER_MFA) && licMgr.isModuleLicensed("WinLogonExtension")) {
					licenseWarning = "adssp.license.professional.agent_install_banner.without_emfa_addon";
					licenseTooltipAlert = rb.getString("adssp.license.common.agent_install_banner_tooltip");
				} else {
					licenseWarning = "adssp.license.std.agent_install_banner1";
					licenseTooltipAlert = rb.getString("adssp.license.common.agent_install_banner_tooltip");
				}
			}
			
			response.put("IS_MODULE_LICENSED", false);
			response.put("LICENSE_BUTTON_TEXT", rb.getString(licenseButtonText));
			response.put("LICENSE_WARNING", rb.getString(licenseWarning));
			response.put("LICENSE_TOOLTIP_ALERT", licenseTooltipAlert);

		} catch(Exception e){

			logger.log(Level.SEVERE, "LogonAgentInstalltionHandler :: processLicenseAlert :: exception - ", e);
		}
	}
	
	public static int[] parseAgentVersion(String agentVersion){
		ArrayList<Integer> versionMap = new ArrayList<>() ;
		if(agentVersion != null){
			String[] versionSplit = agentVersion.split("\\.");
			for(int i =0; i < versionSplit.length && i < 3 ; i++){
				versionMap.add(Integer.parseInt(versionSplit[i]));
			}
		}
		return versionMap.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * Picks the minimum version for the OS family named exactly Windows, Linux or macOS. Any other
	 * name, a null name or a null minimum returns false.
	 */
	public static boolean isAgentVersionSupported(int[] versionMap ,String typeOfOS , int[] windowsVersion , int[] linuxVersion , int[] macVersion){
		
		if(typeOfOS != null){
			
			int[] supportedVersionArr = null;
			switch(typeOfOS){
				case "Windows": supportedVersionArr = windowsVersion;break;
				case "Linux": supportedVersionArr = linuxVersion;break;
				case "macOS": supportedVersionArr = macVersion;break;
				default : return false;
			}	
			if(supportedVersionArr != null){
				return isAgentVersionSupported(versionMap, supportedVersionArr);
			}
		}
		return false;
	}

	/**
	 * Compares element by element from the left and decides at the first difference, so the check
	 * passes when the input is equal to or above the minimum. Example: input [6,2,0] against
	 * [6,1,9] first differs at the second number, and 2 > 1 gives true. The loop runs over the
	 * input's length, so the minimum must have at least as many numbers; an empty input returns
	 * true.
	 */
	public static boolean isAgentVersionSupported(int[] inputVersionMap , int[] supportedVersionArr){
		for(int i=0 ;i < inputVersionMap.length ; i++){
			if(inputVersionMap[i] != supportedVersionArr[i]){
				return inputVersionMap[i] > supportedVersionArr[i];
			}
		}
		return true;
	}
	
	/**
	 * Puts an encrypted ACCESS_KEY, its AGENT_ID and the unencrypted key as GENERATED_ACCESS_KEY
	 * into machineProp. A stored key and agent id on the machine's AgentComputerDetails row are
	 * reused only when both are present; otherwise LogonAgentUtils.generateAccessKey supplies a
	 * new pair. Failures are logged, and machineProp may then lack these keys.
	 * removeSensitiveProps strips the same three keys from a list of such maps.
	 */
	public static void generateAccessKey(Properties machineProp) {
		try {
			String objectGUID = (String) machineProp.get("objectGUID");
			Criteria crit = new Criteria(Column.getColumn("AgentComputerDetails", "OBJECT_GUID"), objectGUID, 0);
			DataObject dataObject = DBUtil.getDataObject("AgentComputerDetails", crit);
			String key; //The original (unencrypted) access key
			
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("AgentComputerDetails");
				if (row.get("ACCESS_KEY") != null && row.get("AGENT_ID") != null) {
					key = (String)row.get("ACCESS_KEY");
					machineProp.put("ACCESS_KEY", LogonAgentUtils.encryptKey(key));
					machineProp.put("AGENT_ID", (String)row.get("AGENT_ID"));
				} else {
					JSONObject accessKeyDetails = LogonAgentUtils.generateAccessKey();
					key = accessKeyDetails.optString("ACCESS_KEY");
					machineProp.put("ACCESS_KEY", LogonAgentUtils.encryptKey(key));
					machineProp.put("AGENT_ID", accessKeyDetails.optString("AGENT_ID"));						
				}
			} else {
				JSONObject accessKeyDetails = LogonAgentUtils.generateAccessKey();
				key = accessKeyDetails.optString("ACCESS_KEY");
				machineProp.put("ACCESS_KEY", LogonAgentUtils.encryptKey(key));
				machineProp.put("AGENT_ID", accessKeyDetails.optString("AGENT_ID"));
			}
			//The original (unencrypted) access key
			machineProp.put("GENERATED_ACCESS_KEY", key);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "LogonAgentInstallationHandler :: generateAccessKey : Exception - ", e.getMessage());
		}
	}
	
	/**
	 * Returns one JSONObject per requested OS type, holding OS_TYPE_ID, OS_TYPE and an OS_LIST of
	 * OS_ID and OS_NAME pairs. Types come in ascending id order and each OS_LIST in descending
	 * OS_ID order. Returns an empty list on failure.
	 */
	public static ArrayList getOSList(Long[] osTypeIdList) {
	    ArrayList osList = new ArrayList();
	    try {
	      SelectQuery selQuery = new SelectQueryImpl(Table.getTable("SSPGinaOsTypes"));
	      Join join = new Join("SSPGinaOsTypes", "SSPGinaOsList", new String[] { "OS_TYPE_ID" }, new String[] { "OS_TYPE_ID" }, 1);
	      selQuery.addSelectColumn(Column.getColumn(null, "*"));
	      selQuery.setCriteria(new Criteria(Column.getColumn("SSPGinaOsTypes", "OS_TYPE_ID"), osTypeIdList, 8));
	      selQuery.addJoin(join);
	      selQuery.addSortColumn(new SortColumn(Column.getColumn("SSPGinaOsList", "OS_ID"), false));
	      DataObject obj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistenceLite().get(selQuery);
	      obj.sortRows("SSPGinaOsTypes", new SortColumn[] { new SortColumn(Column.getColumn("SSPGinaOsTypes", "OS_TYPE_ID"), true) });
	      if (!obj.isEmpty()) {
	        Iterator itr = obj.getRows("SSPGinaOsTypes");
	        while (itr.hasNext()) {
	        JSONObject osTypeDetails = new JSONObject();
	          Row r = (Row) itr.next();
	          Long osTypeId = (Long) r.get("OS_TYPE_ID");
	          String osTypeName = (String) r.get("OS_TYPE");
	          
	          osTypeDetails.put("OS_TYPE_ID", osTypeId);
	          osTypeDetails.put("OS_TYPE", osTypeName);
	          
	          Criteria crit = new Criteria(Column.getColumn("SSPGinaOsList", "OS_TYPE_ID"), osTypeId, 0, false);
	          JSONArray list = new JSONArray();
	          Iterator it = obj.getRows("SSPGinaOsList", crit);
	          while (it.hasNext()) {
	        	JSONObject osDetails = new JSONObject();
	            Row row = (Row) it.next();
	            Long osId = (Long) row.get("OS_ID");
		          String osName = (String) row.get("OS_NAME");
		         
		          osDetails.put("OS_ID", osId);
		          osDetails.put("OS_NAME", osName);
	            list.put(osDetails);
	          } 
	          osTypeDetails.put("OS_LIST", list);
	          osList.add(osTypeDetails);
	        } 
	      } 
	    } catch (Exception e) {
	      e.printStackTrace();
	    } 
	    return osList;
	  }
	
	/**
	 * Normalizes osName with getExactOsName and returns the OS_ID of the catalog row with exactly
	 * that name. Returns 0 when the name is empty, has no catalog row or the lookup fails.
	 */
	public static Long getOsId(String osName) {
		Long osId = 0L;
		try {
			if (!StringUtil.isEmpty(osName)) {
				osName = getExactOsName(osName);
				String columnName = "OS_NAME";
				Criteria crit = new Criteria(Column.getColumn("SSPGinaOsList", columnName), osName, 0, false);
				DataObject obj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getCachedPersistence().get("SSPGinaOsList", crit);
				if (!obj.isEmpty()) {
					Row row = obj.getFirstRow("SSPGinaOsList");
					osId = (Long) row.get("OS_ID");
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return osId;
	}

	/**
	 * Reduces a reported OS string to a catalog OS_NAME by substring match. Windows names are
	 * matched against the Windows Server or the Windows client list, depending on whether the text
	 * contains 'Server', skipping the bare 'Windows' entry; when nothing else matches the result
	 * is 'Windows'. The first catalog name contained in the input wins, in descending OS_ID order,
	 * so that order decides between overlapping names. Other names are matched against the macOS
	 * and Linux lists and give the empty string when nothing matches.
	 */
	public static String getExactOsName(String osName) {
		String exactOsName = "";
		if (LogonAgentUtils.isWindows(osName)) {
			exactOsName = "Windows";
			boolean isServerOs = osName.contains("Server");
			// Only the first returned type is read, as a single type id is requested.
			ArrayList osList = getOSList(isServerOs ? new Long[] { LogonAgentConstants.WINDOWS_SERVER_OS_TYPE } : new Long[] { LogonAgentConstants.WINDOWS_OS_TYPE });
			JSONObject osDetailsObj = (JSONObject) osList.get(0);
			JSONArray osDetailsArray = osDetailsObj.optJSONArray("OS_LIST");
			for (int i = 0; i < osDetailsArray.length(); i++) {
				JSONObject osDetailObj = (JSONObject) osDetailsArray.get(i);
				String osNameFromDB = osDetailObj.optString("OS_NAME");
				if (!osNameFromDB.equalsIgnoreCase("Windows"))
					if (osName.contains(osNameFromDB)) {
						exactOsName = osNameFromDB;
						// Server names containing a 2012, 2008 or 2003 release are cut down to the
						// base or R2 form; for example, a catalog name 'Windows Server 2008 R2
						// Enterprise' found in the input yields 'Windows Server 2008 R2'.
						if (isServerOs) {
							if (osNameFromDB.contains("Windows Server 2012")) {
								exactOsName = osNameFromDB.contains("Windows Server 2012 R2") ? "Windows Server 2012 R2" : "Windows Server 2012";
								return exactOsName;
							}
							if (osNameFromDB.contains("Windows Server 2008")) {
								exactOsName = osNameFromDB.contains("Windows Server 2008 R2") ? "Windows Server 2008 R2" : "Windows Server 2008";
								return exactOsName;
							}
							if (osNameFromDB.contains("Windows Server 2003")) {
								exactOsName = osNameFromDB.contains("Windows Server 2003 R2") ? "Windows Server 2003 R2" : "Windows Server 2003";
							}
							return exactOsName;
						}
						// Client names containing Windows 8 become 'Windows 8.1' or 'Windows 8'.
						if (osNameFromDB.contains("Windows 8")) {
							exactOsName = osNameFromDB.contains("Windows 8.1") ? "Windows 8.1" : "Windows 8";
						}
						return exactOsName;
					}
			}
			return exactOsName;
		}

		ArrayList osList = getOSList(new Long[] { LogonAgentConstants.MAC_OS_TYPE, LogonAgentConstants.LINUX_OS_TYPE });
		// The break ends only the inner loop, so a match in a later OS type list replaces an
		// earlier one.
		for (int osListIndex = 0; osListIndex < osList.size(); osListIndex++) {
			JSONObject osDetailsObj = (JSONObject) osList.get(osListIndex);
			JSONArray osDetailsArray = osDetailsObj.optJSONArray("OS_LIST");
			for (int i = 0; i < osDetailsArray.length(); i++) {
				JSONObject osDetailObj = (JSONObject) osDetailsArray.get(i);
				String osNameFromDB = osDetailObj.optString("OS_NAME");
				if (!osName.contains(osNameFromDB)) {
					continue;
				}
				exactOsName = osNameFromDB;
				// macOS release names map to fixed name-and-version strings; for example, a
				// catalog name containing 'High Sierra' gives 'High Sierra 10.13'.
				if (osNameFromDB.contains("Sierra")) {
					exactOsName = osNameFromDB.contains("High Sierra") ? "High Sierra 10.13" : "Sierra 10.12";
				} else if (osNameFromDB.contains("Lion")) {
					exactOsName = osNameFromDB.contains("Mountain Lion") ? "Mountain Lion 10.8" : "Lion 10.7";
				} else if (osNameFromDB.contains("Leopard")) {
					exactOsName = osNameFromDB.contains("Snow Leopard") ? "Snow Leopard 10.6" : "Leopard 10.5";
				}
				break;
			}
		}
		return exactOsName;
	}
	/**
	 * Removes ACCESS_KEY, AGENT_ID and GENERATED_ACCESS_KEY from each object in computersList in
	 * place. An element that is not an object makes getJSONObject throw, which stops the loop and
	 * is logged.
	 */
	public static void removeSensitiveProps( JSONArray computersList) {
		String[] keysToBeRemoved = { "ACCESS_KEY","AGENT_ID","GENERATED_ACCESS_KEY" };
		List<String> keysList = Arrays.asList(keysToBeRemoved);
		try {
			for(int i = 0 ; i < computersList.length(); i++) {
				JSONObject machineProps = computersList.getJSONObject(i);
				for(String key:keysList) {
					if(machineProps.has(key)) {
						machineProps.remove(key);
					}
				}
				
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "LogonAgentInstallationHandler :: removeSensitiveProps : Exception - ", e.getMessage());
		}
	}
	
	/**
	 * Decides whether a machine runs a Windows Server OS. The machine is found by the current
	 * agent's AGENT_ID when one is set, and otherwise by domain and computer name. Workgroup
	 * machines are judged by OS_TYPE_ID alone, and macOS or Linux machines, or a machine with no
	 * domain, give false. Domain machines are judged by whether the domain computer table's OS
	 * text starts with 'Windows Server'.
	 */
	public static boolean isWindowServer(String computerName , String domainName) throws Exception {
		boolean isWindowServer = false;
		String agentId = LogonAgentAPIHandler.getCurrentAgentId();
		Criteria criteria = null;
		if(agentId != null){
			criteria = new Criteria(Column.getColumn("AgentComputerDetails","AGENT_ID"),agentId,0);
		}
		else{
			JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
			// The given domain name is replaced by the DOMAIN_NAME stored in the domain details,
			// or by null when that value is absent.
			domainName = domainDetails.optString("DOMAIN_NAME", null);
			criteria = new Criteria(Column.getColumn("AgentComputerDetails", "DOMAIN_NAME"),domainName,0);
			criteria = criteria.and(new Criteria(Column.getColumn("AgentComputerDetails","COMPUTER_NAME"),computerName, 0));
		}
		JSONObject values = DBUtil.getColumnsValue("AgentComputerDetails",new String[]{"DOMAIN_NAME","OS_TYPE_ID" , "OBJECT_GUID" , "WORKGROUP_NAME"},criteria);
		// org.json's optLong returns 0 for a missing column, so osType is non-null whenever a row
		// was found.
		Long osType = values != null ? values.optLong("OS_TYPE_ID") : null;
		domainName = values != null ? values.optString("DOMAIN_NAME") : domainName;
		String workgroupName = values != null ? values.optString("WORKGROUP_NAME") : "";
		String objectGuid = values != null ? values.getString("OBJECT_GUID"): null;
	
		if (osType != null && !StringUtil.isEmpty(workgroupName)) {
			return osType.equals(LogonAgentConstants.WINDOWS_SERVER_OS_TYPE) ? true : false;
		}
		else if((osType != null && (osType.equals(LogonAgentConstants.MAC_OS_TYPE) || osType.equals(GinaReportUtil.LINUX_OS_TYPE))) || domainName == null){
			return isWindowServer;
		}
		String tableName = com.adventnet.sym.adsm.common.server.util.CommonUtil.getDomainComputerTableName(domainName);
		try{
			Criteria agentCriteria = null;
			// Prefers the GUID from the agent row and falls back to the computer name when no
			// agent row matched.
			if(objectGuid != null) {
				agentCriteria = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), objectGuid, 0);
			} else {
				agentCriteria = new Criteria(Column.getColumn(tableName, "NAME"), computerName, 0);
			}
			String os = (String) DBUtil.getColumnValue(tableName, "OS", agentCriteria);
			if(os != null) {
				Pattern pattern = Pattern.compile("^Windows Server.*");
				Matcher matcher = pattern.matcher(os);
				if (matcher.find()){
					isWindowServer = true;
				}
			}
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "LicenseComponentUtil :: isWindowServer : Exception - ", ex.getMessage());
		}
		return isWindowServer;
	}

}
