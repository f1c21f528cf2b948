/*
 * Stores Slack authentication records in IDMFDataStore, checks that a Slack team is not already
 * bound to a directory, and pulls Slack users page by page into IDMFSlackUsers. createAuthToken
 * creates the datastore row whose id is later passed to verifyTeamID and getAuthentication.
 * getAuthentication builds the object holding "access_token", which addOrUpdateUserData reads for
 * every request. The user sync either inserts each fetched member (full sync) or matches by
 * USER_ID and rewrites rows whose UPDATED_DATE changed (delta sync), then hands rows that are not
 * always-active and not deleted to the shared synced-user handling. The criteria helpers select a
 * directory's active or deleted rows.
 */
package com.calvodex.idmf.fw.directory.slack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDMSlackHandler {

    private static Logger logger = Logger.getLogger(IDMSlackHandler.class.getName());

    // LOGIN PARAMS
    public static final String LOGIN_URL = "https://slack.com";
    public static final String GRANT_AUTHORIZATION = "/oauth/authorize";
    public static final String GRANT_TOKEN = "/api/oauth.access";

    // IDMFDataStore PARAMS
    public static final String SLACK_AUTH_TOKEN_ID = "SLACK_AUTH_TOKEN_ID";
    public static final String TEAM_ID = "TEAM_ID";
    public static final String SLACK_AUTH_TOKEN = "slack-auth-token";
    public static final String WORKSPACE_NAME = "WORKSPACE_NAME";

    // DIRECTORY TYPE
    public static final String SLACK = "Slack";

    // DIRECTORY NAME
    public static final String DIRECTORY_NAME = "DIRECTORY_NAME";

    // SLACK REST APIS
    public static final String SLACK_API_TEST = "SLACK_API_TEST";
    public static final String SLACK_USERS = "SLACK_USERS";

    /**
     * Inserts an IDMFDataStore row typed Slack and returns its UNIQUE_ID as a string, then stores
     * IS_MODIFY, plus the directory display name when modifying, as datastore params. Returns null
     * if the insert or anything before it throws, for example when "attributes" is missing; if
     * only the params update fails, the id is still returned.
     */
    public static String createAuthToken(JSONObject data) {
        String id = null;
        try {
            JSONObject attributes = data.getJSONObject("attributes");
            boolean isModify = attributes.optBoolean("IS_MODIFY");
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("IDMFDataStore");
            row.set("DATASTORE_TYPE", SLACK);
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
            // Read only after the add call, because the key is assigned when the row is inserted.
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
     * Throws status code 1100300 when the TEAM_ID param stored for this datastore equals the
     * PARAM_VALUE of any IDMFDirectoryParams row, whatever that row's param name. If no TEAM_ID
     * param exists, it returns without throwing. Data access errors are logged and swallowed, so
     * the check then passes.
     */
    public static void verifyTeamID(Long authTokenID) throws BaseStatusCode {
        try {
            Criteria keyCrit = new Criteria(Column.getColumn("IDMFDataStoreParams", "PARAM_NAME"), TEAM_ID, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("IDMFDataStoreParams", keyCrit.and(new Criteria(Column.getColumn("IDMFDataStoreParams", "DATASTORE_ID"), authTokenID, QueryConstants.EQUAL)));
            if(dataObject.containsTable("IDMFDataStoreParams")){
                Row r = dataObject.getFirstRow("IDMFDataStoreParams");
                // A null criteria loads every IDMFDirectoryParams row; the match against the team
                // id is done in memory on the next lines.
                DataObject dataObj = CommonUtil.getPersistence().get("IDMFDirectoryParams", (Criteria) null);
                    if(dataObj.containsTable("IDMFDirectoryParams")){
                        Row row = dataObj.getRow("IDMFDirectoryParams", new Criteria(Column.getColumn("IDMFDirectoryParams", "PARAM_VALUE"), r.get("PARAM_VALUE").toString(), QueryConstants.EQUAL));
                        if(row!=null) {
                            throw BaseStatusCode.getBaseStatusCode(1100300);
                        }
                    }
            }
        } catch (DataAccessException dae) {
            logger.log(Level.SEVERE, dae.getMessage(), dae);
        }
    }

    /**
     * getRestApiURL fills the header object and query parameter list for the SLACK_API_TEST
     * endpoint, and both are sent with the token. Any error is logged and the result is null.
     */
    public static JSONObject getApiTestObject(String accessToken) {
        JSONObject apiTestObject = null;
        ArrayList<String> paramsList = new ArrayList<>();
        JSONObject headersList = new JSONObject();
        try {
            String authRestApiURL = IDMDirectoryHandler.getRestApiURL(SLACK_API_TEST, headersList, paramsList);
            apiTestObject = IDMDirectoryUtils.executeGet(authRestApiURL, accessToken, headersList, paramsList).getContentAsJSONObject();
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return apiTestObject;
    }

    /**
     * The token is the CODE column of the datastore row. On any failure the returned object is
     * empty, so a later getString("access_token") throws a JSONException.
     */
    public static JSONObject getAuthentication(Long datastoreId) {
        JSONObject resp = new JSONObject();
        try {
            DataObject dataObject = DBUtil.getDataObject("IDMFDataStore", "UNIQUE_ID", datastoreId);
            Row r = dataObject.getFirstRow("IDMFDataStore");
            resp.put("access_token", r.get("CODE"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return resp;
    }

    /**
     * Fetches Slack members one page per request and writes the rows changed on each page before
     * fetching the next. isDeltaSync picks insert-all (false) or match-and-update (true). Errors
     * for a single member are logged and that member is skipped; any other error ends the whole
     * sync quietly through the outer catch.
     */
    public static void addOrUpdateUserData(Long directoryId, Long syncId, Long scheduleId, JSONObject authentication, Boolean isDeltaSync) {
        try {
            Persistence orgPersistence = CommonUtil.getPersistence();
            // Column mapping used to turn each member's JSON into column values.
            DataObject columnDataDetails = DBUtil.getDataObject("IDMFDirectoryColumnsDetails", "DIRECTORY_SYNC_NAME", SLACK_USERS);
            // Loads this directory's existing rows once. New and changed rows collect in this same
            // object across pages, and delta lookups search it, so members added on an earlier
            // page are found too.
            DataObject usersDataObject = DBUtil.getDataObject("IDMFSlackUsers", "DIRECTORY_ID", directoryId);

            String nextCursor = null;
            ArrayList<String> params = new ArrayList<>();
            JSONObject headers = new JSONObject();
            String restApiURL = IDMDirectoryHandler.getRestApiURL(SLACK_USERS, headers, params);

            // The loop ends when a successful page returns an empty next_cursor.
            do {
                HttpUtil.HttpResult httpResponse = IDMDirectoryUtils.executeGet(restApiURL, authentication.getString("access_token"), headers,  params);
                if (httpResponse.isSuccess()) {
                    JSONObject respObj = httpResponse.getContentAsJSONObject();

                    // An empty next_cursor string marks the last page.
                    String cursor = respObj.getJSONObject("response_metadata").getString("next_cursor");
                    if (!cursor.equals("")) {
                        // params holds alternating names and values, so the cursor value always
                        // sits right after its "cursor" key.
                        if (params.contains("cursor")) {
                            // drop the previous cursor key and the raw value that follows it
                            int cursorIndex = params.indexOf("cursor");
                            params.remove(cursorIndex + 1);
                            // The value at index+1 is removed before the key: for
                            // ["cursor","abc"], removing index 1 and then index 0 clears both,
                            // while the reverse order would shift "abc" into index 0 and leave it
                            // behind.
                            params.remove(cursorIndex);
                        }
                        // nextCursor only keeps the loop going; the raw cursor, not this encoded
                        // form, is what goes into params.
                        nextCursor = URLEncoder.encode(cursor, "UTF-8");
                        params.add("cursor");
                        params.add(cursor);
                    }
                    else {
                        nextCursor = null;
                    }

                    JSONArray users = respObj.getJSONArray("members");
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject user = users.getJSONObject(i);
                        try {
                            // Each entry of userData maps a column name to an object whose
                            // DIRECTORY_COLUMN_VALUE holds the value, as the lookups below read
                            // it.
                            JSONObject userData = IDMDataHandler.objectToColumnJSONObject(user, columnDataDetails);
                            Row userRow;
                            // In a full sync every member becomes a new row, without checking for
                            // existing rows.
                            if (!isDeltaSync) {
                                userRow = new Row("IDMFSlackUsers");
                                userRow.set("SYNC_ID", syncId);
                                userRow.set("DIRECTORY_ID", directoryId);
                                IDMDirectoryHandler.objectsToRows(userData, userRow);
                                usersDataObject.addRow(userRow);
                            } else {
                                // Delta sync: look for an already loaded row with the same
                                // USER_ID; if none is found, the member is inserted as in a full
                                // sync.
                                userRow = usersDataObject.getRow("IDMFSlackUsers", new Criteria(Column.getColumn("IDMFSlackUsers", "USER_ID"), userData.getJSONObject("USER_ID").get("DIRECTORY_COLUMN_VALUE"), QueryConstants.EQUAL));
                                if (userRow == null) {
                                    userRow = new Row("IDMFSlackUsers");
                                    userRow.set("SYNC_ID", syncId);
                                    userRow.set("DIRECTORY_ID", directoryId);
                                    IDMDirectoryHandler.objectsToRows(userData, userRow);
                                    usersDataObject.addRow(userRow);
                                } else {
                                    // A row is rewritten and restamped with the new SYNC_ID only
                                    // when the stored UPDATED_DATE differs from Slack's. For
                                    // example, 1700 stored and 1700 received leaves the row
                                    // untouched. A null stored value throws and skips the member.
                                    Long lastModifiedDate = userData.getJSONObject("UPDATED_DATE").getLong("DIRECTORY_COLUMN_VALUE");
                                    Long dbValue = (Long) userRow.get("UPDATED_DATE");
                                    if (!dbValue.equals(lastModifiedDate)) {
                                        userRow.set("SYNC_ID", syncId);
                                        IDMDirectoryHandler.objectsToRows(userData, userRow);
                                        usersDataObject.updateRow(userRow);
                                    }
                                }
                            }
                            // Only rows with IS_ALWAYS_ACTIVE null and IS_DELETED false reach
                            // handleSyncedUser. IS_DELETED must be non-null here, or unboxing
                            // throws and the member is skipped by the catch below.
                            if (userRow.get("IS_ALWAYS_ACTIVE") == null && !(Boolean) userRow.get("IS_DELETED")) {
                                IDMDirectoryUtils.handleSyncedUser(scheduleId, (String) userRow.get("EMAIL"), (String) userRow.get("FULL_NAME"), userRow);
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, e.getMessage(), e);
                        }
                    }
                    // Written once per page, after all of the page's members are processed.
                    orgPersistence.update(usersDataObject);
                } else {
                    // A failed response is only logged; nothing is thrown.
                    logger.log(Level.SEVERE, httpResponse.toString());
                }
            } while(nextCursor!= null);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    public static Criteria getActiveUsersCriteria(Long directoryID) {
        return getUsersCriteria(directoryID, false);
    }

    public static Criteria getDeletedUsersCriteria(Long directoryID) {
        return getUsersCriteria(directoryID, true);
    }

    /**
     * Active means IS_ALWAYS_ACTIVE is null and IS_DELETED is false. Deleted means IS_DELETED is
     * true, whatever IS_ALWAYS_ACTIVE holds. A null isDeleted throws on unboxing.
     */
    public static Criteria getUsersCriteria(Long directoryID, Boolean isDeleted) {
        Criteria usersCriteria = new Criteria(Column.getColumn("IDMFSlackUsers", "DIRECTORY_ID"), directoryID, QueryConstants.EQUAL);
        if (!isDeleted) {
            usersCriteria = usersCriteria.and(new Criteria(Column.getColumn("IDMFSlackUsers", "IS_ALWAYS_ACTIVE"), null, QueryConstants.EQUAL));
        }
        usersCriteria = usersCriteria.and(new Criteria(Column.getColumn("IDMFSlackUsers", "IS_DELETED"), isDeleted, QueryConstants.EQUAL));
        return usersCriteria;
    }

    /**
     * Fills the name fields from the Slack row first, so the licensed-user update receives them.
     */
    public static void updateLicensedSlackUserDetails(Row userRow, JSONObject userObject) {
        convertSlackUserAsIDMUser(userRow, userObject);
        IDMUserHandler.updateLicensedUserDetails(userObject);
    }

    /**
     * Writes into the caller's object, replacing any FIRST_NAME, LAST_NAME and DISPLAY_NAME
     * already there. DISPLAY_NAME comes from NORMALIZED_FULL_NAME.
     */
    public static void convertSlackUserAsIDMUser(Row userRow, JSONObject userObject) {
        userObject.put("FIRST_NAME", userRow.get("FIRST_NAME"));
        userObject.put("LAST_NAME", userRow.get("LAST_NAME"));
        userObject.put("DISPLAY_NAME", userRow.get("NORMALIZED_FULL_NAME"));
    }

}
