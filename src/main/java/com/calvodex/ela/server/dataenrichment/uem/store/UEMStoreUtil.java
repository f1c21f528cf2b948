/*
 * Answers per-device questions from UEMStore data: which resource a host name or IP belongs to,
 * the resource's system health, and whether it has given vulnerabilities or misconfigurations.
 * Each query first turns the device into a resource id with getResourceId and returns -1 or false
 * when that yields -1, then reads the store's maps. Host names listed as duplicates are resolved
 * through DNS to an IP, and names that fail resolution go into the store's skip list. The
 * vulnerability, misconfiguration and health-based checks run only when UEMELACommonDataUtil
 * reports the integration as enabled.
 */
package com.calvodex.ela.server.dataenrichment.uem.store;

import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ela.server.common.data.conversion.transformers.GeoLocationTransformerUtil;
import com.calvodex.ela.server.dataenrichment.uem.common.UEMELACommonDataUtil;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;

public class UEMStoreUtil {
    private static final Logger LOGGER = Logger.getLogger(UEMStoreUtil.class.getName());
    private UEMStoreUtil() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static long getResourceId(Object deviceIdentifier){
        try {
            if (!(deviceIdentifier instanceof String)) {
                return -1;
            }
            String device = String.valueOf(deviceIdentifier);
            // A host name not listed as duplicate is looked up directly in the host name map. A
            // duplicate name is resolved to an IP and then handled like an IP input. Example: a
            // unique name mapped to 42 returns 42, while a duplicate name that resolves to an
            // address is looked up by that address.
            if (!CommonUtil.isValidIPAddress(device)) {
                if (!UEMStore.getInstance().getDuplicateHostNameList().contains(device)) {
                    return (long) UEMStore.getInstance().getHostNameResourceMappingMap().getOrDefault(device, -1L);
                }
                device = resolve(device);
            }
            if (device == null) {
                return -1;
            } return UEMStore.getInstance().getIPResourceMappingMap().getOrDefault(GeoLocationTransformerUtil.convertIPToLong(device), -1L);
        } catch (NullPointerException | ClassCastException exception){
            LOGGER.severe(exception.getMessage());
        }
        return -1;
    }

    /**
     * Returns the textual address for the name, or null if the name is already in the skip list or
     * DNS does not know it. A failed name is added to the list, so later calls skip DNS for it
     * until clearStoreCache empties the list.
     */
    public static String resolve(String deviceName) {
        try {
            if (UEMStore.getInetSkipListCache().contains(deviceName)) {
                return null;
            }
            return Inet4Address.getByName(deviceName).getHostAddress();
        } catch (UnknownHostException exception) {
            UEMStore.getInetSkipListCache().add(deviceName);
            LOGGER.info("Unknown host found, " + deviceName + " is added into DNS lookup skip list");
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int getSystemHealth(String device){
        long resourceId = getResourceId(device);
        try {
            if(resourceId == -1L) {
                return -1;
            }
            return (int) UEMStore.getInstance().getSystemHealthMap().getOrDefault(resourceId, -1);
        } catch (NullPointerException exception){
            LOGGER.severe(exception.getMessage());
        }
        return -1;
    }

    /**
     * True only when the integration is enabled and the stored health value is 2 or 3; an unknown
     * device gives -1 and therefore false.
     */
    public static boolean isDeviceVulnerable(String device) {
        if(UEMELACommonDataUtil.isIntegratedAndEnabled()){
            int systemHealth = getSystemHealth(device);
            return systemHealth == 2 || systemHealth == 3;
        }
        return false;
    }

    /**
     * Defaults to any-match: one listed CVE that affects the device is enough.
     */
    public static boolean isDeviceVulnerableTo(String device, Set<String> cve_ids) {
        return isDeviceVulnerableTo(device, cve_ids, false);
    }

    /**
     * For each CVE, reads its vulnerability ids and checks whether any of them is among the
     * resource's ids. isMatchAll needs every CVE to pass. An empty cve_ids gives true with
     * allMatch and false with anyMatch. A disabled integration, unknown device or
     * NullPointerException gives false.
     */
    public static boolean isDeviceVulnerableTo(String device, Set<String> cve_ids, boolean isMatchAll) {
        if(UEMELACommonDataUtil.isIntegratedAndEnabled()){
            try {
                long resourceId = getResourceId(device);
                if(resourceId == -1L) {
                    return false;
                }
                Set<Long> resourceVulnerabilities = UEMStore.getInstance().getResourceVulnerabilityMap().getOrDefault(resourceId, new HashSet<>());
                Predicate<String> isVulnerableToCVE = cveId -> UEMStore.getInstance().getVulnerabilityMap().getOrDefault(cveId, new HashSet<>()).stream().anyMatch(resourceVulnerabilities::contains);
                Stream<String> vulnerabilityStream = cve_ids.parallelStream();
                return isMatchAll ? vulnerabilityStream.allMatch(isVulnerableToCVE) : vulnerabilityStream.anyMatch(isVulnerableToCVE);
            } catch (NullPointerException exception){
                LOGGER.severe(exception.getMessage());
            }
        }
        return false;
    }

    public static boolean isDeviceVulnerableTo(String device, String cveId) {
        Set<String> valueList = new HashSet<>();
        valueList.add(cveId);
        // With a single CVE, all-match and any-match give the same result.
        return isDeviceVulnerableTo(device, valueList, true);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean isDeviceMisconfiguredFor(String device, Set<String> misconfigurations){
        return isDeviceMisconfiguredFor(device, misconfigurations, false);
    }

    /**
     * Maps each misconfiguration name to its id, using -1 when it is unknown, and checks that id
     * against the resource's misconfiguration ids. Matching and empty-set rules are the same as in
     * isDeviceVulnerableTo.
     */
    public static boolean isDeviceMisconfiguredFor(String device, Set<String> misconfigurations, boolean isMatchAll){
        if(UEMELACommonDataUtil.isIntegratedAndEnabled()){
            try {
                long resourceId = getResourceId(device);
                if (resourceId == -1L) {
                    return false;
                }
                Set<Long> resourceMisconfigurations = UEMStore.getInstance().getResourceMisconfigurationMap().getOrDefault(resourceId, new HashSet<>());
                Predicate<String> isResourceMisconfigured = misconfiguration -> resourceMisconfigurations.contains(UEMStore.getInstance().getMisconfigurationMap().getOrDefault(misconfiguration, -1L));
                return isMatchAll ? misconfigurations.parallelStream().allMatch(isResourceMisconfigured) : misconfigurations.parallelStream().anyMatch(isResourceMisconfigured);
            } catch (NullPointerException exception){
                LOGGER.severe(exception.getMessage());
            }
        }
        return false;
    }
    public static boolean isDeviceMisconfiguredFor(String device, String misconfiguration){
        Set<String> valueList = new HashSet<>();
        valueList.add(misconfiguration);
        return isDeviceMisconfiguredFor(device, valueList);
    }

    /**
     * Returns the persisted policy map itself, so writes to it go into the store.
     */
    public static Map<Long, String> getDeploymentPolicies(){
        return UEMStore.getInstance().getDeploymentPolicyMap();
    }

    @SuppressWarnings ({"unchecked"})
    public static void updateDeployingVulnerabilities(Object device, JSONArray vulnerabilityIdentifiers) {
        Map<Long, Set<String>> resourceToDeployingVulnerabilities = UEMStore.getInstance().getDeployingVulnerabilitiesMap();
        Long resourceId = getResourceId(device);
        HashSet<String> deployingVulnerabilities = (HashSet<String>) resourceToDeployingVulnerabilities.getOrDefault(resourceId,new HashSet<>());
        for (int i = 0; i < vulnerabilityIdentifiers.length(); ++i) {
            if (!deployingVulnerabilities.contains((String) vulnerabilityIdentifiers.get(i))) {
                deployingVulnerabilities.add((String) vulnerabilityIdentifiers.get(i));
            }
        }
        resourceToDeployingVulnerabilities.put(resourceId, deployingVulnerabilities);
    }

    public static void removeDeployingVulnerabilities(Object device, JSONArray vulnerabilityIdentifiers){
        Map<Long, Set<String>> resourceToDeployingVulnerabilities = UEMStore.getInstance().getDeployingVulnerabilitiesMap();
        // When the resource has a stored set, each array identifier found in that set is removed
        // from the array. i-- makes the next pass read the element that moved into the freed slot:
        // with array [a, b] and set {a}, a is removed and b is checked at index 0.
        Set<String> deployingVulnerabilities = resourceToDeployingVulnerabilities.getOrDefault(getResourceId(device), null);
        if(deployingVulnerabilities != null) {
            for (int i = 0; i < vulnerabilityIdentifiers.length(); ++i) {
                if (deployingVulnerabilities.contains((String) vulnerabilityIdentifiers.get(i))) {
                    vulnerabilityIdentifiers.remove(i--);
                }
            }
        }
    }

}
