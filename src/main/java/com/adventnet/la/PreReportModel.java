package com.adventnet.la;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data behind the compliance report pages: policy, RBB and category names, the devices a
 * compliance report covers and the counts it shows.
 */
public class PreReportModel {

    private static final Logger LOGGER = Logger.getLogger(PreReportModel.class.getName());

    /**
     * The names of the rows of the table whose ids are in the comma-separated list (quotes
     * ignored), joined by "','"; an entry that is no id of the table stays as it is.
     */
    public static String convertBetweenComplianceIDAndNames(String table, String idColumn, String nameColumn, String ids) throws DataAccessException {
        if (ids == null || ids.trim().isEmpty()) {
            return ids;
        }
        List<String> names = new ArrayList<String>();
        for (String id : ids.replaceAll("'", "").split(",")) {
            String entry = id.trim();
            if (entry.isEmpty()) {
                continue;
            }
            String name = entry;
            if (entry.matches("\\d+")) {
                DataObject dataObject = PersistenceDBUtil.getPersistence().get(table,
                        new Criteria(Column.getColumn(table, idColumn), Long.valueOf(entry), QueryConstants.EQUAL));
                if (!dataObject.isEmpty()) {
                    name = String.valueOf(dataObject.getFirstValue(table, nameColumn));
                }
            }
            names.add(name);
        }
        return String.join("','", names);
    }

    /**
     * The name of the compliance policy of the id, null when there is none.
     */
    public static String getComplianceName(String policyId) {
        try {
            if (policyId == null || !policyId.trim().matches("\\d+")) {
                return null;
            }
            DataObject dataObject = PersistenceDBUtil.getPersistence().get("AuditPolicyNames",
                    new Criteria(Column.getColumn("AuditPolicyNames", "POLICY_ID"), Long.valueOf(policyId.trim()), QueryConstants.EQUAL));
            return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue("AuditPolicyNames", "POLICY_NAME");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Policy " + policyId + " could not be read", e);
            return null;
        }
    }

    /**
     * Whether the reports of the integrated product are shown: only while the product is
     * integrated. The answer is kept in the map.
     */
    public static boolean showIntegratedProductReports(Long productId, HashMap<Long, Boolean> shown) {
        boolean show = false;
        try {
            show = com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated(productId);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Integration of product " + productId + " could not be read", e);
        }
        shown.put(productId, show);
        return show;
    }

    /**
     * The access map of the user of the request narrowed to the selected devices and device
     * groups (comma-separated ids); without a selection, the user's own access map.
     */
    public static Map<String, Collection<?>> getAccessMapForCompliance(String selectedDevices, String selectedGroups, HttpServletRequest request) throws Exception {
        Map<String, Collection<?>> accessMap = LaUtil.getAccessMap(request.getSession());
        Set<Long> selected = new HashSet<Long>(toIds(selectedDevices));
        List<Long> groups = toIds(selectedGroups);
        if (!groups.isEmpty()) {
            Iterator<?> rows = PersistenceDBUtil.getPersistence().get("HostGroupMapping",
                    new Criteria(Column.getColumn("HostGroupMapping", "GROUPID"), groups.toArray(), QueryConstants.IN)).getRows("HostGroupMapping");
            while (rows.hasNext()) {
                selected.add((Long) ((Row) rows.next()).get("HOSTID"));
            }
        }
        if (selected.isEmpty()) {
            return accessMap;
        }
        Collection<?> allowed = accessMap.get("HOSTID");
        if (allowed != null) {
            selected.retainAll(allowed);
        }
        Map<String, Collection<?>> narrowed = new HashMap<String, Collection<?>>(accessMap);
        narrowed.put("HOSTID", selected);
        narrowed.put("APPID", LaUtil.getDistinctAppIDsFor(selected));
        return narrowed;
    }

    /**
     * The names of the hosts of the ids, lower-cased when asked; empty for none.
     */
    public static Set<String> getHostNameFromIDs(Set hostIds, boolean lowerCase) throws Exception {
        Set<String> names = new HashSet<String>();
        if (hostIds == null || hostIds.isEmpty()) {
            return names;
        }
        Iterator<?> rows = PersistenceDBUtil.getPersistence().get("Hosts",
                new Criteria(Column.getColumn("Hosts", "HOST_ID"), hostIds.toArray(), QueryConstants.IN)).getRows("Hosts");
        while (rows.hasNext()) {
            String name = (String) ((Row) rows.next()).get("HOST_NAME");
            names.add(lowerCase ? name.toLowerCase(Locale.ENGLISH) : name);
        }
        return names;
    }

    /**
     * The counts of one compliance group: name (the group), total, subevent and the RBBs the
     * group of the policy shows.
     */
    public static JSONObject formatComplianceResult(JSONObject esData, SortedMap policyMap, Long policyId) throws Exception {
        JSONObject result = new JSONObject();
        String group = esData.getString("event");
        result.put("name", group);
        result.put("total", esData.get("total"));
        result.put("subevent", esData.getJSONArray("subevent"));
        JSONArray rbbs = new JSONArray();
        Map policy = policyMap != null ? (Map) policyMap.get(policyId) : null;
        Map groups = policy != null ? (Map) policy.get("POLICY_DETAILS") : null;
        if (groups != null) {
            for (Object details : groups.values()) {
                Map groupDetails = (Map) details;
                Object groupName = groupDetails.get("GROUP_NAME");
                if (groupName != null && groupName.toString().replaceAll("[ _]", "").equalsIgnoreCase(group.replaceAll("[ _]", ""))
                        && groupDetails.get("RBB_LIST") != null) {
                    for (Object rbb : (Collection) groupDetails.get("RBB_LIST")) {
                        rbbs.put(rbb);
                    }
                }
            }
        }
        result.put("RBBs", rbbs);
        return result;
    }

    private static List<Long> toIds(String ids) {
        List<Long> list = new ArrayList<Long>();
        if (ids != null) {
            for (String id : ids.replaceAll("'", "").split(",")) {
                if (id.trim().matches("\\d+")) {
                    list.add(Long.valueOf(id.trim()));
                }
            }
        }
        return list;
    }
}
