/*
 * Handles adding and editing one device type whose settings live in HostDetails,
 * IBMDeviceConfigurations and ELAConfiguredLogFormats rows, as a single shared handler plugged
 * into the BaseConfigHandler flow. On add, includeConfigInfo builds fresh HostDetails and
 * IBMDeviceConfigurations rows from the request into the log source DataObject, and
 * postConfigureAction runs the post actions when the outcome is a success. On edit,
 * includeSelectQueryConfigurationInput shapes the query that loads those tables, and
 * updateModificationInfo rewrites the loaded rows from the request, including the credential, the
 * connection and the collection settings. Failures inside customizeInputData, includeConfigInfo
 * and updateModificationInfo are rethrown as BaseStatusCode 7427.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;
import com.calvodex.itsf.common.database.constants.TableNameConstants;
import com.calvodex.itsf.common.logcollection.dblog.configuration.DBLogConfiguration;
import com.calvodex.itsf.common.logcollection.dblog.connection.AS400Connection;
import com.calvodex.itsf.common.logcollection.dblog.utils.DBLogUtil;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.BaseConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.LogSourceConfigUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.util.HistoricCollectionType;

import org.json.JSONArray;
import org.json.JSONObject;

public class IBMDeviceConfigHandler extends BaseConfigHandler {

	/**
	 * One shared handler, created on the first getInstence call and reused after that.
	 */
	private static IBMDeviceConfigHandler instence = null;
	
	private IBMDeviceConfigHandler() {
	}
	
	public static IBMDeviceConfigHandler getInstence() {
		if (instence == null) {
			instence = new IBMDeviceConfigHandler();
		}
		return instence;
	}
	
	
	/**
	 * Loads only the hosts whose HostDetails.HOST_ID is among the given ids. The inner join drops
	 * hosts that have no HostDetails row. The two left joins keep hosts that lack an
	 * IBMDeviceConfigurations or ELAConfiguredLogFormats row, so the loaded DataObject may lack
	 * those tables, and updateModificationInfo checks for that.
	 */
	@Override
	public void includeSelectQueryConfigurationInput(SelectQuery query, Long... identity) throws BaseStatusCode {
		query.setCriteria(new Criteria(Column.getColumn("HostDetails", "HOST_ID"),identity,Criteria.IN));
		query.addSelectColumn(Column.getColumn("HostDetails", "*"));
		query.addSelectColumn(Column.getColumn("IBMDeviceConfigurations", "*"));
		query.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
		
		query.addJoin(new Join("Hosts", "HostDetails", new String[] {"HOST_ID"},new String[] {"HOST_ID"},Join.INNER_JOIN));
		query.addJoin(new Join("HostDetails", "IBMDeviceConfigurations", new String[] {"HOST_ID"},new String[] {"DEVICE_ID"},Join.LEFT_JOIN));
		query.addJoin(new Join("IBMDeviceConfigurations", "ELAConfiguredLogFormats", new String[] {"DEVICE_ID"},new String[] {"DEVICE_ID"},Join.LEFT_JOIN));
	}
	
	/**
	 * Every request passes this check for this device type.
	 */
	@Override
	public boolean isAllowed(JSONObject processResponseInfo,LogSourceInfo info) {
		return true;
	}
	
	/**
	 * A device counts as a duplicate when its configured device id already has the requested log
	 * format. The base records it in processResponseInfo so the caller can report it instead of
	 * adding it again.
	 */
	@Override
	public boolean isAlreadyConfigured(JSONObject processResponseInfo,LogSourceInfo info) throws BaseStatusCode {
		if(LogSourceConfigUtil.isFormatAlreadyConfigured(info.getConfiguredDeviceID(), info.getLogFormat())){
			super.addDuplicateDevice(processResponseInfo, info);
			return true;
		}
		return false;
	}
	
	/**
	 * A failed configure triggers nothing. A success notifies the post actions as an ADD in the
	 * DEVICE category.
	 */
	@Override
	public void postConfigureAction(boolean isSuccess,LogSourceInfo info) throws BaseStatusCode {
		if(isSuccess){
			ImplProvider.getPostActionsImpl().configureActionsIBM(info, LCModifiedOperation.ADD, LCModifiedCategory.DEVICE);
		}
	}

	/**
	 * DNS pre-verification is left to the base handler. Any Exception it raises is replaced by
	 * status 7427, so callers see a single code.
	 */
	@Override
	public JSONArray customizeInputData(JSONObject processResponseInfo, JSONArray deviceInfo,LogSourceInfo logsourceInfo) throws BaseStatusCode {
		try {
			return super.doPreDnsVerification(processResponseInfo, logsourceInfo, deviceInfo);
		} catch (Exception exp) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}
	
	/**
	 * Needs the Hosts row already present in the log source DataObject, because its HOST_ID keys
	 * every row built below.
	 */
	@Override
	public boolean includeConfigInfo(JSONObject processResponseInfo,LogSourceInfo info) throws BaseStatusCode {
		DataObject dobj = info.getLogsourceConfigDO();
		try {
			Row deviceInfo = dobj.getRow("Hosts");
			loadDeviceDetailsInDataObject(dobj,deviceInfo, info);
			return true;
		} catch (Exception exp) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	/**
	 * Edit path: all row changes are made in memory first, then written back into configDO through
	 * updateRow.
	 */
	@Override
	public boolean updateModificationInfo(ResponseBuilder responseBuilder, DataObject configDO,
			JSONObject requestInfo, DeviceCategory category) throws BaseStatusCode {
		try {
			Row deviceConfig = configDO.getRow("HostDetails");
			Row device = configDO.getRow("Hosts");
			Row configuredFormat=null;
			// The format row exists only when the left join found one, and it is only used to
			// reschedule collection.
			if(configDO.containsTable("ELAConfiguredLogFormats")){
				configuredFormat = configDO.getRow("ELAConfiguredLogFormats");
			}
			Row ibmExtnded=null;
			// When no extension row was loaded, one is created keyed by the host's HOST_ID and
			// added first, so the later update targets a row the DataObject holds.
			if(configDO.containsTable("IBMDeviceConfigurations")){
				 ibmExtnded = configDO.getRow("IBMDeviceConfigurations");
			}else{
				ibmExtnded = new Row("IBMDeviceConfigurations");
				ibmExtnded.set("DEVICE_ID", device.get("HOST_ID"));
				configDO.addRow(ibmExtnded);
			}
			updateDeviceConfigInfo(deviceConfig,configuredFormat, ibmExtnded, requestInfo, category);
			updateDeviceRow(device, requestInfo);
			if (ibmExtnded != null) {
				configDO.updateRow(ibmExtnded);
			}
			configDO.updateRow(deviceConfig);
			configDO.updateRow(device);
			
			return true;
		} catch (Exception exp) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}
	
	@Override
	public void preUpdateAction(JSONObject customInfo) throws BaseStatusCode {
	}
	
	/*========================== Private Helpers ==========================*/
	private void updateDeviceConfigInfo(Row deviceConfig,Row configuredFormat, Row ibmExtnded, JSONObject requestInfo,DeviceCategory category) throws Exception {
		// Choosing default authentication clears the stored credential reference. Otherwise a
		// custom credential is built from the request, and a new entry is created if none is
		// linked yet.
		if(requestInfo.optBoolean("IS_DEFAULT_AUTHENTICATION",false)){ //if user choose default credentials.
			deviceConfig.set(TableNameConstants.HostDetails.CREDENTIAL_ID, null);
		}else{
			HostCredentialHandler hostCredentialHandler = new HostCredentialHandler();
			HostCredential credential = (HostCredential) hostCredentialHandler.getCustomCredential(requestInfo);
			credential.resolveDomainAndUserName();
			if(deviceConfig.get(TableNameConstants.HostDetails.CREDENTIAL_ID)==null){
				HostCredentialHandler.createNewCredentialEntry(credential);
			}else{
				credential.setCredentialID((Long) deviceConfig.get(TableNameConstants.HostDetails.CREDENTIAL_ID));
				hostCredentialHandler.updateCredentialEntry(credential);
				AS400Connection as400Connection = new AS400Connection(DBLogUtil.getConnectionIdForUpdate(credential.getCredentialID()), (String)requestInfo.get("NAME"));
				as400Connection.updateConnection();
				long confId = DBLogUtil.getConfigurationIdForUpdate(as400Connection.getConnectionId());
				DBLogConfiguration dbLogConfiguration = new DBLogConfiguration(confId,true,requestInfo.getLong("MON_INTERVAL"),Long.valueOf(1000l),requestInfo.getBoolean("ENABLE_SSL"),requestInfo.getBoolean("ENABLE_SSL"),10);
				dbLogConfiguration.save();
			}
			// Stores whatever id the credential holds after the create or update above.
			deviceConfig.set(TableNameConstants.HostDetails.CREDENTIAL_ID, credential.getCredentialID());
			
			// TIMEZONE is only changed on the custom-credential branch.
			if(requestInfo.has("TIMEZONE")){
				deviceConfig.set("TIMEZONE", requestInfo.getString("TIMEZONE"));
			}
		}
		 
		// A category change resets TYPE and sets IMAGE from the request, falling back to the
		// category's image. With the category unchanged, IMAGE changes only when the request
		// carries a non-null value.
		DeviceCategory existing = DeviceCategory.getCategory((String) deviceConfig.get("TYPE"));
		if ( existing != category ) {
			deviceConfig.set("TYPE", category.getCategoryName());
			deviceConfig.set("IMAGE", requestInfo.optString("IMAGE",category.getImage()));
		} else if( requestInfo.isNull("IMAGE") == false ) {
			deviceConfig.set("IMAGE", requestInfo.get("IMAGE") );
		}
		// Intervals below DEFAULT_MONITORINTERVAL are ignored, so both the stored interval and the
		// schedule stay as they were. The schedule is only changed when a configured format row
		// was loaded.
		if ( ( requestInfo.isNull("MON_INTERVAL") == false )  && ( requestInfo.getLong("MON_INTERVAL") >= BaseConfigHandler.DEFAULT_MONITORINTERVAL ) ) {
			deviceConfig.set("MON_INTERVAL", requestInfo.getLong("MON_INTERVAL"));	
			if(configuredFormat!=null) {
				changeScheduleInterval(configuredFormat, requestInfo.getLong("MON_INTERVAL"));
			}
		}
		// Both DELIMITER and DATE_FORMAT must be non-null. A request with only one of them leaves
		// both columns untouched.
		if( ( requestInfo.isNull("DELIMITER") == false ) && ( requestInfo.isNull("DATE_FORMAT") == false ) ){
			ibmExtnded.set("DATE_FORMAT", requestInfo.optString("DATE_FORMAT", null));
			ibmExtnded.set("DATE_DELIMITER", requestInfo.optString("DELIMITER", null));
		}
	}

	
	/**
	 * Only keys present and non-null in the request overwrite the Hosts row: DISPLAYNAME goes to
	 * DISPLAY_NAME and IPADDRESS to HOST_IPADDRESS.
	 */
	private void updateDeviceRow(Row device, JSONObject requestInfo) throws Exception {
		if( requestInfo.isNull("DISPLAYNAME") == false ) {
			device.set("DISPLAY_NAME", requestInfo.get("DISPLAYNAME") );
		}
		if( requestInfo.isNull("IPADDRESS") == false ) {
			device.set("HOST_IPADDRESS", requestInfo.get("IPADDRESS") );
		}
	}

	/**
	 * Add path: builds new rows with STATUS 0 and collection ENABLED. MON_INTERVAL falls back to
	 * DEFAULT_MONITORINTERVAL and TIMEZONE to an empty string when the request omits them.
	 */
	private void loadDeviceDetailsInDataObject(DataObject configDO, Row deviceInfo,LogSourceInfo info) throws Exception {
		JSONObject requestInfo = info.getRequestedInfo();
		DeviceCategory category = info.getDeviceCategory();
		Row deviceDetails = new Row("HostDetails");
		Row ibmDeviceDetails = new Row("IBMDeviceConfigurations");
		ibmDeviceDetails.set("DEVICE_ID", deviceInfo.get("HOST_ID"));
		deviceDetails.set("HOST_ID",  deviceInfo.get("HOST_ID"));
		deviceDetails.set("IMAGE", category.getImage());
		deviceDetails.set("SLID", LCCommonDataProvider.getInbuildJDKCollector());
		deviceDetails.set("TYPE", category.getCategoryName());
		deviceDetails.set("STATUS",0);
		deviceDetails.set("LOG_COLLECTION_STATUS", LogCollectionStatus.ENABLED.getStatus());
		deviceDetails.set("MON_INTERVAL", requestInfo.optLong("MON_INTERVAL", DEFAULT_MONITORINTERVAL));
		deviceDetails.set("DEVICE_SOURCE_ID", DeviceUtil.getUniqueSourceId(info.getInitiateSourceIdentity()));
		deviceDetails.set("TIMEZONE", requestInfo.optString("TIMEZONE", ""));

		//Historical Collection
		HistoricCollectionType historicCollectionType = HistoricCollectionType.getType(requestInfo.optString("TIMEPERIODTYPE", "CURRENT"));
		// With no TIMEPERIODTYPE or TIMEPERIODINPUT, the type defaults to CURRENT with input 1,
		// and that type derives the initial LAST_MSG_TIME.
		deviceDetails.set("LAST_MSG_TIME", historicCollectionType.getInitialLastMessageTime(requestInfo.optInt("TIMEPERIODINPUT",1) ));

		// Without a credential, CREDENTIAL_ID is left unset. An unsaved credential is only
		// persisted when it passes isValidCredential; otherwise the id written is whatever the
		// credential holds, possibly null.
		HostCredential cred = (HostCredential)info.getCredential();
		if(cred != null) {
			Long credId = cred.getCredentialID();
			if(credId == null && HostCredentialHandler.isValidCredential(cred)) {
				HostCredentialHandler.createNewCredentialEntry(cred);
				credId = cred.getCredentialID();
			}
			deviceDetails.set(TableNameConstants.HostDetails.CREDENTIAL_ID,cred.getCredentialID());
		}
		
		if( ( requestInfo.isNull("DELIMITER") == false ) && ( requestInfo.isNull("DATE_FORMAT") == false ) ){
			ibmDeviceDetails.set("DATE_FORMAT", requestInfo.optString("DATE_FORMAT", null));
			ibmDeviceDetails.set("DATE_DELIMITER", requestInfo.optString("DELIMITER", null));
		}
		// The extension row is always added. HostDetails is updated when the DataObject already
		// has that table and added otherwise.
		configDO.addRow(ibmDeviceDetails);
		if(configDO.containsTable("HostDetails")) {
			configDO.updateRow(deviceDetails);
		}else {
			configDO.addRow(deviceDetails);
		}
	}
	
	/**
	 * Rescheduling is delegated to the schedule actions implementation, which receives the loaded
	 * format row and the new interval.
	 */
	private void changeScheduleInterval(Row configuredFormat, Long monitorInterval) throws DataAccessException {
		ImplProvider.getScheduleActionsImpl().changeIBMScheduleInterval(configuredFormat, monitorInterval);
	}
}
