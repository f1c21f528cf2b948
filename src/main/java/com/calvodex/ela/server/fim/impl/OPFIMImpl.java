/*
 * Answers FIM adapter requests for collectors and devices. getFIMDetail asks
 * FIMStatusManager.getStatus whether the collector has a nonzero FIM collection status, then
 * merges the monitored locations from FIMDataProvider with the collection state read by
 * getFimStoreInfo. getFimStoreInfo runs the joined query built by getLogStoreSelectQuery and
 * copies three status columns from the matched collection row. getLocation passes file browsing to
 * the handler that FimHandlerFactory picks for the platform, and getOSCriteria adds a host OS
 * filter to a table query. The domain and workgroup lookups return -1 whatever the input.
 */
package com.calvodex.ela.server.fim.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ela.server.agent.FimHandlerFactory;
import com.calvodex.ela.server.fim.manage.FIMStatusManager;
import com.calvodex.ela.server.fim.providers.FIMDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.adapter.FIMAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.util.JSONUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OPFIMImpl implements FIMAdapter{

	private static final Logger LOGGER = Logger.getLogger(OPFIMImpl.class.getName());

	/**
	 * A zero status gives an empty object. Otherwise STORE_INFO is always set, while COLLECTOR_ID
	 * and locations appear only when the location array is non-empty. A JSONException is logged at
	 * INFO and the partly filled object is returned.
	 */
	@Override
	public JSONObject getFIMDetail(Long collectorID, Long deviceID) {
		JSONObject fimDetails = new JSONObject();

		try {
			// getStatus returns 0 both when no FIM collection row exists and when its lookup
			// fails, so either case skips every key.
			if(FIMStatusManager.getStatus(collectorID) != 0) {
				JSONArray locations = FIMDataProvider.getLocations(collectorID,true);
				if(!JSONUtil.isEmpty(locations)) {
					fimDetails.put("COLLECTOR_ID", collectorID);
					fimDetails.put("locations", locations);
				}
				// Added even when no locations were found, so a caller can get STORE_INFO without
				// COLLECTOR_ID.
				fimDetails.put("STORE_INFO",getFimStoreInfo(collectorID, deviceID));
			}
		} catch (JSONException e) {
			LOGGER.log(Level.INFO,"Exception occurred while getting FIM details - {0}",e.getMessage());
		}

		return fimDetails;
	}
	
	

	public JSONObject getCollectorAuthDetails(Long collectorID) {
		return FIMDataProvider.getAuth(collectorID);
	}

	@Override
	public boolean isPreDNSVerification() {
		return true;
	}

	@Override
	public Long getCollectorIDToAssociate() throws DataAccessException {
		// Prefers the active collector and falls back to the default native collector only when
		// there is no active one.
		Long colId= ITSFLogCollectorUtil.getActiveCollectorID();
		if(colId==null)
		{
			colId=LCCommonDataProvider.getDefaultnativeCollectorID();
		}
		return colId;
	}

	/**
	 * Returns the collection details for FIM, from ELAConfiguredLogCollection table
	 * 
	 * @param collectorID
	 * @param deviceId
	 * @return collection status info
	 */
	public static JSONObject getFimStoreInfo(Long collectorID, Long deviceId) {

		JSONObject json = new JSONObject();

		try {
			SelectQuery selectQuery = getLogStoreSelectQuery();

			// The three ANDed conditions narrow the result to one device, the FIM log format and
			// one collector.
			Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"),LogFormats.FIM.getFormatID(), QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTOR_ID"),collectorID, QueryConstants.EQUAL));

			selectQuery.setCriteria(criteria);

			DataObject dObj = PersistenceDBUtil.getPersistence().get(selectQuery);

			// Every failure in this block, including one while reading this row, is caught below,
			// so the caller gets an empty or partly filled object and never an exception.
			Row configLogColl = dObj.getRow("ELAConfiguredLogCollection");

			// org.json removes a key whose value is null, so a null column leaves that key out
			// instead of storing a null.
			json.put("STATUS_CODE", configLogColl.get("STATUS_CODE"));
			json.put("LAST_MSG_TIME", configLogColl.get("LAST_MSG_TIME"));
			json.put("LAST_COLLECTION_STATUS", configLogColl.get("LAST_COLLECTION_STATUS"));

		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception ocurred while getting app store details {0}",e.getMessage());
		}

		return json;
	}


	/**
	 * Starts from ELAConfiguredLogCollection and inner-joins its format, because getFimStoreInfo
	 * filters on format columns. The remaining tables are left joins, so a collection row with no
	 * store, source-file, provider or event-ID configuration is still returned. Every joined
	 * table's columns are loaded, although getFimStoreInfo reads only the collection row.
	 */
	private static SelectQuery getLogStoreSelectQuery() {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));

		selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats",  new String[] { "FORMAT_CONFIG_ID" },new String[] { "FORMAT_CONFIG_ID" }, Join.INNER_JOIN));
		// Links the format's DEVICE_ID to HostDetails.HOST_ID. Being a left join, it keeps formats
		// whose device has no HostDetails row.
		selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "HostDetails",  new String[] { "DEVICE_ID" }, new String[] { "HOST_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ELAEventLogStoreConfig",  new String[] { "COLLECTION_CONFIG_ID" }, new String[] { "STORE_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ELAEventLogStoreConfig", "ELAEvtStoreExtendedFormats",  new String[] { "STORE_ID" }, new String[] { "STORE_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ELAEventLogStoreConfig", "ELAEVTSourceFileConfig",  new String[] { "STORE_ID" }, new String[] { "STORE_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ELAEVTSourceFileConfig", "ELAEVTLogProviderConfig",  new String[] { "SOURCE_FILE_ID" }, new String[] { "SOURCE_FILE_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ELAEVTSourceFileConfig", "ELAEVTLogEventIDConfig",  new String[] { "SOURCE_FILE_ID" }, new String[] { "SOURCE_FILE_ID" }, Join.LEFT_JOIN));

		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
		selectQuery.addSelectColumn(Column.getColumn("HostDetails", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ELAEventLogStoreConfig", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ELAEvtStoreExtendedFormats", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ELAEVTSourceFileConfig", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ELAEVTLogProviderConfig", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ELAEVTLogEventIDConfig", "*"));

		return selectQuery;
	}

	/**
	 * Builds a new handler factory on every call. BaseStatusCode and IOException reach the caller
	 * unchanged. Any other exception is printed and swallowed, which returns an object without a
	 * FILES key.
	 */
	public JSONObject getLocation(JSONObject request ,String platform ) throws BaseStatusCode, IOException {

		FimHandlerFactory fimHandlerFactory = new FimHandlerFactory(platform);
		JSONObject details = new JSONObject();
		try {
			details.put("FILES", fimHandlerFactory.fimHandler.fileBrowser.getLocation(request));
		}
		catch (BaseStatusCode|IOException e) {
			throw e;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return details;
	}

	@Override
	public Long getCollectorIdWithDomainId(Long domainId) {
		return -1L;
	}

	@Override
	public Long getCollectorIdWithWorkGroupId(Long workGroupId) {
		return -1L;
	}

	/**
	 * Reads OS_TYPE from the table request. That value is required, because its null default is
	 * dereferenced. "windows", matched case-insensitively, selects the WINDOWS category and any
	 * other value selects UNIX.
	 */
	@Override
	public Criteria getOSCriteria(ClientRequestHandler clientRequestHandler,ClientTableDBRequestHandler tableRequestHandler, Criteria criteria) {

		String ostype =  (String) tableRequestHandler.getOptObject("OS_TYPE", null);

		if(ostype.equalsIgnoreCase("windows")) {

			ostype = DeviceCategory.WINDOWS.getCategoryName();
		}
		else {

			ostype = DeviceCategory.UNIX.getCategoryName();
		}

		// An existing criteria is ORed with the OS filter, not ANDed. For example, criteria A with
		// OS_TYPE "linux" becomes A OR HostDetails.TYPE = UNIX, so rows matching A pass whatever
		// their OS.
		criteria = criteria == null ? new Criteria(Column.getColumn("HostDetails", "TYPE"), ostype, QueryConstants.EQUAL) : criteria
				.or(new Criteria(Column.getColumn("HostDetails", "TYPE"), ostype, QueryConstants.EQUAL));

		return criteria;
	} 

}
