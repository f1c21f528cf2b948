/*
 * Runs as a scheduled task that clears duplicated devices listed in the
 * DUPLICATED_DEVICE_NEED_TO_BE_PROCESS system configuration. Each listed device is paired with the
 * device in the same domain whose name equals the listed name without its "_DISABLED" suffix.
 * Paired devices whose last message is older than the retention window have their archived-file
 * rows moved to the partner and are then deleted with their alerts. The rest are written back for
 * the next run. Once the list is "[]", the task deletes its own schedule and writes an audit
 * entry. needToProcessDeviceId is filled by getDevicesNeedtoBeDeleted and must be filled before
 * executeTask writes it back.
 */
package com.calvodex.ela.server.logsource.device.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.common.schedule.config.ScheduleUtil;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.StringUtil;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class DuplicateDeviceDeleteSchedule implements Task {
	private static final Logger LOGGER = Logger.getLogger("DeviceDuplicationLogger");
	
	/**
	 * Collects the IDs still inside the retention window during getDevicesNeedtoBeDeleted;
	 * executeTask saves them as the list for the next run.
	 */
	private List<Long> needToProcessDeviceId = new ArrayList<>();
	
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try {
			// Reads the pending list; if the configuration row is missing, the run does nothing.
			DataObject dobj = PersistenceDBUtil.getPersistence().get("SystemConfigurations", new Criteria(Column.getColumn("SystemConfigurations","CONF_NAME"), "DUPLICATED_DEVICE_NEED_TO_BE_PROCESS", 0));
			if(dobj != null && dobj.containsTable("SystemConfigurations")) {
				String devicesList = (String) dobj.getRow("SystemConfigurations").get("CONF_VALUE");
				// "[]" is what Arrays.toString produces for an empty list when the list is saved
				// below, so it means no device remains.
				if(!devicesList.equals("[]")) {
					// Brackets and whitespace are stripped before splitting on commas, so "[101,
					// 205]" becomes "101,205" and then {101, 205}.
					Long deviceIds[] = StringUtil.stringToLongArray(devicesList.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\s", ""),",");
					// A listed ID with no Hosts row or no matching partner is left out of the map,
					// so it is neither deleted nor written back.
					HashMap<Long, Long>originalDuplicateMap =  getOriginalDuplicateDeviceMap(deviceIds);
					List<Long> deleteDevice = getDevicesNeedtoBeDeleted(originalDuplicateMap);
					LOGGER.info("DuplicateDeviceDeleteSchedule: Deleted device - " + deleteDevice);
					LOGGER.info("DuplicateDeviceDeleteSchedule: Devices need to process - " + needToProcessDeviceId);
					// Archived files are moved to the partner devices before the device details
					// are deleted.
					mapAchive(originalDuplicateMap,deleteDevice);
					DeviceAPI.deleteDeviceDetails(ImplProvider.getHostDBImpl().getDeleteDataObject(deleteDevice.toArray(new Long[0]),new boolean[] {false}));
					
					// Removes the alert rows whose HOST_ID is among the deleted devices.
					ITSFDBUtil.deleteExistingRows("LogCollectionAlert", new Criteria(Column.getColumn("LogCollectionAlert", "HOST_ID"), deleteDevice.toArray(new Long[0]), 8));
					// Saves the remaining IDs in the same bracketed form parsed above. An empty
					// remainder is saved as "[]", and the next run then removes the schedule.
					CommonUtil.addorUpdateConfigurationForConfTable(SYSTEM_CONFIGURATION ,"DUPLICATED_DEVICE_NEED_TO_BE_PROCESS", Arrays.toString(this.needToProcessDeviceId.toArray()));
				}else {
					// With nothing left to process, the task finds its own schedule by name and
					// deletes it. The audit entry is recorded under the system user name.
					DataObject obj = PersistenceDBUtil.getPersistence().get("Schedule",new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"), "DuplicateDeviceDeleteTask", 0) );
					if(obj.containsTable("Schedule")) {
						Long scheduleId = (Long) obj.getRow("Schedule").get("SCHEDULE_ID");
						ScheduleUtil.deleteSchedule(new JSONArray().put(scheduleId), false);
						DataObject dataObject =  PersistenceUtil.getSchedule(scheduleId);
						ELATechnicianAuditEntry auditEntry = new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SCHEDULE,
                                ELATechnicianAuditEntry.AuditActions.DELETE, "AUDIT_DELETE_SCHEDULE",
                                (String) dataObject.getFirstValue("Schedule", "SCHEDULE_NAME"),
                                "ads.technician_audit.success.message");
                        auditEntry.setUserName(USER_NAME);
                        auditEntry.commitEntry();
					}
				}
				
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Splits the map's keys by the age of their last message. A host whose last message is more
	 * days ago than the retention window goes to the returned list; every other host goes to
	 * needToProcessDeviceId.
	 */
	private List<Long> getDevicesNeedtoBeDeleted(HashMap<Long, Long> originalDuplicateMap) throws DataAccessException{
		SelectQuery query = new SelectQueryImpl(Table.getTable("HostDetails"));
		query.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
		query.addSelectColumn(Column.getColumn("HostDetails", "LAST_MSG_TIME"));
		// Loads HOST_ID and LAST_MSG_TIME for all hosts in one query, and the lookups in the loop
		// search this result in memory.
		DataObject obj = PersistenceDBUtil.getPersistence().get(query);
		Criteria criteria1 = new Criteria(new Column("DataManagementTiming", "TIMER_NAME"), "SYS_DATA_WINDOW", 0);
	    DataObject dobj = PersistenceDBUtil.getPersistence().get("DataManagementTiming", criteria1);
	    // The retention window in days is stored as a string in the TIMESTAMP column of the
	    // SYS_DATA_WINDOW timer.
	    Long dbRetentiondays = Long.valueOf((String) dobj.getFirstRow("DataManagementTiming").get("TIMESTAMP"));
	    List<Long> deletedDevice = new ArrayList<>();
	    
	    for(Map.Entry<Long, Long> entry : originalDuplicateMap.entrySet()) {
	    	
	    	Row deviceDetailsRow = obj.getRow("HostDetails",new Criteria(Column.getColumn("HostDetails", "HOST_ID"), entry.getKey(), 0));
	    	
	    	// A missing last-message time becomes the earliest date a Date can hold, so the host
	    	// counts as far older than any window.
	    	Date lmtDate = deviceDetailsRow.get("LAST_MSG_TIME") == null ? new Date(Long.MIN_VALUE) : new Date(Long.parseLong((String) deviceDetailsRow.get("LAST_MSG_TIME")));
	    	
	    	LocalDate currentDate = new Date().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	    	LocalDate lastMessageTime = lmtDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	    	
	    	// Counts calendar days in the system zone. For example, a last message on the 1st with
	    	// today being the 10th gives 9, which is deleted only when the window is below 9.
	    	final long dayDifference = Duration.ofDays(ChronoUnit.DAYS.between(lastMessageTime, currentDate)).toDays(); 
	    	
	    	// When the host's zip creation interval is set in days, the window is raised to at
	    	// least that zip creation time.
	    	if("DAYS".equals(Container.getConfigForHost((Long)deviceDetailsRow.get("HOST_ID")).getZipCreationIntervalMode())) {
	    		dbRetentiondays = Math.max(dbRetentiondays, Container.getConfigForHost((Long)deviceDetailsRow.get("HOST_ID")).getZipCreationtTime());
	    	}
	    	
	    	if(dayDifference > dbRetentiondays) {
	    		deletedDevice.add((Long)deviceDetailsRow.get("HOST_ID")); 
	    	}else {
	    		needToProcessDeviceId.add((Long)deviceDetailsRow.get("HOST_ID")); 
	    	}
	    	
	    }
	    
	    return deletedDevice;
	}
	
	/**
	 * Maps each listed HOST_ID that has a Hosts row to the HOST_ID of the node with the same
	 * domain and the listed name stripped of "_DISABLED".
	 */
	private HashMap<Long, Long> getOriginalDuplicateDeviceMap(Long deviceIds[]) throws DataAccessException{
		HashMap<Long, Long> originalDuplicateMap = new HashMap<>();
		
		// One query loads every network node together with its hosts, and the loop below searches
		// that result in memory.
		SelectQuery query = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
        query.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
        query.addSelectColumn(Column.getColumn("Hosts", "NODE_INFO_ID"));
        query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NODE_INFO_ID"));
        query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"));
        query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "NAME"));
        query.addJoin(new Join("ELANetworkNodeInfo", "Hosts",
                new String[]{"NODE_INFO_ID"}, new String[]{"NODE_INFO_ID"}, 2));
        DataObject obj = PersistenceDBUtil.getPersistence().get(query);
        
		for(int i=0; i<deviceIds.length; i++) {
			Row row =  obj.getRow("Hosts", new Criteria(Column.getColumn("Hosts", "HOST_ID"), deviceIds[i], 0));
			if(row != null) {
				Row networkNodeRow = obj.getRow("ELANetworkNodeInfo",row);
				String deviceName = (String)networkNodeRow.get("NAME");
				// Strip the disabled suffix to find the original device with the same name and domain
				deviceName = deviceName.split("_DISABLED")[0];
				Criteria criteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "NAME"),deviceName, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"),networkNodeRow.get("DOMAIN_ID"), 0));
				Row duplicatedNetworkNodeRow = obj.getRow("ELANetworkNodeInfo", criteria);
				Row duplicatedDeviceRow = obj.getRow("Hosts", duplicatedNetworkNodeRow);
				// A pair is recorded only when both the partner node and its host row are found.
				if(duplicatedNetworkNodeRow != null && duplicatedDeviceRow != null) {
					originalDuplicateMap.put((Long)row.get("HOST_ID"), (Long)duplicatedDeviceRow.get("HOST_ID"));
				} 
			}
		}
		
		return originalDuplicateMap;
	}
	
	/**
	 * Loads the archived-file rows of the deleted hosts, moves the rows of each pair onto the
	 * pair's mapped host, and then stores every change with one update.
	 */
	private void mapAchive(HashMap<Long, Long> originalDuplicateMap, List<Long> deletedDevice ) throws DataAccessException {
		String tableName = "sysarchivedfiles";
		DataObject dobj = PersistenceDBUtil.getPersistence().get(tableName,new Criteria(Column.getColumn(tableName,"HOST_ID"), deletedDevice.toArray(new Long[0]), 8));
		for(Map.Entry<Long, Long> entry : originalDuplicateMap.entrySet()) {
			List<Long> deviceIds = new ArrayList<>();
			deviceIds.add(entry.getValue());
			deviceIds.add(entry.getKey());
			updateDeviceId(dobj, tableName, "HOST_ID", deviceIds, entry.getValue(), null);
		}
		PersistenceDBUtil.getPersistence().update(dobj);
		
	}

	/**
	 * The task holds nothing to stop, so this method is empty.
	 */
	@Override
	public void stopTask() throws TaskExecutionException {
		
		
	}
	
	public static final String SYSTEM_CONFIGURATION = "SystemConfigurations";
    private static final String USER_NAME = "EventLog_System";
	/**
	 * Sets colName to originalDeviceId on each row in obj whose colName is among recentDevices.
	 * When isAlreadyCheckCol is given, a row changes only if no row already pairs its value in
	 * that column with originalDeviceId, which avoids a second row for the same key; null skips
	 * this check. Every matched row is passed to updateRow either way, and only obj changes here,
	 * so the caller must persist it.
	 */
	public static void updateDeviceId(DataObject obj,String tableName,String colName,List<Long> recentDevices,Long originalDeviceId,String isAlreadyCheckCol) throws DataAccessException {
		Iterator itr = obj.getRows(tableName,new Criteria(Column.getColumn(tableName,colName),recentDevices.toArray(), 8));
		while(itr.hasNext()) {
			Row row = (Row) itr.next();
			if(isAlreadyCheckCol != null) {
				Criteria cri = new Criteria(Column.getColumn(tableName,isAlreadyCheckCol), row.get(isAlreadyCheckCol), 0);
				cri = cri.and(new Criteria(Column.getColumn(tableName,colName), originalDeviceId, 0));
				if(obj.getRow(tableName, cri)==null) {
					row.set(colName, originalDeviceId);
					LOGGER.log(Level.INFO, "Table name: "+ tableName + " column : "+ colName + " updated to :" + originalDeviceId);
				}
			}else {
				row.set(colName, originalDeviceId);
				LOGGER.log(Level.INFO, "Table name: "+ tableName + " column : "+ colName + " updated to :" + originalDeviceId);
			}
			obj.updateRow(row);
		}
		
	}

}
