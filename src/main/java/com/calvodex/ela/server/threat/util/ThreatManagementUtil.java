/*
 * Tags log records with threat-intelligence details when one of their IP, URL or domain values is
 * found in a threat feed. checkAndAddIsMaliciousFieldToLog is the entry point: it extracts
 * candidate values from the log, then takes one of two paths. If the primary store is available,
 * it looks the values up at once through getMaliciousData and writes THREAT_* fields into the map.
 * Otherwise it queues the log in the secondary store, with isMalicious and
 * updateIsMaliciousFieldToLog registered as the callbacks that later check and re-index it. Two
 * shared atomic counters record flagged and processed logs; the getAndReset methods push their
 * values into the METrackerThreatView table and zero them, and
 * resetMETrackerThreatViewCurrentDayCount rolls that table's NEXT_DAY_COUNT into
 * CURRENT_DAY_COUNT.
 */
package com.calvodex.ela.server.threat.util;

import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.sa.server.METrackerUtil;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ela.server.threat.ThreatManagementAPI;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.handler.L3CThreatAnalyticsConfigHandler;
import com.calvodex.ela.server.threat.config.ThreatConfigInfo;
import com.calvodex.ela.server.threat.constants.ThreatSourceValue;
import com.calvodex.ela.server.threat.data.ThreatSourceData;
import com.calvodex.ela.server.threat.data.ThreatSourceValueDataPair;
import com.calvodex.ela.server.threat.util.taxii.TAXIIServerUtils;
import com.calvodex.itsf.common.threat.analytics.ITSThreatConstants;
import com.zoho.za.dae.database.DBManager;
import com.zoho.za.dae.elastic.LogIndexer;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;

public class ThreatManagementUtil {

    private static final Logger LOGGER = Logger.getLogger(ThreatManagementUtil.class.getName());

    public static boolean enableAddHost = false;

    /**
     * Running totals shared by all callers across threads; THREAT_FLAGGED_COUNT grows in
     * addIsMaliciousFieldToLog and THREAT_PROCESSED_COUNT in checkAndAddIsMaliciousFieldToLog, and
     * each is zeroed only by its getAndReset method.
     */
    private static final AtomicInteger THREAT_FLAGGED_COUNT = new AtomicInteger(0);
    private static final AtomicInteger THREAT_PROCESSED_COUNT = new AtomicInteger(0);

    /**
     * Writes the match details into the log map in place and counts one flagged log. Nothing
     * happens for a null pair or for feed types other than IP, URL and DOMAIN. THREAT_SERVER is
     * set only when a server name was recorded on the value, and reputation and categories only
     * when feed data came with the match, so an import-feed hit adds just THREAT_SOURCE.
     */
    private static void addIsMaliciousFieldToLog(Map log, ThreatSourceValueDataPair threatSourceDataPair) {
        if (threatSourceDataPair != null) {
            switch (threatSourceDataPair.threatSourceValue.threatFeedType) {
                case IP:
                case URL:
                case DOMAIN:
                    log.put("THREAT_SOURCE", threatSourceDataPair.threatSourceValue.threatValue);
                    String serverName= threatSourceDataPair.threatSourceValue.serverName;
                    if(serverName != null){
                        log.put("THREAT_SERVER",serverName);
                    }
                    if (threatSourceDataPair.threatSourceData != null) {
                        Long reputation = threatSourceDataPair.threatSourceData.reputation;
                        if (reputation != null) {
                            log.put("THREAT_REPUTATION", reputation);
                        }
                        JSONArray categories = threatSourceDataPair.threatSourceData.categories;
                        if (categories != null) {
                            log.put("THREAT_CATEGORIES", categories);
                        }
                    }
                    THREAT_FLAGGED_COUNT.incrementAndGet();
                    return;
            }
        }
    }

    /**
     * Entry point for one log. On the synchronous path the map is changed in place, while on the
     * secondary-store path the fields are added later by the registered callback. The processed
     * counter is bumped on both paths but not when the method returns early.
     */
    public static void checkAndAddIsMaliciousFieldToLog(Map logToBeChecked) {
        try {
            // Because && binds tighter than ||, the log is skipped in two cases: when every TAXII
            // server is disabled, L3C analytics is off and the server is not a demo, or when the
            // log matches a blocked-traffic rule on its own. A JSONException from these checks is
            // only logged, and the log is then still processed.
            if (TAXIIServerUtils.isAllServerDisabled() && !L3CThreatAnalyticsConfigHandler.isL3CAnalyticsConfiguredAndEnabled() && !CommonUtil.isDemo()
                    || isTrafficBlockedEVents(logToBeChecked)) {
                return;
            }
        } catch (JSONException jsonException) {
            LOGGER.log(Level.SEVERE, "JSONException occurred while checking whether the ATA is configured and enabled.", jsonException);
        }
        Set<ThreatSourceValue> threatSourcesFromLog = ThreatManagementLogParser.getThreatSourcesFromLog(logToBeChecked, false, false);
        if (null == threatSourcesFromLog) {
            return;
        }
        if (ThreatManagementAPI.isPrimaryStoreAvailable()) {
            // Looks every extracted value up in parallel and keeps one non-null match; the
            // remaining values are not reported, so at most one set of THREAT_* fields is written
            // per log.
            ThreatSourceValueDataPair maliciousSourceInfo = threatSourcesFromLog
                    .parallelStream().map(threatSourceValue -> getMaliciousData(threatSourceValue))
                    .filter(threatSourceDataPair -> threatSourceDataPair != null).findFirst().orElse(null);
            addIsMaliciousFieldToLog(logToBeChecked, maliciousSourceInfo);
        } else {
            // The log is stored by its UUID and TIME strings so the callback can later rewrite the
            // same indexed record; isMalicious serves as the test and updateIsMaliciousFieldToLog
            // as the writer.
            ThreatManagementAPI.addLogToSecondaryStore(getUUIDFromLog(logToBeChecked), getTimeFromLog(logToBeChecked), threatSourcesFromLog);
            ThreatManagementAPI.tryRegisterMaliciousLogCallback(ThreatManagementUtil::isMalicious, (log, value) -> updateIsMaliciousFieldToLog(log, value));
        }
        THREAT_PROCESSED_COUNT.incrementAndGet();
    }

    /**
     * Returns true when any rule group from ThreatConfigInfo matches. A group matches only if, for
     * each of its keys, the log's value is in that key's list; e.g. a group {ACTION: [deny, drop]}
     * matches a log with ACTION=drop but not ACTION=allow. A group with no keys matches every log,
     * since result starts true. Log values are cast to String, so a non-string value under a rule
     * key throws ClassCastException.
     */
    private static boolean isTrafficBlockedEVents(Map logToBeChecked) {
        Map<String, Map<String, List<String>>> blockedEventsKeys = ThreatConfigInfo.getBlockedEventKeys();
        for (String conditionKey : blockedEventsKeys.keySet()) {
            Map<String, List<String>> conditions = blockedEventsKeys.get(conditionKey);
            boolean result = true;
            for(String eventkey : conditions.keySet()){
                String logValue = (String)logToBeChecked.get(eventkey);
                result =  result && conditions.get(eventkey).contains(logValue);
            }
            if(result){
                return true;
            }
        }
        return false;
    }

    /**
     * String.valueOf turns a missing TIME into the text "null" rather than a null reference;
     * getUUIDFromLog behaves the same way for UUID.
     */
    public static String getTimeFromLog(Map log) {
        return String.valueOf(log.get("TIME"));
    }

    public static String getUUIDFromLog(Map log) {
        return String.valueOf(log.get("UUID"));
    }

    /**
     * Returns the value paired with its feed data when flagged, or null when it is whitelisted,
     * not flagged or of another feed type. Checks run in order: whitelist, cloud analytics feed,
     * imported feeds, then STIX/TAXII servers, and the first hit wins. The passed value is
     * mutated: setServerName records the vendor name for an analytics hit or the TAXII server name
     * for a server hit, while an import-feed hit leaves it unchanged and carries no data.
     */
    public static ThreatSourceValueDataPair getMaliciousData(ThreatSourceValue threatSourceValue) {
        switch (threatSourceValue.threatFeedType) {
            case IP:
                try {
                    if (ThreatManagementAPI.isWhiteListed(threatSourceValue)) {
                        return null;
                    }
                    // IP and URL analytics lookups also run in demo mode; the DOMAIN branch below
                    // runs its lookup only when L3C analytics is enabled. The address is converted
                    // with IPtoCIDR.ip2long before the lookup.
                    if ((L3CThreatAnalyticsConfigHandler.isL3CAnalyticsConfiguredAndEnabled() || CommonUtil.isDemo())) {
                        ThreatSourceData ipThreatSourceData = ThreatManagementAPI.getIPDataInThreatAnalyticsFeeds(IPtoCIDR.ip2long(threatSourceValue.threatValue));
                        if (ipThreatSourceData != null) {
                            threatSourceValue.setServerName(ITSThreatConstants.ThreatTPIVendors.LOG360CLOUD.getVendorName());
                            return new ThreatSourceValueDataPair(threatSourceValue, ipThreatSourceData);
                        }
                    }
                    if (ThreatManagementAPI.isIPFlaggedInThreatImportFeeds(threatSourceValue.threatValue)) {
                        return new ThreatSourceValueDataPair(threatSourceValue, null);
                    }
                    String serverName = null;
                    if((serverName = ThreatManagementAPI.getSTIXTAXIIServerNameOfFlaggedIP(threatSourceValue.threatValue)) != null) {
                        threatSourceValue.setServerName(serverName);
                        return new ThreatSourceValueDataPair(threatSourceValue, null);
                    }
                } catch (Exception e) {
                    // Any exception in the try, including from the whitelist or analytics checks,
                    // falls back to the import-feed and TAXII checks alone, so the whitelist is
                    // not applied on this path; the URL and DOMAIN branches do the same.
                    if (ThreatManagementAPI.isIPFlaggedInThreatImportFeeds(threatSourceValue.threatValue)) {
                        return new ThreatSourceValueDataPair(threatSourceValue, null);
                    }
                    String serverName;
                    if((serverName = ThreatManagementAPI.getSTIXTAXIIServerNameOfFlaggedIP(threatSourceValue.threatValue)) != null) {
                        threatSourceValue.setServerName(serverName);
                        return new ThreatSourceValueDataPair(threatSourceValue, null);
                    }

                }
                break;
            case URL:
                try {
                    if (ThreatManagementAPI.isWhiteListed(threatSourceValue)) {
                        return null;
                    }
                    if ((L3CThreatAnalyticsConfigHandler.isL3CAnalyticsConfiguredAndEnabled() || CommonUtil.isDemo())) {
                        ThreatSourceData urlThreatSourceData = ThreatManagementAPI.getURLDataInThreatAnalyticsFeeds(threatSourceValue.threatValue);
                        if (urlThreatSourceData != null) {
                            threatSourceValue.setServerName(ITSThreatConstants.ThreatTPIVendors.LOG360CLOUD.getVendorName());
                            return new ThreatSourceValueDataPair(threatSourceValue, urlThreatSourceData);
                        }
                    }
                    if (ThreatManagementAPI.isURLFlaggedInThreatImportFeeds(threatSourceValue.threatValue)) {
                        return new ThreatSourceValueDataPair(threatSourceValue, null);
                    }
                    String serverName = null;
                    if((serverName = ThreatManagementAPI.getSTIXTAXIIServerNameOfFlaggedURL(threatSourceValue.threatValue)) != null) {
                        threatSourceValue.setServerName(serverName);
                        return new ThreatSourceValueDataPair(threatSourceValue, null);
                    }
                } catch (Exception e) {
                    if (ThreatManagementAPI.isURLFlaggedInThreatImportFeeds(threatSourceValue.threatValue)) {
                        return new ThreatSourceValueDataPair(threatSourceValue, null);
                    }
                    String serverName;
                    if((serverName = ThreatManagementAPI.getSTIXTAXIIServerNameOfFlaggedURL(threatSourceValue.threatValue)) != null){
                        threatSourceValue.setServerName(serverName);
                        return new ThreatSourceValueDataPair(threatSourceValue, null);
                    }
                }
                break;
            case DOMAIN:
                try {
                    if (ThreatManagementAPI.isWhiteListed(threatSourceValue)) {
                        return null;
                    }
                    if ((L3CThreatAnalyticsConfigHandler.isL3CAnalyticsConfiguredAndEnabled())) {
                        // Domains are looked up with the URL analytics method, and a hit is tagged
                        // with the same vendor name as IP and URL hits.
                        ThreatSourceData domainThreatSourceData = ThreatManagementAPI.getURLDataInThreatAnalyticsFeeds(threatSourceValue.threatValue);
                        if (domainThreatSourceData != null) {
                            threatSourceValue.setServerName(ITSThreatConstants.ThreatTPIVendors.LOG360CLOUD.getVendorName());
                            return new ThreatSourceValueDataPair(threatSourceValue, domainThreatSourceData);
                        }
                    }
                    if (ThreatManagementAPI.isDomainFlaggedInThreatImportFeeds(threatSourceValue.threatValue)) {
                        return new ThreatSourceValueDataPair(threatSourceValue, null);
                    }
                    String serverName = null;
                    if((serverName = ThreatManagementAPI.getSTIXTAXIIServerNameOfFlaggedDomain(threatSourceValue.threatValue)) != null) {
                        threatSourceValue.setServerName(serverName);
                        return new ThreatSourceValueDataPair(threatSourceValue, null);
                    }
                } catch (Exception e) {
                    if (ThreatManagementAPI.isDomainFlaggedInThreatImportFeeds(threatSourceValue.threatValue)) {
                        return new ThreatSourceValueDataPair(threatSourceValue, null);
                    }
                    String serverName = null;
                    if((serverName = ThreatManagementAPI.getSTIXTAXIIServerNameOfFlaggedDomain(threatSourceValue.threatValue)) != null) {
                        threatSourceValue.setServerName(serverName);
                        return new ThreatSourceValueDataPair(threatSourceValue, null);
                    }
                }
                break;
        }
        return null;
    }

    /**
     * Boolean counterpart of getMaliciousData, used as the secondary-store callback test. It
     * checks imported feeds and TAXII servers first and consults L3C analytics only when neither
     * flags the value. Unlike getMaliciousData, it ignores demo mode, sets no server name and
     * returns no feed data. Whitelisted values and other feed types give false, and an exception
     * falls back to the feed and TAXII checks without the whitelist.
     */
    public static boolean isMalicious(ThreatSourceValue threatSourceValue) {
        switch (threatSourceValue.threatFeedType) {
            case IP:
                try {
                    if (ThreatManagementAPI.isWhiteListed(threatSourceValue)) {
                        return false;
                    }
                    boolean isMalicious = (ThreatManagementAPI.isIPFlaggedInThreatImportFeeds(threatSourceValue.threatValue)) || (ThreatManagementAPI.getSTIXTAXIIServerNameOfFlaggedIP(threatSourceValue.threatValue) != null);
                    // The analytics lookup is made only when neither earlier check flagged the
                    // value, so the |= below can only turn false into true.
                    if (!isMalicious && L3CThreatAnalyticsConfigHandler.isL3CAnalyticsConfiguredAndEnabled()) {
                        ThreatSourceData ipThreatSourceData = ThreatManagementAPI.getIPDataInThreatAnalyticsFeeds(IPtoCIDR.ip2long(threatSourceValue.threatValue));
                        isMalicious |= ipThreatSourceData != null;
                    }
                    return isMalicious;
                } catch (Exception e) {
                    return (ThreatManagementAPI.isIPFlaggedInThreatImportFeeds(threatSourceValue.threatValue)) || (ThreatManagementAPI.getSTIXTAXIIServerNameOfFlaggedIP(threatSourceValue.threatValue) != null);
                }
            case URL:
                try {
                    if (ThreatManagementAPI.isWhiteListed(threatSourceValue)) {
                        return false;
                    }
                    boolean isMalicious = (ThreatManagementAPI.isURLFlaggedInThreatImportFeeds(threatSourceValue.threatValue)) || (ThreatManagementAPI.getSTIXTAXIIServerNameOfFlaggedURL(threatSourceValue.threatValue) != null);
                    if (!isMalicious && L3CThreatAnalyticsConfigHandler.isL3CAnalyticsConfiguredAndEnabled()) {
                        ThreatSourceData urlThreatSourceData = ThreatManagementAPI.getURLDataInThreatAnalyticsFeeds(threatSourceValue.threatValue);
                        isMalicious |= urlThreatSourceData != null;
                    }
                    return isMalicious;
                } catch (Exception e) {
                    return (ThreatManagementAPI.isURLFlaggedInThreatImportFeeds(threatSourceValue.threatValue)) || (ThreatManagementAPI.getSTIXTAXIIServerNameOfFlaggedURL(threatSourceValue.threatValue) != null);
                }
            case DOMAIN:
                try {
                    if (ThreatManagementAPI.isWhiteListed(threatSourceValue)) {
                        return false;
                    }
                    boolean isMalicious = (ThreatManagementAPI.isDomainFlaggedInThreatImportFeeds(threatSourceValue.threatValue)) || (ThreatManagementAPI.getSTIXTAXIIServerNameOfFlaggedDomain(threatSourceValue.threatValue) != null);
                    if (!isMalicious && L3CThreatAnalyticsConfigHandler.isL3CAnalyticsConfiguredAndEnabled()) {
                        ThreatSourceData domainThreatSourceData = ThreatManagementAPI.getURLDataInThreatAnalyticsFeeds(threatSourceValue.threatValue);
                        isMalicious |= domainThreatSourceData != null;
                    }
                    return isMalicious;
                } catch (Exception e) {
                    return  (ThreatManagementAPI.isDomainFlaggedInThreatImportFeeds(threatSourceValue.threatValue)) || (ThreatManagementAPI.getSTIXTAXIIServerNameOfFlaggedDomain(threatSourceValue.threatValue) != null);
                }
        }
        return false;
    }

    /**
     * Callback writer for logs held in the secondary store: adds the fields, then overwrites the
     * indexed record whose index is derived from the log's TIME and whose id is its UUID. An
     * IOException is only logged; the map keeps its new fields but the index does not.
     */
    private static void updateIsMaliciousFieldToLog(Map log, ThreatSourceValueDataPair threatSourceDataPair) {
        addIsMaliciousFieldToLog(log, threatSourceDataPair);
        try {
            LogIndexingAPI.updateIndexedRecord(LogIndexer.getIndexName(getTimeFromLog(log)), "logs", getUUIDFromLog(log), log);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to update log.  Info : ", e);
        }
    }

    /**
     * Records the current count in the tracker's NEXT_DAY_COUNT column, then returns the count and
     * zeroes it. getAndResetThreatProcessedCount does the same for the processed counter.
     */
    public static int getAndResetThreatFlaggedCount() {
        incrementMETrackerThreatViewCount("THREAT_FLAGGED_COUNT", Long.parseLong(THREAT_FLAGGED_COUNT.toString()));
        return THREAT_FLAGGED_COUNT.getAndSet(0);
    }

    public static int getAndResetThreatProcessedCount() {
        incrementMETrackerThreatViewCount("THREAT_PROCESSED_COUNT", Long.parseLong(THREAT_PROCESSED_COUNT.toString()));
        return THREAT_PROCESSED_COUNT.getAndSet(0);
    }


    /**
     * Keys in keys_nextDayCount update the NEXT_DAY_COUNT column and every other key updates
     * CURRENT_DAY_COUNT, in the row whose OPTION equals the key. Only the first count argument is
     * used; with none, the form of updateCount without an amount is called. A null key writes
     * nothing.
     */
    public static void incrementMETrackerThreatViewCount(String key, Long... count) {
        String keys_nextDayCount[] = new String[]{"THREAT_FLAGGED_COUNT", "THREAT_PROCESSED_COUNT"};
        if (key != null) {
            String countColumn = (Arrays.asList(keys_nextDayCount).contains(key)) ? "NEXT_DAY_COUNT" : "CURRENT_DAY_COUNT";
            HashMap<String, String> rowData = new HashMap<>();
            rowData.put("OPTION", key);
            if (count.length > 0) {
                METrackerUtil.getInstance().updateCount(rowData, "METrackerThreatView", countColumn, count[0]);
            } else {
                METrackerUtil.getInstance().updateCount(rowData, "METrackerThreatView", countColumn);
            }
        }
    }

    /**
     * Daily rollover for the two counter rows. Each row's NEXT_DAY_COUNT is read, copied to
     * CURRENT_DAY_COUNT and then set to 0, in that order so the value is read before it is
     * cleared. For example, NEXT_DAY_COUNT 42 becomes CURRENT_DAY_COUNT 42 and NEXT_DAY_COUNT 0. A
     * failure on one key is logged and the other key is still processed.
     */
    public static void resetMETrackerThreatViewCurrentDayCount() {
        String keys[] = new String[]{"THREAT_FLAGGED_COUNT", "THREAT_PROCESSED_COUNT"};
        for (String key : keys) {
            try {
                HashMap<String, Object> criteria = new HashMap<>();
                criteria.put("OPTION", key);
                Long previousDayCount = (Long) DBManager.getSingleResult("METrackerThreatView", new String[]{"OPTION", "NEXT_DAY_COUNT"}, DBManager.formCriteriaMap(criteria), null, "NEXT_DAY_COUNT");
                DBManager.executeUPDATEQuery("METrackerThreatView", DBManager.formCriteriaMap(criteria), "CURRENT_DAY_COUNT", previousDayCount);
                DBManager.executeUPDATEQuery("METrackerThreatView", DBManager.formCriteriaMap(criteria), "NEXT_DAY_COUNT", 0);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while updating the threatView currentDayCount with the value of nextDayCount column: ", e);
            }
        }
    }

    /**
     * Checks that a value has the shape its feed type expects. URL must match the whole pattern,
     * while IP, DOMAIN, CIDR and EMAIL use find, so a pattern match anywhere inside the value is
     * enough. Other feed types return false.
     */
    public static boolean isSourceRegexMatched(ThreatSourceValue threatSourceValue) {
        Matcher matcher;
        switch (threatSourceValue.threatFeedType) {
            case IP:
                matcher = ITSThreatConstants.IP_ADDRESS.matcher(threatSourceValue.threatValue);
                if (matcher.find()) {
                    return true;
                }
                break;
            case URL:
                matcher = ITSThreatConstants.URL_ADDRESS.matcher(threatSourceValue.threatValue);
                if (matcher.matches()) {
                    return true;
                }
                break;
            case DOMAIN:
                matcher = ITSThreatConstants.DOMAIN_ADDRESS.matcher(threatSourceValue.threatValue);
                if (matcher.find()) {
                    return true;
                }
                break;
            case CIDR:
                matcher = ITSThreatConstants.CIDR_PATTERN.matcher(threatSourceValue.threatValue);
                if (matcher.find()) {
                    return true;
                }
                break;
            case EMAIL:
                matcher = ITSThreatConstants.EMAIL_PATTERN.matcher(threatSourceValue.threatValue);
                if (matcher.find()) {
                    return true;
                }
        }
        return false;
    }
}
