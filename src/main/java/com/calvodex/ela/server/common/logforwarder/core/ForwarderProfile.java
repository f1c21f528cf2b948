/*
 * Holds one forwarding profile: which devices and groups it covers, whether it is enabled, and,
 * when criteria are enabled, a class generated at runtime from the criteria JSON. Callers test
 * device or group coverage, then run the generated doFilter on a log map through reflection. Group
 * coverage goes through the host-to-group map kept by LogForwarderFilter, which is refreshed once
 * when a host is not found.
 */
package com.calvodex.ela.server.common.logforwarder.core;

import com.calvodex.ads.fw.common.util.ClassGenerator;
import com.calvodex.ela.server.common.logforwarder.ForwarderProfileHandler;
import com.calvodex.ela.server.common.logforwarder.LogForwarderFilter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ForwarderProfile
{

    /**
     * The constructor replaces this with a plain HashMap; each key maps to a list holding this
     * profile's name.
     */
    private Map<Long, List<String>> deviceProfileMap = new ConcurrentHashMap<>();
    private Map<Long, List<String>> groupProfileMap = new ConcurrentHashMap<>();
    private static final Logger LOGGER = Logger.getLogger(ForwarderProfile.class.getName());
    /**
     * Stays null unless criteria were enabled at construction, so the criteria-check methods need
     * isCriteriaEnabled to be true.
     */
    private Class<?> classInstance = null;
    private String className = null;
    private String profileName = null;
    private boolean status = false;
    private boolean criteriaEnabled = false;
    /**
     * One lock per profile, so calls to the same profile's filter run one at a time.
     */
    private final Object lock = new Object();

    public ForwarderProfile(Long[] deviceArray, Long[] groupArray, String className, JSONObject criteria, String forwarderType, boolean status, String profile, boolean isCriteriaEnabled)
    {
        this.deviceProfileMap = updateDeviceProfileMap(deviceArray, profile);
        this.groupProfileMap = updateGroupProfileMap(groupArray, profile);
        this.className = className;
        this.profileName = profile;
        this.criteriaEnabled = isCriteriaEnabled;
        if (isCriteriaEnabled)
        {
            // The class is generated in the constructor, so building a profile with criteria
            // enabled compiles code right away.
            this.classInstance = ClassGenerator.getInstance().generateClass(new ForwarderClassTemplate(className, true, criteria, forwarderType));
            LOGGER.log(Level.INFO, "Generated class instance for: " + className);
        }
        this.status = status;
    }

    public boolean isCriteriaEnabled()
    {
        return criteriaEnabled;
    }

    public String getClassName()
    {
        return className;
    }

    public String getProfileName()
    {
        return profileName;
    }

    public void setEnabledStatus()
    {
        status = true;
    }

    public void setDisabledStatus()
    {
        status = false;
    }

    private Map<Long, List<String>> updateDeviceProfileMap(Long deviceArray[], String profile)
    {
        Map<Long, List<String>> updatedDeviceProfileMap = new HashMap<>();
        try
        {
            List<String> listOfInterestedProfiles = new ArrayList<>();
            listOfInterestedProfiles.add(profile);
            // Duplicate ids fold into one entry. A null array throws inside the try and leaves an
            // empty map.
            for (Long deviceId : deviceArray)
            {
                updatedDeviceProfileMap.put(deviceId, new ArrayList<String>(listOfInterestedProfiles));
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "ForwarderProfile.updateDeviceProfileMap", e);
        }
        return updatedDeviceProfileMap;
    }

    private Map<Long, List<String>> updateGroupProfileMap(Long groupArray[], String profile)
    {
        Map<Long, List<String>> updatedGroupProfileMap = new HashMap<>();
        try
        {
            List<String> listOfInterestedProfiles = new ArrayList<>();
            listOfInterestedProfiles.add(profile);
            for (Long groupId : groupArray)
            {
                updatedGroupProfileMap.put(groupId, new ArrayList<String>(listOfInterestedProfiles));
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "ForwarderProfile.updateGroupProfileMap", e);
        }
        return updatedGroupProfileMap;
    }

    public boolean isEnabled()
    {
        return this.status;
    }

    public boolean isDeviceCritMatched(Long hostid)
    {
        return this.deviceProfileMap.containsKey(hostid);
    }

    public boolean isGroupCritMatched(Long hostid)
    {
        Map<Long, Long> hostToGroupMap = LogForwarderFilter.getInstance().getHostToGroupMap();
        Long groupid = hostToGroupMap.get(hostid);
        // On a miss, reloads the device-to-group mapping once and retries. A host still unmapped
        // is not matched.
        if (groupid == null)
        {
            ForwarderProfileHandler.updateDevicetoGroupMapping();
            hostToGroupMap = LogForwarderFilter.getInstance().getHostToGroupMap();
            groupid = hostToGroupMap.get(hostid);
        }
        return groupid != null && this.groupProfileMap.containsKey(groupid);
    }

    public Method getCriteriaCheckMethod() throws NoSuchMethodException, SecurityException
    {
        return this.classInstance.getDeclaredMethod(ForwarderConstants.METHOD_NAME, Map.class);
    }

    public boolean invokeCriteriaCheckMethod(Map<?, ?> log) throws Exception
    {
        synchronized (lock)
        {
            // Looks the method up on every call and builds a new instance as the target. The
            // Boolean returned by doFilter is unboxed, and exceptions from the generated code
            // propagate to the caller.
            return (boolean) getCriteriaCheckMethod().invoke(classInstance.newInstance(), log);
        }
    }

}
