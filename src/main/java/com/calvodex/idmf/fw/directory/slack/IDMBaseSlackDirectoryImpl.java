/*
 * Implements the Slack-backed directory: it validates and names directory records from a stored
 * Slack auth token, answers user lookups from the IDMFSlackUsers table, builds the user queries
 * used for license management, and removes managed users when licenses are unassigned.
 * Authorization is two-step. createToken makes a data store record and returns an authorization
 * URL whose state is that record's id. updateToken is later called with that state plus a code or
 * an error, and records the access token, team id and workspace name in the same record. preAdd,
 * preUpdate, getDirectoryParams and getDirectoryName then read those stored parameters through
 * SLACK_AUTH_TOKEN_ID. getAuthenticationProperties throws here, so the token flow only works when
 * a subclass overrides it.
 */
package com.calvodex.idmf.fw.directory.slack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.api.json.IDMResources;
import com.calvodex.idmf.fw.directory.IDMAbstractDirectoryImpl;
import com.calvodex.idmf.fw.directory.IDMCloudDirectory;
import com.calvodex.idmf.fw.directory.IDMDirectoryHandler;
import com.calvodex.idmf.fw.directory.IDMDirectoryUtils;
import com.calvodex.idmf.fw.reports.IDMReportsHandler;
import com.calvodex.idmf.fw.user.IDMUserHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDMBaseSlackDirectoryImpl extends IDMAbstractDirectoryImpl implements IDMCloudDirectory {

    private static Logger logger = Logger.getLogger(IDMBaseSlackDirectoryImpl.class.getName());


    /**
     * Returns null when the request passes and an object with an errors array when it does not.
     * Only a BaseStatusCode thrown by verifyTeamID for the given SLACK_AUTH_TOKEN_ID produces an
     * error; its display text is used as a resource bundle key. If that lookup itself throws,
     * nothing is added and the request still passes. Requests without SLACK_AUTH_TOKEN_ID are not
     * checked.
     */
    @Override
    public JSONObject preAdd(JSONObject data) {
        JSONObject resp = null;
        try {
            JSONObject attributes = data.getJSONObject("attributes");
            if (attributes.has("SLACK_AUTH_TOKEN_ID")) {
                JSONArray errorsArr = new JSONArray();
                try {
                    IDMSlackHandler.verifyTeamID(attributes.getLong("SLACK_AUTH_TOKEN_ID"));
                } catch (BaseStatusCode idmStatusCode) {
                    try {
                        errorsArr.put(JSONAPIUtil.getErrorObject(I18N.getInstance().getBundle().getString(idmStatusCode.getDisplayText())));
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }
                }
                if (errorsArr.length() > 0) {
                    resp = new JSONObject();
                    resp.put("errors", errorsArr);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return resp;

    }

    /**
     * Matches on EMAIL across every directory, because no DIRECTORY_ID is given. A database
     * failure is logged and reported as false, so callers cannot tell it apart from "not found".
     */
    @Override
    public boolean isDirectoryUser(String loginName) {
        try {
            Row loginRow = (Row) DBUtil.getRowFromTable("IDMFSlackUsers", "EMAIL", loginName);
            if (loginRow == null) {
                return false;
            } else {
                return true;
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
    }

    /**
     * DIRECTORY_ID narrows the match only when it is non-null; otherwise the first row with that
     * EMAIL in any directory is used. LOGIN_NAME in the result echoes the caller's loginName
     * rather than the stored EMAIL. Null is returned for no match and for any exception.
     */
    @Override
    public JSONObject getDirectoryUser(String loginName, Long directoryId) {
        Criteria userCrit = new Criteria(Column.getColumn("IDMFSlackUsers", "EMAIL"), loginName, 0);
        if (directoryId != null) {
            userCrit = userCrit.and(new Criteria(Column.getColumn("IDMFSlackUsers", "DIRECTORY_ID"), directoryId, 0));
        }
        try {
            DataObject loginDO = CommonUtil.getPersistence().get("IDMFSlackUsers", userCrit);
            if (loginDO.isEmpty()) {
                return null;
            }
            Row loginRow = loginDO.getFirstRow("IDMFSlackUsers");

            if (loginRow == null) {
                return null;
            }
            JSONObject userObject = new JSONObject();
            userObject.put("LOGIN_NAME", loginName);
            userObject.put("DISPLAY_NAME", loginRow.get("DISPLAY_NAME"));
            userObject.put("FIRST_NAME", loginRow.get("FIRST_NAME"));
            userObject.put("LAST_NAME", loginRow.get("LAST_NAME"));
            return userObject;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Looks up by UNIQUE_ID and returns a narrower shape than the login-name overload. LOGIN_NAME
     * comes from EMAIL and DISPLAY_NAME from FULL_NAME, and there are no first or last name keys.
     */
    @Override
    public JSONObject getDirectoryUser(Long userId) {
        try {
            Row loginRow = (Row) DBUtil.getRowFromTable("IDMFSlackUsers", "UNIQUE_ID", userId);

            if (loginRow == null) {
                return null;
            }
            JSONObject userObject = new JSONObject();
            userObject.put("LOGIN_NAME", loginRow.get("EMAIL"));
            userObject.put("DISPLAY_NAME", loginRow.get("FULL_NAME"));
            return userObject;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Rejects a token change that points to a different workspace. The TEAM_ID stored for the new
     * SLACK_AUTH_TOKEN_ID is compared with oldAttributes.TEAM_ID, and a mismatch yields one error
     * built from status code 1100350. The caller must supply oldAttributes.TEAM_ID whenever
     * SLACK_AUTH_TOKEN_ID is present; otherwise the JSON lookup throws, is logged, and null (no
     * error) is returned.
     */
    @Override
    public JSONObject preUpdate(JSONObject data) {
        JSONObject resp = null;
        try {

            JSONObject attributes = data.getJSONObject("attributes");
            if (attributes.has("SLACK_AUTH_TOKEN_ID")) {
                JSONObject oldAttributes = data.getJSONObject("oldAttributes");
                DataObject dataObject = IDMDirectoryHandler.getDataStoreDataObject(String.valueOf(attributes.getLong("SLACK_AUTH_TOKEN_ID")));
                if (dataObject.containsTable("IDMFDataStore")) {
                    Row row = dataObject.getRow("IDMFDataStoreParams", new Criteria(Column.getColumn("IDMFDataStoreParams", "PARAM_NAME"), "TEAM_ID", 0));
                    if (!row.get("PARAM_VALUE").equals(oldAttributes.getString("TEAM_ID"))) {
                        resp = new JSONObject();
                        JSONArray errors = new JSONArray();
                        errors.put(JSONAPIUtil.getBaseErrorObject(BaseStatusCode.getBaseStatusCode(1100350).getDisplayText()));
                        resp.put("errors", errors);

                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return resp;
    }

    /**
     * Changes the caller's attributes object as well as building the result. The id from
     * relationships.slack-auth-token.data becomes SLACK_AUTH_TOKEN_ID, and DIRECTORY_PROVIDER is
     * set before the copy.
     */
    @Override
    public JSONObject getDirectoryParams(JSONObject data, JSONObject directoryDetails) {
        JSONObject directoryParams = new JSONObject();
        try {
            JSONObject attributes = data.getJSONObject("attributes");
            JSONObject relationships = data.getJSONObject("relationships");
            JSONObject authTokenInfo = relationships.getJSONObject("slack-auth-token").getJSONObject("data");
            Long refreshToken = authTokenInfo.getLong("id");
            attributes.put("SLACK_AUTH_TOKEN_ID", refreshToken);
            attributes.put("DIRECTORY_PROVIDER", "Slack");
            JSONObject dataStoreParams = IDMDirectoryHandler.getDataStoreParams(attributes.getLong("SLACK_AUTH_TOKEN_ID"));
            // TEAM_ID is read from the token's data store params, trimmed, and defaults to an
            // empty string. It is written before the attribute copy, so an incoming attribute
            // named TEAM_ID would overwrite it. Any exception returns whatever was filled in so
            // far.
            directoryParams.put("TEAM_ID",dataStoreParams.optString("TEAM_ID","").trim());
            for (final Iterator<String> it = attributes.keys(); it.hasNext(); ) {
                String key = it.next();
                directoryParams.put(key, attributes.get(key));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return directoryParams;
    }

    @Override
    public void postAdd(JSONObject data) {
        super.postAdd(data);
    }

    @Override
    public void postUpdate(JSONObject data) {
        super.postUpdate(data);
    }

    /**
     * Uses the WORKSPACE_NAME that updateToken stored for the token, so the name is null until
     * authorization has succeeded or when SLACK_AUTH_TOKEN_ID is absent.
     */
    @Override
    public String getDirectoryName(JSONObject data) {
        String directoryName = null;
        try {
            JSONObject attributes = data.getJSONObject("attributes");
            if (attributes.has("SLACK_AUTH_TOKEN_ID")) {
                DataObject dataObject = IDMDirectoryHandler.getDataStoreDataObject(String.valueOf(attributes.getLong("SLACK_AUTH_TOKEN_ID")));
                if (dataObject.containsTable("IDMFDataStore")) {
                    Row row = dataObject.getRow("IDMFDataStoreParams", new Criteria(Column.getColumn("IDMFDataStoreParams", "PARAM_NAME"), "WORKSPACE_NAME", 0));
                    directoryName = (String) row.get("PARAM_VALUE");
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return directoryName;
    }

    /**
     * SYNCHED_OBJECTS counts every IDMFSlackUsers row of the directory, with no active-user
     * filter, unlike getActiveUsersCount. The long count is narrowed to int.
     */
    @Override
    public void setAdditionalAttributes(Long directoryID, JSONObject attributes, JSONObject relationship, JSONArray included) {
        try {
            attributes.put("SYNCHED_OBJECTS", (int) DBUtilHandler.getTotalCount("IDMFSlackUsers", new Criteria(Column.getColumn("IDMFSlackUsers", "DIRECTORY_ID"), directoryID, 0)));
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
    }


    /**
     * Unassigns licenses for users chosen by a report filter. The filter is turned into a resource
     * query through the SLACK_USERS resource definition, and its criteria are combined with the
     * active-user criteria for this directory. Unlike the id and CSV variants it gathers no
     * remarks, so a fully successful run returns an empty object.
     */
    @Override
    public JSONObject unassignLicense(Long directoryID, JSONArray unassignLicenseFilter) {
        JSONObject resp = new JSONObject();
        JSONArray errors = new JSONArray();
        try {
            String resourceName = IDMResources.ResourceType.SLACK_USERS.getResType();
            Persistence persistence = CommonUtil.getPersistence();

            JSONObject requestParams = new JSONObject();
            requestParams.put("filter", unassignLicenseFilter);
            requestParams.put("RESOURCE_NAME", resourceName);
            Row dataModelRow = (Row) DBUtil.getRowFromTable("IDMFResources", "RESOURCE_NAME", resourceName);
            // The IDMFResources row is required; if no resource is registered under this name, the
            // null row throws here, is logged, and nothing is unassigned.
            requestParams.put("RESOURCE_ID", dataModelRow.get("RESOURCE_ID"));
            SelectQuery usersQuery = IDMReportsHandler.generateResourceQuery(requestParams);
            Criteria cri = usersQuery.getCriteria();
            Criteria usersCriteria = IDMSlackHandler.getActiveUsersCriteria(directoryID);
            usersCriteria = (cri == null) ? usersCriteria : cri.and(usersCriteria);
            usersQuery.addSelectColumn(Column.getColumn("IDMFSlackUsers", "*"));
            usersQuery.setCriteria(usersCriteria);
            DataObject userDataObject = persistence.get(usersQuery);

            if (!userDataObject.isEmpty()) {
                Row userRow = null;
                Iterator userItr = userDataObject.getRows("IDMFSlackUsers");
                while (userItr.hasNext()) {
                    userRow = (Row) userItr.next();
                    // Each matched user is deleted by EMAIL within this directory. A per-user
                    // failure is reported back in an ERROR key and collected, and the loop goes on
                    // with the remaining users.
                    JSONObject deletedUserDetails = IDMUserHandler.deleteUser(persistence, directoryID, (String) userRow.get("EMAIL"));
                    if(deletedUserDetails.has("ERROR")){
                        errors.put(JSONAPIUtil.getErrorObject(deletedUserDetails.getString("DISPLAY_NAME"), deletedUserDetails.getString("ERROR")));
                    }

                }
                if(errors.length()>0){
                    // When any user failed, one general error object is appended after the
                    // per-user ones.
                    errors.put(JSONAPIUtil.getBaseErrorObject("idmf.admin.manage_license.unassign_license.status_msg.error_occurred"));
                    resp.put("errors", errors);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return resp;
    }

    /**
     * The ids arrive as strings; a non-numeric entry makes parseLong throw, which is logged and
     * returns an empty response before any user is deleted. Ids with no matching row are skipped
     * silently. The query is not limited to directoryID, but deleteUser receives it.
     */
    @Override
    public JSONObject unassignLicenseToDirectoryUsers(Long directoryID, JSONArray userIDs) {
        JSONObject resp = new JSONObject();
        JSONArray errors = new JSONArray();
        try {
            Long[] users = new Long[userIDs.length()];
            for (int i = 0; i < userIDs.length(); i++) {
                users[i] = Long.parseLong(userIDs.getString(i));
            }
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            StringBuilder remarks = new StringBuilder();
            Persistence persistence = CommonUtil.getPersistence();
            SelectQuery usersQuery = new SelectQueryImpl(Table.getTable("IDMFSlackUsers"));
            usersQuery.addSelectColumn(Column.getColumn("IDMFSlackUsers", "*"));
            usersQuery.setCriteria(new Criteria(Column.getColumn("IDMFSlackUsers", "UNIQUE_ID"), users, 8));
            DataObject userDataObject = persistence.get(usersQuery);
            Row userRow = null;
            Iterator userItr = userDataObject.getRows("IDMFSlackUsers");
            while (userItr.hasNext()) {
                userRow = (Row) userItr.next();
                JSONObject deletedUserDetails = IDMUserHandler.deleteUser(persistence, directoryID, (String) userRow.get("EMAIL"));
                if(deletedUserDetails.has("ERROR")){
                    errors.put(JSONAPIUtil.getErrorObject(deletedUserDetails.getString("DISPLAY_NAME"), deletedUserDetails.getString("ERROR")));
                }else if(deletedUserDetails.has("DISPLAY_NAME")){
                    // Each successful deletion appends "name, " to remarks, so three successes
                    // give "A, B, C, " before the cleanup below.
                    remarks.append(deletedUserDetails.getString("DISPLAY_NAME")).append(", ");
                }
            }
            // Turns the list into readable text. For "A, B, C, " the trailing comma is at length-2
            // and is removed, giving "A, B, C ". The comma after B is then replaced by a space
            // plus the bundle's conjunction text, producing "A, B <conj> C ". A single name "A, "
            // ends as "A " with no conjunction.
            if (remarks.length() > 0) {
                int lastIndex = remarks.lastIndexOf(",");
                if(lastIndex == remarks.length()-2) {
                    remarks.deleteCharAt(lastIndex);
                }
                lastIndex = remarks.lastIndexOf(",");
                if(lastIndex>=0){
                    remarks.replace(lastIndex, (lastIndex+1), " "+rb.getString("idmf.common.conj.and"));
                }
                resp.put("remarks", remarks.toString());
            }
            if(errors.length()>0){
                errors.put(JSONAPIUtil.getBaseErrorObject("idmf.admin.manage_license.unassign_license.status_msg.error_occurred"));
                resp.put("errors", errors);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return resp;
    }

    /**
     * All IDMFSlackUsers rows of every directory are loaded once, and each email is then matched
     * in memory. An unknown email gets a no_such_user error keyed by that email. A found row is
     * deleted in directoryID through its stored EMAIL value. Remarks and errors are built the same
     * way as in unassignLicenseToDirectoryUsers.
     */
    @Override
    public JSONObject unassignLicenseToCSVUsers(Long directoryID, JSONArray emailIDs) {
        JSONObject resp = new JSONObject();
        JSONArray errors = new JSONArray();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            StringBuilder remarks = new StringBuilder();
            Persistence persistence = CommonUtil.getPersistence();
            SelectQuery usersQuery = new SelectQueryImpl(Table.getTable("IDMFSlackUsers"));
            usersQuery.addSelectColumn(Column.getColumn("IDMFSlackUsers", "*"));
            DataObject userDataObject = persistence.get(usersQuery);
            Row userRow = null;
            for (int i = 0; i < emailIDs.length(); i++) {
                String emailID = emailIDs.getString(i);
                // getRow returns one matching row, so when the same email exists in several
                // directories only one row's EMAIL is used.
                userRow = userDataObject.getRow("IDMFSlackUsers", new Criteria(Column.getColumn("IDMFSlackUsers", "EMAIL"), emailID, 0, false));
                if (userRow == null) {
                    errors.put(JSONAPIUtil.getErrorObject(emailID, "idmf.admin.manage_license.assign_license.status_msg.no_such_user"));

                } else {
                    JSONObject deletedUserDetails = IDMUserHandler.deleteUser(persistence, directoryID, (String) userRow.get("EMAIL"));
                    if(deletedUserDetails.has("ERROR")){
                        errors.put(JSONAPIUtil.getErrorObject(deletedUserDetails.getString("DISPLAY_NAME"), deletedUserDetails.getString("ERROR")));
                    }else if(deletedUserDetails.has("DISPLAY_NAME")){
                        remarks.append(deletedUserDetails.getString("DISPLAY_NAME")).append(", ");
                    }
                }
            }
            // The same comma cleanup as above: the trailing separator is dropped and the last
            // comma becomes the conjunction.
            if (remarks.length() > 0) {
                int lastIndex = remarks.lastIndexOf(",");
                if(lastIndex == remarks.length()-2) {
                    remarks.deleteCharAt(lastIndex);
                }
                lastIndex = remarks.lastIndexOf(",");
                if(lastIndex>=0){
                    remarks.replace(lastIndex, (lastIndex+1), " "+rb.getString("idmf.common.conj.and"));
                }
                resp.put("remarks", remarks.toString());
            }
            if(errors.length()>0){
                errors.put(JSONAPIUtil.getBaseErrorObject("idmf.admin.manage_license.unassign_license.status_msg.error_occurred"));
                resp.put("errors", errors);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return resp;
    }

    /**
     * Removes every user the deleted-users criteria select for this directory. Only the columns
     * the loop needs are fetched, and per-user results, including errors, are ignored.
     */
    @Override
    public void unassignLicenseToDeletedUsers(Long directoryID) {
        try {
            Persistence persistence = CommonUtil.getPersistence();
            SelectQuery deletedUsersQuery = new SelectQueryImpl(Table.getTable("IDMFSlackUsers"));
            deletedUsersQuery.setCriteria(IDMSlackHandler.getDeletedUsersCriteria(directoryID));
            deletedUsersQuery.addSelectColumn(Column.getColumn("IDMFSlackUsers", "UNIQUE_ID"));
            deletedUsersQuery.addSelectColumn(Column.getColumn("IDMFSlackUsers", "DIRECTORY_ID"));
            deletedUsersQuery.addSelectColumn(Column.getColumn("IDMFSlackUsers", "EMAIL"));
            DataObject userDataObject = persistence.get(deletedUsersQuery);
            Row userRow = null;
            Iterator<Row> usersItr = userDataObject.getRows("IDMFSlackUsers");

            while (usersItr.hasNext()) {
                userRow = usersItr.next();
                IDMUserHandler.deleteUser(persistence, directoryID, (String) userRow.get("EMAIL"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Builds the list query for users who exist in the directory but are not yet managed. It uses
     * the MANAGE_SLACK_USERS resource with a search, rather than the SLACK_USERS resource with a
     * filter. Any exception, including a missing resource row, is logged and null or a partly
     * built query is returned, so callers must handle null.
     */
    @Override
    public SelectQuery getUnmanagedUsersQuery(Long directoryID, JSONArray search) {
        String resourceName = IDMResources.ResourceType.MANAGE_SLACK_USERS.getResType();
        SelectQuery usersQuery = null;
        try {
            JSONObject requestParams = new JSONObject();
            requestParams.put("search", search);
            requestParams.put("RESOURCE_NAME", resourceName);
            Row dataModelRow = (Row) DBUtil.getRowFromTable("IDMFResources", "RESOURCE_NAME", resourceName);
            requestParams.put("RESOURCE_ID", dataModelRow.get("RESOURCE_ID"));
            usersQuery = IDMReportsHandler.generateResourceQuery(requestParams);
            Criteria cri = usersQuery.getCriteria();

            // The subquery lists LOGIN_NAME of IDMFUsers rows in this directory. It becomes a
            // derived column that EMAIL is compared against.
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("IDMFUsers"));
            subQuery.setCriteria(new Criteria(Column.getColumn("IDMFUsers", "DIRECTORY_ID"), directoryID, 0));
            subQuery.addSelectColumn(Column.getColumn("IDMFUsers", "LOGIN_NAME"));
            DerivedColumn loginNameCol = new DerivedColumn("LOGIN_NAME", subQuery);
            // Slack users whose email is not among the directory's managed login names
            Criteria criteria = new Criteria(Column.getColumn("IDMFSlackUsers", "EMAIL"), loginNameCol, 9, false);
            // The active-user restriction and the generated search criteria are ANDed on. The
            // generated criteria are added only when the resource query produced any.
            criteria = criteria.and(IDMSlackHandler.getActiveUsersCriteria(directoryID));
            if (cri != null) {
                criteria = criteria.and(cri);
            }

            usersQuery.setCriteria(criteria);

        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return usersQuery;
    }

    /**
     * Builds a query over active directory users whose projection is fixed regardless of the
     * resource definition. Every generated select column is removed, and only UNIQUE_ID, FULL_NAME
     * aliased as DISPLAY_NAME, and EMAIL aliased as LOGIN_NAME are added back. Callers can
     * therefore read the same keys that getDirectoryUser returns.
     */
    @Override
    public SelectQuery getManagedUnmanagedUsersQuery(Long directoryID, JSONArray filter) {
        SelectQuery usersQuery = null;
        try {
            String resourceName = IDMResources.ResourceType.SLACK_USERS.getResType();

            JSONObject requestParams = new JSONObject();
            requestParams.put("filter", filter);

            requestParams.put("RESOURCE_NAME", resourceName);
            Row dataModelRow = (Row) DBUtil.getRowFromTable("IDMFResources", "RESOURCE_NAME", resourceName);
            requestParams.put("RESOURCE_ID", dataModelRow.get("RESOURCE_ID"));
            usersQuery = IDMReportsHandler.generateResourceQuery(requestParams);
            Criteria cri = usersQuery.getCriteria();
            Criteria usersCriteria = IDMSlackHandler.getActiveUsersCriteria(directoryID);
            usersCriteria = (cri == null) ? usersCriteria : cri.and(usersCriteria);
            List<Column> selectedColumnList = usersQuery.getSelectColumns();
            for (Column selectedColumn : selectedColumnList) {
                usersQuery.removeSelectColumn(selectedColumn);
            }
            usersQuery.addSelectColumn(Column.getColumn("IDMFSlackUsers", "UNIQUE_ID"));
            usersQuery.addSelectColumn(Column.getColumn("IDMFSlackUsers", "FULL_NAME", "DISPLAY_NAME"));
            usersQuery.addSelectColumn(Column.getColumn("IDMFSlackUsers", "EMAIL", "LOGIN_NAME"));
            usersQuery.setCriteria(usersCriteria);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return usersQuery;
    }

    /**
     * Counts only rows that match the active-user criteria, so it can be lower than
     * SYNCHED_OBJECTS. This method has no catch, so failures reach the caller.
     */
    @Override
    public Integer getActiveUsersCount(Long directoryID) {
        return (int) DBUtilHandler.getTotalCount("IDMFSlackUsers", IDMSlackHandler.getActiveUsersCriteria(directoryID));
    }

    /**
     * Adds no Slack-specific handling; synced users are processed entirely by the parent
     * implementation.
     */
    @Override
    public void handleSyncedUser(Long syncId, String email, String userName, Row userRow) {
        super.handleSyncedUser(syncId, email, userName, userRow);
    }

    /*******************************************Authentication****************************************************************/
    @Override
    public JSONObject createToken(JSONObject data) {
        // The data store id from createAuthToken serves both as the returned resource id and as
        // the OAuth state. updateToken later uses that state to find the record. If
        // getAuthenticationProperties throws, the failure is logged after createAuthToken has
        // already run, and an empty object is returned.
        JSONObject response = new JSONObject();
        String TYPE = IDMResources.ResourceType.SLACK_AUTH_TOKEN.getResType();

        try {
            String id = IDMSlackHandler. createAuthToken(data);
            JSONObject respAttributes = new JSONObject();
            JSONObject slackAuthDetails = getAuthenticationProperties();
            slackAuthDetails.put("DATASTORE_ID", id);
            respAttributes.put("AUTHORIZATION_URL", getAuthorizationURL(slackAuthDetails));
            response.put("data", JSONAPIUtil.getResourceObject(TYPE, id, respAttributes));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception :: ", e);
        }
        return response;
    }

    /**
     * Requests only the read scope. The data store id is passed as the state value that the
     * authorization server returns with the callback.
     */
    public String getAuthorizationURL(JSONObject urlDetails) throws Exception {
        String id = urlDetails.getString("DATASTORE_ID");
        ArrayList<String> scope = new ArrayList<>();
        scope.add("read");
        return IDMDirectoryUtils.getAuthorizationUrl("https://slack.com", "/oauth/authorize", urlDetails.getString("CLIENT_ID"),
                id, scope, null, urlDetails.getString("REDIRECT_URI"));
    }


    /**
     * Handles the OAuth callback. The state identifies the data store record, and a code or an
     * error decides the outcome. Results go into the IDMFDataStore row (STATUS or CODE) and into
     * its params (TEAM_ID, WORKSPACE_NAME). An unknown state leaves everything untouched.
     */
    @Override
    public void updateToken(JSONObject request) {
        JSONObject data = new JSONObject();
        JSONArray errors = new JSONArray();
        String errorString = null;
        JSONObject attributes = new JSONObject();
        JSONObject excludes = new JSONObject();
        try {
            String id = request.getString("state");
            String code = request.optString("code",null);
            String error = request.optString("error",null);
            DataObject dataObject = IDMDirectoryHandler.getDataStoreDataObject(id);
            if (dataObject.containsTable("IDMFDataStore")) {
                Row r = dataObject.getFirstRow("IDMFDataStore");
                String accessToken = null;
                String teamId = null;
                JSONObject authTokenAttrs = new JSONObject();
                Iterator<Row> pit = dataObject.getRows("IDMFDataStoreParams");
                while (pit.hasNext()) {
                    Row pr = pit.next();
                    authTokenAttrs.put((String) pr.get("PARAM_NAME"), pr.get("PARAM_VALUE"));
                }
                if (code != null) {
                    ArrayList<String> paramsList = new ArrayList<>();
                    JSONObject headers = new JSONObject();
                    try {
                        JSONObject slackAuthDetails = getAuthenticationProperties();
                        // Exchanges the authorization code for an access token with the configured
                        // client id, secret and redirect URI. The redirect URI has to match the
                        // one used when building the authorization URL.
                        String []paramsArray = {"code", code, "client_id", slackAuthDetails.getString("CLIENT_ID"), "client_secret", slackAuthDetails.getString("CLIENT_SECRET"), "redirect_uri", slackAuthDetails.getString("REDIRECT_URI"), "grant_type", "authorization_code"};
                        JSONObject tokenObject = IDMDirectoryUtils.executePost("https://slack.com", "/api/oauth.access", paramsArray).getContentAsJSONObject();

                        accessToken = tokenObject.getString("access_token");
                        String restApiURL = IDMDirectoryHandler.getRestApiURL("SLACK_TEAM_DETAILS",headers,paramsList);

                        // Team details are fetched with the new access token. workspaceName falls
                        // back to an empty string when the response has no team object.
                        JSONObject teamObject = IDMDirectoryUtils.executeGet(restApiURL, accessToken, headers, paramsList).getContentAsJSONObject();
                        JSONObject teamDetails = teamObject.optJSONObject("team");
                        String workspaceName = teamDetails == null ? "" : teamDetails.optString("name");

                        // When the team call reports failure, its error text goes into STATUS and
                        // the access token is not stored. On success the token goes into CODE, and
                        // the team id and workspace name are saved as params for preUpdate and
                        // getDirectoryName to read.
                        if (!teamObject.getBoolean("ok")) {
                            String errType = teamObject.getString("error");
                            r.set("STATUS", errType);
                            logger.log(Level.SEVERE,errType,new Exception());
                        } else {
                            teamId = teamObject.getJSONObject("team").getString("id");
                            r.set("CODE", accessToken);
                            JSONObject params = new JSONObject();
                            params.put("TEAM_ID", teamId).put("WORKSPACE_NAME",workspaceName);
                            IDMDirectoryHandler.updateDataStoreParams(Long.parseLong(id), params);
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }

                } else {
                    // An access_denied callback is recorded as the display text of status code
                    // 1100330; any other error text is stored verbatim.
                    if(error.equals("access_denied"))
                        errorString =  BaseStatusCode.getBaseStatusCode(1100330).getDisplayText();
                    else
                      errorString = error;
                    r.set("STATUS",errorString);
                }
                // Saving happens once for both branches. Skipping it would discard the STATUS or
                // CODE set above, although the params written by updateDataStoreParams are stored
                // separately.
                dataObject.updateRow(r);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Always throws here, so createToken and updateToken cannot build URLs or exchange codes until
     * a subclass supplies CLIENT_ID, CLIENT_SECRET and REDIRECT_URI.
     */
    @Override
    public JSONObject getAuthenticationProperties() throws Exception {
        throw new Exception("Authentication Properties not specified");
    }

    /**
     * Fills userProps in place from the user's row in this directory, and leaves it unchanged when
     * there is no match. A missing first or last name falls back to FULL_NAME, so a row holding
     * only FULL_NAME "Ann Lee" yields "Ann Lee" for both FIRST_NAME and LAST_NAME.
     */
    @Override
    public void fillSCIMUserProps(JSONObject userProps, String loginName, Long directoryId) {
        try {
            Criteria usersCriteria = new Criteria(Column.getColumn("IDMFSlackUsers", "DIRECTORY_ID"), directoryId, 0);
            usersCriteria = usersCriteria.and(new Criteria(Column.getColumn("IDMFSlackUsers", "EMAIL"), loginName, 0, false));
            DataObject dataObject = CommonUtil.getPersistence().get("IDMFSlackUsers", usersCriteria);
            if (dataObject.containsTable("IDMFSlackUsers")) {
                Row r = dataObject.getFirstRow("IDMFSlackUsers");
                userProps.put("EMAIL", r.get("EMAIL"));
                userProps.put("FIRST_NAME",r.get("FIRST_NAME") == null ? r.get("FULL_NAME") :  r.get("FIRST_NAME"));
                userProps.put("LAST_NAME",r.get("LAST_NAME") == null ? r.get("FULL_NAME") : r.get("LAST_NAME"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * The directory is taken from the IDM user record for logonName, not from a parameter. Each
     * non-null entry of attributeList must be a column name of IDMFSlackUsers, because it is used
     * directly as the key for both the row and the result. An exception keeps the entries copied
     * so far, and an unknown user gives an empty object.
     */
    @Override
    public JSONObject getMappedUserDetails(Long loginId, String logonName, ArrayList attributeList) {
        JSONObject userObject = new JSONObject();
        try {
            JSONObject idmUser = IDMUserHandler.getIDMUser(logonName);
            if (idmUser != null) {
                Criteria userCrit = new Criteria(Column.getColumn("IDMFSlackUsers", "EMAIL"), logonName, 0, false);
                userCrit = userCrit.and(new Criteria(Column.getColumn("IDMFSlackUsers", "DIRECTORY_ID"), idmUser.getLong("DIRECTORY_ID"), 0));

                DataObject loginDO = CommonUtil.getPersistence().get("IDMFSlackUsers", userCrit);
                if (loginDO.containsTable("IDMFSlackUsers")) {
                    Row loginRow = loginDO.getFirstRow("IDMFSlackUsers");
                    for (Object attribute : attributeList) {
                        if (attribute != null) {
                            String attributeName = (String) attribute;
                            userObject.put(attributeName, loginRow.get(attributeName));
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return userObject;
    }

    /**
     * Names the table that every lookup and query in this class reads users from.
     */
    @Override
    public  String getDirectoryTableName(){
        return "IDMFSlackUsers";
    }
}
