/*
 * Handles syslog log stores. A single shared instance fills in the default native collector when
 * none is set. On includeConfigInfo it appends an ELASysLogStoreConfig row to the configuration
 * DataObject carried by the LogStoreInfo. That row reuses the COLLECTION_CONFIG_ID of the
 * ELAConfiguredLogCollection row, so that row must already be in the DataObject. enable, disable,
 * update and delete do nothing and return false.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.syslog;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.BaseLogStoreImpl;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;

public class SysLogStoreHandler extends BaseLogStoreImpl
{
	private static SysLogStoreHandler instance = null;

	/**
	 * Protected so that subclasses can extend this handler, while other callers go through
	 * getInstance.
	 */
	protected SysLogStoreHandler()
	{
	}

	public static synchronized SysLogStoreHandler getInstance()
	{
		if (instance == null)
		{
			instance = new SysLogStoreHandler();
		}

		return instance;
	}

	@Override
	public boolean validateCollectorID(LogStoreInfo info)
	{
		// A collector ID supplied by the caller is kept; only a null one is replaced.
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
			DataObject configDO = info.getConfigDO();
			includeNewsyslogSToreConfig(configDO, info, info.getLogCollectorID());
		}
		catch (Exception exp)
		{
			// Any failure, including a missing ELAConfiguredLogCollection row, is reported as
			// status code 7427, and the original exception is dropped.
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		
		return true;
	}
	
	protected void includeNewsyslogSToreConfig(DataObject dobj, LogStoreInfo info, Long collectorID) throws DataAccessException
	{
		Row row = new Row("ELASysLogStoreConfig");
		// The store row shares its key with the collection configuration row already in the same
		// DataObject.
		row.set("STORE_ID", dobj.getFirstValue("ELAConfiguredLogCollection","COLLECTION_CONFIG_ID"));
		row.set("PRIORITY",info.getPriority());
		dobj.addRow(row);
	}
}
