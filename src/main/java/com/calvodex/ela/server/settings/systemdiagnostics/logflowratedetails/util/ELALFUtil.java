/*
 * Takes per-device log flow statistics from a JSON request and adds them to in-memory counters and
 * to the ELALFTrend table. It then reads those rows back for trend charts, current EPS figures and
 * per-host-type summaries. On the write path, storeLogFlowDetails calls checkIsHostPresent,
 * getFormatConfigID, incrementFlowrate and storeLFTrend for each reported format of each device;
 * storeLFTrend keeps one row per day for each format config and collector type. On the read path,
 * getSelectQueryForLF builds the shared join query used by getLFTrend, getLFCurrData,
 * getLogFormatJSON and getLFTrendData. The six static AtomicLong counters are shared by every
 * caller; in the code shown they are cleared only by resetLogCounter.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.utils.SystemDiagnosticsUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELALFUtil {
    private static final Logger LOGGER = Logger.getLogger(ELALFUtil.class.getName());
    /**
     * Running totals since the last resetLogCounter, added to by incrementFlowrate: syslog-type
     * formats go to the syslog pair, and other formats go to the local or remote Windows pair
     * depending on which collector reports the device.
     */
    public static AtomicLong localWinCount = new AtomicLong(0L);
    public static AtomicLong remWinCount = new AtomicLong(0L);
    public static AtomicLong syslogCount = new AtomicLong(0L);

    // log counter for traffic details
    public static AtomicLong localWinPktSize = new AtomicLong(0L);
    /**
     * Byte totals summed from each entry's TOTAL_SIZE, kept beside the matching count so the
     * average size is size divided by count.
     */
    public static AtomicLong remWinPktSize = new AtomicLong(0L);
    public static AtomicLong sysLogPktSize = new AtomicLong(0L);

    /**
     * Method to reset log counts and packet sizes
     */
    public static void resetLogCounter() {
        // Each counter is set on its own, so there is no single moment at which all six read zero
        // together for a concurrent reader.
        localWinCount.set(0L);
        localWinPktSize.set(0L);
        remWinCount.set(0L);
        remWinPktSize.set(0L);
        syslogCount.set(0L);
        sysLogPktSize.set(0L);
    }

    /**
     * The request must hold LOGFLOW_STATS, an array of objects with DEVICE_ID and a STATS array
     * whose entries carry TYPE, LOG_COUNT, CURRENT_EPS, MIN_SIZE, MAX_SIZE, TOTAL_SIZE and
     * UNPARSED_PKT_SIZE. A missing key throws JSONException part-way through, and entries already
     * handled stay stored and counted.
     */
    public static void storeLogFlowDetails(JSONObject req) throws JSONException {
        JSONArray logFlowStats = req.getJSONArray("LOGFLOW_STATS");

        // One day key is taken for the whole request, so every entry is matched against the same
        // day by storeLFTrend's equality check on TIME.
        long currentTime = TimeUtil.getTodayEpoch();

        for (int dev = 0; dev < logFlowStats.length(); dev++) {
            JSONObject deviceStats = logFlowStats.getJSONObject(dev),
                    logFlowDetails;
            long deviceID = deviceStats.getLong("DEVICE_ID");
            JSONArray stats = deviceStats.getJSONArray("STATS");

            // If the device name lookup fails or gives an empty name, that device's stats are
            // dropped entirely: they are neither counted nor stored.
            if (checkIsHostPresent(deviceID)) {
                for (int formatType = 0; formatType < stats.length(); formatType++) {
                    logFlowDetails = stats.getJSONObject(formatType);
                    String fType = logFlowDetails.getString("TYPE");
                    // This can be null, for example for the plain SYSLOG format. The trend row is
                    // then stored with a null FORMAT_CONFIG_ID, and getSelectQueryForLF counts
                    // such rows only under OTHERLOGS.
                    Long formatConfigID = ELALFUtil.getFormatConfigID(deviceID, fType);

                    long count = logFlowDetails.getLong("LOG_COUNT");
                    double currentEPS = logFlowDetails.getDouble("CURRENT_EPS");
                    long minPktSize = logFlowDetails.getLong("MIN_SIZE");
                    long maxPktSize = logFlowDetails.getLong("MAX_SIZE");
                    long totalPktSize = logFlowDetails.getLong("TOTAL_SIZE");
                    long unparsedPktSize = logFlowDetails.getLong("UNPARSED_PKT_SIZE");
                    // The list of devices behind the remote native collector is fetched again for
                    // each stat entry, not once per request.
                    List deviceFromRemoteCollector = DeviceUtil.getDeviceIDFromCollector(LCCommonDataProvider.getRemoteNativeCollectorTypeID());
                    Long collectorType = LCCommonDataProvider.getNativeCollectorTypeID();

                    // The collector type decides two things: the COLLECTOR_TYPE_ID of the trend
                    // row, and whether non-syslog counts go to the local or the remote Windows
                    // counters.
                    if (deviceFromRemoteCollector.contains(deviceID)) {
                        collectorType = LCCommonDataProvider.getRemoteNativeCollectorTypeID();
                        incrementFlowrate(logFlowDetails, false);
                    } else {
                        incrementFlowrate(logFlowDetails, true);
                    }

                    // Only the log line depends on the count; zero-count entries are still stored,
                    // so today's row is created and its CURRENT_EPS refreshed.
                    if (count != 0L) {
                        LOGGER.log(Level.FINE, "storeLogFlowDetails: DeviceId: {0}, formatType: {1}, formatConfigID: {2}, count: {3}", new Object[]{deviceID, fType, formatConfigID, count});
                    }

                    storeLFTrend(currentTime, collectorType, formatConfigID, currentEPS, minPktSize, maxPktSize, unparsedPktSize, totalPktSize, count);
                }
            }

        }
    }

    /**
     * Returns true only for a non-null, non-empty device name. A BaseStatusCode with the status
     * code checked below is logged as a deleted device; other status codes and DataAccessException
     * also give false.
     */
    private static boolean checkIsHostPresent(Long deviceId) {
        try {
            String devName = DeviceUtil.getDeviceName(deviceId);

            if (devName != null && devName.length() > 0) {
                return true;
            }
        } catch (BaseStatusCode e) {
            if (e.getOrgStatusCode() == 7940L) {
                LOGGER.log(Level.INFO, "DeviceId: {0} has been deleted", new Object[]{deviceId});
            }
        } catch (DataAccessException ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in checkIsHostPresent", ex);
        }
        return false;
    }

    /**
     * Method to increment the value of LFD
     *
     * @param logFlowDetails individual log flow data of overall log flow details
     * @param isLocal        isLocal or remote
     * @throws JSONException throwing if unable to perform json operations
     */
    private static void incrementFlowrate(JSONObject logFlowDetails, boolean isLocal) throws JSONException {
        // Syslog-type formats always go to the syslog counters, whatever isLocal says; only the
        // other formats are split between local and remote.
        long count = logFlowDetails.getLong("LOG_COUNT");
        long pktSize = logFlowDetails.getLong("TOTAL_SIZE");
        String fType = logFlowDetails.getString("TYPE");
        if (LogFormats.getFormat(fType).getFormatType().equals(LogFormats.LogFormatType.SYSLOGS)) {
            syslogCount.addAndGet(count);
            sysLogPktSize.addAndGet(pktSize);
        } else {
            if (isLocal) {
                localWinCount.addAndGet(count);
                localWinPktSize.addAndGet(pktSize);
            } else {
                remWinCount.addAndGet(count);
                remWinPktSize.addAndGet(pktSize);
            }
        }
    }

    /**
     * Method to get FormatConfig ID, return NULL if not found
     *
     * @param deviceID   Device ID
     * @param formatType checks for format type
     * @return Long formatconfigId
     */
    public static Long getFormatConfigID(long deviceID, String formatType) {
        // The plain SYSLOG format never gets a lookup and falls through to return null. Other
        // syslog-type formats are looked up under SYSLOG's format id, unless they are application
        // syslogs, which keep their own id. Non-syslog formats use their own id.
        try {
            LogFormats format = LogFormats.getFormat(formatType);
            if (format != LogFormats.SYSLOG) {
                long formatID;
                if (format.getFormatType().equals(LogFormats.LogFormatType.SYSLOGS)) {
                    if (!LogFormats.isApplicationSyslog(format)) {
                        formatID = LogFormats.SYSLOG.getFormatID();
                    } else {
                        formatID = format.getFormatID();
                    }
                } else {
                    formatID = format.getFormatID();
                }

                SelectQuery sql = new SelectQueryImpl(new Table("ELAConfiguredLogFormats"));
                Criteria devCri = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceID, 0);
                Criteria formatCri = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), formatID, 0);
                // No sort is set, so if a device has several rows for the format id, the first row
                // returned is the one used.
                sql.setCriteria(formatCri.and(devCri));
                sql.addSelectColumn(new Column("ELAConfiguredLogFormats", "*"));

                DataObject dataObject = PersistenceDBUtil.getPersistence().get(sql);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Row row = dataObject.getFirstRow("ELAConfiguredLogFormats");
                    return (Long) row.get("FORMAT_CONFIG_ID");
                }
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Exception occurred in getFormatConfigID", e);
        }
        // Reached for the plain SYSLOG format, when no configured row matches, or after a
        // DataAccessException.
        LOGGER.log(Level.INFO, "Returning NULL for formatConfigID, deviceID: {0}, hostType: {1}", new Object[]{deviceID, formatType});
        return null;
    }

    /**
     * Inserts or updates the row for one format config and collector type. If the latest stored
     * row has TIME equal to currentTime, it is merged with this report; otherwise a new row is
     * added. A DataAccessException is logged and the report is lost.
     */
    public static void storeLFTrend(long currentTime, long collectorType, Long formatConfig_id, double currentEPS, long minPktSize, long maxPktSize, long unparsedPktSize, long totalPktSize, long value) {
        try {
            Row lfTrendRow;
            SelectQuery sql = new SelectQueryImpl(new Table("ELALFTrend"));
            Criteria formatCri = new Criteria(Column.getColumn("ELALFTrend", "FORMAT_CONFIG_ID"), formatConfig_id, 0);
            Criteria colCri = new Criteria(Column.getColumn("ELALFTrend", "COLLECTOR_TYPE_ID"), collectorType, 0);
            sql.setCriteria(formatCri.and(colCri));
            sql.addSelectColumn(new Column("ELALFTrend", "*"));
            // The first row fetched is compared with today below, so this ordering has to put the
            // latest TIME first. If an older row came first, a second row for today would be
            // added.
            sql.addSortColumn(new SortColumn("ELALFTrend", "TIME", false));
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(sql);

            if (dataObject != null && !dataObject.isEmpty()) {
                lfTrendRow = dataObject.getFirstRow("ELALFTrend");
                //update today's record
                if (lfTrendRow != null) {
                    long timeInDB = (long) lfTrendRow.get("TIME");
                    if (currentTime == timeInDB) {
                        double minEPSinDB = (double) lfTrendRow.get("MIN_EPS");
                        // A stored zero counts as unset and is always replaced, while an incoming
                        // zero never lowers the minimum. For example, with a stored 5, an incoming
                        // 3 gives 3 and an incoming 0 keeps 5.
                        if ((minEPSinDB > currentEPS && currentEPS != 0) || minEPSinDB == 0) {
                            lfTrendRow.set("MIN_EPS", currentEPS);
                        }
                        if ((double) lfTrendRow.get("MAX_EPS") < currentEPS) {
                            lfTrendRow.set("MAX_EPS", currentEPS);
                        }
                        // Unlike the totals, CURRENT_EPS is overwritten by the latest report
                        // rather than added up.
                        lfTrendRow.set("CURRENT_EPS", currentEPS);

                        long minPktSizeInDB = (long) lfTrendRow.get("MIN_PKT_SIZE");
                        // The same zero-as-unset rule as MIN_EPS applies to packet sizes.
                        if ((minPktSizeInDB > minPktSize && minPktSize != 0) || minPktSizeInDB == 0) {
                            lfTrendRow.set("MIN_PKT_SIZE", minPktSize);
                        }
                        if ((long) lfTrendRow.get("MAX_PKT_SIZE") < maxPktSize) {
                            lfTrendRow.set("MAX_PKT_SIZE", maxPktSize);
                        }

                        // Totals build up across the day's reports: a stored TOTAL_COUNT of 100
                        // plus an incoming value of 40 becomes 140.
                        lfTrendRow.set("TOTAL_PKT_SIZE", totalPktSize + (long) lfTrendRow.get("TOTAL_PKT_SIZE"));
                        lfTrendRow.set("TOTAL_UNPARSED_PKT_SIZE", unparsedPktSize + (long) lfTrendRow.get("TOTAL_UNPARSED_PKT_SIZE"));
                        lfTrendRow.set("TOTAL_COUNT", value + (long) lfTrendRow.get("TOTAL_COUNT"));
                        dataObject.updateRow(lfTrendRow);
                        PersistenceDBUtil.getPersistence().update(dataObject);
                        return;
                    }
                }
            }

            // A first report of the day seeds all minimums, maximums and totals from its own
            // values.
            lfTrendRow = new Row("ELALFTrend");
            lfTrendRow.set("TIME", currentTime);
            lfTrendRow.set("FORMAT_CONFIG_ID", formatConfig_id);
            lfTrendRow.set("COLLECTOR_TYPE_ID", collectorType);
            lfTrendRow.set("MIN_EPS", currentEPS);
            lfTrendRow.set("MAX_EPS", currentEPS);
            lfTrendRow.set("CURRENT_EPS", currentEPS);
            lfTrendRow.set("MIN_PKT_SIZE", minPktSize);
            lfTrendRow.set("MAX_PKT_SIZE", maxPktSize);
            lfTrendRow.set("TOTAL_PKT_SIZE", totalPktSize);
            lfTrendRow.set("TOTAL_UNPARSED_PKT_SIZE", unparsedPktSize);
            lfTrendRow.set("TOTAL_COUNT", value);
            // The new row is added to the fetched DataObject and written by the update call that
            // follows.
            dataObject.addRow(lfTrendRow);
            PersistenceDBUtil.getPersistence().update(dataObject);
        } catch (DataAccessException ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in storeLFTrend", ex);
        }
    }

    /**
     * Method to construct the sql for ELALFTrend
     *
     * @param type            Type of Host Configured
     * @param collectorTypeID type of collector
     * @param cri             sql criteria
     * @return SelectQuery
     */
    public static SelectQuery getSelectQueryForLF(LogFormats.LogFormatType type, long[] collectorTypeID, Criteria cri) {
        // Joins ELALFTrend to ELAConfiguredLogFormats on FORMAT_CONFIG_ID and then to
        // ELALogFormatDetails on FORMAT_ID. Rows are filtered by the format-type criterion from
        // LogFormats and by the given collector type ids. Any criterion from the caller is ANDed
        // in front.
        SelectQuery sql = new SelectQueryImpl(new Table("ELALFTrend"));
        sql.addSelectColumn(Column.getColumn("ELALFTrend", "*"));
        sql.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
        sql.addSelectColumn(Column.getColumn("ELALogFormatDetails", "*"));
        sql.addJoin(new Join("ELALFTrend", "ELAConfiguredLogFormats", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 1));
        sql.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 1));

        Criteria formatIdCri = LogFormats.getCriteriaForLogFormatType(type);
        // OTHERLOGS also takes trend rows stored with a null FORMAT_CONFIG_ID, which is what
        // storeLFTrend writes when getFormatConfigID found no configuration.
        if (type == LogFormats.LogFormatType.OTHERLOGS) {
            formatIdCri = formatIdCri.or(new Criteria(Column.getColumn("ELALFTrend", "FORMAT_CONFIG_ID"), null, 0));
        }

        Criteria colCri = new Criteria(Column.getColumn("ELALFTrend", "COLLECTOR_TYPE_ID"), collectorTypeID, 8);
        if (cri != null) {
            sql.setCriteria(cri.and(formatIdCri.and(colCri)));
        } else {
            sql.setCriteria(formatIdCri.and(colCri));
        }
        return sql;
    }

    /**
     * Builds one chart point for each distinct TIME that SystemDiagnosticsUtil reports in the
     * range. Each point has name as the date in "MMM dd", and y and category both set to the
     * summed TOTAL_COUNT. If the query returns no rows at all, the array comes back empty even
     * when times exist. Any exception is logged and the points built so far are returned.
     */
    public static JSONArray getLFTrend(LogFormats.LogFormatType type, long[] collectorTypeID, long[] startAndEndTime) throws DataAccessException {
        JSONObject timeObject;
        JSONArray trend = new JSONArray();

        String dateFormat = "MMM dd";

        try {
            // The two-element start and end array forms the TIME range both for this query and for
            // the distinct time list below.
            Criteria timeCri = new Criteria(Column.getColumn("ELALFTrend", "TIME"), startAndEndTime, 14);
            SelectQuery sql = ELALFUtil.getSelectQueryForLF(type, collectorTypeID, timeCri);
            sql.addSortColumn(new SortColumn("ELALFTrend", "TIME", true));
            DataObject doo = PersistenceDBUtil.getPersistence().get(sql);
            List<Long> timeVals = SystemDiagnosticsUtil.getDistinctTimeValues("ELALFTrend", startAndEndTime);

            if (doo != null && !doo.isEmpty()) {
                for (Long timeV : timeVals) {
                    Criteria cri = new Criteria(Column.getColumn("ELALFTrend", "TIME"), timeV, 0);
                    Iterator lfIter = doo.getRows("ELALFTrend", cri);
                    timeObject = null;
                    if (lfIter.hasNext()) {
                        long time = 0L;
                        long value = 0L;

                        // Rows here are already filtered to the single TIME timeV, so all of them
                        // add into one value. For example, counts of 10 and 25 give one point with
                        // y equal to 35. Because time starts at 0, the first row never emits a
                        // point by itself.
                        while (lfIter.hasNext()) {
                            Row lfRow = (Row) lfIter.next();
                            long currtime = (long) lfRow.get("TIME");
                            if (currtime != time && time != 0L) {
                                timeObject = new JSONObject();
                                timeObject.put("name", TimeUtil.convertEpochToDate(dateFormat, time));
                                timeObject.put("y", value);
                                timeObject.put("category", value);
                                trend.put(timeObject);
                                value = 0;
                                value += (long) lfRow.get("TOTAL_COUNT");
                            } else {
                                value += (long) lfRow.get("TOTAL_COUNT");
                            }
                            time = currtime;
                        }

                        timeObject = new JSONObject();
                        timeObject.put("name", TimeUtil.convertEpochToDate(dateFormat, time));
                        timeObject.put("y", value);
                        timeObject.put("category", value);
                        trend.put(timeObject);
                    } else {
                        // A time with no stored rows still gets a point, with zero values, so the
                        // chart has no gaps.
                        timeObject = new JSONObject();
                        timeObject.put("name", TimeUtil.convertEpochToDate(dateFormat, timeV));
                        timeObject.put("y", 0);
                        timeObject.put("category", 0);
                        trend.put(timeObject);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while processing getLFTrend: {0}", new Object[]{e.getMessage()});
        }
        return trend;
    }

    /**
     * Adds up every row whose TIME lies less than 24 hours before now, which can include the
     * previous day's row. In EPS mode the CURRENT_EPS values are summed. Otherwise TOTAL_COUNT is
     * summed and divided by the seconds elapsed since today's epoch; for example, 36000 logs ten
     * hours (36,000,000 ms) into the day gives 36000 × 1000 / 36,000,000 = 1. The result is
     * truncated by longValue.
     */
    public static long getLFCurrData(LogFormats.LogFormatType type, long[] collectorType, boolean calcCurrentSessionEPS) throws DataAccessException {
        Double value = 0.0;

        SelectQuery sql = ELALFUtil.getSelectQueryForLF(type, collectorType, null);
        DataObject doo = PersistenceDBUtil.getPersistence().get(sql);
        Iterator lfIter = doo.getRows("ELALFTrend");

        long todayTime = TimeUtil.getTodayEpoch();
        long currentTime = System.currentTimeMillis();

        while (lfIter.hasNext()) {
            Row lfRow = (Row) lfIter.next();
            long time = (long) lfRow.get("TIME");
            if ((currentTime - time) < (24 * 60 * 60 * 1000L)) { //Within a day
                if (calcCurrentSessionEPS) {
                    value += (double) lfRow.get("CURRENT_EPS");
                } else {
                    value += ((long) lfRow.get("TOTAL_COUNT"));
                }
            }
        }
        // TIME values are compared with System.currentTimeMillis above, so both epochs here are in
        // milliseconds, and the factor of 1000 turns the per-millisecond rate into a per-second
        // rate.
        if (!calcCurrentSessionEPS) {
            value = (value * 1000d) / (currentTime - todayTime);
        }
        return value.longValue();
    }

    /**
     * Builds one summary object per host type. Windows hosts appear under WKS and Windows Servers
     * from the split, so the combined "Windows" key is skipped to avoid counting them twice. If
     * any exception occurs, it is logged and the array built so far is returned.
     */
    public static JSONArray getLoggerDataForLF() {
        JSONArray typeArr = new JSONArray();
        try {
            long[] typeId;
            Map<String, List<Long>> devTypeVsId = ELALFUtil.getDistinctHostTypesVsHostIds(true);
            for (Map.Entry<String, List<Long>> type : devTypeVsId.entrySet()) {
                LogFormats.LogFormatType lfType;
                if (type.getKey().equals("WKS") || type.getKey().equals("Windows Servers")) {
                    lfType = LogFormats.LogFormatType.WINDOWS;
                } else if (type.getKey().equals("Windows")) {
                    continue;
                } else {
                    // Every other host type name is looked up as a log format name, and its format
                    // type chooses the query criteria.
                    lfType = LogFormats.getFormat(type.getKey()).getFormatType();
                }

                // Windows and syslog types are queried over the native and remote native
                // collectors; all other types are queried over the JDK and native collectors.
                if (lfType == LogFormats.LogFormatType.WINDOWS || lfType == LogFormats.LogFormatType.SYSLOGS) {
                    typeId = new long[]{LCCommonDataProvider.getNativeCollectorTypeID(), LCCommonDataProvider.getRemoteNativeCollectorTypeID()};
                } else {
                    typeId = new long[]{LCCommonDataProvider.getJdkCollectortypeID(), LCCommonDataProvider.getNativeCollectorTypeID()};
                }
                typeArr.put(ELALFUtil.getLogFormatJSON(lfType, typeId, type.getKey(), type.getValue()));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occured during getLoggerDataForLF(): ", e);
        }
        return typeArr;
    }

    /**
     * Sums today's trend rows for the given hosts. AVG_RAW_SIZE is TOTAL_UNPARSED_PKT_SIZE per log
     * and AVG_PARSED_SIZE is TOTAL_PKT_SIZE per log, both using integer division. For example,
     * 7200 logs with a parsed total of 1,440,000 give 200. COUNT is the number of hosts, not the
     * number of logs.
     */
    public static JSONObject getLogFormatJSON(LogFormats.LogFormatType lfType, long[] typeId, String deviceType, List<Long> hostIds) throws DataAccessException {
        JSONObject logFlowJson = new JSONObject();
        // TIME has to equal today's epoch exactly, the same key storeLFTrend writes, so earlier
        // days are left out.
        Criteria timeCri = new Criteria(Column.getColumn("ELALFTrend", "TIME"), TimeUtil.getTodayEpoch(), 0);
        Criteria hostAndTimeCri = timeCri.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), hostIds.toArray(), 8));
        SelectQuery sql = ELALFUtil.getSelectQueryForLF(lfType, typeId, hostAndTimeCri);
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(sql);
        Iterator rows = dataObject.getRows("ELALFTrend");
        long avgSize = 0L, parsedSize = 0L, logCount = 0L;
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            avgSize += (long) row.get("TOTAL_UNPARSED_PKT_SIZE");
            parsedSize += (long) row.get("TOTAL_PKT_SIZE");
            logCount += (long) row.get("TOTAL_COUNT");
        }

        logFlowJson.put("COUNT", hostIds.size());
        if (logCount > 0L) {
            logFlowJson.put("AVG_RAW_SIZE", avgSize / logCount);
            logFlowJson.put("AVG_PARSED_SIZE", parsedSize / logCount);
        } else {
            logFlowJson.put("AVG_RAW_SIZE", 0L);
            logFlowJson.put("AVG_PARSED_SIZE", 0L);
        }
        // Long division of logs per millisecond since the start of the day, times 1000. For
        // example, 7200 logs two hours (7,200,000 ms) in gives an EPS of 1, and fractions are
        // truncated.
        logFlowJson.put("EPS", logCount * 1000L / (System.currentTimeMillis() - TimeUtil.getTodayEpoch()));
        logFlowJson.put("TYPE", deviceType);
        return logFlowJson;
    }

    /**
     * Collects the set of TYPE values across all HostDetails rows, with duplicates merged by the
     * HashSet; HOST_ID is selected but not used here.
     */
    public static HashSet<String> getDistinctHostTypesConfigured() throws DataAccessException {

        HashSet<String> deviceTypes = new HashSet<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("HostDetails"));
        query.addSelectColumn(Column.getColumn("HostDetails", "TYPE"));
        query.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(query);
        Iterator rows = dataObject.getRows("HostDetails");
        while (rows.hasNext()) {
            Row rowItr = (Row) rows.next();
            deviceTypes.add((String) rowItr.get("TYPE"));
        }
        return deviceTypes;
    }

    /**
     * Maps each host type to its HOST_IDs. HostDetails is loaded once and filtered in memory for
     * each type. With splitWindows, the "Windows" hosts are also listed again under WKS or Windows
     * Servers; the "Windows" entry itself stays in the map.
     */
    public static Map<String, List<Long>> getDistinctHostTypesVsHostIds(boolean splitWindows) throws DataAccessException {
        Map<String, List<Long>> deviceIdVsTypes = new HashMap<>();
        List<Long> devIdList;
        HashSet<String> deviceTypes = ELALFUtil.getDistinctHostTypesConfigured();
        String type;

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HostDetails"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "SUBTYPE"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);

        for (String hostType : deviceTypes) {
            Criteria cri = new Criteria(Column.getColumn("HostDetails", "TYPE"), hostType, 0);
            Iterator typeRows = dataObject.getRows("HostDetails", cri);
            devIdList = new ArrayList<>();

            while (typeRows.hasNext()) {
                Row type1 = (Row) typeRows.next();
                devIdList.add((Long) type1.get("HOST_ID"));
            }
            deviceIdVsTypes.put(hostType, devIdList);
        }

        if (splitWindows && deviceIdVsTypes.containsKey("Windows")) {
            Criteria hostIdsCri = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), deviceIdVsTypes.get("Windows").toArray(), 8);
            Iterator winTypeRows = dataObject.getRows("HostDetails", hostIdsCri);
            List<Long> wks = new ArrayList<>(), servers = new ArrayList<>();

            while (winTypeRows.hasNext()) {
                Row host = (Row) winTypeRows.next();
                type = (String) host.get("SUBTYPE");
                // A host whose SUBTYPE contains "WKS" goes to WKS, any other non-null SUBTYPE goes
                // to Windows Servers, and a null SUBTYPE puts the host in neither list.
                if (type != null) {
                    if (type.contains("WKS")) {
                        wks.add((Long) host.get("HOST_ID"));
                    } else {
                        servers.add((Long) host.get("HOST_ID"));
                    }
                }
            }

            // A group with no members gets no key, so callers never see an empty WKS or Windows
            // Servers list.
            if (wks.size() > 0) {
                deviceIdVsTypes.put("WKS", wks);
            }
            if (servers.size() > 0) {
                deviceIdVsTypes.put("Windows Servers", servers);
            }
        }
        return deviceIdVsTypes;
    }


    /**
     * Averages daily EPS over days from fromTime on. Each row's TOTAL_COUNT is divided by the
     * 86,400 seconds in a day, and rows sharing a TIME are added together. For example, days
     * holding 172,800 and 86,400 logs give 2.0 and 1.0, so the average is 1.5. If collectedDates
     * is given, its entries must be Long values, since they are cast.
     */
    public static double getLFTrendData(LogFormats.LogFormatType type, long[] collectorType, long fromTime, JSONArray collectedDates) throws DataAccessException {
        double eps = 0.0;
        double value = 0.0;
        int count = 0;
        // The reverse key order has no effect on the average; it only changes the order in which
        // entries are visited.
        TreeMap<Long, Double> trendData = new TreeMap<>(Collections.reverseOrder());

        SelectQuery sql = ELALFUtil.getSelectQueryForLF(type, collectorType, null);
        DataObject doo = PersistenceDBUtil.getPersistence().get(sql);
        Iterator lfIter = doo.getRows("ELALFTrend");

        while (lfIter.hasNext()) {
            Row lfRow = (Row) lfIter.next();
            long time = (long) lfRow.get("TIME");
            // Resetting value makes each row convert only its own count before it is merged into
            // its day.
            value = 0d;
            if (time >= fromTime) {
                value += ((Long) lfRow.get("TOTAL_COUNT")).doubleValue();
                value = value * 1000 / (24 * 60 * 60 * 1000); // In EPS
                if (trendData.get(time) != null) {
                    trendData.put(time, trendData.get(time) + value);
                } else {
                    trendData.put(time, value);
                }
            }
        }

        // Calculate average only for the collected dates
        if (collectedDates != null) {
            // Dates with no stored data are skipped, not counted as zero, so they do not pull the
            // average down.
            for (int index = 0; index < collectedDates.length(); index++) {
                Double perDayEPS = trendData.get((Long) collectedDates.get(index));

                if (perDayEPS != null) {
                    eps += perDayEPS;
                    count++;
                }
            }
        } else {
            for (Map.Entry<Long, Double> entry : trendData.entrySet()) {
                eps += entry.getValue();
                count++;
            }
        }

        // This guard avoids 0/0 when no days matched; an all-zero set of matched days also returns
        // 0.
        if (eps != 0.0) {
            return eps / count;
        }
        return eps;
    }
}
