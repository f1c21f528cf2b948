/*
 * Default configuration handler for application log sources: it rejects duplicate format
 * configurations, allows every device type, and passes user input through pre-DNS verification in
 * the parent. After configuration it queues collector update requests for the new application,
 * unless the request turns log forwarding off. For the two extended application categories,
 * getLogStoreInfo builds log store info itself. It finds or creates the ELAConfiguredLogCollection
 * row for the device's format configuration. Several hooks are no-ops or return true, and
 * BaseAddonAppConfigHandler overrides postConfigureAction for add-ons.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.request.RLCDataUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.ExtendedLogStoreInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseAppConfigHandler extends BaseConfigHandler {
	
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static BaseAppConfigHandler instance = null;

	public static BaseAppConfigHandler getInstance()
	{
		if (instance == null)
		{
			instance = new BaseAppConfigHandler();
		}
		return instance;
	}

	private static final Logger LOGGER = Logger.getLogger(BaseAppConfigHandler.class.getName());

	/**
	 * This method is used to verify whether the format to be configured is already configured for the device.
	 * 
	 * @return Returns whether the device has already been configured or not
	 * @throws com.calvodex.ads.fw.common.response.BaseStatusCode
	 */
	@Override
	public boolean isAlreadyConfigured(JSONObject processResponseInfo, LogSourceInfo info) throws BaseStatusCode {
		// When the format already exists on the device, the duplicate is recorded in
		// processResponseInfo before returning true, so the caller's response carries it.
		if (LogSourceConfigUtil.isFormatAlreadyConfigured(info.getConfiguredDeviceID(), info.getLogFormat())) {
			super.addDuplicateDevice(processResponseInfo, info);
			return true;
		}
		return false;
	}

	/**
	 * This method is used to ensure whether the selected devicetype(vendor,dev,category) can be configured or not. By default all device type are allowed to be configured.
	 * 
	 * @return returns true by default
	 */
	@Override
	public boolean isAllowed(JSONObject processResponseInfo, LogSourceInfo info)  {
		// No device type is refused here; subclasses override this to restrict types.
		return true;
	}

	/**
	 * This method is used to consume the users input and performs necessary DNS resolution to identify associated host information.
	 * 
	 * @param deviceInfo consists of user input such as host,port and credential name and password.
	 * @return consists of device Information along with associated Host ID, which is responsible for device identification.
	 * @throws com.calvodex.ads.fw.common.response.BaseStatusCode
	 */
	@Override
	public JSONArray customizeInputData(JSONObject processResponseInfo, JSONArray deviceInfo,LogSourceInfo logsourceInfo)
			throws BaseStatusCode {
		try {
			return super.doPreDnsVerification(processResponseInfo, logsourceInfo, deviceInfo);
		} catch (Exception exp) {
			// Any exception from verification, including a BaseStatusCode with its own code, is
			// turned into status code 7427, so callers see one code whatever the cause.
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

        /**
         * Nothing is done before configuration.
         */
        @Override
        public void preConfigureAction(LogSourceInfo info) throws BaseStatusCode {
    }
	
	
	/**
	 * The status argument is not read, so the requests below are queued whether configuration
	 * succeeded or not.
	 */
	@Override
	public void postConfigureAction(boolean status, LogSourceInfo info) throws BaseStatusCode {
		try 
		{
		JSONObject reqJson = info.getRequestedInfo().optJSONObject("REQUESTJSON");
		// A missing REQUESTJSON, or one without IS_LOG_FORWARD, counts as forwarding on; only an
		// explicit false skips every request.
		if(reqJson == null || reqJson.optBoolean("IS_LOG_FORWARD", true))
		{
			LCModifiedData appAdditionData = new LCModifiedData(info.getConfiguredDeviceID(), LCModifiedCategory.APPLICATION, LCModifiedOperation.ADD, info.getLogFormat().getFormatID());
			ImplProvider.getLCUpdateImpl().handleUpdateRequest(appAdditionData);
			// Extended applications also get a DEVICE UPDATE request after the APPLICATION ADD.
			if(info.getLogFormat().isExtendedApplication()){
				LCModifiedData deviceUpdateData = new LCModifiedData(info.getConfiguredDeviceID(), LCModifiedCategory.DEVICE, LCModifiedOperation.UPDATE);
				ImplProvider.getLCUpdateImpl().handleUpdateRequest(deviceUpdateData);
			}
			
			// The remote request goes out only when a collector id is found, differs from the
			// default native id, collector handling is not required, and the format is an extended
			// syslog application.
			Long remoteCollectorID = RLCDataUtil.getCollectorIdForSysApp(info.getConfiguredDeviceID(), info.getLogFormat().getFormatID());
			if(remoteCollectorID != null &&!remoteCollectorID.equals(LCCommonDataProvider.getDefaultnativeCollectorID()) && !DeviceUtil.isCollectorHandlingRequired()){
				if(info.getLogFormat().isExtendedSyslogApplication()){
					LCModifiedData remoteAppAdditionData = new LCModifiedData(info.getConfiguredDeviceID(), LCModifiedCategory.REMOTE_APP_DEVICE, LCModifiedOperation.ADD, info.getLogFormat().getFormatID());
					// The collector id carried is the default native id, not the remote id found
					// above.
					remoteAppAdditionData.setCollectorId(LCCommonDataProvider.getDefaultnativeCollectorID());
					ImplProvider.getLCUpdateImpl().handleUpdateRequest(remoteAppAdditionData);
				}
			}
		}
		} catch (Exception e) {
			// Failures are logged by message only and never reach the caller.
			LOGGER.log(Level.WARNING,"postConfigureAction failed {0}",e.getMessage());
		}
	}


	@Override
	public void includeSelectQueryConfigurationInput(SelectQuery query, Long... identity) throws BaseStatusCode {
		// The configurations are narrowed to the given FORMAT_CONFIG_ID values, and every column
		// of ELAConfiguredLogFormats is selected. Hosts is joined where its HOST_ID equals the
		// format row's DEVICE_ID.
		query.setCriteria(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), identity, 8));
		query.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
		query.addJoin(new Join("Hosts", "ELAConfiguredLogFormats", new String[] { "HOST_ID" }, new String[] { "DEVICE_ID" }, 2));

	}

	/**
	 * No modification bookkeeping is done; it always reports success.
	 */
	@Override
	public boolean updateModificationInfo(ResponseBuilder responseBuilder, DataObject configDO, JSONObject requestInfo, DeviceCategory category) throws BaseStatusCode {
		return true;
	}

	@Override
	public boolean registerFormatConfig(JSONObject processResponseInfo, LogSourceInfo info) throws BaseStatusCode {
		// Delegates unchanged to the parent.
		return super.registerFormatConfig(processResponseInfo, info);
	}
          
        @Override
        protected LogStoreInfo getLogStoreInfo(JSONObject individualDeviceInfo,LogSourceInfo info) throws DataAccessException, BaseStatusCode {
                // Only EXTENDED_APPL_WINDOWS and EXTENDED_APPL_SYSLOG build their own store info;
                // every other category uses the parent's logic.
                if (info.getDeviceCategory().equals(DeviceCategory.EXTENDED_APPL_WINDOWS) || info.getDeviceCategory().equals(DeviceCategory.EXTENDED_APPL_SYSLOG)) {
                    LogFormats format = LogStoreHandler.getLogFormat(info.getDeviceCategory(),info.getLogFormat());
                    JSONObject requestInfo = info.getRequestedInfo();

                    LogStoreInfo logsourceInfo = new LogStoreInfo();
                    logsourceInfo.setRequestInfo(requestInfo);
                    logsourceInfo.setDeviceInfo(individualDeviceInfo);
                    logsourceInfo.setLogFormat(format);
                    logsourceInfo.setDefault(Boolean.TRUE);
                    // MON_INTERVAL from the request is used when present, otherwise
                    // DEFAULT_MONITORINTERVAL.
                    logsourceInfo.setMonitorinterval(requestInfo.optLong("MON_INTERVAL", (long) DEFAULT_MONITORINTERVAL));
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
                    // Collection rows are joined to format rows on FORMAT_CONFIG_ID, and the
                    // criteria keep only the row for this format id and device id.
                    selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, 1));
                    selectQuery.setCriteria(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), info.getLogFormat().getFormatID(), 0)
                    .and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), info.getConfiguredDeviceID(), 0)));
                    selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
                    selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
                    DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
                    Long storeId;
                    // An existing collection row for this format configuration is reused;
                    // otherwise a new one is added, so repeated calls do not add a second row.
                    if (dataObject.containsTable("ELAConfiguredLogCollection")) {
                        storeId = (Long) dataObject.getFirstValue("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID");
                    } else {
                        // The device's associated remote collector is used when there is one;
                        // otherwise the inbuilt native collector is used.
                        Long colId=ITSFLogCollectorUtil.getAssociatedRLCID(info.getConfiguredDeviceID());
                        if(colId==null)
                            colId = LCCommonDataProvider.getInbuildNativeCollector();
                        DataObject dobj = PersistenceHandler.getPersistence().constructDataObject();
                        Row row = new Row("ELAConfiguredLogCollection");
                        // The new row takes FORMAT_CONFIG_ID from the format row the query
                        // returned, so it needs that format row to exist already.
                        row.set("FORMAT_CONFIG_ID", dataObject.getFirstValue("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"));
                        row.set("COLLECTOR_ID", colId);
                        dobj.addRow(row);
                        PersistenceHandler.getPersistence().add(dobj);
                        // The generated COLLECTION_CONFIG_ID is read back from the same data
                        // object after the add.
                        storeId = (Long) dobj.getFirstValue("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID");
                    }
                    ExtendedLogStoreInfo extLogInfo = new ExtendedLogStoreInfo();
                    extLogInfo.setParentStoreID(storeId);
                    // The single extended format configuration id comes from the log source
                    // configuration data object, not from the query result above.
                    extLogInfo.setExtLogFormatConfIDs(new Long[]{(Long)info.getLogsourceConfigDO().getFirstValue("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID")});
                    logsourceInfo.setExtLogStoreInfo(extLogInfo);
                    return logsourceInfo;
                } else {
                return super.getLogStoreInfo(individualDeviceInfo,info);
                }
        }

       @Override
       public boolean includeConfigInfo(JSONObject processResponse, LogSourceInfo info) throws BaseStatusCode {
               // Always reports that configuration info was included.
               return true;
       }
}
