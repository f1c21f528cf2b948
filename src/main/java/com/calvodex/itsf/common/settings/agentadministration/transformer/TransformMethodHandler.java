/*
 * Turns rows of a log-collector table into display values for the agent administration view, with
 * one public converter method per display column. Every converter takes the cell value, the whole
 * row keyed by Column and a metaInfo map. It reads its source columns from the Column array stored
 * under ConversionConstants.DEFAULT_ARGS and, where it shows text, the Locale stored under
 * "conversionLocale". The order of that array matters, because each method reads fixed indexes
 * from it. Text is localized through the inherited resolveI18N, and the status converter folds a
 * collector's status and error code into one JSON object.
 */
package com.calvodex.itsf.common.settings.agentadministration.transformer;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.converter.ConversionConstants;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.settings.portconfig.ManageSyslogListenerPort;

import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Extends the common transformer handler that has the same simple name, so the superclass is
 * written fully qualified; resolveI18N used below comes from it.
 */
public class TransformMethodHandler extends com.calvodex.itsf.common.settings.commontransformer.TransformMethodHandler {

    /**
     * Only the status converter writes to this logger, when building its JSON object throws.
     */
    private static final Logger LOGGER = Logger.getLogger(TransformMethodHandler.class.getName());


    /**
     * This method returns the no of devices configured for the collector
     */
    public Object getDeviceCountForCollector(Object value, Map<Column, Object> baseRow, Map<Object, Object> metaInfo) {
        // DEFAULT_ARGS holds the columns configured for this converter: index 0 is read as the
        // collector id and index 1 as its platform, so the array needs at least two entries.
        Column[] propertyColumns = (Column[]) ((Map) metaInfo).get(ConversionConstants.DEFAULT_ARGS);
        // Only used to localize the label appended to the count.
        Locale locale = (Locale) ((Map) metaInfo).get("conversionLocale");

        Object colID = baseRow.get(propertyColumns[0]);
        Object platform = baseRow.get(propertyColumns[1]);

        // The count is looked up for every row, before the platform test, and the incoming cell
        // value is not used at all.
        Long count = ITSFLogCollectorUtil.getConfiguredDeviceCount(colID);

        // Rows whose platform equals the Linux platform name get null, so that column shows no
        // device count for them; platform must be non-null here because equals is called on it.
        if (platform.equals(LCPlatforms.LINUX.getPlatFormName())) {
            return null;
        }

        // The Long is concatenated into the text, so a count of 5 gives "5 " followed by the label
        // resolved for the device_names key in the given locale.
        return count + " " + resolveI18N("itsf.table.205.activityhistory.device_names", locale);
    }

    /**
     * This method returns the no of ports listening to get the syslogs
     */
    public Object getPortsCountForCollector(Object value, Map<Column, Object> baseRow, Map<Object, Object> metaInfo) {
        // Only index 0 of the configured columns is used, as the collector id passed to the syslog
        // port lookup.
        Column[] propertyColumns = (Column[]) ((Map) metaInfo).get(ConversionConstants.DEFAULT_ARGS);
        Object colID = baseRow.get(propertyColumns[0]);
        Long count = ManageSyslogListenerPort.getListeningPortsCount(colID);
        // The count comes back wrapped in a StringBuilder rather than as a String or a number; for
        // a count of 3 the cell receives a builder holding "3".
        return new StringBuilder(String.valueOf(count));
    }

    /**
     * This method is used to return an JSON Object which holds the status information of the collector
     */
    public Object convertAgentStatus(Object value, Map<Column, Object> baseRow, Map<Object, Object> metaInfo) {
        // Two objects are built: statusObject is returned, and every status branch nests progress
        // under its "progress" key, carrying a "show" flag and, during installation, a percentage.
        JSONObject statusObject = new JSONObject();
        JSONObject progress = new JSONObject();
        // Index 0 of the configured columns must name the status column; the error code is read
        // from a fixed column instead.
        Column[] propertyColumns = (Column[]) ((Map) metaInfo).get(ConversionConstants.DEFAULT_ARGS);
        Locale locale = (Locale)((Map) metaInfo).get("conversionLocale");

        // The cast unboxes an Integer, so the status cell must hold a non-null Integer; this read
        // happens before the try block, so a failure here reaches the caller.
        int status = (int)baseRow.get(propertyColumns[0]);
        // ERROR_CODE is always taken from the ELALogCollectors column, whatever columns were
        // configured, and it must be a non-null Long for the same reason.
        long errorCode = (Long)baseRow.get(Column.getColumn("ELALogCollectors", "ERROR_CODE"));

        // The chain below compares status with each LCStatus value in turn, and the first match
        // wins; each branch sets STATUS_MSG, STATUS_TYPE and progress, and some add SUB_STATUS_MSG
        // or TB_SHOOTING_LINK.
        try {
            // STATUS_CODE always carries the raw status, so a client can tell apart statuses that
            // share one message, such as the several upgrade-waiting ones.
            statusObject.put("STATUS_CODE", status);
            if (status == LCStatus.NEEDSYNC.getStatus()) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.needsync", locale));
                statusObject.put("STATUS_TYPE", 2);
                progress.put("show", false);
                statusObject.put("progress", progress);

            } else if (status == LCStatus.AGENT_NOT_COMMUNICATING.getStatus()) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.statuscode.displaytext.agent.agentnotcommunicating", locale));
                statusObject.put("STATUS_TYPE", 1);
                progress.put("show", false);
                statusObject.put("progress", progress);
                // Unlike the other branches, this troubleshooting link comes from the base status
                // code table by numeric code rather than from an i18n key.
                statusObject.put("TB_SHOOTING_LINK", BaseStatusCode.getBaseStatusCode(1014324).getTbShootingLink());
            } else if ((status == LCStatus.RUNNING.getStatus()) || (status == LCStatus.RUNNING_NONREALTIMEUPLOAD.getStatus())) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.running", locale));
                statusObject.put("STATUS_TYPE", 0);
                progress.put("show", false);
                statusObject.put("progress", progress);

                // A running or non-realtime-upload status is raised to STATUS_TYPE 2 with an
                // error-code message only when the error code matches the non-realtime-upload one;
                // the same error code is handled again after the chain.
                if (errorCode == LCStatus.RUNNING_NONREALTIMEUPLOAD.getErrorCode()) {
                    statusObject.put("STATUS_TYPE", 2);
                    statusObject.put("SUB_STATUS_MSG", resolveI18N("ErrorCode.Message." + errorCode, locale));
                    statusObject.put("TB_SHOOTING_LINK", resolveI18N("its.fim.non_real_time_upload_failed", locale));
                }
            } 
            else if (status == LCStatus.UPGRADE_AVAILABLE.getStatus()) {

                // Upgrade-available still reports the running message, with STATUS_TYPE 1; the
                // upgrade hint is only a sub message, added when the error code matches as well.
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.running", locale));
                statusObject.put("STATUS_TYPE", 1);
                progress.put("show", false);
                statusObject.put("progress", progress);

                if (errorCode == LCStatus.UPGRADE_AVAILABLE.getErrorCode()) {
                    statusObject.put("SUB_STATUS_MSG", resolveI18N("itsf.remotecollector.status.upgradeavailable", locale));
                }
            }
            else if (status == LCStatus.UPGRADE_NEEDED.getStatus()) {

                // Follows the upgrade-available pattern, but with STATUS_TYPE 2 and the
                // need-upgrade sub message.
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.running", locale));
                statusObject.put("STATUS_TYPE", 2);
                progress.put("show", false);
                statusObject.put("progress", progress);

                if (errorCode == LCStatus.UPGRADE_NEEDED.getErrorCode()) {
                    statusObject.put("SUB_STATUS_MSG", resolveI18N("itsf.remotecollector.status.needupgrade", locale));
                }
            }else if (status == LCStatus.STOPPED.getStatus()) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.stopped", locale));
                // The sub message key is built from the number, so an error code of 42 gives
                // "ErrorCode.Message.42"; with any other error code the stopped message is copied
                // into the sub message after the chain.
                if (errorCode == LCStatus.STOPPED.getErrorCode()||errorCode == LCStatus.STOPPEDFROMUI.getErrorCode()) {
                    statusObject.put("SUB_STATUS_MSG", resolveI18N("ErrorCode.Message." + errorCode, locale));
                }
                statusObject.put("STATUS_TYPE", 2);
                progress.put("show", false);
                statusObject.put("progress", progress);

            } else if (status == LCStatus.CRASHED.getStatus()) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.agentdown", locale));
                statusObject.put("STATUS_TYPE", 2);
                progress.put("show", false);
                statusObject.put("progress", progress);

            } else if (status == LCStatus.INSTALLFAILED.getStatus()) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.installationfailed", locale));
                statusObject.put("STATUS_TYPE", 1);
                progress.put("show", false);
                statusObject.put("progress", progress);
                statusObject.put("TB_SHOOTING_LINK", resolveI18N("its.fim.non_real_time_upload_failed", locale));

            } else if (status == LCStatus.UPGRADEFAILED.getStatus()) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.unabletoupgrade", locale));
                statusObject.put("STATUS_TYPE", 1);
                progress.put("show", false);
                statusObject.put("progress", progress);
                statusObject.put("TB_SHOOTING_LINK", resolveI18N("its.fim.upgrade.failed", locale));
            } else if (status == LCStatus.UPGRADEFAILEDACESSDENIED.getStatus()) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.unabletoupgrade", locale));
                // Upgrade failures with a known cause keep the generic unable-to-upgrade message
                // and put the cause in SUB_STATUS_MSG, all linking to the same upgrade-failed help
                // key.
                statusObject.put("SUB_STATUS_MSG", resolveI18N("itsf.remotecollector.status.accessdenied", locale));
                statusObject.put("STATUS_TYPE", 1);
                progress.put("show", false);
                statusObject.put("progress", progress);
                statusObject.put("TB_SHOOTING_LINK", resolveI18N("its.fim.upgrade.failed", locale));
            } else if (status == LCStatus.UPGRADEFAILEDNETWORKERROR.getStatus()) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.unabletoupgrade", locale));
                statusObject.put("SUB_STATUS_MSG", resolveI18N("itsf.remotecollector.status.networkerror", locale));
                statusObject.put("STATUS_TYPE", 1);
                progress.put("show", false);
                statusObject.put("progress", progress);
                statusObject.put("TB_SHOOTING_LINK", resolveI18N("its.fim.upgrade.failed", locale));
            } else if ((status == LCStatus.INSTALLSCHEDULED.getStatus()) || (status == LCStatus.INSTALLACTIONSTARTED.getStatus()) || (status == LCStatus.REMOTEINSTALLREQUEST.getStatus())) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.installationprogress", locale));
                statusObject.put("STATUS_TYPE", 2);
                // This is the only branch that sets show to true; the percentage is the fixed
                // string "50", whatever stage the install has reached.
                progress.put("show", true);
                progress.put("percentage", "50");
                statusObject.put("progress", progress);

            } else if ((status == LCStatus.UNINSTALLSCHEDULED.getStatus()) || (status == LCStatus.UNINSTALLACTIONSTARTED.getStatus())) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.uninstallinprogress", locale));
                statusObject.put("STATUS_TYPE", 2);
                progress.put("show", false);
                statusObject.put("progress", progress);

            } else if (status == LCStatus.STOPSCHEDULED.getStatus()) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.stopscheduled", locale));
                statusObject.put("STATUS_TYPE", 2);
                progress.put("show", false);
                statusObject.put("progress", progress);
            } else if (status == LCStatus.STOPACTIONSTARTED.getStatus()) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.stopping", locale));
                statusObject.put("STATUS_TYPE", 2);
                progress.put("show", false);
                statusObject.put("progress", progress);
            } else if ((status == LCStatus.UPGRADESCHEDULED.getStatus()) || (status == LCStatus.UPGRADEACTIONSTARTED.getStatus())|| (status == LCStatus.UPGRADEREQUESTRAISED.getStatus()) || (status == LCStatus.FORCEUPGRADESCHEDULED.getStatus())|| (status == LCStatus.AUTOUPGRADEREQUESTRAISED.getStatus())) {
                // Five distinct upgrade statuses collapse into one waiting message, and only
                // STATUS_CODE tells them apart.
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.waitingupgrade", locale));
                statusObject.put("STATUS_TYPE", 2);
                progress.put("show", false);
                statusObject.put("progress", progress);
            } else if (status == LCStatus.RESTARTACTIONSCHEDULED.getStatus()) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.restatscheduled", locale));
                statusObject.put("STATUS_TYPE", 2);
                progress.put("show", false);
                statusObject.put("progress", progress);
            } else if (status == LCStatus.RESTARTACTIONSTARTED.getStatus()) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.restarting", locale));
                statusObject.put("STATUS_TYPE", 2);
                progress.put("show", false);
                statusObject.put("progress", progress);
            } else if ((status == LCStatus.STARTACTIONSCHEDULED.getStatus()) || (status == LCStatus.STARTING.getStatus()) || (status == LCStatus.APPROVED.getStatus())) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.starting", locale));
                statusObject.put("STATUS_TYPE", 2);
                progress.put("show", false);
                statusObject.put("progress", progress);
            } else if (status == LCStatus.AGENTUPGRADED.getStatus()) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.elaupgraded", locale));
                statusObject.put("STATUS_TYPE", 2);
                progress.put("show", false);
                statusObject.put("progress", progress);
            }else if(status==LCStatus.AGENT_ALREADY_INSTALLED.getStatus()){
                statusObject.put("STATUS_MSG",resolveI18N("itsf.remotecollector.status.agentalreadyinstalled", locale));
                statusObject.put("STATUS_TYPE",2);
                progress.put("show", false);
                statusObject.put("progress",progress);
            } else if (status == LCStatus.MANUAL_INSTALL.getStatus()) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.instalmanual", locale));
                statusObject.put("STATUS_TYPE", 1);
                progress.put("show", false);
                statusObject.put("progress", progress);
                statusObject.put("TB_SHOOTING_LINK", resolveI18N("its.agent.manual", locale));
            } else if (status == LCStatus.START_MANUAL.getStatus()) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.unabletostart", locale));
                statusObject.put("STATUS_TYPE", 2);
                progress.put("show", false);
                statusObject.put("progress", progress);
            } else if (status == LCStatus.RESTART_MANUAL.getStatus()) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.unabletorestart", locale));
                statusObject.put("STATUS_TYPE", 2);
                progress.put("show", false);
                statusObject.put("progress", progress);
            } else if (status == LCStatus.STOP_MANUAL.getStatus()) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.unabletostop", locale));
                statusObject.put("STATUS_TYPE", 2);
                progress.put("show", false);
                statusObject.put("progress", progress);
            }else if (status == LCStatus.INSTALLFAILEDACCESSDENIED.getStatus()) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.installationfailed", locale));
                // Install failures from access denial or RPC failure keep the generic
                // install-failed message, carry the cause as the sub message and link to the
                // install-failed help key.
                statusObject.put("SUB_STATUS_MSG", resolveI18N("itsf.remotecollector.status.accessdenied", locale));
                statusObject.put("STATUS_TYPE", 1);
                progress.put("show", false);
                statusObject.put("progress", progress);
                statusObject.put("TB_SHOOTING_LINK", resolveI18N("its.fim.install.failed", locale));
            } else if (status == LCStatus.INSTALLFAILEDRPCFAILED.getStatus()) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.installationfailed", locale));
                statusObject.put("SUB_STATUS_MSG", resolveI18N("itsf.remotecollector.status.rpcfailed", locale));
                statusObject.put("STATUS_TYPE", 1);
                progress.put("show", false);
                statusObject.put("progress", progress);
                statusObject.put("TB_SHOOTING_LINK", resolveI18N("its.fim.install.failed", locale));
            } else if (status == LCStatus.UPGRADE_CANCELLED.getStatus()) {
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.upgradecancelled", locale));
                statusObject.put("STATUS_TYPE", 2);
                progress.put("show", false);
                statusObject.put("progress", progress);
            } else if (status == LCStatus.AUDIT_SERVICE_UNAVAILABLE.getStatus()) {
                statusObject.put("STATUS_MSG",resolveI18N("Agent.AUDIT_SERVICE_UNAVAILABLE",locale));
                statusObject.put("STATUS_TYPE",1);
                progress.put("show", false);
                statusObject.put("progress",progress);
                statusObject.put("TB_SHOOTING_LINK",resolveI18N("its.fim.audit.service.unavailable", locale));
            } else if (status == LCStatus.ACL_PACKAGE_UNAVAILABLE.getStatus()) {
                statusObject.put("STATUS_MSG",resolveI18N("Agent.ACL_PACKAGE_UNAVAILABLE",locale));
                statusObject.put("STATUS_TYPE",1);
                progress.put("show", false);
                statusObject.put("progress",progress);
                statusObject.put("TB_SHOOTING_LINK",resolveI18N("its.fim.acl.package.unavailable", locale));
            } else if (status == LCStatus.ACCESS_RESTRICTION_SELINUX.getStatus()) {
                statusObject.put("STATUS_MSG",resolveI18N("Agent.ACCESS_RESTRICTION_SELINUX",locale));
                statusObject.put("STATUS_TYPE",1);
                progress.put("show", false);
                statusObject.put("progress",progress);
                statusObject.put("TB_SHOOTING_LINK",resolveI18N("its.fim.access.restriction", locale));
            } else if (status == LCStatus.PLATFORM_NOT_SUPPORTED.getStatus()) {
                statusObject.put("STATUS_MSG",resolveI18N("Agent.INCOMPATIBLE_PLATFORM",locale));
                statusObject.put("STATUS_TYPE",1);
                progress.put("show", false);
                statusObject.put("progress",progress);
                statusObject.put("TB_SHOOTING_LINK",resolveI18N("its.fim.platform.not.supported", locale));
            }else if(status == LCStatus.SSH_CONNECTION_FAILURE.getStatus()) {
                statusObject.put("STATUS_MSG",resolveI18N("Agent.SSH_CONNECTION_FAILURE",locale));
                statusObject.put("STATUS_TYPE",2);
                progress.put("show", false);
                statusObject.put("progress",progress);
            } else {
                // Any status not matched above, including values that equal no LCStatus listed
                // here, falls back to the running message with STATUS_TYPE 0.
                statusObject.put("STATUS_MSG", resolveI18N("itsf.remotecollector.status.running", locale));
                statusObject.put("STATUS_TYPE", 0);
                progress.put("show", false);
                statusObject.put("progress", progress);
            }
            // Every object that gets this far has a SUB_STATUS_MSG: branches that set none repeat
            // STATUS_MSG, so a client can read the key without checking for it.
            if (!statusObject.has("SUB_STATUS_MSG")) {
                statusObject.put("SUB_STATUS_MSG", statusObject.get("STATUS_MSG"));
            }
            // Runs after the chain for every status, so a non-realtime-upload error code overrides
            // the STATUS_TYPE, SUB_STATUS_MSG and troubleshooting link that the matched branch
            // set; for a RUNNING row with that code, the values from the running branch are
            // replaced here.
            if(errorCode == LCStatus.RUNNING_NONREALTIMEUPLOAD.getErrorCode()){
                statusObject.put("STATUS_TYPE",2);
                statusObject.put("SUB_STATUS_MSG",errorCode);
                statusObject.put("TB_SHOOTING_LINK",resolveI18N("its.fim.non_real_time_upload_failed", locale));
            }
        } catch (Exception ex) {
            // Failures while filling the object are logged at SEVERE and swallowed, so the caller
            // still gets whatever keys were set before the exception.
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
        // Returns the JSONObject itself, not its string form.
        return statusObject;

    }

    /**
     * Ignores all of its arguments and returns Boolean true for every row.
     */
    public Object setArrow(Object value, Map<Column, Object> baseRow, Map<Object, Object> metaInfo){
        return true;
    }

    public Object getAgentType(Object val,Map <Column,Object> baseRow,Map<Object,Object> metaInfo){
        // Index 0 of the configured columns must name a column that holds the platform name as a
        // String, since the cell is cast to String.
        Column[] propertyColumns=(Column[])((Map)metaInfo).get(ConversionConstants.DEFAULT_ARGS);
        String platform=(String)baseRow.get(propertyColumns[0]);
        // The platform name is mapped through LCPlatforms.getPlatform, and the row shows that
        // platform's default OS value.
        return LCPlatforms.getPlatform(platform).getDefOS();

    }
}
