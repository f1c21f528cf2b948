/*
 * Manages help-desk technicians. It creates local technician accounts, attaches directory users
 * and groups to help-desk roles, changes or removes those role mappings, and reads them back as
 * lists for display. A role mapping may have a companion directory-permission row pointing at the
 * local-users directory, and the create and change paths take a workgroup flag that decides
 * whether that row exists. Role permissions for a fixed set of extended actions are shown per role
 * by getExtendedActions. They are written by changeRolePermission, which checks each action
 * against the module's id list and cascades the change through child and parent actions in one
 * in-memory DataObject before saving. Removing a role logs a sync event, and syncTechnicianDetails
 * runs subscriber sync on one background thread.
 */
package com.calvodex.adssp.server.helpdesk;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.dbsync.Publisher;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.PersistenceFactory;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianHandler {
    /**
     * Action ids compared with ACTION_ID in the operations and role-permission tables. Each one is
     * its own Long object, and getExtendedActions compares two of them by reference. That match
     * only holds because it iterates over extendedActionIDs, which holds these same objects.
     */
    public static final Long SQA_REPORT = new Long(26);
    public static final Long DISENROLL_USER_ACTION = new Long(40);
    public static final Long UNBLOCK_USER_ACTION = new Long(168); //HELPDESK UNLOCK USER;
    public static final Long DELETE_USER_ACTION = new Long(41);
    public static final Long GENERATE_BACKUP_CODE_ACTION = new Long(72);
    public static final Long DISENROLL_OFFLINE_USER_ACTION = new Long(166);
    public static final Long ENROLLMENT_ACTION = new Long(70);
    public static final Long REPORTS_SCHEDULERS_ACION = new Long(103);
    public static final Long LICENSE_USER_MANAGEMENT_ACTION = new Long(8);
    public static final Long LICENSE_MANAGEMENT_SCHEDULER_ACTION = new Long(82);
    public static final Long LICENCE_MANAGEMENT_MENU = new Long(83);
    public static final Long LOGIN_AGENT_CUSTOMIZE_MANAGE_ACTION = new Long(84);
    public static final Long CACHED_CREDENTIAL_ACTION = new Long(42);
    public static final Long REPORTS_MAIL_EXPORT = new Long(86);
    public static final Long GINA_REPORTS_MAIL_EXPORT = new Long(136);
    public static final Long RESTRICT_REPORTS_MAIL_EXPORT = new Long(137);
    public static final Long DISENROLL_FIDO_CREDENTIALS_ACTION = new Long(167);
    /**
     * Table and column names for directory-permission rows. A row links a user role mapping
     * (USER_PERMISSION_UNIQUE_ID) or a group role mapping (GROUP_PERMISSION_UNIQUE_ID) to a
     * DIRECTORY_NAME, and this class only ever writes "localusers.domain" as that name.
     */
    public static final String DIRECTORY_PERMISSIONS = "SSPDirectoryPermissions";
    public static final String USER_PERMISSION_UNIQUE_ID = "USER_PERMISSION_UNIQUE_ID";
    public static final String GROUP_PERMISSION_UNIQUE_ID = "GROUP_PERMISSION_UNIQUE_ID";
    public static final String DIRECTORY_NAME = "DIRECTORY_NAME";
    /**
     * Key used both as a Properties entry passed to AAA user creation and as the flag put into
     * each technician map entry.
     */
    public static final String IS_WORKGROUP_ENABLED = "IS_WORKGROUP_ENABLED";
    public static final Long DELETE_MFA_TRUST = new Long(170);//Reset MFA Trust
    private static Logger logger = Logger.getLogger(TechnicianHandler.class.getName());
    /**
     * Actions shown under the reports heading; isValidAction accepts an action for the reports
     * module key only if it is listed here. Together with managementActionId it covers every id in
     * extendedActionIDs exactly once: ten ids here and four there make up all fourteen. So
     * getExtendedActions puts each action into exactly one of the two groups.
     */
    public static List reportsActionIds = Arrays.asList(SQA_REPORT, UNBLOCK_USER_ACTION, DISENROLL_USER_ACTION, DELETE_USER_ACTION, GENERATE_BACKUP_CODE_ACTION, REPORTS_MAIL_EXPORT, REPORTS_SCHEDULERS_ACION, DISENROLL_OFFLINE_USER_ACTION, DISENROLL_FIDO_CREDENTIALS_ACTION, DELETE_MFA_TRUST);
    public static List managementActionId = Arrays.asList(LICENSE_USER_MANAGEMENT_ACTION, LICENSE_MANAGEMENT_SCHEDULER_ACTION, LOGIN_AGENT_CUSTOMIZE_MANAGE_ACTION, CACHED_CREDENTIAL_ACTION);
    /**
     * Full set of actions the role settings work on. It limits the operations query in
     * getExtendedActions, sets the order of actions there, and is the first check in
     * isValidAction.
     */
    public static Long[] extendedActionIDs = new Long[]{SQA_REPORT, UNBLOCK_USER_ACTION, DISENROLL_USER_ACTION, DELETE_USER_ACTION, GENERATE_BACKUP_CODE_ACTION,
            REPORTS_SCHEDULERS_ACION, LICENSE_USER_MANAGEMENT_ACTION, LICENSE_MANAGEMENT_SCHEDULER_ACTION, LOGIN_AGENT_CUSTOMIZE_MANAGE_ACTION, CACHED_CREDENTIAL_ACTION, REPORTS_MAIL_EXPORT, DISENROLL_OFFLINE_USER_ACTION,
            DISENROLL_FIDO_CREDENTIALS_ACTION, DELETE_MFA_TRUST};
    public static List selfServiceActionIDs = Arrays.asList(59L, 60L, 61L, 68L, 69L, 71L);
    /**
     * Single-thread pool created lazily by syncTechnicianDetails and then kept, so sync runs are
     * queued and executed one at a time in submission order.
     */
    private static ExecutorService dbSyncThread = null;

    /**
     * Creates a local account through the AAA tables and returns its login id, or null when the
     * account insert or anything before it throws, since exceptions are logged and swallowed. The
     * AAA role is the built-in "Administrator" role, while the help-desk role travels separately
     * in the properties as ADMP_ROLE_ID. Attributes a local account lacks are set to the literal
     * text "null", because Properties, being a Hashtable, throws on null values. For the same
     * reason a null isWorkgroupEnabled makes this method return null.
     */
    public static Long createUser(String domainName, String loginName, String password, Long roleId, Boolean isWorkgroupEnabled) {
        Long loginId = null;
        try {
            WritableDataObject wd = new WritableDataObject();
            Properties properties = new Properties();
            properties.put("name", loginName);
            properties.put("displayName", loginName);
            properties.put("mail", "null");
            properties.put("givenName", "null");
            properties.put("initials", "null");
            properties.put("sn", "null");
            properties.put("PASSWORD", password);
            properties.put(IS_WORKGROUP_ENABLED, isWorkgroupEnabled);
            properties.put("ADMP_ROLE_ID", roleId);
            Long mLiteRoleId = AuthUtil.getRoleId("Administrator");
            loginId = ADSSPUserHandler.addUserDetailsInAAATable(properties, domainName, mLiteRoleId, loginName);
            // Both calls need the new login id, so they come after the account insert. If either
            // fails, the error is logged and the login id is still returned, because it was
            // already assigned.
            LicenseUtil.consumeDefaultUserLicenseIfNot(loginId);
            EnrollmentHandler.updateEnrollmentType(loginId, 0L, null, false);

            logger.log(Level.INFO, "Successfully Created Account for HelpDesk user : " + loginName + " of " + domainName + " domain");
        } catch (Exception ee) {
            logger.log(Level.SEVERE, "Exception while creating user", ee);
        }
        return loginId;
    }

    /**
     * Sets a new password on another account without knowing the old one, which is passed as null.
     * Targeting the caller's own account throws with an i18n key before anything is looked up. Any
     * error during the change itself is logged and not rethrown.
     */
    public static void resetPassword(Long loginId, String password) throws Exception {
        if (isLoggedOnUser(loginId)) {
            throw new ADSSPException("adssp.configuration.technician.cannot_reset_to_loggedonuser");
        }
        try {
            String oldPwd = null;
            String newPwd = password;
            // The login name is looked up from the id, then used to find the service name the
            // password change requires.
            String loginName = (String) AuthDBUtil.getObject("AaaLogin", "NAME", "LOGIN_ID", loginId);
            String serviceName = ADSMPersUtil.getServiceName(loginName);
            AuthUtil.changePasswordForUser(loginName, serviceName, oldPwd, newPwd, "ADSelfService Plus Authentication");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while resetting password", e);
        }
    }

    /**
     * True when the id equals the login id of the current credential returned by AuthUtil.
     */
    public static boolean isLoggedOnUser(Long loginId) {
        Credential cred = AuthUtil.getUserCredential();
        if (cred.getLoginId().equals(loginId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletes the role mapping rows of a group matched on both its GUID and its domain, so the
     * same GUID mapped in another domain is left alone. Errors are only logged.
     */
    public static boolean deleteTechnicianGroup(String groupGUID, String domainName) {
        try {
            Criteria criteria = new Criteria(new Column("ADMPDomainGroupRoleMapping", "OBJECT_GUID"), groupGUID, 0);
            criteria = criteria.and(new Criteria(new Column("ADMPDomainGroupRoleMapping", "DOMAIN_NAME"), domainName, 0));
            DBUtil.getPersistence().delete(criteria);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in updating user Account", e);
        }
        return false;
    }

    /**
     * Passes the workgroup flag as off. With local-user permission enabled, an existing
     * directory-permission row for the mapping is therefore deleted.
     */
    public static boolean changeRoleID(Long loginID, Long roleID, String credential) {
        return changeRoleID(loginID, roleID, credential, false);
    }

    /**
     * Changes the help-desk role and stored credential on a user's role mapping, then reconciles
     * its directory-permission row. Returns false when no mapping matches or on any error, and
     * true otherwise.
     */
    public static boolean changeRoleID(Long loginID, Long roleID, String credential, boolean isWorkgroupEnabled) {
        Criteria criteria;
        try {
            criteria = new Criteria(new Column("ADMPUsersRoleMapping", "LOGIN_ID"), loginID, 0);
            // The lookup adds a condition on the "SelfService Portal" role id, the same condition
            // removeTechnicianRole uses, so both methods pick the same mapping rows.
            criteria = criteria.and(new Criteria(new Column("ADMPUsersRoleMapping", "ADMP_ROLE_ID"), ADSSPRoleHandler.getRoleIdForRole("SelfService Portal"), 1));
            DataObject dataObject = DBUtil.getPersistence().get("ADMPUsersRoleMapping", criteria);
            // No matching mapping means nothing is changed and false is returned before any
            // permission work.
            if (dataObject.isEmpty()) {
                return false;
            }
            Row row = dataObject.getRow("ADMPUsersRoleMapping");
            row.set("ADMP_ROLE_ID", roleID);
            row.set("USER_CREDENTIAL", credential);
            dataObject.updateRow(row);
            // The mapping's UNIQUE_ID is the key the directory-permission row refers to. It is
            // read from the loaded row, so it is known without a second query.
            Long userRoleMappingID = (Long) row.get("UNIQUE_ID");
            DBUtil.getPersistence().update(dataObject);
            // This step runs only when local-user permission is enabled. If a row exists and the
            // flag is off, the row is deleted; if no row exists and the flag is on, one is added;
            // the other two cases change nothing. E.g. turning workgroup on twice still leaves one
            // row, and turning it off removes it.
            if (ADSSPRoleHandler.isLocalUserPermissionEnabled()) {
                criteria = new Criteria(new Column(DIRECTORY_PERMISSIONS, USER_PERMISSION_UNIQUE_ID), userRoleMappingID, 0);
                dataObject = DBUtil.getPersistence().get(DIRECTORY_PERMISSIONS, criteria);
                if (!dataObject.isEmpty() && !isWorkgroupEnabled) {
                    DBUtil.delete(criteria);
                }
                if (dataObject.isEmpty() && isWorkgroupEnabled) {
                    Row rowToBeAdded = new Row(DIRECTORY_PERMISSIONS);
                    rowToBeAdded.set(USER_PERMISSION_UNIQUE_ID, userRoleMappingID);
                    rowToBeAdded.set(DIRECTORY_NAME, "localusers.domain");
                    DataObject obj = DBUtil.getPersistence().constructDataObject();
                    obj.addRow(rowToBeAdded);
                    DBUtil.getPersistence().add(obj);
                }
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in changing user technician role", e);
        }
        return false;
    }

    /**
     * Group counterpart of the user version. It finds the mapping by GUID and domain, sets the new
     * role, then reconciles the directory-permission row with the same four cases, without the
     * local-user-permission check. The role update is saved first, so a failure in the permission
     * step returns false with the new role already stored. Unboxing a null isWorkgroupEnabled is
     * one such failure.
     */
    public static boolean changeRoleID(String groupGUID, String domainName, Long roleID, Boolean isWorkgroupEnabled) {
        Criteria criteria;
        try {
            criteria = new Criteria(new Column("ADMPDomainGroupRoleMapping", "OBJECT_GUID"), groupGUID, 0);
            criteria = criteria.and(new Criteria(new Column("ADMPDomainGroupRoleMapping", "DOMAIN_NAME"), domainName, 0));
            DataObject dataObject = DBUtil.getPersistence().get("ADMPDomainGroupRoleMapping", criteria);
            if (dataObject.isEmpty()) {
                return false;
            }
            Row row = dataObject.getRow("ADMPDomainGroupRoleMapping");
            row.set("ADMP_ROLE_ID", roleID);
            Long groupMappingID = (Long) row.get("UNIQUE_ID");
            dataObject.updateRow(row);
            DBUtil.getPersistence().update(dataObject);

            /***
             * Removes the group's directory permission row when workgroup access is disabled,
             * and adds one when workgroup access is enabled and no row exists yet.
             */
            criteria = new Criteria(new Column(DIRECTORY_PERMISSIONS, GROUP_PERMISSION_UNIQUE_ID), groupMappingID, 0);
            dataObject = DBUtil.getPersistence().get(DIRECTORY_PERMISSIONS, criteria);
            if (!dataObject.isEmpty() && !isWorkgroupEnabled) {
                DBUtil.delete(criteria);
            }
            if (dataObject.isEmpty() && isWorkgroupEnabled) {
                Row rowToBeAdded = new Row(DIRECTORY_PERMISSIONS);
                rowToBeAdded.set(GROUP_PERMISSION_UNIQUE_ID, groupMappingID);
                rowToBeAdded.set(DIRECTORY_NAME, "localusers.domain");
                DataObject obj = DBUtil.getPersistence().constructDataObject();
                obj.addRow(rowToBeAdded);
                DBUtil.getPersistence().add(obj);
            }

            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in changing group technician role", e);
        }
        return false;
    }

    /**
     * Returns a table with two entries. TECHNICIAN_USER_LIST holds one Hashtable per distinct user
     * technician. TECHNICIAN_USER_GUID_MAP maps each domain name to the OBJECT_GUIDs of those
     * users found in that domain's user table. The two phases fail separately: an error in the
     * first keeps the rows read so far, and the second phase works on whatever names were
     * collected.
     */
    public static Hashtable getTechnicianUsersMap(Long loginID) {
        Hashtable technicianUserMap = new Hashtable();
        ArrayList<Hashtable> list = new ArrayList<Hashtable>();
        Connection connection = null;
        DataSet dataSet = null;
        Hashtable domainVsUsers = new Hashtable();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

        try {
            // Built with excludeAdminUser false, so a caller that is not an ADSSP user only sees
            // technicians of its own login domain.
            SelectQuery query = getQueryForTechnicians(loginID, false);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            logger.log(Level.INFO, "The selectQuery is " + relationalAPI.getSelectSQL(query));
            dataSet = relationalAPI.executeQuery(query, connection);
            // The joins can return several rows for one login, so NAME concatenated with
            // DOMAINNAME is the dedupe key. E.g. "jdoe" in "corp.local" gives "jdoecorp.local",
            // later rows with that key are skipped, and the first row's role and permission values
            // are kept.
            ArrayList keys = new ArrayList();
            while (dataSet.next()) {
                String key = dataSet.getValue("NAME").toString() + dataSet.getValue("DOMAINNAME").toString();
                if (keys.contains(key)) {
                    continue;
                }
                keys.add(key);
                String domainName = (String)dataSet.getValue("DOMAINNAME");
                // The product's own authentication domain is shown under a localized label from
                // the resource bundle instead of a configured display name.
                String domainDisplayName = CommonUtil.isADSSPDomain(domainName) ? rb.getString("adssp.common.text.adssp_authentication") : (String)dataSet.getValue("DOMAIN_DISPLAY_NAME");
                String name = (String)dataSet.getValue("NAME");
                Hashtable hashtable = new Hashtable();
                hashtable.put("LOGIN_ID", dataSet.getValue("LOGIN_ID"));
                hashtable.put("ADMP_ROLE_ID", dataSet.getValue("ADMP_ROLE_ID"));
                hashtable.put("NAME", dataSet.getValue("NAME"));
                hashtable.put("ADMP_ROLE_NAME", dataSet.getValue("ADMP_ROLE_NAME"));
                hashtable.put("DOMAINNAME", domainName);
                hashtable.put("DOMAIN_DISPLAY_NAME", domainDisplayName);
                // Workgroup counts as on only when a directory-permission row joined in and its
                // DIRECTORY_NAME is a local-user directory.
                hashtable.put(IS_WORKGROUP_ENABLED, dataSet.getValue(USER_PERMISSION_UNIQUE_ID) != null && CommonUtil.isLocalUserDomain(dataSet.getAsString(DIRECTORY_NAME)));
                // From license product version 6, a user is active if the summed active component
                // ids contain the SSPR bits or the endpoint MFA bits, or if it is the default
                // admin login. A null SUM means no active component. Below version 6 every user is
                // active.
                if (LicenseManager.getInstance().getLicenseProductVersion(null) >= 6) {
                    boolean isActive = dataSet.getValue("SUM") != null && (((Long)dataSet.getValue("SUM") & LicenseComponentUtil.LICENSE_COMPONENT.SSPR.getComponentId()) == LicenseComponentUtil.LICENSE_COMPONENT.SSPR.getComponentId() || ((Long)dataSet.getValue("SUM") & LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId()) == LicenseComponentUtil.LICENSE_COMPONENT.ENDPOINT_MFA.getComponentId());
                    hashtable.put("USER_STATUS", isActive || TechnicianUtil.getDefaultAdminLoginId().equals((Long)dataSet.getValue("LOGIN_ID")));
                }else{
                    hashtable.put("USER_STATUS", true);
                }
                if (dataSet.getValue("OBJECT_GUID") != null) {
                    hashtable.put("OBJECT_GUID", dataSet.getValue("OBJECT_GUID"));
                }
                // Users of the product's own authentication domain are left out of the GUID
                // lookup; only other domains are queried below.
                if (!domainName.equalsIgnoreCase("ADSelfService Plus Authentication")) {
                    if (!domainVsUsers.containsKey(domainName)) {
                        domainVsUsers.put(domainName, new ArrayList());
                    }
                    ArrayList usersList = (ArrayList) domainVsUsers.get(domainName);
                    usersList.add(name);
                }
                hashtable.put("TECHNICIAN_TYPE", "TECHNICIAN_USER");
                list.add(hashtable);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting Help desk user details", e);
        } finally {
            DBUtil.closeQuietly(connection, dataSet);
        }

        // One query per domain against that domain's user table, matching the collected
        // SAM_ACCOUNT_NAMEs. A name with no row there simply adds nothing, so a GUID list can be
        // shorter than the user list.
        Hashtable domainUserGuidMap = new Hashtable();
        try {
            Set<String> keys = domainVsUsers.keySet();
            for (String domainName : keys) {
                String users_Table = DomainUtil.getDomainUserTableName(domainName);
                ArrayList users = (ArrayList) domainVsUsers.get(domainName);
                Criteria crit = new Criteria(new Column(users_Table, "SAM_ACCOUNT_NAME"), users.toArray(), 8);
                ArrayList userGuidList = new ArrayList();
                DataObject dataObject = DBUtil.getPersistence().get(users_Table, crit);
                if (!dataObject.isEmpty()) {
                    Iterator it = dataObject.getRows(users_Table);
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        userGuidList.add(row.get("OBJECT_GUID"));
                    }
                }
                domainUserGuidMap.put(domainName, userGuidList);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting domain users GUID map", e);
        }
        technicianUserMap.put("TECHNICIAN_USER_GUID_MAP", domainUserGuidMap);
        technicianUserMap.put("TECHNICIAN_USER_LIST", list);
        return technicianUserMap;
    }


    /**
     * Returns TECHNICIAN_GROUP_LIST, one Hashtable per distinct group mapping, and
     * TECHNICIAN_GROUP_GUID_MAP, which maps each domain name to its mapped group GUIDs. Both come
     * from one query over group details, group role mappings, domain configuration, roles and
     * directory permissions. On error, the rows read so far are still returned.
     */
    public static Hashtable getTechnicianGroupsMap(Long loginID) {
        Hashtable technicianGroupMap = new Hashtable();
        ArrayList<Hashtable> list = new ArrayList<Hashtable>();
        Connection connection = null;
        DataSet dataSet = null;
        Hashtable domainGroupGuidMap = new Hashtable();

        try {
            SelectQuery selQuery = new SelectQueryImpl(new Table("ADSMGroupGeneralDetails"));
            Join join = new Join("ADSMGroupGeneralDetails", "ADMPDomainGroupRoleMapping", new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2);
            selQuery.addJoin(join);
            Join joinDomainName = new Join("ADMPDomainGroupRoleMapping", "ADSMDomainConfiguration", new String[]{"DOMAIN_NAME"}, new String[]{"DOMAIN_NAME"}, 1);
            selQuery.addJoin(joinDomainName);
            Join join5 = new Join("ADMPDomainGroupRoleMapping", "ADMPRoles", new String[]{"ADMP_ROLE_ID"}, new String[]{"ADMP_ROLE_ID"}, 2);
            selQuery.addJoin(join5);
            Join join6 = new Join("ADMPDomainGroupRoleMapping", DIRECTORY_PERMISSIONS, new String[]{"UNIQUE_ID"}, new String[]{GROUP_PERMISSION_UNIQUE_ID}, 1);
            selQuery.addJoin(join6);
            // Non-ADSSP callers are limited to groups mapped in their own login domain. This is
            // the query's only criterion, so ADSSP users see every group mapping.
            if (!ADSSPRoleHandler.isADSSPUser(loginID)) {
                logger.log(Level.INFO, "This is domain user...");
                Properties logonUserProps = ADAuthHandler.getLoginUserDetails(loginID);
                String domainName = (String) logonUserProps.getProperty("LOGIN_DOMAIN_NAME");
                logger.log(Level.INFO, "prop ::::: " + logonUserProps);
                Criteria criteria = new Criteria(new Column("ADMPDomainGroupRoleMapping", "DOMAIN_NAME"), domainName, 0);
                selQuery.setCriteria(criteria);
            }
            selQuery.addSelectColumn(Column.getColumn("ADMPDomainGroupRoleMapping", "ADMP_ROLE_ID"));
            selQuery.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));
            selQuery.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_DISPLAY_NAME"));
            selQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"));
            selQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
            selQuery.addSelectColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"));
            selQuery.addSelectColumn(Column.getColumn(DIRECTORY_PERMISSIONS, GROUP_PERMISSION_UNIQUE_ID));
            selQuery.addSelectColumn(Column.getColumn(DIRECTORY_PERMISSIONS, DIRECTORY_NAME));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            logger.log(Level.INFO, "The selectQuery is " + relationalAPI.getSelectSQL(selQuery));
            dataSet = relationalAPI.executeQuery(selQuery, connection);
            // Dedupes on GROUP_NAME plus DOMAIN_NAME, and the GUID map is filled after this check,
            // so it gets one GUID per distinct group.
            ArrayList keys = new ArrayList();
            while (dataSet.next()) {
                String key = dataSet.getValue("GROUP_NAME").toString() + dataSet.getValue("DOMAIN_NAME").toString();
                if (keys.contains(key)) {
                    continue;
                }
                keys.add(key);
                String domainName = (String) dataSet.getValue("DOMAIN_NAME");
                // The product's own authentication domain is detected here by comparing the name
                // text while ignoring case, whereas the user listing asks CommonUtil.
                String domainDisplayName = domainName.equalsIgnoreCase("ADSelfService Plus Authentication") ? I18N.getInstance().getBundle().getString("adssp.common.text.adssp_authentication") : (String) dataSet.getValue("DOMAIN_DISPLAY_NAME");
                Hashtable hashtable = new Hashtable();
                hashtable.put("ADMP_ROLE_ID", dataSet.getValue("ADMP_ROLE_ID"));
                hashtable.put("NAME", dataSet.getValue("GROUP_NAME"));
                hashtable.put("ADMP_ROLE_NAME", dataSet.getValue("ADMP_ROLE_NAME"));
                hashtable.put("DOMAINNAME", domainName);
                hashtable.put("DOMAIN_DISPLAY_NAME", domainDisplayName);
                hashtable.put("OBJECT_GUID", dataSet.getValue("OBJECT_GUID"));
                hashtable.put("TECHNICIAN_TYPE", "TECHNICIAN_GROUP");
                hashtable.put(IS_WORKGROUP_ENABLED, dataSet.getValue(GROUP_PERMISSION_UNIQUE_ID) != null && CommonUtil.isLocalUserDomain(dataSet.getAsString(DIRECTORY_NAME)));
                // Groups are always reported as active; no license check applies to them.
                hashtable.put("USER_STATUS", true);
                list.add(hashtable);
                if (!domainGroupGuidMap.containsKey(domainName)) {
                    domainGroupGuidMap.put(domainName, new ArrayList());
                }
                ArrayList groupGUIDList = (ArrayList) domainGroupGuidMap.get(domainName);
                groupGUIDList.add(dataSet.getValue("OBJECT_GUID"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting technician groups mapping", e);
        } finally {
            DBUtil.closeQuietly(connection, dataSet);
        }
        technicianGroupMap.put("TECHNICIAN_GROUP_GUID_MAP", domainGroupGuidMap);
        technicianGroupMap.put("TECHNICIAN_GROUP_LIST", list);
        return technicianGroupMap;
    }

    /**
     * Merges the user and group results under their original keys. Each half handles its own
     * errors, so one failing does not empty the other.
     */
    public static Hashtable getTechnicianUsersGroups(Long loginId) {
        Hashtable technicianDetails = new Hashtable();
        ArrayList techListmain = new ArrayList();
        Hashtable userTechnicianDetail = getTechnicianUsersMap(loginId);
        Hashtable groupTechnicianDetail = getTechnicianGroupsMap(loginId);

        technicianDetails.put("TECHNICIAN_USER_LIST", userTechnicianDetail.get("TECHNICIAN_USER_LIST"));
        technicianDetails.put("TECHNICIAN_USER_GUID_MAP", userTechnicianDetail.get("TECHNICIAN_USER_GUID_MAP"));

        technicianDetails.put("TECHNICIAN_GROUP_LIST", groupTechnicianDetail.get("TECHNICIAN_GROUP_LIST"));
        technicianDetails.put("TECHNICIAN_GROUP_GUID_MAP", groupTechnicianDetail.get("TECHNICIAN_GROUP_GUID_MAP"));
        return technicianDetails;
    }

    /**
     * Returns the help-desk role names of a login joined with commas in result order. Returns null
     * when the login has no mapping, does not exist, or the query fails. E.g. two mappings named
     * "Helpdesk" and "SelfService Portal" give "Helpdesk,SelfService Portal". Callers treat null
     * as no account yet and an exact "SelfService Portal" as a user holding only that role.
     */
    public static String getRoleName(String loginName, String domainName) {
        Connection connection = null;
        DataSet dataSet = null;
        String roleName = null;
        try {
            Table baseTable = new Table("AaaLogin");
            Table joinTable = new Table("ADMPUsersRoleMapping");
            Criteria crit = new Criteria(new Column("AaaLogin", "NAME"), loginName, 0);
            crit = crit.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName, 0));
            Join j = new Join(baseTable, joinTable, new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2);
            Join rolesJoin = new Join(joinTable, new Table("ADMPRoles"), new String[]{"ADMP_ROLE_ID"}, new String[]{"ADMP_ROLE_ID"}, 2);
            SelectQueryImpl sq = new SelectQueryImpl(new Table("AaaLogin"));
            sq.addSelectColumn(new Column("ADMPRoles", "ADMP_ROLE_NAME"));
            sq.addJoin(j);
            sq.addJoin(rolesJoin);
            sq.setCriteria(crit);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                if (roleName == null) {
                    roleName = (String) dataSet.getValue("ADMP_ROLE_NAME");
                } else {
                    roleName += "," + (String) dataSet.getValue("ADMP_ROLE_NAME");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting role name", e);
        } finally {
            DBUtil.closeQuietly(connection, dataSet);
        }
        return roleName;
    }

    /**
     * Builds, without running, the query listing technician logins. Each row carries the login's
     * role, domain display name, user GUID, directory permission and, from license version 6, the
     * summed license components. The caller executes it and closes the connection.
     */
    public static SelectQuery getQueryForTechnicians(Long loginID, boolean excludeAdminUser) {
        SelectQuery query = null;
        try {
            Table baseTable = new Table("AaaLogin");
            Table admpUserRole = new Table("ADMPUsersRoleMapping");
            Table admpRoles = new Table("ADMPRoles");
            Table userGeneralDetails = new Table("ADSMUserGeneralDetails");
            Table directoryPermissionTable = new Table(DIRECTORY_PERMISSIONS);
            query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
            query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"));
            query.addSelectColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration","DOMAIN_DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(DIRECTORY_PERMISSIONS, USER_PERMISSION_UNIQUE_ID));
            query.addSelectColumn(Column.getColumn(DIRECTORY_PERMISSIONS, DIRECTORY_NAME));
            Join join1 = new Join(baseTable, admpUserRole, new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2);
            Join join2 = new Join(admpUserRole, admpRoles, new String[]{"ADMP_ROLE_ID"}, new String[]{"ADMP_ROLE_ID"}, 2);
            // Logins are matched to directory user details by name and domain rather than by id,
            // which is how OBJECT_GUID reaches each row.
            Join join3 = new Join(baseTable, userGeneralDetails, new String[]{"NAME", "DOMAINNAME"}, new String[]{"SAM_ACCOUNT_NAME", "DOMAIN_NAME"}, 1);
            Join join5 = new Join(admpUserRole, directoryPermissionTable, new String[]{"UNIQUE_ID"}, new String[]{USER_PERMISSION_UNIQUE_ID}, 1);
            query.addJoin(join1);
            query.addJoin(join2);
            query.addJoin(join3);
            query.addJoin(join5);
            Join joinDomainName = new Join(baseTable,Table.getTable("ADSMDomainConfiguration"), new String[]{"DOMAINNAME"}, new String[]{"DOMAIN_NAME"}, 1);
            query.addJoin(joinDomainName);
            // License data is pre-aggregated in a derived table: for each USER_ID, the sum of
            // COMPONENT_ID over rows whose STATUS is true, exposed as SUM and joined on LOGIN_ID =
            // USER_ID. Grouping first gives one license row per user, so this join adds no
            // duplicate login rows.
            if (LicenseManager.getInstance().getLicenseProductVersion(null) >= 6) {
                SelectQuery licenseSql = new SelectQueryImpl(Table.getTable("SSPLicenseComponentVsUserEntity"));
                Column column = new Column("SSPLicenseComponentVsUserEntity", "COMPONENT_ID", "SUM").summation();
                column.setColumnAlias("SUM");
                licenseSql.addSelectColumn(column);
                licenseSql.addSelectColumn(Column.getColumn("SSPLicenseComponentVsUserEntity", "USER_ID"));
                licenseSql.addGroupByColumn(new Column("SSPLicenseComponentVsUserEntity", "USER_ID"));
                licenseSql.setCriteria(new Criteria(Column.getColumn("SSPLicenseComponentVsUserEntity", "STATUS"), true, 0));
                DerivedTable licenseTable = new DerivedTable("SSPLicenseComponentVsUserEntity", licenseSql);
                Join join4 = new Join(Table.getTable("AaaLogin"), licenseTable, new String[]{"LOGIN_ID"}, new String[]{"USER_ID"}, 1);
                query.addJoin(join4);

                query.addSelectColumn(Column.getColumn("SSPLicenseComponentVsUserEntity", "SUM"));
            }
            // The role-id condition is always applied. After it comes either the login-id
            // condition for excludeAdminUser or, only when that flag is false, the domain
            // restriction for non-ADSSP callers, never both.
            Criteria criteria = new Criteria(new Column("ADMPUsersRoleMapping", "ADMP_ROLE_ID"), 10000L, 1);
            if (excludeAdminUser) {
                criteria = criteria.and(new Criteria(new Column("AaaLogin","LOGIN_ID"), 1L, 1));
            } else if (!ADSSPRoleHandler.isADSSPUser(loginID)) {
                logger.log(Level.INFO, "This is domain user...");
                Properties logonUserProps = ADAuthHandler.getLoginUserDetails(loginID);
                String domainName = (String) logonUserProps.getProperty("LOGIN_DOMAIN_NAME");
                logger.log(Level.INFO, "prop ::::: " + logonUserProps);
                criteria = criteria.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName, 0));
            }
            query.setCriteria(criteria);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting query for technicians", e);
        }
        return query;
    }
    /**
     * Builds one JSON object per role picked by the role-id condition, with ID, NAME and ACTIONS.
     * ACTIONS splits the extended actions into reports and management lists, and each entry
     * carries ID, NAME, ENABLED and IS_DISABLED set to false. All data comes from two reads up
     * front, so the per-role loops only search in memory.
     */
    public static JSONArray getExtendedActions() {
        JSONArray extendedActions = new JSONArray();
        try {
            String baseTable = "ADSSPOperations";
            SelectQuery query = new SelectQueryImpl(new Table(baseTable));
            query.addSelectColumn(Column.getColumn(baseTable, "*"));
            query.addSelectColumn(Column.getColumn("ADSSPRolePermissions", "*"));
            query.addJoin(new Join(baseTable, "ADSSPRolePermissions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
            // Only the extended actions are loaded, and because permissions are joined in, one
            // DataObject holds both the operations and every role's permission rows for them.
            query.setCriteria(new Criteria(Column.getColumn("ADSSPOperations", "ACTION_ID"), extendedActionIDs, 8));
            DataObject operVsPermsDO = DBUtil.getPersistence().get(query);
            // Roles are read separately from permissions, so a role with no permission rows still
            // appears, with every action disabled.
            DataObject roleDO = DBUtil.getPersistence().get("ADMPRoles", new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"), 10000, 1));
            Iterator roleIt = roleDO.getRows("ADMPRoles");
            while (roleIt.hasNext()) {
                List reportsList = new ArrayList();
                List managementList = new ArrayList();
                Row roleRow = (Row) roleIt.next();
                Long roleID = (Long) roleRow.get("ADMP_ROLE_ID");
                JSONObject roleObj = new JSONObject();
                roleObj.put("ID", roleID);
                roleObj.put("NAME", (String) roleRow.get("ADMP_ROLE_NAME"));
                JSONArray actions = new JSONArray();
                for (Long actionID : extendedActionIDs) {
                    JSONObject actionObj = new JSONObject();
                    actionObj.put("ID", actionID);
                    // If an extended action has no operations row, actionRow is null and the
                    // exception ends the whole build, returning only the roles finished so far.
                    Row actionRow = operVsPermsDO.getRow("ADSSPOperations", new Criteria(Column.getColumn("ADSSPOperations", "ACTION_ID"), actionID, 0));
                    String name = (String) actionRow.get("ACTION_NAME");
                    // The reference comparison matches because actionID comes from
                    // extendedActionIDs, which holds these same Long objects. These two actions
                    // get fixed i18n keys instead of their stored names.
                    if (actionID == SQA_REPORT) {
                        name = "adssp.config.admin_tool.technician.permission.view_sqa_report";
                    } else if (actionID == GENERATE_BACKUP_CODE_ACTION) {
                        name = "adssp.config.admin_tool.technician.permission.backup_code";
                    }
                    actionObj.put("NAME", name);
                    boolean enabled = false;
                    Criteria permissionCrit = new Criteria(Column.getColumn("ADSSPRolePermissions", "ADMP_ROLE_ID"), roleID, 0);
                    permissionCrit = permissionCrit.and(new Criteria(Column.getColumn("ADSSPRolePermissions", "ACTION_ID"), actionID, 0));

                    // ENABLED is true exactly when a permission row exists for this role and
                    // action pair.
                    if (operVsPermsDO.getRow("ADSSPRolePermissions", permissionCrit) != null) {
                        enabled = true;
                    }
                    actionObj.put("ENABLED", enabled);
                    actionObj.put("IS_DISABLED", false);
                    if (reportsActionIds.contains(actionID)) {
                        reportsList.add(actionObj);
                    } else if (managementActionId.contains(actionID)) {
                        managementList.add(actionObj);
                    }
                    actions.put(actionObj);
                }
                JSONObject action = new JSONObject();
                action.put("adssp.help_desk.technician.rolesettings.reports", reportsList);
                action.put("adssp.help_desk.technician.rolesettings.management", managementList);
                roleObj.put("ACTIONS", action);
                extendedActions.put(roleObj);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting extended actions", e);
        }
        return extendedActions;
    }

    /**
     * Applies the ENABLED flags of the given actions to one role. Every permission row is loaded
     * into one DataObject so the in-memory changes see each other. Actions outside the module's
     * list are skipped. Each valid action is granted or revoked, then the same change cascades
     * down to all descendants and up through the ancestors. Returns true if at least one action
     * was valid and nothing threw; an exception returns false, but updates saved for earlier
     * actions remain.
     */
    public static boolean changeRolePermission(Long roleID, JSONArray actions, String moduleKey) {
        boolean success = false;
        try {
            DataObject rolePermissionDO = DBUtil.getDataObject("ADSSPRolePermissions", (Criteria) null);
            for (int i = 0; i < actions.length(); i++) {
                JSONObject json = actions.getJSONObject(i);
                // A missing ENABLED reads as false, so such an action is revoked.
                Boolean isEnabled = json.optBoolean("ENABLED");
                Long actionID = json.getLong("ID");
                if (isValidAction(moduleKey, actionID)) {
                    if (!isEnabled) {
                        removeRolePermission(rolePermissionDO, roleID, actionID);
                    } else {
                        addRolePermission(rolePermissionDO, roleID, actionID);
                    }
                    // Children are handled before parents. When revoking, the parent check then
                    // already sees the removed child rows and can drop a parent whose children are
                    // all gone.
                    delegateChildActions(actionID, rolePermissionDO, roleID, isEnabled);
                    delegateParentActions(actionID, rolePermissionDO, roleID, isEnabled);
                    success = true;
                }
                // Saved after every action, skipped ones included, so a later failure does not
                // undo earlier ones.
                DBUtil.getPersistence().update(rolePermissionDO);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in changeRolePermission"+e.getMessage(), e);
            success = false;
        }
        return success;
    }

    /**
     * Linear search by ID that returns the first match or null. An element without ID makes
     * getLong throw.
     */
    public static JSONObject getActionObject(JSONArray actions, Long actionId) {
        for (int i = 0; i < actions.length(); i++) {
            JSONObject json = actions.getJSONObject(i);
            if (actionId.equals(json.getLong("ID"))) {
                return json;
            }
        }
        return null;
    }

    public static void changeTechnicianSchedulerProps(Long loginId) {
        SchedulerHandler.changeTechnicianSchedulerProps(loginId);
    }

    /**
     * Deletes the login's role mappings matched by the same "SelfService Portal" role condition
     * used in changeRoleID, then builds a TechnicianSync event naming the login. The delete
     * happens first, so if the login row cannot be read afterwards the mappings are gone, no event
     * is logged, and the error is only written to the log.
     */
    public static void removeTechnicianRole(Long loginId) {
        try {
            Criteria removeCrit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginId, 0);
            removeCrit = removeCrit.and(new Criteria(new Column("ADMPUsersRoleMapping", "ADMP_ROLE_ID"), ADSSPRoleHandler.getRoleIdForRole("SelfService Portal"), 1));
            DBUtil.delete(removeCrit, PersistenceFactory.SSPPersistenceBean.Default);
            Criteria selectCriteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0);
            DataObject dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("AaaLogin", selectCriteria);
            Row row = dataObject.getRow("AaaLogin");
            String domainName = (String) row.get("DOMAINNAME");
            Publisher publisher = DBSyncModulesContainer.getPublisher();
            publisher.createRow("TechnicianSync", 3);
            // IS_PRODUCT_USER is the text "true" when the login belongs to the application's own
            // domain, otherwise "false".
            publisher.addColumn("IS_PRODUCT_USER", domainName.equals(com.calvodex.ads.fw.util.CommonUtil.getApplicationDomainName()) ? "true" : "false", null);
            publisher.addColumn("NAME", (String) row.get("NAME"), null);
            publisher.addColumn("DOMAINNAME", domainName, null);
            publisher.addRowtoEvent();
            // The event is handed to DBSyncLogHandler rather than sent to subscribers here.
            JSONObject event = publisher.getEventToPublish();
            DBSyncLogHandler.addEvent(event);
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while removing technician role", e);
        }
    }

    /**
     * Same as the four-argument form with the workgroup flag off.
     */
    public static void createADSSPTechnician(String loginName, String password, Long roleId) throws Exception {
        createADSSPTechnician(loginName,password,roleId,false);
    }
    /**
     * Creates a local technician in the product's own authentication domain. An existing account
     * of that name, whatever its role, raises user_account_exist. Otherwise the licensed user
     * count is checked, and exceeding it raises user_count_exceeded. createUser logs its own
     * errors, so this method returns normally even when no login id is produced.
     */
    public static void createADSSPTechnician(String loginName, String password, Long roleId, Boolean isWorkgroupEnabled) throws Exception {
        String domainName = "ADSelfService Plus Authentication";
        String roleName = getRoleName(loginName, domainName);
        if (roleName == null) {
            if(LicenseUtil.isUserCountExceeded()){
                throw new Exception("adssp.configuration.technician.user_count_exceeded");
            }
            Long loginId = createUser(domainName, loginName, password, roleId, isWorkgroupEnabled);
            logger.log(Level.INFO, "Successfully changed role of user : " + loginName + " of " + domainName + " domain to technician.LoginId :: " + loginId);
        } else {
            throw new Exception("adssp.configuration.technician.user_account_exist");
        }
    }

    /**
     * Makes each listed directory user, given by DN, a technician in the domain. A user with no
     * role mapping gets a new account through ADSSPUserHandler. A user whose only role is exactly
     * "SelfService Portal" gets an extra role mapping, plus a directory-permission row when
     * workgroup is on and the role is not the domain user role. Any other role raises
     * user_account_exist. The license count is checked only for brand-new accounts.
     */
    private static void addDomainUserTechnician(String domainName, JSONArray loginNameArr, Long roleId, Boolean isWorkgroupEnabled) throws Exception {
        try {
            // Extra mapping rows are collected here and added in one call after the loop. An
            // exception part-way therefore adds none of them, while accounts already created
            // inside the loop stay.
            DataObject dataObject = DBUtil.getPersistence().constructDataObject();
            for (int i = 0; i < loginNameArr.length(); i++) {
                String userDN = loginNameArr.getString(i);
                Properties properties = ADSSPUserHandler.getUserDetails(userDN, domainName);
                String loginName = properties.getProperty("sAMAccountName");
                String roleName = getRoleName(loginName, domainName);
                if (roleName == null) {
                    if(LicenseUtil.isUserCountExceeded()){
                        throw new Exception("adssp.configuration.technician.user_count_exceeded");
                    }
                    // The new account gets an empty credential string and the chosen role, and the
                    // workgroup flag is passed on.
                    Long loginId = ADSSPUserHandler.addDomainUserTechnician(properties, domainName, true, roleId, new String(),isWorkgroupEnabled);
                    logger.log(Level.INFO, "Successfully Created Account for HelpDesk user : " + loginName + " of " + domainName + " domain. LoginId = " + loginId);
                } else {
                    // A user with several roles gets a comma-joined name from getRoleName, which
                    // cannot equal "SelfService Portal", so that user is rejected here.
                    if (!roleName.equals("SelfService Portal")) {
                        throw new Exception("adssp.configuration.technician.user_account_exist");
                    } else {
                        Long loginId = ADSSPUserHandler.getLoginId(loginName, domainName);
                        LicenseUtil.consumeDefaultUserLicenseIfNot(loginId);
                        if (loginId != null) {
                            Row userRole = new Row("ADMPUsersRoleMapping");
                            userRole.set("ADMP_ROLE_ID", roleId);
                            userRole.set("LOGIN_ID", loginId);
                            userRole.set("USER_CREDENTIAL", new String());
                            dataObject.addRow(userRole);
                            if (!ADSSPRoleHandler.DOMAIN_USER_ROLE_ID.equals(roleId) && isWorkgroupEnabled) {
                                Row directoryPermissionsRow = new Row(DIRECTORY_PERMISSIONS);
                                // The permission row takes the mapping's UNIQUE_ID from the
                                // unsaved row, and both rows sit in the same DataObject so they
                                // are added together.
                                directoryPermissionsRow.set(USER_PERMISSION_UNIQUE_ID, userRole.get("UNIQUE_ID"));
                                directoryPermissionsRow.set(DIRECTORY_NAME, "localusers.domain");
                                dataObject.addRow(directoryPermissionsRow);
                            }
                            logger.log(Level.INFO, "Successfully added role of user : " + loginName + " of " + domainName + " domain to technician.");
                        }
                    }
                }
            }
            DBUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding domain user technician", e);
            throw e;
        }
    }

    /**
     * Adds a role mapping for each group GUID, each with a directory-permission row when workgroup
     * is on, and writes them all in one update call. Errors, including a null workgroup flag, are
     * logged and not rethrown, so no group is added and the caller is not told.
     */
    private static void addDomainGroupTechnician(String domainName, JSONArray groupGUIDArr, Long roleId, Boolean isWorkgroupEnabled) {
        try {
            DataObject obj = DBUtil.getPersistence().constructDataObject();
            for (int i = 0; i < groupGUIDArr.length(); i++) {
                Row groupTechRow = new Row("ADMPDomainGroupRoleMapping");
                groupTechRow.set("DOMAIN_NAME", domainName);
                groupTechRow.set("ADMP_ROLE_ID", roleId);
                groupTechRow.set("OBJECT_GUID", groupGUIDArr.getString(i));
                obj.addRow(groupTechRow);
                if (isWorkgroupEnabled) {
                    Row directoryPermissionsRow = new Row(DIRECTORY_PERMISSIONS);
                    directoryPermissionsRow.set(GROUP_PERMISSION_UNIQUE_ID, groupTechRow.get("UNIQUE_ID"));
                    directoryPermissionsRow.set(DIRECTORY_NAME, "localusers.domain");
                    obj.addRow(directoryPermissionsRow);
                }
            }
            DBUtil.getPersistence().update(obj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding domain group technician", e);
        }
    }

    /**
     * Overload with the workgroup flag off.
     */
    public static void addDomainTechnician(String domainName, JSONArray loginNameArr, JSONArray groupGUIDArr, Long roleId) throws Exception {
        addDomainTechnician(domainName, loginNameArr, groupGUIDArr, roleId, false);
    }

    /**
     * Users are processed before groups, and empty arrays are skipped. Only failures from the user
     * step reach the caller, and such a failure stops the group step from running. Group failures
     * are logged inside addDomainGroupTechnician.
     */
    public static void addDomainTechnician(String domainName, JSONArray loginNameArr, JSONArray groupGUIDArr, Long roleId, Boolean isWorkgroupEnabled) throws Exception {
        try {
            if (loginNameArr.length() > 0) {
                addDomainUserTechnician(domainName, loginNameArr, roleId, isWorkgroupEnabled);
            }
            if (groupGUIDArr.length() > 0) {
                addDomainGroupTechnician(domainName, groupGUIDArr, roleId, isWorkgroupEnabled);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding domain technician", e);
            throw e;
        }
    }

    /**
     * Removes the role's row for the action from the in-memory DataObject only; nothing is written
     * until the caller saves it. A missing row makes this a no-op.
     */
    public static void removeRolePermission(DataObject dobj, Long roleID, Long actionID) throws Exception {
        Criteria permissionCrit = new Criteria(Column.getColumn("ADSSPRolePermissions", "ADMP_ROLE_ID"), roleID, 0);
        permissionCrit = permissionCrit.and(new Criteria(Column.getColumn("ADSSPRolePermissions", "ACTION_ID"), actionID, 0));
        Iterator rows = dobj.getRows("ADSSPRolePermissions", permissionCrit);
        if (rows.hasNext()) {
            dobj.deleteRows("ADSSPRolePermissions", permissionCrit);
        }
    }

    /**
     * Adds a row only when none exists for the pair, so granting twice leaves one row. Like
     * removal, it changes only the DataObject.
     */
    public static void addRolePermission(DataObject dobj, Long roleID, Long actionID) throws Exception {
        Criteria permissionCrit = new Criteria(Column.getColumn("ADSSPRolePermissions", "ADMP_ROLE_ID"), roleID, 0);
        permissionCrit = permissionCrit.and(new Criteria(Column.getColumn("ADSSPRolePermissions", "ACTION_ID"), actionID, 0));
        Iterator rows = dobj.getRows("ADSSPRolePermissions", permissionCrit);
        if (!rows.hasNext()) {
            Row permissionRow = new Row("ADSSPRolePermissions");
            permissionRow.set("ADMP_ROLE_ID", roleID);
            permissionRow.set("ACTION_ID", actionID);
            dobj.addRow(permissionRow);
        }
    }

    /**
     * Applies the same grant or revoke to every descendant of the action, depth first, using
     * ActionHandler's child lookup. A null child list ends that branch.
     */
    public static void delegateChildActions(Long actionId, DataObject rolePermissionDO, Long roleID, boolean isEnabled) throws Exception {
        JSONArray childActions = ActionHandler.getInstance().getChildAction(actionId, new String[]{"ACTION_ID"});
        for (int childIndex = 0; childActions != null && childIndex < childActions.length(); childIndex++) {
            JSONObject childActionObj = childActions.optJSONObject(childIndex);
            Long childActionId = childActionObj.optLong("ACTION_ID");
            if (!isEnabled) {
                removeRolePermission(rolePermissionDO, roleID, childActionId);
            } else {
                addRolePermission(rolePermissionDO, roleID, childActionId);
            }
            delegateChildActions(childActionId, rolePermissionDO, roleID, isEnabled);
        }
    }

    /**
     * Walks up through every ancestor. Granting adds each ancestor. Revoking removes an ancestor
     * only when none of its direct children still holds a row, and the walk continues upward
     * either way. E.g. take G over P over C, with a sibling S of C still granted. Revoking C
     * leaves P because S remains, and G stays because P remains.
     */
    public static void delegateParentActions(Long actionId, DataObject rolePermissionDO, Long roleID, boolean isEnabled) throws Exception {
        JSONArray parentActions = ActionHandler.getInstance().getParentAction(actionId, new String[]{"PARENT_ACTION_ID"});
        for (int parentIndex = 0; parentActions != null && parentIndex < parentActions.length(); parentIndex++) {
            JSONObject parentActionObject = parentActions.optJSONObject(parentIndex);
            Long parentActionId = parentActionObject.optLong("PARENT_ACTION_ID");
            if (!isEnabled) {
                boolean isChildPresent = isParentActionsChildrenPresent(parentActionId, rolePermissionDO, roleID);
                if (!isChildPresent) {
                    removeRolePermission(rolePermissionDO, roleID, parentActionId);
                }
            } else {
                addRolePermission(rolePermissionDO, roleID, parentActionId);
            }

            delegateParentActions(parentActionId, rolePermissionDO, roleID, isEnabled);
        }
    }

    /**
     * True as soon as any direct child of the parent has a row for the role in the in-memory
     * DataObject, so it reflects changes not yet saved. Grandchildren are not checked.
     */
    public static boolean isParentActionsChildrenPresent(Long parentActionID, DataObject rolePermissionDO, Long roleId) throws Exception {
        JSONArray childActions = ActionHandler.getInstance().getChildAction(parentActionID, new String[]{"ACTION_ID"});
        for (int childIndex = 0; childActions != null && childIndex < childActions.length(); childIndex++) {
            JSONObject childActionObj = childActions.optJSONObject(childIndex);
            Long childActionId = childActionObj.optLong("ACTION_ID");
            Criteria permissionCrit = new Criteria(Column.getColumn("ADSSPRolePermissions", "ADMP_ROLE_ID"), roleId, 0);
            permissionCrit = permissionCrit.and(new Criteria(Column.getColumn("ADSSPRolePermissions", "ACTION_ID"), childActionId, 0));
            Iterator rows = rolePermissionDO.getRows("ADSSPRolePermissions", permissionCrit);
            if (rows.hasNext()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resolves the action name to its id, then returns the names of its direct children that the
     * request's user is allowed, in ActionHandler's order. A name with no id yields 0 through
     * optLong.
     */
    public static List getChildActionNames(HttpServletRequest request, String actionName) throws Exception {
        JSONObject actionObject = ActionHandler.getInstance().getActionNameDetails(actionName, "ACTION_NAME", new String[]{"ACTION_ID"});
        Long actionId = actionObject.optLong("ACTION_ID");
        List childActionNamesForUser = new ArrayList();

        JSONArray childActions = ActionHandler.getInstance().getChildAction(actionId, new String[]{"ACTION_ID", "ACTION_NAME"});
        for (int i = 0; i < childActions.length(); i++) {
            JSONObject childActionObject = childActions.optJSONObject(i);
            Long childActionId = childActionObject.optLong("ACTION_ID");
            String childActionName = childActionObject.optString("ACTION_NAME");
            if (ADSSPRoleHandler.isActionIdPresentForUser(request, childActionId)) {
                childActionNamesForUser.add(childActionName);
            }
        }

        return childActionNamesForUser;
    }

    /**
     * Accepts an action only if it is an extended action and also belongs to the list for the
     * given module key; any other key gives false. E.g. CACHED_CREDENTIAL_ACTION passes with the
     * management key but fails with the reports key. contains uses equals, so Long values read
     * from JSON match the constants.
     */
    public static boolean isValidAction(String moduleKey, Long actionId) {
        boolean isValidAction = false;
        if (!Arrays.asList(extendedActionIDs).contains(actionId)) {
            return isValidAction;
        }
        if (moduleKey.equals("adssp.help_desk.technician.rolesettings.management") && managementActionId.contains(actionId)) {
            isValidAction = true;
        } else if (moduleKey.equals("adssp.help_desk.technician.rolesettings.reports") && reportsActionIds.contains(actionId)) {
            isValidAction = true;
        }
        return isValidAction;
    }

    /**
     * Queues one DBSynchronizer.syncWithSubscribers run on the single-thread pool and returns at
     * once. Failures are logged at INFO level inside the task and never reach the caller.
     */
    public static void syncTechnicianDetails() {
        if (dbSyncThread == null) {
            dbSyncThread = Executors.newFixedThreadPool(1);
        }
        dbSyncThread.execute(new Runnable() {
            public void run() {
                try {
                    DBSynchronizer.syncWithSubscribers();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception during technician sync: " + e);
                }
            }
        });
    }
    /**
     * Counts joined login and role-mapping rows that pass the role-id condition and a login-id
     * condition against 1. A login with two qualifying mappings therefore counts twice. Returns 0
     * when the count fails.
     */
    public static int getTechnicianCount(){
        int count = 0;
        try{
            Table baseTable = new Table("AaaLogin");
            Table joinTable = new Table("ADMPUsersRoleMapping");
            SelectQuery query = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable,joinTable, new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1);
            query.addJoin(join);

            Criteria criteria = new Criteria(new Column("ADMPUsersRoleMapping", "ADMP_ROLE_ID"), 10000, 1);
            criteria = criteria.and(new Criteria(new Column("AaaLogin","LOGIN_ID"), 1, 1));
            Column countColumn = new Column(null,"*");
            query.addSelectColumn(countColumn.count());
            query.setCriteria(criteria);
            count = DBUtil.getCount(query);
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception in the getTechnicianCount"+e.getMessage(), e);
        }
        return count;
    }

}
