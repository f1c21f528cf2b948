/*
 * Runs one scheduled IIS log collection. It loads the configuration rows tied to a schedule id
 * and, when the application status allows, builds an IISLogProperties for each configured log file
 * and hands it to the shared IISLogManager. Audit rows track both progress and the outcome of each
 * file. Afterwards it compares the applicationHost.config modification time with the stored
 * discovery time and queues a rediscovery when the file is newer. It then stores that time and
 * writes the changed configuration rows back.
 */
package com.calvodex.ela.server.common.schedule.application.webserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.hierynomus.mssmb2.SMBApiException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.application.webserver.iis.IISFormatUtil;
import com.calvodex.ela.server.application.webserver.iis.IISLogCollector;
import com.calvodex.ela.server.application.webserver.iis.IISLogManager;
import com.calvodex.ela.server.application.webserver.iis.IISLogProperties;
import com.calvodex.ela.server.application.webserver.iis.IISUtil;
import com.calvodex.ela.server.application.webserver.iis.discovery.IISDiscoveryHandler;
import com.calvodex.ela.server.common.application.util.ApplicationUtil;
import com.calvodex.ela.server.common.io.file.parser.FileParser;
import com.calvodex.ela.server.common.io.file.pattern.DynamicPattern;
import com.calvodex.ela.server.common.io.file.pattern.PatternDetailsBean;
import com.calvodex.ela.server.common.io.file.pattern.PatternUtils;
import com.calvodex.ela.server.common.smb.SMBObject;
import com.calvodex.ela.server.importlog.ImportFile;
import com.calvodex.ela.server.importlog.ImportFilters;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolBean;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolUtils;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Entry point called by the task engine, which supplies the schedule id through the TaskContext.
 */
public class IISScheduler implements Task {
    public static final Logger LOGGER = Logger.getLogger(IISScheduler.class.getName());

    /**
     * Persistence handle obtained once when the class loads. It serves every read and update here
     * except the discovery status read, which goes through DataAccess.
     */
    private static final Persistence PERSISTENCE = PersistenceDBUtil.getPersistence();

    /**
     * Static and shared by all instances; the first constructor call fills it and later instances
     * reuse it.
     */
    private static IISLogManager iisLogManager = null;

    public IISScheduler() throws IllegalAccessException {
        if (iisLogManager == null) {
            iisLogManager = IISLogManager.getInstance();
        }
    }

    /**
     * Does nothing, so a run already inside executeTask continues to completion.
     */
    @Override
    public void stopTask() throws TaskExecutionException {

    }

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        // Exceptions are printed and not rethrown, so the task engine never sees a failed run.
        try {
            Long scheduleId = taskContext.getScheduleID();
            this.executeSchedule(scheduleId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void executeSchedule(Long scheduleId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("WebServerConfiguration", "SCHEDULE_ID"), scheduleId, 0);
        // A single fetch over four related tables; the same DataObject is written back at the end,
        // which persists any FILE_NAME changes made in the loop.
        DataObject dataObject = PERSISTENCE.get(Arrays.asList("WebServerConfiguration", "IISApplicationInfo", "IISConfiguredSites", "IISLogFileInfo"), criteria);

        // No configuration for this schedule means there is nothing to do; no audit rows are
        // created.
        if (dataObject.isEmpty()) {
            return;
        }

        // Despite the variable name, this is the WebServerConfiguration row; it supplies the app
        // id, the web server id and the credential id.
        Row iisApplicationInfoRow = dataObject.getRow("WebServerConfiguration");
        Long appId = (Long) iisApplicationInfoRow.get("APPID");
        Long webServerId = (Long) iisApplicationInfoRow.get("WEBSERVER_ID");
        // Only status 1 goes on to collection; any other value skips the file loop, rediscovery
        // and both updates.
        int status = IISUtil.updateAndGetStatus(appId);
        IISUtil.getTimeZone(webServerId);
        Long deviceID = ApplicationUtil.getDeviceIDFromAPPID(appId);
        // The host name is used as the SMB machine name, the linked device name and the discovery
        // status key.
        String deviceName = (String) DeviceUtil.getDeviceDetailsDO(deviceID).getFirstValue("Hosts","HOST_NAME");

        if (status == 1) {
            Long credentialId = (Long) iisApplicationInfoRow.get("CREDENTIAL_ID");
            HostCredential credential = IISUtil.getCredential(credentialId,deviceID);
            Iterator iterator = dataObject.getRows("IISLogFileInfo");
            Iterator<Row> siteIterator = dataObject.getRows("IISConfiguredSites");

            // The two iterators advance together, so the nth log file row is paired with the nth
            // configured site row in the order the DataObject returns them.
            while (iterator.hasNext()) {
                Row siteRow = siteIterator.next();
                String siteName = (String) siteRow.get("SITE_NAME");
                String siteType = (String) siteRow.get("SITE_TYPE");
                Long parserFormatId = IISFormats.getLogFormat(siteType).getFormatId();

                Row iisFileConfigRow = (Row) iterator.next();
                Long fileId = (Long) iisFileConfigRow.get("FILE_ID");
                String fileName = (String) iisFileConfigRow.get("FILE_NAME");
                // Built with the platform separator and then normalised; for example,
                // "C:\inetpub\logs" plus "u_ex.log" ends up as "C:/inetpub/logs/u_ex.log".
                String filePath = (String) iisFileConfigRow.get("DIRECTORY") + File.separator + fileName;
                filePath = filePath.replaceAll("\\\\", "/");

                Long rotationType = (Long) iisFileConfigRow.get("ROTATION_TYPE");
                Long patternId = (Long) iisFileConfigRow.get("PATTERN_ID");
                Long maxFileSize = (Long) iisFileConfigRow.get("FILE_SIZE");
                String encoding = (String) iisFileConfigRow.get("ENCODING");
                String format = (String) iisFileConfigRow.get("FORMAT_NAME");
                String logDestination = (String) iisFileConfigRow.get("LOG_DESTINATION");
                boolean isHttpCustomFields = (boolean) iisFileConfigRow.get("IS_HTTP_CUSTOM_FIELDS");

                // Gets the audit id for this file; its row is read back at once for the resume
                // counters and the last audited file name.
                Long auditId = IISUtil.addAndGetAuditId(fileId, fileName,appId);

                Criteria auditCriteria = new Criteria(Column.getColumn("IISLogAuditDetails", "AUDIT_ID"), auditId, 0);
                DataObject auditDO = PERSISTENCE.get("IISLogAuditDetails", auditCriteria);
                Row auditRow = auditDO.getFirstRow("IISLogAuditDetails");
                Long alreadyReadCount = (Long) auditRow.get("ALREADY_READ_COUNT");
                String auditFileName = (String) auditRow.get("FILE_NAME");
                Long alreadyReadSize = (Long) auditRow.get("ALREADY_READ_SIZE");

                // For rotation type 2 the file name changes as files roll over. When nothing is
                // audited yet, or the audit still holds the default name, the current name is
                // looked up on the server, falling back to the default when the lookup finds none.
                if (rotationType == 2 && (auditFileName == null || auditFileName.equals(IISFormatUtil.getDefaultFileNameForFileSizeRollover(encoding,rotationType,format,isHttpCustomFields,logDestination)))) {
                    auditFileName = IISUtil.getFileNameForMaxSize((String) iisFileConfigRow.get("DIRECTORY"), encoding, rotationType, format, isHttpCustomFields, logDestination, deviceName, webServerId);
                    if (auditFileName == null) {
                        auditFileName = IISFormatUtil.getDefaultFileNameForFileSizeRollover(encoding,rotationType,format,isHttpCustomFields,logDestination);
                    }
                }

                // Set before any work starts; each catch block below overwrites it with an error
                // status.
                IISUtil.setAuditStatus(auditId, 12145L, false); // Processing(12145)

                // The audited name wins over the configured one. The row change is saved by the
                // final update, so the next run starts from the rolled-over file.
                if (auditFileName != null) {
                    fileName = auditFileName;
                    // Update rolled over file name in the original table
                    iisFileConfigRow.set("FILE_NAME", auditFileName);
                    filePath = (String) iisFileConfigRow.get("DIRECTORY") + File.separator + fileName;
                    filePath = filePath.replaceAll("\\\\", "/");
                }

                try {
                    Criteria patternCriteria = new Criteria(Column.getColumn("ELADynamicPatterns", "PATTERN_ID"), patternId, 0);
                    DataObject dataObject1 = PERSISTENCE.get("ELADynamicPatterns", patternCriteria);

                    // The patterns loaded by this file's PATTERN_ID go into the PatternDetailsBean
                    // used to parse the file.
                    List<DynamicPattern> dynamicPatterns = PatternUtils.getDynamicPatternList(dataObject1);

                    ImportFile importFile = new ImportFile(filePath, 0);

                    importFile.setFilename(fileName);

                    PatternDetailsBean patternDetailsBean = new PatternDetailsBean(dynamicPatterns);
                    importFile.setPatternDetailsBean(patternDetailsBean);
                    IISLogProperties logProperty = new IISLogProperties(importFile);
                    // The header line comes from this file's audit record.
                    logProperty.setHeaderLine(IISUtil.getHeaderLine(auditId));

                    // Every file is read over the SMB-Windows protocol.
                    Long protocolId = ImportProtocolUtils.getProtocolId("SMB-Windows");
                    ImportProtocolBean importProtocolBean;

                    // Without a user name the code throws BaseStatusCode(1), which lands in the
                    // BaseStatusCode catch below and is mapped by its original status code.
                    if (credential != null && credential.getUserName() != null) {
                        if (credential == null) {
                            importProtocolBean = new ImportProtocolBean(protocolId);
                        } else {
                            importProtocolBean = new ImportProtocolBean(protocolId, credential.getUserName(), credential.getPassword());
                        }
                        importProtocolBean.setProtocolHandlerClass(ImportProtocolUtils.getProtocolHandlerName(protocolId));
                        importProtocolBean.setDeviceName(deviceName);
                        logProperty.setImportProtocolBean(importProtocolBean);
                        logProperty.setSourceId(-1L);
                        logProperty.setLogFormatId(parserFormatId);
                        // Only the exact site type "FTP" selects the FTP report id; every other
                        // type gets the web report id.
                        if(siteType.equals("FTP")){
                            logProperty.setReportId(ITSFFormatUtil.getReportID("iis_w3cftp"));
                        }else{
                            logProperty.setReportId(ITSFFormatUtil.getReportID("iis_w3cweb"));
                        }
                        logProperty.setProtocolId(protocolId);
                        logProperty.setLinkedDevice(deviceID, deviceName);
                        logProperty.setThrowAway(false);
                        logProperty.setImportFilters(new ImportFilters(appId));
                        logProperty.setStatus(12145L);
                        // The size limit, the already read size and, below, the line count taken
                        // from the audit row let reading resume where the last run stopped.
                        logProperty.setSize(maxFileSize);
                        logProperty.setAlreadyReadSize(alreadyReadSize);

                        // One collector per audit id and site, so parsed lines are attributed to
                        // this file's audit and site.
                        IISLogCollector collector = new IISLogCollector(auditId, siteName, appId);
                        collector.setRotationType(rotationType);
                        FileParser fileParser = new FileParser(collector);
                        logProperty.setFileParser(fileParser);
                        logProperty.setLineCount(alreadyReadCount);

                        // Registers the file with the shared manager; this method does not wait
                        // for the file to be read before moving to the next one.
                        iisLogManager.addNewFile(logProperty);
                    } else {
                        throw BaseStatusCode.getBaseStatusCode(1);
                    }
                } catch (BaseStatusCode be) {
                    // Only these three original codes keep their own audit status; any other code
                    // is recorded as 12197. The true flag is passed for every failure.
                    if (be.getOrgStatusCode() == 12033) { // CONFIGURATION_ERROR(12033)
                        IISUtil.setAuditStatus(auditId, 12033L, true);
                    } else if (be.getOrgStatusCode() == 5000) {// AUTHENTICATION_ERROR(5000)
                        IISUtil.setAuditStatus(auditId, 5000L, true);
                    } else if (be.getOrgStatusCode() == 7426) { // PROTOCOL_ERROR(7426)
                        IISUtil.setAuditStatus(auditId, 7426L, true);
                    } else { // UNKNOWN_ERROR(12197)
                        IISUtil.setAuditStatus(auditId, 12197L, true);
                    }
                    be.printStackTrace();
                } catch (SMBApiException e) {
                    // Compares the SMB status value against the two codes handled here.
                    if (e.getStatus().getValue() == 3221225676L) { // STATUS_BAD_NETWORK_NAME(0xC00000CC)
                        IISUtil.setAuditStatus(auditId, 3221225676L, true);
                    } else if (e.getStatus().getValue() == 3221225581L) { // STATUS_LOGON_FAILURE(0xC000006D)
                        IISUtil.setAuditStatus(auditId, 3221225581L, true);
                    }
                    e.printStackTrace();
                    IISUtil.setAuditStatus(auditId, 12163L, true); // LOGIN_ERROR(12163)
                } catch(ConnectException ce){
                    // Ping fails
                    IISUtil.setAuditStatus(auditId, 12163L, true); // LOGIN_ERROR(12163)
                }catch (Exception e) {
                    e.printStackTrace();
                    IISUtil.setAuditStatus(auditId, 12197L, true); // UNKNOWN_ERROR(12197)
                }
            }

            // An absent domain becomes an empty string before the domain and user name are
            // resolved; the same value is sent in the discovery request.
            String domain= credential.getDomain() != null? credential.getDomain() : "";
            credential.setDomain(domain);
            credential.resolveDomainAndUserName();
            credential.setMachineName(deviceName);

            // Rediscover when applicationHost.config changed since the last discovery
            SMBObject smbObject = new SMBObject(credential);
            // The connection is closed straight after reading the modification time, before the
            // database work.
            Long lastModifiedTimeRecent = smbObject.getLastModifiedTime("ADMIN$\\System32\\inetsrv\\config\\applicationHost.config");
            smbObject.close();
            InetAddress address = InetAddressHandler.getInetAddress(deviceName);
            // Matches the discovery record by host name or by resolved IP address, since either
            // form may be stored.
            Criteria crt = new Criteria(Column.getColumn("IISDiscoveryStatus", "DEVICE_NAME"), deviceName, 0)
            .or(new Criteria(Column.getColumn("IISDiscoveryStatus", "DEVICE_NAME"), address.getHostAddress(), 0));
            DataObject doj = DataAccess.get("IISDiscoveryStatus", crt);

            if(!doj.isEmpty()){
                Row IISDiscovery = doj.getRow("IISDiscoveryStatus");
                Long lastModifiedTime = (Long) IISDiscovery.get("LAST_DISCOVERY_TIME");
                // Queues a rediscovery only when a time is already stored and the file is newer;
                // for example, stored 1000 and recent 1500 queues one, while a missing row or a
                // null time queues nothing.
                if(lastModifiedTime != null && lastModifiedTimeRecent > lastModifiedTime){

                    JSONObject reqJsonObject = new JSONObject();

                    reqJsonObject.put("DEVICE_NAME" , deviceName);
                    reqJsonObject.put("WEBSERVER_ID" , webServerId);
                    reqJsonObject.put("USERNAME" , credential.getUserName());
                    reqJsonObject.put("PASSWORD" , credential.getPassword());
                    reqJsonObject.put("DOMAIN_NAME" , domain);
                    // Rediscovery uses the explicit credentials placed in this request, not
                    // default authentication.
                    reqJsonObject.put("IS_DEFAULT_AUTHENTICATION" , false);

                    IISDiscoveryHandler iisDiscoveryHandler = new IISDiscoveryHandler();
                    iisDiscoveryHandler.addToDiscoveryQueue(reqJsonObject);
                }
            }
            // Runs whether or not a rediscovery was queued. It stores the file's modification
            // time, not the current time, so the next comparison is against the same file
            // timestamp; when no row matches, nothing is updated.
            UpdateQuery updateQuery = new UpdateQueryImpl("IISDiscoveryStatus");
            updateQuery.setCriteria(crt);
            updateQuery.setUpdateColumn("LAST_DISCOVERY_TIME", lastModifiedTimeRecent);

            PERSISTENCE.update(updateQuery);

            // Writes back the DataObject, including any FILE_NAME values changed in the loop.
            PERSISTENCE.update(dataObject);
        }
    }
}
