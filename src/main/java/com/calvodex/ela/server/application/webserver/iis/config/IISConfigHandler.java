/*
 * Manages the configuration of monitored IIS web servers and their sites: adding, updating,
 * deleting and enabling or disabling servers, adding, updating and deleting sites taken from a
 * request or from discovered rows, and turning on configuration-log collection over WMI. Adding a
 * server registers the device and checks a credential (SMB admin share, and WMI when asked). It
 * then creates an app id, a web server id and a unique id in that order, and the unique id is what
 * site rows store as APPID. Every method reads and writes through the one shared PERSISTENCE
 * handle. The per-server site count is read through IISUtil before rows change and written back
 * afterwards. Most failures are caught and turned into a status code on the ResponseBuilder
 * instead of being rethrown.
 */
package com.calvodex.ela.server.application.webserver.iis.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.application.webserver.iis.IISApplicationStatusHolder;
import com.calvodex.ela.server.application.webserver.iis.IISFormatUtil;
import com.calvodex.ela.server.application.webserver.iis.IISUtil;
import com.calvodex.ela.server.application.webserver.iis.constants.IISApplicationConstants;
import com.calvodex.ela.server.common.io.file.pattern.DynamicPattern;
import com.calvodex.ela.server.common.io.file.pattern.PatternUtils;
import com.calvodex.ela.server.common.schedule.application.webserver.IISFormats;
import com.calvodex.ela.server.common.schedule.application.webserver.IISScheduler;
import com.calvodex.ela.server.common.schedule.config.ScheduleUtil;
import com.calvodex.ela.server.common.smb.SMBObject;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every method is static and works only through the two static fields and
 * the helper classes it calls.
 */
public class IISConfigHandler {

    public static final Logger LOGGER = Logger.getLogger(IISConfigHandler.class.getName());
    /**
     * Obtained once when the class loads and shared by every method, so all reads, adds, updates
     * and deletes below go through the same persistence handle.
     */
    private static final Persistence PERSISTENCE = PersistenceDBUtil.getPersistence();

    /**
     * Adds a new IIS server from request JSON: registers the device, picks and checks the SMB
     * credential, optionally checks a WMI credential, creates the app, web server and unique ids,
     * then stores the sites. Any exception, including the status codes thrown inside, ends in the
     * catch at the bottom, which prints the trace and sets one failure status in place of whatever
     * status an earlier step left on the response.
     */
    public static void addNewIISServer(JSONObject reqJsonObject, ResponseBuilder response, UserAccessResource accessControl) {
        try {

            HostCredential credentialWMI = null;
            Long wmiAuthCredId = null;
            String wmiAuthType = null;

            String deviceName = reqJsonObject.optString("DEVICE_NAME", null);

            // The device is registered first because its id is needed both to look up the device's
            // stored credential and to create the IIS app id further down.
            Long deviceID = DeviceAPI.addNewDevice(deviceName, 6, DeviceCategory.EXTENDED_APPL_WINDOWS).getConfiguredDeviceID();
            int monInt = reqJsonObject.getInt("MONITOR_INTERVAL");
            String timeZone = reqJsonObject.optString("TIMEZONE", null);
            // The flag is inverted: IS_AUTH_REQUIRED true means a custom credential built from
            // USERNAME and PASSWORD, false means the credential already stored for the device.
            boolean isDefaultAuthentication = !reqJsonObject.getBoolean("IS_AUTH_REQUIRED");
            boolean useDeviceCredForWMI = reqJsonObject.getBoolean("USE_DEVICE_CRED");
            boolean isConfigLogMonitoringEnabled = reqJsonObject.getBoolean("IS_WMI_AUTHENTICATION") ;
            String username = reqJsonObject.optString("USERNAME", null);
            String password = reqJsonObject.optString("PASSWORD", null);
            String usernameWMI = reqJsonObject.optString("WMI_USERNAME", null);
            String passwordWMI = reqJsonObject.optString("WMI_PASSWORD", null);

            Long credentialSource;
            HostCredential credential;

            // The credential source chosen here is stored with the web server row at the
            // addAndGetWebServerId call, so later code can tell a configured credential from a
            // device one.
            if (!isDefaultAuthentication) {
                credentialSource = IISApplicationConstants.CONFIGURED_CREDENTIAL;
                credential = HostCredentialHandler.getCustomCredential(username, password, null, null);
            } else {
                credential = HostCredentialHandler.getDeviceCredential(deviceID);
                // Default authentication only works when the device already has a stored
                // credential with a user name; otherwise the add stops before any IIS rows are
                // created.
                if (credential == null ||credential.getUserName() == null) {
                    throw BaseStatusCode.getBaseStatusCode(7426);
                }
                credentialSource = IISApplicationConstants.DEVICE_CREDENTIAL;
            }

            // The share check runs only for a credential that reports itself valid; an invalid one
            // skips the check and the add continues with it.
            if(credential.isValidCredential()) {
                // The target machine name is set before the SMB session is opened so the session
                // is made against this device.
                credential.setMachineName(deviceName);
                credential.resolveDomainAndUserName();

                SMBObject smbObject = null;
                boolean isDriveExists;
                // The finally block closes the SMB session even when isFolderExists throws, and
                // the exception then goes on to the outer catch.
                try {
                    smbObject = new SMBObject(credential);
                    // The IIS inetsrv folder under the ADMIN$ share must be reachable with this
                    // credential, which stands as proof that IIS is present and the account can
                    // read the admin share.
                    isDriveExists = smbObject.isFolderExists("ADMIN$\\system32\\inetsrv");
                } finally {
                    if(smbObject != null ) {
                        smbObject.close();
                    }
                }

                if(!isDriveExists) {
                    throw BaseStatusCode.getBaseStatusCode(7426);
                }
            }

            // WMI credential choice, in order: the device's stored credential when USE_DEVICE_CRED
            // is set, then WMI_USERNAME and WMI_PASSWORD when both are given, else the SMB
            // USERNAME and PASSWORD again, which are null when default authentication was chosen.
            if(isConfigLogMonitoringEnabled) {

                if(useDeviceCredForWMI) {
                    wmiAuthType = "Device";
                    credentialWMI = HostCredentialHandler.getDeviceCredential(deviceID);
                    if (credentialWMI == null || !credentialWMI.isValidCredential()) {
                        throw BaseStatusCode.getBaseStatusCode(7426);
                    }
                }
                else if(usernameWMI != null && passwordWMI != null) {
                    wmiAuthType = "Configured";
                    credentialWMI = HostCredentialHandler.getCustomCredential(usernameWMI, passwordWMI, null, deviceName);
                }
                else {
                    wmiAuthType = "SMB";
                    credentialWMI = HostCredentialHandler.getCustomCredential(username, password, null, deviceName);
                }

                credentialWMI.reSetUserNameFormat();
                // The check writes its result into the response; a missing STATUS_CODE reads as 1,
                // so only an explicit 0 counts as success.
                CommonUtil.wmiauthenticationcheck(credentialWMI, response, deviceName);
                if (response.getResponseJson().optInt("STATUS_CODE", 1) != 0) {
                    throw BaseStatusCode.getBaseStatusCode(7426);
                }

                // A device credential already has a stored entry; the other two kinds are saved
                // now so that getCredentialID on the next line has an id to return.
                if (!wmiAuthType.equals("Device")) {
                    HostCredentialHandler.createNewCredentialEntry(credentialWMI);
                }

                wmiAuthCredId = credentialWMI.getCredentialID();
            }

            // The three ids are chained: the app id keys the web server row, and the web server id
            // keys the unique id, which is passed to configureSitesInfo as the site APPID.
            Long appId = IISUtil.addAndGetIISAppId(deviceID);
            Long webServerId = IISUtil.addAndGetWebServerId(appId, credential, monInt, timeZone, credentialSource);
            Long uID =  IISUtil.addAndGetIISUniqueId(webServerId);

            // Uses the four-argument overload, so the server's schedule is run right after the
            // sites are stored.
            configureSitesInfo(reqJsonObject, response, uID, webServerId);
            // The app is marked enabled in the in-memory status holder only after the sites are
            // stored.
            IISApplicationStatusHolder.getInstance().setApplicationStatus(true, appId);

            if(isConfigLogMonitoringEnabled) {
                // Configuration-log collection is switched on last, with the auth type and
                // credential id chosen above, once the web server and its sites exist.
                IISUtil.enableOrDisableIISConfigurationLog(webServerId, wmiAuthType, wmiAuthCredId, true, accessControl, response, appId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(BaseStatusCode.getBaseStatusCode(7431));
        }
    }

    /**
     * Deletes one or more IIS servers with their log format configs, discovery rows and schedules.
     * Any exception sets status 7939 after printing the trace; steps that ran before it are not
     * undone here.
     */
    public static void deleteIISServer(JSONArray webServerIdArray, ResponseBuilder response, UserAccessResource accessControl) {
        try {
            Long[] webServerIdList = JSONUtil.toLongArray(webServerIdArray);

            // Selects every WebServerConfiguration row whose id is in the given list; the same
            // criteria is reused for the delete below.
            Criteria criteria = new Criteria(Column.getColumn("WebServerConfiguration", "WEBSERVER_ID"), webServerIdList, 8);

            DataObject dataObject = PERSISTENCE.get(Arrays.asList(new String[]{"WebServerConfiguration", "ELAConfiguredLogFormats"}), criteria);

            JSONArray scheduleIdList = new JSONArray();
            ArrayList<Long> hostIdList = new ArrayList<>();
            ArrayList<String> hostNameList = new ArrayList<>();
            Set<Long> appIdSet = new HashSet<>();

            Iterator iterator = dataObject.getRows("WebServerConfiguration");
            Iterator appResIterator = dataObject.getRows("ELAConfiguredLogFormats");

            // The n-th WebServerConfiguration row is paired with the n-th ELAConfiguredLogFormats
            // row, so both tables must return the same number of rows in matching order; if the
            // second runs out first, next() throws and the catch sets the failure status.
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Row appResRow = (Row) appResIterator.next();

                Long scheduleId = (Long) row.get("SCHEDULE_ID");
                if (scheduleId != null) {
                    scheduleIdList.put(scheduleId);
                }

                hostIdList.add((Long) appResRow.get("DEVICE_ID"));
                hostNameList.add(DeviceUtil.getDeviceName((Long) appResRow.get("DEVICE_ID")));
                appIdSet.add((Long) appResRow.get("FORMAT_CONFIG_ID"));
                // Configuration-log collection is turned off for each server before any rows are
                // deleted.
                IISUtil.enableOrDisableIISConfigurationLog((Long) row.get("WEBSERVER_ID"), null, null, false, accessControl, response, (Long) appResRow.get("FORMAT_CONFIG_ID"));

            }

            // A second query collects every HTTP and FTP format config on the same hosts, not only
            // the ones joined above. For example, if host 5 has an HTTP config 10 found by the
            // first query and an FTP config 11 that was not, both 10 and 11 end up in appIdSet and
            // are deleted.
            Criteria hostCriteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), hostIdList.toArray(), 8);
            hostCriteria = hostCriteria.and(
                    new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"),
                            new String[] {IISFormats.HTTP.getFormatName(), IISFormats.FTP.getFormatName()}, 8));

            DataObject configuredFormatDo = PERSISTENCE.get(Arrays.asList(new String[]{"ELAConfiguredLogFormats", "ELALogFormatDetails"}), hostCriteria);
            appResIterator = configuredFormatDo.getRows("ELAConfiguredLogFormats");
            while (appResIterator.hasNext()) {
                Row appResRow = (Row) appResIterator.next();
                appIdSet.add((Long) appResRow.get("FORMAT_CONFIG_ID"));
            }

            // The set drops repeated FORMAT_CONFIG_IDs that show up in both queries, so each is
            // deleted and cleared from the status holder once.
            Criteria delCriteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), appIdSet.toArray(), 8);

            // Discovery and discovery-status rows are matched by host name, which is why device
            // names were gathered next to the ids in the loop.
            Criteria discoveryDelCrit = new Criteria(Column.getColumn("ELADiscoveredIISServers", "SERVER_NAME"), hostNameList.toArray(), 8);
            Criteria statusDelCrit = new Criteria(Column.getColumn("IISDiscoveryStatus", "DEVICE_NAME"), hostNameList.toArray(), 8);

            // Web server rows go first, then format configs, discovered servers and discovery
            // status; schedules are deleted afterwards and only when at least one server had a
            // schedule id.
            PERSISTENCE.delete(criteria);
            PERSISTENCE.delete(delCriteria);
            PERSISTENCE.delete(discoveryDelCrit);
            PERSISTENCE.delete(statusDelCrit);

            if (scheduleIdList.length() > 0) {
                ScheduleUtil.deleteSchedule(scheduleIdList);
            }

            // The in-memory status entries are removed for every collected format config id,
            // including those found by the host query.
            IISApplicationStatusHolder.getInstance().deleteApplicationStatus(appIdSet.toArray(new Long[0]));

            response.setStatus(BaseStatusCode.getBaseStatusCode(0));

        } catch (Exception e) {
            response.setStatus(BaseStatusCode.getBaseStatusCode(7939));
            e.printStackTrace();
        }
    }

    /**
     * Updates an existing server's credential, WMI settings, monitor interval and time zone.
     * Although it declares Exception, every exception is caught, printed and turned into status
     * 7432, so callers never see it thrown.
     */
    public static void updateIISServer(JSONObject reqJsonObject, ResponseBuilder response, UserAccessResource accessControl) throws Exception {
        try {
            Long webServerId = reqJsonObject.getLong("WEBSERVER_ID");
            String timeZone = reqJsonObject.optString("TIMEZONE", null);
            boolean isDefaultAuthentication = reqJsonObject.getBoolean("IS_DEFAULT_AUTHENTICATION");
            boolean iswmiAuthentication = reqJsonObject.getBoolean("IS_WMI_AUTHENTICATION");
            // Fetches the single configuration row for this web server; its current credential id,
            // time zone, schedule id and APPID drive the rest of the update.
            Criteria criteria = new Criteria(Column.getColumn("WebServerConfiguration", "WEBSERVER_ID"), webServerId, 0);
            DataObject dataObj = PERSISTENCE.get("WebServerConfiguration", criteria);
            Row webserverRow = dataObj.getRow("WebServerConfiguration");

            Long credentialId = (Long) webserverRow.get("CREDENTIAL_ID");
            String newAuthType = null;
            Long WMICredentialId = null;
            // The device is looked up by COMPUTER_NAME here, while addNewIISServer and
            // configureSitesInfo read DEVICE_NAME.
            String deviceName = reqJsonObject.optString("COMPUTER_NAME",null);
            Long deviceID = DeviceUtil.getDeviceID(deviceName);
            // The stored time zone is read with toString, so a null TIME_ZONE column throws here
            // and ends in the catch.
            String oldtimeZone = webserverRow.get("TIME_ZONE").toString();

            HostCredential credentialWMI = null;
            String userName = reqJsonObject.optString("USERNAME", null);
            String password = reqJsonObject.optString("PASSWORD", null);
            String usernameWMI = reqJsonObject.optString("WMI_USERNAME", null);
            String passwordWMI = reqJsonObject.optString("WMI_PASSWORD", null);
            // The host TYPE decides later whether the device credential may be used for WMI.
            String deviceCategory = (String) DeviceUtil.getDeviceDetailsDO(deviceID).getFirstValue("HostDetails", "TYPE");
            // Unlike addNewIISServer, this flag is not inverted: IS_DEFAULT_AUTHENTICATION false
            // means a custom credential built from USERNAME and PASSWORD.
            if (!isDefaultAuthentication) {
                webserverRow.set("CREDENTIAL_SOURCE_ID", IISApplicationConstants.CONFIGURED_CREDENTIAL);
                HostCredential credential;
                // When the server already has a credential id, the new user name and password are
                // written over that entry and the id stays the same; otherwise a new entry is
                // created and its id is taken.
                if (credentialId != null) {
                    credential = HostCredentialHandler.getCustomCredential(userName, password, null, null);
                    credential.setCredentialID(credentialId);
                    HostCredentialHandler hostCredentialHandler = new HostCredentialHandler();
                    hostCredentialHandler.updateCredentialEntry(credential);

                } else {
                    credential = HostCredentialHandler.getCustomCredential(userName, password, null, null);
                    HostCredentialHandler hostCredentialHandler = new HostCredentialHandler();
                    hostCredentialHandler.createNewCredentialEntry(credential,false);
                }
                credentialId = credential.getCredentialID();
            } else {
                // With default authentication the device credential is copied into a new entry
                // only when it exists and is valid; otherwise CREDENTIAL_ID keeps its old value.
                HostCredential credential = HostCredentialHandler.getDeviceCredential(deviceID);
                if (credential != null && credential.isValidCredential()) {
                    HostCredentialHandler.createNewCredentialEntry(credential);
                    credentialId = credential.getCredentialID();
                }
                webserverRow.set("CREDENTIAL_SOURCE_ID", IISApplicationConstants.DEVICE_CREDENTIAL);
            }
            webserverRow.set("CREDENTIAL_ID", credentialId);


            if (iswmiAuthentication) {
                credentialWMI = HostCredentialHandler.getDeviceCredential(deviceID);

                // The device credential serves WMI only when it is valid and the host type is the
                // Windows category; any other case falls through to the configured or SMB
                // credentials.
                if (credentialWMI != null && credentialWMI.isValidCredential() && deviceCategory.equals(DeviceCategory.WINDOWS.getCategoryName())) {
                        newAuthType = "Device";
                    }
                    else if(usernameWMI != null && passwordWMI != null) {
                        newAuthType = "Configured";
                        // The machine name is passed as null here, while addNewIISServer passes
                        // the device name for the same case.
                        credentialWMI = HostCredentialHandler.getCustomCredential(usernameWMI, passwordWMI, null, null);
                    }
                    else {
                        newAuthType = "SMB";
                        credentialWMI = HostCredentialHandler.getCustomCredential(userName, password, null, null);
                    }

                credentialWMI.reSetUserNameFormat();
                CommonUtil.wmiauthenticationcheck(credentialWMI, response, deviceName);
                // As in addNewIISServer, anything but an explicit STATUS_CODE 0 from the check
                // stops the update before any row is written.
                if (response.getResponseJson().optInt("STATUS_CODE", 1) != 0) {
                    throw BaseStatusCode.getBaseStatusCode(7426);
                }

                if (!newAuthType.equals("Device")) {
                    HostCredentialHandler.createNewCredentialEntry(credentialWMI);
                }
                WMICredentialId = credentialWMI.getCredentialID();


            }

            Long monInt = reqJsonObject.getLong("MONITOR_INTERVAL");
            Long scheduleId = (Long) webserverRow.get("SCHEDULE_ID");

            // The scheduler is changed only when the server has a schedule id and a matching
            // ELATableExportSchedules row exists; the new interval goes in through the parameters
            // built by getScheduleParamsJson, keyed by that row's EXPORT_ID.
            if (scheduleId != null) {
                Criteria criteria1 = new Criteria(Column.getColumn("ELATableExportSchedules", "SCHEDULE_ID"), scheduleId, 0);
                DataObject dataObject1 = PERSISTENCE.get("ELATableExportSchedules", criteria1);
                if (!dataObject1.isEmpty()) {
                    Row periodicRow = dataObject1.getRow("ELATableExportSchedules");
                    Long exportId = (Long) periodicRow.get("EXPORT_ID");

                    JSONObject request = IISUtil.getScheduleParamsJson(monInt, null);
                    request.put("EXPORT_ID", exportId);

                    DataObject updateDataObject = ScheduleUtil.getUpdatedScheduleDO(request);
                    PersistenceDBUtil.getScheduler().updateSchedule(updateDataObject);
                }
            }

            webserverRow.set("TIME_ZONE", timeZone);
            webserverRow.set("MONITOR_INTERVAL",monInt);
            // The row changes are kept in dataObj and written in one update below, after the file
            // info has been refreshed for a new time zone.
            dataObj.updateRow(webserverRow);

            // A changed time zone updates the stored file info for this server. A TIMEZONE missing
            // from the request gives null, which never equals the old value, so the refresh also
            // runs in that case.
            if(!oldtimeZone.equals(timeZone)){
                IISUtil.updateFileInfoAfterTimeZoneUpdate(webServerId,timeZone);
            }

            PERSISTENCE.update(dataObj);
            if(iswmiAuthentication) {
                // With WMI on, collection is enabled with the auth type and credential chosen
                // above.
                IISUtil.enableOrDisableIISConfigurationLog(webServerId, newAuthType, WMICredentialId, true, accessControl, response, (Long)webserverRow.get("APPID"));
            }
            else{
                // With WMI off, newAuthType and WMICredentialId are still null, and collection is
                // disabled.
                IISUtil.enableOrDisableIISConfigurationLog(webServerId, newAuthType, WMICredentialId, false, accessControl, response, (Long)webserverRow.get("APPID"));
            }

        } catch (Exception e) {              
            response.setStatus(BaseStatusCode.getBaseStatusCode(7432));
            e.printStackTrace();
        }
    }

    /**
     * Stores the sites listed in SITE_DETAILS for one server and optionally runs its schedule.
     * Static synchronized methods share the class lock, so this, updateSiteDetails and both
     * addDiscoveredSites overloads never run at once, which keeps the read-then-write of the site
     * count consistent among them. Here appId is the unique id used as the site APPID, while
     * iisAppId, read from the web server, goes into the site status and the audit rows.
     */
    public synchronized static void configureSitesInfo(JSONObject reqJsonObject, ResponseBuilder response, Long appId, Long webServerId, boolean executeScheduleNow) throws Exception {
        // The schedule id is read up front and used at the end even if storing the sites failed.
        Long scheduleId = IISUtil.getScheduleIdFromWebServerId(webServerId);
        JSONArray siteDetails = reqJsonObject.getJSONArray("SITE_DETAILS");
        // Counts requested sites that already exist for this APPID, name and type; they are
        // skipped without error.
        long duplicate = 0;
        Long numberOfSites = IISUtil.getNumberOfSites(webServerId);
        String tz = IISUtil.getTimeZone(webServerId);

        Long iisAppId = IISUtil.getAppidFromWebServerId(webServerId);
        String deviceName = reqJsonObject.optString("DEVICE_NAME",null);

        // A loopback name or address is replaced by the local host name before file lookups use
        // it. A missing DEVICE_NAME is null and throws here, outside the try, so the exception
        // reaches the caller.
        if (deviceName.equalsIgnoreCase(InetAddress.getLoopbackAddress().getHostName()) || deviceName.equals(InetAddress.getLoopbackAddress().getHostAddress())) {
            deviceName = InetAddress.getLocalHost().getHostName();
        }

        try {
            // One DataObject collects the rows for all new sites, and they are added together
            // after the loop.
            DataObject dataObject = PERSISTENCE.constructDataObject();
            for (int i = 0; i < siteDetails.length(); i++) {
                try {
                    JSONObject site = siteDetails.getJSONObject(i);

                    // A site counts as already configured when a row with the same APPID,
                    // SITE_NAME and SITE_TYPE exists.
                    Criteria criteria = new Criteria(Column.getColumn("IISConfiguredSites", "APPID"), appId, 0).and(
                            new Criteria(Column.getColumn("IISConfiguredSites", "SITE_NAME"), site.optString("SITE_NAME", null), 0).and(
                                    new Criteria(Column.getColumn("IISConfiguredSites", "SITE_TYPE"), site.optString("SITE_TYPE", null), 0)
                            )
                    );

                    if (PERSISTENCE.get("IISConfiguredSites", criteria).isEmpty()) {
                        Row iisSiteConfigRow = new Row("IISConfiguredSites");
                        Row iisFileConfigRow = new Row("IISLogFileInfo");
                        Row iisFileAuditRow = new Row("IISLogAuditDetails");

                        Long roationType = (long) IISUtil.getRotationType(site.optString("ROLLOVER", null));
                        String encoding = site.optString("ENCODING", null);
                        // FORMAT_NAME defaults to W3C and LOG_DESTINATION to LOG only when the key
                        // is absent; a key that is present keeps its own value.
                        String format = site.has("FORMAT_NAME") ? site.optString("FORMAT_NAME", null) : "W3C";
                        String logDestination = site.has("LOG_DESTINATION") ? site.optString("LOG_DESTINATION", null) : "LOG";
                        boolean isHttpCustomFields = false;

                        if (site.has("IS_HTTP_CUSTOM_FIELDS") && site.getBoolean("IS_HTTP_CUSTOM_FIELDS")) {
                            isHttpCustomFields = true;
                        }
                        String pattern, fileName;
                        // USE_LOCAL_TIME is required: getBoolean throws a JSONException when it is
                        // missing, which the per-site DataAccessException catch does not handle,
                        // so it ends the whole loop in the outer catch.
                        TimeZone timeZone = site.getBoolean("USE_LOCAL_TIME") ? TimeZone.getTimeZone(tz) : TimeZone.getTimeZone("UTC");

                        // Rotation type 1 is the time-based rollover: the file name is computed
                        // from the pattern for the chosen time zone.
                        if (roationType == 1L) {
                            pattern = IISFormatUtil.getFilePattern(encoding, roationType, format, isHttpCustomFields, logDestination, site.optString("ROLLOVER", null));
                            fileName = IISUtil.generateNewFileName(pattern, timeZone.getID());

                        } else {
                            pattern = IISFormatUtil.getFilePattern(encoding, roationType, format, isHttpCustomFields, logDestination, site.optString("ROLLOVER", null));
                            // For size-based rollover the directory is searched for a matching
                            // file; when none is found a default name for that encoding and format
                            // is used instead.
                            fileName = IISUtil.getFileNameForMaxSize(site.optString("DIRECTORY", null), encoding, roationType, format, isHttpCustomFields, logDestination, deviceName, webServerId);

                            if (fileName == null) {
                                fileName = IISFormatUtil.getDefaultFileNameForFileSizeRollover(encoding, roationType, format, isHttpCustomFields, logDestination);
                            }

                            if (site.has("MAX_FILE_SIZE")) {
                                iisFileConfigRow.set("FILE_SIZE", site.get("MAX_FILE_SIZE"));
                            } else {
                                // A fixed default file size is stored when the site gives no
                                // MAX_FILE_SIZE.
                                iisFileConfigRow.set("FILE_SIZE", 4294967295L);
                            }
                        }

                        // The pattern row is saved on its own and at once so that its PATTERN_ID
                        // can be read back and linked to the file row; it is stored apart from the
                        // site rows, which are added only after the loop.
                        DataObject patternDataObject = PERSISTENCE.constructDataObject();
                        DynamicPattern dynamicPattern = new DynamicPattern(pattern, timeZone);

                        Row dynamicPatternRow = new Row("ELADynamicPatterns");
                        dynamicPatternRow.set("RESOLVER_ID", PatternUtils.getDynamicPatternResolverId(dynamicPattern.getDynamicPattern()));
                        dynamicPatternRow.set("DYNAMIC_PATTERN", dynamicPattern.getDynamicPattern());
                        dynamicPatternRow.set("TIME_ZONE", dynamicPattern.getTimeZone().getID());
                        patternDataObject.addRow(dynamicPatternRow);
                        PERSISTENCE.update(patternDataObject);

                        dynamicPatternRow = patternDataObject.getRow("ELADynamicPatterns");
                        Long patternId = (Long) dynamicPatternRow.get("PATTERN_ID");

                        iisSiteConfigRow.set("APPID", appId);
                        iisSiteConfigRow.set("SITE_NAME", site.optString("SITE_NAME", null));
                        iisSiteConfigRow.set("SITE_TYPE", site.optString("SITE_TYPE", null));
                        iisSiteConfigRow.set("SITE_IDENTITY", site.optString("SITE_IDENTITY", null));
                        iisSiteConfigRow.set("STATUS", IISUtil.getStatus(iisAppId));
                        iisFileConfigRow.set("DIRECTORY", site.optString("DIRECTORY", null));
                        iisFileConfigRow.set("PATTERN_ID", patternId);
                        iisFileConfigRow.set("FILE_NAME", fileName);
                        iisFileConfigRow.set("USE_LOCAL_TIME", site.getBoolean("USE_LOCAL_TIME"));
                        // SITE_ID and FILE_ID are copied from the new rows before they are added,
                        // which links the site, file and audit rows held in the same DataObject.
                        iisFileConfigRow.set("SITE_ID", iisSiteConfigRow.get("SITE_ID"));
                        iisFileConfigRow.set("ROTATION_TYPE", roationType);
                        iisFileConfigRow.set("ENCODING", site.optString("ENCODING", null));
                        iisFileConfigRow.set("ROLL_OVER", site.optString("ROLLOVER", null));
                        iisFileConfigRow.set("FORMAT_NAME", format);
                        iisFileConfigRow.set("LOG_DESTINATION", logDestination);
                        iisFileConfigRow.set("IS_HTTP_CUSTOM_FIELDS", isHttpCustomFields);

                        iisFileAuditRow.set("FILE_ID", iisFileConfigRow.get("FILE_ID"));
                        iisFileAuditRow.set("FILE_NAME", fileName);
                        iisFileAuditRow.set("APPID", iisAppId);
                        // A new file starts with a read count of 0.
                        iisFileAuditRow.set("ALREADY_READ_COUNT", 0L);

                        dataObject.addRow(iisSiteConfigRow);
                        dataObject.addRow(iisFileConfigRow);
                        dataObject.addRow(iisFileAuditRow);
                        
                        // The count goes up only for sites actually added; for example, a stored
                        // count of 2 plus three new sites gives 5 at setNumberOfSites.
                        numberOfSites++;

                    } else {
                        duplicate++;
                    }
                } catch (DataAccessException e) {
                    // A persistence failure on one site sets status 16136 and the loop moves on to
                    // the next site.
                    response.setStatus(BaseStatusCode.getBaseStatusCode(16136));
                }
            }
            // Fails only when every requested site was a duplicate: three sites all existing give
            // duplicate 3 equal to the length 3, so nothing is stored. An empty SITE_DETAILS gives
            // 0, does not throw, and rewrites the count unchanged.
            if(duplicate>0 && duplicate==siteDetails.length()) {
                throw BaseStatusCode.getBaseStatusCode(7431);
            }
            else {
                // The new count is written before the collected rows are added; if the add then
                // fails, the count already includes the sites that failed.
                IISUtil.setNumberOfSites(webServerId, numberOfSites);
            }

            PERSISTENCE.add(dataObject);

        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(BaseStatusCode.getBaseStatusCode(Long.valueOf(16135L)));
        }
        if (executeScheduleNow) {
            new IISScheduler().executeSchedule(scheduleId);
        }
    }

    /**
     * This overload always runs the server's schedule right after storing the sites.
     */
    public static void configureSitesInfo(JSONObject reqJsonObject, ResponseBuilder response, Long appId, Long webServerId) throws Exception {
        configureSitesInfo(reqJsonObject, response, appId, webServerId, true);
    }

    /**
     * Deletes one site by SITE_ID, lowers the server's site count by one, and when the count
     * reaches zero resets the server's collection state and deletes its schedule. The count is
     * lowered without checking that a row was deleted, and the method is not synchronized with the
     * site-adding methods.
     */
    public static void deleteSite(Long siteId,Long webServerId,ResponseBuilder responseBuilder) throws JSONException, DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("IISConfiguredSites", "SITE_ID"), siteId,0);
        Long numberOfSites = IISUtil.getNumberOfSites(webServerId);

        DBUtil.deleteExistingRowsUsingPersistence(criteria);
        numberOfSites--;

        // Last site removed: clear collection state and drop the schedule
        if (numberOfSites == 0) {
            Criteria criteria1 = new Criteria(Column.getColumn("WebServerConfiguration", "WEBSERVER_ID"), webServerId, 0);
            DataObject delDobj = PERSISTENCE.get("WebServerConfiguration", criteria1);
            Row delRow = delDobj.getRow("WebServerConfiguration");
            // The schedule id is taken before the column is cleared on the next lines, so the
            // schedule can still be deleted after the row is saved.
            Long scheduleId = (Long) delRow.get("SCHEDULE_ID");
            JSONArray scheduleIdList = new JSONArray();
            scheduleIdList.put(scheduleId);
            delRow.set("LAST_MSG_TIME", null);
            delRow.set("LAST_COLLECTION_STATUS", 1);
            delRow.set("SCHEDULE_ID", null);
            delDobj.updateRow(delRow);
            PERSISTENCE.update(delDobj);
            ScheduleUtil.deleteSchedule(scheduleIdList);
        }

        IISUtil.setNumberOfSites(webServerId, numberOfSites);

        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        // The remaining site count is returned to the caller, for example 0 after the last site is
        // removed.
        responseBuilder.setResponse(numberOfSites);
    }

    /**
     * Enables or disables the given servers: switches configuration-log collection, sets STATUS on
     * every configured site row fetched, and updates the stored and in-memory app status. Only
     * DataAccessException is caught, so other exceptions reach the caller.
     */
    public static void enableOrdisableIISServer(JSONArray webServerIdArray, ResponseBuilder response, boolean status, UserAccessResource accessControl) throws Exception {

        Long[] webServerIdList = JSONUtil.toLongArray(webServerIdArray);
        Criteria criteria = new Criteria(Column.getColumn("WebServerConfiguration", "WEBSERVER_ID"), webServerIdList, 8);

        try {
            // One fetch brings the server rows together with their application info and configured
            // site rows, all selected by the web server ids.
            DataObject dataObject = PERSISTENCE.get(Arrays.asList(new String[]{"WebServerConfiguration", "IISApplicationInfo", "IISConfiguredSites"}), criteria);

            Iterator<Row> webServerIdIterator = dataObject.getRows("WebServerConfiguration");
            Iterator configuredSitesIterator = dataObject.getRows("IISConfiguredSites");
            Iterator<Row> IISAppInfoIterator = dataObject.getRows("IISApplicationInfo");

            ArrayList<Long> appIdList = new ArrayList<>();

            // Each server row is paired with the application info row at the same position, so
            // both tables must return matching counts in matching order.
            while (webServerIdIterator.hasNext()) {
                Row webServerConfigRow = webServerIdIterator.next();
                Row IISAppRow = IISAppInfoIterator.next();

                Long appId = (Long) webServerConfigRow.get("APPID");

                Long credentialId = null;
                // A null auth type throws on the equals call below, and that exception reaches the
                // caller.
                String authType = (String) IISAppRow.get("CONFIG_LOG_COLLECTION_AUTH_TYPE");
                Long colId = (Long) IISAppRow.get("CONFIG_LOG_COLLECTOR_ID");

                // For SMB auth with no collector id yet, the server's stored credential is copied
                // into a new entry so collection gets its own credential id; in every other case
                // the credential id passed on is null.
                if(authType.equals("SMB") && colId == null) {
                    credentialId = (Long) webServerConfigRow.get("CREDENTIAL_ID");
                    HostCredential credential = HostCredentialHandler.getADSCredential(credentialId);
                    credential = HostCredentialHandler.getCustomCredential(credential.getUserName(), credential.getPassword(), credential.getDomain(), credential.getMachineName());
                    HostCredentialHandler.createNewCredentialEntry(credential);
                    credentialId = credential.getCredentialID();
                }

                appIdList.add(appId);
                IISUtil.enableOrDisableIISConfigurationLog((Long) webServerConfigRow.get("WEBSERVER_ID"), authType, credentialId, status, accessControl, response, appId);

            }

            // Every configured site row fetched for these servers gets the same status, whether it
            // is being enabled or disabled.
            while (configuredSitesIterator.hasNext()) {
                Row configuredSitesRow = (Row) configuredSitesIterator.next();
                configuredSitesRow.set("STATUS", status);
                dataObject.updateRow(configuredSitesRow);
            }

            PERSISTENCE.update(dataObject);
            IISUtil.setStatus(appIdList.toArray(new Long[appIdList.size()]), status);

            // The in-memory status holder is updated after the database, with the same list of app
            // ids.
            IISApplicationStatusHolder.getInstance().setApplicationStatus(status,appIdList.toArray(new Long[0]));

        } catch (DataAccessException e) {
            e.printStackTrace();
            response.setStatus(BaseStatusCode.getBaseStatusCode(1));
        }
    }


    /**
     * Changes one site's type, directory, rollover, encoding, format and file name, and resets the
     * audit read count when the file being read changes. A SITE_ID with no stored rows sets status
     * 7432 and changes nothing.
     */
    public synchronized static void updateSiteDetails(JSONObject reqJsonObject, ResponseBuilder responseBuilder) throws DataAccessException, JSONException, BaseStatusCode, MalformedURLException {

        Criteria criteria = new Criteria(Column.getColumn("IISConfiguredSites", "SITE_ID"), reqJsonObject.getLong("SITE_ID"), 0);
        DataObject dataObject = PERSISTENCE.get(Arrays.asList(new String[]{"IISConfiguredSites", "IISLogFileInfo"}), criteria);
        String deviceName = reqJsonObject.optString("DEVICE_NAME",null);
        Long webServerId = reqJsonObject.getLong("WEBSERVER_ID");
        if (!dataObject.isEmpty()) {

            Row sitesRow = dataObject.getRow("IISConfiguredSites");
            Row filesRow = dataObject.getRow("IISLogFileInfo");
            Long fileId = (Long) filesRow.get("FILE_ID");

            Criteria delCrit = new Criteria(Column.getColumn("IISLogAuditDetails", "FILE_ID"), fileId, 0);
            DataObject auditDobj = PERSISTENCE.get("IISLogAuditDetails", delCrit);
            // The audit row holds the file name currently being read and how much of it has been
            // read.
            Row auditRow = auditDobj.getRow("IISLogAuditDetails");

            String oldFileName = (String) auditRow.get("FILE_NAME");
            String oldDirectory = (String) filesRow.get("DIRECTORY");
            String logDestination = (String) filesRow.get("LOG_DESTINATION");

            Long alreadyReadCount = (Long) auditRow.get("ALREADY_READ_COUNT");
            // A stored null read count is treated as 0.
            if (alreadyReadCount == null) {
                alreadyReadCount = 0L;
            }

            sitesRow.set("SITE_TYPE", reqJsonObject.get("SITE_TYPE"));
            filesRow.set("DIRECTORY", reqJsonObject.get("DIRECTORY"));

            Long roationType = (long) IISUtil.getRotationType(reqJsonObject.optString("ROLLOVER", null));
            String format = reqJsonObject.has("FORMAT_NAME") ? reqJsonObject.optString("FORMAT_NAME", null) : "W3C";
            String encoding = reqJsonObject.optString("ENCODING", null);
            boolean isHttpCustomFields = false;
            if (reqJsonObject.has("IS_HTTP_CUSTOM_FIELDS") && reqJsonObject.getBoolean("IS_HTTP_CUSTOM_FIELDS")) {
                isHttpCustomFields = true;
            }
            String dynamicPattern, fileName;
            String timeZone = reqJsonObject.getBoolean("USE_LOCAL_TIME") ? IISUtil.getTimeZone(webServerId) : "UTC";

            // For time-based rollover the read count goes back to 0 when the directory changes or
            // the newly computed file name differs from the one in the audit row.
            if (roationType == 1L) {                //rollover by time
                dynamicPattern = IISFormatUtil.getFilePattern(encoding, roationType, format, isHttpCustomFields, logDestination, reqJsonObject.optString("ROLLOVER", null));
                fileName = IISUtil.generateNewFileName(dynamicPattern, timeZone);

                if (!oldDirectory.equals(reqJsonObject.get("DIRECTORY")) || !oldFileName.equals(fileName)) {
                    alreadyReadCount = 0L;
                }
            } else {                               //rollover by file size

                dynamicPattern = IISFormatUtil.getFilePattern(encoding, roationType, format, isHttpCustomFields, logDestination, reqJsonObject.optString("ROLLOVER", null));

                // For size-based rollover the old file name and read count are kept when rotation
                // type, encoding and directory are unchanged; any change in them means a new file
                // lookup and a count of 0. A null encoding throws here.
                if (roationType == ((Long) filesRow.get("ROTATION_TYPE")).intValue() && encoding.equals(filesRow.get("ENCODING")) && oldDirectory.equals(reqJsonObject.get("DIRECTORY"))) {
                    fileName = oldFileName;
                } else {
                    // The log destination is passed as null for this lookup and for the default
                    // name below, while site creation passes the stored value.
                    fileName = IISUtil.getFileNameForMaxSize(reqJsonObject.optString("DIRECTORY", null), encoding, roationType, format, isHttpCustomFields, null, deviceName, webServerId);
                    alreadyReadCount = 0L;
                }

                if (fileName == null) {
                    fileName = IISFormatUtil.getDefaultFileNameForFileSizeRollover(encoding, roationType, format, isHttpCustomFields, null);
                }

                if (reqJsonObject.has("MAX_FILE_SIZE")) {
                    filesRow.set("FILE_SIZE", reqJsonObject.get("MAX_FILE_SIZE"));
                } else {
                    filesRow.set("FILE_SIZE", IISApplicationConstants.MAX_FILE_SIZE);
                }
            }

            // The audit row is saved first, then the pattern row, then the site and file rows,
            // each with its own update call.
            auditRow.set("FILE_NAME", fileName);
            auditRow.set("ALREADY_READ_COUNT", alreadyReadCount);
            auditDobj.updateRow(auditRow);
            PERSISTENCE.update(auditDobj);

            filesRow.set("ROTATION_TYPE", roationType);
            filesRow.set("ROLL_OVER", reqJsonObject.optString("ROLLOVER", null));
            filesRow.set("ENCODING", reqJsonObject.optString("ENCODING", null));
            filesRow.set("FORMAT_NAME", format);
            filesRow.set("IS_HTTP_CUSTOM_FIELDS", isHttpCustomFields);

            // The existing pattern row keeps its PATTERN_ID; only DYNAMIC_PATTERN and RESOLVER_ID
            // are rewritten.
            Long patternId = (Long) filesRow.get("PATTERN_ID");
            Criteria patternCriteria = new Criteria(Column.getColumn("ELADynamicPatterns", "PATTERN_ID"), patternId, 0);
            DataObject dataObject1 = PERSISTENCE.get("ELADynamicPatterns", patternCriteria);
            Row patternRow = dataObject1.getRow("ELADynamicPatterns");
            patternRow.set("DYNAMIC_PATTERN", dynamicPattern);
            patternRow.set("RESOLVER_ID", PatternUtils.getDynamicPatternResolverId(dynamicPattern));
            dataObject1.updateRow(patternRow);
            PERSISTENCE.update(dataObject1);

            filesRow.set("FILE_NAME", fileName);
            filesRow.set("USE_LOCAL_TIME", reqJsonObject.get("USE_LOCAL_TIME"));
            dataObject.updateRow(filesRow);
            dataObject.updateRow(sitesRow);
            PERSISTENCE.update(dataObject);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));

        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
        }
    }

    /**
     * Stores the discovered sites named in SITE_LIST as configured sites, copying rollover,
     * format, encoding, directory and size from the discovered file rows, and optionally runs the
     * schedule. Sites already configured with the same name and type are skipped without counting,
     * and nothing here catches exceptions, so any failure reaches the caller.
     */
    public static synchronized void addDiscoveredSites(JSONObject reqJsonObject, boolean executeScheduleNow) throws Exception {
        Long[] siteIdList = JSONUtil.toLongArray(reqJsonObject.getJSONArray("SITE_LIST"));
        Criteria criteria = new Criteria(Column.getColumn("IISDiscoveredSites", "SITE_ID"), siteIdList, 8);
        Long webServerId = reqJsonObject.getLong("WEBSERVER_ID");
        Long scheduleId = IISUtil.getScheduleIdFromWebServerId(webServerId);
        Long numberOfSites = IISUtil.getNumberOfSites(webServerId);
        // The unique id is the APPID stored on the site rows, the same role appId plays in
        // configureSitesInfo.
        Long appId = IISUtil.addAndGetIISUniqueId(webServerId);
        Long iisAppId = IISUtil.getAppidFromWebServerId(webServerId);

        DataObject dataObject = PERSISTENCE.get(Arrays.asList(new String[]{"IISDiscoveredSites", "IISDiscoveredFilesInfo"}), criteria);

        DataObject confDataObject = PERSISTENCE.constructDataObject();
        Iterator<Row> iisSitesRowIterator = dataObject.getRows("IISDiscoveredSites");
        Iterator<Row> iisFilesRowIterator = dataObject.getRows("IISDiscoveredFilesInfo");

        // Each discovered site row is paired with the discovered file row at the same position, so
        // both tables must return matching counts in matching order.
        while (iisSitesRowIterator.hasNext()) {
            Row iisSitesRow = iisSitesRowIterator.next();
            Row iisFilesRow = iisFilesRowIterator.next();

            Criteria crit = new Criteria(Column.getColumn("IISConfiguredSites", "APPID"), appId, 0).and(
                    new Criteria(Column.getColumn("IISConfiguredSites", "SITE_NAME"), iisSitesRow.get("SITE_NAME"), 0).and(
                            new Criteria(Column.getColumn("IISConfiguredSites", "SITE_TYPE"), iisSitesRow.get("SITE_TYPE"), 0)
                    )
            );

            DataObject dObj = PERSISTENCE.get("IISConfiguredSites", crit);

            if (dObj.isEmpty()) {
                Row iisSiteconfRow = new Row("IISConfiguredSites");
                Row iisFileconfRow = new Row("IISLogFileInfo");
                Row iisAuditRow = new Row("IISLogAuditDetails");

                Long roationType = (long) IISUtil.getRotationType((String) iisFilesRow.get("ROLL_OVER"));
                String format = (String) iisFilesRow.get("FORMAT_NAME");
                String encoding = (String) iisFilesRow.get("ENCODING");
                // The Boolean columns are unboxed directly, so a null IS_HTTP_CUSTOM_FIELDS or
                // USE_LOCAL_TIME throws.
                boolean isHttpCustomFields = (Boolean) iisFilesRow.get("IS_HTTP_CUSTOM_FIELDS");
                String logDestination = (String) iisFilesRow.get("LOG_DESTINATION");
                String timeZone = (Boolean) iisFilesRow.get("USE_LOCAL_TIME") ? IISUtil.getTimeZone(webServerId) : "UTC";
                String pattern, fileName;

                if (roationType == 1L) {  //roll over by time
                    pattern = IISFormatUtil.getFilePattern(encoding, roationType, format, isHttpCustomFields, logDestination, (String) iisFilesRow.get("ROLL_OVER"));
                    fileName = IISUtil.generateNewFileName(pattern, timeZone);
                } else {                 //rollover by filesize
                    pattern = IISFormatUtil.getFilePattern(encoding, roationType, format, isHttpCustomFields, logDestination, (String) iisFilesRow.get("ROLL_OVER"));
                    fileName = IISUtil.getFileNameForMaxSize((String) iisFilesRow.get("DIRECTORY"), encoding, roationType, format, isHttpCustomFields, logDestination, reqJsonObject.optString("DEVICE_NAME", null), webServerId);
                    if (fileName == null) {
                        fileName = IISFormatUtil.getDefaultFileNameForFileSizeRollover(encoding, roationType, format, isHttpCustomFields, logDestination);
                    }
                    // For size-based rollover the discovered FILE_SIZE is copied as it is, with no
                    // default.
                    iisFileconfRow.set("FILE_SIZE", iisFilesRow.get("FILE_SIZE"));
                }

                DataObject patternDataObject = PERSISTENCE.constructDataObject();

                // The time zone name chosen above, the server's own or UTC, is turned into the
                // TimeZone the pattern is resolved in.
                DynamicPattern dynamicPattern = new DynamicPattern(pattern, TimeZone.getTimeZone(timeZone));
                Row dynamicPatternRow = new Row("ELADynamicPatterns");
                dynamicPatternRow.set("RESOLVER_ID", PatternUtils.getDynamicPatternResolverId(dynamicPattern.getDynamicPattern()));
                dynamicPatternRow.set("DYNAMIC_PATTERN", dynamicPattern.getDynamicPattern());
                dynamicPatternRow.set("TIME_ZONE", dynamicPattern.getTimeZone().getID());
                patternDataObject.addRow(dynamicPatternRow);
                PERSISTENCE.update(patternDataObject);

                dynamicPatternRow = patternDataObject.getRow("ELADynamicPatterns");
                Long patternId = (Long) dynamicPatternRow.get("PATTERN_ID");

                iisSiteconfRow.set("APPID", appId);
                iisSiteconfRow.set("SITE_NAME", iisSitesRow.get("SITE_NAME"));
                iisSiteconfRow.set("SITE_TYPE", iisSitesRow.get("SITE_TYPE"));
                iisSiteconfRow.set("STATUS", IISUtil.getStatus(iisAppId));
                iisFileconfRow.set("DIRECTORY", iisFilesRow.get("DIRECTORY"));
                iisFileconfRow.set("PATTERN_ID", patternId);
                iisFileconfRow.set("FILE_NAME", fileName);
                iisFileconfRow.set("USE_LOCAL_TIME", iisFilesRow.get("USE_LOCAL_TIME"));
                iisFileconfRow.set("SITE_ID", iisSiteconfRow.get("SITE_ID"));
                iisFileconfRow.set("ROTATION_TYPE", roationType);
                iisFileconfRow.set("ENCODING", iisFilesRow.get("ENCODING"));
                iisFileconfRow.set("ROLL_OVER", iisFilesRow.get("ROLL_OVER"));
                iisFileconfRow.set("FORMAT_NAME", format);
                iisFileconfRow.set("LOG_DESTINATION", logDestination);
                iisFileconfRow.set("IS_HTTP_CUSTOM_FIELDS", isHttpCustomFields);
                iisAuditRow.set("FILE_ID", iisFileconfRow.get("FILE_ID"));
                iisAuditRow.set("APPID", iisAppId);
                iisAuditRow.set("FILE_NAME", fileName);
                iisAuditRow.set("ALREADY_READ_COUNT", 0L);

                confDataObject.addRow(iisSiteconfRow);
                confDataObject.addRow(iisFileconfRow);
                confDataObject.addRow(iisAuditRow);
                
                numberOfSites++;
            }
        }

        // Here the rows are added before the count is written, the reverse of configureSitesInfo.
        PERSISTENCE.add(confDataObject);
        IISUtil.setNumberOfSites(webServerId, numberOfSites);

        if (executeScheduleNow) {
            new IISScheduler().executeSchedule(scheduleId);
        }
    }

    /**
     * Unlike the configureSitesInfo overload, this overload does not run the schedule.
     */
    public static synchronized void addDiscoveredSites(JSONObject reqJsonObject) throws Exception {
        addDiscoveredSites(reqJsonObject, false);
    }

    /**
     * Creates the IIS app, web server and unique ids for an imported device using defaults: the
     * JVM default time zone, a monitor interval of 10, the device credential source and no
     * credential. It then stamps LAST_MSG_TIME with the current time. Failures are only printed;
     * nothing reports them to a caller.
     */
    public static void handleIISImport(Long deviceId) {

        try {
            String timeZone = TimeZone.getDefault().getID();
            int monInt = 10;
            Long appId = IISUtil.addAndGetIISAppId(deviceId);

            Long webServerId = IISUtil.addAndGetWebServerId(appId, null, monInt, timeZone, IISApplicationConstants.DEVICE_CREDENTIAL, false);
            IISUtil.addAndGetIISUniqueId(webServerId);

            Criteria criteria = new Criteria(Column.getColumn("WebServerConfiguration", "WEBSERVER_ID"), webServerId, 0);
            DataObject dataObject = PERSISTENCE.get("WebServerConfiguration", criteria);

            Row webServerRow = dataObject.getRow("WebServerConfiguration");

            webServerRow.set("LAST_MSG_TIME", System.currentTimeMillis());
            webServerRow.set("LAST_COLLECTION_STATUS", 1);

            dataObject.updateRow(webServerRow);
            PERSISTENCE.update(dataObject);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns on configuration-log collection for an existing server. It uses the device credential
     * when that is valid, and otherwise a copy of the server's stored credential as SMB auth. It
     * throws status 7426 when no valid credential exists, when the WMI check fails, or when
     * IS_WMI_AUTHENTICATION is false.
     */
    public static void enableConfigurationLog(JSONObject reqJsonObject, ResponseBuilder response, UserAccessResource accessControl) throws Exception {
        boolean iswmiAuthentication = reqJsonObject.getBoolean("IS_WMI_AUTHENTICATION");
        // optLong returns 0 when WEBSERVER_ID is missing, and that 0 is then used for the lookups
        // below.
        Long webServerId = reqJsonObject.optLong("WEBSERVER_ID");

        Long deviceID = IISUtil.getDeviceIdFromWebserverId(webServerId);
        Long appId = IISUtil.getAppidFromWebServerId(webServerId);

        String deviceName = DeviceUtil.getDeviceName(deviceID);
        HostCredential credential = HostCredentialHandler.getDeviceCredential(deviceID);
        String authTypeWMI;

        if(credential != null && credential.isValidCredential()) {
            authTypeWMI = "Device";
        }
        else {
            Long credentialId = IISUtil.getCredentialIdFromWebServerId(webServerId);
            credential = IISUtil.getCredential(credentialId, deviceID);
            authTypeWMI = "SMB";

            if(credential != null && credential.isValidCredential()) {
                // The stored credential is copied into a new custom credential so that saving it
                // below creates a separate entry with its own id.
                credential = HostCredentialHandler.getCustomCredential(credential.getUserName(), credential.getPassword(), credential.getDomain(), credential.getMachineName());
            }
        }

        if(credential == null || !credential.isValidCredential()) {
            throw BaseStatusCode.getBaseStatusCode(7426);
        }

        credential.reSetUserNameFormat();
        // The WMI check runs even when IS_WMI_AUTHENTICATION is false, and the method then throws
        // regardless of the check's result.
        CommonUtil.wmiauthenticationcheck(credential, response, deviceName);

        if (iswmiAuthentication && response.getResponseJson().optInt("STATUS_CODE", 1) == 0) {

            if (authTypeWMI.equals("SMB")) {
                // Only the SMB copy needs saving to get an id; a device credential already has a
                // stored entry.
                HostCredentialHandler.createNewCredentialEntry(credential);
            }

            Long credentialId = credential.getCredentialID();
            IISUtil.enableOrDisableIISConfigurationLog(webServerId, authTypeWMI, credentialId , true, accessControl, response,appId);
        }
        else {
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
    }
}
