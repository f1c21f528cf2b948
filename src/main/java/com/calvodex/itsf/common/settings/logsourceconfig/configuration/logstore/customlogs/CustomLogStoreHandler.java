/*
 * Handles the custom-log kind of log store through one lazily created shared instance.
 * validateCollectorID fills in a default collector ID when none is given, and it never rejects
 * input. enable, disable, update and delete do nothing and return false. includeConfigInfo adds a
 * custom-store row to the log store's config DataObject and persists it, returning false if
 * anything fails.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.customlogs;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.BaseLogStoreImpl;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomLogStoreHandler extends BaseLogStoreImpl {
	
	private static CustomLogStoreHandler instance = null;
	
	private CustomLogStoreHandler() {
		//Singleton
	}
	
	 /**
	  * The method is synchronized so that first calls racing each other still create only one
	  * instance.
	  */
	 public static synchronized CustomLogStoreHandler getInstance() {
	        if (instance == null) {
	        	instance = new CustomLogStoreHandler();
	        }
	        return  instance;
	    }

	private static final Logger LOGGER = Logger.getLogger(CustomLogStoreHandler.class.getName());

	@Override
	public boolean validateCollectorID(LogStoreInfo logStoreInfo) throws BaseStatusCode {
		// No validation necessary
		
		if(logStoreInfo.getLogCollectorID() == null) {
			// A missing ID is filled in with the default JDK collector ID instead of being
			// rejected, so this check always returns true.
			logStoreInfo.setLogCollectorID(LCCommonDataProvider.getDefaultJDKCollectorID());
		}
		return true; 
	}
	
	
	@Override
	public boolean enable(LogStoreInfo logStoreInfo) throws BaseStatusCode {
		// NOOP
		return false;
	}

	@Override
	public boolean disable(LogStoreInfo logStoreInfo) throws BaseStatusCode {
		// NOOP
		return false;
	}

	@Override
	public boolean update(LogStoreInfo logStoreInfo) throws BaseStatusCode {
		// NOOP
		return false;
	}

	@Override
	public boolean delete(LogStoreInfo logStoreInfo) throws BaseStatusCode {
		// NOOP
		return false;
	}

	@Override
	public boolean includeConfigInfo(LogStoreInfo logStore) {
		boolean status = true;
		// Any exception from building the row or from persisting is caught and logged at INFO.
		// Callers learn of the failure only through the false return value.
		try {
			DataObject dobj = logStore.getConfigDO();
			includeNewCustomLogStoreConfig(dobj, logStore, logStore.getLogCollectorID());
			// The new row is added to the DataObject in memory before this call, and update then
			// writes that whole DataObject.
			PersistenceHandler.getPersistence().update(dobj);
		} catch (Exception exp) {
			status = false;
			LOGGER.log(Level.INFO, "Unable to create Logstore for syslog devices", exp);
		}
		return status;
	}
	
	private void includeNewCustomLogStoreConfig(DataObject dobj, LogStoreInfo logStore, Long collectorID) throws DataAccessException {
		Row row = new Row("ELACustomLogStoreConfig");
		// STORE_ID is copied from the first COLLECTION_CONFIG_ID in ELAConfiguredLogCollection
		// within the same DataObject. That collection row must therefore already be present when
		// this runs.
		row.set("STORE_ID", dobj.getFirstValue("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
		row.set("PRIORITY", logStore.getPriority());
		dobj.addRow(row);
		
	}
}
