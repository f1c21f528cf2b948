/*
 * Static helpers for the MFA and self-service security flows. They read and write per-policy
 * settings rows keyed by POLICY_ID, count failed verification attempts and block or unblock users
 * in SSPUserPropertyMap against the policy's SSPBlocking row, and keep trust records in
 * SSPTFATrust that let a browser or an endpoint machine skip MFA until an expiry time.
 * getUserBlockedDetails supplies the rows that enrollBlocking, isUserBlocked and resetBlockCount
 * change and save. createADSSPTFACookie writes the trust row from which isValidCookiePresent later
 * rebuilds the cookie value. Other helpers copy servlet request data into a JSONObject, test
 * session flags for the endpoint logon modes, work with usage-scenario bit masks, and check or
 * consume endpoint MFA licenses; many of them log and swallow exceptions and return an empty or
 * default value.
 */
package com.calvodex.adssp.server.configuration.mfa;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.AgentSchedulerHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.logonagent.LogonAgentInstallationHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mfa.util.TOTPUtil;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.notifications.PolicyNotifications;
import com.calvodex.adssp.server.reports.audit.BlockedUsersHistoryAuditReportHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class MFAUtil {
	
	/**
	 * Trust records live in this table, one per user, client and mode. Browser trust and endpoint
	 * machine trust share the table and are told apart by MODE_ID.
	 */
	public static final String TFATRUST_TABLE = "SSPTFATrust";
	/**
	 * Column of SSPTFATrust that addSystemMFATrust joins to AgentComputerDetails.UNIQUE_MAPPING_ID
	 * and fills with the session's UNIQUE_MAPPING_ID.
	 */
	public static final String AGENT_UNIQUE_MAPPING_ID = "AGENT_UNIQUE_MAPPING_ID";
	/**
	 * Column names in SSPSecurity, read per policy through getTFACookieValidity or
	 * getRequiredPCValue. Each *_VALIDITY column holds a count, and its matching *_TYPE column
	 * holds a unit name that getExpiryTimeByPeriod turns into milliseconds.
	 */
	public static final String TFA_COOKIE_VALIDITY = "TFA_COOKIE_VALIDITY";
	public static final String ENDPOINT_MFA_TRUST_VALIDITY = "ENDPOINT_MFA_TRUST_VALIDITY";
	public static final String SSO_APPS_MFA_TRUST_VALIDITY = "SSO_APPS_MFA_TRUST_VALIDITY";
	public static final String ENDPOINT_MFA_TRUST_VALIDITY_TYPE = "ENDPOINT_MFA_TRUST_VALIDITY_TYPE";
	public static final String OWA_MFA_TRUST_VALIDITY = "OWA_MFA_TRUST_VALIDITY";
	public static final String OWA_MFA_TRUST_VALIDITY_TYPE = "OWA_MFA_TRUST_VALIDITY_TYPE";
	public static final String OWA_MFA_BYPASS_NOTENROLLED = "OWA_MFA_BYPASS_NOTENROLLED";
	/**
	 * The constant name differs from its string: the column actually read is
	 * TFA_COOKIE_VALIDITY_TYPE.
	 */
	public static final String TFA_COOKIE_TRUST_VALIDITY_TYPE = "TFA_COOKIE_VALIDITY_TYPE";
	public static final String SSO_APPS_MFA_TRUST_VALIDITY_TYPE = "SSO_APPS_MFA_TRUST_VALIDITY_TYPE";
	public static final String SSPSECURITY_TABLE = "SSPSecurity";
	public static final String TFA_STRICT_MODE_DISABLED = "TFA_STRICT_MODE_DISABLED";
	public static final String TFA_VC_CODE_LENGTH = "TFA_VC_CODE_LENGTH";
	public static final String TFA_ENABLE_TRUST_BY_DEFAULT = "TFA_ENABLE_TRUST_BY_DEFAULT";
	public static final String EXCLUDE_TFA_FOR_SAML = "EXCLUDE_TFA_FOR_SAML";
	public static final String EXCLUDE_TFA_FOR_OAUTH = "EXCLUDE_TFA_FOR_OAUTH";

	
	/**
	 * Fixed key length of 40 together with resource bundle keys for the error messages of the
	 * DUOWEB authenticator configuration.
	 */
	public static final int TFA_DUOWEB_AKEY_LEN = 40;
	public static final String TFA_DUOWEB_ERR_USER = "adssp.login.tfa.tfa_not_configured";
	public static final String TFA_DUOWEB_ERR_IKEY = "adssp.login.tfa.duoweb_ikey_error";
	public static final String TFA_DUOWEB_ERR_SKEY = "adssp.login.tfa.duoweb_skey_error";
	public static final String TFA_DUOWEB_ERR_AKEY = "adssp.login.tfa.duoweb_akey_error";
	public static final String TFA_DUOWEB_ERR_UNKNOWN = "adssp.login.tfa.duoweb_unknown_error";
	/**
	 * JSON array literals of allowed RADIUS option values. Each _LABEL array has the same length
	 * as the value array before it, so entries pair up by position; for example the seventh prefix
	 * value "%%" pairs with the label "EMPTY".
	 */
	public static final String SUPPORTED_SERVER_PROTOCOL = "[\"PAP\",\"CHAP\",\"MSCHAP\",\"MSCHAP2\"]";
	public static final String SUPPORTED_AUTH_RETRIES = "[\"1\",\"2\",\"5\"]";
	public static final String SUPPORTED_TIME_OUT = "[\"5\",\"10\",\"15\",\"20\"]";
	public static final String SUPPORTED_RADIUS_USER_PREFIX_SUFIX = "[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\"]";
	public static final String SUPPORTED_RADIUS_USER_PREFIX_SUFIX_LABEL = "[\"domain_dns_name\",\"domain_flat_name\",\"user_name\",\"DOMAIN_DNS_NAME\",\"DOMAIN_FLAT_NAME\",\"USER_NAME\",\"EMPTY\"]";
	public static final String SUPPORTED_RADIUS_USER_INFIX = "[\"%\\\\%\",\"%@%\",\"%%\"]";
	public static final String SUPPORTED_RADIUS_USER_INFIX_LABEL = "[\"\\\\\",\"@\",\"EMPTY\"]";
	/**
	 * Unit names compared by getExpiryTimeByPeriod after upper-casing. Only HOURS and MINUTES are
	 * matched explicitly; DAYS and any other string fall to the days branch.
	 */
	public static final String HOURS = "HOURS";
	public static final String MINUTES = "MINUTES";
	public static final String DAYS = "DAYS";
	/**
	 * Default trust period, parsed by getMFACookieValidity when the policy row lacks the column.
	 * With the DAYS unit it becomes 180 × 86,400,000 = 15,552,000,000 ms.
	 */
	public static final String DEFAULT_TRUST_VALIDITY_PERIOD = "180";
	public static final int DENY_SYSTEM_MFA_LOGIN = 1;
	public static final int ALLOW_SYSTEM_MFA_LOGIN = 2;
	public static final int FORCE_ENROLL_SYSTEM_MFA = 3;
    /**
     * MODE_ID values stored in SSPTFATrust. getMFACookieValidity chooses the validity columns from
     * these, and the trust cookie is named ADSSPSSOMFA only for TRUST_MODE_SSO_APPS_MFA and
     * ADSSPTFA for every other mode.
     */
    public static final Long TRUST_MODE_WEBPORTAL_LOGIN = 1L;
    public static final Long TRUST_MODE_SYSTEM_MFA = 99999L;
    public static final Long TRUST_MODE_SSO_APPS_MFA = 99998L;
    public static final Long TRUST_MODE_OWA_LOGIN = 99997L;
	private static final Logger LOGGER = Logger.getLogger(MFAUtil.class.getName());
	
	
	/**
	 * Reads the policy's row in tableName and copies each requested column whose value is non-null
	 * into the result as a string. Null or absent columns are left out, so callers read the result
	 * with opt* and a default. Example: columns ["TFA_COOKIE_VALIDITY"] with a stored 30 gives
	 * {"TFA_COOKIE_VALIDITY":"30"}. When there is no row, or on any exception, the result is an
	 * empty object.
	 */
	public static JSONObject getRequiredPCValues(Long policyId, JSONArray columnNames, String tableName) {
		JSONObject ret = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn(tableName, "POLICY_ID"), policyId, QueryConstants.EQUAL);
			DataObject obj = DBUtil.getPersistence().get(tableName, crit);
			if (!obj.isEmpty()) {
				// If several rows matched the policy, only the one that getRow returns is read.
				Row r = obj.getRow(tableName);
				for (int i = 0; i < columnNames.length(); i++) {
					if (r.get(columnNames.getString(i)) != null) {
						ret.put(columnNames.getString(i), r.get(columnNames.getString(i)).toString());
					}
				}
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getRequiredPCValues: ", e);
		}
		return ret;
	}
	
	
	/**
	 * Overwrites columns of the policy's row, one per key of data. Nothing is inserted when the
	 * policy has no row, and failures are only logged, so the caller cannot tell whether the write
	 * happened.
	 */
	public static void setRequestedPCValues(Long policyId, String tableName, JSONObject data) {
		try {
			Criteria crit = new Criteria(Column.getColumn(tableName, "POLICY_ID"), policyId, QueryConstants.EQUAL);
			DataObject obj = DBUtil.getPersistence().get(tableName, crit);
			if (!obj.isEmpty()) {
				Row r = obj.getRow(tableName);
				 Iterator it = data.keys();
	                
	             while(it.hasNext()) {
	               String col = (String) it.next();
	               // JSONObject.NULL is a sentinel object. It is turned into a Java null so the
	               // column is cleared instead of being given the sentinel as a value.
	               if(data.get(col) == JSONObject.NULL ){
	           		r.set(col, null);
	               }
	               else{
		               r.set(col, data.get(col));
	               }	                   
	             }
				// updateRow marks the changed row inside the DataObject, and update then writes it
				// to the database; the change is stored only if both calls run.
				obj.updateRow(r);
				DBUtil.getPersistence().update(obj);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in setRequestedPCValues: ", e);
		}
	}

	/**
	 * Builds a subquery column that selects the AaaLogin LOGIN_IDs of the named users in
	 * domainName, leaving out loginID itself, for use as the value of an IN or NOT_IN criteria. It
	 * returns null when users is null or empty, so callers must handle a null column.
	 */
	public static DerivedColumn getDerivedColumnForDisenrollment(String domainName, String[] users, Long loginID) throws DataAccessException {
		DerivedColumn userIDColumn = null;
		if ((users != null) && (users.length > 0)) {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false);
			crit = crit.and(Column.getColumn("AaaLogin", "NAME"), users, QueryConstants.IN, false);
			crit = crit.and(Column.getColumn("AaaLogin", "LOGIN_ID"), new Object[] { loginID }, QueryConstants.NOT_IN, false);
			selectQuery.setCriteria(crit);
			userIDColumn = new DerivedColumn("LOGIN_ID", selectQuery);
			// The BIGINT type lets the subquery be compared against numeric login id columns.
			userIDColumn.setDataType("BIGINT");
		}
		return userIDColumn;
	}	
	
	/**
	 * Same lookup returning the id, type, subject, mail content and enabled flag of each
	 * notification.
	 */
	public static JSONObject getPolNotVals(Long policyId, String[] notIds) {
		return getPolNotVals(policyId, notIds, new String[]{"NOTIFICATION_ID","NOTIFICATION_TYPE","SUBJECT","MAIL_CONTENT","ENABLED"});
	}
	
	/**
	 * Returns an object keyed by NOTIFICATION_ID as a decimal string. Each value holds the
	 * selected columns of that policy's PolicyNotifications row. Requested ids with no row are
	 * simply absent, and errors give an empty object.
	 */
	public static JSONObject getPolNotVals(Long policyId, String[] notIds, String[] selectedColumns) {
		JSONObject ret = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn("PolicyNotifications", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("PolicyNotifications", "NOTIFICATION_ID"), notIds, QueryConstants.IN));
			DataObject obj = DBUtil.getPersistence().get("PolicyNotifications", c);
			if (!obj.isEmpty()) {
                Iterator it = obj.getRows("PolicyNotifications");
                while(it.hasNext()) {
                    Row row = (Row) it.next();
                    JSONObject kv = new JSONObject();
                    for(String column : selectedColumns){
                    	// The Object cast selects put(String, Object). A null column value given
                    	// to org.json put removes the key, so null columns do not appear in the
                    	// nested object.
                    	kv.put(column, (Object)row.get(column));
                    }
                    ret.put(Long.toString((Long)row.get("NOTIFICATION_ID")), kv);
                }
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, ":: Exception in the getPolNotVals ::" + e.getMessage(), e);
		}
		return ret;
	}
	
	/**
	 * Returns ALGORITHM from the policy's SSPQASettings row as a string. It returns "" when there
	 * is no row or when reading fails, including a null ALGORITHM value.
	 */
	public static String getAlgorithm(Long policyId) {
		String tableName = "SSPQASettings";
		Criteria c = null;
		String algorithm = "";
		try 
        {
			c = new Criteria(Column.getColumn(tableName, "POLICY_ID"), policyId, QueryConstants.EQUAL, false);
			DataObject dataobject = DBUtil.getPersistence().get(tableName, c);
			if (!dataobject.isEmpty()) 
			{				
				Row r = dataobject.getFirstRow(tableName);
				algorithm = (r.get("ALGORITHM")).toString();
			}
		}
        catch (Exception e) 
        {
        	LOGGER.log(Level.SEVERE, "Exception in getAlgorithm: ", e);
        }
		return algorithm;
	}
	
	/**
	 * Builds one JSON object per row read from SSPEncryptionAlgorithms, holding its id, display
	 * name and algorithm. It returns an empty array if the read fails.
	 */
	public static JSONArray getEncryptionAlgorithms() {
		
		JSONArray algorithmArray = new JSONArray();
		String tableName = "SSPEncryptionAlgorithms";
		Criteria c = null;
		try 
	    {
			DataObject dataobject = DBUtil.getPersistence().get(tableName, c);
			if (!dataobject.isEmpty()) 
			{
				Iterator it = dataobject.getRows(tableName);
	            while(it.hasNext())
	            {
	            	JSONObject algorithm = new JSONObject();
	            	Row r = (Row) it.next();
	            	algorithm.put("ALGORITHM_ID", (Object)r.get("ALGORITHM_ID"));
	            	algorithm.put("ALGORITHM_DISPLAY_NAME", (Object)r.get("ALGORITHM_DISPLAY_NAME"));
	            	algorithm.put("ALGORITHM", (Object)r.get("ALGORITHM"));
	            	algorithmArray.put(algorithm);
	            }
			}
		}
	    catch (Exception e) 
	    {
	    	LOGGER.log(Level.SEVERE, "Exception in getEncryptionAlgorithms: ", e);
	    }
		return algorithmArray;
	}

	/**
	 * kv must hold NOTIFICATION_IDS as a Java String[] (it is cast directly). For each matched id
	 * it must also hold a nested object, keyed by the decimal id, whose keys are column names to
	 * overwrite. All matched rows are changed and then written in one update. A matched id with no
	 * nested object makes getJSONObject throw before update is reached, so none of the rows are
	 * saved.
	 */
	public static void setPolNotVals(Long policyId, JSONObject kv) {
		try {
			String notIds[] = (String[]) kv.get("NOTIFICATION_IDS");
			Criteria c = new Criteria(Column.getColumn("PolicyNotifications", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("PolicyNotifications", "NOTIFICATION_ID"), notIds, QueryConstants.IN));
			DataObject obj = DBUtil.getPersistence().get("PolicyNotifications", c);
			if (!obj.isEmpty()) {
                Iterator it = obj.getRows("PolicyNotifications");
                while(it.hasNext()) {
                    Row row = (Row) it.next();
                    JSONObject det = kv.getJSONObject(Long.toString((Long)row.get("NOTIFICATION_ID")));
                    Iterator e = det.keys();
                    while(e.hasNext()) {
                        String col = (String) e.next();
						row.set(col, det.get(col));
                    }
                    obj.updateRow(row);
                }
				DBUtil.getPersistence().update(obj);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in setPolNotVals: ", e);
		}
	}
	
	/**
	 * Delegates to getUserBlockedDetails, which also clears an expired timed block in the
	 * database. A missing blockStatus key reads as false.
	 */
	public static boolean isUserBlocked(Long policyId, Long loginId) {
		JSONObject userBlockedDetails = getUserBlockedDetails(policyId, loginId);
		return userBlockedDetails.optBoolean("blockStatus");
	}
	
	/**
	 * The policy's SSPBlocking mask marks the modules in which blocking is disabled, so a module
	 * counts as enabled when its bit is clear. Example: mask 6 (binary 110) with moduleBit 2 gives
	 * 6&2=2, so false; with moduleBit 1 it gives 0, so true. The result is also false when no mask
	 * is stored or on error.
	 */
	public static boolean isModuleEnabled(Long policyId, Integer moduleBit) { //returns true if the particular module is enabled
		Boolean isModuleEnabled=false;
		try {
			Criteria crit = new Criteria(new Column("SSPBlocking","POLICY_ID"), policyId, QueryConstants.EQUAL);
			Long blockingDisabledModulesBit = (Long) DBUtil.getColumnValue("SSPBlocking", "BLOCKING_DISABLED_MODULES_BIT_MASK", crit);
			if(blockingDisabledModulesBit != null) {
				isModuleEnabled = (blockingDisabledModulesBit & moduleBit) == 0;
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in isModuleEnabled: ", e);
		}
		return isModuleEnabled;
	}
	
	
	/**
	 * Loads the policy's SSPBlocking row and the user's SSPUserPropertyMap row, decides whether
	 * the user is blocked right now, and returns both rows plus the DataObject. enrollBlocking and
	 * resetBlockCount can then change that same row and save it. All times are epoch milliseconds,
	 * while durations in the blocking row are minutes, hence the ×60×1000 conversions.
	 */
	public static JSONObject getUserBlockedDetails(Long policyId, Long loginId) {
		JSONObject userBlockedDetails = new JSONObject();
		Boolean blockStatus = false;
		try {
			Criteria crit = new Criteria(new Column("SSPBlocking","POLICY_ID"), policyId, QueryConstants.EQUAL);
			DataObject o = DBUtil.getPersistence().get("SSPBlocking", crit);
			Row blockingRow = null;
			Long unblockTime =null;
			if(!o.isEmpty()){  
                blockingRow  = o.getFirstRow("SSPBlocking");
            }
			
			Criteria c = new Criteria(new Column("SSPUserPropertyMap","USER_LOGIN_ID"), loginId, QueryConstants.EQUAL);
			DataObject obj = DBUtil.getPersistence().get("SSPUserPropertyMap", c);
			Row userProRow = null;
			if(!obj.isEmpty()){  
	            userProRow  = obj.getFirstRow("SSPUserPropertyMap");
	            Long bStatus = new Long(userProRow.get("BLOCKING_STATUS").toString());
				Long cT = System.currentTimeMillis();
				unblockTime = (Long) userProRow.get("UNBLOCK_TIME");
				Long bTime = (Long)userProRow.get("INVALID_ANS_TIME");
				Long blockDur = (Long)blockingRow.get("BLOCKING_DURATION");
								
				
				// An UNBLOCK_TIME of 0 on a blocked row means no end time was stored, so the end
				// is derived from the block time. Example: INVALID_ANS_TIME 1,000,000 with
				// BLOCKING_DURATION 15 gives 1,000,000 + 900,000 = 1,900,000.
				if(bStatus==1 && unblockTime==0){
					unblockTime = bTime + blockDur*60*1000;
				}
				if(bStatus==1) {
					blockStatus=true;
					// An unblock time of -1 marks a block that only a technician or admin can
					// lift; enrollBlocking stores -1 when the unblock mode is not the timeout
					// mode. Any other block whose end has passed is cleared and saved at once, so
					// reading the status has a write side effect.
					if(cT>unblockTime && unblockTime!=-1)
					{
						userProRow.set("BLOCKING_STATUS",new Long(0));
						obj.updateRow(userProRow);
						DBUtil.getPersistence().update(obj);
						blockStatus=false;
					} 
				}
				// Failures count only inside a window that opens at INVALID_ANS_TIME and lasts
				// RESET_ATTEMPTS minutes; this turns the minutes into the absolute end of that
				// window.
				Long resetAtt = (Long)blockingRow.get("RESET_ATTEMPTS");
				resetAtt = bTime + resetAtt*60*1000;
				Long attemptsRemaining = (Long)blockingRow.get("MAX_ATTEMPTS") - (Long)userProRow.get("INVALID_ANS_COUNT");
				// attemptsRemaining is reported only when the user is not blocked, between 0 and 5
				// attempts remain, and the window is still open. Example: MAX_ATTEMPTS 3 with
				// INVALID_ANS_COUNT 1 gives 2. A user with no property row stays unblocked, and no
				// count is reported.
				if(!blockStatus && (attemptsRemaining<=5) && (attemptsRemaining>=0) && cT<resetAtt) {
					userBlockedDetails.put("attemptsRemaining",attemptsRemaining);
				}
			}
			userBlockedDetails.put("blockStatus",blockStatus);
			// When a row is absent, put with null drops the key. A later get of that key then
			// throws JSONException, which is how callers such as resetBlockCount fail for users
			// without a property row.
			userBlockedDetails.put("blockingRow", blockingRow);
			userBlockedDetails.put("userPropertyObject", obj);
			userBlockedDetails.put("userProRow",userProRow);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in isUserBlocked: ", e);
		}
		return userBlockedDetails;
	}
	
	/**
	 * Records one verification outcome (valAns) and updates the user's block state. The result has
	 * STATUS true only for a valid answer while the user is not blocked or after the block has
	 * ended. statusMsg holds the invalid-answer or account-blocked resource key, and
	 * attemptsRemaining is included when 0 to 5 attempts remain in the window. request must carry
	 * the HttpSession under SESSION.
	 */
	public static JSONObject enrollBlocking(Long loginId, Long policyId, Boolean valAns,JSONObject request){
		JSONObject ret = new JSONObject();
		String statusMsg = "";
		Boolean status = false;
		try{
			HttpSession session = (HttpSession) request.get("SESSION");
			// The session's BLOCKING_MODULE_TYPE tells which module the failure happened in and is
			// stored as BLOCKED_DURING when a block starts; the NONE bit value is used when the
			// attribute is missing.
			Integer blockedDuring = session.getAttribute("BLOCKING_MODULE_TYPE") != null ? (Integer)session.getAttribute("BLOCKING_MODULE_TYPE") : MFAConstants.BlockingModule.NONE.getBitValue();
			
			JSONObject userBlockedDetails = getUserBlockedDetails(policyId,loginId); 
			Row blockingRow = (Row) userBlockedDetails.get("blockingRow");
			Long maxAtt = (Long)blockingRow.get("MAX_ATTEMPTS");
			Long resetAtt = (Long)blockingRow.get("RESET_ATTEMPTS");
			Long blockDur = (Long)blockingRow.get("BLOCKING_DURATION");

			Integer attemptBlockingType = (Integer)blockingRow.get("UNBLOCK_MODE");

			DataObject obj = (DataObject) userBlockedDetails.get("userPropertyObject");
			Row userProRow = (Row) userBlockedDetails.get("userProRow");
			
			Long bStatus = new Long(userProRow.get("BLOCKING_STATUS").toString());
			Long bCount = (Long)userProRow.get("INVALID_ANS_COUNT");
			Long bTime = (Long) userProRow.get("INVALID_ANS_TIME");
			Long unblockTime = (Long) userProRow.get("UNBLOCK_TIME");
			Long cT = System.currentTimeMillis();
			Long expectedUnblockTime = -1L;
			LOGGER.log(Level.INFO,"Current Time ::: " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(cT));
			LOGGER.log(Level.INFO,"DB Time ::: " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(bTime));
			// In timeout unblock mode a new block ends blockDur minutes from now; for example 10
			// minutes gives cT + 600,000. In any other mode expectedUnblockTime stays -1 and
			// blockDur becomes -1, which getUserBlockedDetails and sendBlockedUserNotification
			// both treat as admin-only unblock.
			if(attemptBlockingType.equals(MFAConstants.TIMEOUT_UNBLOCK)){
				expectedUnblockTime = cT + blockDur*60*1000;
				LOGGER.log(Level.INFO,"expectedUnblockTime ::: " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(expectedUnblockTime));
			} else {
				blockDur =-1L;
				LOGGER.log(Level.INFO,"blockDur ::: " + "User can Only be unblocked by Technician/Admin");
			}
			
			// Keeps RESET_ATTEMPTS in minutes for the audit entry before resetAtt is turned into
			// an absolute time.
			Long resetAttemptsTime = resetAtt;
			resetAtt = bTime + resetAtt*60*1000;
			LOGGER.log(Level.INFO,"resetAtt ::: " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(resetAtt));
			
			if(bStatus == 1)//Already Blocked
			{
				// A block whose end has passed is treated as a fresh start. An invalid answer
				// either blocks again at once when only one attempt is allowed, or counts as the
				// first failure of a new window. A valid answer clears the counters and
				// BLOCKED_DURING.
				if((cT>unblockTime) && (unblockTime!=-1))  //Block period has expired
				{
					if(!valAns) //Answer Invalid
					{
						if (maxAtt == 1)//Only one attempt allowed
						{							
							userProRow.set("INVALID_ANS_COUNT",new Long(0));
							userProRow.set("INVALID_ANS_TIME",cT);
							userProRow.set("BLOCKING_STATUS", new Long(1));
							userProRow.set("UNBLOCK_TIME",expectedUnblockTime);
							userProRow.set("BLOCKED_DURING",blockedDuring);
							AuditAPI.getInstance().addBlockedUserAudit(loginId,policyId,cT,expectedUnblockTime,Math.toIntExact(bCount),resetAttemptsTime);
							request.put("blockingDuration",blockDur);
							sendBlockedUserNotification(policyId,loginId,request);
							statusMsg = "adssp.security.que.rp.ua.page.account.blocked";

						}
						else 
						{
							userProRow.set("INVALID_ANS_COUNT",new Long(1));
							userProRow.set("INVALID_ANS_TIME",cT);
							userProRow.set("BLOCKING_STATUS", new Long(0));
							statusMsg = "adssp.security.que.rp.ua.page.invalid.answer";

						}
					}
					else //Answer Valid
					{
						userProRow.set("INVALID_ANS_COUNT",new Long(0));
						userProRow.set("INVALID_ANS_TIME",new Long(0));
						userProRow.set("BLOCKING_STATUS", new Long(0));
						userProRow.set("BLOCKED_DURING",null);
						status = true;
					}
					obj.updateRow(userProRow);
				}
				else	//Blocked now
				{
					// The block is still running, or it is an admin-only block stored as -1.
					// Nothing changes and STATUS stays false.
					statusMsg = "adssp.security.que.rp.ua.page.account.blocked";
				}
			}
			else //Not Already Blocked
			{
				if(!valAns)  //Answer Invalid
				{
					// Inside the window the count rises until the next failure would reach
					// MAX_ATTEMPTS. Example with MAX_ATTEMPTS 3: the count goes 0→1, then 1→2, and
					// at count 2 the test 2+1<3 fails, so the user is blocked and the count is
					// reset to 0.
					if(cT<resetAtt)//Within the reset attempts window
					{
						if(bCount+1<maxAtt)   //Incrementing invalid attempt
						{
							userProRow.set("INVALID_ANS_COUNT", (Long)(bCount+1));
							userProRow.set("BLOCKING_STATUS", new Long(0));
							// INVALID_ANS_TIME marks the first failure of the window and is
							// written only while it is 0, so the window does not move forward with
							// each later failure.
							if(bTime==0) {
								userProRow.set("INVALID_ANS_TIME", cT);
							}
					      	obj.updateRow(userProRow);
					      	statusMsg = "adssp.security.que.rp.ua.page.invalid.answer";
						}
						else //Blocking user as attempts exceed
						{
							userProRow.set("INVALID_ANS_COUNT",new Long(0));
							userProRow.set("INVALID_ANS_TIME",cT);
							userProRow.set("BLOCKING_STATUS", new Long(1));
							userProRow.set("BLOCKED_DURING", blockedDuring);
							userProRow.set("UNBLOCK_TIME",expectedUnblockTime);
							obj.updateRow(userProRow);
							// Caps the count sent to the audit at maxAtt-1; for example maxAtt 3
							// with a stored count of 5 records 2.
							if((bCount+1)>maxAtt)
								bCount = maxAtt-1;
							AuditAPI.getInstance().addBlockedUserAudit(loginId,policyId,cT,expectedUnblockTime,Math.toIntExact(bCount),resetAttemptsTime);
							request.put("blockingDuration",blockDur);
							sendBlockedUserNotification(policyId,loginId,request);
							statusMsg = "adssp.security.que.rp.ua.page.account.blocked";

						}
					}
					else  //Reset attempts window has expired
					{
						// After the window has closed, a failure opens a new window with count 1,
						// unless only one attempt is allowed, in which case the user is blocked at
						// once.
						if(maxAtt == 1) //Blocking User
						{
							userProRow.set("INVALID_ANS_COUNT",new Long(0));
							userProRow.set("INVALID_ANS_TIME",cT);
							userProRow.set("BLOCKING_STATUS", new Long(1));
							userProRow.set("BLOCKED_DURING", blockedDuring);
							userProRow.set("UNBLOCK_TIME",expectedUnblockTime);
							obj.updateRow(userProRow);
							AuditAPI.getInstance().addBlockedUserAudit(loginId,policyId,cT,expectedUnblockTime,Math.toIntExact(bCount),resetAttemptsTime);
							request.put("blockingDuration",blockDur);
							sendBlockedUserNotification(policyId,loginId,request);
							statusMsg = "adssp.security.que.rp.ua.page.account.blocked";

						}
						else
						{
							userProRow.set("INVALID_ANS_COUNT",new Long(1));
							userProRow.set("INVALID_ANS_TIME",cT);
							userProRow.set("BLOCKING_STATUS", new Long(0));
							userProRow.set("BLOCKED_DURING", null);
							obj.updateRow(userProRow);
							statusMsg = "adssp.security.que.rp.ua.page.invalid.answer";

						}
					}
				}
				else //Answer Valid
				{					
					// A valid answer from a user who is not blocked leaves the counters as they
					// are.
					status = true;
				}
			}
			// One write covers every branch. Branches that changed the row called updateRow on it
			// beforehand.
			DBUtil.getPersistence().update(obj);
			
			
			// The remaining attempts are worked out from the row after this call's changes.
			// Example: MAX_ATTEMPTS 5 with an updated count of 3 gives 2, as long as the window
			// from the new INVALID_ANS_TIME is still open.
			Long updatedInvalidAnsCount = (Long) userProRow.get("INVALID_ANS_COUNT");
			Long updatedResetAtt = (Long)blockingRow.get("RESET_ATTEMPTS");
			updatedResetAtt = (Long)userProRow.get("INVALID_ANS_TIME") + updatedResetAtt*60*1000;
			if(updatedInvalidAnsCount != 0 && cT<updatedResetAtt) {
				Long attemptsRemaining = (Long)blockingRow.get("MAX_ATTEMPTS") - updatedInvalidAnsCount;
				if((attemptsRemaining<=5) && (attemptsRemaining>=0)) {
					ret.put("attemptsRemaining",attemptsRemaining);
				}
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception in enrollBlocking: ", e);
		}finally {
			// The finally block makes sure STATUS and statusMsg are always present, as false and
			// "" when an exception cut the flow short.
			ret.put("STATUS", status);
			ret.put("statusMsg", statusMsg);
		}
		return ret;
	}
	
	/**
	 * True only when the session's BLOCKING_MODULE_TYPE equals the EPVPN_MFA bit value, backup
	 * verification is configured and mfaCode is not empty; in every other case it is false.
	 */
	public static Boolean isBackupVerificationEnabledForVPN(HttpSession session,Boolean isBackUpVerificationConfigured,String mfaCode) {
		Boolean isVPNBackupVCEnabled = ((Integer)session.getAttribute("BLOCKING_MODULE_TYPE")).equals(MFAConstants.BlockingModule.EPVPN_MFA.getBitValue()) ? 
		isBackUpVerificationConfigured && (mfaCode.length() > 0) : false;
		return isVPNBackupVCEnabled;
	}
	
	
	/**
	 * Fills a table of substitution values (time, host, IP, access URL, block duration text,
	 * authenticator name), sends the user notifications, forwards an audit log entry and mails the
	 * admins. The duration text is the admin-unblock message for -1; otherwise it is the "for
	 * minutes" text, a space and the number, for example "… 15". User-facing strings come from the
	 * request's bundle and the admin action strings from the default bundle. Failures are only
	 * logged.
	 */
	public static void sendBlockedUserNotification(Long policyId,Long loginId,JSONObject request){
		try {
			Hashtable keyPairValue = new Hashtable();
			keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(request,null));
			String ipAddress = request.optString("IP_ADDRESS", null);
			JSONObject result = CommonUtil.getHostDetails(request, ipAddress);
			keyPairValue.put("hostName",result.get("host"));
			keyPairValue.put("ipAddress", result.get("ip"));
			keyPairValue.put("accessURL", AccessURLHandler.getAccessURL());
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			keyPairValue.put("blockingDuration",request.optLong("blockingDuration") == -1 ? rb.getString("adssp.general.attempt_blocking_type.admin_unblock")  : rb.getString("adssp.general.attempt_blocking_type.for_minutes") + " " + request.optLong("blockingDuration"));
			List<Long> authId = new ArrayList<>();
			// AUTH_ID takes precedence over CURR_AUTH_ID. When neither is present, the
			// authenticator name is built from an empty id list.
			if(request.has("AUTH_ID")){
				authId.add(Long.valueOf(request.optLong("AUTH_ID")));
			}
			else if(request.has("CURR_AUTH_ID")){
				authId.add(Long.valueOf(request.optLong("CURR_AUTH_ID")));
			}
			String authenticatorName = EnrollmentHandler.constructAuthDisplayName(EnrollmentHandler.getLocalizedAuthenticatorNames(authId,policyId,rb));
			keyPairValue.put("authenticatorName",authenticatorName);
			// Local-user policies use the fixed "localusers.domain" string as their domain, the
			// same value that trust rows store for local users.
			String domainName = PolicyHandler.isLocalUserPolicyID(policyId) ? "localusers.domain" : DomainHandler.getDomainName(loginId);
			Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
			String loginName = domainDetails.getProperty("LOGIN_NAME");
			ArrayList nIds = new ArrayList();
			nIds.add(Long.valueOf(17L));
			nIds.add(Long.valueOf(18L));
			nIds.add(Long.valueOf(20L));
			// When the request comes from the native app and names a device, that device id is
			// passed as EXEMPTED_DEVICE along with the notification values.
			if(request.optBoolean("IS_NATIVE_APP",false) && request.has("DEVICE_ID")){ //exempt the native app device from notification
				keyPairValue.put("EXEMPTED_DEVICE", request.optString("DEVICE_ID",null));
			}
			PolicyNotifications.sendNotification(domainName, loginName, policyId, nIds, keyPairValue);
			ADSSPResourceBundle adminRb = ResourceBundleMgr.getInstance().getBundle();
			keyPairValue.put("action", adminRb.getString("adssp.notification.actio.block_user_action"));
			keyPairValue.put("actionPhrase", adminRb.getString("adssp.notification.actio.block_user"));
			// keyPairValue is shared by both sends. The action strings and a dateTime recomputed
			// with the second argument 1 are put in only after the user notification has gone out,
			// so they reach only the audit and admin mail steps.
			keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(request, Long.valueOf(1L)));
			JSONObject jsonLog = AuditAPI.getInstance().setAuditProps(loginName,domainName,System.currentTimeMillis(),"adssp.notification.actio.block_user",(String)result.get("ip"),(String)result.get("host"),"","adssp.reports.audit_report.user_attempts.error.user_blocked");
			LOGGER.log(Level.INFO,"calling LogForwarderAPI : " + jsonLog.toString());
			LogForwarderAPI.getInstance().sendMessage(jsonLog);
			PolicyNotifications.sendMailToAdmin(domainName, loginName, policyId, keyPairValue,"BLOCKED_USER",false);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in sendBlockedUserNotification: ", e);
		}
	}
	
	/**
	 * Clears the failure count, the first-failure time and the block flag, and leaves UNBLOCK_TIME
	 * and BLOCKED_DURING as they are. For a user with no property row the lookup throws inside the
	 * try, and the failure is only logged.
	 */
	public static void resetBlockCount(long policyId, long loginId) {
		try {
			JSONObject userBlockedDetails = MFAUtil.getUserBlockedDetails(policyId, loginId); 
			DataObject obj = (DataObject) userBlockedDetails.get("userPropertyObject");
			Row userProRow = (Row) userBlockedDetails.get("userProRow");
			userProRow.set("INVALID_ANS_COUNT",Long.valueOf(0));
			userProRow.set("INVALID_ANS_TIME",Long.valueOf(0));
			userProRow.set("BLOCKING_STATUS", Long.valueOf(0));
			obj.updateRow(userProRow);
			DBUtil.getPersistence().update(obj);

		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in resetBlockCount ", e);
		}
	}


	/**
	 * Finds the default admin's property row in the built-in authentication domain, but only if it
	 * is blocked now, and clears BLOCKING_STATUS and UNBLOCK_TIME. It then marks the matching
	 * blocked-users history row as unblocked at the current time. The history row is matched by
	 * BLOCKED_TIME equal to the admin's INVALID_ANS_TIME, the value enrollBlocking sets to the
	 * moment of blocking. When the admin is not blocked, nothing is changed.
	 */
	public static void unblockDefaultAdmin() {
		try {
			// A resource key stored as UNBLOCKED_BY in the history row, not a person's name.
			String technician = "adssp.reports.enroll_rep.blocked_user_audit.batch_unblock";
			Criteria criteria =	new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),TechnicianUtil.getDefaultAdminLoginId(),QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),"ADSelfService Plus Authentication",QueryConstants.EQUAL));
	   		criteria = criteria.and(new Criteria(Column.getColumn("SSPUserPropertyMap", "BLOCKING_STATUS"),Long.valueOf(1),QueryConstants.EQUAL));
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
	   		Join join = new Join(new Table("AaaLogin"), new Table("SSPUserPropertyMap"), new String[] {"LOGIN_ID"}, new String[] {"USER_LOGIN_ID"}, 2);
	   		selectQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "BLOCKING_STATUS"));
			selectQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "INVALID_ANS_COUNT"));
			selectQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "INVALID_ANS_TIME"));
			selectQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "UNBLOCK_TIME"));
			selectQuery.addJoin(join);
			selectQuery.setCriteria(criteria);
                  DataObject defaultAdminDO = DBUtil.getPersistence().get(selectQuery);	    
		if (!defaultAdminDO.isEmpty()) 
		{			      
			Iterator it = defaultAdminDO.getRows("SSPUserPropertyMap");
			Long blockedTime = null;
                  while (it.hasNext()) 
                  {
                  	Row sspPropertyRow = (Row) it.next();
                  	sspPropertyRow.set("BLOCKING_STATUS", Integer.valueOf(0));
	            	sspPropertyRow.set("UNBLOCK_TIME", Integer.valueOf(0));
                  	defaultAdminDO.updateRow(sspPropertyRow);
                  	// If several rows were returned, blockedTime keeps the value of the last row
                  	// visited, and only that time is used to match the history row.
                  	blockedTime = (Long) sspPropertyRow.get("INVALID_ANS_TIME");
                  }
                  DBUtil.getPersistence().update(defaultAdminDO);

			String tableName = BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.getTableName();
			UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
			Criteria crit = new Criteria(new Column(tableName,
					BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.BLOCKED_TIME.getName()),
					blockedTime, QueryConstants.EQUAL);
			Criteria crit1 = new Criteria(new Column(tableName,
					BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.NAME.getName()),
					TechnicianUtil.getDefaultAdminName(), QueryConstants.EQUAL);
			Criteria crit2 = new Criteria(new Column(tableName,
					BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.DOMAIN_NAME.getName()),
					"ADSelfService Plus Authentication", QueryConstants.EQUAL);
			crit = crit.and(crit1).and(crit2);
			updateQuery.setCriteria(crit);
		

		updateQuery.setUpdateColumn(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.UNBLOCK_TIME.getName(), System.currentTimeMillis());
		updateQuery.setUpdateColumn(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.UNBLOCKED_BY.getName(), technician);	

		DBUtil.getPersistence().update(updateQuery);
		}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in unblockDefaultAdmin ", e);
		}
	}

	/**
	 * Turns a count and a unit name into milliseconds; the unit is upper-cased, so "hours" works
	 * too. Examples: 2 HOURS gives 7,200,000, 30 MINUTES gives 1,800,000, and 180 of anything
	 * else, DAYS included, gives 15,552,000,000. A null validityType throws NullPointerException
	 * to the caller. The multiplications run in long, so large day counts do not wrap as int.
	 */
	public static long getExpiryTimeByPeriod(Long validityPeriod, String validityType) throws Exception{

		long expiryTimePeriodInMilliSeconds = 0L;
	switch (validityType.toUpperCase()) {

		case "HOURS" :
	    	expiryTimePeriodInMilliSeconds = validityPeriod * 60 * 60 * 1000L;
		break;

		case "MINUTES" :
  		expiryTimePeriodInMilliSeconds = validityPeriod *60 * 1000L;	
		break;
		default:

		expiryTimePeriodInMilliSeconds = validityPeriod * 24 * 60 * 60 * 1000L;
		break;
	}
	return expiryTimePeriodInMilliSeconds;
}


/**
 * Picks the SSPSecurity column pair that holds the trust period from modeId: the SSO apps pair,
 * the pair for TRUST_MODE_OWA_LOGIN, or the web cookie pair for every other mode. Missing columns
 * fall back to 180 DAYS. If parsing or lookup throws, for example on a non-numeric period, the
 * result is 0 rather than the default.
 */
public static long getMFACookieValidity(Long policyID, Long modeId) throws Exception{
	String validityType = DAYS;
	Long validityPeriod = Long.valueOf(DEFAULT_TRUST_VALIDITY_PERIOD);
	JSONObject ssoAppsTrustValidity = new JSONObject();
	long expiryTimePeriod = 0;
	try {
		if(TRUST_MODE_SSO_APPS_MFA.equals(modeId)){
			ssoAppsTrustValidity = getTFACookieValidity(policyID,new JSONArray()
									.put(SSO_APPS_MFA_TRUST_VALIDITY)
									.put(SSO_APPS_MFA_TRUST_VALIDITY_TYPE));
		    validityType = ssoAppsTrustValidity.optString(SSO_APPS_MFA_TRUST_VALIDITY_TYPE, DAYS);   
		    validityPeriod = Long.valueOf(ssoAppsTrustValidity.optString(SSO_APPS_MFA_TRUST_VALIDITY, DEFAULT_TRUST_VALIDITY_PERIOD));
		}
		else if (TRUST_MODE_OWA_LOGIN.equals(modeId)) {
			ssoAppsTrustValidity = getTFACookieValidity(policyID,new JSONArray()
			.put(OWA_MFA_TRUST_VALIDITY)
			.put(OWA_MFA_TRUST_VALIDITY_TYPE));
			validityType = ssoAppsTrustValidity.optString(OWA_MFA_TRUST_VALIDITY_TYPE, DAYS);   
			validityPeriod = Long.valueOf(ssoAppsTrustValidity.optString(OWA_MFA_TRUST_VALIDITY, DEFAULT_TRUST_VALIDITY_PERIOD));
		}
		else{
	    	ssoAppsTrustValidity = getTFACookieValidity(policyID,new JSONArray()
									.put(TFA_COOKIE_VALIDITY)
									.put(TFA_COOKIE_TRUST_VALIDITY_TYPE));
		    validityType =   ssoAppsTrustValidity.optString(TFA_COOKIE_TRUST_VALIDITY_TYPE, DAYS);   
		    validityPeriod = Long.valueOf(ssoAppsTrustValidity.optString(TFA_COOKIE_VALIDITY, DEFAULT_TRUST_VALIDITY_PERIOD));
		}
	    expiryTimePeriod = getExpiryTimeByPeriod(validityPeriod, validityType);
	    }
	catch (Exception e) {
		LOGGER.log(Level.INFO, "Exception in getMFACookieValidity Method   ", e);
	}
	return expiryTimePeriod;
}

	
	/**
	 * Replaces the trust record for this login name, IP, user agent, mode and domain with a new
	 * one, then returns a cookie whose value is AuthUtil.getEncryptedPassword over those fields,
	 * keyed with the row's TIME and "MD5". isValidCookiePresent rebuilds the same value from the
	 * stored TIME and the current request, so a cookie matches only from the same IP and user
	 * agent and only while the row exists. Returns null on any error.
	 */
	@SuppressWarnings("deprecation")
	public static Cookie createADSSPTFACookie(HttpServletRequest request, String loginName, String domainName, Long policyId, Long modeId) {
		
		try {
			JSONObject requestObject = new JSONObject();
			MFAUtil.parseRequest(request,requestObject);
			String ip = request.getRemoteAddr();
			String userAgent = request.getHeader("user-agent");
			Long time = System.currentTimeMillis();
			JSONObject reqHostDetails = CommonUtil.getHostDetails(requestObject.getString("IP_ADDRESS"));
			int accessModuleId = MFAAudit.getMFAAccessModuleId("LOGIN",MFAAudit.getMFAAccessEndPointID(requestObject));
			Criteria crit = new Criteria(Column.getColumn(TFATRUST_TABLE,"LOGIN_NAME"), loginName, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(TFATRUST_TABLE,"IP"), ip, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn(TFATRUST_TABLE,"USER_AGENT"), userAgent, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn(TFATRUST_TABLE,"MODE_ID"), modeId, QueryConstants.EQUAL));
			// The built-in product domain is stored as a null DOMAIN_NAME. The delete criteria
			// here and the new row below use the same mapping, so the delete finds earlier rows
			// written by this method.
			if(!CommonUtil.isADSSPDomain(domainName)){
				crit = crit.and(new Criteria(Column.getColumn(TFATRUST_TABLE,"DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			}
			else{
				crit = crit.and(new Criteria(Column.getColumn(TFATRUST_TABLE,"DOMAIN_NAME"), null, QueryConstants.EQUAL));
			}
			// Deleting first means each login, IP, user agent, mode and domain combination keeps
			// at most the one row inserted below.
			DBUtil.getPersistence().delete(crit);
			long expiryTimePeriod = MFAUtil.getMFACookieValidity(policyId,modeId);

	

		Long userLoginId = ADSSPUserHandler.getLoginId(loginName, domainName);
		LOGGER.log(Level.INFO, "Entered in createADSSPTFACookie Method :: Login Id :: "+userLoginId+"  Policy Id ::"+policyId+"  MFA Type ::" + (TRUST_MODE_SSO_APPS_MFA.equals(modeId) ? "ADSSPSSOMFA" : "ADSSPTFA")
		 + "    Host:: " + request.getRemoteHost() + "   User Agent ::" + userAgent);
	DataObject obj = DBUtil.getPersistence().constructDataObject();
	Row r = new Row(TFATRUST_TABLE);
	r.set("MODE_ID", modeId);
	r.set("LOGIN_NAME", loginName);
	if(!CommonUtil.isADSSPDomain(domainName)){
		r.set("DOMAIN_NAME", domainName);
	}
	else{
		r.set("DOMAIN_NAME", null);
	}
	r.set("IP", ip);
	r.set("HOST", reqHostDetails.optString("host","-"));
	r.set("USER_AGENT", userAgent);
	r.set("TIME", time);
	r.set("MODULE_ID",accessModuleId);
	r.set("ACCESS_MODE_ID",MFAAudit.getMFAAccessModeId(requestObject));
	// EXPIRY_TIME comes from a second clock read, so it can differ by a few milliseconds from TIME
	// plus the period.
	r.set("EXPIRY_TIME", System.currentTimeMillis() + expiryTimePeriod);
	obj.addRow(r);
	DBUtil.getPersistence().update(obj);
	
	// These keys and values are the input that is hashed, and isValidCookiePresent must build
	// exactly the same object. DOMAIN_NAME here is the domain as passed in, not the null stored
	// for the built-in domain. Changing any field makes existing cookies stop matching.
	JSONObject cookieParams = new JSONObject();
	cookieParams.put("MODE_ID", modeId);
	cookieParams.put("LOGIN_NAME", loginName);
	cookieParams.put("DOMAIN_NAME", domainName);
	cookieParams.put("IP", ip);
	cookieParams.put("USER_AGENT", userAgent);
	
		// TIME, the value saved in the row, is the second argument of the hash, so every newly
		// created cookie gets a different value even for identical fields.
		Cookie cookie = new Cookie(TRUST_MODE_SSO_APPS_MFA.equals(modeId) ? "ADSSPSSOMFA" : "ADSSPTFA", AuthUtil.getEncryptedPassword(cookieParams.toString(), String.valueOf(time), "MD5"));
		cookie.setPath("/");
		if(request.isSecure()){
			cookie.setSecure(true);
		}
		// Cookie max age is in seconds, so the milliseconds are divided by 1000; the 180-day
		// default gives 15,552,000 seconds.
		int expiryTimePeriodInt=new Long(expiryTimePeriod/1000).intValue();
		cookie.setMaxAge(expiryTimePeriodInt);
		return cookie;
	}
	catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in createADSSPTFACookie Method ", e);
			return null;
		}
		
	}
	
	/**
	 * Returns true only when the trust cookie for this mode is present and equals the value
	 * rebuilt from the matching SSPTFATrust row's TIME and the current IP, user agent, login name
	 * and domain. A missing or empty cookie, no row, a mismatch or any exception gives false.
	 */
	@SuppressWarnings("deprecation")
	public static Boolean isValidCookiePresent(HttpServletRequest request, String loginName, String domainName, Long policyId, Long modeId) {
		
		try {
			String tfaCookie = UserUtil.getCookieValue(request, TRUST_MODE_SSO_APPS_MFA.equals(modeId) ? "ADSSPSSOMFA" : "ADSSPTFA");
			if((tfaCookie != null) && !(tfaCookie.equals(""))) {
				String ip = request.getRemoteAddr();
				String userAgent = request.getHeader("user-agent");
				
				Criteria crit = new Criteria(Column.getColumn(TFATRUST_TABLE,"LOGIN_NAME"), loginName, QueryConstants.EQUAL);
				// For the built-in domain no DOMAIN_NAME filter is added.
				if(!CommonUtil.isADSSPDomain(domainName)){
					crit = crit.and(new Criteria(Column.getColumn(TFATRUST_TABLE,"DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
				}
			
				crit = crit.and(new Criteria(Column.getColumn("SSPTFATrust", "IP"), ip, QueryConstants.EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("SSPTFATrust","USER_AGENT"), userAgent, QueryConstants.EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("SSPTFATrust","MODE_ID"), modeId, QueryConstants.EQUAL));
				DataObject trustDO = DBUtil.getPersistence().get(TFATRUST_TABLE, crit);
				if(!trustDO.isEmpty()) {
					// createADSSPTFACookie's delete-then-insert leaves one row per key, and getRow
					// reads the first matching row.
					Row r = trustDO.getRow(TFATRUST_TABLE);
					String time = String.valueOf(r.get("TIME"));
					JSONObject cookieParams = new JSONObject();
					cookieParams.put("MODE_ID", r.get("MODE_ID")); //MODE_ID : 99999 - System MFA --- 99998 - SSO Apps MFA
					cookieParams.put("LOGIN_NAME", loginName);
					cookieParams.put("DOMAIN_NAME", domainName);
					cookieParams.put("IP", ip);
					cookieParams.put("USER_AGENT", userAgent);
					if(tfaCookie.equals(AuthUtil.getEncryptedPassword(cookieParams.toString(), time, "MD5"))) {
						return true;
					}
				}
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in isValidCookiePresent: ", e);
		}
		return false;
	}
	
	
	/**
	 * Single-column form of getRequiredPCValues that returns a string. When the policy has no row,
	 * it returns the column's default value from the schema definition. An exception, including a
	 * null stored value, is logged and "" is returned.
	 */
	public static String getRequiredPCValue(Long policyId, String columnName, String tableName) {
		String ret = "";
		
		try{
			Criteria crit = new Criteria(Column.getColumn(tableName, "POLICY_ID"), policyId, QueryConstants.EQUAL);
			DataObject obj = DBUtil.getPersistence().get(tableName, crit);
			if (!obj.isEmpty()) {
				Row r = obj.getRow(tableName);
				ret = r.get(columnName).toString();
			}
			else {
				return Column.getColumn(tableName, columnName).getDefinition().getDefaultValue().toString();
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getRequiredPCValue: ", e);
		}
		return ret;
	}
	
	/**
	 * Removes, in place, every key of requestObject that is not in the list below. Keys are
	 * collected first and removed afterwards, so the object is not changed while its key iterator
	 * is in use. IS_NATIVE_ADSQA_SUPPORT, set by the parse methods, is not in the list and is
	 * therefore removed.
	 */
	public static void clearRequestObject(JSONObject requestObject){
		String [] neededKeys = {"IS_NATIVE_APP", "IS_MOBILE", "IS_MOBILE_ACCESS", "MOBILE_PROVIDER", "USER_AGENT", "IS_MFA_SUPPORTED", "NON_SUPPORTED_LIST","SESSION","IP_ADDRESS", "HOST", "REQUEST_URI", "APP_VERSION", "SERVER_PORT", "REQUEST_SCHEME", 
				"CONTEXT_PATH","ADMP_SESSION_LOGIN_ID","SESSION","LOCALE", "TFA_TRUST", "DUO_A_KEY","REQUEST_URL"};
			List<String> keysList = Arrays.asList(neededKeys);
			List<String> unMatcedKeys = new ArrayList<String>();
			try
			{
				Iterator iterator = requestObject.keys();
				
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					if(!keysList.contains(key))
					{   
						unMatcedKeys.add(key);
					}
				}
				for(String unMatchedKey : unMatcedKeys){
					requestObject.remove(unMatchedKey);
				}
			}
			catch(Exception e){
				LOGGER.log(Level.SEVERE, "Exception in clearRequestObject: ", e);
			}
	}
	/**
	 * SSPSecurity-specific form of getRequiredPCValues, used for the trust validity columns.
	 */
	public static JSONObject getTFACookieValidity(Long policyId,JSONArray columns) {
		JSONObject tfaCookieValidityValues = getRequiredPCValues(policyId,columns,SSPSECURITY_TABLE);
		return tfaCookieValidityValues;
	}
	
	/**
	 * MFA_PROPS takes priority. If it exists but lacks REQUEST_ID, optString returns "" and the
	 * plain REQUEST_ID attribute is not looked at. The result is null only when neither attribute
	 * exists.
	 */
	public static String getRequestIdFromSession(HttpSession session){
		if(session.getAttribute("MFA_PROPS")!=null){
			JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
			return mfaProps.optString("REQUEST_ID");
		}
		else if(session.getAttribute("REQUEST_ID")!=null){
			return (String) session.getAttribute("REQUEST_ID");
		}
		return null;
	}
	
	/**
	 * Maps each page or authenticator key to its captcha bit. Two bits come from constants and the
	 * rest from each authenticator's CAPTCHA_BIT_VALUE. If one authenticator id is missing from
	 * the details, getJSONObject throws and the entries after it are never added; the object built
	 * so far is returned.
	 */
	public static JSONObject getDefaultCaptchaBitValues() {
		JSONObject captchaBitValues = new JSONObject();
		try{
			JSONObject mfaAuthenticatorDetails = MFAConfigurationHandler.getAuthenticatorDetails();
			captchaBitValues.put("CHOOSE_VERIFICATION_PAGE",MFAConstants.CHOOSE_VERIFICATION_PAGE_CAPTCHA_BIT);
			captchaBitValues.put("VC_AUTHENTICATOR_PAGE",mfaAuthenticatorDetails.getJSONObject(Long.toString(MFAConfigurationHandler.MAIL_VERIFICATION_ID)).getLong("CAPTCHA_BIT_VALUE"));
			captchaBitValues.put("SQA_AUTHENTICATOR",mfaAuthenticatorDetails.getJSONObject(Long.toString(MFAConfigurationHandler.SQA_VERIFICATION_ID)).getLong("CAPTCHA_BIT_VALUE"));
			captchaBitValues.put("RSA_AUTHENTICATOR",mfaAuthenticatorDetails.getJSONObject(Long.toString(MFAConfigurationHandler.RSA_VERIFICATION_ID)).getLong("CAPTCHA_BIT_VALUE"));
			captchaBitValues.put("RADIUS_AUTHENTICATOR",mfaAuthenticatorDetails.getJSONObject(Long.toString(MFAConfigurationHandler.RADIUS_VERIFICATION_ID)).getLong("CAPTCHA_BIT_VALUE"));
			captchaBitValues.put("TOTP_AUTHENTICATOR",mfaAuthenticatorDetails.getJSONObject(Long.toString(MFAConfigurationHandler.TOTP_VERIFICATION_ID)).getLong("CAPTCHA_BIT_VALUE"));
			captchaBitValues.put("ADSQA_AUTHENTICATOR",mfaAuthenticatorDetails.getJSONObject(Long.toString(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID)).getLong("CAPTCHA_BIT_VALUE"));
			captchaBitValues.put("MICROSOFT_AUTHENTICATOR",mfaAuthenticatorDetails.getJSONObject(Long.toString(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID)).getLong("CAPTCHA_BIT_VALUE"));
			captchaBitValues.put("YUBIKEY_AUTHENTICATOR",mfaAuthenticatorDetails.getJSONObject(Long.toString(MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID)).getLong("CAPTCHA_BIT_VALUE"));
			captchaBitValues.put("ZOHO_ONE_AUTH_AUTHENTICATOR",mfaAuthenticatorDetails.getJSONObject(Long.toString(MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID)).getLong("CAPTCHA_BIT_VALUE"));
			captchaBitValues.put("CUSTOM_TOTP_AUTHENTICATOR",mfaAuthenticatorDetails.getJSONObject(Long.toString(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID)).getLong("CAPTCHA_BIT_VALUE"));
			captchaBitValues.put("AZURE_NPS_MFA_AUTHENTICATOR",mfaAuthenticatorDetails.getJSONObject(Long.toString(MFAConfigurationHandler.AZURE_NPS_MFA_VERIFICATION_ID)).getLong("CAPTCHA_BIT_VALUE"));
			captchaBitValues.put("BACKUP_CODE_VERIFICATION_AUTHENTICATOR",MFAConstants.BACKUP_CODE_VERIFICATION_PAGE_CAPTCHA_BIT);
			captchaBitValues.put("SMARTCARD_AUTHENTICATOR",mfaAuthenticatorDetails.getJSONObject(Long.toString(MFAConfigurationHandler.SMART_CARD_VERIFICATION_ID)).getLong("CAPTCHA_BIT_VALUE"));
		}
		
		catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in getDefaultCaptchaBitValues Method ", e);
		}
		return captchaBitValues;
		
	}
	
	
	/**
	 * Only the presence of the parameter counts; any value, even an empty one, gives true.
	 */
	public static Boolean hasWinTFARequest(HttpServletRequest request) {
		return request.getParameter("isWinLogTFA") != null;
	}
	
	public static Boolean hasMacTFARequest(HttpServletRequest request) {
		return request.getParameter("isMACLogonTFA") != null;
	}
	
	public static Boolean hasLinuxTFARequest(HttpServletRequest request) {
		return request.getParameter("isLinuxLogonTFA") != null;
	}
	
	public static Boolean hasOWATFARequest(HttpServletRequest request) {
		return request.getParameter("isOWALogonTFA") != null;
	}
	
	/**
	 * A null session gives false here and in the other session checks.
	 */
	public static Boolean hasWinTFASession(HttpSession session) {
		return (session != null) && (session.getAttribute("isWinLogTFA") != null); 
	}
	
	public static Boolean hasMacTFASession(HttpSession session) {
		return (session != null) && (session.getAttribute("isMACLogonTFA") != null); 
	}
	
	public static Boolean hasLinuxTFASession(HttpSession session) {
		return (session != null) && (session.getAttribute("isLinuxLogonTFA") != null); 
	}

	public static Boolean hasOWATFASession(HttpSession session) {
		return (session != null) && (session.getAttribute("isOWALogonTFA") != null); 
	}
	
	/**
	 * The request check covers Windows, macOS and Linux only, while hasSystemMFASession also
	 * counts the OWA flag and hasNoSystemMFASession ignores it, so these helpers are not exact
	 * opposites of each other.
	 */
	public static Boolean hasSystemMFARequest(HttpServletRequest request) {
		return hasWinTFARequest(request) || hasMacTFARequest(request) || hasLinuxTFARequest(request);
	}

	public static Boolean hasSystemMFASession(HttpSession session) {
		return hasWinTFASession(session) || hasMacTFASession(session) || hasLinuxTFASession(session) || hasOWATFASession(session) ;
	}
	
	/**
	 * True when none of the Windows, macOS or Linux flags is set, even if the OWA flag is set.
	 */
	public static Boolean hasNoSystemMFASession(HttpSession session) {
		return (!hasWinTFASession(session)) && (!hasMacTFASession(session)) && (!hasLinuxTFASession(session));
	}
	
	/**
	 * True when the request carries a logon flag whose matching session flag is not set yet.
	 */
	public static Boolean isNewSystemMFARequest(HttpServletRequest request, HttpSession session) {
		return (hasWinTFARequest(request) && (!hasWinTFASession(session))) 
				|| (hasMacTFARequest(request) && (!hasMacTFASession(session)))
				|| (hasLinuxTFARequest(request) && (!hasLinuxTFASession(session)))
				|| (hasOWATFARequest(request) && (!hasOWATFASession(session)));
	}

	/**
	 * Sets only the first matching flag, in the order Windows, macOS, Linux, OWA, then copies the
	 * machine details that are present. machineDomainName arrives base64-encoded and is replaced
	 * by the canonical DOMAIN_NAME when DomainHandler knows the domain. SYSTEM_MFA_KEY comes from
	 * the key parameter, or userName when key is absent.
	 */
	public static void setSystemMFASession(HttpServletRequest request, HttpSession session) {
		
		if(hasWinTFARequest(request)) {
			session.setAttribute("isWinLogTFA", true);
		}
		else if(hasMacTFARequest(request)) {
			session.setAttribute("isMACLogonTFA", true);
			
		}
		else if (hasLinuxTFARequest(request)) {
			session.setAttribute("isLinuxLogonTFA", true);
			
		}
		else if(hasOWATFARequest(request)) {
			session.setAttribute("isOWALogonTFA", true);
		}
		
		if (request.getParameter("machineName") != null) {
			session.setAttribute("machineName", request.getParameter("machineName"));
		}
		if(request.getParameter("machineDomainName") != null) {
			String machineDomainName = (String) StringUtil.base64Decode(request.getParameter("machineDomainName"));
			JSONObject domainDetails = DomainHandler.getDomainDetails(machineDomainName);
			machineDomainName = domainDetails.has("DOMAIN_NAME")?domainDetails.optString("DOMAIN_NAME",null):machineDomainName;
			session.setAttribute("machineDomainName", machineDomainName);
		}
		if(request.getParameter("parent") != null) {
			session.setAttribute("parent", request.getParameter("parent"));
		}
		if (request.getParameter("machineMFAUsageScenario") != null) {
			session.setAttribute("machineMFAUsageScenario",request.getParameter("machineMFAUsageScenario"));
		}
		session.setAttribute("SYSTEM_MFA_KEY", encodeAgentMFAKey(request.getParameter("key") != null ?  request.getParameter("key") : request.getParameter("userName")));
	}
	
	/**
	 * Uses the same priority as setSystemMFASession, then falls back to OS_TYPE from
	 * SSPR_LOGONAGENT_PROPS; the result is "" when nothing is found.
	 */
	public static String getSystemMFATypeFromSession(HttpSession session) {
		String sysMFAType = null;
		if(hasWinTFASession(session)) {
			sysMFAType = new String("Windows");
		}
		else if (hasMacTFASession(session)) {
			sysMFAType = new String("macOS");
		}
		else if (hasLinuxTFASession(session)) {
			sysMFAType = new String("Linux") ;
		}
		else if (hasOWATFASession(session)) {
			sysMFAType = new String("OWA") ;
		}
		else if (session.getAttribute("SSPR_LOGONAGENT_PROPS") != null) {
			sysMFAType = ((JSONObject)session.getAttribute("SSPR_LOGONAGENT_PROPS")).optString("OS_TYPE");
		}
		return sysMFAType != null ? sysMFAType : "";
	}
	
	public static String getSystemMFAAuditType(HttpSession session) {
		String machineMfaUsageScenario = "";
		String mfaType = MFAUtil.getSystemMFATypeFromSession(session);
		// The scenario may be null; the two-argument method treats null as "" and picks a default
		// key.
		machineMfaUsageScenario = (String) session.getAttribute("machineMFAUsageScenario");
		return MFAUtil.getSystemMFAAuditType(mfaType, machineMfaUsageScenario);
	}
	
	/**
	 * Maps a logon type and scenario to an audit resource key. Windows scenarios are matched after
	 * upper-casing, so "rdp" gives the RDP key and an unknown scenario gives the Windows login
	 * key. Unknown types and any exception also return the Windows login key.
	 */
	public static String getSystemMFAAuditType(String mfaType, String machineMfaUsageScenario) {
		try {
			machineMfaUsageScenario = machineMfaUsageScenario != null ? machineMfaUsageScenario.toUpperCase() : "";
			if (mfaType.equalsIgnoreCase("Windows")) {
				switch (machineMfaUsageScenario) {
				case "UNLOCK":
					return "adssp.reports.audit_report.user_attempts.type_windows_unlock_text";
				case "UAC":
					return "adssp.reports.audit_report.user_attempts.type_windows_uac_text";
				case "RDP":
					return "adssp.reports.audit_report.user_attempts.type_windows_rdp_text";
				case "RDP_CLIENT":
					return "adssp.reports.audit_report.user_attempts.type_windows_rdp_client_text";
				default:
					return "adssp.reports.audit_report.user_attempts.type_windows_login_text";
				}
			} else if (mfaType.equalsIgnoreCase("macOS")) {
				return "adssp.reports.audit_report.user_attempts.type_mac_login_text";
			} else if (mfaType.equalsIgnoreCase("Linux")) {
				return "adssp.reports.audit_report.user_attempts.type_linux_login_text";
			} else if (mfaType.equalsIgnoreCase("OWA")) {
				return "adssp.reports.audit_report.user_attempts.type_owa_login_text";
			} else {
				return "adssp.reports.audit_report.user_attempts.type_windows_login_text";
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "MFAUtil :: getSystemMFAAuditType :: Excetpion - ", e);
			return "adssp.reports.audit_report.user_attempts.type_windows_login_text";
		}
	}
	
	/**
	 * The limit is MAX_VC_RETRY_COUNT when it is set and not negative, otherwise 5. The result is
	 * true while sendCount is at most the limit: with limit 5, count 5 gives true and count 6
	 * gives false. A non-numeric setting throws NumberFormatException to the caller.
	 */
	public static Boolean isSendLimit(Long sendCount){
		Long resendLimit = (ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT")!= null) && (Long.parseLong(ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT")) >= 0) ? Long.parseLong(ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT")) : 5;
		return resendLimit >= sendCount;
	}
	
	/**
	 * Creates or refreshes the system-MFA trust row for this login, agent mapping (the session's
	 * UNIQUE_MAPPING_ID), domain, machine name and scenario. An existing row gets a new IP, user
	 * agent, time, expiry and module ids; otherwise a new row is inserted. The expiry period comes
	 * from the policy's ENDPOINT_MFA_TRUST_VALIDITY column pair, and errors are only logged.
	 */
	public static void addSystemMFATrust(String loginName, String domainName, String machineName, Long policyId,  HttpServletRequest request) {
		
		try {
			JSONObject requestObj = new JSONObject();
			MFAUtil.parseRequest(request,requestObj);
		Long timePeriod = getSystemMFATrustExpiryTime(policyId);
		Long currentTime = System.currentTimeMillis();
		String ip = com.adventnet.sym.adsm.common.server.util.CommonUtil.getIPAddress(request);
		String userAgent = request.getHeader("User-Agent");
		HttpSession session =  request.getSession();
		// IS_LOCAL_USER_MFA defaults to false when the session lacks it.
		Boolean isLocalUserMFA = (session.getAttribute("IS_LOCAL_USER_MFA") != null) ? (Boolean) request.getSession().getAttribute("IS_LOCAL_USER_MFA") : false;
		Long uniqueMappingId =(Long) session.getAttribute("UNIQUE_MAPPING_ID");
		// Without a scenario in the session, the module id is looked up under the LOGON scenario
		// name.
		String moduleName = session.getAttribute("machineMFAUsageScenario")==null?MFAConstants.MachineMFAUsageScenario.LOGON.name():(String)session.getAttribute("machineMFAUsageScenario");
		int accessModuleId=MFAAudit.getMFAAccessModuleId(moduleName,MFAAudit.getMFAAccessEndPointID(requestObj));
		Integer machineMFAUsageScenarioBitVal = getBitValueForScenario((String) request.getSession().getAttribute("machineMFAUsageScenario"));
		// Only RDP_CLIENT keeps its own scenario value; every other scenario, or none, becomes
		// null. So on one machine all scenarios other than RDP_CLIENT share one trust row.
		// Example: "UNLOCK" gives null, while "RDP_CLIENT" gives its bit value.
		machineMFAUsageScenarioBitVal = ( (machineMFAUsageScenarioBitVal != null) && (machineMFAUsageScenarioBitVal.intValue() == MFAConstants.MachineMFAUsageScenario.RDP_CLIENT.getBitValue()) ) ? machineMFAUsageScenarioBitVal : null;
		
		Table baseTable = new Table(MFAUtil.TFATRUST_TABLE);
        SelectQuery sspTrustQuery = new SelectQueryImpl(baseTable);
        sspTrustQuery.addSelectColumn(new Column(null, "*"));
        // The inner join means only trust rows whose mapping id exists in AgentComputerDetails can
        // be found and refreshed.
        sspTrustQuery.addJoin(new Join(baseTable, new Table("AgentComputerDetails"), new String[] { MFAUtil.AGENT_UNIQUE_MAPPING_ID }, new String[] { "UNIQUE_MAPPING_ID" }, 2));
		Criteria crit = new Criteria(Column.getColumn(MFAUtil.TFATRUST_TABLE,"LOGIN_NAME"), loginName, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("AgentComputerDetails","UNIQUE_MAPPING_ID"), uniqueMappingId, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn(MFAUtil.TFATRUST_TABLE,"DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn(MFAUtil.TFATRUST_TABLE,"HOST"), machineName, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn(MFAUtil.TFATRUST_TABLE,"MODE_ID"), TRUST_MODE_SYSTEM_MFA, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn(MFAUtil.TFATRUST_TABLE,"TRUSTED_MACHINE_MFA_USAGE_SCENARIO"), machineMFAUsageScenarioBitVal, QueryConstants.EQUAL));		
		sspTrustQuery.setCriteria(crit);
		DataObject dataObject = DBUtil.getPersistence().get(sspTrustQuery);
		
		Long userLoginId = ADSSPUserHandler.getLoginId(loginName, domainName);
		LOGGER.log(Level.INFO, "Entered in addSystemMFATrust Method ::  Policy Id ::"+policyId+"\tLogin Id ::"+userLoginId+"  MFA Type :: SystemMFA "
				   + "    Host ::" + machineName + "   User Agent ::" + userAgent);
		if(!(dataObject.isEmpty())){
			Row row = dataObject.getFirstRow(MFAUtil.TFATRUST_TABLE);
			row.set("IP", ip);
			row.set("USER_AGENT", userAgent);
			row.set("TIME", currentTime);
			row.set("EXPIRY_TIME", currentTime + timePeriod);
			row.set("MODULE_ID",accessModuleId);
			row.set("ACCESS_MODE_ID",MFAAudit.getMFAAccessModeId(requestObj));
			dataObject.updateRow(row);
		}else{
			Row row = new Row(MFAUtil.TFATRUST_TABLE);
			row.set("MODE_ID", TRUST_MODE_SYSTEM_MFA); //Mode_Id used for differentiating System MFA and Web Portal Trust
			row.set("LOGIN_NAME", loginName);
			// A new row for local-user MFA stores "localusers.domain" as its domain, while the
			// lookup above filters on domainName as it was passed.
			row.set("DOMAIN_NAME",  isLocalUserMFA ? "localusers.domain" : domainName);
			row.set(MFAUtil.AGENT_UNIQUE_MAPPING_ID, uniqueMappingId);
			row.set("HOST", machineName);
			row.set("IP", ip);
			row.set("USER_AGENT", userAgent);
			row.set("TIME", currentTime);
			row.set("EXPIRY_TIME", currentTime + timePeriod);
			row.set("MODULE_ID",accessModuleId);
			row.set("ACCESS_MODE_ID",MFAAudit.getMFAAccessModeId(requestObj));
			row.set("TRUSTED_MACHINE_MFA_USAGE_SCENARIO",machineMFAUsageScenarioBitVal);
						
			// A new DataObject is built for the insert, replacing the empty result of the select.
			dataObject = DBUtil.getPersistence().constructDataObject();
			dataObject.addRow(row);
		 }
		DBUtil.getPersistence().update(dataObject);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in addSystemMFATrust: ", e);
		}
	}
	

	/**
	 * Deletes system-MFA trust rows for one login, domain, host and scenario value. The scenario
	 * argument has to match what addSystemMFATrust stored: the RDP_CLIENT bit, or null for every
	 * other scenario.
	 */
	public static void removeSystemMFATrust(String loginName, String domainName, String machineName, Integer machineMFAUsageScenarioBitVal) {
		try {
			DeleteQuery deleteQuery = new DeleteQueryImpl(TFATRUST_TABLE);
			
			Criteria crit = new Criteria(Column.getColumn(TFATRUST_TABLE,"LOGIN_NAME"), loginName, QueryConstants.EQUAL);
			
			crit = crit.and(new Criteria(Column.getColumn(TFATRUST_TABLE,"DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			
			crit = crit.and(new Criteria(Column.getColumn(TFATRUST_TABLE,"HOST"), machineName, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn(TFATRUST_TABLE,"MODE_ID"), TRUST_MODE_SYSTEM_MFA, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn(TFATRUST_TABLE,"TRUSTED_MACHINE_MFA_USAGE_SCENARIO"), machineMFAUsageScenarioBitVal, QueryConstants.EQUAL));
			
			deleteQuery.setCriteria(crit);
			DBUtil.getPersistence().delete(deleteQuery);
		
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "MFAUtil :: removeSystemMFATrust :: Excetpion - " , e);
		}
	}

	
	/**
	 * Both values come from the policy's SSPSecurity row, or from the column defaults when there
	 * is no row. If the period is not numeric, for example "", NumberFormatException reaches the
	 * caller.
	 */
	private static Long getSystemMFATrustExpiryTime(Long policyId) throws Exception{
		Long timePeriod = Long.valueOf(MFAUtil.getRequiredPCValue(policyId, ENDPOINT_MFA_TRUST_VALIDITY, "SSPSecurity"));
		String timePeriodType = MFAUtil.getRequiredPCValue(policyId, ENDPOINT_MFA_TRUST_VALIDITY_TYPE, "SSPSecurity");
		Long timePeriodInMilliseconds = getExpiryTimeByPeriod(timePeriod, timePeriodType);
		return timePeriodInMilliseconds;
	}
	
	/**
	 * Reads EXPIRY_TIME and ID of the matching system-MFA trust row. It returns true while the
	 * expiry lies in the future. An expired row is deleted by ID and false is returned, and so no
	 * expired trust survives a check. Without a scenario value no scenario filter is added, so a
	 * row for any scenario counts.
	 */
	public static Boolean isSystemTrustedForMFA(String loginName, String domainName, String uniqueMappingId, Integer mfaUsageScenarioBitVal) {
		try {
			Criteria crit = new Criteria(Column.getColumn("SSPTFATrust","LOGIN_NAME"), loginName, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("SSPTFATrust","AGENT_UNIQUE_MAPPING_ID"), uniqueMappingId, QueryConstants.EQUAL));
			
			crit = crit.and(new Criteria(Column.getColumn("SSPTFATrust","DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			
			crit = crit.and(new Criteria(Column.getColumn("SSPTFATrust","MODE_ID"), TRUST_MODE_SYSTEM_MFA, QueryConstants.EQUAL));
			if(mfaUsageScenarioBitVal != null) {
				crit = crit.and(new Criteria(Column.getColumn("SSPTFATrust","TRUSTED_MACHINE_MFA_USAGE_SCENARIO"), mfaUsageScenarioBitVal, QueryConstants.EQUAL));
			}
			JSONObject trustDo = DBUtil.getColumnsValue("SSPTFATrust", new String[] {"EXPIRY_TIME", "ID"}, crit);
			if(trustDo == null) {
				return false;
			}
			if(System.currentTimeMillis() < trustDo.getLong("EXPIRY_TIME")) {
				return true;
			}
			Criteria delCrit = new Criteria(Column.getColumn("SSPTFATrust", "ID"), trustDo.getLong("ID"), QueryConstants.EQUAL);
			DBUtil.delete(delCrit);	
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in isSystemTrustedForMFA: ", e);
		}
		return false;
	}
	
	/**
	 * Same delete without a MODE_ID filter, so every trust mode is removed for the chosen users.
	 */
	public static void clearMFATrustDetails(String domainName, String[] users, boolean usersQueryConstantIsIn) {
		clearMFATrustDetails(domainName, users, usersQueryConstantIsIn, null);
	}
	
	/**
	 * Deletes trust rows in one domain: the built-in domain is matched as null, and local-user
	 * domains as "localusers.domain". A non-empty users array selects the listed login names with
	 * IN, or everyone else with NOT_IN. An empty array adds no name filter, so the whole domain is
	 * cleared whatever the IN flag. modeIds, when given, limits the delete to those modes.
	 */
	public static void clearMFATrustDetails(String domainName, String[] users, boolean usersQueryConstantIsIn, Long[] modeIds) {
		try {
			DeleteQuery deleteQuery = new DeleteQueryImpl(TFATRUST_TABLE);
			Criteria crit = null;
			  if(!CommonUtil.isADSSPDomain(domainName))
			  {
				  crit = new Criteria(Column.getColumn(TFATRUST_TABLE, "DOMAIN_NAME"), CommonUtil.isLocalUserDomain(domainName) ? "localusers.domain" : domainName, QueryConstants.EQUAL, false);
			  }
			  else
			  {
				  crit = new Criteria(Column.getColumn(TFATRUST_TABLE, "DOMAIN_NAME"), null, QueryConstants.EQUAL, false);
			  }
			int usersQueryConstant = usersQueryConstantIsIn ? QueryConstants.IN : QueryConstants.NOT_IN;
			if(users.length!=0) {
				crit = crit.and(Column.getColumn(TFATRUST_TABLE, "LOGIN_NAME"), users, usersQueryConstant, false);
			}
			if(modeIds != null){
				crit = crit.and(Column.getColumn(TFATRUST_TABLE, "MODE_ID"), modeIds, QueryConstants.IN);
			}
			deleteQuery.setCriteria(crit);
			DBUtil.getPersistence().delete(deleteQuery);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in clearMFATrustDetails method ", e);
		}
	}
	

	/**
	 * Reads SMS_MAIL_RESEND_LIMIT_TIME_FRAME. RESEND_LIMIT_MILLISECONDS is that number times 1000
	 * and RESEND_LIMIT_MINUTES is the number itself; for example 30 gives 30,000 and 30. A
	 * missing, zero or negative setting gives 30, and a non-numeric one is logged and also gives
	 * 30.
	 */
	public static JSONObject getResendLimitTimeFrame() {
		long defaultTimeFrame=30L;
		try {
			String resendLimitTimeFrame=ADSSPPersUtil.getSyMParameter("SMS_MAIL_RESEND_LIMIT_TIME_FRAME");
		defaultTimeFrame= resendLimitTimeFrame!=null && Long.parseLong(resendLimitTimeFrame) >0 ? Long.parseLong(resendLimitTimeFrame): 30;
		 
		} catch(Exception exc) {
			LOGGER.log(Level.SEVERE, "Exception at - getResendLimitTimeFrame " + exc.getMessage(), exc);
		}
		return new JSONObject().put("RESEND_LIMIT_MILLISECONDS", defaultTimeFrame*1000 )
		.put("RESEND_LIMIT_MINUTES",defaultTimeFrame);
	}

	/**
	 * Deletes IDMFMFABackupCode rows whose LOGIN_ID is in, or with isIN false not in, the subquery
	 * column.
	 */
	private static void clearMFABackUpCodeDetails(DerivedColumn userIdsColumn,boolean isIN){
		try{
			int queryConstant=isIN ? QueryConstants.IN : QueryConstants.NOT_IN;
			Criteria criteria= new Criteria(Column.getColumn("IDMFMFABackupCode", "LOGIN_ID"), userIdsColumn,queryConstant);
			DBUtil.getPersistence().delete(criteria);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception in clearMFABackUpCodeDetails method :: ", e);

		}

	}
	
	/**
	 * Deletes backup codes only for the listed names in the domain. A null or empty list deletes
	 * nothing, unlike the domain-only form, which clears the whole domain.
	 */
	public static void clearMFABackUpCodeDetails(String domainName, String[] usersName){
		try {
			if (usersName != null && usersName.length > 0) {
				clearMFABackUpCodeDetails(domainName,new Criteria(Column.getColumn("AaaLogin", "NAME"), usersName,QueryConstants.IN,false));
			}
		} catch (Exception exp) {
			LOGGER.log(Level.INFO, "Exception in :: ", exp);
		}
	}

	/**
	 * Builds the AaaLogin subquery of login ids in domainName, narrowed by the extra criteria when
	 * it is given, and deletes the backup codes of those ids. Exceptions reach the public callers,
	 * which log them.
	 */
	private static void clearMFABackUpCodeDetails(String domainName,Criteria criteria){
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
		selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		Criteria crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL,false);
		if(criteria!=null){
			crit = crit.and(criteria);
		}
		selectQuery.setCriteria(crit);
		DerivedColumn loginId= new DerivedColumn("LOGIN_ID",selectQuery);
		loginId.setDataType("BIGINT");
		clearMFABackUpCodeDetails(loginId,true);
	}

	/**
	 * The null criteria selects every login id in the domain, so every backup code of the domain
	 * is removed.
	 */
	public static void clearMFABackUpCodeDetails(String domainName){
		try {
			clearMFABackUpCodeDetails(domainName,(Criteria)null);
		} catch (Exception exp) {
			LOGGER.log(Level.INFO, "Exception in :: ", exp);
		}
	}
	

	/**
	 * Copies request-derived values (mobile and app flags, user agent, session, client IP, host,
	 * URI, port, scheme, context path) into requestObject; a null request leaves it unchanged.
	 * These keys are in clearRequestObject's keep list, except IS_NATIVE_ADSQA_SUPPORT.
	 */
	public static void parseRequest(HttpServletRequest request, JSONObject requestObject) {
		try {
			if(request!= null){
				requestObject.put("IS_NATIVE_APP",MobileUtil.isNativeApp(request));
				requestObject.put("IS_MOBILE",MobileUtil.isMobileForward(request));
				requestObject.put("IS_MOBILE_ACCESS",MobileUtil.isMobileAccess(request));
				requestObject.put("MOBILE_PROVIDER",MobileUtil.getMobileProvider(request));
				requestObject.put("USER_AGENT",request.getHeader("User-Agent"));
				requestObject.put("IS_MFA_SUPPORTED", MobileUtil.isMFASupportedApp(request));
				requestObject.put("NON_SUPPORTED_LIST", MobileUtil.getNonSupportedList(request));
				requestObject.put("SESSION", request.getSession());
				requestObject.put("IP_ADDRESS", com.adventnet.sym.adsm.common.server.util.CommonUtil.getIPAddress(request));
				requestObject.put("HOST", request.getRemoteHost());
				requestObject.put("REQUEST_URI", request.getRequestURI());
				requestObject.put("APP_VERSION",request.getHeader("App-Version"));
				requestObject.put("SERVER_PORT",request.getServerPort());
				requestObject.put("REQUEST_SCHEME",request.getScheme());
				requestObject.put("CONTEXT_PATH",request.getContextPath());
				requestObject.put("IS_NATIVE_ADSQA_SUPPORT",MobileUtil.isADSQASupported(request));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in parseRequest: ", e);
		}
	}
	
	/**
	 * Same copying as parseRequest, plus REQUEST_URL, the client certificate and X-Request-Date,
	 * but without the null check on request.
	 */
	public static void parseRequestForMFA(HttpServletRequest request, JSONObject requestObject){
		try{
			requestObject.put("IS_NATIVE_APP",MobileUtil.isNativeApp(request));
			requestObject.put("IS_MOBILE",MobileUtil.isMobileForward(request));
			requestObject.put("IS_MOBILE_ACCESS",MobileUtil.isMobileAccess(request));
			requestObject.put("MOBILE_PROVIDER",MobileUtil.getMobileProvider(request));
			requestObject.put("USER_AGENT",request.getHeader("User-Agent"));
			requestObject.put("IS_MFA_SUPPORTED", MobileUtil.isMFASupportedApp(request));
			requestObject.put("NON_SUPPORTED_LIST", MobileUtil.getNonSupportedList(request));
			requestObject.put("SESSION", request.getSession());
			requestObject.put("IP_ADDRESS", com.adventnet.sym.adsm.common.server.util.CommonUtil.getIPAddress(request));

			requestObject.put("HOST", request.getRemoteHost());
			requestObject.put("REQUEST_URI", request.getRequestURI());
			requestObject.put("APP_VERSION",request.getHeader("App-Version"));
			requestObject.put("SERVER_PORT",request.getServerPort());
			requestObject.put("REQUEST_SCHEME",request.getScheme());
			requestObject.put("CONTEXT_PATH",request.getContextPath());
			requestObject.put("REQUEST_URL", CommonUtil.getRequestURL(request));
			requestObject.put("IS_NATIVE_ADSQA_SUPPORT",MobileUtil.isADSQASupported(request));

			// The certificate attribute is copied when requestObject's init is "true", or when the
			// chosen authenticator is the smart card one and a certificate is present. These tests
			// read keys that must already be in requestObject, so the caller fills init and
			// CHOSEN_AUTH_ID first.
			if("true".equalsIgnoreCase(requestObject.optString("init")) || (MFAConfigurationHandler.SMART_CARD_VERIFICATION_ID.equals(requestObject.optLong("CHOSEN_AUTH_ID")) && request.getAttribute("javax.servlet.request.X509Certificate"  ) != null)){
				requestObject.put("CLIENT_AUTH_CERT", request.getAttribute("javax.servlet.request.X509Certificate"  ));
			} 
			// X-Request-Date is copied only when the header exists and requestObject already has
			// isGina set to true.
			if(request.getHeader("X-Request-Date") !=null && requestObject.optBoolean("isGina")){
				requestObject.put("X-Request-Date", request.getHeader("X-Request-Date"));
			}
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in parseRequestForMFA: ", e);
		}
	}
	
	/**
	 * Looks at the SAML_REQ_ID and OAUTH_REQUEST_ID cookies. request.getSession() creates a
	 * session if none exists.
	 */
	public static Boolean hasSSOAPPSMFASession(HttpServletRequest request) {
		HttpSession session =  request.getSession();
		String oAuthSSOCookieValue = CommonUtil.getCookieValue(request,"OAUTH_REQUEST_ID");
		String samlReqId = CommonUtil.getCookieValue(request,"SAML_REQ_ID");
		return (session != null) && !StringUtil.isEmpty(samlReqId) || !StringUtil.isEmpty(oAuthSSOCookieValue); 
	}
	
	/**
	 * The native app flag wins over the mobile flag; with neither set the mode is WEB_CONSOLE.
	 */
	public static String getAccessMode(JSONObject requestObject){
    	return requestObject.optBoolean("IS_NATIVE_APP") ? "NATIVE_APP" : requestObject.optBoolean("IS_MOBILE") ? "MOBILE_SITE" : "WEB_CONSOLE";
    }
	
	/**
	 * True if any policy's SSPSecurity row has product passwordless login turned on.
	 */
	public static boolean isProductPwdlessLoginEnabledForAnyPolicy() {
		return isPwdlessLoginEnabled(SSPSECURITY_TABLE, "PRODUCT_MFA_PWDLESS_LOGIN");
	}
	
	public static boolean isSSOAppsPwdlessLoginEnabledForAnyPolicy() {
		return isPwdlessLoginEnabled(SSPSECURITY_TABLE, "SSO_APPS_MFA_PWDLESS_LOGIN");
	}
	
	/**
	 * Tests whether any row of tableName has colName equal to true; errors give false.
	 */
	public static boolean isPwdlessLoginEnabled(String tableName, String colName) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(tableName, colName), true, QueryConstants.EQUAL);
			return DBUtil.isRowExist(tableName, criteria);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in isPwdlessLoginEnabled: ", e);
		}
		return false;
	}
	
	/**
	 * Tests the scenario bit against the policy's MACHINE_MFA_USAGE_SCENARIO_MASK. Example: mask 5
	 * (binary 101) with bit 4 gives true, and with bit 2 gives false. A null bit, a missing column
	 * (getInt throws) or any other error leaves the result true.
	 */
	public static boolean isMachineMFAEnabledForUsageScenario(Long policyId, Integer mfaUsageScenarioBitVal) {
		boolean result = true;
		try {
			if(mfaUsageScenarioBitVal != null) {
				int mfaBitMaskValue = MFAUtil.getRequiredPCValues(policyId, new JSONArray().put("MACHINE_MFA_USAGE_SCENARIO_MASK"), SSPSECURITY_TABLE).getInt("MACHINE_MFA_USAGE_SCENARIO_MASK");
				result = ((mfaBitMaskValue & mfaUsageScenarioBitVal) != 0);
			}
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "MFAUtil :: IsMachineMFAEnabledForUsageScenario :: Exception - ",e);
		}
		
		return result;
	}
	
	/**
	 * Same bit test against the global mask read from the agent scheduler's custom properties
	 * instead of a policy row.
	 */
	public static boolean isMachineMFAEnabledForUsageScenario(Integer mfaUsageScenarioBitVal) {
		boolean result = true;
		try {
			if(mfaUsageScenarioBitVal != null) {
				int mfaBitMaskValue = (Integer) AgentSchedulerHandler.getCustomPropValue("MACHINE_MFA_USAGE_SCENARIO_MASK");
				result = ((mfaBitMaskValue & mfaUsageScenarioBitVal) != 0);
			}
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "MFAUtil :: isMachineMFAEnabledForUsageScenario :: Exception - ",e);
		}
		
		return result;
	}

	/**
	 * Replaces each MAIL_CONTENT inside MAIL_PROPS with its script-stripped form, in place.
	 * Responses without MAIL_PROPS are left alone, and an entry without MAIL_CONTENT makes
	 * getString throw to the caller.
	 */
	public static void removeUnsafeScriptInMailContent(HttpServletRequest request, JSONObject authResponseObject) {
		if(!authResponseObject.has("MAIL_PROPS")) {
			return;
		}
		
		JSONArray mailProps = authResponseObject.getJSONArray("MAIL_PROPS");
		
		for(int i=0; i < mailProps.length(); i++) {
			JSONObject props = mailProps.getJSONObject(i);
			props.put("MAIL_CONTENT", CommonUtil.removeUnsafeScripts(request, props.getString("MAIL_CONTENT")));
			mailProps.put(i, props);
		}
		
		authResponseObject.put("MAIL_PROPS", mailProps);
	}
	
	/**
	 * Maps the name of every MachineMFAUsageScenario constant to its bit value; this is the list
	 * of keys getMachineMFAScenarioDetails reports on.
	 */
	private static JSONObject getDefaultMFABitValues(){
		JSONObject mfaBitValues = new JSONObject();
		try {
			
			List<String> mfaUseCases = Stream.of(MFAConstants.MachineMFAUsageScenario.values()).map(MFAConstants.MachineMFAUsageScenario::name).collect(Collectors.toList());
			for(String scenario : mfaUseCases) {
				mfaBitValues.put(scenario, MFAConstants.MachineMFAUsageScenario.valueOf(scenario).getBitValue());
			}
			
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "MFAUtil :: getDefaultMFABitValues :: Exception - ", e);
		}
		return mfaBitValues;
	}
	
	/**
	 * Reports every scenario name with true when its bit is set in the mask and false otherwise.
	 * Example: mask 0 gives false for every scenario.
	 */
	public static JSONObject getMachineMFAScenarioDetails(int mfaBitMaskValue){
		JSONObject mfaEnforcedDetails = new JSONObject();
		JSONObject defaultBitValues = getDefaultMFABitValues();
		try {
			
			for(String key : defaultBitValues.keySet()) {
				if((mfaBitMaskValue & defaultBitValues.getInt(key)) != 0) {
					mfaEnforcedDetails.put(key, true);
				}
				else {
					mfaEnforcedDetails.put(key, false);
				}
			}
			
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "MFAUtil :: getMachineMFAScenarioDetails :: Exception - ", e);
		}
		
		return mfaEnforcedDetails;
	}
	
	/**
	 * Adds or subtracts the bit only when its current state differs, so for a single-bit value the
	 * addition and subtraction act like set and clear and repeated calls change nothing. Example:
	 * mask 5 enabling bit 2 gives 7, enabling it again stays 7, and disabling bit 4 gives 3.
	 */
	public static int updateMFABitValueMask(MFAConstants.MachineMFAUsageScenario scenario, boolean isEnabled, int mfaBitValueMask) {
		int scenarioBitValue = scenario.getBitValue();
		 if(isEnabled && ((mfaBitValueMask & scenarioBitValue) == 0)) {
			mfaBitValueMask += scenario.getBitValue();
		 }
		 else if (!isEnabled && ((mfaBitValueMask & scenarioBitValue) != 0)) {
			mfaBitValueMask -= scenario.getBitValue();
		}
		return mfaBitValueMask;
	}
	
	/**
	 * Looks up the enum constant by the upper-cased name and returns its bit. Null or empty names
	 * give null silently, and unknown names are logged and give null.
	 */
	public static Integer getBitValueForScenario(String scenario) {
		Integer usageScenarioBitVal = null;
		if(!StringUtil.isEmpty(scenario) ) {
			try {
				usageScenarioBitVal = MFAConstants.MachineMFAUsageScenario.valueOf(scenario.toUpperCase()).getBitValue();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "MFAUtil :: getBitValueForScenario :: Exception - ",e);
			}
		}
		return usageScenarioBitVal;
	}
	
	/**
	 * Unknown results map to the MFA_NOT_CONFIGURED code.
	 */
	public static String getMFAErrorCode(String preAuthResult){
		return MFAConstants.MFA_ERROR_CODES_MAP.containsKey(preAuthResult) ? MFAConstants.MFA_ERROR_CODES_MAP.get(preAuthResult) : MFAConstants.MFA_ERROR_CODES_MAP.get("MFA_NOT_CONFIGURED");
	}
	
	public static String getMFAErrorMsg(String mfaErrorCode){
		return (mfaErrorCode == "AD_UNREACHABLE")? "adssp.configuration.mfa.computer.error.mfa_ad_unreach_err" : "adssp.configuration.mfa.computer.error.mfa_default_err";
	}
	
	/**
	 * Builds "message", a blank line, then "<error code label> : <code>", all texts localized
	 * through rb.
	 */
	public static String processMFAResult(String preAuthResult, ADSSPResourceBundle rb){
		String mfaErrorCode = getMFAErrorCode(preAuthResult);
		String mfaErrorMessage = getMFAErrorMsg(mfaErrorCode);
		String result = String.format("%s\n\n%s : %s", rb.getString(mfaErrorMessage),rb.getString("adssp.common.text.error_code"),mfaErrorCode);
		return result;
	}
    
    /**
     * Percent-encodes only '+' characters as %2B; all other characters are left unchanged.
     */
    private static String encodeAgentMFAKey(String agentMFAKey){
		return agentMFAKey.replaceAll("\\+", "%2B");
    }
    
    /**
     * Reads the auths the user has disabled for this module column and turns some back on if the
     * admin's setup can no longer be met. If any mandatory auth is disabled, all mandatory auths
     * are re-enabled. If fewer optional auths are still enabled than the factors left after the
     * mandatory ones, all optional auths are re-enabled. The new mask is written only when some
     * auth stays disabled. Example: mandatory [1], optional [2,3], disabled [1,4], one factor
     * gives a remaining list of [4], which is written and returned.
     */
    public static List<Long> getDisableAuthsForMFA(String moduleDisabledAuthsColumn,List<Long> mandatoryAuths,List<Long> optionalAuths,Long loginId,int noOfFactors){
    	List<Long> userDisabledAuths = MFAConfigurationHandler.getUserDisabledAuths(loginId,moduleDisabledAuthsColumn);
    	try{
    	if(userDisabledAuths.size()>0){
    		List<Long> authsToBeEnabledForUser = new ArrayList<Long>();
    		if(!Collections.disjoint(userDisabledAuths,mandatoryAuths)){
    			authsToBeEnabledForUser.addAll(mandatoryAuths);
    		}
    		int pendingOptionalNoOfFactors = noOfFactors-mandatoryAuths.size();
    		List<Long> nonDisabledOptionalAuthsList = new ArrayList<Long>(optionalAuths);
    		nonDisabledOptionalAuthsList.removeAll(userDisabledAuths);
    		// pendingOptionalNoOfFactors is the number of factors the optional auths must supply;
    		// for example 3 factors with 1 mandatory leaves 2.
    		if((pendingOptionalNoOfFactors >  0) && (pendingOptionalNoOfFactors > nonDisabledOptionalAuthsList.size())){
    			authsToBeEnabledForUser.addAll(optionalAuths);
    		}
    		if(authsToBeEnabledForUser.size()>0){
    			userDisabledAuths.removeAll(authsToBeEnabledForUser);
    			Long disabledTFAModes = 0L;
    			if(userDisabledAuths.size()>0){
    			for (int i = 0; i < userDisabledAuths.size(); i++) { 
    				long authId=userDisabledAuths.get(i);
    				// Only ids from 1 to 20 are OR-ed into the mask through authIdVsEnrollment;
    				// other ids stay in the returned list but add no bits.
    				if((authId > 0L) && (authId <= 20L)) {
    				disabledTFAModes |= EnrollmentHandler.authIdVsEnrollment[(int)authId];
    				}
    			}
    				EnrollmentHandler.updateDisabledModes(loginId,moduleDisabledAuthsColumn,disabledTFAModes);
    				LOGGER.log(Level.INFO,"we are enabling authenticator because of criteria is not matching with admin configuration. Module Name ::  "+moduleDisabledAuthsColumn+" Login ID :  "+ loginId +" List of auths that enabled for user is :: "+ authsToBeEnabledForUser );
    			}
    		}
    			}
    	}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getDisableAuthsForMFA" + e.getMessage(),e);
		}
    	
    	return userDisabledAuths;
    }
    
	/**
	 * Collects a URI-encoded display name for each auth id. The custom TOTP authenticator uses the
	 * name configured for the policy, and every other id uses the global display name. A null name
	 * is passed to encodeURIComponent as it is.
	 */
	public static ArrayList<String> getAuthNames(Long policyId, List authArray){
		ArrayList<String> authParams = new ArrayList<String>();
		 for(int i=0;i<authArray.size();i++){
			 Long authId = (Long)authArray.get(i);
			 String authName ;
			 if(authId == MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID){
				 authName =  TOTPUtil.getConfigurationDetails(policyId, MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID).optString("AUTHENTICATOR_NAME",null);
			 }
			 else{
				 authName = MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(authId)).optString("AUTHENTICATOR_DISPLAY_NAME",null);
			 }
			 authParams.add(StrUtil.encodeURIComponent(authName));
		 }
		return authParams;
	}
	
	/**
	 * Sum of the two enrollment counts; each part gives 0 on its own error.
	 */
	public static Long getSQAAndCustomTOTPEnrollmentCount(Long policyId){
		return (getSQAEnrollmentCount(policyId) + getCustomTOTPEnrollmentCount(policyId));
	}
	
	/**
	 * Counts the distinct users who have saved answers to the policy's built-in security
	 * questions, going from questions to answer maps to user property rows. The distinct select is
	 * wrapped in a derived table so that getCount counts users, not answers. Errors give 0.
	 */
	public static Long getSQAEnrollmentCount(Long policyId) {
		Long sqaCount = 0L;
		try {
			SelectQueryImpl sqaAuthConfigQuery = new SelectQueryImpl(Table.getTable("SSPSecretQues"));
			sqaAuthConfigQuery.addJoin(new Join(Table.getTable("SSPSecretQues"), Table.getTable("SSPBuildInQAMap"),new String[] { "QUESTION_ID" }, new String[] { "QUESTION_ID" }, 2));
			sqaAuthConfigQuery.addJoin(new Join(Table.getTable("SSPBuildInQAMap"), Table.getTable("SSPUserPropertyMap"), new String[] { "USER_LOGIN_ID" }, new String[] { "USER_LOGIN_ID" }, 2));

			sqaAuthConfigQuery.addSelectColumn(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"));
			sqaAuthConfigQuery.setCriteria(new Criteria(Column.getColumn("SSPSecretQues", "POLICY_ID"),
					policyId, QueryConstants.EQUAL));
			sqaAuthConfigQuery.setDistinct(true);
			DerivedTable finalQueryDerivedTable = new DerivedTable("SSPUserPropertyMap", sqaAuthConfigQuery);
			SelectQueryImpl finalSelectQuery = new SelectQueryImpl(finalQueryDerivedTable);
			sqaCount = DBUtil.getCount(finalSelectQuery).longValue();
			LOGGER.log(Level.INFO,"SQA enrolled users count :: "+sqaCount);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting enrolled users count for SQA ::" + e.getMessage(), e);
		}
		return sqaCount;
	}
	
	/**
	 * Counts custom TOTP enrollments only when the policy's custom TOTP configuration is linked to
	 * exactly one policy; any other count gives 0, so a configuration shared by several policies
	 * is not counted here.
	 */
	public static Long getCustomTOTPEnrollmentCount(Long policyId){
		Long customTOTPCount = 0L;
		try{
			JSONObject customTOTPDetails = getConfigVsPolicyCountMap(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID,policyId);
			if(customTOTPDetails.getLong("COUNT") == 1){
				SelectQueryImpl customTOTPAuthConfigQuery = new SelectQueryImpl(Table.getTable("SSPCustomTOTPEnrollment"));
				customTOTPAuthConfigQuery.addSelectColumn(Column.getColumn("SSPCustomTOTPEnrollment", "LOGIN_ID"));
				customTOTPAuthConfigQuery.setCriteria(new Criteria(Column.getColumn("SSPCustomTOTPEnrollment", "CONFIG_ID"),customTOTPDetails.optLong("CONFIG_ID"), QueryConstants.EQUAL));
				DerivedTable finalQueryDerivedTable = new DerivedTable("SSPCustomTOTPEnrollment", customTOTPAuthConfigQuery);
				SelectQueryImpl finalSelectQuery = new SelectQueryImpl(finalQueryDerivedTable);
				customTOTPCount = DBUtil.getCount(finalSelectQuery).longValue();
				LOGGER.log(Level.INFO,"CustomTOTP enrolled users count :: "+customTOTPCount);
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while getting enrolled users count for cutomTOTP ::" + e.getMessage(), e);
		}
		return customTOTPCount;
	}
	
	/**
	 * Returns CONFIG_ID and COUNT, the number of policies linked to that configuration. When there
	 * is no configuration, COUNT is 0 and the null CONFIG_ID is dropped by put, so callers read it
	 * with optLong.
	 */
	public static JSONObject getConfigVsPolicyCountMap(Long authId,Long policyId){
		Long count = 0L;
		JSONObject configIdDetails = new JSONObject();
		try{
			Long configId = MFAConfigurationHandler.getConfigId(authId,policyId);
			if(configId!=null){
				 count= getPolicyCountForConfigId(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID,configId);
					}
			configIdDetails.put("CONFIG_ID",configId);
			configIdDetails.put("COUNT",count);
			}
			catch(Exception e){
				LOGGER.log(Level.SEVERE, "Exception while getting config Info in getConfigInfo in MFAUtil::" + e.getMessage(), e);	
			}
			return configIdDetails;
	}
	
	/**
	 * Counts the SSPAuthConfigVsPolicies rows with this configId; a null count or an error gives
	 * 0.
	 */
	public static Long getPolicyCountForConfigId(Long authId,Long configId){
		Long count = 0L;
		try{
		SelectQuery authConfigQuery = new SelectQueryImpl(Table.getTable("SSPAuthConfigVsPolicies"));
		Criteria authConfigCriteria = new Criteria(Column.getColumn("SSPAuthConfigVsPolicies", "CONFIG_ID"), configId, QueryConstants.EQUAL);
		authConfigQuery.setCriteria(authConfigCriteria);
		Integer configIdcount = DBUtil.getCount(authConfigQuery);
		if(configIdcount!=null){
			count = configIdcount.longValue();
		}
	}
	catch(Exception e){
		LOGGER.log(Level.SEVERE, "Exception while getting count of config Id in getPolicyCountForConfigId in MFAUtil::" + e.getMessage(), e);	
	}
	return count;
	}
	
	/**
	 * Returns true or throws an ADSSPException whose message is a code: EMFA_ADDON_NOT_PURCHASED;
	 * PRODUCT_LICENSE_LIMIT_EXCEEDED, which is checked only below product version 6.0 and only for
	 * a user with no login id yet; or EMFA_LICENSE_LIMIT_EXCEEDED, when a user not yet licensed
	 * for the component meets a full component count. Only the exceptions of the count checks
	 * matter, as their return values are ignored. The outer catch wraps again with the same
	 * message, so the codes reach the caller unchanged.
	 */
	public static Boolean isEMFALicensed(Long userLoginId) throws ADSSPException{
		LicenseManager licenseManager = LicenseManager.getInstance();
		boolean isEMFAModuleLicensed = licenseManager.isModuleLicensed("ENDPOINT_MFA");
		try{
			if(!isEMFAModuleLicensed){ // If EMFA addon is not purchased
				LOGGER.log(Level.INFO,"isEMFALicensed : EMFA addon not purchased");
				throw new ADSSPException("EMFA_ADDON_NOT_PURCHASED");
			}
			// Check product license count exceeded
			if(licenseManager.getLicenseProductVersion(null) < 6.0){ // Check product license count for versions below 6.0 only
				try{
					if(userLoginId == null || userLoginId <= 0L){ // check product license count for a user not yet added
						LicenseUtil.isSSPRUserCountExceeded();
					}
				}
				catch(ADSSPException mle){ // If product license count exceeded
					LOGGER.log(Level.INFO,"isEMFALicensed : Product licenced Users Limit Exceeded - "+mle.getMessage());
					throw new ADSSPException("PRODUCT_LICENSE_LIMIT_EXCEEDED");
				}
			}
			// Check EMFA license count exceeded
			
			try{
				boolean isUserLicensedForEMFA = (userLoginId != null && userLoginId > 0L) ? LicenseComponentUtil.isUserLicensedForComponent(userLoginId,LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId()) : false; // check if user is already licensed for EMFA
				if(!isUserLicensedForEMFA){ // If user is not licensed with EMFA, check EMFA license count exceeded
					LicenseUtil.isEMFAUserCountExceeded();
				}
			}
			catch(ADSSPException mle){ // If EMFA license count exceeded
				LOGGER.log(Level.INFO,"isEMFALicensed : EMFA - Licenced Users Limit Exceeded - "+mle.getMessage());
				throw new ADSSPException("EMFA_LICENSE_LIMIT_EXCEEDED");
			}
			
			
			return true;
		}
		catch(Exception e){
			throw new ADSSPException(e.getMessage());
		}
	}
	
	/**
	 * Adds the user to the product when there is no login id, attaching the component id from
	 * version 6.0 on, then assigns the endpoint MFA component when the user is not the default
	 * admin, is not already licensed and the component count has room. The returned login id may
	 * be the new one. Every failure is rethrown as an ADSSPException carrying its code or message.
	 */
	public static Long consumeEMFALicenseIfNot(Long userLoginId, String userName, String userDomainName) throws Exception{
		LicenseManager licenseManager = LicenseManager.getInstance();
		Boolean isEMFAModuleLicensed = licenseManager.isModuleLicensed("ENDPOINT_MFA");
		try{
			if(!isEMFAModuleLicensed){ // If EMFA addon is not purchased
				LOGGER.log(Level.INFO,"consumeEMFALicense : EMFA addon not purchased");
				throw new ADSSPException("EMFA_ADDON_NOT_PURCHASED");
			}
			// Check and consume product license
			if(userLoginId == null || userLoginId <= 0L){
				try{
					userLoginId = ADSSPUserHandler.addDomainUser(userName, userDomainName, (licenseManager.getLicenseProductVersion(null) >= 6.0) ? LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId() : null);
					LOGGER.log(Level.INFO,"consumeEMFALicense - Product license consumed for the userName ::"+StringUtil.maskValue(userName)+"@"+userDomainName);
				}
				catch(Exception e){
					LOGGER.log(Level.INFO,"Error in adding user to product license :: "+userName+"@"+userDomainName,e);
					throw new ADSSPException("PRODUCT_LICENSE_LIMIT_EXCEEDED");
				}
			}
			// Check and consume EMFA license
			if((!ADSSPRoleHandler.isDefaultAdmin(userLoginId)) && userLoginId != null && userLoginId > 0L && !LicenseComponentUtil.isUserLicensedForComponent(userLoginId, LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId())){
				try{
					if(!LicenseUtil.isEMFAUserCountExceeded()){
						LicenseComponentUtil.assignLicenseComponentToUser(userLoginId,LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId());
						LOGGER.log(Level.INFO,"consumeEMFALicense - EMFA license consumed for the user");
					}
				}
				catch(Exception e){
					LOGGER.log(Level.INFO,"Error in adding user to EMFA license ");
					throw new ADSSPException("EMFA_LICENSE_LIMIT_EXCEEDED");
				}
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"consumeEMFALicense : Exception - "+e.getMessage());
			throw new ADSSPException(e.getMessage());
		}
		return userLoginId;
	}
	
	/**
	 * Walks AUTH_DETAILS and removes each authenticator that supportedAuths lists but that the
	 * agent's OS or version does not support. Authenticators not in supportedAuths stay untouched.
	 * supportedAuths maps an auth id to a map from OS name to IS_SUPPORTED and version. It throws
	 * when a removed authenticator was mandatory or the list has dropped below NO_OF_FACTORS,
	 * which defaults to 1.
	 */
	public static void handleLogonAgentCompatibilityForEnrollmentModule(String agentOS, String agentVersion, Hashtable<Long, Object> supportedAuths, JSONObject enrollmodule) throws Exception {
		JSONArray authDetails = enrollmodule.optJSONArray("AUTH_DETAILS");
		int noOfFactors = enrollmodule.optInt("NO_OF_FACTORS",1);
		for(int i=0; i < authDetails.length(); i++) {
			JSONObject authObject = authDetails.getJSONObject(i);
			Long authId = authObject.optLong("AUTHENTICATOR_ID");
			Boolean isMandatory = authObject.optBoolean("IS_MANDATORY");
			if(supportedAuths.containsKey(authId)) {
				HashMap<String,String> supportedMfaMap = null;
				boolean isSupported = false;
				HashMap<String,Object> hash = (HashMap<String, Object>) supportedAuths.get(authId);
				if(agentOS != null && hash.containsKey(agentOS)) {
					supportedMfaMap = (HashMap<String, String>) hash.get(agentOS);
					isSupported = Boolean.parseBoolean(supportedMfaMap.get("IS_SUPPORTED"));
					// With a null agentVersion a supported authenticator is kept without a version
					// check.
					if(isSupported && agentVersion != null) {
						String supportedAgentVersion=supportedMfaMap.get("version");
						int[] versionMapInt=LogonAgentInstallationHandler.parseAgentVersion(agentVersion);
						int[] supportedMapInt=LogonAgentInstallationHandler.parseAgentVersion(supportedAgentVersion);
						boolean isMFASupported=LogonAgentInstallationHandler.isAgentVersionSupported(versionMapInt, supportedMapInt);	
						if(!isMFASupported) {
							LOGGER.log(Level.INFO,"MFAUtil::handleLogonAgentCompatibilityForEnrollmentModule - Agent version " + agentVersion + " not supported for MFA verification. Required Agent version: "+supportedAgentVersion+" : Unsupported MFA: "+ authId);
							// Removing shifts later entries left, so i is stepped back to visit
							// the entry that moved into this slot.
							authDetails.remove(i);	
							i--;
							isSupported = false;
						}
					}
					else {
						LOGGER.log(Level.INFO,"MFAUtil::handleLogonAgentCompatibilityForEnrollmentModule - Configured MFA is not supported for " + agentOS + " : Unsupported AuthId: " + authId);
						authDetails.remove(i);
						i--;
						isSupported = false;
					}
				}
				else {
					LOGGER.log(Level.INFO, "MFAUtil::handleLogonAgentCompatibilityForEnrollmentModule - Agent OS is null / not available to perform Agent compatibility check");
					authDetails.remove(i);
					i--;
				}
				// Example: NO_OF_FACTORS 2 with three optional authenticators, one of them
				// unsupported, leaves 2, not below 2, so the walk goes on; a second removal would
				// throw.
				if(!isSupported && (isMandatory || authDetails.length() < noOfFactors)) {
					throw new ADSSPException("adssp.login.common.error.partially_enrolled_unsupported_authenticator");
				}
			}
		}
	}

	/**
	 * Adds 10 seconds of slack; for example 1800 gives 1810.
	 */
	public static int getBufferedSessionExpiryTime(int sessionExpiryTimeInSeconds){
		return sessionExpiryTimeInSeconds + 10;
	}
	
	/**
	 * Compares the user's saved secondary mail or mobile entries with the policy's limit, where -1
	 * means no limit. Example: limit 3 with 3 entries counts as exceeded, and the limit is then
	 * written into requestObject under its column name for the caller.
	 */
	public static boolean isSecMailMobileLimitExceeds(Long policyId, Long loginId, String type,
			JSONObject requestObject){
		Boolean isLimitExceeds = false;
		String colName = type.equals("MAIL") ? "SEC_MAIL_MAX_LIMIT" : "SEC_MOBILE_MAX_LIMIT";
		JSONArray secMail = UserUtil.getMailMobileData(loginId, type,false);			
		Integer mailMobileMaxCount = (Integer)DBUtil.getColumnValue("SSPSecurity", colName,new Criteria(new Column("SSPSecurity","POLICY_ID"),policyId,QueryConstants.EQUAL));
		if((mailMobileMaxCount != -1) && (mailMobileMaxCount <= secMail.length())){
			isLimitExceeds=true;
			requestObject.put(colName, mailMobileMaxCount);
		}
		return isLimitExceeds;
	}
	
	/**
	 * Returns MODULE_ID for the module name on the given endpoint, with criteria on both
	 * SSPMFAEndpoint and SSPMFAEndpointModule. No row or an error gives 0.
	 */
	public static int getMFAAccessModuleId(String moduleName, String endPointName){
		try {
			Criteria mfaModuleIdCrit = new Criteria(Column.getColumn("SSPMFAEndpoint","ENDPOINT_NAME"),endPointName,QueryConstants.EQUAL);
			mfaModuleIdCrit = mfaModuleIdCrit.and(new Criteria(Column.getColumn("SSPMFAEndpointModule","MODULE_NAME"),moduleName,QueryConstants.EQUAL));			
			DataObject dataObject = DBUtil.getDataObject("SSPMFAEndpointModule",mfaModuleIdCrit);
			if(dataObject.isEmpty()) return 0;
			return (int) dataObject.getFirstValue("SSPMFAEndpointModule","MODULE_ID");
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getMFAAccessModuleId method ", e);
		}
		return 0;
	}
}
