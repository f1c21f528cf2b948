/*
 * Serves the data behind mapping policies and directory groups to an app configuration: it lists
 * mapped and unmapped policies and groups as resource objects with pagination meta, inserts and
 * deletes rows in SSPPSPolicies and SSPGroupsAppAssignment, and counts mappings. Logins that are
 * not ADSSP users are held to their own domain through DOMAIN_NAME criteria or domain
 * authorization checks. Group picks made across paged grid views are kept in the HTTP session
 * under TEMP_PERSISTED_GROUP_ENTITIES and PERSISTED_GROUP_ENTITIES: persistTempSelectedGroups
 * merges each request's view into them, getAssignedUnAssignedGroups reads them to mark rows and
 * count, and assignGroups or unAssignGroups apply them and then clear both attributes.
 * Authorization failures surface as an Exception whose message is
 * TECHNICIAN_NOT_AUTHORIZED_TO_PERFORM; other failures are logged and become an empty response or
 * false.
 */
package com.calvodex.adssp.server.api.idmf;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.idmf.fw.api.json.IDMResources;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the class holds no per-instance state; the only mutable state the
 * methods share is the group-selection JSON kept in the caller's HttpSession.
 */
public class IDMEntityMappingDataAPI extends IDMEntityMappingConstants {

    private static Logger logger = Logger.getLogger(IDMEntityMappingDataAPI.class.getName());

    /**
     * Returns one page of the policies mapped to appConfigId, read from SSPPSPolicies joined to
     * PolicyConfiguration on POLICY_ID and sorted by POLICY_NAME ascending; every row is sent with
     * IS_SELECTED false. Any exception is logged and an empty JSONObject is returned.
     */
    public static JSONObject getAssignedPolicies(Long appConfigId, JSONObject requestData) {
        JSONObject responseData = new JSONObject();
        JSONArray data = new JSONArray();
        JSONObject meta = new JSONObject();
        try {
            // Paging defaults to page 1 of 25 rows; a PAGE_SIZE of zero or less turns paging off,
            // so every matching row is returned and meta stays empty.
            int pageNumber = requestData.optInt("PAGE_NUMBER", 1), pageSize = requestData.optInt("PAGE_SIZE", 25);
            JSONObject searchCritObj = requestData.optJSONObject("SEARCH_CRITERIA");
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SSPPSPolicies"));
            Join policyDataJoin = new Join("SSPPSPolicies", "PolicyConfiguration", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 1);
            sq.addJoin(policyDataJoin);
            sq.addSelectColumn(Column.getColumn("PolicyConfiguration", "*"));
            sq.addSortColumn(new SortColumn(Column.getColumn("PolicyConfiguration", "POLICY_NAME"), true));
            Criteria searchCriteria = null;
            // Only the POLICY_NAME and DOMAIN_NAME keys of SEARCH_CRITERIA are read; each present,
            // non-empty one adds a criterion on that column built from the text passed through
            // QueryUtil.mickeyCriteriaEscape, and the criteria are ANDed, so a search on both
            // columns must match both.
            if (searchCritObj != null && searchCritObj.length() != 0) {
                String[] searchColumns = { "POLICY_NAME", "DOMAIN_NAME" };
                for (String column : searchColumns) {
                    String searchData = searchCritObj.optString(column, "");
                    if (searchCritObj.has(column) && !searchData.equalsIgnoreCase("")) {
                        Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", column), QueryUtil.mickeyCriteriaEscape(searchData), 12, false);
                        if (searchCriteria != null) {
                            searchCriteria = searchCriteria.and(crit);
                        } else {
                            searchCriteria = crit;
                        }
                    }
                }
            }
            Criteria c = null;
            Credential cred = AuthUtil.getUserCredential();
            Long loggedOnLoginId = cred.getLoginId();
            c = new Criteria(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"), appConfigId, 0);
            // For a login that is not an ADSSP user the result is held to policies whose
            // DOMAIN_NAME is that login's domain.
            if (!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId)) {
                String domainName = DomainHandler.getDomainName(loggedOnLoginId);
                c = c.and(new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), domainName, 0));
            }
            // The excluded-policies criterion from PolicyHandler is ANDed in whatever the login or
            // search, so those policies never show in this list.
            c = c.and(PolicyHandler.getExcludedPoliciesCriteria());
            if (searchCriteria != null) {
                c = c.and(searchCriteria);
            }
            sq.setCriteria(c);
            if (pageSize > 0) {
                // The total is counted before the Range is set, so TOTAL in meta covers every
                // matching row and not just the rows of the page being fetched.
                Integer totalCount = DBUtil.getUnmodifiedQueryCount(sq);
                JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, totalCount);
                Range range = DBUtil.constructRange(pageNumber, pageSize);
                sq.setRange(range);
            }
            DataObject dataobject = CommonUtil.getPersistence().get(sq);
            // Rows are read from the PolicyConfiguration table of the result because the select
            // columns come from that table alone.
            Iterator<?> policyiterator = dataobject.getRows("PolicyConfiguration");
            while (policyiterator.hasNext()) {
                JSONObject eachPolicyData = new JSONObject();
                JSONObject policy = new JSONObject();
                Row r = (Row) policyiterator.next();
                policy.put("POLICY_ID", r.get("POLICY_ID"));
                policy.put("POLICY_NAME", r.get("POLICY_NAME"));
                policy.put("DOMAIN_NAME", r.get("DOMAIN_NAME"));
                policy.put("IS_SELECTED", false);
                eachPolicyData.put("type", IDMResources.ResourceType.IDM_APP_POLICY_DETAILS.getResType());
                eachPolicyData.put("id", r.get("POLICY_ID"));
                eachPolicyData.put("attributes", policy);
                data.put(eachPolicyData);
            }
            responseData = JSONAPIUtil.getResourceObject(data, meta);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " :: Exception in the getAssignedPolicies :: " + e.getMessage());
        }
        return responseData;
    }

    /**
     * Returns policies from PolicyConfiguration combined, through a criterion, with the ids
     * already mapped to configId in SSPPSPolicies, after the excluded, domain and search criteria.
     * For an "ad" app the policies of the app's own domain are dropped after the fetch, so paging
     * for this method is done by hand in the row loop rather than with a database Range. The
     * connection and data set opened here are closed in finally whether or not the query succeeds.
     */
    public static JSONObject getUnassignedPolicies(Long configId, JSONObject requestData) {
        JSONObject responseData = new JSONObject();
        JSONArray data = new JSONArray();
        JSONObject meta = new JSONObject();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            int pageNumber = requestData.optInt("PAGE_NUMBER", 1), pageSize = requestData.optInt("PAGE_SIZE", 25);
            JSONObject searchCritObj = requestData.optJSONObject("SEARCH_CRITERIA");
            // When SELECT_ALL_ENTITY is true every returned row is marked IS_SELECTED true, so the
            // grid shows the whole page pre-ticked.
            boolean selectAll = requestData.optBoolean("SELECT_ALL_ENTITY");
            Criteria policyDomainCrit = null;
            Credential cred = AuthUtil.getUserCredential();
            Long loggedOnLoginId = cred.getLoginId();
            // The domain criterion is built up front but applied only later, to the
            // PolicyConfiguration query, not to the mapped-id lookup below.
            if (!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId)) {
                String domainName = DomainHandler.getDomainName(loggedOnLoginId);
                policyDomainCrit = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), domainName, 0);
            }
            Criteria searchCriteria = null;
            if (searchCritObj != null && searchCritObj.length() != 0) {
                String[] searchColumns = { "POLICY_NAME", "DOMAIN_NAME" };
                for (String column : searchColumns) {
                    String searchData = searchCritObj.optString(column, "");
                    if (searchCritObj.has(column) && !searchData.equalsIgnoreCase("")) {
                        Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", column), QueryUtil.mickeyCriteriaEscape(searchData), 12, false);
                        if (searchCriteria != null) {
                            searchCriteria = searchCriteria.and(crit);
                        } else {
                            searchCriteria = crit;
                        }
                    }
                }
            }
            // The first query reads just the POLICY_ID values already mapped to configId; the
            // values are gathered from column 1 of the data set into a plain list.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SSPPSPolicies"));
            selectQuery.addSelectColumn(Column.getColumn("SSPPSPolicies", "POLICY_ID"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"), configId, 0));
            RelationalAPI relationalAPI = CommonUtil.getRelationalApi();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            ArrayList obj = new ArrayList();
            while (dataSet.next()) {
                obj.add(dataSet.getValue(1));
            }
            // The mapped ids become an array-valued criterion on PolicyConfiguration.POLICY_ID,
            // and the excluded, domain and search criteria are then ANDed onto it in that order.
            Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), obj.toArray(), 9);
            crit = crit.and(PolicyHandler.getExcludedPoliciesCriteria());
            if (policyDomainCrit != null) {
                crit = crit.and(policyDomainCrit);
            }
            if (searchCriteria != null) {
                crit = crit.and(searchCriteria);
            }
            SelectQuery query = QueryConstructor.get("PolicyConfiguration", crit);
            query.addSortColumn(new SortColumn(Column.getColumn("PolicyConfiguration", "POLICY_NAME"), true));
            // startIndex stays -1 when paging is off; otherwise it is the 1-based position of the
            // first row of the page, e.g. page 3 with size 25 gives (3 - 1) * 25 + 1 = 51.
            int startIndex = -1;
            if (pageSize > 0) {
                // No Range is set on this query: rows are filtered after they are fetched, so a
                // database page would be shifted by the dropped rows. The whole result is loaded
                // and sliced in the loop below.
                Integer totalCount = DBUtil.getUnmodifiedQueryCount(query);
                JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, totalCount);
                startIndex = (pageNumber - 1) * pageSize + 1;
            }
            DataObject dataobject = CommonUtil.getPersistence().get(query);
            String configuredAppName = "";
            String configuredDomainName = "";
            // With a stored config the app name comes from the app behind its APP_ID, and the
            // domain is read from the config params only when that app is "ad"; with a null or
            // non-positive configId both come from the request instead.
            if (configId != null && configId > 0) {
                configuredAppName = (String) IDMAppHandler.getAppDetails((Long) IDMAppHandler.getAppConfigProperty(configId, "APP_ID"), "APP_NAME");
                configuredDomainName = configuredAppName.equalsIgnoreCase("ad") ?
                        IDMAppHandler.getAppConfigParams(configId, "DOMAIN_NAME") : "";
            } else {
                configuredAppName = requestData.optString("APP_NAME");
                configuredDomainName = requestData.optString("DOMAIN_NAME");
            }
            int count = 0, eachPolicyCount = 0;
            Iterator<?> policyiterator = dataobject.getRows("PolicyConfiguration");
            while (policyiterator.hasNext()) {
                JSONObject eachPolicyData = new JSONObject();
                JSONObject policy = new JSONObject();
                Row r = (Row) policyiterator.next();
                // For an "ad" app, a policy whose DOMAIN_NAME equals the configured domain,
                // ignoring case, is skipped and not counted; for any other app every fetched row
                // is counted.
                if (!(configuredAppName.equalsIgnoreCase("ad") && configuredDomainName.equalsIgnoreCase((String) r.get("DOMAIN_NAME")))) {
                    count++;
                    // A counted row is emitted when paging is off, or when it sits at or after
                    // startIndex and fewer than pageSize rows have been emitted; with startIndex
                    // 51 and size 25, counted rows 51 to 75 are sent. The loop still runs to the
                    // end so count ends up as the total of rows kept.
                    if (startIndex == -1 || (count >= startIndex && eachPolicyCount < pageSize)) {
                        policy.put("POLICY_ID", r.get("POLICY_ID"));
                        policy.put("POLICY_NAME", r.get("POLICY_NAME"));
                        policy.put("DOMAIN_NAME", r.get("DOMAIN_NAME"));
                        policy.put("IS_SELECTED", selectAll);
                        eachPolicyData.put("type", IDMResources.ResourceType.IDM_APP_POLICY_DETAILS.getResType());
                        eachPolicyData.put("id", r.get("POLICY_ID"));
                        eachPolicyData.put("attributes", policy);
                        data.put(eachPolicyData);
                        eachPolicyCount++;
                    }
                }
            }
            // For "ad" apps the database total includes the skipped rows, so meta is rebuilt from
            // count; for other apps count equals the database total and the earlier meta stands.
            if (configuredAppName.equalsIgnoreCase("ad") && pageSize > 0) {
                meta = new JSONObject();
                JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, count);
            }
            responseData = JSONAPIUtil.getResourceObject(data, meta);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " :: Exception in the getUnassignedPolicies :: " + e.getMessage());
        } finally {
            // Runs after success or failure, so the connection taken from the relational API is
            // handed back in either case.
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return responseData;
    }

    /**
     * Inserts one SSPPSPolicies row per selected policy id for configId, after
     * PolicyHandler.removeUnAuthorizedPolicies has filtered the ids. Nothing authorized left means
     * the marker exception is thrown to the caller; any other failure, such as an id that
     * Long.valueOf cannot parse, is logged and returns false.
     */
    public static boolean assignPolicies(Long configId, JSONArray selPolicies) throws Exception {
        try {
            String[] selPoliciesArray = JSONUtil.getStringArray(selPolicies);
            selPoliciesArray = PolicyHandler.removeUnAuthorizedPolicies(selPoliciesArray);
            if (selPoliciesArray == null || selPoliciesArray.length == 0) {
                throw new Exception("TECHNICIAN_NOT_AUTHORIZED_TO_PERFORM");
            }
            List policiesForPermission = new ArrayList();
            // All rows go into one DataObject and are written by the single add call below, so no
            // rows are added if building the DataObject fails part way.
            DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
            for (int i = 0; i < selPoliciesArray.length; i++) {
                Row r = new Row("SSPPSPolicies");
                r.set("APP_CONFIG_ID", configId);
                Long policyId = Long.valueOf(selPoliciesArray[i]);
                r.set("POLICY_ID", policyId);
                dataobject.addRow(r);
                policiesForPermission.add(policyId);
            }
            CommonUtil.getPersistence().add(dataobject);
            // PrivilegeAuthorizer.Handler.setIAMAccess is reached only after the rows have been
            // written.
            PrivilegeAuthorizer.Handler.setIAMAccess();
            return true;
        } catch (Exception e) {
            // Only the authorization marker is rethrown, so the caller can tell a permission
            // refusal apart from an ordinary failure, which is reported as false.
            if (e.getMessage().equalsIgnoreCase("TECHNICIAN_NOT_AUTHORIZED_TO_PERFORM")) {
                throw e;
            } else {
                logger.log(Level.SEVERE, "::Exception in the assignPolicies::" + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Deletes the SSPPSPolicies rows of configId for the authorized selected policy ids. It also
     * refuses when the number of authorized ids equals getAssignedPoliciesCount for the login:
     * with 3 mapped policies visible, asking to remove 3 throws the marker while asking to remove
     * 2 deletes them. Only the counts are compared, not which ids they are.
     */
    public static boolean unassignPolicies(Long configId, JSONArray selPolicies) throws Exception {
        try {
            String[] selPoliciesArray = JSONUtil.getStringArray(selPolicies);
            selPoliciesArray = PolicyHandler.removeUnAuthorizedPolicies(selPoliciesArray);
            if (selPoliciesArray == null || selPoliciesArray.length == 0 || selPoliciesArray.length == getAssignedPoliciesCount(configId)) {
                throw new Exception("TECHNICIAN_NOT_AUTHORIZED_TO_PERFORM");
            }
            Criteria delCrit = new Criteria(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"), configId, 0, false);
            // The delete criterion pairs APP_CONFIG_ID with the array of selected ids, so rows of
            // other configs sharing the same policy ids are left alone.
            delCrit = delCrit.and(new Criteria(Column.getColumn("SSPPSPolicies", "POLICY_ID"), selPoliciesArray, 8, false));
            CommonUtil.getPersistence().delete(delCrit);
            // As in assignPolicies, setIAMAccess runs only once the delete has returned.
            PrivilegeAuthorizer.Handler.setIAMAccess();
            return true;
        } catch (Exception e) {
            if (e.getMessage().equalsIgnoreCase("TECHNICIAN_NOT_AUTHORIZED_TO_PERFORM")) {
                throw e;
            } else {
                logger.log(Level.SEVERE, "::Exception in the unassignPolicies::" + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Counts the policies mapped to configId with the same join and domain restriction as
     * getAssignedPolicies but without the excluded-policies or search criteria; any failure yields
     * 0.
     */
    public static int getAssignedPoliciesCount(Long configId) {
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SSPPSPolicies"));
            Join policyDataJoin = new Join("SSPPSPolicies", "PolicyConfiguration", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, 1);
            sq.addJoin(policyDataJoin);
            sq.addSelectColumn(Column.getColumn("PolicyConfiguration", "*"));
            Criteria c = null;
            Credential cred = AuthUtil.getUserCredential();
            Long loggedOnLoginId = cred.getLoginId();
            c = new Criteria(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"), configId, 0);
            if (!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId)) {
                String domainName = DomainHandler.getDomainName(loggedOnLoginId);
                c = c.and(new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), domainName, 0));
            }
            sq.setCriteria(c);
            return DBUtil.getUnmodifiedQueryCount(sq);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " :: Exception in the getAssignedPoliciesCount :: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Returns null for an ADSSP user, meaning no restriction. For other logins it returns a
     * criterion on IDMFAppConfig.APP_CONFIG_ID against two subqueries, ORed: configs mapped to any
     * policy of the login's domain, and configs with a group assignment in that domain. It has no
     * try block, so lookup or query-building failures reach the caller.
     */
    public static Criteria getAppConfigListCritForEntityMapping() {
        Criteria policyCriteria = null;
        Criteria groupCriteria = null;
        Credential cred = AuthUtil.getUserCredential();
        Long loggedOnLoginId = cred.getLoginId();
        if (!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId)) {
            String domainName = DomainHandler.getDomainName(loggedOnLoginId);
            ArrayList policyIds = PolicyHandler.getAllPolicyIdsForDomain(domainName);
            SelectQuery mappedPoliciesQuery = new SelectQueryImpl(Table.getTable("SSPPSPolicies"));
            mappedPoliciesQuery.addSelectColumn(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"));
            mappedPoliciesQuery.setCriteria(new Criteria(Column.getColumn("SSPPSPolicies", "POLICY_ID"), policyIds.toArray(new Long[policyIds.size()]), 8));
            DerivedColumn mappedPoliciesColumn = new DerivedColumn("IDMFAppConfig", mappedPoliciesQuery);
            // Both derived columns are typed BIGINT to line up with the APP_CONFIG_ID column they
            // are compared with.
            mappedPoliciesColumn.setDataType("BIGINT");
            SelectQuery mappedGroupsQuery = new SelectQueryImpl(Table.getTable("SSPGroupsAppAssignment"));
            mappedGroupsQuery.addSelectColumn(Column.getColumn("SSPGroupsAppAssignment", "APP_CONFIG_ID"));
            mappedGroupsQuery.setCriteria(new Criteria(Column.getColumn("SSPGroupsAppAssignment", "DOMAIN_NAME"), domainName, 0, false));
            DerivedColumn mappedGroupsColumn = new DerivedColumn("IDMFAppConfig", mappedGroupsQuery);
            mappedGroupsColumn.setDataType("BIGINT");
            policyCriteria = new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), mappedPoliciesColumn, 8);
            groupCriteria = new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), mappedGroupsColumn, 8);
            return policyCriteria.or(groupCriteria);
        }
        return null;
    }

    /**
     * Returns true for an ADSSP user, on any exception, or when the lookup on SSPPSPolicies for
     * configId filtered by the domain's policy ids finds no rows. When rows are found it instead
     * deletes the config's SSPPSPolicies rows matched by the domain's policy ids, built with a
     * different comparator from the lookup, and returns false.
     */
    public static boolean isDeleteAppConfig(Long configId) {
        Credential cred = AuthUtil.getUserCredential();
        Long loggedOnLoginId = cred.getLoginId();
        try {
            if (ADSSPRoleHandler.isADSSPUser(loggedOnLoginId)) {
                return true;
            }
            String domainName = DomainHandler.getDomainName(loggedOnLoginId);
            ArrayList policyIds = PolicyHandler.getAllPolicyIdsForDomain(domainName);
            Criteria crit = new Criteria(Column.getColumn("SSPPSPolicies", "POLICY_ID"), policyIds.toArray(new Long[policyIds.size()]), 9);
            crit = crit.and(new Criteria(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"), configId, 0));
            DataObject dataObject = CommonUtil.getPersistence().get("SSPPSPolicies", crit);
            if (dataObject.isEmpty()) {
                return true;
            } else {
                Criteria delCrit = new Criteria(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"), configId, 0, false);
                delCrit = delCrit.and(new Criteria(Column.getColumn("SSPPSPolicies", "POLICY_ID"), policyIds.toArray(new Long[policyIds.size()]), 8, false));
                CommonUtil.getPersistence().delete(delCrit);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " :: Exception in the isDeleteAppConfig :: " + e.getMessage());
            return true;
        }
        // Reached only after the delete above has run, so false tells the caller that mapping rows
        // were removed rather than the config itself.
        return false;
    }

    /**
     * Counts SSPGroupsAppAssignment rows for appConfigId, held to the login's domain when it is
     * not an ADSSP user; any failure yields 0.
     */
    public static int getAssignedGroupsCount(Long appConfigId) {
        try {
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("SSPGroupsAppAssignment"));
            selectQuery.addSelectColumn(Column.getColumn("SSPGroupsAppAssignment", "*"));
            Criteria criteria = new Criteria(Column.getColumn("SSPGroupsAppAssignment", "APP_CONFIG_ID"), appConfigId, 0);
            Long loggedOnLoginId = AuthUtil.getUserCredential().getLoginId();
            if (!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId)) {
                String domainName = DomainHandler.getDomainName(loggedOnLoginId);
                criteria = criteria.and(new Criteria(Column.getColumn("SSPGroupsAppAssignment", "DOMAIN_NAME"), domainName, 0));
            }
            selectQuery.setCriteria(criteria);
            return DBUtil.getUnmodifiedQueryCount(selectQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " :: Exception in the getAssignedGroupsCount :: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Serves one page of a domain's groups, either those assigned to appConfigId or those without
     * an assignment to it, and marks each row selected from the session state. Every call first
     * merges the request's current view into TEMP_PERSISTED_GROUP_ENTITIES; the PERSIST_DATA,
     * CLEAR_TEMP_DATA and CLEAR_ALL_DATA flags, checked in that order, then change the session and
     * return an empty resource without querying. The marker exception is rethrown; other errors
     * are logged and an empty JSONObject is returned.
     */
    public static JSONObject getAssignedUnAssignedGroups(Long appConfigId, JSONObject requestData, boolean isDataForAssignedEntity) throws Exception {
        JSONObject responseData = new JSONObject();
        JSONArray data = new JSONArray();
        JSONObject meta = new JSONObject();
        try {
            HttpServletRequest request = SecurityUtil.getCurrentRequest();
            HttpSession session = request.getSession();
            JSONObject persistedGroupEntities = new JSONObject();
            persistTempSelectedGroups(session, requestData.optJSONObject("SELECTED_DOMAIN_ENTITY_IDS"), requestData.optJSONArray("SELECT_ALL_DOMAINS"));
            if (requestData.optBoolean("PERSIST_DATA")) {
                // PERSIST_DATA commits the working copy: TEMP is parsed from its string form into
                // a separate object stored as PERSISTED, and TEMP is dropped, so later edits to a
                // new TEMP do not leak into PERSISTED.
                session.setAttribute("PERSISTED_GROUP_ENTITIES", new JSONObject(session.getAttribute("TEMP_PERSISTED_GROUP_ENTITIES").toString()));
                session.removeAttribute("TEMP_PERSISTED_GROUP_ENTITIES");
                return JSONAPIUtil.getResourceObject(data, meta);
            } else if (requestData.optBoolean("CLEAR_TEMP_DATA")) {
                session.removeAttribute("TEMP_PERSISTED_GROUP_ENTITIES");
                return JSONAPIUtil.getResourceObject(data, meta);
            } else if (requestData.optBoolean("CLEAR_ALL_DATA")) {
                clearPersistedSelectedGroups(session);
                return JSONAPIUtil.getResourceObject(data, meta);
            }
            // TEMP is used by reference, so writes made later in this call by
            // getSelectedGroupsCount land in the session; PERSISTED is parsed into a copy, so
            // reading it never alters the committed state.
            persistedGroupEntities = session.getAttribute("TEMP_PERSISTED_GROUP_ENTITIES") != null ? (JSONObject) session.getAttribute("TEMP_PERSISTED_GROUP_ENTITIES") : session.getAttribute("PERSISTED_GROUP_ENTITIES") != null ? new JSONObject(session.getAttribute("PERSISTED_GROUP_ENTITIES").toString()) : new JSONObject();
            Long loggedOnLoginId = AuthUtil.getUserCredential().getLoginId();
            // SELECTED_DOMAIN falls back to the login's default domain, and a domain the login is
            // not authorized for throws the marker before any query runs.
            String domainName = requestData.optString("SELECTED_DOMAIN", DomainHandler.getDefaultDomain(loggedOnLoginId));
            if (PrivilegeAuthorizer.isAuthorizedDomain(domainName)) {
                int pageNumber = requestData.optInt("PAGE_NUMBER", 1), pageSize = requestData.optInt("PAGE_SIZE", 25);
                JSONObject searchCriteriaObj = requestData.optJSONObject("SEARCH_CRITERIA");
                String domainGroupsTable = DomainUtil.getDomainGroupTableName(domainName);
                SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable(domainGroupsTable));
                selectQuery.addSelectColumn(Column.getColumn(domainGroupsTable, "OBJECT_GUID", "GROUP_GUID"));
                selectQuery.addSelectColumn(Column.getColumn(domainGroupsTable, "DISPLAY_NAME"));
                selectQuery.addSelectColumn(Column.getColumn(domainGroupsTable, "GROUP_TYPE"));
                selectQuery.addSelectColumn(Column.getColumn(domainGroupsTable, "OU_NAME"));
                selectQuery.addSelectColumn(Column.getColumn(domainGroupsTable, "DOMAIN_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("SSPGroupsAppAssignment", "APP_CONFIG_ID"));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn(domainGroupsTable, "DISPLAY_NAME"), true));
                Criteria searchCriteria = null;
                if (searchCriteriaObj != null && searchCriteriaObj.length() != 0) {
                    // Only DISPLAY_NAME, GROUP_TYPE and OU_NAME are searchable. GROUP_TYPE uses a
                    // fixed list of values with its comparator chosen by whether the search text
                    // is "0", and a text of "-" adds no GROUP_TYPE criterion; the other two
                    // columns use the escaped text.
                    String[] searchColumns = { "DISPLAY_NAME", "GROUP_TYPE", "OU_NAME" };
                    for (String column : searchColumns) {
                        String searchData = searchCriteriaObj.optString(column, "");
                        if (searchCriteriaObj.has(column) && !searchData.equalsIgnoreCase("")) {
                            Criteria criteria = null;
                            if (column.equalsIgnoreCase("GROUP_TYPE")) {
                                if (!searchData.equalsIgnoreCase("-")) {
                                    criteria = new Criteria(Column.getColumn(domainGroupsTable, column), new String[] { "1", "2", "4", "8", "16", "32" }, !searchData.equals("0") ? 9 : 8);
                                }
                            } else {
                                criteria = new Criteria(Column.getColumn(domainGroupsTable, column), QueryUtil.mickeyCriteriaEscape(searchData), 12, false);
                            }
                            searchCriteria = (searchCriteria != null) ? searchCriteria.and(criteria) : criteria;
                        }
                    }
                }
                Criteria criteria = null;
                // For assigned groups the group table is joined to SSPGroupsAppAssignment on
                // OBJECT_GUID and filtered by APP_CONFIG_ID. For unassigned groups APP_CONFIG_ID
                // is put into the join condition itself and rows are kept where the joined
                // OBJECT_GUID is null, the same shape as the LEFT JOIN written out in
                // assignGroups.
                if (isDataForAssignedEntity) {
                    criteria = new Criteria(Column.getColumn("SSPGroupsAppAssignment", "APP_CONFIG_ID"), appConfigId, 0);
                    selectQuery.addJoin(new Join(new Table(domainGroupsTable), new Table("SSPGroupsAppAssignment"), new String[] {
                            "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 2));
                } else {
                    selectQuery.addSelectColumn(Column.getColumn("SSPGroupsAppAssignment", "OBJECT_GUID"));
                    Criteria unAssignedGroupsCriteria = new Criteria(Column.getColumn(domainGroupsTable, "OBJECT_GUID"), Column.getColumn("SSPGroupsAppAssignment", "OBJECT_GUID"), 0);
                    unAssignedGroupsCriteria = unAssignedGroupsCriteria.and(new Criteria(Column.getColumn("SSPGroupsAppAssignment", "APP_CONFIG_ID"), appConfigId, 0));
                    selectQuery.addJoin(new Join(new Table(domainGroupsTable), new Table("SSPGroupsAppAssignment"), unAssignedGroupsCriteria, 1));
                    criteria = new Criteria(Column.getColumn("SSPGroupsAppAssignment", "OBJECT_GUID"), null, 0);
                }
                criteria = searchCriteria != null ? criteria.and(searchCriteria) : criteria;
                selectQuery.setCriteria(criteria);
                // As in the policy lists, the count is taken before the Range is set, so TOTAL
                // covers all matching groups.
                if (pageSize > 0) {
                    Integer totalCount = DBUtil.getUnmodifiedQueryCount(selectQuery);
                    JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, totalCount);
                    Range range = DBUtil.constructRange(pageNumber, pageSize);
                    selectQuery.setRange(range);
                }
                // With no persisted selection, the per-row lookup is skipped and every row is sent
                // unselected.
                boolean isSelectedCheckNeeded = !persistedGroupEntities.isEmpty();
                boolean isSelected = false;
                long currentViewSelectedCount = 0;
                DataObject dataobject = CommonUtil.getPersistence().get(selectQuery);
                Iterator<?> groupIterator = dataobject.getRows(domainGroupsTable);
                while (groupIterator.hasNext()) {
                    isSelected = false;
                    Row row = (Row) groupIterator.next();
                    String groupObjectGuid = (String) row.get("OBJECT_GUID");
                    // currentViewSelectedCount counts only rows on this page that the session
                    // marks selected; it feeds CURRENT_VIEW_SELECTED_COUNT in meta.
                    if (isSelectedCheckNeeded && isGroupSelected(groupObjectGuid, domainName, persistedGroupEntities)) {
                        ++currentViewSelectedCount;
                        isSelected = true;
                    }
                    JSONObject group = new JSONObject();
                    group.put("GROUP_ID", groupObjectGuid);
                    group.put("DISPLAY_NAME", row.get("DISPLAY_NAME"));
                    group.put("DOMAIN_NAME", row.get("DOMAIN_NAME"));
                    group.put("OU_NAME", row.get("OU_NAME"));
                    // The type is sent as a label key chosen by the top bit of the integer: a
                    // stored value of -2147483646 has bit 0x80000000 set and gives
                    // "adssp.common.text.security", while 2 gives the distribution key.
                    group.put("GROUP_TYPE", (Integer.parseInt(row.get("GROUP_TYPE").toString()) & 0x80000000) == Integer.MIN_VALUE ? "adssp.common.text.security" : "adssp.reports.adreport.status.distribution");
                    group.put("IS_SELECTED", isSelected);
                    JSONObject eachGroupData = new JSONObject();
                    eachGroupData.put("type", IDMResources.ResourceType.IDM_APP_GROUP_DETAILS.getResType());
                    eachGroupData.put("id", row.get("OBJECT_GUID"));
                    eachGroupData.put("attributes", group);
                    data.put(eachGroupData);
                }
                // Adds the selection counts to meta and records this domain's TOTAL under
                // DOMAINS_LIST in the TEMP session entry, so later counts can include domains
                // viewed earlier.
                getSelectedGroupsCount(session, persistedGroupEntities, meta, currentViewSelectedCount, domainName);
                responseData = JSONAPIUtil.getResourceObject(data, meta);
            } else {
                throw new Exception("TECHNICIAN_NOT_AUTHORIZED_TO_PERFORM");
            }
        } catch (Exception exception) {
            if (exception.getMessage().equalsIgnoreCase("TECHNICIAN_NOT_AUTHORIZED_TO_PERFORM")) {
                throw exception;
            } else {
                logger.log(Level.SEVERE, "::Exception in the getAssignedUnAssignedGroups :: " + exception.getMessage());
            }
        }
        return responseData;
    }

    /**
     * Returns the POLICY_ID values mapped to appConfigId as strings, with no domain restriction;
     * on failure it logs at INFO and returns whatever ids were gathered before the error, possibly
     * none.
     */
    public static ArrayList<String> getAssignedPolicyIds(Long appConfigId) {
        ArrayList<String> policyIds = new ArrayList<String>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SSPPSPolicies"));
            query.addSelectColumn(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"));
            query.addSelectColumn(Column.getColumn("SSPPSPolicies", "POLICY_ID"));
            Criteria criteria = new Criteria(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"), appConfigId, 0);
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator<Row> iterator = dataObject.getRows("SSPPSPolicies");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                policyIds.add(row.get("POLICY_ID").toString());
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error occurred while getting policy id's from assignment table :: " + e.getMessage(), e);
        }
        return policyIds;
    }

    /**
     * Writes SSPGroupsAppAssignment rows for configId from the session selection: every unassigned
     * group of each select-all domain except its deselected ones, plus each explicitly selected
     * group. The request's view is merged into TEMP first, yet PERSISTED is read in preference to
     * TEMP here, the reverse of getAssignedUnAssignedGroups, so the merged TEMP is used only when
     * nothing has been committed. Both session attributes are cleared once both inserts succeed.
     */
    public static boolean assignGroups(Long configId, JSONObject requestData) throws Exception {
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            HttpServletRequest request = SecurityUtil.getCurrentRequest();
            HttpSession session = request.getSession();
            persistTempSelectedGroups(session, requestData.optJSONObject("SELECTED_DOMAIN_ENTITY_IDS"), requestData.optJSONArray("SELECT_ALL_DOMAINS"));
            JSONObject persistedGroupEntities = session.getAttribute("PERSISTED_GROUP_ENTITIES") != null ? (JSONObject) session.getAttribute("PERSISTED_GROUP_ENTITIES") : session.getAttribute("TEMP_PERSISTED_GROUP_ENTITIES") != null ? (JSONObject) session.getAttribute("TEMP_PERSISTED_GROUP_ENTITIES") : new JSONObject();
            JSONArray selectAllDomains = persistedGroupEntities.optJSONArray("SELECT_ALL_DOMAINS", new JSONArray());
            JSONObject selectedEntityIds = persistedGroupEntities.optJSONObject("SELECTED_DOMAIN_ENTITY_IDS", new JSONObject());
            JSONObject deSelectedEntityIds = persistedGroupEntities.optJSONObject("DESELECTED_DOMAIN_ENTITY_IDS", new JSONObject());
			// Every select-all domain and every domain key of the explicit selection must pass the
			// domain authorization check, or the marker is thrown before anything is written.
			if (!PrivilegeAuthorizer.isAuthorizedDomains(selectAllDomains)) {
				throw new Exception("TECHNICIAN_NOT_AUTHORIZED_TO_PERFORM");
			}
			if (selectedEntityIds.names() != null && !PrivilegeAuthorizer.isAuthorizedDomains(selectedEntityIds.names())) {
				throw new Exception("TECHNICIAN_NOT_AUTHORIZED_TO_PERFORM");
			}
			StringBuffer sqlQuery = new StringBuffer();
            // One SELECT per select-all domain, joined with UNION ALL into a single statement; for
            // domains A and B the text reads SELECT ... FROM tableA LEFT JOIN ... UNION ALL SELECT
            // ... FROM tableB LEFT JOIN ..., where each table name comes from
            // DomainUtil.getDomainGroupTableName.
            for (int index = 0; index < selectAllDomains.length(); index++) {
                if (sqlQuery.length() > 0) {
                    sqlQuery.append(" UNION ALL ");
                }
                String domainName = selectAllDomains.getString(index);
                String domainGroupsTable = DomainUtil.getDomainGroupTableName(domainName);
                // Two columns named OBJECT_GUID are selected, the group table's first;
                // getString("OBJECT_GUID") returns the first matching column under JDBC rules, so
                // rows get the group's GUID and not the assignment column, which is null here.
                sqlQuery.append("SELECT DISPLAY_NAME, ").append(domainGroupsTable).append(".OBJECT_GUID, ").append(domainGroupsTable).
                        append(".DOMAIN_NAME, SSPGroupsAppAssignment.OBJECT_GUID, SSPGroupsAppAssignment.APP_CONFIG_ID FROM ").append(domainGroupsTable);
                // configId sits in the join condition, so a group assigned only to other configs
                // still produces a null assignment GUID and is picked up.
                sqlQuery.append(" LEFT JOIN SSPGroupsAppAssignment ON ").append(domainGroupsTable).append(".OBJECT_GUID = SSPGroupsAppAssignment.OBJECT_GUID AND SSPGroupsAppAssignment.APP_CONFIG_ID = ").
                        append(configId).append(" WHERE SSPGroupsAppAssignment.OBJECT_GUID IS NULL");
                // Groups unticked after select-all are held out with a quoted list built by
                // getNotInFilterQuery; a domain without deselections adds no such clause.
                if (deSelectedEntityIds.has(domainName) && deSelectedEntityIds.getJSONArray(domainName).length() > 0) {
                    sqlQuery.append(" AND ").append(domainGroupsTable).append(".OBJECT_GUID NOT IN (").append(getNotInFilterQuery(deSelectedEntityIds.getJSONArray(domainName))).append(")");
                }
            }
            // With no select-all domains the statement is empty and no connection is opened.
            if (sqlQuery.length() > 0) {
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                statement = connection.createStatement();
                resultSet = QueryUtil.executeQuery("Getting value from tables", statement, sqlQuery.toString(), false);
                DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
                while (resultSet.next()) {
                    Row row = new Row("SSPGroupsAppAssignment");
                    row.set("APP_CONFIG_ID", configId);
                    row.set("OBJECT_GUID", resultSet.getString("OBJECT_GUID"));
                    row.set("DOMAIN_NAME", resultSet.getString("DOMAIN_NAME"));
                    dataobject.addRow(row);
                }
                CommonUtil.getPersistence().add(dataobject);
            }
            // Explicit picks are inserted as given, one row per GUID, with DOMAIN_NAME taken from
            // the key they were listed under.
            JSONArray selectedDomains = selectedEntityIds.names();
            if (selectedDomains != null && selectedDomains.length() > 0) {
                DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
                for (int index = 0; index < selectedDomains.length(); index++) {
                    String domainName = selectedDomains.getString(index);
                    JSONArray selectedGroupsIds = selectedEntityIds.getJSONArray(domainName);
                    for (int i = 0; i < selectedGroupsIds.length(); i++) {
                        Row row = new Row("SSPGroupsAppAssignment");
                        row.set("APP_CONFIG_ID", configId);
                        row.set("OBJECT_GUID", selectedGroupsIds.getString(i));
                        row.set("DOMAIN_NAME", domainName);
                        dataobject.addRow(row);
                    }
                }
                CommonUtil.getPersistence().add(dataobject);
            }
            // Reached only after both inserts succeed; on failure the selection stays in the
            // session so the user can retry.
            clearPersistedSelectedGroups(session);
            return true;
        } catch (Exception exception) {
            if (exception.getMessage().equalsIgnoreCase("TECHNICIAN_NOT_AUTHORIZED_TO_PERFORM")) {
                throw exception;
            } else {
                logger.log(Level.SEVERE, "::Exception in the assignGroups::" + exception.getMessage());
                return false;
            }
        } finally {
            DBUtil.safeClose(resultSet, null, statement, null, connection);
        }
    }

    /**
     * Removes group assignments of appConfigId in one of two modes: from the session selection
     * when SELECTED_ENTITY_IDS is empty, or directly from that list otherwise. The marker is
     * rethrown for authorization failures; other errors are logged and return false.
     */
    public static boolean unAssignGroups(Long appConfigId, JSONObject requestData) throws Exception {
        try {
            // A missing SELECTED_ENTITY_IDS defaults to an empty array, which selects the
            // session-based mode.
            JSONArray selectedGroups = requestData.optJSONArray("SELECTED_ENTITY_IDS", new JSONArray());
            if (selectedGroups.isEmpty()) {
                // Unassign using the selections persisted in the session from the groups grid
                HttpServletRequest request = SecurityUtil.getCurrentRequest();
                HttpSession session = request.getSession();
                persistTempSelectedGroups(session, requestData.optJSONObject("SELECTED_DOMAIN_ENTITY_IDS"), requestData.optJSONArray("SELECT_ALL_DOMAINS"));
                JSONObject persistedGroupEntities = session.getAttribute("PERSISTED_GROUP_ENTITIES") != null ? (JSONObject) session.getAttribute("PERSISTED_GROUP_ENTITIES") : session.getAttribute("TEMP_PERSISTED_GROUP_ENTITIES") != null ? (JSONObject) session.getAttribute("TEMP_PERSISTED_GROUP_ENTITIES") : new JSONObject();
                JSONArray selectAllDomains = persistedGroupEntities.optJSONArray("SELECT_ALL_DOMAINS", new JSONArray());
                JSONObject selectedEntityIds = persistedGroupEntities.optJSONObject("SELECTED_DOMAIN_ENTITY_IDS", new JSONObject());
                JSONObject deSelectedEntityIds = persistedGroupEntities.optJSONObject("DESELECTED_DOMAIN_ENTITY_IDS", new JSONObject());
                if (!PrivilegeAuthorizer.isAuthorizedDomains(selectAllDomains)) {
                    throw new Exception("TECHNICIAN_NOT_AUTHORIZED_TO_PERFORM");
                }
                if (selectedEntityIds.names() != null && !PrivilegeAuthorizer.isAuthorizedDomains(selectedEntityIds.names())) {
                    throw new Exception("TECHNICIAN_NOT_AUTHORIZED_TO_PERFORM");
                }
                // For each select-all domain, the config's assignments in that domain are deleted,
                // narrowed by a criterion on the domain's deselected GUIDs when that list is
                // non-empty.
                for (int index = 0; index < selectAllDomains.length(); index++) {
                    String domainName = selectAllDomains.getString(index);
                    Criteria deleteCriteria = new Criteria(Column.getColumn("SSPGroupsAppAssignment", "APP_CONFIG_ID"), appConfigId, 0);
                    deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("SSPGroupsAppAssignment", "DOMAIN_NAME"), domainName, 0));
                    if (deSelectedEntityIds.has(domainName) && deSelectedEntityIds.optJSONArray(domainName, new JSONArray()).length() > 0) {
                        deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("SSPGroupsAppAssignment", "OBJECT_GUID"), JSONUtil.getStringArray(deSelectedEntityIds.getJSONArray(domainName)), 9));
                    }
                    CommonUtil.getPersistence().delete(deleteCriteria);
                }
                // For each explicitly selected domain, rows of the config in that domain whose
                // GUID is in the selected list are deleted; a domain with an empty list triggers
                // no delete because the call sits inside the length check.
                JSONArray selectedDomains = selectedEntityIds.names();
                if (selectedDomains != null && selectedDomains.length() > 0) {
                    for (int index = 0; index < selectedDomains.length(); index++) {
                        String domainName = selectedDomains.getString(index);
                        Criteria deleteCriteria = new Criteria(Column.getColumn("SSPGroupsAppAssignment", "APP_CONFIG_ID"), appConfigId, 0);
                        deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("SSPGroupsAppAssignment", "DOMAIN_NAME"), domainName, 0));
                        if (selectedEntityIds.has(domainName) && selectedEntityIds.optJSONArray(domainName, new JSONArray()).length() > 0) {
                            deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("SSPGroupsAppAssignment", "OBJECT_GUID"), JSONUtil.getStringArray(selectedEntityIds.getJSONArray(domainName)), 8));
                            CommonUtil.getPersistence().delete(deleteCriteria);
                        }
                    }
                }
                // The session selection is cleared only after every delete has gone through.
                clearPersistedSelectedGroups(session);
            } else {
                // Direct mode: a null result from removeUnAuthorizedGroups, given to logins that
                // are neither ADSSP nor admin users, or an empty one throws the marker; the delete
                // is scoped to the request's DOMAIN_NAME.
                selectedGroups = removeUnAuthorizedGroups(selectedGroups);
                if (selectedGroups == null || selectedGroups.length() == 0) {
                    throw new Exception("TECHNICIAN_NOT_AUTHORIZED_TO_PERFORM");
                }
                Criteria deleteCriteria = new Criteria(Column.getColumn("SSPGroupsAppAssignment", "APP_CONFIG_ID"), appConfigId, 0);
                deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("SSPGroupsAppAssignment", "DOMAIN_NAME"), requestData.optString("DOMAIN_NAME"), 0));
                deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("SSPGroupsAppAssignment", "OBJECT_GUID"), JSONUtil.getStringArray(selectedGroups), 8));
                CommonUtil.getPersistence().delete(deleteCriteria);
            }
            return true;
        } catch (Exception exception) {
            if (exception.getMessage().equalsIgnoreCase("TECHNICIAN_NOT_AUTHORIZED_TO_PERFORM")) {
                throw exception;
            } else {
                logger.log(Level.SEVERE, "::Exception in the unAssignGroups::" + exception.getMessage());
                return false;
            }
        }
    }

    /**
     * Returns the input unchanged for an ADSSP user and null for a login that is not an admin
     * user. For an admin user it returns the selected GUIDs found in the group table of the
     * login's own domain, in query order rather than input order; on failure it returns whatever
     * was collected before the error.
     */
    public static JSONArray removeUnAuthorizedGroups(JSONArray selectedGroupsArray) {
        JSONArray authorizedGroups = new JSONArray();
        try {
            Credential credential = AuthUtil.getUserCredential();
            if (ADSSPRoleHandler.isADSSPUser(credential.getLoginId())) {
                return selectedGroupsArray;
            } else if (!ADSSPRoleHandler.isAdminUser(credential.getLoginId())) {
                return null;
            }
            String domainGroupsTable = DomainUtil.getDomainGroupTableName(credential.getDomainName());
            SelectQuery query = new SelectQueryImpl(Table.getTable(domainGroupsTable));
            query.addSelectColumn(Column.getColumn(domainGroupsTable, "OBJECT_GUID"));
            query.setCriteria(new Criteria(Column.getColumn(domainGroupsTable, "OBJECT_GUID"), JSONUtil.getStringArray(selectedGroupsArray), 8));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator<Row> iterator = dataObject.getRows(domainGroupsTable);
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                authorizedGroups.put((String) row.get("OBJECT_GUID"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " :: Exception in the removeUnAuthorizedGroups :: " + e.getMessage());
        }
        return authorizedGroups;
    }

    /**
     * Builds a comma-separated list of single-quoted values for a SQL IN-style clause; ["a",
     * "o'b"] gives 'a','o''b', and an empty array gives an empty string, which assignGroups never
     * passes because it checks the length first.
     */
    public static String getNotInFilterQuery(JSONArray filterValues) {
        StringBuffer filterQuery = new StringBuffer();
        for (int index = 0; index < filterValues.length(); index++) {
            // Escape the values since they are placed inside SQL string literals
            String filterValue = String.valueOf(filterValues.get(index)).replace("\\", "\\\\").replace("'", "''");
            filterQuery.append("'").append(filterValue).append("'");
            if (index < filterValues.length() - 1) {
                filterQuery.append(",");
            }
        }
        return filterQuery.toString();
    }

    /**
     * Merges one grid view's ticks into the TEMP session entry. selectedEntityIds must carry
     * DOMAIN_NAME plus SELECTED_ENTITY_IDS and DESELECTED_ENTITY_IDS arrays; a missing array
     * raises an error that is logged, and the TEMP entry is then not stored. A null or empty
     * argument leaves the session untouched.
     */
    public static void persistTempSelectedGroups(HttpSession session, JSONObject selectedEntityIds, JSONArray currentSelectAllDomains) {
        try {
            if (selectedEntityIds != null && !selectedEntityIds.isEmpty()) {
                // Request holds the current view's selected and deselected entity ids; currentSelectAllDomains lists the domains where select all was used
                String selectedDomain = selectedEntityIds.optString("DOMAIN_NAME");
                List currentSelectedGroups = selectedEntityIds.optJSONArray("SELECTED_ENTITY_IDS").toList();
                List currentDeSelectedGroups = selectedEntityIds.optJSONArray("DESELECTED_ENTITY_IDS").toList();
                // An existing TEMP entry is edited in place; otherwise a parsed copy of PERSISTED
                // seeds it, so PERSISTED changes only when getAssignedUnAssignedGroups commits
                // with PERSIST_DATA.
                JSONObject persistedGroupEntities = session.getAttribute("TEMP_PERSISTED_GROUP_ENTITIES") != null ? (JSONObject) session.getAttribute("TEMP_PERSISTED_GROUP_ENTITIES") : session.getAttribute("PERSISTED_GROUP_ENTITIES") != null ? new JSONObject(session.getAttribute("PERSISTED_GROUP_ENTITIES").toString()) : new JSONObject();
                JSONObject selectedDomainEntityIds = persistedGroupEntities.optJSONObject("SELECTED_DOMAIN_ENTITY_IDS", new JSONObject());
                JSONObject deSelectedDomainEntityIds = persistedGroupEntities.optJSONObject("DESELECTED_DOMAIN_ENTITY_IDS", new JSONObject());
                // A null select-all list keeps the one already stored, while a non-null one
                // replaces it outright, so the client must resend every select-all domain each
                // time it sends the list.
                currentSelectAllDomains = currentSelectAllDomains == null ? persistedGroupEntities.optJSONArray("SELECT_ALL_DOMAINS", new JSONArray()) : currentSelectAllDomains;
                // In a select-all domain only the exceptions matter: explicit picks are dropped
                // and the deselected list becomes old minus newly ticked plus newly unticked; old
                // [g1, g2], ticked [g1], unticked [g3] gives g2 and g3. The HashSet removes
                // duplicates but loses order.
                if (currentSelectAllDomains.toList().contains(selectedDomain)) {
                    if (selectedDomainEntityIds.has(selectedDomain)) {
                        selectedDomainEntityIds.remove(selectedDomain);
                    }
                    if (deSelectedDomainEntityIds.has(selectedDomain)) {
                        List persistedDeSelectedGroups = deSelectedDomainEntityIds.getJSONArray(selectedDomain).toList();
                        persistedDeSelectedGroups.removeAll(currentSelectedGroups);
                        persistedDeSelectedGroups.addAll(currentDeSelectedGroups);
                        Set tempPersistedDeSelectedGroups = new HashSet(persistedDeSelectedGroups);
                        persistedDeSelectedGroups = new ArrayList(tempPersistedDeSelectedGroups);
                        // Putting a List into a JSONObject wraps it as a JSONArray, so later
                        // optJSONArray and getJSONArray reads of the same key still work.
                        deSelectedDomainEntityIds.put(selectedDomain, persistedDeSelectedGroups);
                    } else if (currentDeSelectedGroups.size() > 0) {
                        deSelectedDomainEntityIds.put(selectedDomain, currentDeSelectedGroups);
                    }
                } else {
                    if (deSelectedDomainEntityIds.has(selectedDomain)) {
                        deSelectedDomainEntityIds.remove(selectedDomain);
                    }
                    if (selectedDomainEntityIds.has(selectedDomain)) {
                        List persistedSelectedGroups = selectedDomainEntityIds.getJSONArray(selectedDomain).toList();
                        persistedSelectedGroups.removeAll(currentDeSelectedGroups);
                        persistedSelectedGroups.addAll(currentSelectedGroups);
                        Set tempPersistedSelectedGroups = new HashSet(persistedSelectedGroups);
                        persistedSelectedGroups = new ArrayList(tempPersistedSelectedGroups);
                        selectedDomainEntityIds.put(selectedDomain, persistedSelectedGroups);
                    } else if (currentSelectedGroups.size() > 0) {
                        selectedDomainEntityIds.put(selectedDomain, currentSelectedGroups);
                    }
                }
                persistedGroupEntities.put("SELECTED_DOMAIN_ENTITY_IDS", selectedDomainEntityIds);
                persistedGroupEntities.put("DESELECTED_DOMAIN_ENTITY_IDS", deSelectedDomainEntityIds);
                persistedGroupEntities.put("SELECT_ALL_DOMAINS", currentSelectAllDomains);
                // Storing the object is needed when it is a new or copied object; when TEMP was
                // edited in place this rewrites the same reference.
                session.setAttribute("TEMP_PERSISTED_GROUP_ENTITIES", persistedGroupEntities);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " :: Exception in the persistSelectedGroups :: " + e.getMessage());
        }
    }

    /**
     * Gathers groups unticked in a summary view into SUMMARY_VIEW_TEMP_DESELECTED_GROUPS of the
     * TEMP entry, keyed by domain, without touching the main selected and deselected lists;
     * persistDeSelectedGroups folds them in later. Each domain key must map to an object holding
     * the id arrays.
     */
    public static void persistTempDeSelectedGroups(HttpSession session, JSONObject deSelectedEntityIds) {
        try {
            if (deSelectedEntityIds != null && !deSelectedEntityIds.isEmpty()) {
                JSONObject persistedGroupEntities = session.getAttribute("TEMP_PERSISTED_GROUP_ENTITIES") != null ? (JSONObject) session.getAttribute("TEMP_PERSISTED_GROUP_ENTITIES") : session.getAttribute("PERSISTED_GROUP_ENTITIES") != null ? new JSONObject(session.getAttribute("PERSISTED_GROUP_ENTITIES").toString()) : new JSONObject();
                JSONObject tempDeselectedGroups = persistedGroupEntities.optJSONObject("SUMMARY_VIEW_TEMP_DESELECTED_GROUPS", new JSONObject());
                for (String domainName : deSelectedEntityIds.keySet()) {
                    List currentDeSelectedGroups = deSelectedEntityIds.optJSONObject(domainName).optJSONArray("DESELECTED_ENTITY_IDS", new JSONArray()).toList();
                    // For a domain already present the list becomes old minus re-ticked plus newly
                    // unticked, deduplicated; the first time a domain is seen its unticked list is
                    // stored as sent and any re-ticked ids are ignored.
                    if (tempDeselectedGroups.has(domainName)) {
                        List currentSelectedGroups = deSelectedEntityIds.optJSONObject(domainName).optJSONArray("SELECTED_ENTITY_IDS", new JSONArray()).toList();
                        List persistedTempDeSelectedGroups = tempDeselectedGroups.getJSONArray(domainName).toList();
                        persistedTempDeSelectedGroups.removeAll(currentSelectedGroups);
                        persistedTempDeSelectedGroups.addAll(currentDeSelectedGroups);
                        persistedTempDeSelectedGroups = new ArrayList(new HashSet(persistedTempDeSelectedGroups));
                        tempDeselectedGroups.put(domainName, persistedTempDeSelectedGroups);
                    } else {
                        tempDeselectedGroups.put(domainName, currentDeSelectedGroups);
                    }
                }
                persistedGroupEntities.put("SUMMARY_VIEW_TEMP_DESELECTED_GROUPS", tempDeselectedGroups);
                session.setAttribute("TEMP_PERSISTED_GROUP_ENTITIES", persistedGroupEntities);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " :: Exception in the persistTempDeSelectedGroups :: " + e.getMessage());
        }
    }

    /**
     * Folds the summary-view deselections into the main selection, then drops the summary key and
     * stores the result as TEMP. Select-all domains have the summary GUIDs appended to their
     * deselected list, with no deduplication here; other domains have them removed from their
     * selected list, which must already exist for that domain or the lookup fails and is logged.
     */
    public static void persistDeSelectedGroups(HttpSession session, JSONObject persistedGroupEntities) {
        try {
            JSONObject selectedDomainEntityIds = persistedGroupEntities.optJSONObject("SELECTED_DOMAIN_ENTITY_IDS", new JSONObject());
            JSONObject deSelectedDomainEntityIds = persistedGroupEntities.optJSONObject("DESELECTED_DOMAIN_ENTITY_IDS", new JSONObject());
            List selectAllDomains = persistedGroupEntities.optJSONArray("SELECT_ALL_DOMAINS", new JSONArray()).toList();
            JSONObject tempDeselectedGroups = persistedGroupEntities.optJSONObject("SUMMARY_VIEW_TEMP_DESELECTED_GROUPS", new JSONObject());
            for (String domainName : tempDeselectedGroups.keySet()) {
                List currentDeSelectedGroups = tempDeselectedGroups.optJSONArray(domainName, new JSONArray()).toList();
                if (selectAllDomains.contains(domainName)) {
                    if (deSelectedDomainEntityIds.has(domainName)) {
                        List persistedDeSelectedGroups = deSelectedDomainEntityIds.getJSONArray(domainName).toList();
                        persistedDeSelectedGroups.addAll(currentDeSelectedGroups);
                        deSelectedDomainEntityIds.put(domainName, persistedDeSelectedGroups);
                    } else if (currentDeSelectedGroups.size() > 0) {
                        deSelectedDomainEntityIds.put(domainName, currentDeSelectedGroups);
                    }
                } else {
                    List persistedSelectedGroups = selectedDomainEntityIds.getJSONArray(domainName).toList();
                    persistedSelectedGroups.removeAll(currentDeSelectedGroups);
                    selectedDomainEntityIds.put(domainName, persistedSelectedGroups);
                }
            }
            persistedGroupEntities.put("SELECTED_DOMAIN_ENTITY_IDS", selectedDomainEntityIds);
            persistedGroupEntities.put("DESELECTED_DOMAIN_ENTITY_IDS", deSelectedDomainEntityIds);
            // The select-all value is put back as a List, which JSONObject wraps as a JSONArray,
            // keeping the shape the other readers expect.
            persistedGroupEntities.put("SELECT_ALL_DOMAINS", selectAllDomains);
            persistedGroupEntities.remove("SUMMARY_VIEW_TEMP_DESELECTED_GROUPS");
            session.setAttribute("TEMP_PERSISTED_GROUP_ENTITIES", persistedGroupEntities);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " :: Exception in the persistDeSelectedGroups :: " + e.getMessage());
        }
    }

    /**
     * Decides one row's tick: in a select-all domain a group is selected unless it is in that
     * domain's deselected list; elsewhere it is selected only if it is in the domain's selected
     * list. With D in select-all and deselected [g2], g1 is selected and g2 is not. Any error
     * yields false.
     */
    public static boolean isGroupSelected(String groupObjectGuid, String domainName, JSONObject persistedGroupEntities) {
        try {
            List selectAllDomains = persistedGroupEntities.optJSONArray("SELECT_ALL_DOMAINS", new JSONArray()).toList();
            JSONObject selectedDomainEntityIds = persistedGroupEntities.optJSONObject("SELECTED_DOMAIN_ENTITY_IDS", new JSONObject());
            JSONObject deSelectedDomainEntityIds = persistedGroupEntities.optJSONObject("DESELECTED_DOMAIN_ENTITY_IDS", new JSONObject());
            if (selectAllDomains.contains(domainName)) {
                if (deSelectedDomainEntityIds.has(domainName) && deSelectedDomainEntityIds.getJSONArray(domainName).toList().contains(groupObjectGuid)) {
                    return false;
                }
                return true;
            } else {
                if (selectedDomainEntityIds.has(domainName) && selectedDomainEntityIds.getJSONArray(domainName).toList().contains(groupObjectGuid)) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " :: Exception in the isGroupSelected :: " + e.getMessage());
        }
        return false;
    }

    /**
     * Fills meta with selection counts summed over every domain recorded in DOMAINS_LIST. A
     * select-all domain counts its recorded total minus its deselections, e.g. 120 groups with 5
     * unticked gives 115; other domains count their explicit picks. It stores nothing it returns;
     * results go into meta and, when a current domain is given, into the session.
     */
    public static void getSelectedGroupsCount(HttpSession session, JSONObject persistedGroupEntities, JSONObject meta, Long currentViewSelectedCount, String currentDomainName) {
        try {
            List selectAllDomains = persistedGroupEntities.optJSONArray("SELECT_ALL_DOMAINS", new JSONArray()).toList();
            JSONObject selectedDomainEntityIds = persistedGroupEntities.optJSONObject("SELECTED_DOMAIN_ENTITY_IDS", new JSONObject());
            JSONObject deSelectedDomainEntityIds = persistedGroupEntities.optJSONObject("DESELECTED_DOMAIN_ENTITY_IDS", new JSONObject());
            JSONObject tempDeselectedGroups = persistedGroupEntities.optJSONObject("SUMMARY_VIEW_TEMP_DESELECTED_GROUPS", new JSONObject());
            JSONObject domainsList = persistedGroupEntities.optJSONObject("DOMAINS_LIST", new JSONObject());
            if (currentDomainName != null) {
                // The current domain's total is taken from meta's TOTAL before counting; optInt
                // gives 0 when meta has no TOTAL, as happens when paging was off.
                domainsList.put(currentDomainName, meta.optInt("TOTAL"));
            }
            int selectedGroupsCount = 0, tempDeselectedGroupsCount = 0;
            for (String domainName : domainsList.keySet()) {
                int selectedCount = 0;
                if (selectAllDomains.contains(domainName)) {
                    int deSelectedCount = deSelectedDomainEntityIds.has(domainName) ? deSelectedDomainEntityIds.getJSONArray(domainName).length() : 0;
                    selectedCount += domainsList.optInt(domainName) - deSelectedCount;
                } else {
                    selectedCount = selectedDomainEntityIds.has(domainName) ? selectedDomainEntityIds.getJSONArray(domainName).length() : 0;
                }
                selectedGroupsCount += selectedCount;
                // The count for the domain being viewed is also sent on its own, so the grid can
                // show that domain's figure next to the overall one.
                if (currentDomainName != null && domainName.equals(currentDomainName)) {
                    meta.put("PERSISTED_CURRENT_DOMAIN_SELECTED_GROUPS_COUNT", selectedCount);
                }
                if (tempDeselectedGroups.has(domainName)) {
                    tempDeselectedGroupsCount += tempDeselectedGroups.getJSONArray(domainName).length();
                }
            }
            meta.put("CURRENT_VIEW_SELECTED_COUNT", currentViewSelectedCount);
            // With a current domain the updated DOMAINS_LIST is written back to TEMP so the next
            // call sees it. Without one, summary-view deselections are subtracted from the total
            // and the session is not written.
            if (currentDomainName != null) {
                meta.put("PERSISTED_GROUPS_COUNT", selectedGroupsCount);
                meta.put("SELECT_ALL_DOMAINS", selectAllDomains);
                persistedGroupEntities.put("DOMAINS_LIST", domainsList);
                session.setAttribute("TEMP_PERSISTED_GROUP_ENTITIES", persistedGroupEntities);
            } else {
                meta.put("PERSISTED_GROUPS_COUNT", selectedGroupsCount - tempDeselectedGroupsCount);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " :: Exception in the getSelectedGroupsCount :: " + e.getMessage());
        }
    }

    /**
     * Ends a selection session by dropping both the committed and the working entries; used after
     * group assignment changes succeed and for CLEAR_ALL_DATA.
     */
    public static void clearPersistedSelectedGroups(HttpSession session) {
        session.removeAttribute("PERSISTED_GROUP_ENTITIES");
        session.removeAttribute("TEMP_PERSISTED_GROUP_ENTITIES");
    }
}
