/*
 * Reads and edits which users and groups are assigned to an app configuration, and builds the list
 * of SSO-enabled apps mapped to an entity for display. Assignment lookups query the
 * APFAppUserAssignment and APFAppGroupAssignment tables directly through DBUtil and the
 * persistence layer. Entity-specific questions go to the APFIntegrationInterface implementation
 * that ObjectFactory returns for "APF_APPLICATIONS". getEntityMappedAppList gathers config IDs
 * from each entity's assignment interface and filters them by enabled state and SSO capability,
 * then enriches each row through APFAppHandler, the enabled module classes and
 * setAdditionalAppAttributes. The only static state is the logger, and most methods log a failure
 * and return a partial or default result rather than throwing.
 */
package com.calvodex.wsmfw.apf.integration.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.integration.interfaces.APFEntityAssignmentInterface;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.APFModuleInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFEntityAssignmentHandler {

    private static final Logger LOGGER = Logger.getLogger(APFEntityAssignmentHandler.class.getName());

    /**
     * Filters the candidate user IDs down to those not yet assigned to configID; for example [5,
     * 7, 9] with 7 already assigned yields [5, 9]. The config's assignments are loaded once, and
     * each candidate is matched against that in-memory DataObject rather than by a query per ID.
     * Input order is kept, and on an exception the IDs collected before the failure are returned.
     */
    public static JSONArray removeExistingUsersFromList(Long configID, JSONArray userIDS) {

        JSONArray resultArray = new JSONArray();
        try {
            DataObject assignmentDObj = DBUtil.getDataObject("APFAppUserAssignment", "APP_CONFIG_ID", configID);
            // No such table in the DataObject means the config has no assignments, so the very
            // same input array is returned rather than a copy, and changes to the result affect
            // the caller's array.
            if (!assignmentDObj.containsTable("APFAppUserAssignment")) {
                return userIDS;
            }

            for (int i = 0; i < userIDS.length(); i++) {
                long userID = userIDS.getLong(i);

                Row appUserConfigRow = assignmentDObj.getRow("APFAppUserAssignment",
                        new Criteria(Column.getColumn("APFAppUserAssignment", "USER_ID"), userID, QueryConstants.EQUAL));
                if (appUserConfigRow == null) {
                    resultArray.put(userID);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while removing users from assignment list :: " + e.getMessage(), e);
        }
        return resultArray;
    }

    /**
     * Group counterpart of removeExistingUsersFromList, matching on GROUP_ID in
     * APFAppGroupAssignment with the same early return and partial-result behavior.
     */
    public static JSONArray removeExistingGroupsFromList(Long configId,JSONArray groupIds) {

        JSONArray resultArray=new JSONArray();
        try {
            DataObject assignmentDObj=DBUtil.getDataObject("APFAppGroupAssignment","APP_CONFIG_ID",configId);
            if(!assignmentDObj.containsTable("APFAppGroupAssignment")) {
                return groupIds;
            }
            for (int i=0;i<groupIds.length();i++) {
                long groupId=groupIds.getLong(i);
                Row appUserConfigRow = assignmentDObj.getRow("APFAppGroupAssignment",
                        new Criteria(Column.getColumn("APFAppGroupAssignment","GROUP_ID"),groupId,QueryConstants.EQUAL));
                if(appUserConfigRow==null) {
                    resultArray.put(groupId);
                }
            }
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while removing groups from assignment list :: " + e.getMessage(), e);
        }
        return resultArray;
    }

    /**
     * Returns every USER_ID assigned to the config in row order; an empty list means either no
     * assignments or a failed query, since errors are only logged.
     */
    public static ArrayList<Long> getAssignedUserIDS(Long configID) {

        ArrayList<Long> userIDS = new ArrayList<>();
        try {
            SelectQuery appUserConfigsQuery = new SelectQueryImpl(Table.getTable("APFAppUserAssignment"));
            appUserConfigsQuery.addSelectColumn(Column.getColumn("APFAppUserAssignment", "APP_CONFIG_ID"));
            appUserConfigsQuery.addSelectColumn(Column.getColumn("APFAppUserAssignment", "USER_ASSIGNMENT_ID"));
            appUserConfigsQuery.addSelectColumn(Column.getColumn("APFAppUserAssignment", "USER_ID"));

            appUserConfigsQuery.setCriteria(new Criteria(Column.getColumn("APFAppUserAssignment", "APP_CONFIG_ID"), configID, QueryConstants.EQUAL));
            DataObject appUserConfigsDO = CommonUtil.getPersistence().get(appUserConfigsQuery);

            for(Iterator<Row> appUserConfigsItr = appUserConfigsDO.getRows("APFAppUserAssignment"); appUserConfigsItr.hasNext();) {
                Row appUserConfigRow = appUserConfigsItr.next();
                // A row with a null USER_ID throws on unboxing here, ending the loop and returning
                // only the IDs added so far.
                userIDS.add(((Long)appUserConfigRow.get("USER_ID")).longValue());
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting user id's from user assignment table :: " + e.getMessage(), e);
        }

        return userIDS;
    }

    /**
     * Same as getAssignedUserIDS but over APFAppGroupAssignment and its GROUP_ID column.
     */
    public static ArrayList<Long> getAssignedGroupIDS(Long configID) {
        ArrayList<Long> groupIdS = new ArrayList<>();
        try {
            SelectQuery appGroupConfigsQuery = new SelectQueryImpl(Table.getTable("APFAppGroupAssignment"));
            appGroupConfigsQuery.addSelectColumn(Column.getColumn("APFAppGroupAssignment", "APP_CONFIG_ID"));
            appGroupConfigsQuery.addSelectColumn(Column.getColumn("APFAppGroupAssignment", "GROUP_ASSIGNMENT_ID"));
            appGroupConfigsQuery.addSelectColumn(Column.getColumn("APFAppGroupAssignment", "GROUP_ID"));

            appGroupConfigsQuery.setCriteria(new Criteria(Column.getColumn("APFAppGroupAssignment", "APP_CONFIG_ID"), configID, QueryConstants.EQUAL));
            DataObject appGroupConfigsDO = CommonUtil.getPersistence().get(appGroupConfigsQuery);

            for(Iterator<Row> appGroupConfigsItr = appGroupConfigsDO.getRows("APFAppGroupAssignment"); appGroupConfigsItr.hasNext();) {
                Row appGroupConfigRow = appGroupConfigsItr.next();
                groupIdS.add(((Long)appGroupConfigRow.get("GROUP_ID")).longValue());
            }
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting group id's from user assignment table :: " + e.getMessage(), e);
        }
        return groupIdS;
    }

    /**
     * A false result covers both an unassigned app and a failure to obtain or call the integration
     * implementation.
     */
    public static boolean isAppAssignedForEntity(Long entityId, Long appConfigId) {
        try {
            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS", new boolean[0]);
            return integrationImpl.isAppAssignedForEntity(entityId, appConfigId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }
        return false;
    }

    /**
     * Builds one JSON object per enabled, SSO-capable app configuration mapped to entityID through
     * any of the named entity types. Each object carries config and app identity, icons, the
     * current user's primary email as mapped and display user name, the enabled module names, and
     * whatever the module classes and setAdditionalAppAttributes add. On an exception the objects
     * built before it are returned.
     */
    public static JSONArray getEntityMappedAppList(Long entityID, List<String> entitySelectedList, JSONObject userDetails) {
        LOGGER.log(Level.INFO, "Getting Mapped app user accounts starts...");
        JSONArray mappedAppList = new JSONArray();
        try {
            int count = 0;
            ArrayList appConfigIds = new ArrayList();

            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            for (String entityName : entitySelectedList) {
                APFEntityAssignmentInterface entityInterface = integrationImpl.getInstanceForEntity(entityName);
                ArrayList appConfigIdList = entityInterface.getMappedAppConfigIds(entityID);
                // The combined list passes through a HashSet only from the second entity onward,
                // so with one entity its list is used exactly as returned, and with several the ID
                // order becomes the set's iteration order.
                if (appConfigIds.size() == 0) {
                    appConfigIds.addAll(appConfigIdList);
                } else {
                    // merge and drop duplicates across entities
                    appConfigIds.addAll(appConfigIdList);
                    Set<Integer> appConfigSet = new HashSet<>(appConfigIds);
                    appConfigIds.clear();
                    appConfigIds.addAll(appConfigSet);
                }
            }
            // The conditions require the config ID to be in the merged list, the config to be
            // enabled, and the joined capability to be SSO and enabled for that config; the inner
            // joins below also drop configs that have no capability rows.
            Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigIds.toArray(), QueryConstants.IN, false);
            appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFAppConfig", "IS_ENABLED"), true, QueryConstants.EQUAL));
            appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), ApplicationConstants.APFCapability.SSO.getCapabilityName(), QueryConstants.EQUAL));
            appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), true, QueryConstants.EQUAL));

            SelectQuery appQuery = new SelectQueryImpl(Table.getTable("APFAppConfig"));
            appQuery.setCriteria(appConfigCriteria);
            appQuery.addJoin(new Join("APFAppConfig", "APFAppConfigVsCapability", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, Join.INNER_JOIN));
            appQuery.addJoin(new Join("APFAppConfigVsCapability", "APFCapabilities", new String[]{"CAPABILITY_ID"}, new String[]{"CAPABILITY_ID"}, Join.INNER_JOIN));
            appQuery.addSelectColumn(Column.getColumn("APFAppConfig", "*"));

            DataObject appConfigDO = CommonUtil.getPersistence().get(appQuery);

            for (Iterator appConfigItr = appConfigDO.getRows("APFAppConfig"); appConfigItr.hasNext(); ) {
                Boolean addHost = true;
                Row appConfigRow = (Row) appConfigItr.next();
                Long appConfigId = (Long) appConfigRow.get("APP_CONFIG_ID");

                Long appId = (Long) appConfigRow.get("APP_ID");
                String providerName = (String) APFAppHandler.getAppDetails(appId, "DISPLAY_NAME");
                String appName = (String) APFAppHandler.getAppDetails(appId, "APP_NAME");

                JSONObject appConfigProps = new JSONObject();
                appConfigProps.put("APP_CONFIG_ID", appConfigId);
                appConfigProps.put("APP_ID", appId);
                appConfigProps.put("APP_NAME", appName);
                appConfigProps.put("PROVIDER_NAME", providerName);

                String applicationName = (String) appConfigRow.get("APP_CONFIG_NAME");
                appConfigProps.put("APP_CONFIG_NAME", applicationName);

                appConfigProps.put("LOGO_CLASS", APFAppHandler.getAppDetails(appId, "LOGO_CLASS"));
                appConfigProps.put("APP_BIG_ICON", appConfigRow.get("APP_BIG_ICON"));
                appConfigProps.put("APP_SMALL_ICON", appConfigRow.get("APP_SMALL_ICON"));

                String mappedUserName = "-";
                // The "-" placeholder is overwritten at once, so the mapped user name is whatever
                // the integration reports as the current user's primary email, independent of
                // entityID.
                mappedUserName = integrationImpl.getCurrentUserPrimaryEmail();
                DataObject modulesDO = APFAppHandler.getAppConfigEnabledModulesDO(appConfigId);
                Iterator<Row> modulesItr = modulesDO.getRows("APFModules");
                JSONArray configuredModuleArr = new JSONArray();

                while (modulesItr.hasNext()) {
                    Row moduleRow = modulesItr.next();
                    // Each enabled module's IMPL_CLASS is loaded by name and created through its
                    // no-argument constructor, then handed the same appConfigProps object being
                    // built plus the user name; a class that fails to load aborts the whole
                    // listing through the outer catch.
                    APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance();
                    appModuleInterface.constructIdpLoginUrl(appConfigId, appConfigProps, mappedUserName);
                    configuredModuleArr.put(moduleRow.get("MODULE_NAME"));
                }
                appConfigProps.put("CONFIGURED_MODULES", configuredModuleArr);
                appConfigProps.put("MAPPED_USER_NAME", mappedUserName);
                appConfigProps.put("DISP_USER_NAME", mappedUserName);
                appConfigProps.put("DISP_APPLICATION_NAME", applicationName);

                // Runs after the module loop, so its IS_ENABLED and IS_NEW_APP keys are written
                // last onto the same object.
                appConfigProps = setAdditionalAppAttributes(appConfigId, appConfigProps);
                // count advances only when an entry is stored, so entries occupy consecutive
                // indices starting at 0.
                if (addHost) mappedAppList.put(count++, appConfigProps);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting entity mapped applications :: " + e.getMessage(), e);
        }
        LOGGER.log(Level.INFO, "Getting Mapped app user accounts ends...");
        return mappedAppList;
    }

    /**
     * Adds IS_ENABLED from the config row and sets IS_NEW_APP to true only when no
     * APFAppAccessAudit row exists for the config; with an audit row the key stays absent rather
     * than false. The same object is modified and returned, and a missing config row ends in the
     * catch with the props unchanged.
     */
    public static JSONObject setAdditionalAppAttributes(Long configID, JSONObject appConfigProps) {
        try {
            Row appConfigRow = (Row) DBUtil.getRowFromTable("APFAppConfig", "APP_CONFIG_ID", configID);
            appConfigProps.put("IS_ENABLED", appConfigRow.get("IS_ENABLED"));
            Row accessAudit = (Row) DBUtil.getRowFromTable("APFAppAccessAudit", "APP_CONFIG_ID", configID);
            if(accessAudit==null) {
                appConfigProps.put("IS_NEW_APP", true);
            }
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while setting custom app_config props :: " + e.getMessage(), e);
        }
        return appConfigProps;
    }

    /**
     * Unlike the other methods here, a failure is logged and then rethrown to the caller.
     */
    public static JSONObject getMappedUserAttrDetails(String logonName, ArrayList attributeList) throws Exception {
        try {
            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS", new boolean[0]);
            JSONObject userObject = integrationImpl.getMappedUserAttrDetails(logonName, attributeList);
            return userObject;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Translates ZUIDs to AaaUser USER_IDs and deletes every APFAppUserAssignment row for those
     * users across all app configurations, not just one. Returns true once the delete call
     * completes and false if any step throws.
     */
    public static boolean unassignAppForUsers(List ZUIDs) {
        try {
            ArrayList<Long> userIDs = new ArrayList<>();
            Criteria userCrit = new Criteria(Column.getColumn("AaaUser","ZUID"),ZUIDs.toArray(),QueryConstants.IN);
            DataObject userObj = CommonUtil.getPersistence().get("AaaUser",userCrit);
            if(userObj.containsTable("AaaUser")) {
                Iterator<Row> rows = userObj.getRows("AaaUser");
                while (rows.hasNext()) {
                    Row userRow = rows.next();
                    userIDs.add((Long)userRow.get("USER_ID"));
                }
            }

            Criteria userMappingCriteria = new Criteria(Column.getColumn("APFAppUserAssignment","USER_ID"),userIDs.toArray(),QueryConstants.IN);
            CommonUtil.getPersistence().delete(userMappingCriteria);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while removing appUserMapping for user(s)", e);
        }
        return false;
    }

}
