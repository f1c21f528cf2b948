/*
 * Handles a user directory synced from Google for the identity framework. It checks directory add
 * and update requests against the host domain stored with a linked auth token. It runs the OAuth
 * consent flow that fills that token, and answers user lookups, counts and queries from the
 * IDMFGSuiteUsers and IDMFGSuiteDomains tables. The token flow runs in order: createToken gets a
 * data-store ID and builds a consent URL from it, then updateToken receives the callback, saves
 * the refresh token and records the hosted domain as the HOST_DOMAIN parameter. preUpdate,
 * getDirectoryParams and getDirectoryName later read that HOST_DOMAIN through the token ID held in
 * the request attributes, while preAdd passes the same ID to IDMGSuiteHandler.verifyHostDomain.
 * The license-unassignment methods select users and remove each one through
 * IDMUserHandler.deleteUser, gathering per-user errors and a readable list of removed names.
 */
package com.calvodex.idmf.fw.directory.gsuite;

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
import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdTokenVerifier;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDMBaseGSuiteDirectoryImpl extends IDMAbstractDirectoryImpl implements IDMCloudDirectory {

    private static Logger logger = Logger.getLogger(IDMBaseGSuiteDirectoryImpl.class.getName());

    @Override
    public JSONObject preAdd(JSONObject data) {
        // Stays null when the request passes or carries no GSUITE_AUTH_TOKEN_ID. It becomes an
        // object with an errors array only when IDMGSuiteHandler.verifyHostDomain rejects that
        // token.
        JSONObject resp = null;
        try {
            JSONObject attributes = data.getJSONObject("attributes");
            if (attributes.has("GSUITE_AUTH_TOKEN_ID")) {
                JSONArray errorsArr = new JSONArray();
                try {
                    // verifyHostDomain signals rejection by throwing BaseStatusCode. Its display
                    // text is used as a resource-bundle key and resolved to a localized message
                    // below.
                    IDMGSuiteHandler.verifyHostDomain(attributes.getLong("GSUITE_AUTH_TOKEN_ID"));
                } catch (BaseStatusCode idmStatusCode) {
                    try {
                        errorsArr.put(
                                JSONAPIUtil.getErrorObject(I18N.getInstance().getBundle().getString(idmStatusCode.getDisplayText())));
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
            // A missing attributes object or a token ID that is not a number lands here and also
            // yields null.
            logger.log(Level.SEVERE, " Exception :: ", e);
        }

        return resp;
    }

    @Override
    public boolean isDirectoryUser(String loginName) {
        try {
            // Matches on PRIMARY_EMAIL alone, with no directory filter, so a login present in any
            // synced directory counts. A database error is treated as not found.
            Row loginRow = (Row) DBUtil.getRowFromTable("IDMFGSuiteUsers", "PRIMARY_EMAIL", loginName);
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

    @Override
    public JSONObject getDirectoryUser(String loginName, Long directoryId) {
        // directoryId is optional. When it is null, the first matching row from any directory is
        // used.
        Criteria userCrit = new Criteria(Column.getColumn("IDMFGSuiteUsers", "PRIMARY_EMAIL"), loginName, 0);
        if (directoryId != null) {
            userCrit = userCrit.and(new Criteria(Column.getColumn("IDMFGSuiteUsers", "DIRECTORY_ID"), directoryId,
                    0));
        }
        try {
            DataObject loginDO = CommonUtil.getPersistence().get("IDMFGSuiteUsers", userCrit);
            if (loginDO.isEmpty()) {
                return null;
            }
            Row loginRow = loginDO.getFirstRow("IDMFGSuiteUsers");
            if (loginRow == null) {
                return null;
            }
            // Only two keys are returned: LOGIN_NAME, echoed from the argument, and DISPLAY_NAME,
            // taken from FULL_NAME.
            JSONObject userObject = new JSONObject();
            userObject.put("LOGIN_NAME", loginName);
            userObject.put("DISPLAY_NAME", loginRow.get("FULL_NAME"));

            return userObject;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    @Override
    public JSONObject getDirectoryUser(Long userId) {
        try {
            // Looks up by the synced row's UNIQUE_ID and returns the same two keys as the overload
            // above, here taking LOGIN_NAME from PRIMARY_EMAIL.
            Row loginRow = (Row) DBUtil.getRowFromTable("IDMFGSuiteUsers", "UNIQUE_ID", userId);
            if (loginRow == null) {
                return null;
            }
            JSONObject userObject = new JSONObject();
            userObject.put("LOGIN_NAME", loginRow.get("PRIMARY_EMAIL"));
            userObject.put("DISPLAY_NAME", loginRow.get("FULL_NAME"));

            return userObject;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }

    }

    @Override
    public JSONObject preUpdate(JSONObject data) {
        // Stays null unless the token's stored HOST_DOMAIN differs from the directory's old
        // HOST_DOMAIN. In that case the update is refused, so an existing directory cannot be
        // moved to a token for another domain.
        JSONObject resp = null;

        try {
            JSONObject attributes = data.getJSONObject("attributes");
            if (attributes.has("GSUITE_AUTH_TOKEN_ID")) {
                JSONObject oldAttributes = data.getJSONObject("oldAttributes");
                DataObject dataObject = IDMDirectoryHandler.getDataStoreDataObject(
                        String.valueOf(attributes.getLong("GSUITE_AUTH_TOKEN_ID")));
                // The row lookup assumes the HOST_DOMAIN parameter exists. If it does not, or
                // oldAttributes lacks HOST_DOMAIN, the comparison throws, the catch logs it and
                // preUpdate returns null.
                if (dataObject.containsTable("IDMFDataStore")) {
                    Row row = dataObject.getRow("IDMFDataStoreParams",
                            new Criteria(Column.getColumn("IDMFDataStoreParams", "PARAM_NAME"), "HOST_DOMAIN",
                                    0));

                    if (!row.get("PARAM_VALUE").equals(oldAttributes.getString("HOST_DOMAIN"))) {
                        resp = new JSONObject();
                        JSONArray errors = new JSONArray();

                        // The status code's display text is passed unresolved to
                        // getBaseErrorObject, whereas preAdd looks its message up in the resource
                        // bundle itself.
                        errors.put(JSONAPIUtil.getBaseErrorObject(
                                BaseStatusCode.getBaseStatusCode(1100140)
                                        .getDisplayText()));
                        resp.put("errors", errors);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        return resp;
    }

    @Override
    public JSONObject getDirectoryParams(JSONObject data, JSONObject directoryDetails) {
        // Returned even when a step fails, so the caller gets a partial or empty object instead of
        // an exception.
        JSONObject directoryParams = new JSONObject();
        try {
            JSONObject attributes = data.getJSONObject("attributes");
            JSONObject relationships = data.getJSONObject("relationships");
            JSONObject authTokenInfo = relationships.getJSONObject("gsuite-auth-token").getJSONObject("data");
            // The value held in refreshToken is the auth token's data-store ID from the
            // gsuite-auth-token relationship. Writing it and DIRECTORY_PROVIDER into attributes
            // also changes the caller's data object.
            Long refreshToken = authTokenInfo.getLong("id");

            attributes.put("GSUITE_AUTH_TOKEN_ID", refreshToken);
            attributes.put("DIRECTORY_PROVIDER", "GSuite");

            JSONObject dataStoreParams = IDMDirectoryHandler.getDataStoreParams(
                    attributes.getLong("GSUITE_AUTH_TOKEN_ID"));
            // HOST_DOMAIN is set before the attribute copy, so an attributes key of the same name
            // overwrites it. A missing parameter becomes an empty string rather than being left
            // out.
            directoryParams.put("HOST_DOMAIN", dataStoreParams.optString("HOST_DOMAIN", "").trim());
            

            // Every attribute, including the two just added, is copied as-is into the result.
            Iterator<String> it = attributes.keys();
            while (it.hasNext()) {
                String key = it.next();
                directoryParams.put(key, attributes.get(key));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception :: ", e);
        }

        return directoryParams;
    }

    @Override
    public String getDirectoryName(JSONObject data) {
        // The directory is named after the token's HOST_DOMAIN parameter. It stays null when there
        // is no token attribute, no IDMFDataStore record, or the lookup throws, for example when
        // the parameter row is missing.
        String directoryName = null;

        try {
            JSONObject attributes = data.getJSONObject("attributes");
            if (attributes.has("GSUITE_AUTH_TOKEN_ID")) {
                DataObject dataObject = IDMDirectoryHandler.getDataStoreDataObject(String.valueOf(
                        attributes.getLong("GSUITE_AUTH_TOKEN_ID")));
                if (dataObject.containsTable("IDMFDataStore")) {
                    Row row = dataObject.getRow("IDMFDataStoreParams",
                            new Criteria(Column.getColumn("IDMFDataStoreParams", "PARAM_NAME"), "HOST_DOMAIN",
                                    0));

                    directoryName = (String) row.get("PARAM_VALUE");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception :: ", e);
        }
        return directoryName;
    }

    @Override
    public void postAdd(JSONObject data) {
        super.postAdd(data);
    }

    @Override
    public void postUpdate(JSONObject data) {
        super.postUpdate(data);
    }

    @Override
    public void setAdditionalAttributes(Long directoryID, JSONObject attributes, JSONObject relationship, JSONArray included) {
        // Each domain object is appended both to included and to the gsuite-domains relationship
        // list, so the response carries it both as a linked resource and as a full included entry.
        String TYPE = IDMResources.ResourceType.GSUITE_DOMAIN.getResType();
        JSONArray domainDetails = new JSONArray();

        try {
            // The int casts narrow the counts from getTotalCount. NO_OF_DOMAINS and
            // SYNCHED_OBJECTS are set even when the directory has no domains.
            attributes.put("NO_OF_DOMAINS", (int) DBUtilHandler.getTotalCount("IDMFGSuiteDomains",
                    new Criteria(Column.getColumn("IDMFGSuiteDomains", "DIRECTORY_ID"), directoryID,
                            0)));
            attributes.put("SYNCHED_OBJECTS", (int) DBUtilHandler.getTotalCount("IDMFGSuiteUsers",
                    new Criteria(Column.getColumn("IDMFGSuiteUsers", "DIRECTORY_ID"), directoryID,
                            0)));

            DataObject dataObject = CommonUtil.getPersistence().get("IDMFGSuiteDomains",
                    new Criteria(Column.getColumn("IDMFGSuiteDomains", "DIRECTORY_ID"), directoryID,
                            0));

            // When no domain rows exist, the gsuite-domains relationship is left unset rather than
            // given an empty list.
            if (!dataObject.isEmpty()) {
                if (dataObject.containsTable("IDMFGSuiteDomains")) {
                    Iterator<Row> it = dataObject.getRows("IDMFGSuiteDomains");
                    while (it.hasNext()) {
                        Row domainRow = it.next();
                        JSONObject domainRowAttr = com.calvodex.ads.fw.db.util.DBUtil.getRowAsJSON(domainRow);
                        JSONObject domainAttributes = new JSONObject();

                        domainAttributes.put("DOMAIN_NAME", domainRowAttr.getString("DOMAIN_NAME"));
                        // IS_VERIFIED maps to a fixed label: true gives Verified and false gives
                        // Unverified. These labels are plain strings, not bundle lookups.
                        domainAttributes.put("DOMAIN_STATUS", domainRowAttr.getBoolean("IS_VERIFIED") ?
                                "Verified" : "Unverified");

                        JSONObject domainDetail = new JSONObject();
                        domainDetail.put("id", domainRowAttr.getLong("GSUITE_DOMAIN_ID"));
                        domainDetail.put("type", TYPE);
                        domainDetail.put("attributes", domainAttributes);

                        included.put(domainDetail);
                        domainDetails.put(domainDetail);
                    }

                    relationship.put("gsuite-domains", JSONAPIUtil.getResourceObject(domainDetails));
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception :: ", e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception :: ", e);
        }
    }

    @Override
    public JSONObject unassignLicense(Long directoryID, JSONArray unassignLicenseFilter) {
        // An empty response means no selected user reported an error. The errors key appears only
        // when at least one deletion failed.
        JSONObject resp = new JSONObject();
        JSONArray errors = new JSONArray();

        try {
            String resourceName = IDMResources.ResourceType.GSUITE_USERS.getResType();
            Persistence persistence = CommonUtil.getPersistence();
            JSONObject requestParams = new JSONObject();

            requestParams.put("filter", unassignLicenseFilter);
            requestParams.put("RESOURCE_NAME", resourceName);

            // The resource row for the GSUITE_USERS type must exist. If it is missing, the null
            // row throws here, the catch logs it and the empty response is returned without any
            // deletion.
            Row dataModelRow = (Row) DBUtil.getRowFromTable("IDMFResources", "RESOURCE_NAME", resourceName);
            requestParams.put("RESOURCE_ID", dataModelRow.get("RESOURCE_ID"));

            // generateResourceQuery turns the filter into a query on the resource. Any criteria it
            // sets are ANDed with IDMGSuiteHandler's active-users criteria for directoryID, so
            // only rows that pass both are deleted.
            SelectQuery usersQuery = IDMReportsHandler.generateResourceQuery(requestParams);

            Criteria cri = usersQuery.getCriteria();
            Criteria usersCriteria = IDMGSuiteHandler.getActiveUsersCriteria(directoryID);
            usersCriteria = cri == null ? usersCriteria : cri.and(usersCriteria);

            // All IDMFGSuiteUsers columns are selected so that each row read below carries
            // PRIMARY_EMAIL for deleteUser.
            usersQuery.addSelectColumn(Column.getColumn("IDMFGSuiteUsers", "*"));
            usersQuery.setCriteria(usersCriteria);
            DataObject userDataObject = persistence.get(usersQuery);
            if (!userDataObject.isEmpty()) {
                Iterator userItr = userDataObject.getRows("IDMFGSuiteUsers");

                while (userItr.hasNext()) {
                    Row userRow = (Row) userItr.next();
                    // Each user is deleted separately. A failure is recorded with that user's
                    // display name, and the loop carries on with the rest.
                    JSONObject deletedUserDetails = IDMUserHandler.deleteUser(persistence, directoryID,
                            (String) userRow.get("PRIMARY_EMAIL"));
                    if (deletedUserDetails.has("ERROR")) {
                        errors.put(JSONAPIUtil.getErrorObject(deletedUserDetails.getString("DISPLAY_NAME"),
                                deletedUserDetails.getString("ERROR")));
                    }
                }

                if (errors.length() > 0) {
                    // A summary error is appended after the per-user ones, so a single failed user
                    // yields two entries.
                    errors.put(JSONAPIUtil.getBaseErrorObject(
                            "idmf.admin.manage_license.unassign_license.status_msg.error_occurred"));
                    resp.put("errors", errors);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        return resp;
    }

    @Override
    public JSONObject unassignLicenseToDirectoryUsers(Long directoryID, JSONArray userIDs)
    {
        JSONObject resp = new JSONObject();
        JSONArray errors = new JSONArray();

        try {
            // IDs arrive as strings. One that does not parse as a long throws before any user is
            // deleted, and the empty response is returned.
            Long[] users = new Long[userIDs.length()];
            for (int i = 0; i < userIDs.length(); i++) {
                users[i] = Long.parseLong(userIDs.getString(i));
            }

            ADSResourceBundle rb = I18N.getInstance().getBundle();

            StringBuilder remarks = new StringBuilder();

            Persistence persistence = CommonUtil.getPersistence();

            SelectQuery usersQuery = new SelectQueryImpl(Table.getTable("IDMFGSuiteUsers"));
            usersQuery.addSelectColumn(Column.getColumn("IDMFGSuiteUsers", "*"));
            // Rows are chosen by comparing UNIQUE_ID against the whole parsed array in one query.
            // IDs with no matching row produce neither an error nor a remark.
            usersQuery.setCriteria(new Criteria(Column.getColumn("IDMFGSuiteUsers", "UNIQUE_ID"), users,
                    8));

            DataObject userDataObject = persistence.get(usersQuery);

            Iterator userItr = userDataObject.getRows("IDMFGSuiteUsers");

            while (userItr.hasNext()) {
                Row userRow = (Row) userItr.next();
                JSONObject deletedUserDetails = IDMUserHandler.deleteUser(persistence, directoryID,
                        (String) userRow.get("PRIMARY_EMAIL"));
                if (deletedUserDetails.has("ERROR")) {
                    errors.put(JSONAPIUtil.getErrorObject(deletedUserDetails.getString("DISPLAY_NAME"),
                            deletedUserDetails.getString("ERROR")));
                } else if (deletedUserDetails.has("DISPLAY_NAME")) {
                    remarks.append(deletedUserDetails.getString("DISPLAY_NAME")).append(", ");
                }

            }

            if (remarks.length() > 0) {
               /* Remove last "," and add "and" conj instead of "," at last*/
                int lastIndex = remarks.lastIndexOf(",");
                // Worked example: names A, B and C build "A, B, C, ". The last comma sits at
                // length minus 2, so it is deleted, leaving "A, B, C ". The comma after B is then
                // replaced by a space and the bundle's conjunction text, which keeps the trailing
                // space after C.
                if (lastIndex == (remarks.length() - 2)) {
                    remarks.deleteCharAt(lastIndex);
                }
                lastIndex = remarks.lastIndexOf(",");
                // With a single name, "A, " loses its only comma in the step above and becomes "A
                // ". No comma is left here, so no conjunction is added.
                if(lastIndex>=0) {
                    remarks.replace(lastIndex, lastIndex + 1, " " + rb.getString("idmf.common.conj.and"));
                }

                resp.put("remarks", remarks.toString());
            }

            if (errors.length() > 0) {
                errors.put(JSONAPIUtil.getBaseErrorObject(
                        "idmf.admin.manage_license.unassign_license.status_msg.error_occurred"));
                resp.put("errors", errors);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        return resp;
    }

    @Override
    public JSONObject unassignLicenseToCSVUsers(Long directoryID, JSONArray emailIDs) {
        JSONObject resp = new JSONObject();
        JSONArray errors = new JSONArray();

        try {

            ADSResourceBundle rb = I18N.getInstance().getBundle();
            StringBuilder remarks = new StringBuilder();

            Persistence persistence = CommonUtil.getPersistence();

            // The whole IDMFGSuiteUsers table is read once, with no directory filter. Each email
            // is then looked up in that in-memory result, so the number of queries does not grow
            // with the list.
            SelectQuery usersQuery = new SelectQueryImpl(Table.getTable("IDMFGSuiteUsers"));
            usersQuery.addSelectColumn(Column.getColumn("IDMFGSuiteUsers", "*"));

            DataObject userDataObject = persistence.get(usersQuery);

            for (int i = 0; i < emailIDs.length(); i++) {
                String emailID = emailIDs.getString(i);

                // A null row becomes a no_such_user error keyed by the email string as given, and
                // no deletion is tried for it.
                Row userRow = userDataObject.getRow("IDMFGSuiteUsers",
                        new Criteria(Column.getColumn("IDMFGSuiteUsers", "PRIMARY_EMAIL"), emailID,
                                0, false));

                if (userRow == null) {
                    errors.put(JSONAPIUtil.getErrorObject(emailID,
                            "idmf.admin.manage_license.assign_license.status_msg.no_such_user"));
                } else {
                    // The stored PRIMARY_EMAIL from the matched row, not the input string, is what
                    // deleteUser receives.
                    JSONObject deletedUserDetails = IDMUserHandler.deleteUser(persistence, directoryID,
                            (String) userRow.get("PRIMARY_EMAIL"));
                    if (deletedUserDetails.has("ERROR")) {
                        errors.put(JSONAPIUtil.getErrorObject(deletedUserDetails.getString("DISPLAY_NAME"),
                                deletedUserDetails.getString("ERROR")));
                    } else if (deletedUserDetails.has("DISPLAY_NAME")) {
                        remarks.append(deletedUserDetails.getString("DISPLAY_NAME")).append(", ");
                    }
                }

            }

            if (remarks.length() > 0) {
                /* Remove last "," and add "and" conj instead of "," at last*/
                int lastIndex = remarks.lastIndexOf(",");
                // Mirrors the remarks formatting in unassignLicenseToDirectoryUsers, so a change
                // to the list format belongs in both methods.
                if (lastIndex == (remarks.length() - 2)) {
                    remarks.deleteCharAt(lastIndex);
                }
                lastIndex = remarks.lastIndexOf(",");
                if(lastIndex>=0) {
                    remarks.replace(lastIndex, lastIndex + 1,
                            " " + rb.getString("idmf.common.conj.and"));
                }
                resp.put("remarks", remarks.toString());
            }

            // The trailing summary error is added whenever any entry exists, including when the
            // only entries are no_such_user errors.
            if (errors.length() > 0) {
                errors.put(JSONAPIUtil.getBaseErrorObject(
                        "idmf.admin.manage_license.unassign_license.status_msg.error_occurred"));
                resp.put("errors", errors);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        return resp;
    }

    @Override
    public void unassignLicenseToDeletedUsers(Long directoryID) {
        try {
            Persistence persistence = CommonUtil.getPersistence();
            // Only the three columns used here are selected. The deleteUser results are discarded
            // and nothing is returned, so the caller gets no error report. An exception logs and
            // stops the remaining deletions.
            SelectQuery deletedUsersQuery = new SelectQueryImpl(Table.getTable("IDMFGSuiteUsers"));
            deletedUsersQuery.setCriteria(IDMGSuiteHandler.getDeletedUsersCriteria(directoryID));
            deletedUsersQuery.addSelectColumn(Column.getColumn("IDMFGSuiteUsers", "UNIQUE_ID"));
            deletedUsersQuery.addSelectColumn(Column.getColumn("IDMFGSuiteUsers", "DIRECTORY_ID"));
            deletedUsersQuery.addSelectColumn(Column.getColumn("IDMFGSuiteUsers", "PRIMARY_EMAIL"));
            DataObject userDataObject = persistence.get(deletedUsersQuery);
            Iterator<Row> usersItr = userDataObject.getRows("IDMFGSuiteUsers");
            while (usersItr.hasNext()) {
                Row userRow = usersItr.next();
                IDMUserHandler.deleteUser(persistence, directoryID, (String) userRow.get("PRIMARY_EMAIL"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    @Override
    public SelectQuery getUnmanagedUsersQuery(Long directoryID, JSONArray search) {
        String resourceName = IDMResources.ResourceType.MANAGE_GSUITE_USERS.getResType();
        // Stays null if building the base query fails. If a later step fails, the generated query
        // is returned without the extra criteria added below.
        SelectQuery usersQuery = null;

        try {
            JSONObject requestParams = new JSONObject();

            requestParams.put("search", search);
            requestParams.put("RESOURCE_NAME", resourceName);

            Row dataModelRow = (Row) DBUtil.getRowFromTable("IDMFResources", "RESOURCE_NAME", resourceName);
            requestParams.put("RESOURCE_ID", dataModelRow.get("RESOURCE_ID"));

            usersQuery = IDMReportsHandler.generateResourceQuery(requestParams);

            Criteria cri = usersQuery.getCriteria();
            // The subquery yields the LOGIN_NAME values of this directory's IDMFUsers rows. It is
            // wrapped as a derived column so PRIMARY_EMAIL is compared against that set inside a
            // single query.
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("IDMFUsers"));
            subQuery.setCriteria(new Criteria(Column.getColumn("IDMFUsers", "DIRECTORY_ID"), directoryID, 0));
            subQuery.addSelectColumn(Column.getColumn("IDMFUsers", "LOGIN_NAME"));
            DerivedColumn loginNameCol = new DerivedColumn("LOGIN_NAME", subQuery);
            Criteria criteria = new Criteria(Column.getColumn("IDMFGSuiteUsers", "PRIMARY_EMAIL"), loginNameCol,
                    9, false);
            criteria = criteria.and(IDMGSuiteHandler.getActiveUsersCriteria(directoryID));


            // The new criteria replace the generated ones on setCriteria, so the search criteria
            // are ANDed back in here or they would be lost.
            if (cri != null) {
                criteria = criteria.and(cri);
            }

            usersQuery.setCriteria(criteria);

        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        return usersQuery;
    }

    @Override
    public SelectQuery getManagedUnmanagedUsersQuery(Long directoryID, JSONArray filter) {
        SelectQuery usersQuery = null;

        try {
            String resourceName = IDMResources.ResourceType.GSUITE_USERS.getResType();
            JSONObject requestParams = new JSONObject();

            requestParams.put("filter", filter);
            requestParams.put("RESOURCE_NAME", resourceName);

            Row dataModelRow = (Row) DBUtil.getRowFromTable("IDMFResources", "RESOURCE_NAME", resourceName);
            requestParams.put("RESOURCE_ID", dataModelRow.get("RESOURCE_ID"));

            usersQuery = IDMReportsHandler.generateResourceQuery(requestParams);

            Criteria cri = usersQuery.getCriteria();
            Criteria usersCriteria = IDMGSuiteHandler.getActiveUsersCriteria(directoryID);
            usersCriteria = cri == null ? usersCriteria : cri.and(usersCriteria);

            // Every column chosen by the resource definition is dropped and replaced with three.
            // FULL_NAME is aliased to DISPLAY_NAME and PRIMARY_EMAIL to LOGIN_NAME, the same key
            // names getDirectoryUser returns.
            List<Column> selectedColumnList = usersQuery.getSelectColumns();
            for (Column selectedColumn : selectedColumnList) {
                usersQuery.removeSelectColumn(selectedColumn);
            }

            usersQuery.addSelectColumn(Column.getColumn("IDMFGSuiteUsers", "UNIQUE_ID"));
            usersQuery.addSelectColumn(Column.getColumn("IDMFGSuiteUsers", "FULL_NAME", "DISPLAY_NAME"));
            usersQuery.addSelectColumn(Column.getColumn("IDMFGSuiteUsers", "PRIMARY_EMAIL", "LOGIN_NAME"));

            usersQuery.setCriteria(usersCriteria);

        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        return usersQuery;
    }

    @Override
    public Integer getActiveUsersCount(Long directoryID) {
        // Unlike the other methods there is no try block here, so anything getTotalCount throws
        // reaches the caller. The count is narrowed to int.
        return (int) DBUtilHandler.getTotalCount("IDMFGSuiteUsers", IDMGSuiteHandler.getActiveUsersCriteria(directoryID));
    }

    @Override
    public void handleSyncedUser(Long syncId, String email, String userName, Row userRow) {
        super.handleSyncedUser(syncId, email, userName, userRow);
    }

    @Override
    public JSONObject createToken(JSONObject data) {
        JSONObject resp = new JSONObject();
        String TYPE = IDMResources.ResourceType.GSUITE_AUTH_TOKEN.getResType();

        try {
            JSONObject attributes = data.getJSONObject("attributes");
            // createAuthToken supplies the record ID placed under DATASTORE_ID for the consent
            // URL. updateToken later looks the record up by the callback's state value.
            String id = IDMGSuiteHandler.createAuthToken(data);
            // getAuthenticationProperties runs after createAuthToken, so if it throws, whatever
            // createAuthToken did stays in place while the response comes back empty.
            JSONObject gsuiteAuthDetails = getAuthenticationProperties();

            gsuiteAuthDetails.put("DATASTORE_ID", id);

            attributes.put("AUTHORIZATION_URL", getAuthorizationURL(gsuiteAuthDetails));

            resp.put("data", JSONAPIUtil.getResourceObject(TYPE, id, attributes));
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        return resp;
    }

    public String getAuthorizationURL(JSONObject urlDetails) throws Exception {
        HashMap<String, String> extraParams = new HashMap<>();
        // access_type offline asks Google for a refresh token, and approval_prompt force shows the
        // consent screen again so one is issued on repeat authorizations. updateToken reads
        // refresh_token from the token response and throws without it.
        extraParams.put("access_type", "offline");
        extraParams.put("approval_prompt", "force");
        extraParams.put("hd", "*");

        ArrayList<String> SCOPES = new ArrayList<>();
        // The openid, profile and email scopes make the token response include an ID token, which
        // updateToken verifies to read the hosted domain. The three admin directory scopes are
        // read-only.
        SCOPES.add("openid");
        SCOPES.add("profile");
        SCOPES.add("email");
        SCOPES.add("https://www.googleapis.com/auth/admin.directory.user.readonly");
        SCOPES.add("https://www.googleapis.com/auth/admin.directory.domain.readonly");
        SCOPES.add("https://www.googleapis.com/auth/admin.directory.orgunit.readonly");

        String id = urlDetails.getString("DATASTORE_ID");
        // CLIENT_ID, REDIRECT_URI and DATASTORE_ID must all be present in urlDetails, or getString
        // throws and the caller gets no URL.
        return IDMDirectoryUtils.getAuthorizationUrl("https://accounts.google.com/o/oauth2/", "auth",
                urlDetails.getString("CLIENT_ID"), id, SCOPES, extraParams, urlDetails.getString("REDIRECT_URI"));
    }

    @Override
    public void updateToken(JSONObject request) {
        JSONObject resp = new JSONObject();
        JSONArray errors = new JSONArray();
        String errorString = null;
        JSONObject result = new JSONObject();
        JSONObject gsuiteAuthDetails = new JSONObject();

        try {
            // state carries the data-store record ID. On the OAuth callback, code is present on
            // approval and error on refusal.
            String id = request.getString("state");
            String code = request.optString("code", null);
            String error = request.optString("error", null);

            DataObject dataObject = IDMDirectoryHandler.getDataStoreDataObject(id);
            // An ID with no IDMFDataStore record makes the callback a no-op: nothing is read or
            // saved.
            if (dataObject.containsTable("IDMFDataStore")) {

                Row r = dataObject.getFirstRow("IDMFDataStore");
                if (code != null) {
                    gsuiteAuthDetails = getAuthenticationProperties();
                    // The authorization code is exchanged at the token endpoint with the client
                    // ID, client secret and the same redirect URI, using the authorization_code
                    // grant.
                    String[] queryParams = {
                            "code", code,
                            "client_id", gsuiteAuthDetails.getString("CLIENT_ID"),
                            "client_secret", gsuiteAuthDetails.getString("CLIENT_SECRET"),
                            "redirect_uri", gsuiteAuthDetails.getString("REDIRECT_URI"),
                            "grant_type", "authorization_code"
                    };

                    result = IDMDirectoryUtils.executePost("https://accounts.google.com/o/oauth2/", "token", queryParams).getContentAsJSONObject();
                    // The refresh token is set on the record's CODE column before the ID token is
                    // checked, so it is saved even when verification fails. A response without
                    // refresh_token throws here and nothing is saved.
                    r.set("CODE", result.getString("refresh_token"));

                    // Validate the ID Token to extract user data
                    GoogleIdTokenVerifier googleIdTokenVerifier = new GoogleIdTokenVerifier.Builder(GoogleNetHttpTransport.newTrustedTransport(), JacksonFactory.getDefaultInstance())
                            .setAudience(Collections.singletonList(gsuiteAuthDetails.getString("CLIENT_ID")))
                            .build();

                    // The Google library's verify checks the ID token's signature and expiry, and
                    // that its audience is this client ID. It returns null when the token does not
                    // pass.
                    GoogleIdToken idToken = googleIdTokenVerifier.verify(result.getString("id_token"));
                    if (idToken != null) {
                        String hostedDomain = idToken.getPayload().getHostedDomain();
                        // An account with no hosted domain gets a status display text on the
                        // record and no HOST_DOMAIN parameter. preUpdate and getDirectoryName
                        // later read that parameter.
                        if (hostedDomain == null){
                            r.set("STATUS", BaseStatusCode.getBaseStatusCode(1100100).getDisplayText());
                        } else {
                            JSONObject params = new JSONObject();
                            params.put("HOST_DOMAIN", hostedDomain);
                            IDMDirectoryHandler.updateDataStoreParams(Long.parseLong(id), params);
                        }
                    } else {
                        logger.log(Level.SEVERE, "Invalid Id Token for {0}", id);
                    }
                } else {
                    // With neither code nor error, error is null and this call throws, so the
                    // record stays unchanged. access_denied maps to a status code's display text;
                    // any other error value is stored verbatim.
                    if (error.equals("access_denied")) {
                        errorString = BaseStatusCode.getBaseStatusCode(1100030).getDisplayText();
                    } else {
                        errorString = error;
                    }
                    r.set("STATUS", errorString);
                }
                // updateRow records the changed row in dataObject, and persistence.update then
                // writes that object to the database. The second call is what saves CODE or
                // STATUS.
                dataObject.updateRow(r);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    @Override
    public JSONObject getAuthenticationProperties() throws Exception {
        // Always throws in this class. Subclasses supply the CLIENT_ID, CLIENT_SECRET and
        // REDIRECT_URI that createToken, getAuthorizationURL and updateToken read; without an
        // override, createToken returns an empty object and updateToken saves nothing after a code
        // arrives.
        throw new Exception("Authentication Properties not specified");
    }

    @Override
    public void fillSCIMUserProps(JSONObject userProps, String loginName, Long directoryId)
    {
        try {
            // Matches on both directory and email and copies EMAIL, FIRST_NAME and LAST_NAME from
            // the first row found. With no match, userProps is left untouched.
            Criteria usersCriteria = new Criteria(Column.getColumn("IDMFGSuiteUsers", "DIRECTORY_ID"), directoryId, 0);
            usersCriteria = usersCriteria.and(new Criteria(Column.getColumn("IDMFGSuiteUsers", "PRIMARY_EMAIL"),
                                                                        loginName, 0, false));
            DataObject dataObject = CommonUtil.getPersistence().get("IDMFGSuiteUsers", usersCriteria);

            if (dataObject.containsTable("IDMFGSuiteUsers")) {
                Row r = dataObject.getFirstRow("IDMFGSuiteUsers");

                userProps.put("EMAIL",r.get("PRIMARY_EMAIL"));
                userProps.put("FIRST_NAME", r.get("GIVEN_NAME"));
                userProps.put("LAST_NAME", r.get("FAMILY_NAME"));
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    @Override
    public JSONObject getMappedUserDetails(Long loginId, String logonName, ArrayList attributeList)
    {
        JSONObject userObject = new JSONObject();

        try {
            // The IDM user record supplies the directory ID to search in. A logon name with no
            // such record returns an empty object.
            JSONObject idmUser = IDMUserHandler.getIDMUser(logonName);
            if(idmUser!=null) {
                Criteria userCrit = new Criteria(Column.getColumn("IDMFGSuiteUsers", "PRIMARY_EMAIL"), logonName,
                        0, false);
                userCrit = userCrit.and(new Criteria(Column.getColumn("IDMFGSuiteUsers", "DIRECTORY_ID"), idmUser.getLong("DIRECTORY_ID"),
                        0));
                DataObject loginDO = CommonUtil.getPersistence().get("IDMFGSuiteUsers", userCrit);
                if (loginDO.containsTable("IDMFGSuiteUsers")) {
                    Row loginRow = loginDO.getFirstRow("IDMFGSuiteUsers");
                    // Each non-null entry is used as an IDMFGSuiteUsers column name and copied
                    // under the same key. A non-String entry throws ClassCastException, the catch
                    // logs it, and only the attributes copied so far are returned.
                    for (Object attribute : attributeList) {
                        if (attribute != null) {
                            String attributeName = (String) attribute;
                            userObject.put(attributeName, loginRow.get(attributeName));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        return userObject;
    }

    @Override
    public String getDirectoryTableName() {
        // Names the table that holds this directory's synced users, the same table the lookups and
        // queries above read.
        return "IDMFGSuiteUsers";
    }
}
