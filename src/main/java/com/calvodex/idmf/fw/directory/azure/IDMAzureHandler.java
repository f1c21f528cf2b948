/*
 * Synchronises an Azure Active Directory tenant into local tables. It registers a data store,
 * refreshes OAuth tokens, then pulls domains, users and deleted users over REST and upserts them
 * as O365Domains and O365Users rows. Token refresh in getAuthentication writes the new refresh
 * token back to the IDMFDataStore row, so each refresh replaces the stored one. User sync builds
 * its per-domain password-expiry map from verified O365Domains rows, so domains need to be fetched
 * before users. In the sync methods, errors are logged and HTTP failures are recorded on the
 * caller's sync row through handleSyncFailure rather than thrown.
 */
package com.calvodex.idmf.fw.directory.azure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.idmf.fw.directory.IDMCloudDirectory;
import com.calvodex.idmf.fw.directory.IDMDirectoryHandler;
import com.calvodex.idmf.fw.directory.IDMDirectoryUtils;
import com.calvodex.idmf.fw.directory.db.IDMDataHandler;
import com.calvodex.idmf.fw.user.IDMUserHandler;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IDMAzureHandler {

    private static Logger logger = Logger.getLogger(IDMAzureHandler.class.getName());

    public static final  String ACTIVE_DIRECTORY_ENDPOINT_URL   = "https://login.microsoftonline.com/";
    public static final  String AZURE_AUTH_TOKEN_ID             = "AZURE_AUTH_TOKEN_ID";
    public static final  String TENANT_ID                       = "TENANT_ID";
    public static final  String AZURE_AUTH_TOKEN                = "azure-auth-token";
    public static final  String AZURE_ACTIVE_DIRECTORY          = "AzureActiveDirectory";

    /**
     * Holds the scope string returned by the last token refresh and sends it with the next one; it
     * is a single static value shared by every data store this class refreshes, not stored per
     * directory.
     */
    public static String         scopes                         = null;
    /**
     * These keys are used both to look up the REST URL through getRestApiURL and to select
     * column-mapping rows by DIRECTORY_SYNC_NAME; deleted users reuse the AZURE_USERS mapping.
     */
    public static final  String  AZURE_DOMAINS                  = "AZURE_DOMAINS";
    public static final  String  AZURE_USERS                    = "AZURE_USERS";
    public static final  String  AZURE_USERS_DELTA              = "AZURE_USERS_DELTA";
    public static final  String  AZURE_DELETED_USERS            = "AZURE_DELETED_USERS";

    /**
     * Compared case-insensitively with a domain's AUTHENTICATION column; only domains with this
     * value get a password expiry period.
     */
    public static final String AZURE_AUTHENTICATION_MANAGED = "Managed";


    /**
     * Inserts a new IDMFDataStore row of the Azure type and returns its UNIQUE_ID as a string. The
     * id is read from the row after the add, so the add must run first. IS_MODIFY from the request
     * attributes is stored as a data-store parameter, plus DIRECTORY_DISPLAY_NAME as
     * EDIT_DIRECTORY_NAME when editing. Null is returned if the insert fails; a failure after the
     * id is read still returns the id.
     */
    public static String createAuthToken(JSONObject data) {
        String id = null;
        try {
            JSONObject attributes = data.getJSONObject("attributes");
            boolean isModify = attributes.optBoolean("IS_MODIFY");

            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("IDMFDataStore");
                row.set("DATASTORE_TYPE", AZURE_ACTIVE_DIRECTORY);
                dataObject.addRow(row);
                CommonUtil.getPersistence().add(dataObject);
                id = row.get("UNIQUE_ID").toString();
                JSONObject params = new JSONObject().put("IS_MODIFY", isModify);
                if (isModify) {
                    params.put("EDIT_DIRECTORY_NAME", attributes.optString("DIRECTORY_DISPLAY_NAME"));
                }
                IDMDirectoryHandler.updateDataStoreParams(Long.valueOf(id), params);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return id;
    }


    /**
     * Rejects a data store whose tenant is already bound to a directory. It reads the TENANT_ID
     * parameter stored for this data store, then loads every directory's TENANT_ID parameter and
     * throws status 1100020 if any has the same value. With no TENANT_ID for the data store
     * nothing is checked, and database errors are logged so the check passes.
     */
    public static void verifyTenantID(Long authTokenID) throws BaseStatusCode {
        try {
            Criteria keyCrit = new Criteria(Column.getColumn("IDMFDataStoreParams", "PARAM_NAME"), TENANT_ID, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("IDMFDataStoreParams", keyCrit.and(new Criteria(Column.getColumn("IDMFDataStoreParams", "DATASTORE_ID"), authTokenID, QueryConstants.EQUAL)));

            if (dataObject.containsTable("IDMFDataStoreParams")) {
                Row r = dataObject.getFirstRow("IDMFDataStoreParams");
                DataObject dataObj = CommonUtil.getPersistence().get("IDMFDirectoryParams", new Criteria(Column.getColumn("IDMFDirectoryParams", "PARAM_NAME"), TENANT_ID, QueryConstants.EQUAL));

                if (dataObj.containsTable("IDMFDirectoryParams")) {
                    // getRow filters the already-loaded directory parameters in memory by exact
                    // string value.
                    Row row = dataObj.getRow("IDMFDirectoryParams", new Criteria(Column.getColumn("IDMFDirectoryParams", "PARAM_VALUE"), r.get("PARAM_VALUE").toString(), QueryConstants.EQUAL));
                    if (row != null) {
                        throw BaseStatusCode.getBaseStatusCode(1100020);
                    }
                }
            }
        } catch (DataAccessException dae) {
            logger.log(Level.SEVERE,dae.getMessage(),dae);
        }
    }

    /**
     * Exchanges the refresh token kept in the data store's CODE column for a new token set and
     * returns the token response, or null on failure; callers read access_token from it. Client id
     * and secret come from the directory implementation class named by IMPL_CLASS in the type
     * details, created by reflection.
     */
    public static JSONObject getAuthentication(String datastoreId) throws DataAccessException {
        DataObject dataObject = DBUtil.getDataObject("IDMFDataStore", "UNIQUE_ID", datastoreId);
        JSONObject tokenResponse = null;
        try {
            Row row = dataObject.getFirstRow("IDMFDataStore");
            String refreshToken = row.get("CODE").toString();
            JSONObject directoryTypeInfo = IDMDirectoryHandler.getDirectoryTypeDetailsForTagName(row.get("DATASTORE_TYPE").toString());
            JSONObject typeAttrs = directoryTypeInfo.getJSONObject("attributes");
            IDMCloudDirectory directoryImpl = (IDMCloudDirectory) Class.forName(typeAttrs.getString("IMPL_CLASS")).newInstance();
            JSONObject azureAuthDetails = directoryImpl.getAuthenticationProperties();

            String query[] = new String[]{"refresh_token", refreshToken, "client_id", azureAuthDetails.getString("CLIENT_ID") , "client_secret", azureAuthDetails.getString("CLIENT_SECRET"), "scope", scopes, "grant_type", "refresh_token"};
            String endpoint = ACTIVE_DIRECTORY_ENDPOINT_URL + "common" + "/" + "oauth2/token";
            tokenResponse = HttpUtil.postHttpResponse(endpoint, query).getContentAsJSONObject();
            // The returned scope is kept for the next refresh and the new refresh token replaces
            // CODE; the old one is not kept anywhere.
            scopes = tokenResponse.getString("scope");
            row.set("CODE", tokenResponse.getString("refresh_token"));

            dataObject.updateRow(row);
        } catch (Exception e) {
            logger.log(Level.SEVERE,e.getMessage(),e);
        }
        // Runs even after a caught failure, saving whatever state the row reached; a
        // DataAccessException here propagates to the caller.
        CommonUtil.getPersistence().update(dataObject);

        return tokenResponse;

    }

    /**
     * Fetches the tenant's domains in one GET and upserts them into O365Domains for this
     * directory, keyed by the mapped DOMAIN_NAME. Every touched row gets the current SYNC_ID, and
     * rows for domains absent from the response are left as they are. A non-success response marks
     * the sync row failed.
     */
    public static void fetchAndUpdateDomains(Long directoryId, Row syncDetailsRow, JSONObject authenticationDetails) {
        Long syncId = (Long) syncDetailsRow.get("SYNC_ID");
        ArrayList<String> params = new ArrayList<String>();
        JSONObject headers = new JSONObject();

        try {
            Persistence persistence = CommonUtil.getPersistence();

            // The mapping turns each JSON domain into per-column entries; the DOMAIN_NAME entry
            // carries its value under DIRECTORY_COLUMN_VALUE, which is what the lookup below
            // matches on.
            DataObject columnDataDetails = DBUtil.getDataObject("IDMFDirectoryColumnsDetails", "DIRECTORY_SYNC_NAME",IDMAzureHandler.AZURE_DOMAINS);

            String restApiURL = IDMDirectoryHandler.getRestApiURL(IDMAzureHandler.AZURE_DOMAINS, headers,params);
            HttpUtil.HttpResult httpResponse = IDMDirectoryUtils.executeGet(restApiURL, authenticationDetails.getString("access_token"), null);

            // All domain rows of the directory are loaded once so each response entry is matched
            // in memory instead of by a query per domain.
            DataObject domainsDataObject = persistence.get("O365Domains", new Criteria(Column.getColumn("O365Domains", "DIRECTORY_ID"), directoryId, QueryConstants.EQUAL));

            if (httpResponse.isSuccess()) {
                JSONObject domainsResponse = httpResponse.getContentAsJSONObject();
                JSONArray domains = domainsResponse.getJSONArray("value");

                for (int i = 0; i < domains.length(); i++) {
                    JSONObject domain = domains.getJSONObject(i);

                    JSONObject domainData = IDMDataHandler.objectToColumnJSONObject(domain, columnDataDetails);
                    Row row = domainsDataObject.getRow("O365Domains", new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domainData.getJSONObject("DOMAIN_NAME").get("DIRECTORY_COLUMN_VALUE"), QueryConstants.EQUAL));

                    Row domainRow = (row == null) ? new Row("O365Domains") : row;
                    domainRow.set("SYNC_ID", syncId);
                    IDMDirectoryHandler.objectsToRows(domainData, domainRow);

                    if (row == null) {
                        // DIRECTORY_ID is set only on new rows; existing ones already belong to
                        // this directory through the load criteria.
                        domainRow.set("DIRECTORY_ID", directoryId);
                        domainsDataObject.addRow(domainRow);
                    } else {
                        domainsDataObject.updateRow(domainRow);
                    }
                }
                // A single update after the loop saves all additions and changes together.
                persistence.update(domainsDataObject);

            } else {
                logger.log(Level.SEVERE, httpResponse.toString());
                handleSyncFailure(syncDetailsRow, httpResponse.getContentAsJSONObject());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,e.getMessage(),e);
        }
    }


    public static void addOrUpdateUserData(Long directoryId, Row syncDetailsRow, Long scheduleId, JSONObject authenticationDetails, Boolean isDeltaSync, String refreshTokenId) {
        try {
            Long syncId = (Long) syncDetailsRow.get("SYNC_ID");
            Persistence persistence = CommonUtil.getPersistence();

            // One IDMFDirectoryDeltaTokens row per directory and AZURE_USERS report type holds the
            // last delta token; a new unsaved row is prepared when none exists.
            Criteria deltaCriteria = new Criteria(new Column("IDMFDirectoryDeltaTokens", "DIRECTORY_ID"), directoryId, QueryConstants.EQUAL);
            DataObject deltaDO = persistence.get("IDMFDirectoryDeltaTokens", deltaCriteria.and(new Criteria(new Column("IDMFDirectoryDeltaTokens", "SYNC_REPORTS_TYPE"), IDMDirectoryHandler.SYNC_REPORTS_TYPE.AZURE_USERS, QueryConstants.EQUAL)));
            Row deltaRow = new Row("IDMFDirectoryDeltaTokens");
            if (deltaDO.containsTable("IDMFDirectoryDeltaTokens")) {
                deltaRow = deltaDO.getFirstRow("IDMFDirectoryDeltaTokens");
            }

            DataObject columnDataDetails = DBUtil.getDataObject("IDMFDirectoryColumnsDetails", "DIRECTORY_SYNC_NAME", IDMAzureHandler.AZURE_USERS);
            String usersSkipToken = null;
            ArrayList<String> params = new ArrayList<String>();
            JSONObject headers = new JSONObject();

            String restApiName = isDeltaSync ? AZURE_USERS_DELTA : AZURE_USERS;
            // Verified domains keyed by lowercase name, passed with every user so password expiry
            // can be computed per domain.
            JSONObject domains = getAADDomainObject(directoryId);
            String restApiURL = IDMDirectoryHandler.getRestApiURL(restApiName, headers,params);
            // Base against which the next and delta links are resolved, whether they are relative
            // or absolute.
            URL baseURL = new URL(restApiURL);
            // A delta sync with no saved token sends no $deltatoken, so the first request carries
            // only the params from getRestApiURL.
            if (isDeltaSync && deltaDO.containsTable("IDMFDirectoryDeltaTokens")) {
                params.add("$deltatoken");
                params.add((String) deltaRow.get("TOKEN"));
            }
            do {
                HttpUtil.HttpResult httpResponse = IDMDirectoryUtils.executeGet(restApiURL, authenticationDetails.getString("access_token"), headers, params);
                JSONObject respObj = httpResponse.getContentAsJSONObject();
                // An expired access token is recognised by status 401 plus the message text; a new
                // token set is fetched with the given data store's refresh token, and continue
                // jumps to the loop condition, skipping the rest of this pass.
                if (httpResponse.getStatus() == 401 && respObj.has("error")) {
                    JSONObject error = respObj.getJSONObject("error");
                    if (error.has("message") && error.getString("message").contains("Access token has expired")) {
                        logger.log(Level.INFO, "Access Token expired :: {0}", error.getString("message"));
                        authenticationDetails = getAuthentication(refreshTokenId);
                        continue;
                    }
                }
                // Any other failure marks the sync row failed and stops paging; pages already
                // saved remain.
                if (!httpResponse.isSuccess()) {
                    logger.log(Level.SEVERE, httpResponse.toString());
                    handleSyncFailure(syncDetailsRow, respObj);
                    break;
                }

                // The next request's params are rebuilt from the link's query, keeping the first
                // value of each key in the map's order. For a query of $top=100&$skiptoken=abc,
                // params hold $top, 100, $skiptoken, abc and usersSkipToken becomes abc, which
                // keeps the loop going.
                if (respObj.has("@odata.nextLink")) {
                    params = new ArrayList<String>();
                    URL nextURL = new URL(baseURL, respObj.getString("@odata.nextLink"));
                    usersSkipToken = HttpUtil.splitQuery(nextURL).get("$skiptoken").get(0);
                    for (Map.Entry<String, List<String>> entry : HttpUtil.splitQuery(nextURL).entrySet()) {
                        params.add(entry.getKey());
                        params.add(entry.getValue().get(0));
                    }
                } else {
                    usersSkipToken = null;
                }

                // The $deltatoken is saved as soon as the link appears, together with the current
                // SYNC_ID, inserting the token row the first time.
                if (respObj.has("@odata.deltaLink")) {
                    URL deltaURL = new URL(baseURL, respObj.getString("@odata.deltaLink"));
                    deltaRow.set("SYNC_ID", syncId);
                    deltaRow.set("TOKEN", HttpUtil.splitQuery(deltaURL).get("$deltatoken").get(0));
                    if (deltaDO.containsTable("IDMFDirectoryDeltaTokens")) {
                        deltaDO.updateRow(deltaRow);
                    } else {
                        deltaRow.set("DIRECTORY_ID", directoryId);
                        deltaRow.set("SYNC_REPORTS_TYPE", IDMDirectoryHandler.SYNC_REPORTS_TYPE.AZURE_USERS);
                        deltaDO.addRow(deltaRow);
                    }
                    persistence.update(deltaDO);
                }

                JSONArray users = respObj.getJSONArray("value");
                logger.log(Level.INFO, "Users in this batch :: " + users.length());

                // Existing O365Users rows for the ids in this page, or an empty data object, so
                // the page's new and changed rows are saved in one update.
                DataObject usersDataObject = getUsersDataObject(users, directoryId);

                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.getJSONObject(i);

                    try {
                        JSONObject additionalData = new JSONObject().put("DOMAINS", domains).put("ROW", user);

                        JSONObject userData = IDMDataHandler.objectToColumnJSONObject(user, columnDataDetails, additionalData);
                        Row userRow;
                        // A full sync adds a new row for every user without matching it against
                        // the loaded rows.
                        if (!isDeltaSync) {
                            userRow = new Row("O365Users");
                            userRow.set("SYNC_ID", syncId);
                            userRow.set("DIRECTORY_ID", directoryId);
                            IDMDirectoryHandler.objectsToRows(userData, userRow);
                            usersDataObject.addRow(userRow);
                        } else {
                            // The delta upsert matches on the mapped OBJECT_ID within this
                            // directory among the rows loaded for this page.
                            Criteria crit = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), userData.getJSONObject("OBJECT_ID").get("DIRECTORY_COLUMN_VALUE"), QueryConstants.EQUAL);
                            crit = crit.and(new Criteria(Column.getColumn("O365Users", "DIRECTORY_ID"), directoryId, QueryConstants.EQUAL));
                            Row row = usersDataObject.getRow("O365Users", crit);
                            userRow = (row == null) ? new Row("O365Users") : row;
                            userRow.set("SYNC_ID", syncId);
                            IDMDirectoryHandler.objectsToRows(userData, userRow);
                            // An entry whose mapping leaves USER_PRINCIPAL_NAME empty is skipped,
                            // so it is neither added nor marked for update.
                            if (userRow.get("USER_PRINCIPAL_NAME") == null) {
                                continue;
                            }
                            if (row == null) {
                                userRow.set("DIRECTORY_ID", directoryId);
                                usersDataObject.addRow(userRow);
                            } else {
                                usersDataObject.updateRow(userRow);
                            }
                        }
                            // Only users not flagged deleted are handed to handleSyncedUser
                            // together with the schedule id.
                            if(!(Boolean)userRow.get("IS_DELETED")) {
                                IDMDirectoryUtils.handleSyncedUser(scheduleId, (String)userRow.get("USER_PRINCIPAL_NAME"), (String)userRow.get("DISPLAY_NAME"), userRow);
                            }
                    } catch (Exception e) {
                        // A failure on one user is logged and the loop moves on, so one bad entry
                        // does not stop the page.
                        logger.log(Level.SEVERE,e.getMessage(),e);
                    }
                }
                persistence.update(usersDataObject);
            } while (usersSkipToken != null);

            // Deleted users are fetched only after a full sync whose status was not set to failure
            // while paging.
            if (!isDeltaSync && !(syncDetailsRow.get("SYNC_STATUS").equals(IDMDirectoryHandler.SYNC_STATUS.FAILURE))) {
                fetchAndUpdateDeletedUsers(directoryId, syncDetailsRow, authenticationDetails, domains);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,e.getMessage(),e);
        }
    }


    /**
     * Builds a map from lowercase domain name to DOMAIN_ID and, for managed domains, EXPIRE_DAYS,
     * covering the directory's verified domains. EXPIRE_DAYS comes from the domain itself or the
     * closest parent suffix among the loaded rows: for sales.eu.corp with no value, eu.corp and
     * then corp are tried, stopping at the first with EXPIRE_DAYS. If none has one, the entry has
     * no EXPIRE_DAYS. Errors are logged and the map built so far is returned.
     */
    private static JSONObject getAADDomainObject(Long directoryId) {
        JSONObject domainNameVsAttrs = new JSONObject();
        try {
            // Only rows whose STATUS holds exactly this key string are loaded.
            Criteria crit = new Criteria(Column.getColumn("O365Domains", "STATUS"), "idmf.domain.column.domain_status.verified", QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("O365Domains", "DIRECTORY_ID"), directoryId, QueryConstants.EQUAL));
            DataObject domainsDataObject = CommonUtil.getPersistence().get("O365Domains", crit);
            if (!domainsDataObject.isEmpty()) {
                Iterator iterator = domainsDataObject.getRows("O365Domains");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    JSONObject domain = new JSONObject().put("DOMAIN_ID", row.get("UNIQUE_ID"));
                    String domainName = ((String) row.get("DOMAIN_NAME")).toLowerCase();
                    if (row.get("AUTHENTICATION").toString().equalsIgnoreCase(AZURE_AUTHENTICATION_MANAGED)) {
                        Object validityPeriod = row.get("EXPIRE_DAYS");
                        if (validityPeriod == null) {
                            // fall back to the nearest parent domain that has an expiry set
                            while (domainName.contains(".")) {
                                domainName = domainName.substring(domainName.indexOf(".") + 1);
                                // Parents are searched only among the verified domains of this
                                // directory loaded above, not the whole table.
                                Row domainsRow = domainsDataObject.getRow("O365Domains", new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
                                if (domainsRow != null && domainsRow.get("EXPIRE_DAYS") != null) {
                                    domain.put("EXPIRE_DAYS", domainsRow.get("EXPIRE_DAYS"));
                                    break;
                                }
                            }
                        } else {
                            domain.put("EXPIRE_DAYS", validityPeriod);
                        }
                    }
                    domainNameVsAttrs.put(((String) row.get("DOMAIN_NAME")).toLowerCase(), domain);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting AAD Domain Object :: " + e.getMessage(),e);
        }
        return domainNameVsAttrs;
    }


    /**
     * Fetches deleted users with one request and adds each as a new O365Users row with IS_DELETED
     * set, using the same column mapping and domain map as active users. Rows go into a fresh data
     * object, so none is matched against existing rows. Only the value array of that one response
     * is read. A non-success response marks the sync row failed.
     */
    private static void fetchAndUpdateDeletedUsers(Long directoryId, Row syncDetailsRow, JSONObject authenticationDetails, JSONObject domains) {
        Long syncId = (Long) syncDetailsRow.get("SYNC_ID");
        DataObject usersDataObject = new WritableDataObject();
        ArrayList<String> params = new ArrayList<String>();
        JSONObject headers = new JSONObject();

        try {
            String restApiURL = IDMDirectoryHandler.getRestApiURL(IDMAzureHandler.AZURE_DELETED_USERS, headers,params);
            HttpUtil.HttpResult httpResponse = IDMDirectoryUtils.executeGet(restApiURL, authenticationDetails.getString("access_token"), headers, params);
            if (httpResponse.isSuccess()) {

                DataObject columnDataDetails = DBUtil.getDataObject("IDMFDirectoryColumnsDetails", "DIRECTORY_SYNC_NAME", IDMAzureHandler.AZURE_USERS);
                JSONObject respObj = httpResponse.getContentAsJSONObject();
                JSONArray users = respObj.getJSONArray("value");

                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.getJSONObject(i);
                    JSONObject additionalData = new JSONObject().put("DOMAINS", domains).put("ROW", user);
                    JSONObject userData = IDMDataHandler.objectToColumnJSONObject(user, columnDataDetails, additionalData);
                    Row userRow = new Row("O365Users");
                    userRow.set("SYNC_ID", syncId);
                    userRow.set("DIRECTORY_ID", directoryId);
                    userRow.set("IS_DELETED", true);
                    IDMDirectoryHandler.objectsToRows(userData, userRow);
                    usersDataObject.addRow(userRow);
                }
                CommonUtil.getPersistence().update(usersDataObject);
            } else {
                logger.log(Level.SEVERE, httpResponse.toString());
                handleSyncFailure(syncDetailsRow, httpResponse.getContentAsJSONObject());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,e.getMessage(),e);
        }
    }



    /**
     * Marks the sync row as failed and, when the response has error.message, stores the message as
     * a one-element JSON array string; for example, Insufficient privileges becomes ["Insufficient
     * privileges"]. A response without an error message keeps the previous status message. Only
     * the in-memory row changes; saving it is left to the caller.
     */
    public static void handleSyncFailure (Row syncDetailsRow, JSONObject respObj) throws JSONException {
        if (respObj.has("error")) {
            JSONObject error = respObj.getJSONObject("error");
            if (error.has("message")) {
                JSONArray errorArray = new JSONArray();
                errorArray.put(error.getString("message"));
                syncDetailsRow.set("SYNC_STATUS_MESSAGE", errorArray.toString());
            }
        }
        syncDetailsRow.set("SYNC_STATUS", IDMDirectoryHandler.SYNC_STATUS.FAILURE);
    }

    public static Criteria getActiveUsersCriteria(Long appConfigId) {
        return getUsersCriteria(appConfigId, false);
    }

    public static Criteria getDeletedUsersCriteria(Long directoryID) {
        return getUsersCriteria(directoryID, true);
    }

    /**
     * Filters APFDiscAADUserDetails by APP_CONFIG_ID and the IS_DELETED flag;
     * getDeletedUsersCriteria passes its directoryID argument into this same APP_CONFIG_ID filter.
     */
    public static Criteria getUsersCriteria(Long appConfigId, Boolean isDeleted) {
        Criteria usersCriteria = new Criteria(Column.getColumn("APFDiscAADUserDetails", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
        usersCriteria = usersCriteria.and(new Criteria(Column.getColumn("APFDiscAADUserDetails", "IS_DELETED"), isDeleted, QueryConstants.EQUAL));
        return usersCriteria;
    }

    /**
     * Copies the name fields from the user row into the JSON object, changing it in place, before
     * handing it to updateLicensedUserDetails.
     */
    public static void updateLicensedAzureUserDetails(Row userRow, JSONObject userObject) {
        convertAzureUserAsIDMUser(userRow, userObject);
        IDMUserHandler.updateLicensedUserDetails(userObject);
    }

    /**
     * Null row values go straight to put, and org.json removes the key when put is given null.
     */
    public static void convertAzureUserAsIDMUser(Row userRow, JSONObject userObject) {
        userObject.put("FIRST_NAME", userRow.get("FIRST_NAME"));
        userObject.put("LAST_NAME", userRow.get("LAST_NAME"));
        userObject.put("DISPLAY_NAME", userRow.get("DISPLAY_NAME"));
    }

    /**
     * Loads the directory's existing O365Users rows whose OBJECT_ID matches the id of any user in
     * the page, using one IN query. When none match, a new writable data object is returned so the
     * caller can still add rows and save them.
     */
    public static DataObject getUsersDataObject(JSONArray users, Long directoryID) throws DataAccessException {
        ArrayList<Object> objectGuidList = new ArrayList<Object>();
        for (int i = 0; i < users.length(); i++) {
            JSONObject userDetails = users.getJSONObject(i);
            objectGuidList.add(userDetails.get("id"));
        }
        // The ids are copied into a String array for the IN criteria, so each id value must be a
        // String.
        Object objectIDs[] = objectGuidList.toArray(new String[objectGuidList.size()]);
        Criteria criteria = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), objectIDs, QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("O365Users", "DIRECTORY_ID"), directoryID, QueryConstants.EQUAL));
        DataObject usersDataObject = CommonUtil.getPersistence().get("O365Users", criteria);
        if (!usersDataObject.containsTable("O365Users")) {
            usersDataObject = new WritableDataObject();
        }
        return usersDataObject;
    }

    /**
     * Computes the password expiry as epoch milliseconds: the timestamp in dataValue plus the
     * EXPIRE_DAYS of the user's UPN domain. With EXPIRE_DAYS 90, 7,776,000,000 ms are added to the
     * parsed instant. JSONObject.NULL is returned for a null or empty value, missing additional
     * data, EXPIRE_DAYS of 0 or absent (optInt gives 0) or Integer.MAX_VALUE, or a non-positive
     * result. The part after @ is lowercased to match the keys built by getAADDomainObject, and
     * getJSONObject throws if that domain is not in the map.
     */
    public static Object getAADPasswordExpiryDate (Object dataValue, JSONObject additionalData) throws Exception {
        if (dataValue != null && additionalData != null && !((String)dataValue).isEmpty()) {
            JSONObject domains = additionalData.getJSONObject("DOMAINS");
            JSONObject rowObject = additionalData.getJSONObject("ROW");
            String upn = rowObject.optString("userPrincipalName", null);
            String domain = upn.substring(upn.indexOf("@") + 1).toLowerCase();
            int pwdExpiresIn = domains.getJSONObject(domain).optInt("EXPIRE_DAYS");
            if (pwdExpiresIn != 0 && pwdExpiresIn < Integer.MAX_VALUE) {
                DateTime date = DateTime.parse((String) dataValue);
                long timeLong = date.toDate().getTime() + TimeUnit.DAYS.toMillis(pwdExpiresIn);
                if (timeLong > 0) {
                    return timeLong;
                }
            }
        }
        return JSONObject.NULL;
    }
}
