/*
 * Builds audit report data: a report id is mapped to an audit category, request values are turned
 * into a query-parameter JSON, and AuditAPI fetches the matching audit logs. That JSON carries the
 * sort column, search string, paging, domain and OU scope, audit period and column list. A second
 * getAuditData overload fills the same kind of parameters with fixed defaults into a props object
 * the caller already holds. getPreviousAttempts runs a per-category prepared query that lists
 * earlier attempts matching one report row, and generateReportQuery joins the actions of enabled
 * filter bits into a criteria string. getAuditCategoryType is the id-to-category mapping that the
 * getAuditData overloads call, and the logger is the only static field.
 */
package com.calvodex.adssp.server.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.db.api.QueryGeneratorFactory;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.querygenerator.AuditQueryGenerator;
import com.calvodex.adssp.server.reports.util.AuditTimeUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuditReportHandler
{
	private static Logger logger = Logger.getLogger(AuditReportHandler.class.getName());
	
	/**
	 * Returns audit rows together with the column list, START_TIME, END_TIME and
	 * SORT_COLUMN_ATTRIB_ID. A missing or empty REPORT_ID returns an empty object. Any exception
	 * is logged, and whatever auditData held at that point is returned. The export flag changes
	 * the sort choice and is passed on to the query.
	 */
	public static JSONObject getAuditData(JSONObject requestObject, Boolean export)
	{
		JSONObject auditData = new JSONObject();
		try
		{
			String reportId = requestObject.optString("REPORT_ID", null);
			if(StringUtil.isEmpty(reportId))
			{
				return auditData;
			}
			String categoryType = getAuditCategoryType(reportId);
			
			// The full column list for this report and domain is needed first, because the
			// requested sort attribute id is resolved against it.
			JSONArray columnList = new JSONArray(ReportAttributeHandler.getInstance().getAllAvailableColumnListForReport(Integer.parseInt(reportId), requestObject.optString("DOMAIN_NAME") ));
			
			boolean ascending = requestObject.optBoolean("IS_ASCENDING", true);
			String sortColumn = "TIME";
			
			JSONObject sortingProp = new JSONObject();
			// A sort attribute id of -1, or none at all, means no explicit choice, so the default
			// TIME column is looked up by column name instead of by id.
			if(requestObject.has("SORT_COLUMN_ATTRIB_ID") && Integer.parseInt(requestObject.optString("SORT_COLUMN_ATTRIB_ID", null)) != -1)
			{
				sortColumn = requestObject.optString("SORT_COLUMN_ATTRIB_ID", null);
				sortingProp = ReportHandler.getSortingProp(columnList, "ATTRIB_ID", sortColumn);
			}
			else
			{
				sortingProp = ReportHandler.getSortingProp(columnList, "ATTRIB_COLUMN_NAME", sortColumn);
			}
			// Whichever lookup ran, the column's ATTRIB_COLUMN_NAME replaces the id; for example
			// an attribute id "5" becomes the database column name stored for attribute 5.
			sortColumn = sortingProp.optString("ATTRIB_COLUMN_NAME", null);
			
			// During export the count columns NO_OF_ATTEMPT and SENT_COUNT are not used as sort
			// keys, and sorting falls back to TIME.
			if(export && (sortColumn.equalsIgnoreCase("NO_OF_ATTEMPT") || sortColumn.equalsIgnoreCase("SENT_COUNT")))
			{
				sortColumn = "TIME";
			}
			
			StringBuffer action = ReportUtil.getAuditName(reportId);
			
			String searchString = StringUtil.htmlUnescape(requestObject.optString("SEARCH_CRITERIA", null));
			// FROM_INDEX is one-based in the request, so the default of 0 gives -1 and FROM_INDEX
			// 1 gives start index 0; RANGE defaults to 25 rows.
			int startIndex = requestObject.optInt("FROM_INDEX", 0) - 1;
			int numOfObjects = requestObject.optInt("RANGE", 25);
			String filters=requestObject.optString("FILTER_ARRAY");
			JSONObject queryInputParamsJSON = new JSONObject();
			
			queryInputParamsJSON.put("DONT_INHERIT_OUS", requestObject.optBoolean("DONT_INHERIT_OUS"));
			
			// With an explicit domain, the request's OU list is used, or, if it is empty, the OUs
			// mapped to the logged-in user for this report. Without a domain, the session's
			// default domain supplies both the domain name and the OU list.
			if (requestObject.has("DOMAIN_NAME") && requestObject.get("DOMAIN_NAME")!=null && !("".equals(requestObject.get("DOMAIN_NAME"))))
			{				
				queryInputParamsJSON.put("DOMAIN_NAME", requestObject.optString("DOMAIN_NAME", null));
				
				JSONArray ouArr = requestObject.has("OU_LIST") ? new JSONArray(requestObject.optString("OU_LIST", null)) : new JSONArray();
				
				if (ouArr != null && ouArr.length() > 0)
				{
					queryInputParamsJSON.put("OULIST", ouArr);
				}
				else
				{
					Long loginId = AuthUtil.getUserCredential().getLoginId();
					HashMap<String, String> ouListMap = ReportHandler.getUserVsReportOUMapping(loginId, requestObject.optInt("REPORT_ID"), requestObject.optString("DOMAIN_NAME"));
					// Only the values of the user's OU mapping are stored as OULIST.
					queryInputParamsJSON.put("OULIST", ouListMap.values());
				}
			}
			else
			{
				String defaultDomainName= DomainHandler.getDefaultDomain(Long.valueOf(requestObject.optLong("ADMP_SESSION_LOGIN_ID")));
				// The default domain is written back into the caller's requestObject, so
				// fillDomainDetails and later reads of DOMAIN_NAME, including the column lookup at
				// the end, see it.
				requestObject.put("DOMAIN_NAME", defaultDomainName);
				JSONObject domainDetails = new JSONObject();
				ReportUtil.fillDomainDetails(requestObject, domainDetails);	
				queryInputParamsJSON.put("DOMAIN_NAME", domainDetails.optString("DOMAIN_NAME", null));
				queryInputParamsJSON.put("OULIST", domainDetails.optJSONArray("OU_LIST"));
				
			}
			
			queryInputParamsJSON.put("REPORT_ID", reportId);
			queryInputParamsJSON.put("SORT_COLUMN", sortColumn);
			queryInputParamsJSON.put("SEARCH_STRING", searchString);
			queryInputParamsJSON.put("FILTER_ARRAY", filters);
			queryInputParamsJSON.put("ASCENDING", ascending);
			queryInputParamsJSON.put("EXPORT", export);
			queryInputParamsJSON.put("START_INDEX", startIndex);
			queryInputParamsJSON.put("END_INDEX", numOfObjects);
			if(action != null)
			{
				queryInputParamsJSON.put("AUDIT_TYPE", action);
			}
			
			// Fills FROM_TIME and TO_TIME into queryInputParamsJSON; these are read back after the
			// query as START_TIME and END_TIME.
			AuditTimeUtil.getAuditPeriod(requestObject, queryInputParamsJSON);
			
			// Reports 110 and 119, which getAuditCategoryType maps to NOTIFICATION, count sent
			// messages; every other report counts attempts.
			String countColumnName = reportId.equals(String.valueOf(110)) || reportId.equals(String.valueOf(119)) ? "SENT_COUNT" : "NO_OF_ATTEMPT";
			ReportUtil.setSearchCriteriaInColumnList(searchString, columnList);
			
			queryInputParamsJSON.put("COLUMN_LIST", columnList);
			
			auditData = AuditAPI.getInstance().getAuditLogs(categoryType, queryInputParamsJSON, countColumnName, requestObject);
		
			// After the query, the column list is rebuilt from the report's column details, so the
			// response carries that list rather than the one used for querying; the search strings
			// are therefore attached again.
			columnList = ReportUtil.getReportsColumnListDetails(Integer.parseInt(reportId), requestObject);
			ReportUtil.setSearchCriteriaInColumnList(searchString, columnList);
			auditData.put("COLUMN_LIST", columnList);	
			auditData.put("START_TIME", queryInputParamsJSON.optLong("FROM_TIME"));
			auditData.put("END_TIME", queryInputParamsJSON.optLong("TO_TIME"));
			// Stays 0 when the resolved sort property has no ATTRIB_ID.
			auditData.put("SORT_COLUMN_ATTRIB_ID", sortingProp.optInt("ATTRIB_ID", 0));
			
			Long currentLoginId = AuthUtil.getUserCredential().getLoginId();
			// These flags go into the request object, not the response, and tell later code
			// whether ADSSP-domain and local-user entries apply to this report for the current
			// login.
			requestObject.put("addSSPDomain", ReportHandler.ADSSP_DOMAIN_AVAILABLE_REPORT_IDS.contains(Integer.valueOf(requestObject.optInt("REPORT_ID"))) && ADSSPRoleHandler.isADSSPUser(currentLoginId));
			requestObject.put("addLocalUserDomain", ReportHandler.LOCAL_USER_AVAILABLE_REPORT_IDS.contains(Integer.valueOf(requestObject.optInt("REPORT_ID"))) && ADSSPRoleHandler.isLocalUserPermissionEnabled());
			
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE," Exception in getAuditData", e);
		}
			return  auditData;
	}
	
	/**
	 * Splits the search string on "||" into name=value terms and writes each value as
	 * SEARCH_STRING on every column whose COLUMN_NAME matches the name, ignoring case. For
	 * example, "NAME=john||HOST=pc1" sets "john" on NAME and "pc1" on HOST. The split limit of 2
	 * keeps later "=" signs in the value, so "A=b=c" gives "b=c". A term that matches a column
	 * must contain "=", or reading arr[1] throws.
	 */
	public static void setSearchCriteriaInColumnList(String searchString, JSONArray columnList) throws JSONException
	{
		if(searchString != null && searchString.length() > 0)
		{
			String[] splittedStr = searchString.split(Pattern.quote("||"));
			for(String param : splittedStr)
			{
				String[] arr = param.split("=",2);
				for(int i = 0;i < columnList.length();i++)
				{
					JSONObject column = columnList.optJSONObject(i);
					if(column.optString("COLUMN_NAME").equalsIgnoreCase(arr[0]))
					{
						column.put("SEARCH_STRING", arr[1]);
					}
				}
			}
		}
	}
	/**
	 * Fills the caller's props with fixed defaults (TIME descending, no search) and then queries
	 * the logs. The default audit filter and audit type are added only when they are non-null, and
	 * OU_LIST is copied to the OULIST key. Exceptions are logged, and an empty object is returned.
	 */
	public static JSONObject getAuditData(String reportId, JSONObject props)
	{
		JSONObject resultHash = new JSONObject();
		try
		{
			StringBuffer action = ReportUtil.getAuditName(reportId);
			String filter = AuditMgmtUtil.getInstance().getDefAuditFilter(reportId);
			
			props.put("SORT_COLUMN", "TIME");
			props.put("SEARCH_STRING", "");
			props.put("ASCENDING", false);
			if(filter != null)
			{
				props.put("FILTER", filter);
			}
			if(action != null)
			{
				props.put("AUDIT_TYPE", action);
			}
			if(props.has("OU_LIST") && props.get("OU_LIST") != null)
			{
				props.put("OULIST", props.get("OU_LIST"));
			}
			String categoryType = getAuditCategoryType(reportId);
			
			// The count column is chosen here by category, not by report id; for ids 110 and 119
			// both routes give SENT_COUNT.
			String countColumn = categoryType.equalsIgnoreCase("NOTIFICATION") ? "SENT_COUNT" : "NO_OF_ATTEMPT";
			
			// The MFA usage, backup code and MFA enrollment categories query with every available
			// column for the domain; all other categories use the report's configured column
			// details.
			boolean isMFAAuditCategoryReport = "MFA_USAGE".equalsIgnoreCase(categoryType) || "BACKUP_CODE_USAGE".equalsIgnoreCase(categoryType)|| "MFA_ENROLLMENT".equalsIgnoreCase(categoryType);
			JSONArray columnList = isMFAAuditCategoryReport ? new JSONArray(ReportAttributeHandler.getInstance().getAllAvailableColumnListForReport(Integer.parseInt(reportId), props.optString("DOMAIN_NAME"))) : ReportUtil.getReportsColumnListDetails(Integer.valueOf(Integer.parseInt(reportId)), props);
			props.put("COLUMN_LIST", columnList);
			resultHash = AuditAPI.getInstance().getAuditLogs(categoryType,props,countColumn);
			
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception in getAuditData ::", e);
		}
		return resultHash;
	}
	/**
	 * Binds one report row's values from moreRowProps into the previous-attempt query for the
	 * report type, then returns the matching rows as JSON with formatted time, status text, status
	 * and S_NO. Each branch's binding order must match the placeholders of the query that
	 * getPreviousAttemptQuery returns for that type. Errors are logged, and the rows gathered so
	 * far are returned. The connection, result set and statement are closed in finally.
	 */
	public static JSONArray getPreviousAttempts(Properties moreRowProps, String reportType, JSONObject requestObject)
	{
		Connection connection = null;
		ResultSet rs = null;
		JSONArray previousAttemptsArray =  new JSONArray();
		PreparedStatement pstmt = null;
		try
		{
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            QueryGeneratorFactory qgfObj = new QueryGeneratorFactory();
	        AuditQueryGenerator qgObj = qgfObj.getInstance();
	        String preAtmtQry = qgObj.getPreviousAttemptQuery(reportType);
	        
	        RelationalAPI relationalAPI = RelationalAPI.getInstance();
	        connection = relationalAPI.getConnection();
	        pstmt = connection.prepareStatement(preAtmtQry);
	        
	        if("USER_ATTEMPTS".equalsIgnoreCase(reportType))
	        {
		        // Values go through String.valueOf, so an absent property is bound as the text
		        // "null".
		        pstmt.setString(1, String.valueOf(moreRowProps.get("AUDIT_TYPE")));
		        pstmt.setString(2,String.valueOf(moreRowProps.get("LOGIN_NAME")).toLowerCase());
				pstmt.setString(3,String.valueOf(moreRowProps.get("DOMAIN_NAME")));
				pstmt.setString(4,String.valueOf(moreRowProps.get("HOST")));
				pstmt.setString(5,String.valueOf(moreRowProps.get("IP")));
				pstmt.setString(6,String.valueOf(moreRowProps.get("POLICY_NAME")));
				pstmt.setString(7,String.valueOf(moreRowProps.get("CA_RULE_NAME")));
	        }
	        else if(reportType.equalsIgnoreCase("NOTIFICATION"))
	        {
	        	pstmt.setString(1, String.valueOf(moreRowProps.get("ACTION_NAME")));
		        pstmt.setString(2,String.valueOf(moreRowProps.get("NOTIFICATION_TYPE")));
		        pstmt.setString(3,String.valueOf(moreRowProps.get("NAME")));
		        pstmt.setString(4,String.valueOf(moreRowProps.get("SCHEDULE_NAME")));
		        pstmt.setString(5,String.valueOf(moreRowProps.get("NOTIFICATION_CATEGORY")));	
	        }
	        else if("MFA_ENROLLMENT".equalsIgnoreCase(reportType) || "MFA_USAGE".equalsIgnoreCase(reportType))
	        {
	        	int index=1;
	        	String authConfigName=(String)moreRowProps.get("AUTHENTICATOR_CONFIG_NAME");
	        	 pstmt.setString(index++, String.valueOf(moreRowProps.get("NAME")));
	        	 // For config names containing "Custom TOTP" or "Custom SAML", only the trimmed
	        	 // text after the first "-" is bound, so "Custom TOTP - Office" becomes "Office".
	        	 // Without a "-", indexOf gives -1, the substring starts at 0 and the whole
	        	 // trimmed name is bound. Other names are bound unchanged.
	        	 pstmt.setString(index++, !authConfigName.contains("Custom TOTP") && !authConfigName.contains("Custom SAML") ? authConfigName : authConfigName.substring(authConfigName.indexOf("-") + 1).trim());
	        	 pstmt.setString(index++,String.valueOf(moreRowProps.get("ACCESS_MODE_DISPLAY_NAME")));
	        	 pstmt.setString(index++,String.valueOf(moreRowProps.get("ACCESS_HOST_NAME")));
	        	 pstmt.setString(index++,String.valueOf(moreRowProps.get("MODULE_DISPLAY_NAME")));
	        	 pstmt.setString(index++,String.valueOf(moreRowProps.get("ACCESS_IP")));
	        }
	        else if("APPLICATION_ACCESS".equalsIgnoreCase(reportType))
	        {
	        	 pstmt.setString(1, String.valueOf(moreRowProps.get("NAME")));
	        	 pstmt.setString(2,String.valueOf(moreRowProps.get("POLICY_NAME")));
	        	 pstmt.setString(3,String.valueOf(moreRowProps.get("APPLICATION_NAME")));
	        	 pstmt.setString(4,String.valueOf(moreRowProps.get("MODULE")));
	        	 pstmt.setString(5,String.valueOf(moreRowProps.get("HOST")));
	        	 // IS_IDP_INITIATED must be stored as a Boolean; it is cast directly rather than
	        	 // parsed.
	        	 pstmt.setBoolean(6,(Boolean) moreRowProps.get("IS_IDP_INITIATED"));
	        	 pstmt.setString(7,String.valueOf(moreRowProps.get("IP")));
	        }
	        else if("USER_PROVISIONING".equalsIgnoreCase(reportType))
	        {
	        	 pstmt.setString(1, String.valueOf(moreRowProps.get("NAME")));
	        	 pstmt.setString(2,String.valueOf(moreRowProps.get("POLICY_NAME")));
	        	 pstmt.setString(3,String.valueOf(moreRowProps.get("APPLICATION_NAME")));
	        	 pstmt.setString(4,String.valueOf(moreRowProps.get("HOST")));
	        	 pstmt.setString(5,String.valueOf(moreRowProps.get("IP")));
	        }
	        else
	        {
		        pstmt.setString(1, String.valueOf(moreRowProps.get("AUDIT_TYPE")));
		        // In this default branch LOGIN_ID and USER_ID must hold integer text, because they
		        // are parsed before binding.
		        pstmt.setInt(2, Integer.parseInt(String.valueOf(moreRowProps.get("LOGIN_ID"))));
		        pstmt.setInt(3, Integer.parseInt(String.valueOf(moreRowProps.get("USER_ID"))));
		        pstmt.setString(4,String.valueOf(moreRowProps.get("HOST")));
		        pstmt.setString(5,String.valueOf(moreRowProps.get("IP")));
	        }
	        rs = pstmt.executeQuery();
	        String status = "";
	        String statusInt = "";
	        
	        int i = 0;
	        while(rs.next())
	        {
	        	JSONObject element = new JSONObject();
	        	element.put("TIME", TimeZoneUtil.getTimeInCustomFormat(rs.getLong("TIME"), requestObject));
	        	// With no stored error message, the status key is derived. NOTIFICATION rows get
	        	// the failed key here. Other rows whose STATUS reads "0" get failed, as do
	        	// APPLICATION_ACCESS and USER_PROVISIONING rows whose boolean STATUS is false.
	        	// Everything else gets success.
	        	if(StringUtil.isEmpty(rs.getString("ERROR_MESSAGE")))
	        	{
	        		status="adssp.common.text.success";
	        		if(reportType.equalsIgnoreCase("NOTIFICATION") ||  (!reportType.equalsIgnoreCase("NOTIFICATION") && rs.getString("STATUS").equals("0")) )
	        		{
	        			status="adssp.common.text.failed";
	        		}
	        		if ((reportType.equalsIgnoreCase("APPLICATION_ACCESS") || reportType.equalsIgnoreCase("USER_PROVISIONING")) && !rs.getBoolean("STATUS"))
	        		{
	        		    status="adssp.common.text.failed";
	        		}
	        		element.put("ERROR_MESSAGE", status);
	        	}
        		else
        		{
        			status = rs.getString("ERROR_MESSAGE") ;
        			// A stored message is a resource key. The no-such-account key is shown as
        			// invalid user, and any key except the success, failed and push-sent keys is
        			// replaced by its text from the resource bundle.
        			if (status.equalsIgnoreCase("adssp.login.common.error.no_such_account_for_choosen_domain"))  status = "adssp.login.error.invalid_user";
        			if (!status.equals("adssp.common.text.success") && !status.equals("adssp.common.text.failed") && !status.equals("ads.push_notification.pn_sent_success_txt")) status = rb.getString(status);
	        		element.put("ERROR_MESSAGE", status);
	        	}
	        	
	        	// STATUS is written as "1"/"0" for the boolean-status categories, copied raw for
	        	// the other non-notification types, and derived from the status text for
	        	// notifications.
	        	if (reportType.equalsIgnoreCase("APPLICATION_ACCESS") || (reportType.equalsIgnoreCase("USER_PROVISIONING")))
	        	{
	        		statusInt = rs.getBoolean("STATUS") ? "1" : "0";
	        		element.put("STATUS", statusInt);
	        	}
	        	else if(!reportType.equalsIgnoreCase("NOTIFICATION"))
	        	{
	        		element.put("STATUS", rs.getString("STATUS"));
	        	}
	        	else
	        	{
	        		statusInt = "0";
	        		if (status.equals("adssp.common.text.success") || status.equals("ads.push_notification.pn_sent_success_txt"))
	        		{
	        			statusInt = "1";
	        		}
	        		element.put("STATUS", statusInt);
	        		// A dash is shown when no recipient is recorded.
	        		element.put("NOTIFICATION_SENT_TO", rs.getObject("NOTIFICATION_SENT_TO") != null ? rs.getString("NOTIFICATION_SENT_TO") : "-");
	        	}

	        	element.put("S_NO", i+1);
	        	
	        	// The array index and S_NO stay in step: the first row is stored at index 0 with
	        	// S_NO 1.
	        	previousAttemptsArray.put(i++, element);
	        }
		}
		catch (Exception e) 
		{
		  logger.log(Level.SEVERE,"Exception in getPreviousAttempts ::",e);
		}
		finally 
		{
			 DBUtil.closeQuietly(connection, rs, pstmt);
		}
		return previousAttemptsArray;
	}
	
	/**
	 * Returns resource keys for column headers; report 111 gets the user-attempts list and any
	 * other id gets the notification list, seven keys each.
	 */
	private static String[] getListOfColumnDispNames(String reportId)
	{
		String[] USER_ATTEMPTS_UI_COLUMNS_DISP=new String[]{"adssp.reports.common.text.audit_login_name","adssp.reports.common.text.time","adssp.reports.common.text.audit_from_adress",
                                                            "adssp.common.text.domain_name","adssp.reports.audit_report.total_attempt","adssp.common.text.type",
                                       "adssp.reports.common.text.status"};
		String[] NOTIFY_UI_COLUMNS_DISP= new String[]{"adssp.reports.common.text.audit_login_name",
	                                                  "adssp.reports.common.text.audit_sent_on","adssp.reports.audit_rep.column.action_name",
	                                                  "adssp.reports.audit_rep.column.notify_type",
	                                                  "adssp.common.text.domain_name","adssp.reports.notify_audit_rep.column.count",
	                                                  "adssp.common.text.delivery_status"};
		if(reportId.equals("111"))
		{
			return USER_ATTEMPTS_UI_COLUMNS_DISP;
		}
		else
		{
			return NOTIFY_UI_COLUMNS_DISP;
		}
	}

	/**
	 * Maps fixed report ids to audit category names; any id not listed here falls through to
	 * SSP_ACTION.
	 */
	public static String getAuditCategoryType(String reportId) 
	{
		if(reportId.equals("111"))
		{
			return "USER_ATTEMPTS";
		}
		if(reportId.equals("110") || reportId.equals("119"))
		{
			return "NOTIFICATION";
		}
		if(reportId.equals("130"))
		{
			return "MFA_ENROLLMENT";
		}
		if(reportId.equals("131") || reportId.equals("132") || reportId.equals("133") || reportId.equals("118"))
		{
			return "MFA_USAGE";
		}
		if(reportId.equals("134"))
		{
			return "BACKUP_CODE_USAGE";
		}
		if(reportId.equals(String.valueOf(113)))
		{
			return "APPLICATION_ACCESS";
		}
		if(reportId.equals(String.valueOf(114)))
		{
			return "USER_PROVISIONING";
		}
		if(reportId.equals("120"))
		{
			return "BLOCKED_USERS_HISTORY";
		}
		return "SSP_ACTION";
	}
	
	/**
	 * For each filter whose bit is enabled in filterAsBit, appends criteria, then the action
	 * quoted in single quotes, then a comma; actions must be parallel to filters. For example,
	 * criteria "X" with enabled actions "a" and "b" gives "X'a',X'b',". The result ends with a
	 * comma whenever it is non-empty.
	 */
	public static String generateReportQuery(long filterAsBit,long[] filters, String[] actions,String criteria)
	{
		String squery="";
		
		for(int i=0;i<filters.length;i++)
		{
			if(ReportUtil.isFilterEnabled(filters[i],filterAsBit))
			{
				// This filter spans the next two actions, picked by the 8388608 and 16777216 bits
				if(filters[i] == 4194304l)
				{
					// If the 4194304 bit is enabled but neither sub-bit is, nothing is appended
					// for it and the loop moves on to the next index as usual.
					if(ReportUtil.isFilterEnabled(8388608l,filterAsBit) && ReportUtil.isFilterEnabled(16777216l,filterAsBit))
					{					
						squery+=criteria+"'"+actions[i]+"',"; 
						// ++i consumes the following action slot, so the loop skips that index and
						// its filter is not tested on its own.
						squery+=criteria+"'"+actions[++i]+"',";
					}
					else if(ReportUtil.isFilterEnabled(8388608l,filterAsBit) )
					{						
						 squery+=criteria+"'"+actions[i]+"',"; 
					}
					else if(ReportUtil.isFilterEnabled(16777216l,filterAsBit) )
					{						
						 squery+=criteria+"'"+actions[++i]+"',"; 
					}
				}
				else
					squery+=criteria+"'"+actions[i]+"',"; 
			}
						
		}		
		
		return squery;
	}
}
