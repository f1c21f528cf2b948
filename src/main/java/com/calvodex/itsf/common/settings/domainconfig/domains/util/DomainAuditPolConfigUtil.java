/*
 * Splits each domain's domain-controller computers into configured and not yet configured ones,
 * and uses that split to add devices and to build connection details. Qualifying computer rows for
 * every domain are read once with a bitmask filter on USERACCOUNTCONTROL and kept in a shared
 * cache under one key until flushDCDetailsCache drops it. getDomainVsDCsDetails takes those rows
 * and queries the domains with their node maps, hosts and audit status rows. It marks a computer
 * configured when its GUID leads to a Hosts row. configAllDCs and getConnectionInfo both read that
 * per-domain result: the first adds unconfigured computers as Windows devices, and the second
 * pairs the domain's stored credential with its first configured computer.
 */
package com.calvodex.itsf.common.settings.domainconfig.domains.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.adapter.DeviceAPIClientAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainAuditPolConfigUtil {

    /**
     * Keys under which getDomainVsDCsDetails files the two groups of computers in each domain's
     * JSON.
     */
    public static final String CONFIGURED = "configured";
    public static final String NOT_CONFIGURED = "notConfigured";

    /**
     * Cap on configured computers per domain; configAllDCs stops adding devices once the domain's
     * count reaches it.
     */
    private static final int DEFAULT_MAX_DCCOUNT = 3;
    /**
     * Single cache key holding the map from domain id to qualifying computer rows, shared by all
     * callers until flushed.
     */
    private static final String DC_CACHE_KEY = "DC_DETAILS";

    private static final Logger LOGGER = Logger.getLogger(DomainAuditPolConfigUtil.class.getName());


    /**
     * <p>This API will be used to configure all the DCs for a domain
     * based on the domain id and collector id</p>
     * @param domainId
     * @param collectorId
     */
    public static void configAllDCs(Long domainId, Long collectorId) {
        try {
            // Asking for one domain still returns a map. If the domain is not found, get yields
            // null and the next line throws; the catch below logs that, so nothing is added.
            JSONObject domainDCsInfo = getDomainVsDCsDetails(new Long[]{domainId}).get(domainId);

            // Number of computers already linked to a host, which is the starting point for the
            // cap.
            int configuredDCsCount = domainDCsInfo.getInt("CONFIGURED_DC_COUNT");

            JSONArray unConfiguredDCs = domainDCsInfo.getJSONObject(DomainAuditPolConfigUtil.NOT_CONFIGURED).getJSONArray("ELADomainComputerDetails");

            // Both i and the running count advance per added device. Example: 1 already configured
            // and 5 unconfigured gives two additions (count 1 to 2 to 3) before the cap of 3 ends
            // the loop. With 3 or more already configured, the loop never runs.
            for (int i = 0; i < unConfiguredDCs.length() && configuredDCsCount < DEFAULT_MAX_DCCOUNT; i++, configuredDCsCount++) {

                // The array holds Row objects put there by getDomainVsDCsDetails, so the cast
                // recovers the cached computer row with its NAME and OBJECT_GUID.
                Row row = (Row) unConfiguredDCs.get(i);

                JSONObject reqJsonObject = new JSONObject();
                reqJsonObject.put("DOMAIN_ID", domainId);
                reqJsonObject.put("OPERATION", "ADDDEVICE");
                reqJsonObject.put("DEVICE_SOURCE_ID", 2);
                reqJsonObject.put("DELAYED_DEVICE_POST_ACTION", true);
                reqJsonObject.put("DEVICE_NAME", (String)row.get("NAME"));
                reqJsonObject.put("OBJECT_GUID", (String)row.get("OBJECT_GUID"));
                reqJsonObject.put("COLLECTOR_ID", collectorId);
                reqJsonObject.put("PRE_DNS_VERIFICATION", false);

                // Device details are derived from the request as built so far and then attached to
                // it, so the fields above must be set before this call.
                JSONArray deviceDetails = DeviceUtil.loadDeviceDetailsFromJSON(reqJsonObject);

                reqJsonObject.put("LOGSOURCE_INFO", deviceDetails);

                ResponseBuilder responseBuilder = new ResponseBuilder();
                DeviceAPIClientAdapter.addNewDevices(reqJsonObject, responseBuilder, DeviceCategory.WINDOWS);
            }
        } catch (Exception e) {
            // Any failure, including one from a single device, ends the loop for the remaining
            // computers and is only logged.
            LOGGER.log(Level.SEVERE, "Exception while configAllDC", e);
        }
    }

    /**
     * Removing the cache entry makes the next getDomainVsDCComputerRows call query the computer
     * rows again, so the configured/unconfigured split is recomputed from current data.
     */
    public static void flushDCDetailsCache() {
        CacheHandler.removeCache(DC_CACHE_KEY);
    }

    /**
     * <p>This API is used to get the DCs details of all the passed domain based on the domain id's</p>
     * @param domainIds -> Domain ID's of the domains, you want to get the DCs details
     * @return Map<Long, JSONObject> -> domain id is the key, and its DC details is the value, value is JSON Object and it would be having
     * two keys, configured and notConfigured
     * configured -> It would have two JSON Arrays, one for Hosts and another one is for ELADomainComputerDetails, both arrays index is mapped
     * notConfigured -> It would have only ELADomainComputerDetails JSON Array
     * @throws Exception
     */
    public static Map<Long, JSONObject> getDomainVsDCsDetails(Long[] domainIds) throws Exception {
        Map<Long, JSONObject> toReturn = new HashMap<Long, JSONObject>();

        // Cached computer rows decide which computers are candidates; the database query below
        // only supplies their node map and host links.
        Map<Long, List<Row>> domainIdVsDCComputers = getDomainVsDCComputerRows();

        // With an empty domainIds array, this collects the GUIDs of every cached domain.
        String[] dcGuids = getDCGuids(domainIds, domainIdVsDCComputers);

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));

        selectQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ITSFNetworkNodeDomainMap", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "NODE_INFO_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSAuditPolicyStatus", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ITSObjectLevelAuditStatus", "*"));

        Criteria domainIdJoinCriteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"), Column.getColumn("ITSFNetworkNodeDomainMap", "DOMAIN_ID"), 0);

        // Limits the node-map rows joined in to the candidate computers' GUIDs, so map rows of
        // other objects in the domain are left out.
        Criteria guidJoinCriteria = new Criteria(Column.getColumn("ITSFNetworkNodeDomainMap", "OBJECT_GUID"), dcGuids, 8);

        Join domainToNetNodeMapJoin = new Join("ADSDomainConfiguration", "ITSFNetworkNodeDomainMap", domainIdJoinCriteria.and(guidJoinCriteria), 1);

        Join netNodeMapToNetNodeJoin = new Join("ITSFNetworkNodeDomainMap", "ELANetworkNodeInfo", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 1);

        Join netNodeToHostsJoin = new Join("ELANetworkNodeInfo", "Hosts", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 1);

        Join domainToAuditStatusJoin = new Join("ADSDomainConfiguration", "ITSAuditPolicyStatus", new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, 1);

        Join domainToObjectAuditStatusJoin = new Join("ADSDomainConfiguration", "ITSObjectLevelAuditStatus", new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, 1);

        selectQuery.addJoin(domainToNetNodeMapJoin);

        selectQuery.addJoin(netNodeMapToNetNodeJoin);

        selectQuery.addJoin(netNodeToHostsJoin);

        selectQuery.addJoin(domainToAuditStatusJoin);

        selectQuery.addJoin(domainToObjectAuditStatusJoin);

        // An empty array means no filter, and every domain row is returned. This matches
        // getDCGuids, which then gathers GUIDs for all cached domains.
        if (domainIds.length != 0) {
            Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"), domainIds, 8);
            selectQuery.setCriteria(criteria);
        }

        // Query failures are logged and whatever has been collected so far is returned, so callers
        // may get an empty or partial map instead of an exception.
        try {
            Persistence persistence = DBHandler.getPersistenceObject();
            DataObject dataObject = persistence.get(selectQuery);

            Iterator<Row> domainIterator = dataObject.getRows("ADSDomainConfiguration");

            while (domainIterator.hasNext()) {
                Row domainRow = (Row) domainIterator.next();

                JSONObject tempObject = new JSONObject();

                // Counters are per domain and reset for each domain row.
                int totalDCs = 0, configuredDCs = 0;

                Long domainId = (Long)domainRow.get("DOMAIN_ID");

                // this data object is used for holding the remaining rows view of a single domain row
                DataObject domainDO = dataObject.getDataObject(dataObject.getTableNames(), domainRow);

                // A domain with no cached computers gets an empty iterator, so it is still
                // reported with both counts at zero.
                List<Row> dcCompRows = domainIdVsDCComputers.get(domainId);

                Iterator<Row> dcCompItr = dcCompRows != null ? dcCompRows.iterator() : new ArrayList<Row>().iterator();

                JSONArray configuredDCComputerArray = new JSONArray();
                JSONArray unConfiguredDCComputerArray = new JSONArray();
                JSONArray configuredDCHostArray = new JSONArray();

                while (dcCompItr.hasNext()) {
                    Row dcCompRow = dcCompItr.next();

                    String dcGuid = (String) dcCompRow.get("OBJECT_GUID");

                    // Looks up this computer's node map row within the domain's own rows only,
                    // matched by GUID.
                    Row netNodeMapRow = domainDO.getRow("ITSFNetworkNodeDomainMap", new Criteria(Column.getColumn("ITSFNetworkNodeDomainMap", "OBJECT_GUID"), dcGuid, 0));

                    // A computer counts as configured only when its map row exists and that row in
                    // turn links to a Hosts row. A map row without a host still lands in the
                    // unconfigured list.
                    Row dcHostRow = netNodeMapRow != null ? domainDO.getDataObject(domainDO.getTableNames(), netNodeMapRow).getRow("Hosts") : null;

                    if (dcHostRow != null) {
                        // Computer and host are appended in the same branch, so index k in the
                        // Hosts array belongs to index k in ELADomainComputerDetails.
                        configuredDCComputerArray.put(dcCompRow);
                        configuredDCHostArray.put(dcHostRow);
                        configuredDCs++;
                    }

                    else {
                        unConfiguredDCComputerArray.put(dcCompRow);
                    }

                    // totalDCs always equals the configured plus the unconfigured array lengths.
                    totalDCs++;
                }

                JSONObject configuredObject = new JSONObject();

                JSONObject unConfiguredObject = new JSONObject();

                configuredObject.put("Hosts", configuredDCHostArray);
                configuredObject.put("ELADomainComputerDetails", configuredDCComputerArray);

                unConfiguredObject.put("ELADomainComputerDetails", unConfiguredDCComputerArray);

                tempObject.put(CONFIGURED, configuredObject);
                tempObject.put(NOT_CONFIGURED, unConfiguredObject);
                // Row objects are stored as they are, so consumers cast them back to Row.
                tempObject.put("ADSDomainConfiguration", domainRow);
                // Status rows are taken from the full result by their link to this domain row.
                tempObject.put("ITSAuditPolicyStatus", dataObject.getRow("ITSAuditPolicyStatus", domainRow));
                tempObject.put("ITSObjectLevelAuditStatus", dataObject.getRow("ITSObjectLevelAuditStatus", domainRow));

                tempObject.put("CONFIGURED_DC_COUNT", configuredDCs);
                tempObject.put("TOTAL_DC_COUNT", totalDCs);

                // Requested domains that the query does not return are absent from the map, and
                // callers must handle the null lookup.
                toReturn.put(domainId, tempObject);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in getDomainVsDCDetails :", e);
        }

        return toReturn;
    }

    /**
     * Builds connection details for one domain: the user name and password come from its stored
     * credential row, and the primary DC from the first configured computer.
     */
    public static JSONObject getConnectionInfo(long domainId) throws DataAccessException {
        JSONObject toReturn = new JSONObject();
        String userName = "";
        String password = "";
        String domainName = "";
        Criteria domainCriteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"), domainId, 0);
        DataObject domainDataObject = DBHandler.getPersistenceObject().get("ADSDomainConfiguration", domainCriteria);
        // -1 marks a domain with no CREDENTIAL_ID, which leaves the user name and password as
        // empty strings.
        long credId = -1;
        if (domainDataObject.getFirstValue("ADSDomainConfiguration", "CREDENTIAL_ID") != null)
            credId = (Long) domainDataObject.getFirstValue("ADSDomainConfiguration", "CREDENTIAL_ID");
        // Exceptions from this credential lookup and from the domain query above leave the method,
        // unlike failures in the try below.
        if (credId != -1) {
            Criteria credCriteria = new Criteria(Column.getColumn("ADSCredentials", "CREDENTIAL_ID"), credId, 0);
            DataObject credDataObject = DBHandler.getPersistenceObject().get("ADSCredentials", credCriteria);
            userName = credDataObject.getFirstValue("ADSCredentials", "USER_NAME").toString();
            password = credDataObject.getFirstValue("ADSCredentials", "PASSWORD").toString();
            domainName = credDataObject.getFirstValue("ADSCredentials", "DOMAIN_NAME").toString();
        }
        try {
            JSONObject domainInfo = getDomainVsDCsDetails(new Long[]{domainId}).get(domainId);

            JSONObject configuredObject = domainInfo.getJSONObject("configured");

            // Takes the first configured computer. With none configured this throws, the catch
            // logs it, and the returned object stays empty.
            Row dcCompRow = (Row) configuredObject.getJSONArray("ELADomainComputerDetails").get(0);

            String domainDnsName = domainDataObject.getFirstValue("ADSDomainConfiguration","DOMAIN_DNS_NAME").toString();
            String defaultNamingContext = domainDataObject.getFirstValue("ADSDomainConfiguration","DEFAULT_NAMING_CONTEXT").toString();
            String primaryDC = (String) dcCompRow.get("DNS_NAME");
            // The regex matches a single backslash and the part after the first one is kept, so
            // CORP\admin gives admin. A name without a backslash is kept whole.
            String[] userNameArr = userName.split("\\\\");
            toReturn.put("USERNAME", userNameArr.length > 1 ? userNameArr[1] : userNameArr[0]);
            toReturn.put("PASSWORD", password);
            // Both DOMAIN_NAME and DOMAIN_DNS_NAME are filled with the DNS name from
            // ADSDomainConfiguration.
            toReturn.put("DOMAIN_NAME", domainDnsName);
            toReturn.put("DOMAIN_DNS_NAME", domainDnsName);
            toReturn.put("DOMAIN_ID", domainId);
            toReturn.put("DEFAULT_NAMING_CONTEXT", defaultNamingContext);
            toReturn.put("PRIMARY_DC",primaryDC);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occured in getConnectionInfo",e);
        }
        return toReturn;
    }

    /**
     * Returns the cached map when present. Otherwise it queries every domain's qualifying
     * computers, groups them by DOMAIN_ID and stores the map under DC_CACHE_KEY.
     */
    private static Map<Long, List<Row>> getDomainVsDCComputerRows() throws DataAccessException {
        Map<Long, List<Row>> dcDetailsCache = (Map<Long, List<Row>>) CacheHandler.get(DC_CACHE_KEY);
        if(dcDetailsCache == null){
            dcDetailsCache = new HashMap<Long, List<Row>>();

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));

            selectQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "OBJECT_GUID"));
            selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "DNS_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "NAME"));

            Join domainToDomainComputersJoin = new Join("ADSDomainConfiguration", "ELADomainComputerDetails", new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, 2);

            // Each function masks USERACCOUNTCONTROL. The criteria below compare each masked value
            // with its own mask, and a computer passes if either comparison holds.
            Column dcUACColumn = Column.createFunction("BIT_AND", new Object[] {Column.getColumn("ELADomainComputerDetails", "USERACCOUNTCONTROL"), 532480});
            Column rodcUACColumn = Column.createFunction("BIT_AND", new Object[] {Column.getColumn("ELADomainComputerDetails", "USERACCOUNTCONTROL"), 67112960});

            dcUACColumn.setType(4);
            rodcUACColumn.setType(4);

            Criteria dcUACCriteria = new Criteria(dcUACColumn, 532480, 0);

            dcUACCriteria = dcUACCriteria.or(new Criteria(rodcUACColumn, 67112960, 0));

            // Exclude computers located under the deleted objects container
            dcUACCriteria = dcUACCriteria.and(new Criteria(Column.getColumn("ELADomainComputerDetails", "OBJECTROOT_DN"), "CN=Deleted Objects", 10).negate());

            selectQuery.addJoin(domainToDomainComputersJoin);

            selectQuery.setCriteria(dcUACCriteria);

            DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);

            Iterator<Row> computerRowItr = dobj.getRows("ELADomainComputerDetails");

            while (computerRowItr.hasNext()) {
                Row computerRow = (Row) computerRowItr.next();
                Long domainId = (Long) computerRow.get("DOMAIN_ID");
                // computeIfAbsent creates the list on a domain's first computer, so domains
                // without qualifying computers get no key.
                dcDetailsCache.computeIfAbsent(domainId, t -> new ArrayList<Row>()).add(computerRow);
            }
            // Stored only after the full map is built. If the query throws, nothing is cached and
            // the exception reaches the caller.
            CacheHandler.put(DC_CACHE_KEY, dcDetailsCache);
        }
        return dcDetailsCache;
    }

    /**
     * Flattens the cached rows of the requested domains into one GUID array; ids with no cached
     * rows add nothing.
     */
    private static String[] getDCGuids(Long[] domainIds, Map<Long, List<Row>> domainIDVsDCRows) {
        List<String> dcGuids = new ArrayList<String>();

        if (domainIds.length == 0) {
            // Reassigning the parameter changes only the local reference, and the caller's array
            // stays empty.
            domainIds = domainIDVsDCRows.keySet().toArray(new Long[0]);
        }

        for (Long domainId : domainIds) {
            List<Row> computerRows = domainIDVsDCRows.get(domainId);

            if (computerRows != null) {
                computerRows.forEach(computerRow -> dcGuids.add((String) computerRow.get("OBJECT_GUID")));
            }
        }

        return dcGuids.toArray(new String[0]);

    }
}
