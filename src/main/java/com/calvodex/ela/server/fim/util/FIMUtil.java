/*
 * Builds and looks up file integrity monitoring (FIM) data for agents and templates. getLocations
 * turns include and exclude location rows from a caller-supplied DataObject into a JSON array,
 * normalising paths for Windows agents through sanatizePath. The template helpers read
 * FIM_Template rows by id, addAgents installs log collectors from a request JSON and returns their
 * collector ids, and the remaining helpers count an agent's FIM entries, switch its syslog port,
 * filter out known devices and map host ids to collector ids. Every method is static and keeps no
 * state between calls.
 */
package com.calvodex.ela.server.fim.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.Strings;
import com.calvodex.ela.server.common.config.ports.SyslogPorts;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectorHandler;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectorUtil;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.network.node.cache.NetworkNodeInfo;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FIMUtil {

    /**
     * Keeps only exclude rows whose LOC_ID equals locID, so each include location gets just its
     * own exclusions; a Windows platform name gets the same path normalisation as the include
     * path. The iterator is used up by the loop, so callers must pass a fresh one each time.
     */
    private static JSONArray getExcludeLocations(Iterator<?> excludeItr, Long locID, String platform) {
        JSONArray excludes = new JSONArray();
        while (excludeItr.hasNext()) {
            Row excludeRow = (Row) excludeItr.next();
            if (((Long) excludeRow.get("LOC_ID")).longValue() == locID.longValue()) {
                if (platform.equalsIgnoreCase(LCPlatforms.WINDOWS.getPlatFormName())) {
                    excludes.put(sanatizePath((String) excludeRow.get("EXCL_LOC")));
                } else {
                    excludes.put((String) excludeRow.get("EXCL_LOC"));
                }
            }
        }
        return excludes;
    }

    /**
     * Splits the comma-separated FILETYPE column, so "log,txt" becomes ["log","txt"]; a null or
     * empty value returns null.
     */
    private static JSONArray getFilterFileTypes(Row location) {
        if (!Strings.isNullOrEmpty((String) location.get("FILETYPE"))) {
            String[] filetypes = ((String) location.get("FILETYPE")).split(",");
            return JSONUtil.stringArrayToJSONArray(filetypes);
        }
        return null;
    }

    /**
     * The first replaceAll treats its pattern as a regex matching one backslash, so "C:\logs\app"
     * becomes "C:/logs/app", then doubled slashes collapse and a trailing slash is added, giving
     * "C:/logs/app/". The collapse is one left-to-right pass, so "///" ends as "//".
     */
    public static String sanatizePath(String location) {
        location = location.replaceAll("\\\\", "/")
        .replaceAll("//", "/");
        if (!location.endsWith("/")) {
            location = location.concat("/");
        }
        return location.trim();
    }
    
    /**
     * Plain (non-regex) replace that doubles every backslash, so "C:\dir" becomes "C:\\dir".
     */
    public static String reverseSanatizePath(String location){
        location = location.replace("\\", "\\\\");
        return location;
    }

    /**
     * Same as the six-argument form with isAgentRequest set to false.
     */
    public static JSONArray getLocations(DataObject fimDo, String includeTable, String excludeTable, Criteria c, String platform) {
        return getLocations(fimDo, includeTable, excludeTable, c, platform, false);
    }

    /**
     * Produces one JSON object per include row matching c, with keys ID, include, username,
     * exclude and either includetypes or excludetypes. Data access and JSON errors are printed and
     * the locations built so far are returned.
     */
    public static JSONArray getLocations(DataObject fimDo, String includeTable, String excludeTable, Criteria c, String platform, boolean isAgentRequest) {
        Iterator<?> includeItr = null;
        JSONArray locations = new JSONArray();
        try {
            includeItr = fimDo.getRows(includeTable, c);
            while (includeItr.hasNext()) {
                JSONObject location = new JSONObject();
                Row includeRow = (Row) includeItr.next();
                // ISINCLUDE picks whether the file types list means types to include or types to
                // exclude.
                String includeorExclude = ((Boolean) includeRow.get("ISINCLUDE")) ? "includetypes" : "excludetypes";
                long colId = (long) includeRow.get("LOC_ID");
                // The exclude table is queried again for every include row because
                // getExcludeLocations consumes the iterator it is given.
                JSONArray excludes = getExcludeLocations(fimDo.getRows(excludeTable), colId, platform);
                JSONArray fileTypes = getFilterFileTypes(includeRow);
                location.put("ID", includeRow.get("LOC_ID"));
                if (platform.equalsIgnoreCase(LCPlatforms.WINDOWS.getPlatFormName())) {
                    location.put("include", sanatizePath((String) includeRow.get("INCL_LOC")));
                } else {
                    location.put("include", (String)includeRow.get("INCL_LOC"));
                }
                int username = (int) includeRow.get("USERNAME");
                location.put("username", username);
                location.put("exclude", excludes);
                // When no file types are set, fileTypes is null, and org.json's put with a null
                // value leaves the key out of the location.
                location.put(includeorExclude, fileTypes);
                locations.put(location);
            }
        } catch (DataAccessException | JSONException e) {
            e.printStackTrace();
        }
        return locations;
    }

    /**
     * Returns false both when the template does not exist and when its ISDEFAULT column is false.
     */
    public static boolean isDefaultTemplate(long templId) throws DataAccessException {
        boolean isDefault = false;
        DataObject doo = PersistenceDBUtil.getPersistenceLite().get("FIM_Template", new Criteria(Column.getColumn("FIM_Template", "TEMPL_ID"), templId, QueryConstants.EQUAL));
        if (!doo.isEmpty()) {
            Row fimTemplateRow = doo.getRow("FIM_Template", (Row) null);
            if (fimTemplateRow != null) {
                isDefault = (boolean) fimTemplateRow.get("ISDEFAULT");
            }
        }
        return isDefault;
    }

    /**
     * Returns null when no FIM_Template row has this id.
     */
    public static Long getTemplatePlatform(long templId) throws DataAccessException {
        Long platformID = null;
        DataObject doo = PersistenceDBUtil.getPersistenceLite().get("FIM_Template", new Criteria(Column.getColumn("FIM_Template", "TEMPL_ID"), templId, QueryConstants.EQUAL));
        if (!doo.isEmpty()) {
            Row fimTemplateRow = doo.getRow("FIM_Template", (Row) null);
            if (fimTemplateRow != null) {
                platformID = (Long) fimTemplateRow.get("PLATFORM_ID");
            }
        }
        return platformID;
    }

    /**
     * Rewrites agentDetails in place before handing it to the collector install. DEVICENAME is
     * joined into COLLECTOR_INFO, IS_CUSTOMCREDENTIAL is the inverse of
     * USE_DEFAULT_AUTHENTICATION, and PLATFORM is replaced by its canonical platform name. The
     * result holds the collector id of each returned LCDetails, with repeats collapsed by the set.
     */
    public static Set<Long> addAgents(JSONObject agentDetails) throws Exception {
        Set<Long> SLIDs = new HashSet<>();
        String deviceNameString = JSONUtil.jsonArrayToString(agentDetails.getJSONArray("DEVICENAME"));
        // A missing or JSON-null USE_DEFAULT_AUTHENTICATION counts as false, which marks the
        // request as using custom credentials.
        boolean useDefaultAuthentication = !agentDetails.isNull("USE_DEFAULT_AUTHENTICATION")
                && agentDetails.getBoolean("USE_DEFAULT_AUTHENTICATION");
        agentDetails.put("COLLECTOR_INFO", deviceNameString);
        agentDetails.put("IS_CUSTOMCREDENTIAL", !useDefaultAuthentication);
        LCPlatforms platform = LCPlatforms.getPlatform(agentDetails.optString("PLATFORM", null));
        agentDetails.put("PLATFORM", platform.getPlatFormName());
        Map<NetworkNodeInfo, HostCredential> configDetails = LogCollectorUtil.getCollectorRequestDetils(agentDetails);
        List<LCDetails> logCollectorDetailsList = LogCollectorHandler.install(configDetails, true, 1);
        logCollectorDetailsList.forEach(lcDetail -> SLIDs.add(lcDetail.getCollector_id()));
        return SLIDs;
    }

    /**
     * For an agent the host's SYSLOG_PORT is cleared to null; otherwise it is set to the default
     * syslog port. Only the first HostDetails row for the SLID is changed, and nothing is written
     * when no row matches.
     */
    public static void toggleLinuxAgentSyslogPort(Long slid, boolean isAgent) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("HostDetails"));
        query.addSelectColumn(Column.getColumn("HostDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn("HostDetails", "SLID"), slid, QueryConstants.EQUAL));
        DataObject doo = PersistenceDBUtil.getPersistence().get(query);
        if (!doo.isEmpty()) {
            Row r = doo.getRow("HostDetails");
            if (r != null) {
                if(isAgent){
                    r.set("SYSLOG_PORT", null);
                }else{
                    r.set("SYSLOG_PORT", SyslogPorts.getDefaultPortPair().getPort());
                }
                doo.updateRow(r);
                PersistenceDBUtil.getPersistence().update(doo);
            }
        }
    }

    /**
     * Adds the agent's FIM_AgentTemplateMapping rows to its FIM_AgentRequest rows. For example,
     * two mapped templates and three requests give 5. On a data access error the count reached so
     * far is returned.
     */
    public static int getFIMLocationsCount(Long slid) {
        int count = 0;
        try {
            SelectQuery templquery = new SelectQueryImpl(Table.getTable("FIM_AgentTemplateMapping"));
            templquery.addSelectColumn(Column.getColumn("FIM_AgentTemplateMapping", "*"));
            Criteria templCrit = new Criteria(Column.getColumn("FIM_AgentTemplateMapping", "AGENT_ID"), slid, QueryConstants.EQUAL);
            // The query has no criteria, so the whole table is loaded and the AGENT_ID filter is
            // applied in memory by getRows.
            DataObject doo = PersistenceDBUtil.getPersistence().get(templquery);
            Iterator<?> templItr = doo.getRows("FIM_AgentTemplateMapping", templCrit);
            while (templItr.hasNext()) {
                count++;
                templItr.next();
            }
            SelectQuery locquery = new SelectQueryImpl(Table.getTable("FIM_AgentRequest"));
            locquery.addSelectColumn(Column.getColumn("FIM_AgentRequest", "*"));
            Criteria locCrit = new Criteria(Column.getColumn("FIM_AgentRequest", "AGENT_ID"), slid, QueryConstants.EQUAL);
            DataObject locdoo = PersistenceDBUtil.getPersistence().get(locquery);
            Iterator<?> locItr = locdoo.getRows("FIM_AgentRequest", locCrit);
            while (locItr.hasNext()) {
                count++;
                locItr.next();
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Picks a host lookup by platform name and returns the id of a host already known under
     * deviceName, or null when none is found or a JSONException occurs.
     */
    public static Long filterFIMDevices(String deviceName, String platform) {
        Long id = null;
        try {
            if(platform.equalsIgnoreCase(LCPlatforms.LINUX.getPlatFormName())){
                id = DeviceUtil.getExistingWindowsHostId(deviceName, DeviceCategory.WINDOWS);
            }else{
                id = DeviceUtil.getExistingSyslogHostId(deviceName, deviceName, DeviceCategory.SYSLOG);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;
    }
    
    /**
     * Keeps only names for which filterFIMDevices finds no existing host, keeping their input
     * order.
     */
    public static JSONArray filterFIMDevices(JSONArray deviceArray, String platform){
        JSONArray devices = new JSONArray();
        for(int i = 0;i < deviceArray.length();i++){
            String deviceName =  deviceArray.optString(i, null);
            Long id = filterFIMDevices(deviceName, platform);
            if(id == null){
                devices.put(deviceName);
            }
            
        }
        return devices;
    }

    /**
     * Joins ELALogCollectors.MACHINE_IDENTITY to Hosts.NODE_INFO_ID and keeps only the requested
     * HOST_IDs.
     */
    public static Map<Long, Long> getDeviceIDToSLIDMap(List<Object> deviceIds) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELALogCollectors"));
        selectQuery.addJoin(new Join("ELALogCollectors", "Hosts", new String[] { "MACHINE_IDENTITY" }, new String[] { "NODE_INFO_ID" }, 2));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
        Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), deviceIds.toArray(), QueryConstants.IN);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
        Map<Long, Long> deviceIDToSLIDMap = new HashMap<>();
        Iterator<?> logCollectorIterator = dataObject.getRows("ELALogCollectors");
        Iterator<?> deviceIterator = dataObject.getRows("Hosts");
        // Rows of the two tables are read in step, pairing the n-th collector row with the n-th
        // host row; if a host id appears twice, the later collector id replaces the earlier one.
        while (logCollectorIterator.hasNext()) {
            Row logCollectorRow = (Row) logCollectorIterator.next();
            Row deviceRow = (Row) deviceIterator.next();
            deviceIDToSLIDMap.put((Long) deviceRow.get("HOST_ID"), (Long) logCollectorRow.get("COLLECTOR_ID"));
        }

        return deviceIDToSLIDMap;
    }
}
