/*
 * Connects the platform to a Zendesk help desk. It stores OAuth datastore records with their
 * subdomain and rebuilds an authentication object holding access_token and SUB_DOMAIN from them.
 * It then pulls organizations and users from Zendesk REST endpoints into IDMFZendeskOrganizations
 * and IDMFZendeskUsers. Endpoint URLs come from getRestApiURL by name, with {domain} replaced by
 * the subdomain, so getAuthentication must supply that value before any fetch. User fetching walks
 * paged results, active users first and deleted users after, and records API errors as FAILURE on
 * the shared sync details row.
 */
package com.calvodex.idmf.fw.directory.zendesk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.idmf.fw.directory.IDMDirectoryHandler;
import com.calvodex.idmf.fw.directory.IDMDirectoryUtils;
import com.calvodex.idmf.fw.directory.db.IDMDataHandler;
import com.calvodex.idmf.fw.user.IDMUserHandler;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IDMZendeskHandler
{

    private static Logger logger = Logger.getLogger(IDMZendeskHandler.class.getName());

    public static final String DOMAIN_SUFFIX = ".zendesk.com";
    public static final String GRANT_AUTHORIZATION = "/oauth/authorizations/new";
    public static final String GRANT_TOKEN = "/oauth/tokens";
    public static final String ZENDESK_AUTH_TOKEN_ID = "ZENDESK_AUTH_TOKEN_ID";
    public static final String ZENDESK_AUTH_TOKEN = "zendesk-auth-token";
    public static final String OWNER_ID = "OWNER_ID";
    public static final String SCOPE_READ = "read";
    public static final String SCOPE_WRITE = "write";
    public static final String SUB_DOMAIN = "SUB_DOMAIN";
    public static final String ZENDESK = "Zendesk";
    public static final String ZENDESK_ORGANIZATIONS = "ZENDESK_ORGANIZATIONS";
    /**
     * ZENDESK_USERS names both the user column mapping and the active-user endpoint;
     * ZENDESK_DELETED_USERS names only an endpoint, since deleted users reuse the ZENDESK_USERS
     * mapping.
     */
    public static final String ZENDESK_USERS = "ZENDESK_USERS";
    public static final String ZENDESK_DELETED_USERS = "ZENDESK_DELETED_USERS";

    /**
     * Creates a Zendesk datastore row, reads its UNIQUE_ID back from the row after add, and stores
     * connection params under that id. Example: attributes {SUB_DOMAIN: " example ", IS_MODIFY:
     * true, DIRECTORY_DISPLAY_NAME: "Support"} give params {SUB_DOMAIN: "example", IS_MODIFY:
     * true, EDIT_DIRECTORY_NAME: "Support"}. Exceptions are logged. The result is null if the
     * failure comes before the id is read, and the id if it comes while storing params.
     */
    public static String createAuthToken(JSONObject data)
    {
        String id = null;
        try
        {
            JSONObject attributes = data.getJSONObject("attributes");
            String subSomain = attributes.getString(SUB_DOMAIN).trim();
            // optBoolean gives false when IS_MODIFY is absent, so a missing flag skips
            // EDIT_DIRECTORY_NAME below.
            boolean isModify = attributes.optBoolean("IS_MODIFY");
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("IDMFDataStore");
            row.set("DATASTORE_TYPE", ZENDESK);
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
            id = row.get("UNIQUE_ID").toString();

            JSONObject params = new JSONObject().put(SUB_DOMAIN, subSomain).put("IS_MODIFY", isModify);
            if(isModify)
            {
                params.put("EDIT_DIRECTORY_NAME", attributes.optString("DIRECTORY_DISPLAY_NAME"));
            }
            IDMDirectoryHandler.updateDataStoreParams(Long.valueOf(id), params);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return id;
    }

    /**
     * Throws the status code built from 1100430 when this datastore's OWNER_ID value already
     * appears as the PARAM_VALUE of any directory parameter, whatever that parameter's name. It
     * returns without error when there is no OWNER_ID, no directory params exist, or a
     * DataAccessException occurs, which is only logged.
     */
    public static void verifyOwnerID(Long authTokenID) throws BaseStatusCode
    {
        try
        {
            Criteria keyCrit = new Criteria(Column.getColumn("IDMFDataStoreParams", "PARAM_NAME"), OWNER_ID, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("IDMFDataStoreParams", keyCrit.and(new Criteria(Column.getColumn("IDMFDataStoreParams", "DATASTORE_ID"), authTokenID, 0)));
            if(dataObject.containsTable("IDMFDataStoreParams"))
            {
                Row r = dataObject.getFirstRow("IDMFDataStoreParams");
                // A null criteria loads every directory parameter row; getRow then does the match
                // in memory.
                DataObject dataObj = CommonUtil.getPersistence().get("IDMFDirectoryParams", (Criteria) null);
                if(dataObj.containsTable("IDMFDirectoryParams"))
                {
                    Row row = dataObj.getRow("IDMFDirectoryParams", new Criteria(Column.getColumn("IDMFDirectoryParams", "PARAM_VALUE"), r.get("PARAM_VALUE").toString(), 0));
                    if(row != null)
                    {
                        throw BaseStatusCode.getBaseStatusCode(1100430);
                    }
                }
            }
        }
        catch (DataAccessException dae)
        {
            logger.log(Level.SEVERE, dae.getMessage(), dae);
        }

    }

    /**
     * Builds the authentication object every fetch uses: access_token from the datastore row's
     * CODE column and SUB_DOMAIN from its params. If no datastore row has this id, the object
     * stays empty and later getString calls on it throw. A logged exception can leave access_token
     * set without SUB_DOMAIN.
     */
    public static JSONObject getAuthentication(long datastoreId)
    {
        JSONObject resp = new JSONObject();
        try
        {
            DataObject dataObject1 = CommonUtil.getPersistence().get("IDMFDataStore", new Criteria(Column.getColumn("IDMFDataStore", "UNIQUE_ID"), datastoreId, 0));
            if (dataObject1.containsTable("IDMFDataStore"))
            {
                Row r = dataObject1.getFirstRow("IDMFDataStore");
                resp.put("access_token", r.get("CODE"));
                Criteria keyCrit = new Criteria(Column.getColumn("IDMFDataStoreParams", "PARAM_NAME"), SUB_DOMAIN, 0);
                DataObject dataObject = CommonUtil.getPersistence().get("IDMFDataStoreParams", keyCrit.and(new Criteria(Column.getColumn("IDMFDataStoreParams", "DATASTORE_ID"), datastoreId, 0)));
                Row row = dataObject.getFirstRow("IDMFDataStoreParams");
                resp.put(SUB_DOMAIN, row.get("PARAM_VALUE"));
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return resp;
    }

    /**
     * Fetches organizations with a single GET, with no paging, and upserts them into
     * IDMFZendeskOrganizations by ORGANIZATION_ID. Existing rows for the directory are loaded once
     * and matched in memory. New rows get DIRECTORY_ID and are added, and every touched row gets
     * the current syncId. Orgs missing from the reply keep their rows, and an unsuccessful reply
     * is only logged.
     */
    public static void fetchAndUpdateOrganizations(Long directoryId, Long syncId, JSONObject authentication)
    {
        ArrayList<String> params = new ArrayList<>();
        JSONObject headers = new JSONObject();
        try
        {
            Persistence persistence = CommonUtil.getPersistence();
            DataObject columnDataDetails = DBUtil.getDataObject("IDMFDirectoryColumnsDetails", "DIRECTORY_SYNC_NAME", "ZENDESK_ORGANIZATIONS");
            String restApiURL = IDMDirectoryHandler.getRestApiURL(ZENDESK_ORGANIZATIONS, headers, params);
            restApiURL = restApiURL.replace("{domain}", authentication.getString(SUB_DOMAIN));
            HttpUtil.HttpResult httpResponse = IDMDirectoryUtils.executeGet(restApiURL, authentication.getString("access_token"), null);

            DataObject orgsDataObject = persistence.get("IDMFZendeskOrganizations", new Criteria(Column.getColumn("IDMFZendeskOrganizations", "DIRECTORY_ID"), directoryId, 0));

            if (httpResponse.isSuccess())
            {
                JSONObject orgsResponse = httpResponse.getContentAsJSONObject();

                JSONArray orgs = orgsResponse.getJSONArray("organizations");
                for (int i = 0; i < orgs.length(); i++)
                {
                    JSONObject org = orgs.getJSONObject(i);
                    JSONObject orgData = IDMDataHandler.objectToColumnJSONObject(org, columnDataDetails);

                    // objectToColumnJSONObject maps each column name to an object holding
                    // DIRECTORY_COLUMN_VALUE, so the match key is read from that inner value.
                    Row row = orgsDataObject.getRow("IDMFZendeskOrganizations", new Criteria(Column.getColumn("IDMFZendeskOrganizations", "ORGANIZATION_ID"), orgData.getJSONObject("ORGANIZATION_ID").get("DIRECTORY_COLUMN_VALUE"), 0));

                    Row orgRow = (row == null) ? new Row("IDMFZendeskOrganizations") : row;
                    orgRow.set("SYNC_ID", syncId);
                    IDMDirectoryHandler.objectsToRows(orgData, orgRow);

                    if (row == null)
                    {
                        orgRow.set("DIRECTORY_ID", directoryId);
                        orgsDataObject.addRow(orgRow);
                    }
                    else
                    {
                        orgsDataObject.updateRow(orgRow);
                    }
                }
                // A single update after the loop writes all added and changed rows together.
                persistence.update(orgsDataObject);
            }
            else
            {
                logger.log(Level.SEVERE, httpResponse.toString());
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Syncs users in two passes over one shared usersDataObject: the active-user endpoint first,
     * then the deleted-user endpoint, both mapped with the ZENDESK_USERS column details. Because
     * the object is shared, in delta mode a deleted user that is already held or was added by the
     * first pass is matched and updated, not added again. An exception in the first pass skips the
     * second.
     */
    public static void addOrUpdateUserData(Long directoryId, Row syncDetailsRow, Long scheduleId, JSONObject authentication, Boolean isDeltaSync)
    {
        try
        {
            DataObject columnDataDetails = DBUtil.getDataObject("IDMFDirectoryColumnsDetails", "DIRECTORY_SYNC_NAME", ZENDESK_USERS);
            DataObject usersDataObject = DBUtil.getDataObject("IDMFZendeskUsers", "DIRECTORY_ID", directoryId);

            fetchAndUpdateUsers(usersDataObject,columnDataDetails, syncDetailsRow, scheduleId, directoryId, authentication, isDeltaSync, ZENDESK_USERS, "users");
            
            fetchAndUpdateUsers(usersDataObject,columnDataDetails, syncDetailsRow, scheduleId, directoryId, authentication, isDeltaSync, ZENDESK_DELETED_USERS, "deleted_users");
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }
    
    /**
     * Walks one paged user endpoint and saves usersDataObject after each page, so earlier pages
     * persist if a later one fails. In full mode every user becomes a new row. In delta mode a
     * user is matched by USER_ID and rewritten only when UPDATED_DATE differs. Any error reply
     * marks the sync row failed and ends the loop.
     */
    private static void fetchAndUpdateUsers(DataObject usersDataObject, DataObject columnDataDetails, Row syncDetailsRow, Long scheduleId, Long directoryId, JSONObject authentication, Boolean isDeltaSync, String restApiName, String usersArrayKey) throws Exception
    {
        Persistence persistence = CommonUtil.getPersistence();
        Long syncId = (Long) syncDetailsRow.get("SYNC_ID");
        String nextPageUrl = null;
        ArrayList<String> params = new ArrayList<>();
        JSONObject headers = new JSONObject();
        String restApiURL = IDMDirectoryHandler.getRestApiURL(restApiName, headers, params);
        restApiURL = restApiURL.replace("{domain}", authentication.getString(SUB_DOMAIN));

        do
        {
            // Only a successful page with a next_page link continues the loop
            nextPageUrl = null;
            // The same headers and params objects are sent with every page request, including
            // next_page URLs.
            HttpUtil.HttpResult httpResponse = IDMDirectoryUtils.executeGet(restApiURL, authentication.getString("access_token"), headers, params);

            if (httpResponse.isSuccess())
            {
                JSONObject respObj = httpResponse.getContentAsJSONObject();
                // An error body that arrives with a success status still counts as a failed sync
                // and stops paging.
                if (respObj.has("error"))
                {
                    handleSyncFailure(syncDetailsRow, respObj);
                }
                else
                {
                    // A URL in next_page becomes the next request; a next_page that is JSON null
                    // or absent leaves nextPageUrl null, and the loop exits. Example: pages 1 and
                    // 2 link onward and page 3 holds null, giving three requests.
                    nextPageUrl = (respObj.has("next_page") && respObj.get("next_page") != JSONObject.NULL) ? respObj.getString("next_page") : nextPageUrl;
                    restApiURL = (nextPageUrl != null) ? nextPageUrl : restApiURL;
                    JSONArray users = respObj.getJSONArray(usersArrayKey);
                    for (int i = 0; i < users.length(); i++)
                    {
                    	Row userRow = null;
                        JSONObject user = users.getJSONObject(i);
                        // Per-user failures are caught, so one bad record is logged and skipped
                        // without losing the rest of the page.
                        try
                        {
                            JSONObject userData = IDMDataHandler.objectToColumnJSONObject(user, columnDataDetails);
                            if(!isDeltaSync)
                            {
                                userRow = new Row("IDMFZendeskUsers");
                                userRow.set("SYNC_ID", syncId);
                                userRow.set("DIRECTORY_ID", directoryId);
                                IDMDirectoryHandler.objectsToRows(userData, userRow);
                                usersDataObject.addRow(userRow);
                    		}
                            else
                            {
                            	userRow = usersDataObject.getRow("IDMFZendeskUsers", new Criteria(Column.getColumn("IDMFZendeskUsers", "USER_ID"), userData.getJSONObject("USER_ID").get("DIRECTORY_COLUMN_VALUE"), 0));

                                if (userRow == null)
                                {
                                	userRow = new Row("IDMFZendeskUsers");
                                    userRow.set("SYNC_ID", syncId);
                                    userRow.set("DIRECTORY_ID", directoryId);
                                    IDMDirectoryHandler.objectsToRows(userData, userRow);
                                    usersDataObject.addRow(userRow);
                                }
                                else
                                {
                                    Object lastModifiedDate = userData.getJSONObject("UPDATED_DATE").get("DIRECTORY_COLUMN_VALUE");
                                    // The values are compared with equals, so any difference, not
                                    // only a later date, triggers the rewrite; unchanged users
                                    // keep their old SYNC_ID.
                                    if(!userRow.get("UPDATED_DATE").equals(lastModifiedDate))
                                    {
                                    	userRow.set("SYNC_ID", syncId);
                                    	IDMDirectoryHandler.objectsToRows(userData, userRow);
                                        usersDataObject.updateRow(userRow);
                                    }
                                }                            	
                            }
                            
                            // Only rows from the active endpoint whose IS_ACTIVE is true go to
                            // handleSyncedUser; deleted users are stored but not passed on.
                            if(restApiName.equals(ZENDESK_USERS) && (Boolean)userRow.get("IS_ACTIVE"))
                            {
                            	IDMDirectoryUtils.handleSyncedUser(scheduleId, (String)userRow.get("EMAIL"), (String)userRow.get("USER_NAME"), userRow);
                            }
                        }
                        catch (Exception e)
                        {
                            logger.log(Level.SEVERE, e.getMessage(), e);
                        }
                    }
                    persistence.update(usersDataObject);
                }
            }
            else
            {
                logger.log(Level.SEVERE, httpResponse.toString());
                // The body of an unsuccessful reply is still parsed, so a Zendesk error body marks
                // the sync failed; nextPageUrl stays null and the loop ends.
                JSONObject respObj = httpResponse.getContentAsJSONObject();
                if (respObj.has("error"))
                {
                    handleSyncFailure(syncDetailsRow, respObj);
                }
            }
        }
        while (nextPageUrl != null);
    }

    /**
     * Stores a Zendesk error message on the sync row, then sets SYNC_STATUS to FAILURE. An error
     * object whose title mentions "No help desk" is stored as a one-element JSON array, such as
     * ["No help desk here"]. A plain-string error makes getJSONObject throw, and the catch stores
     * error_description when the string mentions invalid_token. Any other message leaves
     * SYNC_STATUS_MESSAGE unchanged.
     */
    private static void handleSyncFailure(Row syncDetailsRow, JSONObject respObj) throws JSONException
    {
        try
        {
            JSONObject error = respObj.getJSONObject("error");
            if (error.getString("title").contains("No help desk"))
            {
                JSONArray errorArray = new JSONArray();
                errorArray.put(error.getString("title"));
                syncDetailsRow.set("SYNC_STATUS_MESSAGE", errorArray.toString());
            }
        }
        catch (JSONException e)
        {
            // A JSONException raised here, such as a missing error_description, leaves the method
            // before the status is set.
            if (respObj.getString("error").contains("invalid_token"))
            {
                JSONArray errorArray = new JSONArray();
                errorArray.put(respObj.getString("error_description"));
                syncDetailsRow.set("SYNC_STATUS_MESSAGE", errorArray.toString());
            }
        }
        syncDetailsRow.set("SYNC_STATUS", IDMDirectoryHandler.SYNC_STATUS.FAILURE);
    }
    
    public static Criteria getActiveUsersCriteria(Long directoryID)
    {
    	return getUsersCriteria(directoryID, true);
    }
    
    public static Criteria getDeletedUsersCriteria(Long directoryID)
    {
    	 return getUsersCriteria(directoryID, false);
    }
    
    /**
     * Builds the criteria for one directory's Zendesk users with the given IS_ACTIVE value; the
     * two wrappers above fix it to true or false.
     */
    public static Criteria getUsersCriteria(Long directoryID, Boolean isActive)
    {
    	Criteria usersCriteria = new Criteria(Column.getColumn("IDMFZendeskUsers", "DIRECTORY_ID"), directoryID, 0);
    	usersCriteria = usersCriteria.and(new Criteria(Column.getColumn("IDMFZendeskUsers", "IS_ACTIVE"), isActive, 0));
    	return usersCriteria;
    }
    
    /**
     * The conversion runs first so that IDMUserHandler receives the name fields filled from the
     * Zendesk row.
     */
    public static void updateLicensedZendeskUserDetails(Row userRow, JSONObject userObject)
    {
    	convertZendeskUserAsIDMUser(userRow, userObject);
    	IDMUserHandler.updateLicensedUserDetails(userObject);
    }
    
    public static void convertZendeskUserAsIDMUser(Row userRow, JSONObject userObject)
    {
        // userObject keys which should be updated from UserRow for zendesk
        userObject.put("FIRST_NAME", userRow.get("USER_NAME"));
        // No last name is set; both keys take the same USER_NAME value.
        userObject.put("DISPLAY_NAME", userRow.get("USER_NAME"));
    }
}
