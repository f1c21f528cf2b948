/*
 * Loads web gateway configurations from the DspWgServerConfig table and drives their lifecycle:
 * lookup, create, update, enable, disable, delete, sync, purge and building dropdown JSON for the
 * UI. Every lookup calls initialize, which queries the database each time and returns two fresh
 * maps, one keyed by alias and one by source ID, so no gateway state is held between calls. Create
 * and update check for duplicates and CA certificate expiry before they write any table, then
 * notify the framework, write server log entries and sync the gateway. Platform-specific work such
 * as reports tables, schedules and framework notifications goes through implementations looked up
 * with ImplSwitcher.
 */
package com.calvodex.dsp.casb.component.config.src;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.dsp.casb.component.config.ca.CAManager;
import com.calvodex.dsp.casb.component.config.src.objects.GatewayTson;
import com.calvodex.dsp.casb.component.time.CasbOrgTimeZone;
import com.calvodex.dsp.casb.component.time.CasbTechnicianTimeZone;
import com.calvodex.dsp.casb.constants.CasbMessages;
import com.calvodex.dsp.casb.constants.CasbPath;
import com.calvodex.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.calvodex.dsp.casb.constants.enumeration.CasbSystemParams;
import com.calvodex.dsp.casb.constants.enumeration.MITMTypes;
import com.calvodex.dsp.casb.constants.enumeration.ProxyChainTypes;
import com.calvodex.dsp.casb.constants.enumeration.TrustActionTypes;
import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpServerUtilsBase;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterScheduleBase;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.dsp.framework.zcp.utils.ZcpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebGatewayManager {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * Builds both lookup maps from one query: comparator 1 keeps only rows with a non-null
     * SOURCE_ID, and comparator 0 narrows the query to a single source when sourceID is given.
     * Rows are sorted by ALIAS ascending and stored in LinkedHashMaps, so the maps iterate in
     * alias order. If two rows share an alias, the later row replaces the earlier value in
     * ALIAS_TO_GATEWAY. On any exception the error is logged and the returned map may lack both
     * keys.
     */
    @Deprecated
    public static Map<String, Map<Object, WebGateway>> initialize(Long sourceID) {
        Map<String, Map<Object, WebGateway>> gatewayMap = new HashMap<String, Map<Object, WebGateway>>();
        try {
            Map<Object, WebGateway> aliasToGateway = new LinkedHashMap<Object, WebGateway>();
            Map<Object, WebGateway> sourceIdToGateway = new LinkedHashMap<Object, WebGateway>();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DspWgServerConfig"));
            Criteria crit = new Criteria(Column.getColumn("DspWgServerConfig", "SOURCE_ID"), null, 1);
            if (sourceID != null) {
                crit = crit.and(Column.getColumn("DspWgServerConfig", "SOURCE_ID"), sourceID, 0);
            }
            SortColumn sortColumn = new SortColumn("DspWgServerConfig", "ALIAS", true);
            sq.setCriteria(crit);
            sq.addSortColumn(sortColumn);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = DBUtils.getPersistence().get(sq);
            Iterator<Row> ite = dataObject.getRows("DspWgServerConfig");
            while (ite.hasNext()) {
                Row row = ite.next();
                final WebGateway gateway = new WebGateway(row);
                aliasToGateway.put(gateway.config().alias(), gateway);
                sourceIdToGateway.put(gateway.config().sourceID(), gateway);
            }
            gatewayMap.put("ALIAS_TO_GATEWAY", aliasToGateway);
            gatewayMap.put("SOURCEID_TO_GATEWAY", sourceIdToGateway);
        } catch (Exception ex) {
            LOGGER.info(WebGatewayManager.class.getSimpleName() + " :: Error initializing configuredServersList");
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
        return gatewayMap;
    }

    public static Long[] getConfiguredServerIds() {
        return getConfiguredServerIds(Boolean.TRUE);
    }

    /**
     * Casts each key to Long, so any non-Long key throws ClassCastException; the result is a
     * HashSet and does not keep the alias order of the source map.
     */
    private static Set<Long> ObjectToLong(Set<Object> serverIDsinObject) {
        Set<Long> serverIDs = new HashSet<Long>();
        for (Object serverID : serverIDsinObject) {
            serverIDs.add((Long) serverID);
        }
        return serverIDs;
    }

    /**
     * Only the refresh path fills the map, by loading every configured gateway; the ID order in
     * the array follows HashSet iteration, not alias order.
     */
    public static Long[] getConfiguredServerIds(Boolean refresh) {
        Map<String, Map<Object, WebGateway>> gatewayMap = new HashMap<String, Map<Object, WebGateway>>();
        if (refresh) {
            gatewayMap = initialize(null);
        }
        Set<Long> serverSetLong = ObjectToLong(gatewayMap.get("SOURCEID_TO_GATEWAY").keySet());
        Long[] serverLongArray = serverSetLong.toArray(new Long[serverSetLong.size()]);
        return serverLongArray;

    }

    /**
     * Each call reloads every gateway from the database; the list keeps the alias sort order of
     * the source-ID map.
     */
    public static List<WebGateway> getConfiguredServersList() {
        Map<String, Map<Object, WebGateway>> gatewayMap = initialize(null);
        return new ArrayList<WebGateway>(gatewayMap.get("SOURCEID_TO_GATEWAY").values());
    }

    /**
     * Counts rows whose IS_ENABLED is true and returns 0 if the query fails.
     */
    public static int getEnabledServersCount() {
        int enabledCount = 0;
        try {
            Criteria crit = new Criteria(Column.getColumn("DspWgServerConfig", "IS_ENABLED"), true, 0);
            DataObject dObj = DBUtils.getPersistence().get("DspWgServerConfig", crit);
            enabledCount = dObj.size("DspWgServerConfig");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
        }
        return (enabledCount <= 0 ? 0 : enabledCount);
    }

    /**
     * Long.parseLong throws NumberFormatException for a non-numeric ID, and that exception reaches
     * the caller.
     */
    public static WebGateway getWebGatewayObject(String serverID) throws Exception {
        return getWebGatewayObject(Long.parseLong(serverID));
    }

    /**
     * Queries only the requested source and returns null if no row has that ID.
     */
    public static WebGateway getWebGatewayObject(Long serverID) {
        Map<String, Map<Object, WebGateway>> gatewayMap = initialize(serverID);
        return gatewayMap.get("SOURCEID_TO_GATEWAY").get(serverID);
    }

    /**
     * Loads all gateways to find one alias; the match is exact and case-sensitive because HashMap
     * key lookup is used.
     */
    public static WebGateway getWebGatewayObjectByAlias(String alias) {
        Map<String, Map<Object, WebGateway>> gatewayMap = initialize(null);
        return gatewayMap.get("ALIAS_TO_GATEWAY").get(alias);
    }

    public static WebGateway getObjByEncApiKey(String encApiKey) throws DataAccessException {
        return WebGatewayUtil.getObjByEncApiKey(encApiKey);
    }

    /**
     * True when at least one row with a non-null SOURCE_ID exists.
     */
    public static boolean isSourceCounfigured() {
        Map<String, Map<Object, WebGateway>> gatewayMap = initialize(null);
        return !gatewayMap.get("SOURCEID_TO_GATEWAY").isEmpty();
    }

    /**
     * Each doSync call catches its own exception, so a failure on one gateway does not stop the
     * rest.
     */
    public static void doSyncForAllServers() {
        Long[] sourceIDs = getConfiguredServerIds();
        for (Long sourceID : sourceIDs) {
            doSync(sourceID);
        }
    }

    /**
     * When no gateway has this ID the lookup returns null, and the exception thrown by the sync
     * call is caught and logged like any other sync failure.
     */
    public static void doSync(Long sourceID) {
        WebGateway cObj = WebGatewayManager.getWebGatewayObject(sourceID);
        try {
            cObj.sync();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
    }

    /**
     * The two modes build different lists: under ZCP the list holds only gateways, with a "nothing
     * selected" placeholder of value "all" when empty; otherwise an "All" entry always comes
     * first. With no selection, entry 0 becomes selected, which is the first gateway or the
     * placeholder under ZCP and "All" otherwise. Since the list is never empty, getJSONObject(0)
     * always finds an entry.
     */
    public static JSONObject getServerListForDashboard(JSONObject selected_server, List<WebGateway> serverLists) throws Exception {
        JSONObject servers = new JSONObject();
        JSONArray servers_list = new JSONArray();
        if (ZcpUtils.isZcp()) {
            servers_list = getServerListForDropDown(serverLists);
            if (servers_list.length() == 0) {
                JSONObject default_selected_server = CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("dsp.placeholder.nothing_selected"), "all");
                servers_list.put(default_selected_server);
            }//else take first element from list
        } else {
            JSONObject default_selected_server = CasbClientUtils.getDropdownObj(I18NUtils.getInstance().getString("fap.common.all"), "all");
            servers_list.put(default_selected_server);
            for (Object object : getServerListForDropDown(serverLists)) {
                servers_list.put(object);
            }
        }
        if (selected_server == null) {
            selected_server = servers_list.getJSONObject(0);
        }
        servers.put("servers_list", servers_list);
        servers.put("selected_server", selected_server);
        return servers;
    }

    /**
     * One dropdown entry per gateway, labelled with its alias and valued with its source ID, in
     * the order of the given list.
     */
    public static JSONArray getServerListForDropDown(List<WebGateway> serverLists) throws Exception {
        JSONArray servers_list = new JSONArray();
        for (WebGateway gateway : serverLists) {
            servers_list.put(CasbClientUtils.getDropdownObj(gateway.config().alias(), gateway.config().sourceID()));
        }
        return servers_list;
    }

    /**
     * selectedGateway must not be null, because its alias and ID are read before the list is
     * built; it is not required to appear in serverLists.
     */
    public static JSONObject getServerListForManageserver(List<WebGateway> serverLists, WebGateway selectedGateway) throws Exception {
        JSONObject servers = new JSONObject();
        JSONArray servers_list = new JSONArray();
        JSONObject selectedServer = CasbClientUtils.getDropdownObj(selectedGateway.config().alias(), selectedGateway.config().sourceID());
        servers_list = getServerListForDropDown(serverLists);
        servers.put("serversList", servers_list);
        servers.put("selectedServer", selectedServer);
        return servers;
    }

    /**
     * Unlike the dashboard list, the "All" label here is a fixed string, not a translated one. A
     * null or empty JSON selection falls back to that "All" entry.
     */
    public static JSONObject getServerListForServerLogsDropDown(JSONObject selectedGateway) throws Exception {
        List<WebGateway> gateways = WebGatewayManager.getConfiguredServersList();
        JSONArray serverList = new JSONArray();
        JSONObject returnJSON = new JSONObject();
        JSONObject allGateways = CasbClientUtils.getDropdownObj("All", "all");
        serverList.put(allGateways);
        for (Object object : getServerListForDropDown(gateways)) {
            serverList.put(object);
        }
        if (selectedGateway == null || selectedGateway.length() == 0) {
            selectedGateway = allGateways;
        }
        returnJSON.put("SERVER_LIST", serverList);
        returnJSON.put("SELECTED_GATEWAY", selectedGateway);
        return returnJSON;
    }

    /**
     * Supplies the option sets for the proxy chain, trust action and MITM mode dropdowns of the
     * edit form.
     */
    public static JSONObject getEditServerFixedData() throws Exception {
        JSONObject fixedData = new JSONObject();
        fixedData.put("proxy_chain_dd", ProxyChainTypes.getFullJsonForUI());
        fixedData.put("trust_action_dd", TrustActionTypes.getFullJsonForUI());
        fixedData.put("mitm_mode_dd", MITMTypes.getFullJsonForUI());
        return fixedData;
    }

    /**
     * Validation runs first so that a duplicate name or alias, or an expired CA certificate,
     * raises an exception before any table is written. Any exception after creation propagates, so
     * a failure there can leave a gateway created without its schedules, notification or log
     * entries.
     */
    public static JSONObject createGatewayServer(GatewayTson newGateWayJson) throws Exception {
        JSONObject resultJson = null;
        AdapterI18NBase rb = I18NUtils.getInstance();
        LOGGER.info("Casb - createGatewayServer - " + newGateWayJson);

        //Check for duplicates
        WebGatewayUtil.checkForDuplicate(null, newGateWayJson.SOURCE_NAME(), newGateWayJson.ALIAS());

        //MITM Specific Validations
        if (newGateWayJson.IS_MITM_ENABLED_OR_MIXED()) {
            // The CA is resolved from the certificate name in the request, and only MITM-enabled
            // or mixed gateways need a valid CA.
            CAManager.checkForCACertExpiry(CAManager.getCAID(newGateWayJson.CA_CERT_OBJ().value()));
        }
        //Check for existing source
        boolean isSourceExist = CasbSourceManager.isSourceExist(newGateWayJson.SOURCE_NAME());
        //Create the Gateway table and tables related to it
        Long sourceID = WebGatewayUtil.createNewGateway(newGateWayJson);
        //Reload the gateway map for the new source
        WebGatewayManager.initialize(sourceID);
        // isSourceExist was read before the gateway was created, so this branch sees whether the
        // source was new; a reports table is made only for a new source and never under ZCP.
        if (!isSourceExist && !ZcpUtils.isZcp()) {
            LOGGER.log(Level.INFO, "Casb - createGatewayServer - GatewayServer created with an existing source :: source_id : " + sourceID + " :: source_name : " + newGateWayJson.SOURCE_NAME());
            ((AdapterCpServerUtilsBase) ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).createReportsTable(sourceID);
        }
        // The organisation time zone is overwritten with the current technician's time zone each
        // time a gateway is created.
        CasbOrgTimeZone.set(CasbTechnicianTimeZone.get());
        LOGGER.info("Casb - createGatewayServer - TimeZone - " + CasbOrgTimeZone.get());
        ((AdapterScheduleBase) ImplSwitcher.getInstance(AdapterScheduleBase.class)).configureSchedule("CasbDashboardTaskDaily");
        ((AdapterScheduleBase) ImplSwitcher.getInstance(AdapterScheduleBase.class)).configureSchedule("CasbDailyTaskDaily");
        ((AdapterScheduleBase) ImplSwitcher.getInstance(AdapterScheduleBase.class)).configureSchedule("CasbUpdateDataTime15Mins");
        // The success JSON is built before the framework notification and log writes; an exception
        // in those steps is thrown instead of being returned in it.
        resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.added(rb));
        ((AdapterCpServerUtilsBase) ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).notifyGatewayServerAdditionToFW(newGateWayJson, sourceID);

        ((AdapterCpServerUtilsBase) ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).updateWgServerLog(getWebGatewayObject(sourceID), CasbAdsStatusCodes.GATEWAY_CREATED.id(), newGateWayJson.ALIAS());
        ((AdapterCpServerUtilsBase) ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).updateWgServerLog(getWebGatewayObject(sourceID), CasbAdsStatusCodes.WAITING_FROM_GATEWAY.id());
        // The new source ID is returned so the caller can go to the created gateway.
        resultJson.put("server_id", sourceID);

        return resultJson;
    }

    /**
     * The gateway object is loaded first because the notification, the log entry and the cache
     * cleanup all need its data, which must be read before its tables are deleted. If no gateway
     * has this ID, the object is null and the first call that uses it fails.
     */
    public static void deleteGatewayServer(Long sourceID) throws Exception {
        //Get the server object
        WebGateway gatewayObj = WebGatewayManager.getWebGatewayObject(sourceID);
        //notify server deletion to FW
        ((AdapterCpServerUtilsBase) ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).notifyGatewayServerDeletionToFW(gatewayObj, sourceID);
        //Create gateway deletion log
        ((AdapterCpServerUtilsBase) ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).updateWgServerLog(gatewayObj, CasbAdsStatusCodes.GATEWAY_DELETED.id());
        //Delete the Gateway table and tables related to it
        gatewayObj.deleteGatewayServer();
        // The last-data-time cache is keyed by alias, not source ID, and the map is put back so
        // the cache holds the changed copy.
        Map<String, Long> sourceLastDataTime = (Map<String, Long>) CacheHandler.get("CasbUpdateLastDataTime");
        if (sourceLastDataTime != null) {
            sourceLastDataTime.remove(gatewayObj.config().alias());
            CacheHandler.put("CasbUpdateLastDataTime", sourceLastDataTime);
        }
        //Reload the gateway map
        WebGatewayManager.initialize(null);
    }
    
    /**
     * The gateway is changed first and the framework is notified afterwards, so the notification
     * carries the new state.
     */
    public static void disableGatewayServer(Long sourceID) throws Exception {        
        WebGateway gatewayObj = WebGatewayManager.getWebGatewayObject(sourceID);
        gatewayObj.disableGateway(Boolean.FALSE);
        ((AdapterCpServerUtilsBase) ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).notifyGatewayServerEnableOrDisableToFW(gatewayObj, sourceID);
    }

    /**
     * Same order as disabling: change the state, then notify the framework.
     */
    public static void enableGatewayServer(Long sourceID) throws Exception {        
        WebGateway gatewayObj = WebGatewayManager.getWebGatewayObject(sourceID);        
        gatewayObj.enableGateway();        
        ((AdapterCpServerUtilsBase) ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class)).notifyGatewayServerEnableOrDisableToFW(gatewayObj, sourceID);
    }
    
    /**
     * Only the gateway's sync status is reset; its configuration tables are not touched.
     */
    public static void resetInitState(Long sourceID) throws Exception {
        WebGateway gatewayObj = WebGatewayManager.getWebGatewayObject(sourceID);
        gatewayObj.syncStatus().resetInitState();
    }
    
    /**
     * All exceptions are caught, so callers get either a success alert with server_id or a failure
     * alert built from the exception, and never a thrown exception. Tables are updated in a fixed
     * order, and an exception partway stops the remaining steps and the sync.
     */
    public static JSONObject updateGatewayServer(GatewayTson updateGateWayJson) {
        JSONObject resultJson = new JSONObject();
        try {
            AdapterI18NBase rb = I18NUtils.getInstance();
            LOGGER.info("Casb - updateGatewayServer - " + updateGateWayJson.server_id() + " - " + updateGateWayJson);
            //Check for duplicates
            Long sourceID = updateGateWayJson.SOURCE_ID();
            // Passing the gateway's own source ID allows it to keep its current name and alias
            // without failing the duplicate check.
            WebGatewayUtil.checkForDuplicate(sourceID, updateGateWayJson.SOURCE_NAME(), updateGateWayJson.ALIAS());

            //MITM Specific Validations
            if (updateGateWayJson.IS_MITM_ENABLED_OR_MIXED()) {
                CAManager.checkForCACertExpiry(CAManager.getCAID(updateGateWayJson.CA_CERT_OBJ().value()));
            }

            // The gateway is loaded after validation, so a rejected request never reads it.
            WebGateway gatewayObj = WebGatewayManager.getWebGatewayObject(sourceID);

            //DspWgServerConfig
            String[] columnKeys = {"PROXY_PORT", "HOST_OS", "MITM_NEW", "TLSV1_0", "TLSV1_1", "TLSV1_2", "TLSV1_3"};
            // The values must stay in the same positions as columnKeys, because the two arrays are
            // paired by index.
            Object[] columnValues = {updateGateWayJson.PROXY_PORT(), updateGateWayJson.HOST_OS(), updateGateWayJson.MITM_TYPE_OBJ().value(), updateGateWayJson.TLSV1_0(), updateGateWayJson.TLSV1_1(), updateGateWayJson.TLSV1_2(), updateGateWayJson.TLSV1_3()};
            gatewayObj.updateGatewayServer("DspWgServerConfig", columnKeys, columnValues);

            //DspWgMITMConfig
            if (updateGateWayJson.IS_MITM_ENABLED_OR_MIXED()) {
                // The certificate path is the certificate folder constant joined with the
                // certificate name from the request.
                final Long ca_id = CAManager.getCAID(updateGateWayJson.CA_CERT_OBJ().value());
                final String certPath = CasbPath.certificate + updateGateWayJson.CA_CERT_OBJ().value();
                String[] certColumnKeys = {"CA_ID", "CERT_KEYSIZE", "CERT_SIGNATURE_ALGO", "CERT_EXPIRY_DATE_MONTHCOUNT", "CERT_PATH", "TRUST_CA", "TRUST_CERT_EXPIRY", "TRUST_HOSTNAME"};
                Object[] certColumnValues = {ca_id, updateGateWayJson.CERT_KEYSIZE(), updateGateWayJson.CERT_SIGNATURE_ALGO(), updateGateWayJson.CERT_EXPIRY(), certPath, updateGateWayJson.TRUST_CA_OBJ().value(), updateGateWayJson.TRUST_CERT_EXPIRY_OBJ().value(), updateGateWayJson.TRUST_HOSTNAME_OBJ().value()};
                gatewayObj.updateGatewayServer("DspWgMITMConfig", certColumnKeys, certColumnValues);

                // The CA counts as changed when the MITM type differs from its old value or the
                // certificate name differs, ignoring case. For example, old MITM 1 and new 2 gives
                // true; the same type with "ca.pem" and "CA.PEM" gives false.
                Boolean isCADetailsUpdated = updateGateWayJson.MITM_TYPE_OBJ().value() != updateGateWayJson.old_MITM().intValue();
                isCADetailsUpdated = isCADetailsUpdated || !updateGateWayJson.CA_CERT_OBJ().value().equalsIgnoreCase(updateGateWayJson.old_CA_CERT_OBJ().value());
                if (isCADetailsUpdated) {
                    gatewayObj.ca().update();
                }
                //DspWgVersion
                final String[] versioncolumnKeys = {"CA_UPDATE_TIME", "CK_UPDATE_TIME"};
                // CA_UPDATE_TIME moves to now only when the CA changed, otherwise its stored value
                // is written back; CK_UPDATE_TIME is always written back unchanged.
                final Object[] versioncolumnValues = {(isCADetailsUpdated ? System.currentTimeMillis() : gatewayObj.version().caUpdateTime()), gatewayObj.version().ckUpdateTime()};
                gatewayObj.updateGatewayServer("DspWgVersion", versioncolumnKeys, versioncolumnValues);
            } else if (updateGateWayJson.old_MITM().intValue() != MITMTypes.DISABLE.value) {
                String[] mitmColumnKeys = {"CA_ID"};
                Object[] mitmColumnValues = {null};
                gatewayObj.updateGatewayServer("DspWgMITMConfig", mitmColumnKeys, mitmColumnValues);
            }

            //DspWgProxyChainConfig
            String[] proxyChainKeys = {"PROXY_TYPE", "PROXY_VALUE"};
            Object[] proxyChainValues = {updateGateWayJson.PROXY_TYPE_OBJ().value(), updateGateWayJson.PROXY_VALUE()};
            gatewayObj.updateGatewayServer("DspWgProxyChainConfig", proxyChainKeys, proxyChainValues);

            //DspWgVersion
            String[] versionColumnKeys = {"GENERAL_CONF_UPDATE_TIME"};
            // GENERAL_CONF_UPDATE_TIME is moved to now on every successful update, whatever else
            // changed.
            Object[] versionColumnValues = {System.currentTimeMillis()};
            gatewayObj.updateGatewayServer("DspWgVersion", versionColumnKeys, versionColumnValues);

            // The sync runs only after every table write has succeeded.
            gatewayObj.sync();

            resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.updated(rb));
            resultJson.put("server_id", updateGateWayJson.SOURCE_ID());
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
            resultJson = CasbClientUtils.getFailureAlertJSON(ex);
        }
        return resultJson;
    }

    /**
     * The system parameter is read as a string and parsed as an int day count, so a non-numeric
     * value throws NumberFormatException. Callers treat the result as seconds and multiply it by
     * 1000.
     */
    private static Long getPurgePeriod(Long timeInMillis, CasbSystemParams param) throws Exception {
        final String purgePeriodStr = CasbCommonUtils.getSysParams(param, Boolean.FALSE);
        final int purgePeriod = Integer.parseInt(purgePeriodStr);
        final Long deleteOlderthan = CasbCommonUtils.timeFloorBefAft(timeInMillis, purgePeriod, Boolean.TRUE, false);
        return deleteOlderthan;
    }

    /**
     * Each gateway's cutoff is measured from the last time it received data, not from now, so an
     * idle gateway keeps its older rows. One try covers the whole loop, so an exception on one
     * gateway skips every gateway after it.
     */
    public static void purgeGatewayAnalyticsData() {
        try {
            LOGGER.info("Casb - Purge Gateway Analytics Data : started - " + System.currentTimeMillis());
            final List<WebGateway> gatewayList = WebGatewayManager.getConfiguredServersList();
            for (WebGateway gateway : gatewayList) {
                Long sourceId = gateway.config().sourceID();
                Long dataRcvdTime = gateway.syncStatus().dataRcvdTime();
                // A gateway that has never received data has a time of 0, and the current time is
                // used instead.
                dataRcvdTime = (dataRcvdTime == 0) ? System.currentTimeMillis() : dataRcvdTime;
                /*Memory Usage Purge*/
                Long deleteOlderthanInSecs = getPurgePeriod(dataRcvdTime, CasbSystemParams.GATEWAY_MEMORYUSAGE_DATA_PURGE);
                // Converts the seconds cutoff to milliseconds, for example 1700000000 seconds
                // becomes 1700000000000 ms.
                Long deleteOlderthan = deleteOlderthanInSecs * 1000L;
                LOGGER.info("Casb - Purge Gateway Memory Usage Data - older than : " + (deleteOlderthan));
                WebGatewayUtil.purgeMemoryUsageData(sourceId, deleteOlderthan);

                /*PingPong Purge*/
                deleteOlderthanInSecs = getPurgePeriod(dataRcvdTime, CasbSystemParams.GATEWAY_PINGPONG_DATA_PURGE);
                deleteOlderthan = deleteOlderthanInSecs * 1000L;
                LOGGER.info("Casb - Purge Gateway PingPong Data - older than : " + (deleteOlderthan));
                WebGatewayUtil.purgePingpongData(sourceId, deleteOlderthan);
            }
            LOGGER.info("Casb - Purge Gateway Analytics Data : completed - " + System.currentTimeMillis());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Casb - Purge Gateway Analytics Data - Error : ", e);
        }
    }

    /**
     * Unlike the analytics purge, this cutoff is measured from now and applies to the audit logs
     * of all gateways in one call.
     */
    public static void purgeWgServerAuditLogs() {
        try {
            LOGGER.info("Casb - Purge Gateway Audit Logs : started - " + System.currentTimeMillis());
            Long deleteOlderthanInSecs = getPurgePeriod(System.currentTimeMillis(), CasbSystemParams.WG_AUDIT_LOG_PURGE);
            Long deleteOlderthanInMilliSec = deleteOlderthanInSecs * 1000L;
            WebGatewayUtil.purgeWGServerLogs(deleteOlderthanInMilliSec);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Casb - Purge Gateway Audit Logs - Error : ", e);
        }
    }

    /**
     * Unlike doSyncForAllServers, one try wraps the whole loop, so the first failing sync stops
     * the remaining gateways.
     */
    public static void syncAgent() {
        try {
            List<WebGateway> gatewayObjList = getConfiguredServersList();
            for (WebGateway gatewayObj : gatewayObjList) {
                gatewayObj.sync();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
    }

    /**
     * A null source ID makes the duplicate check treat the gateway as new. Failure is returned as
     * an alert JSON, and success carries an empty message.
     */
    public static JSONObject validateGatewayServer(GatewayTson gatewayTson) {
        JSONObject resultJson = null;
        try {
            WebGatewayUtil.checkForDuplicate(null, gatewayTson.SOURCE_NAME(), gatewayTson.ALIAS());
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
            resultJson = CasbClientUtils.getFailureAlertJSON(ex);
            return resultJson;
        }
        resultJson = CasbClientUtils.getSuccessAlertJSON("");
        return resultJson;
    }

    /**
     * The ID array is read once before deleting, and any exception from one delete is thrown and
     * stops the remaining deletes.
     */
    public static void deleteAllGatewayServers() throws Exception {
        Long[] sourceIDs = getConfiguredServerIds();
        for (Long sourceID : sourceIDs) {
            deleteGatewayServer(sourceID);
        }
    }

}
