/*
 * Turns raw column values from a query row into display values for the UI: localized strings,
 * formatted dates, counts, flags and status JSON. Every public method takes the cell value, a map
 * of the row's values (keyed by Column, or by FieldInfo for the audit methods), and an argument
 * map. That argument map carries a DEFAULT_ARGS array naming which other row entries to read, plus
 * optional entries such as conversionLocale and clienttimezone. Most methods fill a
 * ResponseBuilder and return its JSON; several also query the database through DBUtil or a
 * Persistence handle. The only shared state is the two static fields; viewOtherAppReports depends
 * on getAppParameter, and getIISLastScanTime depends on convertToDate.
 */
package com.calvodex.ela.server.common.ember.transformer.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.google.common.base.Strings;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ela.server.application.webserver.iis.IISUtil;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;
import com.calvodex.ela.server.common.data.conversion.ConversionConstants;
import com.calvodex.ela.server.common.data.conversion.util.ProgressbarTransformUtil;
import com.calvodex.ela.server.common.logforwarder.LogForwarderUtils;
import com.calvodex.ela.server.fim.providers.FIMDataProvider;
import com.calvodex.ela.server.log.converters.SizeDisplayConverter;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectorUtil;
import com.calvodex.ela.server.settings.systemdiagnostics.sysrescalculator.Monitor.FlowRateDataHandler;
import com.calvodex.ela.server.technician.audit.util.ELATechnicianAuditUtil;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.constants.ThreatFeedType;
import com.calvodex.ela.server.threat.constants.ThreatServerStatus;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.settings.commontransformer.TransformerUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;
import com.calvodex.itsf.common.settings.portconfig.ManageSyslogListenerPort;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state, so any instance gives the same results. The positional meaning of
 * DEFAULT_ARGS differs per method, so the configuration that names a method must list its columns
 * in the order that method reads them.
 */
public class TransformMethodHandler {
    /**
     * Fetched once when the class loads and reused by getLogFileDirectory, getAppParameter and
     * getIMWorkflowStatus; getMSFromGroup instead asks PersistenceDBUtil for its regular
     * Persistence on each call.
     */
    private static final Persistence PERSISTENCELITE = PersistenceDBUtil.getPersistenceLite();
    private static final Logger LOGGER = Logger.getLogger(TransformMethodHandler.class.getName());

    /**
     * DEFAULT_ARGS[0] must be the server id column. The default threat server can be neither
     * edited nor deleted. Any other server can always be deleted, and can be edited only while its
     * IS_ENABLED flag is set. ENABLER_ENABLED is true in both branches, so the enable toggle is
     * always offered.
     */
    public Object editDeleteServerAction(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException {
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Object serverId = row.get(defaultArgs[0]);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        if (ThreatConstants.DEFAULT_SERVER_ID.equals(serverId)) {
            responseBuilder.addKeyPair("EDIT_ENABLED", Boolean.FALSE);
            responseBuilder.addKeyPair("DELETE_ENABLED", Boolean.FALSE);
            responseBuilder.addKeyPair("ENABLER_ENABLED", Boolean.TRUE);
        } else {
            // Read by a fixed table and column name rather than through DEFAULT_ARGS, so the row
            // must carry ThreatServers.IS_ENABLED; if it is absent the lookup yields null and
            // EDIT_ENABLED is put with that null.
            Boolean isEnabled = (Boolean) row.get(new Column("ThreatServers", "IS_ENABLED"));
            responseBuilder.addKeyPair("EDIT_ENABLED", isEnabled);
            responseBuilder.addKeyPair("DELETE_ENABLED", Boolean.TRUE);
            responseBuilder.addKeyPair("ENABLER_ENABLED", Boolean.TRUE);

        }
        return responseBuilder.getResponseJson();
    }


    /**
     * Counts the feeds joined to one server twice with the same query: first over all feeds, then
     * only over enabled ones. For a server with 5 feeds of which 3 are enabled, the result is "3 /
     * 5". Because the join is inner, a server with no feeds gives "0 / 0".
     */
    public Object feedsCount(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException {
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Object serverId = row.get(defaultArgs[0]);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatServers"));
        selectQuery.addSelectColumn(Column.getColumn("ThreatFeeds", "FEEDS_ID").count());
        selectQuery.addJoin(new Join("ThreatServers", "ThreatFeeds", new String[]{"ID"}, new String[]{"SERVER_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("ThreatServers", "ID"), serverId, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        long total = DBUtil.getTotalCount(selectQuery);
        // and() builds a combined criteria that must be set on the query again. The total has
        // already been taken at this point, so swapping these two counts would make both numbers
        // the enabled count.
        criteria = criteria.and(new Criteria(Column.getColumn("ThreatFeeds", "IS_FEED_ENABLED"), true, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        long enabled = DBUtil.getTotalCount(selectQuery);
        return enabled + " / " + total;

    }


    /**
     * Passes the first DEFAULT_ARGS value through unchanged under ENABLED, including a null.
     */
    public Object enableDisableAction(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException {
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Object is_enabled = row.get(defaultArgs[0]);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        responseBuilder.addKeyPair("ENABLED", is_enabled);
        return responseBuilder.getResponseJson();

    }

    /**
     * DEFAULT_ARGS supplies the status, begin millis and end millis, in that order. Status 0
     * selects the completed text and 1 the failed text. Each is a MessageFormat pattern whose {0}
     * and {1} get the two times, rendered by TransformerUtil. Any other status returns null. The
     * status must be non-null because both comparisons unbox it.
     */
    public Object getActivityMessage(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException {
        Locale locale = (Locale) additionalArgs.get("conversionLocale");
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Long status = (Long) row.get(defaultArgs[0]);
        Long beginMillis = (Long) row.get(defaultArgs[1]);
        Long endMillis = (Long) row.get(defaultArgs[2]);
        if (status == 0L) {
            String format = ProductBundle.getInstance().getString(locale, "ela.statuscode.displaytext.threat.message.completed");
            return MessageFormat.format(format, TransformerUtil.getDateFromMilliSec(beginMillis, additionalArgs), TransformerUtil.getDateFromMilliSec(endMillis, additionalArgs));
        } else if (status == 1) {
            String format = ProductBundle.getInstance().getString(locale, "ela.statuscode.displaytext.threat.message.failed");
            return MessageFormat.format(format, TransformerUtil.getDateFromMilliSec(beginMillis, additionalArgs), TransformerUtil.getDateFromMilliSec(endMillis, additionalArgs));
        }
        return null;
    }


    /**
     * Compares the stored number with ThreatServerStatus ordinals, so the mapping depends on the
     * enum's declaration order; inserting or reordering constants there silently changes which
     * branch a stored value takes. Idle, polling and discovery-running states use code 0 with a
     * custom message key, while each failure and the disabled state gets its own base status code.
     * A value matching no ordinal leaves the builder without any status.
     */
    public Object getServerStatus(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException {
        Locale locale = (Locale) additionalArgs.get("conversionLocale");
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Long status = (Long) row.get(defaultArgs[0]);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (status == ThreatServerStatus.IDLE.ordinal()) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            responseBuilder.setCustomStatusMsg("ela.statuscode.displaytext.threat.status.completed");
        } else if (status == ThreatServerStatus.POLLING.ordinal()) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            responseBuilder.setCustomStatusMsg("ela.statuscode.displaytext.threat.status.pending");
        } else if (status == ThreatServerStatus.DISCOVERY_FAILED.ordinal()) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9985));

        } else if (status == ThreatServerStatus.POLLING_FAILED.ordinal()) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9993));

        } else if (status == ThreatServerStatus.DISCOVERY_RUNNING.ordinal()) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            responseBuilder.setCustomStatusMsg("ela.statuscode.displaytext.threat.status.discoveryrunning");

        } else if (status == ThreatServerStatus.DISCOVERY_FAILED_FAILURE.ordinal()) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9986));

        } else if (status == ThreatServerStatus.DISCOVERY_FAILED_BAD_MESSAGE.ordinal()) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9987));

        } else if (status == ThreatServerStatus.DISCOVERY_FAILED_UNAUTHORIZED.ordinal()) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9994));
        } else if (status == ThreatServerStatus.DISCOVERY_FAILED_UNSUPPORTED_MESSAGE.ordinal()) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9995));
        } else if (status == ThreatServerStatus.POLLING_FAILED_FAILURE.ordinal()) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9996));
        } else if (status == ThreatServerStatus.POLLING_FAILED_BAD_MESSAGE.ordinal()) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9997));
        } else if (status == ThreatServerStatus.POLLING_FAILED_UNAUTHORIZED.ordinal()) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9998));
        } else if (status == ThreatServerStatus.POLLING_FAILED_UNSUPPORTED_MESSAGE.ordinal()) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9999));
        } else if (status == ThreatServerStatus.DISABLED.ordinal()) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(2010000));
        }

        // The message is resolved for the conversion locale once, after the branch has chosen the
        // status and any custom message.
        return responseBuilder.resolveStatusMsg(locale).getResponseJson();
    }

    /**
     * True only when the server is enabled, the feed is enabled and the server id is not 1. The &&
     * chain stops at the first false, so later casts are not evaluated. Any operand that is
     * reached must be non-null, since each cast value is unboxed.
     */
    public Object getIsFeedPollable(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException {
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Object serverId = row.get(defaultArgs[0]);
        Object isServerEnabled = row.get(defaultArgs[1]);
        Object isFeedEnabled = row.get(defaultArgs[2]);
        return (Boolean) isServerEnabled && (Boolean) isFeedEnabled && (Long) serverId != 1L;

    }

    /**
     * The managed server's START_ID is found by rounding the group id down to a multiple of
     * 1,000,000,000, and its HOSTNAME is returned. Any failure in the lookup, including a missing
     * Collectors row, is logged and yields null.
     */
    public Object getMSFromGroup(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Long groupID = (Long) row.get(defaultArgs[0]);
        // Integer division drops the low nine digits before multiplying back: group id 3000000042
        // gives 3 * 1000000000 = 3000000000.
        Long msID = (groupID / 1000000000L) * 1000000000L;

        Criteria criteria = new Criteria(Column.getColumn("Collectors", "START_ID"), msID, QueryConstants.EQUAL);

        try {
            DataObject dobj = PersistenceDBUtil.getPersistence().get("Collectors", criteria);
            Row msRow = dobj.getFirstRow("Collectors");
            LOGGER.log(Level.FINER, "getMSFromGroup device group id=" + groupID + " ms=" + msRow.get("HOSTNAME"));
            return msRow.get("HOSTNAME");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while finding managed server of device group id=" + groupID);
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Kept as a thin delegate to the shared logsourceconfig transformer; getIISLastScanTime still
     * calls it, passing a null row.
     */
    @Deprecated
    public String convertToDate(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        return com.calvodex.itsf.common.settings.logsourceconfig.transformer.TransformMethodHandler.convertToDate(obj, row, additionalArgs);
    }

    /**
     * A null value gives null. A value that does not parse as a long is only logged, so
     * dateInMilliSec stays 0 and the epoch instant is formatted. The display date format is passed
     * explicitly instead of relying on TransformerUtil's default.
     */
    public String convertToCustomDate(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {

        if (obj == null) {
            return null;
        }

        String value = obj.toString();
        long dateInMilliSec = 0;
        try {
            dateInMilliSec = Long.parseLong(value);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception in convertToDate" + e);
        }
        return TransformerUtil.getDateFromMilliSec(dateInMilliSec, additionalArgs, DateFormatUtil.getDisplayDateformat());
    }

    /**
     * Any value whose text is not exactly "0" counts as active, so "00" or "false" also return
     * true; the value must be non-null.
     */
    @Deprecated
    public boolean isDeviceActive(Object object, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        return !object.toString().equals("0");
    }


    /**
     * Looks up agent installation for the node id in DEFAULT_ARGS[0] through LogCollectorUtil.
     */
    public Object isAgentInstalled(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Object nodeID = row.get(defaultArgs[0]);
        return LogCollectorUtil.isAgentInstalled(nodeID);
    }

    /**
     * Returns the agent name that ITSFLogCollectorUtil associates with the device id in
     * DEFAULT_ARGS[0].
     */
    public Object getAssociatedAgentName(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Object deviceID = row.get(defaultArgs[0]);
        return ITSFLogCollectorUtil.getAssociatedAgentName(deviceID);
    }

    /**
     * Each of these three helpers reads one row entry by the given column and hands the raw value
     * to the matching DeviceUtil lookup.
     */
    private boolean isLiveLogcollection(Map<Column, Object> row, Column key) {
        return DeviceUtil.isLiveLogCollection(row.get(key));
    }

    private DeviceCategory getDeviceCategory(Map<Column, Object> row, Column key) {
        return DeviceUtil.getDeviceCategory(row.get(key));
    }

    private LogCollectionStatus getLogcollectionStatus(Map<Column, Object> row, Column key) {
        return DeviceUtil.getLogCollectionStatus(row.get(key));
    }


    /**
     * The group id is parsed from the value's text, so the column may hold a Long, an Integer or a
     * digit string; a null value throws. Only the default syslog port has deletion disabled.
     */
    public Object findPortAction(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException {
        ResponseBuilder builder = new ResponseBuilder();
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        long groupID = Long.parseLong(row.get(defaultArgs[0]).toString());
        if (ManageSyslogListenerPort.isDefaultPort(groupID, false)) {
            builder.addKeyPair("DELETE_ENABLED", Boolean.FALSE);
        } else {
            builder.addKeyPair("DELETE_ENABLED", Boolean.TRUE);
        }

        return builder.getResponseJson();
    }

    /**
     * Builds the FIM log-collection progress cell. DEFAULT_ARGS[0] is the collection status and
     * DEFAULT_ARGS[3] the agent status code; the other two positions are unused here. When
     * collection is enabled, each LCStatus maps to a status (0 or 1), a message key, PROGRESS,
     * STATUS_CODE and SUBSTATUS. Most failure states also get a troubleshooting link. When
     * collection is disabled, only the disabled status and PROGRESS false are set.
     */
    public JSONObject getFIMCollectionProgress(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException {
        Locale locale = (Locale) additionalArgs.get("conversionLocale");
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        // The status must be non-null because equals is called on it; it is compared with
        // LogCollectionStatus.ENABLED's stored status value.
        boolean enabled = row.get(defaultArgs[0]).equals(LogCollectionStatus.ENABLED.getStatus());
        ResourceBundle bundle = ProductBundle.getInstance().getBundle();
        // Casting an Object to int needs a boxed Integer here; a Long or null value throws.
        int status = (int) row.get(defaultArgs[3]);
        ResponseBuilder builder = new ResponseBuilder();
        String key = "PROGRESS";
        String substatus = "SUBSTATUS";
        String statuscode = "STATUS_CODE";
        LCStatus lcStatus = LCStatus.getLogCollectorStatus(status);
        int errcode = lcStatus.getErrorCode();
        // Statuses without an error code report -1, which is shown as 0 so that both STATUS_CODE
        // and the bundle key below use ErrorCode.Message.0.
        if (errcode == -1) {
            errcode = 0;
        }
        // Looked up before the switch for every status, so the product bundle must contain an
        // ErrorCode.Message entry for every code an LCStatus can report, or
        // ResourceBundle.getString throws before any branch runs.
        String errmsg = bundle.getString("ErrorCode.Message." + errcode);
        if (enabled) {
            switch (lcStatus) {
                case RUNNING:
                case INSTALL_SUCCESS:
                case NEEDSYNC:
                    builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                    builder.setCustomStatusMsg("ela.statuscode.displaytext.event.listening");
                    builder.addKeyPair(key, false);
                    builder.addKeyPair(statuscode, errcode);
                    builder.addKeyPair(substatus, errmsg);
                    break;
                case STOPACTIONSTARTED:
                case STOPSCHEDULED:
                case STOPPED:
                case START_MANUAL:
                case STARTACTIONSCHEDULED:
                case STARTING:
                case RESTART_MANUAL:
                case RESTARTACTIONSCHEDULED:
                case RESTARTACTIONSTARTED: {
                    builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
                    builder.setCustomStatusMsg("Agent.AGENT_STOPPED");
                    builder.addKeyPair(key, false);
                    builder.addKeyPair(statuscode, errcode);
                    builder.addKeyPair(substatus, errmsg);
                    break;

                }

                // This case replaces the error-code text with the agent-not-communicating text. It
                // also takes both STATUS_CODE and the troubleshooting link from base status
                // 1014324 rather than from the LCStatus.
                case AGENT_NOT_COMMUNICATING: {
                    errmsg = bundle.getString("itsf.statuscode.displaytext.agent.agentnotcommunicating");
                    builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
                    builder.setCustomStatusMsg("itsf.statuscode.displaytext.agent.agentnotcommunicating");
                    builder.addKeyPair(key, false);
                    builder.addKeyPair(statuscode, BaseStatusCode.getBaseStatusCode(1014324).getStatusCode());
                    builder.addKeyPair(substatus, errmsg);
                    setTroubleshootingLink(builder, BaseStatusCode.getBaseStatusCode(1014324).getTbShootingLink());
                    break;
                }
                case OPERATION_FAILED:
                case INSTALLFAILED: {
                    builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
                    builder.setCustomStatusMsg("Agent.AGENT_INSTALLATION_FAILURE");
                    builder.addKeyPair(key, false);
                    builder.addKeyPair(substatus, errmsg);
                    builder.addKeyPair(statuscode, errcode);
                    setTroubleshootingLink(builder, "ela.fim.agentfailure");
                    break;

                }
                case INSTALLFAILEDACCESSDENIED: {
                    builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
                    builder.setCustomStatusMsg("ela.remotecollector.status.accessdenied");
                    builder.addKeyPair(key, false);
                    builder.addKeyPair(statuscode, errcode);
                    builder.addKeyPair(substatus, errmsg);
                    setTroubleshootingLink(builder, "ela.fim.access.denied");
                    break;
                }
                case INSTALLFAILEDRPCFAILED: {
                    builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
                    builder.setCustomStatusMsg("ela.remotecollector.status.rpcfailed");
                    builder.addKeyPair(key, false);
                    builder.addKeyPair(statuscode, errcode);
                    builder.addKeyPair(substatus, errmsg);
                    setTroubleshootingLink(builder, "ela.fim.agentfailure");
                    break;
                }
                case AUDIT_SERVICE_UNAVAILABLE: {
                    builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
                    builder.setCustomStatusMsg("Agent.AUDIT_SERVICE_UNAVAILABLE");
                    builder.addKeyPair(key, false);
                    builder.addKeyPair(statuscode, errcode);
                    builder.addKeyPair(substatus, errmsg);
                    setTroubleshootingLink(builder, "ela.fim.auditservice.unavailable");
                    break;
                }
                case ACL_PACKAGE_UNAVAILABLE: {
                    builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
                    builder.setCustomStatusMsg("Agent.ACL_PACKAGE_UNAVAILABLE");
                    builder.addKeyPair(key, false);
                    builder.addKeyPair(statuscode, errcode);
                    builder.addKeyPair(substatus, errmsg);
                    setTroubleshootingLink(builder, "ela.fim.aclpackage.unavailable");
                    break;
                }
                case ACCESS_RESTRICTION_SELINUX: {
                    builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
                    builder.setCustomStatusMsg("Agent.ACCESS_RESTRICTION_SELINUX");
                    builder.addKeyPair(key, false);
                    builder.addKeyPair(statuscode, errcode);
                    builder.addKeyPair(substatus, errmsg);
                    setTroubleshootingLink(builder, "ela.fim.access.restricted");
                    break;
                }
                // Install-pending states are the only ones that set PROGRESS true, so the UI shows
                // ongoing progress only while the agent is yet to be installed.
                case INSTALLACTIONSTARTED:
                case INSTALLSCHEDULED:
                case MANUAL_INSTALL: {
                    builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                    builder.setCustomStatusMsg("Agent.AGENT_YET_TO_INSTALL");
                    builder.addKeyPair(key, true);
                    builder.addKeyPair(statuscode, errcode);
                    builder.addKeyPair(substatus, errmsg);
                    break;
                }
                case UPGRADEFAILED: {
                    builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
                    builder.setCustomStatusMsg("Agent.AGENT_UPGRADE_FAILURE");
                    builder.addKeyPair(key, false);
                    builder.addKeyPair(statuscode, errcode);
                    builder.addKeyPair(substatus, errmsg);
                    setTroubleshootingLink(builder, "ela.fim.upgrade.failed");
                    break;
                }
                case UPGRADEFAILEDACESSDENIED: {
                    builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
                    builder.setCustomStatusMsg("ela.remotecollector.status.accessdenied");
                    builder.addKeyPair(key, false);
                    builder.addKeyPair(statuscode, errcode);
                    builder.addKeyPair(substatus, errmsg);
                    setTroubleshootingLink(builder, "ela.fim.upgrade.failed");
                    break;
                }
                case UPGRADEFAILEDNETWORKERROR: {
                    builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
                    builder.setCustomStatusMsg("ela.remotecollector.status.networkerror");
                    builder.addKeyPair(key, false);
                    builder.addKeyPair(statuscode, errcode);
                    builder.addKeyPair(substatus, errmsg);
                    setTroubleshootingLink(builder, "ela.fim.upgrade.failed");
                    break;
                }

                case PLATFORM_NOT_SUPPORTED: {
                    builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
                    builder.setCustomStatusMsg("Agent.INCOMPATIBLE_PLATFORM");
                    builder.addKeyPair(key, false);
                    builder.addKeyPair(statuscode, errcode);
                    builder.addKeyPair(substatus, errmsg);
                    setTroubleshootingLink(builder, "ela.fim.platform.notsupported");
                    break;
                }
                case SSH_CONNECTION_FAILURE: {
                    builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
                    builder.setCustomStatusMsg("Agent.SSH_CONNECTION_FAILURE");
                    builder.addKeyPair(key, false);
                    builder.addKeyPair(statuscode, errcode);
                    builder.addKeyPair(substatus, errmsg);
                    break;
                }
                case AGENT_ALREADY_INSTALLED: {
                    builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                    builder.setCustomStatusMsg("ErrorCode.Message.60005");
                    builder.addKeyPair(key, false);
                    builder.addKeyPair(statuscode, errcode);
                    builder.addKeyPair(substatus, errmsg);
                    break;
                }
                // Statuses without a case of their own are shown as listening, and STATUS_CODE is
                // forced to 0 whatever errcode was.
                default:
                    builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                    builder.setCustomStatusMsg("ela.statuscode.displaytext.event.listening");
                    builder.addKeyPair(key, false);
                    builder.addKeyPair(statuscode, 0);
                    builder.addKeyPair(substatus, errmsg);
            }
            // Puts SUBSTATUS once more with the final errmsg. Every case has already put the same
            // value, including the not-communicating case after it replaced errmsg, so a new case
            // that skips SUBSTATUS still gets the error-code text.
            builder.addKeyPair(substatus, errmsg);
        } else {
            // A disabled collection gets neither STATUS_CODE, SUBSTATUS nor a troubleshooting
            // link, whatever its agent status.
            builder.setStatus(BaseStatusCode.getBaseStatusCode(0x1001));
            builder.setCustomStatusMsg("ela.statuscode.displaytext.device.disabled");
            builder.addKeyPair(key, false);
        }
        return builder.resolveStatusMsg(locale).getResponseJson();
    }

    /**
     * The key is resolved without a locale argument, unlike the status messages resolved with
     * conversionLocale, and the text is stored as TB_SHOOTING_LINK.
     */
    public void setTroubleshootingLink(ResponseBuilder builder, String message) {
        builder.addKeyPair("TB_SHOOTING_LINK", resolveI18N(message));
    }


    /**
     * The cell value is the include/exclude flag for the file types, DEFAULT_ARGS[0] the location
     * id (a Long) and DEFAULT_ARGS[1] the file-type list. FILTERS and the detail keys are set only
     * when the location has exclude rows or a non-empty type list; otherwise the JSON has no keys.
     * A failure in the count or the exclude lookup is logged at FINE, and whatever keys were
     * already added are returned.
     */
    public Object isFIMFilterConfigured(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException {
        Locale locale = (Locale) additionalArgs.get("conversionLocale");
        Column[] args = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        boolean isinclude = (Boolean) obj;
        long locid = (long) row.get(args[0]);
        String filetypes = (String) row.get(args[1]);
        ResponseBuilder builder = new ResponseBuilder();

        try {
            Criteria criteria = new Criteria(Column.getColumn("FIM_TemplateExclude", "LOC_ID"), locid, QueryConstants.EQUAL);
            int excludes = DBUtil.getCountInt("FIM_TemplateExclude", criteria);
            if (excludes > 0 || !Strings.isNullOrEmpty(filetypes)) {
                builder.addKeyPair("FILTERS", Boolean.TRUE);
                if (excludes > 0) {
                    builder.addKeyPair("exclude", FIMDataProvider.getExcludeLocations(locid));
                }
                if (!Strings.isNullOrEmpty(filetypes)) {
                    // The same type list is reported as includetypes or excludetypes depending on
                    // the flag in the cell value.
                    if (isinclude) {
                        builder.addKeyPair("includetypes", filetypes);
                    } else {
                        builder.addKeyPair("excludetypes", filetypes);
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception in parameter convertion");
        }
        return builder.getResponseJson();
    }

    /**
     * A value of 1 gives the localized Enabled text and any other integer the Disabled text. The
     * value must be a boxed Integer for the int cast. Boolean false is returned only if a bundle
     * lookup throws.
     */
    public Object getFIMUserAuditStatus(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException {
        Locale locale = (Locale) additionalArgs.get("conversionLocale");
        Column[] args = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        int enabled = (int) obj;

        ResponseBuilder builder = new ResponseBuilder();


        try {
            if (enabled == 1) {
                return ProductBundle.getInstance().getString(locale, "Enabled");
            } else {
                return ProductBundle.getInstance().getString(locale, "Disabled");
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception in parameter convertion");
        }
        return false;
    }

    /**
     * DEFAULT_ARGS[0] is the enabled flag (Boolean) and the cell value is the listener status
     * (Long). An enabled port with status 0 shows the listening message. Any other enabled status
     * is used directly as the base status code, so its own message is shown. A disabled port
     * always shows the disabled message under code 65535.
     */
    public Object getPortStatus(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException {
        Locale locale = (Locale) additionalArgs.get("conversionLocale");
        Column[] args = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        boolean enabled = (boolean) row.get(args[0]);
        long status = (long) obj;
        ResponseBuilder builder = new ResponseBuilder();
        if (enabled) {
            if (status == 0) {
                builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                builder.setCustomStatusMsg("ela.statuscode.displaytext.event.listening");
            } else {
                builder.setStatus(BaseStatusCode.getBaseStatusCode(status));
            }
        } else {
            builder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            builder.setCustomStatusMsg("ela.statuscode.displaytext.device.disabled");
        }

        return builder.resolveStatusMsg(locale).getResponseJson();
    }


    /**
     * On a non-Windows server only EVTFILE_SHOW false is sent and EVTFILE_ENABLED is absent. On
     * Windows, EVTFILE_ENABLED follows whether DeviceUtil allows an event-file source for the
     * device id in DEFAULT_ARGS[0].
     */
    public Object findWindowsDeviceAction(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws JSONException {
        ResponseBuilder builder = new ResponseBuilder();
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        if (ServerDetailsBean.getInstance().isWindows()) {
            builder.addKeyPair("EVTFILE_SHOW", Boolean.TRUE);
            if (DeviceUtil.isEvtSourceConfigurable((Long) row.get(defaultArgs[0]))) {
                builder.addKeyPair("EVTFILE_ENABLED", Boolean.TRUE);
            } else {
                builder.addKeyPair("EVTFILE_ENABLED", Boolean.FALSE);
            }
        } else {
            builder.addKeyPair("EVTFILE_SHOW", Boolean.FALSE);
        }
        return builder.getResponseJson();
    }

    /**
     * Returns the same literal label for every row, independent of the value and arguments.
     */
    public Object applicationViewReport(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        return "View Report";
    }

    /**
     * Appends the localized sites unit to the count, e.g. 3 becomes "3 " followed by the resolved
     * unit text; a null count is concatenated as the text null.
     */
    public Object getNumberOfSites(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Long numberOfSites = (Long) row.get(defaultArgs[0]);

        return numberOfSites + " " + resolveI18N("ela.application.sites");
    }

    /**
     * Resolves the key without a locale argument; used by every method here that calls
     * resolveI18N.
     */
    public static String resolveI18N(String key) {
        return ProductBundle.getInstance().getString(key);
    }

    /**
     * The stored schedule time is parsed first with a fractional-second pattern, and then, if that
     * fails, with a whole-second pattern. When both patterns fail, the raw value is returned
     * unchanged; a null value returns null. Neither format has a time zone set, so parsing uses
     * the JVM default zone.
     */
    public Object getNextScheduleTime(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Object scheduleTime = row.get(defaultArgs[0]);
        if (scheduleTime != null) {
            DateFormat formatSrc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
            try {
                return TransformerUtil.getDateFromMilliSec(formatSrc.parse(scheduleTime.toString()).getTime(), additionalArgs);
            } catch (Exception e) {
                try {
                    formatSrc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    return TransformerUtil.getDateFromMilliSec(formatSrc.parse(scheduleTime.toString()).getTime(), additionalArgs);
                } catch (Exception e1) {
                    return scheduleTime;
                }

            }
        }
        return null;
    }

    /**
     * Returns the DIRECTORY of the IISLogFileInfo row whose SITE_ID matches DEFAULT_ARGS[0]. Only
     * DataAccessException is caught, printed and turned into null.
     */
    public Object getLogFileDirectory(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Long siteId = (Long) row.get(defaultArgs[0]);
        DataObject dataObject = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("IISLogFileInfo", "SITE_ID"), siteId, QueryConstants.EQUAL);
            dataObject = PERSISTENCELITE.get("IISLogFileInfo", criteria);
            Row fielsRow = dataObject.getRow("IISLogFileInfo");
            return fielsRow.get("DIRECTORY");
        } catch (DataAccessException e) {
            e.printStackTrace();

        }
        return null;
    }

    /**
     * DEFAULT_ARGS[0] is the web server id and DEFAULT_ARGS[1] a raw value that IISUtil.getStatus
     * converts before getWebServerStatus builds the display value. Any exception on the way,
     * including a bad cast, yields the literal "Undefined".
     */
    public Object getWebServerStatus(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        try {
            Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
            Long webServerId = (Long) row.get(defaultArgs[0]);
            Long serverStatus = (long) IISUtil.getStatus((Long) row.get(defaultArgs[1]));
            return IISUtil.getWebServerStatus(webServerId, serverStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Undefined";
    }

    /**
     * DEFAULT_ARGS[0] is the interval and DEFAULT_ARGS[1] the site count. The interval is shown
     * with the minutes unit only when at least one site exists; otherwise the result is null. The
     * site count must be non-null, because the comparison unboxes it.
     */
    public Object getMonitorIntervalInMins(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {

        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        boolean isLiveLogcollection = isLiveLogcollection(row, defaultArgs[0]);
        Long monInt = (Long) row.get(defaultArgs[0]);
        Long numberOfSites = (Long) row.get(defaultArgs[1]);

        if (numberOfSites > 0) {
            return monInt + " " + resolveI18N("ela.discovery.display.unit.mins");
        } else {
            return null;
        }
    }

    /**
     * Maps the site status code to a localized message and a STATUS flag. A null status counts as
     * success. Equal checks use long literals, so == unboxes and equals compares against a boxed
     * Long; both match by value. For example, 5000 gives the file_not_found text with STATUS
     * false. Every non-null code not listed falls to the generic failed text.
     */
    public Object getSiteStatus(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Long status = (Long) row.get(defaultArgs[0]);
        try {
            if (status == null) {
                return new JSONObject().put("STATUS_MSG", resolveI18N("ela.application.iis.site.status.success"))
                        .put("STATUS", true);
            } else if (status == 12196L) {
                return new JSONObject().put("STATUS_MSG", resolveI18N("ela.application.iis.site.status.success"))
                        .put("STATUS", true);
            } else if (status == 12145L || status == 12195L || status == 12194L) {
                return new JSONObject().put("STATUS_MSG", resolveI18N("ela.application.iis.site.status.scanning"))
                        .put("STATUS", true);
            }
            if (status.equals(7426L) || status == 3221225581L) {
                return new JSONObject().put("STATUS_MSG", resolveI18N("ela.application.iis.site.status.access_denied"))
                        .put("STATUS", false);
            } else if (status.equals(5000L) || status == 3221225676L) {
                return new JSONObject().put("STATUS_MSG", resolveI18N("ela.application.iis.site.status.file_not_found"))
                        .put("STATUS", false);

            } else if (status.equals(12033L)) {
                return new JSONObject().put("STATUS_MSG", resolveI18N("ela.application.iis.site.status.format_mismatch"))
                        .put("STATUS", false);
            } else if (status.equals(12163L)) {
                return new JSONObject().put("STATUS_MSG",
                        resolveI18N("ela.application.iis.site.device_not_reachable")).put("STATUS", false);


            } else {
                return new JSONObject().put("STATUS_MSG", resolveI18N("ela.application.iis.site.status.failed"))
                        .put("STATUS", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return null;

    }

    public Object getAppStartTime(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        return null;
    }

    public Object getAppImportedTime(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        return null;
    }

    public Object getAppEndTime(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        return null;
    }

    /**
     * Gathers the import audit rows for one configured log format and reduces them to three
     * display times. START_TIME is the earliest LOG_START_TIME, IMPORTED_TIME the latest
     * START_TIME, and END_TIME the latest LOG_END_TIME. A list with no values gives "-". The
     * result is null when there are no audit rows or when anything throws.
     */
    public JSONObject getAppParameter(Long appId, Map<Object, Object> additionalArgs) {
        Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), appId,
                QueryConstants.EQUAL);
        ArrayList<Long> startTimeList = new ArrayList<Long>();
        ArrayList<Long> importedTimeList = new ArrayList<Long>();
        ArrayList<Long> endTimeList = new ArrayList<Long>();
        Object clientTimeZone = additionalArgs.get("clienttimezone");
        try {
            // Times are rendered in the display date format and in the zone passed as
            // clienttimezone, which must be a TimeZone for the cast.
            SimpleDateFormat formatDest = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
            formatDest.setTimeZone((TimeZone) clientTimeZone);

            SelectQuery query = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
            // One fetch returns rows from the three tables matched by the FORMAT_CONFIG_ID
            // criteria, so the audit rows can be read from the same DataObject.
            DataObject dataObject = PERSISTENCELITE.get(
                    Arrays.asList("ELAConfiguredLogFormats", "ELAImportSourceConfigurations", "ELAImportLogAudit"), criteria);
            Iterator iterator = dataObject.getRows("ELAImportLogAudit");

            // The early return means an empty audit set yields null instead of an object holding
            // three "-" values; viewOtherAppReports relies on that null to leave its time bounds
            // unset.
            if (iterator.hasNext()) {
                do {
                    Row importAuditRow = (Row) iterator.next();
                    if (importAuditRow.get("LOG_START_TIME") != null) {
                        startTimeList.add((Long) importAuditRow.get("LOG_START_TIME"));
                    }

                    if (importAuditRow.get("START_TIME") != null) {
                        importedTimeList.add((Long) importAuditRow.get("START_TIME"));
                    }

                    if (importAuditRow.get("LOG_END_TIME") != null) {
                        endTimeList.add((Long) importAuditRow.get("LOG_END_TIME"));
                    }
                } while (iterator.hasNext());
            } else {
                return null;
            }
            // Null audit columns were skipped above, so the min and max run only over real values,
            // and the size checks keep Collections.min and max away from empty lists, which would
            // throw.
            String startTime = startTimeList.size() > 0 ? formatDest.format(new Date(Collections.min(startTimeList)))
                    : "-";
            String importedTime = importedTimeList.size() > 0
                    ? formatDest.format(new Date(Collections.max(importedTimeList))) : "-";
            String endTime = endTimeList.size() > 0 ? formatDest.format(new Date(Collections.max(endTimeList))) : "-";
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("START_TIME", startTime);
            jsonObject.put("IMPORTED_TIME", importedTime);
            jsonObject.put("END_TIME", endTime);

            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The site count in DEFAULT_ARGS[0] must be non-null. When at least one site exists, the cell
     * value is formatted through convertToDate with a null row, so that delegate must not read the
     * row.
     */
    public Object getIISLastScanTime(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Long numberOfSites = (Long) row.get(defaultArgs[0]);
        if (numberOfSites > 0) {
            return convertToDate(obj, null, additionalArgs);
        } else {
            return null;
        }

    }

    /**
     * Assembles the parameters for opening a report on an imported application. DEFAULT_ARGS
     * supplies, in order, app id, format description, format id, host name and host id; the audit
     * times come from getAppParameter. The full audit JSON is also attached as AUDIT_DETAILS. Any
     * exception is printed and gives null.
     */
    public Object viewOtherAppReports(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Long appId = (Long) row.get(defaultArgs[0]);
        String formatDesc = (String) row.get(defaultArgs[1]);
        Long formatId = (Long) row.get(defaultArgs[2]);
        String hostName = (String) row.get(defaultArgs[3]);
        Long hostId = (Long) row.get(defaultArgs[4]);

        DateFormat originalFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
        DateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
        JSONObject jsonObject = getAppParameter(appId, additionalArgs);
        try {
            Long startTimeStr = null;
            Long endTimeStr = null;
            if (jsonObject != null) {
                // The display-formatted times are parsed back with the same display pattern
                // getAppParameter used. START_TIME is then moved one hour (1000 * 60 * 60 =
                // 3,600,000 ms) earlier and END_TIME one hour later, widening the report window on
                // both sides.
                startTimeStr = (jsonObject.getString("START_TIME") != "-")
                        ? originalFormat.parse(jsonObject.getString("START_TIME")).getTime() - (1000 * 60 * 60) : 0;
                endTimeStr = (jsonObject.getString("END_TIME") != "-")
                        ? originalFormat.parse(jsonObject.getString("END_TIME")).getTime() + (1000 * 60 * 60) : 0;
            }

            ResponseBuilder responseBuilder = new ResponseBuilder();
            // When getAppParameter returned null, both bounds stay null. org.json removes a key on
            // a null put, so START_TIME, END_TIME and AUDIT_DETAILS are then absent instead of
            // holding null.
            JSONObject reportParam = (new JSONObject().put("FORMAT_ID", formatId).put("FORMAT_DESC", formatDesc).put(
                    "FORMAT_NAME", ITSFFormatUtil.getReportName(formatId)).put("APP_ID", appId).put("DEVICE_NAME",
                    hostName).put("DEVICE_ID", hostId).put("START_TIME", startTimeStr).put("END_TIME", endTimeStr))
                    .put("AUDIT_DETAILS", jsonObject);

            responseBuilder.setResponse(reportParam);

            return responseBuilder.getResponseJson();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Counts the SQLServerTables rows whose DATABASE_ID matches DEFAULT_ARGS[0] and returns the
     * count as text.
     */
    public Object tableCountForDatabase(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Object databaseID = row.get(defaultArgs[0]);
        Criteria crit1 = new Criteria(Column.getColumn("SQLServerTables", "DATABASE_ID"), databaseID,
                QueryConstants.EQUAL);
        long totalCount = DBUtil.getCountLong("SQLServerTables", crit1);
        return Long.toString(totalCount);
    }

    /**
     * Wraps DEFAULT_ARGS[0] under STATUS_CODE; a null value leaves the JSON empty, because
     * org.json drops null puts.
     */
    public Object convertDeviceStatus(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("STATUS_CODE", row.get(defaultArgs[0]));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return jobj;
    }

    /**
     * Resolves the platform string to its LCPlatforms entry and returns that platform's device
     * category image.
     */
    public Object getAgentImage(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        String platform = (String) row.get(defaultArgs[0]);
        return LCPlatforms.getPlatform(platform).getDeviceCategory().getImage();
    }

    /**
     * A null size gives null; otherwise the Long byte count is passed as decimal text to
     * SizeDisplayConverter for a human-readable size.
     */
    public Object getArchiveSize(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        if (obj == null) {
            return null;
        }
        Long size = (Long) obj;
        return SizeDisplayConverter.convert(Long.toString(size));
    }

    /**
     * Both sizes are read by fixed SysArchivedFiles column names and must be non-null. When the
     * uncompressed size is 0 but the compressed size is positive, it is estimated as 50 times the
     * compressed size. The result is 1 plus the whole MiB of uncompressed data. For example, size
     * 2,097,152 and uncompressed 0 give 104,857,600 bytes, which is 100 MiB, so the result is 101.
     */
    public Object getArchiveLoadingTime(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        Long size = (Long) row.get(Column.getColumn("SysArchivedFiles", "SIZE"));
        Long uncompressedSize = (Long) row.get(Column.getColumn("SysArchivedFiles", "UNCOMPRESSED_SIZE"));
        Long time = 1L;
        if (uncompressedSize == 0 && size > 0) {
            uncompressedSize = size * 50L;
        }
        if (uncompressedSize > 0) {
            time = time + (uncompressedSize / (1024 * 1024));
        }
        return time;
    }

    /**
     * Uses the same 50-times estimate as getArchiveLoadingTime and returns the resulting byte
     * count, so the two cells agree for every row.
     */
    public Object getArchiveUncompressedSize(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        Long size = (Long) row.get(Column.getColumn("SysArchivedFiles", "SIZE"));
        Long uncompressedSize = (Long) row.get(Column.getColumn("SysArchivedFiles", "UNCOMPRESSED_SIZE"));
        Long time = 1L;
        if (uncompressedSize == 0 && size > 0) {
            uncompressedSize = size * 50L;
        }
        return uncompressedSize;
    }

    /**
     * STATUS always carries the raw Integer file status. Integrity-aware texts are used when the
     * row's host is in the integrity-enabled set, or when this is an admin server with centralized
     * integrity on. In that mode 0 reads verified and 4 tampered; otherwise both read available.
     * Codes 5 and 7 add TROUBLESHOOT_HELP only in integrity mode, while 8 adds TROUBLESHOOT and a
     * settings redirect in both modes.
     */
    public Object getArchiveFileStatus(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        if (obj == null) {
            return null;
        }

        Locale locale = (Locale) additionalArgs.get("conversionLocale");
        ResponseBuilder builder = new ResponseBuilder();
        Integer fileStatus = (Integer) obj;
        Long host_id = (Long) row.get(Column.getColumn("SysArchivedFiles", "HOST_ID"));


        try {
            builder.addKeyPair("STATUS", fileStatus);
            if (ArchiveUtil.getIntegrityEnabledDevices().contains(host_id)
                    || (ServerDetailsBean.getInstance().isAdminServer() && Container.getCentralizedConfig().isIntegrityEnabled())) {
                switch (fileStatus) {
                    case 0:
                        builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.verified");
                        builder.addKeyPair("ICON", "icn-status-success");
                        break;
                    case 4:
                        builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.archivetampered");
                        builder.addKeyPair("ICON", "icn-error-danger");
                        break;
                    case 5:
                    case 7:
                        builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.archivenotfound");
                        builder.addKeyPair("ICON", "icn-error-danger");
                        builder.addKeyPair("TROUBLESHOOT_HELP", true);
                        builder.addKeyPair("REDIRECT_TO", "ember_archive_troubleshooting_link");
                        break;
                    case 6:
                        builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.archivefilesmissing");
                        builder.addKeyPair("ICON", "icn-error-danger");
                        break;
                    case 8:
                        builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.access_denied");
                        builder.addKeyPair("ICON", "icn-error-danger");
                        builder.addKeyPair("TROUBLESHOOT", true);
                        builder.addKeyPair("REDIRECT_TO", "settings.archived-logs.archive-summary.storage-summary");
                        break;
                    case 9:
                        builder.addKeyPair("ICON", "icn-error-danger");
                        builder.setCustomStatusMsg("ela.settings.archive.cloud.connectivity.failed");
                        break;
                    default:
                        builder.setCustomStatusMsg("ela.statuscode.displaytext.unknownvalue");
                        break;
                }
            } else {
                switch (fileStatus) {
                    case 0:
                        builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.archivefileavailable");
                        builder.addKeyPair("ICON", "icn-status-success");
                        break;
                    case 4:
                        builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.archivefileavailable");
                        builder.addKeyPair("ICON", "icn-status-success");
                        break;
                    case 5:
                    case 7:
                    case 6:
                        builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.archivefilenotavailable");
                        builder.addKeyPair("ICON", "icn-error-danger");
                        break;
                    case 8:
                        builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.access_denied");
                        builder.addKeyPair("ICON", "icn-error-danger");
                        builder.addKeyPair("TROUBLESHOOT", true);
                        builder.addKeyPair("REDIRECT_TO", "settings.archived-logs.archive-summary.storage-summary");
                        break;
                    case 9:
                        builder.addKeyPair("ICON", "icn-error-danger");
                        builder.setCustomStatusMsg("ela.settings.archive.cloud.connectivity.failed");
                        break;
                    default:
                        builder.setCustomStatusMsg("ela.statuscode.displaytext.unknownvalue");
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return builder.resolveStatusMsg(locale).getResponseJson();
    }


    /**
     * STATUS carries the raw Long archive status, and the switch works on its int value.
     * LOAD_AVAILABLE, when set, is the string "FALSE" or "PARTIAL" rather than a Boolean. Codes
     * without a case add nothing beyond STATUS.
     */
    public Object getArchiveStatus(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        if (obj == null) {
            return null;
        }

        Locale locale = (Locale) additionalArgs.get("conversionLocale");
        ResponseBuilder builder = new ResponseBuilder();
        Long status = (Long) obj;
        try {
            builder.addKeyPair("STATUS", status);
            switch (status.intValue()) {
                case 0:
                    // On an admin server an unloaded archive is reported as not yet received.
                    // Elsewhere, ArchiveUtil.getArchiveStatus compares the archive's start, end
                    // and archived times: 1 means not loaded, 2 partial data, and anything else
                    // means the data is already searchable.
                    if (ServerDetailsBean.getInstance().isAdminServer()) {
                        builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.notyetreceived");
                        builder.addKeyPair("LOAD_AVAILABLE", "FALSE");
                    } else {
                        Long startTime = (Long) row.get(Column.getColumn("SysArchivedFiles", "START_TIME"));
                        Long endTime = (Long) row.get(Column.getColumn("SysArchivedFiles", "END_TIME"));
                        Long archivedTime = (Long) row.get(Column.getColumn("SysArchivedFiles", "ARCHIVED_TIME"));
                        int notLoadedStatus = ArchiveUtil.getArchiveStatus(startTime, endTime, archivedTime);
                        if (notLoadedStatus == 1) {
                            builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.notloaded");
                        } else if (notLoadedStatus == 2) {
                            builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.partialdataavailable");
                            builder.addKeyPair("LOAD_AVAILABLE", "PARTIAL");
                        } else {
                            builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.dataavailableinsearch");
                            builder.addKeyPair("LOAD_AVAILABLE", "FALSE");
                        }
                    }
                    break;
                case 2:
                    builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.loaded");
                    break;

                case 3:
                    builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.corrupt");
                    builder.addKeyPair("LOAD_AVAILABLE", "FALSE");
                    break;

                // Status 1 depends on the joined ArchiveLoader row. A missing LOAD_STATUS shows as
                // queued and breaks out before LOAD_PERCENTAGE is added. A load status other than
                // queued or loading sets no message but still reports the percentage.
                case 1:
                    Long loadstatus = (Long) row.get(Column.getColumn("ArchiveLoader", "LOAD_STATUS"));

                    if (loadstatus == null) {
                        builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.loadqueued");
                        break;
                    }
                    if (loadstatus.equals(ArchiveConstants.ARCHIVE_LOAD_STATUS_QUEUE)) {
                        builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.loadqueued");
                    } else if (loadstatus.equals(ArchiveConstants.ARCHIVE_LOAD_STATUS_LOADING)) {
                        builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.loading");
                    }
                    builder.addKeyPair("LOAD_PERCENTAGE", row.get(Column.getColumn("ArchiveLoader", "LOAD_PERCENTAGE")));
                    break;
                case 8:
                    builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.yettoupload");
                    builder.addKeyPair("LOAD_AVAILABLE", "FALSE");
                    break;

                case 21:
                    builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.unloading");
                    break;
                case 10:
                    // Only admin servers get a message for this status; on other servers the JSON
                    // carries just STATUS.
                    if (ServerDetailsBean.getInstance().isAdminServer()) {
                        builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.notloaded");
                    }
                    break;

                case 31:
                    builder.setCustomStatusMsg("ela.statuscode.displaytext.archive.deleting");
                    builder.addKeyPair("LOAD_AVAILABLE", "FALSE");
                    break;

                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return builder.resolveStatusMsg(locale).getResponseJson();
    }

    /**
     * Re-renders a calendar-format date string in the display format. A null value or an
     * unparsable string is logged and gives null.
     */
    public Object getConvertedDateFormat(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        String newFormatData = null;
        try {
            newFormatData = DateFormatUtil.convertToFormat(obj.toString(), DateFormatUtil.getCalendarDateformat(), DateFormatUtil.getDisplayDateformat());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in getConvertedDateFormat" + e);
        }
        return newFormatData;
    }


    /**
     * Only the DOMAIN feed type name is replaced, by "Domain"; every other type string is returned
     * unchanged, and null gives null.
     */
    public String editWhitelistedSourceType(Object obj, Map<Column, Object> row, Map<Object, Object> dataMap) {
        if (obj == null) {
            return null;
        } else {
            String type = (String) obj;
            return type.equals(ThreatFeedType.DOMAIN.toString()) ? "Domain" : type;
        }
    }


    /**
     * DEFAULT_ARGS[0] is the predefined flag and must be a non-null Boolean; DEFAULT_ARGS[1] is
     * the name. A predefined profile name is an i18n key and is resolved, falling back to the raw
     * key if resolution throws. A user-defined name is returned as stored.
     */
    public Object getDBFilterProfileName(Object object, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Object dbFilterIsPredefined = row.get(defaultArgs[0]);
        String dbFilterName = (String) row.get(defaultArgs[1]);
        if ((Boolean) dbFilterIsPredefined) {
            try {
                return resolveI18N(dbFilterName);
            } catch (Exception exception) {
                LOGGER.log(Level.WARNING, "Exception while getting i18N value for predeined filter profile's name, ket : " + dbFilterName);
                return dbFilterName;
            }
        }
        return dbFilterName;
    }

    /**
     * The first DEFAULT_ARGS value is the preferred key, and the second is used only when the
     * first is null. Lookup failures propagate to the caller because nothing is caught.
     */
    public Object convertAlertName(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws Exception {
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        String key = (String) row.get(defaultArgs[0]);
        if (key == null) {
            key = (String) row.get(defaultArgs[1]);
        }
        ProductBundle i18n = ProductBundle.getInstance();
        return i18n.getString(key);
    }

    /**
     * Reads the Protocol parameter of the log forwarder configuration whose id is in
     * DEFAULT_ARGS[0].
     */
    public String getProtocol(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws DataAccessException {
        Locale locale = (Locale) additionalArgs.get("conversionLocale");
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Long CONFIG_ID = (Long) row.get(defaultArgs[0]);
        String protocolValue = LogForwarderUtils.getParamName(CONFIG_ID, "Protocol");
        return protocolValue;
    }

    /**
     * Inserts a space after every RFC in the version parameter, e.g. "RFC5424" becomes "RFC 5424";
     * the forwarder must have a version parameter, since contains is called on it.
     */
    public String getStandard(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws DataAccessException {
        Locale locale = (Locale) additionalArgs.get("conversionLocale");
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Long CONFIG_ID = (Long) row.get(defaultArgs[0]);
        String standardValue = LogForwarderUtils.getParamName(CONFIG_ID, "version");
        return (standardValue.contains("RFC")) ? standardValue.replaceAll("RFC", "RFC ") : standardValue;
    }

    /**
     * Returns the device display text that LogForwarderUtils builds for the forwarder
     * configuration in DEFAULT_ARGS[0].
     */
    public String getDevice(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws DataAccessException {
        Locale locale = (Locale) additionalArgs.get("conversionLocale");
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Long CONFIG_ID = (Long) row.get(defaultArgs[0]);
        String displayText = LogForwarderUtils.getLogForwarderDevice(CONFIG_ID);
        return displayText;
    }

    /**
     * Maps an import status id to a progress-bar object: success style for waiting, processing and
     * done, failure style for disabled, failed and any unknown id, and a format-mismatch style for
     * 12033. The raw value is copied into STATUS_TYPE. A null value gives null. Only JSONException
     * is caught, so a non-numeric value's NumberFormatException reaches the caller.
     */
    public Object getMEAppStatus(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws Exception {
        JSONObject progressBarObject = null;
        if (obj != null) {
            Locale locale = (Locale) additionalArgs.get("conversionLocale");
            ResponseBuilder responseBuilder = new ResponseBuilder();
            try {
                Long statusId = Long.parseLong(obj.toString());
                if (statusId.equals(12194L)) {
                    responseBuilder.setCustomStatusMsg("ember_import_waiting");
                    // Each branch resolves its key through a throwaway builder and pulls only the
                    // localized text out of STATUS_MSG, null if absent, for the progress-bar
                    // helper.
                    String message = responseBuilder.resolveStatusMsg(locale).getResponseJson().optString("STATUS_MSG", null);
                    progressBarObject = ProgressbarTransformUtil.getSuccessStatusObject(null, message, null, null);
                } else if (statusId.equals(12195L) || statusId.equals(12145L)) {
                    responseBuilder.setCustomStatusMsg("ember_import_processing");
                    String message = responseBuilder.resolveStatusMsg(locale).getResponseJson().optString("STATUS_MSG", null);
                    progressBarObject = ProgressbarTransformUtil.getSuccessStatusObject(null, message, null, null);
                } else if (statusId.equals(12193L)) {
                    responseBuilder.setCustomStatusMsg("ember_import_disabled");
                    String message = responseBuilder.resolveStatusMsg(locale).getResponseJson().optString("STATUS_MSG", null);
                    progressBarObject = ProgressbarTransformUtil.getFailureStatusObject(null, message, null);
                } else if (statusId.equals(12196L)) {
                    responseBuilder.setCustomStatusMsg("ember_import_success");
                    String message = responseBuilder.resolveStatusMsg(locale).getResponseJson().optString("STATUS_MSG", null);
                    progressBarObject = ProgressbarTransformUtil.getSuccessStatusObject(null, message, null, null);
                } else if (statusId.equals(12197L)) {
                    responseBuilder.setCustomStatusMsg("ember_import_failure");
                    String message = responseBuilder.resolveStatusMsg(locale).getResponseJson().optString("STATUS_MSG", null);
                    progressBarObject = ProgressbarTransformUtil.getFailureStatusObject(null, message, null);
                } else if (statusId.equals(12033L)) {
                    responseBuilder.setCustomStatusMsg("ember_import_format_mismatch");
                    String message = responseBuilder.resolveStatusMsg(locale).getResponseJson().optString("STATUS_MSG", null);
                    progressBarObject = ProgressbarTransformUtil.getFormatMismatchStatusObject(null, message, message);
                } else {
                    responseBuilder.setCustomStatusMsg("ember_import_failure");
                    String message = responseBuilder.resolveStatusMsg(locale).getResponseJson().optString("STATUS_MSG", null);
                    progressBarObject = ProgressbarTransformUtil.getFailureStatusObject(null, message, null);
                }
                progressBarObject.put("STATUS_TYPE", obj);
            } catch (JSONException e) {
                LOGGER.log(Level.SEVERE, "Exception occured in getMEAppStatus method: ", e);
            }
        }
        return progressBarObject;
    }

    /**
     * Parses the value as a JSON object text and re-serializes it with four-space indentation;
     * text that is not a JSON object makes the constructor throw JSONException to the caller.
     */
    public Object indentJsonString(Object value, Map<FieldInfo<String>, Object> document, Map<Object, Object> additionalArgs) {
        return new JSONObject(value.toString()).toString(4);
    }

    /**
     * The value is a bundle key for a message template, whose <resource_name>, <target_name>,
     * <action_name>, <module_name> and <user_name> markers are replaced. DEFAULT_ARGS lists, in
     * order, module, resource, target, action, user id and user name. If the bundle for the locale
     * cannot be loaded, the result is null.
     */
    public Object resolveAuditMessage(Object message, Map<FieldInfo<String>, Object> document, Map<Object, Object> additionalArgs) {
        Locale locale = (Locale) additionalArgs.get("conversionLocale");
        JSONObject request = (JSONObject) additionalArgs.get("clientRequest");
        ADSResourceBundle resourceBundle = null;
        try {
            resourceBundle = I18N.getInstance().getBundle(locale);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error occurred while getting resource bundle", e);
        }
        String resolvedMessage = null;
        if (resourceBundle != null) {
            FieldInfo<String>[] defaultArgs = (FieldInfo<String>[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
            String moduleName = (String) document.get(defaultArgs[0]);
            String resourceName = (String) document.get(defaultArgs[1]);
            String targetName = (String) document.get(defaultArgs[2]);
            String actionName = (String) document.get(defaultArgs[3]);
            // -1 stands for no user id; an absent, empty or "-" id keeps it, and it is still
            // passed to getUserDisplayName.
            long userId = -1;
            String userName = null;
            try {
                Object userIdObj = document.get(defaultArgs[4]);
                if (userIdObj != null) {
                    String userIdStr = userIdObj.toString();
                    if (!userIdStr.isEmpty() && !(userIdStr.equals("-"))) {
                        userId = Long.parseLong(userIdStr);
                    }
                }
                userName = (String) document.get(defaultArgs[5]);
                // A display name found from the user id wins over the stored user name; if this
                // block throws, userName keeps whatever was read before the failure.
                String userNameFromId = UserHandler.getUserDisplayName(userId);
                if (userNameFromId != null) {
                    userName = userNameFromId;
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error occurred while getting User details", e);
            }
            // String.replace throws on a null replacement, so a missing target becomes an empty
            // string. Action and module have no such guard and must be non-null for toLowerCase.
            if (targetName == null) {
                targetName = "";
            }
            // Keys are built from the lower-cased stored values, e.g. action DELETE reads
            // ads.technician_audit.action_message.delete.
            actionName = resourceBundle.getString("ads.technician_audit.action_message." + actionName.toLowerCase());
            moduleName = resourceBundle.getString("ads.technician_audit.module." + moduleName.toLowerCase());
            resourceName = ELATechnicianAuditUtil.getResolvedAuditResourceName(resourceName, resourceBundle);
            resolvedMessage = resourceBundle.getString(message.toString());
            resolvedMessage = resolvedMessage.replace("<resource_name>", resourceName).replace("<target_name>", targetName).replace("<action_name>", actionName).replace("<module_name>", moduleName);
            // Fall back to the unknown-user label when no user name is available
            if (userName == null || userName.isEmpty() || userName.equals("-")) {
                userName = resourceBundle.getString("ads.technician_audit.unknown_user");
            }
            // Replaced last, after the unknown-user fallback has been applied.
            resolvedMessage = resolvedMessage.replace("<user_name>", userName);
        }
        return resolvedMessage;
    }

    /**
     * The field key comes from the key argument with its TECHNICIAN_AUDIT_ prefix dropped, and the
     * value is lower-cased with spaces turned into underscores. For example, key
     * TECHNICIAN_AUDIT_STATUS with value "In Progress" looks up
     * ads.technician_audit.status.in_progress. An empty or "-" value, or a missing bundle, returns
     * the lower-cased value without a lookup.
     */
    public Object resolveTechAuditFieldValues(Object value, Map<FieldInfo<String>, Object> document, Map<Object, Object> additionalArgs) {
        String result = value.toString().toLowerCase();
        Locale locale = (Locale) additionalArgs.get("conversionLocale");
        String fieldKey = additionalArgs.get("key").toString().replace("TECHNICIAN_AUDIT_", "").toLowerCase();

        ADSResourceBundle resourceBundle = null;
        try {
            resourceBundle = I18N.getInstance().getBundle(locale);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error occurred while getting resource bundle", e);
        }
        if (resourceBundle != null && !result.isEmpty() && !result.equalsIgnoreCase("-")) {
            result = resourceBundle.getString("ads.technician_audit." + fieldKey + "." + result.replace(" ", "_"));
        }
        return result;
    }

    /**
     * The bundle may be null here when loading failed; it is handed to
     * getResolvedAuditResourceName as it is.
     */
    public Object getAuditResourceName(Object value, Map<FieldInfo<String>, Object> document, Map<Object, Object> additionalArgs) {
        String resourceName = value.toString();
        Locale locale = (Locale) additionalArgs.get("conversionLocale");
        ADSResourceBundle resourceBundle = null;
        try {
            resourceBundle = I18N.getInstance().getBundle(locale);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error occurred while getting resource bundle", e);
        }
        return ELATechnicianAuditUtil.getResolvedAuditResourceName(resourceName, resourceBundle);
    }

    /**
     * DEVICE_COUNT is filled only for domains that have DomainLogFlowRate rows. It counts the
     * domain's computers, leaving out those with OS_TYPE 2817 and those whose OBJECTROOT_DN
     * matches the Deleted Objects pattern. A domain without flow-rate rows gets "-" and no
     * DOMAIN_ID key.
     */
    public Object setDomainEPSDeviceCount(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws Exception {
        Locale locale = (Locale) additionalArgs.get("conversionLocale");
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Long domainId = (Long) row.get(defaultArgs[0]);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        int status = DBUtil.getCountInt("DomainLogFlowRate", new Criteria(new Column("DomainLogFlowRate", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
        if (status != 0) {
            int deviceCount = DBUtil.getCountInt("ELADomainComputerDetails", new Criteria(new Column("ELADomainComputerDetails", "DOMAIN_ID"), domainId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ELADomainComputerDetails", "OS_TYPE"), 2817, QueryConstants.NOT_EQUAL)).and(new Criteria(Column.getColumn("ELADomainComputerDetails", "OBJECTROOT_DN"), "*CN=Deleted Objects*", QueryConstants.NOT_LIKE)));
            responseBuilder.addKeyPair("DEVICE_COUNT", deviceCount);
            responseBuilder.addKeyPair("DOMAIN_ID", domainId);
        } else {
            responseBuilder.addKeyPair("DEVICE_COUNT", "-");
        }
        return responseBuilder.resolveStatusMsg(locale).getResponseJson();
    }

    /**
     * Returns whatever FlowRateDataHandler reports as the collected device for the domain id in
     * DEFAULT_ARGS[0].
     */
    public Object setDomainEPSCollectedDevice(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws Exception {
        Column[] defaultArgs = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        Long domainId = (Long) row.get(defaultArgs[0]);
        return FlowRateDataHandler.getCollectedDevice(domainId);
    }

    /**
     * The first branch is taken when the row's value for DEFAULT_ARGS[0] reads EXECUTION_ID,
     * ignoring case. It builds a JSON with STATUS_VALUE, a CSS class and a message prefixed by the
     * quoted, localized template name. The other branch maps the integer status through
     * IMUtil.execStatusVsReadableForm to a bundle key and returns its localized text.
     */
    public Object getIMWorkflowStatus(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws Exception {
        Locale locale = (Locale) additionalArgs.get("conversionLocale");
        Column[] args = (Column[]) additionalArgs.get(ConversionConstants.DEFAULT_ARGS);
        JSONObject returnJson = new JSONObject();
        Map<String, Object> fieldMap = new HashMap<String, Object>();
        // Keyed by bare column name, so the else branch can look values up with getColumnName;
        // columns with the same name in different tables overwrite each other, and the last one
        // iterated wins.
        for (Column field : row.keySet()) {
            fieldMap.put(field.getColumnName(), row.get(field));
        }
        if (row.get(args[0]).toString().equalsIgnoreCase("EXECUTION_ID")) {
            Long executionId = Long.parseLong(fieldMap.get(args[0]).toString());
            Properties props = IMUtil.getExecutionStatus(executionId);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIMExecution"));
            selectQuery.addJoin(new Join(Table.getTable("ADSIMExecution"), Table.getTable("ADSIMDataTemplate"), new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("ADSIMExecution", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ADSIMExecution", "EXECUTION_ID"), executionId, QueryConstants.EQUAL));
            String rawName = "";
            String name = "";
            // Execution id 0 skips the template lookup, leaving name empty, so the final message
            // then begins with a single space.
            if (executionId != 0) {
                rawName = PERSISTENCELITE.get(selectQuery).getFirstRow("ADSIMDataTemplate").get("TEMPLATE_NAME").toString();
                name = "\"" + ProductBundle.getInstance().getString(locale, rawName) + "\"";
            }
            ResponseBuilder builder = new ResponseBuilder();
            if (props != null && !props.isEmpty()) {
                // Engine status 2 is shown as value 0 with a green bullet and 1 as value 2 with a
                // loading icon; every other status is value 1 with a red bullet. The status
                // property must be a boxed Integer for the cast.
                int status = (int) props.get("status");
                try {
                    if (status == 2) {
                        returnJson.put("STATUS_VALUE", 0);
                        returnJson.put("STATUS_CLASS", "fw-inline-icon fw-icn-green-bullet");
                    } else if (status == 1) {
                        returnJson.put("STATUS_VALUE", 2);
                        returnJson.put("STATUS_CLASS", "fw-make-inline-block icon-loading-sm");
                    } else {
                        returnJson.put("STATUS_VALUE", 1);
                        returnJson.put("STATUS_CLASS", "fw-inline-icon fw-icn-red-bullet");
                    }
                    returnJson.put("STATUS_MESSAGE", ProductBundle.getInstance().getString(locale, props.getProperty("statusReadable")));
                    returnJson.put("EXECUTION_ID", executionId);
                } catch (JSONException exp) {
                    LOGGER.log(Level.FINE, "Exception in status update" + exp);
                }
            } else {
                // Without execution properties, STATUS_VALUE -1 and the placeholder message "--"
                // are used; no EXECUTION_ID or STATUS_CLASS is added.
                returnJson.put("STATUS_VALUE", -1);
                returnJson.put("STATUS_MESSAGE", "--");
            }
            // Overwrites STATUS_MESSAGE with the template name prepended to whichever message was
            // set above.
            returnJson.put("STATUS_MESSAGE", name + " " + returnJson.optString("STATUS_MESSAGE", null));
            return returnJson;
        } else {
            int status = Integer.parseInt(fieldMap.get(args[0].getColumnName()).toString());
            return (ProductBundle.getInstance().getString(locale, (String) IMUtil.execStatusVsReadableForm.get(status)));
        }
    }
}
