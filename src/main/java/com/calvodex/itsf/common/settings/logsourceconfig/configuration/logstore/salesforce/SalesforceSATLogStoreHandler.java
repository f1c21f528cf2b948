/*
 * Supplies the Salesforce Setup Audit Trail flavour of the Salesforce log store handler. A single
 * shared instance reports the collector class by canonical name, the file reader prefix and the
 * log format, and builds the store configuration rows. getStoreConfigDataObject pairs a key array
 * with a value array by position and passes both to LogStoreUtil, so the two arrays must keep the
 * same length and order.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.salesforce;

import com.adventnet.persistence.DataObject;
import com.calvodex.itsf.common.logcollection.salesforce.satlog.SalesforceSATLogCollector;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;

public class SalesforceSATLogStoreHandler extends SalesforceLogStoreHandler
{
	/**
	 * Created lazily by getInstance, which is synchronized so that concurrent first calls cannot
	 * create two instances.
	 */
	private static SalesforceSATLogStoreHandler instance = null;

	private static final String FILE_READER_PREFIX = "SalesforceSATLogFileReader";

	private SalesforceSATLogStoreHandler()
	{
	}

	public static synchronized SalesforceSATLogStoreHandler getInstance()
	{
		if (instance == null)
		{
			instance = new SalesforceSATLogStoreHandler();
		}

		return instance;
	}
	
	@Override
	public String getLogCollector()
	{
		return (SalesforceSATLogCollector.class.getCanonicalName());
	}
	
	@Override
	public String getFileReaderPrefix()
	{
		return FILE_READER_PREFIX;
	}
	
	@Override
	public DataObject getStoreConfigDataObject(long collectionConfigID, String hostID, long fileReaderID, String cloudAccountUID, String cloudAccountName) throws Exception
	{
		// Configure log store
		String[] keys = { "HOST_ID", "DATASOURCE_TYPE", "CLOUD_ACCOUNT_UID", "FILE_READER_UID", "INTERVAL", "LAST_READ_TIME", "SOURCE" };
		// Each value belongs to the key at the same index. INTERVAL is fixed at 10, and
		// LAST_READ_TIME starts at the current epoch milliseconds. SOURCE joins the account name
		// and the type, so "prod" gives "prod-Salesforce Setup Audit Trail", and a null name gives
		// "null-Salesforce Setup Audit Trail".
		Object[] values = { hostID, "Salesforce Setup Audit Trail", cloudAccountUID, fileReaderID, 10, System.currentTimeMillis(), cloudAccountName + "-" + "Salesforce Setup Audit Trail" };
		DataObject doStore = LogStoreUtil.constructStoreConfigDataObject(collectionConfigID, keys, values);

		return doStore;
	}
	
	@Override
	public LogFormats getLogFormat()
	{
		return LogFormats.SALESFORCE_SAT_LOG;
	}

}
