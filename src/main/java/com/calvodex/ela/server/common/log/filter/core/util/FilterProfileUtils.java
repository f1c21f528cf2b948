/*
 * Keeps a process-wide registry of filter profiles keyed by database filter ID, held in one
 * concurrent map that every static method shares. Adding a profile builds a FilterProfile from
 * criteria, device IDs, filter type and status. Enabling or disabling changes the status of the
 * stored profile in place. Deleting a profile first removes its class file from the filter class
 * folder when the path passes the whitelist check, and then drops the profile from the map.
 */
package com.calvodex.ela.server.common.log.filter.core.util;

import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ela.server.common.log.filter.core.FilterProfile;
import com.calvodex.ela.server.security.constants.SecurityConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class FilterProfileUtils {

    /**
     * Shared by all callers; ConcurrentHashMap throws NullPointerException for a null ID in get,
     * containsKey, put and remove.
     */
    private static Map<Long, FilterProfile> filterProfiles = new ConcurrentHashMap<>();

    private static final Logger LOGGER = Logger.getLogger(FilterProfileUtils.class.getName());

    public static boolean isProfileAdded(Long dbFilterID){
        return filterProfiles.containsKey(dbFilterID);
    }

    /**
     * Returns the live registry itself, so anything a caller changes in it changes the registry.
     */
    public static Map<Long, FilterProfile> getProfileMap(){
        return filterProfiles;
    }

    public static FilterProfile getProfile(Long dbFilterID){
        return filterProfiles.get(dbFilterID);
    }

    /**
     * Replaces any profile already stored under the same ID.
     */
    public static void addProfile(Long dbFilterID, JSONObject criteria, HashSet<Long> devices, String filterType, boolean status){
        filterProfiles.put(dbFilterID, new FilterProfile(dbFilterID, criteria, devices, filterType, status));
    }

    /**
     * Unlike the other overload, this passes the class name rather than the ID to the
     * FilterProfile constructor.
     */
    public static void addProfile(Long dbFilterID, String className, JSONObject criteria, HashSet<Long> devices, String filterType, boolean status){
        filterProfiles.put(dbFilterID, new FilterProfile(className, criteria, devices, filterType, status));
    }

    public static void deleteProfile(Long dbFilterID){

            LOGGER.log(Level.INFO, "Filter Profile delete called for ID : " + dbFilterID);
            if (filterProfiles.containsKey(dbFilterID)) {

                try {
                    String className = filterProfiles.get(dbFilterID).getClassName();
                    // With class name X, the path is CLASS_FILE_LOCATION, a separator, then
                    // X.class.
                    String filePath = FilterConstants.CLASS_FILE_LOCATION + File.separator + className + ".class";
                    LOGGER.log(Level.INFO, "Going to delete Filter class file : " + className);
                    // A path outside the whitelisted paths is skipped without a log line, but the
                    // profile is still removed below.
                    if (SecurityFileUtil.isFilePathMatched(filePath, SecurityConstants.WHITELISTED_PATHS)) {
                        LOGGER.log(Level.INFO, "Delete Status : " + Files.deleteIfExists(Paths.get(filePath)));
                    }
                } catch (IOException exception) {
                    LOGGER.log(Level.SEVERE, "Filter Profile class file delete operation failed for ID "+ dbFilterID + " failed : ", exception);
                }


                // Runs even when the file delete threw or was skipped, so the map entry never
                // outlives a delete request.
                filterProfiles.remove(dbFilterID);
            } else{
                LOGGER.log(Level.WARNING, "Profile not present for ID : " + dbFilterID);
            }

    }

    public static void enableProfile(Long dbFilterID){
        LOGGER.log(Level.INFO, "Profile enable request for : " + dbFilterID);

        // An unknown ID is ignored, and only the request line is logged.
        if(filterProfiles.containsKey(dbFilterID)) {
            filterProfiles.get(dbFilterID).setEnabledStatus();
            LOGGER.log(Level.INFO, "Profile enabled for : " + dbFilterID);
        }

    }

    public static void disableProfile(Long dbFilterID){
        LOGGER.log(Level.INFO, "Profile disable request for : " + dbFilterID);

        if(filterProfiles.containsKey(dbFilterID)) {
            filterProfiles.get(dbFilterID).setDisabledStatus();
            LOGGER.log(Level.INFO, "Profile disabled for : " + dbFilterID);
        }
    }
}
