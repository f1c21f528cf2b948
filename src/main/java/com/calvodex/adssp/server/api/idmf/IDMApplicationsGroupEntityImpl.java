/*
 * Provides group-based application assignment for the identity manager by extending the default
 * application entity implementation, so that applications are assigned to directory groups rather
 * than to single users. Counting, listing, assigning and unassigning are passed on to
 * IDMEntityMappingDataAPI. Access checks and deletion query the SSPGroupsAppAssignment table
 * directly. For access checks, a login ID is resolved to its name and domain, the user's group DNs
 * are fetched from the domain and turned into GUIDs, and those GUIDs are matched against
 * assignment rows. getSummaryViewData builds a paged, searchable list of chosen groups from
 * selection state kept in the HTTP session.
 */
package com.calvodex.adssp.server.api.idmf;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPADAuthenticator;
import com.adventnet.sym.adsm.common.server.util.GroupUtil;
import com.calvodex.ads.fw.api.JSONAPIUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.idmf.fw.api.json.IDMResources;
import com.calvodex.idmf.fw.iamapps.server.impl.IDMDefaultApplicationEntityImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

// This class is used to override functions in the default implementation class
public class IDMApplicationsGroupEntityImpl extends IDMDefaultApplicationEntityImpl {

    /**
     * Shared by every call; used only to report exceptions, which the methods below log instead of
     * rethrowing.
     */
    private static Logger logger = Logger.getLogger(IDMApplicationsGroupEntityImpl.class.getName());
    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static IDMApplicationsGroupEntityImpl instance = null;

    public static IDMApplicationsGroupEntityImpl getInstance() {

        // The instance is built on the first call and the same object is returned on every later
        // call.
        if(instance == null){
            instance = new IDMApplicationsGroupEntityImpl();
        }
        return instance;
    }

    // This function returns the count of assigned groups
    @Override
    public int getAssignedEntityCount(Long appConfigId) {

        // The count comes straight from the mapping API's group count for this application config.
        return IDMEntityMappingDataAPI.getAssignedGroupsCount(appConfigId);
    }


    // This function returns the details of assigned groups
    @Override
    public JSONObject getAssignedEntityDetails(Long appConfigId, JSONObject requestData) throws Exception {

        // The same helper serves the assigned and unassigned listings; the final flag picks which
        // set is returned, true here for assigned groups.
        return IDMEntityMappingDataAPI.getAssignedUnAssignedGroups(appConfigId, requestData, true);
    }


    // This function returns the details of un-assigned groups
    @Override
    public JSONObject getUnassignedEntityDetails(Long appConfigId, JSONObject requestData) throws Exception {

        // False asks the shared helper for groups not yet assigned to this application config.
        return IDMEntityMappingDataAPI.getAssignedUnAssignedGroups(appConfigId, requestData, false);
    }


    // This function assigns entities/groups to application
    @Override
    public boolean assignEntityDetails(Long appConfigId, JSONObject requestData) throws Exception {

        return IDMEntityMappingDataAPI.assignGroups(appConfigId, requestData);
    }


    // This function unassigns entities/groups to application
    @Override
    public boolean unassignEntityDetails(Long configId, JSONObject requestData) throws Exception {

        return IDMEntityMappingDataAPI.unAssignGroups(configId, requestData);
    }


    // This function returns all the entities/groups for all the applications
    @Override
    public JSONObject getAllEntityDetails(JSONObject requestData) throws Exception {

        // Passes config ID 0 with the false flag, reusing the unassigned lookup instead of a
        // per-application query.
        return IDMEntityMappingDataAPI.getAssignedUnAssignedGroups(0L, requestData, false);
    }


    // Deletes the application's group assignments of the logged-on domain; returns false only when they were deleted
    @Override
    public boolean deleteEntityDetail(Long configId) {

        // The credential of the current request supplies both the login ID for the role check and
        // the domain used in the queries below.
        Credential cred = AuthUtil.getUserCredential();
        Long loggedOnLoginId = cred.getLoginId();
        try {
            // For a login that the role handler reports as a self-service user, nothing is queried
            // or deleted and true is returned.
            if(ADSSPRoleHandler.isADSSPUser(loggedOnLoginId)){
                return true;
            }

            String domainName = cred.getDomainName();
            // The lookup matches rows for this application config whose DOMAIN_NAME differs from
            // the logged-on domain, compared case-insensitively because of the false flag.
            Criteria criteria = new Criteria(Column.getColumn("SSPGroupsAppAssignment", "DOMAIN_NAME"), domainName, QueryConstants.NOT_EQUAL, false);
            criteria = criteria.and(new Criteria(Column.getColumn("SSPGroupsAppAssignment", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get("SSPGroupsAppAssignment", criteria);

            // With no rows from other domains the method returns true at once and deletes nothing.
            if (dataObject.isEmpty()) {
                return true;
            } else {
                // The delete is limited to rows of this config in the logged-on domain, so rows of
                // other domains stay in place.
                Criteria deleteCriteria = new Criteria(Column.getColumn("SSPGroupsAppAssignment", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL, false);
                deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("SSPGroupsAppAssignment", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
                CommonUtil.getPersistence().delete(deleteCriteria);
            }
            return false;
        } catch (Exception e) {
            // On any exception only the message is logged and the method falls through to return
            // true.
            logger.log(Level.SEVERE,"Exception in deleteEntityDetail :: "+e.getMessage());
        }
        return true;
    }


    // This method is used to get the App Configure Ids associated with the logged-in User
    @Override
    public ArrayList getMappedAppConfigIds(Long loginId) {

        // Filled with each row's CONFIG_ID; it stays empty when the query finds nothing or fails
        // part way.
        ArrayList<Long> mappedAppConfigIds = new ArrayList<Long>();
        RelationalAPI relationalAPI = null;
        Connection connection = null;
        DataSet dataSet = null;

        try {
            // The stored user record supplies the login name and domain, which the domain check
            // needs to fetch the user's current group memberships.
            Hashtable userData = ADSSPUserHandler.getUser(loginId);
            String loginName = (String) userData.get("NAME");
            String domainName = (String) userData.get("DOMAIN_NAME");
            userData = new Hashtable();
            userData = ADMPADAuthenticator.isValidDomainUser(loginName, domainName);
            // The group DNs under userGroups are converted to GUIDs because assignment rows store
            // groups by OBJECT_GUID.
            ArrayList groupGUIDList = GroupUtil.getGroupsGUIDListFromDN((ArrayList) userData.get("userGroups"), domainName);

            Table table = new Table("SSPGroupsAppAssignment");
            SelectQuery selectQuery = new SelectQueryImpl(table);
            // IN takes the GUID array, so a row matches when any of the user's groups is assigned.
            Criteria criteria = new Criteria(Column.getColumn("SSPGroupsAppAssignment", "OBJECT_GUID"), groupGUIDList.toArray(), QueryConstants.IN);
            criteria.and(new Criteria(Column.getColumn("SSPGroupsAppAssignment", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
            // The config ID column is aliased so that the loop below can read it as CONFIG_ID.
            Column configIdCol = Column.getColumn("SSPGroupsAppAssignment", "APP_CONFIG_ID").distinct();
            configIdCol.setColumnAlias("CONFIG_ID");
            selectQuery.addSelectColumn(configIdCol);
            selectQuery.addSelectColumn(Column.getColumn("SSPGroupsAppAssignment", "OBJECT_GUID"));
            selectQuery.setCriteria(criteria);

            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);

            while (dataSet.next()) {
                mappedAppConfigIds.add(dataSet.getLong("CONFIG_ID"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in getMappedAppConfigIds :: "+e.getMessage());
        } finally {
            // The connection and data set are closed on success and on failure alike, so a failed
            // query does not keep a pooled connection open.
            DBUtil.closeQuietly(connection, dataSet);
        }

        return mappedAppConfigIds;
    }

    @Override
    public Boolean isAppAssignedForEntity(JSONObject userObject, Long appConfigId) {

        try {
            // optLong gives 0 when LOGIN_ID is absent or not numeric, and that 0 is then passed to
            // the user lookup.
            Long loginId = userObject.optLong("LOGIN_ID");

            Hashtable userData = ADSSPUserHandler.getUser(loginId);
            String loginName = (String) userData.get("NAME");
            String domainName = (String) userData.get("DOMAIN_NAME");

            userData = new Hashtable();
            userData = ADMPADAuthenticator.isValidDomainUser(loginName, domainName);
            ArrayList groupGUIDList = GroupUtil.getGroupsGUIDListFromDN((ArrayList) userData.get("userGroups"), domainName);

            // True is returned when at least one of the user's group GUIDs has a row for this
            // application config.
            Criteria criteria = new Criteria(Column.getColumn("SSPGroupsAppAssignment", "OBJECT_GUID"), groupGUIDList.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("SSPGroupsAppAssignment", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));

            DataObject assignedGroups = CommonUtil.getPersistence().get("SSPGroupsAppAssignment", criteria);
            return !assignedGroups.isEmpty();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in isAppAssignedForEntity :: " + e.getMessage());
        }
        // Reached only after an exception, so an error reads as the application being not
        // assigned.
        return false;

    }

    /**
     * Returns one page of the groups picked for assignment, as type, id and attributes resources,
     * with pagination and selection counts in meta.
     */
    public JSONObject getSummaryViewData(JSONObject requestData) throws Exception {

        JSONObject responseData = new JSONObject();
        JSONArray data = new JSONArray();
        JSONObject meta = new JSONObject();
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;

        try {
            // Defaults are page 1 and 25 rows; a page size of 0 or less skips counting and LIMIT,
            // so every matching row comes back.
            int pageNumber = requestData.optInt("PAGE_NUMBER", 1);
            int pageSize = requestData.optInt("PAGE_SIZE", 25);

            boolean isSearch = false;
            StringBuffer searchQuery = new StringBuffer();
            HttpServletRequest request = SecurityUtil.getCurrentRequest();
            HttpSession session = request.getSession();

            // persist and delete the data temporarily if it is not depending on the current page
            IDMEntityMappingDataAPI.persistTempSelectedGroups(session, requestData.optJSONObject("SELECTED_DOMAIN_ENTITY_IDS"), requestData.optJSONArray("SELECT_ALL_DOMAINS"));
            IDMEntityMappingDataAPI.persistTempDeSelectedGroups(session, requestData.optJSONObject("DESELECTED_DOMAIN_ENTITY_IDS"));
            // Temporary state is read first, then a copy parsed from the persisted attribute's
            // string form, then an empty object; only the temporary branch works on the object
            // held by the session.
            JSONObject persistedGroupEntities = session.getAttribute("TEMP_PERSISTED_GROUP_ENTITIES") != null ? (JSONObject) session.getAttribute("TEMP_PERSISTED_GROUP_ENTITIES") : session.getAttribute("PERSISTED_GROUP_ENTITIES") != null ? new JSONObject(session.getAttribute("PERSISTED_GROUP_ENTITIES").toString()) : new JSONObject();

            // When persisting is asked for, the merged state is saved and an empty data list is
            // returned without running a query.
            if (requestData.optBoolean("PERSIST_DATA")) {
                IDMEntityMappingDataAPI.persistDeSelectedGroups(session, persistedGroupEntities);
                return JSONAPIUtil.getResourceObject(data, meta);
            }

            if (requestData.optBoolean("CLEAR_TEMP_DATA")) {
                // Removing the temporary summary deselections affects the session only when
                // persistedGroupEntities came from the temporary attribute.
                persistedGroupEntities.remove("SUMMARY_VIEW_TEMP_DESELECTED_GROUPS");
                return JSONAPIUtil.getResourceObject(data, meta);
            }

            JSONArray selectAllDomains = persistedGroupEntities.optJSONArray("SELECT_ALL_DOMAINS", new JSONArray());
            JSONObject selectedEntityIds = persistedGroupEntities.optJSONObject("SELECTED_DOMAIN_ENTITY_IDS", new JSONObject());
            JSONObject deSelectedEntityIds = persistedGroupEntities.optJSONObject("DESELECTED_DOMAIN_ENTITY_IDS", new JSONObject());

            // Both domain lists are checked before any SQL is built; the thrown message is matched
            // again in the catch block so that it reaches the caller.
            if (!PrivilegeAuthorizer.isAuthorizedDomains(selectAllDomains)) {
                throw new Exception("TECHNICIAN_NOT_AUTHORIZED_TO_PERFORM");
            }

            if(selectedEntityIds.names() != null && !PrivilegeAuthorizer.isAuthorizedDomains(selectedEntityIds.names())){
                throw new Exception("TECHNICIAN_NOT_AUTHORIZED_TO_PERFORM");
            }

            JSONObject searchCriteriaObj = requestData.optJSONObject("SEARCH_CRITERIA");
            if (searchCriteriaObj != null && searchCriteriaObj.length() != 0) {
                String[] searchColumns = {"ENTITY_NAME", "DOMAIN_NAME"};
                String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
                // ILIKE gives case-insensitive matching on Postgres; other servers get plain LIKE.
                String LIKE = dbServerName.equalsIgnoreCase("postgres") ? "ILIKE" : "LIKE";
                for (String column : searchColumns) {
                    String searchData = searchCriteriaObj.optString(column, "");
                    if (searchCriteriaObj.has(column) && !StringUtil.isEmpty(searchData)) {
                        isSearch = true;
                        // The request field ENTITY_NAME is matched against the table's
                        // DISPLAY_NAME column; DOMAIN_NAME keeps its name.
                        column = column.equalsIgnoreCase("ENTITY_NAME") ? "DISPLAY_NAME" : column;
                        // Two search fields are joined with AND, for example DISPLAY_NAME LIKE
                        // '%adm%' AND DOMAIN_NAME LIKE '%corp%'.
                        if (searchQuery.length() != 0) {
                            searchQuery.append("AND ");
                        }
                        // The search text goes through criteriaEscape before being placed between
                        // the % wildcards of the literal.
                        searchQuery.append(column).append(" ").append(LIKE).append(" '%").append(QueryUtil.criteriaEscape(searchData)).append("%' ");
                    }
                }
            }

            StringBuffer sqlQuery = new StringBuffer();
            // Each domain in SELECT_ALL_DOMAINS adds one SELECT over that domain's group table,
            // joined to the others with UNION ALL.
            for (int index = 0; index < selectAllDomains.length(); index++) {
                if (sqlQuery.length() > 0) {
                    sqlQuery.append(" UNION ALL ");
                }
                String domainName = selectAllDomains.getString(index);
                String domainGroupsTable = DomainUtil.getDomainGroupTableName(domainName);
                sqlQuery.append("SELECT DISPLAY_NAME, OBJECT_GUID, DOMAIN_NAME FROM ").append(domainGroupsTable);
                // For a select-all domain, deselected GUIDs are left out with NOT IN; the search
                // filter then follows with AND, or with WHERE when there is nothing to exclude.
                if (deSelectedEntityIds.has(domainName) && deSelectedEntityIds.getJSONArray(domainName).length() > 0) {
                    sqlQuery.append(" WHERE OBJECT_GUID NOT IN ("+ IDMEntityMappingDataAPI.getNotInFilterQuery(deSelectedEntityIds.getJSONArray(domainName))+")");
                    if (isSearch) {
                        sqlQuery.append(" AND ").append(searchQuery);
                    }
                } else if (isSearch) {
                    sqlQuery.append(" WHERE ").append(searchQuery);
                }
            }

            // Domains with hand-picked groups add SELECTs limited to those GUIDs, so the page
            // shows the select-all groups and the picked groups together.
            JSONArray selectedDomains = selectedEntityIds.names();
            if (selectedDomains != null && selectedDomains.length() > 0) {
                for (int index = 0; index < selectedDomains.length(); index++) {
                    if (sqlQuery.length() > 0) {
                        sqlQuery.append(" UNION ALL ");
                    }
                    String domainName = selectedDomains.getString(index);
                    String domainGroupsTable = DomainUtil.getDomainGroupTableName(domainName);
                    sqlQuery.append("SELECT DISPLAY_NAME, OBJECT_GUID, DOMAIN_NAME FROM ").append(domainGroupsTable);
                    sqlQuery.append(" WHERE OBJECT_GUID IN ("+IDMEntityMappingDataAPI.getNotInFilterQuery(selectedEntityIds.getJSONArray(domainName))+")");

                    if (isSearch) {
                        sqlQuery.append(" AND ").append(searchQuery);
                    }
                }
            }

            // Ordering is added only when there is at least one SELECT, and it applies to the
            // whole union.
            if (sqlQuery.length() > 0) {
                sqlQuery.append(" ORDER BY DISPLAY_NAME");
            }

            if (pageSize > 0) {
                // The total is counted over the full unpaged union so that pagination meta reports
                // every matching row, not just this page.
                StringBuffer countQuery = new StringBuffer().append("SELECT COUNT(*) FROM (").append(sqlQuery).append(") as countQuery");
                Integer totalCount = QueryUtil.getRowsCount(countQuery.toString());

                // meta pagination data
                JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, totalCount);
                // The offset follows from the page number, for example page 3 with size 25 gives
                // (3 - 1) * 25 = 50, which skips the first 50 rows.
                Integer startIndex = (pageNumber - 1) * pageSize;
                sqlQuery.append(" LIMIT ").append(pageSize).append(" offset ").append(startIndex);

            }

            // Groups unticked in the summary view during this session are still listed, but are
            // shown unselected and left out of the count.
            JSONObject tempDeselectedGroups = persistedGroupEntities.optJSONObject("SUMMARY_VIEW_TEMP_DESELECTED_GROUPS", new JSONObject());
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            statement = connection.createStatement();
            resultSet =  QueryUtil.executeQuery("Getting value from tables", statement, sqlQuery.toString(), false);
            // used to maintain the selected entities count in the current view
            long currentViewSelectedCount = 0;
            boolean isSelected = false;

            // Iterate the result set and construct the corresponding JSON data

            while (resultSet.next()) {
                // Reset for each row, because an earlier row may have set it to false.
                isSelected = true;
                String groupObjectGuid = resultSet.getString("OBJECT_GUID");
                String groupDomainName = resultSet.getString("DOMAIN_NAME");

                // A row counts as deselected only when its GUID is in the temporary list under its
                // own domain.
                if (tempDeselectedGroups.has(groupDomainName) && tempDeselectedGroups.optJSONArray(groupDomainName).toList().contains(groupObjectGuid)) {
                    isSelected = false;

                } else {
                    currentViewSelectedCount++;
                }

                JSONObject group = new JSONObject();
                group.put("GROUP_ID", groupObjectGuid);
                group.put("DISPLAY_NAME", resultSet.getString("DISPLAY_NAME"));
                group.put("DOMAIN_NAME", groupDomainName);
                group.put("IS_SELECTED", isSelected);
                JSONObject eachGroupData = new JSONObject();
                // Each row is wrapped as a resource whose id is the group GUID and whose
                // attributes carry GROUP_ID, DISPLAY_NAME, DOMAIN_NAME and IS_SELECTED.
                eachGroupData.put("type", IDMResources.ResourceType.IDM_APP_GROUP_DETAILS.getResType());
                eachGroupData.put("id", resultSet.getString("OBJECT_GUID"));
                eachGroupData.put("attributes", group);
                data.put(eachGroupData);
            }

            // Gets the current view's selected count so that the helper can add selection totals
            // to meta.
            IDMEntityMappingDataAPI.getSelectedGroupsCount(session, persistedGroupEntities, meta, currentViewSelectedCount, null);
            responseData = JSONAPIUtil.getResourceObject(data, meta);
        } catch (Exception exception) {
            // Only the authorization failure is rethrown; any other error is logged and yields the
            // empty responseData built at the start.
            if("TECHNICIAN_NOT_AUTHORIZED_TO_PERFORM".equalsIgnoreCase(exception.getMessage())){
                throw exception;
            }
            logger.log(Level.SEVERE, "::Exception in the getSummaryViewData::"+exception.getMessage());
            return responseData;
        } finally {
            // The connection, result set and statement are closed on every path, including the
            // early returns for PERSIST_DATA and CLEAR_TEMP_DATA.
            DBUtil.closeQuietly(connection, resultSet, statement);
        }

        return responseData;
    }
}
