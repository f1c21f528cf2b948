/*
 * Configures log stores for extended syslog applications by reusing a parent syslog store, through
 * one lazily created instance. When the request carries extended store info with a parent store
 * ID, includeParentConfig starts from an empty DataObject instead of the superclass config.
 * includeConfigInfo then adds an ELASysLogStoreConfig row for that parent store only if none
 * exists yet. Any failure in either step is rethrown as status code 7427.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.syslog.SysLogStoreHandler;
import com.calvodex.itsf.common.util.PersistenceHandler;

public class ExtendedSyslogFormatLogStoreHandler extends SysLogStoreHandler {

	/**
	 * Created on the first call to getInstance; that method is synchronized, so concurrent first
	 * calls still produce a single instance.
	 */
	private static ExtendedSyslogFormatLogStoreHandler instance = null;
	
	/**
	 * Private, so the only way to obtain the handler is getInstance.
	 */
	private ExtendedSyslogFormatLogStoreHandler() {
	}
	
	public static synchronized ExtendedSyslogFormatLogStoreHandler getInstance() {
		if(instance == null)
	    {
			instance = new ExtendedSyslogFormatLogStoreHandler();
	    }
		return instance;
	}
	
	@Override
	protected boolean includeParentConfig(LogStoreInfo storeInfo) throws BaseStatusCode {
		try {
			// With a parent store ID present, the superclass config is skipped and a fresh empty
			// DataObject is set; otherwise the superclass builds the config.
			if(checkSyslogConfigured(storeInfo)) {
				DataObject dObj = PersistenceHandler.getPersistence().constructDataObject();
				storeInfo.setConfigDO(dObj);
			}else {
				super.includeParentConfig(storeInfo);
			}
		}catch(Exception exp) {
			// Every exception, including a BaseStatusCode thrown by the superclass, is replaced by
			// code 7427, so callers see only that code.
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		return true;
	}
	
	@Override
	public boolean includeConfigInfo(LogStoreInfo info) throws BaseStatusCode {
		try {
			// A device that sets ENABLE_SYSLOG to false gets no syslog row; a missing key counts
			// as true.
			if(!info.getDeviceInfo().optBoolean("ENABLE_SYSLOG", true)) {
				return true;
			}
			
			DataObject configDO = info.getConfigDO();
			/** Check if syslog already configured**/
			Long storeID = info.getExtLogStoreInfo().getParentStoreID();
			Criteria criteria = new Criteria(Column.getColumn("ELASysLogStoreConfig", "STORE_ID"), storeID, QueryConstants.EQUAL);
			// The count check keeps one ELASysLogStoreConfig row per parent store: if a row
			// exists, nothing is added and its stored priority is left as it is. A null configDO
			// or extended info fails here and surfaces as 7427.
			if (ImplProvider.getDBUtilImpl().getCountInt("ELASysLogStoreConfig", criteria) <= 0) {
				Row row = new Row("ELASysLogStoreConfig");
				row.set("STORE_ID", storeID);
				row.set("PRIORITY", info.getPriority());
				configDO.addRow(row);
			}
		}catch(Exception exp) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		return true;
	}
	
	/**
	 * True only when extended info exists and carries a non-null parent store ID.
	 */
	private boolean checkSyslogConfigured(LogStoreInfo storeInfo) {
		ExtendedLogStoreInfo extLogStoreInfo = storeInfo.getExtLogStoreInfo();
		if(extLogStoreInfo != null) {
			return extLogStoreInfo.getParentStoreID() != null;
		}
		return false;
	}
}
