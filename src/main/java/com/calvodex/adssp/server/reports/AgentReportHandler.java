/*
 * Builds the JSON payloads for logon-agent computer reports, where report 401 selects INSTALLED
 * computers, 402 selects ERROR computers and any other id passes a null type. getAgentReportData
 * turns a UI request into a query description (domain, OUs, sort column, search, OS filter,
 * paging). It asks LogonAgentInstallationHandler for the total count and then for the page of
 * rows, and returns those together with column metadata and echoed filter values.
 * getAgentAuditData fills fixed sort and search values into a caller-supplied report object and
 * fetches the matching computers. Both methods log any exception and return whatever JSON had been
 * filled so far.
 */
package com.calvodex.adssp.server.reports;

import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.JSONUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentReportHandler 
{
    private static final Logger LOGGER = Logger.getLogger(AuditReportHandler.class.getName());
    /**
     * export is passed through to getComputers. isWorkgroupDomain is also computed here from the
     * requested domain, and it later changes the default sort column and the search key.
     */
    public static JSONObject getAgentReportData(JSONObject requestObject, boolean export)
    {
        JSONObject agentReportData = new JSONObject();
        try
        {
            JSONObject reportDet = new JSONObject();
            String reportId = requestObject.optString("REPORT_ID");
            String filters = requestObject.optString("FILTER_ARRAY","");
            String domainName = requestObject.optString("DOMAIN_NAME");
            Boolean isWorkgroupDomain = CommonUtil.isLocalUserDomain(domainName);
            Long loginId = (Long)requestObject.opt("ADMP_SESSION_LOGIN_ID");
            JSONArray columnList=ReportUtil.getReportsColumnListDetails(Integer.valueOf(reportId),requestObject);
            JSONObject domainDetails = new JSONObject(); 
            boolean isLocalUserPermitted=ADSSPRoleHandler.isLocalUserPermissionEnabled();
        	if(isLocalUserPermitted)
        	{
        		// With local-user permission enabled, every report except 402 asks for the
        		// local-user domain to be added.
        		requestObject.put("addLocalUserDomain",(Integer.parseInt(reportId)!=402));
        	}
            // Domain details, including OU_LIST, are resolved only when the domain is empty, is an
            // AD domain, or the caller is neither an ADSSP user nor on a workgroup domain. In
            // every other case domainDetails stays empty, so no OUs are selected and the requested
            // domain name is used unchanged.
            if(StringUtil.isEmpty(domainName)  || CommonUtil.isADDomain(domainName) || !( ADSSPRoleHandler.isADSSPUser(loginId) || isWorkgroupDomain))
            {
                ReportUtil.fillDomainDetails(requestObject,domainDetails);
                domainName = (String)domainDetails.get("DOMAIN_NAME");
            }
            JSONArray ouArray = domainDetails.optJSONArray("OU_LIST");
            ArrayList ouList = new ArrayList();
            // Child OUs are inherited unless DONT_INHERIT_OUS is true. When they are inherited,
            // only the list from OUUtil.getParentOUs is sent, otherwise every listed OU is sent.
            boolean inheritChildOUs = !requestObject.has("DONT_INHERIT_OUS") || !requestObject.optBoolean("DONT_INHERIT_OUS");
            if(ouArray != null && !ouArray.isEmpty())
            {
            	ouList = inheritChildOUs ? OUUtil.getParentOUs(ouArray) : (ArrayList) JSONUtil.getArrayListFromJson(ouArray);
            }
            reportDet.put("INHERIT_CHILD_OUS",inheritChildOUs);
            reportDet.put("REPORT_ID",reportId);
            reportDet.put("SELECTED_OUS",ouList);
            reportDet.put("DOMAIN_NAME",domainName);
			String sortColumn = isWorkgroupDomain ? "COMPUTER_NAME" : "NAME";
			JSONObject sortingProp = new JSONObject();
			// An absent SORT_COLUMN_ATTRIB_ID, or one equal to -1, falls back to matching the
			// default column by name: COMPUTER_NAME for workgroup domains and NAME otherwise.
			if (requestObject.has("SORT_COLUMN_ATTRIB_ID") && (Integer.parseInt(requestObject.getString("SORT_COLUMN_ATTRIB_ID"))) != -1)
			{

				sortColumn = requestObject.getString("SORT_COLUMN_ATTRIB_ID");
				sortingProp = ReportHandler.getSortingProp(columnList, "ATTRIB_ID", sortColumn);
			}
			else
			{
				sortingProp = ReportHandler.getSortingProp(columnList, "ATTRIB_COLUMN_NAME", sortColumn);

			}
            // The final sort column is the matched column's ATTRIB_COLUMN_NAME, with NAME used
            // when no column matched.
            sortColumn = sortingProp.optString("ATTRIB_COLUMN_NAME", "NAME");
            reportDet.put("SORT_COLUMN", sortColumn);
            reportDet.put("ASCENDING", requestObject.optBoolean("IS_ASCENDING", true));
            String searchString = (String)requestObject.optString("SEARCH_CRITERIA","");
            if(!StringUtil.isEmpty(searchString))
            {
                JSONObject searchJSON = ReportHandler.getSearchCriteriaAsJSON(columnList, searchString);
                // Workgroup rows are searched through NAME, so a COMPUTER_NAME criterion is moved
                // to that key.
                if(isWorkgroupDomain && searchJSON.has("COMPUTER_NAME"))
                {
                    searchJSON.put("NAME",searchJSON.optString("COMPUTER_NAME"));
                    searchJSON.remove("COMPUTER_NAME");
                }
                reportDet.put("SEARCH_STRING",searchJSON.toString());
            }
            else
            {
                reportDet.put("SEARCH_STRING",searchString);
            }
            if(!StringUtil.isEmpty(filters))
            {
                reportDet.put("FILTER_ARRAY",filters);
            }
            // The OS filter is applied only when it parses as a non-empty JSON array, so "[]" is
            // ignored.
            if(requestObject.has("OS")
                    && !StringUtil.isEmpty(requestObject.getString("OS"))
                    && new JSONArray(requestObject.optString("OS")).length() > 0)
            {
                reportDet.put("OS",requestObject.optString("OS"));
            }
    		// FROM_INDEX is 1-based: 26 gives START_COUNT 25, and the default of 0 gives -1.
    		int startIndex = requestObject.optInt("FROM_INDEX", 0)-1;
    		int numOfObjects = requestObject.optInt("RANGE", 25);
    		
			reportDet.put("START_COUNT", startIndex);
			reportDet.put("RECORDS_PER_PAGE", numOfObjects);
            String computersType = null;
            if (401 == (Integer.valueOf(reportId)).intValue())
            {
                computersType = "INSTALLED".toUpperCase();
            } 
            else if (402 == (Integer.valueOf(reportId)).intValue())
            {
                computersType = "ERROR".toUpperCase();
            }
            // The count query runs first, and rows are fetched only when it is positive; a count
            // of zero or below is reported as 0.
            int totalCount=LogonAgentInstallationHandler.getComputersCount(domainName, computersType, reportDet,isWorkgroupDomain);
            ArrayList computerDetails = new ArrayList();
            if(totalCount>0)
            {
            	computerDetails=LogonAgentInstallationHandler.getComputers(domainName, computersType, reportDet,export,isWorkgroupDomain);
            }
            else
            {
            	totalCount=0;
            }
            ReportUtil.setSearchCriteriaInColumnList(searchString, columnList);
            agentReportData.put("TOTALCOUNT", totalCount);
            agentReportData.put("SEARCH_CRITERIA",requestObject.optString("SEARCH_CRITERIA",""));
            // The chosen column's ATTRIB_ID is echoed back, so the client can mark which column is
            // sorted.
            agentReportData.put("SORT_COLUMN_ATTRIB_ID",Integer.parseInt(sortingProp.optString("ATTRIB_ID")));
            agentReportData.putOpt("RESULTLIST",computerDetails);
            agentReportData.put("COLUMN_LIST",columnList);
            agentReportData.put("OS_TYPES",LogonAgentInstallationHandler.getOSTypes(true,isWorkgroupDomain));
            // The OS array is echoed only when it was actually applied to the query.
            agentReportData.put("OS_FILTER",reportDet.has("OS") ? new JSONArray(requestObject.getString("OS")) : new JSONArray());
            agentReportData.put("COMPUTER_TYPE",computersType);
        }
        catch (Exception e)
        {
        	LOGGER.log(Level.SEVERE,"Exception in getAgentReportData method :: ",e);
        }
        return agentReportData;
    }
    /**
     * No paging keys are set here; any START_COUNT or RECORDS_PER_PAGE must already be in
     * reportObject. The object is changed in place.
     */
    public static JSONObject getAgentAuditData(String reportId, JSONObject reportObject)
    {
        ArrayList computerLists = new ArrayList();
        JSONObject resultObject = new JSONObject();
        try
        {
            if(reportObject.has("OU_LIST") && reportObject.get("OU_LIST") != null)
            {
                // OU_LIST is copied to SELECTED_OUS, the key the computer query reads.
                reportObject.put("SELECTED_OUS",reportObject.get("OU_LIST"));
            }
            // The sort is fixed to NAME descending with an empty search, whatever the report
            // object held before.
            reportObject.put("SORT_COLUMN", "NAME");
            reportObject.put("ASCENDING", false);
            reportObject.put("SEARCH_STRING","");
            String computersType = null;
            if (401 == (Integer.valueOf(reportId)).intValue())
            {
                computersType = "INSTALLED".toUpperCase();
            }
            else if (402 == (Integer.valueOf(reportId)).intValue())
            {
                computersType = "ERROR".toUpperCase();
            }
            computerLists = LogonAgentInstallationHandler.getComputers(reportObject.optString("DOMAIN_NAME"), computersType, reportObject,true);
            resultObject.putOpt("RESULTLIST",computerLists);
        }
        catch(Exception e)
        {
        	LOGGER.log(Level.SEVERE,"Exception in getAgentAuditData method :: ",e);
        }
        return resultObject;
    }
}
