/*
 * Handles the FIM kind of log store through one lazily created shared instance.
 * validateCollectorID demands a collector ID: it logs at SEVERE and throws status code 12311 when
 * the ID is null. enable, disable, update and delete do nothing and return false.
 * includeConfigInfo writes nothing and reports success.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.fim;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.BaseLogStoreImpl;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FIMLogStoreHandler extends BaseLogStoreImpl{
	
	private static FIMLogStoreHandler instance = null;
	
	private FIMLogStoreHandler(){
		//Singleton
	}
	
	 /**
	  * The method is synchronized so that concurrent first calls still create only one instance.
	  */
	 public static synchronized FIMLogStoreHandler getInstance() {
	        if (instance == null) {
	        	instance = new FIMLogStoreHandler();
	        }
	        return  instance;
     }

	private static final Logger LOGGER = Logger.getLogger(FIMLogStoreHandler.class.getName());

	@Override
	public boolean validateCollectorID(LogStoreInfo logStoreInfo) throws BaseStatusCode {
		// Throw error unless collector ID is specified.
		if(logStoreInfo.getLogCollectorID() != null) {
			return true;
		}
		else {
			LOGGER.log( Level.SEVERE, "Remore Collelctor not configured." );
			// No default collector is put in here. Callers must handle the thrown BaseStatusCode,
			// because this method never returns false.
			throw BaseStatusCode.getBaseStatusCode( 12311 );	
		}
		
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
		// No FIM-specific rows are added to the config DataObject and nothing is persisted, so
		// this step always succeeds.
		return true;
	}
	
	

}
