/*
 * Runs scheduled collection of a MySQL server's error and general log files, one server id at a
 * time as queue items arrive. For each id it loads the server, credential and log rows in one
 * query and builds one shared ImportProtocolBean. It then parses each configured log with a
 * FileParser and a MySQLBaseLogCollector, resuming from the last audit row. A static set, guarded
 * by a static lock, holds the ids being processed so that the same server never runs twice at
 * once. A shutdown hook uses that set to change the status of logs still being read.
 */
package com.calvodex.ela.server.application.mysqlserver.collection.processor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.EnDecryptImplSingleton;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.application.mysqlserver.collection.logcollectors.MySQLBaseLogCollector;
import com.calvodex.ela.server.application.mysqlserver.constants.MySQLServerConstants;
import com.calvodex.ela.server.application.mysqlserver.util.MySQLUtil;
import com.calvodex.ela.server.common.application.util.ApplicationUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.io.file.parser.FileParser;
import com.calvodex.ela.server.importlog.ImportFile;
import com.calvodex.ela.server.importlog.LogProperties;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolBean;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolUtils;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.executors.processor.ConcurrentQueueProcessor;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each queued Long is a MySQLServers SERVER_ID, and the base processor hands it to process.
 */
public class MySQLCollectionProcessor extends ConcurrentQueueProcessor<Long> {

    private static final Logger LOGGER = Logger.getLogger(MySQLCollectionProcessor.class.getName());

    /**
     * Shared by every instance and by the shutdown hook, so every read or write of it happens
     * while holding accessLock.
     */
    private static final Set<Long> IN_PROGRESS_SET = new HashSet<>();
    /**
     * Held only briefly, for set membership checks and changes and for the shutdown update, never
     * while a log file is parsed.
     */
    private static Lock accessLock = new ReentrantLock();

    static {
        // On shutdown, update the status of logs of servers still being processed
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            accessLock.lock();
            try {
                UpdateQuery updateQuery = new UpdateQueryImpl("MySQLLogInfo");
                updateQuery.addJoin(new Join("MySQLServers", "MySQLServerLogMapping", new String[]{"SERVER_ID"}, new String[]{"SERVER_ID"}, 1));
                updateQuery.addJoin(new Join("MySQLServerLogMapping", "MySQLLogInfo", new String[]{"LOG_ID"}, new String[]{"LOG_ID"}, 1));
                // Limits the update to servers whose ids are in IN_PROGRESS_SET when the hook
                // runs.
                Criteria criteria = new Criteria(Column.getColumn("MySQLServers", "SERVER_ID"), IN_PROGRESS_SET.toArray(), 8);
                criteria = criteria.and(new Criteria(Column.getColumn("MySQLLogInfo", "STATUS"), 12145L, 0));
                updateQuery.setCriteria(criteria);
                updateQuery.setUpdateColumn("STATUS", 12199L);
                PersistenceDBUtil.getPersistence().update(updateQuery);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                accessLock.unlock();
            }
        }));
    }

    public MySQLCollectionProcessor(ConcurrentQueue<Long> queue)
    {
        super(queue);
    }

    /**
     * Before this returns, serverId is always removed from IN_PROGRESS_SET, whether the call
     * succeeds, fails or is skipped by the duplicate check.
     */
    @Override
    public void process(Long serverId) throws Exception {
        accessLock.lock();
        try {
            // The check and the add happen under one lock, so if two threads get the same id, only
            // one continues and the other returns at once.
            if (IN_PROGRESS_SET.contains(serverId)) {
                LOGGER.log(Level.INFO, "Server {0} is already being processed. Skipping this schedule", serverId);
                return;
            }
            IN_PROGRESS_SET.add(serverId);
        } finally {
            accessLock.unlock();
        }
        // Declared outside the try so that the outer catch can mark whichever logs had their ids
        // read before the failure.
        Long errorLogId = null, generalLogId = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("MySQLServers", "SERVER_ID"), serverId, 0);
            SelectQuery selectQuery = MySQLUtil.getMySQLServersQuery();
            selectQuery.setCriteria(criteria);
            // One query gives the MySQLServers, MySQLCredentialConfigInfo and MySQLLogInfo rows
            // used below; a missing server row throws on the next get and ends in the outer catch.
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            Row mySQLServerRow = dataObject.getRow("MySQLServers");
            Long appId = (Long) mySQLServerRow.get("APP_ID");
            Long deviceId = ApplicationUtil.getDeviceIDFromAPPID(appId);
            String deviceName = DeviceUtil.getDeviceName(deviceId);
            String tz = (String) mySQLServerRow.get("TIME_ZONE");
            TimeZone timeZone = TimeZone.getTimeZone(tz);
            String encoding = (String) mySQLServerRow.get("FILE_ENCODING");

            Row credentialConfigRow = dataObject.getRow("MySQLCredentialConfigInfo");
            Long protocolId = (Long) credentialConfigRow.get("PROTOCOL_ID");
            // Unboxing means a null IS_DEFAULT_AUTH throws here, which is handled by the outer
            // catch.
            boolean isDefaultAuth = (Boolean)credentialConfigRow.get("IS_DEFAULT_AUTH");
            Long credentialId = (Long) credentialConfigRow.get("CREDENTIAL_ID");
            Integer port = (Integer) credentialConfigRow.get("PROTOCOL_PORT");
            HostCredential credential=null;
            ImportProtocolBean importProtocolBean;
            // Default auth reuses the credential stored for the device; otherwise a specific
            // CREDENTIAL_ID is loaded, and a null id leaves credential null.
            if(isDefaultAuth){
                credential=DeviceUtil.getExistingCredential(deviceName);
            }
            else{
                if(credentialId!=null){
                    credential= HostCredentialHandler.getADSCredential(credentialId);
                }
            }
            // With no valid credential, the bean is built from the protocol id alone if the server
            // allows default authentication; otherwise status 7426 is thrown.
            if(credential==null||!credential.isValidCredential()){
                if(ServerDetailsBean.getInstance().isDefaultAuthenticationAllowed()) {
                    importProtocolBean = new ImportProtocolBean(protocolId);
                }
                else {
                    // No log id has been read yet, so the outer catch only logs this and no log
                    // status changes.
                    throw BaseStatusCode.getBaseStatusCode(7426);
                }
            }
            else {
                EnDecryptImplSingleton.getInstance();
                // The stored password is decrypted with CryptoUtil before it is put into the
                // protocol bean.
                importProtocolBean=new ImportProtocolBean(protocolId,credential.getUserNameWithDomain(), CryptoUtil.decrypt(credential.getPassword()));
            }
            // The error log and the general log share this bean, so the handler class, device name
            // and port are set once for both.
            importProtocolBean.setProtocolHandlerClass(ImportProtocolUtils.getProtocolHandlerName(protocolId));
            importProtocolBean.setDeviceName(deviceName);
            importProtocolBean.setPort(port);
            // A null row means no error log matches ERROR_LOG_CRITERIA, and this part is skipped.
            Row errorLogInfo = dataObject.getRow("MySQLLogInfo", MySQLServerConstants.ERROR_LOG_CRITERIA);
            Long auditId;
            if (errorLogInfo != null) {
                errorLogId = (Long) errorLogInfo.get("LOG_ID");
                auditId = null;
                // Failures in this inner try are caught here, so an error log failure still lets
                // the general log be collected.
                try {
                    String errorLogFilePath = (String) errorLogInfo.get("FILE_PATH");
                    ImportFile errorLogFile = new ImportFile(errorLogFilePath, 0);
                    {
                        Long lastReadCount = null;
                        String lastReadLine = null;
                        Long alreadyReadSize = null;
                        LogProperties errorLogProperties = new LogProperties(errorLogFile);
                        errorLogProperties.setTimeZone(timeZone);
                        errorLogProperties.setEncoding(encoding);
                        errorLogProperties.setImportProtocolBean(importProtocolBean);
                        errorLogProperties.setProtocolId(protocolId);
                        errorLogProperties.setLinkedDevice(deviceId, deviceName);
                        Criteria errorLogCriteria = new Criteria(Column.getColumn("MySQLLogAuditDetails", "LOG_ID"), errorLogId, 0);
                        Row lastAuditRow = MySQLUtil.getLastAuditRow(serverId, errorLogCriteria);
                        // Resume state comes from the last audit row for this log; on the first
                        // run there is none and every offset stays null.
                        if (lastAuditRow != null) {
                            lastReadCount = (Long) lastAuditRow.get("CUMULATIVE_COUNT");
                            lastReadLine = (String) lastAuditRow.get("LAST_READ_LINE");
                            alreadyReadSize = (Long) lastAuditRow.get("ALREADY_READ_SIZE");
                            errorLogProperties.setLineCount(lastReadCount);
                            errorLogProperties.setHeaderLine((String) lastAuditRow.get("HEADER_FIELDS"));
                            errorLogProperties.setRecordMarker(lastReadLine);
                            errorLogProperties.setAlreadyReadSize(alreadyReadSize);
                        }
                        // A new audit row is created on each run, and a non-null auditId tells the
                        // catch that there is an audit row to mark.
                        auditId = MySQLUtil.createAndGetAuditId(serverId, errorLogId);
                        MySQLBaseLogCollector errorLogCollector = new MySQLBaseLogCollector(serverId, appId, deviceId, errorLogFile.getFilename(), auditId, lastReadCount, lastReadLine, errorLogId);
                        // A missing count starts parsing at 0; for example, a CUMULATIVE_COUNT of
                        // 500 gives line count 500 and passes 500 to the parser.
                        parseLogFile(new FileParser(errorLogCollector), errorLogProperties, lastReadCount == null ? 0 : lastReadCount);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Unable to process error log file for server {0}", deviceName);
                    if (auditId != null) {
                        MySQLUtil.updateAuditStatus(auditId, 12197L, null, null, null, null, null, null, null, null);
                    }
                    MySQLUtil.updateLogStatus(errorLogId, 12197L);
                }
            } else {
                LOGGER.log(Level.FINE, "Error log is not configured for server {0}", deviceName);
            }

            // Reset so that a general log failure before its own createAndGetAuditId does not mark
            // the error log's audit row.
            auditId = null;
            Row generalLogInfo = dataObject.getRow("MySQLLogInfo", MySQLServerConstants.GENERAL_LOG_CRITERIA);
            if (generalLogInfo != null) {
                generalLogId = (Long) generalLogInfo.get("LOG_ID");
                try {
                    String generalLogFilePath = (String) generalLogInfo.get("FILE_PATH");
                    Long lastReadCount = null;
                    String lastReadLine = null;
                    Long alreadyReadSize = null;
                    ImportFile generalLogFile = new ImportFile(generalLogFilePath, 0);
                    {
                        LogProperties generalLogProperties = new LogProperties(generalLogFile);
                        generalLogProperties.setImportProtocolBean(importProtocolBean);
                        generalLogProperties.setProtocolId(protocolId);
                        generalLogProperties.setLinkedDevice(deviceId, deviceName);
                        generalLogProperties.setTimeZone(timeZone);
                        generalLogProperties.setEncoding(encoding);
                        Criteria generalLogCriteria = new Criteria(Column.getColumn("MySQLLogAuditDetails", "LOG_ID"), generalLogId, 0);
                        Row lastAuditRow = MySQLUtil.getLastAuditRow(serverId, generalLogCriteria);
                        // Same resume rule as the error log: header, record marker, cumulative
                        // count and read size come from the last audit row if it exists.
                        if (lastAuditRow != null) {
                            generalLogProperties.setHeaderLine((String) lastAuditRow.get("HEADER_FIELDS"));
                            generalLogProperties.setRecordMarker((String) lastAuditRow.get("LAST_READ_LINE"));
                            lastReadCount = (Long) lastAuditRow.get("CUMULATIVE_COUNT");
                            alreadyReadSize = (Long) lastAuditRow.get("ALREADY_READ_SIZE");
                            lastReadLine = (String) lastAuditRow.get("LAST_READ_LINE");
                            generalLogProperties.setLineCount(lastReadCount);
                            generalLogProperties.setAlreadyReadSize(alreadyReadSize);
                        }
                        // Created after the resume state is read, so the new row is not returned
                        // by getLastAuditRow as the last audit row.
                        auditId = MySQLUtil.createAndGetAuditId(serverId, generalLogId);
                        MySQLBaseLogCollector generalLogCollector = new MySQLBaseLogCollector(serverId, appId, deviceId, generalLogFile.getFilename(), auditId, lastReadCount, lastReadLine, generalLogId);
                        parseLogFile(new FileParser(generalLogCollector), generalLogProperties, lastReadCount == null ? 0 : lastReadCount);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Unable to process general log file for server {0}. Exception {1}", new Object[]{deviceName, e.getMessage()});
                    if (auditId != null) {
                        MySQLUtil.updateAuditStatus(auditId, 12197L, null, null, null, null, null, null, null, null);
                    }
                    MySQLUtil.updateLogStatus(generalLogId, 12197L);
                }
            } else {
                LOGGER.log(Level.FINE, "General log is disabled for server {0}", deviceName);
            }
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Unable to process scheduled log collection for {0} mysql server. Exception={1}", new Object[]{serverId, exp});
            if (errorLogId != null) {
                MySQLUtil.updateLogStatus(errorLogId, 12197L);
            }
            if (generalLogId != null) {
                MySQLUtil.updateLogStatus(generalLogId, 12197L);
            }
        } finally {
            // Runs on every path, including the early return, so a later schedule for this server
            // is not skipped forever.
            accessLock.lock();
            try {
                IN_PROGRESS_SET.remove(serverId);
            } finally {
                accessLock.unlock();
            }
        }
    }

    /**
     * Forwards to FileParser.parseFile with the properties, the starting count and null as the
     * third argument.
     */
    private void parseLogFile(FileParser parser, LogProperties input, long lastReadCount) throws Exception{
        parser.parseFile(input, lastReadCount,null);
    }


}
