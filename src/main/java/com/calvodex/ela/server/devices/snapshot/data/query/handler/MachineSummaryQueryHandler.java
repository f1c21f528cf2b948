/*
 * Builds the summary panel for one machine. getData checks that the caller may see the host, then
 * getDBData reads the host, its details, its group and its log collector through the joined query
 * from getDefaultQuery. getData then turns each entry of COLUMN_NAMES into a localized name/value
 * row. getDBData must run before the field loop, because it fills the instance fields for
 * collector status, collection status and collector id that the STATUS and NEXT_SCAN_TIME cases
 * read. getResult returns an empty list and appendAllCriteria is empty, so the output is the
 * JSONArray from getData.
 */
package com.calvodex.ela.server.devices.snapshot.data.query.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ela.server.dashboard.data.handlers.db.query.handler.base.BaseQueryHandler;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.settings.commontransformer.TransformerUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MachineSummaryQueryHandler extends BaseQueryHandler {

    /**
     * Maps each summary key, used both in dbData and in the output, to the resource key of its
     * display label. Being a LinkedHashMap, its insertion order sets the order of rows in
     * getData's result and the order in which the switch cases run, so MON_INTERVAL is handled
     * before NEXT_SCAN_TIME.
     */
    private static final Map<String, String> COLUMN_NAMES = new LinkedHashMap<>();
    private static final Logger LOGGER = Logger.getLogger(MachineSummaryQueryHandler.class.getName());
    /**
     * These three values are set by getDBData and read in getData. They live on the instance,
     * start as null and are assigned only when the matching rows are found, so otherwise they keep
     * what an earlier call on the same instance stored.
     */
    Object logCollectorStatus=null;
    Object logCollectionStatus=null;
    Object collectorId =null;

    static {
        COLUMN_NAMES.put("HOST_NAME", "MACHINENAME");
        COLUMN_NAMES.put("HOST_IPADDRESS", "ela.device.summary.machine_ip");
        COLUMN_NAMES.put("LAST_MSG_TIME", "ela.device.summary.last_msg_time");
        COLUMN_NAMES.put("STATUS", "ela.device.summary.collection_status");
        COLUMN_NAMES.put("COLLECTOR_ID", "ela.device.summary.log_collection_type");
        COLUMN_NAMES.put("LOG_TYPE", "ela.device.summary.log_source_type");
        COLUMN_NAMES.put("MON_INTERVAL", "ember_import_interval");
        COLUMN_NAMES.put("LAST_SCAN_TIME", "ember_import_lastImport");
        COLUMN_NAMES.put("NEXT_SCAN_TIME", "ember_next_schedule_time");
        COLUMN_NAMES.put("TYPE", "ela.device.summary.log_source_group");
    }

    public MachineSummaryQueryHandler() throws Exception {

    }

    @Override
    public LinkedList<HashMap<Object, Object>> getResult(JSONObject json) throws Exception {
        LinkedList<HashMap<Object, Object>> table = new LinkedList<>();
        return table;
    }

    @Override
    public Query getDefaultQuery() {
        Query query = null;
        // Starts from Hosts and joins details, network node info, domain computer details, log
        // collector and its type, and host group mapping and group, so one fetch gives getDBData
        // every table it reads. No criteria are set here; getDBData adds the host filter itself.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
        selectQuery.addJoin(new Join("Hosts", "HostDetails",
                new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2));
        selectQuery.addJoin(new Join("Hosts", "ELANetworkNodeInfo",
                new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 2));
        selectQuery.addJoin(new Join("Hosts", "ElaDomainComputerDetails",
                new String[]{"DNS_FULLNAME"}, new String[]{"DNS_NAME"}, 1));
        // Log collectors are linked by MACHINE_IDENTITY to the node info id, the same link
        // getDBData uses to pick the collector row.
        selectQuery.addJoin(new Join("ELANetworkNodeInfo", "ELALogCollectors",
                new String[]{"NODE_INFO_ID"}, new String[]{"MACHINE_IDENTITY"}, 1));
        selectQuery.addJoin(new Join("ELALogCollectors", "ELALogCollectorType",
                new String[]{"TYPE_ID"}, new String[]{"TYPE_ID"}, 1));
        selectQuery.addJoin(new Join("Hosts", "HostGroupMapping",
                new String[]{"HOST_ID"}, new String[]{"HOSTID"}, 2));
        selectQuery.addJoin(new Join("HostGroupMapping", "HostGroup",
                new String[]{"GROUPID"}, new String[]{"ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "*"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("HostGroupMapping","GROUPID"));
        selectQuery.addSelectColumn(Column.getColumn("HostGroupMapping","HOSTID"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "OS"));
        selectQuery.addSelectColumn(Column.getColumn("ElaDomainComputerDetails", "DNS_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ElaDomainComputerDetails", "OS_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("ElaDomainComputerDetails", "OBJECT_GUID"));
        selectQuery.addSelectColumn(Column.getColumn("ElaDomainComputerDetails", "DOMAIN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "MACHINE_IDENTITY"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors", "TYPE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("HostGroupMapping", "HOSTID"));
        selectQuery.addSelectColumn(Column.getColumn("HostGroup", "ID"));
        selectQuery.addSelectColumn(Column.getColumn("HostGroup", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectorType", "CATEGORY_IDENTITY"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectorType", "TYPE_ID"));
        query = selectQuery;
        return query;
    }

    @Override
    public void appendAllCriteria(Query query, JSONObject json) throws Exception {

    }
    @Override
    public JSONArray getData(JSONObject json, LinkedList<HashMap<Object, Object>> table) {
        JSONArray resultArray = new JSONArray();
        try {
            JSONObject data = null;
            Map<Object, Object> timeZone=null;
            // The time pattern comes from the user's personalized format for USER_ID and LOCALE,
            // falling back to yyyy-MM-dd HH:mm:ss when TIME_FORMAT is absent.
            String dateFormat = PersonalizeUtil.getDateTimeFormat(Long.valueOf(json.optLong("USER_ID")), (Locale) json.opt("LOCALE")).optString("TIME_FORMAT", "yyyy-MM-dd HH:mm:ss");
            Format simpleformat = new SimpleDateFormat(dateFormat);
            ADSResourceBundle i18n = I18N.getInstance().getBundle(Long.valueOf(json.optLong("USER_ID")));
            // Only the first selected element is used, and it must be an Integer or the cast
            // throws, which the catch below turns into an empty result.
            Integer hostId = (Integer) json.getJSONObject("CRITERIA").getJSONObject("deviceCriteria").getJSONArray("selectedElements").get(0);
            // The host is read only with FULL_DATA_ACCESS or when its id is in ALLOWED_DEVICES;
            // otherwise the method returns an empty array.
            if (json.optBoolean("FULL_DATA_ACCESS") || JSONUtil.jsonArrayToSet((JSONArray) json.get("ALLOWED_DEVICES")).contains(hostId)) {
                JSONObject dbData = getDBData(hostId, i18n);
                // dbData is empty when no host, details or group row was found, and then the
                // result stays empty.
                if (!dbData.isEmpty()) {
                   data = new JSONObject();
                    // String.valueOf turns a missing port into the text null, which is not
                    // numeric. A port such as 514 makes isLiveDevice true, while null leaves it
                    // false.
                    String syslogPort=String.valueOf(dbData.opt("SYSLOG_PORT")).trim();
                    DeviceCategory category = DeviceUtil.getDeviceCategory(dbData.opt("LOG_TYPE"));
                    boolean isLiveDevice = Boolean.FALSE;
                    if (syslogPort != "null" && NumberUtils.isNumber(syslogPort)) {
                        isLiveDevice = Boolean.TRUE;
                    }
                    // Only the client time zone is passed on, to build the calendar used for the
                    // next scan time.
                    timeZone = new HashMap<>();
                    timeZone.put("clienttimezone", json.opt("TIME_ZONE"));
                    // Each pass writes data[field] and may set customField. The code after the
                    // switch copies both into one row and then removes customField, so it does not
                    // leak into the next field.
                    for (String field : COLUMN_NAMES.keySet()) {
                        switch (field) {
                            case "HOST_NAME":
                                data.put("customField", new JSONObject().put("isToolTipNeeded", Boolean.TRUE));
                                // A missing host name becomes -, which drops the row below.
                                data.put(field,dbData.opt(field)==null?"-":dbData.opt(field));
                                break;
                            case "STATUS":
                                Object statusCode = dbData.opt(field);
                                // Status text is derived from the host status code, the collection
                                // and collector status left by getDBData, the device category, and
                                // whether the syslog port means live collection.
                                JSONObject statusMap = (JSONObject)DeviceUtil.convertToErrorStatusWithLink(statusCode,logCollectionStatus,LCStatus.getLogCollectorStatus((Integer) logCollectorStatus),category,DeviceUtil.isLiveLogCollection(syslogPort),(Locale) json.opt("LOCALE"));
                                Object statusMsg = statusMap.get("STATUS_MSG");
                                Object statusMsgCode=statusMap.get("STATUS_CODE");
                                data.put("customField", new JSONObject().put("isToolTipNeeded", Boolean.TRUE));
                                if (statusMsg != null) {
                                    data.put(field, i18n.getString(String.valueOf(statusMsg)));
                                    // A Success message is replaced by the collected label and
                                    // given a green tick icon class.
                                    if (statusMsg.equals("Success")) {
                                        data.put("customField", data.getJSONObject("customField").put("CLASS", "fw-inline-icon fw-icn-tick-green-circle-md fw-ml-m3 fw-mr-1"));
                                        data.put(field, i18n.getString("ela.device.summary.collected"));
                                    }
                                } else {
                                    data.put("customField", new JSONObject().put("isToolTipNeeded", Boolean.TRUE));
                                    // Without a message, STATUS_CODE is parsed as a long, and the
                                    // display text of its base status code is localized.
                                    data.put(field, i18n.getString(BaseStatusCode.getBaseStatusCode(Long.valueOf(Long.parseLong(String.valueOf(statusMsgCode)))).getDisplayText()));
                                }
                                break;
                            case "LAST_MSG_TIME":case "LAST_SCAN_TIME":
                                // Both timestamps are formatted with the user's pattern; a null
                                // result is shown as -.
                                String dateTime = DeviceUtil.getLastMsgTimeFormat(dbData.opt(field),simpleformat);
                                data.put(field, dateTime==null?"-":dateTime);
                                break;
                            case "NEXT_SCAN_TIME":
                                // The next scan time is worked out only when a last scan time was
                                // stored; otherwise it shows -, which drops the row.
                                if (dbData.opt("LAST_SCAN_TIME") != "null") {
                                    // Real-time event collection for the host also counts as live,
                                    // and the flag stays set for the remaining fields.
                                    LCCommonDataProvider.EventCollectionMode mode = LogStoreUtil.getEventCollectionMode((long) hostId.intValue());
                                    if (mode.equals(LCCommonDataProvider.EventCollectionMode.REALTIME)) {
                                        isLiveDevice = Boolean.TRUE;
                                    }
                                    // Passes a fresh SimpleDateFormat and a calendar built from
                                    // the client time zone; only STATUS_MSG of the returned object
                                    // is shown.
                                    JSONObject scanTime = (JSONObject)DeviceUtil.getNextScanTime(DeviceUtil.getDeviceCategory(dbData.opt("LOG_TYPE")),DeviceUtil.getLogCollectionStatus(logCollectionStatus), collectorId, Boolean.valueOf(isLiveDevice), TransformerUtil.getCalender(timeZone), new SimpleDateFormat(dateFormat), dbData.opt("LAST_SCAN_TIME"), dbData.opt("MON_INTERVAL"), (Locale) json.opt("LOCALE"), (String) null);
                                    data.put(field,scanTime==null?"-":scanTime.get("STATUS_MSG"));
                                } else{
                                    data.put(field,"-");
                                }break;
                            case "MON_INTERVAL":
                                // Same real-time check as for the next scan time. Since
                                // MON_INTERVAL comes first in COLUMN_NAMES, this is where a
                                // real-time host first becomes live.
                                LCCommonDataProvider.EventCollectionMode mode = LogStoreUtil.getEventCollectionMode((long) hostId.intValue());
                                if (mode.equals(LCCommonDataProvider.EventCollectionMode.REALTIME)) {
                                    isLiveDevice = Boolean.TRUE;
                                }
                                // The stored interval, the group name and the live flag are passed
                                // along with localized texts for an unknown interval, the minutes
                                // unit and real-time.
                                Object monInt = DeviceUtil.getMonInterval(dbData.opt(field), dbData.opt("TYPE"), isLiveDevice, i18n.getString("ela.statuscode.displaytext.device.unknown.monitorinterval"), i18n.getString("ela.discovery.display.unit.mins"), i18n.getString("ela.statuscode.displaytext.event.realtime"));
                                data.put(field, monInt==null?"-":monInt);
                                break;
                            default:
                                // HOST_IPADDRESS, COLLECTOR_ID, LOG_TYPE and TYPE are copied as
                                // stored, with - for a missing key.
                                Object defaultObj = dbData.opt(field);
                                data.put(field, defaultObj==null?"-":dbData.opt(field));
                        }
                        JSONObject rowvalue = new JSONObject();
                        // The label is the localized text of the field's resource key; for
                        // example, HOST_NAME shows the MACHINENAME text.
                        rowvalue.put("name", i18n.getString(COLUMN_NAMES.get(field)));
                        rowvalue.put("value", data.opt(field));
                        if (data.has("customField")) {
                            rowvalue.put("customFields", data.optJSONObject("customField"));
                            data.remove("customField");
                        } else {
                            // Fields that set no customField still get the tooltip flag.
                            rowvalue.put("customFields", new JSONObject().put("isToolTipNeeded", Boolean.TRUE));
                        }
                        // fields without a value are left out of the summary
                        if(!rowvalue.getString("value").equals("null") && !rowvalue.getString("value").equals("-")){
                            // getDBData stores String.valueOf for every column, so a null column
                            // arrives as the text null and is dropped here along with -.
                            resultArray.put(rowvalue);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and the rows added so far are returned, so the array may be
            // partial or empty.
            LOGGER.log(Level.SEVERE, "Exception while getting machinesummary data ", e);
        }
        return resultArray;
    }

    /**
     * Reads one host by id and flattens the values getData needs into a JSONObject keyed like
     * COLUMN_NAMES, storing collector-related values in the instance fields as a side effect.
     * Every value is kept as String.valueOf, so null columns become the text null, and a table
     * with no row leaves its keys out.
     */
    public JSONObject getDBData(Integer hostId, ADSResourceBundle i18n) throws DataAccessException {
        JSONObject dbData = new JSONObject();
        SelectQuery selectQuery = (SelectQuery) this.getDefaultQuery();
        // Filters the joined query on HostDetails.HOST_ID against hostId.
        Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), hostId, 0);
        selectQuery.setCriteria(criteria);
        DataObject dobj = PersistenceDBUtil.getPersistence().get(selectQuery);
        Long slid=null;
        Row row = dobj.getRow("Hosts");
        if (row != null) {
            dbData.put("HOST_NAME", String.valueOf(row.get("DISPLAY_NAME")));
            dbData.put("HOST_IPADDRESS", String.valueOf(row.get("HOST_IPADDRESS")));
        }
        row = dobj.getRow("HostDetails");
        if (row != null) {
            dbData.put("LAST_MSG_TIME", String.valueOf(row.get("LAST_MSG_TIME")));
            dbData.put("STATUS", String.valueOf(row.get("STATUS")));
            dbData.put("MON_INTERVAL", String.valueOf(row.get("MON_INTERVAL")));
            dbData.put("LAST_SCAN_TIME", String.valueOf(row.get("LAST_SCAN_TIME")));
            dbData.put("NEXT_SCAN_TIME", String.valueOf(row.get("NEXT_SCAN_TIME")));
            // The HostDetails TYPE column is stored under LOG_TYPE, which leaves TYPE free for the
            // host group name below.
            dbData.put("LOG_TYPE", String.valueOf(row.get("TYPE")));
            dbData.put("SYSLOG_PORT", String.valueOf(row.get("SYSLOG_PORT")));
            // The collection status is kept raw in the instance field for the STATUS and
            // NEXT_SCAN_TIME cases in getData.
            logCollectionStatus=row.get("LOG_COLLECTION_STATUS");
            slid=(Long)row.get("SLID");
        }
        row = dobj.getRow("HostGroup");
        if (row != null) {
            dbData.put("TYPE", String.valueOf(row.get("NAME")));
        }
        Row nodeInfoRow = dobj.getRow("ELANetworkNodeInfo");
        if (row != null) {
            Row logCollectorType = null;
            // The collector is the ELALogCollectors row whose MACHINE_IDENTITY equals the node's
            // NODE_INFO_ID.
            Row logCollectorRow = dobj.getRow("ELALogCollectors", new Criteria(Column.getColumn("ELALogCollectors", "MACHINE_IDENTITY"), nodeInfoRow.get("NODE_INFO_ID"), 0));
            if (logCollectorRow != null) {
                criteria = new Criteria(Column.getColumn("ELALogCollectorType", "TYPE_ID"), logCollectorRow.get("TYPE_ID"), 0);
                // Adds a condition on CATEGORY_IDENTITY against LOCALNATIVECOLLECTOR and
                // LOCALJDKCOLLECTOR; a type row matching both conditions marks the host
                // agent-based.
                criteria = criteria.and(new Criteria(Column.getColumn("ELALogCollectorType", "CATEGORY_IDENTITY"), new String[]{"LOCALNATIVECOLLECTOR", "LOCALJDKCOLLECTOR"}, 9));
                logCollectorType = dobj.getRow("ELALogCollectorType", criteria);
                if (logCollectorType != null) {
                    dbData.put("COLLECTOR_ID", i18n.getString("ela.widget.name.agentbased"));
                    // Collector status and id are stored only for agent-based hosts, for getData
                    // to read afterwards.
                    logCollectorStatus = logCollectorRow.get("STATUS");
                    collectorId = logCollectorRow.get("COLLECTOR_ID");
                }
            }
            // With no collector row, or no matching type row, the host gets the agentless label.
            if (logCollectorType == null) {
                dbData.put("COLLECTOR_ID", i18n.getString("ela.widget.name.agentless"));
            }
        }
        return dbData;
    }
}
