/*
 * Looks up and updates log-store configuration for devices, with each device-level query driven
 * through the same three tables: ELAConfiguredLogFormats holds a row per device and log format,
 * ELAConfiguredLogCollection links each of those rows by FORMAT_CONFIG_ID to a collection config
 * and a collector, and ELAEventLogStoreConfig holds per-store settings keyed by STORE_ID equal to
 * COLLECTION_CONFIG_ID. The lookup methods build a query over some of these joins, filter by
 * device and format, and copy one column of the result rows into an array. The event collection
 * mode methods write or read EVT_COLL_MODE on default stores only, and switching to real time also
 * clears the scan schedule in HostDetails. The trailing store parameter methods delegate to
 * ConfigParamsUtil with the ITSStoreConfigParams table keyed by COLLECTION_CONFIG_ID.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider.EventCollectionMode;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.ConfigParamsUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogStoreUtil {
	
	private static final Logger LOGGER = Logger.getLogger(LogStoreUtil.class.getName());
	
	/**
	 * The three database log formats that make up the extended format set;
	 * getExtLogFormatConfigIDs and checkExtendedDeviceConfigured both filter FORMAT_ID against
	 * this array with an IN criteria.
	 */
	private static Long[] extendendFormatIDs = new Long[]{LogFormats.MSSQL.getFormatID(),LogFormats.ORACLE.getFormatID(),LogFormats.MYSQL.getFormatID()};
	/**
	 * Returns the collection config ID for the given devices log format
	 * @param devID
	 * @param formatID
	 * @return
	 */
	public static Long getParentLogStoreID(Long devID,Long formatID){
		// Every exception, including a failed query or a failed cast, is logged as severe and
		// turns into a null result, so callers cannot tell an error apart from a missing
		// configuration.
		try {
			SelectQueryImpl query= new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
			query.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
			Join join= new Join("ELAConfiguredLogCollection","ELAConfiguredLogFormats",new String[] {"FORMAT_CONFIG_ID"},new String[] {"FORMAT_CONFIG_ID"} , Join.INNER_JOIN);
			query.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
			query.addJoin(join);
			Criteria criteria= new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), formatID, QueryConstants.EQUAL);
			criteria=criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), devID, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			DataObject dobj=PersistenceHandler.getPersistence().get(query);
			// Only the first joined collection row is read, so if the device and format pair has
			// several collection rows the one returned depends on row order in the DataObject.
			return (Long) dobj.getFirstValue("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,e.getMessage(),e);
		}
		return null;
	}

	/**
	 * Returns the ELAConfiguredLogFormats . FROMAT_CONFIG_IDS for the given deviceID
	 * @param devID
	 * @return
	 * @throws DataAccessException
	 */
	public static Long[]  getLogFormatConfigIDs(Long devID,boolean skipIft) throws DataAccessException {
		// Passing null as the format list means no FORMAT_ID filter is added, so every format
		// configured for the device is returned, minus the FIM format when skipIft is true.
		return getLogFormatConfigIDs(devID, null,skipIft);

	}

	
	/**
	 * To get the configured formats in ELAConfiguredLogFormats for the given device ID
	 * @param devID
	 * @return
	 * @throws DataAccessException
	 */
	public static Long[] getConfiguredFormatIDs(Long devID) throws DataAccessException{
		// Despite sitting beside the config ID lookups, this method returns FORMAT_ID values, the
		// format types configured on the device, not FORMAT_CONFIG_ID row keys.
		SelectQueryImpl query= new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
		query.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
		Criteria criteria= new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), devID, QueryConstants.EQUAL);
		query.setCriteria(criteria);
		Long[] logFormatIds=null;
		DataObject dobj= PersistenceHandler.getPersistence().get(query);
		// The result stays null, not an empty array, when the DataObject is null or holds no
		// ELAConfiguredLogFormats table, so callers must null check before reading its length.
		if(dobj!=null&&dobj.containsTable("ELAConfiguredLogFormats")){
			// The array is sized to the row count before filling, so count ends exactly at the
			// last slot once the iterator is exhausted.
			logFormatIds=new Long[dobj.size("ELAConfiguredLogFormats")];
			Iterator<?> itr = dobj.getRows("ELAConfiguredLogFormats");
			int count = 0;
			while(itr.hasNext())
			{
				Row row = (Row)itr.next();
				logFormatIds[count++] =  (Long) row.get("FORMAT_ID");
			}
		}
		return logFormatIds;
	}
	
	/**
	 * Returns the ELAConfiguredLogFormats . FROMAT_CONFIG_IDS for the given deviceID for extended logformat Ids
	 * @param devID
	 * @return
	 * @throws DataAccessException
	 */
	public static Long[]  getExtLogFormatConfigIDs(Long devID) throws DataAccessException {

		// Always skips the FIM format as well; since that format is not one of the three extended
		// formats, the extra NOT_EQUAL criteria does not change which rows match.
		return  getLogFormatConfigIDs(devID, extendendFormatIDs,true);
	}

	/**
	 * Returns the List containing the CollectionConfigID for the given deviceID using the given FormatID
	 * @param devID
	 * @param formatID
	 * @return
	 * @throws DataAccessException
	 */
	public static Long[]  getLogStoreIDs(Long[] devID,Long formatID) throws DataAccessException {
		// Same join as getParentLogStoreID, but the device filter is an IN over an array, so one
		// call collects the store IDs of many devices for a single format.
		SelectQueryImpl query= new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
		query.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
		Join join= new Join("ELAConfiguredLogCollection","ELAConfiguredLogFormats",new String[] {"FORMAT_CONFIG_ID"},new String[] {"FORMAT_CONFIG_ID"} , Join.INNER_JOIN);
		query.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
		query.addJoin(join);
		Criteria criteria= new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), formatID, QueryConstants.EQUAL);
		criteria=criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), devID, QueryConstants.IN));
		query.setCriteria(criteria);
		Long[] logStoreIds=null;
		DataObject dobj= PersistenceHandler.getPersistence().get(query);
		// The presence check is on ELAConfiguredLogCollection because the collection rows are the
		// ones read; with no match the method returns null rather than an empty array.
		if(dobj!=null&&dobj.containsTable("ELAConfiguredLogCollection")){
			logStoreIds=new Long[dobj.size("ELAConfiguredLogCollection")];
			Iterator<?> itr = dobj.getRows("ELAConfiguredLogCollection");
			int count = 0;
			while(itr.hasNext())
			{
				Row row = (Row)itr.next();
				logStoreIds[count++] =  (Long) row.get("COLLECTION_CONFIG_ID");
			}
		}
		return logStoreIds;
	}
	
	/**
	 * Returns the log format configIDs under the given deviceID
	 * @param devID
	 * @param formatIDs
	 * @return
	 * @throws DataAccessException
	 */
	public static Long[] getLogFormatConfigIDs(Long devID , Long[] formatIDs , boolean skipIft) throws DataAccessException{
		Long[] formatConfigIDs = null;
		SelectQueryImpl query= new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
		query.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
		Criteria criteria= new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), devID, QueryConstants.EQUAL);
		// Each optional filter is ANDed on. For example devID 5 with the extended format array and
		// skipIft true matches rows where DEVICE_ID is 5, FORMAT_ID is one of the three database
		// formats, and FORMAT_ID is not FIM.
		if(formatIDs != null){
			criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), formatIDs, QueryConstants.IN));
		}
		if(skipIft){
			criteria = criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), LogFormats.FIM.getFormatID(), QueryConstants.NOT_EQUAL));
		}
		query.setCriteria(criteria);
		DataObject dobj = PersistenceHandler.getPersistence().get(query);
		if (dobj != null && dobj.containsTable("ELAConfiguredLogFormats")) {
			formatConfigIDs = new Long[dobj.size("ELAConfiguredLogFormats")];
			Iterator<?> itr = dobj.getRows("ELAConfiguredLogFormats");
			int count = 0;
			while(itr.hasNext())
			{
				Row row = (Row)itr.next();
				// FORMAT_CONFIG_ID is the key that ELAConfiguredLogCollection joins on, so these
				// values are what getLogStoreCollIDs expects as input.
				formatConfigIDs[count++] =  (Long) row.get("FORMAT_CONFIG_ID");
			}
		}
		return formatConfigIDs;
	}
	
	/**
	 * This method checks whether the given device has been configured with any of the extended logformats
	 * @param devID
	 * @return
	 * @throws DataAccessException
	 */
	public static boolean checkExtendedDeviceConfigured(Long devID) throws DataAccessException {
		Criteria criteria= new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), extendendFormatIDs, QueryConstants.IN);
		criteria=criteria.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), devID, QueryConstants.EQUAL));
		// Counts the matching rows instead of fetching them; any count above zero means at least
		// one extended format is configured on the device.
		return ImplProvider.getDBUtilImpl().getCountInt("ELAConfiguredLogFormats", criteria)>0 ;
	}

	/**
	 * Returns the Ids of the configured collectors for the given collectionConfigIds
	 * @param colConfigIds
	 * @return
	 * @throws DataAccessException 
	 */
	public static Long[] getLogStoreCollIDs(Long ...colConfigIds) throws DataAccessException{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
		// The IN filter is on FORMAT_CONFIG_ID, so the varargs values are matched as format config
		// IDs, such as those returned by getLogFormatConfigIDs, not as COLLECTION_CONFIG_ID
		// values.
		sq.setCriteria(new Criteria(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"), colConfigIds, QueryConstants.IN));
		sq.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
		DataObject dObj = PersistenceHandler.getPersistence().get(sq);
		// The collector ID column is extracted by ITSFDBUtil, so the empty and duplicate handling
		// of the returned array is decided there rather than here.
		return ITSFDBUtil.collectIDListfromDO(dObj, "ELAConfiguredLogCollection", "COLLECTOR_ID");
	}

	/**
	 * Returns all the configured collector IDs for the given device ID
	 * @param devID
	 * @return
	 * @throws DataAccessException
	 */
	public static Long[] getConfiguredCollectors(Long devID) throws DataAccessException{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
		// The inner join keeps only formats that have a collection row, so formats configured on
		// the device without a collection add no collector IDs.
		sq.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[] {"FORMAT_CONFIG_ID"}, new String[] {"FORMAT_CONFIG_ID"}, Join.INNER_JOIN));
		sq.setCriteria(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), devID, QueryConstants.EQUAL));
		sq.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
		DataObject dObj = PersistenceHandler.getPersistence().get(sq);
		return ITSFDBUtil.collectIDListfromDO(dObj, "ELAConfiguredLogCollection", "COLLECTOR_ID");
	}

	/**
	 * Gets the query object for source file config views/tables
	 * 
	 * @return SelectQuery object
	 */
	public static SelectQuery getSourceFileQuery() {
		// The query has no select columns or criteria yet; callers add their own before running
		// it.
		SelectQuery selectQuery = new SelectQueryImpl(
				Table.getTable("ELAEVTSourceFileConfig"));

		// Both joins are left joins, so a source file with no log provider rows or no event ID
		// rows still appears in the result.
		selectQuery.addJoin(new Join("ELAEVTSourceFileConfig",
				"ELAEVTLogProviderConfig", new String[] { "SOURCE_FILE_ID" },
				new String[] { "SOURCE_FILE_ID" }, Join.LEFT_JOIN));

		selectQuery.addJoin(new Join("ELAEVTSourceFileConfig",
				"ELAEVTLogEventIDConfig", new String[] { "SOURCE_FILE_ID" },
				new String[] { "SOURCE_FILE_ID" }, Join.LEFT_JOIN));

		return selectQuery;
	}
	
	/**
	 * Gets the collection config id for any of the hosts mapped under this deviceId
	 * 
	 * @param deviceId
	 * @return
	 */
	public static Long getCollectionConfigHostId(Long deviceId) {
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));

		// Filters Hosts on HOST_ID, so the device ID passed in is treated as a host ID.
		Criteria criteria = new Criteria(new Column("Hosts", "HOST_ID"),
				deviceId, QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);
		
		selectQuery.addSelectColumn(new Column("ELAConfiguredLogCollection",
				"*"));
		
		// The left joins let the query succeed for a host with no configured formats or no
		// collection, in which case no collection row comes back.
		Join join1 = new Join("Hosts", "ELAConfiguredLogFormats",
				new String[] { "HOST_ID" }, new String[] { "DEVICE_ID" },
				Join.LEFT_JOIN);
		
		Join join2 = new Join("ELAConfiguredLogFormats",
				"ELAConfiguredLogCollection",
				new String[] { "FORMAT_CONFIG_ID" },
				new String[] { "FORMAT_CONFIG_ID" }, Join.LEFT_JOIN);

		selectQuery.addJoin(join1);
		selectQuery.addJoin(join2);
		
		try{
			// getRow returns a single ELAConfiguredLogCollection row, so if the host has several
			// collections only one ID is returned.
			Row row = PersistenceHandler.getPersistence().get(selectQuery)
					.getRow("ELAConfiguredLogCollection");
			// A null row means no collection is configured for the host, and null is returned for
			// that case as for a data access failure.
			if(row == null){
				return null;
			}
			return (Long)row.get("COLLECTION_CONFIG_ID");
		}catch(DataAccessException e){
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		return null;

	}
	
	/**
	 * Allows to update the event collection mode in ELAEventLogStoreConfig table
	 * @param collMode
	 * @param deviceIDs
	 * @throws DataAccessException
	 */
	public static void updateEventCollectionMode(
			EventCollectionMode collMode, Long[] deviceIDs)
					throws DataAccessException {
		UpdateQuery query = new UpdateQueryImpl("ELAEventLogStoreConfig");
		// UpdateQuery joins reach from the store settings to the device column: STORE_ID matches
		// COLLECTION_CONFIG_ID, and FORMAT_CONFIG_ID links the collection to its format row.
		query.addJoin(new Join("ELAEventLogStoreConfig",
				"ELAConfiguredLogCollection", new String[] { "STORE_ID" },
				new String[] { "COLLECTION_CONFIG_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("ELAConfiguredLogCollection",
				"ELAConfiguredLogFormats", new String[] { "FORMAT_CONFIG_ID" },
				new String[] { "FORMAT_CONFIG_ID" }, Join.INNER_JOIN));

		Criteria criteria = new Criteria(Column.getColumn(
				"ELAConfiguredLogFormats", "DEVICE_ID"), deviceIDs,
				QueryConstants.IN);
		// Only stores with ISDEFAULT true are changed; the variable name says this is meant to
		// leave the FIM log store untouched.
		Criteria avoidFIMLogStore = new Criteria(Column.getColumn(
				"ELAEventLogStoreConfig", "ISDEFAULT"), true, QueryConstants.EQUAL);
		
		query.setCriteria(criteria.and(avoidFIMLogStore));

		query.setUpdateColumn("EVT_COLL_MODE", collMode.getValue());
		// The mode is written for all listed devices in one statement; unlike the single device
		// overload, this one does not check the real-time device limit before writing.
		PersistenceHandler.getPersistenceLite().update(query);

		// The scan schedule reset runs only after the mode update, so if that update throws,
		// HostDetails is left unchanged.
		if (collMode.equals(LCCommonDataProvider.EventCollectionMode.REALTIME)) {
			updateLiveDeviceDetails(deviceIDs);
		}

	}

	/**
	 * Allows to update the event collection mode for the collection config under
	 * certain collector and deviceid specified.
	 * @param collMode
	 * @param deviceID
	 * @param collectorID
	 * @throws Exception
	 */
	public static void updateEventCollectionMode(
			EventCollectionMode collMode, Long deviceID,Long collectorID)
					throws Exception {
	    
	    // For real time, the device limit is checked first; if adding this device would exceed it,
	    // the method returns without changing the mode or HostDetails and without reporting
	    // anything.
	    if(collMode.equals(LCCommonDataProvider.EventCollectionMode.REALTIME)) {
            if (!DeviceUtil.IsNumOfRealTimeDevicesInLimit(new Long[] { deviceID })) {
                return;
            }

            // Here the HostDetails reset comes before the mode update, the reverse order of the
            // array overload, so a failing mode update leaves the schedule already cleared.
            updateLiveDeviceDetails(new Long[] { deviceID });
        }
		
		UpdateQuery query = new UpdateQueryImpl("ELAEventLogStoreConfig");
		query.addJoin(new Join("ELAEventLogStoreConfig",
				"ELAConfiguredLogCollection", new String[] { "STORE_ID" },
				new String[] { "COLLECTION_CONFIG_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("ELAConfiguredLogCollection",
				"ELAConfiguredLogFormats", new String[] { "FORMAT_CONFIG_ID" },
				new String[] { "FORMAT_CONFIG_ID" }, Join.INNER_JOIN));

		// The collectorID parameter is not used in this query, so the mode is set on every default
		// store of the device whatever collector it belongs to.
		Criteria criteria = new Criteria(Column.getColumn(
				"ELAConfiguredLogFormats", "DEVICE_ID"), deviceID,
				QueryConstants.EQUAL);
		Criteria avoidFIMLogStore = new Criteria(Column.getColumn(
				"ELAEventLogStoreConfig", "ISDEFAULT"), true, QueryConstants.EQUAL);
		
		query.setCriteria(criteria.and(avoidFIMLogStore));

		query.setUpdateColumn("EVT_COLL_MODE", collMode.getValue());
		PersistenceHandler.getPersistenceLite().update(query);

	}

	/**
	 * Gets the event collection mode 
	 * @param deviceID
	 * @return
	 * @throws Exception
	 */
	public static EventCollectionMode getEventCollectionMode(Long deviceID) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ELAEventLogStoreConfig"));
		query.addJoin(new Join("ELAEventLogStoreConfig",
				"ELAConfiguredLogCollection", new String[] { "STORE_ID" },
				new String[] { "COLLECTION_CONFIG_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("ELAConfiguredLogCollection",
				"ELAConfiguredLogFormats", new String[] { "FORMAT_CONFIG_ID" },
				new String[] { "FORMAT_CONFIG_ID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn(
				"ELAEventLogStoreConfig", "*"));
		Criteria criteria = new Criteria(Column.getColumn(
				"ELAConfiguredLogFormats", "DEVICE_ID"), deviceID,
				QueryConstants.EQUAL);
		// Reads from the same default store rows that the update methods write, so a read after an
		// update sees the mode just set.
		Criteria avoidFIMLogStore = new Criteria(Column.getColumn(
				"ELAEventLogStoreConfig", "ISDEFAULT"), true, QueryConstants.EQUAL);
		query.setCriteria(criteria.and(avoidFIMLogStore));

		DataObject dobj = PersistenceHandler.getPersistenceLite().get(query);
		// Takes EVT_COLL_MODE from the first matching store and maps the integer back to the enum;
		// with several default stores for the device only the first row decides.
		return EventCollectionMode.getEventCollectionMode(((Integer)dobj.getFirstValue("ELAEventLogStoreConfig", "EVT_COLL_MODE")));
	}

	/**
	 * Updates the HostDetails with the given set of hosts
	 * @param deviceIDs
	 * @throws DataAccessException
	 */
	public static void updateLiveDeviceDetails(Long[] deviceIDs) throws DataAccessException{
		// Clearing LAST_SCAN_TIME and NEXT_SCAN_TIME and setting MON_INTERVAL to 0 drops the
		// periodic scan schedule of the listed hosts, which the mode update methods do when a
		// device moves to real-time collection.
		UpdateQuery query = new UpdateQueryImpl("HostDetails");
		Criteria criteria = new Criteria(Column.getColumn("HostDetails","HOST_ID"),
				deviceIDs, QueryConstants.IN);
		query.setCriteria(criteria);
		query.setUpdateColumn("LAST_SCAN_TIME", null);
		query.setUpdateColumn("NEXT_SCAN_TIME", null);
		query.setUpdateColumn("MON_INTERVAL", 0);
		PersistenceHandler.getPersistenceLite().update(query);
	}
	
	////// Store Config parameters

	public static Object getStoreConfigParam(DataObject dataObject, String collectionConfigId, String paramName) throws DataAccessException{
		// Works on a DataObject the caller already holds, so many parameters can be read from one
		// fetch; the other overload does the fetch itself.
		return ConfigParamsUtil.getConfigParam("ITSStoreConfigParams", "COLLECTION_CONFIG_ID", dataObject, collectionConfigId, paramName);
	}
	
	public static Object getStoreConfigParam(String collectionConfigId, String paramName) throws DataAccessException{
		// Fetches every ITSStoreConfigParams row for the collection config ID and passes the
		// result to the DataObject overload for the lookup.
		DataObject dataObject = DBHandler.getPersistenceObject().get("ITSStoreConfigParams", 
				new Criteria(Column.getColumn("ITSStoreConfigParams", "COLLECTION_CONFIG_ID"), 
						collectionConfigId, QueryConstants.EQUAL));
		return getStoreConfigParam(dataObject, collectionConfigId, paramName);
	}
	
	public static void updateStoreConfigParam(String collectionConfigId, String[] paramNames,
			Object[] paramValues, boolean addParamIfAbsent) throws Exception{
		// The names and values arrays are passed as they stand, so they are expected to line up by
		// position; whether a name with no row is added depends on addParamIfAbsent.
		ConfigParamsUtil.updateConfigParam("ITSStoreConfigParams", "COLLECTION_CONFIG_ID", 
				collectionConfigId, paramNames, paramValues, addParamIfAbsent);
	}
	
	public static Criteria getStoreConfigParamCriteria(String[] paramNames, Object[] paramValues, int queryConstant){
		return ConfigParamsUtil.getConfigParamCriteria("ITSStoreConfigParams", paramNames, paramValues, queryConstant);
	}
	
	public static Criteria getStoreConfigParamCriteria(String paramName, Object paramValue){
		// Shortcut for a single name and value pair compared with EQUAL, wrapped in one-element
		// arrays for the array overload.
		return getStoreConfigParamCriteria(new String[]{paramName}, new Object[]{paramValue}, QueryConstants.EQUAL);
	}

	public static SelectQueryImpl getStoreConfigQuery(){
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));

		selectQuery.addJoin(new Join("ELAConfiguredLogFormats", "ELAConfiguredLogCollection", new String[]{"FORMAT_CONFIG_ID"}, new String[]{"FORMAT_CONFIG_ID"}, Join.INNER_JOIN));
		// Both joins are inner joins, so only formats that have a collection with at least one
		// store parameter row appear in the result.
		selectQuery.addJoin(new Join("ELAConfiguredLogCollection", "ITSStoreConfigParams", new String[]{"COLLECTION_CONFIG_ID"}, new String[]{"COLLECTION_CONFIG_ID"}, Join.INNER_JOIN));

		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ITSStoreConfigParams", "*"));

		return selectQuery;
	}
	
	/**
	 * Builds a DataObject of parameter rows for the collection config ID through ConfigParamsUtil,
	 * with names and values paired by position.
	 */
	public static DataObject constructStoreConfigDataObject(Object collectionConfigId, String[] paramNames, Object[] paramValues) throws DataAccessException{
		return ConfigParamsUtil.getConfigDataObject("ITSStoreConfigParams", "COLLECTION_CONFIG_ID", 
				collectionConfigId, paramNames, paramValues);
	}
	
	public static DataObject getStoreConfigDataObject(String collectionConfigId) throws DataAccessException{
		// Same fetch as in getStoreConfigParam, returned directly so the caller can reuse it with
		// the DataObject overloads.
		return DBHandler.getPersistenceObject().get("ITSStoreConfigParams", 
				new Criteria(Column.getColumn("ITSStoreConfigParams", "COLLECTION_CONFIG_ID"), 
						collectionConfigId, QueryConstants.EQUAL));
	}
	
	public static List<Object> searchStoreConfig(DataObject dataObject, String paramName, String paramValue, String returnParam)
	        throws DataAccessException{
		// Searches the given DataObject for parameter rows where paramName has paramValue and
		// returns the values of returnParam; the matching itself is done in ConfigParamsUtil.
		return ConfigParamsUtil.searchConfig("ITSStoreConfigParams", dataObject, paramName, paramValue, returnParam);
	}
}
