/*
 * Connects a Zendesk account as a directory. It validates and names the directory from an OAuth
 * data store, answers user lookups and counts from the IDMFZendeskUsers table, and removes managed
 * users when licenses are unassigned. Setup runs createToken first, which builds an authorization
 * URL carrying the data store id. updateToken then handles the redirect: it exchanges the code for
 * an access token and stores the account owner id as the OWNER_ID data store parameter. preAdd,
 * preUpdate, getDirectoryName and getDirectoryParams later reach that data store through the
 * ZENDESK_AUTH_TOKEN_ID attribute. Most methods catch every exception, log it and return null, an
 * empty object or a partly filled result instead of throwing.
 */
package com.calvodex.idmf.fw.directory.zendesk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.idmf.fw.user.IDMManageUserHandler;
import com.calvodex.idmf.fw.user.IDMUserHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getAuthenticationProperties always throws in this class, so createToken and updateToken can only
 * complete in a subclass that overrides it. That override must return CLIENT_ID, CLIENT_SECRET and
 * REDIRECT_URI.
 */
public class IDMBaseZendeskDirectoryImpl extends IDMAbstractDirectoryImpl implements IDMCloudDirectory {

    private static Logger logger = Logger.getLogger(IDMBaseZendeskDirectoryImpl.class.getName());

    /**
     * Returns null when the request passes. When verifyOwnerID rejects the token id with a
     * BaseStatusCode, it returns an object whose errors array holds one localized message. Nothing
     * is checked when the attributes lack ZENDESK_AUTH_TOKEN_ID. A failure while localizing the
     * message leaves errorsArr empty, so the result is again null.
     */
    @Override
    public JSONObject preAdd(JSONObject data) {
        JSONObject resp = null;
        try {
            JSONObject attributes = data.getJSONObject("attributes");
            if (attributes.has("ZENDESK_AUTH_TOKEN_ID")) {
                JSONArray errorsArr = new JSONArray();
                try {
                    IDMZendeskHandler.verifyOwnerID(attributes.getLong("ZENDESK_AUTH_TOKEN_ID"));
                } catch (BaseStatusCode idmStatusCode) {
                    try {
                        errorsArr.put(JSONAPIUtil.getErrorObject(I18N.getInstance().getBundle().getString(idmStatusCode.getDisplayText())));
                        logger.log(Level.INFO, idmStatusCode.toString(), idmStatusCode);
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
            logger.log(Level.SEVERE, " Exception :: ", e);
        }
        return resp;
    }

    /**
     * True when any IDMFZendeskUsers row has this EMAIL, whatever its directory. A database error
     * counts as not a user.
     */
    @Override
    public boolean isDirectoryUser(String loginName) {
        try {
            Row loginRow = (Row) DBUtil.getRowFromTable("IDMFZendeskUsers", "EMAIL", loginName);
            if (loginRow == null) {
                return false;
            }
            return true;
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Matches EMAIL, and also DIRECTORY_ID when directoryId is not null, so a null id searches
     * every directory and the first matching row wins. LOGIN_NAME echoes the argument rather than
     * the stored value, and DISPLAY_NAME is the stored USER_NAME. Null means either no row or a
     * failed lookup.
     */
    @Override
    public JSONObject getDirectoryUser(String loginName, Long directoryId) {
        Criteria userCrit = new Criteria(Column.getColumn("IDMFZendeskUsers", "EMAIL"), loginName, QueryConstants.EQUAL);
        if (directoryId != null) {
            userCrit = userCrit.and(new Criteria(Column.getColumn("IDMFZendeskUsers", "DIRECTORY_ID"), directoryId, QueryConstants.EQUAL));
        }
        try {
            DataObject loginDO = CommonUtil.getPersistence().get("IDMFZendeskUsers", userCrit);
            if (loginDO.isEmpty()) {
                return null;
            }
            Row loginRow = loginDO.getFirstRow("IDMFZendeskUsers");
            if (loginRow == null) {
                return null;
            }
            JSONObject userObject = new JSONObject();
            userObject.put("LOGIN_NAME", loginName);
            userObject.put("DISPLAY_NAME", loginRow.get("USER_NAME"));
            return userObject;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns the same JSON shape as the login-name overload, but looks the row up by UNIQUE_ID
     * and takes LOGIN_NAME from the row's EMAIL column.
     */
    @Override
    public JSONObject getDirectoryUser(Long userId) {
        try {
            Row loginRow = (Row) DBUtil.getRowFromTable("IDMFZendeskUsers", "UNIQUE_ID", userId);
            if (loginRow == null) {
                return null;
            }
            JSONObject userObject = new JSONObject();
            userObject.put("LOGIN_NAME", loginRow.get("EMAIL"));
            userObject.put("DISPLAY_NAME", loginRow.get("USER_NAME"));
            return userObject;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Runs only when the update names a token. The new token's data store row with PARAM_NAME
     * OWNER_ID, written by updateToken, is compared with equals against OWNER_ID in oldAttributes.
     * A mismatch yields an errors array holding the display text of status code 1100450. A match,
     * a data store without the IDMFDataStore table, or a caught failure yields null.
     */
    @Override
    public JSONObject preUpdate(JSONObject data) {
        JSONObject resp = null;
        try {
            JSONObject attributes = data.getJSONObject("attributes");
            if (attributes.has("ZENDESK_AUTH_TOKEN_ID")) {
                JSONObject oldAttributes = data.getJSONObject("oldAttributes");
                // The data store is looked up by the token id turned into a string, the same kind
                // of key updateToken receives as state.
                DataObject dataObject = IDMDirectoryHandler.getDataStoreDataObject(String.valueOf(attributes.getLong("ZENDESK_AUTH_TOKEN_ID")));
                if (dataObject.containsTable("IDMFDataStore")) {
                    Row row = dataObject.getRow("IDMFDataStoreParams", new Criteria(Column.getColumn("IDMFDataStoreParams", "PARAM_NAME"), "OWNER_ID", QueryConstants.EQUAL));
                    // The token must belong to the same Zendesk account owner as before
                    if (!row.get("PARAM_VALUE").equals(oldAttributes.getString("OWNER_ID"))) {
                        resp = new JSONObject();
                        JSONArray errors = new JSONArray();
                        errors.put(JSONAPIUtil.getBaseErrorObject(BaseStatusCode.getBaseStatusCode(1100450).getDisplayText()));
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
     * Uses the token's SUB_DOMAIN data store parameter as the directory name, the same value
     * updateToken puts into the Zendesk host name. Returns null when the attributes have no
     * ZENDESK_AUTH_TOKEN_ID, when the data store lacks the IDMFDataStore table, or when the lookup
     * fails.
     */
    @Override
    public String getDirectoryName(JSONObject data) {
        String directoryName = null;
        try {
            JSONObject attributes = data.getJSONObject("attributes");
            if (attributes.has("ZENDESK_AUTH_TOKEN_ID")) {
                DataObject dataObject = IDMDirectoryHandler.getDataStoreDataObject(String.valueOf(attributes.getLong("ZENDESK_AUTH_TOKEN_ID")));
                if (dataObject.containsTable("IDMFDataStore")) {
                    Row row = dataObject.getRow("IDMFDataStoreParams", new Criteria(Column.getColumn("IDMFDataStoreParams", "PARAM_NAME"), "SUB_DOMAIN", QueryConstants.EQUAL));
                    directoryName = (String) row.get("PARAM_VALUE");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception :: ", e);
        }
        return directoryName;
    }

    /**
     * Builds the stored directory parameters. OWNER_ID is set first from the token's data store,
     * trimmed, and empty when absent. Every attribute is then copied over it, so an OWNER_ID
     * attribute would replace it. The token id is read from
     * relationships.zendesk-auth-token.data.id. The attributes object inside data is changed in
     * place to hold ZENDESK_AUTH_TOKEN_ID and the provider name Zendesk, which callers holding
     * data will see. A failure midway returns whatever was filled so far.
     */
    @Override
    public JSONObject getDirectoryParams(JSONObject data, JSONObject directoryDetails) {
        JSONObject directoryParams = new JSONObject();

        try {
            JSONObject attributes = data.getJSONObject("attributes");
            JSONObject relationships = data.getJSONObject("relationships");

            JSONObject authTokenInfo = relationships.getJSONObject("zendesk-auth-token").getJSONObject("data");

            Long refreshToken = authTokenInfo.getLong("id");

            attributes.put("ZENDESK_AUTH_TOKEN_ID", refreshToken);
            attributes.put("DIRECTORY_PROVIDER", "Zendesk");

            JSONObject dataStoreParams = IDMDirectoryHandler.getDataStoreParams(Long.valueOf(attributes.getLong("ZENDESK_AUTH_TOKEN_ID")));
            directoryParams.put("OWNER_ID", dataStoreParams.optString("OWNER_ID", "").trim());

            Iterator<String> keyItr = attributes.keys();
            while (keyItr.hasNext()) {
                String key = keyItr.next();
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
     * SYNCHED_OBJECTS counts every IDMFZendeskUsers row of the directory, not only the rows
     * passing the active-users criteria that getActiveUsersCount uses. The count is narrowed to
     * int. On failure the attribute is left unset.
     */
    @Override
    public void setAdditionalAttributes(Long directoryID, JSONObject attributes, JSONObject relationship, JSONArray included) {
        try {
            attributes.put("SYNCHED_OBJECTS", (int) DBUtilHandler.getTotalCount("IDMFZendeskUsers", new Criteria(Column.getColumn("IDMFZendeskUsers", "DIRECTORY_ID"), directoryID, QueryConstants.EQUAL)));
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
    }

    /**
     * Removes each active Zendesk user of the directory that matches the license filter. The
     * filter goes through the resource definition found under the ZENDESK_USERS resource name,
     * which builds the base query. Its criteria are then ANDed with the active-users criteria.
     * Per-user errors are collected and, if there are any, followed by one summary error. No
     * matching users, or an exception, give an empty object.
     */
    @Override
    public JSONObject unassignLicense(Long directoryID, JSONArray unassignLicenseFilter) {
        JSONObject resp = new JSONObject();
        JSONArray errors = new JSONArray();

        try {
            String resourceName = IDMResources.ResourceType.ZENDESK_USERS.getResType();
            Persistence persistence = CommonUtil.getPersistence();

            JSONObject requestParams = new JSONObject();
            requestParams.put("filter", unassignLicenseFilter);
            requestParams.put("RESOURCE_NAME", resourceName);

            Row dataModelRow = (Row) DBUtil.getRowFromTable("IDMFResources", "RESOURCE_NAME", resourceName);
            requestParams.put("RESOURCE_ID", dataModelRow.get("RESOURCE_ID"));

            SelectQuery usersQuery = IDMReportsHandler.generateResourceQuery(requestParams);

            Criteria cri = usersQuery.getCriteria();
            Criteria usersCriteria = IDMZendeskHandler.getActiveUsersCriteria(directoryID);
            // When the generated query has no criteria, the active-users criteria apply alone.
            usersCriteria = cri == null ? usersCriteria : cri.and(usersCriteria);
            // Selects all IDMFZendeskUsers columns so the EMAIL used for deletion is present on
            // each row read below.
            usersQuery.addSelectColumn(Column.getColumn("IDMFZendeskUsers", "*"));
            usersQuery.setCriteria(usersCriteria);

            DataObject userDataObject = persistence.get(usersQuery);
            if (!userDataObject.isEmpty()) {
                Iterator userItr = userDataObject.getRows("IDMFZendeskUsers");
                while (userItr.hasNext()) {
                    Row userRow = (Row) userItr.next();
                    // deleteUser reports a failure through an ERROR key, paired with DISPLAY_NAME
                    // for the error entry. The loop goes on to the next user either way.
                    JSONObject deletedUserDetails = IDMUserHandler.deleteUser(persistence, directoryID, (String) userRow.get("EMAIL"));
                    if (deletedUserDetails.has("ERROR")) {
                        errors.put(JSONAPIUtil.getErrorObject(deletedUserDetails.getString("DISPLAY_NAME"), deletedUserDetails.getString("ERROR")));
                    }
                }
                if (errors.length() > 0) {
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
     * Deletes the managed users whose IDMFZendeskUsers UNIQUE_ID is in userIDs. An entry that does
     * not parse as a number throws before any deletion and yields an empty object. IDs with no row
     * are skipped silently. Display names of successful deletions are joined into remarks, and
     * failures become errors followed by one summary error.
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

            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();
            StringBuilder remarks = new StringBuilder();

            Persistence persistence = CommonUtil.getPersistence();

            SelectQuery usersQuery = new SelectQueryImpl(Table.getTable("IDMFZendeskUsers"));
            usersQuery.addSelectColumn(Column.getColumn("IDMFZendeskUsers", "*"));
            usersQuery.setCriteria(new Criteria(Column.getColumn("IDMFZendeskUsers", "UNIQUE_ID"), users, QueryConstants.IN));

            DataObject userDataObject = persistence.get(usersQuery);
            Iterator userItr = userDataObject.getRows("IDMFZendeskUsers");

            while (userItr.hasNext()) {
                Row userRow = (Row) userItr.next();
                JSONObject deletedUserDetails = IDMUserHandler.deleteUser(persistence, directoryID, (String) userRow.get("EMAIL"));
                if (deletedUserDetails.has("ERROR")) {
                    errors.put(JSONAPIUtil.getErrorObject(deletedUserDetails.getString("DISPLAY_NAME"), deletedUserDetails.getString("ERROR")));
                } else {
                    if (deletedUserDetails.has("DISPLAY_NAME")) {
                        remarks.append(deletedUserDetails.getString("DISPLAY_NAME")).append(", ");
                    }
                }
            }
            // For display names A and B, remarks holds "A, B, ". Dropping the trailing comma gives
            // "A, B ", and replacing the last comma gives "A and B ", using the localized
            // conjunction. A single name A ends as "A " because no comma remains to replace.
            if (remarks.length() > 0) {
                // Drop the trailing comma, then replace the last remaining comma with the localized "and"
                int lastIndex = remarks.lastIndexOf(",");
                if (lastIndex == (remarks.length() - 2)) {
                    remarks.deleteCharAt(lastIndex);
                }
                lastIndex = remarks.lastIndexOf(",");
                if (lastIndex >= 0) {
                    remarks.replace(lastIndex, (lastIndex + 1), " " + resourceBundle.getString("idmf.common.conj.and"));
                }
                resp.put("remarks", remarks.toString());
            }
            if (errors.length() > 0) {
                errors.put(JSONAPIUtil.getBaseErrorObject("idmf.admin.manage_license.unassign_license.status_msg.error_occurred"));
                resp.put("errors", errors);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return resp;
    }

    /**
     * Every IDMFZendeskUsers row is loaded once, and each email is matched against that DataObject
     * in memory instead of by a query per email. An email with no row adds a no_such_user error
     * keyed by that email, and the loop moves on. Deletion, remarks joining and the summary error
     * then work as in unassignLicenseToDirectoryUsers.
     */
    @Override
    public JSONObject unassignLicenseToCSVUsers(Long directoryID, JSONArray emailIDs) {
        JSONObject resp = new JSONObject();
        JSONArray errors = new JSONArray();

        try {
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();
            StringBuilder remarks = new StringBuilder();

            Persistence persistence = CommonUtil.getPersistence();

            SelectQuery usersQuery = new SelectQueryImpl(Table.getTable("IDMFZendeskUsers"));
            usersQuery.addSelectColumn(Column.getColumn("IDMFZendeskUsers", "*"));

            DataObject userDataObject = persistence.get(usersQuery);

            for (int i = 0; i < emailIDs.length(); i++) {
                String emailID = emailIDs.getString(i);
                Row userRow = userDataObject.getRow("IDMFZendeskUsers", new Criteria(Column.getColumn("IDMFZendeskUsers", "EMAIL"), emailID, QueryConstants.EQUAL, false));
                if (userRow == null) {
                    errors.put(JSONAPIUtil.getErrorObject(emailID, "idmf.admin.manage_license.assign_license.status_msg.no_such_user"));
                    continue;
                }
                JSONObject deletedUserDetails = IDMUserHandler.deleteUser(persistence, directoryID, (String) userRow.get("EMAIL"));
                if (deletedUserDetails.has("ERROR")) {
                    errors.put(JSONAPIUtil.getErrorObject(deletedUserDetails.getString("DISPLAY_NAME"), deletedUserDetails.getString("ERROR")));
                } else {
                    if (deletedUserDetails.has("DISPLAY_NAME")) {
                        remarks.append(deletedUserDetails.getString("DISPLAY_NAME")).append(", ");
                    }
                }
            }
            if (remarks.length() > 0) {
                // Drop the trailing comma, then replace the last remaining comma with the localized "and"
                int lastIndex = remarks.lastIndexOf(",");
                if (lastIndex == (remarks.length() - 2)) {
                    remarks.deleteCharAt(lastIndex);
                }
                lastIndex = remarks.lastIndexOf(",");
                if (lastIndex >= 0) {
                    remarks.replace(lastIndex, (lastIndex + 1), " " + resourceBundle.getString("idmf.common.conj.and"));
                }
                resp.put("remarks", remarks.toString());
            }
            if (errors.length() > 0) {
                errors.put(JSONAPIUtil.getBaseErrorObject("idmf.admin.manage_license.unassign_license.status_msg.error_occurred"));
                resp.put("errors", errors);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return resp;
    }

    /**
     * Selects IDMFUsers rows of the directory whose LOGIN_NAME is not among the EMAILs of the
     * directory's active Zendesk users. Each of them is deleted by USER_ID through
     * IDMManageUserHandler.deleteUser. An exception from any deletion ends the loop, leaving later
     * users in place.
     */
    @Override
    public void unassignLicenseToDeletedUsers(Long directoryID) {
        try {
            SelectQuery activeUsersQuery = new SelectQueryImpl(Table.getTable("IDMFZendeskUsers"));
            activeUsersQuery.setCriteria(IDMZendeskHandler.getActiveUsersCriteria(directoryID));
            activeUsersQuery.addSelectColumn(Column.getColumn("IDMFZendeskUsers", "EMAIL"));

            // The subquery column feeds the NOT_IN test below, so the comparison runs inside one
            // database query rather than in Java.
            DerivedColumn emailCol = new DerivedColumn("EMAIL", activeUsersQuery);

            // Managed users of this directory that are no longer active in Zendesk
            SelectQuery usersQuery = new SelectQueryImpl(Table.getTable("IDMFUsers"));
            Criteria criteria = new Criteria(Column.getColumn("IDMFUsers", "DIRECTORY_ID"), directoryID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("IDMFUsers", "LOGIN_NAME"), emailCol, QueryConstants.NOT_IN, false));
            usersQuery.setCriteria(criteria);
            usersQuery.addSelectColumn(Column.getColumn("IDMFUsers", "USER_ID"));

            DataObject usersDataObject = CommonUtil.getPersistence().get(usersQuery);
            Iterator<Row> usersItr = usersDataObject.getRows("IDMFUsers");
            while (usersItr.hasNext()) {
                Row idmUserRow = usersItr.next();
                // This deleteUser takes a JSON request whose id is the IDM user id, unlike
                // IDMUserHandler.deleteUser used by the license methods, which takes a directory
                // and an email.
                JSONObject data = new JSONObject();
                data.put("id", idmUserRow.get("USER_ID"));
                IDMManageUserHandler.deleteUser(data);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Builds the query for the unmanaged-users list but does not run it. The MANAGE_ZENDESK_USERS
     * resource definition turns search into a base query. Its criteria are ANDed after a NOT_IN
     * test against the directory's IDMFUsers login names and the active-users criteria. Returns
     * null if the resource lookup or query generation fails, and a query holding only its
     * generated criteria if a later step fails.
     */
    @Override
    public SelectQuery getUnmanagedUsersQuery(Long directoryID, JSONArray search) {
        String resourceName = IDMResources.ResourceType.MANAGE_ZENDESK_USERS.getResType();

        SelectQuery usersQuery = null;
        try {
            JSONObject requestParams = new JSONObject();
            requestParams.put("search", search);
            requestParams.put("RESOURCE_NAME", resourceName);

            Row dataModelRow = (Row) DBUtil.getRowFromTable("IDMFResources", "RESOURCE_NAME", resourceName);
            requestParams.put("RESOURCE_ID", dataModelRow.get("RESOURCE_ID"));

            usersQuery = IDMReportsHandler.generateResourceQuery(requestParams);
            Criteria cri = usersQuery.getCriteria();

            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("IDMFUsers"));
            subQuery.setCriteria(new Criteria(Column.getColumn("IDMFUsers", "DIRECTORY_ID"), directoryID, QueryConstants.EQUAL));
            subQuery.addSelectColumn(Column.getColumn("IDMFUsers", "LOGIN_NAME"));

            // LOGIN_NAME of IDMFUsers is compared with the Zendesk EMAIL, the same pairing
            // unassignLicenseToDeletedUsers uses in the other direction.
            DerivedColumn loginNameCol = new DerivedColumn("LOGIN_NAME", subQuery);

            // Active Zendesk users not yet managed in this directory
            Criteria criteria = new Criteria(Column.getColumn("IDMFZendeskUsers", "EMAIL"), loginNameCol, QueryConstants.NOT_IN, false);
            criteria = criteria.and(IDMZendeskHandler.getActiveUsersCriteria(directoryID));

            criteria = cri == null ? criteria : criteria.and(cri);
            usersQuery.setCriteria(criteria);

        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        return usersQuery;
    }

    /**
     * Builds a query over active Zendesk users that match filter, whether managed or not, through
     * the ZENDESK_USERS resource definition. The generated select list is cleared and replaced by
     * UNIQUE_ID, USER_NAME aliased DISPLAY_NAME, and EMAIL aliased LOGIN_NAME. DISPLAY_NAME and
     * LOGIN_NAME are the same keys the getDirectoryUser methods return. Returns null on an early
     * failure.
     */
    @Override
    public SelectQuery getManagedUnmanagedUsersQuery(Long directoryID, JSONArray filter) {
        SelectQuery usersQuery = null;

        try {
            String resourceName = IDMResources.ResourceType.ZENDESK_USERS.getResType();

            JSONObject requestParams = new JSONObject();
            requestParams.put("filter", filter);
            requestParams.put("RESOURCE_NAME", resourceName);

            Row dataModelRow = (Row) DBUtil.getRowFromTable("IDMFResources", "RESOURCE_NAME", resourceName);
            requestParams.put("RESOURCE_ID", dataModelRow.get("RESOURCE_ID"));

            usersQuery = IDMReportsHandler.generateResourceQuery(requestParams);
            Criteria cri = usersQuery.getCriteria();

            Criteria usersCriteria = IDMZendeskHandler.getActiveUsersCriteria(directoryID);
            usersCriteria = cri == null ? usersCriteria : cri.and(usersCriteria);

            List<Column> selectedColumnList = usersQuery.getSelectColumns();
            for (Column selectedColumn : selectedColumnList) {
                usersQuery.removeSelectColumn(selectedColumn);
            }

            usersQuery.addSelectColumn(Column.getColumn("IDMFZendeskUsers", "UNIQUE_ID"));
            usersQuery.addSelectColumn(Column.getColumn("IDMFZendeskUsers", "USER_NAME", "DISPLAY_NAME"));
            usersQuery.addSelectColumn(Column.getColumn("IDMFZendeskUsers", "EMAIL", "LOGIN_NAME"));
            usersQuery.setCriteria(usersCriteria);

        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        return usersQuery;
    }

    /**
     * Counts IDMFZendeskUsers rows passing the active-users criteria, narrowed to int. Unlike most
     * methods here, it has no catch.
     */
    @Override
    public Integer getActiveUsersCount(Long directoryID) {
        return (int) DBUtilHandler.getTotalCount("IDMFZendeskUsers", IDMZendeskHandler.getActiveUsersCriteria(directoryID));
    }

    @Override
    public void handleSyncedUser(Long syncId, String email, String userName, Row userRow) {
        super.handleSyncedUser(syncId, email, userName, userRow);
    }

    /**
     * Starts the OAuth setup. SUB_DOMAIN is trimmed and lowercased and must pass
     * isValidSubDomainName; otherwise the response holds one localized invalid_sub_domain_name
     * error. Text from the first .zendesk.com on is cut, so " My.Zendesk.com" becomes my if it
     * passes the check. The id from createAuthToken becomes both the response's resource id and
     * the DATASTORE_ID used to build the URL. Any exception, including the one
     * getAuthenticationProperties throws in this class, leaves an empty response.
     */
    @Override
    public JSONObject createToken(JSONObject data) {
        JSONObject response = new JSONObject();

        String TYPE = IDMResources.ResourceType.ZENDESK_AUTH_TOKEN.getResType();
        try {
            JSONObject attributes = data.getJSONObject("attributes");
            String subDomain = attributes.optString("SUB_DOMAIN").trim().toLowerCase();
            if (CommonUtil.isValidSubDomainName(subDomain)) {
                if (subDomain.contains(".zendesk.com")) {
                    subDomain = subDomain.substring(0, subDomain.indexOf(".zendesk.com"));
                }
                String id = IDMZendeskHandler.createAuthToken(data);

                JSONObject respAttributes = new JSONObject();

                JSONObject zendeskAuthDetails = getAuthenticationProperties();
                zendeskAuthDetails.put("DATASTORE_ID", id);
                zendeskAuthDetails.put("SUB_DOMAIN", subDomain);

                respAttributes.put("AUTHORIZATION_URL", getAuthorizationURL(zendeskAuthDetails));
                response.put("data", JSONAPIUtil.getResourceObject(TYPE, id, respAttributes));
            } else {
                JSONArray errors = new JSONArray();
                errors.put(JSONAPIUtil.getBaseErrorObject(I18N.getInstance().getBundle().getString("idmf.exception.directory.zendesk.invalid_sub_domain_name")));
                response.put("errors", errors);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception :: ", e);
        }
        return response;
    }

    public String getAuthorizationURL(JSONObject urlDetails) throws Exception {
        String id = urlDetails.getString("DATASTORE_ID");
        String subDomain = urlDetails.getString("SUB_DOMAIN");
        String loginUrl = "https://" + subDomain + ".zendesk.com";

        ArrayList<String> scope = new ArrayList<>();
        scope.add("read");

        return IDMDirectoryUtils.getAuthorizationUrl(loginUrl, "/oauth/authorizations/new", urlDetails.getString("CLIENT_ID"), id, scope, null, urlDetails.getString("REDIRECT_URI"));
    }

    /**
     * Handles the OAuth redirect. state names the data store, and all its IDMFDataStoreParams rows
     * are gathered into authTokenAttrs, from which SUB_DOMAIN is used. With a code, the token is
     * exchanged and the account is read. Without one, the error parameter sets STATUS:
     * access_denied maps to status code 1100030, and anything else is stored as given. After
     * either branch the row is updated and the DataObject persisted, unless an exception reaches
     * the outer catch or the data store lacks the IDMFDataStore table.
     */
    @Override
    public void updateToken(JSONObject request) {
        String errorString = null;
        try {
            String id = request.getString("state");
            String code = request.optString("code", null);
            String error = request.optString("error", null);
            DataObject dataObject = IDMDirectoryHandler.getDataStoreDataObject(id);

            if (dataObject.containsTable("IDMFDataStore")) {
                Row dataStoreRow = dataObject.getFirstRow("IDMFDataStore");
                String accessToken;
                JSONObject authTokenAttrs = new JSONObject();
                Iterator<Row> paramItr = dataObject.getRows("IDMFDataStoreParams");
                while (paramItr.hasNext()) {
                    Row paramRow = paramItr.next();
                    authTokenAttrs.put((String) paramRow.get("PARAM_NAME"), paramRow.get("PARAM_VALUE"));
                }
                if (code != null) {
                    ArrayList<String> paramsList = new ArrayList<>();
                    JSONObject headers = new JSONObject();
                    try {
                        // Exchange the authorization code for an access token, then read the account owner
                        JSONObject zendeskAuthDetails = getAuthenticationProperties();
                        String loginUrl = "https://" + authTokenAttrs.getString("SUB_DOMAIN") + ".zendesk.com";
                        // Form parameters for an authorization_code grant, given as alternating
                        // names and values: code, client id, client secret, redirect URI and grant
                        // type.
                        String[] paramsArray = {"code", code, "client_id", zendeskAuthDetails.getString("CLIENT_ID"), "client_secret", zendeskAuthDetails.getString("CLIENT_SECRET"), "redirect_uri", zendeskAuthDetails.getString("REDIRECT_URI"), "grant_type", "authorization_code"};
                        JSONObject tokenObject = IDMDirectoryUtils.executePost(loginUrl, "/oauth/tokens", paramsArray).getContentAsJSONObject();
                        accessToken = tokenObject.getString("access_token");
                        // The account-details URL comes from a named template whose {domain}
                        // placeholder is filled with the subdomain. headers and paramsList are
                        // handed to getRestApiURL and then to executeGet, so anything added to
                        // them goes with the request.
                        String restApiURL = IDMDirectoryHandler.getRestApiURL("ZENDESK_ACCOUNT_DETAILS", headers, paramsList);
                        restApiURL = restApiURL.replace("{domain}", authTokenAttrs.getString("SUB_DOMAIN"));
                        JSONObject result = IDMDirectoryUtils.executeGet(restApiURL, accessToken, headers, paramsList).getContentAsJSONObject();
                        // An error body from Zendesk sets STATUS. A title containing Forbidden
                        // maps to status code 1100440, and any other error stores its message. The
                        // access token is not kept in that case.
                        if (result.has("error")) {
                            JSONObject errors = result.getJSONObject("error");
                            String errType = errors.getString("message");
                            if (errors.getString("title").contains("Forbidden")) {
                                errorString = BaseStatusCode.getBaseStatusCode(1100440).getDisplayText();
                            } else {
                                errorString = errors.getString("message");
                            }
                            dataStoreRow.set("STATUS", errorString);
                            logger.log(Level.SEVERE, errType, new Exception());
                        } else {
                            // On success the access token goes into the row's CODE column. The
                            // account's owner_id, which optLong reads as 0 when absent, goes to
                            // the OWNER_ID parameter that preUpdate and getDirectoryParams read.
                            JSONObject account = result.getJSONObject("account");
                            long ownerId = account.optLong("owner_id");
                            dataStoreRow.set("CODE", accessToken);
                            JSONObject params = new JSONObject();
                            params.put("OWNER_ID", ownerId);
                            IDMDirectoryHandler.updateDataStoreParams(Long.parseLong(id), params);
                        }
                    } catch (Exception e) {
                        // Any failure in the exchange or the account call, such as a response
                        // without access_token, sets STATUS to the display text of status code
                        // 1100460. The row is still saved afterwards.
                        dataStoreRow.set("STATUS", BaseStatusCode.getBaseStatusCode(1100460).getDisplayText());
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }
                } else {
                    if (error.equals("access_denied")) {
                        errorString = BaseStatusCode.getBaseStatusCode(1100030).getDisplayText();
                    } else {
                        errorString = error;
                    }
                    dataStoreRow.set("STATUS", errorString);
                }
                // updateRow records the changed row in the DataObject before update writes the
                // DataObject back.
                dataObject.updateRow(dataStoreRow);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Always throws here. createToken and updateToken both need its result, so without an override
     * they end in their catch blocks.
     */
    @Override
    public JSONObject getAuthenticationProperties() throws Exception {
        throw new Exception("Authentication Properties not specified");
    }


    /**
     * Fills SCIM user properties from the directory's row for loginName. EMAIL comes from EMAIL,
     * and both FIRST_NAME and LAST_NAME come from the single USER_NAME column. userProps is left
     * untouched when no row matches or the lookup fails.
     */
    @Override
    public void fillSCIMUserProps(JSONObject userProps, String loginName, Long directoryId) {
        try {

            Criteria usersCriteria = new Criteria(Column.getColumn("IDMFZendeskUsers", "DIRECTORY_ID"), directoryId, QueryConstants.EQUAL);
            usersCriteria = usersCriteria.and(new Criteria(Column.getColumn("IDMFZendeskUsers", "EMAIL"), loginName, QueryConstants.EQUAL, false));

            DataObject dataObject = CommonUtil.getPersistence().get("IDMFZendeskUsers", usersCriteria);
            if (dataObject.containsTable("IDMFZendeskUsers")) {
                Row userRow = dataObject.getFirstRow("IDMFZendeskUsers");
                userProps.put("EMAIL", userRow.get("EMAIL"));
                userProps.put("FIRST_NAME", userRow.get("USER_NAME"));
                userProps.put("LAST_NAME", userRow.get("USER_NAME"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Copies the requested IDMFZendeskUsers columns, each under its own column name, for the user
     * found by logonName. The directory comes from the IDM user record. Null entries in
     * attributeList are skipped. An empty object comes back when there is no IDM user or no
     * matching row. A non-String entry throws ClassCastException, which the catch logs, leaving
     * only the earlier attributes filled.
     */
    @Override
    public JSONObject getMappedUserDetails(Long loginId, String logonName, ArrayList attributeList) {
        JSONObject userObject = new JSONObject();
        try {
            JSONObject idmUser = IDMUserHandler.getIDMUser(logonName);
            if(idmUser!=null) {
                Criteria userCrit = new Criteria(Column.getColumn("IDMFZendeskUsers", "EMAIL"), logonName, QueryConstants.EQUAL, false);
                userCrit = userCrit.and(new Criteria(Column.getColumn("IDMFZendeskUsers", "DIRECTORY_ID"), idmUser.getLong("DIRECTORY_ID"), QueryConstants.EQUAL));
                DataObject loginDO = CommonUtil.getPersistence().get("IDMFZendeskUsers", userCrit);
                if(loginDO.containsTable("IDMFZendeskUsers")){
                    Row loginRow =loginDO.getFirstRow("IDMFZendeskUsers");
                    for (Object attribute : attributeList) {
                        if(attribute!=null) {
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
     * Names the table holding this directory type's synced users, the one the user lookups and
     * counts above read.
     */
    @Override
    public String getDirectoryTableName() {
        return "IDMFZendeskUsers";
    }

}
