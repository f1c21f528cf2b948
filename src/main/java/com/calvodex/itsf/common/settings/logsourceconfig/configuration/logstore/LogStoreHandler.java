/*
 * Static helpers that choose the LogStore handler for a device category and log format, build the
 * starting configured-collection DataObject for a store, and read or write the last collection
 * status kept in ELAConfiguredLogCollection. getLogStore resolves a null format to the device's
 * default, then tests device and format in a fixed order, with the syslog handler as the final
 * fallback. The two status methods share the table but key it differently: the read filters by
 * FORMAT_CONFIG_ID and the write by COLLECTION_CONFIG_ID.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.aws.CTLogStoreHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.aws.ELBLogStoreHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.aws.S3LogStoreHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.jdkapi.JDKAPILogStoreHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.m365.M365LogStoreHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.salesforce.SalesforceEventLogStoreHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.salesforce.SalesforceSATLogStoreHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.syslog.SysLogStoreHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.unknown.UnknownLogStoreHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.windows.WindowsLogStoreHandler;
import com.calvodex.itsf.common.threat.analytics.breach.configuration.logstore.ThreatBreachLogStoreHandler;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogStoreHandler {
	
	private static final Logger LOGGER = Logger.getLogger(LogStoreHandler.class.getName());
	
	/**
	 * Applies the same null-to-default rule as getLogStore; a null device with a null format
	 * throws NullPointerException.
	 */
	public static LogFormats getLogFormat(DeviceCategory device, LogFormats format){
		if(format == null){
			format = device.getDefaultLogFormat();
		}
		return format;
	}

	public static LogStore getLogStore(DeviceCategory device, LogFormats format) throws BaseStatusCode {
		try {
		    if(format == null){
			    format = device.getDefaultLogFormat();
		    }

		    // Branch order matters: a device that matches an earlier test never reaches later
		    // ones, so a Windows device with VCENTER format still gets a Windows handler.
		    if(device.equals(DeviceCategory.WINDOWS) || device.equals(DeviceCategory.EXTENDED_APPL_WINDOWS)) {
			    // Windows and extended-application Windows share this branch; an extended
			    // application format overrides the plain Windows handler.
			    if(format.isExtendedApplication()) {
					return ExtendedFormatLogStoreHandler.getInstance();
				}
		    	return WindowsLogStoreHandler.getInstance();
		    }else if(DeviceCategory.isSyslogDevice(device)) {
		    	return SysLogStoreHandler.getInstance();
		    }else if(device.equals(DeviceCategory.EXTENDED_APPL_SYSLOG)) {
		    	// An extended syslog device whose format is not an extended syslog application
		    	// falls back to the plain syslog handler.
		    	if(format.isExtendedSyslogApplication()) {
		    		return ExtendedSyslogFormatLogStoreHandler.getInstance();
		    	}
		    	return SysLogStoreHandler.getInstance();
		    }else if(format.equals(LogFormats.VCENTER) || format.equals(LogFormats.AS400)) {
		     	 return JDKAPILogStoreHandler.getInstance();
		    }else if(DeviceCategory.UNKNOWN.equals(device) || format.equals(LogFormats.UNKNOWN)){
		    	return UnknownLogStoreHandler.getInstance();
		    }else if (DeviceCategory.AWS.equals(device) && format.equals( LogFormats.AWS_CLOUD_TRAIL) ) {
		    	CTLogStoreHandler ctLogStoreHandler=null;
		    	// An implementation registered under CS_CT_LOG_STORE_HANDLER takes precedence; if
		    	// the factory returns null, the default instance is used. An object of another
		    	// type fails the cast and surfaces as 65535.
		    	ctLogStoreHandler = (CTLogStoreHandler)ObjectFactory.getInstance().getImpl("CS_CT_LOG_STORE_HANDLER");
		    	return ctLogStoreHandler == null? CTLogStoreHandler.getInstance() : ctLogStoreHandler;
		    }else if (DeviceCategory.AWS.equals(device) && format.equals( LogFormats.AWS_S3) ) {
		    	S3LogStoreHandler s3LogStoreHandler=null;
		    	// Same override lookup as the CloudTrail branch, under the CS_S3_LOG_STORE_HANDLER
		    	// key.
		    	s3LogStoreHandler = (S3LogStoreHandler)ObjectFactory.getInstance().getImpl("CS_S3_LOG_STORE_HANDLER");
		    	return s3LogStoreHandler==null?S3LogStoreHandler.getInstance() : s3LogStoreHandler;
		    }else if (DeviceCategory.AWS.equals(device) && (format.equals( LogFormats.AWS_ELB) || format.equals( LogFormats.AWS_ALB) || format.equals( LogFormats.AWS_NLB)) ) {
		    	return ELBLogStoreHandler.getInstance();
		    }else if(DeviceCategory.M365 == device) {
		    	return M365LogStoreHandler.getInstance();
		    }else if(DeviceCategory.SALESFORCE == device) {
		    	// Only SALESFORCE_SAT_LOG gets the SAT handler; any other Salesforce format gets
		    	// the event log handler.
		    	if(format == LogFormats.SALESFORCE_SAT_LOG) {
		    		return SalesforceSATLogStoreHandler.getInstance();
		    	}else {
		    		return SalesforceEventLogStoreHandler.getInstance();
		    	}
		    }else if(DeviceCategory.THREAT == device) {
		    	return ThreatBreachLogStoreHandler.getInstance();
		    }
		    // Any combination not matched above, such as AWS with a format other than CloudTrail,
		    // S3 or a load balancer, is treated as syslog.
		    return SysLogStoreHandler.getInstance();
	    }catch(Exception e) {
	    	LOGGER.warning("Exception occurred while getting LogStore : " + e.getMessage());
	    	throw BaseStatusCode.getBaseStatusCode(65535);
	    }
	}

	/**
	 * Builds a new DataObject with one ELAConfiguredLogCollection row linking the store's format
	 * config ID to its collector; nothing is written to the database here.
	 */
	public static DataObject initializeLogStoreConfigDO(LogStoreInfo info) throws DataAccessException {
		DataObject dobj = PersistenceHandler.getPersistence().constructDataObject();
		Row row = new Row("ELAConfiguredLogCollection");
		row.set("FORMAT_CONFIG_ID", info.getFormatConfigID());
		row.set("COLLECTOR_ID", info.getLogCollectorID());
		dobj.addRow(row);

		return dobj;
	}

	/**
	 * Returns null when no row matches, when the status column is empty, or when the lookup
	 * throws, so callers must treat null as no known status.
	 */
	public static LogCollectionStatus getLogCollectionStatus(Long storeID) {
		try {
			Integer status = null;
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
			query.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
			Criteria criteria = new Criteria(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"), storeID, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			DataObject dobj = PersistenceHandler.getPersistence().get(query);
			// If several rows share the FORMAT_CONFIG_ID, only the first row's status is read.
			status = (Integer) dobj.getFirstValue("ELAConfiguredLogCollection", "LAST_COLLECTION_STATUS");
			if (status == null) {
				return null;
			}

			return LogCollectionStatus.getStatus(status);
		} catch (Exception e) {
			// Failures are logged at INFO and not rethrown.
			LOGGER.log(Level.INFO, "Exception occurred while getting log collection status for store Id : " + storeID.toString() + " {0} ", e.getMessage());
			return null;
		}
	}
	
	/**
	 * Sets LAST_COLLECTION_STATUS on every ELAConfiguredLogCollection row whose
	 * COLLECTION_CONFIG_ID is among the stores found for the given devices and format; if no store
	 * is found, nothing is updated.
	 */
	public static void setLogCollectionStatus(Long deviceId[], String format, int status) throws DataAccessException {
		Long logStoreId[] = LogStoreUtil.getLogStoreIDs(deviceId, LogFormats.getFormat(format).getFormatID());
		// For the UNIX format, when no stores are found, the lookup is retried under the SYSLOG
		// format ID.
		if(logStoreId == null && LogFormats.getFormat(format).equals(LogFormats.UNIX)) {
			logStoreId = LogStoreUtil.getLogStoreIDs(deviceId, LogFormats.SYSLOG.getFormatID()); 
		}
		if (logStoreId != null) {
			UpdateQuery updateQuery = new UpdateQueryImpl("ELAConfiguredLogCollection");
			updateQuery.setUpdateColumn("LAST_COLLECTION_STATUS", status);
			updateQuery.setCriteria(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"), logStoreId, QueryConstants.IN));
			PersistenceHandler.getPersistence().update(updateQuery);
		}
	}
	
}
