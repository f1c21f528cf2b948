/*
 * Decides whether the current web session may reach a request path, domain, policy or report, and
 * keeps the table that links policies to allowed actions. isAuthorizedAccess reads a Hashtable
 * stored in the session under ADMP_AAA_DETAILS. It checks the action id first against the
 * role-level list and then against the policy's feature-level list, with special cases for the
 * default admin, native-app enrollment and the UMCP change-password operation. The domain and
 * policy checks resolve the logged-in user through AuthUtil and DomainHandler, and a count query
 * confirms that every requested policy belongs to an allowed domain. The nested Handler maps
 * PERMISSION names to action ids through ADSSPOperations, writes or deletes ADSSPActionsVsPolicies
 * rows, and edits the session's cached action lists in place.
 */
package com.calvodex.adssp.server.authorization;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.PersistenceFactory;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.helpdesk.TechnicianHandler;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivilegeAuthorizer {

    private static final Logger LOGGER = Logger.getLogger("AuthorizationLogger");
    /**
     * Session attribute key for the Hashtable that holds the user's cached action lists;
     * ACTION_IDS_OF_USER and FEATURE_BASED_ACTION_ID are keys inside that Hashtable, not session
     * attributes themselves.
     */
    public static final String ADMP_AAA_DETAILS = "ADMP_AAA_DETAILS";
    public static final String ACTION_IDS_OF_USER = "ACTION_IDS_OF_USER";
    public static final String FEATURE_BASED_ACTION_ID = "FEATURE_BASED_ACTION_ID";

    /**
     * Paths that pass the feature-level check in isAuthorizedAccess even when the action id is
     * missing from the policy's feature list. They are matched with exact, case-sensitive
     * equality, and they still need the role-level grant first.
     */
    public static String[] exemptedFromFeatureRestriction = {
        "/ServletAPI/i18n/getI18NKeys",
        "/ServletAPI/header/getHeaderElements",
        "/ServletAPI/header/getMainTabs",
        "/ServletAPI/header/getDSHeaderElements",
        "/ServletAPI/Reports/printableView"
    };

    /**
     * Each constant carries the ACTION_NAME string stored in ADSSPOperations; Handler.getActionId
     * turns that name into the numeric action id that the permission tables and session lists
     * hold.
     */
    public enum PERMISSION {

        CHANGE_PASSWORD("adssp.domain_user.action.change_password"),
        SELF_UPDATE("adssp.domain_user.action.self_update"),
        PHOTO_UPDATE("adssp.domain_user.action.photo_update"),
        ENROLLMENT("adssp.domain_user.action.enrollment"),
        GROUP_SUB("adssp.domain_user.action.my_group_sub"),
        PERSONALIZE("adssp.domain_user.action.personalize"),
        WORKFLOW_REQUEST("adssp.domain_user.action.my_request"),
        IAM_DOMAIN_USER_ACCESS("adssp.domain_user.action.iam"),
        DIR_SEARCH("adssp.domain_user.action.directory_search"),
        DIR_ORG_CHART("adssp.domain_user.action.dir_org_chart"),
        BACKUP_CODE("adssp.mfa.admin.backupcode.backup_code"),
        USER_DISCLAIMER("adssp.domain_user.action.disclaimer"),
        ADMIN_PASSWORD("adssp.common.text.personalize");
        private String actionName;

        PERMISSION(String permissionName) {
            actionName = permissionName;
        }

        public String getActionName() {
            return actionName;
        }

        /**
         * Checks the constant name, not the action name, and is case-sensitive: valueOf throws
         * IllegalArgumentException for an unknown name and NullPointerException for null, and both
         * end up as false here.
         */
        public static Boolean has(String enumName) {
            try {
                valueOf(enumName);
            } catch (Exception ignored) {
                return false;
            }

            return true;
        }
    }

    /**
     * Role check first: the action must be in the user's role action list, or the request must be
     * a native-app enrollApp call to the enrollment API by a user holding the "SelfService Portal"
     * role who sends a non-empty newAppToken. After that grant, non-default-admins face domain
     * checks on report paths and a ban on support paths, and then the feature-level check.
     * Example: action 5 is in the role list, the policy id is set, the feature list is [3], action
     * 5 counts as an end-user action and the path is not exempt, so the result is false.
     */
    public static boolean isAuthorizedAccess(HttpServletRequest request, String path, Long actionId) {
        HttpSession session = request.getSession();
        Hashtable aaaDetails = (Hashtable) session.getAttribute(ADMP_AAA_DETAILS);
        // A missing Hashtable or key gives an empty list, so the role branch fails and only the
        // later else-if branches can grant access.
        ArrayList roleActionsList = aaaDetails != null && aaaDetails.containsKey(ACTION_IDS_OF_USER) ? (ArrayList) aaaDetails.get(ACTION_IDS_OF_USER) : new ArrayList();
        ArrayList adsspRoles = (ArrayList) session.getAttribute("ROLES");
        Long policyId = (Long) session.getAttribute("POLICY_ID");
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        // Reads the credential twice; with no credential the user is treated as not the default
        // admin.
        Boolean isDefaultAdmin = AuthUtil.getUserCredential() != null && ADSSPRoleHandler.isDefaultAdmin(AuthUtil.getUserCredential().getLoginId());
        String operation = request.getParameter("operation");
        if (roleActionsList.contains(actionId) || ((MobileUtil.isNativeApp(request) && path.equalsIgnoreCase("/RestAPI/EnrollmentAPI")) && ("enrollApp".equals(operation) && adsspRoles != null && adsspRoles.contains("SelfService Portal") && !StringUtil.isEmpty(request.getParameter("newAppToken")))) ) {
            // For these four report paths a non-default-admin who is not an ADSSP user may act
            // only on a local-user domain (when their roles allow local users) or on their own
            // login's domain. With DOMAIN_NAME absent or empty the domain check is skipped.
            if (!isDefaultAdmin && (path.equals("/ServletAPI/reportsData/getReportDets") ||
                path.equals("/ServletAPI/reportAction/deleteLicensedUser") || path.equals("/ServletAPI/reportAction/disEnroll")
                || path.equals("/ServletAPI/reportAction/deleteMFATrust"))) {
                String domainName = request.getParameter("DOMAIN_NAME");
                if (!StringUtil.isEmpty(domainName) && !ADSSPRoleHandler.isADSSPUser(loginId)) {
                    Boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);
                    if ((isLocalUserDomain && !ADSSPRoleHandler.isLocalUserPermissionEnabled(adsspRoles)) || (!isLocalUserDomain && !domainName.equalsIgnoreCase(DomainHandler.getDomainName(loginId)))) {
                        LOGGER.log(Level.WARNING, "Access is not permitted for the requested Domain");
                        return false;
                    }
                }
            }

            // These support endpoints are matched by prefix, so any sub-path or query suffix is
            // also denied to everyone except the default admin, even after the role grant.
            if(!isDefaultAdmin && (path.startsWith("/ServletAPI/support/SupportAPIs/compressLogs")||path.startsWith("/ServletAPI/support/SupportAPIs/getLoggersList") || path.startsWith("/ServletAPI/support/SupportAPIs/getLastUploadStatus") ||path.startsWith("/ServletAPI/support/SupportAPIs/configuration") ||path.startsWith("/ServletAPI/support/SupportAPIs/basic"))){
               LOGGER.log(Level.WARNING, "Access is not permitted for the requested user to do this operation");
                    return false;
            }


            LOGGER.log(Level.WARNING, "Role level access is permitted");

            // enrollApp and UMCP return here before the feature-level check, so a policy's feature
            // list cannot block them once the role grant has passed.
            if (path.equalsIgnoreCase("/RestAPI/EnrollmentAPI") && "enrollApp".equals(operation)) {
                LOGGER.log(Level.WARNING, "Access is permitted for EnrollApp action");
                return true;
            }

            if (path.equalsIgnoreCase("/RestAPI/ChangePasswordAPI") && "UMCP".equals(operation)) {
                LOGGER.log(Level.WARNING, "Access is permitted for UMCP action");
                return true;
            }

            // The feature check applies only when all three hold: a feature list is cached, the
            // session has a policy id, and the action is an end-user action. If any is missing,
            // the role grant alone decides.
            ArrayList featueActionsList = aaaDetails != null && aaaDetails.containsKey(FEATURE_BASED_ACTION_ID) ? (ArrayList) aaaDetails.get(FEATURE_BASED_ACTION_ID) : null;
            if (featueActionsList != null
                && policyId != null && ADSSPRoleHandler.isEndUserActions(actionId)) {
                if (!Arrays.asList(exemptedFromFeatureRestriction).contains(path) && !featueActionsList.contains(actionId)) {
                    LOGGER.log(Level.WARNING, "Feature level access is not permitted");
                    return false;
                } else {
                    LOGGER.log(Level.WARNING, "Feature level access is permitted");
                }
            }
            return true;
        } else if (isDefaultAdmin && !TechnicianHandler.selfServiceActionIDs.contains(actionId)) {
            LOGGER.log(Level.WARNING, "Feature level access is permitted");
            return true;
        } else if (aaaDetails == null && ((path.equalsIgnoreCase("/RestAPI/EnrollmentAPI") && "enrollApp".equals(operation)))) {
            LOGGER.log(Level.WARNING, "Access is permitted for EnrollApp action");
            return true;
        } else if (aaaDetails == null && ((path.equalsIgnoreCase("/RestAPI/ChangePasswordAPI") && "UMCP".equals(operation)))) {
            LOGGER.log(Level.WARNING, "Access is permitted for UMCP action");
            return true;
        } else {
            LOGGER.log(Level.WARNING, "Role level access is not permitted");
            return false;
        }

    }

    /**
     * Returns the action ids linked to the policy in ADSSPActionsVsPolicies; a null result from
     * DBUtil becomes an empty list, so callers can call contains without a null check.
     */
    public static List getAllowedActionsIdsForPolicy(Long policyId) {
        List actionList = (List) DBUtil.getColumnValues("ADSSPActionsVsPolicies", "ACTION_ID", new Criteria(Column.getColumn("ADSSPActionsVsPolicies", "POLICY_ID"), policyId, 0), PersistenceFactory.SSPPersistenceBean.Default);
        if (actionList == null) {
            actionList = new ArrayList();
        }
        return actionList;
    }

    /**
     * Local-user domains depend only on the local-user permission setting, not on the domain list.
     * Other domains must appear exactly (case-sensitive) in the login's allowed list. Any
     * exception, for example from a missing credential, returns false.
     */
    public static Boolean isAuthorizedDomain(String domainName) {
        try {
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            if (CommonUtil.isLocalUserDomain(domainName)) {
                return ADSSPRoleHandler.isLocalUserPermissionEnabled();
            }
            ArrayList<String> allowedDomainList = DomainHandler.getAllowedDomainList(loginId);
            return allowedDomainList.contains(domainName);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " :: Exception message in isAuthorizedDomain :: " + ex.getMessage(), ex);
            return false;
        }
    }
    
    /**
     * Every entry must be in the login's allowed list; the first miss throws inside the try so
     * that the catch returns false. An empty array returns true. Entries are compared with equals,
     * so a non-String entry never matches.
     */
    public static boolean isAuthorizedDomains(JSONArray domains) {
         try {
            ArrayList<String> allowedDomainList = DomainHandler.getAllowedDomainList(AuthUtil.getUserCredential().getLoginId());
            for(int i =0 ;i< domains.length(); i++){
                if(!allowedDomainList.contains(domains.get(i))){
                    throw new ADSSPException("adssp.login.permission_denied_contact_admin");
                }
            }
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " :: Exception message in isAuthorizedDomains :: " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Array form: local-user policies are rejected here because the flag defaults to false.
     */
    public static boolean isAuthorizedForPolicy(Long[] policyIds) {
        return isAuthorizedForPolicy(policyIds, AuthUtil.getUserCredential().getLoginId(), false);
    }

    public static boolean isAuthorizedForPolicy(Long[] policyIds,boolean isLocalUserPolicyNeeded) {
        return isAuthorizedForPolicy(policyIds, AuthUtil.getUserCredential().getLoginId(), isLocalUserPolicyNeeded);
    }

    /**
     * The single-id form passes true, so a local-user policy is accepted when local-user
     * permission is enabled.
     */
    public static boolean isAuthorizedForPolicy(Long policyId) {
        return isAuthorizedForPolicy(new Long[]{policyId}, true);
    }

    /**
     * Any local-user policy id in the array decides the result at once, whatever the other ids
     * are. Otherwise ADSSP users pass without a query, and everyone else needs every id to be
     * configured in one of their allowed domains.
     */
    private static boolean isAuthorizedForPolicy(Long[] policyIds, Long loginId,Boolean isLocalUserPolicyNeeded) {

        for(int i = 0;i<policyIds.length;i++){
            if(PolicyHandler.isLocalUserPolicyID(policyIds[i])){
                return isLocalUserPolicyNeeded && ADSSPRoleHandler.isLocalUserPermissionEnabled();
            }
        }
        if (ADSSPRoleHandler.isADSSPUser(loginId)) {
            return true;
        }
        ArrayList<String> allowedDomainList = DomainHandler.getAllowedDomainList(loginId);
        return isAuthorizedForPolicies(allowedDomainList, policyIds);
    }

    public static boolean isAuthorizedForPolicies(String domainName,Long policyId) {
        return isAuthorizedForPolicies(domainName, new Long[]{policyId});
    }

    /**
     * The domain check comes first, so an unauthorized domain fails without a database query; the
     * single domain is then wrapped in a mutable list for the count query.
     */
    public static boolean isAuthorizedForPolicies(String domainName, Long[] policyIds) {
        if (!PrivilegeAuthorizer.isAuthorizedDomain(domainName)) {
            return false;
        }
        return isAuthorizedForPolicies(new ArrayList<>(Arrays.asList(domainName)), policyIds);
    }

    /**
     * Counts the PolicyConfiguration rows whose domain is among allowedDomains and whose id is
     * among policyIds, and grants access only when the count equals the number of ids asked for.
     * Example: ids {4, 7} where only policy 4 lies in an allowed domain gives a count of 1, not 2,
     * so the result is false.
     */
    public static boolean isAuthorizedForPolicies(ArrayList<String> allowedDomains, Long[] policyIds) {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            // ADSSP users skip the query; the credential lookup here re-reads the current user
            // even when a caller has already done so.
            if (ADSSPRoleHandler.isADSSPUser(loginId)) {
                return true;
            }
            DomainHandler.getAllowedDomainList(loginId);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PolicyConfiguration"));
            selectQuery.addSelectColumn(Column.getColumn("PolicyConfiguration", "POLICY_ID").count());
            Criteria criteria = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), allowedDomains.toArray(), 8, false);
            criteria = criteria.and(new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyIds, 8, false));
            selectQuery.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            // The single selected column is the count, read as an Integer; an empty result set
            // falls through to false.
            if (dataSet != null && dataSet.next()) {
                return ((Integer) dataSet.getValue(1)) == policyIds.length;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " :: Exception in isAuthorizedForPolicy :: " + ex.getMessage(), ex);
            return false;
        } finally {
            // Runs on every path, the early returns included, so the connection and data set are
            // released.
            DBUtil.closeQuietly(connection, dataSet);
        }
        return false;
    }

    /**
     * Looks up the permission's action id and checks it against a caller-supplied list, such as a
     * session feature list; it does not read ADSSPActionsVsPolicies.
     */
    public static Boolean isAllowedAction(List featureActionId, PERMISSION permissionName) {

        return featureActionId.contains(Handler.getActionId(permissionName));
    }

    /**
     * The default admin sees every report. Otherwise the report id must be in reportList, and
     * report 109 also requires the user to hold TechnicianHandler.SQA_REPORT.
     */
    public static Boolean isReportOperationAllowed(int reportId, HttpServletRequest request, List reportList) {
        if (ADSSPRoleHandler.isDefaultAdmin()) {
            return true;
        }
        // reportList holds boxed values; an int reportId is autoboxed to Integer for contains, so
        // it matches only Integer entries.
        if (reportId == 109) {
            return reportList.contains(reportId) && ADSSPRoleHandler.isActionIdPresentForUser(request, TechnicianHandler.SQA_REPORT);
        } else {
            return reportList.contains(reportId);
        }
    }

    /**
     * True only when the policy's SSPSecurity setting BACKUP_VERIFICATION_CODE_ENABLED is "1" and
     * the user has at least one enrolled authenticator. The session's enrollment token is
     * preferred, and one is built from the login id if none is cached. Any exception leaves the
     * result false.
     */
    public static Boolean hasBackupCodePrivileges(Long policyId, HttpServletRequest request) {
        Boolean isPrivileged = false;
        try {
            Boolean isBackupVCEnabled = MFAUtil.getRequiredPCValue(policyId, "BACKUP_VERIFICATION_CODE_ENABLED", "SSPSecurity").equals("1");
            HttpSession session = request.getSession();
            EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
            if (enrollmentToken == null) {
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                enrollmentToken = EnrollmentHandler.getProductEnrollmentToken(loginId, policyId, new JSONObject());
            }
            if (enrollmentToken != null && isBackupVCEnabled && enrollmentToken.getEnrolledAuths().size() > 0) {
                isPrivileged = true;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " :: Exception message in hasBackupCodePrivileges :: " + ex.getMessage(), ex);
        }
        return isPrivileged;


    }

    /**
     * Writes and reads the ADSSPActionsVsPolicies policy-to-action table and edits the session's
     * cached action lists. Action names are resolved through ADSSPOperations on every call, with
     * no caching.
     */
    public static class Handler {


        /**
         * isEnabled must hold at least one value: true grants the permission to the policy, and
         * false or null removes it. With no values the index throws, the catch only logs, and no
         * row changes.
         */
        public static void setPrivilegeAccess(PERMISSION permissionName, Long poliycId, Boolean... isEnabled) {
            try {
                Long actionId = Handler.getActionId(permissionName.getActionName());
                if (isEnabled != null && isEnabled[0]) {
                    addFeatureLevelPermission(poliycId, actionId);
                } else {
                    removePrivilegeAccess(poliycId, actionId);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, " :: Exception message in setPrivilegeAccess :: " + ex.getMessage(), ex);
            }

        }

        /**
         * Same as the single-policy form, but it grants or removes one action across all the
         * policies in the list.
         */
        public static void setPrivilegeAccess(PERMISSION permissionName, List policiesList, Boolean... isEnabled) {
            try {
                Long actionId = Handler.getActionId(permissionName.getActionName());
                if (isEnabled != null && isEnabled[0]) {
                    addFeatureLevelPermissions(policiesList, actionId);
                } else {
                    removePrivilegeAccess(policiesList, actionId);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, " :: Exception message in setPrivilegeAccess :: " + ex.getMessage(), ex);
            }
        }

        /**
         * An exception is logged and yields an empty list, so add methods see "nothing granted"
         * and may insert rows that already exist.
         */
        public static List getFeatureLevelPermissions(Long policyId) {
            List actionIdList = new ArrayList();
            try {
                actionIdList = (List) DBUtil.getColumnValues("ADSSPActionsVsPolicies", "ACTION_ID", new Criteria(Column.getColumn("ADSSPActionsVsPolicies", "POLICY_ID"), policyId, 0), PersistenceFactory.SSPPersistenceBean.Default);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, " :: Exception message in getFeatureLevelPermissions :: " + ex.getMessage(), ex);
            }
            return actionIdList;
        }

        /**
         * Reads the policy's current action ids first, so adding an action that is already linked
         * writes nothing.
         */
        public static void addFeatureLevelPermission(Long policyId, Long actionsID) {
            try {
                List actionIdList = getFeatureLevelPermissions(policyId);
                if (actionIdList == null || !actionIdList.contains(actionsID)) {
                    DataObject addDataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence().constructDataObject();
                    Row r = new Row("ADSSPActionsVsPolicies");
                    r.set("POLICY_ID", policyId);
                    r.set("ACTION_ID", actionsID);
                    addDataObject.addRow(r);
                    com.calvodex.ads.fw.util.CommonUtil.getPersistence().add(addDataObject);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, " :: Exception message in addFeatureLevelPermission :: " + ex.getMessage(), ex);
            }
        }

        /**
         * Reads the existing ids once, collects only the new rows into one DataObject, and skips
         * the write when nothing is new.
         */
        public static void addFeatureLevelPermissions(Long policyId, List actionsIDList) {
            try {
                List actionIdList = getFeatureLevelPermissions(policyId);
                DataObject addDataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence().constructDataObject();
                for (int i = 0; i < actionsIDList.size(); i++) {
                    Long actionsID = (Long) actionsIDList.get(i);
                    if (actionIdList == null || !actionIdList.contains(actionsID)) {
                        Row r = new Row("ADSSPActionsVsPolicies");
                        r.set("POLICY_ID", policyId);
                        r.set("ACTION_ID", actionsID);
                        addDataObject.addRow(r);
                    }
                }
                if (!addDataObject.isEmpty()) {
                    com.calvodex.ads.fw.util.CommonUtil.getPersistence().add(addDataObject);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, " :: Exception message in addFeatureLevelPermissions :: " + ex.getMessage(), ex);
            }
        }

        /**
         * Reads the existing ids separately for each policy and adds one row for every policy that
         * lacks the action, all in a single write.
         */
        public static void addFeatureLevelPermissions(List policiesId, Long actionsID) {
            try {
                DataObject addDataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence().constructDataObject();
                for (int i = 0; i < policiesId.size(); i++) {
                    Long policyId = (Long) policiesId.get(i);
                    List actionIdList = getFeatureLevelPermissions(policyId);
                    if (actionIdList == null || !actionIdList.contains(actionsID)) {
                        Row r = new Row("ADSSPActionsVsPolicies");
                        r.set("ACTION_ID", actionsID);
                        r.set("POLICY_ID", policyId);
                        addDataObject.addRow(r);
                    }
                }
                if (!addDataObject.isEmpty()) {
                    com.calvodex.ads.fw.util.CommonUtil.getPersistence().add(addDataObject);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, " :: Exception message in addFeatureLevelPermissions :: " + ex.getMessage(), ex);
            }

        }

        /**
         * Deletes the rows of one policy that match any id in actionIdList.
         */
        public static void removePrivilegeAccess(Long policyId, List<Long> actionIdList) {
            try {
                Criteria delCrit = new Criteria(Column.getColumn("ADSSPActionsVsPolicies", "POLICY_ID"), policyId, 0);
                delCrit = delCrit.and(new Criteria(Column.getColumn("ADSSPActionsVsPolicies", "ACTION_ID"), actionIdList.toArray(), 8));
                DBUtil.delete(delCrit);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, " :: Exception message :: " + ex.getMessage(), ex);
            }
        }

        public static void removePrivilegeAccess(Long policyId, Long actionId) {
            try {
                Criteria delCrit = new Criteria(Column.getColumn("ADSSPActionsVsPolicies", "POLICY_ID"), policyId, 0);
                delCrit = delCrit.and(new Criteria(Column.getColumn("ADSSPActionsVsPolicies", "ACTION_ID"), actionId, 0));
                DBUtil.delete(delCrit);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, " :: Exception message in removePrivilegeAccess :: " + ex.getMessage(), ex);
            }
        }

        public static void removePrivilegeAccess(List<Long> policyIdList, Long actionId) {
            try {
                Criteria delCrit = new Criteria(Column.getColumn("ADSSPActionsVsPolicies", "POLICY_ID"), policyIdList, 8);
                delCrit = delCrit.and(new Criteria(Column.getColumn("ADSSPActionsVsPolicies", "ACTION_ID"), actionId, 0));
                DBUtil.delete(delCrit);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, " :: Exception message in removePrivilegeAccess :: " + ex.getMessage(), ex);
            }
        }

        /**
         * Deletes the listed actions from every policy, with no policy filter.
         */
        public static void removePrivilegeAccess(List<Long> actionIdList) {
            try {
                Criteria delCrit = new Criteria(Column.getColumn("ADSSPActionsVsPolicies", "ACTION_ID"), actionIdList.toArray(), 8);
                DBUtil.delete(delCrit);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, " :: Exception message in removePrivilegeAccess :: " + ex.getMessage(), ex);
            }
        }

        /**
         * Converts each PERMISSION to its action name, resolves the names to ids in one query, and
         * grants them all to the policy; names with no ADSSPOperations row are simply absent from
         * the ids.
         */
        public static void addPermissionInDefault(Long policyId, List<PERMISSION> actionKeyNamesList) {
            try {
                List actionNameList = new ArrayList();
                for (Iterator<PERMISSION> it = actionKeyNamesList.iterator(); it.hasNext();) {
                    PERMISSION actionName = it.next();
                    actionNameList.add(actionName.getActionName());
                }
                List actionsIdList = (List) DBUtil.getColumnValues("ADSSPOperations", "ACTION_ID", new Criteria(Column.getColumn("ADSSPOperations", "ACTION_NAME"), actionNameList.toArray(), 8), PersistenceFactory.SSPPersistenceBean.Default);
                addFeatureLevelPermissions(policyId, actionsIdList);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, " :: Exception message in addPermissionInDefault :: " + ex.getMessage(), ex);
            }
        }

        /**
         * Takes action names, not ids. It deletes the matching rows for the policy and then adds
         * them again, so afterwards each resolved action is linked to the policy.
         */
        public static void updatePolicyPermissions(Long policyId, List actionsList) {
            try {
                List actionsIdList = (List) DBUtil.getColumnValues("ADSSPOperations", "ACTION_ID", new Criteria(Column.getColumn("ADSSPOperations", "ACTION_NAME"), actionsList.toArray(), 8), PersistenceFactory.SSPPersistenceBean.Default);
                DBUtil.delete(new Criteria(Column.getColumn("ADSSPActionsVsPolicies", "POLICY_ID"), policyId, 0).and(new Criteria(Column.getColumn("ADSSPActionsVsPolicies", "ACTION_ID"), actionsIdList.toArray(), 8)), PersistenceFactory.SSPPersistenceBean.Default);
                addFeatureLevelPermissions(policyId, actionsIdList);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, " :: Exception message in updatePolicyPermissions :: " + ex.getMessage(), ex);
            }

        }

        /**
         * Removal must run before the grant: it takes IAM access away from every policy, and the
         * grant then gives it back only to the distinct policy ids in SSPPSPolicies, so no other
         * policy keeps it.
         */
        public static void setIAMAccess() {
            try {
                List<Object> policiesForIAM = (List) DBUtil.getDistinctColumnValues("SSPPSPolicies", "POLICY_ID");
                Long iamActionId = Handler.getActionId(PERMISSION.IAM_DOMAIN_USER_ACCESS.getActionName());
                List actionIdList = new ArrayList();
                actionIdList.add(iamActionId);
                PrivilegeAuthorizer.Handler.removePrivilegeAccess(actionIdList);
                // Passing true as the varargs flag routes to addFeatureLevelPermissions for the
                // whole policy list.
                PrivilegeAuthorizer.Handler.setPrivilegeAccess(PERMISSION.IAM_DOMAIN_USER_ACCESS, policiesForIAM, true);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, " :: Exception message in setIAMAccess :: " + ex.getMessage(), ex);
            }
        }
        
        /**
         * Removes both directory search and org chart access from every policy; nothing is
         * re-granted.
         */
        public static void removeDirSearchAccess() {
            try {
                Long dirSearchActionId = Handler.getActionId(PERMISSION.DIR_SEARCH.getActionName());
                Long dirOrgChartActionId = Handler.getActionId(PERMISSION.DIR_ORG_CHART.getActionName());
                List actionIdList = new ArrayList();
                actionIdList.add(dirSearchActionId);
                actionIdList.add(dirOrgChartActionId);
                PrivilegeAuthorizer.Handler.removePrivilegeAccess(actionIdList);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, " :: Exception message in removeDirSearchAccess :: " + ex.getMessage(), ex);
            }
        }

        /**
         * Returns the ACTION_ID of the ADSSPOperations row whose ACTION_NAME is the permission's
         * name; with no such row the DBUtil result is returned as it is.
         */
        public static Long getActionId(PERMISSION permission) {
            return (Long) DBUtil.getColumnValue("ADSSPOperations", "ACTION_ID", new Criteria(Column.getColumn("ADSSPOperations", "ACTION_NAME"), permission.getActionName(), 0), PersistenceFactory.SSPPersistenceBean.Default);
        }

        public static Long getActionId(String actionName) {
            return (Long) DBUtil.getColumnValue("ADSSPOperations", "ACTION_ID", new Criteria(Column.getColumn("ADSSPOperations", "ACTION_NAME"), actionName, 0), PersistenceFactory.SSPPersistenceBean.Default);
        }

        public static List<Long> getActionIdList(List actionNameList) {
            List actionsIdList = (List) DBUtil.getColumnValues("ADSSPOperations", "ACTION_ID", new Criteria(Column.getColumn("ADSSPOperations", "ACTION_NAME"), actionNameList.toArray(), 8), PersistenceFactory.SSPPersistenceBean.Default);
            if (actionsIdList == null) {
                actionsIdList = new ArrayList();
            }
            return actionsIdList;
        }

        /**
         * Maps a request URL to its action id through ADSSPOperationURLs; the URL must match the
         * stored value as DBUtil compares it.
         */
        public static Long getURLActionId(String actionURL) {
            Criteria urlMarchCrit = new Criteria(Column.getColumn("ADSSPOperationURLs", "ACTION_URL"), actionURL, 0);
            return (Long) DBUtil.getColumnValue("ADSSPOperationURLs", "ACTION_ID", urlMarchCrit, PersistenceFactory.SSPPersistenceBean.Default);
        }

        /**
         * getActionId returns a Long, so this calls ArrayList.remove(Object) and deletes the first
         * matching element rather than an element at an index.
         */
        public static void removePermission(ArrayList actionList, PERMISSION permissionName) {
            actionList.remove(getActionId(permissionName));
        }

        /**
         * Adds the id only when it is missing, so repeated calls leave a single entry.
         */
        public static void addPermission(ArrayList actionList, PERMISSION permissionName) {
            Long actionId = getActionId(permissionName);
            if (!actionList.contains(actionId)) {
                actionList.add(actionId);
            }
        }
        
        /**
         * Directory search and org chart are always switched together, so both session lists stay
         * in step for the two permissions.
         */
        public static void addOrRemoveDirSearchPermission(HttpServletRequest request, Boolean addPermission) {
            addOrRemovePermission(request, PERMISSION.DIR_SEARCH, addPermission);
            addOrRemovePermission(request, PERMISSION.DIR_ORG_CHART, addPermission);
        }
        
        /**
         * Edits only this session's cached lists; the database stays unchanged, so the next login
         * reloads whatever is stored.
         */
        public static void addOrRemovePermission(HttpServletRequest request, PERMISSION permissionName, Boolean addPermission) {
            HttpSession session = request.getSession();
            if (session != null) {
                addOrRemovePermission((Hashtable) session.getAttribute(PrivilegeAuthorizer.ADMP_AAA_DETAILS), permissionName, addPermission);
            }
        }

        /**
         * The lists are changed in place inside the session Hashtable. The feature list is edited
         * whenever it is present, while the user action list is edited only when it is non-empty,
         * so an empty role list never gains the permission.
         */
        public static void addOrRemovePermission(Hashtable aaaDetails, PERMISSION permissionName, Boolean addPermission) {
            if (aaaDetails != null) {
                ArrayList actionsIdList = aaaDetails.containsKey(FEATURE_BASED_ACTION_ID) ? (ArrayList) aaaDetails.get(FEATURE_BASED_ACTION_ID) : null;
                if (actionsIdList != null) {
                    if (addPermission) {
                        addPermission(actionsIdList, permissionName);
                    } else {
                        removePermission(actionsIdList, permissionName);
                    }
                }
                actionsIdList = aaaDetails.containsKey(ACTION_IDS_OF_USER) ? (ArrayList) aaaDetails.get(ACTION_IDS_OF_USER) : null;
                if (actionsIdList != null && actionsIdList.size() > 0) {
                    if (addPermission) {
                        addPermission(actionsIdList, permissionName);
                    } else {
                        removePermission(actionsIdList, permissionName);
                    }
                }
            }
        }

        /**
         * True when any policy at all has the action linked; it does not look at the current
         * user's policy.
         */
        public static Boolean isAllowedAction(PERMISSION permissionName) {
            Long actionId = getActionId(permissionName);
            return DBUtil.isRowExist("ADSSPActionsVsPolicies", new Criteria(Column.getColumn("ADSSPActionsVsPolicies", "ACTION_ID"), actionId, 0), PersistenceFactory.SSPPersistenceBean.Default);
        }
    }
}
