/*
 * Caches the RMPExchangeServers table in a map keyed by organization id, and
 * registerExchangeServers rebuilds that map wholesale. Readers get copies of a cached list.
 * getNumberOfExchangeServers reads the account's configuration row and counts the selected servers
 * from the cache, so its answer reflects only the last reload.
 */
package com.calvodex.rmp.office365.flowhandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Exchange servers chosen for each organization (RMPExchangeServers), held in memory.
 */
public class ExchangeServerManager {

    /**
     * The map is concurrent so readers need no lock, and getExchangeServers hands out copies
     * rather than the cached arrays.
     */
    private static final Map<Long, JSONArray> SERVERS = new ConcurrentHashMap<Long, JSONArray>();

    /**
     * Reloads the servers of every organization.
     */
    public static synchronized void registerExchangeServers() {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("RMPExchangeServers", (Criteria) null);
            // The map is cleared only after the query returns, so an exception from the fetch
            // leaves the previous cache in place.
            SERVERS.clear();
            for (Iterator<?> rows = dataObject.getRows("RMPExchangeServers"); rows.hasNext();) {
                Row row = (Row) rows.next();
                Long organizationId = (Long) row.get("ORGANIZATION_ID");
                JSONArray servers = SERVERS.get(organizationId);
                if (servers == null) {
                    servers = new JSONArray();
                    SERVERS.put(organizationId, servers);
                }
                // CHECKED is true only when IS_SELECTED is Boolean TRUE; null or false both give
                // false.
                servers.put(new JSONObject().put("SERVER_NAME", row.get("SERVER_NAME")).put("SERVER_TYPE", row.get("SERVER_TYPE"))
                        .put("CHECKED", Boolean.TRUE.equals(row.get("IS_SELECTED"))));
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in registerExchangeServers: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * The organization's servers, each {SERVER_NAME, SERVER_TYPE, CHECKED}.
     */
    public static JSONArray getExchangeServers(long organizationId) {
        JSONArray servers = SERVERS.get(organizationId);
        // The copy is made through JSON text, so callers can modify the result without touching
        // the cache. An unknown organization gives an empty array.
        return servers == null ? new JSONArray() : new JSONArray(servers.toString());
    }

    /**
     * The number of selected servers of the account's organization.
     */
    public static int getNumberOfExchangeServers(Long o365AccountId) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("RMPExchangeConfiguration",
                    new Criteria(Column.getColumn("RMPExchangeConfiguration", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL));
            if (dataObject.isEmpty()) {
                // No configuration row gives 0, the same value returned on any exception.
                return 0;
            }
            Row organization = dataObject.getFirstRow("RMPExchangeConfiguration");
            // Any SERVER_TYPE other than 2 counts as exactly one server without consulting the
            // cache. Only type 2 counts the CHECKED entries; for example, three cached servers
            // with two CHECKED give 2.
            if (((Number) organization.get("SERVER_TYPE")).intValue() != 2) {
                return 1;
            }
            int count = 0;
            JSONArray servers = getExchangeServers((Long) organization.get("ORGANIZATION_ID"));
            for (int i = 0; i < servers.length(); i++) {
                if (servers.getJSONObject(i).getBoolean("CHECKED")) {
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in getNumberOfExchangeServers: " + LogWriter.getStackTrace(e));
            return 0;
        }
    }
}
