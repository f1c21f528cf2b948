/*
 * Specializes the query processor for AS400 sources: each row gets host details and a parsed TIME,
 * and incrementer values seen in rows are tracked for the next run. During processing,
 * updateIncrementer fills two concurrent caches, one keyed by criteria and one by parameter
 * definitions, with the latest column values. onProcessCompleted then saves the criteria values,
 * derives a last-message time from a START_TIME parameter, empties both caches and reports status
 * through the POSTPROCESS callback. The host fields and date formatter are set up by the ID
 * constructor from the configuration's instrument.
 */
package com.calvodex.itsf.common.logcollection.dblog.processor;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.callback.CommonCallBack;
import com.calvodex.itsf.common.logcollection.dblog.configuration.DBLogConfiguration;
import com.calvodex.itsf.common.logcollection.dblog.constants.SQLConstants;
import com.calvodex.itsf.common.logcollection.dblog.mapper.DBQuery;
import com.calvodex.itsf.common.logcollection.dblog.query.dbLogBeans.IncrementerValueHolder;
import com.calvodex.itsf.common.logcollection.dblog.query.dbLogBeans.LogCriteria;
import com.calvodex.itsf.common.logcollection.dblog.query.dbLogBeans.ParamValues;
import com.calvodex.itsf.common.logcollection.dblog.utils.DBLogUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.common.Strings;

public class AS400QueryProcessor extends QueryProcessor {
    private static final Logger LOGGER = Logger.getLogger(DBLogUtil.class.getName());

    /**
     * Maps each incrementer criteria to a holder of the value read from the most recent row; it is
     * drained and persisted in onProcessCompleted.
     */
    private ConcurrentHashMap<LogCriteria, IncrementerValueHolder> criteriaValueCache = new ConcurrentHashMap<>();
    /**
     * Same role for incrementer parameter values; its entries are consumed by the START_TIME check
     * rather than saved directly.
     */
    private ConcurrentHashMap<ParamValues, IncrementerValueHolder> paramValueCache = new ConcurrentHashMap<ParamValues, IncrementerValueHolder>();
    private String dateFormat = null;
    private String deviceType,deviceName;

    private Long formatID,deviceId;
    private DateFormat simpleDateFormatter = null;

    public AS400QueryProcessor(DBLogConfiguration dbLogConfiguration) throws DataAccessException, BaseStatusCode {
        super(dbLogConfiguration);
    }

    /**
     * Resolves the instrument behind the configuration, then derives the format ID from its host
     * type, plus the device ID, type and name, which addApplicationDetails stamps on every row.
     */
    public AS400QueryProcessor(Long dbLogConfigurationID) throws DataAccessException, BaseStatusCode {
       super(dbLogConfigurationID);
       long instrumentID = DBLogUtil.getInstrumentId(dbLogConfigurationID);
       this.formatID = ITSFFormatUtil.getFormatId(DeviceUtil.getHostType(Long.valueOf(instrumentID)));
       this.deviceId = DBLogUtil.getDeviceIdFromInstrumentId(instrumentID);
       this.deviceType = DeviceUtil.getHostType(instrumentID);
       this.deviceName = DBLogUtil.getDeviceNameFromInstrumentId(instrumentID);
       // Parses TIME column strings and new START_TIME values; this pattern has a space between
       // date and time, unlike the stored incrementer layout used in
       // lastMsgTimeIncrementValueCheck.
       this.simpleDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Called for each row by processResultSet before indexing; it changes the given map and
     * returns that same map.
     */
    protected Hashtable<String, Object> addApplicationDetails(Hashtable<String,Object> map) {
        if(map.containsKey("TIME")) {
            try{
                Date dt = simpleDateFormatter.parse((String) map.get("TIME"));
                // Replaces the text with epoch milliseconds as a Long; if parsing fails, the
                // original string stays in the map and the error is logged.
                map.put("TIME", dt.getTime());
            }
            catch (ParseException e){
                LOGGER.log(Level.SEVERE,e.getMessage(),e);
            }
        }
        map.put("HOSTID", this.deviceId);
        map.put("FORMAT_ID", this.formatID);
        map.put("HOSTNAME",(String)this.deviceName);
        map.put("HOSTTYPE",deviceType);
        return map;
    }

    /**
     * Runs after each row has been indexed. Each row overwrites the holder's value, so at the end
     * of a run the caches hold the values from the last row read, and result ordering decides what
     * gets persisted.
     */
    protected void updateIncrementer(ResultSet rs, DBQuery query) {
        ArrayList<LogCriteria>  logCriteria = query.getCriterias();
        ArrayList<ParamValues>  paramValues = query.getParamValues();
        if(logCriteria != null) {
            for(LogCriteria criteria : logCriteria){
                if(criteria.getIsIncrementer()){
                    try {
                        if(criteriaValueCache.containsKey(criteria)){
                            // For an existing holder only the value changes; the IDs captured when
                            // the criteria was first seen are kept.
                            criteriaValueCache.get(criteria).setValue(rs.getString(criteria.getColumn())); // update the value buffered
                            continue;
                        }
                        // The first row for this criteria creates a holder that ties the criteria
                        // ID and configuration ID to the column value.
                        IncrementerValueHolder incrementerValueHolder = new IncrementerValueHolder(criteria.getCriteriaID(), configuration.getConfigurationID(),rs.getString(criteria.getColumn()),criteria.getIncrementerType());
                        criteriaValueCache.put(criteria, incrementerValueHolder);
                    } catch (SQLException e) {
                        // A failed column read skips only this criteria; the other criteria and
                        // the parameter loop still run.
                        LOGGER.log(Level.SEVERE,"Exception while updating cache for criteria-as400" + e);
                    }
                }
            }
        }
        if(paramValues!= null){
            for(ParamValues params : paramValues){
                if(params.getIncrementer()){
                    try {
                        if(paramValueCache.containsKey(params)){
                            paramValueCache.get(params).setValue(rs.getString(params.getColumn()));
                            continue;
                        }
                        IncrementerValueHolder incrementerValueHolder = new IncrementerValueHolder(params.getParamId(),configuration.getConfigurationID(),rs.getString(params.getColumn()), params.getIncrementerType());
                        paramValueCache.put(params,incrementerValueHolder);
                    } catch (SQLException e) {
                        LOGGER.log(Level.SEVERE,"Exception while updating cache for param value-as400" + e);
                    }
                }
            }
        }
    }

    /**
     * Receives true after all queries ran and false on a connection or query failure; in both
     * cases the caches are drained and the callback is fired.
     */
    public void onProcessCompleted(Boolean status){
        Hashtable<String,Object> map = new Hashtable<String,Object>();
        map.put("INSTRUMENT_ID",configuration.getInstrumentId());
        map.put("STATUS", status);
        for(Map.Entry<LogCriteria, IncrementerValueHolder> entry : criteriaValueCache.entrySet()){
            // Each criteria's last seen value is written as the current incrementer for this
            // configuration, then its entry is removed; ConcurrentHashMap's weakly consistent
            // iterators allow removal during iteration.
            DBLogUtil.saveOrUpdateCurrentIncrementerValue(entry.getValue().getCriteriaID(),configuration.getConfigurationID(),entry.getValue().getValue());
            criteriaValueCache.remove(entry.getKey());
        }

        for(Map.Entry<ParamValues, IncrementerValueHolder> entry : paramValueCache.entrySet()){
        	// Only a parameter aliased START_TIME yields a value, and if several do, the last one
        	// processed sets VALUE; other parameter entries are removed without being saved here.
        	String lastMsgTimeToBeUpdated = lastMsgTimeIncrementValueCheck(entry);
			if(!Strings.isNullOrEmpty(lastMsgTimeToBeUpdated)){
        		map.put("VALUE", lastMsgTimeToBeUpdated);
        	}
            paramValueCache.remove(entry.getKey());
        }
        // Clears anything added after the iteration passed it, so the next run starts with empty
        // caches.
        criteriaValueCache.clear();
        paramValueCache.clear();
        try{
            // The callback implementation is looked up by configuration ID and created through
            // ObjectFactory; any failure is logged and not rethrown.
            CommonCallBack callBack = (CommonCallBack)ObjectFactory.getInstance().getImpl(DBLogUtil.getCallBackClassFromCache(configuration.getConfigurationID()));
            CallBackArguments callBackArguments = new CallBackArguments();
            callBackArguments.put("OPERATION",SQLConstants.DBLogCommonCallBackOperation.POSTPROCESS);
            callBackArguments.put("VALUE",map);
            callBack.callBack(callBackArguments);
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE,e.getMessage(),e);
        }
    }
    /**
     * Compares the newly read START_TIME with the stored parameter value and keeps the later one,
     * returning it as epoch milliseconds in a string. Returns null for other aliases or when
     * parsing fails.
     */
    private	String lastMsgTimeIncrementValueCheck(Map.Entry<ParamValues, IncrementerValueHolder> entry) {
		if(entry.getKey().getAlias().equals("START_TIME")){
			try {
				Date newDate = simpleDateFormatter.parse(entry.getValue().getValue());
				// Stored values separate the parts with dashes and dots and carry milliseconds, a
				// different layout from the row value parsed just above.
				SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS");
				String exisValue = DBLogUtil.getParamValue(entry.getValue().getCriteriaID(),configuration.getConfigurationID());
				Date existingDate = dt1.parse(exisValue);
				if(existingDate != null){
					// Equal times do not count as newer, so the stored value is returned and
					// nothing is written.
					if(!existingDate.before(newDate)) {
						return String.valueOf(existingDate.getTime());
					}else {
						// stored value keeps six fractional digits, so the milliseconds are padded
						DBLogUtil.saveOrUpdateCurrentIncrementerValue(entry.getValue().getCriteriaID(),configuration.getConfigurationID(), dt1.format(newDate) + "000");
						return String.valueOf(newDate.getTime());
					}
				} else {
					return String.valueOf(newDate.getTime());
				}
			} catch (ParseException e) {
				// The exception is logged and the method falls through to null, so
				// onProcessCompleted puts no VALUE.
				LOGGER.log(Level.SEVERE,e.getMessage(),e);
			}
		}
		return null;
	}

}
