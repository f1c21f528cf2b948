/*
 * Keeps the persisted state for monitoring IIS log collection, using the persistence layer,
 * schedules, credentials and SMB or UNC file access. The records form a chain of keys. A device's
 * web-format row in ELAConfiguredLogFormats gives FORMAT_CONFIG_ID, used here as the app id. That
 * app id keys a WebServerConfiguration row with WEBSERVER_ID, which keys an IISApplicationInfo row
 * whose UNIQUE_ID is the APPID of IISConfiguredSites. Those sites lead to IISLogFileInfo FILE_IDs
 * and then to IISLogAuditDetails rows. The addAndGet methods create each link on demand, so
 * callers resolve an id before asking for the next one, and per-file audit statuses are folded
 * into one status object for the UI. The class also finds IIS config and log files on a host,
 * switches collection of the IIS configuration event channel on or off, and reuses one static date
 * Matcher to expand ${pattern} file names.
 */
package com.calvodex.ela.server.application.webserver.iis;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.nf.NotificationManager;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.application.webserver.iis.constants.IISApplicationConstants;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.schedule.application.webserver.IISScheduler;
import com.calvodex.ela.server.common.schedule.config.ScheduleUtil;
import com.calvodex.ela.server.common.smb.SMBObject;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolUtils;
import com.calvodex.ela.server.security.wrapper.XMLDocumentBuilderWrapper;
import com.calvodex.ela.server.windows.evtfile.config.EvtFileConfigHandler;
import com.calvodex.ela.server.windows.evtfile.util.EvtFileDiscoveryUtil;
import com.calvodex.itsf.common.credential.BaseCredentialHandler;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.logformats.handler.LogFormatHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.request.RLCDataUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.agentadministration.util.AgentUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.AgentLogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.ExtendedLogStoreInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStore;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;
import com.calvodex.itsf.common.util.TimeZoneUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;

import org.elasticsearch.common.Strings;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stateless static helpers; most methods run a single query keyed by one id and return a sentinel
 * (-1, 0, null) or throw when no row matches, so the doc on each method says which.
 */
public class IISUtil {

    /**
     * Public so other IIS classes can log under this class's name.
     */
    public static final Logger LOGGER = Logger.getLogger(IISUtil.class.getName());
    /**
     * Main persistence handle used by almost every method; the status aggregation at the end reads
     * through the lite handle instead.
     */
    private static final Persistence PERSISTENCE = PersistenceDBUtil.getPersistence();
    /**
     * Written as SITE_TYPE for sites whose getHttp() is false.
     */
    private static final String FTPSITE = "FTP";
    private static final String WEBSITE = "HTTP";

    /**
     * Captures the text between "${" and "}" with no "{" inside, so "u_ex${yyMMdd}.log" yields
     * group(1) = "yyMMdd", which generateNewFileName treats as a SimpleDateFormat pattern.
     */
    private static Pattern dynamicDateFilePatternRegex = Pattern.compile("\\$\\{([^\\{]*)\\}");

    /**
     * Single Matcher shared by all calls of generateNewFileName; it starts on an empty input and
     * is reset to each new pattern before use.
     */
    private static Matcher dateMatcher = dynamicDateFilePatternRegex.matcher("");
    /**
     * Lite persistence handle used only by getWebServerStatus for its three read-only lookups.
     */
    private static final Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();


    /**
     * Reads the IIS_DISCOVERY_TIMEOUT system setting; the stored value is a string, so a
     * non-numeric value makes Long.parseLong throw NumberFormatException.
     */
    public static Long getIISDicoveryTimeout() throws DataAccessException {
        DataObject dobj = PersistenceDBUtil.getPersistence().get("SystemConfigurations", new Criteria(Column.getColumn("SystemConfigurations", "CONF_NAME"), "IIS_DISCOVERY_TIMEOUT", 0));
        return Long.parseLong((String)dobj.getFirstValue("SystemConfigurations", "CONF_VALUE"));
    }

    /**
     * Flattens one discovered site into string properties keyed by column-style names. Booleans
     * become "true"/"false", UTF-8 sites get "UTF-8" and others "ANSI", and a null W3C log target
     * falls back to "LOG". Properties.setProperty rejects null values, so the site name, id,
     * directory, period, truncate size and format must all be non-null.
     */
    public static Properties getSitesProperty(IISServerInfo sites, String deviceName) {
        Properties site = new Properties();
        site.setProperty("SERVER_NAME", deviceName);
        site.setProperty("SITE_NAME", sites.getSiteName());
        String encoding = sites.getIsUtf8() ? "UTF-8" : "ANSI";
        site.setProperty("ENCODING", encoding);
        site.setProperty("SITE_TYPE", sites.getHttp() ? WEBSITE : FTPSITE);
        site.setProperty("SITE_IDENTITY", sites.getSiteId());
        site.setProperty("LOG_FILE_DIRECTORY", sites.getLogFileDirectory());
        site.setProperty("ROTATION_INTERVAL", sites.getLogCollectionPeriod());
        site.setProperty("IS_LOCAL_TIME", sites.getUseLocalTime() ? "true" : "false");
        site.setProperty("IS_HTTP_CUSTOM_FIELDS", sites.isHttpCustomFields() ? "true" : "false");
        site.setProperty("FILE_SIZE", sites.getTruncateSize());
        site.setProperty("FORMAT_NAME", sites.getFormat());
        site.setProperty("LOG_DESTINATION",sites.getLogTargetW3c() != null ? sites.getLogTargetW3c() : "LOG");
        return site;
    }

    /**
     * Maps a web server id to the APPID (the FORMAT_CONFIG_ID of its log format row); returns -1
     * when no configuration row exists.
     */
    public static Long getAppidFromWebServerId(Long webServerId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("WebServerConfiguration", "WEBSERVER_ID"), webServerId, 0);
        DataObject dataObject = PERSISTENCE.get("WebServerConfiguration", criteria);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getRow("WebServerConfiguration");
            return (Long) row.get("APPID");
        }
        return -1L;
    }

    /**
     * Counts the rows by walking the iterator, because the DataObject offers no count here; both
     * an empty result and a DataAccessException give 0.
     */
    public static Long getNumberOfDiscoveredSites(Long serverId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("IISDiscoveredSites", "SERVER_ID"), serverId, 0);
            DataObject dataObject = PERSISTENCE.get("IISDiscoveredSites", criteria);
            if (!dataObject.isEmpty()) {
                Long i = 0L;
                Iterator rowIterator = dataObject.getRows("IISDiscoveredSites");
                while (rowIterator.hasNext()) {
                    rowIterator.next();
                    i++;
                }
                return i;
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
            return 0L;
        }
        return 0L;
    }

    /**
     * Returns the discovery id for a server name, creating the server row if needed. For a known
     * server it deletes all of its IISDiscoveredSites rows first, so a rediscovery repopulates
     * sites from scratch while the SERVER_ID stays stable.
     */
    public static Long addDiscoveredIISServer(String deviceName) throws DataAccessException, BaseStatusCode, JSONException {
        Criteria criteria = new Criteria(Column.getColumn("ELADiscoveredIISServers", "SERVER_NAME"), deviceName, 0);
        DataObject dObj = PERSISTENCE.get("ELADiscoveredIISServers", criteria);
        if (!dObj.isEmpty()) {
            Row iisServerRow = dObj.getRow("ELADiscoveredIISServers");
            Long serverID = (Long) iisServerRow.get("SERVER_ID");
            Criteria delCriteria = new Criteria(Column.getColumn("IISDiscoveredSites", "SERVER_ID"), serverID, 0);
            DBUtil.deleteExistingRows("IISDiscoveredSites", delCriteria);
            return serverID;
        } else {
            // New server: domain and workgroup ids are copied from the device's network node info
            // when the device is known, and left unset otherwise.
            Row iisServerRow = new Row("ELADiscoveredIISServers");
            JSONObject json = new JSONObject();
            json.put("DEVICE_NAME", deviceName);
            DataObject dataObject = DeviceUtil.getDeviceDetailsDO(deviceName);
            Long domainId,workGroupId;
            if(dataObject != null) {
                domainId = (Long) dataObject.getFirstValue("ELANetworkNodeInfo", "DOMAIN_ID");
                workGroupId = (Long) dataObject.getFirstValue("ELANetworkNodeInfo", "WORKGROUP_ID");
            }
            else{
                domainId = null;
                workGroupId = null;
            }

            iisServerRow.set("SERVER_NAME", deviceName);
            if(domainId != null) {
                iisServerRow.set("DOMAIN_ID",domainId);
            }
            if(workGroupId != null) {
                iisServerRow.set("WORKGROUP_ID",workGroupId);
            }
            dObj.addRow(iisServerRow);
            // Relies on add filling the generated SERVER_ID into the row held by dObj, which is
            // read back just below.
            PERSISTENCE.add(dObj);
            iisServerRow = dObj.getRow("ELADiscoveredIISServers");
            return (Long) iisServerRow.get("SERVER_ID");
        }
    }

    /**
     * Looks up SERVER_ID by exact server name; -1 means no row or a database error (the error is
     * only printed).
     */
    public static Long getServerID(String serverName) {
        Criteria criteria = new Criteria(Column.getColumn("ELADiscoveredIISServers", "SERVER_NAME"), serverName, 0);
        try {
            DataObject dObj = PERSISTENCE.get("ELADiscoveredIISServers", criteria);
            if (!dObj.isEmpty()) {
                Row row = dObj.getRow("ELADiscoveredIISServers");
                return (Long) row.get("SERVER_ID");
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return -1L;
    }

    /**
     * Date-rotated periods ("Daily", "Monthly", "Weekly", "Hourly") map to 1 and any other string
     * to 2. Type 1 files have date-pattern names that updateFileInfoAfterTimeZoneUpdate
     * regenerates. A null argument throws NullPointerException because switch on a String
     * dereferences it.
     */
    public static int getRotationType(String rotationPeriod) {
        switch (rotationPeriod) {
            case "Daily":
            case "Monthly":
            case "Weekly":
            case "Hourly":
                return 1;
        }
        return 2;
    }

    /**
     * The app id here is the FORMAT_CONFIG_ID of ELAConfiguredLogFormats, so this returns that
     * row's DEVICE_ID, or -1 when the id is unknown.
     */
    public static Long getDeviceIDFromAPPID(Long appID) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), appID, 0);
        DataObject dObj = PERSISTENCE.get("ELAConfiguredLogFormats", criteria);
        if (!dObj.isEmpty()) {
            Row appResourceRow = dObj.getRow("ELAConfiguredLogFormats");
            return (Long) appResourceRow.get("DEVICE_ID");
        }
        return -1L;
    }


    /**
     * Makes sure the device has both the FTP and the web IIS format rows, then returns the web
     * row's FORMAT_CONFIG_ID. Being synchronized, the check-then-insert of these rows cannot
     * interleave between two callers in this JVM. A device id of -1 (the sentinel from lookups
     * such as getDeviceIDFromAPPID) returns null, and a null Long throws when unboxed for the
     * comparison.
     */
    public static synchronized Long addAndGetIISAppId(Long deviceId) throws DataAccessException {
        if (deviceId == -1L) return null;
        Long formatId = ITSFFormatUtil.getReportID("iis_w3cweb");
        Long ftpFormatId= ITSFFormatUtil.getReportID("iis_w3cftp");

        // FTP row first: it is created only if missing, and a failure to add the host to
        // notification profiles is printed but does not stop configuration.
        Criteria ftpcriteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceId, 0).and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), ftpFormatId, 0));
        DataObject ftpDobj = PERSISTENCE.get("ELAConfiguredLogFormats", ftpcriteria);

        if(ftpDobj.isEmpty()){
            Row row = new Row("ELAConfiguredLogFormats");
            row.set("DEVICE_ID", deviceId);
            row.set("FORMAT_ID", ftpFormatId);
            ftpDobj.addRow(row);
            PERSISTENCE.add(ftpDobj);
            try {
                NotificationManager.getInstance().addHostToProfileBasedOnFormatId(ftpFormatId, deviceId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceId, 0).and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), formatId, 0));
        DataObject dObj = PERSISTENCE.get("ELAConfiguredLogFormats", criteria);
        if (dObj.isEmpty()) {
            Row row = new Row("ELAConfiguredLogFormats");
            row.set("DEVICE_ID", deviceId);
            row.set("FORMAT_ID", formatId);
            dObj.addRow(row);
            PERSISTENCE.add(dObj);
            try {
                NotificationManager.getInstance().addHostToProfileBasedOnFormatId(formatId, deviceId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // dObj holds either the existing web row or the one just added, so FORMAT_CONFIG_ID is
        // present in both cases.
        Row row = dObj.getRow("ELAConfiguredLogFormats");
        // A new ELAConfiguredLogCollection row linking this format config to the device's
        // collector is added on every call, whether or not the format rows already existed.
        DataObject dObject = PERSISTENCE.constructDataObject();
        Row configuredCollectionRow = new Row("ELAConfiguredLogCollection");
        configuredCollectionRow.set("FORMAT_CONFIG_ID", (Long) row.get("FORMAT_CONFIG_ID"));
        configuredCollectionRow.set("COLLECTOR_ID", AgentUtil.getCollectorID(deviceId));
        dObject.addRow(configuredCollectionRow);
        PERSISTENCE.add(dObject);
        return (Long) row.get("FORMAT_CONFIG_ID");
    }

    /**
     * Resolves a format id to its FORMAT_IDENTITY string from the first matching row; an unknown
     * id gives "unsupported_apps".
     */
    public static String getReportName(long formatId) throws DataAccessException {

        Criteria criteria = new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_ID"), formatId, 0);
        DataObject dataObject = PERSISTENCE.get("ELALogFormatDetails", criteria);
        if (dataObject != null) {
            Iterator iterator = dataObject.getRows("ELALogFormatDetails");
            if (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String formatName = (String) row.get("FORMAT_IDENTITY");
                return formatName;
            }
        }
        return "unsupported_apps";
    }

    /**
     * Returns LAST_COLLECTION_STATUS for the app, or 0 when no configuration row exists; when a
     * row exists the column must be set, because a null Integer throws on unboxing to int.
     */
    public static int getStatus(Long appId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("WebServerConfiguration", "APPID"), appId, 0);
        DataObject dObj = PERSISTENCE.get("WebServerConfiguration", criteria);
        if (!dObj.isEmpty()) {
            Row row = dObj.getRow("WebServerConfiguration");
            return (Integer) row.get("LAST_COLLECTION_STATUS");
        }
        return 0;
    }

    /**
     * Bulk update for several app ids: true stores 1 and false stores 0 in each matching row,
     * written back with a single update call; ids with no row are ignored.
     */
    public static void setStatus(Long[] appId, boolean status) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("WebServerConfiguration", "APPID"), appId, 8);
        DataObject dObj = PERSISTENCE.get("WebServerConfiguration", criteria);
        if (!dObj.isEmpty()) {
            Iterator<Row> iterator = dObj.getRows("WebServerConfiguration");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                if (status) {
                    row.set("LAST_COLLECTION_STATUS", 1);
                } else {
                    row.set("LAST_COLLECTION_STATUS", 0);
                }
                dObj.updateRow(row);
            }
            PERSISTENCE.update(dObj);
        }
    }

    /**
     * Builds up to four {SITE_NAME, START_TIME, END_TIME} entries for the web server. Calling
     * addAndGetIISUniqueId creates the IISApplicationInfo row if it is missing. Audit rows and
     * site rows are paired purely by iteration order, so the i-th audit row is reported under the
     * i-th site's name, and there must be at least as many site rows as audit rows consumed.
     */
    public static JSONArray getSummaryInfo(Long webServerId) throws DataAccessException, JSONException {
        Long appId = addAndGetIISUniqueId(webServerId);
        JSONArray summary = new JSONArray();
        Criteria criteria = new Criteria(Column.getColumn("IISConfiguredSites", "APPID"), appId, 0);
        DataObject dataObject = PERSISTENCE.get(Arrays.asList("IISConfiguredSites", "IISLogFileInfo", "IISLogAuditDetails"), criteria);

        Iterator<Row> iterator = dataObject.getRows("IISLogAuditDetails");
        Iterator<Row> siteIterator = dataObject.getRows("IISConfiguredSites");
        for (int i = 0; iterator.hasNext() && i < 4; i++) {
            JSONObject auditDetails = new JSONObject();
            Row auditRow = iterator.next();
            Row siteRow = siteIterator.next();
            auditDetails.put("SITE_NAME", siteRow.get("SITE_NAME"));
            auditDetails.put("START_TIME", auditRow.get("START_TIME"));
            auditDetails.put("END_TIME", auditRow.get("END_TIME"));
            summary.put(auditDetails);
        }
        return summary;
    }

    /**
     * Keeps exactly one audit row per FILE_ID; the first call for a file creates it with
     * ALREADY_READ_COUNT 0, and later calls return the same AUDIT_ID without touching the stored
     * file name.
     */
    public static Long addAndGetAuditId(Long fileId, String fileName, Long appId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("IISLogAuditDetails", "FILE_ID"), fileId, 0);
        DataObject dataObject = PERSISTENCE.get("IISLogAuditDetails", criteria);
        if (dataObject.isEmpty()) {
            Row auditRow = new Row("IISLogAuditDetails");
            auditRow.set("APPID", appId);
            auditRow.set("FILE_ID", fileId);
            auditRow.set("FILE_NAME", fileName);
            auditRow.set("ALREADY_READ_COUNT", 0L);
            dataObject = PERSISTENCE.constructDataObject();
            dataObject.addRow(auditRow);
            PERSISTENCE.add(dataObject);
        }
        Row auditRow = dataObject.getRow("IISLogAuditDetails");
        return (Long) auditRow.get("AUDIT_ID");
    }

    /**
     * Assumes the audit row exists; this and the following two lookups dereference the fetched row
     * directly.
     */
    public static Long getAlreadyReadCount(Long auditId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("IISLogAuditDetails", "AUDIT_ID"), auditId, 0);
        DataObject dataObject = PERSISTENCE.get("IISLogAuditDetails", criteria);
        Row auditRow = dataObject.getRow("IISLogAuditDetails");
        return (Long) auditRow.get("ALREADY_READ_COUNT");
    }

    public static String getFileName(Long auditId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("IISLogAuditDetails", "AUDIT_ID"), auditId, 0);
        DataObject dataObject = PERSISTENCE.get("IISLogAuditDetails", criteria);
        Row auditRow = dataObject.getRow("IISLogAuditDetails");
        return (String) auditRow.get("FILE_NAME");
    }

    /**
     * Records a scan status for one audit row. START_TIME is stamped only the first time, so it
     * marks when the file was first handled. END_TIME is set to now when updateEndTime is true and
     * cleared otherwise, which marks a scan still running. Database errors are printed and
     * swallowed.
     */
    public static void setAuditStatus(Long auditId, Long status, boolean updateEndTime) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("IISLogAuditDetails", "AUDIT_ID"), auditId, 0);
            DataObject dataObject = PERSISTENCE.get("IISLogAuditDetails", criteria);
            Row auditRow = dataObject.getRow("IISLogAuditDetails");
            auditRow.set("STATUS", status);
            if (auditRow.get("START_TIME") == null)
                auditRow.set("START_TIME", System.currentTimeMillis());
            if (updateEndTime) auditRow.set("END_TIME", System.currentTimeMillis());
            else auditRow.set("END_TIME", null);
            dataObject.updateRow(auditRow);
            PERSISTENCE.update(dataObject);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    public static String getHeaderLine(Long auditId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("IISLogAuditDetails", "AUDIT_ID"), auditId, 0);
        DataObject dataObject = PERSISTENCE.get("IISLogAuditDetails", criteria);
        Row auditRow = dataObject.getRow("IISLogAuditDetails");
        return (String) auditRow.get("HEADER_FIELDS");
    }

    /**
     * Picks the credential used to reach the device. With no credential id it uses the device's
     * own credential, then the credential of the device's domain, and returns null if neither has
     * a user name. With an id it loads that stored credential and binds it to the device's host
     * name. A JSONException from any lookup yields null.
     */
    public static HostCredential getCredential(Long credentialId, Long deviceId) throws DataAccessException {
        try {
            String deviceName = (String) DeviceUtil.getDeviceDetailsDO(deviceId).getFirstValue("Hosts", "HOST_NAME");
            if (credentialId == null) {
                HostCredential credential = HostCredentialHandler.getDeviceCredential(deviceId);
                if (credential == null || credential.getUserName() == null) {
                    Long domainId = (Long)DeviceUtil.getDeviceDetailsDO(deviceName).getFirstValue("ELANetworkNodeInfo", "DOMAIN_ID");
                    HostCredential domainCredential = HostCredentialHandler.getCredentialFromDomainID(domainId);
                    if (domainCredential.getUserName() != null) credential = domainCredential;
                    else credential = null;
                }
                return credential;
            } else if (credentialId != null) {
                HostCredential credential = HostCredentialHandler.getADSCredential(credentialId);
                credential.setMachineName(deviceName);
                // Normalises the stored user name format after the machine name is bound; the
                // normalised result is returned to the caller.
                credential.reSetUserNameFormat();
                return credential;
            } else {
                return null;
            }
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Creates a periodic IISScheduler schedule every monInt minutes, named after appId and owned
     * by the default admin user, and returns its SCHEDULE_ID. Any failure is printed and rethrown
     * as status code 1.
     */
    public static Long addSchedule(int monInt, String appId) throws BaseStatusCode {
        try {
            JSONObject request = getScheduleParamsJson((long)monInt, appId);
            DataObject scheduleDataObject = ScheduleUtil.getNewScheduleDO(request, TechnicianUtil.getDefaultAdminUserID(), ResourceBundleMgr.getInstance().getLocale());
            PersistenceDBUtil.getScheduler().updateSchedule(scheduleDataObject);
            return (Long) scheduleDataObject.getFirstValue("ELATableExportSchedules", "SCHEDULE_ID");
        } catch (Exception e) {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(1);
        }
    }

    /**
     * Applies a new monitor interval to several web servers. The configuration rows are updated
     * first and then each linked schedule is re-timed through its EXPORT_ID. SERVER_ID arrives as
     * a JSON array encoded inside a string. The success status is set only when matching schedule
     * rows exist, and any exception leaves 7432 in the response.
     */
    public static void updateMonitorInterval(JSONObject reqJsonObject, ResponseBuilder response) {
        try {
            int monInt = reqJsonObject.getInt("MONITOR_INTERVAL");

            // Intervals below 10 minutes are rejected before anything is written.
            if(monInt < 10) throw BaseStatusCode.getBaseStatusCode(7427);
            JSONArray webServerIdJsonArray = new JSONArray(reqJsonObject.getString("SERVER_ID"));
            Long[] webServerId = JSONUtil.toLongArray(webServerIdJsonArray);
            Criteria criteria = new Criteria(Column.getColumn("WebServerConfiguration", "WEBSERVER_ID"), webServerId, 8);
            DataObject dataObject = PERSISTENCE.get("WebServerConfiguration", criteria);
            if (!dataObject.isEmpty()) {
                Iterator<Row> webServerConfigRowIterator = dataObject.getRows("WebServerConfiguration");
                ArrayList<Long> scheduleIdList = new ArrayList<>();

                while (webServerConfigRowIterator.hasNext()) {
                    Row webServerConfigRow = webServerConfigRowIterator.next();
                    Long scheduleId = (Long) webServerConfigRow.get("SCHEDULE_ID");
                    scheduleIdList.add(scheduleId);
                    webServerConfigRow.set("MONITOR_INTERVAL", monInt);
                    dataObject.updateRow(webServerConfigRow);
                }
                PERSISTENCE.update(dataObject);
                Long[] scheduleId=scheduleIdList.toArray(new Long[scheduleIdList.size()]);
                Criteria periodicCriteria = new Criteria(Column.getColumn("ELATableExportSchedules", "SCHEDULE_ID"), scheduleId, 8);
                DataObject scheduleDataObject = PERSISTENCE.get("ELATableExportSchedules", periodicCriteria);
                if (!scheduleDataObject.isEmpty()) {
                    Iterator<Row> scheduleRowIterator = scheduleDataObject.getRows("ELATableExportSchedules");
                    while (scheduleRowIterator.hasNext()) {
                        Row scheduleRow = scheduleRowIterator.next();
                        Long exportId = (Long) scheduleRow.get("EXPORT_ID");
                        // No unique id is passed, so the update request carries timing and class
                        // only, with no display name.
                        JSONObject request = getScheduleParamsJson((long)monInt, null);
                        request.put("EXPORT_ID", exportId);
                        DataObject updateDataObject = ScheduleUtil.getUpdatedScheduleDO(request);
                        PersistenceDBUtil.getScheduler().updateSchedule(updateDataObject);
                    }
                    response.setStatus(BaseStatusCode.getBaseStatusCode(0));
                }
            } else {
                // None of the requested web server ids has a configuration row.
                response.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }

        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(BaseStatusCode.getBaseStatusCode(7432));
        }
    }

    /**
     * Returns the stored collection status and, when it is 1, stamps LAST_MSG_TIME with now;
     * getLastScanTime later formats that stamp. A missing row or a null status also yields 1, but
     * nothing is written for a missing row.
     */
    public static int updateAndGetStatus(Long appId) {
        int status = 1;
        Criteria criteria = new Criteria(Column.getColumn("WebServerConfiguration", "APPID"), appId, 0);
        try {
            DataObject dataObject = PERSISTENCE.get("WebServerConfiguration", criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow("WebServerConfiguration");
                if (row.get("LAST_COLLECTION_STATUS") != null) status = (Integer)row.get("LAST_COLLECTION_STATUS");
                if (status == 1) {
                    row.set("LAST_MSG_TIME", System.currentTimeMillis());
                    dataObject.updateRow(row);
                    PERSISTENCE.update(dataObject);
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Returns the web server id for an app, creating the configuration row if needed. For an
     * existing row the credential, interval and time zone arguments are ignored; only a missing
     * schedule is added when createSchedule is true. For a new row the credential is stored only
     * when credentialSource equals CONFIGURED_CREDENTIAL, and a null credentialSource throws on
     * equals.
     */
    public static Long addAndGetWebServerId(Long appId, HostCredential credential, int monInt, String timeZone, Long credentialSource, boolean createSchedule) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("WebServerConfiguration", "APPID"), appId, 0);
        DataObject dataObject = PERSISTENCE.get("WebServerConfiguration", criteria);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getRow("WebServerConfiguration");
            if (createSchedule && row.get("SCHEDULE_ID") == null) {
                row.set("SCHEDULE_ID", addSchedule(monInt, String.valueOf(appId)));
                dataObject.updateRow(row);
                PERSISTENCE.update(dataObject);
            }
            return (Long) row.get("WEBSERVER_ID");
        }
        Row row = new Row("WebServerConfiguration");
        row.set("APPID", appId);
        row.set("MONITOR_INTERVAL", monInt);
        if(credentialSource.equals(IISApplicationConstants.CONFIGURED_CREDENTIAL)) {
            // Creating the credential entry fills in its id, which is then read from the same
            // object.
            BaseCredentialHandler.getCredentialHandler().createNewCredentialEntry(credential, false);
            row.set("CREDENTIAL_ID", credential.getCredentialID());
        }
        if (createSchedule) row.set("SCHEDULE_ID", addSchedule(monInt, String.valueOf(appId)));
        row.set("TIME_ZONE", timeZone);
        row.set("CREDENTIAL_SOURCE_ID",credentialSource);

        dataObject.addRow(row);
        PERSISTENCE.add(dataObject);
        row = dataObject.getRow("WebServerConfiguration");
        return (Long) row.get("WEBSERVER_ID");
    }

    /**
     * Same as the full version with createSchedule set to true.
     */
    public static Long addAndGetWebServerId(Long appId, HostCredential credential, int monInt, String timeZone, Long credentialSource) throws Exception {
        return addAndGetWebServerId(appId, credential, monInt, timeZone,credentialSource, true);
    }

    /**
     * Returns the configured CREDENTIAL_ID, or null when there is no row or the server uses a
     * non-configured credential source; getCredential treats null as "use device or domain
     * credential".
     */
    public static Long getCredentialIdFromWebServerId(Long webServerId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("WebServerConfiguration", "WEBSERVER_ID"), webServerId, 0);
        DataObject dataObject = PERSISTENCE.get("WebServerConfiguration", criteria);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getRow("WebServerConfiguration");
            return (Long) row.get("CREDENTIAL_ID");
        }
        return null;
    }

    /**
     * Expands every ${pattern} token into the current time, formatted with that pattern in time
     * zone tz. For example, "u_ex${yyMMdd}.log" becomes "u_ex" plus today's date in yyMMdd form
     * plus ".log". replaceAll swaps every copy of the same token at once, and the matcher is reset
     * on the new string after each pass. More than 100 passes, an invalid date pattern or any
     * other error throws status 12035. A tz id unknown to TimeZone.getTimeZone silently means GMT.
     */
    public static String generateNewFileName(String dynamicPattern, String tz) throws BaseStatusCode {

        try {
            int count = 0;
            dateMatcher = dateMatcher.reset(dynamicPattern);
            while (dateMatcher.find() && count < 100) {
                String key = dateMatcher.group(1);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(key);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone(tz));
                String param = simpleDateFormat.format(new Date());
                dynamicPattern = dynamicPattern.replaceAll("\\$\\{" + key + "\\}", param);
                dateMatcher.reset(dynamicPattern);
                count++;
            }
            if (count >= 100) throw BaseStatusCode.getBaseStatusCode(12035);
        } catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(12035);
        }
        return dynamicPattern;
    }

    /**
     * Returns the IISApplicationInfo UNIQUE_ID for a web server, creating the row with
     * NUMBER_OF_SITES 0 on first use; that UNIQUE_ID is the APPID that IISConfiguredSites rows
     * point to.
     */
    public static Long addAndGetIISUniqueId(Long webServerId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("IISApplicationInfo", "WEBSERVER_ID"), webServerId, 0);
        DataObject dataObject = PERSISTENCE.get("IISApplicationInfo", criteria);
        if (dataObject.isEmpty()) {
            Row row = new Row("IISApplicationInfo");
            row.set("WEBSERVER_ID", webServerId);
            row.set("NUMBER_OF_SITES", 0);
            dataObject.addRow(row);
            PERSISTENCE.add(dataObject);
        }
        Row row = dataObject.getRow("IISApplicationInfo");
        return (Long) row.get("UNIQUE_ID");
    }

    /**
     * Returns the server's schedule id, creating a 10-minute schedule named after its app id if
     * none is set yet; null means no configuration row at all.
     */
    public static Long getScheduleIdFromWebServerId(Long webServerId) throws DataAccessException, BaseStatusCode, JSONException {
        Criteria criteria = new Criteria(Column.getColumn("WebServerConfiguration", "WEBSERVER_ID"), webServerId, 0);
        DataObject dataObject = PERSISTENCE.get("WebServerConfiguration", criteria);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getRow("WebServerConfiguration");
            Long scheduleId = (Long) row.get("SCHEDULE_ID");
            if (scheduleId == null) {
                scheduleId = addSchedule(10, String.valueOf(getAppidFromWebServerId(webServerId)));
                row.set("SCHEDULE_ID", scheduleId);
                dataObject.updateRow(row);
                PERSISTENCE.update(dataObject);
            }
            return scheduleId;
        }
        return null;
    }

    /**
     * Fetches WebServerConfiguration together with ELAConfiguredLogFormats under a criteria on the
     * web server ids and collects each format row's DEVICE_ID; ids that match nothing add nothing,
     * so the list can be shorter than the input.
     */
    public static ArrayList<Long> getDeviceIdArrayFromWebserverIdArray(Long[] webServerIdAraray) throws DataAccessException {
        ArrayList<Long> deviceIdList = new ArrayList<>();
        Criteria criteria = new Criteria(Column.getColumn("WebServerConfiguration", "WEBSERVER_ID"), webServerIdAraray, 8);
        DataObject dataObject = PERSISTENCE.get(Arrays.asList("WebServerConfiguration", "ELAConfiguredLogFormats"), criteria);
        Iterator rows = dataObject.getRows("ELAConfiguredLogFormats");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            deviceIdList.add((Long) row.get("DEVICE_ID"));
        }
        return deviceIdList;
    }

    public static Long getDeviceIdFromWebserverId(Long webServerId) throws DataAccessException {
        // get(0) throws IndexOutOfBoundsException when the web server has no linked format row.
        return getDeviceIdArrayFromWebserverIdArray(new Long[]{webServerId}).get(0);
    }

    /**
     * Finds a log file in a site's log directory whose name contains both the prefix and the
     * suffix derived from the site's encoding, rotation type, format and destination. With a
     * usable credential it lists the directory over SMB, and otherwise through the Windows file
     * system. It returns the first match in the sorted listing, or null when there is no match or
     * the SMB access fails.
     */
    public static String getFileNameForMaxSize(String directory, String encoding, Long rotationType, String formatName, boolean isHttpCustomFields, String logDestination, String deviceName,Long webServerId) throws DataAccessException {
        Long deviceId = DeviceUtil.getDeviceID(deviceName);
        boolean isLocal = ImportProtocolUtils.isIpAddressLocal(deviceName);

        JSONObject formatJson = IISFormatUtil.getPrefixAndSuffix(encoding, rotationType, formatName, isHttpCustomFields, logDestination);
        String prefix = formatJson.optString("PREFIX");
        String suffix = formatJson.optString("SUFFIX");
        if (prefix == null || suffix == null) {
            throw new IllegalArgumentException("Prefix/Suffix not present in json object");
        }
        HostCredential credential = getCredential(getCredentialIdFromWebServerId(webServerId),deviceId);
        if(credential != null && !Strings.isNullOrEmpty(credential.getUserName())) {
                try {
                    // Domain and user name must be split out before the SMB connection is built
                    // from the credential.
                    credential.resolveDomainAndUserName();
                    SMBObject smbObject=new SMBObject(credential);
                    boolean isExists=smbObject.isExists(directory);
                    boolean isDirectory=smbObject.isDirectory(directory);
                    if(isExists && isDirectory){
                        ArrayList<String> sortedFileList=smbObject.getSortedFileListBasedOnLastModifiedTime(directory);
                        for(String fileName : sortedFileList) {
                            if(fileName.contains(prefix) && fileName.contains(suffix)) return fileName;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }else {
            if(!isLocal){
                // Remote host without credential: the local path becomes a UNC admin-share path,
                // e.g. "C:/inetpub/logs/W3SVC1" on host "web01" becomes
                // "\\web01\C$\inetpub\logs\W3SVC1".
                directory = "\\\\" + deviceName + "\\" + directory.replaceAll("/", "\\\\").replace(':', '$');
            }
            File fileDirectory = new File(directory);
            if (fileDirectory.exists() && fileDirectory.isDirectory()) {
                File[] files = fileDirectory.listFiles();
                // Sorting by lastModified ascending puts the oldest file first, so the earliest
                // matching file is returned; requireNonNull throws if the listing itself fails.
                Arrays.sort(Objects.requireNonNull(files), Comparator.comparingLong(File::lastModified));
                for (File file : files) {
                    String name = file.getName();
                    if (name.contains(prefix) && name.contains(suffix)) {
                        return file.getName();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reports whether applicationHost.config is reachable on the host. redirection.config is read
     * first, so a shared-configuration path replaces the default inetsrv\config location. Without
     * a user name the host is reached through a UNC admin share, or locally; with one, a custom
     * SMB credential is used. Every exception is printed and yields false.
     */
    public static boolean isConfigFileExists(String deviceName, String userName, String password) throws Exception {
        boolean isLocal = ImportProtocolUtils.isIpAddressLocal(deviceName);
        HashMap<String, Object> streamMap = new HashMap<>();

        try {
            if (Strings.isNullOrEmpty(userName)) {
                FileInputStream reDirectionFile = null;
                if (!isLocal) {
                    // Remote, no credential: redirection.config is opened over the ADMIN$ share of
                    // the host.
                    streamMap.put("InputStream", new FileInputStream("\\\\" + deviceName + "\\" + "ADMIN$\\System32\\inetsrv\\config\\redirection.config".replaceAll("/", "\\\\")));
                    String path = getConfigFilePath(streamMap);
                    if (path == null) {
                        File configFile = new File("\\\\" + deviceName + "\\" + "ADMIN$\\System32\\inetsrv\\config\\applicationHost.config".replaceAll("/", "\\\\"));
                        return configFile.exists();
                    } else {
                        // A redirected path such as "D:\shared\" is rewritten to
                        // "\\host\D$\shared\applicationHost.config" by the ':' to '$' swap.
                        path = ("\\\\" + deviceName + "\\" + path.replaceAll("/", "\\\\") + "applicationHost.config");
                        File configFile = new File(path.replace(':', '$'));
                        return configFile.exists();
                    }
                } else {
                    try {
                        streamMap.put("InputStream", new FileInputStream("ADMIN$\\System32\\inetsrv\\config\\redirection.config".replace('$', ':')));
                        reDirectionFile = new FileInputStream("ADMIN$\\System32\\inetsrv\\config\\redirection.config".replace('$', ':'));
                        String path = getConfigFilePath(streamMap);
                        if (path == null) {
                            File configFile = new File("ADMIN$\\System32\\inetsrv\\config\\applicationHost.config".replace('$', ':'));
                            return configFile.exists();
                        } else {
                            path = path.replaceAll("\\\\", "/") + "applicationHost.config";
                            File configFile = new File(path.replace('$', ':'));
                            return configFile.exists();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        try {
                            reDirectionFile.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                HostCredential credential = HostCredentialHandler.getCustomCredential(deviceName, userName, password);
                SMBObject smbObject = new SMBObject(credential);
                // The default-location check is made before getConfigFilePath closes this SMB
                // object, so its result is what a non-redirected host returns.
                boolean isConfigFileExists = smbObject.isFileExists("ADMIN$\\System32\\inetsrv\\config\\applicationHost.config");
                InputStream inputFileStream = smbObject.getInputStream("ADMIN$\\System32\\inetsrv\\config\\redirection.config");
                streamMap.put("SMBObject", smbObject);
                streamMap.put("InputStream", inputFileStream);
                String path = getConfigFilePath(streamMap);
                if (path == null) {
                    return isConfigFileExists;
                } else {
                    path = path + "applicationHost.config";
                    // A UNC redirect is split into host and share path: with path
                    // "\\fs01\share\cfg\applicationHost.config" the first match gives DIR "fs01"
                    // and EXTRACTEDSHAREDPATH "share\cfg\applicationHost.config". The check then
                    // connects to that host with the same user name and password.
                    if (path.contains("\\\\")) {
                        Matcher shareSourceMatcher = Pattern.compile("(?<DIR>[^\\\\]+)\\\\(?<EXTRACTEDSHAREDPATH>.+)$").matcher(path);
                        deviceName = shareSourceMatcher.find() ? shareSourceMatcher.group("DIR") : null;
                        path = shareSourceMatcher.group("EXTRACTEDSHAREDPATH");
                    }
                    credential = HostCredentialHandler.getCustomCredential(deviceName, userName, password);
                    smbObject = new SMBObject(credential);
                    boolean isFileExists = smbObject.isFileExists(path);
                    smbObject.close();
                    return isFileExists;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Parses redirection.config from the stream in streamMap and returns the path of its first
     * configurationRedirection element, but only when enabled="true" and a path attribute is
     * present. A trailing backslash is added if missing, so "\\fs01\cfg" becomes "\\fs01\cfg\",
     * ready for a file name to be appended. Any SMBObject in the map is closed before each return;
     * the input stream is left to the caller.
     */
    public static String getConfigFilePath(HashMap<String, Object> streamMap) throws Exception {
        // Only present when the file was read over SMB
        SMBObject smbObject = (SMBObject) streamMap.get("SMBObject");
        // Uses the project's secured builder rather than a default DocumentBuilderFactory.
        DocumentBuilder dBuilder = XMLDocumentBuilderWrapper.getSecuredDocumentBuilder();
        Document doc = dBuilder.parse((InputStream) streamMap.get("InputStream"));
        doc.getDocumentElement().normalize();
        NodeList nList = doc.getElementsByTagName("configurationRedirection");
        if (nList.getLength() > 0) {
            Element element = (Element) nList.item(0);
            if (element.hasAttribute("enabled") && element.getAttribute("enabled").equals("true")) {
                if (element.hasAttribute("path")) {
                    String path = element.getAttribute("path");
                    if (!path.endsWith("\\") && !path.endsWith("/")) {
                        if (smbObject != null) smbObject.close();
                        return path + "\\";
                    } else {
                        if (smbObject != null) smbObject.close();
                        return path;
                    }
                }
            }
        }
        if (smbObject != null) smbObject.close();
        return null;
    }

    /**
     * Returns NUMBER_OF_SITES from IISApplicationInfo, with 0 when there is no row or on a
     * database error.
     */
    public static Long getNumberOfSites(Long serverId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("IISApplicationInfo", "WEBSERVER_ID"), serverId, 0);
            DataObject dataObject = PERSISTENCE.get("IISApplicationInfo", criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow("IISApplicationInfo");
                return (Long) row.get("NUMBER_OF_SITES");
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * Does nothing if the IISApplicationInfo row has not been created yet by addAndGetIISUniqueId.
     */
    public static void setNumberOfSites(Long serverId, Long numberOfSites) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("IISApplicationInfo", "WEBSERVER_ID"), serverId, 0);
        DataObject dataObject = PERSISTENCE.get("IISApplicationInfo", criteria);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getRow("IISApplicationInfo");
            row.set("NUMBER_OF_SITES", numberOfSites);
            dataObject.updateRow(row);
            PERSISTENCE.update(dataObject);
        }
    }

    public static void getServerDetails(Long serverId, ResponseBuilder responseBuilder) throws DataAccessException, JSONException, BaseStatusCode {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WebServerConfiguration"));

        query.addSelectColumn(Column.getColumn("WebServerConfiguration", "*"));
        query.addSelectColumn(Column.getColumn("IISApplicationInfo", "*"));
        query.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "AUTH_CREDENTIAL_ID"));

        query.addJoin(new Join("WebServerConfiguration", "IISApplicationInfo", new String[]{"WEBSERVER_ID"}, new String[]{"WEBSERVER_ID"}, 2));
        // The log collection row is joined through CONFIG_LOG_COLLECTOR_ID, which changeStatus
        // sets or clears, so logCol stays null while configuration-log collection is off.
        query.addJoin(new Join("IISApplicationInfo", "ELAConfiguredLogCollection", new String[]{"CONFIG_LOG_COLLECTOR_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, 1));

        query.setCriteria(new Criteria(Column.getColumn("WebServerConfiguration", "WEBSERVER_ID"), serverId, 0));

        DataObject dataObject = PERSISTENCE.get(query);


        Row webserverRow = dataObject.getRow("WebServerConfiguration");
        Long credentialSource = (Long) webserverRow.get("CREDENTIAL_SOURCE_ID");
        Long appId = (Long) webserverRow.get("APPID");
        Long deviceId = getDeviceIDFromAPPID(appId);
        DataObject deviceDetailsDO = DeviceUtil.getDeviceDetailsDO(deviceId);
        String deviceName = (String) deviceDetailsDO.getFirstValue("Hosts","HOST_NAME");
        String deviceCategory = (String) deviceDetailsDO.getFirstValue("HostDetails","TYPE");
        Long domainId = (Long) deviceDetailsDO.getFirstValue("ELANetworkNodeInfo","DOMAIN_ID");

        JSONObject response = new JSONObject();
        response.put("DEVICE_CATEGORY",deviceCategory);
        if(credentialSource.equals(IISApplicationConstants.CONFIGURED_CREDENTIAL)){

            Long credentialId = (Long) webserverRow.get("CREDENTIAL_ID");
            Criteria criteria = new Criteria(Column.getColumn("ADSCredentials", "CREDENTIAL_ID"), credentialId, 0);
            DataObject dataObject1 = PERSISTENCE.get("ADSCredentials", criteria);
            Row credentialRow = dataObject1.getRow("ADSCredentials");
            String username = (String) credentialRow.get("USER_NAME");
            String domain = (String) credentialRow.get("DOMAIN_NAME");
            if (domain != null && !domain.isEmpty()) username = domain + "\\" + username;
            response.put("USERNAME", username);
            response.put("IS_DEFAULT_AUTHENTICATION", false);
        }else{
            response.put("IS_DEFAULT_AUTHENTICATION", true);
        }

        Row webserverRow1 = dataObject.getRow("IISApplicationInfo");
        Row logCol = dataObject.getRow("ELAConfiguredLogCollection");
        String authType = (String)webserverRow1.get("CONFIG_LOG_COLLECTION_AUTH_TYPE");
        response.put("IS_WMI_AUTHENTICATION", webserverRow1.get("CONFIG_LOG_COLLECTOR_ID") != null);


        response.put("MONITOR_INTERVAL", webserverRow.get("MONITOR_INTERVAL"));
        response.put("DEVICE_NAME",deviceName);
        String timeZone = getTimeZone(serverId);
        response.put("TIME_ZONE",timeZone);
        response.put("TIME_ZONE_KEY", TimeZoneUtil.getTimeZoneKey(timeZone));
        responseBuilder.setResponse(response);

        // A positive device id is needed before looking up a device credential; otherwise the
        // domain credential is tried directly.
        HostCredential deviceCredential = null,domainCredential = null,credential = null;
        if(deviceId > 0) {
            deviceCredential = HostCredentialHandler.getDeviceCredential(deviceId);
            credential = deviceCredential;
        }
        if((deviceCredential != null && deviceCredential.getUserName() == null) || (deviceCredential == null)) { // Fall back to the domain credential when no device credential is set
                domainCredential = HostCredentialHandler.getCredentialFromDomainID(domainId);

                if (domainCredential.getUserName() != null) credential = domainCredential;
        }
        if(credential != null && credential.getUserName() != null){

            // LOGON_TYPE 1 reports a stored credential's user; 2 reports the OS user running this
            // server process. With a stored credential, a Windows device with an active collection
            // row reports AUTH_TYPE "Device".
            response.put("LOGON_TYPE", 1);
            response.put("WMI_USERNAME",credential.getUserName());
            if(logCol != null && deviceCategory.equals(DeviceCategory.WINDOWS.getCategoryName())) authType = "Device";
        }else{
            String logOnUserName = System.getProperty("user.name");
            response.put("WMI_USERNAME",logOnUserName);
            response.put("LOGON_TYPE",2);
        }
        response.put("AUTH_TYPE",authType);
    }

    /**
     * Assumes the configuration row exists; the fetched row is dereferenced without a check.
     */
    public static String getTimeZone(Long webServerId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("WebServerConfiguration", "WEBSERVER_ID"), webServerId, 0);
        DataObject dataObject = PERSISTENCE.get("WebServerConfiguration", criteria);
        Row webserverRow = dataObject.getRow("WebServerConfiguration");
        return (String)webserverRow.get("TIME_ZONE");
    }

    /**
     * Builds one status object per requested web server found in the database. Each object holds
     * audit status, last scan time, next schedule time, collection status, site count and
     * interval. WEBSERVER_ID arrives as a JSON array encoded inside a string, and ids without a
     * row are left out of RESPONSE.
     */
    public static JSONObject getServerStatus(JSONObject reqJsonObject) throws DataAccessException, JSONException {
        Long[] serverIdList = JSONUtil.toLongArray(new JSONArray(reqJsonObject.getString("WEBSERVER_ID")));
        Criteria criteria = new Criteria(Column.getColumn("WebServerConfiguration", "WEBSERVER_ID"), serverIdList, 8);
        DataObject dataObject = PERSISTENCE.get("WebServerConfiguration", criteria);
        JSONArray response = new JSONArray();
        JSONObject temp;
        for (Iterator<Row> configIterator = dataObject.getRows("WebServerConfiguration"); configIterator.hasNext();) {
            Row configRow = configIterator.next();
            temp = new JSONObject();
            temp.put("STATUS", getAuditStatus((Long) configRow.get("APPID")));
            temp.put("LAST_MESSAGE_TIME", getLastScanTime((Long) configRow.get("APPID")));
            temp.put("WEBSERVER_ID", configRow.get("WEBSERVER_ID"));
            temp.put("SCHEDULE_TIME", getScheduleTime((Long) configRow.get("SCHEDULE_ID")));
            temp.put("LOG_COLLECTION_STATUS", getStatus((Long) configRow.get("APPID")));
            temp.put("NUMBER_OF_SITES", getNumberOfSites((Long) configRow.get("WEBSERVER_ID")));
            temp.put("MONITOR_INTERVAL", configRow.get("MONITOR_INTERVAL"));
            response.put(temp);
        }
        JSONObject returnJsonObject = new JSONObject();
        returnJsonObject.put("RESPONSE", response);
        return returnJsonObject;
    }

    /**
     * Converts the task's stored SCHEDULE_TIME from "yyyy-MM-dd HH:mm:ss.SSS" text into the
     * display date format. If parsing fails the raw value is returned unchanged, and null means no
     * task row.
     */
    public static Object getScheduleTime(Long scheduleId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, 0);
        DataObject dataObject = PERSISTENCE.get("Task_Input", criteria);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getRow("Task_Input");
            Object scheduleTime = row.get("SCHEDULE_TIME");
            try {
                DateFormat formatSrc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                SimpleDateFormat formatDest = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
                return formatDest.format(formatSrc.parse(scheduleTime.toString()));
            } catch (Exception e) {
                return scheduleTime;
            }
        }
        return null;
    }

    /**
     * Formats LAST_MSG_TIME (epoch milliseconds written by updateAndGetStatus) in the display
     * format, returning null if it was never set; the configuration row must exist.
     */
    public static String getLastScanTime(Long appId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("WebServerConfiguration", "APPID"), appId, 0);
        DataObject dataObject = PERSISTENCE.get("WebServerConfiguration", criteria);
        Row row = dataObject.getRow("WebServerConfiguration");
        SimpleDateFormat formatSrc = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
        if (row.get("LAST_MSG_TIME") == null) return null;
        Long timeInMillisec = Long.parseLong(row.get("LAST_MSG_TIME").toString());
        return formatSrc.format(new Date(timeInMillisec));
    }

    /**
     * Folds the app's audit rows into one status. Any row with status 12145, 12194 or 12195
     * returns STATUS_SCANNING at once. Otherwise i counts rows whose status is null or 12196 and j
     * counts all rows. i == 0 is failed, and that includes an app with no audit rows at all. i ==
     * j is success. Anything between is failed with FAILED_SITES = j - i; for example 3 rows with
     * 2 counted gives failed with 1.
     */
    public static JSONObject getAuditStatus(Long appId) throws DataAccessException, JSONException {
        Criteria criteria = new Criteria(Column.getColumn("IISLogAuditDetails", "APPID"), appId, 0);
        DataObject dataObject = PERSISTENCE.get("IISLogAuditDetails", criteria);
        Iterator<Row> iterator = dataObject.getRows("IISLogAuditDetails");
        JSONObject retjson = new JSONObject();
        int i = 0, j = 0;
        while (iterator.hasNext()) {
            Row auditRow = iterator.next();
            if (auditRow.get("STATUS") == null) {
                i += 1;
            } else if ((Long) auditRow.get("STATUS") == 12145 || (Long) auditRow.get("STATUS") == 12194 || (Long) auditRow.get("STATUS") == 12195) {
                retjson.put("STATUS_CODE", IISApplicationConstants.STATUS_SCANNING);
                retjson.put("STATUS_MESSAGE", "ember_scanning");
                return retjson;
            } else if ((Long) auditRow.get("STATUS") == 12196) {
                i += 1;
            }
            j += 1;
        }
        if (i == 0) {
            retjson.put("STATUS_CODE", IISApplicationConstants.STATUS_FAILED);
            retjson.put("STATUS_MESSAGE", "ember_failed");
            return retjson;
        } else if (i == j) {
            retjson.put("STATUS_CODE", IISApplicationConstants.STATUS_SUCCESS);
            retjson.put("STATUS_MESSAGE", "ember_success");
            return retjson;
        } else {
            retjson.put("STATUS_CODE", IISApplicationConstants.STATUS_FAILED);
            retjson.put("STATUS_MESSAGE", "ember_failed");
            retjson.put("FAILED_SITES", (j - i));
            return retjson;
        }
    }

    /**
     * Joins Hosts to format rows to web server configuration by host name and returns the first
     * WEBSERVER_ID, or -1 when the host has no web server configuration.
     */
    public static Long getWebserverIdFromDeviceName(String deviceName) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
        selectQuery.addJoin(new Join("Hosts", "ELAConfiguredLogFormats", new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "WebServerConfiguration", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"APPID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "*"));
        selectQuery.addSelectColumn(Column.getColumn("WebServerConfiguration", "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("Hosts", "HOST_NAME"), deviceName, 0));
        DataObject dataObject = PERSISTENCE.get(selectQuery);
        if (!dataObject.isEmpty() && dataObject.containsTable("WebServerConfiguration")) {
            Row row = dataObject.getRow("WebServerConfiguration");
            return (Long) row.get("WEBSERVER_ID");
        }
        return -1L;
    }

    /**
     * Upserts the discovery status for the request's DEVICE_NAME; a missing key gives an empty
     * device name, and database errors are printed and swallowed.
     */
    public static void updateDiscoveryStatus(long discoveryStatus, JSONObject reqJsonObject) {
        try {
            String deviceName = reqJsonObject.optString("DEVICE_NAME");
            Criteria criteria = new Criteria(Column.getColumn("IISDiscoveryStatus", "DEVICE_NAME"), deviceName, 0);
            DataObject dataObject = PERSISTENCE.get("IISDiscoveryStatus", criteria);
            if (dataObject.isEmpty()) {
                Row row = new Row("IISDiscoveryStatus");
                row.set("DEVICE_NAME", deviceName);
                row.set("DISCOVERY_STATUS", discoveryStatus);
                dataObject.addRow(row);
                PERSISTENCE.add(dataObject);
            } else {
                Row row = dataObject.getRow("IISDiscoveryStatus");
                row.set("DISCOVERY_STATUS", discoveryStatus);
                dataObject.updateRow(row);
                PERSISTENCE.update(dataObject);
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the schedule request for IISScheduler running every monInt minutes.
     * SCHEDULE_DISPLAY_NAME "IISSchedule_<uniqueId>" is added only when uniqueId is non-null, as
     * on creation; updates pass null.
     */
    public static JSONObject getScheduleParamsJson(Long monInt, String uniqueId) throws JSONException {
        JSONObject request = new JSONObject();
        if(uniqueId != null) {
            String scheduleName = "IISSchedule_"+uniqueId;
            request.put("SCHEDULE_DISPLAY_NAME", scheduleName);
        }
        request.put("SCHEDULE_CLASS", IISScheduler.class.getCanonicalName());
        JSONObject time = new JSONObject();
        request.put("FREQUENCY", ScheduleUtil.Frequency.EVERY.getValue());
        time.put("EVERY_MINUTES", monInt);
        time.put("TYPE", 0);
        request.put("TIME", time);
        return request;
    }

    /**
     * Returns the stored discovery status, with 16145 when the device has no status row and 16128
     * when the lookup fails.
     */
    public static long getDiscoveryStatus(String deviceName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("IISDiscoveryStatus", "DEVICE_NAME"), deviceName, 0);
            DataObject dataObject = PERSISTENCE.get("IISDiscoveryStatus", criteria);
            if (dataObject.isEmpty()) {
                return 16145L;
            } else {
                Row row = dataObject.getRow("IISDiscoveryStatus");
                return (Long) row.get("DISCOVERY_STATUS");
            }

        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return 16128L;
    }

    public static BaseStatusCode getDiscoveryStatus(JSONObject reqJsonObject) throws DataAccessException, JSONException {
        // A missing DEVICE_NAME is passed as null rather than as an empty string.
        return BaseStatusCode.getBaseStatusCode(Long.valueOf(getDiscoveryStatus(reqJsonObject.optString("DEVICE_NAME", null))));
    }

    /**
     * Base query from web server configuration down to per-file audit rows, through the
     * application info, configured sites, file info and dynamic name patterns. Every table's
     * columns are selected so callers can read and update any of these rows from one DataObject.
     * The audit table is joined with a different join type from the others.
     */
    public static SelectQuery getDefaultSelectQuery(){
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WebServerConfiguration"));
        selectQuery.addJoin(new Join("WebServerConfiguration", "IISApplicationInfo", new String[]{"WEBSERVER_ID"}, new String[]{"WEBSERVER_ID"}, 2));
        selectQuery.addJoin(new Join("IISApplicationInfo", "IISConfiguredSites", new String[]{"UNIQUE_ID"}, new String[]{"APPID"}, 2));
        selectQuery.addJoin(new Join("IISConfiguredSites", "IISLogFileInfo", new String[]{"SITE_ID"}, new String[]{"SITE_ID"}, 2));
        selectQuery.addJoin(new Join("IISLogFileInfo", "ELADynamicPatterns", new String[]{"PATTERN_ID"}, new String[]{"PATTERN_ID"}, 2));
        selectQuery.addJoin(new Join("IISLogFileInfo", "IISLogAuditDetails", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("WebServerConfiguration", "*"));
        selectQuery.addSelectColumn(Column.getColumn("IISApplicationInfo", "*"));
        selectQuery.addSelectColumn(Column.getColumn("IISConfiguredSites", "*"));
        selectQuery.addSelectColumn(Column.getColumn("IISLogFileInfo", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELADynamicPatterns", "*"));
        selectQuery.addSelectColumn(Column.getColumn("IISLogAuditDetails","*"));
        return selectQuery;
    }

    /**
     * After a time zone change, regenerates the names of date-rotated files (rotation type 1) in
     * the new zone. The matching audit row gets the same name and ALREADY_READ_COUNT 0, so the
     * renamed file is read from the start. File, pattern and audit rows are walked in step, so
     * each file must have a pattern row and an audit row. All changes are written in one update.
     */
    public static void updateFileInfoAfterTimeZoneUpdate(Long webServerId, String tz) throws DataAccessException, BaseStatusCode {
        SelectQuery selectQuery = getDefaultSelectQuery();
        Criteria criteria = new Criteria(Column.getColumn("WebServerConfiguration", "WEBSERVER_ID"), webServerId, 0);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = PERSISTENCE.get(selectQuery);
        Iterator filesRowIterator = dataObject.getRows("IISLogFileInfo");
        Iterator patternsRowIterator = dataObject.getRows("ELADynamicPatterns");
        Iterator auditRowIterator = dataObject.getRows("IISLogAuditDetails");

        while (filesRowIterator.hasNext() && patternsRowIterator.hasNext()) {
            Row filesRow = (Row) filesRowIterator.next();
            Row patternsRow = (Row) patternsRowIterator.next();
            Row auditRow = (Row) auditRowIterator.next();
            Long rotationType = (Long) filesRow.get("ROTATION_TYPE");
            if (rotationType == 1) {
                String dynamicPattern = (String) patternsRow.get("DYNAMIC_PATTERN");
                String newFileName = IISUtil.generateNewFileName(dynamicPattern, tz);
                filesRow.set("FILE_NAME", newFileName);
                /* Update file name in Audit details table so that it can detect and scan logs from new file from the beginning, (Since file name is changed) */
                auditRow.set("FILE_NAME", newFileName);
                auditRow.set("ALREADY_READ_COUNT", 0);
                dataObject.updateRow(filesRow);
                dataObject.updateRow(auditRow);
            }
        }
        PERSISTENCE.update(dataObject);
    }



    /**
     * Turns collection of the IIS configuration event channel on or off for the web server's
     * device. Enabling runs only when no collector is linked yet, and disabling only when one is,
     * so repeating a request in the current state does nothing. In both directions the persisted
     * link, the device's configured event channel list and the agent sync requests are changed
     * together.
     */
    public static void enableOrDisableIISConfigurationLog(Long webServerId, String authTypeWMI, Long credentialId, boolean status,UserAccessResource accessControl, ResponseBuilder response, Long appId) throws Exception {
        Long deviceID = IISUtil.getDeviceIdFromWebserverId(webServerId);
        LogFormats logFormat = LogFormats.getFormat("iis_w3cweb");
        String deviceName = (String) DeviceUtil.getDeviceDetailsDO(deviceID).getFirstValue("Hosts", "DISPLAY_NAME");
        Criteria criteria = new Criteria(Column.getColumn("IISApplicationInfo", "WEBSERVER_ID"), webServerId, 0);
        DataObject dObj = PERSISTENCE.get("IISApplicationInfo", criteria);
        Long colId = (Long)dObj.getFirstRow("IISApplicationInfo").get("CONFIG_LOG_COLLECTOR_ID");
        JSONObject json = new JSONObject();
        if(status && colId == null)
        {
            json.put("DEVICE_NAME",deviceName);
            json.put("APPTYPE", "iis_w3cweb");
            json.put("LOG_FORMAT", "iis_w3cweb");
            JSONArray deviceDetails = DeviceUtil.loadDeviceDetailsFromJSON(json);
            json.put("LOGSOURCE_INFO", deviceDetails);
            LogStore logstore = LogStoreHandler.getLogStore(DeviceCategory.EXTENDED_APPL_WINDOWS, logFormat);
            // The log store is configured before changeStatus, whose lookup needs the collection
            // row that getIISLogStoreInfo may create.
            logstore.configure(getIISLogStoreInfo(logFormat,appId, deviceID));
            changeStatus(true,webServerId,authTypeWMI,credentialId);
            List<String> configuredFileList= EvtFileDiscoveryUtil.getConfiguredFileList(deviceID);
            // The device's configured event channels are rewritten in full with the IIS
            // configuration channel added, then the agent is told about the new format and the
            // device update.
            configuredFileList.add("Microsoft-IIS-Configuration/Operational");
            JSONArray keylist = new JSONArray(configuredFileList);
            json.put("DEVICE_ID",deviceID);
            json.put("KEY_LIST",keylist);
            EvtFileConfigHandler.configureRegistryKey(json);
            ImplProvider.getLCUpdateImpl().handleUpdateRequest(LCModifiedData.getLCModifiedData(deviceID, LCModifiedCategory.APPLICATION, LCModifiedOperation.ADD, AgentLogFormats.IISCONFIGURATION.getFormatId()));
            ImplProvider.getLCUpdateImpl().handleUpdateRequest(deviceID, LCModifiedOperation.UPDATE, LCModifiedCategory.DEVICE);
        }
        else if(!status && colId != null)
        {
            changeStatus(false,webServerId,authTypeWMI,credentialId);
            // Disabling unlinks the collector first, then deletes the extended-format source files
            // and removes the channel from the configured list before notifying the agent with the
            // collector found for the format.
            LogFormatHandler.deleteSourceFilesForExtendedFormats(appId);
            List<String> configuredFileList= EvtFileDiscoveryUtil.getConfiguredFileList(deviceID);
            configuredFileList.remove("Microsoft-IIS-Configuration/Operational");
            JSONArray keylist=new JSONArray(configuredFileList);
            json.put("DEVICE_ID",deviceID);
            json.put("KEY_LIST",keylist);
            EvtFileConfigHandler.configureRegistryKey(json);
            Long collectorId = RLCDataUtil.getCollectorIdForAddon(deviceID, logFormat.getFormatID());
            LCModifiedData modifiedData = new LCModifiedData(deviceID, LCModifiedCategory.APPLICATION, LCModifiedOperation.DELETE).setCollectorId(collectorId);
            ImplProvider.getLCUpdateImpl().handleUpdateRequest(modifiedData.setFormatId(logFormat.getFormatID()));
        }
    }

    /**
     * Describes a default log store for the IIS configuration format, attached as an extended
     * store under a parent collection. The parent is the device's existing store for the format,
     * or a newly added ELAConfiguredLogCollection row when none exists; only the first existing id
     * is used.
     */
    public static LogStoreInfo getIISLogStoreInfo(LogFormats logFormat,Long appId, Long deviceID) throws DataAccessException, BaseStatusCode {
        LogStoreInfo logStoreInfo = new LogStoreInfo();
        Long colId = AgentUtil.getCollectorID(deviceID);
        DataObject dObj = PersistenceHandler.getPersistence().constructDataObject();
        logStoreInfo.setConfigDO(dObj);
        logStoreInfo.setLogFormat(logFormat);
        logStoreInfo.setFormatConfigID(appId);
        logStoreInfo.setDefault(Boolean.TRUE);
        logStoreInfo.setLogCollectorID(colId);
        ExtendedLogStoreInfo extLogInfo = new ExtendedLogStoreInfo();
        Long[] storeConfigIds=LogStoreUtil.getLogStoreIDs(new Long[]{deviceID},logFormat.getFormatID());
        Long storeConfigId;
        if(storeConfigIds == null){
            DataObject dObject=PERSISTENCE.constructDataObject();
            Row configuredCollectionRow=new Row("ELAConfiguredLogCollection");
            configuredCollectionRow.set("FORMAT_CONFIG_ID",appId);
            configuredCollectionRow.set("COLLECTOR_ID", colId);
            dObject.addRow(configuredCollectionRow);
            PERSISTENCE.add(dObject);
            storeConfigId=(Long) dObject.getFirstValue("ELAConfiguredLogCollection","COLLECTION_CONFIG_ID");
        }else{
            storeConfigId = storeConfigIds[0];
        }
        extLogInfo.setParentStoreID(storeConfigId);
        extLogInfo.setExtLogFormatConfIDs(new Long[]{appId});
        logStoreInfo.setExtLogStoreInfo(extLogInfo);
        logStoreInfo.setDeviceInfo(new JSONObject());
        return logStoreInfo;
    }

    /**
     * Links or unlinks the IIS configuration log collection for the web server:
     * CONFIG_LOG_COLLECTOR_ID is set to the collection id on enable and cleared on disable, and
     * the auth type is always stored. Nothing changes when the device has no collection row for
     * that format.
     */
    private static void changeStatus(boolean status, Long webServerId, String authType, Long credentialId) throws Exception {
        Long deviceId = IISUtil.getDeviceIdFromWebserverId(webServerId);

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 1));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.IISCONFIGURATION.getFormatID(), 0).and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceId, 0)));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
        DataObject dataObject = PERSISTENCE.get(selectQuery);
        if (!dataObject.isEmpty()) {
            Long colId = (Long) dataObject.getFirstValue("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID");
            UpdateQuery query = new UpdateQueryImpl("IISApplicationInfo");
            query.setCriteria(new Criteria(new Column("IISApplicationInfo", "WEBSERVER_ID"), webServerId, 0));
            query.setUpdateColumn("CONFIG_LOG_COLLECTION_AUTH_TYPE", authType);
            // An explicit auth type other than "Device" with a credential id also records that
            // credential as the device's HostDetails credential.
            if (!(authType == null || authType.equals("Device"))) {
                if(credentialId != null){
                    UpdateQuery credQuery = new UpdateQueryImpl("HostDetails");
                    credQuery.setCriteria(new Criteria(Column.getColumn("HostDetails","HOST_ID"),deviceId,0));
                    credQuery.setUpdateColumn("CREDENTIAL_ID",credentialId);
                    PERSISTENCE.update(credQuery);
                }
            }
            if (status) {
                query.setUpdateColumn("CONFIG_LOG_COLLECTOR_ID", colId);
            } else {
                query.setUpdateColumn("CONFIG_LOG_COLLECTOR_ID", null);
            }
            PERSISTENCE.update(query);
        }


    }

    /**
     * Returns the IIS collection status for one server as a JSON object, or STATUS_DISABLED unless
     * serverStatus is 1. It walks sites to files to audit rows using the same scanning codes and
     * i/j counts as getAuditStatus. Unlike getAuditStatus, it returns null when there are no audit
     * rows and checks success before failure. Any exception, including a null serverStatus failing
     * to unbox, is logged and the string "Undefined" is returned.
     */
    public static Object getWebServerStatus(Long webServerId,Long serverStatus) {
        try{
            JSONObject retJson = new JSONObject();
            if(serverStatus==1) {
                // Resolving the unique id creates the IISApplicationInfo row if it is missing,
                // even though the rest of this branch only reads.
                Long appId = IISUtil.addAndGetIISUniqueId(webServerId);
                Criteria criteria = new Criteria(Column.getColumn("IISConfiguredSites", "APPID"), appId, 0);
                DataObject dataObject = PERSISTENCELITE.get("IISConfiguredSites", criteria);

                Iterator<Row> configuredRowsIterator = dataObject.getRows("IISConfiguredSites");
                ArrayList<Long> siteIdList = new ArrayList<>();

                while (configuredRowsIterator.hasNext()) {
                    Row configuredSitesRow = configuredRowsIterator.next();
                    siteIdList.add((Long)configuredSitesRow.get("SITE_ID"));
                }

                Long[] list=siteIdList.toArray(new Long[siteIdList.size()]);

                Criteria siteIdCriteria = new Criteria(Column.getColumn("IISLogFileInfo", "SITE_ID"), list,8);
                DataObject iisCongfigFilesObject = PERSISTENCELITE.get("IISLogFileInfo", siteIdCriteria);

                configuredRowsIterator = iisCongfigFilesObject.getRows("IISLogFileInfo");
                ArrayList<Long> fileIdList = new ArrayList<>();

                while (configuredRowsIterator.hasNext()) {
                    Row configuredFilesRow = configuredRowsIterator.next();
                    fileIdList.add((Long)configuredFilesRow.get("FILE_ID"));
                }

                Long[] filedList=fileIdList.toArray(new Long[fileIdList.size()]);

                Criteria iisLogAuditCriteria = new Criteria(Column.getColumn("IISLogAuditDetails", "FILE_ID"), filedList,8);
                DataObject iisLogAuditObject = PERSISTENCELITE.get("IISLogAuditDetails", iisLogAuditCriteria);

                Iterator<Row> auditRowIterator = iisLogAuditObject.getRows("IISLogAuditDetails");
                int i = 0, j = 0;
                while (auditRowIterator.hasNext()) {
                    Row auditRow = auditRowIterator.next();
                    Long status = (Long)auditRow.get("STATUS");
                    if (status == null) {
                        i += 1;
                    } else if (status == 12196) {
                        i += 1;
                    } else if (status == 12145 || status == 12195 || status == 12194) {
                        retJson.put("STATUS_CODE", IISApplicationConstants.STATUS_SCANNING);
                        retJson.put("STATUS_MESSAGE", "ember_scanning");
                        return retJson;
                    }
                    j += 1;
                }
                // No audit rows means no status can be derived, so the caller receives null
                // instead of a status object.
                if (j == 0) return null;
                if (i == j) {
                    retJson.put("STATUS_CODE", IISApplicationConstants.STATUS_SUCCESS);
                    retJson.put("STATUS_MESSAGE", "ember_success");
                    return retJson;
                } else if (i == 0) {
                    retJson.put("STATUS_CODE", IISApplicationConstants.STATUS_FAILED);
                    retJson.put("STATUS_MESSAGE", "ember_failed");
                    return retJson;
                }
                // Mixed result: for example 4 audit rows with 3 counted gives failed with
                // FAILED_SITES 1.
                retJson.put("STATUS_CODE", IISApplicationConstants.STATUS_FAILED);
                retJson.put("STATUS_MESSAGE", "ember_failed");
                retJson.put("FAILED_SITES", (j - i));
                return retJson;
            }
            else{
                retJson.put("STATUS_CODE",IISApplicationConstants.STATUS_DISABLED);
                retJson.put("STATUS_MESSAGE","ember_disabled");
                return retJson;
            }
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE,e.getMessage(),e);
        }
        return "Undefined";
    }
}
