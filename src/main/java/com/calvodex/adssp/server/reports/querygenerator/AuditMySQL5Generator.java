/*
 * Builds MySQL SQL text for audit reports and fills per-audit status details for them.
 * generateQuery sends each report type to one of the *AuditQuery methods. Each of those fills the
 * shared subQuery buffer with the parent generator's base query and wraps it in a grouping and
 * sorting outer query. getPreviousAttemptQuery's helpers and getMFAFailureReportStatusQuery read
 * that same buffer, so generateQuery must run first on the same instance for the same report.
 * getStatusMessage runs a framed query, gathers its AUDIT_IDs, builds a status query for the
 * action type and stores the results in a caller-supplied map keyed by audit id.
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

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MySQL variant of the audit query generator; it overrides query building, status loading,
 * previous-attempt lookup and count wrapping from the parent.
 */
public class AuditMySQL5Generator extends AuditQueryGenerator {
    /**
     * Inner query text from the last super.generateQuery call. It is swapped for a new buffer
     * rather than cleared, and it stays in place after the wrapping methods return so the attempt
     * and failure-status queries can embed it.
     */
    private StringBuffer subQuery = new StringBuffer();

    private static Logger logger = Logger.getLogger(AuditMySQL5Generator.class.getName());
    /**
     * Matches the report type case-insensitively. MFA_USAGE and BACKUP_CODE_USAGE share one
     * builder, and any unmatched type goes to actionAuditQuery. The result is null when the chosen
     * builder hit an exception or produced nothing to wrap.
     */
    @Override
    public String generateQuery(String reportType, JSONObject inputHash)throws Exception
    {
    	String sqlQuery = "";
        if("USER_ATTEMPTS".equalsIgnoreCase(reportType)){
        	sqlQuery = userAttemptsAuditQuery(reportType, inputHash);
    	}
    	else if ("NOTIFICATION".equalsIgnoreCase(reportType)){
        	sqlQuery = notifyAuditQuery(reportType, inputHash);
        }else if("MFA_ENROLLMENT".equalsIgnoreCase(reportType)){
    		sqlQuery = MFAEnrollmentAuditQuery(reportType, inputHash);
    	}else if("MFA_USAGE".equalsIgnoreCase(reportType) || "BACKUP_CODE_USAGE".equalsIgnoreCase(reportType)){
    		sqlQuery = MFAUsageAuditQuery(reportType, inputHash);
    	}else if("APPLICATION_ACCESS".equalsIgnoreCase(reportType)){
        	sqlQuery = applicationAccessAuditQuery(reportType, inputHash);
    	}else if("USER_PROVISIONING".equalsIgnoreCase(reportType)){
        	sqlQuery = userProvisioningAuditQuery(reportType, inputHash);
    	}else{
            sqlQuery = actionAuditQuery(reportType, inputHash);
        }
    	// Logs the final SQL at INFO, including a null result.
    	logger.log(Level.INFO, sqlQuery);
        return sqlQuery;
    }

    /**
     * Wraps the base query so that each group of repeated attempts becomes one row. The result
     * stays null unless SORT_COLUMN is non-empty, because addSortColumn is the only assignment to
     * it.
     */
    public String actionAuditQuery(String reportType, JSONObject inputHash){
        String sq = null;
        try{
            // A non-empty buffer still holds the previous report's text, so a fresh buffer is
            // needed or the new base query would be appended after the old one.
            if(subQuery.length()>0){
                subQuery = new StringBuffer();
            }
            StringBuffer completeQuery = new StringBuffer();
            // If the base query is empty, the length check below skips wrapping and null is
            // returned.
            subQuery.append(super.generateQuery(reportType, inputHash));
            if(subQuery.length()>0)
            {
                // Groups on TYPE, NAME, IP, LOGIN_ID, USER_ID and HOST. Three attempts by one
                // login from the same host and IP with TIME 10, 20, 30 and AUDIT_ID 5, 6, 7 become
                // one row with TIME 30, AUDIT_ID 7 and NO_OF_ATTEMPT 3. The base query sits inside
                // two derived tables, TEMP1 and TEMP.
                completeQuery.append("SELECT LOGIN_ID, USER_ID, NAME, ERROR_MESSAGE, HOST, IP, TYPE, STATUS, MAX(TIME) as TIME, MAX(AUDIT_ID) AS AUDIT_ID, COUNT(*) as NO_OF_ATTEMPT from ( SELECT * FROM( ");
                completeQuery.append(subQuery);
	             completeQuery.append(")TEMP1 ORDER BY TIME DESC ) TEMP GROUP BY TEMP.TYPE,TEMP.NAME, TEMP.IP, TEMP.LOGIN_ID, TEMP.USER_ID,TEMP.HOST");

                String sortColumn = inputHash.optString("SORT_COLUMN");
                if( !StringUtil.isEmpty(sortColumn) ){
                    // optBoolean returns false when ASCENDING is absent, so the sort defaults to
                    // descending here.
                    boolean ascending = inputHash.optBoolean("ASCENDING");
                    sq =  addSortColumn(completeQuery.toString(), sortColumn, ascending);
                }
            }
        }
        catch(Exception e){
            // The exception is only logged, so the caller receives null and sees no exception.
            logger.log(Level.SEVERE, "Exception in  actionAuditQuery ::",e);
        }
        return sq;
    }
    
    /**
     * Collapses notifications into one row per action, notification type, name, schedule and
     * category. A null recipient shows as '-', and SENT_COUNT holds the number of sends in each
     * group.
     */
    public String notifyAuditQuery(String reportType, JSONObject inputHash)
    {
        String sq = null;
        
    	 try{
         if(subQuery.length()>0){
             this.subQuery = new StringBuffer();
         }
         StringBuffer completeQuery = new StringBuffer();
         
         	subQuery.append(super.generateQuery(reportType, inputHash));
         
             if(subQuery.length()>0)
             {
            	 // The base query text is closed directly by the ORDER BY appended below, inside a
            	 // single derived table TEMP.
            	 completeQuery.append("SELECT ERROR_MESSAGE, COALESCE(NOTIFICATION_SENT_TO, '-') AS NOTIFICATION_SENT_TO, MAX(TIME) as TIME,MAX(AUDIT_ID) AS AUDIT_ID, COUNT(*) as SENT_COUNT,SCHEDULE_NAME, ACTION_NAME,NOTIFICATION_CATEGORY, NAME, NOTIFICATION_TYPE from (");
            	 completeQuery.append(subQuery);
            	 completeQuery.append(" ORDER BY TIME DESC ) TEMP ");
            	 completeQuery.append(" GROUP BY TEMP.ACTION_NAME,TEMP.NOTIFICATION_TYPE,TEMP.NAME,TEMP.SCHEDULE_NAME,TEMP.NOTIFICATION_CATEGORY");

                 // As in actionAuditQuery, a missing SORT_COLUMN leaves the result null.
                 String sortColumn = inputHash.optString("SORT_COLUMN");
                 if( !StringUtil.isEmpty(sortColumn) ){
                     boolean ascending = inputHash.optBoolean("ASCENDING");
                     sq =  addSortColumn(completeQuery.toString(), sortColumn, ascending);
                 }
             }
         }
         catch(Exception e){
             logger.log(Level.SEVERE, " Exception in notifyAuditQuery ::",e);
         }
         return sq;

    }

    /**
     * Groups login attempts by TYPE, LOGIN_NAME, IP, DOMAIN_NAME, POLICY_NAME, CA_RULE_NAME and
     * HOST, returning the latest TIME, highest AUDIT_ID and attempt count for each group.
     */
    public String userAttemptsAuditQuery(String reportType, JSONObject inputHash)
    {
        String sq = null;

        try{
            if(this.subQuery.length()>0){
                this.subQuery = new StringBuffer();
            }
            StringBuffer completeQuery = new StringBuffer();
            subQuery.append(super.generateQuery(reportType, inputHash));
            if(subQuery.length()>0)
            {
                completeQuery.append("SELECT LOGIN_NAME, DOMAIN_NAME, POLICY_NAME, CA_RULE_NAME, HOST, IP, MAX(TIME) as TIME, TYPE, STATUS, ERROR_MESSAGE, MAX(AUDIT_ID) AS AUDIT_ID, COUNT(*) as NO_OF_ATTEMPT from (");
	             completeQuery.append(subQuery);
                completeQuery.append(" ORDER BY TIME DESC ) TEMP GROUP BY TEMP.TYPE, TEMP.LOGIN_NAME, TEMP.IP, TEMP.DOMAIN_NAME, TEMP.POLICY_NAME, TEMP.CA_RULE_NAME, TEMP.HOST");

                // Unlike the other builders, this one defaults to sorting on TIME ascending, so a
                // non-empty base query always yields a sorted result.
                String sortColumn = inputHash.optString("SORT_COLUMN", "TIME");
                boolean ascending = inputHash.optBoolean("ASCENDING", true);
                sq = addSortColumn(completeQuery.toString(), sortColumn, ascending);
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception in  userAttemptsAuditQuery",e);
        }
        return sq;
    }

    /**
     * Fills the shared buffer and passes it to the inherited application-access grouping helper.
     * Null is returned if the buffer is empty or an exception occurs.
     */
    public String applicationAccessAuditQuery( String reportType, JSONObject inputHash ){
        String selectQuery = null;
        try
        {
            if(subQuery.length() > 0)
            {
                subQuery = new StringBuffer();
            }
            subQuery.append(super.generateQuery(reportType, inputHash));
            if( subQuery.length() > 0 )
            {
                selectQuery = getApplicationAccessAuditGroupByQuery(subQuery, inputHash);
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in applicationAccessAuditQuery method :: "+ex.getMessage(), ex);
        }

        return selectQuery;
    }

    /**
     * Same pattern as applicationAccessAuditQuery, but uses the inherited user-provisioning
     * grouping helper.
     */
    public String userProvisioningAuditQuery( String reportType, JSONObject inputHash ){
        String selectQuery = null;
        try
        {
            if(subQuery.length() > 0)
            {
                subQuery = new StringBuffer();
            }
            subQuery.append(super.generateQuery(reportType, inputHash));
            if( subQuery.length() > 0 )
            {
            	selectQuery = getUserProvisionAuditGroupByQuery(subQuery, inputHash);
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in userProvisioningAuditQuery method :: "+ex.getMessage(), ex);
        }

        return selectQuery;
    }
    
    /**
     * Fills the shared buffer and passes it to the inherited MFA enrollment grouping helper. Any
     * exception is logged and null is returned.
     */
    public String MFAEnrollmentAuditQuery(String reportType, JSONObject inputHash)
    {
        String sq = null;
        
    	 try{
         if(subQuery.length()>0){
             this.subQuery = new StringBuffer();
         }
         subQuery.append(super.generateQuery(reportType, inputHash));
             if(subQuery.length()>0)
             {
            	 sq = getMFAEnrollmentAuditGroupByQuery(subQuery, inputHash);
             }
         }
         catch(Exception e){
             logger.log(Level.SEVERE, "Exception in MFAEnrollmentAuditQuery ::",e);
         }
         return sq;

    }
    
    /**
     * Serves both MFA_USAGE and BACKUP_CODE_USAGE. Unlike the enrollment path, it also passes
     * reportType to the grouping helper.
     */
    public String MFAUsageAuditQuery(String reportType, JSONObject inputHash)
    {
        String sq = null;
        
    	 try{
         if(subQuery.length()>0){
             this.subQuery = new StringBuffer();
         }
         subQuery.append(super.generateQuery(reportType, inputHash));
             if(subQuery.length()>0)
             {
            	 sq = getMFAUsageGroupByQuery(reportType, subQuery, inputHash);
             }
         }
         catch(Exception e){
             logger.log(Level.SEVERE, "Exception in MFAUsageAuditQuery ::",e);
         }
         return sq;

    }

    /**
     * Keys in statusMap differ by path. The NOTIFICATION and generic paths use Long audit ids,
     * while the REPORT_ID 118 path uses String audit ids read with getString. The connection,
     * statement and last result set are closed in finally, even after the early return in the
     * catch block.
     */
    @Override
    public void getStatusMessage(String framedQuery, Map statusMap, String actionType, JSONObject inputHash){
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSetObj = null;

        try {
        	RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            statement = connection.createStatement();
            // An empty framedQuery skips all querying and leaves statusMap untouched.
            if(!StringUtil.isEmpty( framedQuery )){
            	StringBuffer auditIds = new StringBuffer();

                // Collects every AUDIT_ID from the framed query into a comma-separated list such
                // as "7, 12, 15". This list becomes the IN (...) filter of the status query.
                resultSetObj = QueryUtil.executeQuery("Getting value from tables",statement, framedQuery, Boolean.valueOf(false));
                while(  resultSetObj.next() ){
                	Long auditId = null;
                	try{
                		if(auditIds.length() > 0){
                        	auditIds.append(", ");
                        }
                		// getLong returns 0 for a SQL NULL, so a row without an audit id adds 0 to
                		// the list.
                		auditId = resultSetObj.getLong("AUDIT_ID");
                		auditIds.append(auditId);
                	}catch(SQLException sqlEx){
                		// A bad row is logged and skipped, and reading continues with the next
                		// row.
                		logger.log(Level.INFO,"SQL Exception occured while iterating result set objects....."+sqlEx.getMessage());
                	}
                }
                String statusQuery = "";
                // With no audit ids, statusQuery stays empty and the second query below is not
                // run.
                if(auditIds.length() > 0){
                	if(actionType.equalsIgnoreCase("NOTIFICATION"))
                	{
                		statusQuery = getNotifyStatusQuery(inputHash, auditIds.toString());                		
                	}    
                	else if("MFA_ENROLLMENT".equalsIgnoreCase(actionType))
                	{
                		statusQuery = getMFAEnrollmentAuditStatusQuery("SSPMFAEnrollmentAudit", inputHash, auditIds.toString());
                	}
                	else if("MFA_USAGE".equalsIgnoreCase(actionType))
                	{
                		// For REPORT_ID 118 the status rows are read right away into a JSONObject
                		// per audit id that maps AUTHENTICATOR_ID to its message. Once this puts
                		// any entry into statusMap, the generic block below is skipped because it
                		// requires an empty map.
                		if(118 == inputHash.optInt("REPORT_ID")){                			
                			statusQuery = getMFAFailureReportStatusQuery(inputHash,framedQuery, auditIds.toString());
                			logger.log(Level.INFO, "MFA Failure statuse message query : "+statusQuery);
                			resultSetObj = QueryUtil.executeQuery("Getting MFA Verification failure value from tables",statement, statusQuery);
                			while( resultSetObj.next() ){
                            	
                            	String errorMsgValue = resultSetObj.getString("ERROR_MESSAGE");
                            	String authId = resultSetObj.getString("AUTHENTICATOR_ID");
                            	String auditId = resultSetObj.getString("AUDIT_ID");
                            	// Several authenticators can fail for one audit, so an existing
                            	// entry is extended rather than replaced.
                            	if(statusMap.containsKey(auditId)){
                            		JSONObject auditStatus = (JSONObject)statusMap.get(auditId);
                            		auditStatus.put(authId, errorMsgValue);
                            	}else{
                            		JSONObject auditStatus = new JSONObject();
                            		auditStatus.put(authId, errorMsgValue);
                            		statusMap.put(auditId, auditStatus);
                            	}               	
                			}
                		}else{
                			statusQuery = getMFAUsageAuditStatusQuery("SSPMFAAudit", inputHash, auditIds.toString());
                		}
                	}    
                	else if("BACKUP_CODE_USAGE".equalsIgnoreCase(actionType))
                	{
                		// Backup code usage has no status lookup, so the generic block below is
                		// skipped.
                		statusQuery = "";
                	}       
                	else if("APPLICATION_ACCESS".equalsIgnoreCase(actionType))
                	{
                		statusQuery = getApplicationAccessStatusQuery(inputHash, auditIds.toString());
                	}  
                	else if("USER_PROVISIONING".equalsIgnoreCase(actionType))
                	{
                		statusQuery = getUserProvisioningStatusQuery(inputHash, auditIds.toString());
                	} 
                	else 
                	{
                		// USER_ATTEMPTS reads statuses from SSPUserAttemptsAudit. Every other type
                		// that reaches this branch, including SSP_ACTION, reads from SSPAudit.
                		statusQuery = getAuditStatusQuery( "USER_ATTEMPTS".equalsIgnoreCase(actionType) ? "SSPUserAttemptsAudit" : "SSPAudit" , inputHash, auditIds.toString());
                	}
                }

                // Runs only when statusMap is still empty, so entries the caller already added, or
                // those from the 118 branch, are not mixed with these rows.
                if(!StringUtil.isEmpty( statusQuery ) && statusMap.isEmpty()){
                    resultSetObj = QueryUtil.executeQuery("Getting value from tables",statement, statusQuery);
                    while( resultSetObj.next() ){
                    	ArrayList statusList = new ArrayList<>();
                    	int statusValue = 1;
                    	Long auditIdValue = 0L;
                    	String errorMsgValue = "";
                    	String notificationSentTo = "";
                    	JSONObject notifyType = new JSONObject();
                    	try{	
                    		// For notifications, each audit id maps to a JSONObject of ACTION_NAME
                    		// to [message, recipient]. For example, audit 7 with an EMAIL row and
                    		// an SMS row becomes {EMAIL:[msg,"a"], SMS:[msg,"-"]}, built up across
                    		// rows through the lookup above.
                    		if(actionType.equalsIgnoreCase("NOTIFICATION")) 
                        	{
                    			errorMsgValue = resultSetObj.getString("ERROR_MESSAGE");                    			
                    			// A null recipient is stored as "-", the same placeholder the
                    			// grouped notification query uses.
                    			notificationSentTo = (resultSetObj.getObject("NOTIFICATION_SENT_TO") != null) ? resultSetObj.getString("NOTIFICATION_SENT_TO") : "-";
                            	auditIdValue = resultSetObj.getLong("AUDIT_ID");
                            	if (statusMap.get(auditIdValue) != null) 
                            	{
                            		notifyType = (JSONObject) statusMap.get(auditIdValue);
								}
                            	notifyType.put(resultSetObj.getString("ACTION_NAME"), new JSONArray().put(errorMsgValue).put(notificationSentTo));
								statusMap.put(auditIdValue, notifyType);
                        	}
                    		else
                    		{                        	
		                    	// For other types the list starts with ERROR_MESSAGE. An int
		                    	// STATUS follows for SSP_ACTION, USER_ATTEMPTS and the MFA types,
		                    	// and a boolean STATUS for application access and provisioning.
		                    	// Any other type gets only the message.
		                    	errorMsgValue = resultSetObj.getString("ERROR_MESSAGE");                    	
				    		    statusList.add(errorMsgValue);		    		
				    		    
	                    		if(actionType.equalsIgnoreCase("SSP_ACTION") || actionType.equalsIgnoreCase("USER_ATTEMPTS") || "MFA_ENROLLMENT".equalsIgnoreCase(actionType) || "MFA_USAGE".equalsIgnoreCase(actionType))
				    		    {
				    			    statusValue = resultSetObj.getInt("STATUS");				    			
				    			    statusList.add(statusValue);
				    		    }
	                    		else if(actionType.equalsIgnoreCase("APPLICATION_ACCESS") || actionType.equalsIgnoreCase("USER_PROVISIONING")){
	                    			statusList.add(resultSetObj.getBoolean("STATUS"));
	                    		}
	                    		auditIdValue = resultSetObj.getLong("AUDIT_ID");
	                    		// A later row with the same AUDIT_ID replaces the list stored by
	                    		// an earlier row.
	                    		statusMap.put(auditIdValue, statusList);
                    		}

                    	}catch(SQLException sqlEx){
                    		// A failing row is logged at INFO and skipped, so the other rows are
                    		// still stored.
                    		logger.log(Level.INFO,"SQL Exception occured while iterating result set objects....."+sqlEx.getMessage());
                    	}
                    }
                }
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception in getStatusMessage method ::",e);
            // Any other failure ends the method after logging, leaving whatever statusMap holds at
            // that point.
            return;
        }finally{
            DBUtil.closeQuietly(connection,resultSetObj,statement);
        }
    }

    /**
     * Unions the audit's archive lookup tables, taken from the SSPMETATABLE rows for the time
     * range, with the live table. Recipients are decrypted with AES_DECRYPT using the configured
     * ECTag value. The result is an empty string when no table exists or the isSSPSTEMAILAUDIT
     * path finds nothing.
     */
    public String getNotifyStatusQuery(JSONObject inputHash, String auditIds){
        StringBuffer statusQuery = new StringBuffer();
        try
        {
            long fromTime = inputHash.optLong("FROM_TIME");
            long toTime = inputHash.optLong("TO_TIME");
            boolean isSSPSTEMAILAUDIT = inputHash.optBoolean("isSSPSTEMAILAUDIT");
            
            // Without the flag, each existing archive table adds a segment ending in " UNION ALL
            // ", and the live SSPNotificationAudit segment closes the chain. For example, archives
            // A and B give A UNION ALL B UNION ALL SSPNotificationAudit.
            if(!isSSPSTEMAILAUDIT){
            	DataObject dataObject = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, "SSPNotificationAudit"));


                if(!dataObject.isEmpty())
                {
                    Iterator itr = dataObject.getRows("SSPMETATABLE");

                    while(itr.hasNext())
                    {
                        Row row = (Row)itr.next();
                        String lookUpTableName=(String)row.get("LOOKUP_TABLENAME");

                        // Tables named in the metadata but absent from the database are skipped.
                        if(ReportUtil.isAuditTableExist(lookUpTableName)) 
                        {
                        	statusQuery.append("SELECT ERROR_MESSAGE, AES_DECRYPT(NOTIFICATION_SENT_TO, '"+PersistenceInitializer.getConfigurationValue("ECTag")+"') AS NOTIFICATION_SENT_TO, AUDIT_ID,ACTION_NAME FROM ");
                            statusQuery.append(lookUpTableName);
                            statusQuery.append(" WHERE AUDIT_ID IN (");
                            statusQuery.append(auditIds);
                            statusQuery.append(") UNION ALL ");
                        }
                    }                
                }
                if(ReportUtil.isAuditTableExist("SSPNotificationAudit"))
                {
                	statusQuery.append("SELECT ERROR_MESSAGE, AES_DECRYPT(NOTIFICATION_SENT_TO, '"+PersistenceInitializer.getConfigurationValue("ECTag")+"') AS NOTIFICATION_SENT_TO, AUDIT_ID,ACTION_NAME FROM SSPNotificationAudit WHERE AUDIT_ID IN (");
                    statusQuery.append(auditIds);
                    statusQuery.append(")");
                }
            }
            
            // With the flag, the SSPSTEMailAudit archives and live table come first, then the
            // SSPNotificationAudit archives and live table. Here " UNION ALL " is placed before a
            // segment only when the buffer is already non-empty.
            if(isSSPSTEMAILAUDIT){
            	
            	DataObject backUpObj = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, "SSPSTEMailAudit"));
            	if(!backUpObj.isEmpty())
                { 
                	Iterator Itr = backUpObj.getRows("SSPMETATABLE");                                              
                    while(Itr.hasNext())
                    {
                        Row row = (Row)Itr.next();                                                    
                        String lookUpTableName=(String)row.get("LOOKUP_TABLENAME");                 
                        if(ReportUtil.isAuditTableExist(lookUpTableName)) 
                        {
                        	if(statusQuery.length() > 0)
                        	{
                        		statusQuery.append(" UNION ALL ");
                        	} 
                        	statusQuery.append(" SELECT ERROR_MESSAGE, AES_DECRYPT(NOTIFICATION_SENT_TO, '"+PersistenceInitializer.getConfigurationValue("ECTag")+"') AS NOTIFICATION_SENT_TO, AUDIT_ID,ACTION_NAME FROM ");
                            statusQuery.append(lookUpTableName);
                            statusQuery.append(" WHERE AUDIT_ID IN (");
                            statusQuery.append(auditIds);
                            statusQuery.append(")");
                        }
                    }
                }
            	if(ReportUtil.isAuditTableExist("SSPSTEMailAudit"))
                {
            		if(statusQuery.length() > 0)
                	{
                		statusQuery.append(" UNION ALL ");
                	} 
                	statusQuery.append(" SELECT ERROR_MESSAGE, AES_DECRYPT(NOTIFICATION_SENT_TO, '"+PersistenceInitializer.getConfigurationValue("ECTag")+"') AS NOTIFICATION_SENT_TO, AUDIT_ID,ACTION_NAME FROM SSPSTEMailAudit WHERE AUDIT_ID IN (");
                    statusQuery.append(auditIds);
                    statusQuery.append(")");
                }
            	
            	// Reuses the same variable for the notification metadata lookup over the same time
            	// range.
            	backUpObj = DBUtil.getPersistence().get(ReportUtil.metaDataQuery(fromTime, toTime, "SSPNotificationAudit"));
            	if(!backUpObj.isEmpty())
                { 
                	Iterator Itr = backUpObj.getRows("SSPMETATABLE");                                              
                    while(Itr.hasNext())
                    {
                        Row row = (Row)Itr.next();                                                    
                        String lookUpTableName=(String)row.get("LOOKUP_TABLENAME");                 
                        if(ReportUtil.isAuditTableExist(lookUpTableName)) 
                        {
                        	if(statusQuery.length() > 0)
                        	{
                        		statusQuery.append(" UNION ALL ");
                        	} 
                        	statusQuery.append(" SELECT ERROR_MESSAGE, AES_DECRYPT(NOTIFICATION_SENT_TO, '"+PersistenceInitializer.getConfigurationValue("ECTag")+"') AS NOTIFICATION_SENT_TO, AUDIT_ID,ACTION_NAME FROM ");
                            statusQuery.append(lookUpTableName);
                            statusQuery.append(" WHERE AUDIT_ID IN (");
                            statusQuery.append(auditIds);
                            statusQuery.append(")");
                        }
                    }
                }
            	if(ReportUtil.isAuditTableExist("SSPNotificationAudit"))
                {
            		if(statusQuery.length() > 0)
                	{
                		statusQuery.append(" UNION ALL ");
                	} 
                	statusQuery.append(" SELECT ERROR_MESSAGE, AES_DECRYPT(NOTIFICATION_SENT_TO, '"+PersistenceInitializer.getConfigurationValue("ECTag")+"') AS NOTIFICATION_SENT_TO, AUDIT_ID,ACTION_NAME FROM SSPNotificationAudit WHERE AUDIT_ID IN (");
                    statusQuery.append(auditIds);
                    statusQuery.append(")");
                }
            	
            }
        }
        catch(Exception e)
        {
            // On failure the buffer is returned as it stood, which may be partly built or empty.
            logger.log(Level.SEVERE, "Exception in getNotifyStatusQuery method ::", e);
        }
        return statusQuery.toString();
    }
    
    /**
     * Wraps either the caller's framed query, when EXPORT is true, or the shared subQuery from the
     * last generateQuery. It filters the wrapped query to the given audit ids and keeps one row
     * per audit, authenticator and message, with the latest failure time.
     */
    public String getMFAFailureReportStatusQuery(JSONObject reportData, String framedQuery, String auditIds)
    {
    	StringBuffer statusQuery = new StringBuffer();
        try{
        	statusQuery = new StringBuffer("SELECT AUDIT_ID, AUTHENTICATOR_ID, MAX(AUTH_FAILURE_TIME), STATUS_MESSAGE AS ERROR_MESSAGE FROM (");
        	statusQuery.append(reportData.optBoolean("EXPORT", false)?framedQuery:subQuery);
        	statusQuery.append(") MFA_FAILURE_QUERY WHERE MFA_FAILURE_QUERY.AUDIT_ID IN ("+auditIds.toString()+") GROUP BY AUDIT_ID, AUTHENTICATOR_ID, STATUS_MESSAGE");
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getMFAFailureReportStatusQuery method ::",e);
        }
        return statusQuery.toString();
    }

    /**
     * Returns parameterized SQL whose ? placeholders the caller binds in the order they appear.
     * BACKUP_CODE_USAGE has no branch of its own, so it falls through to getActionAttempts.
     */
    @Override
    public String getPreviousAttemptQuery(String reportType) {
    	String sqlQuery = "";
    	if("USER_ATTEMPTS".equalsIgnoreCase(reportType)){
    		sqlQuery = getUserAttempts();
    	}else if ("NOTIFICATION".equalsIgnoreCase(reportType)){
    		sqlQuery = getNotifyAttempts();
        }else if("MFA_ENROLLMENT".equalsIgnoreCase(reportType)){
        	sqlQuery = getMFAEnrollmentAttempts();
        }else if("MFA_USAGE".equalsIgnoreCase(reportType)){
        	sqlQuery = getMFAUsageAttempts();
        }else if("APPLICATION_ACCESS".equalsIgnoreCase(reportType)){
        	sqlQuery = getApplicationAccessAttempts();
        }else if("USER_PROVISIONING".equalsIgnoreCase(reportType)){
        	sqlQuery = getUserProvisioningAttempts();
        }else{
    		sqlQuery = getActionAttempts();
    	}
        return sqlQuery;
    }

    /**
     * Appends "AND TYPE= ?" directly after the base query text, so that text must end in a WHERE
     * clause that accepts one more condition. The binding order is TYPE, LOGIN_ID, USER_ID, HOST,
     * IP.
     */
    private String getActionAttempts(){
        StringBuffer sq = null;
        try{
        	sq = new StringBuffer("SELECT LOGIN_ID, ERROR_MESSAGE, USER_ID, HOST, IP, STATUS, TIME from ( ")
                    .append(this.subQuery)
                    .append("AND TYPE= ? )  PRETIMETEMP where PRETIMETEMP.LOGIN_ID=? AND PRETIMETEMP.USER_ID = ? AND PRETIMETEMP.HOST =? AND PRETIMETEMP.IP =? ORDER BY TIME DESC");
        }catch(Exception e) {
        	// On failure the stack trace is printed, sq stays null and null is returned.
        	e.printStackTrace();
        }
        return sq != null ? sq.toString() : null;
    }

    /**
     * The binding order is ACTION_NAME, NOTIFICATION_TYPE, NAME (compared case-insensitively),
     * SCHEDULE_NAME, NOTIFICATION_CATEGORY. The newest attempts come first.
     */
    private String getNotifyAttempts(){
        StringBuffer sq = null;
        try{
        	sq = new StringBuffer("SELECT AUDIT_ID, ERROR_MESSAGE, NOTIFICATION_SENT_TO, TIME, ACTION_NAME,NOTIFICATION_CATEGORY, SCHEDULE_NAME from ( ")
                    .append(this.subQuery)
                    .append(")  PRETIMETEMP WHERE  ACTION_NAME =? AND NOTIFICATION_TYPE = ?  AND LOWER(NAME) =LOWER(?) AND SCHEDULE_NAME = ? AND NOTIFICATION_CATEGORY = ? ")
                    .append(" ORDER BY TIME DESC");
        }
        catch(Exception e) {
			logger.log(Level.SEVERE,"Exception in getNotifyAttempts ",e);
        }
        return sq != null ? sq.toString() : null;
    }

    /**
     * The binding order is TYPE, LOGIN_NAME, DOMAIN_NAME, HOST, IP, POLICY_NAME, CA_RULE_NAME.
     * Only the column side of the login comparison is lowered, so the bound login name must
     * already be lower case to match.
     */
    private String getUserAttempts()
    {
        StringBuffer sq = null;
        try{
            sq = new StringBuffer("SELECT AUDIT_ID, LOGIN_NAME, DOMAIN_NAME, POLICY_NAME, CA_RULE_NAME, ERROR_MESSAGE, HOST, IP, STATUS, TIME from ( ")
            		.append(this.subQuery).append(")  PRETIMETEMP where TYPE= ? AND LOWER(PRETIMETEMP.LOGIN_NAME)=? AND PRETIMETEMP.DOMAIN_NAME = ? AND PRETIMETEMP.HOST =? AND PRETIMETEMP.IP =? AND PRETIMETEMP.POLICY_NAME =? AND PRETIMETEMP.CA_RULE_NAME =? ORDER BY TIME DESC");
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return sq != null ? sq.toString() : null;
    }
    
    /**
     * The binding order is NAME, POLICY_NAME, APPLICATION_NAME, MODULE, HOST, IS_IDP_INITIATED,
     * IP. ACCESS_STATUS is aliased to STATUS so callers can read every attempt type the same way.
     */
    private String getApplicationAccessAttempts()
    {
        StringBuffer sq = null;
        try
        {
        	sq = new StringBuffer("SELECT AUDIT_ID, NAME, DOMAIN_NAME, POLICY_NAME, APPLICATION_NAME, MODULE, ERROR_MESSAGE, HOST, IP, ACCESS_STATUS as STATUS, TIME from ( ");
            sq.append(subQuery).append(")  RESULT_QUERY where RESULT_QUERY.NAME=? AND RESULT_QUERY.POLICY_NAME =? AND RESULT_QUERY.APPLICATION_NAME =? AND RESULT_QUERY.MODULE =? AND RESULT_QUERY.HOST =? AND RESULT_QUERY.IS_IDP_INITIATED=? AND RESULT_QUERY.IP=? ORDER BY TIME DESC");
        }
        catch(Exception ex)
        {
        	logger.log(Level.SEVERE,"Exception in getApplicationAccessAttempts method :: "+ex.getMessage(), ex);
        }
        return sq != null ? sq.toString() : null;
    }
    
    /**
     * The binding order is NAME, POLICY_NAME, APPLICATION_NAME, HOST, IP. IS_SUCCESS is exposed as
     * STATUS.
     */
    private String getUserProvisioningAttempts()
    {
        StringBuffer sq = null;
        try
        {
        	sq = new StringBuffer("SELECT AUDIT_ID, NAME, DOMAIN_NAME, POLICY_NAME, APPLICATION_NAME, PROVISION_OPERATION, ERROR_MESSAGE, HOST, IP, IS_SUCCESS as STATUS, TIME from ( ");
            sq.append(subQuery).append(")  RESULT_QUERY where RESULT_QUERY.NAME=? AND RESULT_QUERY.POLICY_NAME =? AND RESULT_QUERY.APPLICATION_NAME =? AND RESULT_QUERY.HOST =? AND RESULT_QUERY.IP=? ORDER BY TIME DESC");
        }
        catch(Exception ex)
        {
        	logger.log(Level.SEVERE,"Exception in getUserProvisioningAttempts method :: "+ex.getMessage(), ex);
        }
        return sq != null ? sq.toString() : null;
    }
    
    /**
     * Six placeholders, bound in order: NAME, AUTHENTICATOR_CONFIG_NAME, ACCESS_MODE_DISPLAY_NAME,
     * ACCESS_HOST_NAME, MODULE_DISPLAY_NAME, ACCESS_IP. Attempts with the same TIME are ordered by
     * STATUS descending.
     */
    private String getMFAEnrollmentAttempts()
    {
        StringBuffer sq = null;
        try{
            sq = new StringBuffer("SELECT NAME, STATUS_MESSAGE  AS ERROR_MESSAGE, STATUS_TYPE AS STATUS,  TIME from ( ")
            		.append(subQuery).append(") RESULT_QUERY  WHERE (")
            		.append(" RESULT_QUERY.NAME = ?  AND RESULT_QUERY.AUTHENTICATOR_CONFIG_NAME = ?  AND RESULT_QUERY.ACCESS_MODE_DISPLAY_NAME = ?   AND RESULT_QUERY.ACCESS_HOST_NAME =? AND RESULT_QUERY.MODULE_DISPLAY_NAME =? AND RESULT_QUERY.ACCESS_IP =?) ORDER BY TIME DESC, STATUS DESC");
        }
        catch(Exception e){
        	logger.log(Level.SEVERE," Exception in getMFAEnrollmentAttempts ", e);
        }
        return sq != null ? sq.toString() : null;
    }

    /**
     * Same filters and binding order as the enrollment query, but AUTH_FAILURE_TIME is exposed as
     * TIME and used for ordering.
     */
    private String getMFAUsageAttempts()
    {
        StringBuffer sq = null;
        try{
            sq = new StringBuffer("SELECT NAME, STATUS_MESSAGE  AS ERROR_MESSAGE, STATUS_TYPE AS STATUS,  AUTH_FAILURE_TIME AS TIME from ( ")
            		.append(subQuery).append(") RESULT_QUERY WHERE ")
            		.append(" ( RESULT_QUERY.NAME = ?  AND RESULT_QUERY.AUTHENTICATOR_CONFIG_NAME = ?  AND RESULT_QUERY.ACCESS_MODE_DISPLAY_NAME = ?   AND RESULT_QUERY.ACCESS_HOST_NAME =? AND RESULT_QUERY.MODULE_DISPLAY_NAME =? AND RESULT_QUERY.ACCESS_IP =? ) ORDER BY TIME DESC, STATUS DESC");
        }
        catch(Exception e){
        	logger.log(Level.SEVERE," Exception in getMFAUsageAttempts ", e);
        }
        return sq != null ? sq.toString() : null;
    }
    
    /**
     * The following method is overridden to retrieve proper count result while executing the framed query based on the report type. 
     * @param countQueryMap
     * @return String countQuery
     */
    @Override
    public String getCountQuery(Map countQueryMap){
    	String cntQuery = "";
        try{
        	cntQuery = super.getCountQuery(countQueryMap);
        	if( !cntQuery.equals("") ){
        		String reportType = (String) countQueryMap.get("reportType");
        		// The match includes the single quotes, so the map's reportType must hold the
        		// quoted form 'MFA_VERIFICATION_FAILURE'.
        		if(reportType.equalsIgnoreCase("'MFA_VERIFICATION_FAILURE'")){
        			// MySQL has no FULL OUTER JOIN, so the query is rebuilt as its RIGHT JOIN form
        			// combined by UNION ALL with its LEFT JOIN form.
        			if(cntQuery.contains("FULL OUTER JOIN")){
        				String rightJoinQuery = new String(cntQuery);	
            			StringBuffer query = new StringBuffer();
            			query.append(rightJoinQuery.replace("FULL OUTER JOIN", "RIGHT JOIN"));
            			query.append(" UNION ALL ");
            			query.append(cntQuery.replace("FULL OUTER JOIN", "LEFT JOIN"));
            			cntQuery = new String(query.toString());
        			}
        			
            		// Counts every row of the verification-failure query.
            		cntQuery = "select count(*) from (" + cntQuery + ") as count_table";
        		}
        		else{
        			// Other reports count distinct users through grouping. For example, rows for
        			// users a, a, b, c, c form three groups, so the count is 3.
        			cntQuery = "select user_id from (" + cntQuery + ") as number_attempts group by user_id";
        			cntQuery = "select count(user_id) from (" + cntQuery + ") as count_table";        			
            	}
        	}
        }catch( Exception e ){
        	logger.log(Level.SEVERE,"Exception in getCountQuery ",e);
        }
        return cntQuery;
    }
}
