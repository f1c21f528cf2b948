package com.calvodex.ads.fw.onpremise.mssp.technician.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Technicians of the MSSP console on the clients' components. A row of
 * FwMSSPClientComponentTechnicianDetails (USER_ID, COMPONENT_ID, STATUS, IS_ENABLED) says whether
 * the technician is set up on one component (FwMSSPCLIENTCOMPONENTDETAILS: COMPONENT_ID,
 * CLIENT_ID, PRODUCT_ID). STATUS 0 means in sync; the other codes mean the component still has
 * to take a change (9500 role, 9501 removal, 9502 re-add, 9503 delegation) or refused it (9002,
 * 7428). A technician is delegated to a client when one of the client's components has the
 * technician in sync and enabled.
 */
public class OnPremMSSPTechnicianUtil {

    private static final Logger LOGGER = Logger.getLogger(OnPremMSSPTechnicianUtil.class.getName());
    private static final long[] FAILED_STATUS_CODES = { 9002L, 7428L, 9500L, 9501L, 9502L, 9503L };
    private static final long PENDING_DELEGATION_STATUS = 9503L;

    private static volatile Map<Long, Set<Long>> delegatedClients = null;

    public static long[] getFailedTechnicianStatusCodes() {
        return FAILED_STATUS_CODES.clone();
    }

    private static boolean isFailedStatus(Object status) {
        long code = status == null ? 0L : ((Number) status).longValue();
        for (long failed : FAILED_STATUS_CODES) {
            if (failed == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads which clients each technician is delegated to, after the tables changed.
     */
    public static synchronized void loadClientComponentTechnicianDetails() {
        Map<Long, Set<Long>> loaded = new HashMap<>();
        try {
            Persistence persistence = CommonUtil.getPersistence();
            DataObject componentsDO = persistence.get("FwMSSPCLIENTCOMPONENTDETAILS", (Criteria) null);
            Map<Object, Object> componentClient = new HashMap<>();
            Iterator<?> components = componentsDO.getRows("FwMSSPCLIENTCOMPONENTDETAILS");
            while (components.hasNext()) {
                Row component = (Row) components.next();
                componentClient.put(component.get("COMPONENT_ID"), component.get("CLIENT_ID"));
            }
            DataObject techniciansDO = persistence.get("FwMSSPClientComponentTechnicianDetails", new Criteria(Column.getColumn("FwMSSPClientComponentTechnicianDetails", "IS_ENABLED"), true, QueryConstants.EQUAL));
            Iterator<?> technicians = techniciansDO.getRows("FwMSSPClientComponentTechnicianDetails");
            while (technicians.hasNext()) {
                Row technician = (Row) technicians.next();
                Object clientId = componentClient.get(technician.get("COMPONENT_ID"));
                if (clientId != null && !isFailedStatus(technician.get("STATUS"))) {
                    loaded.computeIfAbsent((Long) technician.get("USER_ID"), k -> new HashSet<>()).add(((Number) clientId).longValue());
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to load the client technician details", e);
        }
        delegatedClients = loaded;
    }

    private static Map<Long, Set<Long>> getDelegatedClients() {
        if (delegatedClients == null) {
            loadClientComponentTechnicianDetails();
        }
        return delegatedClients;
    }

    /**
     * The default administrator is delegated to every client.
     */
    public static boolean isUserDelegatedAndEnabled(Long userId, Long clientId) {
        if (userId == null || clientId == null) {
            return false;
        }
        if (userId.equals(TechnicianUtil.getDefaultAdminuserId())) {
            return true;
        }
        Set<Long> clients = getDelegatedClients().get(userId);
        return clients != null && clients.contains(clientId);
    }

    public static List<Long> getDelegatedClientsIDList(Long userId) {
        Set<Long> clients = getDelegatedClients().get(userId);
        return clients == null ? new ArrayList<Long>() : new ArrayList<>(clients);
    }

    /**
     * Gives the technicians of the client a row for a newly added component, marked for
     * delegation; the rows are stored with the component's data object.
     */
    public static void createComponentTechnicianAllocation(Long componentId, Long clientId, Long productId, DataObject componentDetailDO) throws DataAccessException {
        Persistence persistence = CommonUtil.getPersistence();
        List<Object> clientComponents = new ArrayList<>();
        Iterator<?> components = componentDetailDO.getRows("FwMSSPCLIENTCOMPONENTDETAILS", new Criteria(Column.getColumn("FwMSSPCLIENTCOMPONENTDETAILS", "CLIENT_ID"), clientId, QueryConstants.EQUAL));
        while (components.hasNext()) {
            Object otherComponent = ((Row) components.next()).get("COMPONENT_ID");
            if (!componentId.equals(otherComponent)) {
                clientComponents.add(otherComponent);
            }
        }
        if (clientComponents.isEmpty()) {
            return;
        }
        DataObject techniciansDO = persistence.get("FwMSSPClientComponentTechnicianDetails", new Criteria(Column.getColumn("FwMSSPClientComponentTechnicianDetails", "COMPONENT_ID"), clientComponents.toArray(), QueryConstants.IN));
        Map<Object, Boolean> users = new HashMap<>();
        Iterator<?> technicians = techniciansDO.getRows("FwMSSPClientComponentTechnicianDetails");
        while (technicians.hasNext()) {
            Row technician = (Row) technicians.next();
            users.merge(technician.get("USER_ID"), Boolean.TRUE.equals(technician.get("IS_ENABLED")), Boolean::logicalOr);
        }
        DataObject allocationDO = persistence.constructDataObject();
        for (Map.Entry<Object, Boolean> user : users.entrySet()) {
            Row row = new Row("FwMSSPClientComponentTechnicianDetails");
            row.set("USER_ID", user.getKey());
            row.set("COMPONENT_ID", componentId);
            row.set("STATUS", PENDING_DELEGATION_STATUS);
            row.set("IS_ENABLED", user.getValue());
            allocationDO.addRow(row);
        }
        persistence.add(allocationDO);
        loadClientComponentTechnicianDetails();
    }

    /**
     * Technician pricing is on when the licence counts technicians (the product param
     * MSSP_TECHNICIAN_PRICING).
     */
    public static boolean isTechnicianPricingEnabled() {
        try {
            return "true".equalsIgnoreCase(CommonUtil.getProductParamValue("MSSP_TECHNICIAN_PRICING"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Technicians enabled on at least one component.
     */
    public static Long getUsedTechniciansCount() {
        Set<Object> users = new HashSet<>();
        try {
            DataObject techniciansDO = CommonUtil.getPersistence().get("FwMSSPClientComponentTechnicianDetails", new Criteria(Column.getColumn("FwMSSPClientComponentTechnicianDetails", "IS_ENABLED"), true, QueryConstants.EQUAL));
            Iterator<?> rows = techniciansDO.getRows("FwMSSPClientComponentTechnicianDetails");
            while (rows.hasNext()) {
                users.add(((Row) rows.next()).get("USER_ID"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to count the technicians", e);
        }
        return (long) users.size();
    }

    /**
     * The licence's Technicians section gives the number bought; a licence without it allows
     * none.
     */
    public static boolean isPurchasedTechniciansExhausted() {
        String purchased = LicenseManager.getPropertyValue("Technicians", "NumberOfTechnicians");
        long purchasedCount;
        try {
            purchasedCount = purchased == null ? 0L : Long.parseLong(purchased.trim());
        } catch (NumberFormatException e) {
            purchasedCount = 0L;
        }
        return getUsedTechniciansCount() >= purchasedCount;
    }

    public static void disableAllTechnicians() throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        DataObject techniciansDO = persistence.get("FwMSSPClientComponentTechnicianDetails", (Criteria) null);
        Iterator<?> rows = techniciansDO.getRows("FwMSSPClientComponentTechnicianDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            row.set("IS_ENABLED", false);
            techniciansDO.updateRow(row);
        }
        persistence.update(techniciansDO);
        loadClientComponentTechnicianDetails();
    }

    /**
     * The role a technician gets on the component product by default (DEFAULT_ROLE_NAME of its
     * ADSProductDelegationDetails).
     */
    public static String getDefaultRoleForComponentTechnician(long productId) {
        return TechnicianUtil.getProductDelegationDetails(productId).optString("DEFAULT_ROLE_NAME", "");
    }

    /**
     * A component's answer in one form: STATUS (SUCCESS or FAILED) and MESSAGE. STATUS_CODE 0,
     * or a STATUS of success, counts as success.
     */
    public static JSONObject parseComponentResponse(JSONObject response) {
        JSONObject parsed = new JSONObject();
        boolean success;
        if (response.has("STATUS")) {
            success = "SUCCESS".equalsIgnoreCase(response.optString("STATUS"));
        } else {
            success = response.optInt("STATUS_CODE", -1) == 0;
        }
        parsed.put("STATUS", success ? "SUCCESS" : "FAILED");
        parsed.put("MESSAGE", response.optString("MESSAGE", response.optString("STATUS_MSG", "")));
        return parsed;
    }
}
