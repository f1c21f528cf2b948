/*
 * Holds one notification profile's settings and decides whether a parsed log should raise an
 * alert. isCriteriaMatched checks enabled status, the daily alert cap, host or host group
 * membership and the trigger hour, then the JSON criteria, and last a per-host occurrence
 * threshold. That threshold is either a fixed count within a time window or a smart threshold
 * fetched from SmartThresholdUtil. Matched logs wait per host in a time-ordered multimap; when the
 * threshold fires they are written to the alerts index and a reference to them is put back into
 * the triggering log map. Host-to-group, app-to-group and app-to-host lookups are static maps
 * shared by every profile, loaded at class load and reloaded on a miss.
 */
package com.adventnet.sa.server.nf;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.DepartmentUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;
import com.calvodex.ads.fw.anomalydetection.SmartThreshold.SmartThresholdUtil;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.incident.rule.ELAIncidentRuleHandler;
import com.calvodex.itsf.common.logformats.handler.LogFormatHandler;
import com.calvodex.itsf.common.util.JSONUtil;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.ela.logsearch.criteria.JSONCriteriaHandler;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.FastDateFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

public class CustomAlertProfile { //Alias - Notification Profile
    private static final Logger LOGGER = Logger.getLogger(CustomAlertProfile.class.getName());
    /**
     * Device ids the profile targets, compared with the log's device id in isHostCritMatched.
     */
    private HashSet<Long> profileHosts = null;
    private HashSet<Long> profileHostGroups = null;
    private JSONCriteriaHandler jsonHandler = null;
    private boolean notifEnabled = Boolean.FALSE;
    /**
     * Shared by all instances and filled from HostGroupMapping; entries are only added or
     * overwritten here, so a host moved to another group picks up its new group on the next
     * reload.
     */
    private static Map<Long, Long> hostToGroupMap = new HashMap<>();
    /**
     * Keyed by FORMAT_CONFIG_ID of a configured log format and filled by
     * populateAppResourceDetails, as is appToHostMap below.
     */
    private static Map<Long, Long> appToGroupMap = new HashMap<>(); 
    private static Map<Long, Long> appToHostMap = new HashMap<>(); 
    private boolean isAS400Profile = Boolean.FALSE;
    private boolean isDefaultProfile = Boolean.FALSE;
    private boolean isCorrelationProfile = Boolean.FALSE;
    private boolean isDefaultAlertProfile = Boolean.FALSE;
    private boolean isUEBALogForwarderProfile = Boolean.FALSE;
    /**
     * Stays -1 unless set; -2 selects smart threshold, 1 alerts on every match, values above 1
     * need that many matches within configuredThresholdDuration, and other values of zero or less
     * make every log fail the threshold step.
     */
    private int configuredThresholdLimit = -1;
    /**
     * Window in milliseconds; a negative value makes hasThresholdReached return false for every
     * log.
     */
    private long configuredThresholdDuration = 600000; //10 minutes
    private int configuredThresholdDurationinMinutes = 10;
    /**
     * 0 means any hour, 1 work hours, 2 non-work hours and 3 the custom hour list; any other value
     * matches no hour.
     */
    private int triggerTime = 0;
    /**
     * Set from the first and last custom hour in setTriggerHours and passed to the smart threshold
     * lookup; stays -1 when no custom hours were set.
     */
    private int triggerTimeStartHour = -1;
    private int triggerTimeEndHour = -1;
    //for each devices
    private HashMap<Long, TreeMultimap<Long, JSONObject>> hostBasedRunningTimeVsThresholdAlertsMap = null;
    /**
     * Alerts raised today, compared with NotificationManager's daily maximum to set
     * isAlertPerDayLimitReached, which makes isCriteriaMatched reject every log until the count is
     * reset or the limit changes.
     */
    private AtomicInteger alertsTriggeredInADay = new AtomicInteger();
    private AtomicBoolean isAlertPerDayLimitReached = new AtomicBoolean(FALSE);
    private ArrayList<Integer> customTriggerHours = null;
    /**
     * Passed to the criteria handler and appended to indexed document ids; 0 until setNotifId
     * runs.
     */
    private Long notifId = 0l;
    private static final Pattern INTEGER = Pattern.compile("\\d+");
    /**
     * All seven days, so the smart threshold lookup considers every weekday.
     */
    private static DayOfWeek[] daysForSmartThreshold = {DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY, DayOfWeek.FRIDAY, DayOfWeek.SATURDAY, DayOfWeek.SUNDAY};

    static {
        // Runs once at class load, so the shared maps and incident rules are loaded before any
        // profile checks a log.
        populateHostToGroupMap();
    }

    public CustomAlertProfile(int thresholdCount, long thresholdDurationInMillis, int triggerTime, int alertsTriggeredCount) {
        profileHosts = new HashSet<>();
        profileHostGroups = new HashSet<>();
        configuredThresholdLimit = thresholdCount;
        configuredThresholdDuration = thresholdDurationInMillis;
        // Integer division truncates, e.g. 90000 ms gives 1 minute; this minute value feeds the
        // smart threshold lookup.
        configuredThresholdDurationinMinutes = (int) (thresholdDurationInMillis / (60 * 1000L));
        this.triggerTime = triggerTime;
        hostBasedRunningTimeVsThresholdAlertsMap = new HashMap<>();
        customTriggerHours = new ArrayList<>();
        // Restores a count carried in by the caller and blocks the profile at once if that count
        // already reaches the daily maximum.
        alertsTriggeredInADay.set(alertsTriggeredCount);
        if(alertsTriggeredCount >= NotificationManager.getInstance().getMaximumAlertsCanBeTriggeredPerDay()){
            isAlertPerDayLimitReached.set(TRUE);
        }
        
    }

    /**
     * Clears hosts, groups, custom hours and the per-host buffers of matched logs, so any partial
     * threshold progress is lost. Enabled, AS400, default and correlation flags go back to false,
     * while the default alert and UEBA flags, the daily count and notifId are kept. Callers must
     * set hosts, status and flags again afterwards.
     */
    public void updateCustomProfile(int thresholdCount, long thresholdDurationInMillis, int triggerTime) {
        LOGGER.log(Level.INFO, "Updating custom alert profile for : {0}", notifId);
        profileHosts = new HashSet<>();
        profileHostGroups = new HashSet<>();
        configuredThresholdLimit = thresholdCount;
        configuredThresholdDuration = thresholdDurationInMillis;
        configuredThresholdDurationinMinutes = (int) (thresholdDurationInMillis / (60 * 1000L));
        this.triggerTime = triggerTime;
        hostBasedRunningTimeVsThresholdAlertsMap = new HashMap<>();
        customTriggerHours = new ArrayList<>();
        notifEnabled = Boolean.FALSE;
        isAS400Profile = Boolean.FALSE;
        isDefaultProfile = Boolean.FALSE;
        isCorrelationProfile = Boolean.FALSE;
    }
    
    /**
     * Reloads host-to-group pairs, then app mappings, then incident rules. A failure in one step
     * is printed or logged and the later steps still run. Called at class load and whenever a
     * group lookup misses.
     */
    public static void populateHostToGroupMap(){
        LOGGER.log(Level.INFO, "Populating hostToGroupMap");
        Table table = Table.getTable("HostGroupMapping");
        SelectQueryImpl sql = new SelectQueryImpl(table);
        Column colHM = Column.getColumn("HostGroupMapping","*");
        sql.addSelectColumn(colHM);
        try {
            DataObject hostGroupMapDO = PersistenceDBUtil.getPersistence().get(sql);
            Iterator hgMappingItr = hostGroupMapDO.getRows("HostGroupMapping");
            while (hgMappingItr.hasNext()) {
                Row row = (Row) hgMappingItr.next();
                hostToGroupMap.put((Long) row.get("HOSTID"), (Long) row.get("GROUPID"));
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        populateAppResourceDetails();
        try{
            ELAIncidentRuleHandler.refreshIncidentRules();
        }catch(DataAccessException e){
            LOGGER.log(Level.SEVERE, "Exception while refreshing incident rules : ", e);
        }
        
    }
    
    private static void populateAppResourceDetails(){
        // Starts from the application query and inner-joins configured log formats and
        // HostGroupMapping, so apps whose device has no group row end up in neither app map.
        SelectQueryImpl selectQuery = LogFormatHandler.getApplicationSQ(false, null, null);
        selectQuery.addJoin(new Join("ELALogFormatDetails", "ELAConfiguredLogFormats", new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "HostGroupMapping", new String[]{"DEVICE_ID"}, new String[]{"HOSTID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
        selectQuery.addSelectColumn(Column.getColumn("HostGroupMapping", "*"));
        try{
            DataObject applnDO = PersistenceDBUtil.getPersistence().get(selectQuery);
            Iterator itr = applnDO.getRows("ELAConfiguredLogFormats");
            while (itr.hasNext()) {
                Row appRow = (Row) itr.next();
                Long appId = (Long) appRow.get("FORMAT_CONFIG_ID");
                Long hostId = (Long) appRow.get("DEVICE_ID");
                appToHostMap.put(appId, hostId);
                // Gets the HostGroupMapping row joined to this format row, relying on the inner
                // join to give each format a group row.
                Row hgmappingRow = applnDO.getRow("HostGroupMapping", appRow);
                Long groupId = (Long) hgmappingRow.get("GROUPID");
                appToGroupMap.put(appId, groupId);
            }
        }catch(Exception exp){
            LOGGER.log(Level.SEVERE, "Exception while populating ElACOnfiguredLogFormats Details method(populateAppResourceDetails) : ", exp);
        }
    }

    /**
     * A miss reloads the app maps once; the result is still null if the app id is unknown after
     * the reload.
     */
    public static Long getHostIdForAppId(Long appId) {
        Long hId = appToHostMap.get(appId);
        if (hId == null) {
            populateAppResourceDetails();
            hId = appToHostMap.get(appId);
        }
        return hId;
    }

    public boolean isAS400Profile() {
        return isAS400Profile;
    }

    public void setNotificationStatus(int statusIntVal) {
        // Only 1 enables the profile; any other value disables it.
        notifEnabled = (statusIntVal == 1) ? true : false;
    }
    
    public void removeConfiguredHost(long hostId){
        profileHosts.remove(hostId);
    }

    public void setNotifId(long notifId) {
        this.notifId = notifId;
    }

    public long getNotifId() {
        return notifId;
    }

    public int getConfiguredThresholdLimit() {
        return this.configuredThresholdLimit;
    }

    public String getJsonCriteriaString() {
        return this.jsonHandler.getJSONString();
    }
    
    public void deleteProfile() {
        jsonHandler.deleteProfileClass();
    }

    /**
     * The first and last entries become the start and end hours, so the list is expected in order
     * and non-empty; an empty list throws IndexOutOfBoundsException. The caller's list object
     * itself is stored, so later changes to it affect matching.
     */
    public void setTriggerHours(ArrayList<Integer> triggerHours) {
        customTriggerHours = triggerHours;
        triggerTimeStartHour = customTriggerHours.get(0);
        triggerTimeEndHour = customTriggerHours.get(customTriggerHours.size()-1);
    }

    /**
     * Example: with triggerTime 3 and custom hours [9, 10, 11], hour 10 matches and hour 12 does
     * not.
     */
    public boolean isTriggerTimeMatched(Integer hour) {
        switch (triggerTime) {
            case 1:
                if (DepartmentUtil.getWorkHourList().contains(hour)) {
                    return TRUE;
                }
                break;

            case 2:
                if (DepartmentUtil.getNonWorkHourList().contains(hour)) {
                    return TRUE;
                }
                break;
            case 3:
                if (customTriggerHours.contains(hour)) {
                    return TRUE;
                }
                break;
            default:
                break;
        }
        return FALSE;
    }

    public boolean isSmartThreshold() {
        // -2 is the sentinel value for smart threshold.
        return configuredThresholdLimit == -2;
    }

    public int getConfiguredThresholdDurationinMinutes() {
        return configuredThresholdDurationinMinutes;
    }

    public void setDefaultProfile() {
        this.isDefaultProfile = Boolean.TRUE;
    }

    public void setCorrelationProfile() {
        this.isCorrelationProfile = Boolean.TRUE;
    }

    public boolean isDefaultProfile() {
        return isDefaultProfile;
    }
    
     public void setDefaultAlertProfile() {
        this.isDefaultAlertProfile = Boolean.TRUE;
    }

    public boolean isDefaultAlertProfile() {
        return isDefaultAlertProfile;
    }

    public boolean isCorrelationProfile() {
        return isCorrelationProfile;
    }

    public boolean isUEBALogForwarderProfile() {
        return isUEBALogForwarderProfile;
    }

    public void setUEBALogForwarderProfile() {
        this.isUEBALogForwarderProfile = Boolean.TRUE;
    }

    HashSet<Long> getProfileHosts() {
        return profileHosts;
    }

    HashSet<Long> getProfileHostGroups() {
        return profileHostGroups;
    }

    public void setProfileHosts(HashSet hosts) {
        this.profileHosts = hosts;
    }

    public void resetProfileHosts() {
        profileHosts = new HashSet<Long>();
    }

    public void setProfileHostGroups(HashSet hostGroups) {
        this.profileHostGroups = hostGroups;
    }

    /**
     * On a parse error the exception is printed and the profile keeps its old criteria.
     */
    public void addJsonCriteriaStr(String jsonStr) {
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            addJsonCriteriaObject(jsonObj);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    public void markAS400Profile(boolean status) {
        isAS400Profile = status;
    }

    /**
     * The first call builds the handler with notifId as it stands, 0 if setNotifId has not run.
     * Later calls update the criteria only when JSONCriteriaHandler's class mapping has no entry
     * for notifId; otherwise the call changes nothing. Synchronized so two callers on one profile
     * cannot both create a handler.
     */
    public synchronized void addJsonCriteriaObject(JSONObject jsonObj) {
        try {
            if (jsonHandler == null) {
                LOGGER.log(Level.FINE, "Creating new class for : {0}", notifId);
                jsonHandler = new JSONCriteriaHandler(jsonObj, notifId);
            } else if (!JSONCriteriaHandler.alertProfileToClassMapping.containsKey(notifId)) {
                LOGGER.log(Level.FINE, "Updating existing class for : {0}", notifId);
                jsonHandler.updateCriteria(jsonObj);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Criteria first, threshold second: short-circuit evaluation keeps a log that fails the
     * criteria out of the threshold buffer. Correlation, default alert and UEBA forwarder profiles
     * do not count toward the daily cap.
     */
    private boolean checkCommonAlertProfile(Map log, Long deviceID, Long logTime) {
        boolean matched = jsonHandler.isCriteriaMatched(log);
        matched = matched && hasThresholdReached(deviceID, logTime, log); //Where Threshold Decides If Alert Needs To Be Raised or Not For A Devices

        if (matched) {
            LOGGER.log(Level.FINER, "Given Notification Criteria matched = true - for - {0}", this);
            if (!isCorrelationProfile() && !isDefaultAlertProfile() && !isUEBALogForwarderProfile()) {
                int alertTriggeredCount = alertsTriggeredInADay.incrementAndGet();
                setAlertPerDayIfLimitReached(alertTriggeredCount);
            }
        }
        return matched;
    }
    
    /**
     * Zeroes the daily count and unblocks the profile.
     */
    public void resetAlertTriggeredPerDay(){
        alertsTriggeredInADay.set(0);
        isAlertPerDayLimitReached.set(FALSE);
    }
    
    /**
     * Re-checks the cap against the current count: with 50 alerts already raised, a new limit of
     * 60 unblocks the profile and a limit of 50 blocks it.
     */
    public void changeAlertLimit(int value){
        if(value > alertsTriggeredInADay.get()){
            isAlertPerDayLimitReached.set(FALSE);
        }else{
            isAlertPerDayLimitReached.set(TRUE);
            LOGGER.log(Level.INFO, "NotifID -> {0} --> alertsTriggredInADay -> {1}, isAlertPerDayLimitReached -> {2}", new String[]{String.valueOf(notifId),String.valueOf(alertsTriggeredInADay),String.valueOf(isAlertPerDayLimitReached)});
        }
    }
    
    /**
     * Adds one to the daily count from outside the matching path and applies the same cap check.
     */
    public void incrementAlertTriggerCount(){
        setAlertPerDayIfLimitReached(alertsTriggeredInADay.incrementAndGet());
    }
    
    public boolean isAlertTriggerLimitReached(){
        return isAlertPerDayLimitReached.get();
    }
    
    /**
     * Only ever sets the flag; clearing it is left to resetAlertTriggeredPerDay and
     * changeAlertLimit.
     */
    private void setAlertPerDayIfLimitReached(int alertTriggeredCount){
        if(alertTriggeredCount >= NotificationManager.getInstance().getMaximumAlertsCanBeTriggeredPerDay()){
            isAlertPerDayLimitReached.set(TRUE);
        }
    
    }

    public int getAlertTriggeredCount(){
        return alertsTriggeredInADay.get();
    }

    /**
     * hourOnlyFormat must render only the hour digits, since its output is parsed with
     * Integer.valueOf.
     */
    public boolean isCriteriaMatched(Map log, Long deviceID, Long logTime, FastDateFormat hourOnlyFormat) {
        if (notifEnabled && jsonHandler != null && !isAlertPerDayLimitReached.get()) {
            //Profile Is Enabled

            //Correlation and UEBA log forwarder profiles skip the host and host group checks
            if (!isCorrelationProfile && !isUEBALogForwarderProfile && (profileHostGroups.isEmpty() || !isHostGroupCritMatched(deviceID, log))
                    && (profileHosts.isEmpty() || !isHostCritMatched(deviceID, log))) {
                // Unless the profile is a correlation or UEBA forwarder profile, the log must
                // match a configured group or a configured host; an empty set counts as no match,
                // so a profile with neither hosts nor groups rejects every log here.
                return Boolean.FALSE;
            }

            //TriggerTime Same For All Host Group Profile
            if (triggerTime != 0) {
                // The hour comes from the log's own time, not the current clock.
                int hour = Integer.valueOf(hourOnlyFormat.format(logTime));
                if (!isTriggerTimeMatched(hour)) {
                    return Boolean.FALSE;
                }
            }

            return checkCommonAlertProfile(log, deviceID, logTime);
        }
        return Boolean.FALSE;
    }

    /**
     * Logs carrying a HOSTID key are looked up as hosts, others as applications, with deviceId
     * used as the host or app id to match.
     */
    private boolean isHostGroupCritMatched(Long deviceId, Map log) {
        boolean status;
        if (log.containsKey("HOSTID")) {
            status = getHostGroupMatchingStatus(hostToGroupMap, deviceId);
        } else {
            status = getHostGroupMatchingStatus(appToGroupMap, deviceId);
        }
        LOGGER.log(Level.FINER, "isHostGroupCritMatched -> {0} for Input Log -> {1}", new Object[]{status, log});
        return status;
    }

    private boolean isHostCritMatched(Long deviceId, Map log) {
        boolean status = Boolean.FALSE;
        if (deviceId != null && profileHosts.contains(deviceId)) {
            status = Boolean.TRUE;
        }
        LOGGER.log(Level.FINER, "isHostCritMatched -> {0} for Input Log -> {1}", new Object[]{status, log});
        return status;
    }

    /**
     * A miss reloads all shared maps and incident rules before retrying once; an id that still has
     * no group returns false.
     */
    private boolean getHostGroupMatchingStatus(Map<Long, Long> map, Long hostOrAppId) {
        Long groupId = map.get(hostOrAppId);
        if(groupId == null){
            populateHostToGroupMap();
            groupId = map.get(hostOrAppId);
        }
        if ( groupId != null && profileHostGroups.contains(groupId)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
    
    /**
     * Writes the buffered logs to the alerts index and links them from the triggering log. When
     * limit is positive only the newest limit entries are written: with 8 buffered and limit 5,
     * startFrom is 3 and the three oldest are skipped. The from and to range still covers the
     * whole buffer.
     */
    private void indexMatchedData(TreeMultimap<Long, JSONObject> criteriaMatchedTimeVsLogMap, Map log, int thresholdCount, int limit){
        try{
            JSONObject thrObj = new JSONObject();
            thrObj.put("from", criteriaMatchedTimeVsLogMap.keySet().first());
            thrObj.put("to", criteriaMatchedTimeVsLogMap.keySet().last());
            JSONArray thrArr = new JSONArray();
            int startFrom = 0;
            if (limit > 0) {
                int size = criteriaMatchedTimeVsLogMap.size();
                startFrom = Math.max(0, size - limit);
            }
            int i = 0;
            for (Long logTimeInMap : criteriaMatchedTimeVsLogMap.keySet()) {
                for (JSONObject logJsonInMap : criteriaMatchedTimeVsLogMap.get(logTimeInMap)) {
                    if (++i <= startFrom) {
                        continue;
                    }
                    // The index is chosen separately for each entry from its log time.
                    String indexName = LogIndexer.getIndexName(DAEUtils.IndexType.ALERTINDEX, "alerts_", logTimeInMap);
                    // A log without a UUID gets a random one; appending notifId keeps ids distinct
                    // when the same log fires several profiles.
                    String uuid = (String) logJsonInMap.optString("UUID", null);
                    if (uuid == null) {
                        uuid = UUID.randomUUID().toString();
                    }
                    String docId = uuid + "$" + notifId;
                    logJsonInMap.put("ESID", docId);
                    LogIndexer.indexRecord(indexName, logJsonInMap.toString());
                    thrArr.put(indexName + "###" + docId);
                }
            }
            thrObj.put("id", thrArr);
            // The triggering log map gets the profile id, the threshold used and a JSON string
            // with the time range and the index and document id of each written entry.
            log.put("thresholdAlertId", notifId.toString());
            log.put("configuredThreshold", thresholdCount);
            log.put("thresholdData", thrObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Cleared even when building the JSON fails, so the next count starts from empty.
        criteriaMatchedTimeVsLogMap.clear();
    }
    
    /**
     * The log is buffered before the decision so it is included when the alert fires.
     */
    public boolean checkForSmartThreshold(TreeMultimap<Long, JSONObject> criteriaMatchedTimeVsLogMap, Long hostId, long logTime, Map log) {
        Event event = new Event();
        event.put("TIME", Long.toString(logTime));
        // Passes the window in whole minutes, the custom hour range (-1 when unset) and all
        // weekdays; the returned object supplies isThresholdAnomaly and thresholdCount.
        JSONObject smartThresholdResult = SmartThresholdUtil.getThresholdCount(event, this.notifId, hostId,
                this.configuredThresholdDurationinMinutes, this.triggerTimeStartHour, this.triggerTimeEndHour, daysForSmartThreshold, TRUE);
        boolean status = smartThresholdResult.optBoolean("isThresholdAnomaly");
        
        checkAndAddLogToThresholdMap(criteriaMatchedTimeVsLogMap, logTime, log);
        if (status) {
            int thresholdCount = smartThresholdResult.optInt("thresholdCount");
            LOGGER.log(Level.FINER, "Alert matched for smartThreshold with thresholdCount: {0}", thresholdCount);
            // Writes at most the newest min(thresholdCount, system limit) entries, e.g.
            // thresholdCount 40 with a system limit of 25 writes 25.
            indexMatchedData(criteriaMatchedTimeVsLogMap, log, thresholdCount, Math.min(thresholdCount, AlertUtil.getSystemThresHoldLimit()));
        } else {
            // No anomaly: keep only entries within one window of the newest time. Example: newest
            // 1000000 ms and window 600000 drops every time below 400000.
            long lastTime = criteriaMatchedTimeVsLogMap.keySet().last();
            long topTime = lastTime - this.configuredThresholdDuration;
            criteriaMatchedTimeVsLogMap.keySet().removeIf(time -> time < topTime);
            // Then cap the buffer at the system limit by dropping the oldest extra entries.
            if (criteriaMatchedTimeVsLogMap.size() > AlertUtil.getSystemThresHoldLimit()) {
                int extraEntriesCount = criteriaMatchedTimeVsLogMap.size() - AlertUtil.getSystemThresHoldLimit();
                removeTreeMultiMapObjects(criteriaMatchedTimeVsLogMap, extraEntriesCount);
            }
        }
        return status;
    }
    
    /**
     * Iterates a copy so entries can be removed from the original without disturbing the loop;
     * keys ascend, so the oldest entries go first. Example: removalCount 2 with times [10, 10, 20]
     * removes both entries at 10.
     */
    private void removeTreeMultiMapObjects(TreeMultimap<Long, JSONObject> treeMultiMap, int removalCount) {
        TreeMultimap<Long, JSONObject> treeMultiMapCloned = TreeMultimap.create(Ordering.natural(), Comparator.comparing(Object::hashCode));
        treeMultiMapCloned.putAll(treeMultiMap);
        outerLoop:  
        for (Long key : treeMultiMapCloned.keySet()) {
            for (JSONObject value : treeMultiMapCloned.get(key)) {
                if (removalCount > 0) {
                    treeMultiMap.remove(key, value);
                    removalCount--;
                }
                if (removalCount == 0) {
                    break outerLoop;
                }
            }
        }
    }
    
    /**
     * Adds the log as a JSON copy under its time and reports the span the buffer covers including
     * this log, plus which end to drop later. Example: buffer times 100 to 500; a log at 50 gives
     * span 450 and REMOVEFIRST false, a log at 700 gives span 600 and REMOVEFIRST true, a log at
     * 300 gives span 400.
     */
    public JSONObject checkAndAddLogToThresholdMap (TreeMultimap<Long, JSONObject> criteriaMatchedTimeVsLogMap, long logTime, Map log) {
        long treeSetStartTime = logTime;
        long treeSetEndTime = logTime;
        boolean removeFirstEntry = true;
        if (!criteriaMatchedTimeVsLogMap.isEmpty()) {
            treeSetStartTime = criteriaMatchedTimeVsLogMap.keySet().first();
            treeSetEndTime = criteriaMatchedTimeVsLogMap.keySet().last();
            if (logTime < treeSetStartTime) {
                treeSetStartTime = logTime;
                removeFirstEntry = false;
            } else if (logTime > treeSetEndTime) {
                treeSetEndTime = logTime;
            }
        }
        long treeSetDiff = treeSetEndTime - treeSetStartTime;
        JSONObject logJson = new JSONObject();
        JSONUtil.putMap(logJson, log);
        // Marks logs that belong to a grouped threshold alert rather than a single-match alert.
        if (isSmartThreshold() || configuredThresholdLimit > 1) {
            JSONUtil.putOpt(logJson, "isThresholdAlert", TRUE);
        }
        // Values at equal times are ordered by hash code, so a second log with the same time and
        // hash code is not added.
        criteriaMatchedTimeVsLogMap.put(logTime, logJson);
        JSONObject result = new JSONObject();
        result.put("REMOVEFIRST", removeFirstEntry);
        result.put("DIFFTIME", treeSetDiff);
        return result;

    }
    
    /**
     * Example with limit 3 and window 600000: logs at 0, 100000 and 700000 span 700000, too wide,
     * so time 0 is dropped; a log at 710000 spans 610000 and drops 100000; a log at 720000 leaves
     * 700000 to 720000, span 20000, so the threshold fires and the buffer is indexed and cleared.
     */
    public boolean checkForManualThreshold (TreeMultimap<Long, JSONObject> criteriaMatchedTimeVsLogMap, Long hostId, long logTime, Map log) {
        JSONObject addResult = checkAndAddLogToThresholdMap(criteriaMatchedTimeVsLogMap, logTime, log);
        long treeSetDiff = addResult.optLong("DIFFTIME");
        // A limit of 1 fires on every log; larger limits need at least that many buffered entries
        // whose span fits the window. Size counts entries, not distinct times.
        if (configuredThresholdLimit == 1 || (criteriaMatchedTimeVsLogMap.size() >= configuredThresholdLimit && treeSetDiff >= 0 && treeSetDiff <= configuredThresholdDuration)) {
        if(configuredThresholdLimit > 1){
            indexMatchedData(criteriaMatchedTimeVsLogMap, log, configuredThresholdLimit, -1);
        }
        else{
            LOGGER.log(Level.FINER, "Notification Threshold matched. Here the criteriaMatchedTimes = {0}", criteriaMatchedTimeVsLogMap);
            criteriaMatchedTimeVsLogMap.clear();
        }
            return TRUE;
        }

        if (criteriaMatchedTimeVsLogMap.size() >= configuredThresholdLimit) {
            // pollFirst and pollLast on the key view remove every entry at that time; when the new
            // log predates all buffered times, the latest time is dropped instead of the earliest.
            long removedTime = addResult.optBoolean("REMOVEFIRST", true) ? criteriaMatchedTimeVsLogMap.keySet().pollFirst() : criteriaMatchedTimeVsLogMap.keySet().pollLast();
            LOGGER.log(Level.FINER, "TimeSet not within configured duration eventhough occurrence reached.Removing the Time -> {0}", Long.valueOf(removedTime));
        }
        LOGGER.log(Level.FINER, "Atlast in isThresholdMatched(), status = {0} for HOSTID -> {1} && criteriaMatchedTimes = {2} && LogTime --> {3}", new Object[]{TRUE, hostId, criteriaMatchedTimeVsLogMap, Long.valueOf(logTime)});
        return Boolean.FALSE;
    }

    /**
     * Synchronized because the per-host HashMap and TreeMultimap buffers change on each call. A
     * buffer is created on first use for each host id, so each device counts toward the threshold
     * on its own, and a null hostId shares one buffer.
     */
    public synchronized boolean hasThresholdReached(Long hostId, long logTime, Map log) {
        boolean status = Boolean.FALSE;
        if (configuredThresholdDuration < 0) {
            return status;
        }

        TreeMultimap<Long, JSONObject> criteriaMatchedTimeVsLogMap = hostBasedRunningTimeVsThresholdAlertsMap.get(hostId);

        if (criteriaMatchedTimeVsLogMap == null) {
            criteriaMatchedTimeVsLogMap = TreeMultimap.create(Ordering.natural(), Comparator.comparing(Object::hashCode));
            hostBasedRunningTimeVsThresholdAlertsMap.put(hostId, criteriaMatchedTimeVsLogMap);
        }
        if (isSmartThreshold()) {
            return checkForSmartThreshold(criteriaMatchedTimeVsLogMap, hostId, logTime, log);
        }

        // Limits of 0 and -1, the unset default, never fire.
        if (configuredThresholdLimit <= 0) {
            return status;
        }
        return checkForManualThreshold(criteriaMatchedTimeVsLogMap, hostId, logTime, log);
    }

    @Override
    public String toString() {
        return "Hosts -> " + profileHosts + " && HostGroups -->" + profileHostGroups
                + " && Criteria --> " + jsonHandler.toString() + " && notifEnabled -> " + notifEnabled
                + " && ThresholdTimeMillis -> " + configuredThresholdDuration
                + " && Occurance Value -> " + configuredThresholdLimit;
    }
}
