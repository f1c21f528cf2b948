/*
 * Turns one row of host and collector data into display values for file integrity monitoring
 * settings. getFIMCollectionProgress reads the log-collection flag and the collector status code
 * from the row. It uses getDeviceStatus and checkDeviceStatus to let a nonzero device-level status
 * take precedence; otherwise it maps the collector status onto a status, message key, sub-status
 * text, progress flag and help path. isFIMFilterConfigured counts exclude rows in the database and
 * reports exclude locations and file types, and getFIMUserAuditStatus maps an integer flag to
 * "Enabled" or "Disabled". Every method takes its columns by position from the DEFAULT_ARGS array
 * in paramObjectMap, so callers must pass them in the order each method indexes.
 */
package com.calvodex.itsf.common.settings.fim.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.converter.ConversionConstants;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCStatus;
import com.calvodex.itsf.common.settings.fim.providers.FIMDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.StringUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public method takes the cell value, the full row keyed by Column, and a parameter map,
 * which is the shape a table converter calls through.
 */
public class TransformMethodHandler extends com.calvodex.itsf.common.settings.commontransformer.TransformMethodHandler{

	/**
	 * Used only at FINE level, to record conversion failures that are caught and not rethrown.
	 */
	private static final Logger LOGGER = Logger.getLogger(TransformMethodHandler.class.getName());

	public TransformMethodHandler() {
	}

	/**
	 * Builds the collection-progress JSON for one row, with keys PROGRESS, STATUS_CODE, SUBSTATUS
	 * and TB_SHOOTING_LINK. Which keys appear depends on the branch taken; the disabled branch
	 * adds only PROGRESS.
	 */
	public JSONObject getFIMCollectionProgress(Object var, Map<Column, Object> row_map, Map<Object, Object> paramObjectMap) throws Exception {

		// The locale is only applied at the end, when the custom status message key is resolved to
		// text.
		Locale locale = (Locale) paramObjectMap.get("conversionLocale");
		// Only indexes 0 and 3 to 6 are read here: 0 is the log-collection flag, 3 is the
		// collector status integer, and 4, 5 and 6 are handed to getDeviceStatus.
		Column[] Columns = (Column[]) paramObjectMap.get(ConversionConstants.DEFAULT_ARGS);
		// Calls equals on the row value itself, so a missing value in column 0 throws a
		// NullPointerException instead of counting as disabled.
		boolean isLogCollectionEnabled = row_map.get(Columns[0]).equals(LogCollectionStatus.ENABLED.getStatus());
		ADSResourceBundle bundle = I18N.getInstance().getBundle();
		// The cast unboxes to int, so this column must hold an Integer.
		int status = (int) row_map.get(Columns[3]);
		ResponseBuilder builder = new ResponseBuilder();

		String PROGRESS = "PROGRESS";
		String SUBSTATUS = "SUBSTATUS";
		String TB_SHOOTING_LINK = "TB_SHOOTING_LINK";
		String STATUS_CODE = "STATUS_CODE";

		LCStatus agentstatus_enum = LCStatus.getLogCollectorStatus(status);

		// An error code of -1 is mapped to 0 before building the message key. For example, -1
		// becomes 0 and the lookup uses "ErrorCode.Message.0".
		int error_code = agentstatus_enum.getErrorCode();
		if (error_code == -1) {
			error_code = 0;
		}
		// status_message is looked up for every status, but only some switch cases and the default
		// case put it into SUBSTATUS.
		String status_message = bundle.getString("ErrorCode.Message." + error_code);

		if (isLogCollectionEnabled) {
            // The device status is computed only when collection is enabled, because the disabled
            // branch below never uses it.
            HashMap<String, Object> deviceStatus = this.getDeviceStatus(row_map, agentstatus_enum, Columns[4], Columns[5], Columns[6]);

            // The device-level status overrides the collector's own status only for the three
            // healthy states, RUNNING, INSTALL_SUCCESS and NEEDSYNC, and only when STATUS is a
            // nonzero number. Every other collector state falls through to the switch.
            if ((agentstatus_enum.equals(LCStatus.RUNNING) || agentstatus_enum.equals(LCStatus.INSTALL_SUCCESS) || agentstatus_enum.equals(LCStatus.NEEDSYNC)) &&
					(deviceStatus != null && checkDeviceStatus(deviceStatus.getOrDefault("STATUS", null)))) {

				// The STATUS value can arrive as Integer or Long, so the matching lookup overload
				// is chosen by type. checkDeviceStatus has already ruled out any other type.
				BaseStatusCode err_Code = (deviceStatus.getOrDefault("STATUS", null) instanceof Integer)? BaseStatusCode.getBaseStatusCode((Integer)deviceStatus.get("STATUS")) : BaseStatusCode.getBaseStatusCode((Long)deviceStatus.get("STATUS"));
				// A STATUS_MSG from the device map wins over the code's localized message. Either
				// string is then used as a bundle key on the SUBSTATUS line.
				String statusmssg = deviceStatus.getOrDefault("STATUS_MSG", null) != null? (String) deviceStatus.get("STATUS_MSG") : err_Code.getLocalizedMessage();
				// The response carries status 9500, while the device's own code goes into
				// STATUS_CODE.
				builder.setStatus(BaseStatusCode.getBaseStatusCode(9500));
				builder.addKeyPair(STATUS_CODE, err_Code.getStatusCode());
				builder.addKeyPair(SUBSTATUS, bundle.getString(statusmssg));
				builder.addKeyPair(TB_SHOOTING_LINK, err_Code.getTbShootingLink());
				builder.addKeyPair(PROGRESS, false);
			} else {
				// Each case sets status 0 or 1 and a custom message key that is resolved later,
				// plus PROGRESS, STATUS_CODE and usually SUBSTATUS. A case that omits a key leaves
				// it out of the JSON.
				switch (agentstatus_enum) {
					case STOPSCHEDULED:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
						builder.setCustomStatusMsg("Agent.AGENT_STOPPED");
						builder.addKeyPair(PROGRESS, false);
						builder.addKeyPair(STATUS_CODE, error_code);
						builder.addKeyPair(SUBSTATUS, bundle.getString("itsf.remotecollector.status.stopscheduled"));
						break;
					case STOPACTIONSTARTED:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
						builder.setCustomStatusMsg("Agent.AGENT_STOPPED");
						builder.addKeyPair(PROGRESS, false);
						builder.addKeyPair(STATUS_CODE, error_code);
						builder.addKeyPair(SUBSTATUS, bundle.getString("itsf.remotecollector.status.stopping"));
						break;
					case STOPPED:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
						builder.setCustomStatusMsg("Agent.AGENT_STOPPED");
						builder.addKeyPair(PROGRESS, false);
						builder.addKeyPair(STATUS_CODE, error_code);
						builder.addKeyPair(SUBSTATUS, bundle.getString("itsf.remotecollector.status.stopped"));
						break;
					// These two states share one response: the installation-failure message and
					// the same help path.
					case INSTALLFAILED:
					case OPERATION_FAILED:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
						builder.setCustomStatusMsg("Agent.AGENT_INSTALLATION_FAILURE");
						builder.addKeyPair(PROGRESS, false);
						builder.addKeyPair(SUBSTATUS, bundle.getString("itsf.remotecollector.status.installationfailed"));
						builder.addKeyPair(STATUS_CODE, error_code);
						builder.addKeyPair(TB_SHOOTING_LINK, "/help/StandaloneManagedServer-UserGuide/Help,Questions,andTips/eventlog-tips.html#fimerror5");
						break;
					case INSTALLFAILEDACCESSDENIED:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
						builder.setCustomStatusMsg("itsf.remotecollector.status.accessdenied");
						builder.addKeyPair(PROGRESS, false);
						builder.addKeyPair(STATUS_CODE, error_code);
						// For the access-denied and RPC-failure install cases, the sub-status is
						// the text for the collector's error code, not a fixed key.
						builder.addKeyPair(SUBSTATUS, status_message);
						builder.addKeyPair(TB_SHOOTING_LINK, "/help/StandaloneManagedServer-UserGuide/Help,Questions,andTips/eventlog-tips.html#fimerror1");
						break;
					case INSTALLFAILEDRPCFAILED:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
						builder.setCustomStatusMsg("itsf.remotecollector.status.rpcfailed");
						builder.addKeyPair(PROGRESS, false);
						builder.addKeyPair(STATUS_CODE, error_code);
						builder.addKeyPair(SUBSTATUS, status_message);
						builder.addKeyPair(TB_SHOOTING_LINK, "/help/StandaloneManagedServer-UserGuide/Help,Questions,andTips/eventlog-tips.html#fimerror1");
						break;
					case AUDIT_SERVICE_UNAVAILABLE:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
						builder.setCustomStatusMsg("Agent.AUDIT_SERVICE_UNAVAILABLE");
						builder.addKeyPair(PROGRESS, false);
						builder.addKeyPair(STATUS_CODE, error_code);
						builder.addKeyPair(SUBSTATUS, status_message);
						builder.addKeyPair(TB_SHOOTING_LINK, "/help/StandaloneManagedServer-UserGuide/Help,Questions,andTips/eventlog-tips.html#fimerror2");
						break;
					case ACCESS_RESTRICTION_SELINUX:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
						builder.setCustomStatusMsg("Agent.ACCESS_RESTRICTION_SELINUX");
						builder.addKeyPair(PROGRESS, false);
						builder.addKeyPair(STATUS_CODE, error_code);
						builder.addKeyPair(SUBSTATUS, status_message);
						builder.addKeyPair(TB_SHOOTING_LINK, "/help/StandaloneManagedServer-UserGuide/Help,Questions,andTips/eventlog-tips.html#fimerror6");
						break;
					case PLATFORM_NOT_SUPPORTED:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
						builder.setCustomStatusMsg("Agent.INCOMPATIBLE_PLATFORM");
						builder.addKeyPair(PROGRESS, false);
						builder.addKeyPair(STATUS_CODE, error_code);
						builder.addKeyPair(SUBSTATUS, status_message);
						builder.addKeyPair(TB_SHOOTING_LINK, "/help/StandaloneManagedServer-UserGuide/Help,Questions,andTips/eventlog-tips.html#fimerror6");
						break;
					// UPGRADEFAILED is the only case without SUBSTATUS. Its help path is taken
					// from status code 1003001, which the two upgrade cases below reuse.
					case UPGRADEFAILED:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
						builder.setCustomStatusMsg("Agent.AGENT_UPGRADE_FAILURE");
						builder.addKeyPair(PROGRESS, false);
						builder.addKeyPair(STATUS_CODE, error_code);
						builder.addKeyPair(TB_SHOOTING_LINK, BaseStatusCode.getBaseStatusCode(1003001).getTbShootingLink());
						break;
					case UPGRADEFAILEDACESSDENIED:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
						builder.setCustomStatusMsg("itsf.remotecollector.status.unabletoupgrade");
						builder.addKeyPair(PROGRESS, false);
						builder.addKeyPair(STATUS_CODE, error_code);
						builder.addKeyPair(SUBSTATUS, bundle.getString("itsf.remotecollector.status.accessdenied"));
						builder.addKeyPair(TB_SHOOTING_LINK, BaseStatusCode.getBaseStatusCode(1003001).getTbShootingLink());
						break;
					case UPGRADEFAILEDNETWORKERROR:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
						builder.setCustomStatusMsg("itsf.remotecollector.status.unabletoupgrade");
						builder.addKeyPair(PROGRESS, false);
						builder.addKeyPair(STATUS_CODE, error_code);
						builder.addKeyPair(SUBSTATUS, bundle.getString("itsf.remotecollector.status.networkerror"));
						builder.addKeyPair(TB_SHOOTING_LINK, BaseStatusCode.getBaseStatusCode(1003001).getTbShootingLink());
						break;
					case AGENT_NOT_COMMUNICATING:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
						builder.setCustomStatusMsg("itsf.statuscode.displaytext.agent.agentnotcommunicating");
						builder.addKeyPair(PROGRESS, false);
						// This case ignores error_code and takes both the code and the help path
						// from status code 1014324.
						builder.addKeyPair(STATUS_CODE, BaseStatusCode.getBaseStatusCode(1014324).getStatusCode());
						builder.addKeyPair(SUBSTATUS, bundle.getString("itsf.statuscode.displaytext.agent.agentnotcommunicating"));
						builder.addKeyPair(TB_SHOOTING_LINK, BaseStatusCode.getBaseStatusCode(1014324).getTbShootingLink());
						break;
					case MANUAL_INSTALL:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						builder.setCustomStatusMsg("Agent.AGENT_YET_TO_INSTALL");
						// MANUAL_INSTALL, INSTALLACTIONSTARTED and INSTALLSCHEDULED are the only
						// states that set PROGRESS to true.
						builder.addKeyPair(PROGRESS, true);
						builder.addKeyPair(STATUS_CODE, error_code);
						builder.addKeyPair(SUBSTATUS, bundle.getString("itsf.remotecollector.status.instalmanual"));
						break;
					// These three healthy cases are reached only when checkDeviceStatus found no
					// nonzero device status.
					case INSTALL_SUCCESS:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						builder.setCustomStatusMsg("itsf.statuscode.displaytext.event.listening");
						builder.addKeyPair(PROGRESS, false);
						builder.addKeyPair(STATUS_CODE, error_code);
						builder.addKeyPair(SUBSTATUS, bundle.getString("Agent.AGENT_INSTALLED"));
						break;
					case RUNNING:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						builder.setCustomStatusMsg("itsf.statuscode.displaytext.event.listening");
						builder.addKeyPair(PROGRESS, false);
						builder.addKeyPair(STATUS_CODE, error_code);
						builder.addKeyPair(SUBSTATUS, bundle.getString("itsf.remotecollector.status.running"));
						break;
					case NEEDSYNC:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						builder.setCustomStatusMsg("itsf.statuscode.displaytext.event.listening");
						builder.addKeyPair(PROGRESS, false);
						builder.addKeyPair(STATUS_CODE, error_code);
						builder.addKeyPair(SUBSTATUS, bundle.getString("itsf.remotecollector.status.needsync"));
						break;
					case INSTALLACTIONSTARTED:
					case INSTALLSCHEDULED:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						builder.setCustomStatusMsg("Agent.AGENT_YET_TO_INSTALL");
						builder.addKeyPair(PROGRESS, true);
						builder.addKeyPair(STATUS_CODE, error_code);
						builder.addKeyPair(SUBSTATUS, bundle.getString("itsf.remotecollector.status.installationprogress"));
						break; 
					// AGENT_ALREADY_INSTALLED is reported with status 0 even though it carries the
					// collector's error code and message.
					case AGENT_ALREADY_INSTALLED:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						builder.setCustomStatusMsg("ErrorCode.Message.60005");
						builder.addKeyPair(PROGRESS, false);
						builder.addKeyPair(STATUS_CODE, error_code);
						builder.addKeyPair(SUBSTATUS, status_message);
						break;
					case RESTARTACTIONSCHEDULED:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
						builder.setCustomStatusMsg("Agent.AGENT_STOPPED");
						builder.addKeyPair(PROGRESS, false);
						builder.addKeyPair(STATUS_CODE, error_code);
						builder.addKeyPair(SUBSTATUS, bundle.getString("itsf.remotecollector.status.restatscheduled"));
						break;
					case RESTARTACTIONSTARTED:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
						builder.setCustomStatusMsg("Agent.AGENT_STOPPED");
						builder.addKeyPair(PROGRESS, false);
						builder.addKeyPair(STATUS_CODE, error_code);
						builder.addKeyPair(SUBSTATUS, bundle.getString("itsf.remotecollector.status.restarting"));
						break;
					case STARTACTIONSCHEDULED:
					case STARTING:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
						builder.setCustomStatusMsg("Agent.AGENT_STOPPED");
						builder.addKeyPair(PROGRESS, false);
						builder.addKeyPair(STATUS_CODE, error_code);
						builder.addKeyPair(SUBSTATUS, bundle.getString("itsf.remotecollector.status.starting"));
						break;
					case RESTART_MANUAL:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
						builder.setCustomStatusMsg("Agent.AGENT_STOPPED");
						builder.addKeyPair(PROGRESS, false);
						builder.addKeyPair(STATUS_CODE, error_code);
						builder.addKeyPair(SUBSTATUS, bundle.getString("itsf.remotecollector.status.unabletorestart"));
						break;
					case START_MANUAL:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
						builder.setCustomStatusMsg("Agent.AGENT_STOPPED");
						builder.addKeyPair(PROGRESS, false);
						builder.addKeyPair(STATUS_CODE, error_code);
						builder.addKeyPair(SUBSTATUS, bundle.getString("itsf.remotecollector.status.unabletostart"));
						break;
					case SSH_CONNECTION_FAILURE:
					    builder.setStatus(BaseStatusCode.getBaseStatusCode(1));
					    builder.setCustomStatusMsg("Agent.SSH_CONNECTION_FAILURE");
					    builder.addKeyPair(PROGRESS, false);
					    builder.addKeyPair(STATUS_CODE, error_code);
					    builder.addKeyPair(SUBSTATUS, status_message);
					    break;
					// Any state not listed above is shown as listening, with STATUS_CODE forced to
					// 0 regardless of error_code.
					default:
						builder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						builder.setCustomStatusMsg("itsf.statuscode.displaytext.event.listening");
						builder.addKeyPair(PROGRESS, false);
						builder.addKeyPair(STATUS_CODE, 0);
						builder.addKeyPair(SUBSTATUS, status_message);
						break;
		}
		}
        }else{
			// The disabled branch sets status 4097 and PROGRESS only, without STATUS_CODE or
			// SUBSTATUS.
			builder.setStatus(BaseStatusCode.getBaseStatusCode(4097));
			builder.setCustomStatusMsg("itsf.statuscode.displaytext.device.disabled");
			builder.addKeyPair(PROGRESS, false);
		}
		// resolveStatusMsg turns the custom message key into locale text before the JSON is
		// produced.
		return builder.resolveStatusMsg(locale).getResponseJson();
	}

    /**
     * Gathers the row's collection status, syslog status code and device category. It derives the
     * collector-down, upgrading and upgrade-failed flags from the collector state and passes
     * everything to DeviceUtil.getDeviceStatus. The result's STATUS and STATUS_MSG entries are
     * what getFIMCollectionProgress reads.
     */
    private HashMap<String, Object> getDeviceStatus(Map<Column, Object> row_map, LCStatus agentstatus_enum, Column hostDetailsLogCollectionStatus, Column hostDetailsSyslogCollectionStatus, Column hostDetailsType){

        Long statuscode = 0L;
        LogCollectionStatus logCollectionstatus = getLogcollectionStatus(row_map, hostDetailsLogCollectionStatus);
        try{
            // A column value that is not a Long, such as an Integer, throws ClassCastException
            // here; it is caught and treated as code 0.
            statuscode = (Long) row_map.get(hostDetailsSyslogCollectionStatus);
        }catch(Exception e){
            statuscode = 0L;
            LOGGER.log(Level.FINE,"Exception in data conversion");
        }

        // isSysLog is never set to true in this method, so DeviceUtil always receives false for
        // it.
        boolean isSysLog = false;
        boolean isCollectorDown = false;
        boolean waitingforupgrade = false;
        boolean isupgradefailed = false; 
        
        DeviceCategory devicecategory = getDeviceCategory(row_map, hostDetailsType);

        // If the collector state is null, all three flags stay false.
        if (agentstatus_enum != null) {
            isCollectorDown = LCStatus.isCollectorDownStatus(agentstatus_enum);
            waitingforupgrade = LCStatus.isUpgradeStatus(agentstatus_enum);
            isupgradefailed = LCStatus.isUpgradeFailed(agentstatus_enum);
        }

        // The decommissioned flag is derived from the same log-collection status column value that
        // was read above.
        HashMap<String, Object> statusMap = DeviceUtil.getDeviceStatus(statuscode, isCollectorDown, isSysLog, isupgradefailed, waitingforupgrade, logCollectionstatus, agentstatus_enum, devicecategory, DeviceUtil.getIsDecommissionedDevice(row_map.get(hostDetailsLogCollectionStatus)));
        return statusMap;
    }

    /**
     * Returns true only for a nonzero Integer or Long. For example, Integer 3 gives true, Long 0
     * gives false, and null or a String gives false.
     */
    private boolean checkDeviceStatus(Object status){

        if (status instanceof Integer){
                return ((int) status == 0)? false : true;
        }else if(status instanceof Long){
                return ((Long) status == 0L)? false : true;
        }return false;
}

	/**
	 * Reports the filters configured for one location. var is the include/exclude flag, column 0
	 * is the location id and column 1 is a file-type string.
	 */
	public Object isFIMFilterConfigured(Object var , Map<Column, Object> row_map, Map<Object, Object> paramObjectMap) throws JSONException {
		Locale locale = (Locale) paramObjectMap.get("conversionLocale");
		Column[] Columns = (Column[]) paramObjectMap.get(ConversionConstants.DEFAULT_ARGS);
		// The casts of var and the column 0 value unbox before the try block, so a null or wrongly
		// typed value throws to the caller.
		boolean isinclude = (boolean) var;
		long locid = (long) row_map.get(Columns[0]);
		String filetypes = (String) row_map.get(Columns[1]);
		ResponseBuilder builder = new ResponseBuilder();

		try{
			// Counts FIM_TemplateExclude rows whose LOC_ID matches this location; the exclude list
			// is fetched only when that count is positive.
			Criteria excludeCriteria = new Criteria(Column.getColumn("FIM_TemplateExclude", "LOC_ID"),locid, 0);
			int excludes = ImplProvider.getDBUtilImpl().getCountInt("FIM_TemplateExclude", excludeCriteria);
			if (excludes > 0) {
				builder.addKeyPair("exclude", FIMDataProvider.getExcludeLocations(locid));
				// FILTERS is added by either an exclude row or a non-empty type string, so a
				// location with both reaches this key twice.
				builder.addKeyPair("FILTERS", true);
			}
			if(!StringUtil.isNullOrEmpty(filetypes)){
				builder.addKeyPair("FILTERS", true);
				// The same file-type string is published as includetypes or excludetypes depending
				// on var.
				if(isinclude) {
					builder.addKeyPair("includetypes", filetypes);
				} else {
					builder.addKeyPair("excludetypes", filetypes);
				}
			}
		}catch(Exception e){
			LOGGER.log(Level.FINE, "Exception in parameter convertion");
		}
		// Unlike getFIMCollectionProgress, no status message is resolved here, so the locale read
		// above is not used.
		return builder.getResponseJson();
	}

	/**
	 * Maps the integer cell value to a label: 1 gives "Enabled" and any other value, such as 0 or
	 * 2, gives "Disabled".
	 */
	public Object getFIMUserAuditStatus(Object var , Map<Column, Object> row_map, Map<Object, Object> paramObjectMap) throws JSONException {
		Locale locale = (Locale) paramObjectMap.get("conversionLocale");
		Column[] Columns = (Column[]) paramObjectMap.get(ConversionConstants.DEFAULT_ARGS);
		// The cast runs outside the try block, so a null or non-Integer value throws to the caller
		// instead of being logged.
		int status = (int) var;
		ResponseBuilder builder = new ResponseBuilder();

		try{
			if (status != 1) {
				return "Disabled";
			}
			else{
				return "Enabled";
			}
		}catch(Exception e){
			LOGGER.log(Level.FINE, "Exception in parameter convertion");
		}
		return false;
	}

}
