/*
 * Handles log stores of unknown type. A single shared instance assigns the default JDK collector
 * when the LogStoreInfo has none, and does nothing else. includeConfigInfo adds no rows and
 * reports success, while enable, disable, update and delete all return false.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.unknown;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.BaseLogStoreImpl;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;

public class UnknownLogStoreHandler extends BaseLogStoreImpl
{
	private static UnknownLogStoreHandler instance = null;

	private UnknownLogStoreHandler()
	{
	}

	public static synchronized UnknownLogStoreHandler getInstance()
	{
		if (instance == null)
		{
			instance = new UnknownLogStoreHandler();
		}

		return instance;
	}

	@Override
	public boolean validateCollectorID(LogStoreInfo info) throws BaseStatusCode
	{
		if (info.getLogCollectorID() == null)
		{
			// Syslog and Windows stores default to the native collector; this type defaults to the
			// JDK collector instead.
			info.setLogCollectorID(LCCommonDataProvider.getDefaultJDKCollectorID());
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
	public boolean includeConfigInfo(LogStoreInfo info)
	{
		// Nothing is added to the configuration DataObject for this type.
		return true;
	}
}
