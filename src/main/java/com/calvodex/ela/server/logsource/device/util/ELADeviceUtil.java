/*
 * Helper routines for log-source devices: they look up, count and update host rows, resolve the
 * local host, ask remote devices to stop forwarding logs, load cloud credentials and assemble
 * device-type lists and firewall connection defaults. Most methods build a Criteria or
 * SelectQuery, run it through DataAccess or a Persistence handle, and turn the rows into lists,
 * maps, JSON or a DeviceProperties bean. Most methods catch failures, print the stack trace and
 * return null, an empty result or whatever was filled so far, so callers see no exception. Shared
 * state is the two static handles and the firewallDevices table of default protocol and port.
 * getDeviceSourceTypeSelectQuery and getDeviceSourceTypeCriteria are meant to be used together:
 * the joins added by the first bring in the tables whose columns the second filters on.
 */
package com.calvodex.ela.server.logsource.device.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.agent.AgentUtil;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.device.DeviceProperties;
import com.calvodex.ela.server.common.jni.windows.ELANativeHandler;
import com.calvodex.ela.server.ns.syslog.SyslogDevice;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.network.node.cache.NodeCacheHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.FileEncodingUtil;
import com.calvodex.itsf.common.util.TimeZoneUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static; nothing here depends on an instance.
 */
public class ELADeviceUtil {
    /**
     * Lite persistence handle read by getAWSCredential, getQueryGroupID and getAllDevicedetails;
     * other methods fetch PersistenceDBUtil.getPersistence() or use DataAccess on each call.
     */
    private static final Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();
    private static final Logger LOGGER = Logger.getLogger(ELADeviceUtil.class.getName());
    // Source types
    public static final int NORMAL =1;
    /**
     * APPLICATION and THREAT also serve as GROUP_ID values in getAllDevicedetails, where they
     * select the rows that become DEVICE_DETAILS entries.
     */
    public static final int APPLICATION =2;
    public static final int THREAT =3;
    public static final int VULNERABILITY =4;
    public static final int ADDON_DEVICE =5;
    /**
     * For FIM, the criteria switch filters HostDetails by agent host ids and type, while the
     * select-query switch adds no join.
     */
    public static final int FIM =6;
    /**
     * Only the criteria switch handles this value; the select-query switch adds no join for it, so
     * its filter uses HostDetails columns alone.
     */
    public static final int WINDOWS_SERVER_TYPE =7;
    /**
     * CUSTOM matches no case in either switch below, so queries and criteria passed with it come
     * back unchanged.
     */
    public static final int CUSTOM =0;
    /**
     * Keys are DeviceCategory names; each value holds the protocol at index 0 and the port at
     * index 1, both as strings. getFirewallConnectDetails uses them to fill slots the database
     * leaves empty, and getAllDevicedetails lists the keys as FIREWALL_DEVICES. HashMap order is
     * not defined, so that list has no fixed order.
     */
    public static HashMap<String,String[]> firewallDevices = new HashMap(){
        {
            put(DeviceCategory.CISCO.getCategoryName(), new String[]{"https", "443"});
            put(DeviceCategory.SONICWALL.getCategoryName(), new String[]{"https", "443"});
            put(DeviceCategory.PALOALTO.getCategoryName(), new String[]{"https", "443"});
            put(DeviceCategory.FORTINET.getCategoryName(), new String[]{"https", "443"});
            put(DeviceCategory.SOPHOS.getCategoryName(),new String[]{"https", "4444"});
            put(DeviceCategory.BARRACUDA.getCategoryName(), new String[]{"https", "8443"});
        }
    };



    /**
     * The identity may be a name, an IP address or an FQDN; the three equality tests are OR-ed
     * first and the DOMAIN_ID test is AND-ed onto the whole group, giving (NAME or IPADDRESS or
     * FQDN) and DOMAIN_ID. domainNeeded is passed on to DeviceUtil unchanged.
     */
    public static DataObject getDeviceDetailsDO(List<Long> domainIDList, String identity, boolean domainNeeded) throws DataAccessException {
        Criteria nameCriteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "NAME"), identity, 0);
        nameCriteria = nameCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "IPADDRESS"), identity, 0));
        nameCriteria = nameCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "FQDN"), identity, 0));
        nameCriteria = nameCriteria.and(new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), domainIDList.toArray(new Long[0]), 8));
        return DeviceUtil.getDeviceDetailsDO(nameCriteria, domainNeeded);
    }

    /**
     * Builds the same grouped criteria as the three-argument overload but calls the DeviceUtil
     * lookup that takes no domainNeeded flag.
     */
    public static DataObject getDeviceDetailsDO(List<Long> domainIdList, final String identity) throws DataAccessException {
        Criteria nameCriteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "NAME"), identity, 0);
        nameCriteria = nameCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "IPADDRESS"), identity, 0));
        nameCriteria = nameCriteria.or(new Criteria(Column.getColumn("ELANetworkNodeInfo", "FQDN"), identity, 0));
        nameCriteria = nameCriteria.and(new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), domainIdList.toArray(new Long[0]), 8));
        return DeviceUtil.getDeviceDetailsDO(nameCriteria);
    }

    /**
     * A name that ServerDetailsBean treats as this machine is not resolved; the handler's
     * local-host address is returned instead, so every local alias maps to the same InetAddress.
     * Any other name is resolved through InetAddressHandler.
     */
    public static InetAddress normalizeHost(String name) {
        if (ServerDetailsBean.getInstance().isLocalHost(name, true)) {
            return InetAddressHandler.getLocalHost();
        }
        return InetAddressHandler.getInetAddress(name);
    }

    /**
     * Moves every host of collector collID that is in SCANNING or PING status back to ENABLED;
     * hosts in any other status, or on other collectors, are left alone. Errors are printed and
     * swallowed, so the caller cannot tell whether the update ran.
     */
    public static void resetLogCollectionStatus(Long collID) {
        try {
            UpdateQuery query = new UpdateQueryImpl("HostDetails");
            Integer[] resetStatus = { LogCollectionStatus.SCANNING.getStatus(), LogCollectionStatus.PING.getStatus()};
            // The status list and the SLID test are AND-ed, so a single call touches only one
            // collector's hosts.
            Criteria crt = new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), resetStatus, 8).and(new Criteria(Column.getColumn("HostDetails", "SLID"), collID, 0));
            query.setCriteria(crt);
            query.setUpdateColumn("LOG_COLLECTION_STATUS", Integer.valueOf(LogCollectionStatus.ENABLED.getStatus()));
            DataAccess.update(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the cached "localhost" node entry from the current local address. It updates only
     * when both the cache entry and the address exist and never creates an entry. The address is
     * returned even when nothing was updated; null is returned only when an exception escapes.
     */
    public static InetAddress updateLocalHostDetails() {
        try {
            NetworkNodeInfo nodeInfo = NodeCacheHandler.getNetworkNodeInfo("localhost");
            InetAddress address = InetAddressHandler.getLocalHost();
            // check if localhost is already available in cache
            if (address != null && nodeInfo != null) {
                LOGGER.info("localhost already added. Updating localhost info");
                // The display name keeps the full host name, while the plain name is cut from it
                // by getNameFromFQDN and the FQDN comes from the canonical host name.
                nodeInfo.setDisplayname(address.getHostName());
                nodeInfo.setDeviceOS(ServerDetailsBean.getInstance().getSystemOS());
                nodeInfo.setName(InetAddressHandler.getNameFromFQDN(address.getHostName()));
                nodeInfo.setFqdn(address.getCanonicalHostName());
                nodeInfo.setIpaddress(address.getHostAddress());
                // Loopback addresses are left out. If listing the local addresses fails, the empty
                // list is still saved, replacing the earlier list in the cache.
                List<String> availableAddress = new ArrayList<>();
                try {
                    List<InetAddress> alladdress = InetAddressHandler.getAllLocalIPAddress();
                    for (InetAddress ad : alladdress) {
                        if (!ad.isLoopbackAddress()) {
                            availableAddress.add(ad.getHostAddress());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                nodeInfo.setAvailableIPAddress(availableAddress);
                NodeCacheHandler.updateNetworkNodeInfo(nodeInfo, true);
            }
            return address;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps each HOST_ID in deviceIDs to a JSON object with IMAGE and TYPE. Returns null, not an
     * empty map, when the query fails or the result has no HostDetails table, so callers must
     * check for null. org.json drops a key whose value is null, so a row with a null IMAGE or TYPE
     * yields an object without that key.
     */
    public static HashMap<Long, JSONObject>  getDeviceImageAndTypeMap(Long deviceIDs[]) {
        HashMap<Long,JSONObject> deviceIdMap = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), deviceIDs, 8);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HostDetails"));
            selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
            selectQuery.addSelectColumn(Column.getColumn("HostDetails", "IMAGE"));
            selectQuery.addSelectColumn(Column.getColumn("HostDetails", "TYPE"));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            if (dataObject.containsTable("HostDetails")) {
                deviceIdMap = new HashMap<>();
                Iterator<Row> deviceDetailsRows = dataObject.getRows("HostDetails");
                while (deviceDetailsRows.hasNext()){
                    Row deviceDetailRow = deviceDetailsRows.next();
                    JSONObject deviceObject = new JSONObject();
                    try {
                        deviceObject.put("IMAGE", deviceDetailRow.get("IMAGE"));
                        deviceObject.put("TYPE", deviceDetailRow.get("TYPE"));
                        // A row whose JSON put fails is skipped, and the other rows are still
                        // mapped.
                        deviceIdMap.put((Long) deviceDetailRow.get("HOST_ID"), deviceObject);
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (DataAccessException exp) {
            exp.printStackTrace();
        }
        return deviceIdMap;
    }


    /**
     * For each syslog device row matching the given ids, connects with the stored user, password
     * and SSH_PORT, asks the device to stop forwarding to every server IP on the row's
     * SYSLOG_PORT, then disconnects. Results are only logged and nothing is returned. Devices that
     * fail to connect are logged and skipped.
     */
    public static void checkAndDisableLogForwarding(String[] deviceIdArray)  {

        Criteria criteria = new Criteria(Column.getColumn("ZA_SYSLOG_DEVICES", "DEVICE_ID"), deviceIdArray, 8);

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZA_SYSLOG_DEVICES"));
        sql.addSelectColumn(Column.getColumn("ZA_SYSLOG_DEVICES", "*"));
        sql.setCriteria(criteria);
        try {
            DataObject dataObject = DataAccess.get(sql);

            if(dataObject != null){

                String hostAddress = null;

                try {
                    // The server address list is read once and reused for every device.
                    JSONArray serverIPAddresses = ServerDetailsBean.getInstance().getServerIPAddresses();

                    Iterator<?> rows = dataObject.getRows("ZA_SYSLOG_DEVICES");

                    while (rows.hasNext()){
                        Row row = (Row)rows.next();
                        String user = (String)row.get("USERNAME");
                        String pass = (String)row.get("PASSWORD");
                        // SSH_PORT is unboxed when the device is built, so a null value throws
                        // into the catch below and the rows after it are not processed.
                        Integer sshPort = (Integer)row.get("SSH_PORT");
                        Integer syslogPort = (Integer)row.get("SYSLOG_PORT");
                        String deviceName = (String)row.get("DEVICE_NAME");

                        SyslogDevice device = new SyslogDevice(deviceName,user,pass,sshPort.intValue());
                        if(device.connect()) {
                            // Each server address is tried separately, so a device is told to stop
                            // forwarding to every address this server listens on.
                            for(int index = 0; index < serverIPAddresses.length(); index++){
                                JSONObject serverIP = (JSONObject)serverIPAddresses.get(index);
                                // An entry without SERVER_VALUE yields null, is not sent to the
                                // device and is logged as not stopped.
                                hostAddress = serverIP.optString("SERVER_VALUE",null);
                                if( hostAddress != null && device.disableLogForward(hostAddress, syslogPort)) {
                                    LOGGER.info("Device log forwarding is stopped");
                                } else {
                                    LOGGER.info("WARNING : Device log forwarding is not stopped for device = " + deviceName + " with ssh port ="+ sshPort+" with serverIP = "+ hostAddress);
                                }
                            }

                            device.disconnect();

                        } else {
                            LOGGER.info("WARNING : Device cannot be connected so log forwarding is not stopped. device name = " + deviceName + " with ssh port ="+ sshPort);
                        }
                    }
                }catch(Exception ee){
                    LOGGER.info("Exception while disabling log-forwarding: "+ee.getMessage());
                    ee.printStackTrace();
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the CloudAccounts row whose ACCOUNT_NAME equals cloudName and loads the credential
     * stored under that row's AWS_ACCOUNT_ID, cast to Oauth2Credentials. Only the first matching
     * row is used. Returns null when no row matches, and lets database and credential errors
     * propagate.
     */
    public static Oauth2Credentials getAWSCredential(String cloudName) throws Exception {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CloudAccounts"));
        selectQuery.addSelectColumn(Column.getColumn("CloudAccounts", "*"));

        Criteria criteria = new Criteria(Column.getColumn("CloudAccounts", "ACCOUNT_NAME"), cloudName,0);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = PERSISTENCELITE.get(selectQuery);

        if(!dataObject.isEmpty()){
            Iterator credentialIterator = dataObject.getRows("CloudAccounts");
            if(credentialIterator.hasNext()) {
                Row credentialRow = (Row) credentialIterator.next();
                return ((Oauth2Credentials) CredentialHandler.getCredential((Long) credentialRow.get("AWS_ACCOUNT_ID")));
            }
        }

        return null;
    }

    /**
     * Returns exactly what getAWSCredential returns, null when no account of that name exists.
     */
    public static Oauth2Credentials getAWSExistingCredential(String awsName) throws Exception {

        Oauth2Credentials awsCredential = getAWSCredential(awsName);

        if(awsCredential != null){
            return awsCredential;
        }
        return null;
    }
    /**
     * Counts HostDetails rows whose TYPE is either Windows type and that match the SYSLOG_PORT
     * test against null; the OR of the two types is built first, so the port test applies to both,
     * giving (Windows or Extended Application Windows) and port.
     */
    public  static  Integer getWMIDeviceCount() {
        Criteria criteria = new Criteria(Column.getColumn("HostDetails", "TYPE"), "Windows", 0);
        criteria = criteria.or(new Criteria(Column.getColumn("HostDetails", "TYPE"), "Extended Application Windows", 0));
        criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "SYSLOG_PORT"), null, 0));
        return DBUtil.getCountInt("HostDetails",criteria);
    }
    /**
     * Uses the same three columns as getWMIDeviceCount, but with comparator 1 in place of 0 and
     * AND in place of OR throughout.
     */
    public static Integer getSyslogDeviceCount(){
        Criteria criteria = new Criteria(Column.getColumn("HostDetails", "TYPE"), "Windows", 1);
        criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), "Extended Application Windows", 1));
        criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "SYSLOG_PORT"), null, 1));
        return DBUtil.getCountInt("HostDetails",criteria);
    }

    /**
     * Reads the Hosts, HostDetails and HostGroupMapping rows for one host id and copies them into
     * a DeviceProperties. Returns null when nothing is found. On an exception it returns the bean
     * with only the device id set, so a non-null result does not prove the device exists. Only the
     * first row of each table is used.
     */
    public static DeviceProperties getDeviceProperties(long deviceId) {
        DeviceProperties properties = new DeviceProperties();
        properties.setDeviceID(deviceId);
        Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), deviceId, 0);
        try {
            DataObject dobj = PersistenceDBUtil.getPersistence().get(Arrays.asList("Hosts", "HostDetails", "HostGroupMapping"), criteria);
            if (dobj.isEmpty()) {
                return null;
            }
            Row device = dobj.getRow("Hosts");
            Row deviceDetails = dobj.getRow("HostDetails");
            Row group = dobj.getRow("HostGroupMapping");
            final DeviceCategory category = DeviceCategory.getCategory((String) deviceDetails.get("TYPE"));
            // A known category fills in the log collection status but not the group or collector
            // id. UNKNOWN and UNKNOWNCATEGORY take the second path, which sets group and collector
            // id but no status.
            if (!category.equals(DeviceCategory.UNKNOWN) && !category.equals(DeviceCategory.UNKNOWNCATEGORY)) {
                properties.setDeviceCategory(category);
                properties.setDeviceName((String) device.get("HOST_NAME"));
                properties.setDeviceDns_name((String) device.get("DNS_NAME"));
                properties.setDeviceAddress((String) device.get("HOST_IPADDRESS"));
                properties.setDeviceFQDN((String) device.get("DNS_FULLNAME"));
                properties.setDeviceDisplayName((String) device.get("DISPLAY_NAME"));
                properties.setDeviceStatus(LogCollectionStatus.getStatus((int) deviceDetails.get("LOG_COLLECTION_STATUS")));
                properties.setDeviceType((String) deviceDetails.get("TYPE"));
                // ISINHERITED is unboxed to int, so only the value 1 marks the device as synced;
                // any other number leaves the default.
                if ((int) deviceDetails.get("ISINHERITED") == 1) {
                    properties.setSyncedDevice(true);
                }
                return properties;
            }
            properties.setDeviceCategory(category);
            properties.setDeviceName((String) device.get("HOST_NAME"));
            properties.setDeviceDns_name((String) device.get("DNS_NAME"));
            properties.setDeviceAddress((String) device.get("HOST_IPADDRESS"));
            properties.setDeviceFQDN((String) device.get("DNS_FULLNAME"));
            properties.setDeviceDisplayName((String) device.get("DISPLAY_NAME"));
            properties.setDeviceGroup((Long) group.get("GROUPID"));
            properties.setLogCollectorID((Long) deviceDetails.get("SLID"));
            properties.setDeviceType((String) deviceDetails.get("TYPE"));
            if ((int) deviceDetails.get("ISINHERITED") == 1) {
                properties.setSyncedDevice(true);
            }
            return properties;
        }
        catch (Exception exp) {
            exp.printStackTrace();
        }
        return properties;
    }

    /**
     * Collects HOST_ID from every HostDetails row whose TYPE equals type. Returns an empty list
     * when nothing matches or the lookup fails.
     */
    public static ArrayList<Long> getDevicehostIDs(String type){
        ArrayList<Long> deviceIds= new ArrayList<>();
        try {
            final Criteria crit = new Criteria(Column.getColumn("HostDetails", "TYPE"), type, 0);
            final DataObject hostDO = DeviceUtil.getDeviceDetailsDO(crit);
            if (hostDO != null) {
                final Iterator iterator = hostDO.getRows("HostDetails");
                while (iterator.hasNext()) {
                    final Row row = (Row) iterator.next();
                    deviceIds.add((Long) row.get("HOST_ID"));
                }
            }
        }
        catch(DataAccessException e) {
            e.printStackTrace();
        }
        return  deviceIds;
    }

    /**
     * Joins HostDetails.SLID to ELALogCollectors.COLLECTOR_ID and keeps hosts whose collector has
     * TYPE_ID equal to collectorType. Each matching host id is added once per returned HostDetails
     * row. Returns an empty list on failure.
     */
    public static List<Long> getDeviceIDFromCollector(long collectorType) {
        List<Long> deviceIDs = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("HostDetails"));
            query.addSelectColumn(Column.getColumn("HostDetails", "*"));
            query.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));

            query.addJoin(new Join("HostDetails", "ELALogCollectors", new String[] { "SLID" }, new String[] { "COLLECTOR_ID" }, 2));

            Criteria collTypeCrt = new Criteria(Column.getColumn("ELALogCollectors", "TYPE_ID"), Long.valueOf(collectorType), 0);
            query.setCriteria(collTypeCrt);
            DataObject dataObj = PersistenceDBUtil.getPersistence().get(query);
            Iterator iter = dataObj.getRows("HostDetails");

            while (iter.hasNext()) {
                Row r = (Row)iter.next();
                deviceIDs.add((Long)r.get("HOST_ID"));
            }
        } catch (DataAccessException ex) {
            ex.printStackTrace();
        }

        return deviceIDs;
    }


    /**
     * Adds the joins that the criteria from getDeviceSourceTypeCriteria need; the same sourceType
     * should be passed to both. The joins start from Hosts, so the query must already contain that
     * table. NORMAL, FIM and any unlisted value add nothing. A null sourceType throws on unboxing
     * in the switch, which is caught, and the query comes back unchanged.
     */
    public static SelectQuery getDeviceSourceTypeSelectQuery(SelectQuery selectQuery, Integer sourceType, String logFormat) {
        try{
            switch(sourceType){
                case ELADeviceUtil.NORMAL:
                    break;
                case ELADeviceUtil.APPLICATION:
                case ELADeviceUtil.THREAT:
                case ELADeviceUtil.ADDON_DEVICE:
                    // Joins Hosts to ELAConfiguredLogFormats and then to ELALogFormatDetails,
                    // which makes FORMAT_IDENTITY available to the criteria.
                    selectQuery.addJoin(new Join("Hosts", "ELAConfiguredLogFormats", new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, 1));
                    selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 1));
                    break;

                case ELADeviceUtil.VULNERABILITY:
                    // Joins Hosts to VulnAppDetails and then to SecurityDetails, which makes
                    // SECAPPTYPE available to the criteria.
                    selectQuery.addJoin(new Join("Hosts", "VulnAppDetails", new String[]{"HOST_ID"}, new String[]{"HOSTID"}, 1));
                    selectQuery.addJoin(new Join("VulnAppDetails", "SecurityDetails", new String[]{"SECURITYID"}, new String[]{"SECURITYID"}, 1));
                    break;

                case ELADeviceUtil.FIM:
                    break;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return selectQuery;
    }

    /**
     * Builds a filter for the source type and AND-s it onto criteria, or returns the filter alone
     * when criteria is null. When no filter applies, criteria comes back unchanged and may be
     * null. Any exception, such as unboxing a null sourceType, also returns the input criteria.
     */
    public static Criteria getDeviceSourceTypeCriteria(Criteria criteria, Integer sourceType, String logFormat) {
        try{
            Criteria filterCriteria= null;
            switch(sourceType){
                case ELADeviceUtil.NORMAL:
                    // With no logFormat a NORMAL source adds no filter, so all device types stay
                    // included.
                    if(logFormat != null) {
                        filterCriteria = new Criteria(Column.getColumn("HostDetails", "TYPE"), logFormat, 0);
                    }
                    break;
                case ELADeviceUtil.APPLICATION:
                case ELADeviceUtil.THREAT:
                case ELADeviceUtil.ADDON_DEVICE:
                    filterCriteria = new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), logFormat, 0);
                    break;
                case ELADeviceUtil.VULNERABILITY:
                    filterCriteria = new Criteria(Column.getColumn("SecurityDetails", "SECAPPTYPE"), logFormat, 0);
                    break;
                case ELADeviceUtil.WINDOWS_SERVER_TYPE:
                    // Wraps logFormat in asterisks for a SUBTYPE pattern match; for example,
                    // "2016" becomes "*2016*". The filter is also limited to hosts whose TYPE is
                    // the Windows format.
                    filterCriteria  = new Criteria(Column.getColumn("HostDetails", "SUBTYPE"), "*"+logFormat+"*", 2)
                            .and(new Criteria(Column.getColumn("HostDetails", "TYPE"), LogFormats.WINDOWS.getFormatName(), 0));
                    break;
                case ELADeviceUtil.FIM:
                    // Limits hosts to the ids AgentUtil reports for FIM. "Windows_FIM" keeps
                    // Windows hosts, and any other value applies comparator 1 to the Windows type
                    // instead. A null logFormat throws here, and the criteria is returned
                    // unchanged.
                    Criteria fimCrit = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), AgentUtil.getHostIdsForFIM().toArray(), 8);
                    if(logFormat.equals("Windows_FIM")) {
                        filterCriteria = fimCrit.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), LogFormats.WINDOWS.getFormatName(), 0));
                    } else {
                        filterCriteria = fimCrit.and(new Criteria(Column.getColumn("HostDetails", "TYPE"), LogFormats.WINDOWS.getFormatName(), 1));
                    }
                    break;
            }
            if(filterCriteria != null){
                if(criteria != null){
                    criteria = criteria.and(filterCriteria);
                } else{
                    criteria = filterCriteria;
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return criteria;
    }


    /**
     * Runs a WMI query for ProductType on win32_operatingsystem. Returns 2576 when ProductType is
     * the string "1"; it returns 2561 for any other value, a missing key or any exception. Only an
     * empty username selects default authentication; a null username does not.
     */
    public static int findDeviceType(String deviceName, String username, String password){
        try {
            ArrayList<String> keys = new ArrayList<>();
            boolean isDefaultAuth = false;
            keys.add("ProductType");
            String query ="select * from win32_operatingsystem";
            if("".equals(username)){
                isDefaultAuth = true;
            }
            Properties properties = ELANativeHandler.executeWMIQuery(deviceName,username,password, isDefaultAuth,query,keys);
            if (properties.get("ProductType") != null && properties.get("ProductType").equals("1")) {
                return 2576;
            } else {
                return 2561;
            }
        }
        catch (Exception e){
            e.printStackTrace();
            return 2561;
        }
    }
    /**
     * Writes STATUS for one host: 0 when status is true, otherwise the organisation status code
     * that BaseStatusCode gives for 9002. A null status throws on unboxing before the query is
     * built, outside the try block.
     */
    public static void deviceUpdateStatus(Boolean status, Long instrumentId) {
        long hostStatus=0;
        if (status == false) {
            hostStatus = BaseStatusCode.getBaseStatusCode(9002).getOrgStatusCode();
        }
        UpdateQuery query = new UpdateQueryImpl("HostDetails");
        query.setCriteria(new Criteria(Column.getColumn("HostDetails", "HOST_ID"), instrumentId, 0));
        query.setUpdateColumn("STATUS", hostStatus);
        try {
            PersistenceDBUtil.getPersistence().update(query);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns GROUP_ID from the first DBQueryGroup row whose GROUP_NAME equals the category name.
     * Returns null when no row matches or the lookup fails.
     */
    public static Long getQueryGroupID(DeviceCategory deviceCategory){
        SelectQuery selectQuery = new SelectQueryImpl(new Table("DBQueryGroup"));
        try{
            Criteria criteria = new Criteria(Column.getColumn("DBQueryGroup", "GROUP_NAME"), deviceCategory.getCategoryName() , 0);
            selectQuery.setCriteria(criteria);
            // The row comes from the lite handle's table-and-criteria get.
            DataObject dbo = PERSISTENCELITE.get("DBQueryGroup", criteria);
            if(dbo.isEmpty()){
                return null;
            }
            Row row = dbo.getFirstRow("DBQueryGroup");
            return (Long)row.get("GROUP_ID");

        } catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one JSON object with ALL_DEVICES, DEVICE_DETAILS, SUPPORTED_ENCODINGS, TIME_ZONE_LIST
     * and FIREWALL_DEVICES. On a failure it returns whatever keys were added before the failure.
     */
    public static JSONObject getAllDevicedetails(Locale locale){
        JSONObject resultDevices = new JSONObject();
        ProductBundle bundle = ProductBundle.getInstance();
        JSONArray devices = new JSONArray();
        JSONArray allDevices = new JSONArray();
        JSONArray firewallDevicesJson = new JSONArray();
        try {
            // Every DeviceTypeDetails row is fetched, and the GROUP_ID criterion is applied in
            // memory by getRows below.
            DataObject deviceObj = PERSISTENCELITE.get("DeviceTypeDetails", (Criteria) null);
            Criteria deviceCriteria = new Criteria(Column.getColumn("DeviceTypeDetails", "GROUP_ID"), 4, 6);
            Iterator devicesItr = deviceObj.getRows("DeviceTypeDetails",deviceCriteria);
            while (devicesItr.hasNext()){
                Row deviceRow = (Row)devicesItr.next();
                allDevices.put(deviceRow.get("DEVICE_NAME"));
                // Only APPLICATION and THREAT groups become title/value entries, with IBM AS/400
                // left out; titles are DISPLAY_NAME keys resolved for the given locale. Every row
                // passing the GROUP_ID filter still goes into ALL_DEVICES.
                if (((Integer) deviceRow.get("GROUP_ID") == APPLICATION || (Integer) deviceRow.get("GROUP_ID")== THREAT)&&!deviceRow.get("DEVICE_NAME").toString().equalsIgnoreCase("IBM AS/400") ){
                    JSONObject device = new JSONObject();
                    device.put("title", bundle.getString(locale, deviceRow.get("DISPLAY_NAME").toString()));
                    device.put("value" , deviceRow.get("DEVICE_NAME"));
                    // Unix entries alone get an explicit disabled=false; other entries carry no
                    // disabled key.
                    if (deviceRow.get("DEVICE_NAME").toString().equalsIgnoreCase("Unix")){
                        device.put("disabled", false);
                    }
                    devices.put(device);
                }
            }
            for(Map.Entry<String, String[]> device : firewallDevices.entrySet()){
                firewallDevicesJson.put(device.getKey());
            }
            resultDevices.put("ALL_DEVICES",allDevices);
            resultDevices.put("DEVICE_DETAILS", devices);
            resultDevices.put("SUPPORTED_ENCODINGS", FileEncodingUtil.getAllSupportedFileEncodings());
            resultDevices.put("TIME_ZONE_LIST", TimeZoneUtil.getTimeZoneListJsonArray());
            resultDevices.put("FIREWALL_DEVICES",firewallDevicesJson);
        } catch (DataAccessException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultDevices;
    }

    /**
     * Returns a two-element array with the protocol at index 0 and the port at index 1.
     * ADSIMBlockTypeInput is joined to itself on BLOCK_TYPE_ID: the DETAILS_TABLE alias picks
     * block types whose FIREWALLTYPE default equals deviceType, and the BLOCK_ID_TABLE alias
     * supplies their PROTOCOL and PORT defaults. Blank slots are then filled from firewallDevices.
     * For example, a Sophos category name with no rows gives {"https","4444"}, and an unlisted
     * type with no rows gives {null,null}.
     */
    public  static  String[] getFirewallConnectDetails(String deviceType){
        String[] portProtocol = new String[2];
        try{
            Table blockIdTable = new Table("ADSIMBlockTypeInput", "BLOCK_ID_TABLE");
            Table detailsTable = new Table("ADSIMBlockTypeInput", "DETAILS_TABLE");
            Criteria protocolCriteria=new Criteria(Column.getColumn(blockIdTable.getTableAlias(), "ATTRIBUTE_NAME"),"PROTOCOL",0);
            Criteria portCriteria=new Criteria(Column.getColumn(blockIdTable.getTableAlias(),"ATTRIBUTE_NAME"),"PORT",0);
            Criteria firewallCriteria=new Criteria(Column.getColumn(detailsTable.getTableAlias(),"ATTRIBUTE_NAME"),"FIREWALLTYPE",0);
            Criteria firewallTypeCriteria=new Criteria(Column.getColumn(detailsTable.getTableAlias(),"DEFAULT_VALUE"),deviceType,0);
            SelectQuery selectQuery = new SelectQueryImpl(blockIdTable);
            selectQuery.addSelectColumn(Column.getColumn(blockIdTable.getTableAlias(), "*"));
            // Both sides use the same table name, so the alias arguments tell the two copies
            // apart; the rows are later read under the BLOCK_ID_TABLE alias.
            Join join=new Join(blockIdTable.getTableName(), detailsTable.getTableName(),new String[]{"BLOCK_TYPE_ID"},new String[]{"BLOCK_TYPE_ID"},blockIdTable.getTableAlias(),detailsTable.getTableAlias(),2);
            selectQuery.addJoin(join);
            Criteria blockIdTableCriteria=protocolCriteria.or(portCriteria);
            Criteria detailsTableCriteria=firewallCriteria.and(firewallTypeCriteria);
            Criteria allCriteria=(blockIdTableCriteria.and(detailsTableCriteria));
            selectQuery.setCriteria(allCriteria);
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            if(dataObject.containsTable(blockIdTable.getTableAlias())){
                Iterator<Row> deviceDetailsRows = dataObject.getRows(blockIdTable.getTableAlias());
                Row deviceDetailRow;
                // When several rows carry the same attribute, the last one read wins.
                while (deviceDetailsRows.hasNext()){
                    deviceDetailRow = deviceDetailsRows.next();
                    String attributeName = deviceDetailRow.get("ATTRIBUTE_NAME").toString();
                    if(attributeName.equalsIgnoreCase("PORT"))
                        portProtocol[1]=deviceDetailRow.get("DEFAULT_VALUE").toString();
                    else if(attributeName.equalsIgnoreCase("PROTOCOL"))
                        portProtocol[0]=deviceDetailRow.get("DEFAULT_VALUE").toString();
                }
            }
            // fall back to the default protocol and port of the firewall type
            for(Map.Entry<String,String[]> device :firewallDevices.entrySet()){
                // Keys are compared with equals, so deviceType must match the category name
                // exactly, case included; null and empty strings from the database count as blank.
                if(device.getKey().equals(deviceType)){
                    if(portProtocol[0]==null || portProtocol[0].equalsIgnoreCase(""))
                        portProtocol[0]=device.getValue()[0];
                    if(portProtocol[1]==null || portProtocol[1].equalsIgnoreCase(""))
                        portProtocol[1]=device.getValue()[1];
                    // Names are unique map keys, so the loop stops after the first match.
                    break;
                }
            }
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return portProtocol;
    }
}
