/*
 * Finds devices in ELANetworkNodeInfo that share a name within a domain and keeps one Windows host
 * per name as the original. The other copies are deleted or, when they are not all served by the
 * default native collector, disabled and renamed with a "_DISABLED" suffix. migrationProcess
 * drives UpdateDeviceDomainMap, which counts names and picks originals. It moves dependent rows
 * such as app resources, log formats, collectors, notifications, reports, filters, forwarders and
 * SQL Server app ids onto each original, deletes the leftover hosts, and rebuilds
 * ITSFNetworkNodeDomainMap from ELADomainComputerDetails by name, DNS name, or name plus domain
 * DNS suffix. Mapping rows gather in one WritableDataObject that is written only near the end, and
 * a non-zero TOTAL_COUNT in DataMigrationStatus later tells isMigrationNeeded the run has
 * finished.
 */
package com.calvodex.ela.server.logsource.device.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.common.notification.DuplicatedDeviceNotifier;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectorHandler;
import com.calvodex.ela.server.logcollection.logcollector.LogCollectorUtil;
import com.calvodex.ela.server.migration.MigrationProperties;
import com.calvodex.ela.server.migration.handler.DataMigrationHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCCommonDataProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.LCDetails;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.config.DeviceOperations;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;
import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.utils.DAEUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceDataMigrationHandler extends DataMigrationHandler {

    /**
     * Every message of this handler, including each caught failure, goes to this logger, which is
     * named for device duplication rather than for the class.
     */
    private static final Logger LOGGER = Logger.getLogger("DeviceDuplicationLogger");

    /**
     * Key of this handler's row in DataMigrationStatus; each status read and write filters
     * MIGRATION_NAME on it.
     */
    private static final String DEVICE_MIGRATION = "DEVICEDATAMIGRATION";
    private static final String MIGRATION_PROP_FILE_NAME = "DataMigration.properties";

    /**
     * Static, so all instances share it; preMigrationProcess sets it from
     * device.duplicated.delete, and it keeps its old value when the properties cannot be read.
     * When true, the disable-and-rename branch is skipped and every non-original duplicate is
     * deleted.
     */
    private static boolean isDeviceDeleted = false;

    /**
     * Written as TOTAL_COUNT after a full run; isMigrationNeeded reports work only while
     * TOTAL_COUNT is 0.
     */
    private static final int SUCCESS = 1;

    /**
     * Collector ids whose machine host received a new SLID in updateOnApplicationDevices; an id
     * can appear more than once. The list is passed to LogCollectorHandler.restart at the end of
     * UpdateDeviceDomainMap.
     */
    private List<Long> updatedCollectorId = new ArrayList<>();

    @Override
    public void setMigrationProperties() {
        // Whether the migration runs is decided here, from the stored TOTAL_COUNT.
        MigrationProperties properties = new MigrationProperties();
        properties.setIsMigrationNeeded(isMigrationNeeded());
        setMigrationProperties(properties);
    }

    @Override
    public void preMigrationProcess() {

        // Must run before migrationProcess, because the flag read here decides whether duplicates
        // are disabled or deleted.
        String propFilePath = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "EventLogAnalyzer"
                + File.separator + MIGRATION_PROP_FILE_NAME;
        Properties winProperty = PropertiesHandler.getProperties(propFilePath);
        if (winProperty != null) {
            // A missing key yields "false", so disabling is the default behaviour.
            isDeviceDeleted = Boolean.parseBoolean(winProperty.getProperty("device.duplicated.delete","false"));
        }
    }

    @Override
    public void migrationProcess() {
        LOGGER.info("Started UpdateDeviceDomainMap");
        // All work and all its failures stay inside UpdateDeviceDomainMap, so the finish line is
        // logged even after an error.
        UpdateDeviceDomainMap();
        LOGGER.info("Finished UpdateDeviceDomainMap");
    }

    private void UpdateDeviceDomainMap(){
        // An exception from any step lands in the single catch below and ends the run there. The
        // status counts are then never written, so TOTAL_COUNT stays 0 and isMigrationNeeded asks
        // for the migration again on the next start.
        try {
            // Cleared with a null criteria; the mapping rows for this run are collected in mapObj
            // and written by DataAccess.update near the end.
            DBUtil.deleteExistingRows("ITSFNetworkNodeDomainMap" , null);
            List<String> deviceList = new ArrayList<>();
            List<String> duplicateDeviceList = new ArrayList<>();
            // Treated as a map from device name to the number of node rows that share it;
            // handleDecommissionedDevices lowers these counts before the split below.
            Map<Object,Long> devicesCount = getDeviceRowsCountWithGroupByClause("ELANetworkNodeInfo");
            handleDecommissionedDevices(devicesCount);
            // A count above 1 marks a duplicated name; e.g. counts {pc01=3, pc02=1} put pc01 in
            // duplicateDeviceList and pc02 in deviceList.
            devicesCount.forEach((key,value)-> {
                if(value > 1){
                    duplicateDeviceList.add((String) key);
                }else{
                    deviceList.add((String) key);
                }
            });
            LOGGER.info("duplicateDeviceList :" + duplicateDeviceList);
            LOGGER.info("deviceList :" + deviceList);

            // One DataObject holds every domain-joined node with its Hosts and HostDetails rows.
            // Later steps read and change rows in this object, and it is saved with update(obj)
            // only in the disable branch.
            SelectQuery deviceQuery = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
            deviceQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","*"));

            deviceQuery.addSelectColumn(Column.getColumn("Hosts","*"));
            deviceQuery.addSelectColumn(Column.getColumn("HostDetails","*"));
            deviceQuery.addJoin(new Join("ELANetworkNodeInfo","Hosts", new String[] {"NODE_INFO_ID"}, new String[] {"NODE_INFO_ID"}, Join.INNER_JOIN));
            deviceQuery.addJoin(new Join("Hosts","HostDetails", new String[] {"HOST_ID"}, new String[] {"HOST_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), null, QueryConstants.NOT_EQUAL, false);
            deviceQuery.setCriteria(criteria);
            DataObject obj =  PersistenceHandler.getPersistence().get(deviceQuery);


            // Directory computers that match the unique names, used by the first mapping pass.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELADomainComputerDetails"));
            selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "OBJECT_GUID"));
            selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "NAME"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ELADomainComputerDetails", "NAME"), deviceList.toArray(new String[0]), QueryConstants.IN));
            DataObject domainObj = PersistenceHandler.getPersistence().get(selectQuery);

            DataObject mapObj = new WritableDataObject();
            // First mapping pass, over all node rows and with GUID and domain. Duplicated names
            // find no computer row here and are not in deviceList, so they are also left out of
            // the fqdn fallback.
            updateDeviceObjectGuid(mapObj,obj,null,domainObj,deviceList,true);
            // deleteDevice gathers every duplicate host id across all names, guidAddDevicesId
            // holds the chosen originals, and originalDuplicateMap maps each original to its own
            // duplicates.
            ArrayList<Long> deleteDevice = new ArrayList<>();
            ArrayList<Long> guidAddDevicesId = new ArrayList<>();
            HashMap<Long,ArrayList<Long>> originalDuplicateMap = new HashMap<>();
            // Second lookup, for the duplicated names; it replaces domainObj, which both later
            // mapping passes use.
            selectQuery = new SelectQueryImpl(Table.getTable("ELADomainComputerDetails"));
            selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "OBJECT_GUID"));
            selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "NAME"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ELADomainComputerDetails", "NAME"), duplicateDeviceList.toArray(new String[0]), QueryConstants.IN));
            domainObj = PersistenceHandler.getPersistence().get(selectQuery);

            // Each duplicated name is handled alone: all its hosts are listed for deletion, then
            // the chosen original is taken back out.
            for(int i=0;i<duplicateDeviceList.size();i++){

                ArrayList<Long> deleteDeviceTemp = new ArrayList<>();
                Criteria criteria1 = new Criteria(Column.getColumn("ELANetworkNodeInfo","NAME"),duplicateDeviceList.get(i),QueryConstants.EQUAL);
                Iterator itr = obj.getRows("ELANetworkNodeInfo",criteria1);
                // Starts at the current time but is overwritten by the first Windows host; after
                // that only a strictly later LAST_MSG_TIME replaces the choice. E.g. Windows hosts
                // with times 100 then 200 end with the second one kept.
                Date date = new Date();
                Long duplicatedDeviceId = null;
                while(itr.hasNext()){
                    Row networknodeRow = (Row) itr.next();
                    Row hostRow = obj.getRow("Hosts",networknodeRow);
                    Row hostDetailsRow = obj.getRow("HostDetails",hostRow);
                    if(hostRow != null && hostDetailsRow != null) {
                        // LAST_MSG_TIME is read as a string of epoch milliseconds. A missing value
                        // becomes the earliest possible date, and such a host is chosen only when
                        // it is the first Windows host seen.
                        Date currentDate = hostDetailsRow.get("LAST_MSG_TIME") == null ? new Date(Long.MIN_VALUE) : new Date(Long.parseLong((String) hostDetailsRow.get("LAST_MSG_TIME")));
                        deleteDevice.add((Long) hostRow.get("HOST_ID"));
                        deleteDeviceTemp.add((Long) hostRow.get("HOST_ID"));

                        // Only a Windows device can be kept as the original; the latest one wins
                        if (LogFormats.WINDOWS.getFormatName().equals(hostDetailsRow.get("TYPE")) && (duplicatedDeviceId == null || ((hostDetailsRow.get("LAST_MSG_TIME") != null) && date.before(currentDate)))) {
                            date = currentDate;
                            duplicatedDeviceId = (Long) hostRow.get("HOST_ID");
                        }
                    }
                }
                // duplicatedDeviceId is a Long, so this calls remove(Object), not remove by index.
                // When no Windows host was found it stays null and nothing is removed, so the map
                // and guidAddDevicesId get a null key holding every host of that name. A later
                // name without a Windows host replaces that map entry.
                deleteDevice.remove(duplicatedDeviceId);
                deleteDeviceTemp.remove(duplicatedDeviceId);
                originalDuplicateMap.put(duplicatedDeviceId,deleteDeviceTemp);
                guidAddDevicesId.add(duplicatedDeviceId);
            }

            // Default path: duplicates that are not all on the local collector are kept, disabled
            // and renamed instead of deleted.
            if (!isDeviceDeleted) {
                // The returned ids are also taken out of deleteDevice, so they escape deletion
                // below.
                ArrayList<Long> disabledDevices = checkAndUpdateDisabledDeviceList(originalDuplicateMap, deleteDevice, obj, guidAddDevicesId);
                LOGGER.info("disabled Devices :" + disabledDevices);
                // Stores the number of disabled devices and the text of their id list, e.g. "[12,
                // 15]".
                CommonUtil.addorUpdateConfigurationForConfTable("SystemConfigurations", "DUPLICATED_DEVICE_DISABLED",String.valueOf(disabledDevices.size()));
                CommonUtil.addorUpdateConfigurationForConfTable("SystemConfigurations", "DUPLICATED_DEVICE_NEED_TO_BE_PROCESS",Arrays.toString(disabledDevices.toArray()));
                // Devices are disabled through DeviceOperations before their renames are made in
                // obj.
                DeviceOperations.enableOrDisableDevice(disabledDevices.toArray(new Long[0]), 0, I18NUtil.getDefaultLocale(), DeviceCategory.WINDOWS);
                Criteria criteria1 = new Criteria(Column.getColumn("Hosts", "HOST_ID"), disabledDevices.toArray(new Long[0]),QueryConstants.IN);
                // Runs before renameDevice, so the node rows still carry the names that domainObj
                // was queried by. With isGuidNeeded false, each matched node gets a mapping row
                // with neither GUID nor domain, the shape that handleDecommissionedDevices looks
                // for.
                updateDeviceObjectGuid(mapObj,obj,criteria1,domainObj,duplicateDeviceList,false);
                // Appends the new names to duplicateDeviceList, so the later mapping pass,
                // updateOnApplicationDevices and updateSQLServerAppId also see the renamed hosts.
                renameDevice(obj,disabledDevices,duplicateDeviceList);
                // Host names are read from obj as loaded, so the notification lists the original
                // names of the hosts being deleted.
                sendNotification(deleteDevice,obj,disabledDevices);
                // Saves the renamed Hosts and ELANetworkNodeInfo rows; this is the only write of
                // obj.
                PersistenceHandler.getPersistence().update(obj);
                ImplProvider.getLCUpdateImpl().handleUpdateRequest(disabledDevices.toArray(new Long[0]), LCModifiedOperation.UPDATE, LCModifiedCategory.DEVICE);
            }
            LOGGER.info("deleteDevice :" + deleteDevice);
            // Counted after the disable branch, so the disabled devices are not included.
            CommonUtil.addorUpdateConfigurationForConfTable("SystemConfigurations","DUPLICATED_DEVICE_DELETED",String.valueOf(deleteDevice.size()));
            // Mapping pass with GUID, for the originals only.
            Criteria criteria1 = new Criteria(Column.getColumn("Hosts","HOST_ID"),guidAddDevicesId.toArray(new Long[0]),QueryConstants.IN);
            updateDeviceObjectGuid(mapObj,obj,criteria1,domainObj,duplicateDeviceList,true);
            // Dependent configuration is moved to the originals before the duplicates are deleted
            // below.
            updateOnApplicationDevices(originalDuplicateMap, duplicateDeviceList);

            // Deletes the remaining duplicate hosts, then their log collection alerts.
            DeviceAPI.deleteDeviceDetails(ImplProvider.getHostDBImpl().getDeleteDataObject(deleteDevice.toArray(new Long[0]), new boolean[]{false}));
            ITSFDBUtil.deleteExistingRows("LogCollectionAlert", new Criteria(Column.getColumn("LogCollectionAlert", "HOST_ID"), deleteDevice.toArray(new Long[0]), QueryConstants.IN));
            // Writes every mapping row that the mapping passes gathered in mapObj.
            DataAccess.update(mapObj);
            // The migrated count is the size of duplicateDeviceList at this point, which includes
            // the names renameDevice added. SUCCESS then marks the run as done.
            updateMigratedCount(duplicateDeviceList.size());
            updateMigrationTotalCount(SUCCESS);
            // Restarts the collectors recorded in updatedCollectorId, which
            // updateOnApplicationDevices filled.
            List<LCDetails> collectorDetails = LogCollectorUtil.getCollectorList(updatedCollectorId.toArray(new Long[0]));
            LogCollectorHandler.restart(collectorDetails, 1);
        }
        catch(Exception e){
            // Logged at INFO only; the steps after the failing one do not run.
            LOGGER.log(Level.INFO, "Exception domain device updation" + e);
        }
    }

    // Devices already mapped without an object GUID and domain are taken out of the duplicate count
    private void handleDecommissionedDevices(Map<Object, Long> devicesCount){
        // Loads node rows whose existing ITSFNetworkNodeDomainMap row has neither OBJECT_GUID nor
        // DOMAIN_ID.
        try{
            SelectQuery deviceQuery = new SelectQueryImpl(Table.getTable("ELANetworkNodeInfo"));
            deviceQuery.addSelectColumn(Column.getColumn("ELANetworkNodeInfo","*"));
            deviceQuery.addSelectColumn(Column.getColumn("ITSFNetworkNodeDomainMap","*"));
            deviceQuery.addJoin(new Join("ELANetworkNodeInfo","ITSFNetworkNodeDomainMap", new String[] {"NODE_INFO_ID"}, new String[] {"NODE_INFO_ID"}, Join.LEFT_JOIN));

            Criteria criteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), null, QueryConstants.NOT_EQUAL, false);
            deviceQuery.setCriteria(criteria);
            Criteria mappingTableCriteria = new Criteria(Column.getColumn("ITSFNetworkNodeDomainMap","NODE_INFO_ID"),null,QueryConstants.NOT_EQUAL);
            mappingTableCriteria = mappingTableCriteria.and(new Criteria(Column.getColumn("ITSFNetworkNodeDomainMap","OBJECT_GUID"),null,QueryConstants.EQUAL));
            mappingTableCriteria = mappingTableCriteria.and(new Criteria(Column.getColumn("ITSFNetworkNodeDomainMap", "DOMAIN_ID"), null, QueryConstants.EQUAL));
            // This criteria replaces the one set just above and keeps its DOMAIN_ID not-null
            // condition.
            deviceQuery.setCriteria(mappingTableCriteria.and(new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), null, QueryConstants.NOT_EQUAL, false)));
            DataObject obj =  PersistenceHandler.getPersistence().get(deviceQuery);

            Iterator itr = obj.getRows("ELANetworkNodeInfo", (Criteria) null);
            while(itr.hasNext()){
                Row row = (Row) itr.next();
                // Each such row lowers its name's count by one, and a count of 1 drops the name
                // from the map. E.g. pc01 at 3 stays duplicated at 2, at 2 it becomes unique, and
                // at 1 it is in neither list.
                if(devicesCount.get(row.get("NAME")) > 1){
                    devicesCount.put(row.get("NAME"), devicesCount.get(row.get("NAME")) - 1);
                }else{
                    devicesCount.remove(row.get("NAME"));
                }
            }
        }catch(Exception e){
            // Failures are only logged, and the count changes made so far are kept.
            LOGGER.info("Exception in handleDecommissionedDevices " + e.getMessage());
        }


    }

    /**
     * Each disabled host gets the "_DISABLED" suffix on its Hosts and ELANetworkNodeInfo names,
     * e.g. pc01 becomes pc01_DISABLED. The rows change only in obj, and the caller saves them.
     */
    private void renameDevice(DataObject obj,ArrayList<Long> disabledDevices,List<String> duplicateDeviceName) throws DataAccessException {
        for (int i = 0; i<disabledDevices.size(); i++) {
            Row hostRow = obj.getRow("Hosts", new Criteria(Column.getColumn("Hosts", "HOST_ID"), disabledDevices.get(i), QueryConstants.EQUAL));
            Row networkNodeInfoRow = obj.getRow("ELANetworkNodeInfo", hostRow);
            // The old name is kept to locate the existing archive folder.
            String oldDeviceName = (String) hostRow.get("HOST_NAME");
            String deviceName = hostRow.get("HOST_NAME") + "_DISABLED";
            networkNodeInfoRow.set("NAME", deviceName);
            networkNodeInfoRow.set("DISPLAYNAME", deviceName);
            hostRow.set("DISPLAY_NAME", deviceName);
            hostRow.set("HOST_NAME", deviceName);
            hostRow.set("DNS_NAME", deviceName);
            networkNodeInfoRow.set("FQDN", deviceName);
            hostRow.set("DNS_FULLNAME", deviceName);
            // Changes the caller's list, so the later steps in UpdateDeviceDomainMap include the
            // new name.
            duplicateDeviceName.add(deviceName);
            obj.updateRow(hostRow);
            obj.updateRow(networkNodeInfoRow);
            renameArchiveFolder((Long) hostRow.get("HOST_ID"),oldDeviceName,deviceName);
        }
    }

    /**
     * Archive folders are named "<device name>-<host id>" under the host's archive flat files
     * location, e.g. pc01-42 becomes pc01_DISABLED-42.
     */
    private void renameArchiveFolder(Long hostId,String oldDeviceName ,String deviceName) {

        try {
            String loc = Container.getConfigForHost(hostId).getArchiveFlatFilesLocation();
            File file = SecurityFileUtil.getFile(loc+File.separator+oldDeviceName+"-"+hostId, new String[] {loc});
            File newLoc = SecurityFileUtil.getFile(loc+File.separator+deviceName+"-"+hostId, new String[] {loc});
            LOGGER.info("Going to rename archive folder " + file.getAbsolutePath());
            // If the folder does not exist, nothing is renamed and the ArchiveFlatFiles rows stay
            // as they are.
            if (file.exists()) {
                file.renameTo(newLoc);
                LOGGER.info("Folder renamed successfully!");
                DataObject obj = PersistenceHandler.getPersistence().get("ArchiveFlatFiles", new Criteria(Column.getColumn("ArchiveFlatFiles", "HOST_ID"), hostId, QueryConstants.EQUAL));
                Iterator itr = obj.getRows("ArchiveFlatFiles");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    // Each stored path keeps its last two parts, the format folder and the file
                    // name, and is rebuilt under the new folder. E.g. <loc>/pc01-42/<format>/a.log
                    // becomes <loc>/pc01_DISABLED-42/<format>/a.log.
                    Path filePath = Paths.get((String)row.get("FILE_NAME"));
                    String fileName = filePath.getFileName().toString();
                    Path parent = filePath.getParent();
                    String formatName = parent.getFileName().toString();
                    row.set("FILE_NAME",newLoc.getAbsolutePath() + File.separator + formatName + File.separator + fileName);
                    obj.updateRow(row);
                }
                PersistenceHandler.getPersistence().update(obj);
            }
        }catch(Exception e) {
            // Failures are only logged, so a problem with one host's archive does not stop the
            // other renames.
            LOGGER.info("Error renaming folder: " + e.getMessage());
        }
    }

    private void sendNotification(ArrayList<Long> deleteDevice, DataObject obj, ArrayList<Long> disabledDevice) throws DataAccessException {
        // A set, so a name shared by several deleted hosts appears once in the deleted-device
        // notification.
        Set<String> duplicateDeviceList = new HashSet<>();
        Iterator itr = obj.getRows("Hosts", new Criteria(Column.getColumn("Hosts", "HOST_ID"), deleteDevice.toArray(new Long[0]), QueryConstants.IN));
        while(itr.hasNext()){
            Row row = (Row) itr.next();
            duplicateDeviceList.add((String) row.get("HOST_NAME"));
        }
        DuplicatedDeviceNotifier.getInstance().sendPushNotificationForDeletedDevice(duplicateDeviceList);
        // A disabled-device notification is sent only when at least one device was disabled.
        if(disabledDevice.size() != 0)
            DuplicatedDeviceNotifier.getInstance().sendPushNotificationForDisabledDevice();
    }

    private ArrayList<Long> checkAndUpdateDisabledDeviceList(HashMap<Long,ArrayList<Long>> originalDuplicateMap,ArrayList<Long> deleteDevice,DataObject obj,ArrayList<Long> guidAddDevicesId) throws DataAccessException {
        ArrayList<Long> disableDevices = new ArrayList<>();
        // For each original, the HostDetails rows of the original and its duplicates are counted
        // where SLID equals the default native collector id.
        for(Map.Entry<Long,ArrayList<Long>> entry : originalDuplicateMap.entrySet()){
            Criteria criteria = new Criteria(Column.getColumn("HostDetails","HOST_ID"),entry.getValue().toArray(),QueryConstants.IN);
            criteria = criteria.or(new Criteria(Column.getColumn("HostDetails","HOST_ID"),entry.getKey(),QueryConstants.EQUAL));
            Iterator itr = obj.getRows("HostDetails",criteria);
            Long localCollId = LCCommonDataProvider.getDefaultnativeCollectorID();
            int count = 0;
            while(itr.hasNext()){
                Row row = (Row) itr.next();
                if(new Long((Long) row.get("SLID")).compareTo(localCollId) == 0)
                    count++;
            }
            // The duplicates stay for deletion only when every host matches (count equals
            // duplicates plus one). Otherwise all duplicates of that original move from
            // deleteDevice to the disabled list. E.g. an original with two duplicates needs a
            // count of 3; one host on another collector gives 2 and disables both duplicates.
            if(count != entry.getValue().size() + 1){
                for(int i = 0;i< entry.getValue().size();i++) {
                    guidAddDevicesId.remove(entry.getValue().get(i));
                    deleteDevice.remove(entry.getValue().get(i));
                    disableDevices.add(entry.getValue().get(i));
                }
            }
        }
        return disableDevices;
    }

    /**
     * Groups domain-joined ELANetworkNodeInfo rows by NAME and DOMAIN_ID and counts each group, so
     * one name in two domains forms two groups. The grouped name and the count carry the aliases
     * GROUP_BY_COLUMN and COUNT, and DBUtil turns the result into the map.
     */
    private Map<Object, Long> getDeviceRowsCountWithGroupByClause(String tableName) throws SQLException, QueryConstructionException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        Column col = new Column("ELANetworkNodeInfo", "NAME");
        Column domainCol = new Column("ELANetworkNodeInfo","DOMAIN_ID");
        GroupByColumn groupByColumnObject = new GroupByColumn(col, true);
        GroupByColumn groupByDomainColumn = new GroupByColumn(domainCol, true);
        List<GroupByColumn> groupList = new ArrayList<>();
        groupList.add(groupByColumnObject);
        groupList.add(groupByDomainColumn);
        GroupByClause groupByClause = new GroupByClause(groupList);
        selectQuery.setGroupByClause(groupByClause);
        col.setColumnAlias("GROUP_BY_COLUMN");
        selectQuery.addSelectColumn(col);
        selectQuery.addSelectColumn(domainCol);
        Criteria criteria = new Criteria(Column.getColumn("ELANetworkNodeInfo", "DOMAIN_ID"), null, QueryConstants.NOT_EQUAL, false);
        selectQuery.setCriteria(criteria);
        Column countColumn = Column.getColumn(tableName, "NAME").count();
        countColumn.setColumnAlias("COUNT");
        selectQuery.addSelectColumn(countColumn);
        return DBUtil.executeCountQueryWithGroupByClause(selectQuery);
    }

    /**
     * Maps node rows selected by itrCriteria (all rows when it is null) to directory computers,
     * first by equal NAME and DOMAIN_ID in domainObj; rows without DOMAIN_ID are skipped. An
     * unmatched name from deviceList gets the domain DNS name appended, e.g. pc01 in a domain
     * named corp.local gives pc01.corp.local, and goes to the second pass.
     */
    private void updateDeviceObjectGuid(DataObject mapObj,DataObject deviceObj,Criteria itrCriteria,DataObject domainObj,List deviceList,boolean isGuidNeeded) throws Exception {
        List<String> fqdnList = new ArrayList<>();
        // Works on a copy, so matched names can be removed without touching the caller's list; the
        // names left over are passed to the second pass.
        List devices = new ArrayList<>(deviceList);
        Map<Long,String> domainIdFqdnCache = new HashMap();
        Iterator itr = deviceObj.getRows("ELANetworkNodeInfo",itrCriteria);
        while (itr.hasNext()){
            Row deviceRow = (Row) itr.next();
            Row computerDetailsRow = null;
            if(deviceRow.get("DOMAIN_ID") != null) {
                Criteria domainCriteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"), deviceRow.get("DOMAIN_ID"), QueryConstants.EQUAL, false);
                Criteria criteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "NAME"), deviceRow.get("NAME"), QueryConstants.EQUAL, false);
                criteria = criteria.and(domainCriteria);
                computerDetailsRow = domainObj.getRow("ELADomainComputerDetails", criteria);
                if (computerDetailsRow != null) {
                    addMappingRow(mapObj, (Long) deviceRow.get("NODE_INFO_ID"), computerDetailsRow, isGuidNeeded);
                    devices.remove(deviceRow.get("NAME"));
                } else {
                    String fqdn = (String) deviceRow.get("NAME");
                    // Domain DNS names are cached per DOMAIN_ID, so ADSDomainConfiguration is read
                    // once per domain.
                    String domainFqdn = domainIdFqdnCache.get(deviceRow.get("DOMAIN_ID"));
                    if (domainFqdn == null) {
                        DataObject domainDO = PersistenceHandler.getPersistence().get("ADSDomainConfiguration", new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"), deviceRow.get("DOMAIN_ID"), QueryConstants.EQUAL));
                        domainIdFqdnCache.put((Long) deviceRow.get("DOMAIN_ID"), (String) domainDO.getRow("ADSDomainConfiguration").get("DOMAIN_DNS_NAME"));
                    }
                    if(devices.contains(fqdn)) {
                        fqdn = deviceRow.get("NAME") + "." + domainIdFqdnCache.get(deviceRow.get("DOMAIN_ID"));
                        fqdnList.add(fqdn);
                    }
                }
            }
        }
        if(fqdnList.size() > 0){
            // The iterator was used up above, so the rows are fetched again for the second pass.
            itr = deviceObj.getRows("ELANetworkNodeInfo",itrCriteria);
            UpdateDeviceObjectGuidWithFqdn(mapObj,itr,devices,fqdnList,domainIdFqdnCache,isGuidNeeded);
        }
    }
    /**
     * Loads computers whose DNS_NAME is an unmatched name or whose NAME is one of the built fqdns.
     * Each node row first tries DNS_NAME equal to its name in the same domain, then NAME equal to
     * its name plus the cached domain DNS name; a row that matches neither gets no mapping.
     */
    private void UpdateDeviceObjectGuidWithFqdn(DataObject mapObj,Iterator itr ,List deviceList, List fqdnList,Map<Long,String> domainIdFqdnCache,boolean isGuidNeeded) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ELADomainComputerDetails"));
        selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "OBJECT_GUID"));
        selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ELADomainComputerDetails", "DNS_NAME"));
        Criteria criteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "DNS_NAME"), deviceList.toArray(new String[0]), QueryConstants.IN,false);
        selectQuery.setCriteria(criteria.or(new Criteria(Column.getColumn("ELADomainComputerDetails", "NAME"), fqdnList.toArray(new String[0]), QueryConstants.IN,false)));
        DataObject domainObj = PersistenceHandler.getPersistence().get(selectQuery);

        while (itr.hasNext()) {
            Row deviceRow = (Row) itr.next();
            Row computerDetailsRow = null;
            Criteria domainCriteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "DOMAIN_ID"), deviceRow.get("DOMAIN_ID"), QueryConstants.EQUAL,false);
            criteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "DNS_NAME"), deviceRow.get("NAME"), QueryConstants.EQUAL,false);
            criteria = criteria.and(domainCriteria);
            computerDetailsRow = domainObj.getRow("ELADomainComputerDetails", criteria);
            if (computerDetailsRow != null) {
                addMappingRow(mapObj, (Long) deviceRow.get("NODE_INFO_ID"), computerDetailsRow, isGuidNeeded);
            } else {
                String deviceName = (String) deviceRow.get("NAME");
                deviceName = deviceName + "." + domainIdFqdnCache.get(deviceRow.get("DOMAIN_ID"));
                criteria = new Criteria(Column.getColumn("ELADomainComputerDetails", "NAME"), deviceName, QueryConstants.EQUAL, false);
                criteria = criteria.and(domainCriteria);
                computerDetailsRow = domainObj.getRow("ELADomainComputerDetails", criteria);
                if (computerDetailsRow != null) {
                    addMappingRow(mapObj, (Long) deviceRow.get("NODE_INFO_ID"), computerDetailsRow, isGuidNeeded);
                }
            }
        }
    }

    @Override
    public void postMigrationProcess() {

    }

    @Override
    public void setIsMigrationRunning(boolean status) {
        try {
            UpdateQuery query = new UpdateQueryImpl("DataMigrationStatus");
            query.setUpdateColumn("IS_MIGRATION_RUNNING",status);
            query.setCriteria(new Criteria(new Column("DataMigrationStatus","MIGRATION_NAME"),DEVICE_MIGRATION, QueryConstants.EQUAL));
            PersistenceHandler.getPersistence().update(query);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"exception in migration status update. "+e.getMessage());
        }

    }

    /**
     * A non-zero total makes isMigrationNeeded return false on later starts.
     */
    private void updateMigrationTotalCount(long total){
        UpdateQuery query = new UpdateQueryImpl("DataMigrationStatus");
        query.setUpdateColumn("TOTAL_COUNT",total);
        query.setCriteria(new Criteria(new Column("DataMigrationStatus","MIGRATION_NAME"),DEVICE_MIGRATION, QueryConstants.EQUAL));
        try {
            PersistenceHandler.getPersistence().update(query);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE,"exception in migration total count update. "+e.getMessage());
        }
    }

    private void updateMigratedCount(int count){
        UpdateQuery query = new UpdateQueryImpl("DataMigrationStatus");
        query.setUpdateColumn("MIGRATED_COUNT",count);
        query.setCriteria(new Criteria(new Column("DataMigrationStatus","MIGRATION_NAME"),DEVICE_MIGRATION, QueryConstants.EQUAL));
        try {
            PersistenceHandler.getPersistence().update(query);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE,"exception in migration migrated count update. "+e.getMessage());
        }
    }

    /**
     * The migration is needed only while TOTAL_COUNT of this migration's row is 0; a read failure
     * returns false, so the migration is not started.
     */
    private boolean isMigrationNeeded() {
        try {
            DataObject dObj = PersistenceHandler.getPersistence().get("DataMigrationStatus", new Criteria(new Column("DataMigrationStatus", "MIGRATION_NAME"), DEVICE_MIGRATION, QueryConstants.EQUAL));
            Row row = dObj.getRow("DataMigrationStatus");
            return (Long) row.get("TOTAL_COUNT") == 0;
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE,"exception in isMigrationNeeded. "+e.getMessage());

            return false;
        }
    }

    /**
     * For each original in map, the rows of the original and its duplicates across dependent
     * tables are loaded in one joined query and moved to the original in memory. They are then
     * saved in one update, after the SQL Server app ids.
     */
    private void updateOnApplicationDevices(HashMap<Long,ArrayList<Long>> map,List<String> list) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Hosts"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts","HOST_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts","HOST_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Hosts","NODE_INFO_ID"));

        selectQuery.addSelectColumn(Column.getColumn("HostDetails","HOST_ID"));
        selectQuery.addSelectColumn(Column.getColumn("HostDetails","SLID"));

        selectQuery.addSelectColumn(Column.getColumn("AppResources","APPID"));
        selectQuery.addSelectColumn(Column.getColumn("AppResources","HOSTID"));
        selectQuery.addSelectColumn(Column.getColumn("AppResources","FGROUP"));

        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats","DEVICE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats","FORMAT_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats","FORMAT_ID"));

        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTION_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "COLLECTOR_ID"));

        selectQuery.addSelectColumn(Column.getColumn("SyslogAddons","ADDONID"));
        selectQuery.addSelectColumn(Column.getColumn("SyslogAddons","HOSTID"));

        selectQuery.addSelectColumn(Column.getColumn("ELAImportSourceConfigurations","SOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportSourceConfigurations","APP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAImportSourceConfigurations","ATTACHED_DEVICE_ID"));

        selectQuery.addSelectColumn(Column.getColumn("HostNotification","*"));

        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors","COLLECTOR_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors","MACHINE_IDENTITY"));
        selectQuery.addSelectColumn(Column.getColumn("ELALogCollectors","TYPE_ID"));

        selectQuery.addSelectColumn(Column.getColumn("FwReportsVsHosts","*"));

        selectQuery.addSelectColumn(Column.getColumn("ITSLCFilterLogSource","*"));

        selectQuery.addSelectColumn(Column.getColumn("LogForwarderDeviceMapping","*"));


        selectQuery.addJoin(new Join("Hosts","AppResources", new String[] {"HOST_ID"}, new String[] {"HOSTID"}, Join.LEFT_JOIN));

        selectQuery.addJoin(new Join("Hosts","ELAConfiguredLogFormats", new String[] {"HOST_ID"}, new String[] {"DEVICE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ELAConfiguredLogFormats","ELAConfiguredLogCollection", new String[] {"FORMAT_CONFIG_ID"}, new String[] {"FORMAT_CONFIG_ID"}, Join.INNER_JOIN));

        selectQuery.addJoin(new Join("Hosts","SyslogAddons", new String[] {"HOST_ID"}, new String[] {"HOSTID"}, Join.LEFT_JOIN));

        selectQuery.addJoin(new Join("Hosts","ELAImportSourceConfigurations", new String[] {"HOST_ID"}, new String[] {"ATTACHED_DEVICE_ID"}, Join.LEFT_JOIN));

        selectQuery.addJoin(new Join("Hosts","HostNotification", new String[] {"HOST_ID"}, new String[] {"HOSTID"}, Join.LEFT_JOIN));

        selectQuery.addJoin(new Join("Hosts","FwReportsVsHosts", new String[] {"HOST_ID"}, new String[] {"HOST_ID"}, Join.LEFT_JOIN));

        selectQuery.addJoin(new Join("Hosts","ITSLCFilterLogSource", new String[] {"HOST_ID"}, new String[] {"DEVICEID"}, Join.LEFT_JOIN));

        selectQuery.addJoin(new Join("Hosts","LogForwarderDeviceMapping", new String[] {"HOST_ID"}, new String[] {"DEVICEID"}, Join.LEFT_JOIN));

        selectQuery.addJoin(new Join("Hosts","ELALogCollectors", new String[] {"NODE_INFO_ID"}, new String[] {"MACHINE_IDENTITY"}, Join.LEFT_JOIN));

        selectQuery.addJoin(new Join("Hosts","HostDetails", new String[] {"HOST_ID"}, new String[] {"HOST_ID"}, Join.LEFT_JOIN));

        SelectQuery logParserSql = new SelectQueryImpl(Table.getTable("Parser_ApplyWhen"));
        logParserSql.addSelectColumn(Column.getColumn("Parser_ApplyWhen", "*"));
        logParserSql.addSelectColumn(Column.getColumn("Parser_RuleType", "*"));
        logParserSql.addJoin(new Join("Parser_ApplyWhen", "Parser_RuleType", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.LEFT_JOIN));
        logParserSql.setCriteria(new Criteria(Column.getColumn("Parser_ApplyWhen", "FIELD"), "HOSTID", QueryConstants.EQUAL));
        DataObject logParserDataObject = PersistenceHandler.getPersistence().get(logParserSql);
        DataObject updatedLogParser = (DataObject)logParserDataObject.clone();


        // Hosts are selected by any name in list, which includes renamed disabled hosts, or by
        // original id. Duplicates are still present here because UpdateDeviceDomainMap deletes
        // them only after this method.
        Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_NAME"), list.toArray(new String[0]), QueryConstants.IN);
        criteria = criteria.or(new Criteria(Column.getColumn("Hosts", "HOST_ID"), map.keySet().toArray(new Long[0]), QueryConstants.IN));
        selectQuery.setCriteria(criteria);
        DataObject obj = PersistenceHandler.getPersistence().get(selectQuery);
        LOGGER.info("Profile Table Update Started");

        for(Map.Entry<Long,ArrayList<Long>> entry : map.entrySet()) {
            Row originalHostRow = obj.getRow("Hosts", new Criteria(Column.getColumn("Hosts", "HOST_ID"), entry.getKey(), QueryConstants.EQUAL));
            obj.getRow("HostDetails",new Criteria(Column.getColumn("HostDetails", "HOST_ID"), entry.getKey(), QueryConstants.EQUAL));

            LOGGER.info("Updating AppResources");
            // DuplicateDeviceDeleteSchedule.updateDeviceId receives the loaded data, the table,
            // its device column, the duplicate ids, the original id and, for some tables, a
            // further column name.
            DuplicateDeviceDeleteSchedule.updateDeviceId(obj, "AppResources", "HOSTID", entry.getValue(), entry.getKey() , null);

            LOGGER.info("Updating ELAConfiguredLogFormats");
            // Each loaded format row other than FORMAT_ID 1 moves to the original when the
            // original has no row of that format yet, so the original ends with one row per
            // format. E.g. a duplicate with formats 3 and 5 and an original with 5 moves only the
            // 3 row.
            Iterator itr = obj.getRows("ELAConfiguredLogFormats",new Criteria(Column.getColumn("ELAConfiguredLogFormats","FORMAT_ID"),Integer.valueOf(1),QueryConstants.NOT_EQUAL));
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Criteria cri = new Criteria(Column.getColumn("ELAConfiguredLogFormats", "FORMAT_ID"), row.get("FORMAT_ID"), QueryConstants.EQUAL);
                cri = cri.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), entry.getKey(), QueryConstants.EQUAL));
                if (obj.getRow("ELAConfiguredLogFormats", cri) == null) {
                    row.set("DEVICE_ID", entry.getKey());
                    obj.updateRow(row);
                }
            }

            LOGGER.info("Updating SyslogAddons");
            DuplicateDeviceDeleteSchedule.updateDeviceId(obj,"SyslogAddons","HOSTID",entry.getValue(),entry.getKey(),null);

            LOGGER.info("Updating ELAImportSourceConfigurations");
            DuplicateDeviceDeleteSchedule.updateDeviceId(obj,"ELAImportSourceConfigurations","ATTACHED_DEVICE_ID",entry.getValue(),entry.getKey(),null);

            LOGGER.info("Updating hostNotification Table");
            DuplicateDeviceDeleteSchedule.updateDeviceId(obj,"HostNotification","HOSTID",entry.getValue(),entry.getKey(),"NOTIFID");

            LOGGER.info("Updating reports");
            DuplicateDeviceDeleteSchedule.updateDeviceId(obj,"FwReportsVsHosts","HOST_ID",entry.getValue(),entry.getKey(),"REPORT_ID");

            LOGGER.info("Updating LogCollectionFilter");
            DuplicateDeviceDeleteSchedule.updateDeviceId(obj,"ITSLCFilterLogSource","DEVICEID",entry.getValue(),entry.getKey(),"FILTERID");

            LOGGER.info("Updating Syslog forwards");
            DuplicateDeviceDeleteSchedule.updateDeviceId(obj,"LogForwarderDeviceMapping","DEVICEID",entry.getValue(),entry.getKey(),"CONFIGID");

            LOGGER.info("Updating ELALogcollectors");
            // ELALogCollectors are matched by machine node id, not host id, so the duplicates'
            // NODE_INFO_IDs are gathered and passed with the original's NODE_INFO_ID.
            List<Long> networtknodeId = new ArrayList<>();
            itr = obj.getRows("Hosts",new Criteria(Column.getColumn("Hosts","HOST_ID"),entry.getValue().toArray(),QueryConstants.IN));
            while(itr.hasNext()){
                Row row = (Row) itr.next();
                networtknodeId.add((Long) row.get("NODE_INFO_ID"));
            }
            DuplicateDeviceDeleteSchedule.updateDeviceId(obj,"ELALogCollectors","MACHINE_IDENTITY",networtknodeId,(Long) originalHostRow.get("NODE_INFO_ID"),"TYPE_ID");

            LOGGER.info("Updating HostDetails Slid");
            Row collRow = obj.getRow("ELALogCollectors",new Criteria(Column.getColumn("ELALogCollectors","MACHINE_IDENTITY"),(Long) originalHostRow.get("NODE_INFO_ID"),QueryConstants.EQUAL));
            // SLIDs change only when a collector row has MACHINE_IDENTITY equal to the original's
            // node id.
            if(collRow != null) {
                Long deviceId = null;
                // Every duplicate is put back on the default native collector; the last duplicate
                // that this collector served is remembered in deviceId.
                itr = obj.getRows("HostDetails",new Criteria(Column.getColumn("HostDetails", "HOST_ID"),entry.getValue().toArray(), QueryConstants.IN));
                while(itr.hasNext()){
                    Row row = (Row) itr.next();
                    // SLID is converted through its string form to a Long before being compared
                    // with the collector id.
                    if(new Long(String.valueOf(row.get("SLID"))).equals(collRow.get("COLLECTOR_ID")))
                        deviceId = (Long) row.get("HOST_ID");
                    row.set("SLID",LCCommonDataProvider.getDefaultnativeCollectorID());
                    obj.updateRow(row);
                }
                // The original is assigned to the collector, and that collector id is queued for
                // restart.
                itr = obj.getRows("HostDetails",new Criteria(Column.getColumn("HostDetails", "HOST_ID"),entry.getKey(), QueryConstants.EQUAL));
                while(itr.hasNext()){
                    Row row = (Row) itr.next();
                    row.set("SLID",collRow.get("COLLECTOR_ID"));
                    updatedCollectorId.add((Long) collRow.get("COLLECTOR_ID"));
                    obj.updateRow(row);
                }

                // Reads come from a clone, so swapping FORMAT_CONFIG_IDs in obj does not change
                // the values that later iterations see.
                DataObject obj1 = (DataObject)obj.clone();
                Criteria criteria1 = new Criteria(Column.getColumn("ELAConfiguredLogFormats","FORMAT_ID"), LogFormats.WINDOWS.getFormatID(), QueryConstants.EQUAL);
                itr = obj1.getRows("ELAConfiguredLogFormats", criteria1);
                // Skipped unless a duplicate was served by the collector. Each Windows format
                // row's linked log collection row takes the other side's Windows format config id,
                // so the collection configs of the duplicate and the original trade places.
                while (itr.hasNext() && deviceId != null) {
                    Row row = (Row) itr.next();
                    Row logCollection = (Row) obj1.getRow("ELAConfiguredLogCollection", row).clone();
                    if (deviceId.equals(row.get("DEVICE_ID"))) {
                        Row logFormatsRow = obj1.getRow("ELAConfiguredLogFormats", criteria1.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), entry.getKey(), QueryConstants.EQUAL)));
                        if (logFormatsRow != null)
                            logCollection.set("FORMAT_CONFIG_ID", logFormatsRow.get("FORMAT_CONFIG_ID"));
                    } else if (entry.getKey().equals(row.get("DEVICE_ID"))) {
                        Row logFormatsRow = obj1.getRow("ELAConfiguredLogFormats", criteria1.and(new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), deviceId, QueryConstants.EQUAL)));
                        if (logFormatsRow != null)
                            logCollection.set("FORMAT_CONFIG_ID", logFormatsRow.get("FORMAT_CONFIG_ID"));
                    }
                    obj.updateRow(logCollection);
                }
            }
        }
            // Runs before the save and looks up AppResources in the already updated obj.
            updateSQLServerAppId(obj, list);
            PersistenceHandler.getPersistence().update(obj);
            PersistenceHandler.getPersistence().update(updatedLogParser);
        LOGGER.info("Profile Device Update Ended");
    }

    /**
     * Each call adds one new row for the node, and without isGuidNeeded only NODE_INFO_ID is set.
     * The row reaches the database only when the caller writes the object.
     */
    private void addMappingRow(DataObject obj,Long nodeId, Row domainComputerRow, boolean isGuidNeeded) throws DataAccessException {
        Row domainRow = new Row("ITSFNetworkNodeDomainMap");
        domainRow.set("NODE_INFO_ID",nodeId);
        if (isGuidNeeded) {
            domainRow.set("OBJECT_GUID", domainComputerRow.get("OBJECT_GUID"));
            domainRow.set("DOMAIN_ID", domainComputerRow.get("DOMAIN_ID"));
        }
        obj.addRow(domainRow);
    }

    /**
     * SQL Server entries with no APPID whose HOST_NAME is in the list get the APPID of an MSSQL
     * AppResources row on a host with the same name in obj. Every fetched row is passed to
     * updateRow and all are saved in one update, whether a match was found or not.
     */
    private void updateSQLServerAppId(DataObject obj, List<String> duplicatedDeviceName) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("SQLServerDetails","HOST_NAME"), duplicatedDeviceName.toArray(new String[0]),QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("SQLServerDetails","APPID"),null,QueryConstants.EQUAL));
        DataObject dObj = PersistenceHandler.getPersistence().get("SQLServerDetails",criteria);
        Iterator itr = dObj.getRows("SQLServerDetails");
        while(itr.hasNext()){
            Row row = (Row) itr.next();
            Criteria hostCriteria = new Criteria(Column.getColumn("Hosts","HOST_NAME"),row.get("HOST_NAME"),QueryConstants.EQUAL);
            Row appRow = getAppResourceRow(obj,hostCriteria);
            if(appRow != null){
                row.set("APPID",appRow.get("APPID"));
                LOGGER.log(Level.INFO, "App Id is updated for server " + row.get("SERVER_ID"));
            }else{
                LOGGER.log(Level.INFO, "no row found in AppResource Table" + row.get("SERVER_ID"));
            }
            dObj.updateRow(row);
        }
        PersistenceHandler.getPersistence().update(dObj);
    }

    /**
     * Returns the first MSSQL app row found over the hosts that match hostCriteria, or null when
     * none of them has one.
     */
    private Row getAppResourceRow(DataObject obj,Criteria hostCriteria) throws DataAccessException {
        Row appRow = null;
        Iterator hostItr = obj.getRows("Hosts",hostCriteria);
        Criteria appResourceCri = new Criteria(Column.getColumn("AppResources","FGROUP"),"MSSQL",QueryConstants.EQUAL);
        while(hostItr.hasNext()){
            Row hostRow = (Row) hostItr.next();
            Criteria hostAppCri = appResourceCri.and(new Criteria(Column.getColumn("AppResources","HOSTID"),hostRow.get("HOST_ID"),QueryConstants.EQUAL));
            appRow = obj.getRow("AppResources",hostAppCri);
            if(appRow != null){
                return appRow;
            }
        }
        return null;
    }
}
