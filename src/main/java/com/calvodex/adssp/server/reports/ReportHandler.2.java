package com.calvodex.adssp.server.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentConstants;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.helpdesk.TechnicianHandler;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.audit.BlockedUsersHistoryAuditReportHandler;
import com.calvodex.adssp.server.reports.listener.AbstractListener;
import com.calvodex.adssp.server.scheduler.SchedulerUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static entry points that run scheduled and on-demand reports and keep the per-technician
 * report-to-OU mapping in SSPReportOUMapping.
 */
public class ReportHandler 
	{
		private static final Logger LOGGER = Logger.getLogger(ReportHandler.class.getName());
		/**
		 * Default report IDs run by executeDomainReports(domain, loginId). The local variables
		 * named reportIds in other methods hide this field.
		 */
		private static int[] reportIds = new int[]{1, 2, 3};

		/**
		 * Runs only the audit and agent category reports in SCHEDULED_REPORT_IDS. props is changed
		 * in place for each report and domain, so later steps see values left by earlier ones. Any
		 * exception stops the remaining reports and is only logged.
		 */
		public static void executeAuditReport(JSONObject props)
		{
			try
			{
				Boolean isRepAvail = false; 
				JSONObject inputs = props.optJSONObject("inputParams");
				JSONArray reportIds = (JSONArray) props.get("SCHEDULED_REPORT_IDS");
				for(int i=0; i<reportIds.length(); i++)
				{
					int reportId = reportIds.optInt(i);
					String reportcategory = getReportCategory(reportId);
					if(reportcategory.equalsIgnoreCase("AuditReports") || "AgentReports".equalsIgnoreCase(reportcategory)) {
						props.put("REPORT_ID", String.valueOf(reportId));
						ReportSchedulerHandler.setInputParams(String.valueOf(reportId), inputs, props);
						// MFA trust and agent installation reports get no FROM_TIME/TO_TIME
						// window. Every other report derives its window from the AUDIT_DAYS input.
						if(!AuditMgmtUtil.MFA_TRUST_REPORT_IDS.contains(String.valueOf(reportId)) && !LogonAgentConstants.AGENT_INSTALLATION_REPORT_IDS.contains(String.valueOf(reportId))) {
							JSONObject periods=SchedulerUtil.getDurationPeriod((String)inputs.get("AUDIT_DAYS") );
							props.put("FROM_TIME", (Object)periods.get("FROM_TIME"));
							props.put("TO_TIME", (Object)periods.get("TO_TIME"));
						}
						// User attempts reports are exported once for the whole run. All other
						// reports are exported once per domain in DOMAIN_VS_OUS.
						if(AuditMgmtUtil.USER_ATTEMPTS_IDS.contains(Integer.valueOf(reportId).toString())){
							ReportTaskInterface listener = getListener(reportId);
							Boolean isRepExported = listener.exportSSPReports(props);
							// Once any export has returned true, later results do not reset the
							// flag.
							if (!isRepAvail) {
								isRepAvail = isRepExported;
							}
							listener.shutDownQueue();							
						}
						else {
							JSONObject domains=props.getJSONObject("DOMAIN_VS_OUS");
							Iterator itr = domains.keys(); 
							while(itr.hasNext()){
								String domainName=(String)itr.next();
								ArrayList conList=(ArrayList)domains.get(domainName);
								// DOMAIN_NAME and OU_LIST are overwritten for each domain, so the
								// export sees only the current domain.
								props.put("DOMAIN_NAME",domainName);
								props.put("OU_LIST", conList);
								if (props.has("DOMAIN_VS_DONT_INHERIT_OUS") && JSONUtil.hasObject(props.getJSONArray("DOMAIN_VS_DONT_INHERIT_OUS"), domainName)) {
									props.put("INHERIT_CHILD_OUS", false);
								}					
								// A new listener is created for every export, and its queue is
								// shut down straight after.
								ReportTaskInterface listener = getListener(reportId);
								Boolean isRepExported = listener.exportSSPReports(props);
								if (!isRepAvail) {
									isRepAvail = isRepExported;
								}
								listener.shutDownQueue();			
							}	
						}				
					}
				}
				// IS_REPORT_AVAILABLE is added only when some export produced a report. It is
				// never written as false.
				if (isRepAvail) {
					props.put("IS_REPORT_AVAILABLE",isRepAvail);
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE ,"Exception in executeAuditReport method :: "+e.getMessage(),e);
			}	
		}
		
		/**
		 * Runs every scheduled ID with no category check and no domain loop. The IDs must be
		 * Integer elements, or the cast throws and the remaining reports are skipped.
		 */
		public static void executeLogonAgentScheduleAuditReport(JSONObject props) {
	        try {
		        Boolean isRepAvail = false;
	            JSONArray reportIds = (JSONArray) props.get("SCHEDULED_REPORT_IDS");
	            for (int i = 0; i < reportIds.length(); i++) {
	                int reportId = (Integer) reportIds.get(i);
	                props.put("REPORT_ID", Integer.valueOf(reportId).toString());
	                ReportTaskInterface listener = getListener(reportId);
					Boolean isRepExported = listener.exportSSPReports(props);
					if (!isRepAvail) {
						isRepAvail = isRepExported;
					}
					listener.shutDownQueue();
	            }
				if (isRepAvail) {
					props.put("IS_REPORT_AVAILABLE", isRepAvail);
				}
	        } catch (Exception e) {
	            LOGGER.log(Level.SEVERE, "Exception in executeLogonAgentScheduleAuditReport method :: " + e.getMessage(), e);
	        }
	    }
		
		/**
		 * Runs only enrollment category reports, once per domain. LOGIN_ID must be present in
		 * props, because getLong throws otherwise.
		 */
		public static void executeEnrollReport(JSONObject props)
		{
			try
			{
				Boolean isRepAvail = false; 

				JSONObject inputs = (JSONObject) props.get("inputParams");
				JSONArray reportIds = (JSONArray) props.get("SCHEDULED_REPORT_IDS");
				for(int i=0; i<reportIds.length(); i++)
				{
					int reportId = (Integer) reportIds.get(i);
					String reportcategory = getReportCategory(reportId);
					if(reportcategory.equalsIgnoreCase("EnrollmentReports")) {
						Long loginId = props.getLong("LOGIN_ID");

						// Report 109 runs only for the default admin or for a technician whose
						// roles include the SQA_REPORT action. Otherwise it is skipped.
						if (reportId == 109 && !ADSSPRoleHandler.isDefaultAdmin(loginId)) {
							ArrayList adsspRoles = TechnicianUtil.getRolesForId(loginId);
							ArrayList actions = TechnicianUtil.getActionIdsOfRoles(adsspRoles);
							if (!actions.contains(TechnicianHandler.SQA_REPORT)) {
								continue;
							}
						}

						ReportSchedulerHandler.setInputParams(String.valueOf(reportId), inputs, props);
					    props.put("REPORT_ID", Integer.valueOf(reportId).toString());
					    // Report 104 always selects both fully and partially enrolled users.
					    if("104".equals(Integer.toString(reportId))) {
					    	props.put("SELECT_FULLY_ENROLLED_USERS", true);
					    	props.put("SELECT_PARTIALLY_ENROLLED_USERS", true);
					    }
						JSONObject domains=props.getJSONObject("DOMAIN_VS_OUS");
						Iterator itr = domains.keys(); 
						while(itr.hasNext()){
							String domainName=(String)itr.next();
							ArrayList conList=(ArrayList)domains.get(domainName);
							props.put("DOMAIN_NAME",domainName);
							props.put("OU_LIST", conList);
							ReportTaskInterface listener = getListener(reportId);
							Boolean isRepExported = listener.exportSSPReports(props);
							if (!isRepAvail) {
								isRepAvail = isRepExported;
							}
							listener.shutDownQueue();			
						}	
					}
				}
				if (isRepAvail) {
					props.put("IS_REPORT_AVAILABLE",isRepAvail);
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE ,"Exception in executeEnrollReport method :: "+e.getMessage(),e);
			}	
		}
	
		public static void executeDomainReports(String domain, Long loginId) {
			executeDomainReports(domain, loginId, reportIds);
		}
		public static void executeDomainReports(String domain, Long loginId, int[] reportIds) {
			try {
				JSONObject props = new JSONObject();
				props.put("SCHEDULE_ID", new Long(-1)); //Default -1 --- When not executed during schedule.
				ArrayList repIds = new ArrayList();
				for(int rId: reportIds){
					repIds.add(rId);
				}
				// org.json stores a Collection as a JSONArray, so the (JSONArray) cast made by the
				// report methods still holds.
				props.put("SCHEDULED_REPORT_IDS", repIds);
				JSONObject domains = DomainUtil.getContainersForExecuteReport(domain);
				// putOpt leaves DOMAIN_VS_OUS out when no containers are returned.
				props.putOpt("DOMAIN_VS_OUS", domains);
				Hashtable inputs = new Hashtable();
				inputs.put("UpdateDashBoard", "true");
				// The Hashtable is stored as a JSONObject in the same way.
				props.put("inputParams", inputs);
				executeReport(props);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception in executeDomainReports method :: " + e.getMessage(), e);
				
			}
		}
		
		/**
		 * Creates the listener class named in the report's ADSMReports row. Returns null on any
		 * failure, and the caller's next call on it then throws.
		 */
		private static ReportTaskInterface getListener(int reportId)
		{
			ReportTaskInterface listener = null;
			try
			{
				DataObject obj = getReportDetails(reportId);
				Row r = obj.getFirstRow("ADSMReports");
				String className = (String) r.get("CLASS_NAME");		
				String reportName = (String) r.get("REPORT_NAME");
				Class classToInvoke = Class.forName(className.trim());
				listener = (ReportTaskInterface) classToInvoke.newInstance();
				listener.init( r);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE ,"Exception in getListener method :: "+e.getMessage(),e);
			}
			return listener;
		}
		
		/**
		 * REPORT_ID must parse as an integer. The listener replaces any earlier REPORT_LISTENER in
		 * the session. Failures are logged and null is returned instead of thrown.
		 */
		public static AbstractListener initializeListener(HttpServletRequest request) throws Exception
		{
			try
			{
				Integer reportId=Integer.parseInt(request.getParameter("REPORT_ID"));
				DataObject dO = getReportDetails(reportId);
				Row row = dO.getFirstRow("ADSMReports");
				String className = (String) row.get("CLASS_NAME");
				Class classToInvoke = Class.forName(className.trim());
				AbstractListener listener = (AbstractListener) classToInvoke.newInstance();
				listener.init(request,row);
				request.getSession().setAttribute("REPORT_LISTENER",listener);
				return listener;
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE ,"Exception in initializeListener method :: "+e.getMessage(),e);
			}
			return null;
		}
		

		public static JSONArray getPreviousAttempts(HttpServletRequest request,HttpServletResponse response) throws Exception {
			JSONObject requestObject = new JSONObject(request.getParameter("RECORD_DATA"));
			// A missing REPORT_ID becomes the string "null".
			String reportId = String.valueOf(request.getParameter("REPORT_ID"));
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			if(loginId!=null) {
				requestObject.put("ADMP_SESSION_LOGIN_ID",loginId);
			}
			Locale locale = ResourceBundleMgr.getInstance().getClientLocale(request);
			requestObject.put("LOCALE", locale);
			String reportType = AuditReportHandler.getAuditCategoryType(reportId);
			// A report with no audit category gets an empty array.
			if (!reportType.equalsIgnoreCase("")) {
				Properties moreRowProps = new Properties();
				if ("USER_ATTEMPTS".equalsIgnoreCase(reportType))
				{
					// Only the name fields are HTML-unescaped. The other values are passed on as
					// received.
					moreRowProps.put("LOGIN_NAME",StringUtil.htmlUnescape(requestObject.optString("LOGIN_NAME")));
					moreRowProps.put("DOMAIN_NAME",requestObject.optString("DOMAIN_NAME"));
					moreRowProps.put("HOST",requestObject.optString("HOST"));
					moreRowProps.put("IP",requestObject.optString("IP"));
					moreRowProps.put("AUDIT_TYPE", requestObject.optString("TYPE"));
					moreRowProps.put("POLICY_NAME", requestObject.optString("POLICY_NAME"));
					moreRowProps.put("CA_RULE_NAME", requestObject.optString("CA_RULE_NAME"));
				}
				else if (reportType.equalsIgnoreCase("NOTIFICATION")) {
					moreRowProps.put("ACTION_NAME", requestObject.optString("ACTION_NAME"));
					moreRowProps.put("NOTIFICATION_TYPE",requestObject.optString("NOTIFICATION_TYPE"));
					moreRowProps.put("NAME",StringUtil.htmlUnescape(requestObject.optString("NAME")));
					moreRowProps.put("DOMAIN_NAME",requestObject.optString("DOMAIN_NAME"));
					String scheduleName = requestObject.optString("SCHEDULE_NAME");
					String notificationCategory = requestObject.optString("NOTIFICATION_CATEGORY");
					// A "-" value is passed on as an empty string.
					moreRowProps.put("SCHEDULE_NAME", "-".equalsIgnoreCase(scheduleName)?"":scheduleName);
					moreRowProps.put("NOTIFICATION_CATEGORY", "-".equalsIgnoreCase(notificationCategory)?"":notificationCategory);
				}
				else if("MFA_ENROLLMENT".equalsIgnoreCase(reportType) || "MFA_USAGE".equalsIgnoreCase(reportType)) {
					moreRowProps.put("NAME", requestObject.optString("NAME"));
					moreRowProps.put("ACCESS_HOST_NAME", requestObject.optString("ACCESS_HOST_NAME"));
					moreRowProps.put("ACCESS_IP", requestObject.optString("ACCESS_IP",""));
					moreRowProps.put("AUTHENTICATOR_CONFIG_NAME", requestObject.optString("AUTHENTICATOR_CONFIG_NAME"));
					moreRowProps.put("ACCESS_MODE_DISPLAY_NAME", requestObject.optString("ACCESS_MODE_DISPLAY_NAME"));
					moreRowProps.put("MODULE_DISPLAY_NAME", requestObject.optString("MODULE_DISPLAY_NAME"));
				}
				else if (reportType.equalsIgnoreCase("APPLICATION_ACCESS")) {
					moreRowProps.put("NAME", requestObject.optString("NAME"));
					moreRowProps.put("POLICY_NAME", requestObject.optString("POLICY_NAME"));
					moreRowProps.put("APPLICATION_NAME", requestObject.optString("APPLICATION_NAME"));
					moreRowProps.put("HOST", requestObject.optString("HOST"));
					moreRowProps.put("MODULE", requestObject.optString("MODULE"));
					// Stored as a Boolean. It is true only when the value equals this key,
					// ignoring case.
					moreRowProps.put("IS_IDP_INITIATED", requestObject.optString("IS_IDP_INITIATED").equalsIgnoreCase("idm.iamapps.custom.saml.idp_sso"));
					moreRowProps.put("IP", requestObject.optString("IP"));
				}else if (reportType.equalsIgnoreCase("USER_PROVISIONING")) {
					moreRowProps.put("NAME", requestObject.optString("NAME"));
					moreRowProps.put("POLICY_NAME", requestObject.optString("POLICY_NAME"));
					moreRowProps.put("APPLICATION_NAME", requestObject.optString("APPLICATION_NAME"));
					moreRowProps.put("HOST", requestObject.optString("HOST"));
					moreRowProps.put("IP", requestObject.optString("IP"));
				}
				else if (reportType.equalsIgnoreCase("BLOCKED_USERS_HISTORY")) {
					// Blocked users history builds its own result straight from the record data,
					// so moreRowProps is not used.
					return BlockedUsersHistoryAuditReportHandler.getPreviousAttempts(requestObject);
				}
				else {
					moreRowProps.put("LOGIN_ID",requestObject.optString("LOGIN_ID"));
					moreRowProps.put("USER_ID",requestObject.optString("USER_ID"));
					moreRowProps.put("HOST",requestObject.optString("HOST"));
					moreRowProps.put("IP",requestObject.optString("IP"));
					moreRowProps.put("AUDIT_TYPE", requestObject.optString("TYPE"));	
				}
				JSONArray mergedJsonObject = AuditReportHandler.getPreviousAttempts(moreRowProps,reportType,requestObject);
				return mergedJsonObject;
			}
			return new JSONArray();
		}

		/** 
		 * 
		 * @param loginId - ID of the technician configured reports
		 * @param reportId - Report ID of the configured report
		 * @param domainOUList - The domains and its list of OUs of the report
		 * @param inheritChildOu - Whether child OUs inherit the selection
		 */
		public static void updateUserVsReportOUMapping(Long loginId, int reportId, JSONObject domainOUList, boolean inheritChildOu) {
			try {
				String tableName = "SSPReportOUMapping";
				ArrayList domains = new ArrayList();
				// Report IDs in this range are stored under report 306.
				if (reportId > 300 && reportId <= 309) {
					reportId = 306;
				}
				DataObject dataObj = DBUtil.getPersistence().constructDataObject();
				Iterator<String> keys = domainOUList.keys();
				String domainName = null;
				while (keys.hasNext()) {
					String key = keys.next();
					domainName = key;
					domains.add(key);
					JSONObject domainSelectedOus = domainOUList.getJSONObject(key);
					JSONArray ouArray = domainSelectedOus.optJSONArray("OU_DN_LIST");
					ArrayList ouList = CommonUtil.jsonArrayToArrayList(ouArray);
					// Duplicate OU DNs in the input yield a single row each.
					HashSet<String> ouSet=new HashSet<String>(ouList); 
					for (String ouDN: ouSet) {
						Row r = new Row(tableName);
						r.set("LOGIN_ID", loginId);
						r.set("REPORT_ID", reportId);
						r.set("DOMAIN_NAME", key);
						r.set("OU_DN", ouDN);
						// The hash is the 128-character hex SHA-512 of the DN.
						r.set("OU_DN_HASH", DigestUtils.sha512Hex(ouDN));
						dataObj.addRow(r);
					}
				}

				Criteria c = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domains.toArray(new String[domains.size()]), 8);
				c = c.and(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
				c = c.and(Column.getColumn(tableName, "REPORT_ID"), reportId, 0);
				LOGGER.log(Level.FINE, "Deleting rows with Criteria : " + c);
				// The rows for these domains, this login and this report are deleted before the
				// new rows are written, so the input replaces the earlier selection. Domains
				// absent from the input keep their rows.
				DBUtil.getPersistence().delete(c);
				DBUtil.getPersistence().update(dataObj);
				// domainName holds the last key iterated, so the inherit setting is saved only for
				// that domain. It is null when the input had no domains.
				updateReportOUInheritMapping(loginId, (long) reportId, domainName, inheritChildOu);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred in updateUserVsReportOUMapping method :", e);
			}
		}

		/** 
		 * 
		 * @param loginId - ID of the technician configured reports
		 * @param reportId - Report ID of the configured reports
		 * @param domainName - Domain name of the report to be deleted
		 * @param toBeRemoveOUDN - OU DN whose mapping is to be removed
		 * @param removeAll - True indicates removal needed of the entire mapped values of report.
		 */
		public static void removeUserVsReportOUMapping(Long loginId, int reportId, String domainName, String toBeRemoveOUDN, boolean removeAll) {
			try {
				String tableName = "SSPReportOUMapping";				
				// Report IDs in this range are stored under report 306.
				if (reportId > 300 && reportId < 309) {
					reportId = 306;
				}
				Criteria c = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
				c = c.and(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
				c = c.and(Column.getColumn(tableName, "REPORT_ID"), reportId, 0);
				// Without removeAll, only the row whose OU_DN equals the given DN is deleted.
				if (!removeAll) {
					c = c.and(Column.getColumn(tableName, "OU_DN"), toBeRemoveOUDN, 0);
				}
				LOGGER.log(Level.FINE, "Deleting rows with Criteria : " + c);
				DBUtil.getPersistence().delete(c);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception in removeUserVsReportOUMapping method :: " + e.getMessage(), e);
			}
		}
		
		/**
		 * Returns the OUs mapped to the given report for each configured domain.
		 * 
		 * @param reportId - Report Id of the config report about to be displayed
		 * @param configuredDomains - The configured domains, each holding a DOMAIN_NAME
		 * @return JSONObject - Domain name vs the OU DNs mapped to the given report ID
		 */
		public static JSONObject getReportDomainOus(int reportId, JSONArray configuredDomains) {
			// Every configured domain gets a key, with an empty list when it has no mapped OUs. On
			// an exception the object built so far is returned.
			JSONObject selectedDomainOus = new JSONObject();
			try {
				Long loginId = AuthUtil.getUserCredential().getLoginId();
				for (int i = 0; i < configuredDomains.length(); i++) {
					JSONObject domainProp = configuredDomains.getJSONObject(i);
					String domainName = domainProp.optString("DOMAIN_NAME", null);
					HashMap<String, String> ouListMap = ReportHandler.getUserVsReportOUMapping(loginId, reportId, domainName);
					if (!ouListMap.isEmpty()) {
						// The DNs keep the map order: OUs sorted by canonical name, then the
						// domain root.
						selectedDomainOus.put(domainName, ouListMap.values());
					} else {
						selectedDomainOus.put(domainName, new ArrayList());
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception in getReportDomainOus method :: " + e.getMessage(), e);
			}
			return selectedDomainOus;
		}

		/**
		 * Returns the OUs mapped to the report for the given domain.
		 *  
		 * @param loginId - ID of the technician configured OU reports
		 * @param reportId - Report ID of the report
		 * @param domainName - Domain name of the report
		 * @return HashMap<String, String> - OU ObjectGUID & OU DN Map for the given domain and report ID
		 */
		public static HashMap<String, String> getUserVsReportOUMapping(Long loginId, int reportId, String domainName) {
			LinkedHashMap<String, String> ouMap = new LinkedHashMap<>();
			Connection connection = null;
			DataSet dataSet = null;
			try {
				// Only 301 to 304 are read under report 306 here. Other IDs are queried as given.
				if (reportId > 300 && reportId < 305) {
					reportId = 306;
				}
				// Mapped OUs joined with their OU details, sorted by canonical name.
				String tableName = "SSPReportOUMapping";
				SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
				Join join = new Join(Table.getTable(tableName), Table.getTable("ADSMOUDetails"),
						new String[] { "OU_DN", "DOMAIN_NAME" },
						new String[] { "DISTINGUISHED_NAME", "DOMAIN_NAME" }, 2);
				query.addJoin(join);
				Criteria c = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
				c = c.and(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
				c = c.and(Column.getColumn(tableName, "REPORT_ID"), reportId, 0);
				query.setCriteria(c);
				query.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
				query.addSelectColumn(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"));
				query.addSortColumn(new SortColumn(Column.getColumn("ADSMOUDetails", "CANONICAL_NAME"), true));
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(query, connection);
				while (dataSet.next()) {
					// Keyed by OBJECT_GUID, so rows sharing a GUID keep only the last DN.
					// LinkedHashMap keeps the canonical-name order.
					ouMap.put((String) dataSet.getValue("OBJECT_GUID"), (String) dataSet.getValue("DISTINGUISHED_NAME"));
				}
				
				// Adds the domain root itself when it is mapped to the report.
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMDomainGeneralDetails"));
				join = new Join(Table.getTable("ADSMDomainGeneralDetails"), Table.getTable(tableName), new String[] {"DISTINGUISHED_NAME"}, new String[] {"OU_DN"}, 2);
				selectQuery.addJoin(join);
				// The same criteria applies because SSPReportOUMapping is joined into this query
				// too.
				selectQuery.setCriteria(c);
				selectQuery.addSelectColumn(Column.getColumn("ADSMDomainGeneralDetails", "OBJECT_GUID"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMDomainGeneralDetails", "DISTINGUISHED_NAME"));
				DataObject dataObject = DBUtil.getPersistence().get(selectQuery);
				if (!dataObject.isEmpty()) {
					Row row = dataObject.getFirstRow("ADSMDomainGeneralDetails");
					ouMap.put((String)row.get("OBJECT_GUID"), (String)row.get("DISTINGUISHED_NAME"));
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception in getUserVsReportOUMapping method :: " + e.getMessage(), e);
			} finally {
				// Runs on every path. The caller gets an empty or partial map, never null.
				DBUtil.closeQuietly(connection, dataSet);
			}

			return ouMap;
		}		
	}
