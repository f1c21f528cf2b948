/*
 * Builds the Windows event log store configuration for a new log collection. includeConfigInfo
 * first appends an ELAEventLogStoreConfig row keyed on the collection's COLLECTION_CONFIG_ID. If
 * the LogStoreInfo carries extended format IDs, it then adds one ELAEvtStoreExtendedFormats row
 * per ID. Last, it adds one ELAEVTSourceFileConfig row per predefined log, plus any provider and
 * event ID filter rows for that source. All rows go into the DataObject held by the LogStoreInfo,
 * and the store ID returned by the first step links the later rows.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.windows;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.BaseLogStoreImpl;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.ExtendedLogStoreInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.util.HistoricCollectionType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WindowsLogStoreHandler extends BaseLogStoreImpl
{
	/**
	 * The array order sets the order in which source file rows are added.
	 */
	private static final String[] PREDEFINED_SOURCEFILES={"Security","Application","System","Setup"};

	private static WindowsLogStoreHandler instance = null;

	/**
	 * 600000 milliseconds, which is ten minutes.
	 */
	protected static final long DEFAULT_SCANDELAYTIME = 600000;

	/**
	 * Protected so that subclasses can reuse the row-building helpers.
	 */
	protected WindowsLogStoreHandler()
	{
	}

	public static synchronized WindowsLogStoreHandler getInstance()
	{
		if (instance == null)
		{
			instance = new WindowsLogStoreHandler();
		}

		return instance;
	}

	@Override
	public boolean validateCollectorID(LogStoreInfo info) throws BaseStatusCode
	{
		if (info.getLogCollectorID() == null)
		{
			info.setLogCollectorID(LCCommonDataProvider.getDefaultnativeCollectorID());
		}
		return true;
	}

	@Override
	public boolean enable(LogStoreInfo logStoreInfo) throws BaseStatusCode
	{
		return false;
	}

	@Override
	public boolean disable(LogStoreInfo logStoreInfo) throws BaseStatusCode
	{
		return false;
	}

	@Override
	public boolean update(LogStoreInfo logStoreInfo) throws BaseStatusCode
	{
		return false;
	}

	@Override
	public boolean delete(LogStoreInfo logStoreInfo) throws BaseStatusCode
	{
		return false;
	}

	@Override
	public boolean includeConfigInfo(LogStoreInfo info) throws BaseStatusCode
	{
		try
		{
			List<EvtSourceFileDetails> sourceFiles = new ArrayList<EvtSourceFileDetails>();

			DataObject configDO = info.getConfigDO();
			Object storeID = includeNewEvtStoreConfig(info, configDO);
			for(String fileName:PREDEFINED_SOURCEFILES)
			{
				// Built with only the name, so both filter lists are null and no provider or event
				// ID rows are added for these logs.
				EvtSourceFileDetails check = new EvtSourceFileDetails(fileName);
				sourceFiles.add(check);
			}

			if(checkExtendedDeviceConfigured(info))
			{
				// Extended format rows are added before the source file rows, and they use the
				// same store ID.
				configureAlreadyExistingExtLogstore(info,configDO,storeID);
			}
			
			includeNewEvtSToreSourceFiles(sourceFiles,storeID, info);
		}
		catch(Exception exp)
		{
			// Any exception becomes status code 7427. Rows added before the failure stay in the
			// configuration DataObject, because nothing here removes them.
			throw BaseStatusCode.getBaseStatusCode(7427);
		}

		return true;
	}

	protected void configureAlreadyExistingExtLogstore(LogStoreInfo info, DataObject configDO, Object storeID) throws DataAccessException
	{
		// Called only after checkExtendedDeviceConfigured has confirmed that this array is
		// non-null.
		Long[] extFormatConfIDs=info.getExtLogStoreInfo().getExtLogFormatConfIDs();

		for(Long formatId: extFormatConfIDs)
		{
			Row row= new Row("ELAEvtStoreExtendedFormats");
			row.set("STORE_ID",storeID);
			row.set("FORMAT_ID",formatId);
			configDO.addRow(row);
		}

	}

	protected static boolean checkExtendedDeviceConfigured(LogStoreInfo info)
	{
		ExtendedLogStoreInfo extLogStoreInfo=info.getExtLogStoreInfo();
		// Both the extended info and its ID array must be non-null. An empty array still returns
		// true, but then no format rows are added.
		if(extLogStoreInfo!=null && extLogStoreInfo.getExtLogFormatConfIDs()!=null)
		{
			return true;
		}
		return false;
	}

	protected void includeNewEvtSToreSourceFiles(List<EvtSourceFileDetails> sourceFiles,Object storeID, LogStoreInfo info) throws DataAccessException
	{
		DataObject configDO = info.getConfigDO();
		// deviceInfo is dereferenced without a null check, so it must be set before this runs.
		JSONObject deviceInfo = info.getDeviceInfo();
		for(EvtSourceFileDetails sourceFile: sourceFiles)
		{
			Row row = new Row("ELAEVTSourceFileConfig");
			row.set("STORE_ID", storeID);
			row.set("SOURCE_FILE", sourceFile.getSourceFile());
			// When HISTORY_TIME_PERIOD is "ALL", LASTMSGTIME is left unset. Otherwise the historic
			// type computes the start time from HISTORY_TIME_PERIOD_VALUE, which defaults to 1. A
			// missing key gives "", which is not "ALL", and the type then falls back to CURRENT.
			if(!deviceInfo.optString("HISTORY_TIME_PERIOD").equals("ALL")) {
				HistoricCollectionType historicCollectionType = HistoricCollectionType.getType(deviceInfo.optString("HISTORY_TIME_PERIOD", "CURRENT"));
				row.set("LASTMSGTIME", historicCollectionType.getInitialLastMessageTime(deviceInfo.optInt("HISTORY_TIME_PERIOD_VALUE", 1)));
			}
			// Reading of each source starts at record 0.
			row.set("RECORD_ID", 0L);
			configDO.addRow(row);

			// Both calls pass the SOURCE_FILE_ID read back from the row after addRow, so filter
			// rows are linked to this source. They pass a null queryDo, so every filter becomes a
			// new row.
			includeNewProvideConfig(configDO, row.get("SOURCE_FILE_ID"),sourceFile,null);
			includeNewEventIDConfig(configDO,row.get("SOURCE_FILE_ID"),sourceFile,null);

		}
	}

	protected void includeNewProvideConfig(DataObject dobj, Object sourceFileID,EvtSourceFileDetails sourceFile,DataObject queryDo) throws DataAccessException
	{
		List<EvtProviderConfig> providerDetails=sourceFile.getProviderDetails();
		if(providerDetails!=null && providerDetails.size()>0)
		{
			for(EvtProviderConfig provider: providerDetails)
			{
				Row row = null;
				// With a queryDo, a provider already stored for this source file and name is
				// skipped. Without one, every list entry becomes a row, so duplicate names in the
				// list produce duplicate rows.
				if(queryDo != null)
				{
					Criteria criteria = new Criteria(Column.getColumn("ELAEVTLogProviderConfig", "SOURCE_FILE_ID"), sourceFileID, 0);
					criteria = criteria.and(new Criteria(Column.getColumn("ELAEVTLogProviderConfig", "PROVIDER_NAME"), provider.getProviderName(), 0));
					row = queryDo.getRow("ELAEVTLogProviderConfig", criteria);
				}

				if(row == null)
				{
					row = new Row("ELAEVTLogProviderConfig");
					row.set("SOURCE_FILE_ID", sourceFileID);
					row.set("PROVIDER_NAME", provider.getProviderName());
					row.set("CONDN_CRITERIA",provider.getCondn());
					dobj.addRow(row);
				}
			}
		}
	}

	protected void includeNewEventIDConfig(DataObject dobj, Object sourceFileID,EvtSourceFileDetails sourceFile,DataObject queryDo) throws DataAccessException
	{
		List<EvtEventIDConfig> eventidDetails=sourceFile.getEventIDDetails();
		if(eventidDetails!=null && eventidDetails.size()>0)
		{
			for(EvtEventIDConfig eventid: eventidDetails)
			{
				Row row = null;
				// Same rule as for providers: an existing row for this source file and event ID is
				// skipped only when a queryDo is given.
				if(queryDo != null)
				{
					Criteria criteria = new Criteria(Column.getColumn("ELAEVTLogEventIDConfig", "SOURCE_FILE_ID"), sourceFileID, 0);
					criteria = criteria.and(new Criteria(Column.getColumn("ELAEVTLogEventIDConfig", "EVENT_ID"), eventid.getEventID(), 0));
					row = queryDo.getRow("ELAEVTLogEventIDConfig", criteria);
				}
				if(row == null)
				{
					row = new Row("ELAEVTLogEventIDConfig");
					row.set("SOURCE_FILE_ID", sourceFileID);
					row.set("EVENT_ID", eventid.getEventID());
					row.set("CONDN_CRITERIA", eventid.getCondn());
					dobj.addRow(row);
				}
			}
		}
	}

	protected Object includeNewEvtStoreConfig(LogStoreInfo info, DataObject dobj) throws DataAccessException
	{
		Row row = new Row("ELAEventLogStoreConfig");
		// The store's STORE_ID is taken from the collection's COLLECTION_CONFIG_ID, so the
		// ELAConfiguredLogCollection row must already be in dobj.
		row.set("STORE_ID", dobj.getFirstValue("ELAConfiguredLogCollection","COLLECTION_CONFIG_ID"));
		row.set("ISDEFAULT", info.isDefault());
		row.set("PRIORITY",info.getPriority());
		dobj.addRow(row);
		// The caller uses this value as STORE_ID in the source file and extended format rows.
		return row.get("STORE_ID");
	}
}
