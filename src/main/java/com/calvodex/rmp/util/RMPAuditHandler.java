/*
 * Builds technician audit entries as JSON objects, stores them, and later updates or reads them
 * back. The prepare and fill methods assemble an entry and pass it to fillAuditDetails. That
 * method adds credential fields and a timestamp, then either forwards the entry to an external
 * handler found by reflection (ADMP or OMP integration) or inserts it into one of two tables. The
 * static block must run first: it picks activity id values by integration mode and resolves that
 * handler. Update methods find rows by UNIQUE_ID and rewrite STATUS or AUDIT_PARAMS.
 */
package com.calvodex.rmp.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.delegation.HDTRoleHandler;
import com.calvodex.rmp.gsuite.util.GConstants;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static; the only shared state is the fields set in the static block and the lock
 * around local inserts.
 */
public class RMPAuditHandler {
	/**
	 * Table for admin audits, keyed by AUDIT_ID; their parameters go to ADSHDDAuditParameters
	 * through updateAuditParams.
	 */
	public static final String TECHNICIAN_AUDIT = "ADSHDDAuditDetails";
	/**
	 * Table for activity audits, keyed by UNIQUE_ID; every update and lookup method in this class
	 * reads or writes it.
	 */
	public static final String TECHNICIAN_ACTIVITY = "RMPHDTActivityDetails";
	
	public static final Long RMP_TECHNICIAN = 1L;
	public static final Long RMP_TECHNICIAN_GROUP = 2L;
	public static final Long DOMAIN_VS_ROLES = 1L;
	
	/**
	 * Ids for technician operations, in the same Long form as the other ACTIVITY_TYPE_ID values.
	 */
	public static final Long TECHNICIAN_CREATED = 1L;
	public static final Long TECHNICIAN_MODIFIED = 2L;
	public static final Long TECHNICIAN_DELETED = 3L;
	public static final Long TECHNICIAN_ENABLED = 4L;
	public static final Long TECHNICIAN_DISABLED = 5L;
	
	/**
	 * Module ids written as MODULE_ID; fillAzureAuditObject always uses AZURE_AD and the settings
	 * audit always uses ADMIN.
	 */
	public static final Long ACTIVE_DIRECTORY = 1L;
	public static final Long OFFICE_365 = 2L;
	public static final Long ADMIN = 3L;
	public static final Long SHAREPOINT = 4L;
	public static final Long DELEGATION = 5L;
	public static final Long GSUITE = 6L;
	public static final Long MICROSOFT_365 = 7L;	
	public static final Long AZURE_AD = 8L;
	
	/**
	 * Category ids written as CATEGORY_ID; getAuditObjectForOMP maps BACKUP, RECOVERY and EXPORT
	 * to its own numbers and sends no category for the others.
	 */
	public static final Long RMP_SETTINGS = 1L;
	public static final Long RMP_BACKUP = 2L;
	public static final Long RMP_RECOVERY = 3L;
	public static final Long RMP_LICENSE = 4L;
	public static final Long RMP_EXPORT = 5L;
	
	/**
	 * AD activity ids; the ones listed in integratedActivityIds are the only activity audits
	 * forwarded to the ADMP handler.
	 */
	public static final Long RMP_AD_SETTINGS_DOMAIN_ADDED = 1L;
	public static final Long RMP_AD_SETTINGS_DOMAIN_EDITED = 2L;
	public static final Long RMP_AD_SETTINGS_DOMAIN_ENABLED = 3L;
	public static final Long RMP_AD_SETTINGS_DOMAIN_DISABLED = 4L;
	public static final Long RMP_AD_SETTINGS_BACKUP_MODIFIED = 5L;
	public static final Long RMP_AD_SETTING_RECOVERY_MODIFIED = 6L;
	public static final Long RMP_AD_BACKUP_FULLBACKUP = 7L;
	public static final Long RMP_AD_BACKUP_INCREMENTALBACKUP = 8L;
	public static final Long RMP_AD_RECOVERY_RESTORE = 9L;
	public static final Long RMP_AD_RECOVERY_REVERT = 10L;
	public static final Long RMP_AD_RECOVERY_ROLLBACK = 11L;
	public static final Long RMP_AD_RECOVERY_RECYCLE = 12L;
	
	public static final int BACKUP_MODIFIED = 5;
	
	public static final int ADD_TENANT = 13;
	public static final int ADD_ORGANIZATION = 14;
	public static final int UPDATE_TENANT = 15;
	public static final int UPDATE_ORGANIZATION = 16;
	public static final int REFRESH_TENANT = 17;
	public static final int REFRESH_ORGANIZATION = 18;
	public static final int DELETE_TENANT = 19;
	public static final int DELETE_ORGANIZATION = 20;
	
	/**
	 * Not final because the static block assigns them by integration mode, e.g. createBackupJob is
	 * 6 under OMP and 21 otherwise. The standalone values 21–26, 30, 31 and 55 fill the gaps left
	 * by the final ids around them.
	 */
	public static int createBackupJob;
	public static int updateBackupJob;
	public static int deleteBackupJob;
	public static int enableBackupJob;
	public static int disableBackupJob;
	public static int triggerBackup;
	public static final int CHANGE_REPOSITORY = 27;
	public static final int MANAGE_MBXS = 28;
	public static final int MANAGE_CSV_MBXS = 29;
	public static int reviewAndRestore;
	public static int restore;
	public static final int REFRESH_MBXS = 32;
	public static int export;
	
	
	public static final int ADMIN_SETTINGS_MAILSERVER = 33;
	public static final int ADMIN_SETTINGS_CONNECTION = 34;
	public static final int ADMIN_SETTINGS_PROXY = 35;
	public static final int ADMIN_SETTINGS_NOTIFICATION_CREATE_OR_EDIT = 36;
	public static final int ADMIN_SETTINGS_NOTIFICATION_DELETE = 37;
	public static final int ADMIN_SETTINGS_INSTALL_AS_SERVICE = 38;
	
	public static final int ES_NODE_ADD = 39;
	public static final int ES_NODE_VERIFY_CREDENTIALS = 40;
	public static final int ES_NODE_DELETE = 41;
	public static final int ES_NODE_EDIT = 42;
	public static final int ES_NODE_MOVE = 43;
	public static final int ES_NODE_START_SERVICE = 44;
	public static final int ES_NODE_STOP_SERVICE = 45;
	public static final int ES_NODE_RETRY_INSTALL = 46;
	public static final int ES_NODE_DEFAULT = 47;
	
	/**
	 * Declared apart from its group; numbers need not follow declaration order, so check the whole
	 * list before picking a new id.
	 */
	public static final int ES_RETRY_UPGRADE  = 56;
	
	public static final int ADMIN_DB_BACKUP = 48;
	public static final int ADMIN_CHANGE_PASSWORD = 49;
	
	public static final int ADMIN_REPOSITORY_ADD = 50;
	public static final int ADMIN_REPOSITORY_EDIT = 51;
	public static final int ADMIN_REPOSITORY_ENABLE = 52;
	public static final int ADMIN_REPOSITORY_DISABLE = 53;
	public static final int ADMIN_REPOSITORY_DELETE = 54;
	
	public static final int SP_ADD_TENANT = 57;
	public static final int SP_UPDATE_TENANT = 58;
	public static final int SP_REFRESH_TENANT = 59;
	public static final int SP_DELETE_TENANT = 60;
	public static final int SP_CREATE_BACKUP_JOB = 61;
	public static final int SP_UPDATE_BACKUP_JOB = 62;
	public static final int SP_DELETE_BACKUP_JOB = 63;
	public static final int SP_ENABLE_BACKUP_JOB = 64;
	public static final int SP_DISABLE_BACKUP_JOB = 65;
	public static final int SP_TRIGGER_BACKUP = 66;
	public static final int SP_CHANGE_REPOSITORY = 67;
	public static final int SP_MANAGE_SITES = 68;
	public static final int SP_REVIEW_AND_RESTORE = 69;
	public static final int SP_RESTORE = 70;
	public static final int SP_REFRESH_SITES = 71;
	public static final int OD_MANAGE_SITES = 72;
	public static final int SP_DOWNLOAD = 73;
	/**
	 * Typed Long like the RMP_AD_SETTINGS group, though its value continues the int numbering used
	 * by its neighbours.
	 */
	public static final Long RMP_AD_SETTINGS_DELETE = 74L;
	
	public static final int ROLE_CREATE = 75;
	public static final int ROLE_EDIT = 76;
	public static final int ROLE_DELETE = 77;
	
	public static final int ENABLE_ONLINE_ACCOUNT = 78;
	public static final int DISABLE_ONLINE_ACCOUNT = 79;
	public static final int ENABLE_ONPREMISE_ACCOUNT = 80;
	public static final int DISABLE_ONPREMISE_ACCOUNT = 81;
	
	public static final int GSUITE_ADD_USER = 82;
	public static final int GSUITE_UPDATE_USER = 83;
	public static final int GSUITE_REFRESH_USER = 84;
	public static final int GSUITE_DELETE_USER = 85;
	public static final int GSUITE_CREATE_BACKUP_JOB = 86;
	public static final int GSUITE_UPDATE_BACKUP_JOB = 87;
	public static final int GSUITE_DELETE_BACKUP_JOB = 88;
	public static final int GSUITE_ENABLE_BACKUP_JOB = 89;
	public static final int GSUITE_DISABLE_BACKUP_JOB = 90;
	public static final int GSUITE_TRIGGER_BACKUP = 91;
	public static final int GSUITE_STOP_BACKUP = 92;
	public static final int GSUITE_BACKUP_CHANGE_REPOSITORY = 93;
	public static final int GSUITE_BACKUP_UPDATE_AUTOMATION_SETTINGS = 94;
	public static final int GSUITE_UNMANAGE_USER = 95;
	public static final int GSUITE_REVIEW_AND_RESTORE = 96;
	public static final int GSUITE_RESTORE = 97;
	public static final int GSUITE_STOP_RESTORE = 98;
	
	public static final int RMP_COMMON_SET_DEFAULT_DOMAIN = 99;
	
	public static final int AUTOMATION_POLICY_ADDED = 100;
	public static final int AUTOMATION_POLICY_UPDATED = 101;
	public static final int AUTOMATION_POLICY_DELETED = 102;
	public static final int AUTOMATION_POLICY_TRIGGERED = 103;
	public static final int AUTOMATION_POLICY_ENABLED = 104;
	public static final int AUTOMATION_POLICY_DISABLED = 105;
	public static final int RMP_INDEX_ARCHIVE = 106;
	public static final int RMP_DEINDEX_ARCHIVE = 107;
	public static final int RMP_MODIFY_ARCHIVE_SETTINGS = 108;
	
	/**
	 * Held only around the local insert in fillAuditDetails, so concurrent audits add rows one at
	 * a time.
	 */
	private static final Object  HDT_AUDIT_LOCK = new Object();
	/**
	 * Resolved once by the static block; stays null outside ADMP/OMP integration, when the class
	 * name is blank, or when the lookup failed.
	 */
	public static Method extHDTAuditHandlerMethod = null;
	/**
	 * Compared against getLong results; both sides are Long, so contains matches by value.
	 */
	public static ArrayList<Long> integratedActivityIds = null;

	static {
		try {
			// Under OMP the numbering from the OMP side is used; otherwise the standalone numbers
			// apply.
			if(GeneralUtil.isRMPIntegratedToOMP()) {
				RMPAuditHandler.createBackupJob = 6;
				RMPAuditHandler.updateBackupJob = 7;
				RMPAuditHandler.deleteBackupJob = 8;
				RMPAuditHandler.enableBackupJob = 9;
				RMPAuditHandler.disableBackupJob = 10;
				RMPAuditHandler.triggerBackup = 5;
				RMPAuditHandler.restore = 14;
				RMPAuditHandler.reviewAndRestore = 20;
				RMPAuditHandler.export = 1;
			}
			else
			{
				RMPAuditHandler.createBackupJob = 21;
				RMPAuditHandler.updateBackupJob = 22;
				RMPAuditHandler.deleteBackupJob = 23;
				RMPAuditHandler.enableBackupJob = 24;
				RMPAuditHandler.disableBackupJob = 25;
				RMPAuditHandler.triggerBackup = 26;
				RMPAuditHandler.reviewAndRestore = 30;
				RMPAuditHandler.restore = 31;
				RMPAuditHandler.export = 55;
			}
			LogWriter.general.info("static called //");
			
			// Filled before the handler lookup, so a failure in that lookup still leaves the list
			// set.
			RMPAuditHandler.integratedActivityIds = new ArrayList<Long>(Arrays.asList( new Long[] { RMP_AD_SETTINGS_DOMAIN_ENABLED,RMP_AD_SETTINGS_DOMAIN_DISABLED,RMP_AD_RECOVERY_RESTORE,RMP_AD_SETTINGS_BACKUP_MODIFIED,RMP_AD_SETTING_RECOVERY_MODIFIED }));
			
			// A configured class name is used for ADMP; under OMP it is always replaced by a fixed
			// class name.
			String extHDTAuditHandlerClassname = GeneralUtil.getIntegrationParam("HDT_AUDIT_HANDLER", null);
			if(GeneralUtil.isRMPIntegratedToOMP()){
				extHDTAuditHandlerClassname = "com.calvodex.o365.server.delegation.HDTAuditHandler";
			}
			// The handler is resolved only in an integrated mode and with a non-blank class name.
			if((GeneralUtil.isRMPIntegratedToADMP() || GeneralUtil.isRMPIntegratedToOMP()) && StringUtils.isNotBlank(extHDTAuditHandlerClassname)){
				Class<?> extHDTAuditHandlerClass	=	Class.forName(extHDTAuditHandlerClassname);
				
				// Looked up as a public method taking (JSONObject, Boolean); fillAuditDetails
				// invokes it with a null target, so it is used as a static method.
				Class<?>[] argTypes = new Class[] {JSONObject.class, Boolean.class};
				extHDTAuditHandlerMethod	=	extHDTAuditHandlerClass.getMethod("updateHDDAudit",argTypes);
			}
		}
		catch(Exception e){
			// Any exception is logged and swallowed, so the class still loads with whatever fields
			// were set before the failure.
			LogWriter.general.info(e.toString());

			e.printStackTrace();
		}
	}
	
	/**
     * Prepares JSON object for technician activity audit entries
     * @param operationInfo - operation details
     * @param moduleId - module ID of the instance
     * @param categoryId - category ID of the instance
     * @param activityId - activity ID
     * @return JSONObject
     */
	public static JSONObject prepareAuditObject(OperationInfo operationInfo,Long moduleId,Long categoryId,Long activityId) {

		// Only builds the entry; the caller must pass it to fillAuditDetails to store it. On an
		// exception the partly filled object is still returned.
		JSONObject auditObject = new JSONObject();

		try {
			
			auditObject.put("TECHNICIAN_NAME",operationInfo.initiator);
			auditObject.put("MODULE_ID",moduleId);
			auditObject.put("CATEGORY_ID",categoryId);
			auditObject.put("ACTIVITY_TYPE_ID",activityId);
			// ACTIVITY_OBJECT holds the name of the domain the operation ran on, while DOMAIN_NAME
			// below holds the logged-in user's domain. Because DOMAIN_NAME is set here,
			// fillAuditDetails does not overwrite it from the credential.
			auditObject.put("ACTIVITY_OBJECT",RMPDomainHandler.getDomainDetailsById(operationInfo.domainId).getProperty("DOMAIN_NAME"));
			auditObject.put("STATUS",operationInfo.status);
			auditObject.put("CLIENT_IP", operationInfo.clientIp);
			auditObject.put("DOMAIN_NAME",operationInfo.loggedInUserDomainName);
			JSONObject auditParamsObject = new JSONObject();
			JSONObject normalParamsObject = new JSONObject();
			normalParamsObject.put("Start Time",operationInfo.startTime);
			normalParamsObject.put("Time Taken",DateUtil.millisecondsToTime(operationInfo.timeTaken));
			normalParamsObject.put("Count",operationInfo.count);		
			// Hidden params are added only for a finished recovery that touched something:
			// category 3, status Success and count 5 gets HIDDEN {id, type, domainId}; the same
			// with count 0 or status Initiated does not.
			if((categoryId.compareTo(RMP_RECOVERY)==0) && operationInfo.status != OperationStatus.Initiated && operationInfo.count > 0) {
				JSONObject hiddenParams = new JSONObject();
				hiddenParams.put("id",operationInfo.operationId);
				hiddenParams.put("type",activityId);
				hiddenParams.put("domainId",operationInfo.domainId);
				auditParamsObject.put("HIDDEN", hiddenParams);
			}
			// NORMAL is always present, which getAuditObjectForADMP relies on when it flattens
			// AUDIT_PARAMS.
			auditParamsObject.put("NORMAL", normalParamsObject);
			auditObject.put("AUDIT_PARAMS",auditParamsObject);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return auditObject;
	}
	
	/**
	 * Same as the full overload with no parameters and no domain name, so fillAuditDetails fills
	 * DOMAIN_NAME from the credential.
	 */
	public static Long fillAzureAuditObject(Long categoryId, String technicianName, String activityName, int activityType, int status){
		return fillAzureAuditObject(categoryId, technicianName, activityName, activityType, status, null, null);
	}
	/**
	 * Returns the id from fillAuditDetails. That is -1 when nothing was stored locally and no
	 * handler id came back, and null if building the entry threw.
	 */
	public static Long fillAzureAuditObject(Long categoryId, String technicianName, String activityName, int activityType, int status, JSONObject parameters, String domainName){
		try{
			JSONObject auditObject = new JSONObject();
			auditObject.put("TECHNICIAN_NAME", technicianName);
			auditObject.put("MODULE_ID", RMPAuditHandler.AZURE_AD);
			auditObject.put("CATEGORY_ID", categoryId);
			auditObject.put("ACTIVITY_OBJECT", activityName);
			if(domainName!=null){
				auditObject.put("DOMAIN_NAME", domainName);
			}
			auditObject.put("ACTIVITY_TYPE_ID", activityType);
			// The int status is turned into its stored text by GConstants before the entry is
			// saved.
			auditObject.put("STATUS", GConstants.OperationStatus.getStatusString(status));
			if(parameters!=null){				
				// The caller's parameters become the NORMAL section as they are, with no copy or
				// filtering.
				auditObject.put("AUDIT_PARAMS",new JSONObject().put("NORMAL", parameters));
			}
			Long auditId = fillAuditDetails(auditObject, false);
			return auditId;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Stores a settings audit under module ADMIN and category RMP_SETTINGS as an activity audit;
	 * nothing is returned and exceptions are only printed.
	 */
	public static void prepareSettingsAuditObject(String technicianName, int activityId, String objectName, String status, JSONObject normalParams) {

		try {

			JSONObject auditObject = new JSONObject();
			JSONObject auditParams = new JSONObject();

			auditObject.put("TECHNICIAN_NAME",technicianName);
			auditObject.put("MODULE_ID",ADMIN);
			auditObject.put("CATEGORY_ID",RMP_SETTINGS);
			auditObject.put("ACTIVITY_TYPE_ID",activityId);
			auditObject.put("ACTIVITY_OBJECT",objectName);
			auditObject.put("STATUS",status);
			if(normalParams !=null) {
				auditParams.put("NORMAL",normalParams);
			}
			// Putting null removes the key in org.json, so empty params leave no AUDIT_PARAMS key
			// at all rather than an empty object.
			auditObject.put("AUDIT_PARAMS",(auditParams.length()==0 ? null : auditParams));

			fillAuditDetails(auditObject,false);
		}
		catch(Exception e) {
			e.printStackTrace();

		}

	}
	
	/** Updates the repository change result in an existing technician activity audit entry
	 * @param repoObject
	 * @param isChanged
	 * @return void */
	public static void updateAuditEntryForRepository(JSONObject repoObject,boolean isChanged) {

		try {

			// AUDIT_ID must be the UNIQUE_ID of an existing activity row; if it is missing or no
			// row matches, the exception is printed and nothing changes.
			Long auditId = repoObject.getLong("AUDIT_ID");

			Criteria criteria = new Criteria(Column.getColumn(RMPAuditHandler.TECHNICIAN_ACTIVITY,"UNIQUE_ID"),auditId,0);
			DataObject dataObject = CommonUtil.getPersistence().get(RMPAuditHandler.TECHNICIAN_ACTIVITY,criteria);
			Row updateRow = dataObject.getFirstRow(RMPAuditHandler.TECHNICIAN_ACTIVITY);

			// The stored params are parsed from their text form and must already contain a NORMAL
			// object.
			JSONObject auditParams = new JSONObject(updateRow.get("AUDIT_PARAMS").toString());
			JSONObject normalParams = auditParams.getJSONObject("NORMAL");

			String updatedString = "";
			// E.g. OLD_REPO_NAME "RepoA" and NEW_REPO_NAME "RepoB" give "RepoA to RepoB[Success]",
			// or "[Failed]" when isChanged is false; any earlier Repository value is overwritten.
			if(isChanged) {
				updatedString = repoObject.get("OLD_REPO_NAME").toString()+" to "+repoObject.get("NEW_REPO_NAME").toString()+"[Success]";
			}
			else {
				updatedString = repoObject.get("OLD_REPO_NAME").toString()+" to "+repoObject.get("NEW_REPO_NAME").toString()+"[Failed]";
			}
			normalParams.put("Repository",updatedString);

			auditParams.put("NORMAL",normalParams);

			updateRow.set("AUDIT_PARAMS",auditParams);
			dataObject.updateRow(updateRow);
			// Fetch, change and write back are separate persistence calls with no lock, so two
			// concurrent updates to one row can overwrite each other.
			CommonUtil.getPersistence().update(dataObject);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/** Adds a failed AD backup audit entry for the given domain
     * @param technicianName
     * @param activityId
     * @param domainId
     * @param normalParams
     * @return void */
	public static void fillADBackupAuditObject(String technicianName,Long activityId,Long domainId,JSONObject normalParams) {

		// Stores an AD backup activity audit whose status is always Failed; the target domain name
		// is looked up from domainId.
		try {
			JSONObject auditObject = new JSONObject();
			JSONObject auditParams = new JSONObject();
			auditObject.put("TECHNICIAN_NAME",technicianName);  //No I18N
			auditObject.put("MODULE_ID",ACTIVE_DIRECTORY);
			auditObject.put("CATEGORY_ID",RMP_BACKUP);
			auditObject.put("ACTIVITY_TYPE_ID",activityId);
			auditObject.put("ACTIVITY_OBJECT", RMPDomainHandler.getDomainDetailsById(domainId).getProperty("DOMAIN_NAME"));
			auditObject.put("STATUS","Failed");

			if(normalParams !=null) {
				auditParams.put("NORMAL",normalParams);
			}
			// As in prepareSettingsAuditObject, empty params drop the AUDIT_PARAMS key.
			auditObject.put("AUDIT_PARAMS",(auditParams.length()==0 ? null : auditParams));

			fillAuditDetails(auditObject,false);
		}
		catch(Exception e) {
			e.printStackTrace();

		}

	}
		
	
	/**
	 * Does nothing under OMP or ADMP integration, since entries are only stored locally in
	 * standalone mode.
	 */
	public static void updateAuditDetails(long primaryKey,String status,JSONObject parameters) {
		if(GeneralUtil.isRMPIntegratedToOMP()){
			return;
		}
		try {
			if(!GeneralUtil.isRMPIntegratedToADMP())
			{
				
					Criteria criteria = new Criteria(com.adventnet.ds.query.Column.getColumn(RMPAuditHandler.TECHNICIAN_ACTIVITY,"UNIQUE_ID"),primaryKey,0);
					DataObject dataObject = CommonUtil.getPersistence().get(RMPAuditHandler.TECHNICIAN_ACTIVITY,criteria);
					Row updateRow = dataObject.getFirstRow(RMPAuditHandler.TECHNICIAN_ACTIVITY);
					updateRow.set("STATUS",status);
					if(parameters!=null) {
						// Non-null parameters replace the whole AUDIT_PARAMS value; null keeps the
						// stored params and changes only STATUS.
						updateRow.set("AUDIT_PARAMS",parameters);
					}
					dataObject.updateRow(updateRow);
					CommonUtil.getPersistence().update(dataObject);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Marks a Running activity entry for the given object as Interrupted. Only the first matching
	 * row changes even when several match, and no match is a printed exception. Unlike the update
	 * methods it runs in every integration mode.
	 */
	public static void updateRunningAuditDetails(String activityObject) {
		
		try
		{
			Criteria criteria = new Criteria(com.adventnet.ds.query.Column.getColumn(RMPAuditHandler.TECHNICIAN_ACTIVITY,"ACTIVITY_OBJECT"),activityObject,0);
			criteria = criteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn(RMPAuditHandler.TECHNICIAN_ACTIVITY,"STATUS"),"Running",0));
			
			DataObject dataObject = CommonUtil.getPersistence().get(RMPAuditHandler.TECHNICIAN_ACTIVITY,criteria);
			Row updateRow = dataObject.getFirstRow(RMPAuditHandler.TECHNICIAN_ACTIVITY);
			updateRow.set("STATUS","Interrupted");
			dataObject.updateRow(updateRow);
			CommonUtil.getPersistence().update(dataObject);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	/** Inserts technician audit data into ADSHDDAuditDetails or RMPHDTActivityDetails
     * @param auditObject
     * @param isAdminAudit
     * @return Long */
	public static Long fillAuditDetails(JSONObject auditObject,boolean isAdminAudit){
		// Returns the new row's key in standalone mode, the handler's id for forwarded ADMP
		// activities, and -1 otherwise or on failure.
		String tableName;
		String pkColumn;

		Long auditId = -1l;
		try {
			// Read from the current user's session; null leaves every credential-derived field
			// unset.
			Credential credential = AuthUtil.getUserCredential();
			// Only activity audits receive a domain; admin audits never get DOMAIN_NAME from here.
			if(!isAdminAudit && !auditObject.has("DOMAIN_NAME") ) {
				if(credential != null) {
					try {
						auditObject.put("DOMAIN_NAME",credential.getDomainName());
					} catch (Exception e) {
						LogWriter.general.info("Exception in filling domain name from AuthUtil");
					}
				}
			}
			// TECHNICIAN_NAME is filled from the login only when CLIENT_IP was also missing, so an
			// entry with CLIENT_IP but no name stays nameless.
			if(credential!=null && !auditObject.has("CLIENT_IP"))
			{
				
					auditObject.put("CLIENT_IP",credential.getHostName());
					if(!auditObject.has("TECHNICIAN_NAME")) {
						auditObject.put("TECHNICIAN_NAME",credential.getLoginName());
					}
			}
			
			
			// Admin and activity audits differ in table, key column and time field, AUDIT_TIME
			// versus ACTIVITY_TIME.
			if(isAdminAudit) {
				auditObject.put("AUDIT_TIME",new java.sql.Timestamp(System.currentTimeMillis()));
				tableName = TECHNICIAN_AUDIT;
				pkColumn = "AUDIT_ID";
			}
			else {
				tableName = TECHNICIAN_ACTIVITY;
				pkColumn = "UNIQUE_ID";
				auditObject.put("ACTIVITY_TIME",new java.sql.Timestamp(System.currentTimeMillis()));             
							try {
					// Under ADMP only activities in integratedActivityIds are forwarded, and the
					// handler's return value becomes the id. ADMP activities outside the list are
					// neither forwarded nor inserted below.
					if(extHDTAuditHandlerMethod!=null && GeneralUtil.isRMPIntegratedToADMP() && RMPAuditHandler.integratedActivityIds.contains(auditObject.getLong("ACTIVITY_TYPE_ID"))) {
						LogWriter.general.info("entered");
						auditId = (Long) extHDTAuditHandlerMethod.invoke(null,getAuditObjectForADMP(auditObject));
					}
					else if(GeneralUtil.isRMPIntegratedToOMP()){
						// Under OMP every activity audit is forwarded, with false as the Boolean
						// argument; the return value is ignored, so the result stays -1.
						extHDTAuditHandlerMethod.invoke(null,getAuditObjectForOMP(auditObject),false);
					}
				}
				catch(Exception e) {
					// A forwarding failure is only printed; the method carries on and still
					// returns the current auditId.
					e.printStackTrace();
				}
			}
		synchronized (HDT_AUDIT_LOCK) {
		
			// Local storage happens only when neither integration is active, so integrated audits
			// are never written to these tables.
			if(!GeneralUtil.isRMPIntegratedToADMP() && !GeneralUtil.isRMPIntegratedToOMP())
			{
					auditId = Long.parseLong(CommonUtil.addJSONToTable(tableName,pkColumn,auditObject).toString());
					// The new key is written back into the object because updateAuditParams reads
					// it to link each parameter row.
					auditObject.put(pkColumn,auditId);
		
					// For admin audits AUDIT_PARAMS must be a JSONArray, unlike the NORMAL/HIDDEN
					// object used by activity audits. The parameters go to their own table only
					// after the main row exists.
					if(auditObject.has("AUDIT_PARAMS") && isAdminAudit) {
						updateAuditParams(auditObject);
					}
			}
		} 
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return auditId;
	}
	
	/**
     * Insert audit params into ADSHDDAuditParameters
     * @param auditObject
     */
	public static void updateAuditParams(JSONObject auditObject) {
		
		try {
			
			// Each array element becomes one ADSHDDAuditParameters row; mapRolesWithDomains builds
			// arrays in this shape.
			JSONArray auditParams = auditObject.getJSONArray("AUDIT_PARAMS");
			WritableDataObject writableDo = new WritableDataObject();
			String tableName = "ADSHDDAuditParameters";
			String primaryKey = "AUDIT_ID";
			for(int i=0;i<auditParams.length();i++) {
				
				JSONObject eachAuditObject = auditParams.getJSONObject(i);
				Row row = new Row(tableName);
				List<String> columns = row.getColumns();
				for(String col: columns) {
					if(eachAuditObject.has(col)) {
						// Only keys that match a column name are copied, each converted from its
						// text form to the column's type; other keys are ignored.
						Object value = MetaDataUtil.convert(eachAuditObject.get(col).toString(), row.getColumnType(col));
						row.set(col,value);
					}
				}
				// Every row gets the parent's AUDIT_ID, so this must run after the admin row is
				// inserted and the key stored on the object.
				row.set(primaryKey,auditObject.get(primaryKey));
				writableDo.addRow(row);
			}
			// All rows are written in one update; an empty array writes nothing. Any failure is
			// printed and may leave the parent row without parameters.
			CommonUtil.getPersistence().update(writableDo);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Builds the payload for the ADMP handler, with ACTIVITY_TYPE_ID renamed to ACTION_ID. STATUS,
	 * ACTIVITY_OBJECT and CATEGORY_ID are required; if one is missing, the partly built object is
	 * returned.
	 */
	public static JSONObject getAuditObjectForADMP(JSONObject auditObject)	
	{
		JSONObject sendingObject  	= new JSONObject();
		try {
			sendingObject.put("ACTION_ID",auditObject.getLong("ACTIVITY_TYPE_ID"));
			
			if(auditObject.has("TECHNICIAN_NAME")) {
				sendingObject.put("TECHNICIAN_NAME",auditObject.get("TECHNICIAN_NAME").toString());
			}
			
			if(auditObject.has("OBJECT_NAME")) {
				sendingObject.put("OBJECT_NAME",auditObject.get("OBJECT_NAME").toString());
			}
			
			sendingObject.put("STATUS",auditObject.get("STATUS").toString());
			sendingObject.put("ACTIVITY_OBJECT",auditObject.get("ACTIVITY_OBJECT").toString());
			sendingObject.put("CATEGORY_ID",auditObject.getLong("CATEGORY_ID"));
			
			// NORMAL params are flattened into KEY/VALUE pairs with string values, e.g.
			// {"Count":5} becomes [{"KEY":"Count","VALUE":"5"}]. HIDDEN params are not sent.
			if(auditObject.has("AUDIT_PARAMS")) {
				JSONArray extendedProperties = new JSONArray();
				JSONObject normalParams = auditObject.getJSONObject("AUDIT_PARAMS").getJSONObject("NORMAL");
				Iterator<String> keys = normalParams.keys();
				while(keys.hasNext()) {
					String key = keys.next();
					JSONObject eachProperty = new JSONObject();
					eachProperty.put("KEY",key);
					eachProperty.put("VALUE",normalParams.get(key).toString());
					extendedProperties.put(eachProperty);
				}
				sendingObject.put("EXTENDED_PROPERTIES",extendedProperties);				
			}
		}
		catch(Exception e)
		{			
			e.printStackTrace();			
		}
		
		return sendingObject;		
	}
	
	public static JSONObject getAuditObjectForOMP(JSONObject auditObject) throws JSONException
	{
		// These locals shadow the class fields of the same names: category 2 is sent as 25, 3 as
		// 26 and 5 as 27.
		final int RMP_BACKUP		= 	25;
		final int RMP_RECOVERY		= 	26;
		final int RMP_EXPORT		= 	27;

		JSONObject sendingObject  	= 	new JSONObject();

		// Any other category gets no CATEGORY_ID in the payload.
		if(auditObject.getLong("CATEGORY_ID") == RMPAuditHandler.RMP_BACKUP)
			sendingObject.put("CATEGORY_ID",RMP_BACKUP);
		else if(auditObject.getLong("CATEGORY_ID") == RMPAuditHandler.RMP_RECOVERY)
			sendingObject.put("CATEGORY_ID",RMP_RECOVERY);
		else if(auditObject.getLong("CATEGORY_ID") == RMPAuditHandler.RMP_EXPORT)
			sendingObject.put("CATEGORY_ID",RMP_EXPORT);

		sendingObject.put("ACTIVITY_TYPE_ID",auditObject.getLong("ACTIVITY_TYPE_ID"));
		// CLIENT_IP and TECHNICIAN_NAME are required; fillAuditDetails fills them from the
		// credential when they are absent.
		sendingObject.put("CLIENT_IP",auditObject.get("CLIENT_IP"));			
		sendingObject.put("TECHNICIAN_NAME",auditObject.getString("TECHNICIAN_NAME"));
		// ACTIVITY_TIME is the Timestamp set by fillAuditDetails, sent in its string form, or an
		// empty string if absent.
		sendingObject.put("ACTIVITY_TIME",auditObject.optString("ACTIVITY_TIME"));
		
		// Running and In Queue are reported as success along with Success, and Failed as failure;
		// any other status is sent unchanged.
		if(auditObject.getString("STATUS").equalsIgnoreCase("Success") || auditObject.getString("STATUS").equalsIgnoreCase("Running") || auditObject.getString("STATUS").equalsIgnoreCase("In Queue"))
		{
			sendingObject.put("STATUS","o365.common.text.success");
			
		}
		else if(auditObject.getString("STATUS").equalsIgnoreCase("Failed"))
		{
			sendingObject.put("STATUS","o365.common.text.failure");
		}
		else
		{
			sendingObject.put("STATUS",auditObject.getString("STATUS"));
			
		}
		
		String activityObject =  auditObject.getString("ACTIVITY_OBJECT");				
		
		// ACTIVITY_OBJECT is expected as "target (account)". The last "(" splits it, so "Job (A)
		// (Tenant1)" gives target "Job (A)" and account "Tenant1", and the final character is
		// dropped as the closing bracket.
		int splitIndex = activityObject.lastIndexOf("(");
//		Split activity object to get target and o365Account Name from it
		String target = activityObject.substring(0,splitIndex).trim();
		// With no "(" the index is -1 and substring throws a runtime exception, which the
		// forwarding step in fillAuditDetails catches and prints.
		String o365AccountName = activityObject.substring(splitIndex + 1,activityObject.length()-1).trim();

		sendingObject.put("TARGET",target);

		sendingObject.put("O365_ACCOUNT_NAME",o365AccountName);
		
		return sendingObject;
	}
	
	/** Update technician audit data into RMPHDTActivityDetails
     * @param auditId
     * @param auditObj
     * @return void*/
	public static void updateAuditDetails(Long auditId,JSONObject auditObj){
		
		try {
			if(!GeneralUtil.isRMPIntegratedToADMP()) {
				Criteria criteria = new Criteria(Column.getColumn("RMPHDTActivityDetails","UNIQUE_ID"),auditId,0);
				DataObject dataObject = CommonUtil.getPersistence().get("RMPHDTActivityDetails",criteria);
				Row updateRow = dataObject.getFirstRow("RMPHDTActivityDetails");
				updateRow.set("STATUS",auditObj.get("STATUS").toString());
				updateRow.set("AUDIT_PARAMS",auditObj.get("AUDIT_PARAMS").toString());
				dataObject.updateRow(updateRow);
				CommonUtil.getPersistence().update(dataObject);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
	}
		
	/** Get params of specific audit id
     * @param auditId
     * @return JSONArray */
	public static JSONArray getAdminAuditParams(Long auditId) {
		
		JSONArray returnParams = new JSONArray();
		try {
			String tableName = "ADSHDDAuditParameters";
			// Reads an admin audit's parameters, joined with their sub-category to get its display
			// name, and ordered by PARAM_ID.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addJoin(new Join(tableName,"ADSHDDSubCategory",new String[]{"SUB_CATEGORY_ID"},new String[]{"SUB_CATEGORY_ID"},1));
			selectQuery.addSelectColumn(Column.getColumn(tableName,"SUB_CATEGORY_ID"));
			selectQuery.addSelectColumn(Column.getColumn(tableName,"PARAMETER_NAME"));
			selectQuery.addSelectColumn(Column.getColumn(tableName,"PARAMETER_VALUE"));
			selectQuery.addSelectColumn(Column.getColumn("ADSHDDSubCategory","DISPLAY_NAME"));
			
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSHDDAuditParameters","PARAM_ID"),true));
			
			selectQuery.setRange(new Range(1,-1));
			
			Criteria criteria = new Criteria(Column.getColumn(tableName,"AUDIT_ID"),auditId,0);
			selectQuery.setCriteria(criteria);
			
			CustomViewRequest cvRequest = new CustomViewRequest(selectQuery);
			CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel)viewData.getModel();
			int rowcount = model.getRowCount();
			for(int eachParamRow=0;eachParamRow<rowcount;eachParamRow++) {
				// getValueAt indexes follow the order in which the select columns were added: 0
				// sub-category id, 1 name, 2 value, 3 display name.
				String subCategoryName = model.getValueAt(eachParamRow,3).toString();
				String parameterName = model.getValueAt(eachParamRow,1).toString();
				// Each stored value must be a numeric role id; it is returned as the role name. A
				// non-numeric value stops the loop, and the entries read so far are returned.
				int parameterValue = Integer.parseInt(model.getValueAt(eachParamRow,2).toString());
				
				JSONObject eachParam = new JSONObject();
				eachParam.put("SUB_CATEGORY_NAME",subCategoryName);
				eachParam.put("PARAMETER_NAME",parameterName);
				eachParam.put("PARAMETER_VALUE",HDTRoleHandler.getRoleName(new Long(parameterValue)));
				returnParams.put(eachParam);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return returnParams;
	}
	
	/**
	 * Builds one DOMAIN_VS_ROLES parameter per domain, with the role id as text, in the form
	 * getAdminAuditParams later turns back into a role name. An empty list gives an empty array.
	 */
	public static JSONArray mapRolesWithDomains(Long roleId, ArrayList<Properties> domainDetails) {
		JSONArray returnResult = new JSONArray();
		try {
			for(int eachDomain = 0 ; eachDomain < domainDetails.size() ; eachDomain++) {
				JSONObject auditParam = new JSONObject();
				auditParam.put("SUB_CATEGORY_ID",DOMAIN_VS_ROLES);
				auditParam.put("PARAMETER_NAME",domainDetails.get(eachDomain).getProperty("DOMAIN_NAME"));
				auditParam.put("PARAMETER_VALUE",Long.toString(roleId));
				returnResult.put(auditParam);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return returnResult;
	}

}
