/*
 * Reads audit reports and writes audit entries for self-service actions, notification deliveries,
 * user attempts and account block or unblock events. Reads go through getAuditLogs, which gets a
 * query from the query generator, counts the full result on a separate thread when displaying, and
 * turns each row into a JSON object whose values are shaped by action type and column. The
 * notification, self-service, block and unblock writers each start a new thread per call, create
 * their audit table when it is absent, and write rows. The notification and self-service writers
 * also send a JSON copy to the log forwarder, built by setNotificationAuditProps or setAuditProps.
 * notifyDeliveryReport builds the nested Hashtable that addNotificationAuditLogs consumes, with
 * recipients grouped by status through updateNotificationDeliveryStatusDetails.
 */
package com.calvodex.adssp.server.audit;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.SelfServiceHandler;
import com.adventnet.sym.adsm.common.server.reports.AuditLog;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.ads.fw.onpremise.audit.AuditInterface;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.api.MetaTableHandler;
import com.calvodex.adssp.server.db.api.QueryGeneratorFactory;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.AuditMgmtUtil;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.reports.audit.BlockedUsersHistoryAuditReportHandler;
import com.calvodex.adssp.server.reports.querygenerator.AuditQueryGenerator;
import com.calvodex.adssp.server.reports.tableoperations.CreateAuditTable;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.workflow.WFConstants;
import com.calvodex.adssp.server.workflow.WorkflowConfigHandler;
import com.calvodex.idmf.fw.conditionalaccess.policies.CAPUtil;
import com.calvodex.idmf.fw.conditionalaccess.policies.ConditionalAccessPolicy;
import com.calvodex.idmf.fw.conditionalaccess.policies.ConditionalAccessSpecifier;
import com.calvodex.idmf.fw.iamapps.server.scim.IDMSCIMHandler;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * APIs to be used for audit logging
 **/
public class AuditAPI implements WFConstants, AuditInterface {
	
    /**
     * Declared volatile so that the double-checked locking in getInstance never hands another
     * thread a reference to a partly constructed instance.
     */
    private static volatile AuditAPI handler = null;

	/**
	 * Columns whose displayed value may already have been computed from the status map; in the
	 * last branch of the column loop, such a value is converted with the fixed type code 2000
	 * instead of being read again with the result set's column type.
	 */
	public static final List<String> AUDIT_EXCLUDE_COLUMN = Arrays.asList("ERROR_MESSAGE", "STATUS", "NO_OF_ATTEMPT", "SENT_COUNT", "NOTIFICATION_SENT_TO", "NOTIFICATION_CATEGORY");

	private static Logger logger = Logger.getLogger(AuditAPI.class.getName());

	/**
	 * The outer null check avoids taking the lock once the instance exists; the inner check stops
	 * two threads that both saw null from each creating an instance.
	 */
	public static AuditAPI getInstance(){
		if(handler == null){
			synchronized(AuditAPI.class){
				if(handler == null){					
					handler = new AuditAPI();					
				}
			}
		}
		return handler;
	}

    /**
	 * (opt)@ inputHash will have the input parameters
	 * (opt) @actionType - String specifiing which type of audit Report it is
	 * while disp report - format will not be specified
	 **/
	public static JSONObject getAuditLogs(String actionType, JSONObject inputHash, String countColumn) {
		// Passing a null request object means the report type is read from FILE_FORMAT and
		// INHERIT_CHILD_OUS is left as the caller set it.
		return getAuditLogs(actionType, inputHash, countColumn, null);
	}
	
	/**
	 * Returns RESULTLIST (one JSON object per row), TOTALCOUNT and, when rows were read,
	 * SHOW_ATTEMPTS. Any exception is logged and whatever was filled so far is returned, which can
	 * be an empty object. The caller's inputHash is modified (ACTION_TYPE and possibly
	 * INHERIT_CHILD_OUS are written into it).
	 */
	public static JSONObject getAuditLogs(String actionType, JSONObject inputHash, String countColumn, JSONObject requestObject) {
		JSONObject resultHash = new JSONObject();
		Map statusMap;
		Connection connection = null;
		Statement statement = null;
	    ResultSet resultSetObj = null;
	    boolean showAttempts = false;
	    
		try {
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(); 
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			
			// optInt yields 0 when REPORT_ID is absent, so a missing id matches none of the
			// report-specific branches below.
			Integer reportId = inputHash.optInt("REPORT_ID");
			// The generator reads the action type from the same object, so it must be stored
			// before any query is generated.
			inputHash.put("ACTION_TYPE", actionType);
			new QueryGeneratorFactory();
			AuditQueryGenerator qgObj = QueryGeneratorFactory.getInstance();
			String framedQuery = null;
			String navigateQuery = null;
			Future countFeature = null;
			statement = connection.createStatement();
			ArrayList resultList;
			
			// EXPORT is required and must be a Boolean; JSONObject.get throws when it is missing,
			// the outer catch logs it, and an empty result is returned.
			boolean export = (Boolean)inputHash.get("EXPORT");
			String reportType = "";
			if (requestObject != null) {
				reportType = requestObject.optString("REPORT_TYPE", "");
				// The request flag is negated, so a missing DONT_INHERIT_OUS means child OUs are
				// inherited.
				inputHash.put("INHERIT_CHILD_OUS", !(requestObject.optBoolean("DONT_INHERIT_OUS", false)));
			}
			else {
				// Without a request object the file format doubles as the report type, defaulting
				// to "-", which matches none of the spreadsheet formats checked before values are
				// stored.
				reportType = inputHash.optString("FILE_FORMAT", "-");
			}
			
			if (export) {
				// MFA_USAGE exports for any report other than 118 reuse the display query instead
				// of the export query; either way the export path has no paging and no count task.
				if ("MFA_USAGE".equalsIgnoreCase(actionType) && 118 != inputHash.optInt("REPORT_ID")) {
					framedQuery = qgObj.generateQuery(actionType, inputHash);
				}
				else {
					framedQuery = qgObj.exportAuditQuery(actionType, inputHash);
				}
			} else {
				framedQuery = qgObj.generateQuery(actionType, inputHash);
				printLog("COUNT QUERY :::: ", framedQuery);
				if(!StringUtil.isEmpty(framedQuery)) {
					// The unpaged query is counted on its own thread while the paged query below
					// runs; the Future is read only when TOTALCOUNT is set, so the two queries
					// overlap.
					countFeature = Executors.newSingleThreadExecutor().submit(new AuditAPIAction(framedQuery));	
					// START_INDEX defaults to 0 and END_INDEX to 25, and END_INDEX is passed as
					// the number of rows: START_INDEX 50 with END_INDEX 25 asks the generator for
					// 25 rows starting at 50.
					int startIndex =inputHash.optInt("START_INDEX", 0);
					int numOfObjects = inputHash.optInt("END_INDEX", 25);
					String sortColumn = inputHash.optString("SORT_COLUMN");
					navigateQuery = qgObj.getNavigationQuery(framedQuery,numOfObjects, startIndex, sortColumn);
					// The count task already holds the unpaged text, so replacing framedQuery with
					// the paged version only changes what this thread executes.
					framedQuery = navigateQuery;
				}
			}
			logger.log(Level.INFO, "Current Report Id is :: " + reportId);		        	
			printLog("FRAMED QUERY EXEC :::::::::::::: ",framedQuery);
			
			statusMap = new HashMap();
			// Status messages are gathered only for display; in export statusMap stays empty, so
			// the whole status block inside the column loop is skipped.
			if (!export) {
				qgObj.getStatusMessage(framedQuery, statusMap, actionType, inputHash);
			}
			
			resultList = new ArrayList();
			if(!StringUtil.isEmpty(framedQuery)) {
				resultSetObj = QueryUtil.executeQuery("Getting value from tables", statement, framedQuery, false);
				ResultSetMetaData rsmd = resultSetObj.getMetaData();
			// Each row becomes one JSON object; the columns it gets are driven by COLUMN_LIST in
			// inputHash, not by the columns the query returned.
			while (resultSetObj.next()) {
					Long time =0L;
					JSONObject result = new JSONObject();
					// COLUMN_LIST is required; when it is absent the call on the null array fails,
					// and the outer catch returns only what was already built.
					JSONArray columnList = inputHash.optJSONArray("COLUMN_LIST");
					for (int i=0;i<columnList.length();i++) {
						String columnName = columnList.optJSONObject(i).optString("ATTRIB_COLUMN_NAME");
						// Every generated query must select AUDIT_ID, since it is the key into
						// statusMap for every column.
						Long auditId = resultSetObj.getLong("AUDIT_ID");
					    Object value = null;
					       // An SQLException on one column is logged and the loop goes on with the
					       // next column; the value reached before the failure is still stored
					       // below.
					       try {
					       if (!statusMap.isEmpty()) {
								// Status message column
							    if ("ERROR_MESSAGE".equalsIgnoreCase(columnName)) {
									// For notifications statusMap holds, per audit id, a
									// JSONObject keyed by ACTION_NAME whose array has the status
									// message at index 0 and the recipients at index 1.
									if(actionType.equalsIgnoreCase("NOTIFICATION")) {
										JSONObject notifyType = (JSONObject) statusMap.get(auditId);
										value = notifyType.optJSONArray(resultSetObj.getString("ACTION_NAME")).get(0);
									}
									else if(actionType.equalsIgnoreCase("APPLICATION_ACCESS") || actionType.equalsIgnoreCase("USER_PROVISIONING")) {
										// For these two action types the list holds the message
										// and a Boolean outcome; an empty message falls back to
										// the generic failed or success key and STATUS is set to 0
										// or 1 to match.
										ArrayList statusList = (ArrayList) statusMap.get(auditId);
										if (!((Boolean)statusList.get(1))) {
											value = !StringUtil.isEmpty((String)statusList.get(0)) ? (String)statusList.get(0) : "adssp.common.text.failed";
											result.put("STATUS", 0);
										} else {
											value = !StringUtil.isEmpty((String)statusList.get(0)) ? (String)statusList.get(0) : "adssp.common.text.success";
											result.put("STATUS", 1);
										}
									}
									else{
										// For other action types the list holds the message and an
										// optional status; when that status is null, STATUS
										// becomes 1 only if the message is the success key, else
										// 0. A missing entry leaves value null.
										ArrayList statusList = (ArrayList) statusMap.get(auditId);
										if (statusList != null) {
											value = statusList.get(0);
											Object statusType = statusList.get(1);
											// The no-such-account key is replaced by the
											// invalid-user key before display.
											if(value.toString().equalsIgnoreCase("adssp.login.common.error.no_such_account_for_choosen_domain")){
												value = "adssp.login.error.invalid_user";
											}
											result.put("STATUS", statusType != null ? statusType : (value.equals("adssp.common.text.success") ? 1 : 0));
										}
									}
								}
							    /*General messages*/
							    else if("STATUS".equalsIgnoreCase(columnName) && (actionType.equalsIgnoreCase("SSP_ACTION") || actionType.equalsIgnoreCase("USER_ATTEMPTS") || actionType.equalsIgnoreCase("NOTIFICATION"))) {
									if(actionType.equalsIgnoreCase("SSP_ACTION") || actionType.equalsIgnoreCase("USER_ATTEMPTS")) {
										// For these two action types the status stored at index 1
										// of the list is shown directly as the STATUS column.
										ArrayList statusList = (ArrayList) statusMap.get(auditId);
										if (statusList != null) {
											value = statusList.get(1);
										}
									}
									else if(actionType.equalsIgnoreCase("NOTIFICATION")) {
										JSONObject notifyType = (JSONObject) statusMap.get(auditId);
										value = notifyType.optJSONArray(resultSetObj.getString("ACTION_NAME")).get(0);
										// A notification counts as delivered (1) when its message
										// is any of the three success keys; every other message
										// gives 0.
										value = ((String) value).equalsIgnoreCase("adssp.common.text.success") || ((String) value).equalsIgnoreCase("ads.push_notification.pn_sent_success_txt") || ((String) value).equalsIgnoreCase("adssp.reports.ste_delivery_rep_success") ? 1 : 0;
									}
								}
							    /* NOTIFICATION_SENT_TO Column*/
							    else if("NOTIFICATION_SENT_TO".equalsIgnoreCase(columnName) && actionType.equalsIgnoreCase("NOTIFICATION")) {
									JSONObject notifyType = (JSONObject) statusMap.get(auditId);
									value = notifyType.optJSONArray(resultSetObj.getString("ACTION_NAME")).get(1);
								}
					       }
					       // continue skips the rest of this column's iteration, so neither the
					       // value nor the per-column extras below are written for it: SENT_COUNT
					       // in exports and, for MFA_USAGE outside report 118, the authenticator
					       // name.
					       if ((columnName.equalsIgnoreCase("SENT_COUNT") && inputHash.optBoolean("EXPORT", false)) || ("MFA_USAGE".equalsIgnoreCase(actionType) && "AUTHENTICATOR_CONFIG_NAME".equalsIgnoreCase(columnName) && 118 != inputHash.optInt("REPORT_ID"))) {
								continue;
							}
					       else if("STATUS_MESSAGE".equalsIgnoreCase(columnName) && !export && 118 == inputHash.optInt("REPORT_ID")) {
								value = ((JSONObject)statusMap.get(String.valueOf(auditId))).optString(resultSetObj.getString("AUTHENTICATOR_ID"));
								result.put("STATUS", value.equals("adssp.common.text.success") ? 1 : 0);
							}
						    else if("STATUS_MESSAGE".equalsIgnoreCase(columnName)) {
								// Uses the status map entry when one exists; otherwise the raw
								// column is shown and STATUS is derived from whether it equals the
								// success key.
								ArrayList statusList = (ArrayList) statusMap.get(auditId);
								if (statusList != null) {
									value = statusList.get(0);
									result.put("STATUS", statusList.get(1));
								}
								else {
									value = resultSetObj.getString(columnName);
									result.put("STATUS", value.equals("adssp.common.text.success") ? 1 : 0);
								}					
							}
						    else if((columnName.equalsIgnoreCase("NO_OF_ATTEMPT") && resultSetObj.getLong("NO_OF_ATTEMPT") > 1) || (columnName.equalsIgnoreCase("SENT_COUNT") && resultSetObj.getLong("SENT_COUNT") > 1)) {
						    	result.put("SHOW_ATTEMPTS", true);
						    	showAttempts = true;
						    }
						    else if ((columnName.equalsIgnoreCase("POLICY_NAME")) || (columnName.equalsIgnoreCase("CA_RULE_NAME")) || (columnName.equalsIgnoreCase("NOTIFICATION_CATEGORY")) || (columnName.equalsIgnoreCase("SCHEDULE_NAME"))) {
						    	String policyName = resultSetObj.getString(columnName.toUpperCase());
						    	// Null or empty names are shown as "-".
						    	value = ((policyName != null) && (!policyName.isEmpty())) ? policyName : "-";
						    }
						    else if("TIME".equalsIgnoreCase(columnName)) {
						    	time = resultSetObj.getLong("TIME");
						    	// With a request object its own date format is used; otherwise the
						    	// custom format chosen by 1L with the bundle is applied.
						    	value = (requestObject != null) ? TimeZoneUtil.getTimeInCustomFormat(time, requestObject) : TimeZoneUtil.getTimeInCustomFormat(time, TimeZoneUtil.getCustomDateFormat(1L), rb);
						    }
						    else if(columnName.equalsIgnoreCase("ENROLLED_BY") && ("BACKUP_CODE_USAGE".equalsIgnoreCase(actionType) || "MFA_ENROLLMENT".equalsIgnoreCase(actionType))) {
								// The internal authentication domain is shown as its localized
								// label, any other domain by its own name.
								String domainName = CommonUtil.isADSSPDomain(resultSetObj.getString("ENROLLED_BY_DOMAIN_NAME")) ? rb.getString("adssp.common.text.adssp_authentication") : resultSetObj.getString("ENROLLED_BY_DOMAIN_NAME");		
								// The domain suffix is added when it is non-empty and the action
								// is not MFA_ENROLLMENT, or the domain is the internal one. For
								// example, BACKUP_CODE_USAGE with "admin" and "corp.local" gives
								// "admin (corp.local)", while MFA_ENROLLMENT with the same values
								// gives "admin".
								value = resultSetObj.getString(columnName) + ((!StringUtil.isEmpty(resultSetObj.getString("ENROLLED_BY_DOMAIN_NAME")) && (!"MFA_ENROLLMENT".equalsIgnoreCase(actionType) || CommonUtil.isADSSPDomain(resultSetObj.getString("ENROLLED_BY_DOMAIN_NAME")))) ? (" (" + domainName + ")") : "");
							}
						    else if(columnName.equalsIgnoreCase("AUTHENTICATOR_CONFIG_NAME")) {
							    value = resultSetObj.getString(columnName);
								value = value == null ? "-" : value; 
								// Custom TOTP names get a localized prefix unless the stored value
								// is already the generic heading key; SAML names are themselves
								// bundle keys and are resolved before the prefix is added.
								if(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID.equals(resultSetObj.getLong("AUTHENTICATOR_ID")) && !value.toString().equalsIgnoreCase("adssp.domain.enrollment.custom_totp_auth.heading")) {
									value = rb.getString("adss.mfa.module.authenticator.custom_totp_prefix") + value;
								}
								else if(MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID.equals(resultSetObj.getLong("AUTHENTICATOR_ID"))){
									value = rb.getString("adss.mfa.module.authenticator.custom_saml_prefix") + rb.getString(value.toString());
								}
							}
						    else if("IS_IDP_INITIATED".equalsIgnoreCase(columnName)) {
							    value = resultSetObj.getBoolean("IS_IDP_INITIATED") ? "idm.iamapps.custom.saml.idp_sso" : "idm.iamapps.custom.saml.sp_sso";
							}
						    else if("PROVISION_OPERATION".equalsIgnoreCase(columnName)) {
								value = resultSetObj.getLong("PROVISION_OPERATION") == IDMSCIMHandler.SCIM_OPERATION.CREATE_USER ? "adssp.reports.common.text_provisioning_create" : "-";
							}
							else {
						    	// Reached for every column not handled above; an excluded column
						    	// keeps the value the status block computed, and any other column
						    	// (or an excluded one still null) is read from the result set and
						    	// converted by its SQL column type.
						    	if(AUDIT_EXCLUDE_COLUMN.contains(columnName) && value != null) {
						    		value = CommonUtil.convertToType(value.toString(), 2000);
						    	}else{
									int colType = rsmd.getColumnType(resultSetObj.findColumn(columnName));
									value = CommonUtil.convertToType(resultSetObj.getString(columnName), colType);
								}
							}
					        
						    if (((actionType.equals("USER_ATTEMPTS")) || (actionType.equals("SSP_ACTION"))) && (columnName.equals("DOMAIN_NAME"))) {					        	
					        	/*Change Domain name to ADSSP Authentication when it is ADSSPDomain*/
					        	Object domainDisplayName = CommonUtil.isADSSPDomain(value.toString()) ? rb.getString("adssp.common.text.adssp_authentication") : value;
					        	value = export ? domainDisplayName : value;
					        	result.put("DOMAIN_DISPLAY_NAME", domainDisplayName);
					        } 
							// Notification rows show the label in both modes.
							if (actionType.equalsIgnoreCase("NOTIFICATION") && (columnName.equals("DOMAIN_NAME"))) {		
					        	value = CommonUtil.isADSSPDomain(value.toString()) ? rb.getString("adssp.common.text.adssp_authentication") : value;
					        }
					        }catch(SQLException SE){
					         printLog("SQL Exception occured while iterating result set objects.....",SE.getMessage());
					    	}

					        if(value != null){
								// Spreadsheet-bound values are passed through
								// StringUtil.escapeFormulaInjection; every value is stored as a
								// string and null values are left out of the row.
								if(reportType.equalsIgnoreCase("xls") || reportType.equalsIgnoreCase("csv") || reportType.equalsIgnoreCase("csvde") || reportType.equalsIgnoreCase("xlsx")) {
									value = StringUtil.escapeFormulaInjection(value.toString());
								}
								result.put(columnName, value.toString());
							}
							/*Assigning *_ID to baseClick redirection*/
							if("SSP_ACTION".equalsIgnoreCase(actionType)){
								result.put("LOGIN_ID", resultSetObj.getLong("LOGIN_ID"));
								result.put("USER_ID", resultSetObj.getLong("USER_ID"));
							}
							// Reports 103, 403 and 404 also carry the TYPE column with each row.
							if (103 == reportId || 403 == reportId || 404 == reportId) {
								result.put("TYPE", resultSetObj.getString("TYPE"));
							}
							// For report 130 on display the attempt count is always written as a
							// number, and more than one attempt sets both attempt flags.
							if (130 == inputHash.optInt("REPORT_ID") && !inputHash.optBoolean("EXPORT")){
								result.put("NO_OF_ATTEMPT",resultSetObj.getInt("NO_OF_ATTEMPT"));
								if (resultSetObj.getLong("NO_OF_ATTEMPT") > 1) {
									result.put("SHOW_ATTEMPTS", true);
					    			showAttempts = true;
								}
							}
					}
					
					// Reports with authenticator details get them as one formatted string when
					// exporting, and as an array plus its column descriptors when displaying, so
					// the UI can render a nested table.
					if(AuditMgmtUtil.AUTH_DETAILS_AVAILABLE_REPORTS.contains(inputHash.optInt("REPORT_ID")) && inputHash.optBoolean("EXPORT")) {
						result.put("AUTHENTICATOR_CONFIG_NAME", getAuthenticatorDetailsForExport(resultSetObj.getLong("AUDIT_ID"), resultSetObj, rb));
					}
					else if(AuditMgmtUtil.AUTH_DETAILS_AVAILABLE_REPORTS.contains(inputHash.optInt("REPORT_ID"))){
						JSONArray authDetails = getMFAUsageAuthenticatorDetails (resultSetObj.getLong("AUDIT_ID"), resultSetObj, rb);
						result.put("AUTHENTICATOR_AUDIT_DETAILS", authDetails);
						result.put("AUTH_COLUMNS_LIST", new JSONArray().put(new JSONObject().put("ATTRIB_COLUMN_NAME", "AUTHENTICATOR_CONFIG_NAME").put("ATTRIB_DISP_NAME", "adssp.reports.mfa_audit.authenticator"))
							.put(new JSONObject().put("ATTRIB_COLUMN_NAME", "TIME").put("ATTRIB_DISP_NAME", "adssp.reports.mfa_audit.access_time"))
							.put(new JSONObject().put("ATTRIB_COLUMN_NAME", "ACCESS_MODE_DISPLAY_NAME").put("ATTRIB_DISP_NAME", "adssp.reports.mfa_audit.endpoint_type"))
							.put(new JSONObject().put("ATTRIB_COLUMN_NAME", "ACCESS_IP").put("ATTRIB_DISP_NAME", "adssp.reports.agent_report.ip"))
							.put(new JSONObject().put("ATTRIB_COLUMN_NAME", "ACCESS_HOST_NAME").put("ATTRIB_DISP_NAME", "adssp.reports.mfa_audit.attemptedfrom"))
							.put(new JSONObject().put("ATTRIB_COLUMN_NAME", "STATUS_MESSAGE").put("ATTRIB_DISP_NAME", "adssp.reports.mfa_audit.status_message")));
					}
					/* getting the count column */
			    	Long countOccurence = 1L;
			    	try {
			    		// When the count column is not in the result set, the SQLException is
			    		// logged and the row's count stays 1.
			    		countOccurence = resultSetObj.getLong(countColumn);
			        } catch (SQLException SE) {
			        	printLog("SQL Exception occured while iterating result set objects.....", SE.getMessage());
			        }
			    	result.put(countColumn, countOccurence.toString());
				    resultList.add(result);
					}
				// True when any row set the attempt flag, so the report can decide whether to show
				// an attempts column.
				resultHash.put("SHOW_ATTEMPTS", showAttempts);
			   }
		    resultHash.putOpt("RESULTLIST", resultList);
			// TOTALCOUNT is 0 with no query, in export (no count task) or for a null count;
			// otherwise get blocks until the count task is done, and the second get returns the
			// same finished value.
			resultHash.put("TOTALCOUNT", (StringUtil.isEmpty(framedQuery) || countFeature== null || countFeature.get() == null ? 0 : countFeature.get()));

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting audit logs", e);
		} finally {
			// Closes everything this method opened, also after an exception; the count task closes
			// its own connection.
			DBUtil.closeQuietly(connection, resultSetObj, statement);
		}
		return resultHash;
	}
	/**
	 * Writes at INFO level, but only when the LogLevel parameter equals DEBUG, ignoring case.
	 */
	private static void printLog(String printName, String printValue) {
		String logLevel = ADSSPPersUtil.getSyMParameter("LogLevel");
		if(logLevel.equalsIgnoreCase("DEBUG"))
			logger.log(Level.INFO, printName + " :: " + printValue);
	}

	/**
	 * @param deliveryProps which contains mail details and delivery status
	 */
	public static void addNotificationAuditLogs(final Hashtable deliveryProps) {
		// Returns at once; the rows are written by the thread started at the end. deliveryProps
		// maps an object GUID to a Hashtable of one delivery's properties.
		logger.log(Level.FINEST, "Audit Logs for Mail notification"+deliveryProps);
		class Action extends Thread {
			Hashtable deliveryProps;

			Action(Hashtable deliveryProps) {
				this.deliveryProps = deliveryProps;
			}

			public void run() {
				try {

					ResourceBundleMgr.getInstance().getBundle();					
					Enumeration e = deliveryProps.keys();
					String tableName = "SSPNotificationAudit";

					// When the notification table is absent and cannot be created, none of the
					// entries are recorded.
					if(!ReportUtil.isAuditTableExist(tableName)){
						boolean createdSuccessfully = CreateAuditTable.create(tableName);
						if(!createdSuccessfully)
							return;
					}
					while(e.hasMoreElements()){						
						String objectGuid = (String)e.nextElement();
						Hashtable mailProps = (Hashtable)deliveryProps.get(objectGuid);
						Long deliveredTime = (Long)mailProps.get("DELIVERED_TIME");						
						 // Check whether the delivered time is available, if not set it to -1.	
						deliveredTime = deliveredTime == null ? -1L : deliveredTime;
						HashMap notificationAuditProps =  new HashMap();						

						notificationAuditProps.put("DOMAIN_NAME",(String)mailProps.get("DOMAIN_NAME"));
						notificationAuditProps.put("NAME",(String)mailProps.get("NAME"));
						notificationAuditProps.put("ACTION_NAME",(String)mailProps.get("ACTION_NAME"));
						// Missing category and schedule fall back to the end-user category and an
						// empty schedule name.
						notificationAuditProps.put("NOTIFICATION_CATEGORY",mailProps.getOrDefault("NOTIFICATION_CATEGORY", "adssp.reports.audit_report.notification_delivery_report.category.enduser"));
						notificationAuditProps.put("NOTIFICATION_TYPE", (String)(mailProps.get("NOTIFICATION_TYPE")));
						notificationAuditProps.put("TIME",(Long)mailProps.get("MAIL_SENT_TIME")); 
						notificationAuditProps.put("DELIVERED_TIME",  deliveredTime);												
						notificationAuditProps.put("SCHEDULE_NAME", mailProps.getOrDefault("SCHEDULE_NAME", ""));
						
						String domainList = "";
						// A non-empty DOMAIN_LIST makes setNotificationAuditProps write
						// DOMAIN_LIST instead of DOMAIN_NAME in the forwarded log.
						if(mailProps.get("DOMAIN_LIST") != null && !((String)mailProps.get("DOMAIN_LIST")).equalsIgnoreCase("")){
							domainList = (String)mailProps.get("DOMAIN_LIST");
						}
						// STATUS is required; a null status throws here and the catch ends the
						// processing of all remaining entries.
						String status=(String)mailProps.get("STATUS");
						// The rewrite changes only the STATUS in mailProps, which the forwarded
						// logs read; the stored ERROR_MESSAGE uses the local status read before
						// the rewrite.
						if(status.equals("550 5.4.6"))
							mailProps.put("STATUS", "adssp.common.text.unusual_activity");
						if(status.equals("adssp.common.text.success") || status.equals("ads.push_notification.pn_sent_success_txt")){
							notificationAuditProps.put("ERROR_MESSAGE",StringUtil.scriptEscape(status));
						}
						else{
							notificationAuditProps.put("ERROR_MESSAGE",StringUtil.scriptEscape(status));
						}						
						JSONObject sentToObjects = (JSONObject) (mailProps.get("NOTIFICATION_SENT_TO"));

						// With no recipients recorded, one row is written and one log is
						// forwarded, with "-" as the recipients.
						if(sentToObjects == null || sentToObjects.isEmpty()) {
							AuditOperation.getInstance(tableName).addAudit(notificationAuditProps);
							JSONObject jsonLog = AuditAPI.getInstance().setNotificationAuditProps((String)mailProps.get("NAME"), (String)mailProps.get("DOMAIN_NAME"), (String)mailProps.get("ACTION_NAME"), (String)(mailProps.get("NOTIFICATION_TYPE")), (Long)mailProps.get("MAIL_SENT_TIME"), deliveredTime, (String)mailProps.get("STATUS"), domainList, "-");
							LogForwarderAPI.getInstance().sendMessage(jsonLog);
						}
						else {							
							/**
							 * Status-Based mailIds will be stored as a hashmap, by which each status have valid mailIds list
							 * Iterating over the hashmap for each status, it construct DB query for each list and insert into audit DB
							 * */
							Iterator statusKey = sentToObjects.keys();
							// One row per status: the same property map is reused, so each pass
							// overwrites the recipients and the message. For example, {success:
							// [u1, u2], "550 5.4.6": [u3]} writes "u1,u2" with the success key and
							// "u3" with the unusual-activity key.
							while(statusKey.hasNext()) {
								String key = (String) statusKey.next();
								// Each value must be an ArrayList of strings, as built by
								// updateNotificationDeliveryStatusDetails.
								ArrayList sentTo  = (ArrayList) sentToObjects.get(key);
								key = key.equals("550 5.4.6") ? "adssp.common.text.unusual_activity" : key;
								notificationAuditProps.put("NOTIFICATION_SENT_TO",  String.join(",",sentTo));
								notificationAuditProps.put("ERROR_MESSAGE",StringUtil.scriptEscape(key));
								AuditOperation.getInstance(tableName).addAudit(notificationAuditProps);
								// The forwarded status is the entry's overall STATUS, not the
								// per-recipient key used for the row.
								JSONObject jsonLog = AuditAPI.getInstance().setNotificationAuditProps((String)mailProps.get("NAME"), (String)mailProps.get("DOMAIN_NAME"), (String)mailProps.get("ACTION_NAME"), (String)(mailProps.get("NOTIFICATION_TYPE")), (Long)mailProps.get("MAIL_SENT_TIME"), deliveredTime, (String)(mailProps.get("STATUS")), domainList, String.join(",",sentTo));
								LogForwarderAPI.getInstance().sendMessage(jsonLog);
							}
						}
					}						 
				} catch (Exception e) {
					// Any failure stops the processing of the remaining entries; nothing is
					// returned to the caller, who has already gone on.
					logger.log(Level.SEVERE, "Exception while adding audit logs", e);
				}				
			}			
		}
		Action acn = new Action(deliveryProps);
		acn.start();
	}
	
	/**
	 * @param loginName
	 * @param domainName
	 * @param objectGUID
	 * @param actionName
	 * @param notificationCategory
	 * @param type
	 * @param errMsg
	 * @param contact
	 */
	public static void notifyDeliveryReport(String loginName, String domainName, String objectGUID, String actionName, String notificationCategory, String type, String errMsg, String contact) {
		// Delegates with no schedule name, so the written row gets an empty schedule.
		notifyDeliveryReport(loginName, domainName, objectGUID, actionName, notificationCategory, type, errMsg, contact, null);
	}

	/**
	 * @param loginName
	 * @param domainName
	 * @param objectGUID
	 * @param actionName
	 * @param notificationCategory
	 * @param type
	 * @param errMsg
	 * @param contact
	 * @param scheduleName
	 */
	public static void notifyDeliveryReport(String loginName, String domainName, String objectGUID, String actionName, String notificationCategory, String type, String errMsg, String contact, String scheduleName) {
		Hashtable auditLogs = new Hashtable();
		Hashtable auditProps = new Hashtable();
		try{
			JSONObject sentToObject = new JSONObject();
			// With a null contact the recipient object stays empty, which leads to a single row
			// with "-" as the recipients.
			if(contact != null){
				AuditAPI.getInstance().updateNotificationDeliveryStatusDetails(sentToObject, errMsg, contact);
			}
			auditProps.put("ACTION_NAME", actionName);
			auditProps.put("NOTIFICATION_CATEGORY", notificationCategory);
			auditProps.put("DOMAIN_NAME", domainName);
			auditProps.put("NOTIFICATION_TYPE", type);
			// The send time is the time of this call.
			auditProps.put("MAIL_SENT_TIME", System.currentTimeMillis());
			auditProps.put("STATUS", errMsg);
			auditProps.put("NAME", loginName);
			auditProps.put("NOTIFICATION_SENT_TO", sentToObject);
			if(!StringUtil.isEmpty(scheduleName)) {
				auditProps.put("SCHEDULE_NAME", scheduleName);
			}
			// The outer table has a single entry, keyed by the object GUID, in the shape
			// addNotificationAuditLogs iterates.
			auditLogs.put(objectGUID, auditProps);
			AuditAPI.getInstance();
			AuditAPI.addNotificationAuditLogs(auditLogs);
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in notifyDeliveryReport method :: "+e.getMessage(), e);
		}
	}

	/**@param loginId 
	 * @param action 
	 * @param time
	 * @param host
	 * @param ip
	 * @param props
	 * @status status of change password (Success/ Failure)
	 * @param Error message 
	 */
	public void addAuditLog(Long loginId, Long userId, String action, long time, String host, String ip, Hashtable props, Integer status, String statusMessage){
		// Delegates with a null access mode, which the writer stores as the literal string "NULL".
		addAuditLog(loginId, userId, action, time, host, ip, props, status, statusMessage, null);
	}
	
	/**@param loginId 
	 * @param action 
	 * @param time
	 * @param host
	 * @param ip
	 * @param props
	 * @status status of change password (Success/ Failure)
	 * @param Error message 
	 */
	public void addAuditLog(Long loginId, Long userId, String action, long time, String host, String ip, Hashtable props, Integer status, String statusMessage, String accessMode) {
		// Returns at once; the row is written and forwarded on the thread started at the end.
		logger.log(Level.INFO,"Entered into addAuditLog !!");
		 class Action extends Thread
		    {
				Long loginId;
				Long userId;
				String action;
				long time;
				String host;
				String ip;
				Hashtable props;
				Integer status;
				String statusMessage;
				String accessMode;
		        Action(Long loginId, Long userId, String action, long time, String host, String ip, Hashtable props, Integer status, String statusMessage, String accessMode)
		        {
		        	this.loginId = loginId;
		        	this.userId = userId;
		        	this.action = action;
		        	this.time = time;
		        	this.host = host;
		        	this.ip = ip;
		        	this.props = props;
		        	this.status = status;
		        	this.statusMessage = statusMessage;
		        	this.accessMode = accessMode;
		        }
		        public void run()
		        {
		        	try {
						ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(); 
						Map result = new HashMap();
						String tableName = "SSPAudit";
						// Goes through the synchronized checker, so two of these threads on the
						// same instance cannot both try to create SSPAudit.
						boolean tableCreated = checkAndCreateAuditTable(tableName);

						if(!tableCreated)
							return;
						    
						HashMap sspAuditProps = new HashMap();		
						sspAuditProps.put("LOGIN_ID",loginId);
						sspAuditProps.put("USER_ID", userId);
						sspAuditProps.put("TIME",this.time);		
						sspAuditProps.put("TYPE",action);
						// The stored HOST and IP both come from resolving the ip argument through
						// AccessURLHandler.
						result = (HashMap) AccessURLHandler.getHostDetails(ip);
						sspAuditProps.put("HOST",(String)result.get("host"));
						sspAuditProps.put("IP",(String)result.get("ip"));
						sspAuditProps.put("STATUS",(Integer)status);	  
	
						if(accessMode != null){
							sspAuditProps.put("ACCESS_MODE", accessMode);  
						}else{
							sspAuditProps.put("ACCESS_MODE", "NULL");  
						}						
						// statusMessage must not be null; a null value throws here and the row is
						// not written.
						if(statusMessage.equals("adssp.common.text.success")){
							sspAuditProps.put("ERROR_MESSAGE",StringUtil.scriptEscape(statusMessage));
						}
						else{
							sspAuditProps.put("ERROR_MESSAGE",StringUtil.scriptEscape(statusMessage));
						}						
						AuditOperation.getInstance(tableName).addAudit(sspAuditProps);
						// Name and domain for the forwarded log are looked up by USER_ID, and the
						// status key is escaped before it is resolved through the bundle.
						Properties loginProp = com.calvodex.ads.fw.util.CommonUtil.getLoginProperties(userId, "USER_ID");
						JSONObject jsonLog = AuditAPI.getInstance().setAuditProps(loginProp.getProperty("NAME"),loginProp.getProperty("DOMAINNAME"),this.time, action, ip, (String)result.get("host"), accessMode, rb.getString(StringUtil.scriptEscape(statusMessage)));
						// Changed attributes are forwarded as the Hashtable's string form, only
						// when there are any.
						if(props!=null && !props.isEmpty()) {
							jsonLog.put("UPDATED_ATTRIBUTES",props.toString());
						}
			    		logger.log(Level.INFO,"calling logForwarder : "+jsonLog.toString());
						LogForwarderAPI.getInstance().sendMessage(jsonLog);
						
		        	} catch (Exception e) {
		        		logger.log(Level.SEVERE, "Exception in addAuditLog thread", e);
					}
		        	logger.log(Level.INFO,"End of addAuditLog !!");

		        }
		    }
		       Action acn = new Action(loginId, userId, action, time, host, ip, props, status, statusMessage, accessMode);
		       acn.start();
	
	}
	/**
	 * @param tableName
	 * @return 
	 */	
	public synchronized boolean checkAndCreateAuditTable(String tableName){
		/*Create table if not available*/
		if(!ReportUtil.isAuditTableExist(tableName)){				
			return CreateAuditTable.create(tableName);
		}
		return true;
	}
	
	/**
	 * @param loginName
	 * @param domainName
	 * @param time
	 * @param action
	 * @param ip
	 * @param host
	 * @param accessMode
	 * @param statusMessage
	 * @return - JSONObject
	 */
	public JSONObject setAuditProps(String loginName, String domainName, long time, String action, String ip, String hostname, String accessMode, String statusMessage){
		// Keys here use spaces ("LOGIN NAME", "DOMAIN NAME"). On an exception, such as a null
		// hostname or a missing bundle key, the error is logged and the partly filled object is
		// returned.
		JSONObject jsonLog = new JSONObject();
		try {
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(); 
			jsonLog.put("LOGIN NAME",loginName);
			jsonLog.put("DOMAIN NAME",domainName);
			jsonLog.put("TIME", time);
			jsonLog.put("DATE_TIME",TimeZoneUtil.getPresentDateTime(new JSONObject(),null));
			jsonLog.put("ACTION_NAME",rb.getString(action));
			// An empty hostname means the caller has not resolved it, so both host and IP are
			// taken from the lookup on ip.
			if(hostname.equalsIgnoreCase("")){
				Map result = (HashMap)AccessURLHandler.getHostDetails(ip);
				ip=(String)result.get("ip");
				hostname=(String)result.get("host");
			}
			jsonLog.put("HOST",hostname);
			jsonLog.put("IP", ip);
			if(accessMode!=null && !accessMode.equalsIgnoreCase("")){
				// Known access-mode codes are replaced by their localized labels; any other
				// non-empty code is forwarded unchanged, and a null or empty one leaves
				// ACCESS_MODE out.
				if(accessMode.equalsIgnoreCase("NApp_Android")){
					accessMode = rb.getString("adssp.reports.access_mode.android_app");
				}else if(accessMode.equalsIgnoreCase("MApp")){
					accessMode = rb.getString("adssp.reports.access_mode.mobile_site");
				}else if(accessMode.equalsIgnoreCase("NApp_IOS")){
					accessMode = rb.getString("adssp.reports.audit_report.notification.ios");
				}else if(accessMode.equalsIgnoreCase("WebPage")){
					accessMode = rb.getString("adssp.reports.access_mode.webpage");
				}else if("SyncAgent".equalsIgnoreCase(accessMode)){
					accessMode = rb.getString("adssp.reports.access_mode.syncAgent");
				}
				jsonLog.put("ACCESS_MODE", accessMode);
			}
			jsonLog.put("STATUS", rb.getString(statusMessage));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while setting auditProps", e);
		}
		return jsonLog;
	}

	/**
	 * @param loginName
	 * @param domainName
	 * @param actionName
	 * @param notificationType
	 * @param mailSentTime
	 * @param deliveredTime
	 * @param status
	 * @param domainList
	 * @param sentTo
	 * @return JSONObject which contains props of notification audit
	 */
	public JSONObject setNotificationAuditProps(String loginName, String domainName, String actionName, String notificationType, Long mailSentTime, Long deliveredTime, String status, String domainList, String sentTo){
		// domainList must not be null; an empty one writes DOMAIN_NAME, any other value writes
		// DOMAIN_LIST instead. A failure is logged and the partly filled object is returned.
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(); 
		JSONObject jsonLog = new JSONObject();
		try {			
			if(domainList.equalsIgnoreCase("")){
				jsonLog.put("DOMAIN_NAME",domainName);
			}
			else{
				jsonLog.put("DOMAIN_LIST",domainList);
			}
			jsonLog.put("NAME",loginName);
			jsonLog.put("ACTION_NAME",rb.getString(actionName));
			jsonLog.put("NOTIFICATION_TYPE",rb.getString(notificationType));
			jsonLog.put("TIME",mailSentTime);
			jsonLog.put("DATE_TIME", TimeZoneUtil.getPresentDateTime(new JSONObject(),null));
			jsonLog.put("DELIVERED_TIME",deliveredTime);	
			jsonLog.put("NOTIFICATION_SENT_TO", sentTo);
			jsonLog.put("STATUS",StringUtil.scriptEscape(rb.getString(status)));			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while setting notification audit props", e);
		}
		return jsonLog;
	}

	/**
	 * @param dName
	 * @param usersList
	 * @param actionName
	 * @param currentTimeMillis
	 * @return JSONObject with the bulk audits prop like domain_name, users_list etc.
	 */
	public JSONObject setBulkAuditProps(String dName, String usersList, String actionName, long currentTimeMillis){
		// TIME is the moment of this call; the action name is resolved through the bundle.
		ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(); 
		JSONObject jsonLog = new JSONObject();
		try {		
			jsonLog.put("DOMAIN_NAME",dName);
			jsonLog.put("USERS_LIST",usersList.toString());
			jsonLog.put("ACTION_NAME", rb.getString(actionName));
			jsonLog.put("TIME",System.currentTimeMillis());
			jsonLog.put("DATE_TIME", TimeZoneUtil.getPresentDateTime(new JSONObject(),null));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while setting bulk audit props", e);
		}
		return jsonLog;
	}

	/**
	 * @param ip
	 * @param accessMode
	 * @param loginName
	 * @param domainName
	 * @param auditType
	 * @param errMsg
	 * @param status
	 * @param policyId
	 */
	public void addUserAttemptsAuditLog(String ip, String accessMode, String loginName, String domainName, String auditType, String errMsg, int status, Long policyId){
		// Delegates with the current time as the attempt time.
		addUserAttemptsAuditLog(ip, accessMode, loginName, domainName, auditType, errMsg, System.currentTimeMillis(), status, policyId);
	}

	/**
	 * @param ip
	 * @param accessMode
	 * @param loginName
	 * @param domainName
	 * @param auditType
	 * @param errMsg
	 * @param time
	 * @param status
	 * @param policyId
	 */
	public void addUserAttemptsAuditLog(String ip, String accessMode, String loginName, String domainName, String auditType, String errMsg, Long time, int status, Long policyId) {
		try {
			logger.log(Level.INFO, "User attempts Audit :: LoginName : "+ loginName + " DomainName : " + domainName + " AuditType : "+auditType +" ErrorMessage : "+errMsg);
			String policyName = "-";
			String CARuleName = "-";
			// A null policy id triggers a lookup: the technician policy for the internal
			// authentication domain name, else the user's policy by domain and login; a positive
			// id is resolved directly, and zero or a negative id keeps "-".
			if (policyId == null) {
				Long auditPolicyId = null;
				if("ADSelfService Plus Authentication".equals(domainName)) {
					auditPolicyId = PolicyHandler.getTechnicianPolicyID();
				}
				else {
					auditPolicyId = PolicyHandler.getPolicyId(domainName, loginName);
				}
				policyName = auditPolicyId!=null ? PolicyHandler.getPolicyName(auditPolicyId) : policyName;
			}
			else if (policyId > 0) {
				policyName = PolicyHandler.getPolicyName(policyId);
			}
			// The rule name comes from the currently active access specifier only when conditional
			// access is on; otherwise "-" is kept.
			if(CAPUtil.isCondtionalAccessEnabled()) {
				ConditionalAccessSpecifier CASpecifier = PolicyHandler.getPolicyAccessSpecifier();
				if (CASpecifier != null) {
					ConditionalAccessPolicy CAPolicy = CASpecifier.getConditionalAccessPolicy();
					CARuleName = CAPolicy.getPolicyName();
				}
			}
			// The write is done synchronously by AuditLog; failures are logged and not passed to
			// the caller.
			AuditLog.addUserAttemptsAuditLog(loginName, domainName, auditType, errMsg, time, status, ip, accessMode, policyName, CARuleName);
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while adding user attempt audit log", e);
		}
	}
		
	/**
	 * @input params - JSONArray which contains the workflow message details with action IDs, status etc
	 * audit for all self-service related actions from the workflow requests is logged
	 */
	public static void updateWorkflowAudit(JSONArray updatedRequests) {
		try{
			if(updatedRequests != null){	
				for(int i=0; i < updatedRequests.length(); i++){	
					JSONObject request = (JSONObject) updatedRequests.getJSONObject(i);
					// A missing previous status becomes "", so the first status seen counts as a
					// change.
					String previousRequestStatus = request.has("REQUEST_STATUS_PREVIOUS") ? request.optString("REQUEST_STATUS_PREVIOUS", null) : "";
					String workflowStatus = request.optString("WORKFLOW_STATUS", null);
					String requestStatus = request.optString("REQUEST_STATUS", null);
					// Only self-update requests whose status has changed are audited; a missing
					// REQUEST_ACTION_TYPE throws here, and the catch ends the processing of the
					// remaining requests.
					if(request.optString("REQUEST_ACTION_TYPE", null).equals("adssp.config.admin_tools.helpdesk.action_self_update") && !previousRequestStatus.equalsIgnoreCase(requestStatus)){
						Long loginId = request.getLong("LOGIN_ID");
						Long userId = SelfServiceHandler.getUserId(loginId);
						JSONObject providerDetail = WorkflowConfigHandler.getProviderDetail(request.optString("WF_PROVIDER_ACTION_ID", null));
						// The provider's HOST, or "" without one, is used as both host and IP of
						// the audit entry.
						String host = providerDetail != null && providerDetail.has("HOST") ? providerDetail.optString("HOST", null) : "";
						// A closed and committed request is audited as success with status 1, a
						// rejected one with status -1; other status changes are not audited.
						if(requestStatus.equals("adssp.workflow.request_status.closed") && workflowStatus.equalsIgnoreCase("adssp.workflow.workflow_status.commited")){
							getInstance().addAuditLog(loginId, userId, "audit.action.self_update", request.getLong("UPDATED_TIME"), host, host, new Hashtable(), 1, "adssp.common.text.success", "WebPage");
						}
						else if(requestStatus.equals("adssp.workflow.request_status.rejected")){
							getInstance().addAuditLog(loginId, userId, "audit.action.self_update", request.getLong("UPDATED_TIME"), host, host, new Hashtable(), -1, "adssp.common.text.rejected", "WebPage");
						}
					}
				}
			}
		}catch(Exception e){
			// Logged at INFO, and the remaining requests are not processed.
			logger.log(Level.INFO,"",e);
		}	
	}
	
	/**
	 * @input params - auditId, authDetailsRs - MFA usage special details tableName
	 * @return - JSONArray authDetails get MFA auth special details from MFA audit details table
	 */
	public static JSONArray  getMFAUsageAuthenticatorDetails(Long auditId, ResultSet auditResultSet, ADSSPResourceBundle rb) {
		Connection connection = null;
		Statement statement = null;
	    ResultSet resultSetObj = null;
	    StringBuffer sql = new StringBuffer();
   
	    JSONArray authDetailsArray = new JSONArray();
	    try {
	    	
	    	// the authenticator audit table carries the same suffix as the base audit table
	    	String baseTableName = auditResultSet.getString("BASE_TABLE");
	    	// For example, base table SSPAudit_5 gives SSPAuthenticatorAudit_5, and a base name
	    	// without "_" gives the plain SSPAuthenticatorAudit.
	    	String authTableName = "SSPAuthenticatorAudit"+(baseTableName.contains("_") ? baseTableName.substring(baseTableName.lastIndexOf("_")) : "");
	    	
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			statement = connection.createStatement();
						
			// framing the structure based on the auth detail columns
			sql.append("SELECT ");
			for(int i=0;i<AuditMgmtUtil.MFA_USAGE_AUTH_DETAILS_COLUMNS.length;i++) {
				// The access-mode display name lives in the access-mode table joined below; every
				// other column comes from the authenticator table.
				if ("ACCESS_MODE_DISPLAY_NAME".equalsIgnoreCase(AuditMgmtUtil.MFA_USAGE_AUTH_DETAILS_COLUMNS[i]))  {
					sql.append("SSPMFAAccessMode" +"."+ AuditMgmtUtil.MFA_USAGE_AUTH_DETAILS_COLUMNS[i]);
				} else {
					sql.append(authTableName +"."+ AuditMgmtUtil.MFA_USAGE_AUTH_DETAILS_COLUMNS[i]);
				}
				sql.append(", ");
			}
			// Deleting from the last comma to the end also removes the space that followed it.
			sql.delete(sql.lastIndexOf(","), sql.length()); // delete the last comma
			sql.append(" FROM "+authTableName);
			sql.append(" INNER JOIN " +baseTableName+" on "+baseTableName+"."+ "AUDIT_ID"+" = "+authTableName+"."+"AUDIT_ID");
			sql.append(" INNER JOIN "+"SSPMFAAccessMode"+" on "+authTableName+"."+"ACCESS_MODE_ID"+" = "+"SSPMFAAccessMode"+"."+"ACCESS_MODE_ID");
						
			// The audit id is put into the SQL text as a quoted literal.
			sql.append(" WHERE "+ baseTableName+"."+"AUDIT_ID" +" = '").append(auditId).append("'");
			sql.append(" ORDER BY "+authTableName+".TIME ASC"); // order by time in ascending order to insertion order based on the audit IDs
					
			resultSetObj = QueryUtil.executeQuery("Getting Auth details for a audit ", statement, sql.toString(), false);
			while(resultSetObj.next()) {
				JSONObject authDetails = new JSONObject();
				for(String columnName: AuditMgmtUtil.MFA_USAGE_AUTH_DETAILS_COLUMNS) {				
					if("TIME".equalsIgnoreCase(columnName)) {
						authDetails.put(columnName,  TimeZoneUtil.getTimeInCustomFormat(resultSetObj.getLong("TIME"),TimeZoneUtil.getCustomDateFormat(1L),ResourceBundleMgr.getInstance().getBundle()));
					}
					else if ("AUTHENTICATOR_CONFIG_NAME".equalsIgnoreCase(columnName)) { // to get hold of the authenticator display name of the MFA usage details
						String authName = resultSetObj.getString(columnName);
						// The first configured column is read as the authenticator id and compared
						// with the known verification ids.
						if(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID.equals(resultSetObj.getLong(AuditMgmtUtil.MFA_USAGE_AUTH_DETAILS_COLUMNS[0]))) {
							authName = rb.getString("adss.mfa.module.authenticator.custom_totp_prefix") + authName;
						}
						if(MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID.equals(resultSetObj.getLong(AuditMgmtUtil.MFA_USAGE_AUTH_DETAILS_COLUMNS[0]))){
							// For SAML the stored name is itself a bundle key, so it is resolved
							// before the prefix is added.
							authName = rb.getString("adss.mfa.module.authenticator.custom_saml_prefix") + rb.getString(authName);
						}
						authDetails.put(columnName, authName);
					}
					else {
						authDetails.put(columnName, resultSetObj.getString(columnName));
					}
				}
				authDetailsArray.put(authDetails);
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, " Exception in getMFAUsageAuthenticatorDetails ", e);
		} 
		finally {
			DBUtil.closeQuietly(connection, resultSetObj, statement);
		}
		return authDetailsArray;
	}
	
	/**
	 * @input params - auditId,  authDetailsRs - MFA usage special details tableName
	 * @return - String authDetails get MFA auth special details from MFA audit details table in required format to export(excel format)
	 */
	public static String getAuthenticatorDetailsForExport(Long auditId, ResultSet auditResultSet,ADSSPResourceBundle rb)
	{
		Connection connection = null;
		Statement statement = null;
	    ResultSet resultSetObj = null;
	    StringBuffer sql = new StringBuffer();
   
	    StringBuffer authDetails = new StringBuffer();
	    try {
	    	
	    	// the authenticator audit table carries the same suffix as the base audit table
	    	String baseTableName = auditResultSet.getString("BASE_TABLE");
	    	String authTableName = "SSPAuthenticatorAudit"+(baseTableName.contains("_") ? baseTableName.substring(baseTableName.lastIndexOf("_")) : "");
	    			    	
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			statement = connection.createStatement();
			
			// framing the structure based on the auth detail columns
			sql.append("SELECT ");
			for(int i=0;i<AuditMgmtUtil.MFA_USAGE_AUTH_DETAILS_COLUMNS.length;i++) {
				if ("ACCESS_MODE_DISPLAY_NAME".equalsIgnoreCase(AuditMgmtUtil.MFA_USAGE_AUTH_DETAILS_COLUMNS[i]))  {
					sql.append("SSPMFAAccessMode" +"."+ AuditMgmtUtil.MFA_USAGE_AUTH_DETAILS_COLUMNS[i]);
				} else {
					sql.append(authTableName +"."+ AuditMgmtUtil.MFA_USAGE_AUTH_DETAILS_COLUMNS[i]);
				}
				sql.append(", ");
			}
			sql.delete(sql.lastIndexOf(","), sql.length()); // delete the last comma
			sql.append(" FROM "+authTableName);
			sql.append(" INNER JOIN " +baseTableName+" on "+baseTableName+"."+ "AUDIT_ID"+" = "+authTableName+"."+"AUDIT_ID");
			sql.append(" INNER JOIN "+"SSPMFAAccessMode"+" on "+authTableName+"."+"ACCESS_MODE_ID"+" = "+"SSPMFAAccessMode"+"."+"ACCESS_MODE_ID");
			
			sql.append(" WHERE "+ baseTableName+".AUDIT_ID = '").append(auditId).append("'");
			resultSetObj = QueryUtil.executeQuery("Getting Auth details for a audit ", statement, sql.toString(), false);
			while(resultSetObj.next()) {
			    // Starts at index 1 to leave out the authenticator id and also skips STATUS_TYPE;
			    // time is formatted, the name, status and access-mode columns are resolved through
			    // the bundle, and the rest are written raw.
			    for(int i=1;i<AuditMgmtUtil.MFA_USAGE_AUTH_DETAILS_COLUMNS.length;i++) { // skip the first column
			    	if(AuditMgmtUtil.MFA_USAGE_AUTH_DETAILS_COLUMNS[i].equalsIgnoreCase("STATUS_TYPE")) {
			    		continue;
			    	}
					if("TIME".equalsIgnoreCase(AuditMgmtUtil.MFA_USAGE_AUTH_DETAILS_COLUMNS[i]))
					{
						authDetails.append(TimeZoneUtil.getTimeInCustomFormat(resultSetObj.getLong("TIME"),TimeZoneUtil.getCustomDateFormat(1L),ResourceBundleMgr.getInstance().getBundle()));
					}
					else if (!("AUTHENTICATOR_CONFIG_NAME".equalsIgnoreCase(AuditMgmtUtil.MFA_USAGE_AUTH_DETAILS_COLUMNS[i])) && !("STATUS_MESSAGE".equalsIgnoreCase(AuditMgmtUtil.MFA_USAGE_AUTH_DETAILS_COLUMNS[i])) && !("ACCESS_MODE_DISPLAY_NAME".equalsIgnoreCase(AuditMgmtUtil.MFA_USAGE_AUTH_DETAILS_COLUMNS[i]))) {
						authDetails.append(resultSetObj.getString(AuditMgmtUtil.MFA_USAGE_AUTH_DETAILS_COLUMNS[i]));
					}
					else {      
						authDetails.append(rb.getString(resultSetObj.getString(AuditMgmtUtil.MFA_USAGE_AUTH_DETAILS_COLUMNS[i])));
					}			
					authDetails.append(" - ");
				}
			    // Removes the trailing separator, so fields A, B and C become "A - B - C".
			    authDetails.delete(authDetails.lastIndexOf(" - "), authDetails.length());
			    // Steps are separated by a blank line, with none after the last one.
			    if(!resultSetObj.isLast()){
			    	authDetails.append("\n\n");
			    }
					
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, " Exception in getAuthenticatorAuditResultSet method ", e);
		}
		finally {
			DBUtil.closeQuietly(connection, resultSetObj, statement);
		}  
		return authDetails.toString();		
	}
	
	/**
	 * Returns at once; one row is inserted on the thread started at the end.
	 */
	public void addBlockedUserAudit(Long loginId, Long policyId, Long blockedTime, Long unblockTime, int badAttemptsCount, Long resetAttemptsTime) {
		class Action extends Thread {

			private final Long loginId;
			private final Long policyId;
			private final Long blockedTime;
			private final Long unblockTime;
			private final int badAttemptsCount;
			private final Long resetAttemptsTime;

			Action(Long loginId, Long policyId, Long blockedTime, Long unblockTime, int badAttemptsCount, Long resetAttemptsTime) {
				this.loginId = loginId;
				this.policyId = policyId;
				this.blockedTime = blockedTime;
				this.unblockTime = unblockTime;
				// The stored count is one higher than the one passed in: 4 passed in gives 5
				// stored.
				this.badAttemptsCount = badAttemptsCount + 1;
				this.resetAttemptsTime = resetAttemptsTime;
			}

			@Override
			public void run() {
				try {
					String tableName = BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.getTableName();
					if(!ReportUtil.isAuditTableExist(tableName)){				
					boolean createdSuccessfully = CreateAuditTable.create(tableName);
					if(!createdSuccessfully)
						return;
					}

					// Name and domain are read from the user record for the login id, since the
					// row stores names rather than ids.
					Hashtable user = ADSSPUserHandler.getUser(loginId);
					String loginName = (String) user.get("NAME");
					String domainName = (String) user.get("DOMAIN_NAME");
					String policyName = PolicyHandler.getPolicyName(policyId);
					
					DataObject dO = DBUtil.getPersistence().constructDataObject();
					Row row = new Row(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.getTableName());
					row.set(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.NAME.getName(), loginName);
					row.set(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.DOMAIN_NAME.getName(), domainName);
					row.set(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.POLICY_NAME.getName(), policyName);
					row.set(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.BLOCKED_TIME.getName(), blockedTime);
					row.set(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.UNBLOCK_TIME.getName(), unblockTime);
					row.set(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.BAD_ATTEMPTS_COUNT.getName(), badAttemptsCount);
					row.set(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.ATTEMPTS_RESET_TIME.getName(), resetAttemptsTime);

					dO.addRow(row);
					// Writes the data object, which inserts the new row.
					DBUtil.getPersistence().update(dO);
				}
				catch(Exception e) {
					logger.log(Level.SEVERE, "Exception while adding userBlockingLog: "+ e.getMessage(), e);
				}
			}
		}

		Action action = new Action(loginId, policyId, blockedTime, unblockTime, badAttemptsCount, resetAttemptsTime);
		action.start();
	}
	
	/**
	 * Returns at once. The thread first updates matching rows in batches per domain, then updates
	 * any user not matched there one at a time, looking up the table that holds that user's block.
	 */
	public void addUserUnblockedAudit(String technician, List<Map<String, String>> usersToBeUnblocked) {
		class Action extends Thread {

			private final List<Map<String, String>> usersToBeUnblocked;

			Action(List<Map<String, String>> usersToBeUnblocked) {
				this.usersToBeUnblocked = usersToBeUnblocked;
			}

			@Override
			public void run() {
				try {
					String tableName = BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.getTableName();
					RelationalAPI relationalAPI = RelationalAPI.getInstance();
					
					List<Map<String, String>> allUsersList = new ArrayList();
					Connection connection = null;
					try {
						// Users are grouped by domain so each batch query needs only one domain
						// criterion.
						Map<String, List<Map<String,String>>> domainGroupedUsers = new HashMap<>();
						for(Map<String, String> user : usersToBeUnblocked){
							String domain = user.get(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.DOMAIN_NAME.getName());
							domainGroupedUsers.computeIfAbsent(domain, k -> new ArrayList<>()).add(user);
						}
						connection = relationalAPI.getConnection();
						for(Map.Entry<String, List<Map<String, String>>> entry : domainGroupedUsers.entrySet()){
							String domainName = entry.getKey();
							List<Map<String, String>> usersInDomain = entry.getValue();
							long currentSystemTime = System.currentTimeMillis();
							int batchSize = 500;
							// Batches of 500: 1200 users in one domain give batches covering
							// 0-499, 500-999 and 1000-1199.
							for(int i=0;i<usersInDomain.size(); i+=batchSize){
								List<String> userNames = new ArrayList();
								int length = Math.min((i + batchSize) , usersInDomain.size());
								for(int j=i; j < length; j++){
									Map<String, String> curUser = usersInDomain.get(j);
									// Every user is listed before the query; users whose rows are
									// found are removed below, so the list ends up holding the
									// users still to be updated one by one.
									allUsersList.add(curUser);
									userNames.add(curUser.get(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.NAME.getName()));
								}
								Criteria userNameCriteria = new Criteria(new Column(
										tableName, 
										BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.NAME.getName()), userNames.toArray(new String[0]), 8);
								Criteria domainNameCriteria = new Criteria(new Column(
										tableName, 
										BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.DOMAIN_NAME.getName()), domainName, 0);
								Criteria unblockTimeCriteria = new Criteria(new Column(
										tableName, 
										BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.UNBLOCK_TIME.getName()), currentSystemTime, 5);
								// The three criteria are combined with and: names in this batch,
								// this domain, and UNBLOCK_TIME compared with the batch's current
								// time.
								userNameCriteria = userNameCriteria.and(domainNameCriteria).and(unblockTimeCriteria);

								DataObject dataObject = DBUtil.getDataObject(tableName, userNameCriteria);
								Iterator itr = dataObject.getRows(tableName);
								while (itr.hasNext()) {
									Row currentRow = (Row) itr.next();
									String userName = String.valueOf(currentRow.get(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.NAME.getName()));
									// Removes the first user whose LOGIN_NAME matches the row;
									// break leaves the loop right after the removal, so the
									// iterator is not used after the list changed.
									for (Map user : allUsersList) {
										if (user.get("LOGIN_NAME").equals(userName)) {
											allUsersList.remove(user);
											break;
										}
									}
									currentRow.set(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.UNBLOCKED_BY.getName(), technician);
									// All rows of a batch share the same unblock time, taken once
									// per domain.
									currentRow.set(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.UNBLOCK_TIME.getName(), currentSystemTime);
									dataObject.updateRow(currentRow);
								}
								// One persistence update per batch writes all rows changed in it.
								DBUtil.getPersistence().update(dataObject);
							}
						}
					} catch (Exception e) {
						/* Users left in allUsersList are updated one row at a time below */
						logger.log(Level.SEVERE, "Exception occurred in construction of batch update statement while unblocking users ", e);
					} finally {
						CommonUtil.closeResources(connection);
					}

					// UNBLOCK_TIME and INVALID_ANS_TIME must be numeric strings; a parse error
					// ends the loop through the outer catch, skipping the remaining users.
					for (Map<String, String> user : allUsersList) {
						String loginName = user.get(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.NAME.getName());
						Long unblockTime = Long.valueOf(user.get(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.UNBLOCK_TIME.getName()));
						Long blockedTime = Long.valueOf(user.get("INVALID_ANS_TIME"));
						String domainName = user.get(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.DOMAIN_NAME.getName());

						JSONObject properties = new JSONObject();
						JSONArray columns = new JSONArray();
						// Asks for the tables covering the blocked-to-unblock time range whose
						// rows match the blocked time, name and domain; the last table returned is
						// used.
						properties.put("TABLE_NAME", tableName);
						properties.put("FROM_TIME", blockedTime);
						properties.put("TO_TIME", unblockTime);
						JSONObject criteria1 = new JSONObject();
						criteria1.put("COLUMN_NAME", BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.BLOCKED_TIME.getName());
						criteria1.put("COLUMN_VALUE", blockedTime);
						criteria1.put("COMPARATOR", 0);

						JSONObject criteria2 = new JSONObject();
						criteria2.put("COLUMN_NAME", BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.NAME.getName());
						criteria2.put("COLUMN_VALUE", loginName);
						criteria2.put("COMPARATOR", 0);

						JSONObject criteria3 = new JSONObject();
						criteria3.put("COLUMN_NAME", BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.DOMAIN_NAME.getName());
						criteria3.put("COLUMN_VALUE", domainName);
						criteria3.put("COMPARATOR", 0);

						columns.put(criteria1);
						columns.put(criteria2);
						columns.put(criteria3);
						properties.put("COLUMNS", columns);
						List<String> tableNames = MetaTableHandler.getLookUpTableNames(properties);
						if (!tableNames.isEmpty()) {
							// tableName is not reset per user, so when a lookup returns no tables
							// the table picked for the previous user, or the base table, is used.
							tableName = tableNames.get(tableNames.size()-1);
						}
						logger.log(Level.INFO, "Unblocking blocked user {0} present in the table: {1}", new Object[]{loginName+domainName, tableName});

						UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
						Criteria crit = new Criteria(new Column(tableName, BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.BLOCKED_TIME.getName()), blockedTime, 0);
						Criteria crit1 = new Criteria(new Column(tableName, BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.NAME.getName()), loginName, 0);
						Criteria crit2 = new Criteria(new Column(tableName, BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.DOMAIN_NAME.getName()), domainName, 0);
						crit = crit.and(crit1).and(crit2);
						updateQuery.setCriteria(crit);
						// Unlike the batched path, each user here gets its own current time as the
						// unblock time.
						updateQuery.setUpdateColumn(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.UNBLOCK_TIME.getName(), System.currentTimeMillis());
						updateQuery.setUpdateColumn(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.UNBLOCKED_BY.getName(), technician);
						DBUtil.getPersistence().update(updateQuery);
					}
				}
				catch(Exception e) {
					logger.log(Level.SEVERE, "Exception while adding unblock user audit "+ e.getMessage() + " "+ e);
				}
			}
		}

		Action action = new Action(usersToBeUnblocked);
		action.start();
	}

	/**
	 * @param loginName
	 * @param domainName
	 * @param dateTime
	 * @param actionName
	 * @param statusMsg
	 */
	public static void forwardLog(String loginName, String domainName, String dateTime, String actionName, String statusMsg){
		// Only forwards a log and writes no row; TIME is the moment of the call, while DATE_TIME
		// is whatever text the caller passes.
		Long currentTime = System.currentTimeMillis();
		JSONObject jsonLog = new JSONObject();
		jsonLog.put("LOGIN_NAME", loginName);
		jsonLog.put("DOMAIN_NAME", domainName);
		jsonLog.put("TIME", currentTime);
		jsonLog.put("DATE_TIME", dateTime);
		jsonLog.put("ACTION_NAME", actionName);
		jsonLog.put("STATUS", statusMsg);
		LogForwarderAPI.getInstance().sendMessage(jsonLog);
	}
	
	/**
	 * Counts the rows of the unpaged report query by reading every row; getAuditLogs runs it on
	 * its own thread and uses the result as TOTALCOUNT.
	 */
	public static class AuditAPIAction implements Callable {
		String queryToBeExecuted;
		Long rowCount = 0L;
		
		AuditAPIAction(String query){
			queryToBeExecuted = new String(query);
		}
		
		/**
		 * Errors during the query are logged and the rows counted so far are returned; a failure
		 * to open the connection or statement throws instead, which makes the Future's get throw
		 * in getAuditLogs.
		 */
		public Long call() throws Exception {
			Connection con = RelationalAPI.getInstance().getConnection();
			Statement statement = con.createStatement();
			ResultSet resultSetObj = null;
			try{
				resultSetObj = QueryUtil.executeQuery("Audit Data Count", statement,queryToBeExecuted, false);
				while (resultSetObj.next()) {
					rowCount++;
				}
			}catch(Exception e){
				logger.log(Level.SEVERE,"Exception while getting row count",e);
			}finally{
				com.calvodex.ads.fw.util.CommonUtil.closeSilently(new AutoCloseable[]{con, statement, resultSetObj});
			}
			logger.log(Level.INFO,"Current Audit Report Count :: "+rowCount);
			return rowCount;
		}
	}
	
	/**
	 *  Returns the count based on the Map of input obtained from the Request and stores them in an array .
	 *  @param	Map countQueryMap
	 *  @return	int[] reptCount
	 */
	public int[] getAuditCount(Map countQueryMap, boolean includeOUs)
	{
		Statement stmt = null;
		ResultSet rsltSet = null;
		Connection connect = null;
		// Each key is already wrapped in single quotes, and the last entry holds two quoted keys
		// separated by a comma.
		List<String> reportType = Arrays.asList("'audit.action.reset_pwd'","'audit.action.unlocked'","'audit.action.self_update'","'MFA_VERIFICATION_FAILURE'","'audit.action.change_pwd','adssp.audit.change_pwd.umcp'");
		// Indexed in step with reportType to choose the report whose OU mapping restricts each
		// count.
		int[] reportIds = { 101, 102,
				            103, 106,
				            106,
				            106,
				            108};
		int[] reptCount = new int[reportType.size()];
		String cntQuery= "";
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connect = relationalAPI.getConnection();  
			stmt = connect.createStatement();
			DatabaseMetaData dbm = connect.getMetaData();
			int dbVersion = dbm.getDatabaseMajorVersion();
			String dbName=dbm.getDatabaseProductName();
			String domainName = (String) countQueryMap.get("domain");
			for (int i=0;i<reportType.size();i++) {
				// countQueryMap is reused and modified for each report type, so the caller's map
				// ends up holding the last report's values.
				countQueryMap.put("reportType", reportType.get(i));
				/**
				 * For each of the report - check if the groups user belongs has any of the ous associated with them
				 */
				if(includeOUs && countQueryMap.containsKey("LOGIN_ID")) {
					Long loginId = Long.valueOf(String.valueOf(countQueryMap.get("LOGIN_ID")));
					boolean inheritChildOus = ReportHandler.isChildOUsInherited(loginId, (long) reportIds[i], domainName);
					ArrayList techOuList = com.adventnet.sym.adsm.common.server.reports.ReportHandler.getUserVsReportOUMapping(loginId, reportIds[i], String.valueOf(countQueryMap.get("domain")));
					if(techOuList != null && !techOuList.isEmpty()){
						// With child OUs inherited, the mapped OU list is reduced through
						// OUUtil.getParentOUs before it goes into the count query.
						techOuList = inheritChildOus ? OUUtil.getParentOUs(techOuList) : techOuList;
					}
					countQueryMap.put("OULIST", techOuList);
					countQueryMap.put("INHERIT_CHILD_OUS", inheritChildOus);
				}
				new QueryGeneratorFactory();
				AuditQueryGenerator cntObj=QueryGeneratorFactory.getInstance();
				cntQuery = cntObj.getCountQuery(countQueryMap);
				if (!cntQuery.equals("")) {
					rsltSet = com.adventnet.sym.adsm.common.server.util.QueryUtil.executeQuery("Getting count from tables", stmt,cntQuery);
					ResultSetMetaData rsmd = rsltSet.getMetaData();
					rsmd.getColumnName(1);
					rsltSet.next();
					// For MySQL with a major version below 5 the rows are counted instead of
					// parsed: previous steps back over the row just read, and the loop counts
					// every row.
					if("MySQL".equalsIgnoreCase(dbName) && dbVersion<5){
						int reportCnt=0;
						rsltSet.previous();
						while(rsltSet.next()){
							reportCnt++;
						}
						reptCount[i]=reportCnt;
					}else
						reptCount[i] = Integer.parseInt(rsltSet.getString(1));
				}
				else
					reptCount[i] = 0;
			}
    	} catch (Exception e) {
    		// On an exception the counts already filled are kept and the rest stay 0.
    		e.printStackTrace();
		} finally {
			try {
				if(stmt!=null) stmt.close();
				if(rsltSet!=null) rsltSet.close();
				if(connect!=null) connect.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return reptCount;
	}
	/**
	 * Same resolution as the other variant, but IP and access mode are read from the request, and
	 * there is no special case for the internal authentication domain; AuditLog records the time
	 * itself.
	 */
	public void addUserAttemptsAuditLog(HttpServletRequest request, String loginName, String domainName, String auditType, String errMsg, int status, Long policyId) throws OutOfMemoryError {
		try {
			logger.log(Level.INFO, "User attempts Audit :: LoginName : "+ loginName + " DomainName : " + domainName + " AuditType : "+auditType +" ErrorMessage : "+errMsg);
			String ipAddress = com.adventnet.sym.adsm.common.server.util.CommonUtil.getIPAddress(request);
			String accessMode = ReportUtil.getSSPAccessMode(request);
			String policyName = "-";
			String CARuleName = "-";
			if (policyId == null) {
				Long auditPolicyId = PolicyHandler.getPolicyId(domainName, loginName);
				policyName = auditPolicyId!=null ? PolicyHandler.getPolicyName(auditPolicyId) : policyName;
			}
			else if (policyId > 0) {
				policyName = PolicyHandler.getPolicyName(policyId);
			}
			if(CAPUtil.isCondtionalAccessEnabled()) {
				ConditionalAccessSpecifier CASpecifier = PolicyHandler.getPolicyAccessSpecifier();
				if (CASpecifier != null) {
					ConditionalAccessPolicy CAPolicy = CASpecifier.getConditionalAccessPolicy();
					CARuleName = CAPolicy.getPolicyName();
				}
			}
			AuditLog.addUserAttemptsAuditLog(loginName, domainName, auditType, errMsg, status, ipAddress, accessMode, policyName, CARuleName);	
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param status = Notification Delivery Status; contact = user's contact
	 * @param sentToObject = modify this object with status as key and contact as value
	 */
	public void updateNotificationDeliveryStatusDetails(JSONObject sentToObject, String status, String contact){
		// Mail and SMS success keys are merged into the generic success key, so all successful
		// contacts share one bucket.
		if(status.equalsIgnoreCase("adssp.common.text.mail_sent_success") || status.equalsIgnoreCase("adssp.common.text.smssent")){
			status = "adssp.common.text.success";
		}
		// Adds the contact to its status bucket once. For example, with an empty object, status
		// "adssp.common.text.smssent" and contact c1, the result is {"adssp.common.text.success":
		// [c1]}, and a second identical call changes nothing.
		ArrayList sentToContacts = sentToObject.has(status)  ? (ArrayList) sentToObject.opt(status) : new ArrayList();
		if(!sentToContacts.contains(contact)){
			sentToContacts.add(contact);
		}
		sentToObject.putOpt(status, sentToContacts);
	}
	
	/**
	 * @return notificationTypes: Notification types having i18n keys
	 */
	public JSONObject getNotificationTypes(){
		// Maps a notification type code to its i18n key; an unknown code later yields an empty
		// type through optString.
		JSONObject notificationTypes = new JSONObject();
		notificationTypes.put("MAIL","adssp.reports.audit_report.notification_delivery_report.mail");
		notificationTypes.put("SMS","adssp.reports.audit_report.notification_delivery_report.sms");
		notificationTypes.put("PUSH","adssp.reports.audit_report.notification_delivery_report.push_notification");
		return notificationTypes;
	}

	/**
	 * @param featureName - to check in which feature does this request come
	 * @param request- HttpServletRequest
	 * @param auditProps- JSONObject
	 * method to get set audit method
	 */
	public void updateAuditDetails(String featureName, HttpServletRequest request, JSONObject auditProps){
		// Only MDM_NOTIFICATION is handled; for any other feature name nothing is recorded.
		if("MDM_NOTIFICATION".equalsIgnoreCase(featureName)) {
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			auditProps.put("NOTIFICATION_NAME","adssp.mdm.installation.notification_name");
			// The schedule name arrives as a bundle key and is replaced by its localized text
			// before the audit.
			auditProps.put("SCHEDULE_NAME",rb.getString(auditProps.optString("SCHEDULE_NAME")));
			addNotificationAudit(auditProps);
		}
	}

	/**
	 * @param auditDetails JSON containing the response received from register/unregister method
	 */
	public void addNotificationAudit(JSONObject auditDetails){
		// The status is the nested error text when the response has an "error" object, otherwise
		// the success key.
		String statusMessage = auditDetails.has("error") ? auditDetails.optJSONObject("error").optString("error"): "adssp.common.text.success";
		JSONObject notificationTypes = getNotificationTypes();
		String mailIds = null;
		String toAddress = auditDetails.optString("TO_ADDRESSES");
		if(StringUtil.isValidEmailID(auditDetails.optString("TO_ADDRESSES"))){
			mailIds = toAddress;
		}
		// With no valid address and TO_ADDRESSES empty or "-", the status becomes the
		// invalid-contact key; an invalid but non-empty address keeps the status, and no recipient
		// is recorded.
		if(mailIds == null && (StringUtil.isEmpty(toAddress) || "-".equalsIgnoreCase(toAddress))){
			statusMessage = "adssp.reports.delivery_rep_invalid_contact.email";
		}
		String nType = auditDetails.optString("NOTIFICATION_TYPE");
		// A null mailIds makes notifyDeliveryReport skip grouping recipients, so the row is
		// written with "-" as the recipients.
		notifyDeliveryReport(auditDetails.optString("NAME"), auditDetails.optString("DOMAIN_NAME"), auditDetails.optString("OBJECT_GUID"), auditDetails.optString("NOTIFICATION_NAME"), "adssp.reports.audit_report.notification_delivery_report.category.enduser", notificationTypes.optString(nType), statusMessage, mailIds, auditDetails.optString("SCHEDULE_NAME"));

	}
	
}
