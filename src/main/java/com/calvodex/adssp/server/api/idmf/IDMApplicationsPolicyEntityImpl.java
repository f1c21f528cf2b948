/*
 * Controls which self-service policies an IDM application config is assigned to, by reading and
 * writing rows of the app-versus-policy mapping table. Counting, listing, assigning and
 * unassigning are handed to IDMEntityMappingDataAPI. This class turns request JSON into an
 * explicit list of policy IDs, builds the paged summary of selected policies, and resolves a user
 * to a policy ID. Most queries are narrowed to the logged-on user's domain unless that user passes
 * the ADSSP role check. getPolicyId feeds getMappedAppConfigIds and isAppAssignedForEntity, and
 * exceptions are mostly caught and turned into a fallback result.
 */
package com.calvodex.adssp.server.api.idmf;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.idmf.fw.api.json.IDMResources;
import com.calvodex.idmf.fw.iamapps.server.impl.IDMDefaultApplicationEntityImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IDMApplicationsPolicyEntityImpl extends IDMDefaultApplicationEntityImpl {
    /**
     * Created lazily by getInstance on first use and then reused for every later call.
     */
    private static IDMApplicationsPolicyEntityImpl instance = null;
    private static final Logger logger = Logger.getLogger(IDMApplicationsPolicyEntityImpl.class.getName());

    public static IDMApplicationsPolicyEntityImpl getInstance() {
        if(instance == null) {
            instance = new IDMApplicationsPolicyEntityImpl();
        }

        return instance;
    }

    @Override
    public int getAssignedEntityCount(Long configId) {
        return IDMEntityMappingDataAPI.getAssignedPoliciesCount(configId);

    }

    @Override
    public JSONObject getAssignedEntityDetails(Long configId, JSONObject requestdata) throws Exception {
        return IDMEntityMappingDataAPI.getAssignedPolicies(configId, requestdata);
    }

    @Override
    public JSONObject getUnassignedEntityDetails(Long configId, JSONObject requestdata) throws Exception {
        return IDMEntityMappingDataAPI.getUnassignedPolicies(configId,requestdata);
    }

    @Override
    public boolean assignEntityDetails(Long configId, JSONObject requestData) throws Exception {
        // The request is expanded into explicit policy IDs first, so a select-all request reaches
        // the data API as a concrete list rather than a flag.
        return IDMEntityMappingDataAPI.assignPolicies(configId, getPolicyIdsFromRequest(requestData, configId, true));
    }

    @Override
    public boolean unassignEntityDetails(Long configId, JSONObject requestData) throws Exception {
        // With select-all set, the list handed over is the currently assigned policies minus the
        // deselected ones.
        return IDMEntityMappingDataAPI.unassignPolicies(configId, getPolicyIdsFromRequest(requestData, configId, false));
    }

    @Override
    public JSONObject getAllEntityDetails(JSONObject requestData) throws Exception {
        // Reuses the unassigned-policies lookup with config ID 0L instead of a real app config.
        return IDMEntityMappingDataAPI.getUnassignedPolicies(0L, requestData);
    }

    @Override
    public boolean deleteEntityDetail(Long configId) {
        Credential cred = AuthUtil.getUserCredential();
        Long loggedOnLoginId = cred.getLoginId();

        try{
            // Callers who pass the ADSSP role check skip the domain-scoped cleanup entirely and
            // get true at once.
            if (ADSSPRoleHandler.isADSSPUser(loggedOnLoginId)) {
                return true;
            }

            String domainName = DomainHandler.getDomainName(loggedOnLoginId);
            ArrayList policyIds = PolicyHandler.getAllPolicyIdsForDomain(domainName);
            // Looks up mapping rows for this config, testing POLICY_ID against the caller's domain
            // policy list with comparator 9; an empty result returns true and nothing is deleted.
            Criteria crit = new Criteria(Column.getColumn(IDMEntityMappingConstants.IDM_APP_VS_POLICY_MAPPING_TABLE,IDMEntityMappingConstants.POLICY_ID), policyIds.toArray(new Long[policyIds.size()]), 9);
            crit = crit.and(new Criteria(Column.getColumn(IDMEntityMappingConstants.IDM_APP_VS_POLICY_MAPPING_TABLE,IDMEntityMappingConstants.ASSIGNED_APP_CONFIG_ID), configId, 0));

            DataObject dataObject = CommonUtil.getPersistence().get(IDMEntityMappingConstants.IDM_APP_VS_POLICY_MAPPING_TABLE, crit);

            if (dataObject.isEmpty()) {
                return true;
            }

            // Policies of other domains still use this app, so only this domain's mappings are removed
            Criteria delCrit =  new Criteria(Column.getColumn(IDMEntityMappingConstants.IDM_APP_VS_POLICY_MAPPING_TABLE,IDMEntityMappingConstants.ASSIGNED_APP_CONFIG_ID), configId, 0, false);
            // The delete tests the same domain policy list with comparator 8, where the lookup
            // above used 9.
            delCrit = delCrit.and(new Criteria(Column.getColumn(IDMEntityMappingConstants.IDM_APP_VS_POLICY_MAPPING_TABLE,IDMEntityMappingConstants.POLICY_ID), policyIds.toArray(new Long[policyIds.size()]), 8, false));

            // Reaching the end after this delete returns false, while every early exit and any
            // exception return true.
            CommonUtil.getPersistence().delete(delCrit);
        }catch (Exception e) {
            e.printStackTrace();
            return  true;
        }

        return false;
    }

    /**
     * Resolves the login to a policy through getPolicyId, then collects the config IDs of enabled
     * apps whose mapping rows carry that policy.
     */
    public ArrayList getMappedAppConfigIds(Long loginId) {
        Long policyId = getPolicyId(new JSONObject().put("LOGIN_ID", loginId));
        ArrayList<Long> mappedAppConfigIds = new ArrayList<>();

        ArrayList tablesList = new ArrayList();
        tablesList.add("IDMFAppConfig");
        tablesList.add(IDMEntityMappingConstants.IDM_APP_VS_POLICY_MAPPING_TABLE);

        // One join flag per table in tablesList, all set to true, passed to QueryConstructor.get.
        boolean[] isLeftJoins = new boolean[tablesList.size()];
        Arrays.fill(isLeftJoins, true);

        try{
            Criteria crit = new Criteria(Column.getColumn("IDMFAppConfig", "IS_ENABLED"), true, 0);
            SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, crit);

            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty() && dataObject.containsTable(IDMEntityMappingConstants.IDM_APP_VS_POLICY_MAPPING_TABLE)){
                // The query itself only restricts IS_ENABLED; the policy ID filter is applied in
                // memory over the fetched mapping rows.
                crit = new Criteria(Column.getColumn(IDMEntityMappingConstants.IDM_APP_VS_POLICY_MAPPING_TABLE, IDMEntityMappingConstants.POLICY_ID), policyId, 0, false);
                Iterator it = dataObject.getRows(IDMEntityMappingConstants.IDM_APP_VS_POLICY_MAPPING_TABLE, crit);
                while (it.hasNext()) {
                    Row r = (Row)it.next();
                    mappedAppConfigIds.add((Long)r.get(IDMEntityMappingConstants.ASSIGNED_APP_CONFIG_ID));
                }
            }
        }catch (Exception e) {
            // On failure the stack trace is printed and the IDs gathered so far are returned,
            // which may be an empty list.
            e.printStackTrace();
        }

        return mappedAppConfigIds;
    }

    /**
     * True when at least one mapping row links the entity's resolved policy to appConfigId; any
     * exception is printed and gives false.
     */
    public Boolean isAppAssignedForEntity(JSONObject userObject, Long appConfigId) {
        try{
            Long policyId = getPolicyId(userObject);

            Criteria criteria = new Criteria(Column.getColumn(IDMEntityMappingConstants.IDM_APP_VS_POLICY_MAPPING_TABLE, IDMEntityMappingConstants.POLICY_ID), policyId, 0, false);
            criteria = criteria.and(new Criteria(Column.getColumn(IDMEntityMappingConstants.IDM_APP_VS_POLICY_MAPPING_TABLE, IDMEntityMappingConstants.ASSIGNED_APP_CONFIG_ID), appConfigId, 0, false ));

            DataObject assignedPolicies = CommonUtil.getPersistence().get(IDMEntityMappingConstants.IDM_APP_VS_POLICY_MAPPING_TABLE, criteria);

            return !assignedPolicies.isEmpty();
        }catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public JSONObject getSummaryViewData(JSONObject requestData) throws Exception{
        JSONObject responseData = new JSONObject();
        JSONArray data = new JSONArray();
        JSONObject meta = new JSONObject();

        try {
            // Defaults are page 1 and 25 rows; a page size of 0 or less skips the paging block
            // below and returns every match.
            int pageNumber=requestData.optInt(IDMEntityMappingConstants.PAGE_NUMBER, 1);
            int pageSize=requestData.optInt(IDMEntityMappingConstants.PAGE_SIZE, 25);

            boolean selectAll = requestData.optBoolean("SELECT_ALL_ENTITY");
            JSONObject searchCriteriaObj = requestData.optJSONObject(IDMEntityMappingConstants.SEARCH_CRIT);
            Criteria policyDomainCriteria = null;

            Credential credential = AuthUtil.getUserCredential();
            Long loggedOnLoginId =credential.getLoginId();

            // Non-ADSSP users are limited to policies of their own domain.
            if(!ADSSPRoleHandler.isADSSPUser(loggedOnLoginId)){
                String domainName = DomainHandler.getDomainName(loggedOnLoginId);
                policyDomainCriteria = new Criteria(Column.getColumn(IDMEntityMappingConstants.SSP_POLICY_CONFIG_TABLE, IDMEntityMappingConstants.DOMAIN_NAME), domainName, 0);
            }

            Criteria searchCriteria = null;
            if (searchCriteriaObj != null && searchCriteriaObj.length() != 0) {
                String searchData;
                String[] searchColumns = new String[]{"ENTITY_NAME",IDMEntityMappingConstants.DOMAIN_NAME};

                // Each search key present with non-empty text is ANDed in. ENTITY_NAME from the
                // client is mapped to the POLICY_NAME column, and DOMAIN_NAME is used as is, so
                // {ENTITY_NAME: "HR"} yields one criterion on POLICY_NAME with the escaped text
                // "HR".
                for (String column : searchColumns) {
                    searchData = searchCriteriaObj.optString(column, "");
                    if (searchCriteriaObj.has(column) && !StringUtil.isEmpty(searchData)) {
                        column = column.equalsIgnoreCase("ENTITY_NAME") ? IDMEntityMappingConstants.POLICY_NAME : column;
                        Criteria criteria = new Criteria(Column.getColumn(IDMEntityMappingConstants.SSP_POLICY_CONFIG_TABLE, column), QueryUtil.mickeyCriteriaEscape(searchData), 12, false);
                        searchCriteria = searchCriteria != null ? searchCriteria.and(criteria) : criteria;
                    }
                }
            }

            // Starts from the excluded-policies criteria. Select-all mode adds the deselected IDs
            // only when that list is non-empty, and normal mode always adds SELECTED_ENTITY_IDS.
            // Both arrays are read with getJSONArray, so a missing key throws and the method
            // returns an empty object.
            Criteria criteria = PolicyHandler.getExcludedPoliciesCriteria();
            if(selectAll) {
                if(requestData.getJSONArray("DESELECTED_ENTITY_IDS").length() > 0) {
                    criteria = criteria.and(new Criteria(Column.getColumn(IDMEntityMappingConstants.SSP_POLICY_CONFIG_TABLE, IDMEntityMappingConstants.POLICY_ID), requestData.getJSONArray("DESELECTED_ENTITY_IDS").toList().toArray(), 9));
                }
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn(IDMEntityMappingConstants.SSP_POLICY_CONFIG_TABLE, IDMEntityMappingConstants.POLICY_ID), requestData.getJSONArray("SELECTED_ENTITY_IDS").toList().toArray(), 8));
            }

            if(policyDomainCriteria != null) {
                criteria = criteria.and(policyDomainCriteria);
            }

            if(searchCriteria != null) {
                criteria = criteria.and(searchCriteria);
            }

            String selectedAppName = requestData.optString("APP_NAME");
            String selectedDomainName=requestData.optString(IDMEntityMappingConstants.DOMAIN_NAME);
            // The domain filter is added only when both values are non-empty and the app name
            // equals "ad" ignoring case.
            if(!StringUtil.isEmpty(selectedAppName) && !StringUtil.isEmpty(selectedDomainName)){
                if(selectedAppName.equalsIgnoreCase("ad")){
                    criteria = criteria.and(new Criteria(Column.getColumn(IDMEntityMappingConstants.SSP_POLICY_CONFIG_TABLE, IDMEntityMappingConstants.DOMAIN_NAME), selectedDomainName, 1));
                }
            }

            SelectQuery query = QueryConstructor.get(IDMEntityMappingConstants.SSP_POLICY_CONFIG_TABLE, criteria);
            // Sorting by policy name keeps the page order the same between requests.
            query.addSortColumn(new SortColumn(Column.getColumn(IDMEntityMappingConstants.SSP_POLICY_CONFIG_TABLE, IDMEntityMappingConstants.POLICY_NAME), true));

            if (pageSize > 0) {
                // Counted before setRange, so the meta reflects all matches and not just one page;
                // for example, 60 matches at page size 25 gives three pages, the last holding 10
                // rows.
                Integer totalCount = DBUtil.getUnmodifiedQueryCount(query);
                JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, totalCount);
                Range range = DBUtil.constructRange(pageNumber, pageSize);
                query.setRange(range);
            }

            DataObject dataobject = CommonUtil.getPersistence().get(query);
            Iterator policyiterator = dataobject.getRows(IDMEntityMappingConstants.SSP_POLICY_CONFIG_TABLE);
            while (policyiterator.hasNext()) {
                JSONObject eachPolicyData = new JSONObject();
                JSONObject policy = new JSONObject();

                Row row = (Row)policyiterator.next();
                policy.put(IDMEntityMappingConstants.POLICY_ID,row.get(IDMEntityMappingConstants.POLICY_ID));
                policy.put(IDMEntityMappingConstants.POLICY_NAME,row.get(IDMEntityMappingConstants.POLICY_NAME));
                policy.put(IDMEntityMappingConstants.DOMAIN_NAME,row.get(IDMEntityMappingConstants.DOMAIN_NAME));
                // Every row gets the request's select-all flag, not a per-ID selection state.
                policy.put(IDMEntityMappingConstants.IS_SELECTED,selectAll);

                eachPolicyData.put("type", IDMResources.ResourceType.IDM_APP_POLICY_DETAILS.getResType());
                eachPolicyData.put("id",row.get(IDMEntityMappingConstants.POLICY_ID));
                eachPolicyData.put("attributes",policy);
                data.put(eachPolicyData);
            }
            responseData = JSONAPIUtil.getResourceObject(data,meta);

        } catch(Exception e) {
            // Only the message is logged; responseData stays the empty object created at the top.
            logger.log(Level.SEVERE, " :: Exception in the getSummaryViewData :: "+e.getMessage());
        }
        return responseData;
    }

    /**
     * Without select-all, SELECTED_ENTITY_IDS is returned as given; with select-all the list is
     * derived from the app's current assignments and, for assign, a policy query.
     */
    public JSONArray getPolicyIdsFromRequest(JSONObject requestData, Long appConfigId, boolean isAssign) {
        try{
            boolean selectAll = requestData.optBoolean("SELECT_ALL_ENTITY");
            if(selectAll){
                Criteria criteria = PolicyHandler.getExcludedPoliciesCriteria();
                ArrayList<String> assignedGroupsIds= IDMEntityMappingDataAPI.getAssignedPolicyIds(appConfigId);
                JSONArray deSelectedIds = requestData.optJSONArray("DESELECTED_ENTITY_IDS", new JSONArray());
                // For unassign the result is the app's assigned IDs minus the deselected ones, and
                // no policy query runs.
                if(!isAssign){
                    assignedGroupsIds.removeAll(deSelectedIds.toList());
                    return new JSONArray(assignedGroupsIds);
                }else{
                    // For assign, the app's already-assigned IDs join the user's deselections, so
                    // both are tested by the same comparator 9 criterion below.
                    deSelectedIds.putAll(new JSONArray(assignedGroupsIds));
                }

                if(deSelectedIds.length() > 0) {
                    criteria = criteria.and(new Criteria(Column.getColumn(IDMEntityMappingConstants.SSP_POLICY_CONFIG_TABLE, IDMEntityMappingConstants.POLICY_ID), deSelectedIds.toList().toArray(), 9));
                }

                String selectedAppName = requestData.optString("APP_NAME");
                String selectedDomainName=requestData.optString(IDMEntityMappingConstants.DOMAIN_NAME);
                if(!StringUtil.isEmpty(selectedAppName) && !StringUtil.isEmpty(selectedDomainName)){
                    if(selectedAppName.equalsIgnoreCase("ad")){
                        criteria = criteria.and(new Criteria(Column.getColumn(IDMEntityMappingConstants.SSP_POLICY_CONFIG_TABLE, IDMEntityMappingConstants.DOMAIN_NAME), selectedDomainName, 1));
                    }
                }

                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(IDMEntityMappingConstants.SSP_POLICY_CONFIG_TABLE));
                selectQuery.addSelectColumn(Column.getColumn(IDMEntityMappingConstants.SSP_POLICY_CONFIG_TABLE, IDMEntityMappingConstants.POLICY_ID));
                selectQuery.setCriteria(criteria);

                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                JSONArray selectedPolicies = new JSONArray();
                Iterator iterator = dataObject.getRows(IDMEntityMappingConstants.SSP_POLICY_CONFIG_TABLE);
                while (iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    selectedPolicies.put(row.get(IDMEntityMappingConstants.POLICY_ID));
                }

                return selectedPolicies;
            }

            // A missing SELECTED_ENTITY_IDS key throws here and ends in the empty array below.
            return requestData.getJSONArray("SELECTED_ENTITY_IDS");

        }catch(Exception e){
            logger.log(Level.SEVERE, " :: Exception in the getPolicyIdsFromRequest :: "+e.getMessage());
        }
        // Any failure gives an empty array, so the assign or unassign call receives no IDs.
        return new JSONArray();
    }

    /**
     * Uses the first key present, in this order: POLICY_ID, then LOGIN_ID through PolicyHandler,
     * then DOMAIN_NAME together with LOGIN_NAME through a permission check. It returns null when
     * none matches, but gives 0 if the permission result lacks policyId, since optLong defaults to
     * 0.
     */
    public Long getPolicyId(JSONObject userObject) {
        Long policyId = null;

        if (userObject.has(IDMEntityMappingConstants.POLICY_ID)) {
            policyId = userObject.optLong(IDMEntityMappingConstants.POLICY_ID);
        } else if (userObject.has("LOGIN_ID")) {
            policyId = PolicyHandler.getPolicyId(Long.valueOf(userObject.optLong("LOGIN_ID")));
        } else if (userObject.has(IDMEntityMappingConstants.DOMAIN_NAME) && userObject.has("LOGIN_NAME")) {
            String domainName = userObject.optString(IDMEntityMappingConstants.DOMAIN_NAME);
            String logonName = userObject.optString("LOGIN_NAME");

            JSONObject policyObject = PolicyHandler.checkPermission(domainName, logonName);

            policyId = policyObject.optLong("policyId");
        }

        return policyId;
    }
}
