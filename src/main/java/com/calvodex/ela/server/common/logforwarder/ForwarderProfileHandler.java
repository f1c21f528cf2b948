/*
 * Builds and maintains an in-memory map of log forwarder profiles, keyed by configuration ID, from
 * database tables read through the persistence layer. populateForwarderProfileMap first clears old
 * profile class files from the forwarder class folder. It then runs one joined query over the
 * forwarder config, its params and its device and group mappings, and for each config row it
 * derives device IDs, group IDs, criteria and filter type before registering a ForwarderProfile.
 * init refreshes the device-to-group and application-to-host lookups that LogForwarderFilter
 * holds. The profile map is static, so the singleton and the static methods share it, and deleting
 * a criteria-enabled profile also removes its class file.
 */
package com.calvodex.ela.server.common.logforwarder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.common.logforwarder.core.ForwarderConstants;
import com.calvodex.ela.server.common.logforwarder.core.ForwarderProfile;
import com.calvodex.ela.server.security.constants.SecurityConstants;
import com.calvodex.itsf.common.logformats.handler.LogFormatHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ForwarderProfileHandler {
	private static final Logger LOGGER = Logger.getLogger(ForwarderProfileHandler.class.getName());

	/**
	 * Joined to the config ID to name each profile's class; for example, config 12 gives
	 * ForwarderProfile12.
	 */
	public static final String CLASS_NAME_PREFIX = "ForwarderProfile";

	/**
	 * Created lazily under the class lock by getInstance; the handler has no instance fields, so
	 * the instance only serves as the receiver for the instance methods.
	 */
	private static ForwarderProfileHandler instance;
    /**
     * Shared by the static and the instance methods; ConcurrentHashMap throws NullPointerException
     * on a null config ID.
     */
    private static Map<Long, ForwarderProfile> forwarderProfile = new ConcurrentHashMap<>();

	public static synchronized ForwarderProfileHandler getInstance() {
		if (instance == null) {
			instance = new ForwarderProfileHandler();
		}
		return instance;
	}
	
	
	/**
	 * The device-to-group mapping is refreshed before the application-to-host mapping, and each
	 * step catches its own exceptions, so a failure in the first does not stop the second.
	 */
	public static void init() {
		updateDevicetoGroupMapping();
		updateApptoHostMapping();

	}
	
	public static void updateApptoHostMapping() {
		try {
			DataObject appResourceDO = null;
			// Starts from LogFormatHandler's application query and adds a join on FORMAT_ID, so
			// the configured-format rows come back in the same DataObject.
			SelectQuery query = LogFormatHandler.getApplicationSQ(false, null, null);
			query.addJoin(new Join("ELALogFormatDetails", "ELAConfiguredLogFormats", new String[] {"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 1));
			query.addSelectColumn(new Column("ELAConfiguredLogFormats", "*"));
			appResourceDO = DataAccess.get(query);
			LogForwarderFilter.getInstance().populateAppHostMap(appResourceDO);
			
		} catch (Exception e) {
			// Any failure, including a query error, is only logged at INFO level and is not
			// rethrown.
			LOGGER.log(Level.INFO, "ForwarderProfileHandler.updatetoHostMapping", e);
		}
		
	}
	
	
	public static void updateDevicetoGroupMapping() {
		try {
			DataObject devicegroupDO = null;
			// There is no criteria, so every HostGroupMapping row is loaded on each refresh.
			SelectQuery query = new SelectQueryImpl(Table.getTable("HostGroupMapping"));
			query.addSelectColumn(new Column("HostGroupMapping", "*"));
			devicegroupDO = DataAccess.get(query);
			LogForwarderFilter.getInstance().populateDeviceGroupMap(devicegroupDO);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "ForwarderProfileHandler.updateDevicetoGroupMapping", e);
		}
		
	}
	/**
	 * Collects the DEVICEID values of one config's mapping rows from the DataObject that was
	 * already fetched, without another query. Rows are filtered by the CONFIGID criteria and then
	 * checked again with equals. A config with no mapping rows yields an empty array.
	 */
	private static Long[] retrieveDeviceLongArray(DataObject dataObject, Long configID) throws DataAccessException {
        List<Long> deviceList = new ArrayList<Long>();
        Criteria deviceCrit = new Criteria(Column.getColumn("LogForwarderDeviceMapping", "CONFIGID"), configID, 0);
        Iterator deviceRows = dataObject.getRows("LogForwarderDeviceMapping", deviceCrit);
        while (deviceRows.hasNext()) {
            Row deviceRow = (Row) deviceRows.next();
            Long deviceConfigID = (Long) deviceRow.get("CONFIGID");
            if (deviceConfigID.equals(configID)) {
            	 Long deviceID = (Long) deviceRow.get("DEVICEID");
	            deviceList.add(deviceID);
	          
            }
        }
        return deviceList.toArray(new Long[0]);
    }

    /**
     * Works the same way as the device lookup, but returns the GROUPID values mapped to the
     * config.
     */
    private static Long[] retrieveGroupLongArray(DataObject dataObject, Long configID) throws DataAccessException {
        List<Long> groupList = new ArrayList<Long>();
        Criteria groupCrit = new Criteria(Column.getColumn("LogForwarderGroupMapping", "CONFIGID"), configID, 0);
        Iterator groupRows = dataObject.getRows("LogForwarderGroupMapping", groupCrit);
        while (groupRows.hasNext()) {
            Row groupRow = (Row) groupRows.next();
            Long groupConfigID = (Long) groupRow.get("CONFIGID");
            if (groupConfigID.equals(configID)) {
                // If config IDs match, retrieve the group ID and add it to the group list
                Long groupID = (Long) groupRow.get("GROUPID");
                groupList.add(groupID);
            }
        }
        return groupList.toArray(new Long[0]);
    }

    /**
     * Rebuilds profiles from the database. Entries are put by config ID, so a profile with the
     * same ID is replaced; the map is not cleared here.
     */
    public static void populateForwarderProfileMap() {
        try {
        	// Old class files are removed before the profiles are rebuilt. If that step throws
        	// IOException, the catch below logs it and no profiles are loaded.
        	deleteExistingClassFiles();
            LOGGER.log(Level.INFO, "Started Populating Log Forwarder Filters for Forwarder Profiles");

            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSLogForwardConfig"));
            // The helpers below read params, device-mapping and group-mapping rows from this
            // single DataObject, so these joins must stay in place for them to find anything.
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(Table.getTable("ADSLogForwardConfig"), Table.getTable("ADSLogForwardConfigParams"), new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 1));
            query.addJoin(new Join(Table.getTable("ADSLogForwardConfig"), Table.getTable("LogForwarderDeviceMapping"), new String[]{"CONFIG_ID"}, new String[]{"CONFIGID"}, 1));
            query.addJoin(new Join(Table.getTable("ADSLogForwardConfig"), Table.getTable("LogForwarderGroupMapping"), new String[]{"CONFIG_ID"}, new String[]{"CONFIGID"}, 1));
            query.addJoin(new Join(Table.getTable("LogForwarderGroupMapping"), Table.getTable("HostGroup"), new String[]{"GROUPID"}, new String[]{"ID"}, 1));
            query.addJoin(new Join(Table.getTable("HostGroup"), Table.getTable("HostGroupMapping"), new String[]{"ID"}, new String[]{"GROUPID"}, 1));
            
            
            DataObject dataObject = PersistenceDBUtil.getPersistence().get(query);

            Iterator<?> configRows = dataObject.getRows("ADSLogForwardConfig");
            while (configRows.hasNext()) {
                Row configRow = (Row) configRows.next();
                Long configID = (Long) configRow.get("CONFIG_ID");
                String forwarderName = (String) configRow.get("FORWARDER_NAME");
                // The cast unboxes the value, so a null IS_ENABLED throws and ends the whole loop
                // through the catch below.
                boolean status = (boolean) configRow.get("IS_ENABLED");

                Long[] deviceLongArray = retrieveDeviceLongArray(dataObject, configID);
                Long[] groupLongArray = retrieveGroupLongArray(dataObject, configID);
                JSONObject criteria = retrieveCriteria(dataObject, configID);
                String filterType = retrieveFilterType(dataObject, configID);
                // Only collect_only and exclude mark the profile as criteria-enabled; the default
                // all, or any other value, does not. A null stored filter type throws
                // NullPointerException here.
                boolean isFilterEnabled = filterType.equals("collect_only") || filterType.equals("exclude");

                // Goes through the singleton because addForwarderProfile is an instance method;
                // the forwarder name is passed as the profile name.
                getInstance().addForwarderProfile(configID, CLASS_NAME_PREFIX + configID, criteria, deviceLongArray,groupLongArray,filterType, status,forwarderName,isFilterEnabled);
            }

            LOGGER.log(Level.INFO, "Populated Log Forwarder Filters for Forwarder Profiles");
        } catch (Exception e) {
            // Every error is logged at INFO level and swallowed, and profiles added before the
            // failure stay in the map.
            LOGGER.log(Level.INFO, "ForwarderProfileHandler.populateForwarderProfileMap", e);
        }
    }
    /**
     * Finds the params row named criteria for the config. A missing row, a null value or the
     * literal {} each give an empty JSONObject; malformed JSON throws JSONException to the caller.
     */
    private static JSONObject retrieveCriteria(DataObject dataObject, Long configID) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("ADSLogForwardConfigParams", "CONFIG_ID"), configID,0);
        crit = crit.and(new Criteria(Column.getColumn("ADSLogForwardConfigParams", "PARAM_NAME"), "criteria", 0));

        Row paramsRows = dataObject.getRow("ADSLogForwardConfigParams", crit);
        if (paramsRows != null) {
            String paramValue = (String) paramsRows.get("PARAM_VALUE");
            if (paramValue != null && !paramValue.equals("{}")) {
                return new JSONObject(paramValue);
            }
        }
        return new JSONObject();
    }

    /**
     * Returns the filterType param for the config, or all when there is no such row; a row whose
     * value is null returns null.
     */
    private static String retrieveFilterType(DataObject dataObject, Long configID) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("ADSLogForwardConfigParams", "CONFIG_ID"), configID,0);
        crit = crit.and(new Criteria(Column.getColumn("ADSLogForwardConfigParams", "PARAM_NAME"), "filterType", 0));

        Row paramsRows = dataObject.getRow("ADSLogForwardConfigParams", crit);
        if (paramsRows != null) {
            return (String) paramsRows.get("PARAM_VALUE");
        }
        return "all";
    }
	 
	 /**
	  * Runs its own query for one config and joins its device mappings to Hosts, so HOST_ID and
	  * DISPLAY_NAME come back alongside the mapping rows in the returned DataObject.
	  */
	 public static DataObject getSourceHostDeviceDO(long configID) throws DataAccessException {
	        Table device_mapping = Table.getTable("LogForwarderDeviceMapping");
	        Table logForward = Table.getTable("ADSLogForwardConfig");
	        Table device = Table.getTable("Hosts");

	        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSLogForwardConfig"));
	        query.addSelectColumn(Column.getColumn("ADSLogForwardConfig", "*"));
	        query.addSelectColumn(Column.getColumn("LogForwarderDeviceMapping", "*"));
	        query.addSelectColumn(Column.getColumn("Hosts", "HOST_ID"));
	        query.addSelectColumn(Column.getColumn("Hosts", "DISPLAY_NAME"));
	        query.setCriteria(new Criteria(Column.getColumn("ADSLogForwardConfig", "CONFIG_ID"), configID, 0));
	        query.addJoin(new Join(logForward, device_mapping, new String[]{"CONFIG_ID"}, new String[]{"CONFIGID"}, 1));
	        query.addJoin(new Join(device_mapping, device, new String[]{"DEVICEID"}, new String[]{"HOST_ID"}, 1));

	        DataObject dataObject = PersistenceDBUtil.getPersistence().get(query);
	        return dataObject;
	    }
	 /**
	  * Group counterpart of getSourceHostDeviceDO; it returns HostGroup ID and NAME for the
	  * config's group mappings.
	  */
	 public static DataObject getSourceHostGroupDO(long configID) throws DataAccessException {
	        Table group_mapping = Table.getTable("LogForwarderGroupMapping");
	        Table logForward = Table.getTable("ADSLogForwardConfig");
	        Table group = Table.getTable("HostGroup");

	        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSLogForwardConfig"));
	        query.addSelectColumn(Column.getColumn("ADSLogForwardConfig", "*"));
	        query.addSelectColumn(Column.getColumn("LogForwarderGroupMapping", "*"));
	        query.addSelectColumn(Column.getColumn("HostGroup", "ID"));
	        query.addSelectColumn(Column.getColumn("HostGroup", "NAME"));
	        query.setCriteria(new Criteria(Column.getColumn("ADSLogForwardConfig", "CONFIG_ID"), configID, 0));
	        query.addJoin(new Join(logForward, group_mapping, new String[]{"CONFIG_ID"}, new String[]{"CONFIGID"}, 1));
	        query.addJoin(new Join(group_mapping, group, new String[]{"GROUPID"}, new String[]{"ID"}, 1));

	        DataObject dataObject = PersistenceDBUtil.getPersistence().get(query);
	        return dataObject;
	    }
    
    /**
     * Loads the Hosts and HostGroupMapping rows for the host and returns the GROUPID of the
     * mapping row that getRow gives, so a host in several groups yields just one of them. Any
     * exception is printed to standard error and null is returned.
     */
    public static Long getGroupID(Long hostID) {

		    Criteria criteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), hostID, 0);
			try {
				
				DataObject dobj = PersistenceDBUtil.getPersistence().get(Arrays.asList("Hosts", "HostGroupMapping"), criteria);
				Row group = dobj.getRow("HostGroupMapping");
				// The value is parsed from its string form, so this works whatever numeric type
				// the column holds.
				Long groupID = Long.parseLong(group.get("GROUPID").toString());
				return groupID;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
    	
		    return null;
		} 

    public boolean isProfileAdded(Long configID) {
        return forwarderProfile.containsKey(configID);
    }

    /**
     * Returns the live shared map itself, so changes made through it reach every user of the
     * handler.
     */
    public Map<Long, ForwarderProfile> getForwarderProfileMap() {
        return forwarderProfile;
    }

    public ForwarderProfile getProfile(Long configID) {
        return forwarderProfile.get(configID);
    }

    /**
     * Locks the singleton instance, while the static deleteProfile locks the class object instead.
     */
    public synchronized void addForwarderProfile(Long configID,String className, JSONObject criteria, Long[] deviceLongArray,Long[] groupLongArray,String filterType, boolean status,String profile_name,boolean isCriteriaEnabled) {
        forwarderProfile.put(configID, new ForwarderProfile(deviceLongArray,groupLongArray,className,criteria,filterType,status,profile_name,isCriteriaEnabled));
    }

    /**
     * Only profiles with criteria enabled have a class file removed. The map entry is removed in
     * every case, including when the file delete threw or the path was not whitelisted.
     */
    public static synchronized void deleteProfile(Long configID) {
        ForwarderProfile profileToDelete = forwarderProfile.get(configID);
        if (profileToDelete != null && profileToDelete.isCriteriaEnabled()) {
            LOGGER.log(Level.INFO, "Forwarder Profile delete called for ID: " + configID);

            try {
                String className = profileToDelete.getClassName();
                String filePath = ForwarderConstants.CLASS_FILE_LOCATION + File.separator + className + ".class";
                LOGGER.log(Level.INFO, "Going to delete Forwarder class file: " + className);
                if (SecurityFileUtil.isFilePathMatched(filePath, SecurityConstants.WHITELISTED_PATHS)) {
                    LOGGER.log(Level.INFO, "Delete Status: " + Files.deleteIfExists(Paths.get(filePath)));
                }
            } catch (IOException exception) {
                // The exception is passed as a format parameter, so it shows up as text in the
                // message rather than as an attached throwable.
                LOGGER.log(Level.SEVERE, "Forwarder Profile class file delete operation failed for ID {0} failed: {1}", new Object[] { configID, exception });
            }
        } else if(profileToDelete!=null){
        	LOGGER.log(Level.INFO, "Forwarder Class is not present for Profile ID: " + configID);
        }else {
            LOGGER.log(Level.WARNING, "Profile not present for ID: " + configID);
        }

        // Remove the profile from the forwarderProfile map
        forwarderProfile.remove(configID);
    }

    /**
     * An unknown ID is ignored; the status is changed on the stored profile object itself.
     */
    public synchronized void enableProfile(Long configID) {
        LOGGER.log(Level.INFO, "Profile enable request for: " + configID);

        if (forwarderProfile.containsKey(configID)) {
            forwarderProfile.get(configID).setEnabledStatus();
            LOGGER.log(Level.INFO, "Profile enabled for: " + configID);
        }
    }

    public synchronized void disableProfile(Long configID) {
        LOGGER.log(Level.INFO, "Profile disable request for: " + configID);

        if (forwarderProfile.containsKey(configID)) {
            forwarderProfile.get(configID).setDisabledStatus();
            LOGGER.log(Level.INFO, "Profile disabled for: " + configID);
        }
    }


    /**
     * Returns forwarder names in input order. IDs with no config row are skipped, and unparsable
     * IDs are logged and skipped, so the list can be shorter than the input. For example, {" 5",
     * "x", "9"} gives the names of configs 5 and 9 if both exist. A null element throws
     * NullPointerException at trim, which is not caught.
     */
    public static List<String> getForwarderNames(String[] configIDArray) throws Exception {
        List<String> forwarderNames = new ArrayList<>();

        for (String configIDStr : configIDArray) {
            try {
                Long configID = Long.parseLong(configIDStr.trim());

                // Fetch the forwarder name corresponding to the config ID
                SelectQueryImpl forwarderQuery = new SelectQueryImpl(Table.getTable("ADSLogForwardConfig"));
                forwarderQuery.addSelectColumn(Column.getColumn("ADSLogForwardConfig", "*"));
                // The whole ADSLogForwardConfig table is read again on each iteration and then
                // filtered in memory by getRow below.
                DataObject forwarderDataObject = PersistenceDBUtil.getPersistence().get(forwarderQuery);

                // Apply the criteria to fetch the row with the specified configID
                Criteria configCriteria = new Criteria(Column.getColumn("ADSLogForwardConfig", "CONFIG_ID"), configID, 0);
                Row configRow = forwarderDataObject.getRow("ADSLogForwardConfig", configCriteria);

                if (configRow != null) {
                    String forwarderName = (String) configRow.get("FORWARDER_NAME");
                    forwarderNames.add(forwarderName); // Add the forwarder name to the list
                }
            } catch (NumberFormatException e) {
                LOGGER.log(Level.INFO, "An error occurred while parsing config ID: " + configIDStr);
            }
        }

        return forwarderNames;
    }

    /**
     * Deletes every regular file directly inside the forwarder class folder that passes the
     * whitelist check. Subdirectories are left alone, and a file that fails to delete is only
     * logged.
     */
    public static void deleteExistingClassFiles() throws IOException {
        String folderPath = ForwarderConstants.CLASS_FILE_LOCATION;
        File folder = new File(folderPath);

        if (folder.exists() && folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isFile()) {
                        String fileToDeletePath = file.getAbsolutePath();
                        if (SecurityFileUtil.isFilePathMatched(fileToDeletePath, SecurityConstants.WHITELISTED_PATHS)) {
                            if (file.delete()) {
                                LOGGER.log(Level.INFO, "Deleted ForwarderProfile: " + file.getName());
                            } else {
                                LOGGER.log(Level.WARNING, "Failed to ForwarderProfile: " + file.getName());
                            }
                        }
                    }
                }
                // Logged after the loop even when some deletes failed or were skipped.
                LOGGER.log(Level.INFO, "All ForwarderProfiles in the folder have been deleted.");
            } else {
                LOGGER.log(Level.WARNING, "No ForwarderProfile is found in the folder.");
            }
        } else {
            LOGGER.log(Level.WARNING, "The folder does not exist or is not a directory.");
        }
    }


}
