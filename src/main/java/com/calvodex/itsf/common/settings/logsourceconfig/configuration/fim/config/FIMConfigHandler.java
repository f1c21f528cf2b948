/*
 * Singleton handler that plugs FIM log sources into the base configuration flow. It selects
 * HostDetails joined to Hosts for the requested host IDs and rejects a device whose log format is
 * already configured. It picks the log collector from the request, or from the device's associated
 * collector when the request names none. After a successful configure, it copies the collection's
 * config ID and status code into an ITSFIMStoreConfig row and then runs the FIM post actions. The
 * isAllowed, includeConfigInfo and updateModificationInfo hooks always accept.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.fim.config;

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
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.BaseConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.LogSourceConfigUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class FIMConfigHandler extends BaseConfigHandler{

	private static final Logger LOGGER = Logger.getLogger(FIMConfigHandler.class.getName());

	private static FIMConfigHandler instence = null;

	private FIMConfigHandler()
	{

	}

	public static FIMConfigHandler getInstance()
	{
		if(instence== null)
			instence = new FIMConfigHandler();

		return instence;
	}

	@Override
	public void includeSelectQueryConfigurationInput(SelectQuery query, Long... identity) throws BaseStatusCode {
		// All identity values are passed to the criteria together, so one query covers every
		// requested host.
		query.setCriteria(new Criteria(Column.getColumn("HostDetails", "HOST_ID"), identity, 8));

		query.addSelectColumn(Column.getColumn("HostDetails", "*"));

		query.addJoin(new Join("Hosts", "HostDetails", new String[]{"HOST_ID"}, 
				new String[]{"HOST_ID"}, 2));

	}

	@Override
	public boolean isAllowed (JSONObject processResponseInfo, LogSourceInfo info) {

		return true;
	}

	@Override
	public boolean isAlreadyConfigured(JSONObject processResponseInfo, LogSourceInfo info) throws BaseStatusCode {

		// The duplicate check is per device and per log format. A match is recorded in the
		// response through the base handler and stops the configuration of this device.
		if(LogSourceConfigUtil.isFormatAlreadyConfigured(info.getConfiguredDeviceID(), info.getLogFormat()))
		{
			super.addDuplicateDevice(processResponseInfo, info);

			return true;
		}
		return false;
	}

	@Override
	public void postConfigureAction(boolean status, LogSourceInfo info) throws BaseStatusCode {
		// A failed configure writes no store row and runs no post actions.
		if(!status)
			return;


		try
		{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
			sql.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats" , new String[] {"FORMAT_CONFIG_ID"}, new String[] {"FORMAT_CONFIG_ID"}, 2));
			sql.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
			// The query is narrowed to the format config ID of the first ELAConfiguredLogFormats
			// row in the configuration just saved.
			sql.setCriteria(new Criteria(Column.getColumn("ELAConfiguredLogFormats","FORMAT_CONFIG_ID"),
					info.getLogsourceConfigDO().getFirstValue("ELAConfiguredLogFormats", "FORMAT_CONFIG_ID"),0 ));

			DataObject dataObj=PersistenceHandler.getPersistenceLite().get(sql);
			Row row = new Row("ITSFIMStoreConfig");
			// The new row copies the ID and status code from the first matching collection row. It
			// is added to the fetched object so that a single update persists it.
			row.set("COLLECTION_CONFIG_ID",dataObj.getFirstValue("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
			row.set("STATUS_CODE",dataObj.getFirstValue("ELAConfiguredLogCollection", "STATUS_CODE"));
			dataObj.addRow(row);
			PersistenceHandler.getPersistenceLite().update(dataObj);	

		}
		catch (DataAccessException e)
		{
			// Database errors are logged and not rethrown, so the post actions below still run
			// even when the store row was not written.
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}

		ImplProvider.getPostActionsImpl().configureActionsFIM(info, LCModifiedOperation.ADD, LCModifiedCategory.FIM);	
	}

	@Override
	public boolean includeConfigInfo(JSONObject processResponseInfo, LogSourceInfo info) throws BaseStatusCode {
		return true;
	}
	@Override
	protected LogStoreInfo getLogStoreInfo(JSONObject individualDeviceInfo, LogSourceInfo info) throws DataAccessException, BaseStatusCode {
		LogStoreInfo logStoreInfo = super.getLogStoreInfo(individualDeviceInfo, info);

		// A request without ASSOCIATED_COLLECTOR_ID yields -1 here, and the branch below then uses
		// the device's associated collector instead.
		Long colID = info.getRequestedInfo().optLong("ASSOCIATED_COLLECTOR_ID", -1L);

		// Fall back to the collector associated with the device
		if(colID == -1)
		{
			colID = ITSFLogCollectorUtil.getAssociatedRLCID(info.getConfiguredDeviceID());
		}
		// The store is marked non-default and tied to the chosen collector, whichever source
		// supplied its ID.
		logStoreInfo.setDefault(false);
		logStoreInfo.setLogCollectorID(colID);
		return logStoreInfo;
	}

	@Override
	public boolean updateModificationInfo(ResponseBuilder responseBuilder, DataObject configDO, JSONObject requestInfo, 
			DeviceCategory category) throws BaseStatusCode {
		return true;
	}

}
