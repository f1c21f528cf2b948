/*
 * Builds PostgreSQL report SQL for self-service audit data and runs the follow-up status lookups
 * for those reports. generateQuery picks a builder by report type. Each builder asks the parent
 * AuditQueryGenerator for a base query, stores it in subQuery and wraps it in a GROUP BY query
 * that counts attempts and keeps the newest AUDIT_ID. Later calls depend on that stored subQuery:
 * the previous-attempt queries use it, and so does the MFA failure status query. getStatusMessage
 * runs a framed query, gathers its AUDIT_IDs and fills a caller map with error text and status per
 * audit. The class also provides PostgreSQL forms of paging, counting, table creation, renaming,
 * column checks and bulk COPY loading.
 */
package com.calvodex.adssp.server.reports.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.io.FileReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class AuditPgSQLGenerator extends AuditQueryGenerator
{
	/**
	 * Base query from the last builder call. Each builder empties it before refilling it, so one
	 * instance holds only one report's subquery at a time. The previous-attempt queries and the
	 * MFA failure status query embed whatever it holds when they are called.
	 */
	private StringBuffer subQuery = new StringBuffer();
	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(AuditMsSQLGenerator.class.getName());
	/**
	 * Dispatches on report type, compared without regard to case, to the matching builder.
	 * MFA_USAGE and BACKUP_CODE_USAGE share one builder, and any type not listed goes to
	 * actionAuditQuery. The finished SQL, or null if the builder failed, is logged at INFO before
	 * being returned.
	 */
	@Override
	public String generateQuery(String reportType,JSONObject inputHash) throws Exception
	{
		String sqlQuery = "";
		if ("USER_ATTEMPTS".equalsIgnoreCase(reportType)) 
			sqlQuery=userAttemptsAuditQuery(reportType, inputHash);		
		else if("NOTIFICATION".equalsIgnoreCase(reportType))
			sqlQuery=notifyAuditQuery(reportType, inputHash);	 
		else if ("MFA_ENROLLMENT".equalsIgnoreCase(reportType))
			sqlQuery = MFAEnrollmentAuditQuery(reportType, inputHash);
		else if ("MFA_USAGE".equalsIgnoreCase(reportType) || "BACKUP_CODE_USAGE".equalsIgnoreCase(reportType))		
			sqlQuery = MFAUsageAuditQuery(reportType, inputHash);		
		else if ("APPLICATION_ACCESS".equalsIgnoreCase(reportType))
			sqlQuery = applicationAccessAuditQuery(reportType, inputHash);
		else if ("USER_PROVISIONING".equalsIgnoreCase(reportType))
			sqlQuery = userProvisioningAuditQuery(reportType, inputHash);
		else
			sqlQuery=actionAuditQuery(reportType, inputHash);
		
		logger.log(java.util.logging.Level.INFO, sqlQuery);
		return sqlQuery;
	}
	/**
	 * Returns a parameterised query that reads earlier attempts from the current subQuery, so
	 * generateQuery must run first for the same report type. BACKUP_CODE_USAGE has no branch here
	 * and falls through to getActionAttempts.
	 */
	@Override
	public String getPreviousAttemptQuery(String reportType)
	{
		String sqlQuery = "";
		if ("USER_ATTEMPTS".equalsIgnoreCase(reportType)) 
			sqlQuery=getUserAttempts();		
		else if("NOTIFICATION".equalsIgnoreCase(reportType))
			sqlQuery=getNotifyAttempts();	 
		else if ("MFA_ENROLLMENT".equalsIgnoreCase(reportType))
			sqlQuery = getMFAEnrollmentAttempts();
		else if("MFA_USAGE".equalsIgnoreCase(reportType))
			sqlQuery=getMFAUsageAttempts();			
		else if ("APPLICATION_ACCESS".equalsIgnoreCase(reportType))
			sqlQuery = getApplicationAccessAttempts();
		else if ("USER_PROVISIONING".equalsIgnoreCase(reportType))
			sqlQuery = getUserProvisioningAttempts();
		else
			sqlQuery = getActionAttempts();
		
		return sqlQuery;
	}
	
	/**
	 * Wraps the base query in one of three GROUP BY shapes. The result is set only when
	 * SORT_COLUMN is non-empty; otherwise the method returns null. Any exception is logged and
	 * also yields null.
	 */
	public String MFAUsageAuditQuery(String reportType, JSONObject inputHash)
	{
		String sq=null;
		try
		{
			// A fresh buffer replaces old content so the new base query is not appended to the
			// previous report's text.
			if(this.subQuery.length() > 0)
				this.subQuery = new StringBuffer();
			
			StringBuffer completeQuery = new StringBuffer();
			this.subQuery.append(super.generateQuery(reportType, inputHash));
			// Backup code usage groups on every displayed column, TIME included. Identical audit
			// rows therefore collapse to one, and only the largest AUDIT_ID is kept.
			if(this.subQuery.length() > 0 && "BACKUP_CODE_USAGE".equalsIgnoreCase(reportType))	
			{
				//To filter duplicate backup code usage audits
				completeQuery.append("SELECT NAME, POLICY_NAME, AUDIT_TYPE_DISPLAY_NAME, MODULE_DISPLAY_NAME, ACCESS_MODE_DISPLAY_NAME, ACCESS_HOST_NAME, ACCESS_IP, ENROLLED_BY, ENROLLED_BY_DOMAIN_NAME, TIME as TIME, MAX(AUDIT_ID) AS AUDIT_ID, STATUS_MESSAGE FROM ("); 
				completeQuery.append(this.subQuery).append(") AS groupQuery GROUP BY groupQuery.NAME, groupQuery.POLICY_NAME, groupQuery.AUDIT_TYPE_DISPLAY_NAME, groupQuery.MODULE_DISPLAY_NAME, groupQuery.ENROLLED_BY, groupQuery.ENROLLED_BY_DOMAIN_NAME, groupQuery.ACCESS_MODE_DISPLAY_NAME, groupQuery.ACCESS_HOST_NAME, groupQuery.ACCESS_IP, groupQuery.TIME, groupQuery.STATUS_MESSAGE");
			}
			else if(118==inputHash.optInt("REPORT_ID"))
			{
				// Report 118 leaves TIME out of the grouping. It reports the latest TIME and
				// counts attempts per user, policy, access details and authenticator, so five
				// failures on one authenticator give one row with NO_OF_ATTEMPT 5.
				completeQuery.append("SELECT NAME, POLICY_NAME, MODULE_DISPLAY_NAME, ACCESS_MODE_DISPLAY_NAME, ACCESS_HOST_NAME, ACCESS_IP, AUTHENTICATOR_ID, AUTHENTICATOR_CONFIG_NAME, MAX(TIME) as TIME, MAX(AUDIT_ID) AS AUDIT_ID, COUNT(*) AS NO_OF_ATTEMPT FROM (");
				completeQuery.append(this.subQuery).append(") AS groupQuery GROUP BY groupQuery.NAME, groupQuery.POLICY_NAME, groupQuery.MODULE_DISPLAY_NAME, groupQuery.ACCESS_MODE_DISPLAY_NAME, groupQuery.ACCESS_HOST_NAME, groupQuery.ACCESS_IP, groupQuery.AUTHENTICATOR_ID, groupQuery.AUTHENTICATOR_CONFIG_NAME");
			}
			else
			{
				// BASE_TABLE is cast to text in both the select list and the GROUP BY so the two
				// expressions match.
				completeQuery.append("SELECT NAME, POLICY_NAME, MODULE_DISPLAY_NAME, ACCESS_MODE_DISPLAY_NAME, BASE_TABLE :: text, ACCESS_HOST_NAME, ACCESS_IP, TIME as TIME, MAX(AUDIT_ID) AS AUDIT_ID, STATUS_MESSAGE, COUNT(*) AS NO_OF_ATTEMPT FROM (");
				completeQuery.append(this.subQuery).append(") AS groupQuery GROUP BY groupQuery.NAME, groupQuery.POLICY_NAME, groupQuery.MODULE_DISPLAY_NAME, groupQuery.ACCESS_MODE_DISPLAY_NAME, groupQuery.ACCESS_HOST_NAME, groupQuery.ACCESS_IP,groupQuery.TIME, groupQuery.BASE_TABLE :: text, groupQuery.STATUS_MESSAGE");
			}
			
			String sortColumn = inputHash.optString("SORT_COLUMN");
			if(!StringUtil.isEmpty(sortColumn)) {
				
				// ASCENDING defaults to true when the key is absent.
				boolean ascending = inputHash.optBoolean("ASCENDING", true);
				sq=addSortColumn(completeQuery.toString(),sortColumn,ascending);
			}
			
		}
		catch(Exception e)
		{
			logger.log(java.util.logging.Level.SEVERE,"Exception in MFAUsageAuditQuery method ::",e);
		}
		return sq;
	}
	/**
	 * Builds the per-authenticator error lookup for the MFA failure report. It keeps the latest
	 * AUTH_FAILURE_TIME for each AUDIT_ID, AUTHENTICATOR_ID and STATUS_MESSAGE combination.
	 */
	public String getMFAFailureReportStatusQuery(JSONObject reportData,String framedQuery,String auditIds)
	{
		StringBuffer statusQuery=new StringBuffer();
		try
		{        
	        statusQuery=new StringBuffer("SELECT AUDIT_ID, AUTHENTICATOR_ID, MAX(AUTH_FAILURE_TIME), STATUS_MESSAGE AS ERROR_MESSAGE FROM (");
	        // When exporting, the caller's framed query is wrapped instead of the stored subQuery.
	        statusQuery.append(reportData.optBoolean("EXPORT",false) ? framedQuery : this.subQuery);
	        // auditIds is a comma-separated list such as "5, 9" and is placed directly inside the
	        // IN clause.
	        statusQuery.append(") MFA_FAILURE_QUERY WHERE MFA_FAILURE_QUERY.AUDIT_ID IN ("+auditIds.toString()+")"+" GROUP BY AUDIT_ID, AUTHENTICATOR_ID, STATUS_MESSAGE");
		}
		catch(Exception e)
		{
			logger.log(java.util.logging.Level.SEVERE,"Exception in getMFAUsageAuditStatusQuery method ::",e);
		}
		return statusQuery.toString();
	}
	/**
	 * Returns null when the parent gives an empty base query or when any step throws; the
	 * exception is logged.
	 */
	public String MFAEnrollmentAuditQuery(String reportType, JSONObject reportData)
	{
		String sq=null;
		try
		{
			if(this.subQuery.length() > 0)
				this.subQuery = new StringBuffer();
			
			this.subQuery.append(super.generateQuery(reportType, reportData));
			if(this.subQuery.length() > 0)
				sq = getMFAEnrollmentAuditGroupByQuery(this.subQuery,reportData);
		}
		catch(Exception e)
		{
			logger.log(java.util.logging.Level.SEVERE,"Exception in MFAEnrollmentAuditQuery method ::",e);
		}
		return sq;
	}
	
	/**
	 * Fallback builder for action audits. It follows the same reset, fill and wrap sequence as the
	 * other builders, and its grouping comes from getSSPActionGroupByQuery.
	 */
	public String actionAuditQuery(String reportType, JSONObject inputHash)
	{
		String sq=null;
		try
		{
			if(this.subQuery.length() > 0)
				this.subQuery = new StringBuffer();
			
			this.subQuery.append(super.generateQuery(reportType, inputHash));
			if(this.subQuery.length() > 0)
				sq = getSSPActionGroupByQuery(this.subQuery,inputHash);			
		}
		catch(Exception e)
		{
			logger.log(java.util.logging.Level.SEVERE,"Exception in actionAuditQuery method ::",e);
		}
		return sq;
	}
	
	/**
	 * Groups notification audits by action, category, type, name and schedule, returning the
	 * latest TIME, the largest AUDIT_ID and SENT_COUNT.
	 */
	public String notifyAuditQuery(String reportType, JSONObject inputHash)
	{
		String sq=null;
		try
		{
			if(this.subQuery.length() > 0) {
				this.subQuery = new StringBuffer();
			}
			StringBuffer completeQuery=new StringBuffer();
			this.subQuery.append(super.generateQuery(reportType, inputHash));
			if(this.subQuery.length() > 0) {
				completeQuery.append("SELECT ACTION_NAME,NOTIFICATION_CATEGORY, NOTIFICATION_TYPE, NAME, MAX(TIME) AS TIME, MAX(AUDIT_ID) AS AUDIT_ID, COUNT(*) as SENT_COUNT,SCHEDULE_NAME FROM (");
				completeQuery.append(this.subQuery).append(") AS mainQuery");
				
				// The unquoted alias mainquery refers to mainQuery because PostgreSQL folds
				// unquoted identifiers to lower case.
				completeQuery.append(" GROUP BY mainQuery.ACTION_NAME, mainQuery.NOTIFICATION_TYPE, mainQuery.NAME,mainQuery.NOTIFICATION_CATEGORY, mainquery.SCHEDULE_NAME");
				
				// JSONObject.get throws when SORT_COLUMN or ASCENDING is absent. The exception is
				// caught below and the method returns null. The result is also null when
				// SORT_COLUMN is present but null.
				String sortColumn = (String) inputHash.get("SORT_COLUMN");	
				if(sortColumn != null)
				{
					boolean ascending = (boolean)inputHash.get("ASCENDING");
					sq=addSortColumn(completeQuery.toString(),sortColumn,ascending);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(java.util.logging.Level.SEVERE,"Exception in notifyAuditQuery method ::",e);
		}
		return sq;
	}
	/**
	 * Builds a UNION ALL of status selects across the live notification audit tables and their
	 * backup tables, taken from SSPMETATABLE for the time range. Each select decrypts
	 * NOTIFICATION_SENT_TO with pgp_sym_decrypt using the configuration value ECTag as the key.
	 */
	public String getNotifyStatusQuery(JSONObject inputHash,String auditIds)
	{
		StringBuffer statusQuery=new StringBuffer();
		try
		{
			long fromTime=inputHash.optLong("FROM_TIME");
			long toTime=inputHash.optLong("TO_TIME");
			// The flag chooses between notification tables only and email audit tables followed by
			// notification tables.
			boolean isSSPSTEMAILAUDIT=inputHash.optBoolean("isSSPSTEMAILAUDIT");
			if(!isSSPSTEMAILAUDIT)
			{
				//Selecting records from BACKUP Audit table
				DataObject dataObject = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime,toTime,"SSPNotificationAudit"));
				// Each backup table listed for the time range adds a select only if the table
				// still exists. In this branch each piece ends with UNION ALL, ready for the live
				// table select that follows.
				if(!dataObject.isEmpty()) 
				{
					Iterator itr=dataObject.getRows("SSPMETATABLE");
					while(itr.hasNext())
					{	
						Row row=(Row)itr.next();
						String lookUpTableName = (String)row.get("LOOKUP_TABLENAME"); 
						if(ReportUtil.isAuditTableExist(lookUpTableName))
						{
							statusQuery.append("SELECT ERROR_MESSAGE, pgp_sym_decrypt(NOTIFICATION_SENT_TO, \'"+PersistenceInitializer.getConfigurationValue("ECTag")+"\') AS NOTIFICATION_SENT_TO, AUDIT_ID,ACTION_NAME FROM "+lookUpTableName+" WHERE AUDIT_ID IN ("+auditIds+") UNION ALL ");
						}
					}
				}
				
				if(ReportUtil.isAuditTableExist("SSPNotificationAudit"))
					statusQuery.append("SELECT ERROR_MESSAGE, pgp_sym_decrypt(NOTIFICATION_SENT_TO, \'"+PersistenceInitializer.getConfigurationValue("ECTag")+"\') AS NOTIFICATION_SENT_TO, AUDIT_ID,ACTION_NAME FROM SSPNotificationAudit WHERE AUDIT_ID IN ("+auditIds+")");
			}
			
			// In this branch a piece is joined with UNION ALL only when the buffer already has
			// text, so the first select carries no leading operator.
			if(isSSPSTEMAILAUDIT)
			{
				//Retrieving records from BACKUP Email Audit table
				DataObject backUpObj = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime,toTime,"SSPSTEMailAudit"));
				if(!backUpObj.isEmpty()) 
				{
					Iterator Itr=backUpObj.getRows("SSPMETATABLE");
					while(Itr.hasNext())
					{	
						Row row=(Row)Itr.next();
						String lookUpTableName = (String)row.get("LOOKUP_TABLENAME"); 
						if(ReportUtil.isAuditTableExist(lookUpTableName))
						{
							if(statusQuery.length() > 0) statusQuery.append(" UNION ALL ");
							statusQuery.append(" SELECT ERROR_MESSAGE, pgp_sym_decrypt(NOTIFICATION_SENT_TO, \'"+PersistenceInitializer.getConfigurationValue("ECTag")+"\') AS NOTIFICATION_SENT_TO, AUDIT_ID,ACTION_NAME FROM "+lookUpTableName+" WHERE AUDIT_ID IN ("+auditIds+")");
						}
					}
				}
			
				if(ReportUtil.isAuditTableExist("SSPSTEMailAudit"))
				{
					if(statusQuery.length() > 0) statusQuery.append(" UNION ALL ");
					statusQuery.append(" SELECT ERROR_MESSAGE, pgp_sym_decrypt(NOTIFICATION_SENT_TO, \'"+PersistenceInitializer.getConfigurationValue("ECTag")+"\') AS NOTIFICATION_SENT_TO, AUDIT_ID,ACTION_NAME FROM SSPSTEMailAudit WHERE AUDIT_ID IN ("+auditIds+")");
				}
				
				//Selecting records from BACKUP Audit table
				backUpObj = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime,toTime,"SSPNotificationAudit"));
				// Notification backups and the live notification table follow the email audit
				// tables, so a single query covers both sources.
				if(!backUpObj.isEmpty()) 
				{
					Iterator Itr=backUpObj.getRows("SSPMETATABLE");
					while(Itr.hasNext())
					{	
						Row row=(Row)Itr.next();
						String lookUpTableName = (String)row.get("LOOKUP_TABLENAME"); 
						if(ReportUtil.isAuditTableExist(lookUpTableName))
						{
							if(statusQuery.length() > 0) statusQuery.append(" UNION ALL ");
							statusQuery.append(" SELECT ERROR_MESSAGE, pgp_sym_decrypt(NOTIFICATION_SENT_TO, \'"+PersistenceInitializer.getConfigurationValue("ECTag")+"\') AS NOTIFICATION_SENT_TO, AUDIT_ID,ACTION_NAME FROM "+lookUpTableName+" WHERE AUDIT_ID IN ("+auditIds+")");
						}
					}
				}
			
				if(ReportUtil.isAuditTableExist("SSPNotificationAudit"))
				{
					if(statusQuery.length() > 0) statusQuery.append(" UNION ALL ");
					statusQuery.append(" SELECT ERROR_MESSAGE, pgp_sym_decrypt(NOTIFICATION_SENT_TO, \'"+PersistenceInitializer.getConfigurationValue("ECTag")+"\') AS NOTIFICATION_SENT_TO, AUDIT_ID,ACTION_NAME FROM SSPNotificationAudit WHERE AUDIT_ID IN ("+auditIds+")");
				}
			}
		}
		catch(Exception e)
		{
			logger.log(java.util.logging.Level.SEVERE,"Exception in getNotifyStatusQuery method ::",e);
		}
		return statusQuery.toString();
	}
	
	/**
	 * Runs framedQuery and joins its AUDIT_ID values into a comma list. It then builds a status
	 * query for actionType and puts results into statusMap. Notification results map a Long audit
	 * id to a JSONObject of ACTION_NAME to [error, sentTo]. MFA failure results map a String audit
	 * id to a JSONObject of authenticator to error. Other types map a Long audit id to a list of
	 * [error, status]. Errors are logged rather than thrown.
	 */
	@Override
	public void getStatusMessage(String framedQuery,Map statusMap,String actionType,JSONObject inputHash)
	{
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSetObj = null;
		try
		{
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			statement=connection.createStatement();
			// A null or empty framed query leaves statusMap untouched.
			if((framedQuery != null) && !framedQuery.equals(""))
			{
				StringBuffer auditIds = new StringBuffer();
				resultSetObj=QueryUtil.executeQuery("Getting value from tables",statement,framedQuery,false);
				while(resultSetObj.next())
				{
					Long auditId = null;
					try
					{
						// Ids are separated by ", ", so ids 5 and 9 give "5, 9".
						if(auditIds.length()>0)
							auditIds.append(", ");
						auditId = resultSetObj.getLong("AUDIT_ID");
						auditIds.append(auditId);
					}
					catch(SQLException sqlEx)
					{
						logger.log(java.util.logging.Level.INFO,"SQL Exception occured while iterating result set objects....."+sqlEx.getMessage());
					}
							
				}
				
				String statusQuery = "";
				// With no ids, statusQuery stays empty and no second query runs.
				if(auditIds.length()>0)
				{
					if(actionType.equalsIgnoreCase("NOTIFICATION"))
						statusQuery= getNotifyStatusQuery(inputHash,auditIds.toString());
					else if("MFA_ENROLLMENT".equalsIgnoreCase(actionType))
						statusQuery= getMFAEnrollmentAuditStatusQuery("SSPMFAEnrollmentAudit",inputHash,auditIds.toString());
					else if("MFA_USAGE".equalsIgnoreCase(actionType) && (118==inputHash.optInt("REPORT_ID")))
					{
						// This branch runs its own query and fills statusMap directly, using the
						// string form of AUDIT_ID as the key.
						statusQuery= getMFAFailureReportStatusQuery(inputHash,framedQuery,auditIds.toString());
						
						resultSetObj=QueryUtil.executeQuery("Getting MFA Verification failure value from tables",statement,statusQuery);
						while(resultSetObj.next())
						{
							String errorMsgValue = resultSetObj.getString("ERROR_MESSAGE");
							String authId = resultSetObj.getString("AUTHENTICATOR_ID");
							String auditId = resultSetObj.getString("AUDIT_ID");
							// An audit id that appears again gains another authenticator entry in
							// the same JSONObject.
							if(statusMap.containsKey(auditId))
							{
								JSONObject auditStatus = (JSONObject)statusMap.get(auditId);
								auditStatus.put(authId, errorMsgValue);
							}
							else
							{
								JSONObject auditStatus = new JSONObject();
								auditStatus.put(authId, errorMsgValue);
								statusMap.put(auditId, auditStatus);
							}
						}
					}
					else if("MFA_USAGE".equalsIgnoreCase(actionType))
						statusQuery= getMFAUsageAuditStatusQuery("SSPMFAAudit",inputHash,auditIds.toString());
					else if("APPLICATION_ACCESS".equalsIgnoreCase(actionType))
						statusQuery= getApplicationAccessStatusQuery(inputHash,auditIds.toString());
					else if ("USER_PROVISIONING".equalsIgnoreCase(actionType))
						statusQuery= getUserProvisioningStatusQuery(inputHash,auditIds.toString());
					else if ("BACKUP_CODE_USAGE".equalsIgnoreCase(actionType))
						statusQuery = "";
					else
						statusQuery = getAuditStatusQuery("USER_ATTEMPTS".equalsIgnoreCase(actionType) ? "SSPUserAttemptsAudit" : "SSPAudit", inputHash,auditIds.toString());
				}
				
				// The empty-map check skips the general pass once the MFA failure branch has
				// filled the map. It also requires statusMap to be empty on entry.
				if((statusQuery != null) && !statusQuery.equals("") && statusMap.isEmpty() ) 
				{					
					resultSetObj=QueryUtil.executeQuery("Getting value from tables",statement,statusQuery);
					while(resultSetObj.next())
					{
						ArrayList statusList = new ArrayList();
						int statusValue = 1;
						Long auditIdValue = 0L;
						String errorMsgValue = "";
						String notificationSentTo="";
						JSONObject notifyType=new JSONObject();
						try
						{
							// One audit can have several notification actions, so the existing
							// JSONObject for that id is extended rather than replaced.
							if(actionType.equalsIgnoreCase("NOTIFICATION"))//To update notificationSentTo details along with audit id 
							{
								errorMsgValue = resultSetObj.getString("ERROR_MESSAGE");
								notificationSentTo=(resultSetObj.getObject("NOTIFICATION_SENT_TO")!=null)?resultSetObj.getString("NOTIFICATION_SENT_TO"):"-";
								auditIdValue = resultSetObj.getLong("AUDIT_ID");
								if(statusMap.get(auditIdValue) != null)
								{
									notifyType=(JSONObject)statusMap.get(auditIdValue);
								}
								notifyType.put(resultSetObj.getString("ACTION_NAME"), new JSONArray().put(errorMsgValue).put(notificationSentTo));
								statusMap.put(auditIdValue,notifyType);
							}
							else
							{
								errorMsgValue = resultSetObj.getString("ERROR_MESSAGE");
								statusList.add(errorMsgValue);
								// These types store STATUS as an int. Application access and
								// provisioning store it as a boolean. Any other type stores only
								// the error message.
								if (actionType.equalsIgnoreCase("SSP_ACTION") || actionType.equalsIgnoreCase("USER_ATTEMPTS")|| "MFA_ENROLLMENT".equalsIgnoreCase(actionType) || "MFA_USAGE".equalsIgnoreCase(actionType))
								{
									statusValue = resultSetObj.getInt("STATUS");
									statusList.add(statusValue);
								}
								else if (actionType.equalsIgnoreCase("APPLICATION_ACCESS") || actionType.equalsIgnoreCase("USER_PROVISIONING"))
									statusList.add(resultSetObj.getBoolean("STATUS"));
								
								auditIdValue = resultSetObj.getLong("AUDIT_ID");
								statusMap.put(auditIdValue,statusList);
							}
						}
						catch(SQLException sqlEx)
						{
							logger.log(java.util.logging.Level.INFO,"SQL Exception occured while iterating result set objects....."+sqlEx.getMessage());
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(java.util.logging.Level.SEVERE,"Exception in getStatusMessage method ::",e);
		}
		finally
		{
			// The connection, statement and result set are closed whether the method succeeded or
			// failed.
			DBUtil.closeQuietly(connection, resultSetObj, statement);
		}
	}
	
	/**
	 * Appends TYPE = ? straight onto the stored subQuery, so that subquery must end inside a WHERE
	 * clause. Five placeholders follow: type, login id, user id, host and IP, newest first.
	 */
	private String getActionAttempts() 
	{
		StringBuffer sq=null;
		try
		{
			sq =new StringBuffer("SELECT LOGIN_ID, ERROR_MESSAGE, USER_ID, HOST, IP, STATUS, TIME from ( " + this.subQuery + " AND TYPE= ? )  PRETIMETEMP where PRETIMETEMP.LOGIN_ID=? AND PRETIMETEMP.USER_ID = ? AND PRETIMETEMP.HOST =? AND PRETIMETEMP.IP =? ORDER BY TIME DESC");
		}
		catch(Exception e)
		{
			logger.log(java.util.logging.Level.SEVERE,"Exception in getActionAttempts method ::",e);
		}
		return sq != null ? sq.toString() : null;
	}
	
	/**
	 * Six placeholders: name, authenticator config, access mode, host, module and IP. Rows sort
	 * newest first, then by STATUS descending.
	 */
	private String getMFAEnrollmentAttempts()
	{
		StringBuffer sq=null;
		try
		{
			sq = new StringBuffer("SELECT NAME, STATUS_MESSAGE  AS ERROR_MESSAGE, STATUS_TYPE AS STATUS,  TIME from ( ").append(subQuery).append(") RESULT_QUERY  WHERE (").append(" RESULT_QUERY.NAME = ?  AND RESULT_QUERY.AUTHENTICATOR_CONFIG_NAME = ?  AND RESULT_QUERY.ACCESS_MODE_DISPLAY_NAME = ?   AND RESULT_QUERY.ACCESS_HOST_NAME =? AND RESULT_QUERY.MODULE_DISPLAY_NAME =? AND RESULT_QUERY.ACCESS_IP =? ) ORDER BY TIME DESC, STATUS DESC");
		}
		catch(Exception e)
		{
			logger.log(java.util.logging.Level.SEVERE," Exception in getMFAEnrollmentAttempts ",e);
		}
		return sq != null ? sq.toString() : null;
	}
	/**
	 * Same six filters as the enrollment form, but AUTH_FAILURE_TIME stands in for TIME, so the
	 * ordering follows failure time.
	 */
	private String getMFAUsageAttempts()
	{
		StringBuffer sq=null;
		try
		{
			sq = new StringBuffer("SELECT NAME, STATUS_MESSAGE  AS ERROR_MESSAGE, STATUS_TYPE AS STATUS,  AUTH_FAILURE_TIME AS TIME from ( ").append(subQuery).append(") RESULT_QUERY WHERE ").append(" ( RESULT_QUERY.NAME = ?  AND RESULT_QUERY.AUTHENTICATOR_CONFIG_NAME = ?  AND RESULT_QUERY.ACCESS_MODE_DISPLAY_NAME = ?   AND RESULT_QUERY.ACCESS_HOST_NAME =? AND RESULT_QUERY.MODULE_DISPLAY_NAME =? AND RESULT_QUERY.ACCESS_IP =? ) ORDER BY TIME DESC, STATUS DESC");
		}
		catch(Exception e)
		{
			logger.log(java.util.logging.Level.SEVERE," Exception in getMFAUsageAttempts ",e);
		}
		return sq != null ? sq.toString() : null;
	}
	
	/**
	 * Five placeholders: action, notification type, name, schedule and category. The name
	 * comparison lowercases both sides.
	 */
	private String getNotifyAttempts() 
	{
		StringBuffer sq=null;
		try
		{
            sq = new StringBuffer("SELECT AUDIT_ID, ERROR_MESSAGE, NOTIFICATION_SENT_TO, TIME, ACTION_NAME,NOTIFICATION_CATEGORY, SCHEDULE_NAME from ( ").append(subQuery).append(")  PRETIMETEMP WHERE  ACTION_NAME =? AND NOTIFICATION_TYPE = ? AND LOWER(NAME) =LOWER(?) AND SCHEDULE_NAME=? AND NOTIFICATION_CATEGORY=? ORDER BY TIME DESC");
		}
		catch(Exception e)
		{
			logger.log(java.util.logging.Level.SEVERE,"Exception in getNotifyAttempts method ::",e);
		}
		return sq != null ? sq.toString() : null;
	}
	private String getUserAttempts() 
	{
		StringBuffer sq=null;
		try
		{	
			// Seven placeholders. Only the stored column is lowercased for LOGIN_NAME, so the
			// bound value must already be lower case to match.
			sq = new StringBuffer("SELECT AUDIT_ID, LOGIN_NAME, DOMAIN_NAME, POLICY_NAME, CA_RULE_NAME, ERROR_MESSAGE, HOST, IP, STATUS, TIME from ( ").append(this.subQuery).append(" )  PRETIMETEMP where PRETIMETEMP.TYPE = ? AND LOWER(PRETIMETEMP.LOGIN_NAME)=? AND PRETIMETEMP.DOMAIN_NAME = ? AND PRETIMETEMP.HOST =? AND PRETIMETEMP.IP =? AND PRETIMETEMP.POLICY_NAME =? AND PRETIMETEMP.CA_RULE_NAME =?  ORDER BY TIME DESC");  
		}
		catch(Exception e)
		{
			logger.log(java.util.logging.Level.SEVERE,"Exception in getUserAttempts method ::",e);
		}
		return sq != null ? sq.toString() : null;
	}
	/**
	 * Seven placeholders: name, policy, application, module, host, IDP-initiated flag and IP.
	 * ACCESS_STATUS is returned under the name STATUS.
	 */
	private String getApplicationAccessAttempts() 
	{
		StringBuffer sq=null;
		try
		{	
			sq = new StringBuffer("SELECT AUDIT_ID, NAME, DOMAIN_NAME, POLICY_NAME, APPLICATION_NAME, MODULE, ERROR_MESSAGE, HOST, IP, ACCESS_STATUS as STATUS, TIME from ( ")
			.append(this.subQuery).append(")  RESULT_QUERY where RESULT_QUERY.NAME=? AND RESULT_QUERY.POLICY_NAME =? AND RESULT_QUERY.APPLICATION_NAME =? AND RESULT_QUERY.MODULE =? AND RESULT_QUERY.HOST =? AND RESULT_QUERY.IS_IDP_INITIATED=? AND RESULT_QUERY.IP=? ORDER BY TIME DESC");  
		}
		catch(Exception e)
		{
			logger.log(java.util.logging.Level.SEVERE,"Exception in getApplicationAccessAttempts method :: "+e.getMessage(), e);
		}
		return sq != null ? sq.toString() : null;
	}
	/**
	 * Five placeholders: name, policy, application, host and IP. IS_SUCCESS is returned under the
	 * name STATUS.
	 */
	private String getUserProvisioningAttempts() 
	{
		StringBuffer sq=null;
		try
		{	
			sq = new StringBuffer("SELECT AUDIT_ID, NAME, DOMAIN_NAME, POLICY_NAME, APPLICATION_NAME, PROVISION_OPERATION, ERROR_MESSAGE, HOST, IP, IS_SUCCESS as STATUS, TIME from ( ")
			.append(this.subQuery).append(")  RESULT_QUERY where RESULT_QUERY.NAME=? AND RESULT_QUERY.POLICY_NAME =? AND RESULT_QUERY.APPLICATION_NAME =? AND RESULT_QUERY.HOST =? AND RESULT_QUERY.IP=? ORDER BY TIME DESC");  
		}
		catch(Exception e)
		{
			logger.log(java.util.logging.Level.SEVERE,"Exception in getUserProvisioningAttempts method :: "+e.getMessage(), e);
		}
		return sq != null ? sq.toString() : null;
	}
	
	/**
	 * Wraps the parent's count query. An empty parent result passes through unchanged.
	 */
	@Override
	public String getCountQuery(Map countQueryMap)
	{
		String cntQuery="";
		try
		{
			cntQuery=super.getCountQuery(countQueryMap);
			if(!cntQuery.equals(""))
			{
				String reportType=(String)countQueryMap.get("reportType");
				// The map value is compared with its single quotes included.
				if(reportType.equalsIgnoreCase("'MFA_VERIFICATION_FAILURE'"))
				{
					cntQuery="select count(*) from ("+cntQuery+") as count_table";
				}
				else
				{
					// Grouping by user_id and then counting rows gives the number of distinct
					// users. Three rows for user 1 and two for user 2 give a count of 2.
					cntQuery="select user_id from ("+cntQuery+") as number_attempts group by user_id";
					cntQuery="select count(user_id) from ("+cntQuery+") as count_table";
				}
			}
		}
		catch(Exception e)
		{
			logger.log(java.util.logging.Level.SEVERE,"Exception in getCountQuery method ::",e);
		}
		return cntQuery;
	}

	/**
	 * Numbers rows with ROW_NUMBER and keeps one page. With startIndex 20 and numOfObjects 10, it
	 * uses LIMIT 30 and keeps ROWNUM 21 to 30.
	 */
	@Override
	public String getNavigationQuery(String query, int numOfObjects, int startIndex, String sortColumn)
	{
		int endIndex = startIndex+numOfObjects;
		String sorting="";
		// Any "desc" anywhere in the lower-cased query makes the row numbering descending.
		if (query.toLowerCase().indexOf("desc") !=-1)
		{
			sorting = "DESC";
		}
		
		// Aliases cannot be used inside the window ORDER BY over a grouped query, so TIME and the
		// count columns are replaced by their aggregate expressions.
		if (sortColumn.equalsIgnoreCase("TIME"))
			sortColumn = "MAX(TIME)";
		else if (sortColumn.equalsIgnoreCase("NO_OF_ATTEMPT") || sortColumn.equalsIgnoreCase("SENT_COUNT"))
			sortColumn = "COUNT(*)";
		
		// Only the first SELECT gets the row number, which is the outer grouping query made by the
		// builders.
		query = query.replaceFirst("SELECT ", "SELECT ROW_NUMBER() OVER (ORDER BY "+sortColumn+" "+sorting+") AS ROWNUM, ");
		
		String finalQuery = "SELECT * FROM (" + query + " LIMIT "+ endIndex+") AS limitQuery WHERE limitQuery.ROWNUM BETWEEN " + (startIndex+1) +" AND " + endIndex;
		
		return finalQuery;
	}
	@Override
	public String moveOrRenameQuery(String tableName,String newTableName)
	{
		String sq = "ALTER TABLE "+tableName+" RENAME TO "+newTableName+"; ";		
		return sq;
	}
	
	/**
	 * ILIKE matches without regard to case, and any _ or % in the names acts as a wildcard.
	 */
	@Override
	public String getColumnExistQuery(String tableName,String columnName)
	{				
		String sql = "SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME ILIKE '"+tableName+"' AND COLUMN_NAME ILIKE '"+columnName+"';" ;         
		return sql;
	}
	
	/**
	 * Returns the DDL for four known audit tables and an empty string for any other name. CITEXT
	 * needs PostgreSQL's citext extension. The CHECK constraints cap text length the way a varchar
	 * limit would.
	 */
	public String createTableQuery(String tableName,String newFKName)
	{
		String createQuery = "";
		if(tableName.equalsIgnoreCase("SSPAudit"))
		{
			createQuery = "CREATE TABLE SSPAudit (LOGIN_ID bigint NOT NULL default '0', HOST CITEXT default NULL, CONSTRAINT SSPAUDIT_HOST_C CHECK(length(HOST::TEXT)<=255), IP CITEXT default NULL, CONSTRAINT SSPAUDIT_IP_C CHECK(length(IP::TEXT)<=100) , USER_ID bigint NOT NULL default '0', TIME bigint default '0', TYPE CITEXT default NULL, CONSTRAINT SSPAUDIT_TYPE_C CHECK(length(TYPE::TEXT)<=100) , STATUS int NOT NULL default '0', ERROR_MESSAGE CITEXT , CONSTRAINT SSPAUDIT_ERROR_MESSAGE_C CHECK(length(ERROR_MESSAGE::TEXT)<=2000), ACCESS_MODE CITEXT , CONSTRAINT SSPAUDIT_ACCESS_MODE_C CHECK(length(ACCESS_MODE::TEXT)<=20) , AUDIT_ID bigint NOT NULL, PRIMARY KEY  (AUDIT_ID), CONSTRAINT "+newFKName+" FOREIGN KEY (LOGIN_ID) REFERENCES AaaLogin (LOGIN_ID) ON DELETE CASCADE);";
			createQuery = createQuery + "CREATE INDEX HOSTIndex ON SSPAudit(HOST); CREATE INDEX IPIndex ON SSPAudit(IP);";
			// The index name for the foreign key column is derived from the constraint name, so
			// each constraint name gets its own index name.
			createQuery = createQuery + "CREATE INDEX "+getFKIndexName(newFKName)+" ON SSPAudit(LOGIN_ID);";
		}
		else if(tableName.equalsIgnoreCase("SSPNotificationAudit"))
		{
			createQuery = "CREATE TABLE SSPNotificationAudit (NAME CITEXT default NULL,CONSTRAINT SSPNotificationAudit_NAME_C CHECK(length(NAME::TEXT)<=50), DOMAIN_NAME CITEXT default NULL,CONSTRAINT SSPNotificationAudit_DOMAIN_NAME_C CHECK(length(DOMAIN_NAME::TEXT)<=250), NOTIFICATION_TYPE CITEXT NOT NULL,CONSTRAINT SSPNotificationAudit_NOTIFICATION_TYPE_C CHECK(length(NOTIFICATION_TYPE::TEXT)<=200), ACTION_NAME CITEXT NOT NULL,CONSTRAINT SSPNotificationAudit_ACTION_NAME_C CHECK(length(ACTION_NAME::TEXT)<=200), TIME bigint default '0', DELIVERED_TIME bigint NOT NULL default '0', ERROR_MESSAGE CITEXT,CONSTRAINT SSPNotificationAudit_ERROR_MESSAGE_C CHECK(length(ERROR_MESSAGE::TEXT)<=2000), AUDIT_ID bigint NOT NULL, PRIMARY KEY  (AUDIT_ID));";
			// These statements are joined with semicolons into one string, so they must run as a
			// multi-statement batch.
			createQuery = createQuery + "CREATE INDEX NAMEIndex ON SSPNotificationAudit(NAME);CREATE INDEX DOMAIN_NAMEIndex ON SSPNotificationAudit(DOMAIN_NAME);CREATE INDEX NOTIFICATION_TYPEIndex ON SSPNotificationAudit(NOTIFICATION_TYPE);CREATE INDEX ACTION_NAMEIndex ON SSPNotificationAudit(ACTION_NAME)";
		}
		else if (tableName.equalsIgnoreCase("SSPSTEMailAudit"))
		{
			// The only index here is the primary key, and rows are deleted when their
			// sspstedeliverystatus parent is deleted.
			createQuery = "CREATE TABLE SSPSTEMailAudit (AUDIT_ID bigint NOT NULL, USER_UNIQUE_ID bigint NOT NULL, OBJECT_GUID CITEXT,CONSTRAINT SSPSTEMailAudit_OBJECT_GUID_C CHECK(length(OBJECT_GUID::TEXT)<=2000), NAME CITEXT NOT NULL, CONSTRAINT SSPSTEMailAudit_NAME_C CHECK(length(NAME::TEXT)<=255), DOMAIN_NAME CITEXT, CONSTRAINT SSPSTEMailAudit_DOMAIN_NAME_C CHECK(length(DOMAIN_NAME::TEXT)<=2000), NOTIFICATION_TYPE CITEXT, CONSTRAINT SSPSTEMailAudit_NOTIFICATION_TYPE_C CHECK(length(NOTIFICATION_TYPE::TEXT)<=255), ACTION_NAME CITEXT, CONSTRAINT SSPSTEMailAudit_ACTION_NAME_C CHECK(length(ACTION_NAME::TEXT)<=255), TIME bigint NOT NULL default '-1', DELIVERED_TIME bigint NOT NULL default '-1', STATUS int NOT NULL, ERROR_MESSAGE CITEXT, CONSTRAINT SSPSTEMailAudit_ERROR_MESSAGE_C CHECK(length(ERROR_MESSAGE::TEXT)<=2000), PRIMARY KEY  (AUDIT_ID), CONSTRAINT "+newFKName+" FOREIGN KEY (USER_UNIQUE_ID) REFERENCES sspstedeliverystatus (USER_UNIQUE_ID) ON DELETE CASCADE)";
		}
		else if(tableName.equalsIgnoreCase("SSPUserAttemptsAudit"))
		{
			createQuery = "CREATE TABLE SSPUserAttemptsAudit (LOGIN_NAME CITEXT NOT NULL, CONSTRAINT SSPUserAttemptsAudit_LOGIN_NAME_C CHECK(length(LOGIN_NAME::TEXT)<=255), DOMAIN_NAME CITEXT default NULL, CONSTRAINT SSPUserAttemptsAudit_DOMAIN_NAME_C CHECK(length(DOMAIN_NAME::TEXT)<=250), HOST CITEXT default NULL, CONSTRAINT SSPUserAttemptsAudit_HOST_C CHECK(length(HOST::TEXT)<=255), IP CITEXT default NULL, CONSTRAINT SSPUserAttemptsAudit_IP_C CHECK(length(IP::TEXT)<=100), POLICY_NAME CITEXT default NULL, CONSTRAINT SSPUserAttemptsAudit_POLICY_NAME_C CHECK(length(POLICY_NAME::TEXT)<=250), CA_RULE_NAME CITEXT default NULL, CONSTRAINT SSPUserAttemptsAudit_CA_RULE_NAME_C CHECK(length(CA_RULE_NAME::TEXT)<=250), TIME bigint default '0', TYPE CITEXT default NULL, CONSTRAINT SSPUserAttemptsAudit_TYPE_C CHECK(length(TYPE::TEXT)<=100), STATUS int NOT NULL default '0', ERROR_MESSAGE CITEXT, CONSTRAINT SSPUserAttemptsAudit_ERROR_MESSAGE_C CHECK(length(ERROR_MESSAGE::TEXT)<=2000), ACCESS_MODE CITEXT, CONSTRAINT SSPUserAttemptsAudit_ACCESS_MODE_C CHECK(length(ACCESS_MODE::TEXT)<=20), AUDIT_ID bigint, PRIMARY KEY  (AUDIT_ID));";
			createQuery = createQuery + "CREATE INDEX LOGIN_NAMEIndex ON "+tableName+"(LOGIN_NAME);CREATE INDEX TYPEIndex ON "+tableName+"(TYPE);";
		}
		logger.log(java.util.logging.Level.INFO,"creating table for ..."+tableName+" & qry is :::"+createQuery);
		return createQuery;
	}
	
	public String getActionSubQuery(String baseTable, String auditType, long fromTime, long toTime)  
	{
		StringBuffer sql=null;
		try
		{
			// Joins the base table to AaaLogin on USER_ID and bounds TIME inclusively. baseTable
			// and auditType are inserted into the SQL text as given.
			sql = new StringBuffer("SELECT PERCENT AaaLogin.DOMAINNAME as DOMAIN_NAME, AaaLogin.NAME, ").append(baseTable).append(".LOGIN_ID, ").append(baseTable).append(".USER_ID, HOST, IP, TYPE, TIME AS TIME, AUDIT_ID FROM ").append(baseTable).append(" INNER JOIN AaaLogin ON (").append(baseTable).append(".USER_ID = AaaLogin.USER_ID) WHERE TIME BETWEEN ").append(fromTime).append(" AND ").append(toTime).append(" AND ( TYPE = '").append(auditType).append("' LIMIT 100)");
		}
		catch(Exception e)
		{
			logger.log(java.util.logging.Level.SEVERE,"Exception in getActionSubQuery method ::",e);
		}
		return sql != null ? sql.toString() : null;
	}
	
	public String getNotifySubQuery(String baseTable, long fromTime, long toTime)  
	{
		StringBuffer sql=null;
		try
		{
			// Every column is qualified with the base table name. The trailing space lets callers
			// append more conditions.
			sql = new StringBuffer("SELECT ").append(baseTable).append(".AUDIT_ID, ").append(baseTable).append(".DOMAIN_NAME, ").append(baseTable).append(".ERROR_MESSAGE, ").append(baseTable).append(".TIME, ").append(baseTable).append(".NOTIFICATION_TYPE, ").append(baseTable).append(".ACTION_NAME, ").append(baseTable).append(".NAME FROM ").append(baseTable).append(" WHERE TIME BETWEEN ").append(fromTime).append(" AND ").append(toTime).append(" ");
		}
		catch(Exception e)
		{
			logger.log(java.util.logging.Level.SEVERE,"Exception in getNotifySubQuery method ::",e);
		}
		return sql != null ? sql.toString() : null;
	}
	
	public String getFKIndexName(String name)
	{
		// The name's hash code is turned into text, and a minus sign becomes an underscore, so a
		// hash of -12345 gives IDX__12345.
		name = String.valueOf(name.hashCode()).replace("-", "_");
		return "IDX_"+name;
	}
	
	/**
	 * Resets and refills subQuery and wraps it with getUserAttemptsGroupByQuery. It returns null
	 * on an empty base query or on failure.
	 */
	public String userAttemptsAuditQuery(String reportType, JSONObject inputHash) 
	{
		String sq=null;
		try
		{
			if(this.subQuery.length() > 0)
				this.subQuery = new StringBuffer();			
			
			StringBuffer completeQuery = new StringBuffer();
			this.subQuery.append(super.generateQuery(reportType, inputHash));
			if(this.subQuery.length() > 0)
				sq = getUserAttemptsGroupByQuery(this.subQuery,inputHash);			
		}
		catch(Exception e)
		{
			logger.log(java.util.logging.Level.SEVERE,"Exception in userAttemptsAuditQuery method ::",e);
		}
		return sq;
	}
	/**
	 * Follows the same reset, fill and wrap sequence, with grouping from
	 * getApplicationAccessAuditGroupByQuery.
	 */
	public String applicationAccessAuditQuery(String reportType, JSONObject inputHash)
	{
		String selectQuery=null;
		try
		{
			if(this.subQuery.length() > 0)
				this.subQuery = new StringBuffer();	
			
			this.subQuery.append(super.generateQuery(reportType, inputHash));
			if(this.subQuery.length() > 0)
				selectQuery = getApplicationAccessAuditGroupByQuery(this.subQuery,inputHash);
		}
		catch(Exception e)
		{
			logger.log(java.util.logging.Level.SEVERE,"Exception in applicationAccessAuditQuery method :: "+e.getMessage(), e);
		}
		return selectQuery;
	}
	/**
	 * Follows the same sequence, with grouping from getUserProvisionAuditGroupByQuery.
	 */
	public String userProvisioningAuditQuery(String reportType, JSONObject inputHash)
	{
		String selectQuery=null;
		try
		{
			if(this.subQuery.length() > 0)
				this.subQuery = new StringBuffer();			
			
			this.subQuery.append(super.generateQuery(reportType, inputHash));
			if(this.subQuery.length() > 0)
				selectQuery = getUserProvisionAuditGroupByQuery(this.subQuery, inputHash);
		}
		catch(Exception e)
		{
			logger.log(java.util.logging.Level.SEVERE,"Exception in userProvisioningAuditQuery method :: "+e.getMessage(), e);
		}
		return selectQuery;			
	}
	public static void dumpFile(Connection con, String filePath, String tableName) {
		FileReader fileReader = null;
		try {
			// CopyManager needs the driver's own PostgreSQL connection. If the cast fails, the
			// exception is caught and logged like any other failure.
			CopyManager copyManager = new CopyManager((BaseConnection) con);
        	fileReader = new FileReader(filePath);
			// The file is streamed into COPY FROM STDIN as tab-separated rows in the table's
			// column order.
			String sql = "copy "+tableName+" from STDIN with delimiter as '\t'";
			// copyIn returns the number of rows loaded, which is logged at FINER.
			Long recordCount = copyManager.copyIn(sql, fileReader);
			logger.log(java.util.logging.Level.FINER,"Loaded {0} rows to Table {1}",new Object[]{recordCount.longValue(),tableName});
		} catch (Exception e) {
			logger.log(java.util.logging.Level.SEVERE,"Exception in dumpFile method ::", e);
		}finally
		{
			// The reader is closed even when the copy fails; a failure to close is logged.
			try
			{
				if(fileReader!=null)
					fileReader.close();
			}
			catch(Exception exp)
			{
				fileReader=null;
				logger.log(java.util.logging.Level.SEVERE,"Exception in dumpFile method " +" finally block ::",exp);
			}
		}
	}
	
}
