/*
 * Caches device properties in memory under two keys, device id and device address, so repeated
 * lookups avoid database reads through DeviceUtil and ELADeviceUtil. On a miss, a lookup resolves
 * the id from the database, loads the properties and stores them in both maps through
 * addDeviceToCache. Update methods refresh only devices already cached, and delete methods clear
 * both maps using the id or address held in the cached entry. Callers share one instance from
 * getInstance, and most methods log failures at INFO and return -1 or null instead of throwing.
 */
package com.calvodex.ela.server.common.device;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ela.server.common.cache.Cache;
import com.calvodex.ela.server.common.cache.StrongRefCache;
import com.calvodex.ela.server.logsource.device.util.ELADeviceUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceCache {

    /**
     * Created lazily by getInstance.
     */
    public static DeviceCache instance = null;

    private static Logger logger = Logger.getLogger(DeviceCache.class.getName());

    /**
     * Keyed by device id; addDeviceToCache, the update methods and the delete methods keep it in
     * step with deviceIPCache.
     */
    Cache<Long, DeviceProperties> deviceIDCache = new StrongRefCache<Long, DeviceProperties>();

    /**
     * Keyed by the address stored in each DeviceProperties, not by whatever string a caller looked
     * up with.
     */
    Cache<String, DeviceProperties> deviceIPCache = new Cache<String, DeviceProperties>();

    /**
     * Static Access to <i>Singleton</i> Implementation of DeviceCache
     *
     * @return the <i>Singleton</i> Instance of DeviceCache
     */
    public static synchronized DeviceCache getInstance() {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if(instance == null) {
            instance = new DeviceCache();
        }
        return instance;
    }

    public Long getDeviceIDByIP(String deviceIP) {
        // -1 is the "not found" result, also returned when any step throws.
        Long deviceID = -1L;
        try {
            DeviceProperties deviceProperties = deviceIPCache.get(deviceIP);
            if(deviceProperties == null) {
                deviceID = DeviceUtil.getDeviceId(deviceIP);
                // DeviceUtil reports an unknown address as -1, in which case nothing is loaded or
                // cached.
                if(!deviceID.equals(-1L)) {
                    deviceProperties = ELADeviceUtil.getDeviceProperties(deviceID);
                    addDeviceToCache(deviceProperties);
                }
            }
            // The id is read back from the properties, so if loading them returns null the result
            // is -1 even though DeviceUtil found an id.
            deviceID = deviceProperties != null ? deviceProperties.getDeviceID().longValue() : -1L;
        } catch(Exception e) {
            logger.log(Level.INFO, " Exception while getting device ID using Device IP :: ", e);
        }
        return deviceID;
    }

    public boolean containsDeviceID(Long deviceID) {
        if(deviceID == null) {
            return false;
        }
        // On a cache miss, getDeviceProperties loads the device and caches it, so this check can
        // fill the cache as a side effect.
        if(deviceIDCache.containsKey(deviceID)) {
            return true;
        } else if(getDeviceProperties(deviceID) == null) {
            return false;
        }
        return true;

    }

    public DeviceProperties getDeviceProperties(Long deviceID) {
        DeviceProperties deviceProperties = null;
        try {
            deviceProperties = deviceIDCache.get(deviceID);
            // An id of -1 is never looked up in the database.
            if(deviceProperties == null && !deviceID.equals(-1L)) {
                deviceProperties = ELADeviceUtil.getDeviceProperties(deviceID);
                addDeviceToCache(deviceProperties);
            }
        } catch(Exception e) {
            logger.log(Level.INFO, " Exception while getting Device Properties based on Device ID :: ", e);
        }
        return deviceProperties;
    }

    public DeviceProperties getDeviceProperties(String deviceAddress) {
        DeviceProperties deviceProperties = null;
        try {
            deviceProperties = deviceIPCache.get(deviceAddress);
            // Loaded properties are cached under their own address, so an address written
            // differently from the stored one misses the cache on every call.
            if(deviceProperties == null) {
                Long deviceID = DeviceUtil.getDeviceId(deviceAddress);
                if(!deviceID.equals(-1L)) {
                    deviceProperties = ELADeviceUtil.getDeviceProperties(deviceID);
                    addDeviceToCache(deviceProperties);
                }

            }
        } catch(Exception e) {
            logger.log(Level.INFO, " Exception while getting Device Properties using Device IP :: ", e);
        }
        return deviceProperties;
    }

    public DeviceProperties getDeviceProperties(String deviceAddress, String deviceName) {
        DeviceProperties deviceProperties = null;
        try {
            deviceProperties = deviceIPCache.get(deviceAddress);
            if(deviceProperties == null) {
                Long deviceID = DeviceUtil.getDeviceId(deviceAddress);
                // Falls back to a lookup by name when the address finds nothing; the result is
                // still cached under the properties' address, not the name.
                deviceID = !deviceID.equals(-1L) ? deviceID : DeviceUtil.getDeviceId(deviceName);
                if(!deviceID.equals(-1L)) {
                    deviceProperties = ELADeviceUtil.getDeviceProperties(deviceID);
                    addDeviceToCache(deviceProperties);
                }

            }
        } catch(Exception e) {
            logger.log(Level.INFO, " Exception while getting DeviceProperties using IP " + deviceAddress + " and Name " + deviceName + " :: ", e);
        }
        return deviceProperties;
    }

    public void addDeviceToCache(DeviceProperties deviceProperties) {
        try {
            // A null argument is ignored; otherwise the same object is put into both maps.
            if(deviceProperties != null) {
                Long deviceID = deviceProperties.getDeviceID();
                String deviceAddress = deviceProperties.getDeviceAddress();
                deviceIDCache.put(deviceID, deviceProperties);
                deviceIPCache.put(deviceAddress, deviceProperties);
            }
        } catch(Exception e) {
            logger.log(Level.INFO, " Exception while adding Device to Device Cache :: ", e);
        }
    }

    public void updateDevice(Long[] deviceIDs) {// Can be optimized by creating a another method that gets device
        // properties for multiple device ids in single DB call
        try {
            // Each id is refreshed in turn; updateDevice(Long) catches its own errors, so one
            // failing id does not stop the rest.
            for(int i = 0; i < deviceIDs.length; i++) {
                updateDevice(deviceIDs[i]);
            }
        } catch(Exception e) {
            logger.log(Level.INFO, " Exception while updating Device Cache for multiple Device IDs :: ", e);
        }
    }

    public void updateDevice(Long deviceID) {
        try {
            DeviceProperties oldDeviceProperties = deviceIDCache.get(deviceID);
            // Devices not already cached are left alone rather than loaded.
            if(oldDeviceProperties != null) {
                DeviceProperties newDeviceProperties = ELADeviceUtil.getDeviceProperties(deviceID);
                // The address key is taken from the old entry, so the new properties are stored
                // under the address the device had when cached.
                String deviceAddress = oldDeviceProperties.getDeviceAddress();

                updateDevice(deviceID, newDeviceProperties);
                updateDevice(deviceAddress, newDeviceProperties);
            }
        } catch(Exception e) {
            logger.log(Level.INFO, " Exception while updating Device Cache for Device ID - " + deviceID + " :: ", e);
        }

    }

    public void updateDevice(String deviceAddress) {
        try {
            DeviceProperties oldDeviceProperties = deviceIPCache.get(deviceAddress);
            if(oldDeviceProperties != null) {
                Long deviceID = oldDeviceProperties.getDeviceID();
                DeviceProperties newDeviceProperties = ELADeviceUtil.getDeviceProperties(deviceID);

                updateDevice(deviceID, newDeviceProperties);
                updateDevice(deviceAddress, newDeviceProperties);
            }
        } catch(Exception e) {
            logger.log(Level.INFO, " Exception while updating Device Cache for Device Address - " + deviceAddress + " :: ", e);
        }
    }

    /**
     * Writes the address map only; callers keep deviceIDCache in step themselves.
     */
    public void updateDevice(String deviceAddress, DeviceProperties newDeviceProperties) {
        try {
            deviceIPCache.put(deviceAddress, newDeviceProperties);
        } catch(Exception e) {
            logger.log(Level.INFO, " Exception while updating Device Cache with new properties for Device Address - " + deviceAddress + " :: ", e);
        }
    }

    /**
     * Writes the id map only; callers keep deviceIPCache in step themselves.
     */
    public void updateDevice(Long deviceID, DeviceProperties newDeviceProperties) {
        try {
            deviceIDCache.put(deviceID, newDeviceProperties);
        } catch(Exception e) {
            logger.log(Level.INFO, " Exception while updating Device Cache with new properties for Device ID - " + deviceID + " :: ", e);
        }
    }

    public void deleteDevice(Long[] deviceIDs) {// Can be optimized : can create a function to get list of corres IP
        // address from DB using list of device IDs

        try {
            // Each id is deleted in turn; deleteDevice(Long) catches its own errors, so the loop
            // continues past a failing id.
            for(int i = 0; i < deviceIDs.length; i++) {
                deleteDevice(deviceIDs[i]);
            }
        } catch(Exception e) {
            logger.log(Level.INFO, " Exception while deleting multiple devices from Device Cache :: ", e);
        }
    }

    public void deleteDevice(Long deviceID) {
        try {
            if(deviceIDCache.containsKey(deviceID)) {
                // The entry is read before removal because its address is needed to clear the
                // matching address entry.
                DeviceProperties deviceProperties = deviceIDCache.get(deviceID);
                deviceIDCache.remove(deviceID);
                if(deviceProperties != null) {
                    String deviceAddress = deviceProperties.getDeviceAddress();
                    deviceIPCache.remove(deviceAddress);
                }
            }
        } catch(Exception e) {
            logger.log(Level.INFO, " Exception while delelting Device from Device Cache - Device ID - " + deviceID + " :: ", e);
        }
    }

    public void deleteDevice(String deviceAddress) {
        try {
            if(deviceIPCache.containsKey(deviceAddress)) {
                // The entry is read before removal because its device id is needed to clear the
                // matching id entry.
                DeviceProperties deviceProperties = deviceIPCache.get(deviceAddress);
                deviceIPCache.remove(deviceAddress);
                if(deviceProperties != null) {
                    Long deviceID = deviceProperties.getDeviceID();
                    deviceIDCache.remove(deviceID);
                }
            }
        } catch(Exception e) {
            logger.log(Level.INFO, " Exception while delelting device from Device Cache - Device Address - " + deviceAddress + " :: ", e);
        }
    }

    /**
     * Collects device names in the order of hostIds until the summed name lengths reach 800, then
     * adds a "more" label from ProductBundle and stops. Example: names of 300, 300 and 250
     * characters give totals 300, 600 and 850, so the result holds the first two names and the
     * label. Duplicate names collapse in the set but still count toward the total, and an id with
     * no properties throws here, since this method has no catch.
     */
    public Set<String> getHostNameFromId(Set<Long> hostIds) {
        Set<String> configDevices = new LinkedHashSet<>();
        Long charCount = 0L;
        for(Long hostId : hostIds) {
            String deviceName = getDeviceProperties(hostId).getDeviceName();
            charCount += deviceName.length();
            if(charCount >= 800L) {
                configDevices.add(ProductBundle.getInstance().getString("pdfHome_and_more"));
                return configDevices;
            }
            configDevices.add(deviceName);
        }
        return configDevices;
    }
}
