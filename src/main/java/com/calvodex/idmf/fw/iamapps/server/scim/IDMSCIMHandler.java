/*
 * Bridges SCIM provisioning and the persistence layer. It reads and writes per-app SCIM properties
 * (IDMFSCIMProps), mapping rows keyed by app config and directory type
 * (IDMFUserProvisioningMapping), and per-user records of provisioning (APFAppProvisionedUsers).
 * User creation and deletion are passed to IDMSCIMUtils. After a create, SUCCESS or USER_EXISTS
 * outcomes are written through addUserProvisioningStatus, whose rows isUserProvisionedForApp,
 * getProvisionedConfigIdsForUser and getProvisionedUsersCount later read. Every method except
 * isSuccess catches and logs its own exceptions, so a failure shows up only as null, false, zero,
 * a partial result or a missing write.
 */
package com.calvodex.idmf.fw.iamapps.server.scim;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.idmf.fw.directory.IDMDirectory;
import com.calvodex.idmf.fw.directory.IDMDirectoryUtils;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMEntityMappedAppsHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class IDMSCIMHandler
{
    private static final Logger LOGGER = Logger.getLogger(IDMSCIMHandler.class.getName());

    /**
     * The subset of SCIM settings without the API key or the on/off flags: URL, version,
     * operations bit and auth type.
     */
    public static final String[] SCIM_PROPERTIES            =   { IDMSCIMConstants.SCIM_API_URL, IDMSCIMConstants.SCIM_VERSION,
                                                                  IDMSCIMConstants.SCIM_SUPPORTED_OPERATIONS_BIT, IDMSCIMConstants.AUTH_METHOD_TYPE };

    /**
     * The full set of SCIM parameter keys, including SCIM_API_KEY and the four flags that
     * SCIM_BOOL_PRPOPERTIES lists.
     */
    public static final String[] SCIM_CONFIG_PARAMS         =   { IDMSCIMConstants.SCIM_API_URL, IDMSCIMConstants.SCIM_API_KEY, IDMSCIMConstants.SCIM_VERSION,
                                                                  IDMSCIMConstants.SCIM_SUPPORTED_OPERATIONS_BIT, IDMSCIMConstants.AUTH_METHOD_TYPE,
                                                                  IDMSCIMConstants.IS_SCIM_ENABLED, IDMSCIMConstants.IS_SCIM_VERIFIED, IDMSCIMConstants.IS_CREATE_USER,
                                                                  IDMSCIMConstants.IS_DELETE_USER };

    /**
     * The four flag keys of SCIM_CONFIG_PARAMS, kept in a list so that membership can be tested
     * with contains.
     */
    public static final ArrayList<String> SCIM_BOOL_PRPOPERTIES = new ArrayList<String>(Arrays.asList(
                                                                        IDMSCIMConstants.IS_SCIM_ENABLED, IDMSCIMConstants.IS_SCIM_VERIFIED,
                                                                        IDMSCIMConstants.IS_CREATE_USER, IDMSCIMConstants.IS_DELETE_USER)
                                                                   );

    /**
     * Groups 400, 404, 403 and 500 under the invalid-host heading, apart from the 401 in
     * HTTP_INVALID_AUTH_STATUS_CODES. A code that is in neither list falls in neither group.
     */
    public static final ArrayList<Integer> HTTP_INVALID_HOST_STATUS_CODES = new ArrayList<Integer>(Arrays.asList(
                                                                        HttpServletResponse.SC_BAD_REQUEST,
                                                                        HttpServletResponse.SC_NOT_FOUND,
                                                                        HttpServletResponse.SC_FORBIDDEN,
                                                                        HttpServletResponse.SC_INTERNAL_SERVER_ERROR)
                                                                   );

    public static final ArrayList<Integer> HTTP_INVALID_AUTH_STATUS_CODES = new ArrayList<Integer>(Arrays.asList(
                                                                        HttpServletResponse.SC_UNAUTHORIZED));

    /**
     * Key names for a SCIM user's properties in userProps. fillSCIMUserProvisioning writes the
     * literal "USER_NAME", which equals USER_NAME here.
     */
    public static class SCIMUser
    {
        public static final String ID            = "ID";
        public static final String EMAIL         = "EMAIL";
        public static final String USER_NAME     = "USER_NAME";
        public static final String FIRST_NAME    = "FIRST_NAME";
        public static final String LAST_NAME     = "LAST_NAME";
        public static final String LOGON_NAME    = "LOGON_NAME";
        public static final String ACTIVE        = "ACTIVE";
        public static final String EXTERNAL_ID   = "EXTERNAL_ID";
    }

    /**
     * For each DEFAULT_<name> column that is present and not null, the column's text is stored in
     * the form under <name>, with its %IDENTIFIER% markers resolved from the same form.
     * <name>_FIELD_FOR is then set to 4. For example, DEFAULT_SCIM_VERSION = "V2" gives
     * SCIM_VERSION = "V2" and SCIM_VERSION_FIELD_FOR = 4.
     */
    public static void fillSCIMDefaultProps(Long appId, JSONObject formData)
    {
        String[] defaultPropsList = IDMSCIMConstants.SCIM_DEFAULT_REPLACEABLE_PROPS;
        try
        {
            // When the app has no props row this is null, the isNull call below throws, and the
            // exception is logged with the form left unchanged.
            JSONObject scimProps = getSCIMProps(appId);
            for(String s : defaultPropsList)
            {
                if(!scimProps.isNull("DEFAULT_"+s))
                {
                    formData.put(s, (replaceIdentifiersForSCIM(String.valueOf(scimProps.get("DEFAULT_"+s)),formData)));
                    formData.put(s+"_FIELD_FOR", 4);
                }
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while filling default SCIM properties :: " + e.getMessage(), e);
        }
    }

    /**
     * Replaces each %NAME% marker, for the six names listed, with the form's value for NAME. With
     * val "%DOMAIN_NAME%-scim" and DOMAIN_NAME "corp", the result is "corp-scim". Markers that are
     * not in the list stay as written. If the loop throws, the exception is logged and val keeps
     * only the replacements already made.
     */
    public static String replaceIdentifiersForSCIM(String val, JSONObject formData)
    {
        String[] identifiersList = {"DOMAIN_NAME", "SAML_IDENTIFIER_1", "SAML_IDENTIFIER_2", "AUTH_IDENTIFIER_1","AUTH_IDENTIFIER_2", "AUTH_IDENTIFIER_3"};
        String replaceText;

        try
        {
            for(int i = 0; i < identifiersList.length; i++)
            {
                replaceText = "%"+identifiersList[i]+"%";
                if(val.contains(replaceText))
                {
                    val = val.replaceAll(replaceText,formData.optString(identifiersList[i],null));
                }
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }
        return val;
    }

    /**
     * Deletes all mapping rows that match both IDs. An exception is only logged, so the caller
     * cannot tell whether any rows were removed.
     */
    public static void flushMappedUserProvisioningDetails(Long appConfigId, Long dirId)
    {
        String tableName = "IDMFUserProvisioningMapping";
        try
        {
            Criteria c = new Criteria(Column.getColumn(tableName, "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn(tableName, "DIRECTORY_TYPE_ID"), dirId, QueryConstants.EQUAL));
            CommonUtil.getPersistence().delete(c);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Wrong application ID Exception :: ", e);
        }
    }

    /**
     * Returns the first matching IDMFUserProvisioningMapping row as JSON. It also returns null
     * when no row matches or the lookup throws, so null does not tell these cases apart.
     */
    public static JSONObject getUserProvisioningMappingDetails(Long appId, Long appConfigId, Long dirTypeId)
    {
        String tableName = "IDMFUserProvisioningMapping";
        try
        {
            // The -1 test unboxes the Long, so a null appConfigId throws here and ends in the
            // catch, which also gives null.
            if(appConfigId == -1)
            {
                return null;
            }

            Criteria crit = new Criteria(Column.getColumn(tableName, "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(tableName, "DIRECTORY_TYPE_ID"), dirTypeId,  QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, crit);

            if(!dataObject.containsTable(tableName))
            {
                return null;
            }

            return JSONUtil.getTableFirstRowAsJSON(dataObject, tableName);

        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while creating SCIM User " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Inserts or updates the mapping row keyed by APP_CONFIG_ID and DIRECTORY_TYPE_ID. Both keys
     * must be in the JSON, or getLong throws and nothing is written.
     */
    public static void setUserProvisioningMappingDetails(JSONObject userProvisionDetails)
    {
        String userProvTable = "IDMFUserProvisioningMapping";
        Criteria userProvCriteria;
        Row userProvRow;
        DataObject userProvDO;
        Iterator<String> keys;
        String key;

        try
        {
            userProvCriteria = new Criteria(Column.getColumn(userProvTable, "APP_CONFIG_ID"), userProvisionDetails.getLong("APP_CONFIG_ID"),QueryConstants.EQUAL);
            userProvCriteria = userProvCriteria.and(new Criteria( Column.getColumn(userProvTable, "DIRECTORY_TYPE_ID"), userProvisionDetails.getLong("DIRECTORY_TYPE_ID"), QueryConstants.EQUAL));
            userProvDO = CommonUtil.getPersistence().get(userProvTable, userProvCriteria);
            userProvRow = userProvDO.containsTable(userProvTable) ? userProvDO.getFirstRow(userProvTable) : new Row(userProvTable);
            // Every JSON key is copied to the column of the same name, so the JSON may contain
            // only column names of this table. The two key fields are copied as well, which sets
            // them on a new row.
            keys = userProvisionDetails.keys();
            while (keys.hasNext())
            {
                key = keys.next();
                userProvRow.set(key, userProvisionDetails.get(key));
            }

            // The same table check picks the path: an existing row is updated in place, and a new
            // Row is added and then inserted.
            if (userProvDO.containsTable(userProvTable))
            {
                userProvDO.updateRow(userProvRow);
                CommonUtil.getPersistence().update(userProvDO);
            }
            else
            {
                userProvDO.addRow(userProvRow);
                CommonUtil.getPersistence().add(userProvDO);
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while creating SCIM User :: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the result from IDMSCIMUtils, or null if creation throws. addUserProvisioningStatus
     * catches its own errors, so a failed record still returns the created user.
     */
    public static IDMSCIMAppUser handleCreateUser(Long appConfigId, JSONObject scimDetails, JSONObject userProps)
    {
        try
        {
            // Defaults ACTIVE to true. This changes the caller's own userProps object.
            if(!userProps.has(SCIMUser.ACTIVE))
            {
                userProps.put(SCIMUser.ACTIVE, true);
            }
            IDMSCIMAppUser idmscimAppUser = IDMSCIMUtils.createUser(scimDetails, userProps);

            /*Only successful or already existing provisioning is recorded in database */
            if(idmscimAppUser.getProvisioningStatus() == IDMSCIMConstants.ProvisioningStatus.SUCCESS || idmscimAppUser.getProvisioningStatus() == IDMSCIMConstants.ProvisioningStatus.USER_EXISTS) {
                // Each recorded outcome inserts a new APFAppProvisionedUsers row; this call does
                // not look for an earlier one.
                addUserProvisioningStatus(appConfigId, userProps, idmscimAppUser);
            }
            return idmscimAppUser;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while creating SCIM Users " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * false means either a false result from IDMSCIMUtils or an exception, which is logged.
     * Nothing here removes the APFAppProvisionedUsers row written on create.
     */
    public static boolean handleDeleteUser(JSONObject scimDetails, JSONObject userProps)
    {
        try
        {
             return IDMSCIMUtils.deleteUser(scimDetails, userProps);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while deleting SCIM Users " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * The enabled flag comes from the new attributes and falls back to the old ones. It must be
     * true while the new attributes carry an API key, SCIM identifier, DOMAIN_IDENTIFIER or
     * CUSTOM_IDENTIFIER. A key counts just by being present, even if its value is unchanged.
     * Example: new {SCIM_API_KEY: "k"} with old {IS_SCIM_ENABLED: true} gives true. The same new
     * attributes with the flag missing from both give false, because optBoolean defaults to false.
     */
    public static Boolean isSCIMPropsUpdated(JSONObject attributes, JSONObject oldAttributes)
    {
        Boolean isSCIMPropsUpdated = false;

        try
        {
               Boolean isSCIMEnabled = (attributes.optBoolean(IDMSCIMConstants.IS_SCIM_ENABLED, oldAttributes.optBoolean(IDMSCIMConstants.IS_SCIM_ENABLED)));

               isSCIMPropsUpdated = isSCIMEnabled &&
                    (   attributes.has(IDMSCIMConstants.SCIM_API_KEY)
                        || attributes.has(IDMSCIMConstants.SCIM_IDENTIFIER)
                        || attributes.has("DOMAIN_IDENTIFIER")
                        || attributes.has("CUSTOM_IDENTIFIER")
                    );
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while checking scim properties updated or not :: "+e.getMessage(), e);
        }
        return isSCIMPropsUpdated;
    }

    /**
     * Returns the first IDMFSCIMProps row for the app as JSON, or null when none exists or the
     * query fails. fillSCIMDefaultProps reads its DEFAULT_ columns from this result.
     */
    public static JSONObject getSCIMProps(Long appId)
    {
        String tableName = "IDMFSCIMProps";
        try
        {
            Criteria crit = new Criteria(Column.getColumn(tableName, "APP_ID"), appId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get(tableName, crit);
            if(!dataObj.containsTable(tableName))
            {
                return null;
            }
            return JSONUtil.getTableFirstRowAsJSON(dataObj, tableName);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "", e);
            return null;
        }
    }

    /**
     * Returns the mapping row found through DBUtil, or null if the lookup throws.
     * fillSCIMUserProvisioning treats a non-null result as the sign that a mapping exists.
     */
    public static Row getUserProvisioningMapping(Long appConfigId, Long dirTypeId)
    {
        String mappingTable = "IDMFUserProvisioningMapping";
        Criteria scimCriteria;
        Row scimRow = null;

        try
        {
            scimCriteria = new Criteria(Column.getColumn(mappingTable, "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            scimCriteria = scimCriteria.and(new Criteria( Column.getColumn(mappingTable, "DIRECTORY_TYPE_ID"), dirTypeId,QueryConstants.EQUAL));
            scimRow = DBUtil.getRowFromTable(mappingTable, scimCriteria);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Error while getting users provisioning row: ", e);
        }
        return scimRow;
    }

    /**
     * Fills userProps only when a mapping row exists for the app config and the user's directory
     * type. The directory implementation adds the SCIM properties from LOGIN_NAME and
     * DIRECTORY_ID, and USER_NAME is then set to the name mapped for this app.
     */
    public static void fillSCIMUserProvisioning(Long appConfigId, JSONObject userValues, JSONObject userProps)
    {
        try
        {
            // userValues must hold DIRECTORY_TYPE_ID, LOGIN_NAME, and DIRECTORY_ID as a Long
            // object because of the cast. Otherwise the exception is logged and userProps may be
            // only partly filled.
            Long directoryTypeId = userValues.getLong("DIRECTORY_TYPE_ID");
            if(getUserProvisioningMapping(appConfigId, directoryTypeId) != null)
            {
                IDMDirectory directoryImpl = IDMDirectoryUtils.getDirectoryImplClassForDirectoryTypeId(directoryTypeId);
                directoryImpl.fillSCIMUserProps(userProps, userValues.get("LOGIN_NAME").toString(), (Long)userValues.get("DIRECTORY_ID"));

                Long loginId = userValues.has("LOGIN_ID") ? userValues.optLong("LOGIN_ID") : null;
                // Uses LOGON_NAME when userProps holds it, else EMAIL. If neither is present,
                // getString throws and USER_NAME is not set. A missing LOGIN_ID is passed on as
                // null.
                String logonName = userProps.has(SCIMUser.LOGON_NAME) ? userProps.optString(SCIMUser.LOGON_NAME) : userProps.getString(SCIMUser.EMAIL);
                String mappedUserName = IDMEntityMappedAppsHandler.getMappedUserName(appConfigId, loginId, directoryTypeId, logonName, false);

                userProps.put("USER_NAME", mappedUserName);
            }
        }
        catch (Exception e)
        {
             LOGGER.log(Level.SEVERE, "Error while getting users scim user provisioning: ", e);
        }
    }

    /**
     * Any 2xx code counts as success: 200 and 204 pass, 199 and 302 fail. There is no catch, so a
     * null code throws NullPointerException on unboxing.
     */
    public static boolean isSuccess(Integer statusCode)
    {
        return (statusCode >= 200 && statusCode < 300);
    }
    
    /**
     * These match the *_USER_BIT values of IDMSCIMConstants, so flags from either class can be
     * mixed.
     */
    public static class SCIM_OPERATION
    {
        public static final Long CREATE_USER = 1L;
        public static final Long DELETE_USER = 8L;
        public static final Long UPDATE_USER = 2L;
    }

    /**
     * Inserts one APFAppProvisionedUsers row without checking for an existing one. STATUS takes
     * the provisioning remarks, not the numeric status code.
     */
    public static void addUserProvisioningStatus(Long appConfigId, JSONObject userProps, IDMSCIMAppUser idmscimAppUser) {
        try {
            DataObject dataObject =  CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("APFAppProvisionedUsers");
            row.set("APP_CONFIG_ID",appConfigId);
            // optLong stores 0 for a missing USER_ID, and optString below stores an empty string
            // for a missing USER_NAME; neither is rejected.
            row.set("USER_ID",userProps.optLong("USER_ID"));
            row.set("USER_EXTERNAL_APP_ID",idmscimAppUser.getUserAppExternalId());
            row.set("TARGET_USERNAME", userProps.optString("USER_NAME"));
            row.set("STATUS",idmscimAppUser.getProvisioningRemarks());
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Error while addUserProvisioningStatus: "+e.getMessage(),e);
        }
    }

    /**
     * True when at least one row exists for this app config and user. A failed query is logged and
     * reported as false, the same as not provisioned.
     */
    public static boolean isUserProvisionedForApp(Long appConfigId, Long userId) {
        try {
            Criteria configIdCriteria = new Criteria(Column.getColumn("APFAppProvisionedUsers", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            Criteria userIdCriteria = configIdCriteria.and(new Criteria(Column.getColumn("APFAppProvisionedUsers", "USER_ID"), userId, QueryConstants.EQUAL));

            DataObject dataObject = CommonUtil.getPersistence().get("APFAppProvisionedUsers", userIdCriteria);
            if(dataObject.isEmpty()){
                return false;
            } else {
                LOGGER.log(Level.INFO, "User already provisioned for this target application, User Id - " + userId);
                return true;
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error in isUserProvisionedForApp: "+e.getMessage(), e);
        }
        return false;
    }

    /**
     * The app configs the user has been provisioned to; on a failure, those read so far.
     */
    public static ArrayList<Long> getProvisionedConfigIdsForUser(Long userId) {
        ArrayList<Long> configIds = new ArrayList<Long>();
        try {
            Criteria userIdCriteria = new Criteria(Column.getColumn("APFAppProvisionedUsers", "USER_ID"), userId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("APFAppProvisionedUsers", userIdCriteria);
            Iterator rows = dataObject.getRows("APFAppProvisionedUsers");
            // Duplicate app configs are dropped with a linear contains check, and IDs keep the
            // order in which they are first read.
            while (rows.hasNext()) {
                Long appConfigId = (Long) ((Row) rows.next()).get("APP_CONFIG_ID");
                if (!configIds.contains(appConfigId)) {
                    configIds.add(appConfigId);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in getProvisionedConfigIdsForUser: " + e.getMessage(), e);
        }
        return configIds;
    }

    /**
     * Counts one per row, so a user recorded twice counts twice. A size of -1 is mapped to 0, and
     * an exception also yields 0.
     */
    public static long getProvisionedUsersCount(Long appConfigId) {
        try {

            Criteria configIdCriteria = new Criteria(Column.getColumn("APFAppProvisionedUsers", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);

            DataObject dataObject = CommonUtil.getPersistence().get("APFAppProvisionedUsers", configIdCriteria);
            if(dataObject.size("APFAppProvisionedUsers") == -1){
                return 0L;
            } else {
                return Long.valueOf(dataObject.size("APFAppProvisionedUsers"));
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error in getProvisionedUsersCount: "+e.getMessage(), e);
        }
        return 0L;
    }
}
