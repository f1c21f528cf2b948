/*
 * Reads and checks technician data in the framework's persistence and authentication store: it
 * resolves logins to user ids, tests user status, reads product roles and delegation options, and
 * guards the default administrator. Both guards compare ids against getDefaultAdminuserId. When
 * that lookup fails, hasDefaultAdminDetails answers true, while isActionAllowed refuses only null
 * ids.
 */
package com.calvodex.ads.fw.onpremise.delegation.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Technicians of the framework: the default administrator ("admin" of the application domain),
 * user status (AaaUserStatus), the roles of component products (ADSComponentRoles) and the
 * delegation options of each product (ADSProductDelegationDetails, ADSProductDelegations).
 */
public class TechnicianUtil {

    private static final Logger LOGGER = Logger.getLogger(TechnicianUtil.class.getName());
    public static final String DEFAULT_ADMIN_LOGIN = "admin";

    /**
     * Any failure of the lookup is logged and gives null, so callers must allow for a null id.
     */
    public static Long getDefaultAdminuserId() {
        try {
            return AuthUtil.getUserId(DEFAULT_ADMIN_LOGIN, CommonUtil.getApplicationDomainName());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Default admin not found", e);
            return null;
        }
    }

    /**
     * Returns false when there is no status row or its STATUS is anything but ACTIVE, compared
     * without case. Database errors propagate to the caller.
     */
    public static boolean isUserActive(Long userId) throws DataAccessException {
        Row statusRow = CommonUtil.getPersistence().get("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstRow("AaaUserStatus");
        return statusRow != null && "ACTIVE".equalsIgnoreCase((String) statusRow.get("STATUS"));
    }

    /**
     * The product's ADSProductDelegationDetails row as JSON; empty when there is none.
     */
    public static JSONObject getProductDelegationDetails(long productId) {
        JSONObject details = new JSONObject();
        try {
            Row row = CommonUtil.getPersistence().get("ADSProductDelegationDetails", new Criteria(Column.getColumn("ADSProductDelegationDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL)).getFirstRow("ADSProductDelegationDetails");
            if (row != null) {
                // Each column is copied under its own name. A null value is stored as
                // JSONObject.NULL because put with null would drop the key.
                for (Object column : row.getColumns()) {
                    Object value = row.get(column.toString());
                    details.put(column.toString(), value == null ? JSONObject.NULL : value);
                }
            }
        } catch (Exception e) {
            // On a failure, any columns already copied stay in the result and the error is only
            // logged.
            LOGGER.log(Level.INFO, "Unable to read the delegation details of product " + productId, e);
        }
        return details;
    }

    /**
     * The product's delegations, one entry per type: {key: type, value: [{id, name}]}, ids as text.
     * Null types or names mean all.
     */
    public static JSONArray getProductDelegationParameters(Long productId, String[] delegationTypes, String[] delegationNames) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ADSProductDelegations", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
        if (delegationTypes != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ADSProductDelegations", "DELEGATION_TYPE"), delegationTypes, QueryConstants.IN));
        }
        DataObject delegationsDO = CommonUtil.getPersistence().get("ADSProductDelegations", criteria);
        List<String> names = delegationNames == null ? null : Arrays.asList(delegationNames);
        JSONObject byType = new JSONObject();
        Iterator<?> rows = delegationsDO.getRows("ADSProductDelegations");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String name = (String) row.get("DELEGATION_NAME");
            // Name matching is exact and case-sensitive through List.contains. Types, by contrast,
            // are already filtered in the query.
            if (names != null && !names.contains(name)) {
                continue;
            }
            String type = (String) row.get("DELEGATION_TYPE");
            if (!byType.has(type)) {
                byType.put(type, new JSONArray());
            }
            // Ids are turned to text with String.valueOf. For example, rows (T1, 5, Sales) and
            // (T1, 7, HR) give a single entry {key: T1, value: [{id: "5", name: Sales}, {id: "7",
            // name: HR}]}.
            byType.getJSONArray(type).put(new JSONObject().put("id", String.valueOf(row.get("DELEGATION_ID"))).put("name", name));
        }
        JSONArray parameters = new JSONArray();
        // Entries follow the JSONObject's key order, which is not guaranteed to match the order
        // the rows were read.
        for (String type : byType.keySet()) {
            parameters.put(new JSONObject().put("key", type).put("value", byType.getJSONArray(type)));
        }
        return parameters;
    }

    /**
     * The id of the component product's role of that name, or null.
     */
    public static Long getComponentRoleID(Long productId, String roleName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ADSComponentRoles", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSComponentRoles", "COMPONENT_ROLE_NAME"), roleName, QueryConstants.EQUAL));
        Row row = CommonUtil.getPersistence().get("ADSComponentRoles", criteria).getFirstRow("ADSComponentRoles");
        return row == null ? null : (Long) row.get("COMPONENT_ROLE_ID");
    }

    /**
     * The user ids of the users listed (each entry: userList and domainName); unknown users are
     * left out.
     */
    public static JSONArray getTechnicianIDs(JSONArray userDetails) throws Exception {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < userDetails.length(); i++) {
            JSONObject entry = userDetails.getJSONObject(i);
            // Falls back to the application domain when an entry has no domainName.
            String domainName = entry.optString("domainName", CommonUtil.getApplicationDomainName());
            JSONArray users = entry.getJSONArray("userList");
            for (int j = 0; j < users.length(); j++) {
                try {
                    // Only DataAccessException, taken to mean an unknown user, is skipped; any
                    // other exception ends the whole call. Duplicate logins give duplicate ids.
                    ids.put(AuthUtil.getUserId(users.getString(j), domainName));
                } catch (DataAccessException e) {
                    LOGGER.log(Level.FINE, "No technician {0} in {1}", new Object[] {users.getString(j), domainName});
                }
            }
        }
        return ids;
    }

    public static boolean isTechnicianExists(JSONArray userDetails) throws Exception {
        // True when at least one listed user resolves, even if the others do not.
        return getTechnicianIDs(userDetails).length() > 0;
    }

    /**
     * True when the request names the default administrator, by login or by id.
     */
    public static boolean hasDefaultAdminDetails(JSONObject params) {
        try {
            Long adminId = getDefaultAdminuserId();
            // TECHNICIAN_IDS takes precedence over userDetails. When neither is present, only
            // TECHNICIAN_ID is checked below.
            JSONArray ids = params.has("TECHNICIAN_IDS") ? params.getJSONArray("TECHNICIAN_IDS") : params.has("userDetails") ? getTechnicianIDs(params.getJSONArray("userDetails")) : new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                // The null check comes first because comparing a null Long with a long would
                // throw. Otherwise the Long is unboxed and compared by value.
                if (adminId != null && adminId == ids.getLong(i)) {
                    return true;
                }
            }
            return params.has("TECHNICIAN_ID") && adminId != null && adminId == params.optLong("TECHNICIAN_ID");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Unable to check the request for the default admin", e);
            // Any failure answers true, which marks the request as touching the default admin.
            return true;
        }
    }

    /**
     * The default administrator may not be deleted or disabled: such a request is refused with
     * STATUS_CODE 9001 in the response.
     */
    public static boolean isActionAllowed(Long[] technicianIds, JSONObject response) {
        Long adminId = getDefaultAdminuserId();
        for (Long technicianId : technicianIds) {
            // A null id is refused just like the admin's. The first refused id sets 9001 and stops
            // the loop.
            if (technicianId == null || technicianId.equals(adminId)) {
                response.put("STATUS_CODE", 9001);
                return false;
            }
        }
        return true;
    }
}
