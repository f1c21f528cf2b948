/*
 * Drives the lifecycle of cloud data sources and turns stored states into a display status. The
 * four single-source operations wrap the request and log format in a LogStoreInfo and fetch the
 * LogStore for that device and format. Each runs the matching store call and throws a
 * BaseStatusCode when the call returns false. Enable, disable and delete then run a post action
 * through ImplProvider. The bulk methods query a host's log collections, build a hostId and
 * collectionConfigId request for each one, and log per-source failures instead of stopping.
 */
package com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.logcollection.logcollector.LogCollectorHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStore;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;

import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudDataSourceHandler
{
	private static final Logger LOGGER = Logger.getLogger(CloudDataSourceHandler.class.getName());

	/**
	 * Only the edit path runs no post action after success, so nothing beyond the LogStore hears
	 * about an update.
	 */
	public static void editDataSource(JSONObject request, DeviceCategory device, LogFormats logFormat) throws BaseStatusCode
	{
		LogStoreInfo logStoreInfo = new LogStoreInfo();
		logStoreInfo.setRequestInfo(request);
		logStoreInfo.setLogFormat(logFormat);

		LogStore logStore = LogStoreHandler.getLogStore(device, logFormat);
		if (!logStore.update(logStoreInfo))
		{
			LOGGER.log(Level.SEVERE, "Failed while updating the schedule");
			throw BaseStatusCode.getBaseStatusCode(1030036);
		}
		
	}

	public static void disableDataSource(JSONObject request, DeviceCategory device, LogFormats logFormat) throws BaseStatusCode
	{
		LogStoreInfo logStoreInfo = new LogStoreInfo();
		logStoreInfo.setRequestInfo(request);
		logStoreInfo.setLogFormat(logFormat);

		LogStore logStore = LogStoreHandler.getLogStore(device, logFormat);
		if (!logStore.disable(logStoreInfo))
		{
			LOGGER.log(Level.SEVERE, "Failed while disabling the schedule");
			throw BaseStatusCode.getBaseStatusCode(1030019);
		}
		// This runs only after the store reports success, because a failure throws first. Enable
		// passes the same true argument.
		ImplProvider.getPostActionsImpl().updateCloudDataSourceStatus(logStoreInfo, true);
	}

	public static void enableDataSource(JSONObject request, DeviceCategory device, LogFormats logFormat) throws BaseStatusCode
	{
		LogStoreInfo logStoreInfo = new LogStoreInfo();
		logStoreInfo.setRequestInfo(request);
		logStoreInfo.setLogFormat(logFormat);

		LogStore logStore = LogStoreHandler.getLogStore(device, logFormat);
		if (!logStore.enable(logStoreInfo))
		{
			LOGGER.log(Level.SEVERE, "Failed while enabling the schedule");
			throw BaseStatusCode.getBaseStatusCode(1030010);
		}
		ImplProvider.getPostActionsImpl().updateCloudDataSourceStatus(logStoreInfo, true);
	}

	public static void deleteDataSource(JSONObject request, DeviceCategory device, LogFormats logFormat) throws BaseStatusCode
	{
		LogStoreInfo logStoreInfo = new LogStoreInfo();
		logStoreInfo.setRequestInfo(request);
		logStoreInfo.setLogFormat(logFormat);

		LogStore logStore = LogStoreHandler.getLogStore(device, logFormat);
		if (!logStore.delete(logStoreInfo))
		{
			LOGGER.log(Level.SEVERE, "Failed while deleting the schedule");
			throw BaseStatusCode.getBaseStatusCode(1030038);
		}

		// Delete uses its own post action, deleteCloudDataSource, rather than the status update
		// used by enable and disable.
		ImplProvider.getPostActionsImpl().deleteCloudDataSource(logStoreInfo);
	}

	

	/**
	 * The checks run in a fixed order. A transitional data source state (disabling, enabling,
	 * deleting) wins over everything. Otherwise the account state decides, and the data source and
	 * last collection states matter only for an enabled account. For example, state DISABLING with
	 * a DEVICE_NOT_MONITORED account still reports disabling. Code 0 marks in-progress and healthy
	 * messages; code 1 marks disabled, failed and account problems.
	 */
	public static Object getDataSourceStatus(Object lastCollectionStatusObj, Object state, Object accountStatusObj, Locale locale, String customStatus)
	{
		ResponseBuilder builder = new ResponseBuilder();

		try
		{
			// Both state objects are parsed from their toString text, so they must be non-null and
			// hold integer text.
			int accountStatus = Integer.parseInt(accountStatusObj.toString());
			int dataSourceStatus = Integer.parseInt(state.toString());
			if (dataSourceStatus == LogCollectionStatus.DISABLING.getStatus())
			{
				builder.setStatus(BaseStatusCode.getBaseStatusCode(0)); // No I18N
				builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudsource.disabling"); // No I18N
			}
			else if (dataSourceStatus == LogCollectionStatus.ENABLING.getStatus())
			{
				builder.setStatus(BaseStatusCode.getBaseStatusCode(0)); // No I18N
				builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudsource.enabling"); // No I18N
			}
			else if (dataSourceStatus == LogCollectionStatus.DELETING.getStatus())
			{
				builder.setStatus(BaseStatusCode.getBaseStatusCode(0)); // No I18N
				builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudsource.deleting"); // No I18N
			}
			else if (accountStatus == LogCollectionStatus.ENABLED.getStatus())
			{
				if (dataSourceStatus == LogCollectionStatus.DISABLED.getStatus())
				{
					// A disabled source whose last collection status is CUSTOM_STATUS shows the
					// caller-supplied customStatus text instead of the generic disabled key.
					if (lastCollectionStatusObj != null && Integer.parseInt(lastCollectionStatusObj.toString()) == LogCollectionStatus.CUSTOM_STATUS.getStatus())
					{
						builder.setStatus(BaseStatusCode.getBaseStatusCode(1)); // No I18N
						builder.setCustomStatusMsg(customStatus);
					}
					else
					{
						builder.setStatus(BaseStatusCode.getBaseStatusCode(1)); // No I18N
						builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudsource.disabled"); // No I18N
					}
				}
				else if (lastCollectionStatusObj != null)
				{
					// A last collection status that matches none of the branches below sets
					// neither a status nor a message, and the builder is resolved as it stands.
					int lastCollectionStatus = Integer.parseInt(lastCollectionStatusObj.toString());
					if (lastCollectionStatus == LogCollectionStatus.SCANNING.getStatus())
					{
						builder.setStatus(BaseStatusCode.getBaseStatusCode(0)); // No I18N
						builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudsource.reading"); // No I18N
					}
					else if (lastCollectionStatus == LogCollectionStatus.CONTINUOUS_SCANNING.getStatus())
					{
						builder.setStatus(BaseStatusCode.getBaseStatusCode(0)); // No I18N
						builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudsource.reading.continuous"); // No I18N
					}
					else if (lastCollectionStatus == LogCollectionStatus.FAILURE.getStatus())
					{
						builder.setStatus(BaseStatusCode.getBaseStatusCode(1)); // No I18N
						builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudsource.failed"); // No I18N
					}
					else if (lastCollectionStatus == LogCollectionStatus.SUCCESS.getStatus())
					{
						builder.setStatus(BaseStatusCode.getBaseStatusCode(0)); // No I18N
						builder.setCustomStatusMsg("itsf.statuscode.displaytext.event.succcess"); // No I18N
					}
					else if (lastCollectionStatus == LogCollectionStatus.CONNECTION_FAILED.getStatus())
					{
						builder.setStatus(BaseStatusCode.getBaseStatusCode(1)); // No I18N
						builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudsource.aws.connectionfailed"); // No I18N
					}
					else if (lastCollectionStatus == LogCollectionStatus.SOURCE_MISSING.getStatus())
					{
						builder.setStatus(BaseStatusCode.getBaseStatusCode(1)); // No I18N
						builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudsource.aws.sourcemissing"); // No I18N
					}
					else if (lastCollectionStatus == LogCollectionStatus.LISTENING.getStatus())
					{
						builder.setStatus(BaseStatusCode.getBaseStatusCode(0)); // No I18N
						builder.setCustomStatusMsg("itsf.statuscode.displaytext.event.listening"); // No I18N
					}
				}
				else
				{
					// A null last collection status on an enabled, non-disabled source gets the
					// yet-to-fetch message.
					builder.setStatus(BaseStatusCode.getBaseStatusCode(0)); // No I18N
					builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudsource.yettofetch"); // No I18N
				}
			}
			else if (accountStatus == LogCollectionStatus.DEVICE_NOT_MONITORED.getStatus())
			{
				builder.setStatus(BaseStatusCode.getBaseStatusCode(1)); // No I18N
				builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudaccount.notmonitored"); // No I18N
			}
			else
			{
				builder.setStatus(BaseStatusCode.getBaseStatusCode(1)); // No I18N
				builder.setCustomStatusMsg("itsf.statuscode.displaytext.cloudaccount.connectionfailed"); // No I18N
			}
		}
		catch (JSONException exp)
		{
			LOGGER.log(Level.SEVERE, "Exception in status update", exp); // No I18N
		}

		// The locale is applied only here, when the response JSON is built from the status and
		// message key.
		return builder.resolveStatusMsg(locale).getResponseJson();
	}

	/**
	 * Reads LAST_COLLECTION_STATUS from the first ELAConfiguredLogCollection row with this
	 * COLLECTION_CONFIG_ID. It expects such a row to exist and the value to be integer text.
	 */
	public static int getDataSourceCollectionStatus(String collectionConfigId) throws DataAccessException
	{
		Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), collectionConfigId, QueryConstants.EQUAL); // No I18N
		DataObject dataObject = DBHandler.getPersistenceObject().get("ELAConfiguredLogCollection", criteria); // No I18N
		int collectionState = Integer.parseInt(dataObject.getFirstRow("ELAConfiguredLogCollection").get("LAST_COLLECTION_STATUS").toString());

		return collectionState;
	}

	public static void disableDataSourcesOfAccount(String hostId, DeviceCategory deviceCategory) throws Exception
	{
		LOGGER.log(Level.INFO, "Going to disable datasources of account with hostId : ", hostId);

		Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), hostId, QueryConstants.EQUAL); // No I18N
		// Only collections not already DISABLED are selected, so sources that are already off are
		// not disabled again.
		criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "STATUS_CODE"), LogCollectionStatus.DISABLED.getStatus(), QueryConstants.NOT_EQUAL)); // No I18N

		DataObject dataObject = LogCollectorHandler.getLogCollectionDO(criteria);
		Iterator iterator = dataObject.getRows("ELAConfiguredLogCollection");
		while (iterator.hasNext())
		{
			Row row = (Row) iterator.next();
			String collectionConfigId = row.get("COLLECTION_CONFIG_ID").toString();
			// The format row is found inside the same DataObject by matching FORMAT_CONFIG_ID.
			// This relies on getLogCollectionDO having loaded ELAConfiguredLogFormats alongside
			// the collection rows.
			Long formatId = (Long) dataObject.getRow("ELAConfiguredLogFormats", new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), row.get("FORMAT_CONFIG_ID"), QueryConstants.EQUAL)).get("FORMAT_ID");
			try
			{

				if (hostId != null && collectionConfigId != null)
				{
					LogFormats logFormats = LogFormats.getFormat(formatId);
					JSONObject request = new JSONObject();
					request.put("hostId", hostId);
					request.put("collectionConfigId", collectionConfigId);
					CloudDataSourceHandler.disableDataSource(request, deviceCategory, logFormats);
				}
				else
				{
					LOGGER.log(Level.SEVERE, "Invalid Params found");
					throw BaseStatusCode.getBaseStatusCode(7427);
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception : ", e);
			}
		}
	}

	public static void enableOrDisableDataSources(DeviceCategory deviceCategory, String hostId, boolean isEnableRequest) throws DataAccessException, JSONException
	{
		LOGGER.log(Level.INFO, "Going to perform enable/disable operation on Cloud datasources isEnableRequest:", isEnableRequest);

		// The operator flips with the request: enabling selects only DISABLED collections and
		// disabling selects all others. Each call therefore touches only sources whose state would
		// change.
		Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "STATUS_CODE"), LogCollectionStatus.DISABLED.getStatus(), isEnableRequest ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL);

		criteria = criteria.and(new Criteria(Column.getColumn("Hosts", "HOST_ID"), hostId, QueryConstants.EQUAL));

		DataObject dataObject = LogCollectorHandler.getLogCollectionDO(criteria);

		Iterator iterator = dataObject.getRows("ELAConfiguredLogCollection");

		while (iterator.hasNext())
		{
			Row row = (Row) iterator.next();
			String collectionConfigId = row.get("COLLECTION_CONFIG_ID").toString();

            Long formatId = (Long) dataObject.getValue("ELAConfiguredLogFormats","FORMAT_ID", new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"), row.get("FORMAT_CONFIG_ID"), QueryConstants.EQUAL));

			// The format lookup runs outside the try below, so only the per-source enable or
			// disable call is covered by its catch.
			LogFormats logFormat = LogFormats.getFormat(formatId);
			try
			{
				JSONObject request = new JSONObject();
				request.put("hostId", hostId);
				request.put("collectionConfigId", collectionConfigId);
				enableOrDisableDataSource(request, deviceCategory, logFormat, isEnableRequest);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception while enabling or disabling the of host id: {0} isEnableRequest: {1}", new Object[] { hostId, isEnableRequest });
				LOGGER.log(Level.SEVERE, "Exception : ", e);
			}
		}
	}
	
	/**
	 * Dispatches on the flag so the bulk loop can use one call for both directions.
	 */
	public static void enableOrDisableDataSource(JSONObject request, DeviceCategory device, LogFormats logFormat, boolean isEnableRequest) throws BaseStatusCode
	{
		if(isEnableRequest)
		{
			enableDataSource(request, device, logFormat);
		}
		else
		{
			disableDataSource(request, device, logFormat);
		}
	}
	
	/**
	 * Builds the same two-key request as the bulk methods, for callers that hold the ids as
	 * separate strings.
	 */
	public static void enableDataSource(DeviceCategory deviceCategory, String hostId, String collectionConfigId, LogFormats logFormat) throws BaseStatusCode, JSONException {

        JSONObject request = new JSONObject();
        request.put("hostId", hostId);
        request.put("collectionConfigId", collectionConfigId);
        CloudDataSourceHandler.enableDataSource(request, deviceCategory, logFormat);
    }
	
	public static void disableDataSource(DeviceCategory deviceCategory, String hostId, String collectionConfigId, LogFormats logFormat) throws BaseStatusCode, JSONException {
		
	        JSONObject request = new JSONObject();
	        request.put("hostId", hostId);
	        request.put("collectionConfigId", collectionConfigId);
	        CloudDataSourceHandler.disableDataSource(request, deviceCategory, logFormat);
	    }
	
}
