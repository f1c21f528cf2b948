/*
 * Builds the JSON payload a log collector receives to configure its log sources, reading
 * everything from the database through SelectQuery joins. getAllDetails combines three parts: the
 * LOGCOLLECTIONINFO tree from getLogCollInfo, a FULLUPDATE sync type, and the collector's own
 * settings from getConfiguration. getLogCollInfo joins a per-device map from getDevices with
 * common data: log types, syslog listener ports and collector configuration entries. getDevices
 * fills each device's identity, configured collections and filters by dispatching per log format
 * to the Windows, syslog, FIM, application and add-on readers. For the default native collector it
 * also adds remote add-on and application devices owned by other collectors. No state is shared
 * beyond the logger, and many readers log failures and return what they built so far instead of
 * throwing.
 */
package com.calvodex.itsf.common.settings.agentadministration.agentsync.request;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.database.constants.TableNameConstants;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCDataSyncType;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.table.model.EvtFileTableModel;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;
import com.calvodex.itsf.common.settings.portconfig.ManageSyslogListenerPort;
import com.calvodex.itsf.common.settings.snmp.SnmpHandler;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RLCDataUtil {

    /**
     * Most methods log failures at INFO with only the exception message; getAllDetails and the two
     * association checks log at SEVERE with the full exception.
     */
    private static final Logger LOGGER = Logger.getLogger(RLCDataUtil.class.getName());

    /**
     * Method to return the complete data to be transfered to the collector for configuring Log sources
     */

    public static JSONObject getAllDetails(final Long collID) {
        // Every exception below is caught, so the caller always gets an object. If getLogCollInfo
        // throws, the result is empty; if only getConfiguration or later steps fail, DATA and
        // SYNC_TYPE are already present and COLLECTOR_INFO is left out.
        LOGGER.log(Level.FINE, "Started getAllDetails for colID : {0}", collID);
        JSONObject json = new JSONObject();
        try {
            JSONObject response = getLogCollInfo(collID);
            json.put("DATA", response);
            // The sync type tags the whole payload as a full update, in contrast to partial sync
            // types defined in LCDataSyncType.
            json.put("SYNC_TYPE", LCDataSyncType.FULLUPDATE.getValue());
            JSONObject data = getConfiguration(collID);
            if (!JSONUtil.isEmpty(data)) {
                // getAgentConfigurationDetails receives the configuration object before it is
                // stored, and nothing is read back from the call, so whatever it contributes
                // reaches COLLECTOR_INFO only through data itself.
                ITSFCommonUtil.getAgentConfigurationDetails(data);
                json.put("COLLECTOR_INFO", data);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in getAllDetails ", e);
        }
        return json;
    }

    public static JSONObject getLogCollInfo(final Long collID) throws JSONException, DataAccessException {
        // The result nests as LOGCOLLECTIONINFO → {DEVICE, COMMON_DATA → {LOGTYPE, SYSLOGPORT,
        // LC_CONFIG}}. Each key is set only when its content is non-empty, so a collector with no
        // devices, no log types and no syslog permission yields an empty object.
        JSONObject allDetail = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject json = getDevices(collID);
        if (!JSONUtil.isEmpty(json)) {
            data.put("DEVICE", json);
        }
        // The variable is reused as the COMMON_DATA container, which is safe only because the
        // device map was already stored under DEVICE above.
        json = new JSONObject();
        JSONArray array = getLogtTypeDetails();
        if (!JSONUtil.isEmpty(array)) {
            json.put("LOGTYPE", array);
        }
        // Listener ports and collector configuration entries go out only when the agent
        // implementation allows syslog details for this collector; log types are sent regardless.
        if (ImplProvider.getAgentUtilImpl().canSendSyslogDetails(collID)) {
        	array = getSyslogPortDetails(collID);
	        if (!JSONUtil.isEmpty(array)) {
	            json.put("SYSLOGPORT", array);
	        }
	        array = getLogCollectnConfigs(collID);
	        if (!JSONUtil.isEmpty(array)) {
	            json.put("LC_CONFIG", array);
	        }
        }
        if (!JSONUtil.isEmpty(json)) {
            data.put("COMMON_DATA", json);
        }
        if (!JSONUtil.isEmpty(data)) {
            allDetail.put("LOGCOLLECTIONINFO", data);
        }
        return allDetail;
    }

    /**
     * Method to return the rows of the given table matching the criteria as JSONArray of name/value pairs
     */
    public static JSONArray getConfig(String tableName, Criteria crit, String columnName, String columnValue, JSONArray result) {
        // A null result starts a fresh array; otherwise rows are appended to the caller's array.
        // This lets getLogCollectnConfigs gather entries from several sources into one array.
        if(result == null){
            result = new JSONArray();
        }
        try {
            JSONObject json = null;
            // Every column of the named table is selected and filtered by the caller's criteria;
            // the table name doubles as the name used to read the rows back.
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "*"));
            sq.setCriteria(crit);
            DataObject dObj = PersistenceHandler.getPersistence().get(sq);
            Iterator<?> itr = dObj.getRows(tableName);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                json = new JSONObject();
                // Each row becomes a two-key object whose keys are the column names passed in. For
                // example, CONF_NAME/CONF_VALUE gives {CONF_NAME: DEFAULT_SYSLOG_COLLECT,
                // CONF_VALUE: <stored value>}.
                json.put(columnName, (Object) row.get(columnName));
                json.put(columnValue, (Object) row.get(columnValue));
                result.put(json);
            }
        } catch (Exception e) {
            // A failure stops the loop, but objects already appended stay in the result, which is
            // returned either way.
            LOGGER.log(Level.INFO, "Exception Occurred while getting system config value - {0}", e.getMessage());
        }
        return result;
    }

    private static JSONArray getLogCollectnConfigs(final Long collID) {
        JSONArray array = new JSONArray();
        // Only this one configuration name is read from LogCollectorConfiguration here; other
        // LC_CONFIG entries come from the agent implementation calls around it.
        String[] logCollectorConfigNames = { "DEFAULT_SYSLOG_COLLECT" };
        Criteria crit = new Criteria(Column.getColumn("LogCollectorConfiguration", "CONF_NAME"), logCollectorConfigNames, QueryConstants.IN);
        // The same array goes through three steps in a fixed order. The agent implementation
        // receives it first, then getConfig appends the database rows, then getKeyStorePassword
        // receives it. Anything each step adds appears in LC_CONFIG in that sequence.
        ImplProvider.getAgentUtilImpl().getAdditionalConfigNames(array);
        getConfig("LogCollectorConfiguration", crit, "CONF_NAME", "CONF_VALUE", array);
        ImplProvider.getAgentUtilImpl().getKeyStorePassword(array);
        return array;
    }

    public static JSONArray getSyslogPortDetails(Long colId) {
    	// Without an extra criterion, only the collector ID filter below applies.
    	return getSyslogPortDetails(null, colId);
    }
    /**
     * Method to return the port details for the specified collector ID
     */
    public static JSONArray getSyslogPortDetails(Criteria criteria, Long colId) {
        JSONArray array = new JSONArray();
        JSONObject json = null;
        Row mappingRow = null;
        Row listrRow = null;
        try {
        	// The collector ID filter is always applied; a caller-supplied criterion is ANDed with
        	// it rather than replacing it.
        	Criteria colIdCriteria = new Criteria(Column.getColumn("SysLogListenerPortsCollectorMapping", "COLLECTOR_ID"), colId, QueryConstants.EQUAL);
        	if(criteria != null) {
        		criteria = criteria.and(colIdCriteria);
        	} else {
        		criteria = colIdCriteria;
        	}
            // ManageSyslogListenerPort builds the query, and its result carries rows from both the
            // listener port table and the collector mapping table.
            SelectQueryImpl query = ManageSyslogListenerPort.getSelectQueryForListenerPorts(criteria);
            DataObject updateDo = PersistenceHandler.getPersistence().get(query);
            Iterator<?> listrItr = updateDo.getRows("SysLogListenerPorts");
            Iterator<?> mappingItr = updateDo.getRows("SysLogListenerPortsCollectorMapping");
            // Listener rows and mapping rows are read in step: the n-th listener row is paired
            // with the n-th mapping row. STATUS and UNIQUE_ID therefore come from whichever
            // mapping row the iterator yields alongside.
            while (listrItr.hasNext()) {
            	listrRow = (Row) listrItr.next();
            	mappingRow = (Row) mappingItr.next();
            	// ENABLED is unboxed from Boolean. A null value throws here, and the catch below
            	// then ends the loop with the ports gathered so far.
            	boolean isEnabled = (Boolean) listrRow.get("ENABLED");
                json = new JSONObject();
                json.put("ID", (Object) listrRow.get("ID"));
                json.put("PROTOCOL", (Object) listrRow.get("PROTOCOL"));
                json.put("PORT", (Object) listrRow.get("PORT"));
                json.put("ISDEFAULT", (Object) listrRow.get("ISDEFAULT"));
                json.put("ENABLED", isEnabled);
                json.put("STATUS", (Object) mappingRow.get("STATUS"));
                json.put("APPLICATION_PROTOCOL", (Object) listrRow.get("APPLICATION_PROTOCOL"));
                // Credentials are attached only when the port is enabled and its application
                // protocol is one that ManageSyslogListenerPort reports as needing credentials;
                // disabled ports never carry a CREDENTIALS key.
                if(isEnabled && ManageSyslogListenerPort.isCredentialsEnabled(((String) listrRow.get("APPLICATION_PROTOCOL")))) {
                	json.put("CREDENTIALS", getListenerPortCredentials(((Long) mappingRow.get("UNIQUE_ID")).longValue()));
                }
                array.put(json);
            }
        } catch (Exception e) {
            // An exception ends processing of the remaining ports; entries already added are still
            // returned.
            LOGGER.log(Level.INFO, "Exception occurred while getting port details - {0}", e.getMessage());
        }
        return array;
    }
    
    public static JSONArray getListenerPortCredentials(long uniqueID) {
    	JSONArray array = new JSONArray();
    	try {
			// Selects stored credentials of the authentication type that SnmpHandler reports and
			// whose AUTH_CREDENTIAL_NAME passes the NOT_EQUAL null comparison. Each one is loaded
			// in full through CredentialHandler by its ID, and its credentialObject(false) form is
			// added to the array.
			Criteria credCriteria = new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_TYPE_ID"), SnmpHandler.getAuthTypeId(), QueryConstants.EQUAL);
			credCriteria = credCriteria.and(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_NAME"), null, QueryConstants.NOT_EQUAL));
			Iterator<Row> itr = PersistenceHandler.getPersistence().get("ADSAuthCredentials", credCriteria).getRows("ADSAuthCredentials");
			while (itr.hasNext()) {
				Row row = itr.next();
				BaseCredential credentials = CredentialHandler.getCredential((Long) row.get("AUTH_CREDENTIAL_ID"));
				array.put(credentials.credentialObject(false));
			}
		} catch (Exception e) {
			// A failure while loading any credential stops the loop, and the array holds only the
			// credentials converted before it.
			LOGGER.log(Level.INFO, "Exception occurred while getting syslog credential - {0}", e.getMessage());
		}
		return array;
    }

    /**
     * Method to return the log type details
     */
    public static JSONArray getLogtTypeDetails() {
        // Reads the whole LogTypeMapping table without a filter, exposing LTYPE as LOGTYPE_NAME
        // and LVALUE as LOGTYPE_ID. On failure, the entries read before the exception are
        // returned.
        JSONArray logTypes = new JSONArray();
        JSONObject json = null;
        try {
            String ltTable = "LogTypeMapping";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(ltTable));
            sq.addSelectColumn(Column.getColumn(ltTable, "*"));
            DataObject dObj = PersistenceHandler.getPersistence().get(sq);
            Iterator<?> itr = dObj.getRows(ltTable);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                json = new JSONObject();
                json.put("LOGTYPE_NAME", (Object) row.get("LTYPE"));
                json.put("LOGTYPE_ID", (Object) row.get("LVALUE"));
                logTypes.put(json);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred while getting log type information - {0}", e.getMessage());
        }
        return logTypes;
    }
    
    public static void addNewLogTypeMappingEntries(Set<String> logTypeEntries) throws Exception {
		List<String> availableLogTypes = new ArrayList<>();
		// These 24 built-in names count as already known, so they are never inserted into
		// LogTypeMapping, but they do count toward the size used for new LVALUE numbers.
		availableLogTypes.addAll(Arrays.asList(new String[] {"Kernel","User","Mail","Daemon","Auth","Syslog","Lpr","News","UUCP","Clock","Authpriv","Ftp",
				"Ntp","LogAudit","LogAlert","Cron","Local0","Local1","Local2","Local3","Local4","Local5","Local6","Local7"}));
		// Names already stored in the table are added as well, so an incoming name that exists in
		// either place is skipped. Matching uses String.equals, so it is case-sensitive: "kernel"
		// would be inserted even though "Kernel" is built in.
		JSONArray logTypeDetails = getLogtTypeDetails();
		for(int logTypeDetailsIndex = 0; logTypeDetailsIndex < logTypeDetails.length(); logTypeDetailsIndex++) {
			availableLogTypes.add((String)logTypeDetails.getJSONObject(logTypeDetailsIndex).get("LOGTYPE_NAME"));
		}
		DataObject dataObject = PersistenceHandler.getPersistence().constructDataObject();
		for(String logType : logTypeEntries) {
			// Null entries are skipped. Each new name is added to availableLogTypes right after
			// its row is queued, so the same name cannot be queued twice.
			if(logType != null && !availableLogTypes.contains(logType)) {
				Row ltypeMapRow = new Row("LogTypeMapping");
				ltypeMapRow.set("LTYPE", logType);
				// LVALUE is the list size at that moment, and it grows by one after each insert,
				// so new names get consecutive numbers. For example, with 24 built-ins and 3
				// stored rows the size is 27, so new names A and B receive 27 and 28.
				ltypeMapRow.set("LVALUE", availableLogTypes.size());
				dataObject.addRow(ltypeMapRow);
				availableLogTypes.add(logType);
			}
		}
		// The rows are written in one add call, and only when something new was queued. An empty
		// input set or all-known names cause no write; persistence exceptions propagate to the
		// caller.
		if(!dataObject.isEmpty()) {
			PersistenceHandler.getPersistence().add(dataObject);
		}
	}

    /**
     * Method to return the complete Devices list dynamically for the specified
     * collector ID
     */
    private static JSONObject getDevices(final Long collectorID) throws JSONException, DataAccessException {
        // The map is keyed by the device ID as a string; a later put with the same ID replaces the
        // earlier entry.
        JSONObject devList = new JSONObject();
        // Devices come from configured log collections bound to this collector; see
        // getAssociatedDeviceIDs.
        Long[] deviceIds = getAssociatedDeviceIDs(collectorID);
        for (Long deviceID : deviceIds) {
            JSONObject devDetail = new JSONObject();
            JSONObject json = getDeviceDetails(deviceID);
            if (!JSONUtil.isEmpty(json)) {
                devDetail.put("DEVICEIDENTITY", json);
            }
            // Filters are looked up only when the device has configured collections, so a device
            // with identity but no collections never carries FILTERS.
            json = getLogColDetails(collectorID, deviceID);
            if (!JSONUtil.isEmpty(json)) {
                devDetail.put("CONFIGUREDCOLLECTIONS", json);
                JSONArray array = getFilterForDevice(deviceID);
                if (!JSONUtil.isEmpty(array)) {
                    devDetail.put("FILTERS", array);
                }
            }
            // A device with neither identity nor collections is left out of the map entirely.
            if (!JSONUtil.isEmpty(devDetail)) {
                devList.put(deviceID.toString(), devDetail);
            }
        }
        // Only the default native collector also serves devices whose hosts are bound to another
        // collector, through the two extra passes below.
        if (collectorID.equals(LCCommonDataProvider.getDefaultnativeCollectorID())) {

            // These are hosts whose SLID differs from this collector and that have security add-on
            // (SECURITYAPP) formats configured.
            Long[] deviceList = getAddonAssocaitedAgentDeviceId(collectorID);
            for (Long deviceID : deviceList) {
                JSONObject addOnDetails = new JSONObject();

                JSONObject json = getDeviceDetails(deviceID);
                if (!JSONUtil.isEmpty(json)) {
                    addOnDetails.put("DEVICEIDENTITY", json);
                }

                json = getAddonDetails(collectorID, deviceID);
                if (!JSONUtil.isEmpty(json)) {
                    addOnDetails.put("CONFIGUREDCOLLECTIONS", json);
                    JSONArray array = getFilterForDevice(deviceID);
                    if (!JSONUtil.isEmpty(array)) {
                        addOnDetails.put("FILTERS", array);
                    }
                }

                // Remote add-on devices are kept only when they have configured collections, not
                // for identity alone. They are flagged REMOTE_ADDON_DEVICE, and their entry
                // replaces any earlier entry for the same device ID.
                if (!JSONUtil.isEmpty(addOnDetails) && !addOnDetails.isNull("CONFIGUREDCOLLECTIONS")) {
                    addOnDetails.put("REMOTE_ADDON_DEVICE", true);
                    devList.put(deviceID.toString(), addOnDetails);
                }
            }

            // These are hosts whose SLID differs from this collector and that have APPLICATION or
            // ME_APPLICATION formats configured.
            Long[] appDeviceList = getSysAppAssocaitedAgentDeviceId(collectorID);
            for (Long deviceID : appDeviceList) {
                JSONObject appDetails = new JSONObject();

                JSONObject json = getDeviceDetails(deviceID);
                if (!JSONUtil.isEmpty(json)) {
                    appDetails.put("DEVICEIDENTITY", json);
                }

                json = getSysAppDetail(collectorID, deviceID);
                if (!JSONUtil.isEmpty(json)) {
                    appDetails.put("CONFIGUREDCOLLECTIONS", json);
                    JSONArray array = getFilterForDevice(deviceID);
                    if (!JSONUtil.isEmpty(array)) {
                        appDetails.put("FILTERS", array);
                    }
                }

                // This pass runs after the add-on pass, so when a device appears in both lists,
                // the application entry flagged REMOTE_APP_DEVICE replaces the add-on one.
                if (!JSONUtil.isEmpty(appDetails) && !appDetails.isNull("CONFIGUREDCOLLECTIONS")) {
                    appDetails.put("REMOTE_APP_DEVICE", true);
                    devList.put(deviceID.toString(), appDetails);
                }
            }
        }

        return devList;
    }

    public static JSONArray getFilterForDevice(Long deviceId) throws DataAccessException, JSONException {
        // Filter details come entirely from the host database implementation; its result is
        // returned without change.
        JSONArray filterDetails = ImplProvider.getHostDBImpl().getFilterForDevice(deviceId);
        return filterDetails;
    }

    public static JSONObject getAddonDetails(final Long collectorID, final Long deviceID) {
        // Only the ADDON key is ever set. getSyslogAddonDetail logs its own failures, so this
        // normally returns either one key or an empty object.
        JSONObject logColDetails = new JSONObject();
        JSONObject json = null;
        try {

            JSONArray addonArray = getSyslogAddonDetail(collectorID, deviceID);
            if (!JSONUtil.isEmpty(addonArray)) {
                logColDetails.put("ADDON", addonArray);
            }

        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred while getting collector details - {0}", e.getMessage());
        }
        return logColDetails;
    }

    public static JSONObject getLogColDetails(final Long collectorID, final Long deviceID) {
        // Fills APPLICATION and ADDON first, then adds one key per configured format: WINDOWS,
        // FIM, SYSLOG, or extra source files under WINDOWS for application formats. Formats not
        // listed in any branch are ignored.
        JSONObject logColDetails = new JSONObject();
        JSONObject json = null;
        try {
            Long[] formatIds = LogStoreUtil.getConfiguredFormatIDs(deviceID);
            // addAppDetail writes straight into logColDetails and sets APPLICATION only when at
            // least one enabled application format passes its checks.
            addAppDetail(collectorID, deviceID, logColDetails);
            JSONArray addonArray = getSyslogAddonDetail(collectorID, deviceID);
            if (!JSONUtil.isEmpty(addonArray)) {
                logColDetails.put("ADDON", addonArray);
            }
            // Formats are processed in the order LogStoreUtil returns them, and that order
            // matters. The application branch needs WINDOWS to be set already, and many
            // syslog-type formats share one SYSLOG key.
            for (Long formatId : formatIds) {
                LogFormats format = LogFormats.getFormat(formatId);
                if (LogFormats.WINDOWS.equals(format)) {
                    json = RLCDataUtil.getWinLogStoreDetail(collectorID, deviceID, LogFormats.WINDOWS.getFormatID());
                    if (!JSONUtil.isEmpty(json)) {
                        logColDetails.put("WINDOWS", json);
                    }
                } else if (LogFormats.FIM.equals(format)) {
                    //to get FIM details
                    json = RLCDataUtil.getFIMDetail(collectorID, deviceID);
                    if (!JSONUtil.isEmpty(json)) {
                        logColDetails.put("FIM", json);
                    }
                } else if (LogFormats.UNIX.equals(format)
                        || LogFormats.CISCO.equals(format)
                        || LogFormats.PMP.equals(format) || LogFormats.FORTINET.equals(format)
                        || LogFormats.JUNIPER.equals(format) || LogFormats.OPM.equals(format)
                        || LogFormats.SONICWALL.equals(format) || LogFormats.UNKNOWN.equals(format)
                        || LogFormats.PALOALTO.equals(format) || LogFormats.ESXI.equals(format)
                        || LogFormats.SYSLOG.equals(format)
                        || LogFormats.ARISTA.equals(format) || LogFormats.F5.equals(format)
                        || LogFormats.BARRACUDA.equals(format) || LogFormats.SOPHOS.equals(format)
                        || LogFormats.NETSCREEN.equals(format) || LogFormats.MERAKI.equals(format)
                        || LogFormats.WATCHGUARD.equals(format) || LogFormats.HUAWEI.equals(format)
                        || LogFormats.CHECKPOINT.equals(format) || LogFormats.HP.equals(format)
                        || LogFormats.SYSLOGAPP.equals(format) || LogFormats.ADAP.equals(format)
                        || LogFormats.FIREPOWER.equals(format)
                        || LogFormats.PFSENSE.equals(format)
                        || LogFormats.H3C.equals(format) || LogFormats.ADSSP.equals(format)
                        || LogFormats.ADMP.equals(format)) {
                    // Every syslog-family format writes the same SYSLOG key, so when a device has
                    // several, the last one processed wins. For example, with CISCO then UNIX
                    // configured, only the UNIX store detail remains.
                    json = RLCDataUtil.getSysLogStoreDetail(collectorID, deviceID, formatId);
                    if (!JSONUtil.isEmpty(json)) {
                        logColDetails.put("SYSLOG", json);
                    }
                } else if (LogFormats.MSSQL.equals(format) || LogFormats.SYSMON.equals(format)
                        || LogFormats.PRINTER.equals(format) || LogFormats.ORACLE.equals(format)
                        || LogFormats.TERMINAL.equals(format) || LogFormats.IISCONFIGURATION.equals(format)) {
                    // This reads WINDOWS with getJSONObject, which throws when the key is absent.
                    // Source files are merged only when the WINDOWS format was handled earlier in
                    // this loop; otherwise the catch below ends processing of the remaining
                    // formats. The returned object is the same one passed in.
                    getAppLogStoreDetail(logColDetails, collectorID, deviceID, formatId);

                }
            }
        } catch (Exception e) {
            // Any exception stops the format loop, but keys already set, including APPLICATION and
            // ADDON, are kept and returned.
            LOGGER.log(Level.INFO, "Exception occurred while getting collector details - {0}", e.getMessage());
        }
        return logColDetails;
    }

    public static JSONArray getApplicationDetails(Long collectorID, Long deviceID, Long formatID)
            throws JSONException, DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        sq.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 1));
        sq.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));
        sq.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceID, QueryConstants.EQUAL);
        // Only rows with IS_ENABLED equal to 1 are considered.
        criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "IS_ENABLED"), 1, QueryConstants.EQUAL));
        // With a format ID, only that format is matched, whatever its category; without one, the
        // category must be APPLICATION or ME_APPLICATION.
        if (formatID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), formatID, QueryConstants.EQUAL));
        } else {
            criteria = criteria.and(new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), new String[]{"APPLICATION", "ME_APPLICATION"}, QueryConstants.IN));
        }
        sq.setCriteria(criteria);
        DataObject dObj = PersistenceHandler.getPersistence().get(sq);
        Iterator<?> itr = dObj.getRows("ELAConfiguredLogFormats");
        JSONArray applications = new JSONArray();
        LogFormats format = null;
        Long format_id = null;
        JSONObject json = null;
        List<Long> formatConfigIds = null;
        // This maps format IDs to the format-config IDs allowed for them. A format absent from the
        // map lets every row through; a format present in it lets through only rows whose
        // FORMAT_CONFIG_ID is listed.
        HashMap<Long, List<Long>> meAppsFormatConfigIds = ITSFFormatUtil.getMeAppSyslogEnabledFormatConfigId();
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            format_id = ((Long) row.get("FORMAT_ID"));
            format = LogFormats.getFormat(format_id);
            formatConfigIds = meAppsFormatConfigIds.get(format_id);
            // Format IDs unknown to LogFormats are skipped without logging.
            if (format == null) {
                continue;
            }
            if (formatConfigIds == null || formatConfigIds.contains((Long) row.get("FORMAT_CONFIG_ID"))) {
                // Only this fixed set of application formats is sent; any other format that passes
                // the filters is logged and skipped.
                if (LogFormats.MSSQL.equals(format) || LogFormats.PRINTER.equals(format)
                        || LogFormats.ORACLE.equals(format) || LogFormats.TERMINAL.equals(format)
                        || LogFormats.IISCONFIGURATION.equals(format) || LogFormats.SYSMON.equals(format)
                        || LogFormats.PMP.equals(format) || LogFormats.OPM.equals(format) || LogFormats.SYSLOGAPP.equals(format)
                        || LogFormats.ADAP.equals(format) || LogFormats.ADSSP.equals(format) || LogFormats.ADMP.equals(format)
                        || LogFormats.ERP.equals(format) || LogFormats.SNMP.equals(format)) {
                    json = new JSONObject();
                    json.put("FORMATID", format_id);
                    json.put("APPID", (Object) row.get("FORMAT_CONFIG_ID"));
                    json.put("TYPE", format.getFormatName());
                    // STORE_INFO runs a separate query per application and is keyed by device and
                    // format, not by collector.
                    json.put("STORE_INFO", getAppStoreDetails(collectorID, deviceID, format_id));
                    // Extended applications are sent with APP_CATEGORY 1 and all others with 2.
                    json.put("APP_CATEGORY", (format.isExtendedApplication()) ? 1 : 2);
                    applications.put(json);
                } else {
                    LOGGER.log(Level.INFO, "addAppDetail::Skipping Invalid format ID in AppResouces :{0}", format.getFormatID());
                }
            }
        }
        return applications;
    }

    private static void addAppDetail(Long collectorID, Long deviceID, JSONObject logColDetails) throws JSONException, DataAccessException {
        // A null format ID makes getApplicationDetails match by category rather than by a single
        // format.
        JSONArray applications = getApplicationDetails(collectorID, deviceID, null);
        if (applications.length() > 0) {
            logColDetails.put("APPLICATION", applications);
        }
    }

    public static JSONObject getWinLogStoreDetail(final Long collectorID, final Long deviceID, final Long formatId) throws JSONException, DataAccessException {
        SelectQuery selectQuery = getLogStoreSelectQuery();
        // The format must belong to this device and be collected by this collector.
        Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), formatId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTOR_ID"), collectorID, QueryConstants.EQUAL));
        // The host must not be disabled for log collection, unless the event store runs in
        // realtime mode. A realtime store is therefore still sent for a host whose log collection
        // is disabled.
        Criteria criteria1 = new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), LogCollectionStatus.DISABLED.getStatus(), QueryConstants.NOT_EQUAL)
                .or(new Criteria(Column.getColumn("ELAEventLogStoreConfig", "EVT_COLL_MODE"), LCCommonDataProvider.EventCollectionMode.REALTIME.getValue(), QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria.and(criteria1));

        DataObject dObj = PersistenceHandler.getPersistence().get(selectQuery);
        JSONObject json = null;
        // The status stays 0 when the result has no HostDetails row; otherwise it comes from the
        // first HostDetails row.
        int logCollectionStatus = 0;
        if (dObj.containsTable("HostDetails")) {
            Row format = dObj.getRow("HostDetails");
            logCollectionStatus = (Integer) format.get("LOG_COLLECTION_STATUS");
        }
        // json remains null when no configured format matched the criteria, and it is created only
        // when format rows exist.
        if (dObj.containsTable("ELAConfiguredLogFormats")) {
            Iterator formatItr = dObj.getRows("ELAConfiguredLogFormats");
            json = new JSONObject();
            while (formatItr.hasNext()) {
                Row format = (Row) formatItr.next();
                Row configLogColl = dObj.getRow("ELAConfiguredLogCollection", format);
                Row evtStore = dObj.getRow("ELAEventLogStoreConfig", configLogColl);
                if (evtStore != null) {
                    // When the host status is 0 and the event collection mode is 2, the method
                    // returns at once with only EVT_COLL_MODE. Later rows and SOURCE_INFOS are
                    // skipped.
                    if (logCollectionStatus == 0) {
                        if (((Integer) evtStore.get("EVT_COLL_MODE")) == 2) {
                            return json.put("EVT_COLL_MODE", (Object) evtStore.get("EVT_COLL_MODE"));
                        }
                    }
                    
                    // All matching format rows write the same keys, so with several rows the last
                    // one that has an event store decides the values.
                    json.put("FORMAT_ID", (Object) format.get("FORMAT_ID"));
                    json.put("EVT_COLL_MODE", (Object) evtStore.get("EVT_COLL_MODE"));
                    JSONObject storeInfo = new JSONObject();
                    storeInfo.put("STORE_ID", (Object) configLogColl.get("COLLECTION_CONFIG_ID"));
                    json.put("PRIORITY", (Object) evtStore.get("PRIORITY"));
                    json.put("ISDEFAULT", (Object) evtStore.get("ISDEFAULT"));
                    json.put("NAMESPACE", (Object) evtStore.get("NAMESPACE"));
                    storeInfo.put("STATUS_CODE", (Object) configLogColl.get("STATUS_CODE"));
                    storeInfo.put("LAST_MSG_TIME", (Object) configLogColl.get("LAST_MSG_TIME"));
                    storeInfo.put("LAST_COLLECTION_STATUS", (Object) configLogColl.get("LAST_COLLECTION_STATUS"));
                    json.put("STORE_INFO", storeInfo);
                    // getStoreInfo always starts from the first format row in the result, not from
                    // the row this loop is on.
                    JSONArray sourceFiles = getStoreInfo(dObj);
                    if (!JSONUtil.isEmpty(sourceFiles)) {
                        json.put("SOURCE_FILE", sourceFiles);
                    }
                    // The extended-format rows are those linked to this event store through
                    // STORE_ID in the shared join tree.
                    Iterator<?> extstores = dObj.getRows("ELAEvtStoreExtendedFormats", evtStore);
                    JSONArray evtExtStores = new JSONArray();
                    JSONObject evtExtStore = null;
                    while (extstores.hasNext()) {
                        evtExtStore = new JSONObject();
                        Row extstore = (Row) extstores.next();
                        evtExtStore.put("FORMAT_ID", (Object) extstore.get("FORMAT_ID"));
                        evtExtStore.put("ISENABLED", (Object) extstore.get("ISENABLED"));
                        evtExtStore.put("PRIORITY", (Object) extstore.get("PRIORITY"));
                        evtExtStore.put("STORE_ID", (Object) extstore.get("STORE_ID"));
                        evtExtStores.put(evtExtStore);
                    }
                    if (!JSONUtil.isEmpty(evtExtStores)) {
                        json.put("EVT_EXT_FORMATS", evtExtStores);
                    }
                }
            }
        }
        // Realtime devices additionally get their configured event file list under SOURCE_INFOS.
        if (DeviceUtil.isRealTimeDevice(deviceID)) {
            json.put("SOURCE_INFOS", getWinLogSourceDetail(deviceID));
        }
        return json;
    }

    public static JSONObject getAppLogStoreDetail(JSONObject logColDetails, final Long collectorID, final Long deviceID, final Long formatId) throws JSONException, DataAccessException {
        SelectQuery selectQuery = getLogStoreSelectQuery();
        // Unlike the Windows reader, this always excludes hosts whose log collection is disabled,
        // with no realtime exception.
        Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), formatId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTOR_ID"), collectorID, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("HostDetails", "LOG_COLLECTION_STATUS"), LogCollectionStatus.DISABLED.getStatus(), QueryConstants.NOT_EQUAL));
        selectQuery.setCriteria(criteria);
        DataObject dObj = PersistenceHandler.getPersistence().get(selectQuery);
        JSONArray sourceFiles = getStoreInfo(dObj);
        JSONObject windows = logColDetails.getJSONObject("WINDOWS");
        // When WINDOWS has no SOURCE_FILE yet, the new array is stored directly. Otherwise it goes
        // to concatJSONArray together with the existing array, and since the return value is not
        // kept, the merge lands only through changes that call makes to the existing array.
        if (!JSONUtil.isEmpty(sourceFiles) && !windows.has("SOURCE_FILE")) {
            windows.put("SOURCE_FILE", sourceFiles);
        } else if (!JSONUtil.isEmpty(sourceFiles)) {
            com.calvodex.ads.fw.common.util.JSONUtil.concatJSONArray(windows.getJSONArray("SOURCE_FILE"), sourceFiles);
        }
        return logColDetails;
    }

    public static JSONObject getWinLogSourceDetail(final Long deviceID) throws JSONException, DataAccessException {
        JSONObject sourceList = new JSONObject();
        // The configured file list for the device is wrapped in a JSONArray; SOURCELIST is set
        // only when that array is non-empty, otherwise an empty object is returned.
        JSONArray sourceArray = new JSONArray(EvtFileTableModel.getConfiguredFileList(deviceID.longValue()));
        if (!JSONUtil.isEmpty(sourceArray)) {
            sourceList.put("SOURCELIST", sourceArray);
        }
        return sourceList;
    }

    private static JSONArray getStoreInfo(DataObject dObj) throws DataAccessException, JSONException {
        // Reads the first configured-format row and follows it to its collection and event store.
        // The result must therefore hold at least one format row, and the source files returned
        // belong to that store only.
        Iterator<?> formatItr = dObj.getRows("ELAConfiguredLogFormats");
        Row format = (Row) formatItr.next();
        Row configLogColl = dObj.getRow("ELAConfiguredLogCollection", format);
        Row evtStore = dObj.getRow("ELAEventLogStoreConfig", configLogColl);
        // A host with no HostDetails row in the result is treated as a Windows device.
        DeviceCategory deviceCategory = DeviceCategory.WINDOWS;
        if (dObj.containsTable("HostDetails")) {
            deviceCategory = DeviceCategory.getCategory((String) dObj.getFirstValue("HostDetails", "TYPE"));
        }
        JSONArray sourceFiles = new JSONArray();
        Iterator<?> souceFiles;
        JSONObject sourceFile = null;
        // Source file rows are those linked to the event store; each one carries its own provider
        // and event ID rows, gathered into nested arrays below.
        souceFiles = dObj.getRows("ELAEVTSourceFileConfig", evtStore);
        while (souceFiles.hasNext()) {
            sourceFile = new JSONObject();
            Row sourceRow = (Row) souceFiles.next();
            sourceFile.put("SOURCE_FILE_ID", (Object) sourceRow.get("SOURCE_FILE_ID"));
            sourceFile.put("SOURCE_FILE", (Object) sourceRow.get("SOURCE_FILE"));
            sourceFile.put("LASTMSGTIME", (Object) sourceRow.get("LASTMSGTIME"));
            sourceFile.put("LASTMSGTIMESTRING", (Object) sourceRow.get("LASTMSGTIMESTRING"));
            sourceFile.put("RECORD_ID", (Object) sourceRow.get("RECORD_ID"));
            sourceFile.put("ISENABLED", (Object) sourceRow.get("ISENABLED"));
            sourceFile.put("PRIORITY", (Object) sourceRow.get("PRIORITY"));
            JSONArray providerConfigs = new JSONArray();
            JSONObject providerConfig = null;
            Iterator<?> provideItr = dObj.getRows("ELAEVTLogProviderConfig", sourceRow);
            while (provideItr.hasNext()) {
                Row provideRow = (Row) provideItr.next();
                providerConfig = new JSONObject();
                providerConfig.put("PROVIDER_NAME", (Object) provideRow.get("PROVIDER_NAME"));
                providerConfig.put("CONDN_CRITERIA", (Object) provideRow.get("CONDN_CRITERIA"));
                providerConfigs.put(providerConfig);
            }
            JSONArray evtIDConfigs = new JSONArray();
            JSONObject evtIDConfig = null;
            Iterator<?> eventidItr = dObj.getRows("ELAEVTLogEventIDConfig", sourceRow);
            while (eventidItr.hasNext()) {
                Row eventid = (Row) eventidItr.next();
                evtIDConfig = new JSONObject();
                evtIDConfig.put("EVENT_ID", (Object) eventid.get("EVENT_ID"));
                evtIDConfig.put("CONDN_CRITERIA", (Object) eventid.get("CONDN_CRITERIA"));
                evtIDConfigs.put(evtIDConfig);
            }
            if (!JSONUtil.isEmpty(providerConfigs)) {
                sourceFile.put("PROVIDERCONFIG", providerConfigs);
            }
            if (!JSONUtil.isEmpty(evtIDConfigs)) {
                sourceFile.put("EVENTIDCONFIG", evtIDConfigs);
            }
            if (!JSONUtil.isEmpty(sourceFile)) {
                // Windows hosts keep every source file entry. Other categories keep a file only
                // when it has provider or event ID configuration; for example, a non-Windows
                // source file with neither is dropped.
                if (deviceCategory.equals(DeviceCategory.WINDOWS)) {
                    sourceFiles.put(sourceFile);
                } else {
                    if (!JSONUtil.isEmpty(providerConfigs)
                            || !JSONUtil.isEmpty(evtIDConfigs)) {
                        sourceFiles.put(sourceFile);
                    }
                }
            }
        }
        return sourceFiles;
    }

    public static JSONObject getSysAppDetail(Long collectorID, Long deviceID) throws JSONException, DataAccessException {
        JSONArray applications = new JSONArray();
        JSONObject logColDetails = new JSONObject();
        // This query mirrors getApplicationDetails but has no IS_ENABLED or collector filter, and
        // always matches by the APPLICATION and ME_APPLICATION categories.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        sq.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 1));
        sq.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));
        sq.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), new String[]{"APPLICATION", "ME_APPLICATION"}, QueryConstants.IN));
        sq.setCriteria(criteria);
        DataObject dObj = PersistenceHandler.getPersistence().get(sq);
        Iterator<?> itr = dObj.getRows("ELAConfiguredLogFormats");
        LogFormats format = null;
        Long formatID;
        JSONObject json = null;
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            formatID = ((Long) row.get("FORMAT_ID"));
            // The format is resolved through its report name rather than its numeric ID, so a
            // stored format ID that maps to a known report name is accepted here.
            format = LogFormats.getFormat(ITSFFormatUtil.getReportName(formatID.longValue()));
            if (format == null) {
                continue;
            }
            // Only these eight application formats are sent for remote application devices;
            // matched formats outside this set are logged and skipped.
            if (LogFormats.PMP.equals(format)
                    || LogFormats.OPM.equals(format) || LogFormats.SYSLOGAPP.equals(format)
                    || LogFormats.ADAP.equals(format) || LogFormats.ADSSP.equals(format)
                    || LogFormats.ADMP.equals(format) || LogFormats.ERP.equals(format)
                    || LogFormats.SNMP.equals(format)) {
                json = new JSONObject();
                json.put("FORMATID", formatID);
                json.put("APPID", (Object) row.get("FORMAT_CONFIG_ID"));
                json.put("TYPE", format.getFormatName());
                // STORE_INFO is looked up by the resolved format's own ID, which can differ from
                // the FORMATID taken from the row.
                json.put("STORE_INFO", getAppStoreDetails(collectorID, deviceID, format.getFormatID()));
                json.put("APP_CATEGORY", (format.isExtendedApplication()) ? 1 : 2);
                applications.put(json);
            } else {
                LOGGER.log(Level.INFO, "getSysAppDetail::Skipping Invalid format ID in AppResouces :{0}", format.getFormatID());
            }
        }
        // APPLICATION is set only when at least one application qualified; otherwise an empty
        // object is returned, and getDevices then drops the device.
        if (applications.length() > 0) {
            logColDetails.put("APPLICATION", applications);
        }
        return logColDetails;
    }

    private static SelectQuery getLogStoreSelectQuery() {
        // Builds the join tree shared by the Windows, application and store readers. It links
        // configured collection to format, format to host details, and collection to event store;
        // the event store links to extended formats and source files, and each source file to its
        // provider and event ID rows.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "HostDetails", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, 1));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAEventLogStoreConfig", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"STORE_ID"}, 1));
        selectQuery.addJoin(new Join("ELAEventLogStoreConfig", "ELAEvtStoreExtendedFormats", new String[]{"STORE_ID"}, new String[]{"STORE_ID"}, 1));
        selectQuery.addJoin(new Join("ELAEventLogStoreConfig", "ELAEVTSourceFileConfig", new String[]{"STORE_ID"}, new String[]{"STORE_ID"}, 1));
        selectQuery.addJoin(new Join("ELAEVTSourceFileConfig", "ELAEVTLogProviderConfig", new String[]{"SOURCE_FILE_ID"}, new String[]{"SOURCE_FILE_ID"}, 1));
        selectQuery.addJoin(new Join("ELAEVTSourceFileConfig", "ELAEVTLogEventIDConfig", new String[]{"SOURCE_FILE_ID"}, new String[]{"SOURCE_FILE_ID"}, 1));
        // Selecting every column of each joined table lets callers walk related rows with getRow
        // and getRows from one result. Callers only add criteria.
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELAEventLogStoreConfig", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELAEvtStoreExtendedFormats", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELAEVTSourceFileConfig", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELAEVTLogProviderConfig", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELAEVTLogEventIDConfig", "*"));
        return selectQuery;
    }

    public static JSONObject getAppStoreDetails(final Long collectorID, final Long deviceID, final Long formatId) throws DataAccessException, JSONException {
        JSONObject json = new JSONObject();
        try {
            SelectQuery selectQuery = getLogStoreSelectQuery();
            // Only device and format are matched; when several collections match, getRow yields
            // just one of them.
            Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), formatId, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            DataObject dObj = PersistenceHandler.getPersistence().get(selectQuery);
            Row configLogColl = dObj.getRow("ELAConfiguredLogCollection");
            json.put("STORE_ID", (Object) configLogColl.get("COLLECTION_CONFIG_ID"));
            json.put("STATUS_CODE", (Object) configLogColl.get("STATUS_CODE"));
            json.put("LAST_MSG_TIME", (Object) configLogColl.get("LAST_MSG_TIME"));
            json.put("LAST_COLLECTION_STATUS", (Object) configLogColl.get("LAST_COLLECTION_STATUS"));
        } catch (Exception e) {
            // If the lookup fails, the exception is logged and the object is returned with
            // whatever keys were set before it.
            LOGGER.log(Level.INFO, "Exception ocurred while getting app store details {0}", e.getMessage());
        }
        return json;
    }

    public static JSONObject getSysLogStoreDetail(final Long collectorID, final Long deviceID, final Long formatId) throws JSONException, DataAccessException {
        // Uses its own smaller join with the syslog store table instead of the shared event-log
        // query.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELASysLogStoreConfig", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"STORE_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELASysLogStoreConfig", "*"));
        // Collections whose LAST_COLLECTION_STATUS equals the disabled status are excluded. The
        // Windows and application readers use the host's LOG_COLLECTION_STATUS instead.
        Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTOR_ID"), collectorID, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "LAST_COLLECTION_STATUS"), LogCollectionStatus.DISABLED.getStatus(), QueryConstants.NOT_EQUAL));
        selectQuery.setCriteria(criteria);
        DataObject dObj = PersistenceHandler.getPersistence().get(selectQuery);
        JSONObject json = null;
        Iterator<?> formatItr = dObj.getRows("ELAConfiguredLogFormats");
        json = new JSONObject();
        // Only the first format row in the result is used, and the result must contain at least
        // one; the method reads one store per call.
        Row format = (Row) formatItr.next();
        Row configLogColl = dObj.getRow("ELAConfiguredLogCollection", format);
        Row sysStore = dObj.getRow("ELASysLogStoreConfig", configLogColl);
        // The keys are set only when a syslog store row is joined to the collection; otherwise an
        // empty object is returned, and getLogColDetails then leaves SYSLOG out.
        if (sysStore != null) {
            json.put("FORMAT_ID", (Object) format.get("FORMAT_ID"));
            JSONObject storeInfo = new JSONObject();
            storeInfo.put("STORE_ID", (Object) configLogColl.get("COLLECTION_CONFIG_ID"));
            json.put("PRIORITY", (Object) sysStore.get("PRIORITY"));
            storeInfo.put("STATUS_CODE", (Object) configLogColl.get("STATUS_CODE"));
            storeInfo.put("LAST_MSG_TIME", (Object) configLogColl.get("LAST_MSG_TIME"));
            storeInfo.put("LAST_COLLECTION_STATUS", (Object) configLogColl.get("LAST_COLLECTION_STATUS"));
            json.put("STORE_INFO", storeInfo);
        }
        return json;
    }

    public static Long[] getSysAppAssocaitedAgentDeviceId(final Long collectorId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HostDetails"));
        selectQuery.addJoin(new Join("HostDetails", "ELAConfiguredLogFormats", new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 1));
        selectQuery.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails", "CATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogFormatCategory", "CATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"));
        // Matches hosts bound to any collector other than the given one that have
        // application-category formats configured; the host IDs are collected from the HostDetails
        // rows.
        Criteria criteria = new Criteria(Column.getColumn("HostDetails", "SLID"), collectorId, QueryConstants.NOT_EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), new String[]{"APPLICATION", "ME_APPLICATION"}, QueryConstants.IN));

        selectQuery.setCriteria(criteria);

        DataObject dObj = PersistenceHandler.getPersistence().get(selectQuery);
        Long[] deviceIds = ITSFDBUtil.collectIDListfromDO(dObj, "HostDetails", "HOST_ID");
        return deviceIds;
    }

    public static Long getCollectorIdForSysApp(final Long deviceId, final Long formatId) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HostDetails"));
            selectQuery.addJoin(new Join("HostDetails", "ELAConfiguredLogFormats", new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("HostDetails", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"));
            Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), deviceId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), formatId, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            DataObject dObj = PersistenceHandler.getPersistence().get(selectQuery);
            // The SLID of the host holding the given format is returned as its collector ID.
            Row device = dObj.getRow("HostDetails");
            return (Long) device.get("SLID");
        } catch (NullPointerException ne) {
            return null;
        } catch (DataAccessException dae) {
            return null;
        }
    }

    public static boolean isSysAppAssocaitedRemoteCollector(final Long collectorId, final Long hostId, final Long formatId) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HostDetails"));
            selectQuery.addJoin(new Join("HostDetails", "ELAConfiguredLogFormats", new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("HostDetails", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"));

            // All three conditions must hold: the host is bound to this collector, it is the given
            // host, and it has the given format.
            Criteria criteria = new Criteria(Column.getColumn("HostDetails", "SLID"), collectorId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "HOST_ID"), hostId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), formatId, QueryConstants.EQUAL));

            selectQuery.setCriteria(criteria);

            // Any positive row count means the association exists; a count of zero, or any
            // exception, yields false.
            if (ImplProvider.getDBUtilImpl().getTotalCount(selectQuery) <= 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
    }

    public static Long[] getAddonAssocaitedAgentDeviceId(final Long collectorId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HostDetails"));
        selectQuery.addJoin(new Join("HostDetails", "ELAConfiguredLogFormats", new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 1));
        selectQuery.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "SLID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails", "CATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogFormatCategory", "CATEGORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"));
        // This is the same search as the application lookup, but restricted to the SECURITYAPP
        // category, which matches the add-on pass in getDevices.
        Criteria criteria = new Criteria(Column.getColumn("HostDetails", "SLID"), collectorId, QueryConstants.NOT_EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), "SECURITYAPP", QueryConstants.EQUAL));

        selectQuery.setCriteria(criteria);

        DataObject dObj = PersistenceHandler.getPersistence().get(selectQuery);
        Long[] deviceIds = ITSFDBUtil.collectIDListfromDO(dObj, "HostDetails", "HOST_ID");
        return deviceIds;
    }

    public static Long getCollectorIdForAddon(final Long deviceId, final Long formatID) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HostDetails"));
            selectQuery.addJoin(new Join("HostDetails", "ELAConfiguredLogFormats", new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("HostDetails", "*"));
            Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), deviceId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), formatID, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);

            DataObject dObj = PersistenceHandler.getPersistence().get(selectQuery);
            // As in getCollectorIdForSysApp, the host's SLID is returned, and null is returned
            // when the row is missing or the query fails.
            Row device = dObj.getRow("HostDetails");
            return (Long) device.get("SLID");
        } catch (NullPointerException ne) {
            return null;
        } catch (DataAccessException dae) {
            return null;
        }
    }

    public static boolean isAddonAssocaitedRemoteCollector(final Long collectorId, final Long hostId) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HostDetails"));
            selectQuery.addJoin(new Join("HostDetails", "ELAConfiguredLogFormats", new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, 1));
            selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 1));
            selectQuery.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn("HostDetails", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ELALogFormatDetails", "CATEGORY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ELALogFormatCategory", "CATEGORY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"));
            // True only when the host is bound to this collector and has at least one SECURITYAPP
            // format; any exception gives false.
            Criteria criteria = new Criteria(Column.getColumn("HostDetails", "SLID"), collectorId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("HostDetails", "HOST_ID"), hostId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), "SECURITYAPP", QueryConstants.EQUAL));

            selectQuery.setCriteria(criteria);

            if (ImplProvider.getDBUtilImpl().getTotalCount(selectQuery) <= 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }

    }

    public static Long[] getAssociatedDeviceIDs(final Long... collectorID) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
        selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTOR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));

        // The varargs array feeds an IN criterion, so devices collected by any of the given
        // collectors are returned.
        Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTOR_ID"), collectorID, QueryConstants.IN);
        selectQuery.setCriteria(criteria);

        DataObject dObj = PersistenceHandler.getPersistence().get(selectQuery);
        // Device IDs are taken from the joined Hosts rows.
        Long[] deviceIds = ITSFDBUtil.collectIDListfromDO(dObj, "Hosts", "HOST_ID");
        return deviceIds;
    }

    public static JSONObject getFIMDetail(final Long collectorID, final Long deviceID) {
        // FIM details come entirely from the FIM implementation.
        JSONObject fimDetails = ImplProvider.getFIMImpl().getFIMDetail(collectorID, deviceID);
        return fimDetails;
    }

    public static JSONArray getSyslogAddonDetail(final Long collectorID, final Long deviceID) {
        // A null format ID selects all security add-on formats of the device, by category.
        return getSyslogAddonDetail(collectorID, deviceID, null);
    }

    /**
     * Method to return the security addon details configured for the specified device
     */
    public static JSONArray getSyslogAddonDetail(final Long collectorID, final Long deviceID, final Long formatID) {
        JSONArray appArray = new JSONArray();
        try {
            JSONObject json = null;
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
            sq.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 1));
            sq.addJoin(new Join("ELALogFormatDetails", "ELALogFormatCategory", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1));
            sq.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
            sq.addSelectColumn(Column.getColumn("ELALogFormatDetails", "*"));
            Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceID, QueryConstants.EQUAL);
            // With a format ID, only that format is read, whatever its category.
            if (formatID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), formatID, QueryConstants.EQUAL));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("ELALogFormatCategory", "CATEGORY_NAME"), "SECURITYAPP", QueryConstants.EQUAL));
            }

            sq.setCriteria(criteria);
            DataObject dObj = PersistenceHandler.getPersistence().get(sq);
            Iterator<?> itr = dObj.getRows("ELAConfiguredLogFormats");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                json = new JSONObject();
                // Each configured format becomes one add-on entry. ADDONID holds the format-config
                // ID and SECURITYID the format ID. STORE_INFO comes from a further query per row.
                json.put("ADDONID", (Object) row.get("FORMAT_CONFIG_ID"));
                json.put("SECURITYID", (Object) row.get("FORMAT_ID"));
                json.put("STORE_INFO", getAppStoreDetails(collectorID, deviceID, (Long) row.get("FORMAT_ID")));
                if (dObj.containsTable("ELALogFormatDetails")) {
                    Row securityRow = dObj.getRow("ELALogFormatDetails", row);
                    if (securityRow != null) {
                        // SECAPPTYPE and SECAPPNAME both carry FORMAT_IDENTITY, and LASTMSGTIME is
                        // always the literal "-".
                        json.put("SECAPPTYPE", (Object) securityRow.get("FORMAT_IDENTITY"));
                        json.put("FAMILY", (Object) securityRow.get("FORMAT_DESCRIPTION"));
                        json.put("LASTMSGTIME", "-");
                        json.put("SECAPPNAME", (Object) securityRow.get("FORMAT_IDENTITY"));
                    }
                }
                appArray.put(json);
            }
        } catch (JSONException | DataAccessException e) {
            LOGGER.log(Level.INFO, "Exception occurred while getting addon details - {0}", e.getMessage());
        }
        return appArray;
    }

    /**
     * Method to return the identity, polling and credential details of the specified device
     */
    public static JSONObject getDeviceDetails(Long deviceID) {
        JSONObject json = new JSONObject();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Hosts"));
            // The query joins Hosts to HostDetails and to ELANetworkNodeInfo for the single host
            // ID.
            sq.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
            sq.addJoin(new Join("Hosts", "ELANetworkNodeInfo", new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 2));
            sq.addSelectColumn(Column.getColumn("Hosts", "*"));
            sq.addSelectColumn(Column.getColumn("HostDetails", "*"));
            sq.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "*"));
            Criteria crt = new Criteria(Column.getColumn("Hosts", "HOST_ID"), deviceID, QueryConstants.EQUAL);
            sq.setCriteria(crt);
            DataObject dObj = PersistenceHandler.getPersistence().get(sq);
            dObj.getRow("Hosts");
            Row devDetailsRow = dObj.getRow("HostDetails");
            Row nodeRow = dObj.getRow("ELANetworkNodeInfo");
            json.put("IPADDRESS", (Object) nodeRow.get("IPADDRESS"));
            json.put("DNSNAME", (Object) nodeRow.get("NAME"));
            json.put("DEVICE_SOURCE_ID", (Object) devDetailsRow.get("DEVICE_SOURCE_ID"));
            json.put("DEVICE_ADDED_TIME", (Object) devDetailsRow.get("DEVICE_ADDED_TIME"));
            json.put("LASTMSGTIME", (Object) devDetailsRow.get("LAST_MSG_TIME"));
            json.put("TYPE", (Object) devDetailsRow.get("TYPE"));
            // The stored MON_INTERVAL is sent for realtime devices, for live syslog ports, or when
            // it is non-zero; otherwise the interval defaults to 10. For example, a polled device
            // with MON_INTERVAL 0 is sent INTERVAL 10.
            if (DeviceUtil.isRealTimeDevice(deviceID) || DeviceUtil.isLiveLogCollection(devDetailsRow.get("SYSLOG_PORT")) || ((Long) devDetailsRow.get("MON_INTERVAL")) != 0) {
                json.put("INTERVAL", (Object) devDetailsRow.get("MON_INTERVAL"));
            } else {
                json.put("INTERVAL", 10); // Defaulting the Polling interval to 10.
            }
            json.put("ENCODING", devDetailsRow.get("ENCODING"));
            json.put("TIMEZONE", devDetailsRow.get("TIMEZONE"));
            json.put("SYSLOGDELIMITER", devDetailsRow.get("LOG_DELIMITER"));
            json.put("SYSLOGPROTOCOL", (Object) devDetailsRow.get("SYSLOG_PROTOCOL"));
            json.put("SYSLOGPORT", (Object) devDetailsRow.get("SYSLOG_PORT"));
            json.put("OS", (Object) nodeRow.get("OS"));
            json.put("MACHINE_UUID", (Object) nodeRow.get("MACHINE_UUID"));
            json.put("FQDN", (Object) nodeRow.get("FQDN"));
            json.put("LOG_COLLECTION_STATUS", (Object) devDetailsRow.get("LOG_COLLECTION_STATUS"));
            json.put("STATUS", (Object) devDetailsRow.get("STATUS"));
            // The host's credential ID, the node's domain ID and the node's workgroup ID together
            // select the credential through HostCredentialHandler.
            Long credID = (Long) devDetailsRow.get(TableNameConstants.HostDetails.CREDENTIAL_ID);
            Long domainID = (Long) nodeRow.get("DOMAIN_ID");
            if(domainID != null) {
            	// DOMAIN_ID is sent as a string and only when the node has one.
            	json.put("DOMAIN_ID", domainID.toString());
            }
            Long workgroupID = (Long) nodeRow.get("WORKGROUP_ID");
            HostCredential cred = HostCredentialHandler.getCredential(credID, null, domainID, workgroupID);
            // AUTHENTICATION is true only for a credential with a non-empty user name. The domain
            // and user name are read after resolveDomainAndUserName, and a null domain is sent as
            // an empty string.
            if (cred != null && cred.getUserName() != null && !cred.getUserName().isEmpty()) {
                cred.resolveDomainAndUserName();
                if (cred.getDomain() != null) {
                    json.put("DOMAIN", cred.getDomain());
				} else {
					json.put("DOMAIN", "");
				}
                json.put("USERNAME", cred.getUserName());
                json.put("PASSWORD", cred.getPassword());
                json.put("AUTHENTICATION", Boolean.TRUE);
            } else {
                json.put("AUTHENTICATION", Boolean.FALSE);
            }
        } catch (Exception e) {
            // A failure, such as a missing host or node row, leaves the object holding only the
            // keys set before it.
            LOGGER.log(Level.INFO, "Exception occurred while getting device details - {0}", e.getMessage());
        }
        return json;
    }

    /**
     * Method to return the configuration details of the specified collector
     */
    public static JSONObject getConfiguration(Long collID) throws JSONException {
        // Exceptions here propagate; getAllDetails catches them and leaves COLLECTOR_INFO out of
        // the payload.
        LCDetails collectorInfo = ITSFLogCollectorUtil.getCollectorExtndInfo(collID);
        JSONObject json = new JSONObject();
        // VERSION depends on the collector's platform. LCSTATUS carries the numeric status of the
        // collector's current state.
        json.put("VERSION", LCCommonDataProvider.getversion(collectorInfo.getPlatForm()));
        json.put("COLLECTOR_ID", collID);
        json.put("DATABASE", ITSFCommonUtil.getCurrentDataBaseName());
        json.put("LOG_LEVEL", collectorInfo.getLoglevel());
        json.put("LCSTATUS", collectorInfo.getCollectorStatus().getStatus());
        json.put("SYNC_INTERVAL", collectorInfo.getSyncInterval());
        return json;
    }

}
