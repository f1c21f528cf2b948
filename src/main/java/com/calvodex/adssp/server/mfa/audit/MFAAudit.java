/*
 * Records MFA access and enrollment events as audit rows and forwards each written row to the log
 * forwarder. addMFAAccessLog hands an SSPMFAAudit row to an AddMFAAudit thread, which puts the new
 * audit id and an IS_AUDIT_COMPLETED flag in the HTTP session; addMFAAccessAuthenticatorAudit
 * waits on that flag before writing the authenticator row that shares the id. Enrollment rows are
 * written synchronously. Static lookups turn mode, endpoint, module and audit type names into ids,
 * returning 0 on failure. MigrationAction copies older identity-verification failures from
 * SSPAudit tables into the MFA tables, saving progress in system parameters.
 */
package com.calvodex.adssp.server.mfa.audit;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.audit.AuditOperation;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.PersistenceFactory;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.idmf.fw.util.IDMThreadLocal;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

import ua_parser.Parser;
import ua_parser.UserAgent;

public class MFAAudit {

    private static Logger logger = Logger.getLogger(MFAAudit.class.getName());

    /**
     * Set to true by MigrationAction when its run begins and back to false when it ends, through
     * the synchronized updateMigrationStatus; startMigration reads it before launching a run,
     * while isMigrationRunning() reads it without synchronization.
     */
    public static boolean isMigrationRunning = false;

    /**
     * Resolves the access-mode name for the request and then its database id. Any failure,
     * including a request object with no SESSION entry, is logged and yields 0.
     */
    public static int getMFAAccessModeId(JSONObject requestObj) {
        try {
            String accessMode = getMFAAccessMode(requestObj);
            return getMFAAccessModeId(accessMode);
        } catch (Exception e)   {
            logger.log(Level.SEVERE, " Exception in getMFAAccessModeId method ", e);
        }
        return 0;
    }

    /**
     * Chooses an access-mode name by checking the request in a fixed order, so earlier checks win:
     * a native app returns its MOBILE_PROVIDER value, a mobile request returns MWebApp, and the
     * extension user agent returns RadiusApp_VPN before any session state is examined. Throws if
     * SESSION is missing, because JSONObject.get fails on an absent key.
     */
    public static String getMFAAccessMode(JSONObject requestObject) throws Exception {
        HttpSession session = (HttpSession)requestObject.get("SESSION");
        JSONObject pssProps = (JSONObject) session.getAttribute("PSS_PROPS");
        boolean isSystemMFA = MFAUtil.hasSystemMFASession(session);

        if(requestObject.optBoolean("IS_NATIVE_APP", false)) {
            return requestObject.optString("MOBILE_PROVIDER");
        }
        if (requestObject.optBoolean("IS_MOBILE", false)) {
            return "MWebApp";
        }
        if("adsspnpsextension".equals(requestObject.optString("USER_AGENT"))) {
            return "RadiusApp_VPN";
        }
        // With neither PSS_PROPS in the session nor a system MFA session, the request counts as a
        // plain browser access.
        if(pssProps == null && !isSystemMFA) {
            return "Desktop";
        } else {
            // The IS_GINA flag is only read when PSS_PROPS exists; optString gives an empty string
            // for an absent key, which matches neither yes nor true.
            String isGina = pssProps != null ? pssProps.optString("IS_GINA") : null;
            String userAgent = requestObject.optString("USER_AGENT", "");
            // Platform is inferred from lowercase substrings of the user agent; because the Mac
            // test runs first, an agent string containing both macintosh and linux yields
            // MACAgent.
            Boolean isMac = userAgent.toLowerCase().contains("macintosh");
            Boolean isLinux = userAgent.toLowerCase().contains("linux");
            // An agent mode is chosen when the GINA flag is yes or true in any case, or when the
            // session is a system MFA session that is not also an OWA session; a PSS_PROPS session
            // without the flag falls through to Desktop.
            if((isGina != null && (isGina.equalsIgnoreCase("yes") || isGina.equalsIgnoreCase("true")))
                   || (isSystemMFA && !MFAUtil.hasOWATFASession(session))) {
                if (isMac) {
                    return "MACAgent";
                }
                if (isLinux) {
                    return "LinuxAgent";
                }
                return "WinAgent";
            }
        }
        return "Desktop";
    }

    /**
     * Looks up ACCESS_MODE_ID for an exact ACCESS_MODE_NAME match. If the lookup throws or returns
     * null (unboxing null to int then throws inside the try), the method returns 0, so callers
     * cannot tell a missing mode from a database error.
     */
    public static int getMFAAccessModeId(String accessMode) {
        try {
            return (Integer) DBUtil.getColumnValue("SSPMFAAccessMode", "ACCESS_MODE_ID", new Criteria(Column.getColumn("SSPMFAAccessMode", "ACCESS_MODE_NAME"), accessMode, 0), PersistenceFactory.SSPPersistenceBean.Lite);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception in getMFAAccessModeId method ", e);
        }
        return 0;
    }

    /**
     * Builds a name-to-id map of every access mode; on failure an empty object is returned, so
     * later has() checks simply miss, which MigrationAction turns into a mode id of -1.
     */
    public static JSONObject getMFAAccessModeNameVSModeIdMap() {
        try {
            return DBUtil.getKeyVsValueObjectFromDB("SSPMFAAccessMode", "ACCESS_MODE_NAME", "ACCESS_MODE_ID", null, DBUtil.getDataObject("SSPMFAAccessMode", (Criteria) null));
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Maps each authenticator name to its id as a long. An exception stops the loop, but the
     * entries added before it are still returned.
     */
    public static JSONObject getMFAAuthNameVSAuthIdMap() {
        JSONObject mfAuthNameVsAuthId = new JSONObject();
        try {
            String tableName = "SSPAuthenticators";
            DataObject obj = DBUtil.getDataObject(tableName, null);
            Iterator it = obj.getRows(tableName);
            while (it.hasNext()) {
                Row row = (Row)it.next();
                mfAuthNameVsAuthId.put((String) row.get("AUTHENTICATOR_NAME"), (long) row.get("AUTHENTICATOR_ID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mfAuthNameVsAuthId;
    }

    /**
     * Derives the endpoint name from the request and returns its id, 0 when the id lookup fails.
     */
    public static int getMFAAccessEndPointID(JSONObject requestObject) {
        return getMFAAccessEndPointID(getMFAAccessEndPoint(requestObject));
    }

    /**
     * Tests endpoints in priority order: the VPN extension user agent, an SSO applications MFA
     * session on the thread's current request, an OWA session, then a system MFA session; anything
     * else is PRODUCT. SESSION is read with opt, so a missing session reaches the MFAUtil checks
     * as null.
     */
    public static String getMFAAccessEndPoint(JSONObject requestObject) {
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        String endPoint = "PRODUCT";
        if("adsspnpsextension".equals(requestObject.optString("USER_AGENT"))) {
            endPoint = "VPN";
        }
        else if (MFAUtil.hasSSOAPPSMFASession(IDMThreadLocal.getCurrentRequest())) {
            endPoint = "SSO_APPLICATIONS";
        } else if (MFAUtil.hasOWATFASession(session)) {
            endPoint = "OWA";
        } else if (MFAUtil.hasSystemMFASession(session)) {
            endPoint = "MACHINE";
        }
        return endPoint;
    }

    /**
     * Exact-name lookup in SSPMFAEndpoint, returning 0 on failure or a null result.
     */
    public static int getMFAAccessEndPointID(String mfaEndPoint) {
        try {
            return (Integer) DBUtil.getColumnValue("SSPMFAEndpoint", "ENDPOINT_ID", new Criteria(Column.getColumn("SSPMFAEndpoint", "ENDPOINT_NAME"), mfaEndPoint, 0), PersistenceFactory.SSPPersistenceBean.Lite);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getMFAAccessEndpointID method ", e);
        }
        return 0;
    }

    /**
     * A module name is looked up within one endpoint, so both the endpoint id and the name must
     * match. If the endpoint lookup upstream returned 0, that 0 is used here as an ordinary id.
     */
    public static int getMFAAccessModuleId(String moduleName, int endPointId) {
        try {
            Criteria mfaModuleIdCrit = new Criteria(Column.getColumn("SSPMFAEndpointModule", "ENDPOINT_ID"), endPointId, 0);
            mfaModuleIdCrit = mfaModuleIdCrit.and(new Criteria(Column.getColumn("SSPMFAEndpointModule", "MODULE_NAME"), moduleName, 0));
            return (Integer) DBUtil.getColumnValue("SSPMFAEndpointModule", "MODULE_ID", mfaModuleIdCrit, PersistenceFactory.SSPPersistenceBean.Lite);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getMFAAccessModuleId method ", e);
        }
        return 0;
    }

    /**
     * Same two-part lookup as getMFAAccessModuleId but against the enrollment module table;
     * enrollment rows store this id as MODULE_ID, and doLogForward translates it back through the
     * same table.
     */
    public static int getMFAEnrollmentModuleId(String moduleName, int endPointId) {
        try {
            Criteria mfaModuleIdCrit = new Criteria(Column.getColumn("SSPMFAEnrollmentAuditModule", "ENDPOINT_ID"), endPointId, 0);
            mfaModuleIdCrit = mfaModuleIdCrit.and(new Criteria(Column.getColumn("SSPMFAEnrollmentAuditModule", "MODULE_NAME"), moduleName, 0));
            return (Integer) DBUtil.getColumnValue("SSPMFAEnrollmentAuditModule", "MODULE_ID", mfaModuleIdCrit, PersistenceFactory.SSPPersistenceBean.Lite);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getMFAEnrollmentModuleId method ", e);
        }
        return 0;
    }

    /**
     * Maps an audit type label, such as the Identity Verification label used by access and
     * migration rows, to its id, or 0 on failure.
     */
    public static int getMFAAuditTypeId(String auditType) {
        try {
            return (Integer) DBUtil.getColumnValue("SSPMFAAuditType", "AUDIT_TYPE_ID", new Criteria(Column.getColumn("SSPMFAAuditType", "AUDIT_TYPE"), auditType, 0), PersistenceFactory.SSPPersistenceBean.Lite);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getMFAAuditTypeId method ", e);
        }
        return 0;
    }

    /**
     * Derives the access audit table that pairs with the authenticator audit table recorded in the
     * session. For example a session value of SSPAuthenticatorAudit_123 keeps the suffix from the
     * last underscore and gives SSPMFAAudit_123, while the base name or a missing session value
     * gives SSPMFAAudit. A non-base name without an underscore would make substring(-1) throw.
     */
    public static String getCurrentMFAAuditTableName() {
        HttpSession session = IDMThreadLocal.getCurrentRequest().getSession();
        String authAuditTableName = (session != null && session.getAttribute("MFA_ACCESS_AUTH_AUDIT_TABLE") != null) ? (String) session.getAttribute("MFA_ACCESS_AUTH_AUDIT_TABLE") : "SSPAuthenticatorAudit";
        String sspMFAAuditTableName = "SSPAuthenticatorAudit".equalsIgnoreCase(authAuditTableName) ? "SSPMFAAudit" : "SSPMFAAudit" + authAuditTableName.substring(authAuditTableName.lastIndexOf("_"));
        return sspMFAAuditTableName;
    }

    /**
     * Refreshes an existing access audit row with the current time, the resolved client IP and
     * host (a dash when the host details lack them) and the access mode of this request. The table
     * comes from the session through getCurrentMFAAuditTableName, so a rotated table is targeted
     * when the session names one; failures are only logged.
     */
    public static void updateMFAAccessAuditAttemptData(JSONObject requestObject, Long auditId) {
        try {
            String tableName = getCurrentMFAAuditTableName();
            JSONObject reqHostDetails = CommonUtil.getHostDetails(requestObject.optString("IP_ADDRESS"));
            int sspMfaAccessModeId = getMFAAccessModeId(requestObject);
            UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
            Criteria criteria = new Criteria(Column.getColumn(tableName, "AUDIT_ID"), auditId, 0);
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("TIME", System.currentTimeMillis());
            updateQuery.setUpdateColumn("ACCESS_IP", reqHostDetails.optString("ip", "-"));
            updateQuery.setUpdateColumn("ACCESS_HOST_NAME", reqHostDetails.optString("host", "-"));
            updateQuery.setUpdateColumn("ACCESS_MODE_ID", sspMfaAccessModeId);
            // Errors from the update, or from host resolution and table naming above, are logged
            // and swallowed, leaving the row as it was.
            DBUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while updateMFAAccessAuditAttemptData", e);
        }
    }

    /**
     * Writes the final status onto an audit row. The finally block runs even when the update
     * failed, and only for status type 1 does it re-read the stored row and forward it, so the
     * forwarded data is whatever the table holds at that moment.
     */
    public static void updateMFAAuditIdStatus(long auditId, String tableName, int statusType, String statusMessage) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
            Criteria criteria = new Criteria(Column.getColumn(tableName, "AUDIT_ID"), auditId, 0);
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("STATUS_TYPE", statusType);
            updateQuery.setUpdateColumn("STATUS_MESSAGE", statusMessage);
            DBUtil.getPersistence().update(updateQuery);
        }catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while updateMFAAuditIdStatus", e);
        } finally {
            if (1 == statusType) {
                try {
                    // Reading the row back means the forwarded message carries every stored
                    // column, not just the two updated here.
                    JSONObject auditJson = JSONUtil.getTableFirstRowASJSON(tableName, new Criteria(Column.getColumn(tableName, "AUDIT_ID"), auditId, 0));
                    doLogForward(auditJson);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, " Exception while get audit_id data once audit attempt has been success", e);
                }
            }
        }
    }

    /**
     * Resolves the authenticator's display name from the configured authenticator details, keyed
     * by the id as a string; getJSONObject throws for an unknown id and nothing here catches it.
     */
    public static Long addMFAEnrollmentLog(JSONObject requestObject, EnrollmentToken enrollmentToken, String operation, String enrollmentType, Long authId, int statusType, String statusMessage) {
        return addMFAEnrollmentLog(requestObject, enrollmentToken, operation, enrollmentType, authId, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(authId)).optString("AUTHENTICATOR_DISPLAY_NAME"), statusType, statusMessage);
    }

    /**
     * Uses the token's user as both the enrolled user and the actor, so ENROLLED_BY equals NAME
     * for enrollments made through a token.
     */
    public static Long addMFAEnrollmentLog(JSONObject requestObject, EnrollmentToken enrollmentToken, String operation, String enrollmentType, Long authId, String authConfigName, int statusType, String statusMessage) {
        return addMFAEnrollmentLog(requestObject, enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), enrollmentToken.getPolicyId(), operation, enrollmentType, authId, authConfigName, statusType, statusMessage);
    }

    /**
     * Resolves the audit type, the enrollment module under the PRODUCT endpoint and the access
     * mode, then writes the row synchronously. Returns the new audit id, or null when any step
     * throws, including host resolution or the policy name lookup.
     */
    public static Long addMFAEnrollmentLog(JSONObject requestObject, String userName, String domainName, String enrolledBY, String enrolledByDomainName, Long policyId, String operation, String enrollmentType, Long authId, String authConfigName, int statusType, String statusMessage) {
        Long mfaAccessAuditId = null;
        try {
            int mfaAuditTypeId = getMFAAuditTypeId(enrollmentType);
            int mfaAccessEndPointId = getMFAAccessEndPointID("PRODUCT");
            int mfaAccessModuleId = getMFAEnrollmentModuleId(operation, mfaAccessEndPointId);
            int accessModeId = getMFAAccessModeId(requestObject);
            JSONObject reqHostDetails = CommonUtil.getHostDetails(requestObject.optString("IP_ADDRESS"));
            mfaAccessAuditId = addMFAEnrollmentAudit(userName, domainName, enrolledBY, enrolledByDomainName, PolicyHandler.getPolicyName(policyId), mfaAuditTypeId, mfaAccessModuleId, accessModeId, authId, authConfigName, System.currentTimeMillis(), reqHostDetails.optString("ip"), reqHostDetails.optString("host"), requestObject.optString("USER_AGENT"), statusType, statusMessage);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in addMFAEnrollmentLog method ", e);
        }
        return mfaAccessAuditId;
    }

    /**
     * Starts the access audit for the MFA flow held in the session: the enrollment token supplies
     * user, domain and policy, and MFA_CLIENT_PROPS supplies the module name. Status type 4 with
     * the initiated message key marks the row as started; a missing token or client props makes
     * this method throw.
     */
    public static void initMFAAccessAudit(JSONObject requestObject) {
        HttpSession session = (HttpSession)requestObject.get("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        String mfaAccessOperation = ((JSONObject) session.getAttribute("MFA_CLIENT_PROPS")).optString("MFA_ACCESS_MODULE_NAME");
        addMFAAccessLog(requestObject, enrollmentToken, mfaAccessOperation, 4, "adssp.report.audit.mfa_initiated" );
    }

    /**
     * Unpacks the token into the overload that takes explicit user, domain and policy values.
     */
    public static void addMFAAccessLog(JSONObject requestObject, EnrollmentToken enrollmentToken, String operation, int statusType, String statusMessage) {
        addMFAAccessLog(requestObject, enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), enrollmentToken.getPolicyId(), operation, statusType, statusMessage);
    }

    /**
     * Adds the authenticator row for the current request, linked to the access audit row by the id
     * that AddMFAAudit put in the session. A false IS_AUDIT_COMPLETED means that thread failed, so
     * nothing is written; null means it has not finished yet.
     */
    public static void addMFAAccessAuthenticatorAudit(Long authenticatorId, String authConfigName, int statusType, String statusMessage) {
        try {
            HttpServletRequest currentRequest = IDMThreadLocal.getCurrentRequest();
            HttpSession session = currentRequest.getSession();
            if (session.getAttribute("IS_AUDIT_COMPLETED") != null && !(Boolean)session.getAttribute("IS_AUDIT_COMPLETED")) {
                return;
            }

            // Wait until the access audit thread has stored the audit id in the session
            while (session.getAttribute("IS_AUDIT_COMPLETED") == null) {
                // Polling continues once a second for as long as the attribute is absent, holding
                // the request thread meanwhile.
                Thread.sleep(1000);
            }

            Long mfaAccessAuditId = (Long)session.getAttribute("MFA_ACCESS_AUDIT_ID");
            JSONObject currentRequestObject = new JSONObject();
            // The request is parsed afresh from the live servlet request, so the access mode and
            // user agent reflect this authenticator step rather than the initiating one.
            MFAUtil.parseRequest(currentRequest, currentRequestObject);

            int authAccessModeId = getMFAAccessModeId(currentRequestObject);
            // A session value selects a rotated authenticator table; the base table is the
            // default.
            String authAuditTableName = session.getAttribute("MFA_ACCESS_AUTH_AUDIT_TABLE") != null ? (String)session.getAttribute("MFA_ACCESS_AUTH_AUDIT_TABLE") : "SSPAuthenticatorAudit";

            JSONObject authenticatorAuditRow = new JSONObject();
            authenticatorAuditRow.put("AUDIT_ID", mfaAccessAuditId);
            authenticatorAuditRow.put("AUTHENTICATOR_ID", authenticatorId);
            authenticatorAuditRow.put("AUTHENTICATOR_CONFIG_NAME", authConfigName);
            authenticatorAuditRow.put("TIME", System.currentTimeMillis());
            authenticatorAuditRow.put("ACCESS_MODE_ID", authAccessModeId);
            authenticatorAuditRow.put("USER_AGENT", currentRequestObject.optString("USER_AGENT", "-"));
            authenticatorAuditRow.put("STATUS_TYPE", statusType);
            authenticatorAuditRow.put("STATUS_MESSAGE", statusMessage);
            // Identity fields saved from the initiating event are attached so the forwarded
            // authenticator event carries user, domain, policy and module alongside its own
            // columns.
            JSONObject mfaInitEventAuditData = session.getAttribute("MFA_INIT_EVENT_DATA") != null ? (JSONObject)session.getAttribute("MFA_INIT_EVENT_DATA") : new JSONObject();
            currentRequestObject.put("LOG_FORWARD_JSON", mfaInitEventAuditData);

            // For the base table the insert and forwarding run on an AddMFAAudit thread with
            // isMFAInitEvent false, which merges LOG_FORWARD_JSON into the row; for a rotated
            // table the row is added synchronously and forwarded here with the same merge.
            if (authAuditTableName.equalsIgnoreCase("SSPAuthenticatorAudit")) {
                new AddMFAAudit("SSPAuthenticatorAudit", currentRequestObject, authenticatorAuditRow, false ).start();
                logger.log(Level.INFO, " MFA SSP Authenticator audit initiated ");
            } else {
                // Rotated tables are written directly through DBUtil.addRows instead of through
                // AuditOperation.
                DBUtil.addRows(authAuditTableName, new JSONArray().put(authenticatorAuditRow));
                doLogForward(com.calvodex.adssp.server.util.JSONUtil.mergeJSONObject(mfaInitEventAuditData, authenticatorAuditRow));
                logger.log(Level.INFO, "Secure link audit added successfully.");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in addMFAAccessAuthenticatorAudit method ", e);
        }
    }

    /**
     * Builds and asynchronously inserts the access audit row for an identity-verification event.
     * The thread runs as an init event, so it is the one that publishes MFA_ACCESS_AUDIT_ID and
     * IS_AUDIT_COMPLETED for addMFAAccessAuthenticatorAudit; host and IP are filled in by the
     * thread, not here.
     */
    public static void addMFAAccessLog(JSONObject requestObject, String userName, String domainName, Long policyId, String moduleName, int statusType, String statusMessage) {
        try {
            int mfaAuditTypeId = getMFAAuditTypeId("Identity Verification");
            int mfaAccessEndPointId = getMFAAccessEndPointID(requestObject);
            int mfaAccessModuleId = getMFAAccessModuleId(moduleName, mfaAccessEndPointId);
            int accessModeId = getMFAAccessModeId(requestObject);

            JSONObject sspMFAAuditRowObject = getSSPMFAAuditRowObject(userName, domainName, PolicyHandler.getPolicyName(policyId), mfaAuditTypeId, mfaAccessModuleId, accessModeId, System.currentTimeMillis(), requestObject.optString("USER_AGENT"), statusType, statusMessage);
            // Writes the base SSPMFAAudit table regardless of any rotated table recorded in the
            // session.
            new AddMFAAudit("SSPMFAAudit", requestObject, sspMFAAuditRowObject, true).start();
            logger.log(Level.INFO, " MFA Access audit initiated ");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while get MFAAccess log values in addMFAAccessLog method :: ", e);
        }
    }

    /**
     * Assembles the column values of an SSPMFAAudit row; ACCESS_IP and ACCESS_HOST_NAME are left
     * for AddMFAAudit to fill. A failure while putting values returns the object filled so far.
     */
    public static JSONObject getSSPMFAAuditRowObject(String userName, String domainName, String policyName, int auditTypeId, int moduleId, int accessModeId, Long time, String userAgent, int statusType, String statusMessage) {
        JSONObject sspMFAAuditRowObject = new JSONObject();
        try {
            sspMFAAuditRowObject.put("NAME", userName);
            sspMFAAuditRowObject.put("DOMAIN_NAME", domainName);
            sspMFAAuditRowObject.put("POLICY_NAME", policyName);
            sspMFAAuditRowObject.put("AUDIT_TYPE_ID", auditTypeId);
            sspMFAAuditRowObject.put("ENDPOINT_MODULE_ID", moduleId);
            sspMFAAuditRowObject.put("ACCESS_MODE_ID", accessModeId);
            sspMFAAuditRowObject.put("TIME", time);
            sspMFAAuditRowObject.put("USER_AGENT", userAgent);
            sspMFAAuditRowObject.put("STATUS_TYPE", statusType);
            sspMFAAuditRowObject.put("STATUS_MESSAGE", statusMessage);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while MFA Access values DB update in addMFAAccessAudit method", e);
        }
        return sspMFAAuditRowObject;
    }

    /**
     * Derives the policy name from the domain: the product's own domain uses the technician
     * policy, the local-user domain uses the local-user policy, and any other domain looks up the
     * user's own policy. The row is then written with a dash as the schedule name.
     */
    public static Long addMFAEnrollmentAudit(String userName, String domainName, String enrolledBy, String enrolledByDomainName, int auditTypeId, int moduleId, int accessModeId, Long authId, String authConfigName, Long time, String accessIp, String accessHostName, String userAgent, int statusType, String statusMessage) {
        String policyName = CommonUtil.isADSSPDomain(domainName) ? PolicyHandler.getPolicyName(PolicyHandler.getTechnicianPolicyID()) :
                CommonUtil.isLocalUserDomain(domainName) ? PolicyHandler.getPolicyName(PolicyHandler.getLocalUserPolicyID()) :
                        PolicyHandler.getPolicyName(PolicyHandler.getPolicyId(domainName, userName));

        return addMFAEnrollmentAudit(userName, domainName, enrolledBy, enrolledByDomainName, policyName, auditTypeId, moduleId, accessModeId, authId, authConfigName, time, accessIp, accessHostName, userAgent, "-", statusType, statusMessage);
    }

    /**
     * Overload for callers that already know the policy name; SCHEDULE_NAME becomes a dash.
     */
    public static Long addMFAEnrollmentAudit(String userName, String domainName, String enrolledBy, String enrolledByDomainName , String policyName, int auditTypeId, int moduleId, int accessModeId, Long authId, String authConfigName, Long time, String accessIp, String accessHostName, String userAgent, int statusType, String statusMessage) {
        return addMFAEnrollmentAudit(userName, domainName, enrolledBy, enrolledByDomainName , policyName, auditTypeId, moduleId, accessModeId, authId, authConfigName, time, accessIp, accessHostName, userAgent, "-", statusType, statusMessage);
    }

    /**
     * Builds the full enrollment row, inserts it through the enrollment audit's AuditOperation and
     * then forwards it. Forwarding runs after the insert and rewrites this object's ids into
     * display text, so the insert has already used the ids. Returns the new id, or null if
     * building or inserting throws; forwarding failures are logged inside doLogForward.
     */
    public static Long addMFAEnrollmentAudit(String userName, String domainName, String enrolledBy, String enrolledByDomainName , String policyName, int auditTypeId, int moduleId, int accessModeId, Long authId, String authConfigName, Long time, String accessIp, String accessHostName, String userAgent, String schedulerName, int statusType, String statusMessage) {
        try {
            JSONObject sspMFAEnrollmentAuditRow = new JSONObject();
            sspMFAEnrollmentAuditRow.put("NAME", userName);
            sspMFAEnrollmentAuditRow.put("DOMAIN_NAME", domainName);
            sspMFAEnrollmentAuditRow.put("ENROLLED_BY", enrolledBy);
            sspMFAEnrollmentAuditRow.put("ENROLLED_BY_DOMAIN_NAME", enrolledByDomainName);
            sspMFAEnrollmentAuditRow.put("POLICY_NAME", policyName);
            sspMFAEnrollmentAuditRow.put("AUDIT_TYPE_ID", auditTypeId);
            sspMFAEnrollmentAuditRow.put("MODULE_ID", moduleId);
            sspMFAEnrollmentAuditRow.put("AUTHENTICATOR_ID", authId);
            sspMFAEnrollmentAuditRow.put("AUTHENTICATOR_CONFIG_NAME", authConfigName);
            sspMFAEnrollmentAuditRow.put("ACCESS_MODE_ID", accessModeId);
            sspMFAEnrollmentAuditRow.put("TIME", time);
            sspMFAEnrollmentAuditRow.put("ACCESS_IP", accessIp);
            sspMFAEnrollmentAuditRow.put("ACCESS_HOST_NAME", accessHostName);
            sspMFAEnrollmentAuditRow.put("USER_AGENT", userAgent);
            sspMFAEnrollmentAuditRow.put("SCHEDULE_NAME", schedulerName);
            sspMFAEnrollmentAuditRow.put("STATUS_TYPE", statusType);
            sspMFAEnrollmentAuditRow.put("STATUS_MESSAGE", statusMessage);
            Long auditId = AuditOperation.getInstance(AuditOperation.AUDIT_TABLES.SSP_MFA_ENROLLMENT_AUDIT.getName()).addMFAReportsAudit("SSPMFAEnrollmentAudit", sspMFAEnrollmentAuditRow);
            doLogForward(sspMFAEnrollmentAuditRow);
            return auditId;
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while MFA enrollment values DB update in addMFAAccessAudit method", e);
        }
        return null;
    }

    /**
     * Writes one audit row off the request thread, then forwards it. As an init event it
     * coordinates with addMFAAccessAuthenticatorAudit through session attributes; otherwise it
     * enriches the forwarded row with the init event data passed in LOG_FORWARD_JSON.
     */
    public static class AddMFAAudit extends Thread {
        /**
         * Both objects start empty but the constructor replaces them with the caller's objects,
         * which this thread then modifies in place.
         */
        JSONObject mfaAuditRowObject = new JSONObject();
        JSONObject auditRequestParams = new JSONObject();
        String auditTable;
        boolean isMFAInitEvent;

        public AddMFAAudit(String tableName, JSONObject auditRequestParams, JSONObject mfaAuditRowObject,boolean isMFAInitEvent) {
            this.auditTable = tableName;
            this.auditRequestParams = auditRequestParams;
            this.mfaAuditRowObject = mfaAuditRowObject;
            this.isMFAInitEvent = isMFAInitEvent;
        }

        @Override
        public void run() {
            // SESSION is read with get before the try, so a request object without it throws here
            // and the thread ends without setting any completion flag.
            HttpSession session = (HttpSession)auditRequestParams.get("SESSION");
            if(isMFAInitEvent) {
                // Marks in the session that the access audit has begun, before the insert is
                // attempted.
                session.setAttribute("IS_AUDIT_INITIATED", true);
            }
            try {
                JSONObject requestHostDetails = new JSONObject();
                // Resolves the client address into IP and host; missing values become empty
                // strings through optString.
                requestHostDetails = CommonUtil.getHostDetails(auditRequestParams.optString("IP_ADDRESS"));
                mfaAuditRowObject.put("ACCESS_HOST_NAME", requestHostDetails.optString("host"));
                mfaAuditRowObject.put("ACCESS_IP", requestHostDetails.optString("ip"));

                // The AuditOperation instance for this table performs the insert and returns the
                // generated id, which is put into the row so forwarding includes it.
                Long auditId = AuditOperation.getInstance(auditTable).addMFAReportsAudit(auditTable, mfaAuditRowObject);
                mfaAuditRowObject.put("AUDIT_ID", auditId);

                if(isMFAInitEvent) {
                    // The id is stored before the completion flag, so a request polling
                    // IS_AUDIT_COMPLETED never sees true without the id already present.
                    session.setAttribute("MFA_ACCESS_AUDIT_ID", auditId);
                    session.setAttribute("IS_AUDIT_COMPLETED", true);
                    // The init event data is copied out before doLogForward runs, because
                    // forwarding replaces the numeric ids in this row with display text.
                    JSONObject mfaInitEventData = constructMFAAuditInitEventObject(mfaAuditRowObject);
                    session.setAttribute("MFA_INIT_EVENT_DATA", mfaInitEventData);
                } else {
                    // An authenticator row is merged with the init event data so the forwarded
                    // message carries the user and policy fields of its access row.
                    mfaAuditRowObject = com.calvodex.adssp.server.util.JSONUtil.mergeJSONObject(mfaAuditRowObject, auditRequestParams.optJSONObject("LOG_FORWARD_JSON"));
                }
                doLogForward(mfaAuditRowObject);
                logger.log(Level.INFO, " MFA audit initiated successfully in table :: " + auditTable + " And created audit id :: " + auditId);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in AddMFAAudit Thread class", e);
                if(isMFAInitEvent) {
                    // A false flag makes waiting authenticator audits return without writing
                    // instead of continuing to poll.
                    session.setAttribute("IS_AUDIT_COMPLETED", false);
                }
            }
        }
    }

    /**
     * Picks which authenticator audit table a session should use, from the newest lookup table
     * recorded in SSPMETATABLE. With a name such as SSPAuthenticatorAudit_500 the time is 500: if
     * isMetaTableExists is false that table is returned, with no lookup table the base table is
     * returned, and otherwise the table is returned only when lastLookupTableTime is below 500,
     * for example 400. For 500 or more, null is returned.
     */
    public static String getAuthAuditLookupTableName(boolean isMetaTableExists, Long lastLookupTableTime) {
        String authAuditTableName = null;
        String currentLookupTableName = getLastLookupTableNameFromMetatable("SSPAuthenticatorAudit");
        // The time is the digits after the last underscore; the current-time fallback for an empty
        // name is never compared, since the empty-name branch returns first.
        Long currentLookupTime = !StringUtil.isEmpty(currentLookupTableName) ? Long.valueOf(currentLookupTableName.substring(currentLookupTableName.lastIndexOf("_") + 1)): System.currentTimeMillis();
        if(!isMetaTableExists && !StringUtil.isEmpty(currentLookupTableName)) {
            authAuditTableName = currentLookupTableName;
        } else if (StringUtil.isEmpty(currentLookupTableName)) {
            authAuditTableName = "SSPAuthenticatorAudit";
        } else if (lastLookupTableTime < currentLookupTime) {
            authAuditTableName = currentLookupTableName;
        }
        return authAuditTableName;
    }

    /**
     * Background copy of identity-verification failures from SSPAudit and its rotated tables into
     * SSPMFAAudit and SSPAuthenticatorAudit. Progress lives in system parameters: the state, the
     * last migrated audit id and the last fully migrated rotated table, so a later run can skip
     * finished work.
     */
    static class MigrationAction extends Thread {
        @Override
        public void run() {

            // State and running flag are set first; the outer finally clears the flag whatever
            // happens, while the COMPLETED state is only written after every table has been
            // attempted.
            ADSSPPersUtil.updateSyMParameter("MIGRATE_IDVF_STATE", MFAAuditConstants.MigrationProcessStatus.STARTED.getStatusMessage());
            MFAAudit.updateMigrationStatus(true);
            Connection connection = null;
            DataSet dataSet = null;
            try {
                // Only failures of these audit action types are selected; each also needs an entry
                // in idvAuthTypeVsAuthId to receive an authenticator id.
                String[] IDENTITY_VERIFICATION_FAILURES_TYPES = new String[] {"audit.action.security_ques",
                        "audit.action.verification_code",
                        "audit.action.authenticator_code",
                        "audit.action.ms_authenticator_code",
                        "audit.action.rsa_authentication",
                        "audit.action.radius_authentication",
                        "audit.action.mobile_app_auth.push",
                        "audit.action.mobile_app_auth.finger_print",
                        "audit.action.mobile_app_auth.qr_code",
                        "audit.action.mobile_app_auth.totp",
                        "audit.action.saml_idp_authentication",
                        "audit.action.ad_security_ques",
                        "audit.action.yk_authenticator_code",
                        "audit.action.zoho_one_authenticator_code",
                        "audit.action.fido_auth"
                };

                // Maps old access-mode names to the new mode names, which are then turned into ids
                // through accessModeNameVsModeIdMap.
                JSONObject sspAuditAMVsIDMFAuditAM = new JSONObject("{'WebPage':'Desktop', 'MAC':'MACAgent', 'Linux':'LinuxAgent', 'GINA':'WinAgent', 'MApp':'MWebApp', 'NApp_Android':'NApp_Android', 'NApp_IOS':'NApp_IOS', 'RadiusApp_VPN':'RadiusApp_VPN'}");
                JSONObject accessModeNameVsModeIdMap = MFAAudit.getMFAAccessModeNameVSModeIdMap();
                JSONObject idvAuthTypeVsAuthId = new JSONObject("{'audit.action.security_ques':'1','audit.action.verification_code':'2','audit.action.authenticator_code':'13','audit.action.ms_authenticator_code':'14','audit.action.rsa_authentication':'5','audit.action.radius_authentication':'6','audit.action.mobile_app_auth.push':'7','audit.action.mobile_app_auth.finger_print':'8','audit.action.mobile_app_auth.qr_code':'9','audit.action.mobile_app_auth.totp':'10','audit.action.saml_idp_authentication':'11','audit.action.ad_security_ques':'12','audit.action.yk_authenticator_code':'15','audit.action.zoho_one_authenticator_code':'16', 'audit.action.fido_auth':'20'}");
                JSONObject authDetails = MFAConfigurationHandler.getAuthenticatorDetails();

                // One resume point shared by all tables in this run; a missing parameter makes
                // parseLong throw, which aborts the whole migration through the outer catch.
                Long lastUpdatedAuditId = Long.parseLong(ADSSPPersUtil.getSyMParameter("MIGRATE_IDVF_COMPLETED_AUDIT_ID"));
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // Only records from the last three months are considered, both when choosing
                // rotated tables and in each table's TIME criterion.
                calendar.add(Calendar.MONTH, -3);
                long fromTime = calendar.getTimeInMillis();

                ArrayList<String> auditTableNames = MFAAudit.getSSPAuditMigrationTableNames(fromTime);
                // The current SSPAudit table is appended last, after the rotated tables in their
                // metadata order.
                auditTableNames.add("SSPAudit");

                for(int i=0; i < auditTableNames.size(); i++){
                    try {
                        String tableName = auditTableNames.get(i);
                        RelationalAPI relApi = RelationalAPI.getInstance();
                        // Each table gets its own connection, closed in the per-table finally.
                        connection = relApi.getConnection();
                        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
                        sq.addJoin(new Join(tableName, "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
                        // The logged total is counted before the criteria are set, so it covers
                        // all rows of the join rather than only the rows to be migrated.
                        int totalRecords = DBUtil.getCount(sq);
                        // The default select column is replaced by all columns of both tables, and
                        // rows are read in ascending AUDIT_ID order so the saved progress id only
                        // moves forward within a table.
                        sq.removeSelectColumn(0);
                        sq.addSelectColumn(Column.getColumn(tableName, "*"));
                        sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                        sq.addSortColumn(new SortColumn(Column.getColumn(tableName, "AUDIT_ID"), true));

                        // Restricts rows to the listed failure types, STATUS 0, the saved last
                        // audit id and the three-month start time.
                        Criteria cr = new Criteria(new Column(tableName, "TYPE"), IDENTITY_VERIFICATION_FAILURES_TYPES, 8);
                        cr = cr.and(new Criteria(new Column(tableName, "STATUS"), 0, 0));
                        cr = cr.and(new Criteria(new Column(tableName, "AUDIT_ID"), lastUpdatedAuditId, 5));
                        cr = cr.and(new Criteria(new Column(tableName, "TIME"), fromTime, 4));
                        sq.setCriteria(cr);

                        int failureAuditTypeId = MFAAudit.getMFAAuditTypeId("Identity Verification");
                        // Old rows carry no module information, so every migrated row gets the
                        // PRODUCT endpoint's DEFAULT_MODULE and a dash as policy name.
                        int defaultEndpointModuleId = MFAAudit.getMFAAccessModuleId("DEFAULT_MODULE", MFAAudit.getMFAAccessEndPointID("PRODUCT"));
                        String sspMFAAuditTableName = "SSPMFAAudit";
                        String sspAuthenticatorAuditTableName = "SSPAuthenticatorAudit";

                        // Rows are buffered in one DataObject and written in batches.
                        DataObject sspAuditWriteObject = DBUtil.getPersistence().constructDataObject();
                        Long count = 0L;
                        Long idvAuditId = 0L;
                        logger.log(Level.INFO, "Current audit table in Migration process is::  " + tableName + " Migration process stared  With count of :: "+ totalRecords);
                        // Rows stream from the result set over this table's connection rather than
                        // being loaded into memory at once.
                        dataSet = relApi.executeQuery(sq, connection);
                        while (dataSet.next()) {
                            idvAuditId = dataSet.getAsLong("AUDIT_ID");
                            String auditType = dataSet.getString("TYPE");
                            String accessMode = dataSet.getString("ACCESS_MODE");
                            Long time = dataSet.getLong("TIME");
                            String hostName = dataSet.getString("HOST");
                            String ip = dataSet.getString("IP");
                            String errorMessage = dataSet.getString("ERROR_MESSAGE");
                            // An empty access mode defaults to WebPage, which maps to Desktop; an
                            // empty type becomes a dash, which has no authenticator mapping.
                            accessMode = !StringUtil.isEmpty(accessMode) ? accessMode : "WebPage";
                            auditType = !StringUtil.isEmpty(auditType) ? auditType : "-";
                            if (!sspAuditAMVsIDMFAuditAM.has(accessMode) || !idvAuthTypeVsAuthId.has(auditType)) {
                                logger.log(Level.INFO, "MFA Audit - Migration from SSPAudit to SSPMFAAudit - unsupported access mode or authenticator - accessMode:  " + accessMode + " Audit Type ::" + auditType);
                            }
                            // A mode whose translated name has no id becomes -1 and the row is
                            // skipped below; optLong on an unmapped audit type yields 0.
                            long accessModeId = accessModeNameVsModeIdMap.has(sspAuditAMVsIDMFAuditAM.optString(accessMode)) ? accessModeNameVsModeIdMap.optLong(sspAuditAMVsIDMFAuditAM.optString(accessMode)) : -1;
                            long authenticatorId = idvAuthTypeVsAuthId.optLong(auditType);
                            String authenticatorConfigName = authDetails.optJSONObject(idvAuthTypeVsAuthId.optString(auditType)).optString("AUTHENTICATOR_DISPLAY_NAME");

                            // Every 10000 counted rows, starting at the first, the authenticator
                            // audit table is checked for rotation so rotation can happen during a
                            // long migration; rotation errors are logged and the migration
                            // continues.
                            if (count % 10000 == 0 && AuditOperation.getInstance(AuditOperation.AUDIT_TABLES.SSP_AUTHENTICATOR_AUDIT.getName()).checkForBackUp()) {
                                try {
                                    logger.log(Level.INFO, "Table rotation operation going to run in MigrationAction Thread.");
                                    AuditOperation.getInstance(AuditOperation.AUDIT_TABLES.SSP_AUTHENTICATOR_AUDIT.getName()).checkAndRotateTable(System.currentTimeMillis());
                                    logger.log(Level.INFO, "Table rotation operation Done.");
                                } catch (Exception e) {
                                    logger.log(Level.SEVERE, "Exception while Table rotation ", e);
                                }
                            }

                            // Rows lacking a mode id, time, IP or host are skipped and not counted
                            // toward the batch size.
                            if (accessModeId == -1 || authenticatorId == -1 || time == null || ip == null || hostName == null) {
                                logger.log(Level.INFO, "MFA Audit - Migration from SSPAudit to SSPMFAAudit - some of the data is missing in SSPAudit for migration  " + " - Access Mode Name :: " + accessMode + " Authenticator id : " + authenticatorId + " IP :: " + ip + " Host name ::" + hostName);
                                continue;
                            }
                            Row sspMFAAuditRow = new Row(sspMFAAuditTableName);
                            sspMFAAuditRow.set("NAME", dataSet.getAsString("NAME"));
                            sspMFAAuditRow.set("DOMAIN_NAME", dataSet.getString("DOMAINNAME"));
                            sspMFAAuditRow.set("POLICY_NAME", "-");
                            sspMFAAuditRow.set("AUDIT_TYPE_ID", failureAuditTypeId);
                            sspMFAAuditRow.set("ENDPOINT_MODULE_ID", defaultEndpointModuleId);
                            sspMFAAuditRow.set("ACCESS_MODE_ID", accessModeId);
                            sspMFAAuditRow.set("TIME", time);
                            sspMFAAuditRow.set("ACCESS_IP", ip);
                            sspMFAAuditRow.set("ACCESS_HOST_NAME", hostName);
                            sspMFAAuditRow.set("USER_AGENT", "-");
                            sspMFAAuditRow.set("STATUS_TYPE", 0);
                            // An empty error message is replaced by the generic failure key in the
                            // access row, while the authenticator row keeps the raw value.
                            sspMFAAuditRow.set("STATUS_MESSAGE", StringUtil.isEmpty(errorMessage) ? "adssp.common.text.failure" : errorMessage);

                            sspAuditWriteObject.addRow(sspMFAAuditRow);

                            Row sspAuthenticatorAuditRow = new Row(sspAuthenticatorAuditTableName);
                            // The authenticator row takes the AUDIT_ID value held by the new
                            // access row, and both rows go into the same DataObject, so the pair
                            // is written together.
                            sspAuthenticatorAuditRow.set("AUDIT_ID", sspMFAAuditRow.get("AUDIT_ID"));
                            sspAuthenticatorAuditRow.set("AUTHENTICATOR_ID", authenticatorId);
                            sspAuthenticatorAuditRow.set("AUTHENTICATOR_CONFIG_NAME", authenticatorConfigName);
                            sspAuthenticatorAuditRow.set("TIME", time);
                            sspAuthenticatorAuditRow.set("ACCESS_MODE_ID", accessModeId);
                            sspAuthenticatorAuditRow.set("ACCESS_IP", ip);
                            sspAuthenticatorAuditRow.set("ACCESS_HOST_NAME", hostName);
                            sspAuthenticatorAuditRow.set("USER_AGENT", "-");
                            sspAuthenticatorAuditRow.set("STATUS_TYPE", 0);
                            sspAuthenticatorAuditRow.set("STATUS_MESSAGE", errorMessage);
                            sspAuditWriteObject.addRow(sspAuthenticatorAuditRow);
                            // After every 1000 counted rows the batch is written, the last read
                            // AUDIT_ID is saved as the resume point and a fresh DataObject is
                            // started. For example 2500 rows give writes at 1000 and 2000 and a
                            // final write of 500 below.
                            if (++count % 1000 == 0) {
                                DBUtil.getPersistence().update(sspAuditWriteObject);
                                ADSSPPersUtil.updateSyMParameter("MIGRATE_IDVF_COMPLETED_AUDIT_ID", String.valueOf(idvAuditId));
                                sspAuditWriteObject = DBUtil.getPersistence().constructDataObject();
                            }
                        }
                        // Writes the final partial batch; when count is an exact multiple of 1000,
                        // including 0, nothing is left to write.
                        if (count % 1000 != 0) {
                            DBUtil.getPersistence().update(sspAuditWriteObject);
                            ADSSPPersUtil.updateSyMParameter("MIGRATE_IDVF_COMPLETED_AUDIT_ID", String.valueOf(idvAuditId));
                        }
                        // Only rotated tables are recorded as finished, because the current table
                        // can still receive rows; the next run's table list starts from this
                        // table's time suffix.
                        if (!"SSPAudit".equalsIgnoreCase(tableName)) {
                            ADSSPPersUtil.updateSyMParameter("MIGRATE_IDVF_LAST_MIGRATED_TABLE_NAME", tableName);
                        }
                    } catch (Exception e) {
                        // A failing table is logged and the loop moves on, so one table's error
                        // does not stop the others.
                        logger.log(Level.SEVERE, "Exception while migrating table name ::" + auditTableNames.get(i), e);
                    } finally {
                        CommonUtil.closeResources(dataSet, connection);
                        // Resetting to null keeps the outer finally from closing these resources a
                        // second time.
                        dataSet = null;
                        connection = null;
                    }
                }

                // COMPLETED is written even when some tables failed inside the loop.
                ADSSPPersUtil.updateSyMParameter("MIGRATE_IDVF_STATE", MFAAuditConstants.MigrationProcessStatus.COMPLETED.getStatusMessage());
                logger.log(Level.INFO, " Migration flags are deleted successfully");
            } catch (Exception e) {
                // Any failure outside the per-table loop, such as loading maps or parsing the
                // resume id, clears the flag and is rethrown, ending the thread with an exception;
                // the log lines after the finally then do not run.
                updateMigrationStatus(false);
                logger.log(Level.SEVERE, "Exception while migrating SSPAudit Table data", e);
                throw new RuntimeException(e);
            } finally {
                CommonUtil.closeResources(dataSet, connection);
                updateMigrationStatus(false);
            }
            logger.log(Level.INFO, "Migration process ended " + System.currentTimeMillis());
            logger.log(Level.INFO, "MFA Audit - Migration from SSPAudit to SSPMFAAudit Ends");
        }
    }

    /**
     * Starts a migration thread unless the flag says one is running; either way STARTED is
     * returned. The flag is set inside the thread's run, not here.
     */
    public static synchronized MFAAuditConstants.MigrationProcessStatus startMigration() {
        if (isMigrationRunning) {
            return MFAAuditConstants.MigrationProcessStatus.STARTED;
        }
        MigrationAction migrateIDVReportAction = new MigrationAction();
        migrateIDVReportAction.start();
        return MFAAuditConstants.MigrationProcessStatus.STARTED;
    }

    public static synchronized void updateMigrationStatus(boolean migrationStatus) {
        isMigrationRunning = migrationStatus;
    }

    public static boolean isMigrationRunning() {
        return isMigrationRunning;
    }

    /**
     * Lists rotated SSPAudit table names chosen by ReportUtil.metaDataQuery for the range fromTime
     * to now. When a table was already migrated, its time suffix becomes an extra START_TIME
     * bound, for example SSPAudit_900 gives 900. Returns an empty list on failure or when nothing
     * matches.
     */
    public static ArrayList<String> getSSPAuditMigrationTableNames(long fromTime){
        ArrayList<String> tableNames = new ArrayList<>();
        try {
            String lastMigratedTableName = ADSSPPersUtil.getSyMParameter("MIGRATE_IDVF_LAST_MIGRATED_TABLE_NAME");
            SelectQuery sspAuditSelect = ReportUtil.metaDataQuery(fromTime, System.currentTimeMillis(), "SSPAudit");
            if (!StringUtil.isEmpty(lastMigratedTableName)) {
                Long updatedTime = Long.valueOf(lastMigratedTableName.substring(lastMigratedTableName.lastIndexOf("_")+1));
                sspAuditSelect.setCriteria(sspAuditSelect.getCriteria().and(new Criteria(Column.getColumn("SSPMETATABLE", "START_TIME"), updatedTime, 4)));
            }
            DataObject dataObject = DBUtil.getPersistence().get(sspAuditSelect);
            if (!dataObject.isEmpty()) {
                dataObject.sortRows("SSPAudit", new SortColumn[]{new SortColumn(Column.getColumn("SSPMETATABLE", "END_TIME"), true)});
                Iterator itr = dataObject.getRows("SSPMETATABLE");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    tableNames.add((String) row.get("LOOKUP_TABLENAME"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while executing getSSPAuditMigrationTableNames ", e);
        }
        return tableNames;
    }

    /**
     * Returns the greatest LOOKUP_TABLENAME recorded for the table, comparing names as strings in
     * descending order, or an empty string when there is none or the query fails.
     */
    public static String getLastLookupTableNameFromMetatable(String tableName) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SSPMETATABLE"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("SSPMETATABLE", "TABLE_NAME"), tableName, 0));
            selectQuery.addSelectColumn(Column.getColumn("SSPMETATABLE", "LOOKUP_TABLENAME"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("SSPMETATABLE", "LOOKUP_TABLENAME"), false));
            DataObject dataObject = DBUtil.getPersistence().get(selectQuery);
            if(dataObject.isEmpty()) {
                return "";
            } else {
                return (String) dataObject.getFirstRow("SSPMETATABLE").get("LOOKUP_TABLENAME");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception in getLastLookupTableNameFromMetatable method ", e);
        }
        return "";
    }

    /**
     * Rewrites a row's values into readable text in place and sends the object to the log
     * forwarder. Id columns become display names from cached lookups, translated through the
     * resource bundle, with a dash when the lookup finds nothing; the user agent becomes its
     * parsed browser family. Because the argument itself is modified, callers needing the raw ids
     * must copy them first, as AddMFAAudit does. Any failure, including an empty object, is logged
     * and nothing is sent.
     */
    public static void doLogForward(JSONObject mfaAuditRowObject) {
        try {
            String[] columns = JSONObject.getNames(mfaAuditRowObject);
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            Parser parser = new Parser();
            for (String columnName : columns) {
                Object value = mfaAuditRowObject.opt(columnName);
                switch (columnName) {
                    case "AUDIT_TYPE_ID":
                        // AUDIT_TYPE_ID is replaced by its stored label, without bundle
                        // translation.
                        value = DBUtil.getColumnValue("SSPMFAAuditType", "AUDIT_TYPE",
                                new Criteria(Column.getColumn("SSPMFAAuditType", columnName), value, 0), PersistenceFactory.SSPPersistenceBean.Cached);
                        break;
                    case "USER_AGENT":
                        UserAgent userAgentDetails = parser.parseUserAgent(mfaAuditRowObject.optString(columnName));
                        value = userAgentDetails.family;
                        break;
                    case "ACCESS_MODE_ID":
                        value = DBUtil.getColumnValue("SSPMFAAccessMode", "ACCESS_MODE_DISPLAY_NAME",
                                new Criteria(Column.getColumn("SSPMFAAccessMode", columnName), value, 0), PersistenceFactory.SSPPersistenceBean.Cached);
                        value = Optional.ofNullable(value).map(val -> rb.getString(val.toString())).orElse("-");
                        break;
                    case "ENDPOINT_MODULE_ID":
                        value = DBUtil.getColumnValue("SSPMFAEndpointModule", "MODULE_DISPLAY_NAME",
                                new Criteria(Column.getColumn("SSPMFAEndpointModule", "MODULE_ID"), value, 0), PersistenceFactory.SSPPersistenceBean.Cached);
                        value = Optional.ofNullable(value).map(val -> rb.getString(val.toString())).orElse("-");
                        break;
                    case "MODULE_ID":
                        value = DBUtil.getColumnValue("SSPMFAEnrollmentAuditModule", "MODULE_DISPLAY_NAME",
                                new Criteria(Column.getColumn("SSPMFAEnrollmentAuditModule", "MODULE_ID"), value, 0), PersistenceFactory.SSPPersistenceBean.Cached);
                        value = Optional.ofNullable(value).map(val -> rb.getString(val.toString())).orElse("-");
                        break;
                    case "STATUS_MESSAGE":
                    case "AUTHENTICATOR_CONFIG_NAME":
                        // These two columns hold resource-bundle keys, so the translated text is
                        // forwarded instead of the key.
                        value = rb.getString(mfaAuditRowObject.optString(columnName));
                        break;
                    default:
                        break;
                }
                mfaAuditRowObject.put(columnName, value);
            }
            logger.log(Level.INFO, "MFA Audit log Forwarding.." + mfaAuditRowObject);
            LogForwarderAPI.getInstance().sendMessage(mfaAuditRowObject);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception on method :: doLogForward", e);
        }
    }

    /**
     * Keeps only the identity and context fields of an access row; missing ids become 0 and
     * missing strings empty, through optInt and optString.
     */
    public static JSONObject constructMFAAuditInitEventObject(JSONObject mfaAuditRowObject) {
        JSONObject mfaInitEventData = new JSONObject();
        mfaInitEventData.put("POLICY_NAME", mfaAuditRowObject.optString("POLICY_NAME"));
        mfaInitEventData.put("AUDIT_TYPE_ID", mfaAuditRowObject.optInt("AUDIT_TYPE_ID"));
        mfaInitEventData.put("ENDPOINT_MODULE_ID", mfaAuditRowObject.optInt("ENDPOINT_MODULE_ID"));
        mfaInitEventData.put("DOMAIN_NAME", mfaAuditRowObject.optString("DOMAIN_NAME"));
        mfaInitEventData.put("NAME", mfaAuditRowObject.optString("NAME"));
        return mfaInitEventData;
    }

    /**
     * Builds a user-agent style label from the JVM's os.name and os.version system properties, in
     * the form SystemAgent/ followed by the name, a space and the version.
     */
    public static String getSystemBasedUserAgentVal() {
        return "SystemAgent/" + System.getProperty("os.name") + " " + System.getProperty("os.version");
    }

    /**
     * Removes the three migration parameters once no identity-verification failure data remains in
     * any SSPAudit lookup table or the current table; does nothing if no migration state was ever
     * recorded. While data remains the parameters stay, keeping the resume point.
     */
    public static void cleanupIDVFMigrationValues() {
        try {
            if (StringUtil.isEmpty(ADSSPPersUtil.getSyMParameter("MIGRATE_IDVF_STATE"))) {
                return;
            }
            List<String> allLookupTableNames = ReportUtil.getAllLookUpTableNames("SSPAudit");
            allLookupTableNames.add("SSPAudit");
            boolean isIDVFDataAvailable = ReportUtil.isIDVFailureReportDataAvailable(allLookupTableNames);
            logger.log(Level.INFO, "Is IDVF failure data available in any lookup table or current audit table ::" + isIDVFDataAvailable);
            if (!isIDVFDataAvailable) {
                // One delete with OR-ed names removes all three SystemParams rows together.
                Criteria systemParamCR = new Criteria(new Column("SystemParams", "PARAM_NAME"), "MIGRATE_IDVF_STATE", 0);
                systemParamCR = systemParamCR.or(new Criteria(new Column("SystemParams", "PARAM_NAME"), "MIGRATE_IDVF_COMPLETED_AUDIT_ID", 0));
                systemParamCR = systemParamCR.or(new Criteria(new Column("SystemParams", "PARAM_NAME"), "MIGRATE_IDVF_LAST_MIGRATED_TABLE_NAME", 0));
                DBUtil.getPersistence().delete(systemParamCR);
                logger.log(Level.INFO, "IDVF values has been successfully cleaned up.");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while cleanupIDVFMigrationValues method", e);
        }
    }

    /**
     * Deletes the latest row by TIME that has this AUDIT_ID and status type 2, then writes the
     * change back. Errors are not caught here; no match throws ADSSPException with NO_ROWS_FOUND
     * so the caller can tell that nothing was removed.
     */
    public static void deletePreviousVPNMFAAudit(String tableName, Long mfaAccessAuditId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        Criteria c = new Criteria(Column.getColumn(tableName, "AUDIT_ID"),mfaAccessAuditId, 0);
        c = c.and(new Criteria(Column.getColumn(tableName, "STATUS_TYPE"), 2, 0));
        selectQuery.addSortColumn(new SortColumn(tableName, "TIME", false));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "STATUS_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "AUTH_AUDIT_ID"));
        selectQuery.setCriteria(c);
        DataObject dataObject = DBUtil.getPersistence().get(selectQuery);
        if(!dataObject.isEmpty()) {
            dataObject.deleteRow(dataObject.getFirstRow(tableName));
            DBUtil.getPersistence().update(dataObject);
        } else {
            throw new ADSSPException("NO_ROWS_FOUND");
        }
    }
}
