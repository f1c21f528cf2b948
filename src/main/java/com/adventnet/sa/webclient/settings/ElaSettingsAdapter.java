/*
 * Decides which settings actions a user sees, and which duplicate actions are dropped from the
 * settings map. initializeConfigurations loads the user's allowed action IDs and three sets of
 * mapping IDs for this server's deployment type, OS and license into serverConfigJson.
 * getModifiedSettingsQuery adds the installation-mapping rows that checkIfSettingsActionAccessible
 * later looks up in the same DataObject. initializeModifySettingsMap must create the
 * REMOVABLE_ACTIONS array before needToSkipData fills it through updateRemoveActions.
 * getModifiedSettingsMap then deletes those action IDs from the settings map.
 */
package com.adventnet.sa.webclient.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.delegation.info.ELARoleInfoUtil;
import com.calvodex.ela.server.common.license.LicenseComponents;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.settings.SettingsAdapter;
import com.calvodex.itsf.common.settings.SettingsHandler;
import com.calvodex.itsf.common.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings adapter that filters settings actions by this server's type, OS and license, and by the
 * actions the user is allowed. State lives in serverConfigJson per instance, so
 * initializeConfigurations must run before the access checks that read it. As the settings
 * manager it answers the settings home page, built by SettingsHandler.
 */
public class ElaSettingsAdapter implements SettingsAdapter, SettingsManager {

    private static final Logger LOGGER = Logger.getLogger(ElaSettingsAdapter.class.getName());

    /**
     * Holds ALLOWED_ACTIONS_SET, SERVER_TYPE, OS_TYPE, LICENSE_TYPE, the three *_TYPES_SET arrays
     * and REMOVABLE_ACTIONS, all read back by key in later calls on the same instance.
     */
    JSONObject serverConfigJson = new JSONObject();
    /**
     * Assigned by initializeConfigurations and used by needToSkipData for the guest-role check.
     */
    UserAccessResource userAccessResource;


    @Override
    public int getHomePageDetails(final ResponseBuilder response, final Locale locale, final HttpServletRequest request)
            throws Exception {
        // The status code returned is 0 whatever the handler produced; the page content goes into
        // the response.
        response.setResponse(SettingsHandler.getHomePageDetails(new ClientRequestHandler(request, null)));
        return 0;
    }

    @Override
    public void getModifiedSettingsQuery(SelectQuery selectQuery) {
        String[] actionIDColumn = {"ACTION_ID"};
        // A left join keeps actions that have no installation mapping; for them
        // checkIfSettingsActionAccessible finds no mapping row and denies access.
        selectQuery.addJoin(new Join("ADSActions", "ELAActionInstallationMapping", actionIDColumn, actionIDColumn, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ELAActionInstallationMapping", "*"));

    }

    @Override
    public void initializeConfigurations(Long userID) throws DataAccessException {
            try {
                userAccessResource = UserAccessResource.getUserAccessResource(userID);
            } catch (BaseStatusCode baseStatusCode) {
              LOGGER.log(Level.INFO,"Exception while initializing configurations: ",baseStatusCode);
            }
        // Allowed actions are stored before setServerDetails so that every key the access check
        // reads is present once this method returns.
        serverConfigJson.put("ALLOWED_ACTIONS_SET",userAccessResource.getAllowedActions());
        setServerDetails(serverConfigJson);
    }

    @Override
    public boolean needToSkipData(DataObject settingsDo,Row row) throws DataAccessException
    {
        // Returns true only for a guest-role user whose action is not marked visible in custom
        // roles and for which updateRemoveActions returns false; because && stops at the first
        // false operand, REMOVABLE_ACTIONS is filled only in that guest, non-hidden case.
        return userAccessResource.isUserInRole(ELARoleInfoUtil.getGuestRoleId()) && !hiddenAction(settingsDo,row) && !updateRemoveActions(settingsDo,row,serverConfigJson);
    }
    @Override
    public boolean checkIfSettingsActionAccessible(DataObject settingsDo, Row row) throws DataAccessException
    {
        // The lookup searches only the rows already in settingsDo, so it depends on the join added
        // by getModifiedSettingsQuery.
        Row finalRow = settingsDo.getRow("ELAActionInstallationMapping",new Criteria(Column.getColumn("ELAActionInstallationMapping","ACTION_ID"),row.get("ACTION_ID"),QueryConstants.EQUAL));
        boolean hasAccess = Boolean.FALSE;
        // Row may be null when the action has no installation mapping
        if(finalRow!=null) {
            // All three map IDs must be in the current server's sets; e.g. SERVER_MAP_ID 3 passes
            // against SERVER_TYPES_SET [1, 3] but fails against [1, 2], and one failure denies the
            // action.
            hasAccess = JSONUtil.hasObject(serverConfigJson.getJSONArray("SERVER_TYPES_SET"), (Long) finalRow.get("SERVER_MAP_ID")) && JSONUtil.hasObject(serverConfigJson.getJSONArray("LICENSE_TYPES_SET"), (Long) finalRow.get("LICENSE_MAP_ID")) && JSONUtil.hasObject(serverConfigJson.getJSONArray("OS_TYPES_SET"), (Long) finalRow.get("OS_MAP_ID"));
            if((Long)row.get("ACTION_ID")!=null) {             // Action Id can be null, so check allowed actions only when it is available.
                hasAccess = hasAccess && JSONUtil.hasObject(serverConfigJson.getJSONArray("ALLOWED_ACTIONS_SET"), (Long) row.get("ACTION_ID"));
            }
        }
        return hasAccess;
    }

    @Override
    public void initializeModifySettingsMap(){

        // Starts each run with an empty array; without it, the getJSONArray calls in
        // updateRemoveActions and getModifiedSettingsMap throw JSONException for the missing key.
        serverConfigJson.put("REMOVABLE_ACTIONS",new JSONArray());
    }

    @Override
    public JSONObject getSettingsCategoryName(String actionName, ADSResourceBundle bundle)
    {
        JSONObject categoryDetails = new JSONObject();
        // Only LOG_SOURCE_CONFIGS gets a category; every other action name yields an empty object.
        if(actionName.equals("LOG_SOURCE_CONFIGS"))
        {
            categoryDetails.put("DISPLAY_NAME", bundle.getString("its.settings.configurations"));
            categoryDetails.put("NAME", "CONFIGURATIONS");
        }
        return categoryDetails;
    }

    @Override
    public boolean checkIfSubSettingsAccessibleForGlobalSearch(String settingsName)
    {
        // On a Linux host, the smart-card logon sub-setting is kept out of global search, with the
        // name compared ignoring case.
        if(System.getProperty("os.name").toUpperCase().contains("LINUX") && settingsName.equalsIgnoreCase("LOGONSETTINGS_SMARTCARDSETTINGS"))
        {
            return false;
        }
        return true;
    }

    @Override
    public void getModifiedSettingsMap(TreeMap<Long, JSONObject> settingsMap)
    {
        // The array holds Long action IDs, so each one matches a TreeMap key directly; IDs that
        // are not keys are ignored.
        for (Object actionId : serverConfigJson.getJSONArray("REMOVABLE_ACTIONS")) {
            settingsMap.remove(actionId);
        }
    }

    /**
     * Looks at other actions sharing this row's ACTION_URL and queues each inaccessible one for
     * removal. For example, if actions 10 and 11 share a URL and 11 fails the access check,
     * checking row 10 queues 11 and returns false. The result is the access of the last row
     * examined, or false when there is no URL or no other action.
     */
    private boolean updateRemoveActions(DataObject settingsDo,Row row,JSONObject serverConfigJson)throws DataAccessException
    {
        boolean hasAccess = Boolean.FALSE;
        if(row.get("ACTION_URL")!=null) {        //some settings do not have action url
            Criteria criteria = new Criteria(Column.getColumn("ADSActions", "ACTION_URL"), row.get("ACTION_URL"), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSActions", "ACTION_ID"), row.get("ACTION_ID"), QueryConstants.NOT_EQUAL));
            Iterator iterator = settingsDo.getRows("ADSActions", criteria);

            while (iterator.hasNext()) {
                Row removableRow = (Row) iterator.next();
                hasAccess = checkIfSettingsActionAccessible(settingsDo, removableRow);
                if (!hasAccess)
                    serverConfigJson.getJSONArray("REMOVABLE_ACTIONS").put((Long) removableRow.get("ACTION_ID"));
            }
        }
        return hasAccess;
    }
    private void setServerDetails(JSONObject serverConfigJson) throws JSONException,DataAccessException
    {
        // A distributed setup is typed as admin or managed by this server's role; anything else is
        // standalone.
        if(ServerDetailsBean.getInstance().isDistributedSetup()) {
            if(ServerDetailsBean.getInstance().isAdminServer()){
                serverConfigJson.put("SERVER_TYPE", ServerDetailsBean.ServerCategory.ADMIN.getServerType());
            }else{
                serverConfigJson.put("SERVER_TYPE", ServerDetailsBean.ServerCategory.MANAGED.getServerType());
            }
        }
        else{
            serverConfigJson.put("SERVER_TYPE",ServerDetailsBean.ServerCategory.STANDALONE.getServerType());
        }
        if(ServerDetailsBean.getInstance().isWindows())
        {
            serverConfigJson.put("OS_TYPE", ServerDetailsBean.OsCategory.WINDOWS.getOsType());
        }
        else
        {
            serverConfigJson.put("OS_TYPE", ServerDetailsBean.OsCategory.LINUX.getOsType());
        }
        if(ServerDetailsBean.getInstance().isPremiumFeatureAllowed()){
            serverConfigJson.put("LICENSE_TYPE", LicenseComponents.LicenseCategory.PREMIUM.getCategoryName());
        }else{
            serverConfigJson.put("LICENSE_TYPE", LicenseComponents.LicenseCategory.FREEEDITION.getCategoryName());
        }

        // Must come after the three type names are stored, because setConfigurationArray reads
        // them with getString.
        setConfigurationArray(serverConfigJson);

        LOGGER.log(Level.FINE, "******************** Environment details ********************");
        LOGGER.log(Level.FINE, " os : ", serverConfigJson.get("OS_TYPE"));
        LOGGER.log(Level.FINE, " server : ", serverConfigJson.get("SERVER_TYPE"));
        LOGGER.log(Level.FINE, " license : ", serverConfigJson.get("LICENSE_TYPE"));
        LOGGER.log(Level.FINE, " os_type : ", serverConfigJson.get("OS_TYPES_SET"));
        LOGGER.log(Level.FINE, " server_type : ", serverConfigJson.get("SERVER_TYPES_SET"));
        LOGGER.log(Level.FINE, " license_type : ", serverConfigJson.get("LICENSE_TYPES_SET"));
    }
    private void setConfigurationArray(JSONObject serverConfigJson) throws JSONException, DataAccessException {
        //load os Types set
        serverConfigJson.put("OS_TYPES_SET",getLongSet("ELA_OsTypes","SettingsOsTypesMapping",serverConfigJson.getString("OS_TYPE")));
        //load Server Types set
        serverConfigJson.put("SERVER_TYPES_SET",getLongSet("ELA_ServerTypes","SettingsServerTypesMapping",serverConfigJson.getString("SERVER_TYPE")));
        //load license set
        serverConfigJson.put("LICENSE_TYPES_SET",getLongSet("ELA_LicenseTypes","SettingsLicenseTypesMapping",serverConfigJson.getString("LICENSE_TYPE")));
    }
    /**
     * Collects MAP_ID from every mapping-table row returned for the named base entry; TreeSet
     * sorts the IDs and drops duplicates.
     */
    private Set<Long> getLongSet(String baseTable,String mappingTable,String criteriaValue) throws DataAccessException {
        DataObject mappingsDo = getConfigurationDataObject(baseTable,mappingTable,criteriaValue);
        Iterator mappingItr = mappingsDo.getRows(mappingTable);
        Set<Long> values = new TreeSet<Long>();
        Row row;
        while(mappingItr.hasNext()){
            row = (Row)mappingItr.next();
            values.add((Long)row.get("MAP_ID"));
        }
        return values;
    }
    private DataObject getConfigurationDataObject(String baseTable,String mappingTable,String criteriaValue)throws DataAccessException {
        java.util.List <String> tableList= new ArrayList<String>();
        tableList.add(baseTable);
        tableList.add(mappingTable);
        // Both tables are fetched under one criterion on the base table's NAME, e.g. the OS type
        // string stored by setServerDetails.
        Criteria criteria = new Criteria(Column.getColumn(baseTable,"NAME"),criteriaValue,QueryConstants.EQUAL);
        return PersistenceDBUtil.getPersistenceLite().get(tableList,criteria);
    }

    private boolean hiddenAction(DataObject settingsDo,Row row) throws DataAccessException
    {
        Long actionId = (Long)row.get("ACTION_ID");
        // Matches this action's additional-data row whose CONF_NAME is IS_VISIBLE_IN_CUSTOM_ROLES.
        Criteria hiddenCriteria = new Criteria(Column.getColumn("ITSSettingsAdditionalData","ACTION_ID"),actionId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ITSSettingsAdditionalData","CONF_NAME"),"IS_VISIBLE_IN_CUSTOM_ROLES",QueryConstants.EQUAL));
        Row hiddenRow = settingsDo.getRow("ITSSettingsAdditionalData",hiddenCriteria);

        // Only the exact string "true" marks the action; a missing row or any other value returns
        // false.
        if(hiddenRow!=null && hiddenRow.get("CONF_VALUE").equals("true"))
        {
            return true;
        }
        return false;
    }
}
