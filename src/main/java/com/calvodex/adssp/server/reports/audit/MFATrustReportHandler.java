/*
 * Lists, previews and deletes rows of the SSPTFATrust table for the MFA trust reports.
 * getMFATrustUsersData and the two getUsersData overloads turn either a request or stored
 * scheduler/export properties into a report-details object. getMFATrustedUsersList runs that
 * object as one joined query and writes TOTAL_COUNT and TOTAL_TECHNICIAN_COUNT back into it. The
 * session list SELECTED_USERS carries the chosen trust IDs between calls: it is reset when
 * IS_INITIALIZE is true, then read by getMFATrustUsersSelectedList for a preview and by
 * deleteMFATrustData before deleteMFATrust removes the rows. Report ID 137 switches the MODE_ID
 * operator in all three queries.
 */
package com.calvodex.adssp.server.reports.audit;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.AuditMgmtUtil;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.JSONUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import ua_parser.Parser;
import ua_parser.UserAgent;

public class MFATrustReportHandler 
{
	private static Logger logger = Logger.getLogger(MFATrustReportHandler.class.getName());
	
	//Delete trusted machine/device
	public static JSONObject deleteMFATrustData(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// Builds the report response after a delete attempt. Success or error goes into sSTATUS or
		// eSTATUS, and the category, UI fields and description are filled either way so the page
		// can be shown again.
		JSONObject requestObject = new JSONObject();
		JSONObject reportData = new JSONObject();
		CommonUtil.parseRequest(request, requestObject);
		
		try 
		{
			int reportId = requestObject.optInt("REPORT_ID");
			String domainName = requestObject.optString("DOMAIN_NAME");
			
			try
			{
				// The session list holds the trust IDs chosen on the page. If it was never set,
				// toArray throws here and the exception message lands in eSTATUS instead of ending
				// the response.
				ArrayList selectedUsersList = (ArrayList) request.getSession().getAttribute("SELECTED_USERS");
				// The check compares REPORT_ID as a string. An ID outside MFA_TRUST_REPORT_IDS is
				// refused before any delete runs, and the message key is reported as eSTATUS.
				if(!AuditMgmtUtil.MFA_TRUST_REPORT_IDS.contains(requestObject.optString("REPORT_ID")))
				{
					throw new Exception("adssp.reports.schedule_reports.no_privilege_status");
				}
				// deleteMFATrust logs and swallows its own failures, so reaching the next line
				// only means no exception escaped, not that rows were removed.
				deleteMFATrust(((String[]) selectedUsersList.toArray(new String[selectedUsersList.size()])), domainName ,requestObject.optInt("REPORT_ID"));
				reportData.put("sSTATUS", "adssp.reports.mfa_reports.trust_user.success.status_message");
			}
			catch (Exception e) 
			{
				reportData.put("eSTATUS", e.getMessage());
			}
			
			String reportCategory = ReportHandler.getReportCategory(reportId);
			reportData.put("REPORT_CATEGORY", reportCategory);
			reportData.put("DOMAIN_NAME", requestObject.optString("DOMAIN_NAME",""));
			reportData.put("LOGGED_ON_USER_NAME", AuthUtil.getUserCredential().getLoginName());
			reportData.put("LOGIN_USER_DOMAIN_NAME", AuthUtil.getUserCredential().getDomainName());
			
			ReportHandler.setUIFields(request, reportId, reportCategory, reportData, requestObject);
			reportData.put("REPORT_DESCRIPTION",ReportHandler.getReportDescription(reportId, requestObject));
			reportData.put("REPORT_ID", reportId);
			
			ReportHandler.setResponseObj(request, requestObject, reportData);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in deleteMFATrustData ",e);
		}
		return reportData;
	}
	
	/**
	 * Entry point for the listing page. It resets the selection state on initialisation, answers
	 * the preview action early, and otherwise fetches one page of rows and merges it with the
	 * session selection.
	 */
	public static JSONObject getMFATrustUsersData(HttpServletRequest request,JSONObject requestObj)
	{
		JSONObject resultData = new JSONObject();
		try
		{
			HttpSession session = request.getSession();
			
			ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);
			String generateAction = requestObj.optString("ACTION", null);


			String isInitialize = requestObj.optString("IS_INITIALIZE", "false");
			
			// An IS_INITIALIZE of "true" (any case) replaces all three session attributes with
			// empty values, so a fresh report starts with nothing selected. The preview and delete
			// paths read SELECTED_USERS and find nothing usable if it was never created.
			if(isInitialize.equalsIgnoreCase("true"))
			{
				session.setAttribute("SELECTED_USERS", new ArrayList<>());
				session.setAttribute("REJECTED_USERS", new ArrayList<>());
				session.setAttribute("SELECT_ALL", false);
			}
			
			// The preview action returns before any listing query runs. An empty result, whether
			// from no selection or from every row being skipped, yields the eSTATUS alert instead
			// of the list.
			if (generateAction != null && generateAction.equalsIgnoreCase("getMFATrustedUsersSelectedList")) 
			{
				JSONArray selectedUsersDataArray = getMFATrustUsersSelectedList(request, resultData);
				if (selectedUsersDataArray.length() == 0) {
					resultData.put("eSTATUS", "adssp.reports.licensedusers.alert_select_user_cannot_reset");
					return resultData;
				}
				resultData.put("SELECTED_MFA_TRUSTED_USERS", (selectedUsersDataArray));
				resultData.put("SELECTED_MFA_TRUSTED_USERS_COUNT", (selectedUsersDataArray.length()));
				return resultData;
			}
			
	
			// export is false here, so the query is paged by FROM_INDEX and RANGE. The returned
			// list is not used because the same list is also placed in resultData as RESULTLIST,
			// which updateSelectedList reads.
			getUsersData(requestObj,resultData,false);
			ReportUtil.updateSelectedList(request,resultData,"RESULTLIST","ID");
			resultData.put("SELECTED_USERS_COUNT", ReportUtil.getSelectedObjCount(request,resultData));
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getMFATrustUsersData ",e);
		}
		return resultData;
	}
	
	/**
	 * Turns request parameters into the report-details object for getMFATrustedUsersList, resolves
	 * the domain and OU scope, and copies counts, sort and column data into reportData for the
	 * page.
	 */
	public static ArrayList getUsersData(JSONObject requestObj,JSONObject reportData,boolean export)
	{
		ArrayList resultList = new ArrayList();
		try
		{
			JSONObject reportDet = new JSONObject();
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			String domainName = requestObj.optString("DOMAIN_NAME",null);
			
			JSONObject domainDetails = new JSONObject();
			boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);
			// Falls back to ReportUtil.fillDomainDetails when no domain is given, when it is an AD
			// domain, or when the caller is not an ADSSP user and the domain is not the local-user
			// domain. Only on this path can OU_LIST be non-empty, since domainDetails otherwise
			// stays empty.
			if(StringUtil.isEmpty(domainName) || CommonUtil.isADDomain(domainName) || (!ADSSPRoleHandler.isADSSPUser(loginId) && !isLocalUserDomain))
			{
				ReportUtil.fillDomainDetails(requestObj,domainDetails);
				domainName = domainDetails.optString("DOMAIN_NAME");
			}
			JSONArray ouArray = domainDetails.optJSONArray("OU_LIST");
			ArrayList ouList = new ArrayList();
			
			// Child OUs are included unless DONT_INHERIT_OUS is present and true. For example, an
			// absent key gives true, false gives true, and true gives false.
			boolean inheritChildOUs = (! requestObj.has("DONT_INHERIT_OUS")) || (! requestObj.optBoolean("DONT_INHERIT_OUS"));
			
			if(ouArray != null && ! ouArray.isEmpty())
			{
				// With inheritance, the list is reduced by OUUtil.getParentOUs and later matched
				// with inheritChildOUs true; without it, every listed OU is passed on unchanged.
				ouList = inheritChildOUs ? OUUtil.getParentOUs(ouArray) : JSONUtil.getArrayListFromJson(ouArray);
			}
			JSONArray columnList = ReportUtil.getReportsColumnListDetails(requestObj.optInt("REPORT_ID"), requestObj);
			String sortColumn = "LOGIN_NAME";
			JSONObject sortingProp = null;
			// A missing SORT_COLUMN_ATTRIB_ID, or one of -1, means the default sort by LOGIN_NAME.
			// Either way, the column name actually used is read from the matching column-list
			// entry.
			if(requestObj.has("SORT_COLUMN_ATTRIB_ID") && requestObj.optInt("SORT_COLUMN_ATTRIB_ID") != -1)
			{
				sortColumn = requestObj.optString("SORT_COLUMN_ATTRIB_ID");
				sortingProp = ReportHandler.getSortingProp(columnList,"ATTRIB_ID",sortColumn);
			}
			else
			{
				sortingProp = ReportHandler.getSortingProp(columnList,"ATTRIB_COLUMN_NAME",sortColumn);
			}
			sortColumn = sortingProp.optString("ATTRIB_COLUMN_NAME");
			String searchString = requestObj.optString("SEARCH_CRITERIA","");
			if(!StringUtil.isEmpty(searchString))
			{
				// The search text is converted against the column list for the query, while the
				// unconverted SEARCH_CRITERIA is echoed back to the page in reportData.
				searchString = ReportHandler.convertSearchString(searchString,columnList);
			}
			reportDet.put("COLUMN_LIST",columnList);
			reportDet.put("OU_LIST",ouList);
			reportDet.put("INHERIT_CHILD_OUS",inheritChildOUs);
			reportDet.put("DOMAIN_NAME",domainName);
			reportDet.put("SEARCH_STRING",searchString);
			reportDet.put("SORT_COLUMN",sortColumn);
			reportDet.put("EXPORT",export);
			// With no FROM_INDEX the page starts at 0 and holds 25 rows, and ascending order is
			// the default.
			reportDet.put("START_INDEX",requestObj.optInt("FROM_INDEX",0));
			reportDet.put("NO_OF_OBJECTS",requestObj.optInt("RANGE",25));
			reportDet.put("ASCENDING",requestObj.optBoolean("IS_ASCENDING",true));
			reportDet.put("REPORT_ID",requestObj.optInt("REPORT_ID"));
			reportDet.put("LOGIN_ID",AuthUtil.getUserCredential().getLoginId());
			resultList = getMFATrustedUsersList(reportDet,requestObj);
			ReportUtil.setSearchCriteriaInColumnList(searchString,columnList);
			reportData.put("TOTALCOUNT",reportDet.optInt("TOTAL_COUNT"));
			reportData.put("TOTAL_TECHNICIAN_COUNT",reportDet.optInt("TOTAL_TECHNICIAN_COUNT"));
			reportData.put("IS_ADSSP_DOMAIN",CommonUtil.isADSSPDomain(domainName));
			reportData.put("SEARCH_CRITERIA",requestObj.optString("SEARCH_CRITERIA",""));
			reportData.put("SORT_COLUMN_ATTRIB_ID",sortingProp.optInt("ATTRIB_ID"));
			reportData.put("RESULTLIST",resultList);
			reportData.put("COLUMN_LIST",columnList);
			Long currentLoginId = AuthUtil.getUserCredential().getLoginId();
			// addSSPDomain is false for report 137 or for non-ADSSP users. addLocalUserDomain
			// needs the report to be in LOCAL_USER_AVAILABLE_REPORT_IDS and local-user permission
			// to be enabled.
			requestObj.put("addSSPDomain", ADSSPRoleHandler.isADSSPUser(currentLoginId) && 137 != requestObj.optInt("REPORT_ID"));
			requestObj.put("addLocalUserDomain",ReportHandler.LOCAL_USER_AVAILABLE_REPORT_IDS.contains(requestObj.optInt("REPORT_ID")) && ADSSPRoleHandler.isLocalUserPermissionEnabled());
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getUserData ",e);
		}
		return resultList;
	}
	
	/**
	 * Scheduler/export variant. It takes stored properties instead of a request, fetches every
	 * matching row unpaged, sorted ascending by LOGIN_NAME with no search, and returns only
	 * RESULTLIST.
	 */
	public static JSONObject getUsersData(JSONObject props)
	{
		JSONObject resultData = new JSONObject();
		try
		{
			
			String domainName = props.optString("DOMAIN_NAME");
			JSONArray ouArray = props.optJSONArray("OU_LIST");
			JSONArray columnList = ReportUtil.getReportsColumnListDetails(props.optInt("REPORT_ID"), props);
			
			ArrayList ouList = new ArrayList();
			// Here the per-domain DOMAIN_VS_DONT_INHERIT_OUS array decides inheritance: child OUs
			// are excluded only when that array lists this domain name.
			boolean excludeChildOUs = props.has("DOMAIN_VS_DONT_INHERIT_OUS") && com.calvodex.ads.fw.util.JSONUtil.hasObject(props.getJSONArray("DOMAIN_VS_DONT_INHERIT_OUS"), domainName);
			if(ouArray != null && ! ouArray.isEmpty())
			{
				ouList = excludeChildOUs ? JSONUtil.getArrayListFromJson(ouArray) : OUUtil.getParentOUs(ouArray); 
			}
			JSONObject reportDetails = new JSONObject();
			reportDetails.put("DOMAIN_NAME",domainName);
			reportDetails.put("OU_LIST",ouList);
			reportDetails.put("INHERIT_CHILD_OUS",!excludeChildOUs);
			reportDetails.put("SORT_COLUMN","LOGIN_NAME");
			reportDetails.put("EXPORT",true);
			reportDetails.put("ASCENDING",true);
			reportDetails.put("SEARCH_STRING","");
			reportDetails.put("COLUMN_LIST",columnList);
			reportDetails.put("LOGIN_ID",props.optLong("LOGIN_ID"));
			reportDetails.put("REPORT_ID",props.optInt("REPORT_ID"));
			// An empty request object is passed, so getMFATrustedUsersList uses its fallback date
			// format and bundle and applies no FILTER_ARRAY.
			ArrayList resultList = getMFATrustedUsersList(reportDetails,new JSONObject());
			resultData.putOpt("RESULTLIST",resultList);
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE,"Exception in Shceduler/export getUserData ",e);
		}
		return resultData;
	}
	
	/**
	 * Runs the trust query described by reportDet and returns one JSON object per row, keyed by
	 * column name plus ID. It also writes TOTAL_COUNT and TOTAL_TECHNICIAN_COUNT into reportDet
	 * for callers to read back. Failures are logged, and the list is returned as far as it was
	 * filled.
	 */
	public static ArrayList getMFATrustedUsersList(JSONObject reportDet,JSONObject requestObject)
	{
		Connection connection = null;
		DataSet dataSet = null;
		ArrayList trustedUsersList = new ArrayList();
		try
		{
			String domainName = reportDet.optString("DOMAIN_NAME");
			// The viewer's name, looked up from LOGIN_ID, is compared with the default
			// technician's name in the technician count below.
			Hashtable userData = ADSSPUserHandler.getUser(reportDet.optLong("LOGIN_ID"));
			String loginName = (String) userData.get("NAME");
			String defaultTechnicianName = TechnicianUtil.getDefaultAdminName();
			
			boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);
			boolean isADSSPDomain = CommonUtil.isADSSPDomain(domainName);
			boolean isNonADDomain = CommonUtil.isNonADDomain(domainName);
			
			// Non-AD domains keep users in AaaLogin, joined on NAME; other domains use their own
			// user table, joined on SAM_ACCOUNT_NAME.
			String usersTable = isNonADDomain ? "AaaLogin" : DomainUtil.getDomainUserTableName(domainName);
			
			String searchString = reportDet.optString("SEARCH_STRING");
			
			String filters = requestObject.optString("FILTER_ARRAY","");
			
			boolean export = reportDet.optBoolean("EXPORT",false);
			
			JSONArray columnList = reportDet.optJSONArray("COLUMN_LIST");
			JSONArray ouList = reportDet.optJSONArray("OU_LIST");
			
			JSONObject customDateFormat= new JSONObject();
			ADSSPResourceBundle rb = null;
			// A non-empty request object supplies the caller's date format and language bundle.
			// Otherwise the format for the value 1L and the default bundle are used, as happens
			// for scheduler and export runs.
			if(requestObject != null && requestObject.length()>0)
			{
				customDateFormat = TimeZoneUtil.getCustomDateFormat(requestObject);
				rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
			}
			else
			{
				customDateFormat = TimeZoneUtil.getCustomDateFormat(Long.valueOf(1L));
				rb = ResourceBundleMgr.getInstance().getBundle();
			}

			// The USER_AGENT part of the search is pulled out here because it is also matched
			// against the parsed browser family in the row loop.
			String userAgentSearchString = ReportUtil.getSearchStringColumnValue(searchString,"USER_AGENT");
			
			String sortTable = "SSPTFATrust";
			String sortColumn = reportDet.optString("SORT_COLUMN", "LOGIN_NAME");
			// The two display-name columns live in the joined module and access-mode tables, so
			// sorting on them must name those tables. Every other sort column is taken from
			// SSPTFATrust.
			if("MODULE_DISPLAY_NAME".equals(sortColumn))
            {
                sortTable = "SSPMFAEndpointModule";
            }
            else if("ACCESS_MODE_DISPLAY_NAME".equals(sortColumn))
            {
                sortTable = "SSPMFAAccessMode";
            }
            boolean ascending = reportDet.optBoolean("ASCENDING", true);
            

            Table trustTable = new Table("SSPTFATrust");
            SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("SSPTFATrust"));

            Join accessModuleJoin = new Join(trustTable, new Table("SSPMFAEndpointModule"), new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, 2);
            Join accessModeJoin = new Join(trustTable, new Table("SSPMFAAccessMode"), new String[] { "ACCESS_MODE_ID" }, new String[] { "ACCESS_MODE_ID" }, 2);
            Join userTableJoin = new Join(trustTable, new Table(usersTable), new String[] { "LOGIN_NAME" }, new String[] {isNonADDomain ? "NAME" : "SAM_ACCOUNT_NAME" }, 2);

            // The value compared with DOMAIN_NAME is null for the ADSSP domain, the fixed
            // "localusers.domain" for the local-user domain, and otherwise the domain name itself.
            Criteria crit = new Criteria(Column.getColumn("SSPTFATrust", "DOMAIN_NAME"), isADSSPDomain ? null : isLocalUserDomain ? "localusers.domain" : domainName, 0);
            boolean isTrustedMachineReport = 137 == reportDet.optInt("REPORT_ID");
            
            // Only the trusted machine report (ID 137) joins AgentComputerDetails through
            // AGENT_UNIQUE_MAPPING_ID, and this join is added before the other joins.
            if(isTrustedMachineReport) {
            	Join agentComputerTableJoin = new Join(trustTable,new Table("AgentComputerDetails"),new String[] { "AGENT_UNIQUE_MAPPING_ID" },new String[]{"UNIQUE_MAPPING_ID"},2);
           	 	selectQuery.addJoin(agentComputerTableJoin);
            }
            
            // MODE_ID is compared with TRUST_MODE_SYSTEM_MFA using operator 8 for report 137 and 9
            // otherwise. deleteMFATrust and getMFATrustUsersSelectedList repeat the same choice.
            crit = crit.and(new Criteria(Column.getColumn("SSPTFATrust", "MODE_ID"), new Long[]{MFAUtil.TRUST_MODE_SYSTEM_MFA}, isTrustedMachineReport ? 8 : 9));
            
            if (isNonADDomain) 
            {
                crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
            }

            // EXPIRY_TIME is compared with the current time in milliseconds, so the cutoff moves
            // with each call.
            crit = crit.and(new Criteria(Column.getColumn("SSPTFATrust", "EXPIRY_TIME"), System.currentTimeMillis(), 4));
            
            if(!StringUtil.isEmpty(searchString))
            {
            	crit = crit.and(ReportUtil.getSearchCriteria("SSPTFATrust",searchString));
            }
            if(!StringUtil.isEmpty(filters))
        	{
        		// FILTER_ARRAY arrives as JSON text and adds criteria only when it parses to a
        		// non-empty array. Malformed text throws, and the method then returns an empty
        		// list without setting TOTAL_COUNT.
        		JSONArray filterArray = new JSONArray(new JSONTokener(filters));		
        		if(!filterArray.isEmpty()) 
        		{
        			crit =  crit.and(ReportUtil.getFilterCriteria(filterArray,reportDet));
        		}
        	} 
            // An empty OU list means no OU restriction is added.
            if(!ouList.isEmpty())
            {
            	boolean inheritChildOUs = reportDet.optBoolean("INHERIT_CHILD_OUS", true);
            	crit = crit.and(OUUtil.getOUCriteria(usersTable,ouList,inheritChildOUs));
            }
            selectQuery.addJoin(accessModuleJoin);
            selectQuery.addJoin(accessModeJoin);
            selectQuery.addJoin(userTableJoin);
            selectQuery.setCriteria(crit);
            
            // The count runs on a clone taken before the select columns, sort and range are added,
            // so TOTAL_COUNT covers all matching rows rather than the page. For example, 80
            // matches with RANGE 25 gives a count of 80.
            reportDet.put("TOTAL_COUNT", DBUtil.getCount((SelectQueryImpl) selectQuery.clone()));
            
            JSONObject columnObject;
            for (int i = 0; i < columnList.length(); i++)
            {
            	columnObject = columnList.getJSONObject(i);
                selectQuery.addSelectColumn(Column.getColumn(columnObject.optString("TABLE_NAME"), columnObject.optString("ATTRIB_COLUMN_NAME")));
            }

            // ID and DOMAIN_NAME are always selected, so each row can carry its trust ID for
            // selection and deletion even when those are not report columns.
            selectQuery.addSelectColumn(Column.getColumn("SSPTFATrust", "ID"));
            selectQuery.addSelectColumn(Column.getColumn("SSPTFATrust", "DOMAIN_NAME"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(sortTable, sortColumn), ascending));
            
            // Export fetches every row. Otherwise the range starts at START_INDEX (1 if missing)
            // and holds NO_OF_OBJECTS rows (25 if missing).
            if (!export) 
            {
                int startIndex = reportDet.optInt("START_INDEX", 1);
                int numOfObjects = reportDet.optInt("NO_OF_OBJECTS", 25);
                selectQuery.setRange(new Range(startIndex, numOfObjects));
            }
            Parser parser = new Parser();
            int technicianCounts = 0;
            RelationalAPI relAPI = RelationalAPI.getInstance();
	        connection = relAPI.getConnection();
	        dataSet = relAPI.executeQuery(selectQuery,connection);
            while(dataSet.next())
            {
            	boolean isUserTrustObjectAvailable = true;
            	JSONObject MFATrustUserObj = new JSONObject();
            	String columnName;
            	for(int i = 0; i < columnList.length(); i++)
                {
                    columnName = columnList.getJSONObject(i).optString("ATTRIB_COLUMN_NAME");

                    if(columnName.equalsIgnoreCase("TIME") || columnName.equalsIgnoreCase("EXPIRY_TIME"))
                    {
                        // A stored time of zero is shown as "-"; other values are formatted with
                        // the chosen date format and bundle.
                        MFATrustUserObj.put(columnName, dataSet.getLong(columnName) == 0 ? "-" : TimeZoneUtil.getTimeInCustomFormat(dataSet.getLong(columnName), customDateFormat, rb));
                    }
                    else if(columnName.equalsIgnoreCase("USER_AGENT")){
                    	String userAgentString = dataSet.getAsString("USER_AGENT");
                    	UserAgent userAgentDetails = parser.parseUserAgent(userAgentString);
                    	// A row whose parsed browser family does not contain the user-agent search
                    	// text, ignoring case, is dropped after paging. A page can then hold fewer
                    	// rows than RANGE, while TOTAL_COUNT was computed before this check.
                    	if(!StringUtil.isEmpty(userAgentSearchString) && !StringUtils.containsIgnoreCase(userAgentDetails.family,userAgentSearchString)) {
                    		isUserTrustObjectAvailable = false;
                    		break;
                    	}
                    	MFATrustUserObj.put(columnName, userAgentDetails.family);
                    }
                    else if(isTrustedMachineReport && columnName.equalsIgnoreCase("MODULE_DISPLAY_NAME")) 
                    {
                    	// In the machine report, every module shows the generic machine MFA key
                    	// except rows holding the RDP client key, which keep their own value.
                    	MFATrustUserObj.put(columnName, "adssp.mfa.module.machine.mfa");
                    	String columnValue = (String) dataSet.getValue(columnName);
                    	if("adssp.mfa.module.machine.rdp_client_mfa".equalsIgnoreCase(columnValue)) 
                    	{
                    		MFATrustUserObj.put(columnName, dataSet.getValue(columnName));
                    	}
                    }
                    else
                    {
                        MFATrustUserObj.put(columnName, dataSet.getValue(columnName));
                    }    
                }
            	// Outside export, on the ADSSP domain, a viewer other than the default technician
            	// has that technician's rows counted here; those rows are still added to the list.
            	if(! reportDet.optBoolean("EXPORT") && isADSSPDomain && !loginName.equalsIgnoreCase(defaultTechnicianName) && dataSet.getAsString("LOGIN_NAME").equalsIgnoreCase(defaultTechnicianName))
				{
					technicianCounts++;
				}
            	if(isUserTrustObjectAvailable) {
            		MFATrustUserObj.put("ID",dataSet.getAsString("ID"));
            		trustedUsersList.add(MFATrustUserObj);
            	}
            }
            reportDet.put("TOTAL_TECHNICIAN_COUNT",technicianCounts);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getMFATrustedUsersList ",e);
		}
		finally 
		{
			DBUtil.closeQuietly(connection, dataSet);
		}
		return trustedUsersList;
	}
	
//	deletes MFA Trust details of user
	public static void deleteMFATrust(String[] trustIds, String domainName, int reportId)
	{
		// Deletes trust rows whose ID is among trustIds, restricted by the same domain value and
		// report-137 mode switch as the listing. On the ADSSP domain, a caller other than the
		// default technician gets an extra LOGIN_NAME condition on the technician's name. Errors
		// are logged and never thrown.
		try 
		{
			String defaultTechnicianName = TechnicianUtil.getDefaultAdminName();
			boolean isADSSPDomain = CommonUtil.isADSSPDomain(domainName);
			boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);

			// trustIds are the SSPTFATrust ID values collected in the SELECTED_USERS session list.
			Criteria criteria = new Criteria(Column.getColumn("SSPTFATrust", "ID"), trustIds, 8);
			
			criteria = criteria.and(new Criteria(Column.getColumn("SSPTFATrust", "DOMAIN_NAME"), isADSSPDomain ? null : isLocalUserDomain ? "localusers.domain" : domainName, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("SSPTFATrust", "MODE_ID"), new Long[]{MFAUtil.TRUST_MODE_SYSTEM_MFA}, 137 == reportId ? 8 : 9));

            if(isADSSPDomain && !(AuthUtil.getUserCredential().getLoginName().equalsIgnoreCase(defaultTechnicianName))) 
            {
				criteria = criteria.and(new Criteria(Column.getColumn("SSPTFATrust", "LOGIN_NAME"), new String[]{defaultTechnicianName}, 9));
            }

            DBUtil.delete(criteria);
			
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE,"Exception in deleteMFATrust ",e);
		}
	}
	
	/**
	 * Builds the preview of the selected trust rows. Each entry holds the account name plus either
	 * the host (report 137) or the browser family, and TOTALCOUNT and TOTAL_TECHNICIAN_COUNT are
	 * set in resultData.
	 */
	public static JSONArray getMFATrustUsersSelectedList(HttpServletRequest request,JSONObject resultData)
    {
		JSONArray selectedUsersDataArray = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
        try 
        {
            ArrayList selectedLicensedUsersList = (ArrayList) request.getSession().getAttribute("SELECTED_USERS");
            String[] strArray = (String[]) selectedLicensedUsersList.toArray(new String[selectedLicensedUsersList.size()]);
            
            // Domain and report ID are read from raw request parameters, not from the parsed
            // request object. A missing REPORT_ID makes parseInt throw, and the method returns an
            // empty array.
            String domainName = request.getParameter("DOMAIN_NAME");
            boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);
            boolean isADSSPDomain = CommonUtil.isADSSPDomain(domainName);
            boolean isNonADDomain = CommonUtil.isNonADDomain(domainName);
            
            String defaultTechnicianName = TechnicianUtil.getDefaultAdminName();
            boolean isTrustedDeviceReport = 137 == Integer.parseInt(request.getParameter("REPORT_ID"));

            String users_Table = isNonADDomain ? "AaaLogin" : DomainUtil.getDomainUserTableName(domainName);

            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(users_Table));
            // Unlike the listing query, this one starts from the user table and joins SSPTFATrust
            // to it.
            Join userTableJoin = new Join(new Table(users_Table), new Table("SSPTFATrust"), new String[] {isNonADDomain ? "NAME" : "SAM_ACCOUNT_NAME" }, new String[] { "LOGIN_NAME" }, 2);
            sq.addJoin(userTableJoin);

            Criteria crit = new Criteria(Column.getColumn("SSPTFATrust", "ID"), strArray, 8);
            crit = crit.and(new Criteria(Column.getColumn("SSPTFATrust", "MODE_ID"), new Long[]{MFAUtil.TRUST_MODE_SYSTEM_MFA}, isTrustedDeviceReport ? 8 : 9));
            if (isNonADDomain) 
            {
                crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
                // In non-AD domains other than the local-user domain, a viewer who is not the
                // default technician gets a condition on AaaLogin NAME against the technician's
                // name.
                if (!(AuthUtil.getUserCredential().getLoginName().equalsIgnoreCase(defaultTechnicianName)) && ! isLocalUserDomain) 
                {
                    crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), defaultTechnicianName, 1));
                }
			}
            else
            {
            	// Other domains compare SSPTFATrust.DOMAIN_NAME with the raw domain name, without
            	// the null or "localusers.domain" mapping used by the listing and by
            	// deleteMFATrust.
            	crit = crit.and(new Criteria(Column.getColumn("SSPTFATrust", "DOMAIN_NAME"), domainName, 0));
            }
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn("SSPTFATrust", "ID"));
            // The user-name column is aliased SAM_ACCOUNT_NAME whichever table supplies it, so the
            // loop reads one name for both kinds of domain.
            sq.addSelectColumn(Column.getColumn(users_Table, isNonADDomain ? "NAME" : "SAM_ACCOUNT_NAME", "SAM_ACCOUNT_NAME"));
            sq.addSelectColumn(Column.getColumn("SSPTFATrust", "USER_AGENT"));
            if(isTrustedDeviceReport) {
            	sq.addSelectColumn(Column.getColumn("SSPTFATrust","HOST"));
	        }
            Parser parser = new Parser();
			int totalTechniciansCounts = 0;
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sq,connection);
            while (dataSet.next()) 
            {
                // On the ADSSP domain, rows of the default technician seen by another user are
                // left out of the preview and counted, and that account name is removed from the
                // session list.
                if (isADSSPDomain && !(AuthUtil.getUserCredential().getLoginName().equalsIgnoreCase(defaultTechnicianName)) && dataSet.getString("SAM_ACCOUNT_NAME").equalsIgnoreCase(defaultTechnicianName)) {
                	selectedLicensedUsersList.remove(dataSet.getString("SAM_ACCOUNT_NAME"));
                	totalTechniciansCounts++ ;
                	continue;
				}
                JSONObject userDataObj = new JSONObject();
                userDataObj.put("SAM_ACCOUNT_NAME", dataSet.getString("SAM_ACCOUNT_NAME"));
                if(isTrustedDeviceReport) {
                	userDataObj.put("HOST", dataSet.getString("HOST"));
                }
                else {
                	String userAgentString = dataSet.getAsString("USER_AGENT");
                	UserAgent userAgentDetails = parser.parseUserAgent(userAgentString);
                	userDataObj.put("BROWSER_NAME", userAgentDetails.family);
                }
                selectedUsersDataArray.put(userDataObj);
            }

            // TOTALCOUNT is the number of rows in the preview, excluding the skipped technician
            // rows.
            resultData.put("TOTALCOUNT", selectedUsersDataArray.length());
            resultData.put("TOTAL_TECHNICIAN_COUNT", totalTechniciansCounts);
        } catch (Exception e) 
        {
            logger.log(Level.SEVERE, "Exception in getMFATrustUsersSelectedList ", e);
        }finally {
        	DBUtil.closeQuietly(connection, dataSet);
        }
        return selectedUsersDataArray;
    }
}
