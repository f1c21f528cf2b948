/*
 * Loads alert and notification profiles from the database, matches incoming log records against
 * the enabled ones, and routes each matched record to the alert, correlation or log-forwarder
 * queues. One lazily created instance holds the profile maps. init must run once to load settings,
 * profiles and host names, and it starts one AlertCriteriaChecker; a scheduled task then adds or
 * removes checkers as the disk-backed messenger queue grows or shrinks. Records reach matching
 * either directly through notify or from that queue, and both paths run preProcessLogData and
 * processLogData, which add the time, display name and optional IP country before matching. Other
 * methods keep the in-memory profiles, their host and group sets, smart-threshold models and
 * auto-add device mappings in step with database changes, and destroy stops the workers and saves
 * each profile's daily alert count.
 */
package com.adventnet.sa.server.nf;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.LaUtil;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sa.server.lc.Log;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.anomalydetection.SmartThreshold.SmartThresholdUtil;
import com.calvodex.ads.fw.anomalydetection.starter.AnomalyDetectionMLStarter;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.util.queue.Messenger;
import com.calvodex.ads.fw.util.queue.ObjectMessenger;
import com.calvodex.ela.server.common.alerts.AlertEditAndUpdateHandler;
import com.calvodex.ela.server.common.alerts.AlertsConstants;
import com.calvodex.ela.server.common.alerts.sigma.handler.SigmaAlertDataHandler;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.core.diagnostics.CorrelationDiagnosticsDataContainer;
import com.calvodex.ela.server.correlation.notification.CorrNFProfile;
import com.calvodex.ela.server.correlation.notification.CorrNFProfileHandler;
import com.calvodex.ela.server.correlation.util.AlertCriteriaAdapterUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.calvodex.ela.server.incident.rule.ELAIncidentRuleHandler;
import com.calvodex.ela.server.threat.util.ThreatManagementAlertUtil;
import com.calvodex.ela.server.threat.util.ThreatManagementUtil;
import com.calvodex.ela.server.ueba.UEBALogForwarderHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.zoho.za.dae.database.DBManager;
import com.zoho.za.ela.logsearch.criteria.JSONCriteriaHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.FastDateFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

public class NotificationManager {

    private static final Logger LOGGER = Logger.getLogger(NotificationManager.class.getName());
    /**
     * NotificationProfile per NOTIFID, filled by initProfiles and updateProfile. It also holds
     * TYPE -1002 and -1003 rows, which get no CustomAlertProfile.
     */
    private Map<Long, NotificationProfile> profileMap = new HashMap<>();
    /**
     * Cache of Hosts.HOST_ID to DISPLAY_NAME. initHostMap fills it, and preProcessLogData reads it
     * to decide whether a log's host is known.
     */
    public Map<Long, String> hostMap = new HashMap<>();
    /**
     * Volatile, so the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile NotificationManager instance = null;
    /**
     * Every loaded alert profile, enabled or not, keyed by NOTIFID. enabledProfile holds the
     * subset that is matched against logs.
     */
    private Map<Long, CustomAlertProfile> customProfiles = new ConcurrentHashMap<>();
    /**
     * Set to true by isIntegratedWithIntegratedSolutions when an INTEGSOLUTIONS product row
     * exists. It is never reset to false here, and loadAdmpURL reads it.
     */
    public static boolean isIntegratedWithIntegratedSolutions = Boolean.FALSE;
    /**
     * Two-digit hour pattern passed to each profile's isCriteriaMatched. FastDateFormat is
     * thread-safe, so all checker threads can share one instance.
     */
    private static final FastDateFormat HOUR_ONLY_FORMAT = FastDateFormat.getInstance("HH");

    /**
     * Static, although it is set through the instance setter. initAlertLimit replaces the default
     * from a system property.
     */
    private static int maximumAlertsCanBeTriggeredPerDay = 10_000; // default value 10000
    
    /**
     * Profiles with STATUS 1, the only ones processLogData tests. Entries are added in
     * addCustomAlertProfile and changeNotificationStatus, and removed on disable or delete.
     */
    private Map<Long, CustomAlertProfile> enabledProfile = new ConcurrentHashMap<>();
    
    /**
     * Cheap flag for isProfilesEnabled. Every method that changes enabledProfile recomputes it
     * from whether the map is empty.
     */
    private static AtomicBoolean isEnabledProfilesAvailable = new AtomicBoolean(FALSE);
    
    /**
     * Becomes true only at the end of init. Until then notify processes every record, whatever the
     * profile state.
     */
    private static final AtomicBoolean NOTIFICATION_PROFILES_INITIATED = new AtomicBoolean(FALSE);
    
    //Key- (specialAlertCn, status) -> 1 -> enabled, 2 -> disabled
    private static final ConcurrentHashMap<Integer,Integer> SPECIAL_ALERTS_VALIDATION_CHECKER = new ConcurrentHashMap<>();

    /**
     * Maps a special-alert ordinal to the substrings that mark a profile's JSON criteria as
     * needing that feature. fillSpecialAlertsData fills it during class initialisation.
     */
    private static Map<Integer, ArrayList<String>> specialAlertsCriteria = new HashMap<>();

    /**
     * Disk-backed queue, created in the constructor, that AlertCriteriaChecker threads poll.
     * adjustExecutors sizes the worker count from its depth.
     */
    private static Messenger<Hashtable> messenger;

    /**
     * Running checkers in start order. adjustExecutors removes only the last one and always keeps
     * at least one.
     */
    private static final List<AlertCriteriaChecker> PROCESSORS = new ArrayList<>();
    /**
     * These counters only feed the FINE-level log line written every two seconds by
     * printProcessedData. DATAPROCESSED counts only records queued for alerts.
     */
    private static final AtomicLong DATARECIVED = new AtomicLong(0);
    private static final AtomicLong DATAPROCESSED = new AtomicLong(0);
    private static final AtomicLong FAILEDTOPROCESS = new AtomicLong(0);
    /**
     * Overflow directory for the messenger, under the server.dir system property. If server.dir is
     * unset, the path begins with the text null.
     */
    private static final File CACHE_DIR = new File(System.getProperty("server.dir")+File.separator+"data"+ File.separator+"AlertDump");
    private static final int MAX_QUEUE_SIZE; // configured buffer size || 30000

    /**
     * Read when the class loads. It must stay declared above the static block at the end of the
     * class, which reads it, because static fields initialise in textual order.
     */
    private static final Map<String,String> CONFIGURATIONS = CommonUtil.getSysConfigurations(new String[]{"NotificationBufferSize","NotificationManagerThreads"});
    private static final String NOTIFICATION_QUQUE_SIZE = "NotificationBufferSize";
    private static final String NOTIFICATION_THREADS_COUNT = "NotificationManagerThreads";

    /**
     * Private so that getInstance is the only way to build the object. The static executors
     * already exist here, because the static block runs when the class loads, before any instance.
     */
    private NotificationManager() {
        // The messenger needs a directory. A plain file with the same name is deleted and a
        // directory made in its place, while an existing directory is kept as it is.
        if (!CACHE_DIR.exists()) {
            CACHE_DIR.mkdir();
        } else if (CACHE_DIR.isFile()) {
            CACHE_DIR.delete();
            CACHE_DIR.mkdir();
        }
        
        // Queue files live in CACHE_DIR as AlertRecord.dmp, and MAX_QUEUE_SIZE bounds the queue.
        messenger = (Messenger) new ObjectMessenger(CACHE_DIR.getAbsolutePath(), "AlertRecord.dmp",MAX_QUEUE_SIZE);
        
        // Logs the counters every two seconds after a one-second delay. This task runs from
        // construction onward, even before init.
        SCHEDULED_EXECUTOR_SERVICE.scheduleWithFixedDelay(()->{
            printProcessedData();
        }, 1, 2, TimeUnit.SECONDS);
    }

    private static final ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE;
    private static final int MAX_EXECUTORS;                     // Recent sysConfig value || processorCount.
    private static final ExecutorService ALERT_CHECKER_EXECUTOR_SERVICE;     //To run all the AlertCriteriaChecker threads

    /**
     * Double-checked locking: the unsynchronised check avoids taking the class lock on every call
     * once the instance exists.
     */
    public static NotificationManager getInstance() {
        if (instance == null) {
            synchronized (NotificationManager.class) {
                if (instance == null) {
                    instance = new NotificationManager();
                }
            }
        }
        return instance;
    }

    /**
     * Runs once from the static block. RESOLVE_IP is enabled (1) only if an enabled correlation
     * rule uses IP_COUNTRY; otherwise it is disabled (2). Profiles loaded later can switch it on
     * through setSpecialAlertStatus.
     */
    private static void fillSpecialAlertsData() {
        LOGGER.log(Level.INFO, "setting resolve ip to false");
        ArrayList<String> ipResolver = new ArrayList<>();
        ipResolver.add("BLACKLIST_VPNSOURCE_VALIDATOR");
        specialAlertsCriteria.put(AlertsConstants.SpecialAlertEnumerator.RESOLVE_IP.ordinal(), ipResolver);

        Criteria criteria = new Criteria(Column.getColumn("CorrRuleInfo", "STATUS"), CorrelationStatus.ENABLE.getValue(), 0);
        ArrayList<String> fieldList = (ArrayList<String>) CorrelationUtil.getFieldListForRule(criteria);
        if (fieldList.contains("IP_COUNTRY")) {

            LOGGER.log(Level.INFO, "IP_COUNTRY found in enabled correlation rule, hence enabling");
            SPECIAL_ALERTS_VALIDATION_CHECKER.put(AlertsConstants.SpecialAlertEnumerator.RESOLVE_IP.ordinal(), 1);
        } else {
            SPECIAL_ALERTS_VALIDATION_CHECKER.put(AlertsConstants.SpecialAlertEnumerator.RESOLVE_IP.ordinal(), 2);
        }
    }

    /**
     * Checks whether the profile's JSON criteria text contains any marker listed for
     * specialAlertKey. If so, it asks changeSpecialAlertStatus to apply the status to RESOLVE_IP,
     * stopping at the first marker found.
     */
    private void setSpecialAlertStatus(int specialAlertKey, CustomAlertProfile customAlertProfile, int status){
        ArrayList<String> criteriaList = specialAlertsCriteria.get(specialAlertKey);
        if(customAlertProfile != null && customAlertProfile.getJsonCriteriaString() != null && !customAlertProfile.getJsonCriteriaString().isEmpty()){
            for(String key:criteriaList){
                if(customAlertProfile.getJsonCriteriaString().contains(key)){
                    LOGGER.log(Level.INFO,"setting status: {0} for key: {1} is found",new Object[]{status,key});
                    changeSpecialAlertStatus(AlertsConstants.SpecialAlertEnumerator.RESOLVE_IP.ordinal(),status);
                    break;
                }
            }
        }
        
    } 
    
    /**
     * Turning on (any status other than 2) is always stored. Turning off (2) is ignored while an
     * enabled correlation rule uses IP_COUNTRY or any enabled profile's criteria contain
     * BLACKLIST_VPNSOURCE_VALIDATOR, so the lookup stays on as long as something needs it.
     */
    public void changeSpecialAlertStatus(int specialAlertChecker,int status){
        try {
            if (status == 2) {
                Criteria criteria = new Criteria(Column.getColumn("CorrRuleInfo", "STATUS"),
                        CorrelationStatus.ENABLE.getValue(), 0);
                ArrayList<String> fieldList = (ArrayList<String>) CorrelationUtil.getFieldListForRule(criteria);
                if(fieldList.contains("IP_COUNTRY")){
                    return;
                }
                for (Long notifid : enabledProfile.keySet()) {
                    CustomAlertProfile customAlertProfile = enabledProfile.get(notifid);
                    if (customAlertProfile != null && customAlertProfile.getJsonCriteriaString() != null
                            && !customAlertProfile.getJsonCriteriaString().isEmpty()) {
                        if (customAlertProfile.getJsonCriteriaString().contains("BLACKLIST_VPNSOURCE_VALIDATOR")) {
                            return;
                        }
                    }
                }
            }
            // Errors from the rule or profile lookups end up in the catch below and are only
            // logged, which leaves the previous status in place.
            SPECIAL_ALERTS_VALIDATION_CHECKER.put(specialAlertChecker, status);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "error occurred while changing special alert status. ",e);
        }
       
    }
    
    public int getMaximumAlertsCanBeTriggeredPerDay() {
        return maximumAlertsCanBeTriggeredPerDay;
    }

    public void setMaximumAlertsCanBeTriggeredPerDay(int maximumAlertsCanBeTriggeredPerDay) {
        NotificationManager.maximumAlertsCanBeTriggeredPerDay = maximumAlertsCanBeTriggeredPerDay;
    }
    
    /**
     * Reads ALERT_CREATION_LIMIT_PER_PROFILE, defaulting to 10000. A non-numeric value such as abc
     * throws NumberFormatException and sets 10000 again. The value is not checked against zero or
     * negatives.
     */
    public void initAlertLimit(){
        String alertCreationLimitPerProfile = System.getProperty("ALERT_CREATION_LIMIT_PER_PROFILE", "10000");
        try {
            setMaximumAlertsCanBeTriggeredPerDay(Integer.parseInt(alertCreationLimitPerProfile));
            LOGGER.log(Level.INFO, "Alert creation limit per profile is set to : {0}", alertCreationLimitPerProfile);
        } catch (NumberFormatException ex) {
            LOGGER.log(Level.SEVERE, "Exception thrown when getting ALERT_CREATION_LIMIT_PER_PROFILE : {0} so setting 10_000", alertCreationLimitPerProfile);
            setMaximumAlertsCanBeTriggeredPerDay(10_000);
        }
    }

    /**
     * Startup sequence; the order matters. The integration flag must be read before loadAdmpURL,
     * which fills the URL only when that flag is true. initProfiles runs before the
     * smart-threshold base models load, and it marks profiles with INIT_PROFILE so that their
     * smart thresholds are not configured yet. Profile counts and flags are set before
     * NOTIFICATION_PROFILES_INITIATED, and the first checker starts only after profiles exist.
     */
    public void init() throws IllegalAccessException {
        LOGGER.log(Level.INFO, "Init Notification Manager");
        new AnomalyDetectionMLStarter().configureMLModule();
        LOGGER.log(Level.INFO, "Anomaly Detection Machine Learning module configured successfully");
        NotifierSettings.getInstance().init();
        NotifierUtil.init();
        ELAIncidentRuleHandler.init();
        NotificationHandler.getInstance().init();
        NotificationListenerHandler.getInstance().init();
        IncidentToolConstants.getInstance().init();
        AlertEditAndUpdateHandler.init();
        new SigmaAlertDataHandler().deleteAllTempFiles();
        initAlertLimit();
        loadAlertProfileToClassMappingHashMap();
        isIntegratedWithIntegratedSolutions();
        loadAdmpURL();
        initProfiles();
        SmartThresholdUtil.loadSmartThresholdBaseModels();
        // Null loads every host into hostMap, so most lookups in preProcessLogData hit the cache.
        initHostMap(null);
        AtomicInteger corrprofile = new AtomicInteger(0);
        AtomicInteger customprofile = new AtomicInteger(0);
        AtomicInteger threatprofile = new AtomicInteger(0);
        AtomicInteger uebaLogForwarderProfile = new AtomicInteger(0);
        // These counters exist only for the log line below. Each enabled profile is counted once,
        // tested in the order correlation, default, UEBA log forwarder, then everything else.
        enabledProfile.forEach((notifId, profile) -> {
             if (profile.isCorrelationProfile()) {
                corrprofile.addAndGet(1);
            } else if (profile.isDefaultProfile()) {
                threatprofile.addAndGet(1);
            } else if(profile.isUEBALogForwarderProfile()){
                uebaLogForwarderProfile.addAndGet(1);
            } else {
                customprofile.addAndGet(1);
            }
        });
        isEnabledProfilesAvailable.set(!enabledProfile.isEmpty());
        LOGGER.log(Level.INFO, "Custom Alerts {0}, Correlation Alerts {1}, Threat Alerts {2}, UEBALogForwarder Alerts {3}", new Object[]{customprofile, corrprofile, threatprofile, uebaLogForwarderProfile});
        NOTIFICATION_PROFILES_INITIATED.set(TRUE);
        //Adjusting executors based on queue size
        addProcessor();
        // From here on, the worker count follows queue depth every two seconds; see
        // adjustExecutors.
        SCHEDULED_EXECUTOR_SERVICE.scheduleWithFixedDelay(() -> {
            adjustExecutors();
        }, 1, 2, TimeUnit.SECONDS);
    }

    /**
     * With a null deviceId the criteria stays null and all Hosts rows load. Otherwise only that
     * HOST_ID loads. Every row read goes into hostMap, and the return value is the display name
     * only when a row matches deviceId, so a null id or an unknown host returns null. Database
     * errors are printed and also give null.
     */
    private String initHostMap(Long deviceId) {
        String displayName = null;
        try {
            Criteria criteria = null;
            if (deviceId != null) {
                criteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), deviceId, 0);
            }
            DataObject hostDO = PersistenceDBUtil.getPersistence().get("Hosts", criteria);
            Iterator<Row> hostItr = hostDO.getRows("Hosts");
            while (hostItr.hasNext()) {
                Row hostRow = hostItr.next();
                Long hostId = (Long) hostRow.get("HOST_ID");
                String hostName = (String) hostRow.get("DISPLAY_NAME");
                if (hostId.equals(deviceId)) {
                    displayName = hostName;
                }
                hostMap.put(hostId, hostName);
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return displayName;
    }

    public boolean isProfilesEnabled(){
        return isEnabledProfilesAvailable.get();
    }

    /**
     * Init all the notification profiles for matching the message criteria
     */
    private void initProfiles() {
        try {
            String baseTable = "NotificationType";
            SelectQuery query = new SelectQueryImpl(new Table(baseTable));
            query.addSelectColumn(new Column(baseTable, "*"));
            query.addSelectColumn(new Column("HostNotification", "*"));
            query.addSelectColumn(new Column("HostGroupNotification", "*"));
            query.addSelectColumn(new Column("LAExpression", "*"));
            query.addSelectColumn(new Column("LACriteria2Expressions", "*"));
            query.addSelectColumn(new Column("CorrActionProfileMapping", "*"));
            query.addSelectColumn(new Column("CorrActionInfo", "*"));
            query.addSelectColumn(new Column("AlertsCreatedFromProfilePerDay", "*"));

            query.addJoin(new Join(baseTable, "HostNotification", new String[]{"NOTIFID"}, new String[]{"NOTIFID"}, 1));
            query.addJoin(new Join(baseTable, "HostGroupNotification", new String[]{"NOTIFID"}, new String[]{"NOTIFID"}, 1));
            query.addJoin(new Join(baseTable, "AlertsCreatedFromProfilePerDay", new String[]{"NOTIFID"}, new String[]{"ALERT_PROFILE_ID"}, 1));
            query.addJoin(new Join(baseTable, "CorrActionProfileMapping", new String[]{"NOTIFID"}, new String[]{"NOTIFID"}, 1));
            query.addJoin(new Join("CorrActionProfileMapping", "CorrActionInfo", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));
            String refTable1 = "LACriteria2Expressions";
            String refTable2 = "LAExpression";
            String[] baseJoinCol = {"NOTIFID"};
            String[] refJoinCol1 = {"CRIT_ID"};
            String[] refJoinCol2 = {"EXP_ID"};
            Join join3 = new Join(baseTable, refTable1, baseJoinCol, refJoinCol1, 1);
            Join join4 = new Join(refTable1, refTable2, refJoinCol2, refJoinCol2, 2);
            query.addJoin(join3);
            query.addJoin(join4);

            Criteria hostNotfnCrit = new Criteria(Column.getColumn("HostNotification", "HOSTID"), null, 1);
            Criteria hostGrpNotfnCrit = new Criteria(Column.getColumn("HostGroupNotification", "GROUPID"), null, 1);
            Criteria defaultCrit = new Criteria(Column.getColumn("NotificationType", "TYPE"), (long) -1000, 0);
            Criteria sigmaCrit = new Criteria(Column.getColumn("NotificationType", "TYPE"), (long) -1006, 0);
            Criteria defaultCorrCriteria = new Criteria(Column.getColumn("NotificationType", "TYPE"), (long) -1001, 0);
            Criteria defaultAlertCriteria = new Criteria(Column.getColumn("NotificationType", "TYPE"), (long) -1004, 0);
            Criteria corrNotifCriteria = new Criteria(Column.getColumn("NotificationType", "TYPE"), new long[]{-1002l, -1003l}, 8);
            Criteria uebaLogForwarderCriteria = new Criteria(Column.getColumn(baseTable, "TYPE"), (long) -1005, 0);
            // Selects profiles that have a host mapping or a host-group mapping, plus every
            // profile of the listed system TYPE values, whatever its mappings.
            query.setCriteria(hostNotfnCrit.or(hostGrpNotfnCrit).or(defaultCrit).or(defaultCorrCriteria).or(corrNotifCriteria).or(defaultAlertCriteria).or(uebaLogForwarderCriteria).or(sigmaCrit));

            DataObject doo = DataAccess.get(query);
            Iterator iter = doo.getRows(baseTable);
            while (iter.hasNext()) {
                Row r = (Row) iter.next();
                Long type = (Long) r.get("TYPE");
                //NotificationProfile
                Long notifId = (Long) r.get("NOTIFID");
                // Collects the EXP_IDs of this profile's criteria, so that the JSONNotifTimer
                // lookup below stays within this profile's expressions.
                Criteria laCriteria = new Criteria(new Column("LACriteria2Expressions", "CRIT_ID"), notifId, 0);
                List<Long> expidList = new ArrayList<>();
                Iterator laItr = doo.getRows("LACriteria2Expressions", laCriteria);
                while (laItr.hasNext()) {
                    Row laCrit = (Row) laItr.next();
                    Long expid = (Long) laCrit.get("EXP_ID");
                    expidList.add(expid);
                }

                Criteria jsontimerCrit1 = new Criteria(Column.getColumn("LAExpression", "EXP_ID"), expidList.toArray(), 8);
                Criteria jsontimerCrit2 = new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "JSONNotifTimer", 0);
                Criteria jsontimer = jsontimerCrit1.and(jsontimerCrit2);
                // Null when the profile has no JSONNotifTimer expression. The NotificationProfile
                // is then built with null JSON, and an unparsable value is printed and treated the
                // same way.
                String advanceNotifier = (String) doo.getValue("LAExpression", "VALUE", jsontimer);
                JSONObject jsonadvanceNotifier = null;
                try {
                    if (advanceNotifier != null) {
                        jsonadvanceNotifier = new JSONObject(advanceNotifier);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Long expid = (Long) doo.getValue("LAExpression", "EXP_ID", jsontimer);
                profileMap.put(notifId, new NotificationProfile(notifId, expid, jsonadvanceNotifier));
                // TYPE -1002 and -1003 profiles stop here: they are notification-only and are not
                // matched as alert profiles.
                if (type != null && (type == -1002 || type == -1003)) {
                    continue;
                }
                //alert profiles
                int thresholdCount = (int) r.get("NOOFOCCURRENCE");
                int thresholdDuration = (int) r.get("NOTIFINTERVAL");
                int triggerTime = (int) r.get("TRIGGERTIME");

                // For correlation action profiles (-1001) whose action is not system-generated,
                // the first expression of the profile is converted into alert-criteria form. The
                // converted value is written into the fetched DataObject, so addCustomAlertProfile
                // below reads it.
                if (-1001 == type) {
                    Criteria actionInfoCriteria = new Criteria(Column.getColumn("CorrActionProfileMapping", "NOTIFID"), notifId, 0);
                    Row actionInfo = doo.getRow("CorrActionInfo", actionInfoCriteria);
                    if (doo.containsTable("LAExpression") && actionInfo != null && !(boolean) actionInfo.get("IS_SYSTEMGENERATED")) {
                        Row expRow = doo.getRow("LAExpression", jsontimerCrit1);
                        String actionCriteria = AlertCriteriaAdapterUtil.convertToAlertCriteria((String) expRow.get("VALUE"));
                        expRow.set("VALUE", actionCriteria);
                        doo.updateRow(expRow);
                    }
                }
                JSONObject additionalDetail = new JSONObject();
                // INIT_PROFILE stops addCustomAlertProfile from configuring smart thresholds for
                // new profiles, because init loads the base models only after this method.
                additionalDetail.put("INIT_PROFILE", Boolean.TRUE);
                // NOTIFINTERVAL is turned into milliseconds, so 300 becomes 300000.
                addCustomAlertProfile(doo, r, notifId, thresholdCount, thresholdDuration * 1000L, triggerTime, join4, additionalDetail);
            }

            LOGGER.log(Level.FINE, "Notification Profiles : {0}", profileMap);
            LOGGER.log(Level.FINE, "Custom Alert Profiles : {0}", customProfiles);
        } catch (DataAccessException dae) {
            dae.printStackTrace();
        }
    }

    /**
     * Scaling rule. With MAX_QUEUE_SIZE 30000: a depth of 7500 or more adds one checker while
     * fewer than MAX_EXECUTORS run; a depth under 3000 stops and removes the newest checker while
     * more than one runs; depths from 3000 to 7499 change nothing. Each two-second tick moves by
     * at most one checker.
     */
    private void adjustExecutors() {
        int size = messenger.size();
        if (size >= MAX_QUEUE_SIZE / 4) {
            if (MAX_EXECUTORS > PROCESSORS.size()) {
                addProcessor();
            }
        } else if (size < MAX_QUEUE_SIZE / 10) {
            int totalExecutors = PROCESSORS.size();
            if (totalExecutors > 1) {
                LOGGER.log(Level.FINE, "Going to remove existing processor, current processors {0}", PROCESSORS.size());
                // Stopping only clears the checker's flag. Its pool thread leaves the loop after
                // the current message and is then free for a later addProcessor.
                PROCESSORS.get(totalExecutors - 1).stop();
                PROCESSORS.remove(totalExecutors - 1);
                LOGGER.log(Level.FINE, "Successfully removed existing processor, current processors {0}", PROCESSORS.size());
            }
        }
    }

    /**
     * The fixed pool has MAX_EXECUTORS threads and adjustExecutors never goes past that count, so
     * a newly added checker gets a thread of its own.
     */
    private void addProcessor() {
        LOGGER.log(Level.FINE, "Going to add new executor, current processors {0}", PROCESSORS.size());
        AlertCriteriaChecker processor = new AlertCriteriaChecker();
        ALERT_CHECKER_EXECUTOR_SERVICE.execute(processor);
        PROCESSORS.add(processor);
        LOGGER.log(Level.FINE, "New executor added successfully, current processors {0}", PROCESSORS.size());
    }

    private void printProcessedData() {
        LOGGER.log(Level.FINE, "Received Log count  {0}", DATARECIVED.get());
        LOGGER.log(Level.FINE, "Processed Log count  {0}", DATAPROCESSED.get());
        LOGGER.log(Level.FINE, "Failed Log count  {0}", FAILEDTOPROCESS.get());
        LOGGER.log(Level.FINE, "Total executors running  {0}", PROCESSORS.size());
    }

    /**
     * Shutdown order: workers and the queue first, so nothing is still being processed, then the
     * executors and downstream handlers, and finally the daily counts are written. An exception at
     * any step is printed and skips the steps after it, including the count save.
     */
    public void destroy() {
        try {
            PROCESSORS.forEach(proc -> proc.stop());
            messenger.shutdown();
            ALERT_CHECKER_EXECUTOR_SERVICE.shutdown();
            SCHEDULED_EXECUTOR_SERVICE.shutdown();
            NotificationHandler.getInstance().destroy();
            NotificationListenerHandler.getInstance().destroy();
            ELAIncidentRuleHandler.destroy();
            AlertEditAndUpdateHandler.destroy();
            updateTriggeredAlertCountInDB();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole AlertsCreatedFromProfilePerDay table once and updates or adds one row per
     * plain custom profile and per enabled correlation rule profile, all stamped with the same
     * time. It then writes everything in a single update. A failure on one profile is logged and
     * skips only that profile.
     */
    private void updateTriggeredAlertCountInDB() {
        long updateTime = System.currentTimeMillis();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AlertsCreatedFromProfilePerDay"));
        selectQuery.addSelectColumn(Column.getColumn("AlertsCreatedFromProfilePerDay", "*"));
        try {
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            customProfiles.forEach((notifId, customProfile) -> {
                try {
                    // Correlation, default, default-alert and UEBA log-forwarder profiles are not
                    // saved here. Correlation counts come from CorrNFProfile in the second loop
                    // instead.
                    if (!customProfile.isCorrelationProfile() && !customProfile.isDefaultProfile() && !customProfile.isDefaultAlertProfile() && !customProfile.isUEBALogForwarderProfile()) {
                        Row alertTriggeredCountRow = dataObject.getRow("AlertsCreatedFromProfilePerDay", new Criteria(Column.getColumn("AlertsCreatedFromProfilePerDay", "ALERT_PROFILE_ID"), notifId, 0));
                        if (alertTriggeredCountRow != null) {
                            alertTriggeredCountRow.set("CREATED_ALERT_COUNT", customProfile.getAlertTriggeredCount());
                            alertTriggeredCountRow.set("ENTRY_ADDED_TIME", updateTime);
                            dataObject.updateRow(alertTriggeredCountRow);
                        } else {
                            alertTriggeredCountRow = new Row("AlertsCreatedFromProfilePerDay");
                            alertTriggeredCountRow.set("ALERT_PROFILE_ID", notifId);
                            alertTriggeredCountRow.set("CREATED_ALERT_COUNT", customProfile.getAlertTriggeredCount());
                            alertTriggeredCountRow.set("ENTRY_ADDED_TIME", updateTime);
                            dataObject.addRow(alertTriggeredCountRow);
                        }
                    }
                } catch (DataAccessException e1) {
                    LOGGER.log(Level.SEVERE, "Exception while updating triggered alert count in a row : ", e1);
                }
            });

            CorrelationDiagnosticsDataContainer.getEnabledCorrelationRuleList().forEach(ruleId -> {
                try {
                    CorrNFProfile correlationProfile = CorrNFProfileHandler.getNotificationProfile(ruleId);
                    if (correlationProfile != null) {
                        Row alertTriggeredCountRow = dataObject.getRow("AlertsCreatedFromProfilePerDay", new Criteria(Column.getColumn("AlertsCreatedFromProfilePerDay", "ALERT_PROFILE_ID"), correlationProfile.getNfID(), 0));
                        if (alertTriggeredCountRow != null) {
                            alertTriggeredCountRow.set("CREATED_ALERT_COUNT", correlationProfile.getAlertTriggeredCount());
                            alertTriggeredCountRow.set("ENTRY_ADDED_TIME", updateTime);
                            dataObject.updateRow(alertTriggeredCountRow);
                        } else {
                            alertTriggeredCountRow = new Row("AlertsCreatedFromProfilePerDay");
                            alertTriggeredCountRow.set("ALERT_PROFILE_ID", correlationProfile.getNfID());
                            alertTriggeredCountRow.set("CREATED_ALERT_COUNT", correlationProfile.getAlertTriggeredCount());
                            alertTriggeredCountRow.set("ENTRY_ADDED_TIME", updateTime);
                            dataObject.addRow(alertTriggeredCountRow);
                        }
                    }
                } catch (Exception e1) {
                    LOGGER.log(Level.SEVERE, "Exception while updating correlation triggered alert count in a row : ", e1);
                }
            });

             PersistenceDBUtil.getPersistence().update(dataObject);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while updating triggered alert count : ", e);
        }
    }
    
    /**
     * Resets only the in-memory counters. The database rows keep their values until
     * updateTriggeredAlertCountInDB writes again.
     */
    public void resetCustomProfileAlertCount(){
        customProfiles.forEach((notifId,customProfile) -> {
            customProfile.resetAlertTriggeredPerDay();
        });
    }
    
    public void resetCorrelationNFProfileAlertCount(){
        CorrelationDiagnosticsDataContainer.getEnabledCorrelationRuleList().forEach(ruleId -> {
            try {
                CorrNFProfile correlationProfile = CorrNFProfileHandler.getNotificationProfile(ruleId);
                if (correlationProfile != null) {
                    correlationProfile.resetAlertTriggeredPerDay();
                }
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE,"Exception while resetting correlation triggered alert count per day: ",e);
            }
        });
    }
    
    
    /**
     * Reloads the limit from the system property, then pushes it to every loaded profile, enabled
     * or not.
     */
    public void changeAlertLimitPerProfile(){
        initAlertLimit();
        customProfiles.forEach((notifId ,customProfile) -> {
           customProfile.changeAlertLimit(getMaximumAlertsCanBeTriggeredPerDay());
        });
    }

    /**
     * Returns the resolved names of profiles whose daily trigger limit is reached. A profile with
     * no NotificationProfile entry is left out.
     */
    public ArrayList<String> getTriggerLimitReachedProfiles() {
       ArrayList<String> limitReachedProfilesList = new ArrayList<>();
       customProfiles.forEach((notifId ,customProfile) -> {
           if(customProfile.isAlertTriggerLimitReached()){
               NotificationProfile notificationProfile = getNotificationProfile(notifId);
               if(notificationProfile != null){
                   limitReachedProfilesList.add(notificationProfile.getResolvedProfileName());
               }
           }
        });
       return limitReachedProfilesList;
    }
    
    public void refreshAllNotifiers() {
        for(NotificationProfile value : profileMap.values()) {
            value.refreshNotifiers();
        }
    }

    /**
     * Returns false for an unknown NOTIFID. processLogData relies on this, through the incoming
     * NOTIFID, to forward records for AS400 profiles that matched nothing.
     */
    public boolean isAS400Profile(long notifId) {
        CustomAlertProfile alertProf = customProfiles.get(notifId);
        boolean jsonProfile = Boolean.FALSE;
        if (alertProf != null) {
            jsonProfile = alertProf.isAS400Profile();
        }
        return jsonProfile;
    }

    
    /**
     * Incase of deleting the device call below to remove the device from the profile
     * @param notifId
     * @param hostId 
     */
    public void removeConfiguredHost(long notifId, long hostId){
        CustomAlertProfile alertProf = customProfiles.get(notifId);
        if(alertProf != null){
            alertProf.removeConfiguredHost(hostId);
            List<Long> removedHost = new ArrayList<>();
            removedHost.add(hostId);
            SmartThresholdUtil.deleteSmartThresholdModels(notifId, removedHost, Boolean.TRUE);
        }
    }

    /**
     * A statusInt of 1 enables the profile; any other value disables it. Enabling configures smart
     * thresholds when the limit is -2. Disabling removes the profile from enabledProfile before
     * the special-alert check, so the profile itself cannot keep RESOLVE_IP enabled.
     */
    public void changeNotificationStatus(long notifId, int statusInt) {
        CustomAlertProfile cusProfile = customProfiles.get(notifId);
        if (cusProfile != null) {
            if (statusInt == 1) {
                if (cusProfile.getConfiguredThresholdLimit() == -2) {
                    AlertUtil.configureSmartThreshold(notifId, cusProfile);
                }
                enabledProfile.put(notifId, cusProfile);
                setSpecialAlertStatus(AlertsConstants.SpecialAlertEnumerator.RESOLVE_IP.ordinal(), cusProfile, 1);
                isEnabledProfilesAvailable.set(TRUE);
            } else {
                if (cusProfile.isSmartThreshold()) {
                    AlertUtil.removeSmartThreshold(notifId, cusProfile);
                }
                enabledProfile.remove(notifId);
                setSpecialAlertStatus(AlertsConstants.SpecialAlertEnumerator.RESOLVE_IP.ordinal(), cusProfile, 2);
                isEnabledProfilesAvailable.set(!enabledProfile.isEmpty());
            }
            cusProfile.setNotificationStatus(statusInt);
        } else {
            LOGGER.log(Level.SEVERE, "CustomAlertProfile Object is unavailable in {0} for NotificationId : {1}", new Object[]{customProfiles, notifId});
        }
    }

    /**
     * When no NotificationProfile exists, a bare one with null expression and settings is created
     * first, so enable or disable always has a target.
     */
    public void changeProfNotificationStatus(long notifID, boolean isEnabled) {
        NotificationProfile profile = getNotificationProfile(notifID);
        if (profile == null) {
            updateProfile(notifID, null, null);
            profile = getNotificationProfile(notifID);
        }

        if (isEnabled) {
            profile.enableNotification();
        } else {
            profile.disableNotification();
        }
    }

    /**
     * Action profiles are registered with a fixed threshold of one occurrence in 1000 ms, a
     * trigger time of 0 and no additional details. The row's own threshold columns are not read.
     */
    public void addCustomActionProfile(DataObject dobj, Row notifTypeRow) {
        String[] refJoinCol2 = {"EXP_ID"};
        Join expressionJoin = new Join("LACriteria2Expressions", "LAExpression", refJoinCol2, refJoinCol2, 2);
        addCustomAlertProfile(dobj, notifTypeRow, (long) notifTypeRow.get("NOTIFID"), 1, 1000L, 0, expressionJoin, null);
    }

    public void addCustomAlertProfile(DataObject dobj, Row notifTypeRow) {
        addCustomAlertProfile(dobj, notifTypeRow, null);
    }

    /**
     * Reads the threshold columns from the NotificationType row and converts NOTIFINTERVAL to
     * milliseconds. The expression join is built here because these callers have no join from a
     * query.
     */
    public void addCustomAlertProfile(DataObject dobj, Row notifTypeRow, JSONObject additionalDetails) {
        Long notifId = (Long) notifTypeRow.get("NOTIFID");
        int thresholdCount = (int) notifTypeRow.get("NOOFOCCURRENCE");
        int thresholdDuration = (int) notifTypeRow.get("NOTIFINTERVAL");
        int triggerTime = (int) notifTypeRow.get("TRIGGERTIME");
        String[] refJoinCol2 = {"EXP_ID"};
        Join expressionJoin = new Join("LACriteria2Expressions", "LAExpression", refJoinCol2, refJoinCol2, 2);
        addCustomAlertProfile(dobj, notifTypeRow, notifId, thresholdCount, thresholdDuration * 1000L, triggerTime, expressionJoin, additionalDetails);
    }

    /**
     * Keeps the default threat profile's mappings in line with ThreatManagementUtil.enableAddHost,
     * which addCustomAlertProfile sets from the EnableHostsStatus expression. When the flag is on
     * and the group is not yet mapped, the group is mapped if the HostGroupMapping lookup is
     * empty, otherwise only the host. When the flag is off and the group is mapped, that mapping
     * is replaced by individual host mappings. The database and the cached sets change together.
     */
    public void addHostsToDefaultThreatProfile(Long hostID, Long hostGroupID) {
        try {
            Long Threat_NF_ID = ThreatManagementAlertUtil.getNFID();
            CustomAlertProfile cusProfile = customProfiles.get(Threat_NF_ID);
            if (cusProfile != null) {

                String hostGroupMappingTable = "HostGroupMapping";
                String hostNotificationTable = "HostNotification";
                String hostGroupNotificationTable = "HostGroupNotification";
                String groupIDColumn = "GROUPID";
                String hostIDColumn = "HOSTID";
                String notifIDColumn = "NOTIFID";
                HashSet<Long> allDefaultThreatHosts = cusProfile.getProfileHosts();
                HashSet<Long> allDefaultThreatGroups = cusProfile.getProfileHostGroups();

                // The flag is read from ThreatManagementUtil, so changing it there changes which
                // branch runs.
                if (ThreatManagementUtil.enableAddHost) {

                    if (!allDefaultThreatGroups.contains(hostGroupID)) {

                        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(hostGroupMappingTable));
                        sql.addSelectColumn(Column.getColumn(hostGroupMappingTable, "*"));
                        Criteria hostGroupCriteria = new Criteria(Column.getColumn(hostGroupMappingTable, groupIDColumn), hostGroupID, 0);
                        Criteria hostCriteria = new Criteria(Column.getColumn(hostGroupMappingTable, hostIDColumn), hostID, 1);
                        sql.setCriteria(hostGroupCriteria.and(hostCriteria));
                        DataObject hostsDO = DataAccess.get(sql);
                        DataObject hostNotificationDO = new WritableDataObject();
                        if (hostsDO.isEmpty()) {
                            Row hostNotificationRow = new Row(hostGroupNotificationTable);
                            hostNotificationRow.set(notifIDColumn, Threat_NF_ID);
                            hostNotificationRow.set(groupIDColumn, hostGroupID);
                            hostNotificationDO.addRow(hostNotificationRow);
                            allDefaultThreatGroups.add(hostGroupID);
                            cusProfile.setProfileHostGroups(allDefaultThreatGroups);

                        } else {

                            Row hostNotificationRow = new Row(hostNotificationTable);
                            hostNotificationRow.set(notifIDColumn, Threat_NF_ID);
                            hostNotificationRow.set(hostIDColumn, hostID);
                            hostNotificationDO.addRow(hostNotificationRow);
                            allDefaultThreatHosts.add(hostID);
                            cusProfile.setProfileHosts(allDefaultThreatHosts);

                        }
                        DataAccess.update(hostNotificationDO);
                    }
                } 
                else {
                    if (allDefaultThreatGroups.contains(hostGroupID)) {

                        Map<String, Object> columnValues = new HashMap<>();

                        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(hostGroupMappingTable));
                        sql.addSelectColumn(Column.getColumn(hostGroupMappingTable, "*"));
                        Criteria hostGroupCriteria = new Criteria(Column.getColumn(hostGroupMappingTable, groupIDColumn), hostGroupID, 0);
                        Criteria hostCriteria = new Criteria(Column.getColumn(hostGroupMappingTable, hostIDColumn), hostID, 1);
                        sql.setCriteria(hostGroupCriteria.and(hostCriteria));
                        DataObject hostsDO = DataAccess.get(sql);

                        Iterator<?> hostIDs = hostsDO.getRows(hostGroupMappingTable);
                        while (hostIDs.hasNext()) {

                            Row hostIDRow = (Row) hostIDs.next();
                            Long existingHostID = (Long) hostIDRow.get(hostIDColumn);

                            columnValues.clear();
                            columnValues.put(notifIDColumn, Threat_NF_ID);
                            columnValues.put(hostIDColumn, existingHostID);
                            // Each host found for the group gets its own HostNotification row
                            // before the group row is deleted, so those hosts stay covered while
                            // the mapping changes.
                            DBManager.executeINSERTQuery(hostNotificationTable, columnValues);

                            allDefaultThreatHosts.add(existingHostID);
                            cusProfile.setProfileHosts(allDefaultThreatHosts);

                        }

                        columnValues.clear();
                        columnValues.put(groupIDColumn, hostGroupID);
                        columnValues.put(notifIDColumn, Threat_NF_ID);
                        DBManager.executeDELETEQuery(hostGroupNotificationTable, DBManager.formCriteriaMap(columnValues));
                        allDefaultThreatGroups.remove(hostGroupID);
                        cusProfile.setProfileHostGroups(allDefaultThreatGroups);


                    }

                }

            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while adding new hosts to Default Threat profile ", e);
        }
    }

    /**
     * Any new device create to be initiated it to notification manager to
     * support device monitoring
     *
     * @param info
     */
    public void addNewDeviceToNotificationManager(LogSourceInfo info, DeviceCategory category) {
        try {
            hostMap.put(info.getConfiguredDeviceID(), info.getLogsourceIdentityInfo().getDisplayname());
            addHostsToDefaultThreatProfile(info.getConfiguredDeviceID(), info.getLogsourceGroup());
            addHostToProfileBasedOnDeviceType(category.getCategoryName(), info.getConfiguredDeviceID());
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception during device addition in Notification manager : {0}", ex.getMessage());
        }

    }

    /**
     * Based on configured device type host into respective profiles
     *
     * @param deviceType
     * @param deviceIds
     * @throws Exception
     */
    public void addHostToProfileBasedOnDeviceType(String deviceType, Long[] deviceIds) throws Exception {
        for (int i = 0; i < deviceIds.length; i++) {
            try {
                addHostToProfileBasedOnDeviceType(deviceType, deviceIds[i]);
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Unable to auto add host in profile : {0}", ex.getMessage());
            }
        }
    }

    /**
     * Based on configured device type host into respective profiles
     *
     * @param deviceType
     * @param hostId
     * @throws Exception
     */
    public void addHostToProfileBasedOnDeviceType(String deviceType, Long hostId) throws Exception {

        try {
            if (deviceType != null && !deviceType.isEmpty()) {
                addHostBasedOnCriteria(deviceType, "DEVICETYPE", hostId);
                initHostMap(hostId);
            }
        } catch (Exception dae) {
            LOGGER.log(Level.SEVERE, "Exception occurred while adding new hosts to Default profile ", dae);
        }
    }
    
    /**
     * Ignores a null or non-positive formatId. Only DataAccessException is caught here; other
     * errors go to the caller.
     */
    public void addHostToProfileBasedOnFormatId(Long formatId,Long hostId) throws Exception {
         try {
            if (formatId != null && formatId > 0) {
                addHostBasedOnCriteria(formatId,"FORMATID", hostId);
            }
        } catch (DataAccessException dae) {
            LOGGER.log(Level.SEVERE, "Exception occured while adding new hosts to Default Threat profile ", dae);
        }
    }
    
    /**
     * Finds the auto-add rows (AUTO_ADD_DEVICE true) for the given DEVICETYPE or FORMATID and adds
     * the host to each of their profiles. Earlier auto-added mappings are cleared first, except
     * when the type is FIM by DEVICETYPE. For FORMATID the clearing is limited to the same format.
     */
    private void addHostBasedOnCriteria(Object criteriaObject, String criteriaColumn,Long hostId) throws Exception {
        
        Criteria criteria = new Criteria(Column.getColumn("EnabledPredefinedAlertsVsDeviceTypes", criteriaColumn), criteriaObject, 0);
        // Only FORMATID narrows the clearing step. A DEVICETYPE call passes null, so clearing
        // covers every matching auto-add row.
        Criteria criteriaToRemoveAlreadyAddedHost = null;
        if(criteriaColumn.equalsIgnoreCase("FORMATID")) {
            criteriaToRemoveAlreadyAddedHost = criteria;
        }
        if(!criteriaObject.toString().equalsIgnoreCase("FIM") || !criteriaColumn.equalsIgnoreCase("DEVICETYPE")) {
            removeAlreadyAddedDeviceBasedOnAutoAdd(hostId,criteriaToRemoveAlreadyAddedHost);
        }
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EnabledPredefinedAlertsVsDeviceTypes"));
        selectQuery.addSelectColumn(Column.getColumn("EnabledPredefinedAlertsVsDeviceTypes", "*"));
        // and returns a new Criteria, so the criteria given to the clearing step above has no
        // AUTO_ADD_DEVICE term of its own; that method adds one itself.
        criteria = criteria.and(Column.getColumn("EnabledPredefinedAlertsVsDeviceTypes", "AUTO_ADD_DEVICE"), Boolean.TRUE, 0);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty()) {
            Iterator<Row> deviceTypesRows = dataObject.getRows("EnabledPredefinedAlertsVsDeviceTypes");
            while (deviceTypesRows.hasNext()) {
                Row deviceTypeRow = deviceTypesRows.next();
                Long notifId = (Long) deviceTypeRow.get("NOTIFID");
                addHostToProfile(notifId, hostId);
            }
        }
    }
    
    private void removeAlreadyAddedDeviceBasedOnAutoAdd(Long hostId, Criteria criteriaObj){
       removeAlreadyAddedDeviceBasedOnAutoAdd(hostId, criteriaObj, FALSE); 
    }
    
    /**
     * Finds auto-add rows with their profiles and host mappings. The flag switches the DEVICETYPE
     * test between comparator 0 and comparator 1 against FIM, so FIM removal and normal removal
     * act on different rows. The host is taken out of each cached profile found, its
     * HostNotification rows are deleted and the result is saved. Errors are only logged as
     * warnings.
     */
    private void removeAlreadyAddedDeviceBasedOnAutoAdd(Long hostId,Criteria criteriaObj, boolean removedFIMDevice) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EnabledPredefinedAlertsVsDeviceTypes"));
            selectQuery.addJoin(new Join("EnabledPredefinedAlertsVsDeviceTypes", "NotificationType", new String[]{"NOTIFID"}, new String[]{"NOTIFID"}, 2));
            selectQuery.addJoin(new Join("NotificationType", "HostNotification", new String[]{"NOTIFID"}, new String[]{"NOTIFID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("EnabledPredefinedAlertsVsDeviceTypes", "AUTO_ADD_DEVICE"), Boolean.TRUE, 0);
            if (removedFIMDevice) {
                criteria = criteria.and(Column.getColumn("EnabledPredefinedAlertsVsDeviceTypes", "DEVICETYPE"), "FIM", 0);
            } else {
                criteria = criteria.and(Column.getColumn("EnabledPredefinedAlertsVsDeviceTypes", "DEVICETYPE"), "FIM", 1);
            }
            if(criteriaObj != null){
                criteria = criteria.and(criteriaObj);
            }
            selectQuery.setCriteria(criteria);
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator<Row> hostNotificationRows = dataObject.getRows("HostNotification");
                while (hostNotificationRows.hasNext()) {
                    Row hostNotificationRow = hostNotificationRows.next();
                    Long notifId = (Long) hostNotificationRow.get("NOTIFID");
                    if (customProfiles.get(notifId) != null) {
                        CustomAlertProfile customAlertProfile = customProfiles.get(notifId);
                        customAlertProfile.getProfileHosts().remove(hostId);
                    }
                }
                dataObject.deleteRows("HostNotification", new Criteria(Column.getColumn("HostNotification", "HOSTID"), hostId, 0));
                PersistenceDBUtil.getPersistence().update(dataObject);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while removing already added device : {0}", ex.getMessage());
        }
    }

    /**
     * While adding the newly created and should be trigger the configured based
     * profile
     *
     * @param notifId
     * @param hostId
     * @throws Exception
     */
    private void addHostToProfile(Long notifId, Long hostId) throws Exception {
        try {
            // A cached profile is changed in place. An uncached one is loaded from the database
            // and registered, so a host can be added to a profile that was never loaded, for
            // example one that matched neither the host nor the type criteria in initProfiles.
            CustomAlertProfile cusProfile = customProfiles.get(notifId);
            if (cusProfile != null) {
                String hostIDColumn = "HOSTID";
                String notifIDColumn = "NOTIFID";
                HashSet<Long> existingHosts = cusProfile.getProfileHosts();
                HashSet<Long> existingGroups = cusProfile.getProfileHostGroups();
                Long hostGroupID = AlertUtil.getGroupIDForDeviceID(hostId);
                // Skips the insert when the host is already covered, directly or through its
                // group, so a mapping is never stored twice.
                if (!(existingGroups.contains(hostGroupID) || existingHosts.contains(hostId))) {
                    DataObject hostsDO = PersistenceDBUtil.getPersistence().constructDataObject();
                    Row hostNotificationRow = new Row("HostNotification");
                    hostNotificationRow.set(notifIDColumn, notifId);
                    hostNotificationRow.set(hostIDColumn, hostId);
                    hostsDO.addRow(hostNotificationRow);
                    existingHosts.add(hostId);
                    cusProfile.setProfileHosts(existingHosts);
                    PersistenceDBUtil.getPersistence().update(hostsDO);
                }
            } else {
                String hostIDColumn = "HOSTID";
                String notifIDColumn = "NOTIFID";
                SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationType"));
                query.addSelectColumn(Column.getColumn(null, "*"));
                query.addJoin(new Join("NotificationType", "HostNotification", new String[]{"NOTIFID"}, new String[]{"NOTIFID"}, 1));
                query.addJoin(new Join("NotificationType", "HostGroupNotification", new String[]{"NOTIFID"}, new String[]{"NOTIFID"}, 1));
                String[] baseJoinCol = {"NOTIFID"};
                String[] refJoinCol1 = {"CRIT_ID"};
                String[] refJoinCol2 = {"EXP_ID"};
                Join join3 = new Join("NotificationType", "LACriteria2Expressions", baseJoinCol, refJoinCol1, 1);
                Join join4 = new Join("LACriteria2Expressions", "LAExpression", refJoinCol2, refJoinCol2, 2);
                query.addJoin(join3);
                query.addJoin(join4);
                query.setCriteria(new Criteria(Column.getColumn("NotificationType", notifIDColumn), notifId, 0));
                DataObject hostsDO = PersistenceDBUtil.getPersistence().get(query);
                // Goes on only when exactly one NotificationType row came back for this NOTIFID.
                if (!hostsDO.isEmpty() && hostsDO.size("NotificationType") == 1) {
                    Row hostNotificationRow = new Row("HostNotification");
                    hostNotificationRow.set(notifIDColumn, notifId);
                    hostNotificationRow.set(hostIDColumn, hostId);
                    hostsDO.addRow(hostNotificationRow);
                    Row notificationRow = hostsDO.getRow("NotificationType");
                    // Saved before addCustomAlertProfile reads hostsDO, so the new
                    // HostNotification row is already part of the profile's host set.
                    PersistenceDBUtil.getPersistence().update(hostsDO);
                    addCustomAlertProfile(hostsDO, notificationRow);
                    // The JSONNotifTimer expression, when present, also registers the
                    // NotificationProfile, as initProfiles does for loaded profiles.
                    if(hostsDO.containsTable("LAExpression")){
                        Row laExpressionRow = hostsDO.getRow("LAExpression", new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "JSONNotifTimer", 0));
                        if(laExpressionRow != null){
                            String advanceNotifier = (String)laExpressionRow.get("VALUE");
                            JSONObject jsonAdvanceNotifier = new JSONObject(advanceNotifier);
                            Long expId = (Long)laExpressionRow.get("EXP_ID");
                            addProfile(notifId, expId, jsonAdvanceNotifier);
                        }
                    }
                }
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception occured while adding new hosts to notification profile ", e);
        }
    }
    /*
     * Remove Auto addition of configured device in EnabledPredefinedAlertsVsDeviceTypes while adding or removing host from profile.
     */
    private void removeAutoAdditionForEnabledProfiles(long notifId) {
        UpdateQuery updateQuery = new UpdateQueryImpl("EnabledPredefinedAlertsVsDeviceTypes");
        Criteria criteria = new Criteria(Column.getColumn("EnabledPredefinedAlertsVsDeviceTypes", "NOTIFID"), notifId, 0);
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("AUTO_ADD_DEVICE", false);
        try {
            PersistenceDBUtil.getPersistence().update(updateQuery);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Goes from collector IDs to their MACHINE_IDENTITY values, then to Hosts rows by
     * NODE_INFO_ID. Each host is then removed from the FIM auto-add profiles. If no collector
     * matches, nothing else runs.
     */
    public void removeAutoAddedFIMDevice(String[] collectorIDStr){
        try{
            // get removed collector details
            Criteria criteria = new Criteria(Column.getColumn("ELALogCollectors", "COLLECTOR_ID"), collectorIDStr, 8);
            DataObject dataObject = PersistenceDBUtil.getPersistence().get("ELALogCollectors", criteria);
            ArrayList<Long> deletedFIMNodeId = new ArrayList<>();
            Iterator<Row> elaLogCollectorIterator = dataObject.getRows("ELALogCollectors");
            while(elaLogCollectorIterator.hasNext()){
                Row elaLogCollectorRow = elaLogCollectorIterator.next();
                deletedFIMNodeId.add((Long)elaLogCollectorRow.get("MACHINE_IDENTITY"));
            }
            if(deletedFIMNodeId.size() > 0){
                // get removed device details
                criteria = new Criteria(Column.getColumn("Hosts","NODE_INFO_ID"), deletedFIMNodeId.toArray(), 8);
                dataObject = PersistenceDBUtil.getPersistence().get("Hosts", criteria);
                Iterator<Row> deviceIterator = dataObject.getRows("Hosts");
                while(deviceIterator.hasNext()){
                    Row deviceRow = deviceIterator.next();
                    Long hostId = (Long)deviceRow.get("HOST_ID");
                    // Remove device from HostNotification table
                    removeAlreadyAddedDeviceBasedOnAutoAdd(hostId, (Criteria)null, TRUE);
                }
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds or updates the CustomAlertProfile for one NotificationType row. It collects the row's
     * hosts and groups, handles smart-threshold changes, sets status and type flags, and turns the
     * expression rows into one JSON criteria tree. A new profile is stored in customProfiles only
     * near the end, so an exception before that leaves no entry. For an existing profile, the
     * fields changed before the exception stay changed.
     */
    private void addCustomAlertProfile(DataObject dobj, Row row, long notifId, int thresholdCount, long thresholdDurationInMillis, int triggerTime, Join expressionJoin, JSONObject additionalDetails) {
        String enableHostsStatusColumn = "EnableHostsStatus";
        CustomAlertProfile cusProfile = null;
        try {
            Iterator hostRows = dobj.getRows("HostNotification", row);
            HashSet hosts = new HashSet();
            while (hostRows.hasNext()) {
                Row r = (Row) hostRows.next();
                hosts.add((Long) r.get("HOSTID"));
            }

            Iterator hostGroupRows = dobj.getRows("HostGroupNotification", row);
            HashSet<Long> hostgroups = new HashSet<>();
            while (hostGroupRows.hasNext()) {
                Row r = (Row) hostGroupRows.next();
                hostgroups.add((Long) r.get("GROUPID"));
            }
            if (customProfiles.get(notifId) != null) {
                cusProfile = customProfiles.get(notifId);
                HashSet<Long> existingHosts = cusProfile.getProfileHosts();
                HashSet<Long> existingGroups = cusProfile.getProfileHostGroups();
                // Because && binds tighter than ||, auto-add is turned off when the direct hosts
                // differ (and both sets exist) or when the groups differ (and the old group set
                // exists).
                if (hosts != null && existingHosts != null && !existingHosts.equals(hosts) || existingGroups != null && !existingGroups.equals(hostgroups)) {
                    removeAutoAdditionForEnabledProfiles(notifId);
                }
                boolean isSmartThresholdPreviously = cusProfile.isSmartThreshold();
                cusProfile.updateCustomProfile(thresholdCount, thresholdDurationInMillis, triggerTime);
                // A threshold of -2 means smart threshold. The branches cover staying smart
                // (optionally rebuilt and models trimmed), becoming smart (configure) and leaving
                // smart (remove).
                if (thresholdCount == -2) {

                    if (isSmartThresholdPreviously) {
                        if (additionalDetails != null && additionalDetails.optBoolean("IS_SMART_THRESHOLD_REINIT")) {
                            AlertUtil.removeSmartThreshold(notifId, cusProfile);
                            AlertUtil.configureSmartThreshold(notifId, cusProfile);
                        }

                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HostGroupMapping"));
                        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                        DataObject deviceMappingDo = DBHandler.getPersistence().get(selectQuery);

                        // Deletes models only for hosts that are no longer covered. For example,
                        // old hosts 1, 2 and 3, new hosts 1 and a new group holding host 2 give
                        // removed hosts 2 and 3, minus host 2, so only host 3's model is deleted.
                        if (existingHosts != null && !existingHosts.equals(hosts)) {
                            List<Long> removedHosts = existingHosts.stream()
                                    .filter(hostId -> !hosts.contains(hostId))
                                    .collect(Collectors.toList());
                            if (!removedHosts.isEmpty()) {

                                if (!hostgroups.isEmpty()) {
                                    List<Long> newAddedHosts = new ArrayList<>();
                                    Iterator newDevicesRow = deviceMappingDo.getRows("HostGroupMapping", new Criteria(Column.getColumn("HostGroupMapping", "GROUPID"), hostgroups.toArray(), 8));
                                    while (newDevicesRow.hasNext()) {
                                        Row newDeviceRow = (Row) newDevicesRow.next();
                                        newAddedHosts.add((Long) newDeviceRow.get("HOSTID"));
                                    }
                                    removedHosts.removeAll(newAddedHosts);
                                }

                                if (!removedHosts.isEmpty()) {
                                    SmartThresholdUtil.deleteSmartThresholdModels(notifId, removedHosts, Boolean.TRUE);
                                }
                            }
                        }
                        // Hosts of removed groups lose their models unless they are still mapped
                        // directly. Group members are read from the HostGroupMapping snapshot
                        // loaded above.
                        if (existingGroups != null && !existingGroups.equals(hostgroups)) {
                            List<Long> removedHostGroups = existingGroups.stream()
                                    .filter(groupId -> !hostgroups.contains(groupId))
                                    .collect(Collectors.toList());
                            List<Long> removedHostsForGroup = new ArrayList<>();
                            if (!removedHostGroups.isEmpty()) {
                                Iterator devicesRow = deviceMappingDo.getRows("HostGroupMapping", new Criteria(Column.getColumn("HostGroupMapping", "GROUPID"), removedHostGroups.toArray(), 8));
                                while (devicesRow.hasNext()) {
                                    Row deviceRow = (Row) devicesRow.next();
                                    removedHostsForGroup.add((Long) deviceRow.get("HOSTID"));
                                }
                            }
                            removedHostsForGroup.removeAll(hosts);
                            if (!removedHostsForGroup.isEmpty()) {
                                SmartThresholdUtil.deleteSmartThresholdModels(notifId, removedHostsForGroup, Boolean.TRUE);
                            }
                        }
                    } else {
                        AlertUtil.configureSmartThreshold(notifId, cusProfile);
                    }
                } else if (isSmartThresholdPreviously) {
                    AlertUtil.removeSmartThreshold(notifId, cusProfile);
                }
                /**
                 * The service might have crashed in between; so to avoid adding
                 * the same alerttriggercount repeatedly, checking if triggered
                 * occured today itself, then only adding the same. For the
                 * first time, it will obviously be zero
                 */

            } else { // Fields invoked when new CustomProfile is added. hence updating alert trigger count from DB
                int alertTriggeredPreviously = 0;
                //Time when it has started to collect alertCount of profile, in millis like ENTRY_ADDED_TIME
                long startOfDayEpoch = LocalDate.now(ZoneOffset.systemDefault()).atStartOfDay(ZoneOffset.systemDefault()).toEpochSecond() * 1000L;
                Row alertProfileDailyLimitRow = dobj.getRow("AlertsCreatedFromProfilePerDay", new Criteria(Column.getColumn("AlertsCreatedFromProfilePerDay", "ALERT_PROFILE_ID"), notifId, 0).and(Column.getColumn("AlertsCreatedFromProfilePerDay", "ENTRY_ADDED_TIME"), startOfDayEpoch, 4));
                if (alertProfileDailyLimitRow != null) {
                    alertTriggeredPreviously = (int) alertProfileDailyLimitRow.get("CREATED_ALERT_COUNT");
                }
                cusProfile = new CustomAlertProfile(thresholdCount, thresholdDurationInMillis, triggerTime,alertTriggeredPreviously);
                // Skipped during init (INIT_PROFILE) because the base models are not loaded yet.
                // Other callers configure it at once.
                if (thresholdCount == -2 && (additionalDetails == null || !additionalDetails.optBoolean("INIT_PROFILE"))) {
                    AlertUtil.configureSmartThreshold(notifId, cusProfile);
                }
                // A new profile with explicit hosts or groups is taken out of auto-add, but only
                // when the loaded DataObject includes the auto-add table.
                if (dobj.containsTable("EnabledPredefinedAlertsVsDeviceTypes") && (!hosts.isEmpty() || !hostgroups.isEmpty())) {
                    removeAutoAdditionForEnabledProfiles(notifId);
                }
            }

            Integer notifStatus = (Integer) row.get("STATUS");
            cusProfile.setNotificationStatus(notifStatus);

            Long typeVal = (Long) row.get("TYPE");
            // TYPE -1 starts as an AS400 profile. Any JSONAlertCrit or SigmaCriteria expression
            // below clears this, and the final value is stored at the end of the method.
            boolean isAS400Type = typeVal == -1;
            if (-1001 == typeVal) {
                cusProfile.setCorrelationProfile();
            } else if (-1000 == typeVal) {
                cusProfile.setDefaultProfile();
            } else if (-1004 == typeVal) {
                cusProfile.setDefaultAlertProfile();
            } else if (-1005 == typeVal) {
                cusProfile.setUEBALogForwarderProfile();
            } 

            cusProfile.setProfileHosts(hosts);
            cusProfile.setProfileHostGroups(hostgroups);

            JSONArray alertCritArray = new JSONArray();

            JSONObject alertCritObj = null;
            JSONObject alertCritObjTmp = null;
            JSONObject alertCritObjCust = null;
            JSONObject alertFormatId = null;
            Criteria cri = new Criteria(Column.getColumn("LACriteria2Expressions", "CRIT_ID"), notifId, 0);
            Iterator expressionRows = dobj.getRows("LAExpression", cri, expressionJoin);
            JSONArray critArr = new JSONArray();
            while (expressionRows.hasNext()) {
                Row r = (Row) expressionRows.next();
                String colName = (String) r.get("COLUMN_NAME");
                // Each JSON or Sigma criteria row becomes one entry. getJsonObject later returns a
                // single entry as it is, or several combined under logic 100.
                if ("JSONAlertCrit".equals(colName) || "SigmaCriteria".equals(colName)) {
                    try {
                        isAS400Type = FALSE;
                        String jsonStr = (String) r.get("VALUE");

                        alertCritArray.put(new JSONObject(jsonStr));

                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                } else if ("JSONAlertCritCustom".equals(colName)) {

                    try {
                        String jsonStr = (String) r.get("VALUE");
                        alertCritObjCust = !"".equals(jsonStr) ? new JSONObject(jsonStr) : null;
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                } else if ("JSONAlertFormat".equals(colName)) {

                    try {
                        // A non-empty format id becomes an extra FORMATID criterion built from the
                        // string. An empty value adds nothing.
                        String fId = (!"".equals((String) r.get("VALUE"))) ? (String) r.get("VALUE") : null;
                        if (fId != null) {
                            alertFormatId = new JSONObject("{'isArr':false,'key':'FORMATID','value':'" + fId + "','condi':1,'type':101}");
                        }

                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                } else if ((-1000 == typeVal) && (enableHostsStatusColumn.equals(colName))) {
                    // Sets the shared flag that addHostsToDefaultThreatProfile reads to decide
                    // whether to add hosts or groups. Only default profiles (-1000) set it.
                    ThreatManagementUtil.enableAddHost = Boolean.valueOf((String) r.get("VALUE"));
                }else if ("CustomTriggerStartEnd".equals(colName)) {
                    // The value is start and end hours separated by a comma, for example 9,17,
                    // passed as two integers to LaUtil.getHoursFromStartEnd.
                    String[] startEnd = r.get("VALUE").toString().split(",");
                    cusProfile.setTriggerHours(LaUtil.getHoursFromStartEnd(Integer.valueOf(startEnd[0]), Integer.valueOf(startEnd[1])));
                } else if (!("JSONNotifTimer".equals(colName) || "JSONAlertTxtVal".equals(colName) || "sigmaLogTypes".equals(colName) || "SigmaRuleName".equals(colName))) {
                    addToJsonCritArray(critArr, r, cusProfile);
                }
            }
            if (alertCritArray.length() > 0) {
                alertCritObj = getJsonObject(alertCritArray);
            }
            // When field criteria exist, they are assigned to alertCritObj and take its place,
            // even if JSON criteria were found above.
            if (critArr.length() > 0) {
                alertCritObj = new JSONObject();

                alertCritObj.put("isArr", true);
                alertCritObj.put("logic", 111);
                alertCritObj.put("crit", critArr);
            }
            // Custom criteria are joined to the criteria built so far under logic 111. Format
            // criteria are joined the same way afterwards, so the format test is the outermost
            // level.
            if (alertCritObjCust != null) {
                JSONArray critArrTmp = new JSONArray();

                alertCritObjTmp = new JSONObject();
                alertCritObjTmp.put("isArr", true);
                alertCritObjTmp.put("sameGroup", false);
                alertCritObjTmp.put("logic", 111);

                critArrTmp.put(alertCritObj);
                critArrTmp.put(alertCritObjCust);

                alertCritObjTmp.put("crit", critArrTmp);

                alertCritObj = alertCritObjTmp;

            }
            if (alertFormatId != null) {
                JSONArray critArrFmt = new JSONArray();

                alertCritObjTmp = new JSONObject();
                alertCritObjTmp.put("isArr", true);
                alertCritObjTmp.put("sameGroup", false);
                alertCritObjTmp.put("logic", 111);

                critArrFmt.put(alertCritObj);
                critArrFmt.put(alertFormatId);

                alertCritObjTmp.put("crit", critArrFmt);

                alertCritObj = alertCritObjTmp;

            }
            // A profile with no usable criteria matches every record, through matchAll.
            if (alertCritObj == null) {
                alertCritObj = new JSONObject();
                alertCritObj.put("matchAll", true);
            }
            if (alertCritObj != null) {
                cusProfile.setNotifId(notifId);
                cusProfile.addJsonCriteriaObject(alertCritObj);
                ThreatManagementAlertUtil.checkAndAddNfIdToThreatList(notifId, typeVal, alertCritObj);
                // Only STATUS 1 profiles go into enabledProfile. This method does not remove a
                // profile already there when its status is different.
                if(notifStatus == 1){
                    enabledProfile.put(notifId, cusProfile);
                    isEnabledProfilesAvailable.set(TRUE);
                }
                customProfiles.put(notifId, cusProfile);
                setSpecialAlertStatus(AlertsConstants.SpecialAlertEnumerator.RESOLVE_IP.ordinal(), cusProfile, 1);
                LOGGER.log(Level.FINER, "CustomProfiles created with {0}", cusProfile);
            }
            cusProfile.markAS400Profile(isAS400Type);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * A single criterion is returned as it is. Two or more are wrapped with logic 100 and
     * sameGroup false. The caller checks that the array is not empty, because getJSONObject(0)
     * would fail on an empty array.
     */
    private JSONObject getJsonObject(JSONArray jsonArray) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (jsonArray.length() > 1) {
            JSONArray multipleJsonObject = new JSONArray();
            jsonObject.put("isArr", true);
            jsonObject.put("logic", 100);
            jsonObject.put("sameGroup", false);
            for (int i = 0; i < jsonArray.length(); i++) {
                multipleJsonObject.put(jsonArray.getJSONObject(i));
            }
            jsonObject.put("crit", multipleJsonObject);
        } else {
            jsonObject = jsonArray.getJSONObject(0);
        }
        return jsonObject;
    }

    /**
     * Turns one LAExpression row into field criteria in jsonCritArr. AlertMsgType rows are
     * ignored, and AS400SEVERITY and MessageID are renamed to SEVERITY and MSGID. FIM FILENAME
     * uses condition 4 and other fields use 1. MESSAGE and event-ID columns have their own
     * parsing.
     */
    private void addToJsonCritArray(JSONArray jsonCritArr, Row row, CustomAlertProfile cusProfile) {

        String colName = (String) row.get("COLUMN_NAME");
        String tableName = (String) row.get("TABLE_NAME");

        if ("AlertMsgType".equals(colName)) {
            return;
        }
        colName = "AS400SEVERITY".equals(colName) ? "SEVERITY" : ("MessageID".equals(colName)) ? "MSGID" : colName;

        String val = (String) row.get("VALUE");

        int condition = ("FIM".equals(tableName) && "FILENAME".equals(colName)) ? 4 : 1;
        if ("MESSAGE".equals(colName)) {
            // The pipe splits the value into a must-match part and a must-not-match part. For
            // example, error|debug gives error and debug, and |debug gives only the must-not part.
            // A value made only of pipes splits into nothing and adds no criteria.
            String[] msgCrits = val.split("\\|");

            if (msgCrits.length == 0) {
                return;
            }

            String mustMsgStr = msgCrits[0].isEmpty() ? null : msgCrits[0];
            String mustNotMsgStr = (msgCrits.length >= 2 && !msgCrits[1].isEmpty()) ? msgCrits[1] : null;
            int comparatorInt = 1;
            try {
                String comparator = (String) row.get("COMPARATOR");
                // = or an unreadable COMPARATOR (including null) keeps 1. Comparator 2 splits only
                // the must-not part on commas, 3 only the must part, and 4 both. With 3, a,b|c
                // gives a two-item must array and a single must-not c.
                comparatorInt = "=".equals(comparator.trim()) ? 1 : Integer.parseInt(comparator);
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            JSONObject obj = null;
            if (2 == comparatorInt) {
                if (mustMsgStr != null) {
                    obj = getJSONObjForCriteria(colName, mustMsgStr, 4);
                    if (obj != null) {
                        jsonCritArr.put(obj);
                    }
                }
                if (mustNotMsgStr != null) {
                    obj = getJSONObjForCriteria(colName, mustNotMsgStr.split(","), 111, 9);
                    jsonCritArr.put(obj);
                }
            } else if (3 == comparatorInt) {
                if (mustMsgStr != null) {
                    obj = getJSONObjForCriteria(colName, mustMsgStr.split(","), 111, 4);
                    jsonCritArr.put(obj);
                }
                if (mustNotMsgStr != null) {
                    obj = getJSONObjForCriteria(colName, mustNotMsgStr, 9);
                    if (obj != null) {
                        jsonCritArr.put(obj);
                    }
                }

            } else if (4 == comparatorInt) {
                if (mustMsgStr != null) {
                    obj = getJSONObjForCriteria(colName, mustMsgStr.split(","), 111, 4);
                    jsonCritArr.put(obj);
                }
                if (mustNotMsgStr != null) {
                    obj = getJSONObjForCriteria(colName, mustNotMsgStr.split(","), 111, 9);
                    jsonCritArr.put(obj);

                }
            } else {
                if (mustMsgStr != null) {
                    obj = getJSONObjForCriteria(colName, mustMsgStr, 4);
                    if (obj != null) {
                        jsonCritArr.put(obj);
                    }
                }
                if (mustNotMsgStr != null) {
                    obj = getJSONObjForCriteria(colName, mustNotMsgStr, 9);
                    if (obj != null) {
                        jsonCritArr.put(obj);
                    }
                }
            }

        } else if ("EXCLUDEEVENTID".equals(colName) || "EVENTID".equals(colName)) {

            // Each comma-separated item becomes one criterion. An item with a dash after its first
            // character is a range, so 4625-4630 gives value1 4625 and value2 4630, while a
            // leading dash stays a single value. Exclusions use conditions 10 and 2, inclusions 5
            // and 1, and all items use type 101.
            boolean isExclude = "EXCLUDEEVENTID".equals(colName);
            int rangeContion = isExclude ? 10 : 5;
            int equalCondition = isExclude ? 2 : 1;
            JSONArray allExclEvents = new JSONArray();
            String[] splitedEvents = val.split(",");
            if (splitedEvents.length == 0) {
                return;
            }

            for (String e : splitedEvents) {
                if (e.indexOf("-") > 0) {
                    String[] range = e.split("-");
                    allExclEvents.put(getJSONObjForCriteria("EVENTID", range[0].trim(), range[1].trim(), rangeContion, 101));
                } else {
                    JSONObject jo = getJSONObjForCriteria("EVENTID", e, equalCondition, 101);
                    if (jo != null) {
                        allExclEvents.put(jo);
                    }

                }
            }

            // Several event criteria are grouped, with logic 111 for exclusions and 100 for
            // inclusions. A single one is added as it is.
            if (allExclEvents.length() > 1) {
                JSONObject obj = null;
                try {

                    obj = new JSONObject();
                    obj.put("isArr", true);
                    obj.put("logic", ((isExclude) ? 111 : 100));
                    obj.put("crit", allExclEvents);
                    jsonCritArr.put(obj);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            } else {
                jsonCritArr.put(allExclEvents.optJSONObject(0));
            }

        } else {
            JSONObject obj = getJSONObjForCriteria(colName, val, condition);
            if (obj != null && obj.length() > 0) {
                jsonCritArr.put(obj);
            }
        }
    }

    /**
     * Type 102 is the default for plain field values. Event IDs pass 101 through the longer
     * overloads.
     */
    private JSONObject getJSONObjForCriteria(String fieldName, String val, int condition) {
        return getJSONObjForCriteria(fieldName, val, null, condition, 102);
    }

    private JSONObject getJSONObjForCriteria(String fieldName, String val, int condition, int valueType) {
        return getJSONObjForCriteria(fieldName, val, null, condition, valueType);
    }

    /**
     * Returns null for a blank single value, which callers skip. Ranges, which pass val2, are
     * always built. Values go in exactly as given, without trimming.
     */
    private JSONObject getJSONObjForCriteria(String fieldName, String val, String val2, int condition, int valueType) {
        if (val2 == null && val.trim().isEmpty()) {
            return null;
        }
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("isArr", false);
            obj.put("key", fieldName);
            if (val2 != null) {
                obj.put("value1", val);
                obj.put("value2", val2);
            } else {
                obj.put("value", val);
            }
            obj.put("type", valueType);
            obj.put("condi", condition);

        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return obj;
    }

    /**
     * A single value falls through to the scalar form, so a,b gives a group of two while a alone
     * gives one plain criterion. Blank items are skipped when building the group.
     */
    private JSONObject getJSONObjForCriteria(String fieldName, String[] valueArr, int logic, int condition) {
        if (valueArr.length == 1) {
            return getJSONObjForCriteria(fieldName, valueArr[0], condition);
        }
        JSONObject obj = null;
        try {

            obj = new JSONObject();
            obj.put("isArr", true);
            obj.put("logic", logic);

            JSONArray jsonArr = new JSONArray();
            for (String v : valueArr) {
                if (!v.trim().isEmpty()) {
                    jsonArr.put(getJSONObjForCriteria(fieldName, v.trim(), condition));
                }
            }
            obj.put("crit", jsonArr);

        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return obj;
    }

    public void addProfile(Long notifId, Long expid, JSONObject jsonadvAlert) {
        updateProfile(notifId, expid, jsonadvAlert);
    }

    /**
     * Removes the profile from every map and clears its special-alert, threat-list and
     * smart-threshold state. The enabled flag is then recomputed, so deleting the last enabled
     * profile clears it.
     */
    public void deleteProfile(Long notifId) {
        LOGGER.log(Level.INFO, "Notification Profile : {0} deleted", notifId);
        profileMap.remove(notifId);
        if(customProfiles.get(notifId)!=null){
            CustomAlertProfile customAlertProfile = customProfiles.get(notifId);
            setSpecialAlertStatus(AlertsConstants.SpecialAlertEnumerator.RESOLVE_IP.ordinal(), customAlertProfile, 2);
            customAlertProfile.deleteProfile();
            ThreatManagementAlertUtil.removeNfIDFromThreatList(notifId);
            AlertUtil.removeSmartThreshold(notifId, customAlertProfile);
        }
        customProfiles.remove(notifId);
        enabledProfile.remove(notifId);
        isEnabledProfilesAvailable.set(!enabledProfile.isEmpty());
    }

    /**
     * Replaces any existing NotificationProfile for the id with a new object. Anything held by the
     * old one, such as enabled state or refreshed notifiers, is not carried over.
     */
    public void updateProfile(Long notifId, Long expid, JSONObject jsonadvAlert) {
        try {
            LOGGER.log(Level.INFO, "Notification Profile {0} updated", notifId);
            profileMap.put(notifId, new NotificationProfile(notifId, expid, jsonadvAlert));
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    public NotificationProfile getNotificationProfile(Long notifId) {
        return profileMap.get(notifId);
    }

    public CustomAlertProfile getCustomAlertProfile(Long notifId) {
        return customProfiles.get(notifId);
    }

    /**
     * Runs matching in the calling thread with isNewLogObject true, so the record must be a Log.
     * && binds tighter than ||: the record is processed when it has a NOTIFID other than -, while
     * init is unfinished, or while any profile is loaded. Otherwise shutdown is set, and each
     * AlertCriteriaChecker stops after its current message.
     */
    public void notify(Hashtable log) {
        String notifId = (String) log.get("NOTIFID");
        if (notifId != null && notifId.length() > 0 && !"-".equals(notifId) || !NOTIFICATION_PROFILES_INITIATED.get() || !customProfiles.isEmpty()) {
            DATARECIVED.incrementAndGet();
            processLogData(log, TRUE);
            return;
        }
        shutdown.set(TRUE);//shutdown while processing data
    }

    /**
     * Every enabled profile is tested, and matching NOTIFIDs are collected as comma-terminated
     * lists, for example 12,15, one list each for plain, correlation and UEBA log-forwarder
     * profiles. The lists overwrite NOTIFID and C_NFID before the record goes to each handler. A
     * record whose host is unknown is dropped without being counted.
     */
    private void processLogData(Hashtable log, Boolean isNewLogObject) {
        try {
            Long[] processedData = new Long[2];
            if (preProcessLogData(log, processedData, isNewLogObject)) {
                Long logTime = processedData[0];
                Long formattedDeviceID = processedData[1];
                StringBuilder notifIdBuilder = new StringBuilder();
                StringBuilder corrnotifIdBuilder = new StringBuilder();
                StringBuilder uebaNotifIdBuilder = new StringBuilder();
                AtomicBoolean correctMatchedLog = new AtomicBoolean(TRUE);
                enabledProfile.forEach((profileNotifId, profile) -> {
                    if (profile != null && profile.isCriteriaMatched(log, formattedDeviceID, logTime, HOUR_ONLY_FORMAT)) {
                        // The display Time is written once, on the first match only, however many
                        // profiles match.
                        if (correctMatchedLog.get()) {
                            correctMatchedLog(log, logTime);
                            correctMatchedLog.set(FALSE);
                        }
                        if (profile.isCorrelationProfile()) {
                            corrnotifIdBuilder.append(profileNotifId).append(",");
                        } else if(profile.isUEBALogForwarderProfile()) {
                            uebaNotifIdBuilder.append(profileNotifId).append(",");
                        }else {
                            notifIdBuilder.append(profileNotifId).append(",");
                        }
                    }
                });
                String notifIds = notifIdBuilder.toString();
                String corrnotifIds = corrnotifIdBuilder.toString();
                String uebaNotifIds = uebaNotifIdBuilder.toString();
                // Read after matching but before the puts below, so these hold the values the
                // record arrived with, used for the AS400 and correlation fallbacks.
                String notifId = (String) log.get("NOTIFID");
                String corrnotifId = (String) log.get("C_NFID");
                Boolean isAlertMatched = false;
                Boolean isCorrelationMatched = false;
                if (!notifIds.isEmpty()) {
                    log.put("NOTIFID", notifIds);
                    isAlertMatched = true;
                }

                if (!corrnotifIds.isEmpty()) {
                    log.put("C_NFID", corrnotifIds);
                    isCorrelationMatched = true;
                }
                //For as400 related XMalert with condition
                if (!isAlertMatched && notifId != null && !"-".equals(notifId) && !"".equals(notifId) && isAS400Profile(Long.parseLong(notifId))) {
                    isAlertMatched = true;
                }
                if (isAlertMatched) {
                    NotificationHandler.addLogIntoQueue(log);
                    DATAPROCESSED.incrementAndGet();

                }
                // A C_NFID set before this call also sends the record to the correlation listener,
                // even when no correlation profile matched here.
                if (!isCorrelationMatched) {
                    if (corrnotifId != null && !"-".equals(corrnotifId) && !"".equals(corrnotifId)) {
                        isCorrelationMatched = true;
                    }
                }
                if (isCorrelationMatched) {
                    NotificationListenerHandler.addLogIntoQueue(log);
                }

                // The UEBA list is passed beside the record and never written into it.
                if (!uebaNotifIds.isEmpty()) {
                    UEBALogForwarderHandler.addToQueue(log, uebaNotifIds);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while processing log for alert : ", ex);
            FAILEDTOPROCESS.incrementAndGet();
        }
    }

    /**
     * Formats epoch milliseconds with DateFormatUtil's display format. A null time would fail when
     * unboxed.
     */
    private String getFormattedTime(Long timeInMillis) {
        Date logTime = new Date(timeInMillis);
        return DateFormatUtil.getDisplayDateString(logTime);
    }

    public void refreshNotifier(Long notifId) {
        try {
            NotificationProfile profile = profileMap.get(notifId);
            if (profile != null) {
                profile.refreshNotifiers();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AtomicBoolean shutdown = new AtomicBoolean(FALSE);

    static {
        // Worked values: a NotificationBufferSize of 50000 gives 50000, 150000 gives 30000, and an
        // unset value gives 30000. NotificationManagerThreads sets both the pool size and the
        // checker cap, defaulting to the processor count. Non-numeric values throw here and stop
        // the class from loading.
        String exec = CONFIGURATIONS.get(NOTIFICATION_THREADS_COUNT);
        String queueLimit = CONFIGURATIONS.get(NOTIFICATION_QUQUE_SIZE);
        // buffer sizes of 100000 or more fall back to the default
        MAX_QUEUE_SIZE = queueLimit != null ? (Integer.parseInt(queueLimit) < 100000 ? Integer.parseInt(queueLimit) : 30000) : 30000;
        SCHEDULED_EXECUTOR_SERVICE = Executors.newSingleThreadScheduledExecutor();
        MAX_EXECUTORS = exec != null ? Integer.parseInt(exec) : Runtime.getRuntime().availableProcessors();
        ALERT_CHECKER_EXECUTOR_SERVICE = Executors.newFixedThreadPool(MAX_EXECUTORS);
        // Needs specialAlertsCriteria and SPECIAL_ALERTS_VALIDATION_CHECKER, which are declared
        // above this block, so both are already initialised.
        fillSpecialAlertsData();
    }

    /**
     * A worker loop that takes records from the messenger and matches them with isNewLogObject
     * false. It exits after the current iteration once stop is called or the shared shutdown flag
     * is set.
     */
    private class AlertCriteriaChecker implements Runnable {

        private final AtomicBoolean status = new AtomicBoolean(TRUE);

        @Override
        public void run() {
            while (status.get()) {
                // A null message is skipped and the loop polls again.
                Hashtable log = (Hashtable) messenger.getMessage();
                if (log != null) {
                    processLogData(log, FALSE);
                }
                if (shutdown.get()) {
                    stop();
                }
            }
        }

        public void stop() {
            status.set(FALSE);
        }
    }

    /**
     * Replaces the record's Time with the display-formatted log time before any handler sees it.
     */
    private void correctMatchedLog(Hashtable log, Long timeInLong) {
        log.put("Time", getFormattedTime(timeInLong));
    }

    /**
     *
     * @param log
     * @param processedData -- empty array with size 2.
     * @return
     */
    private boolean preProcessLogData(Hashtable log, Long[] processedData, Boolean isNewLogObject) {
        boolean isLogDataProcessed = TRUE;
        Long timeInLong = null;
        Long formattedDeviceId = null;
        if (isNewLogObject) {
            Log newLog = (Log) log;
            timeInLong = newLog.getTime();
            formattedDeviceId = newLog.getHostId();
        } else {
            Object timeVal = log.get("TIME");
            if (!(timeVal instanceof Long)) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(DateFormatUtil.getCalendarDateformat());
                    timeInLong = sdf.parse(timeVal + "").getTime();
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Size of log when getting exception : {0}", log.size());
                    e.printStackTrace();
                }
                log.put("TIME", timeInLong);
            } else {
                timeInLong = (Long) timeVal;
            }
            formattedDeviceId = (Long) log.get("HOSTID"); // host id used for criteria check
            if (formattedDeviceId == null) {
                Object appId = log.get("APPID");
                if (appId != null) {
                    formattedDeviceId = CustomAlertProfile.getHostIdForAppId(Long.parseLong(appId + ""));
                }
            }
        }
        String logMsg = (String) log.get("MESSAGE");
        if (logMsg == null) {
            logMsg = (String) log.get("RAWLOG");
            if (logMsg != null) {
                log.put("MESSAGE", logMsg);
            }
        }
        if (log.get("SOURCE") == null) {
            log.put("SOURCE", "-");
        }
        String displayName = hostMap.get(formattedDeviceId);
        if (displayName == null) {
            // On a cache miss the host is read from the database, so a device added after init is
            // picked up on its first record.
            displayName = initHostMap(formattedDeviceId);
        }
        if (displayName != null) {
            log.put("DISPLAY_NAME", displayName);
            // A missing entry counts as disabled (2). The country is added only when the lookup is
            // enabled and it returns a non-empty value other than -.
            if (SPECIAL_ALERTS_VALIDATION_CHECKER.getOrDefault(AlertsConstants.SpecialAlertEnumerator.RESOLVE_IP.ordinal(), 2) == 1) {
                String country = AlertUtil.getIPCountryFromLog(log);
                if(country != null && !country.isEmpty() && !country.equals("-")){
                    log.put("IP_COUNTRY", country);
                }
            }
        } else {
            LOGGER.log(Level.FINER, "Display name is null for : [Device ID : {0} , Log : {1}]", new Object[]{formattedDeviceId, log});
            isLogDataProcessed = FALSE;
        }
        // Filled even when the method returns false, although processLogData then uses neither
        // value.
        processedData[0] = timeInLong;
        processedData[1] = formattedDeviceId;
        return isLogDataProcessed;
    }

    /**
     * Loads NOTIFID to CLASS_NAME pairs into the shared JSONCriteriaHandler map, but only when
     * that map is empty, so later calls keep the entries already there.
     */
    private void loadAlertProfileToClassMappingHashMap() {
        if (JSONCriteriaHandler.alertProfileToClassMapping== null || JSONCriteriaHandler.alertProfileToClassMapping.isEmpty()) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AlertProfileToClassMapping"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = null;
            try {
                dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    Iterator<?> rows = null;
                    rows = dataObject.getRows("AlertProfileToClassMapping");
                    while (rows.hasNext()) {
                        Row row = (Row) rows.next();
                        JSONCriteriaHandler.alertProfileToClassMapping.put((Long) row.get("NOTIFID"), String.valueOf(row.get("CLASS_NAME")));
                    }
                }
                LOGGER.log(Level.INFO, "AlertProfileToClassMapping map is loaded ::: {0}", JSONCriteriaHandler.alertProfileToClassMapping.toString());
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
        }
    }

    private void loadAdmpURL() {
        SelectQuery selectQuery = adsProductSelectQuery("ADMP");
        try {
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty() && isIntegratedWithIntegratedSolutions) {
                Iterator<?> rows = null;
                rows = dataObject.getRows("ADSProductDetails");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    String admpProtocol = (String) row.get("PROTOCOL");
                    String admpHost = (String) row.get("HOST");
                    Integer admpPort = (Integer) row.get("PORT");
                    String admpUrl = admpProtocol + "://" + admpHost + ":" + admpPort + "/";
                    JSONCriteriaHandler.admpURL.put("ADMP_URL", admpUrl);
                    LOGGER.log(Level.INFO, "admpURL Map is loaded ::: {0}", JSONCriteriaHandler.admpURL.toString());
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the profile's host set with just this host. The local set named hostMap is not the
     * hostMap field, which stays unchanged. An unknown NOTIFID does nothing.
     */
    public void updateAlertProfileHostInMap(Long notifId, Long host) {
        CustomAlertProfile cusProfile = null;
        HashSet hostMap = new HashSet<>();
        hostMap.add(host);
        if (customProfiles.get(notifId) != null) {
            cusProfile = customProfiles.get(notifId);
            cusProfile.resetProfileHosts();
            cusProfile.setProfileHosts(hostMap);
            customProfiles.put(notifId, cusProfile);
            LOGGER.log(Level.INFO, "Host details of Unauthorized AD Changes alert profile is updated in customProfiles map :: {0}", cusProfile);
        }
    }

    /**
     * Only ever sets the flag to true, when an INTEGSOLUTIONS row exists. Database errors are
     * printed and leave it unchanged.
     */
    public void isIntegratedWithIntegratedSolutions() {
        SelectQuery selectQuery = adsProductSelectQuery("INTEGSOLUTIONS");
        try {
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                isIntegratedWithIntegratedSolutions = Boolean.TRUE;
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    public SelectQuery adsProductSelectQuery(String tagName) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSProductDetails"));
        // ADSProductDetails joined with ADSProducts on PRODUCT_ID
        // where ADSProducts.TAG_NAME = tagName
        selectQuery.addJoin(new Join("ADSProductDetails", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria = new Criteria(Column.getColumn("ADSProducts", "TAG_NAME"), tagName, 0);
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }
    
    /**
     * Returns the number of enabled profiles not flagged as correlation. The correlation count is
     * collected but not returned.
     */
    public long getEnabledProfileCount(){
        AtomicInteger corrprofile = new AtomicInteger(0);
        AtomicInteger alertProfile = new AtomicInteger(0);
        enabledProfile.forEach((notifId, profile) -> {
             if (profile.isCorrelationProfile()) {
                corrprofile.addAndGet(1);
            } else {
                alertProfile.addAndGet(1);
            }
        });
        return alertProfile.longValue();
    }
    
    public boolean isProfileEnabled(Long notifId){
        return enabledProfile.containsKey(notifId);
    }

    /**
     * Returns the live concurrent map, not a copy, so callers see later changes and their own
     * changes affect this manager.
     */
    public Map<Long, CustomAlertProfile> getCustomProfiles() {
        return customProfiles;
    }
    
}
