/*
 * Builds the data for a system-resource diagnostics view: device counts per domain and OU,
 * event-rate totals, archive and index storage trends, RAM advice and fixed hardware spec tables.
 * Most methods read DomainLogFlowRate, ELADomainComputerDetails, DeviceLogFlowRate or
 * SysArchivedFiles through the persistence layer and turn the rows into JSON for the UI, using
 * localized labels from one shared bundle. addDomain instead feeds each matching device of a
 * domain into FlowRateMonitorQueue, after FlowRateDataHandler has created the domain's flow-rate
 * entry. Index usage is read from the search cluster's "logs" indices, and both storage trends
 * group sizes by local calendar day.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.sysrescalculator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.GenericHandlerUtil;
import com.calvodex.ela.server.log.converters.SizeDisplayConverter;
import com.calvodex.ela.server.settings.systemdiagnostics.sysrescalculator.Monitor.DomainDeviceDetails;
import com.calvodex.ela.server.settings.systemdiagnostics.sysrescalculator.Monitor.FlowRateDataHandler;
import com.calvodex.ela.server.settings.systemdiagnostics.sysrescalculator.Monitor.FlowRateMonitorQueue;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.ElasticUtils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.apache.commons.collections4.IteratorUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceDataHandler {
    /**
     * Shared bundle that supplies every localized TITLE, HARDWARE and chart label this class
     * returns.
     */
    static ProductBundle bundle = ProductBundle.getInstance();
    private static final Logger LOGGER = Logger.getLogger(ResourceDataHandler.class.getName());

    /**
     * Returns three TITLE/COUNT objects, in the order member servers, domain controllers,
     * workstations, each limited to domains that have a DomainLogFlowRate row.
     */
    public static JSONArray getTotalOUData() throws DataAccessException {
        JSONArray ouData = new JSONArray();

        JSONArray domainId = DBUtil.getDistinctValuesAsJSONArray("DomainLogFlowRate", "DOMAIN_ID", false);

        // Shared base filter: domain ids taken from DomainLogFlowRate, plus a condition on
        // OBJECTROOT_DN against the Deleted Objects pattern; each category filter below is ANDed
        // onto it.
        Criteria domainIdCriteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"), JSONUtil.toLongArray(domainId), 8).and(new Criteria(Column.getColumn("ELADomainComputerDetails", "OBJECTROOT_DN"), (Object) "*CN=Deleted Objects*", 3));
        Criteria ServerCriteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "OS_TYPE"), 2561, 0);
        Criteria workstationCriteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "OS_TYPE"), 2576, 0);
        Criteria dcCriteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "OBJECTROOT_DN"), (Object) "*Domain Controllers*", 2);

        SelectQuery sql = new SelectQueryImpl(Table.getTable("ELADomainComputerDetails"));
        sql.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "*"));
        // Loads every ELADomainComputerDetails row once; the three getRows calls then filter that
        // in-memory DataObject rather than querying three times.
        DataObject dobj = PersistenceHandler.getPersistence().get(sql);
        Iterator serverItr = dobj.getRows("ELADomainComputerDetails", domainIdCriteria.and(ServerCriteria));
        Iterator dcItr = dobj.getRows("ELADomainComputerDetails", domainIdCriteria.and(dcCriteria));
        Iterator workStationItr = dobj.getRows("ELADomainComputerDetails", domainIdCriteria.and(workstationCriteria));

        JSONObject data = new JSONObject();
        data.put("TITLE", bundle.getString("Server.eps.MemberServers"));
        // IteratorUtils.size walks the iterator to the end to count it, so each iterator can be
        // used only once.
        data.put("COUNT", IteratorUtils.size(serverItr));
        ouData.put(data);

        data = new JSONObject();
        data.put("TITLE", bundle.getString("Server.eps.DomainController"));
        data.put("COUNT", IteratorUtils.size(dcItr));
        ouData.put(data);

        data = new JSONObject();
        data.put("TITLE", bundle.getString("Server.eps.Workstations"));
        data.put("COUNT", IteratorUtils.size(workStationItr));
        ouData.put(data);

        return ouData;
    }

    /**
     * Counts DeviceLogFlowRate rows by a STATUS_CODE condition against 0; the int count is widened
     * to long.
     */
    public static long getTotalInActiveDevice() {
        return DBUtil.getCountInt("DeviceLogFlowRate", new Criteria(Column.getColumn("DeviceLogFlowRate", "STATUS_CODE"), 0, 1));
    }

    /**
     * Counts computer rows of the domains listed in DomainLogFlowRate, using the OS_TYPE and
     * Deleted Objects conditions that addDomain also applies.
     */
    public static long getTotalDevice() throws DataAccessException {
        JSONArray collectedDomain = new JSONArray();

        SelectQuery sql = new SelectQueryImpl(Table.getTable("DomainLogFlowRate"));
        sql.addSelectColumn(Column.getColumn("DomainLogFlowRate", "*"));
        DataObject obj = PersistenceHandler.getPersistence().get(sql);
        Iterator itr = obj.getRows("DomainLogFlowRate");
        // Gathers the DOMAIN_ID of each DomainLogFlowRate row; a domain with several rows is added
        // once per row, which only repeats a value in the id list.
        while(itr.hasNext()) {
            Row domainFlowRow = (Row) itr.next();
            Long domainId = (Long) domainFlowRow.get("DOMAIN_ID");
            collectedDomain.put(domainId);
        }

        Criteria domainIdCriteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"), JSONUtil.toLongArray(collectedDomain), 8).and(new Criteria(Column.getColumn("ELADomainComputerDetails", "OS_TYPE"), 2817, 1).and(new Criteria(Column.getColumn("ELADomainComputerDetails", "OBJECTROOT_DN"), (Object) "*CN=Deleted Objects*", 3)));

        return DBUtil.getCountInt("ELADomainComputerDetails", domainIdCriteria);
    }

    /**
     * Reads GENERATED_TIME from the first row of DomainLogFlowRate sorted on that column; a
     * DataAccessException is turned into 0 rather than thrown.
     */
    public static Long getGeneratedTime() {
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("DomainLogFlowRate"));
            sql.addSelectColumn(Column.getColumn("DomainLogFlowRate", "*"));
            sql.addSortColumn(new SortColumn("DomainLogFlowRate", "GENERATED_TIME",false));
            DataObject dobj = DataAccess.get(sql);
            Row row = dobj.getFirstRow("DomainLogFlowRate");
            return (Long) row.get("GENERATED_TIME");
        } catch(DataAccessException e) {
            return 0L;
        }
    }

    /**
     * Sums the column named by type over all DomainLogFlowRate rows, so type must name a Long
     * column; an empty table gives 0.
     */
    public static Long getTotalEPS(String type) throws DataAccessException {
        Long totalCount = 0L;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("DomainLogFlowRate"));
        sql.addSelectColumn(Column.getColumn("DomainLogFlowRate", "*"));
        DataObject obj = PersistenceHandler.getPersistence().get(sql);
        Iterator itr = obj.getRows("DomainLogFlowRate");
        while(itr.hasNext()) {
            Row domainFlowRow = (Row) itr.next();
            // A null cell fails when unboxed and a non-Long value fails the cast, so every row
            // must hold a value for this column.
            totalCount += (Long) domainFlowRow.get(type);
        }
        return totalCount;
    }

    /**
     * Registers one domain for flow-rate monitoring: builds an OU filter from the request, counts
     * and loads the matching devices with their domain, forest and credential rows, creates the
     * domain entry, then queues one DomainDeviceDetails per device.
     */
    public static void addDomain(Long domainId, JSONObject request) throws Exception {
        // Criteria For OU Filter
        Criteria criteria = null;
        String orgUnit = "";

        // For Child OU
        JSONArray filterListJsonArray = request.isNull("OU_CHILD_FILTER") ? null : request.getJSONArray("OU_CHILD_FILTER");
        if (filterListJsonArray != null && filterListJsonArray.length() > 0) {
            // Child OUs are matched by their full DN strings as one list value.
            criteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "OBJECTROOT_DN"), getStringArray(filterListJsonArray), 8);
        }

        if (filterListJsonArray != null && filterListJsonArray.length() > 0) {
            for (int index = 0; index < filterListJsonArray.length(); index++) {
                String org1 = filterListJsonArray.optString(index);
                // Keeps the text between the first '=' and the first ','; for example
                // "OU=Sales,DC=example,DC=com" yields "Sales". A DN without a comma makes indexOf
                // return -1, so substring throws.
                orgUnit += org1.substring(org1.indexOf("=") + 1, org1.indexOf(","));
                if(index != filterListJsonArray.length() - 1) {
                    orgUnit = orgUnit + ",";
                }
            }
        }

        // For Parent OU
        filterListJsonArray = request.isNull("OU_PARENT_FILTER") ? null : request.getJSONArray("OU_PARENT_FILTER");
        if (filterListJsonArray != null && filterListJsonArray.length() > 0) {
            // Adds the comma between the child names and the parent names, so both lists give one
            // comma-separated string such as "Sales,HR".
            if(request.optJSONArray("OU_CHILD_FILTER") != null && request.getJSONArray("OU_CHILD_FILTER").length() > 0) {
                orgUnit = orgUnit + ",";
            }

            for(int index = 0; index < filterListJsonArray.length(); index++) {
                String org1 = filterListJsonArray.optString(index);
                orgUnit += org1.substring(org1.indexOf("=") + 1, org1.indexOf(","));
                if(index != filterListJsonArray.length() - 1) {
                    orgUnit = orgUnit + ",";
                }

                if (criteria == null) {
                    // Each parent DN becomes a pattern of "*" plus the DN, so its sub-OUs also
                    // match; these patterns are ORed with the child criteria.
                    criteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "OBJECTROOT_DN"), (Object) ("*"+filterListJsonArray.optString(index, null)), 2);
                } else {
                    criteria = criteria.or(new Criteria(Column.getColumn("ELADomainComputerDetails", "OBJECTROOT_DN"), (Object) ("*"+filterListJsonArray.optString(index, null)), 2));
                }
            }
        }

        /* For SkipDeletedObjects */
        criteria = ITSFCommonUtil.getCombinedCriteria(criteria, new Criteria(Column.getColumn("ELADomainComputerDetails", "OS_TYPE"), 2817, 1).and(new Criteria(Column.getColumn("ELADomainComputerDetails", "OBJECTROOT_DN"), (Object) "*CN=Deleted Objects*", 3)));
        // The domain restriction is applied last, so it holds for every OU alternative built
        // above.
        criteria = criteria.and(new Criteria(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"), domainId, 0));

        // Counted with the same criteria as the query below, so this count matches the rows it
        // loads; every queued device carries it.
        int domainDeviceCount = DBUtil.getCountInt("ELADomainComputerDetails", criteria);

        SelectQuery sql = new SelectQueryImpl(Table.getTable("ELADomainComputerDetails"));
        sql.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "*"));
        sql.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "*"));
        sql.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "*"));
        sql.addSelectColumn(Column.getColumn("adsforestconfiguration", "*"));
        sql.addSelectColumn(Column.getColumn("ADSCredentials", "*"));

        sql.addJoin(new Join(Table.getTable("ELADomainComputerDetails"), Table.getTable("ADSDomainConfiguration"), new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, 2));
        // The forest table is joined with ADSDomainConfiguration.DOMAIN_ID matched to FOREST_ID,
        // and credentials hang off the forest row.
        sql.addJoin(new Join(Table.getTable("ADSDomainConfiguration"), Table.getTable("adsforestconfiguration"), new String[]{"DOMAIN_ID"}, new String[]{"FOREST_ID"}, 2));
        sql.addJoin(new Join(Table.getTable("adsforestconfiguration"), Table.getTable("ADSCredentials"), new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, 1));

        sql.setCriteria(criteria);

        DataObject obj = PersistenceHandler.getPersistence().get(sql);

        // Creates the domain's flow-rate entry before any device is queued, because every device
        // reuses its domain EPS id; "All" is stored when no OU filter was given.
        DomainDeviceDetails epdId = FlowRateDataHandler.addDomainLogFlowData(domainId, orgUnit.isEmpty() ?  "All" : orgUnit);

        Iterator itr = obj.getRows("ELADomainComputerDetails");

        // When no device matches, STATUS_CODE of the domain's existing DomainLogFlowRate row is
        // set to 0 and saved, and the loop below then queues nothing.
        if(obj.isEmpty()) {
            SelectQuery updateSql = new SelectQueryImpl(Table.getTable("DomainLogFlowRate"));
            updateSql.addSelectColumn(Column.getColumn("DomainLogFlowRate","*"));
            updateSql.setCriteria(new Criteria(Column.getColumn("DomainLogFlowRate","DOMAIN_ID"),domainId,0));
            DataObject dobj = PersistenceHandler.getPersistence().get(updateSql);
            Row domainLogFlowRow = dobj.getRow("DomainLogFlowRate");
            domainLogFlowRow.set("STATUS_CODE",0l);
            dobj.updateRow(domainLogFlowRow);
            PersistenceHandler.getPersistence().update(dobj);
        }
        while (itr.hasNext()) {
            DomainDeviceDetails deviceDetails = new DomainDeviceDetails();
            Row deviceRow = (Row) itr.next();

            // Related rows are looked up through the joins: device to domain configuration, to
            // forest configuration, to credentials.
            Row domainRow = obj.getRow("ADSDomainConfiguration", deviceRow);
            Row domainForestRow = obj.getRow("adsforestconfiguration", domainRow);
            Row credentialRow = obj.getRow("ADSCredentials", domainForestRow);

            deviceDetails.setDeviceName((String) deviceRow.get("NAME"));
            deviceDetails.setGuid((String) deviceRow.get("OBJECT_GUID"));
            deviceDetails.setDomainName((String) domainRow.get("DOMAIN_NAME"));
            deviceDetails.setDomainId((Long) deviceRow.get("DOMAIN_ID"));

            // For Device Monitor Queue
            deviceDetails.setDomainEpsId(epdId.getDomainEpsId());

            //For Changing Domain Query In DomainMonitorQueue
            deviceDetails.setDomainCriteria(criteria);

            //For Adding TotalDeviceCount
            deviceDetails.setDomainDeviceCount(domainDeviceCount);

            // Devices whose forest has no credential row are queued without a user name or
            // password.
            if(credentialRow != null) {
                String userName = (String) credentialRow.get("USER_NAME");
                if(userName.contains("\\")) {
                    String []userNameSplit = userName.split("\\\\");
                    userName = userNameSplit[1];
                }
                deviceDetails.setUserName(userName);
                deviceDetails.setPassword((String) credentialRow.get("PASSWORD"));
            }

            FlowRateMonitorQueue.getInstance().addDomainDevice(deviceDetails);
        }
    }

    /**
     * Copies the array's entries as strings; a null array gives null instead of an empty array.
     */
    private static String[] getStringArray(JSONArray jsonArray) {
        String[] stringArray = null;
        if (jsonArray != null) {
            int length = jsonArray.length();
            stringArray = new String[length];
            for (int i = 0; i < length; i++) {
                stringArray[i] = jsonArray.optString(i);
            }
        }
        return stringArray;
    }

    /**
     * Builds a 30-day archive trend: stored bytes per local day as chart points, plus the mean
     * daily size over the heaviest days, with those days' timestamps and the oldest day as
     * FROM_TIME.
     */
    public static JSONObject getArchiveUsage() throws DataAccessException {
        JSONObject archiveUsage = new JSONObject();
        JSONArray chart = new JSONArray();
        JSONObject chartData = new JSONObject();
        String dateFormat = "MMM dd";

        // Both maps sort keys in reverse, so dates run newest first and usage runs largest first.
        TreeMap<Date, Long> trendData = new TreeMap<>(Collections.reverseOrder());
        TreeMap<Long, Date> trendByUsage = new TreeMap<>(Collections.reverseOrder());

        List<Long> collectedDates = new ArrayList<>();

        long usage = 0;
        long days = 0;
        long todayTime = TimeUtil.getTodayEpoch();
        // 2592000000 ms is 30 × 86,400,000 ms, counted back from today's epoch.
        long toCalculateFrom = todayTime - 2592000000L; //30 Days
        long totalUsage = 0;

        SelectQuery sql = new SelectQueryImpl(Table.getTable("SysArchivedFiles"));
        sql.addSelectColumn(Column.getColumn("SysArchivedFiles", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("SysArchivedFiles", "ARCHIVED_TIME"), toCalculateFrom, 4));
        DataObject dobj = DataAccess.get(sql);
        Iterator itr = dobj.getRows("SysArchivedFiles");

        while (itr.hasNext()) {
            Row archiveDetails = (Row) itr.next();
            usage = (Long) archiveDetails.get("SIZE");
            long archivedTime  =(long) archiveDetails.get("ARCHIVED_TIME");
            Date archivedDate = new Date(getMidNightEpoch(archivedTime));

            // Files archived on the same local day are summed under that day's midnight key.
            if(trendData.get(archivedDate) != null) {
                trendData.put(archivedDate,trendData.get(archivedDate) + usage);
            } else {
                trendData.put(archivedDate, usage);
            }
        }

        for (Map.Entry<Date, Long> entry : trendData.entrySet()) {
            JSONObject chartJson = new JSONObject();
            chartJson.put("name", TimeUtil.convertEpochToDate(dateFormat, entry.getKey().getTime()));
            // y is megabytes rounded to two places, for example 1.23456 MB becomes 123.456, then
            // 123, then 1.23.
            chartJson.put("y", Math.round(GenericHandlerUtil.convertBytesToMB(entry.getValue()) * 100.0) / 100.0);
            chartJson.put("category", SizeDisplayConverter.convert(String.valueOf(entry.getValue())));
            chartJson.put("USAGE", entry.getValue());
            chart.put(chartJson);
            // Usage becomes the key so days can be walked from largest to smallest; two days with
            // the same total share one key, and the later-iterated date replaces the earlier one.
            trendByUsage.put(entry.getValue(),entry.getKey());
        }

        // average daily usage over the days at or above the 70th percentile of usage
        int index = (int) (trendByUsage.size() * .7);
        // For 10 days, index is 7 and the top 3 days are averaged; for 1 day, index is 0 and that
        // single day is used.
        int seventyPercentileIndex = trendByUsage.size() - index; //number of days above the 70th percentile

        for (Map.Entry<Long, Date> entry : trendByUsage.entrySet()) {
            totalUsage += entry.getKey();
            days += 1;
            collectedDates.add(entry.getValue().getTime());
            // Stops once the top seventyPercentileIndex days are added; collectedDates records
            // which days went into the average.
            if(days >= seventyPercentileIndex) {
                break;
            }
        }

        chartData.put("data", chart);
        chartData.put("name", bundle.getString("Server.eps.ArchiveUsage"));

        // With the reverse order, lastKey is the oldest day, which becomes FROM_TIME; with no
        // archives today's epoch is used.
        archiveUsage.put("FROM_TIME", trendData.size() == 0 ? todayTime : trendData.lastKey().getTime());
        archiveUsage.put("COLLECTED_DATES", collectedDates);
        // Whole-byte mean by integer division; with no data days stays 0 and USAGE is 0.
        archiveUsage.put("USAGE", days == 0 ? 0 : totalUsage / days);
        archiveUsage.put("CHART_DATA", chartData);
        return archiveUsage;
    }

    /**
     * Averages the daily store size of the "logs" indices created in the last 30 days, over only
     * the days that have such indices.
     */
    public static JSONObject getIndexUsage(){
        JSONObject indexUsage = new JSONObject();
        Set<String> logIndices = ElasticUtils.getIndicesSet(Node.getClient(), "logs");
        long usage = 0;
        int days = 0;
        double totalUsage = 0.0;
        TreeMap<Date,Long> trendData = new TreeMap<>(Collections.reverseOrder());
        long todayTime = TimeUtil.getTodayEpoch();
        long toCalculateFrom = todayTime - 2592000000L; //30 Days

        for (String index : logIndices){
            String[] indexArray = index.split("_");
            if(indexArray.length > 2){
                // The second-to-last "_" segment of the index name is read as epoch seconds and
                // scaled to milliseconds, so 1000 becomes 1,000,000; a non-numeric segment makes
                // parseLong throw.
                long indexTime = Long.parseLong(indexArray[indexArray.length - 2]) * 1000L;
                if (indexTime > toCalculateFrom){
                    // Requests index statistics from the cluster and reads the total store size in
                    // bytes for this index.
                    usage = Node.getClient().admin().indices().prepareStats().get()
                            .getIndices().get(index)
                            .getTotal().getStore().sizeInBytes();
                    Date archivedDate = new Date(getMidNightEpoch(indexTime));
                    if (trendData.get(archivedDate) != null) {
                        trendData.put(archivedDate, trendData.get(archivedDate) + usage);
                    } else {
                        trendData.put(archivedDate, usage);
                    }
                }
            }
        }

        for (Map.Entry<Date, Long> entry : trendData.entrySet()) {
            totalUsage += entry.getValue();
            days++;
        }
        indexUsage.put("FROM_TIME", trendData.size() == 0 ? todayTime : trendData.lastKey().getTime());
        // Divides by the number of days that have indices, not by 30, so gaps in the range do not
        // lower the average.
        indexUsage.put("USAGE", days == 0 ? 0.0 : totalUsage / days);
        indexUsage.put("COLLECTED_DAYS", days);

        return indexUsage;
    }

    /**
     * Truncates an epoch to local midnight in the JVM's default zone; the zone lookup at midnight
     * takes that day's offset, including daylight-saving changes.
     */
    public static long getMidNightEpoch(long epoch) {
        LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(epoch), ZoneId.systemDefault());
        LocalDateTime midNight = LocalDateTime.of(time.toLocalDate(), LocalTime.MIDNIGHT);
        OffsetDateTime offsetDate = midNight.atZone(ZoneId.systemDefault()).toOffsetDateTime();
        long midNightTime = offsetDate.toInstant().toEpochMilli();
        return midNightTime;
    }

    /**
     * Adds one unit per 60 whole GB of index disk to elaRAM, with a floor of 16; for example
     * elaRAM 8 and 300 GB give 8 + 5 = 13, returned as "16".
     */
    public static String getRAMRecommendation(int elaRAM, long indexDiskUsage) {
        // The GB conversion is truncated to a whole number before dividing, so under 60 GB adds
        // nothing.
        indexDiskUsage = (long) GenericHandlerUtil.convertBytesToGB(indexDiskUsage);
        int indexRAM = indexDiskUsage == 0 ? 0 : (int) (indexDiskUsage / 60);
        int totalRAM = elaRAM + indexRAM;
        return String.valueOf(totalRAM < 16 ? 16 : totalRAM);
    }

    /**
     * Wraps one series in an array and hands it to GenericHandlerUtil as an area chart with
     * categories and the localized size label.
     */
    public static JSONObject getGraphData(JSONObject chartData) {
        JSONArray chartDetail = new JSONArray();
        chartDetail.put(chartData);
        JSONArray categories = GenericHandlerUtil.getChartCategories(chartDetail, true);
        String notationDisplay = bundle.getString("Server.eps.Size");
        return GenericHandlerUtil.getGraphData(chartDetail, categories, "area", notationDisplay);
    }

    /**
     * Fixed spec table; each row gives one hardware item's values for the low, normal and high
     * flow tiers.
     */
    public static JSONArray getManagedServerRequirements() {
        JSONArray managedServerSpecs = new JSONArray();
        managedServerSpecs.put(constructManagedServerJSON(bundle.getString("Server.eps.ProcessorCores"), "6", "12", "24"));
        managedServerSpecs.put(constructManagedServerJSON(bundle.getString("Server.RAM"), "16 GB", "32 GB", "64 GB"));
        managedServerSpecs.put(constructManagedServerJSON(bundle.getString("Server.eps.IOPS"), "150", "750", "1500"));
        managedServerSpecs.put(constructManagedServerJSON(bundle.getString("Server.eps.DiskSpace"), "1.2 TB", "3 TB", "4 TB"));
        managedServerSpecs.put(constructManagedServerJSON(bundle.getString("Server.eps.NetworkCardCapacity"), "1 GB/s", "1 GB/s", "10 GB/s"));
        managedServerSpecs.put(constructManagedServerJSON(bundle.getString("Server.eps.CPUArchitecture"), "64-bit", "64-bit", "64-bit"));
        return managedServerSpecs;
    }

    /**
     * Fixed spec table; each row gives one hardware item's minimum and recommended values.
     */
    public static JSONArray getIndexRequirements() {
        JSONArray indexSpecs = new JSONArray();
        indexSpecs.put(constructIndexJSON(bundle.getString("Server.eps.BaseSpeed"), "2.4 GHz", "3 GHz"));
        indexSpecs.put(constructIndexJSON(bundle.getString("Server.eps.Core"), "12", "16"));
        indexSpecs.put(constructIndexJSON(bundle.getString("Server.RAM"), "64 GB", "64 GB"));
        indexSpecs.put(constructIndexJSON(bundle.getString("Server.eps.DiskSpace"), "1.2 TB", "1.5 TB"));
        indexSpecs.put(constructIndexJSON(bundle.getString("Server.eps.IOPS"), "1500", "1500"));
        return indexSpecs;
    }

    public static JSONObject constructManagedServerJSON(String hardware, String lowFlow, String normalFlow, String highFlow) {
        return new JSONObject()
                .put("HARDWARE", hardware)
                .put("LOW_FLOW", lowFlow)
                .put("NORMAL_FLOW", normalFlow)
                .put("HIGH_FLOW", highFlow);
    }

    public static JSONObject constructIndexJSON(String hardware,String minimum,String recommended) {
        return new JSONObject()
                .put("HARDWARE", hardware)
                .put("MINIMUM", minimum)
                .put("RECOMMENDED", recommended);
    }

    /**
     * Returns "text-danger" only when recommended is strictly above available; equal values give
     * an empty string.
     */
    public static String getRecommendationColor(double available, double recommended) {
        if(recommended > available) {
            return "text-danger";
        } else {
            return "";
        }
    }
}
