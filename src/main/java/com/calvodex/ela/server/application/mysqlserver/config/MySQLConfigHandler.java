/*
 * Stores and manages MySQL servers whose logs are collected, both discovered instances and
 * configured ones, in persistence tables linked to log entries through mapping tables. Discovery
 * results are written with their log rows, and can be read back or deleted. Configuring a server
 * registers a device, an application entry, a collection schedule, a credential and one log row
 * per enabled log. Configured servers can later be updated, enabled or disabled, deleted or given
 * a new interval. Each change also updates the shared application status holder, the scheduler and
 * the technician audit trail.
 */
package com.calvodex.ela.server.application.mysqlserver.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.application.mysqlserver.MysqlApplicationStatusHolder;
import com.calvodex.ela.server.application.mysqlserver.constants.MySQLDeviceType;
import com.calvodex.ela.server.application.mysqlserver.constants.MySQLLogSource;
import com.calvodex.ela.server.application.mysqlserver.constants.MySQLLogType;
import com.calvodex.ela.server.application.mysqlserver.constants.MySQLServerConstants;
import com.calvodex.ela.server.application.mysqlserver.data.MySQLDiscoveryInput;
import com.calvodex.ela.server.application.mysqlserver.data.MySQLProperties;
import com.calvodex.ela.server.application.mysqlserver.schedule.MySQLScheduler;
import com.calvodex.ela.server.application.mysqlserver.util.MySQLUtil;
import com.calvodex.ela.server.common.application.ApplicationConstants;
import com.calvodex.ela.server.common.application.util.ApplicationUtil;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.schedule.config.ScheduleUtil;
import com.calvodex.ela.server.importlog.ImportFile;
import com.calvodex.ela.server.importlog.ImportUtils;
import com.calvodex.ela.server.importlog.LogProperties;
import com.calvodex.ela.server.importlog.protocols.BaseProtocolHandler;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolBean;
import com.calvodex.ela.server.importlog.protocols.ImportProtocolUtils;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.credential.BaseCredential;
import com.calvodex.itsf.common.credential.BaseCredentialHandler;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;
import com.calvodex.itsf.common.util.TimeZoneUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.common.Strings;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySQLConfigHandler
{
    private static final Logger LOGGER = Logger.getLogger(MySQLConfigHandler.class.getName());

    /**
     * Saves one discovered instance with zero, one or two log entries, all in a single data object
     * so they are added in one call. Returns false, without writing, when the properties are not
     * valid. Any exception is printed and reported as false.
     */
    public static boolean addMySQLDiscoveredInstance(MySQLProperties properties, MySQLDiscoveryInput discoveryInput)
    {
        try
        {
            if (!properties.isValid())
            {
                return false;
            }
            Persistence PERSISTENCE = PersistenceDBUtil.getPersistence();
            DataObject dataObject = PERSISTENCE.constructDataObject();
            Row serverRow = new Row("MySQLDiscoveredServers");
            serverRow.set("SERVER_NAME", properties.getHostName());
            serverRow.set("PORT", properties.getServerPort());
            serverRow.set("DEVICE_TYPE", properties.getDeviceType().getValue());
            // Only Windows instances record a domain or workgroup, and the domain wins when both
            // IDs are present.
            if (properties.getDeviceType() == MySQLDeviceType.WINDOWS)
            {
                if (discoveryInput.getDomainId() != null)
                {
                    serverRow.set("DOMAIN_ID", discoveryInput.getDomainId());
                }
                else if (discoveryInput.getWorkgroupId() != null)
                {
                    serverRow.set("WORKGROUP_ID", discoveryInput.getWorkgroupId());
                }
            }
            dataObject.addRow(serverRow);

            // The general log is recorded only when it is enabled and a file name is known. The
            // error log below needs only a file name.
            if (properties.isGeneralLogEnabled() && !Strings.isNullOrEmpty(properties.getGeneralLogFile()))
            {
                Row generalLogInfo = new Row("MySQLLogInfo");
                generalLogInfo.set("LOG_TYPE", MySQLLogType.GENERAL_LOG.getValue());
                generalLogInfo.set("READ_FROM", properties.getGeneralLogSource().getValue());
                // A file path is stored only when the log is read from a file; other sources leave
                // FILE_PATH unset.
                if (properties.getGeneralLogSource() == MySQLLogSource.FILE)
                {
                    generalLogInfo.set("FILE_PATH", properties.getGeneralLogFilePath());
                }
                // Generates the LOG_ID now so the mapping row built next can refer to it before
                // anything is written.
                DataAccess.generateValues(generalLogInfo);
                dataObject.addRow(generalLogInfo);

                // The mapping row links the discovered server to this log entry, so lookups and
                // deletes can reach the log through the server.
                Row mappingRow = new Row("MySQLDiscoveredServerLogMapping");
                mappingRow.set("SERVER_ID", serverRow.get("SERVER_ID"));
                mappingRow.set("LOG_ID", generalLogInfo.get("LOG_ID"));
                dataObject.addRow(mappingRow);
            }

            if (!Strings.isNullOrEmpty(properties.getErrorLogFile()))
            {
                Row errLogInfo = new Row("MySQLLogInfo");
                errLogInfo.set("LOG_TYPE", MySQLLogType.ERROR_LOG.getValue());
                errLogInfo.set("READ_FROM", properties.getErrorLogSource().getValue());
                if (properties.getErrorLogSource() == MySQLLogSource.FILE)
                {
                    errLogInfo.set("FILE_PATH", properties.getErrorLogFilePath());
                }
                DataAccess.generateValues(errLogInfo);
                dataObject.addRow(errLogInfo);

                Row mappingRow = new Row("MySQLDiscoveredServerLogMapping");
                mappingRow.set("SERVER_ID", serverRow.get("SERVER_ID"));
                mappingRow.set("LOG_ID", errLogInfo.get("LOG_ID"));
                dataObject.addRow(mappingRow);
            }
            PersistenceDBUtil.getPersistence().add(dataObject);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes every discovered instance with this name and type on any port, because a null port
     * adds no port condition.
     */
    public static boolean deleteDiscoveredMySQLInstance(String device, MySQLDeviceType deviceType)
    {
        return deleteDiscoveredMySQLInstance(device, null, deviceType);
    }

    /**
     * Removes discovered instances that match the name, plus the port and device type when these
     * are not null, together with their log entries. An empty or null name returns false without
     * touching the database. Any exception is logged and returned as false.
     */
    public static boolean deleteDiscoveredMySQLInstance(String device, Long port, MySQLDeviceType deviceType)
    {
        if (Strings.isNullOrEmpty(device))
        {
            return false;
        }
        try
        {
            Criteria deleteCrit = new Criteria(Column.getColumn("MySQLDiscoveredServers", "SERVER_NAME"), device, 0);
            if (port != null)
            {
                deleteCrit = deleteCrit.and(new Criteria(Column.getColumn("MySQLDiscoveredServers", "PORT"), port, 0));
            }
            if (deviceType != null)
            {
                deleteCrit = deleteCrit.and(new Criteria(Column.getColumn("MySQLDiscoveredServers", "DEVICE_TYPE"), deviceType.getValue(), 0));
            }

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MySQLDiscoveredServers"));
            selectQuery.addJoin(new Join("MySQLDiscoveredServers", "MySQLDiscoveredServerLogMapping", new String[]{"SERVER_ID"}, new String[]{"SERVER_ID"}, 1));
            selectQuery.addJoin(new Join("MySQLDiscoveredServerLogMapping", "MySQLLogInfo", new String[]{"LOG_ID"}, new String[]{"LOG_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("MySQLLogInfo", "LOG_ID"));
            // Only collect the log entries of the instance being deleted
            selectQuery.setCriteria(deleteCrit);
            // The log IDs are gathered before the server rows are deleted, because afterwards the
            // server can no longer be used to find them.
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            Iterator logs;
            Row log;
            // Stays null when the instance has no log entries, and the later log delete is then
            // skipped.
            Set<Long> logSet = null;
            if (dataObject != null && !dataObject.isEmpty())
            {
                logSet = new HashSet<>();
                logs = dataObject.getRows("MySQLLogInfo");
                while (logs.hasNext())
                {
                    log = (Row) logs.next();
                    logSet.add((Long) log.get("LOG_ID"));
                }
            }

            DeleteQuery deleteQuery = new DeleteQueryImpl("MySQLDiscoveredServers");
            deleteQuery.setCriteria(deleteCrit);
            PersistenceDBUtil.getPersistence().delete(deleteQuery);

            if (logSet != null && !logSet.isEmpty())
            {
                // Deletes the gathered log entries by ID in one call.
                PersistenceDBUtil.getPersistence().delete(new Criteria(Column.getColumn("MySQLLogInfo", "LOG_ID"), logSet.toArray(), 8));
            }
            return true;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.FINER, "Exception while deleting discovered MySQL instance on {0}:{1}", new Object[]{device, port});
            return false;
        }
    }

    /**
     * Configures a new MySQL server from the request, writes the outcome to the response builder,
     * and starts its first collection at once. Requests for a server name and port that are
     * already configured, with an invalid name or port, or with invalid log or credential settings
     * get an error status and stop before anything is stored.
     */
    public static void configureMySQLServer(JSONObject request, ResponseBuilder responseBuilder, UserAccessResource accessControl) throws Exception
    {
        String serverName = request.optString("SERVER_NAME", null);
        // getInt throws when PORT is missing, so a request without a port fails here rather than
        // getting a status code.
        int port = request.getInt("PORT");
        // The duplicate check runs before the name and port are checked, so it may be called with
        // a null server name.
        if (checkIfServerAvailable(serverName, port))
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(Long.valueOf(5139L)));
            return;
        }
        String timeZone = request.optString("TIMEZONE_KEY", null);
        String encoding = request.optString("ENCODING_KEY", null);
        // The port must lie between 0 and 65535, inclusive.
        if (Strings.isNullOrEmpty(serverName) || port < 0 || port > 65535)
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            return;
        }
        // hasError puts its own status on the response builder, so this method only returns.
        if (hasError(request, responseBuilder))
        {
            return;
        }
        // Registers the host as a device first, because the application entry needs its device ID.
        Long deviceId = (DeviceAPI.addNewDevice(serverName, 6, DeviceCategory.EXTENDED_APPL_WINDOWS)).getConfiguredDeviceID();
        if (deviceId == null)
        {
            throw BaseStatusCode.getBaseStatusCode(7431);
        }
        DataObject dataObject = PersistenceDBUtil.getPersistence().constructDataObject();
        JSONObject json = new JSONObject();
        json.put("HOST_ID", deviceId);
        json.put("FGROUP", "mysql_logs");
        Long appId = ApplicationUtil.addAndGetAppId(deviceId, Long.valueOf(ITSFFormatUtil.getReportID("mysql_logs")), ApplicationConstants.ApplicationType.PRIMARY, false, false);
        Row serverRow = new Row("MySQLServers");
        // Generates SERVER_ID before the schedule is made, because the schedule name is built from
        // this ID.
        DataAccess.generateValues(serverRow);
        serverRow.set("APP_ID", appId);
        serverRow.set("PORT", port);
        // New servers start with a 10-minute schedule, and MONITORING_INTERVAL is set to match.
        Long scheduleId = addAndGetScheduleID(10, (Long) serverRow.get("SERVER_ID"), true);
        serverRow.set("SCHEDULE_ID", scheduleId);
        serverRow.set("MONITORING_INTERVAL", 10);
        serverRow.set("TIME_ZONE", timeZone);
        serverRow.set("FILE_ENCODING", encoding);
        dataObject.addRow(serverRow);
        Row credentialRow = new Row("MySQLCredentialConfigInfo");
        credentialRow.set("CONFIGURED_SERVER_ID", serverRow.get("SERVER_ID"));
        credentialRow.set("PROTOCOL_ID", request.getLong("PROTOCOL_ID"));
        credentialRow.set("PROTOCOL_PORT", request.getLong("PROTOCOL_PORT"));
        // With default authentication no credential is linked. Otherwise a new credential is built
        // from the request's user name and password and saved at once, so that its ID can be
        // stored in the credential row.
        if (request.getBoolean("IS_DEFAULT_AUTH"))
        {
            credentialRow.set("IS_DEFAULT_AUTH", true);
            credentialRow.set("CREDENTIAL_ID", null);
        }
        else
        {
            HostCredential credential = HostCredentialHandler.getCustomCredential(request.optString("USERNAME", null), request.optString("PASSWORD", null), null, serverName);
            HostCredentialHandler.createNewCredentialEntry(credential);
            credentialRow.set("IS_DEFAULT_AUTH", false);
            credentialRow.set("CREDENTIAL_ID", credential.getCredentialID());
        }
        dataObject.addRow(credentialRow);
        // Each enabled log gets a file-based log entry and a mapping row to this server, in the
        // same data object as the server row.
        if (request.getBoolean("IS_ERROR_LOG_ENABLED"))
        {
            Row errorLogRow = new Row("MySQLLogInfo");
            errorLogRow.set("LOG_TYPE", MySQLLogType.ERROR_LOG.getValue());
            errorLogRow.set("READ_FROM", MySQLLogSource.FILE.getValue());
            errorLogRow.set("FILE_PATH", request.optString("ERROR_LOG_FILE_PATH", null));
            DataAccess.generateValues(errorLogRow);
            dataObject.addRow(errorLogRow);
            Row mappingRow = new Row("MySQLServerLogMapping");
            mappingRow.set("SERVER_ID", serverRow.get("SERVER_ID"));
            mappingRow.set("LOG_ID", errorLogRow.get("LOG_ID"));
            dataObject.addRow(mappingRow);
        }
        if (request.getBoolean("IS_GENERAL_LOG_ENABLED"))
        {
            Row generalLogRow = new Row("MySQLLogInfo");
            generalLogRow.set("LOG_TYPE", MySQLLogType.GENERAL_LOG.getValue());
            generalLogRow.set("READ_FROM", MySQLLogSource.FILE.getValue());
            generalLogRow.set("FILE_PATH", request.optString("GENERAL_LOG_FILE_PATH", null));
            DataAccess.generateValues(generalLogRow);
            dataObject.addRow(generalLogRow);
            Row mappingRow = new Row("MySQLServerLogMapping");
            mappingRow.set("SERVER_ID", serverRow.get("SERVER_ID"));
            mappingRow.set("LOG_ID", generalLogRow.get("LOG_ID"));
            dataObject.addRow(mappingRow);
        }
        // Writes the server, credential, log and mapping rows together in one add call.
        PersistenceDBUtil.getPersistence().add(dataObject);
        Long serverId = (Long) dataObject.getFirstRow("MySQLServers").get("SERVER_ID");
        // The status holder marks the server as active and the schedule runs right away, so
        // collection does not wait for the first interval.
        MysqlApplicationStatusHolder.getInstance().setApplicationStatus(true, serverId);
        (new MySQLScheduler()).executeSchedule(scheduleId);
        new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.MYSQL_SERVER, ELATechnicianAuditEntry.AuditActions.ADD, "AUDIT_ADD_MYSQL_SERVER", serverName, "ads.technician_audit.success.message").commitEntry();
        responseBuilder.setCustomStatusMsg(BaseStatusCode.getBaseStatusCode(Long.valueOf(5122L)).getDisplayTextKey());
        LOGGER.log(Level.INFO, "New mysql server[{0}] configured at {1}", new Object[]{serverName, Long.valueOf(System.currentTimeMillis())});
    }

    /**
     * Returns true and sets the response status when the request cannot be used. Custom
     * authentication without both a user name and a password fails first. Each enabled log then
     * has its path and connection checked. A request with neither log enabled fails as well.
     */
    private static boolean hasError(JSONObject request, ResponseBuilder responseBuilder) throws Exception
    {
        String serverName = request.optString("SERVER_NAME", null);
        long protocolId = request.getLong("PROTOCOL_ID");
        Integer protocolPort = request.getInt("PROTOCOL_PORT");
        String username = request.optString("USERNAME", null);
        String password = request.optString("PASSWORD", null);
        boolean isDefaultAuth = request.optBoolean("IS_DEFAULT_AUTH");
        if (!isDefaultAuth && (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)))
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7175));
            return true;
        }
        boolean isGeneralLogEnabled = request.optBoolean("IS_GENERAL_LOG_ENABLED");
        String generalLogFile = null;
        boolean isGLInvalid = false;
        if (isGeneralLogEnabled)
        {
            generalLogFile = request.optString("GENERAL_LOG_FILE_PATH", null);
            // isInvalid sets its own status code on failure. When both logs fail, the error log's
            // status set later replaces the general log's.
            isGLInvalid = isInvalid(serverName, isDefaultAuth, username, password, generalLogFile, protocolId, protocolPort, responseBuilder);
        }

        boolean isErrorLogEnabled = request.optBoolean("IS_ERROR_LOG_ENABLED");
        String errorLogFile = null;
        boolean isELInvalid = false;
        if (isErrorLogEnabled)
        {
            errorLogFile = request.optString("ERROR_LOG_FILE_PATH", null);
            isELInvalid = isInvalid(serverName, isDefaultAuth, username, password, errorLogFile, protocolId, protocolPort, responseBuilder);
        }
        // Runs after the checks above, so a request with no log enabled gets this status even if
        // its credentials would pass.
        if (!isGeneralLogEnabled && !isErrorLogEnabled)
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(Long.valueOf(5140L)));
            return true;
        }
        if ((isErrorLogEnabled && isELInvalid) || (isGeneralLogEnabled && isGLInvalid))
        {
            // Both flags are returned so the caller can tell which of the two log paths failed.
            responseBuilder.addKeyPair("IS_ERROR_LOG_INVALID", isELInvalid);
            responseBuilder.addKeyPair("IS_GENERAL_LOG_INVALID", isGLInvalid);
            LOGGER.log(Level.INFO, "Error log validity({0}). General log validity({1})", new Object[]{Boolean.valueOf(isELInvalid), Boolean.valueOf(isGLInvalid)});
            return true;
        }
        return false;
    }

    /**
     * Returns true when a configured server already exists for this host name and port, found by
     * joining the servers to their application entries by device. Any exception, for example from
     * the device lookup, is logged and gives false, so the caller goes on as if no duplicate
     * exists.
     */
    public static boolean checkIfServerAvailable(String serverName, int port)
    {
        boolean result = false;
        try
        {
            Long deviceID = DeviceUtil.getDeviceId(serverName);
            Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("MySQLServers", "PORT"), Integer.valueOf(port), 0));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MySQLServers"));
            selectQuery.addJoin(new Join("MySQLServers", "ELAConfiguredLogFormats", new String[]{"APP_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty())
            {
                result = true;
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.FINER, "Exception while check if MySQL server({0}:{1}) is available", new Object[]{serverName, Integer.valueOf(port)});
        }
        return result;
    }

    /**
     * Updates a configured server from the request and sets either a success message or an error
     * status. SERVER_ID arrives as a JSON array of strings, and only the first element is used. An
     * unknown ID gives status 7427.
     */
    public static void updateMySQLServer(JSONObject updateReq, ResponseBuilder responseBuilder) throws Exception
    {
        Long serverId = Long.parseLong((String) updateReq.getJSONArray("SERVER_ID").get(0));
        boolean executeNow = false;
        Criteria criteria = new Criteria(Column.getColumn("MySQLServers", "SERVER_ID"), serverId, 0);
        SelectQuery query = MySQLUtil.getMySQLServersQuery();
        query.setCriteria(criteria);
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(query);
        if (dataObject != null && !dataObject.isEmpty())
        {
            Row serverRow = dataObject.getRow("MySQLServers");
            int port = (Integer) serverRow.get("PORT");
            Long scheduleId = (Long) serverRow.get("SCHEDULE_ID");
            int newPort = updateReq.getInt("PORT");
            // The duplicate check runs only when the port changes, so saving a server with its own
            // port does not report it as a duplicate of itself.
            if (port != newPort && checkIfServerAvailable(updateReq.optString("SERVER_NAME", null), newPort))
            {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(Long.valueOf(5139L)));
                return;
            }
            if (hasError(updateReq, responseBuilder))
            {
                return;
            }
            serverRow.set("PORT", newPort);
            serverRow.set("TIME_ZONE", updateReq.optString("TIMEZONE_KEY", null));
            serverRow.set("FILE_ENCODING", updateReq.optString("ENCODING_KEY", null));
            // A server row with no monitoring interval gets a new 10-minute schedule, and the
            // schedule runs once after the update is saved.
            Integer monInt = (Integer) serverRow.get("MONITORING_INTERVAL");
            if (monInt == null)
            {
                scheduleId = addAndGetScheduleID(10, (Long) serverRow.get("SERVER_ID"), true);
                serverRow.set("SCHEDULE_ID", scheduleId);
                serverRow.set("MONITORING_INTERVAL", 10);
                executeNow = true;
            }
            dataObject.updateRow(serverRow);
            Row credentialRow = dataObject.getRow("MySQLCredentialConfigInfo");
            credentialRow.set("PROTOCOL_ID", updateReq.getLong("PROTOCOL_ID"));
            credentialRow.set("PROTOCOL_PORT", updateReq.getLong("PROTOCOL_PORT"));
            // There are three credential cases. Switching to default authentication clears
            // CREDENTIAL_ID. Switching from default to custom creates a new credential entry.
            // Staying custom overwrites the linked credential under its existing ID.
            if (updateReq.getBoolean("IS_DEFAULT_AUTH"))
            {
                credentialRow.set("IS_DEFAULT_AUTH", true);
                credentialRow.set("CREDENTIAL_ID", null);
            }
            else
            {
                BaseCredential credential = BaseCredentialHandler.getCredentialHandler().getCustomCredential(updateReq);
                if ((Boolean) credentialRow.get("IS_DEFAULT_AUTH"))
                {
                    credentialRow.set("IS_DEFAULT_AUTH", false);
                    HostCredentialHandler.createNewCredentialEntry((HostCredential) credential);
                    credentialRow.set("CREDENTIAL_ID", credential.getCredentialID());
                }
                else
                {
                    Long credentialId = (Long) credentialRow.get("CREDENTIAL_ID");
                    credential.setCredentialID(credentialId);
                    BaseCredentialHandler.getCredentialHandler().updateCredentialEntry(credential);
                }
            }
            dataObject.updateRow(credentialRow);

            // Each log type is added, updated or removed to follow its enabled flag. Both changes
            // are staged in the data object and saved by the single update below.
            Row oldRow = dataObject.getRow("MySQLLogInfo", MySQLServerConstants.ERROR_LOG_CRITERIA);
            checkAndAddOrUpdateOrDelete(dataObject, oldRow, serverRow, updateReq, "IS_ERROR_LOG_ENABLED", "ERROR_LOG_FILE_PATH", MySQLLogType.ERROR_LOG);

            oldRow = dataObject.getRow("MySQLLogInfo", MySQLServerConstants.GENERAL_LOG_CRITERIA);
            checkAndAddOrUpdateOrDelete(dataObject, oldRow, serverRow, updateReq, "IS_GENERAL_LOG_ENABLED", "GENERAL_LOG_FILE_PATH", MySQLLogType.GENERAL_LOG);

            PersistenceDBUtil.getPersistence().update(dataObject);
            new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.MYSQL_SERVER, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_MYSQL_SERVER", updateReq.optString("SERVER_NAME"), "ads.technician_audit.success.message").commitEntry();
            responseBuilder.setCustomStatusMsg(BaseStatusCode.getBaseStatusCode(Long.valueOf(5123L)).getDisplayTextKey());
            LOGGER.log(Level.INFO, "Mysql server[{0}] has been updated at {1}", new Object[]{updateReq.optString("SERVER_NAME", null), Long.valueOf(System.currentTimeMillis())});
            // The schedule runs here only when it was created during this update, and only after
            // the changes are saved and audited.
            if (executeNow)
            {
                (new MySQLScheduler()).executeSchedule(scheduleId);
            }
            return;
        }
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
    }

    /**
     * Makes one log type follow its enabled flag in the request. An existing entry with the flag
     * off is deleted with its mapping row. A missing entry with the flag on is created as a file
     * log and mapped to the server. An existing entry with the flag on has its file path replaced.
     * A missing entry with the flag off is left alone. Changes are only staged in the data object.
     */
    private static void checkAndAddOrUpdateOrDelete(DataObject dataObject, Row oldRow, Row serverRow, JSONObject updateJSON, String statusKey, String filePathKey, MySQLLogType logType) throws Exception
    {
        // getBoolean throws when the flag is missing, so callers must always send both log flags.
        boolean status = updateJSON.getBoolean(statusKey);
        Row mappingRow, newRow;
        if (oldRow != null && !status)
        {
            // Finds the mapping row that points at this log entry, so the link is removed together
            // with the entry.
            mappingRow = dataObject.getRow("MySQLServerLogMapping", oldRow);
            dataObject.deleteRow(mappingRow);
            dataObject.deleteRow(oldRow);
        }
        else if (oldRow == null && status)
        {
            newRow = new Row("MySQLLogInfo");
            newRow.set("READ_FROM", MySQLLogSource.FILE.getValue());
            newRow.set("FILE_PATH", updateJSON.optString(filePathKey, null));
            newRow.set("LOG_TYPE", logType.getValue());
            dataObject.addRow(newRow);
            DataAccess.generateValues(newRow);

            mappingRow = new Row("MySQLServerLogMapping");
            mappingRow.set("SERVER_ID", serverRow.get("SERVER_ID"));
            mappingRow.set("LOG_ID", newRow.get("LOG_ID"));
            dataObject.addRow(mappingRow);
        }
        else if (oldRow != null)
        {
            oldRow.set("FILE_PATH", updateJSON.optString(filePathKey, null));
            dataObject.updateRow(oldRow);
        }
    }

    /**
     * Builds an every-N-minutes schedule, registers it with the scheduler, and returns the new
     * SCHEDULE_ID. The default admin user is the owner. Callers pass a server ID as the unique ID,
     * so it ends up in the schedule's display name.
     */
    public static Long addAndGetScheduleID(int monInt, Long appId, boolean auditEntryNotNeeded) throws Exception
    {
        JSONObject request = getScheduleJSON(monInt, appId);
        request.put("auditEntryNotNeeded", auditEntryNotNeeded);

        DataObject scheduleDO = ScheduleUtil.getNewScheduleDO(request, TechnicianUtil.getDefaultAdminUserID(), ResourceBundleMgr.getInstance().getLocale());
        PersistenceDBUtil.getScheduler().updateSchedule(scheduleDO);

        return (Long) scheduleDO.getFirstRow("ELATableExportSchedules").get("SCHEDULE_ID");
    }

    /**
     * Builds the request for a repeating schedule of the MySQL scheduler class. For example,
     * monInt 10 and ID 42 give the display name "MySQLSchedule_42" and TIME {EVERY_MINUTES: 10,
     * TYPE: 0}. A null ID leaves out the display name, which is how setMonitoringInterval builds
     * its update.
     */
    public static JSONObject getScheduleJSON(int monInt, Long uniqueId) throws JSONException
    {
        JSONObject request = new JSONObject();
        if (uniqueId != null)
        {
            request.put("SCHEDULE_DISPLAY_NAME", "MySQLSchedule_" + uniqueId);
        }
        request.put("SCHEDULE_CLASS", MySQLScheduler.class.getCanonicalName());
        JSONObject time = new JSONObject();
        request.put("FREQUENCY", ScheduleUtil.Frequency.EVERY.getValue());
        time.put("EVERY_MINUTES", monInt);
        time.put("TYPE", 0);
        request.put("TIME", time);
        return request;
    }

    /**
     * Enables the given servers when status is 1, and disables them for any other value. The
     * status is written to LAST_COLLECTION_STATUS, and their schedules and the status holder are
     * switched to match. Hosts are joined in only so the audit entry can list their names. When no
     * server matches, the response gets status 7427.
     */
    public static void enableDisableServer(Long[] serverIds, int status, ResponseBuilder response) throws DataAccessException, BaseStatusCode, JSONException
    {
        Criteria criteria = new Criteria(Column.getColumn("MySQLServers", "SERVER_ID"), serverIds, 8);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MySQLServers"));
        selectQuery.addJoin(new Join("MySQLServers", "ELAConfiguredLogFormats", new String[]{"APP_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("MySQLServers", "SERVER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MySQLServers", "SCHEDULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "*"));
        selectQuery.setCriteria(criteria);

        DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
        if (dataObject != null && !dataObject.isEmpty())
        {
            JSONArray array = new JSONArray();
            Iterator servers = dataObject.getRows("MySQLServers");
            while (servers.hasNext())
            {
                Row server = (Row) servers.next();
                server.set("LAST_COLLECTION_STATUS", Integer.valueOf(status));
                Long scheduleId = (Long) server.get("SCHEDULE_ID");
                // Servers without a schedule are still updated, but no schedule is enabled or
                // disabled for them.
                if (scheduleId != null)
                {
                    array.put(server.get("SCHEDULE_ID"));
                }
                dataObject.updateRow(server);
            }
            PersistenceDBUtil.getPersistence().update(dataObject);
            // The schedules are switched only after the server rows have been saved.
            if (array.length() > 0)
            {
                ScheduleUtil.enableDisableSchedule(array, Boolean.valueOf(status == 1), Boolean.valueOf(false));
            }
            MysqlApplicationStatusHolder.getInstance().setApplicationStatus((status == 1), serverIds);
            commitAuditEntry(dataObject, (status == 1) ? ELATechnicianAuditEntry.AuditActions.ENABLE : ELATechnicianAuditEntry.AuditActions.DISABLE);
            response.setCustomStatusMsg(BaseStatusCode.getBaseStatusCode(Long.valueOf((status == 1) ? 5125L : 5126L)).getDisplayTextKey());
            return;
        }
        response.setStatus(BaseStatusCode.getBaseStatusCode(7427));
    }

    /**
     * Deletes configured servers and everything linked to them: their shared application entries,
     * schedules, log entries and status, followed by one audit entry. All linked IDs are read in a
     * single query before anything is removed, because the deletes would make them unreachable
     * afterwards.
     */
    public static void deleteServer(Long[] serverIds, ResponseBuilder response) throws DataAccessException, JSONException
    {
        Persistence persistence = PersistenceDBUtil.getPersistence();
        Criteria criteria = new Criteria(Column.getColumn("MySQLServers", "SERVER_ID"), serverIds, 8);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MySQLServers"));
        selectQuery.addJoin(new Join("MySQLServers", "ELAConfiguredLogFormats", new String[]{"APP_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
        selectQuery.addJoin(new Join("MySQLServers", "MySQLCredentialConfigInfo", new String[]{"SERVER_ID"}, new String[]{"CONFIGURED_SERVER_ID"}, 2));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "Hosts", new String[]{"DEVICE_ID"}, new String[]{"HOST_ID"}, 2));
        selectQuery.addJoin(new Join("MySQLServers", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
        selectQuery.addJoin(new Join("MySQLServers", "MySQLServerLogMapping", new String[]{"SERVER_ID"}, new String[]{"SERVER_ID"}, 1));
        selectQuery.addJoin(new Join("MySQLServerLogMapping", "MySQLLogInfo", new String[]{"LOG_ID"}, new String[]{"LOG_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("MySQLServers", "SERVER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MySQLServers", "APP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MySQLServers", "SCHEDULE_ID", "ELA_SCHEDULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
        selectQuery.addSelectColumn(Column.getColumn("MySQLCredentialConfigInfo", "*"));
        selectQuery.addSelectColumn(Column.getColumn("MySQLLogInfo", "LOG_ID"));

        selectQuery.setCriteria(criteria);

        DataObject dataObject = persistence.get(selectQuery);
        if (dataObject != null && !dataObject.isEmpty())
        {
            Iterator schedules = dataObject.getRows("Schedule");
            Iterator<?> serverRows = dataObject.getRows("MySQLServers");
            HashSet<Long> appIdDeleteList = new HashSet<>();
            while (serverRows.hasNext())
            {
                Row serverRow = (Row) serverRows.next();
                Long appId = (Long) serverRow.get("APP_ID");

                // The application entry goes only when every server using it is being deleted
                Criteria appIdCriteria = new Criteria(Column.getColumn("MySQLServers", "APP_ID"), appId, 0);
                // For example, if an application ID is used by 3 servers and only 2 of them are in
                // this delete, the counts differ and the application entry is kept.
                int totalAppIdCount = ImplProvider.getDBUtilImpl().getCountInt("MySQLServers", appIdCriteria);

                SelectQuery appIdQuery = new SelectQueryImpl(Table.getTable("MySQLServers"));
                appIdQuery.addJoin(new Join("MySQLServers", "ELAConfiguredLogFormats", new String[]{"APP_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
                appIdQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
                appIdQuery.addSelectColumn(Column.getColumn("MySQLServers", "SERVER_ID"));
                appIdQuery.addSelectColumn(Column.getColumn("MySQLServers", "APP_ID"));
                appIdQuery.setCriteria(appIdCriteria.and(criteria));
                DataObject appListDataObject = PersistenceHandler.getPersistence().get(appIdQuery);
                if (totalAppIdCount == appListDataObject.size("MySQLServers"))
                {
                    appIdDeleteList.add(appId);
                }
            }
            // Deletes the selected server rows. The application entries, schedules and logs
            // gathered above are removed after this.
            persistence.delete(criteria);
            if (appIdDeleteList.size() > 0)
            {
                DeleteQuery deleteQuery = new DeleteQueryImpl("ELAConfiguredLogFormats");
                Criteria appIdCriteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), appIdDeleteList.toArray(new Long[0]), 8);
                deleteQuery.setCriteria(appIdCriteria);
                PersistenceHandler.getPersistence().delete(deleteQuery);
            }

            JSONArray scheduleIDs = new JSONArray();
            while (schedules.hasNext())
            {
                scheduleIDs.put(((Row) schedules.next()).get("SCHEDULE_ID"));
            }
            if (scheduleIDs.length() > 0)
            {
                // Removes the schedules that still exist, since the Schedule join brings back only
                // schedules that exist.
                ScheduleUtil.deleteSchedule(scheduleIDs, Boolean.valueOf(false));
            }

            Iterator logs = dataObject.getRows("MySQLLogInfo");
            Set<Long> logsSet = new HashSet<>();
            while (logs.hasNext())
            {
                Row log = (Row) logs.next();
                logsSet.add((Long) log.get("LOG_ID"));
            }
            if (!logsSet.isEmpty())
            {
                persistence.delete(new Criteria(Column.getColumn("MySQLLogInfo", "LOG_ID"), logsSet.toArray(), 8));
            }

            // The status entries are dropped for every requested ID, including IDs that matched no
            // server.
            MysqlApplicationStatusHolder.getInstance().deleteApplicationStatus(serverIds);
            commitAuditEntry(dataObject, ELATechnicianAuditEntry.AuditActions.DELETE);
            response.setCustomStatusMsg(BaseStatusCode.getBaseStatusCode(Long.valueOf(5128L)).getDisplayTextKey());
        }
        else
        {
            response.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
    }

    /**
     * Writes one audit entry for the action, naming every joined host. For example, hosts "db1"
     * and "db2" give "db1|db2", and with no hosts the name is an empty string. The message key is
     * built from the action, giving "AUDIT_DELETE_MYSQL_SERVER" for DELETE when the enum's
     * toString returns its name.
     */
    private static void commitAuditEntry(DataObject dataObject, ELATechnicianAuditEntry.AuditActions action) throws DataAccessException
    {
        Iterator iterator = dataObject.getRows("Hosts");
        StringBuilder builder = new StringBuilder();
        while (iterator.hasNext())
        {
            Row hostRow = (Row) iterator.next();
            String hostName = (String) hostRow.get("DISPLAY_NAME");
            builder.append(hostName).append('|');
        }
        if (builder.length() != 0)
        {
            // Drops the trailing separator left after the last host name.
            builder.deleteCharAt(builder.length() - 1);
        }
        new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.MYSQL_SERVER, action, "AUDIT_" + action.toString() + "_MYSQL_SERVER", builder.toString(), "ads.technician_audit.success.message").commitEntry();
    }

    /**
     * Changes the interval of an existing schedule and copies the new value to every server row
     * that uses this schedule ID. The schedule's EXPORT_ID selects which schedule to update. An
     * unknown schedule ID throws status 7427 instead of setting it on the response.
     */
    public static void setMonitoringInterval(Long scheduleId, int monInt, ResponseBuilder responseBuilder) throws Exception
    {
        DataObject dataObject = PersistenceDBUtil.getPersistence().get("ELATableExportSchedules", new Criteria(Column.getColumn("ELATableExportSchedules", "SCHEDULE_ID"), scheduleId, 0));
        if (dataObject != null && !dataObject.isEmpty())
        {
            Row scheduleRow = dataObject.getFirstRow("ELATableExportSchedules");
            JSONObject scheduleReq = getScheduleJSON(monInt, null);
            scheduleReq.put("EXPORT_ID", scheduleRow.get("EXPORT_ID"));
            DataObject newScheduleDO = ScheduleUtil.getUpdatedScheduleDO(scheduleReq);
            PersistenceDBUtil.getScheduler().updateSchedule(newScheduleDO);
            UpdateQuery updateQuery = new UpdateQueryImpl("MySQLServers");
            updateQuery.setCriteria(new Criteria(Column.getColumn("MySQLServers", "SCHEDULE_ID"), scheduleId, 0));
            updateQuery.setUpdateColumn("MONITORING_INTERVAL", Integer.valueOf(monInt));
            PersistenceDBUtil.getPersistence().update(updateQuery);
            responseBuilder.setCustomStatusMsg(BaseStatusCode.getBaseStatusCode(Long.valueOf(5127L)).getDisplayTextKey());
            return;
        }
        throw BaseStatusCode.getBaseStatusCode(7427);
    }

    /**
     * Returns true when a log file path cannot be used, and sets a status that says why. A blank
     * path, a path in an invalid format and a failed connection each get their own status. Any
     * exception counts as a connection failure. A resolved protocol handler is closed at once,
     * because it is needed only to prove that the file can be reached.
     */
    private static boolean isInvalid(String deviceName, boolean isDefaultAuth, String username, String password, String filePath, Long protocolId, Integer protoColPort, ResponseBuilder responseBuilder)
    {
        try
        {
            if (Strings.isNullOrEmpty(filePath))
            {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(Long.valueOf(12161L)));
                return true;
            }
            if (ImportUtils.isInvalidFileFormat(filePath))
            {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(Long.valueOf(12200L)));
                return true;
            }
            ImportFile file = new ImportFile(filePath, 0);
            LogProperties properties = new LogProperties(file);
            ImportProtocolBean bean = new ImportProtocolBean();
            bean.setProtocolId(protocolId);
            bean.setDeviceName(deviceName);
            bean.setPort(protoColPort);
            // A custom user name and password are passed as received. With default authentication,
            // the device's stored credential is used if it is valid, with its password passed
            // through CryptoUtil.encrypt. If there is no valid stored credential, no user name or
            // password is set at all.
            if (!isDefaultAuth)
            {
                bean.setUsername(username);
                bean.setPassword(password);
            }
            else
            {
                HostCredential credential = DeviceUtil.getExistingCredential(deviceName);
                if (credential != null && credential.isValidCredential())
                {
                    bean.setUsername(credential.getUserNameWithDomain());
                    bean.setPassword(CryptoUtil.encrypt(credential.getPassword()));
                }
            }
            properties.setImportProtocolBean(bean);
            BaseProtocolHandler protocolHandler = ImportProtocolUtils.resolveProtocolHandler(properties);
            if (protocolHandler == null)
            {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(Long.valueOf(5121L)));
                return true;
            }
            protocolHandler.close();
            return false;
        }
        catch (Exception e)
        {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(Long.valueOf(5121L)));
            return true;
        }
    }

    /**
     * Returns the name, port and log settings of one discovered instance, in the same keys that
     * configureMySQLServer reads. A log that was not found is reported as disabled with no path.
     * An unknown ID throws status 7427.
     */
    public static JSONObject getDiscoveredServerInfo(Long serverId) throws DataAccessException, JSONException, BaseStatusCode
    {
        Criteria criteria = new Criteria(Column.getColumn("MySQLDiscoveredServers", "SERVER_ID"), serverId, 0);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MySQLDiscoveredServers"));
        selectQuery.addJoin(new Join("MySQLDiscoveredServers", "MySQLDiscoveredServerLogMapping", new String[]{"SERVER_ID"}, new String[]{"SERVER_ID"}, 1));
        selectQuery.addJoin(new Join("MySQLDiscoveredServerLogMapping", "MySQLLogInfo", new String[]{"LOG_ID"}, new String[]{"LOG_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setCriteria(criteria);

        DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
        if (dataObject != null && !dataObject.isEmpty())
        {
            JSONObject response = new JSONObject();
            Row serverRow = dataObject.getRow("MySQLDiscoveredServers");
            response.put("SERVER_NAME", serverRow.get("SERVER_NAME"));
            response.put("PORT", serverRow.get("PORT"));
            Row errorLogRow = dataObject.getRow("MySQLLogInfo", MySQLServerConstants.ERROR_LOG_CRITERIA);
            if (errorLogRow != null)
            {
                response.put("IS_ERROR_LOG_ENABLED", true);
                response.put("ERROR_LOG_FILE_PATH", errorLogRow.get("FILE_PATH"));
            }
            else
            {
                response.put("IS_ERROR_LOG_ENABLED", false);
            }
            Row generalLogRow = dataObject.getRow("MySQLLogInfo", MySQLServerConstants.GENERAL_LOG_CRITERIA);
            if (generalLogRow != null)
            {
                response.put("IS_GENERAL_LOG_ENABLED", true);
                response.put("GENERAL_LOG_FILE_PATH", generalLogRow.get("FILE_PATH"));
            }
            else
            {
                response.put("IS_GENERAL_LOG_ENABLED", false);
            }
            return response;
        }
        throw BaseStatusCode.getBaseStatusCode(7427);
    }

    /**
     * Returns a configured server's settings in the request keys that updateMySQLServer reads, so
     * they can be edited and sent back. Stored time zone and encoding values are turned back into
     * their keys. Only custom authentication adds a user name, and no password is ever returned.
     * An unknown ID gives an empty object, not an error.
     */
    public static JSONObject getConfiguredServersInfo(Long serverId) throws DataAccessException, BaseStatusCode, JSONException
    {
        JSONObject response = new JSONObject();
        Criteria criteria = new Criteria(Column.getColumn("MySQLServers", "SERVER_ID"), serverId, 0);
        SelectQuery selectQuery = MySQLUtil.getMySQLServersQuery();
        selectQuery.setCriteria(criteria);

        DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
        if (dataObject != null && !dataObject.isEmpty())
        {
            Row appRow = dataObject.getRow("ELAConfiguredLogFormats");
            Long hostId = (Long) appRow.get("DEVICE_ID");
            Row serverRow = dataObject.getRow("MySQLServers");
            // The server name is looked up from the device ID of the linked application entry,
            // since the server row stores no name.
            response.put("SERVER_NAME", DeviceUtil.getDeviceName(hostId));
            response.put("PORT", serverRow.get("PORT"));
            response.put("TIMEZONE_KEY", TimeZoneUtil.getTimeZoneKey((String) serverRow.get("TIME_ZONE")));
            response.put("ENCODING_KEY", ImportUtils.getFileEncodingKey((String) serverRow.get("FILE_ENCODING")));

            Row credentialRow = dataObject.getRow("MySQLCredentialConfigInfo");
            response.put("PROTOCOL_ID", credentialRow.get("PROTOCOL_ID"));
            response.put("PROTOCOL_PORT", credentialRow.get("PROTOCOL_PORT"));
            boolean isDefaultAuth = ((Boolean) credentialRow.get("IS_DEFAULT_AUTH")).booleanValue();
            response.put("IS_DEFAULT_AUTH", isDefaultAuth);
            if (!isDefaultAuth)
            {
                HostCredential credential = HostCredentialHandler.getADSCredential((Long) credentialRow.get("CREDENTIAL_ID"));
                response.put("USERNAME", credential.getUserNameWithDomain());
            }

            Row generalLogRow = dataObject.getRow("MySQLLogInfo", MySQLServerConstants.GENERAL_LOG_CRITERIA);
            if (generalLogRow != null)
            {
                response.put("IS_GENERAL_LOG_ENABLED", true);
                response.put("GENERAL_LOG_FILE_PATH", generalLogRow.get("FILE_PATH"));
            }
            else
            {
                response.put("IS_GENERAL_LOG_ENABLED", false);
            }
            Row errorLogRow = dataObject.getRow("MySQLLogInfo", MySQLServerConstants.ERROR_LOG_CRITERIA);
            if (errorLogRow != null)
            {
                response.put("IS_ERROR_LOG_ENABLED", true);
                response.put("ERROR_LOG_FILE_PATH", errorLogRow.get("FILE_PATH"));
            }
            else
            {
                response.put("IS_ERROR_LOG_ENABLED", false);
            }
        }
        return response;
    }

}
