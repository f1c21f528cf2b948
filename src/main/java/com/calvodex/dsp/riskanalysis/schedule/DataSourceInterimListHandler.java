/*
 * Manages the interim work lists that a risk-analysis scan schedule walks through. Each data
 * source has its own table of rows: file shares, MS SQL tables, and OneDrive, SharePoint and
 * Exchange entities. Readers build a Criteria from the execution schedule id, an optional status
 * and the source. They fetch rows while holding the lock object from InterimEntityListDBHandler
 * and turn each Row into a share name or a map of fields. When a caller supplies an entity's
 * children, the add methods add one not-started row per child through
 * InterimEntityListDBHandler.addEntity and then remove the parent with deleteEntity.
 * updateEntityExecutionFinished removes a finished entity with the same kind of string key, built
 * from data source, schedule id and, except for MS SQL tables, source id and full entity name. The
 * state readers infer YetToStart, InProgress or Completed from which rows remain.
 */
package com.calvodex.dsp.riskanalysis.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.riskanalysis.RAConstants.DataSource;
import com.calvodex.dsp.riskanalysis.component.server.shares.RASharesHandler;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every member is static and the logger is the only state; the one coordination point is that each
 * persistence get below synchronizes on the object returned by
 * InterimEntityListDBHandler.getDBLockObj().
 */
public class DataSourceInterimListHandler {
	
	/**
	 * Used only by deleteDisabledEntities; the other methods report failures with printStackTrace
	 * instead.
	 */
	private static Logger logger = Logger.getLogger("DataSourceInterimListHandler");

	/**
	 * Only file server shares have a reader here. For any other dataSource a new empty list is
	 * returned, so an empty result can mean either that nothing is left to scan or that the source
	 * is not handled. sourceId becomes the SOURCE_ID filter.
	 */
	public static ArrayList<String> getEntitiesForScan(Integer dataSource,Long scheduleId,Long sourceId,boolean isExecutionNotStarted) throws DataAccessException{
		if(dataSource==DataSource.FILE_SERVER_SHARE)
			return getWindowsSharesForScan(scheduleId,sourceId,isExecutionNotStarted);
		return new ArrayList<String>();		
	}
	
	/**
	 * Retrieves RAInterimShareList records on the basis of execution schedule id,source id and executions status
	 * @param scheduleId
	 * @param domainId
	 * @param isExecutionNotStarted
	 * @return
	 * @throws DataAccessException
	 */
	private static ArrayList<String> getWindowsSharesForScan(Long scheduleId,Long domainId,boolean isExecutionNotStarted) throws DataAccessException{
		// Conditions are ANDed: schedule and source always, and the not-started status only when
		// isExecutionNotStarted is true, so passing false returns this source's rows for the
		// schedule in every status.
		Criteria criteria=new Criteria(Column.getColumn("RAInterimShareList","EXECUTION_SCHEDULE_ID"),scheduleId,0);
		if(isExecutionNotStarted){
			criteria=criteria.and(new Criteria(Column.getColumn("RAInterimShareList","EXECUTION_STATUS"),RAExecutionHandler.EXECUTION_NOT_STARTED,0));
		}
		criteria=criteria.and(new Criteria(Column.getColumn("RAInterimShareList","SOURCE_ID"),domainId,0));
		DataObject shareListDO=null;
		// The fetch runs while holding the shared lock object, so it does not overlap other code
		// synchronized on that object; the iteration afterwards works on the fetched DataObject
		// outside the lock.
		synchronized (InterimEntityListDBHandler.getDBLockObj()) {
			shareListDO=(DataObject)CommonUtil.getPersistence().get("RAInterimShareList", criteria);		
		}
		ArrayList<String> sharesList=new ArrayList<String>();
		// Only SHARE_NAME is kept. For subfolders this is the full backslash-joined path written
		// by addWindowsSubFoldersForProcessing, and updateEntityExecutionFinished needs that same
		// name to rebuild the row's key.
		Iterator iterator=shareListDO.getRows("RAInterimShareList");
		while(iterator.hasNext()){
			Row shareRow=(Row)iterator.next();
			sharesList.add((String) shareRow.get("SHARE_NAME"));
		}
		return sharesList;
	}
	/**
	 * Removes interim share rows for every share that RASharesHandler reports as disabled, with
	 * one delete per share. No schedule or source condition is added, so matching rows of all
	 * schedules and sources go.
	 */
	public static void deleteDisabledEntities(){
		try{
		ArrayList<String> disabledList=RASharesHandler.getDisabledShares();
		for(int i=0;i<disabledList.size();i++){
				// Subfolder rows are stored as parent + "\" + child, so the first clause is built
				// from that prefix form and the second matches the share's own row; for a disabled
				// share srv\hr, rows such as srv\hr\payroll and srv\hr itself are targeted.
				Criteria criteria=new Criteria(Column.getColumn("RAInterimShareList","SHARE_NAME"),disabledList.get(i)+"\\",20);
				criteria=criteria.or(new Criteria(Column.getColumn("RAInterimShareList", "SHARE_NAME"), disabledList.get(i), 0));
				 CommonUtil.getPersistence().delete(criteria);		
			}

		}
		catch(Exception ex){
			// Any failure, including one from getDisabledShares, ends the loop, so shares after
			// the failing one are not handled in this call; the exception is logged and not
			// rethrown.
			logger.log(Level.INFO,"Exception in deleting  RAInterimShareList DisabledEntities",ex);
		}
	
	}
	/**
	 * Retrieves RAInterimMSSQLTableList records on the basis of schedule id for tables from start to end
	 * @param scheduleId
	 * @param isExecutionNotStarted
	 * @param start - record start id
	 * @param end - record end id
	 * @return
	 * @throws DataAccessException
	 */
	public static ArrayList<HashMap<String,Object>> getMssqlTablesForScan(Long scheduleId,boolean isExecutionNotStarted,Long start,Long end) throws DataAccessException{
		// Unlike the share reader, there is no source filter here, so rows from every server in
		// the schedule are considered.
		Criteria criteria=new Criteria(Column.getColumn("RAInterimMSSQLTableList","EXECUTION_SCHEDULE_ID"),scheduleId,0);
		if(isExecutionNotStarted){
			criteria=criteria.and(new Criteria(Column.getColumn("RAInterimMSSQLTableList","EXECUTION_STATUS"),RAExecutionHandler.EXECUTION_FINISHED,1));
		}
		// start and end both constrain RECORD_ID, through comparators 4 and 6, and this bounds the
		// slice of records returned; the schedule is the only other fixed condition.
		criteria=criteria.and(new Criteria(Column.getColumn("RAInterimMSSQLTableList","RECORD_ID"),start,4));
		criteria=criteria.and(new Criteria(Column.getColumn("RAInterimMSSQLTableList","RECORD_ID"),end,6));
		DataObject instanceListDO=null;
		synchronized (InterimEntityListDBHandler.getDBLockObj()) {
			instanceListDO=(DataObject)CommonUtil.getPersistence().get("RAInterimMSSQLTableList", criteria);
		}
		ArrayList<HashMap<String,Object>> tablesList=new ArrayList<HashMap<String,Object>>();
		Iterator iterator=instanceListDO.getRows("RAInterimMSSQLTableList");
		while(iterator.hasNext()){
			Row tableRow=(Row)iterator.next();
			// serverName, instanceName, dbName and tableName are exactly the keys
			// updateEntityExecutionFinished concatenates for MS_SQL_SERVER, so a map from this
			// list can be handed back there as entityObject.
			HashMap<String,Object> obj=new HashMap<String,Object>();
			obj.put("instanceName", tableRow.get("INSTANCE_NAME"));
			obj.put("tableName", tableRow.get("TABLE_NAME"));
			obj.put("serverName", tableRow.get("SERVER_NAME"));
			obj.put("dbName", tableRow.get("DATABASE_NAME"));
			obj.put("userName", tableRow.get("USER_NAME"));
			// The password is copied into the map as it is stored in the row, with no conversion
			// in this method.
			Object password = tableRow.get("USER_PASSWORD");
			obj.put("password", password);
			obj.put("authType", tableRow.get("AUTH_TYPE"));
			obj.put("execschId", tableRow.get("EXECUTION_SCHEDULE_ID"));
			obj.put("portNumber", tableRow.get("PORT_NUMBER"));
			obj.put("domainName", tableRow.get("DOMAIN_NAME"));
			obj.put("mssqlId", tableRow.get("MSSQL_ID"));
			tablesList.add(obj);
		}
		return tablesList;
	}


	/**
	 * Retrieves RAInterimOnedriveEntityList records on the basis of execution schedule id,source id and executions status
	 * @param scheduleId
	 * @param oneDriveId
	 * @param isExecutionNotStarted
	 * @return
	 * @throws DataAccessException
	 */
	private static ArrayList<HashMap<String,Object>> getOneDriveEntitiesForScan(Long scheduleId,Long oneDriveId,boolean isExecutionNotStarted) throws DataAccessException{
		// Same pattern as the share reader, except that the source id is matched against
		// ONEDRIVE_ID and each row becomes a map rather than a name.
		Criteria criteria=new Criteria(Column.getColumn("RAInterimOnedriveEntityList","EXECUTION_SCHEDULE_ID"),scheduleId,0);
		if(isExecutionNotStarted){
			criteria=criteria.and(new Criteria(Column.getColumn("RAInterimOnedriveEntityList","EXECUTION_STATUS"),RAExecutionHandler.EXECUTION_NOT_STARTED,0));
		}
		criteria=criteria.and(new Criteria(Column.getColumn("RAInterimOnedriveEntityList","ONEDRIVE_ID"),oneDriveId,0));
		DataObject shareListDO=null;
		synchronized (InterimEntityListDBHandler.getDBLockObj()) {
			shareListDO=(DataObject)CommonUtil.getPersistence().get("RAInterimOnedriveEntityList", criteria);
		}
		ArrayList<HashMap<String,Object>> sharesList=new ArrayList<HashMap<String,Object>>();
		Iterator iterator=shareListDO.getRows("RAInterimOnedriveEntityList");
		while(iterator.hasNext()){
			Row shareRow=(Row)iterator.next();
			HashMap<String,Object> obj=new HashMap<String,Object>();
			// The keys entityName, entityId, entityType and orginId are the ones
			// addOneDriveSubFoldersForProcessing reads from child maps; here orginId carries
			// USER_ID.
			obj.put("entityName", shareRow.get("ENTITY_NAME"));
			obj.put("entityId", shareRow.get("ENTITY_ID"));
			obj.put("entityType", shareRow.get("ENTITY_TYPE"));
			obj.put("orginId", shareRow.get("USER_ID"));
			// Taken from the argument, which equals every returned row's ONEDRIVE_ID because of
			// the criteria above.
			obj.put("onedriveId", oneDriveId);
			sharesList.add(obj);
		}
		return sharesList;
	}

	/**
	 * Retrieves RAInterimSharepointEntityList records on the basis of execution schedule id,source id and executions status
	 * @param scheduleId
	 * @param tenantId
	 * @param isExecutionNotStarted
	 * @return
	 * @throws DataAccessException
	 */
	private static ArrayList<HashMap<String,Object>> getOnlineSharepointEntitiesForScan(Long scheduleId,Long tenantId,boolean isExecutionNotStarted) throws DataAccessException{
		// SharePoint rows keep the tenant id in the ONEDRIVE_ID column, which is also where
		// addOnlineSharepointSubSetForProcessing writes sourceId.
		Criteria criteria=new Criteria(Column.getColumn("RAInterimSharepointEntityList","EXECUTION_SCHEDULE_ID"),scheduleId,0);
		if(isExecutionNotStarted){
			criteria=criteria.and(new Criteria(Column.getColumn("RAInterimSharepointEntityList","EXECUTION_STATUS"),RAExecutionHandler.EXECUTION_NOT_STARTED,0));
		}
		criteria=criteria.and(new Criteria(Column.getColumn("RAInterimSharepointEntityList","ONEDRIVE_ID"),tenantId,0));
		DataObject shareListDO=null;
		synchronized (InterimEntityListDBHandler.getDBLockObj()) {
			shareListDO=(DataObject)CommonUtil.getPersistence().get("RAInterimSharepointEntityList", criteria);
		}
		ArrayList<HashMap<String,Object>> sharesList=new ArrayList<HashMap<String,Object>>();
		Iterator iterator=shareListDO.getRows("RAInterimSharepointEntityList");
		while(iterator.hasNext()){
			Row shareRow=(Row)iterator.next();
			HashMap<String,Object> obj=new HashMap<String,Object>();
			obj.put("entityName", shareRow.get("ENTITY_NAME"));
			obj.put("entityId", shareRow.get("ENTITY_ID"));
			obj.put("entityType", shareRow.get("ENTITY_TYPE"));
			// For SharePoint, orginId is read from DRIVE_ID, the column the add method fills from
			// orginId, so the value keeps its place through a read and a re-add.
			obj.put("orginId", shareRow.get("DRIVE_ID"));
			obj.put("onedriveId", tenantId);
			sharesList.add(obj);
		}
		return sharesList;
	}

	/**
	 * Retrieves RAInterimExchangeEntityList records on the basis of execution schedule id,source id and executions status
	 * @param scheduleId
	 * @param tenantId
	 * @param isExecutionNotStarted
	 * @return
	 * @throws DataAccessException
	 */
	private static ArrayList<HashMap<String,Object>> getOnlineExchangeEntitiesForScan(Long scheduleId,Long tenantId,boolean isExecutionNotStarted) throws DataAccessException{
		// Exchange rows also keep the tenant id in ONEDRIVE_ID; orginId maps to USER_ID, the
		// column getExchangeExecutionState can search by.
		Criteria criteria=new Criteria(Column.getColumn("RAInterimExchangeEntityList","EXECUTION_SCHEDULE_ID"),scheduleId,0);
		if(isExecutionNotStarted){
			criteria=criteria.and(new Criteria(Column.getColumn("RAInterimExchangeEntityList","EXECUTION_STATUS"),RAExecutionHandler.EXECUTION_NOT_STARTED,0));
		}
		criteria=criteria.and(new Criteria(Column.getColumn("RAInterimExchangeEntityList","ONEDRIVE_ID"),tenantId,0));
		DataObject shareListDO=null;
		synchronized (InterimEntityListDBHandler.getDBLockObj()) {
			shareListDO=(DataObject)CommonUtil.getPersistence().get("RAInterimExchangeEntityList", criteria);
		}
		ArrayList<HashMap<String,Object>> sharesList=new ArrayList<HashMap<String,Object>>();
		Iterator iterator=shareListDO.getRows("RAInterimExchangeEntityList");
		while(iterator.hasNext()){
			Row shareRow=(Row)iterator.next();
			HashMap<String,Object> obj=new HashMap<String,Object>();
			obj.put("entityName", shareRow.get("ENTITY_NAME"));
			obj.put("entityId", shareRow.get("ENTITY_ID"));
			obj.put("entityType", shareRow.get("ENTITY_TYPE"));
			obj.put("orginId", shareRow.get("USER_ID"));
			obj.put("onedriveId", tenantId);
			sharesList.add(obj);
		}
		return sharesList;
	}


	/**
	 * Merge the subset to the parent entity in the database
	 * @param dataSource
	 * @param executionScheduleId
	 * @param sourceId
	 * @param parentEntityObject
	 * @param entityList
	 * @throws Exception 
	 */
	public static void addSubSetForProcessing(Integer dataSource,Long executionScheduleId,Long sourceId,HashMap parentEntityObject,ArrayList<HashMap<String,Object>> entityList) throws Exception{
		// Dispatches on data source to the matching add method; any other value does nothing and
		// raises no error.
		if(dataSource==DataSource.FILE_SERVER_SHARE) {
			addWindowsSubFoldersForProcessing(executionScheduleId, sourceId,parentEntityObject, entityList);
		}else if(dataSource==DataSource.ONE_DRIVE) {
			addOneDriveSubFoldersForProcessing(executionScheduleId, sourceId,parentEntityObject, entityList);
		}else if(dataSource==DataSource.ONLINE_SHAREPOINT) {
			addOnlineSharepointSubSetForProcessing(executionScheduleId, sourceId, parentEntityObject, entityList);
		}else if(dataSource==DataSource.ONLINE_EXCHANGE) {
			addOnlineExchangeSubSetForProcessing(executionScheduleId, sourceId, parentEntityObject, entityList);
		}
	}
	/**
	 * Merge the subset to the parent entity in the database
	 * @param dataSource
	 * @param executionScheduleId
	 * @param sourceId
	 * @param parentEntityObject
	 * @param entityList
	 * @throws Exception 
	 */
	public static void addSubSetForProcessing(Integer dataSource,Long executionScheduleId,Long sourceId,HashMap parentEntityObject,String[] entityList) throws Exception{
		// The String[] form handles only file shares, where children are bare names; every other
		// data source is ignored.
		if(dataSource==DataSource.FILE_SERVER_SHARE)
			addWindowsSubFoldersForProcessing(executionScheduleId, sourceId,parentEntityObject, entityList);
	}
	/**
	 * Merge the subset to the parent entity in the database
	 * @param executionScheduleId
	 * @param sourceId
	 * @param parentEntityObject
	 * @param entityList
	 * @throws Exception 
	 */
	public static void addWindowsSubFoldersForProcessing(Long executionScheduleId,Long sourceId,HashMap parentEntityObject,ArrayList<HashMap<String,Object>> entityList) throws Exception {
		try{
			// Each child is added as a not-started row under the parent's full path, and then the
			// parent itself is removed. With an empty entityList nothing is added and the parent
			// is still deleted, so a folder with no children simply leaves the list. A null parent
			// shareName gives child names starting with "null" through string concatenation.
			String parentFolderName=(String)parentEntityObject.get("shareName");
			for(HashMap<String,Object> entity:entityList){
				// Names are joined with a backslash: parent srv\data and child hr give
				// srv\data\hr, which becomes the parent name if this child is expanded in turn.
				String fullEntityName=parentFolderName+"\\"+(String)entity.get("shareName");
				Row row = new Row("RAInterimShareList");
				row.set("EXECUTION_SCHEDULE_ID", executionScheduleId);
				row.set("SHARE_NAME", fullEntityName);
				row.set("SOURCE_ID", sourceId);
				// Child rows always get "-" as HOST_COMPUTER; no host value is taken from the
				// parent map.
				row.set("HOST_COMPUTER", "-");
				row.set("EXECUTION_STATUS", RAExecutionHandler.EXECUTION_NOT_STARTED);
				// The key joins data source, schedule id, source id and full name with no
				// separator. updateEntityExecutionFinished builds the same string from its
				// arguments, so the entity name passed there must be this full path. Because
				// nothing separates the parts, schedule 12 with source 3 and schedule 1 with
				// source 23 both give the digits 123 before the name.
				String uniqueEntityId = DataSource.FILE_SERVER_SHARE.toString()+executionScheduleId.toString()+sourceId.toString() + fullEntityName;
				InterimEntityListDBHandler.getInstance().addEntity(uniqueEntityId, row);
			}
			String uniqueEntityId = DataSource.FILE_SERVER_SHARE.toString()+executionScheduleId.toString()+sourceId.toString() + parentFolderName;
			// The parent is removed only after its children are added. If the calls take effect in
			// order, the schedule never has a moment with neither parent nor children, which
			// getShareExecutionState would read as Completed.
			InterimEntityListDBHandler.getInstance().deleteEntity(uniqueEntityId, parentEntityObject, DataSource.FILE_SERVER_SHARE);	
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Merge the subset to the parent entity in the database
	 * @param executionScheduleId
	 * @param sourceId
	 * @param parentEntityObject
	 * @param entityList
	 * @throws Exception 
	 */
	public static void addWindowsSubFoldersForProcessing(Long executionScheduleId,Long sourceId,HashMap parentEntityObject,String[] entityList) throws Exception {
		try{
			// Same steps as the map-based overload, except each child name is taken directly from
			// the array.
			String parentFolderName=(String)parentEntityObject.get("shareName");
			for(int i=0;i<entityList.length;i++){
				String fullEntityName=parentFolderName+"\\"+entityList[i];
				Row row = new Row("RAInterimShareList");
				row.set("EXECUTION_SCHEDULE_ID", executionScheduleId);
				row.set("SHARE_NAME", fullEntityName);
				row.set("SOURCE_ID", sourceId);
				row.set("HOST_COMPUTER", "-");
				row.set("EXECUTION_STATUS", RAExecutionHandler.EXECUTION_NOT_STARTED);
				String uniqueEntityId = DataSource.FILE_SERVER_SHARE.toString()+executionScheduleId.toString()+sourceId.toString() + fullEntityName;
				InterimEntityListDBHandler.getInstance().addEntity(uniqueEntityId, row);
			}
			String uniqueEntityId = DataSource.FILE_SERVER_SHARE.toString()+executionScheduleId.toString()+sourceId.toString() + parentFolderName;
			InterimEntityListDBHandler.getInstance().deleteEntity(uniqueEntityId, parentEntityObject, DataSource.FILE_SERVER_SHARE);	
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Merge the subset to the parent entity in the database
	 * @param executionScheduleId
	 * @param sourceId
	 * @param parentEntityObject
	 * @param entityList
	 * @throws Exception 
	 */
	public static void addOneDriveSubFoldersForProcessing(Long executionScheduleId,Long sourceId,HashMap parentEntityObject,ArrayList<HashMap<String,Object>> entityList) throws Exception{
		try{
			// OneDrive children are stored under the parent's entityName. The map values for
			// entityId, entityType and orginId are cast to String, so a value of another type
			// throws ClassCastException. The catch below prints it, the loop stops and the parent
			// is kept.
			String parentFolderName=(String)parentEntityObject.get("entityName");
			for(HashMap<String,Object> entity:entityList) {
				String fullEntityName=parentFolderName+"\\"+(String)entity.get("entityName");
				Row row = new Row("RAInterimOnedriveEntityList");
				row.set("EXECUTION_SCHEDULE_ID", executionScheduleId);
				row.set("ENTITY_NAME", fullEntityName);
				row.set("ENTITY_ID", (String) entity.get("entityId"));
				row.set("ENTITY_TYPE", (String) entity.get("entityType"));
				row.set("USER_ID", (String) entity.get("orginId"));
				row.set("ONEDRIVE_ID", sourceId);
				row.set("EXECUTION_STATUS", RAExecutionHandler.EXECUTION_NOT_STARTED);
				String uniqueEntityId = DataSource.ONE_DRIVE.toString()+executionScheduleId.toString()+sourceId.toString() + fullEntityName;
				InterimEntityListDBHandler.getInstance().addEntity(uniqueEntityId, row);
			}
			String uniqueEntityId = DataSource.ONE_DRIVE.toString()+executionScheduleId.toString()+sourceId.toString() + parentFolderName;
			InterimEntityListDBHandler.getInstance().deleteEntity(uniqueEntityId, parentEntityObject, DataSource.ONE_DRIVE);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Merge the online SharePoint subset to the parent entity in the database
	 * @param executionScheduleId
	 * @param sourceId
	 * @param parentEntityObject
	 * @param entityList
	 * @throws Exception
	 */
	public static void addOnlineSharepointSubSetForProcessing(Long executionScheduleId,Long sourceId,HashMap parentEntityObject,ArrayList<HashMap<String,Object>> entityList) throws Exception{
		try{
			// Same flow as the OneDrive method, writing to the SharePoint table, with orginId
			// going into DRIVE_ID and the tenant id into ONEDRIVE_ID.
			String parentFolderName=(String)parentEntityObject.get("entityName");
			for(HashMap<String,Object> entity:entityList) {
				String fullEntityName=parentFolderName+"\\"+(String)entity.get("entityName");

				Row row = new Row("RAInterimSharepointEntityList");
				row.set("EXECUTION_SCHEDULE_ID", executionScheduleId);
				row.set("ENTITY_NAME", fullEntityName);
				row.set("ENTITY_ID", (String) entity.get("entityId"));
				row.set("ENTITY_TYPE", (String) entity.get("entityType"));
				row.set("DRIVE_ID", (String) entity.get("orginId"));
				row.set("ONEDRIVE_ID", sourceId);
				row.set("EXECUTION_STATUS", RAExecutionHandler.EXECUTION_NOT_STARTED);
				String uniqueEntityId = DataSource.ONLINE_SHAREPOINT.toString()+executionScheduleId.toString()+sourceId.toString() + fullEntityName;
				InterimEntityListDBHandler.getInstance().addEntity(uniqueEntityId, row);
			}
			String uniqueEntityId = DataSource.ONLINE_SHAREPOINT.toString()+executionScheduleId.toString()+sourceId.toString() + parentFolderName;
			InterimEntityListDBHandler.getInstance().deleteEntity(uniqueEntityId, parentEntityObject, DataSource.ONLINE_SHAREPOINT);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Merge the online Exchange subset to the parent entity in the database
	 * @param executionScheduleId
	 * @param sourceId
	 * @param parentEntityObject
	 * @param entityList
	 * @throws Exception
	 */
	public static void addOnlineExchangeSubSetForProcessing(Long executionScheduleId,Long sourceId,HashMap parentEntityObject,ArrayList<HashMap<String,Object>> entityList) throws Exception{
		try{
			// Same flow again for Exchange, with orginId stored as USER_ID so
			// getExchangeExecutionState can later find the user's rows.
			String parentFolderName=(String)parentEntityObject.get("entityName");
			for(HashMap<String,Object> entity:entityList) {
				String fullEntityName=parentFolderName+"\\"+(String)entity.get("entityName");
				Row row = new Row("RAInterimExchangeEntityList");
				row.set("EXECUTION_SCHEDULE_ID", executionScheduleId);
				row.set("ENTITY_NAME", fullEntityName);
				row.set("ENTITY_ID", (String) entity.get("entityId"));
				row.set("ENTITY_TYPE", (String) entity.get("entityType"));
				row.set("USER_ID", (String) entity.get("orginId"));
				row.set("ONEDRIVE_ID", sourceId);
				row.set("EXECUTION_STATUS", RAExecutionHandler.EXECUTION_NOT_STARTED);
				String uniqueEntityId = DataSource.ONLINE_EXCHANGE.toString()+executionScheduleId.toString()+sourceId.toString() + fullEntityName;
				InterimEntityListDBHandler.getInstance().addEntity(uniqueEntityId, row);
			}
			String uniqueEntityId = DataSource.ONLINE_EXCHANGE.toString()+executionScheduleId.toString()+sourceId.toString() + parentFolderName;
			InterimEntityListDBHandler.getInstance().deleteEntity(uniqueEntityId, parentEntityObject, DataSource.ONLINE_EXCHANGE);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the finished entity from the interim entity list
	 * @param dataSource
	 * @param executionScheduleId
	 * @param sourceId
	 * @param entityName
	 * @param entityObject - Map containing details of the Entity being scanned
	 */
	public static void updateEntityExecutionFinished(Integer dataSource,Long executionScheduleId,Long sourceId,String entityName,HashMap entityObject){
		String uniqueEntityId;
		// Every source except MS SQL uses the same key shape as the add methods. MS SQL tables are
		// keyed by schedule id plus serverName, instanceName, dbName and tableName from
		// entityObject, without sourceId or entityName. For schedule 8, server s1, instance i, db
		// d and table t, the part after the data source is 8s1idt, and a missing map value is
		// concatenated as "null".
		if(dataSource!=DataSource.MS_SQL_SERVER)
			uniqueEntityId=dataSource.toString()+executionScheduleId.toString()+sourceId.toString() + entityName;
		else
			uniqueEntityId=dataSource.toString()+executionScheduleId.toString()+entityObject.get("serverName")+entityObject.get("instanceName")+entityObject.get("dbName")+entityObject.get("tableName");
		InterimEntityListDBHandler.getInstance().deleteEntity(uniqueEntityId, entityObject, dataSource);
	}
	
	/**
	 * Derives a share's state for one schedule from the interim rows left: the share's own row
	 * gives YetToStart, only rows beneath it give InProgress, and none gives Completed. Any
	 * exception, including a null shareName reaching replace, yields Unknown.
	 */
	public static String getShareExecutionState(String shareName,Long scheduleId){//database operation
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("RAInterimShareList"));
			// The first clause uses the name with each backslash doubled and comparator 10, and
			// the second uses the name as given. Fetched rows can belong to any schedule; the
			// schedule is applied afterwards in memory.
			Criteria criteria = new Criteria(Column.getColumn("RAInterimShareList", "SHARE_NAME"), shareName.replace("\\", "\\\\"), 10);
			criteria=criteria.or(new Criteria(Column.getColumn("RAInterimShareList", "SHARE_NAME"), shareName, 0));
			sq.setCriteria(criteria);
			sq.addSelectColumn(Column.getColumn(null,"*"));
			// Only the rows inside Range(0,3) are fetched, and both getRow checks below look only
			// at those rows.
			sq.setRange(new Range(0,3));
			DataObject shareListDO=null;
			synchronized (InterimEntityListDBHandler.getDBLockObj()) {
				shareListDO=(DataObject)CommonUtil.getPersistence().get(sq);
			}
			Criteria scheduleCrit=new Criteria(Column.getColumn("RAInterimShareList","EXECUTION_SCHEDULE_ID"),scheduleId,0);
			// Example for share srv\hr and schedule 5: if the fetched rows for schedule 5 are only
			// srv\hr\a, the result is InProgress. A fetched row srv\hr for schedule 5 gives
			// YetToStart, and fetched rows only for other schedules give Completed.
			Row row=shareListDO.getRow("RAInterimShareList",scheduleCrit);
			if(row==null){//no records with the scheduleId => scan completed
				return "Completed";
			}
			scheduleCrit=scheduleCrit.and(new Criteria(Column.getColumn("RAInterimShareList","SHARE_NAME"),shareName,0));
			Row equalsRow=shareListDO.getRow("RAInterimShareList",scheduleCrit);
			if(equalsRow==null){//no records with the shareName and scheduleId=>inprogress
				return "InProgress";
			}
			return "YetToStart";
		}catch(Exception e){
			e.printStackTrace();
			return "Unknown";
		}
	}
	/**
	 * getOnedriveExecutionState -Onedrive
	 * @param shareId
	 * @param scheduleId
	 * @return
	 */
	public static String getOnedriveExecutionState(String shareId,Long scheduleId){
		// Looks rows up only by ENTITY_ID, with no range limit, then applies the schedule in
		// memory. No row for the schedule gives Completed, and a row matching both schedule and id
		// gives YetToStart.
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("RAInterimOnedriveEntityList"));
			Criteria criteria = new Criteria(Column.getColumn("RAInterimOnedriveEntityList", "ENTITY_ID"), shareId, 0);
			sq.setCriteria(criteria);
			sq.addSelectColumn(Column.getColumn(null,"*"));
			DataObject shareListDO=null;
			synchronized (InterimEntityListDBHandler.getDBLockObj()) {
				shareListDO=(DataObject)CommonUtil.getPersistence().get(sq);
			}
			// Only whether a matching row exists is used; EXECUTION_STATUS is never consulted by
			// these state methods.
			Criteria scheduleCrit=new Criteria(Column.getColumn("RAInterimOnedriveEntityList","EXECUTION_SCHEDULE_ID"),scheduleId,0);
			Row row=shareListDO.getRow("RAInterimOnedriveEntityList",scheduleCrit);
			if(row==null){//no records with the scheduleId => scan completed
				return "Completed";
			}
			scheduleCrit=scheduleCrit.and(new Criteria(Column.getColumn("RAInterimOnedriveEntityList","ENTITY_ID"),shareId,0));
			Row equalsRow=shareListDO.getRow("RAInterimOnedriveEntityList",scheduleCrit);
			if(equalsRow==null){//no records with the shareId and scheduleId=>inprogress
				return "InProgress";
			}
			return "YetToStart";
		}catch(Exception e){
			e.printStackTrace();
			return "Unknown";
		}
	}
	/**
	 * getSharepointExecutionState- Sharepoint
	 * @param shareId
	 * @param scheduleId
	 * @return
	 */
	public static String getSharepointExecutionState(String shareId,Long scheduleId){
		// Same lookup as the OneDrive version, against the SharePoint table: by ENTITY_ID first,
		// then by schedule in memory.
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("RAInterimSharepointEntityList"));
			Criteria criteria = new Criteria(Column.getColumn("RAInterimSharepointEntityList", "ENTITY_ID"), shareId, 0);
			sq.setCriteria(criteria);
			sq.addSelectColumn(Column.getColumn(null,"*"));
			DataObject shareListDO=null;
			synchronized (InterimEntityListDBHandler.getDBLockObj()) {
				shareListDO=(DataObject)CommonUtil.getPersistence().get(sq);
			}
			Criteria scheduleCrit=new Criteria(Column.getColumn("RAInterimSharepointEntityList","EXECUTION_SCHEDULE_ID"),scheduleId,0);
			Row row=shareListDO.getRow("RAInterimSharepointEntityList",scheduleCrit);
			if(row==null){//no records with the scheduleId => scan completed
				return "Completed";
			}
			scheduleCrit=scheduleCrit.and(new Criteria(Column.getColumn("RAInterimSharepointEntityList","ENTITY_ID"),shareId,0));
			Row equalsRow=shareListDO.getRow("RAInterimSharepointEntityList",scheduleCrit);
			if(equalsRow==null){//no records with the shareId and scheduleId=>inprogress
				return "InProgress";
			}
			return "YetToStart";
		}catch(Exception e){
			e.printStackTrace();
			return "Unknown";
		}
	}
	/**
	 * Returns the execution state of an online Exchange entity, looked up by user id when one is given
	 * @param shareId
	 * @param scheduleId
	 * @param userId
	 * @return
	 */
	public static String getExchangeExecutionState(String shareId,Long scheduleId,String userId){
		try{
			// With a userId, the lookup switches to USER_ID and replaces shareId, so every interim
			// row of that user counts rather than one entity; with null it searches ENTITY_ID.
			String column="ENTITY_ID";
			if(userId!=null) {
				column="USER_ID";
				shareId=userId;
			}
			SelectQuery sq = new SelectQueryImpl(Table.getTable("RAInterimExchangeEntityList"));
			Criteria criteria = new Criteria(Column.getColumn("RAInterimExchangeEntityList", column), shareId, 0);
			sq.setCriteria(criteria);
			sq.addSelectColumn(Column.getColumn(null,"*"));
			DataObject shareListDO=null;
			synchronized (InterimEntityListDBHandler.getDBLockObj()) {
				shareListDO=(DataObject)CommonUtil.getPersistence().get(sq);
			}
			// The second check below reuses the column and value chosen above, so it follows the
			// same user-or-entity choice.
			Criteria scheduleCrit=new Criteria(Column.getColumn("RAInterimExchangeEntityList","EXECUTION_SCHEDULE_ID"),scheduleId,0);
			Row row=shareListDO.getRow("RAInterimExchangeEntityList",scheduleCrit);
			if(row==null){//no records with the scheduleId => scan completed
				return "Completed";
			}
			scheduleCrit=scheduleCrit.and(new Criteria(Column.getColumn("RAInterimExchangeEntityList",column),shareId,0));
			Row equalsRow=shareListDO.getRow("RAInterimExchangeEntityList",scheduleCrit);
			if(equalsRow==null){//no records with the shareId and scheduleId=>inprogress
				return "InProgress";
			}
			return "YetToStart";
		}catch(Exception e){
			e.printStackTrace();
			return "Unknown";
		}
	}
}
