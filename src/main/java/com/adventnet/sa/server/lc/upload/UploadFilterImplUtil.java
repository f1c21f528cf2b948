/*
 * Stores filter settings as KEY/VALUE rows in the UploadFilterProperties table and interprets the
 * JSON device selection kept under the "CloudUploadDevice" key, whose "selectedDevices" and
 * "selectedGroups" arrays hold host and group IDs, against the Hosts, HostGroup and
 * HostGroupMapping tables. getCriteria and checkCriteriaAvailable read a key, and updateCriteria
 * uses the check to choose between insert and update. getDeviceAvailable guards
 * getSelectedDevices, which expands groups into host IDs; getMatchedAppIds turns those hosts into
 * FORMAT_CONFIG_ID values. renderFilterDevices rewrites the stored selection so it keeps only
 * groups and devices that still exist. Most methods log exceptions and return a fallback such as
 * false, null or an empty set, while deleteCriteria, getDeviceText and getAllGroups let them
 * propagate.
 */
package com.adventnet.sa.server.lc.upload;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadFilterImplUtil {
    private static final Logger LOGGER = Logger.getLogger(UploadFilterImplUtil.class.getName());

    /**
     * Inserts a row for key when none exists, otherwise overwrites the VALUE of the existing row,
     * and saves either change through one persistence.update call; failures are logged, not
     * rethrown, despite the throws clause.
     */
    public static void updateCriteria(String filterCriteria, String key) throws Exception {
        try {
            Criteria criteria = null;
            Persistence persistence = PersistenceDBUtil.getPersistence();
            DataObject dObj = persistence.get("UploadFilterProperties", criteria);
            // The update branch relies on the DataObject loaded above with a null Criteria holding
            // the existing row, so getRow can find it by KEY.
            if(!checkCriteriaAvailable(key)) {
                Row jsonStrRow = new Row("UploadFilterProperties");
                jsonStrRow.set("KEY", key);
                jsonStrRow.set("VALUE", filterCriteria);
                dObj.addRow(jsonStrRow);
            } else {
                Row jsonStrRow = dObj.getRow("UploadFilterProperties", new Criteria(Column.getColumn("UploadFilterProperties", "KEY"), key, 0));
                jsonStrRow.set("VALUE", filterCriteria);
                dObj.updateRow(jsonStrRow);
            }
            persistence.update(dObj);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "exception while adding row into UploadFilterProperties", e);
        }
    }

    /**
     * Returns true when at least one row has this KEY; a failed query is logged and reported as
     * false, so callers cannot tell an absent key from a lookup error.
     */
    public static boolean checkCriteriaAvailable(String key) throws Exception {
        try {
            Criteria criteria = new Criteria(Column.getColumn("UploadFilterProperties", "KEY"), key, 0);
            DataObject dObj = PersistenceDBUtil.getPersistence().get("UploadFilterProperties", criteria);
            Iterator iterator = dObj.getRows("UploadFilterProperties");
            if (!iterator.hasNext()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "exception while checking row available in UploadFilterProperties", e);
            return false;
        }
    }

    /**
     * Returns the VALUE of the first matching row as a string, or null when no row matches or the
     * lookup fails; a null VALUE also ends in null through the caught exception.
     */
    public static String getCriteria(String key) throws Exception {
        String filter = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("UploadFilterProperties", "KEY"), key, 0);
            DataObject dObj = PersistenceDBUtil.getPersistence().get("UploadFilterProperties", criteria);
            Iterator iterator = dObj.getRows("UploadFilterProperties");
            if (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                filter = row.get("VALUE").toString();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "exception while getting row from UploadFilterProperties", e);
        }
        return filter;
    }

    /**
     * Removes every UploadFilterProperties row with this KEY through a DeleteQuery on the lite
     * persistence handle; any exception reaches the caller.
     */
    public static void deleteCriteria(String key) throws Exception {
        Persistence persistence = PersistenceDBUtil.getPersistenceLite();
        DeleteQuery dq = new DeleteQueryImpl("UploadFilterProperties");
        Criteria crit = new Criteria(Column.getColumn("UploadFilterProperties", "KEY"), key, 0);
        dq.setCriteria(crit);
        persistence.delete(dq);
    }

    /**
     * Builds a comma-separated label, with group NAMEs first and then host DISPLAY_NAMEs, for the
     * IDs in the JSON. Both array keys must be present, since getJSONArray throws when one is
     * missing. Example: {"selectedDevices":[5],"selectedGroups":[2]}, with group 2 named Web and
     * host 5 shown as db1, gives "Web,db1".
     */
    public static String getDeviceText(String criteria) throws Exception {
        JSONObject selectedDevice = new JSONObject(criteria);
        JSONArray selectedDevices = selectedDevice.getJSONArray("selectedDevices");
        JSONArray selectedGroups = selectedDevice.getJSONArray("selectedGroups");
        StringBuilder devices = new StringBuilder();
        ArrayList<Long> devicelist = new ArrayList<Long>();
        ArrayList<Long> grouplist = new ArrayList<Long>();
        if (selectedDevices != null) {
            int len = selectedDevices.length();
            for (int i = 0; i < len; i++) {
                devicelist.add(selectedDevices.getLong(i));
            }
        }

        if (selectedGroups != null) {
            int len = selectedGroups.length();
            for (int i = 0; i < len; i++) {
                grouplist.add(selectedGroups.getLong(i));
            }
        }
        // Each query runs only for a non-empty array, so an empty selection returns "".
        if (selectedGroups.length() > 0) {
            Persistence persistence = PersistenceDBUtil.getPersistence();
            DataObject DObj = persistence.get("HostGroup", new Criteria(Column.getColumn("HostGroup", "ID"), grouplist.toArray(), 8));
            Iterator Itr = DObj.getRows("HostGroup");
            while (Itr.hasNext()) {
                Row hostRow = (Row) Itr.next();
                // A comma is added only when the builder already holds text, so the first host
                // gets a leading comma only if a group name came before it.
                if (devices.toString().equals("")) {
                    devices.append(hostRow.get("NAME"));
                } else {
                    devices.append(",").append(hostRow.get("NAME"));
                }
            }
        }
        if (selectedDevices.length() > 0) {
            Persistence persistence = PersistenceDBUtil.getPersistence();
            DataObject DObj = persistence.get("Hosts", new Criteria(Column.getColumn("Hosts", "HOST_ID"), devicelist.toArray(), 8));
            Iterator Itr = DObj.getRows("Hosts");
            while (Itr.hasNext()) {
                Row hostRow = (Row) Itr.next();
                if (devices.toString().equals("")) {
                    devices.append(hostRow.get("DISPLAY_NAME"));
                } else {
                    devices.append(",").append(hostRow.get("DISPLAY_NAME"));
                }
            }
        }
        return devices.toString();
    }

    /**
     * Labels the stored "CloudUploadDevice" selection; when no value is stored, getCriteria
     * returns null and that null is handed to getDeviceText.
     */
    public static String getDisplayText() throws Exception {
        String Criteria = getCriteria("CloudUploadDevice");
        return getDeviceText(Criteria);
    }

    /**
     * True only when the "CloudFilterStatus" row exists and its VALUE is exactly "true"; any other
     * text, including "TRUE", gives false.
     */
    public static boolean getFilterStatus() {
        try {
            if (!checkCriteriaAvailable("CloudFilterStatus") || !"true".equals(getCriteria("CloudFilterStatus"))) {
                return false;
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting filter status");
            return false;
        }
    }

    /**
     * True when the stored selection lists at least one device or one group; a missing row,
     * unparsable JSON or a missing array key all end in false.
     */
    public static boolean getDeviceAvailable() {
        try {
            if (!checkCriteriaAvailable("CloudUploadDevice")) {
                return false;
            } else {
                String Criteria = getCriteria("CloudUploadDevice");
                JSONObject selectedDevice = new JSONObject(Criteria);
                JSONArray  selectedDevices = selectedDevice.getJSONArray("selectedDevices");
                JSONArray selectedGroups = selectedDevice.getJSONArray("selectedGroups");
                if (selectedDevices.length() == 0 && selectedGroups.length() == 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting device status");
            return false;
        }
    }

    /**
     * Returns host IDs as strings: the directly selected devices plus every HOSTID mapped to a
     * selected group. Example: devices [5] and group 2 mapping hosts 5 and 7 give {"5","7"},
     * because the set drops the duplicate. On an exception it is logged and the set collected so
     * far, possibly empty, is returned.
     */
    public static HashSet<String> getSelectedDevices() {
        HashSet<String> selDevices = new HashSet<String>();
        try {
            if (getDeviceAvailable()) {
                String Criteria = getCriteria("CloudUploadDevice");
                JSONObject selectedDevice = new JSONObject(Criteria);
                JSONArray selectedDevices = selectedDevice.getJSONArray("selectedDevices");
                JSONArray selectedGroups = selectedDevice.getJSONArray("selectedGroups");
                if (selectedGroups.length() > 0) {
                    ArrayList<Integer> grouplist = new ArrayList<Integer>();
                    if (selectedGroups != null) {
                        int len = selectedGroups.length();
                        for (int i = 0; i < len; i++) {
                            grouplist.add((int) selectedGroups.get(i));
                        }
                    }
                    Persistence persistence = PersistenceDBUtil.getPersistence();
                    DataObject DObj = persistence.get("HostGroupMapping", new Criteria(Column.getColumn("HostGroupMapping", "GROUPID"), grouplist.toArray(), 8));
                    Iterator Itr = DObj.getRows("HostGroupMapping");
                    while (Itr.hasNext()) {
                        Row hostRow = (Row) Itr.next();
                        // Mapped hosts are appended to the locally parsed selectedDevices array,
                        // so the loop below covers direct and group-derived hosts together; the
                        // stored value is not changed.
                        selectedDevices.put(hostRow.get("HOSTID"));
                    }
                }
                for (int i = 0; i < selectedDevices.length(); i++) {
                    selDevices.add(selectedDevices.get(i).toString());
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting device list");
        }
        return selDevices;
    }


    /**
     * Counts hostIds per group, keyed by the group ID as a string. Example: [5,7,9], with 5 and 7
     * in group 2 and 9 in group 3, gives {"2":2,"3":1}. A null group ID is counted under the key
     * "null". An exception stops the loop, and the counts made so far are returned.
     */
    public static JSONObject getDeviceGroupCount(JSONArray hostIds) {
       JSONObject countObject = new JSONObject();
        try {
            for (int i = 0; i < hostIds.length(); i++) {
                Long groupID = AlertUtil.getGroupIDForDeviceID(hostIds.getLong(i));
				if (countObject.has(String.valueOf(groupID))) {
                    int count = countObject.getInt(String.valueOf(groupID));
                    countObject.remove(String.valueOf(groupID));
                    countObject.put(String.valueOf(groupID), (count + 1));
                } else {
                    countObject.put(String.valueOf(groupID), 1);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting deviceGroupCount", e);
        }
        return  countObject;
    }

    /**
     * Builds a selection of every group that has at least one HostGroupMapping row, with no
     * individual devices, plus their comma-joined NAMEs. Result shape:
     * {"selDevice":{"selectedDevices":[],"selectedGroups":[...]},"dispText":"..."}, where
     * selDevice has the same shape as the stored device selection.
     */
    public static JSONObject getAllGroups() throws Exception {
        JSONObject result = new JSONObject();
        JSONObject selDevice = new JSONObject();
        JSONArray selectedDevice = new JSONArray();
        JSONArray selectedGroup = new JSONArray();
        String dispText = "";

        ArrayList<Long> grouplist = new ArrayList<Long>();
        HashSet<Long> uniqueDevices = new HashSet<Long>();
        Persistence persistence = PersistenceDBUtil.getPersistence();
        Criteria criteria = null;
        DataObject DObj = persistence.get("HostGroupMapping", criteria);
        Iterator Itr = DObj.getRows("HostGroupMapping");
        while (Itr.hasNext()) {
            Row hostRow = (Row) Itr.next();
            // The mapping table has one row per host, so the set keeps each GROUPID only once in
            // selectedGroup.
            if (!uniqueDevices.contains((Long) hostRow.get("GROUPID"))) {
                selectedGroup.put(hostRow.get("GROUPID"));
                uniqueDevices.add((Long) hostRow.get("GROUPID"));
            }
        }
        if (selectedGroup != null) {
            int len = selectedGroup.length();
            for (int i = 0; i < len; i++) {
                grouplist.add((Long) selectedGroup.get(i));
            }
        }
        // With no mappings, the HostGroup query is skipped and dispText stays "".
        if (selectedGroup.length() > 0) {
            DataObject DObj1 = persistence.get("HostGroup", new Criteria(Column.getColumn("HostGroup", "ID"), grouplist.toArray(), 8));
            Iterator Itr1 = DObj1.getRows("HostGroup");
            while (Itr1.hasNext()) {
                Row hostRow = (Row) Itr1.next();
                if (dispText.equals("")) {
                    dispText += hostRow.get("NAME");
                } else {
                    dispText += "," + hostRow.get("NAME");
                }
            }
        }


        selDevice.put("selectedDevices", selectedDevice);
        selDevice.put("selectedGroups", selectedGroup);
        result.put("selDevice", selDevice);
        result.put("dispText", dispText);
        return result;
    }

    // Nests the criteria into a new group each time the logic operator changes
    public static JSONObject renderJson(JSONObject json, String selLogic) {
        // The walk starts from crit[0], whose own selLogic value is never read. previousLogic
        // starts at 0, so a following item with value 0 is appended to crit[0]'s own "crit" array,
        // which must exist. Example: A, B(1), C(1), D(2) becomes {logic 1,[A,B]}, then [A,B,C],
        // then {logic 2,[{logic 1,[A,B,C]},D]}. On an exception it returns the node built so far,
        // or an empty object when "crit" is missing or empty.
        JSONObject originalJson = new JSONObject();
        try {
            JSONArray crit = json.getJSONArray("crit");
            int previousLogic = 0;
            originalJson = (JSONObject) crit.get(0);
            for (int i = 1; i < crit.length(); i++) {
                JSONObject temp = (JSONObject) crit.get(i);
                if (previousLogic == temp.getInt(selLogic)) {
                    JSONArray newCrit = (JSONArray) originalJson.getJSONArray("crit");
                    newCrit.put(temp);
                } else {
                    JSONObject newFormat = new JSONObject();
                    newFormat.put("isArr", true);
                    newFormat.put("logic", temp.getInt(selLogic));
                    JSONArray newCrit = new JSONArray();
                    newCrit.put(originalJson);
                    newCrit.put(temp);
                    newFormat.put("crit", newCrit);
                    originalJson = newFormat;
                    previousLogic = temp.getInt(selLogic);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while render inner criteria for filter", e);
        }
        return originalJson;
    }

    /**
     * Runs two passes and changes the given json in place. First, each top-level entry has its
     * inner "crit" regrouped by "logic" and is tagged with its own "logic" value as
     * "defaultLogic". Then the top level is regrouped by "defaultLogic". The original entry is
     * read through originalCrit before crit.put replaces it, so "defaultLogic" holds the entry's
     * own value and not that of a wrapper node.
     */
    public static JSONObject getRenderJson(JSONObject json) {
        JSONObject originalJson = json;
        try {
            JSONArray crit = (JSONArray) originalJson.getJSONArray("crit");
            JSONArray originalCrit = crit;
            for (int i = 0; i < crit.length(); i++) {
                JSONObject temp = renderJson((JSONObject) crit.get(i), "logic");
                temp.put("defaultLogic", ((JSONObject) originalCrit.get(i)).getInt("logic"));
                crit.put(i, temp);
            }
            originalJson.put("crit", crit);
            originalJson = renderJson(originalJson, "defaultLogic");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while render criteria for filter", e);
        }
        return originalJson;
    }


    /**
     * Filters a stored selection down to what still exists. A group is kept only if HostGroup has
     * its ID and HostGroupMapping maps at least one host to it. A device is kept only if Hosts has
     * it and it is not already covered by a kept group. Example: groups [2,3] with 3 deleted and
     * devices [5,9] with 5 in group 2 give {"selectedGroups":[2],"selectedDevices":[9]}. A parse
     * failure returns an empty object.
     */
    public static JSONObject renderDeviceCriteria(String criteria) {
        JSONObject newSelectedDevice = new JSONObject();
        try {
            JSONObject selectedDevice = new JSONObject(criteria);
            JSONArray  selectedDevices = selectedDevice.getJSONArray("selectedDevices");
            JSONArray selectedGroups = selectedDevice.getJSONArray("selectedGroups");
            JSONArray  newSelectedGroups = new JSONArray();
            JSONArray newSelectedDevices = new JSONArray();
            HashSet<Long> grouplist = new HashSet<Long>();

            if (selectedGroups.length() > 0) {
                int len = selectedGroups.length();
                for (int i = 0; i < len; i++) {
                    Long groupId = Long.parseLong(selectedGroups.get(i).toString());
                    if (checkForGroupAvailable(groupId) && groupNotEmpty(groupId)) {
                        newSelectedGroups.put(groupId);
                        grouplist.add(groupId);
                    }
                }
            }
            if (selectedDevices.length() > 0) {
                int len = selectedDevices.length();
                for (int i = 0; i < len; i++) {
                    Long deviceID = Long.parseLong(selectedDevices.get(i).toString());
                    if (checkForDeviceAvailable(deviceID) && !checkForDeviceInGroup(grouplist, deviceID)) {
                        // Device IDs are written back as int, so an ID beyond the int range
                        // throws, and the whole result becomes the empty object.
                        newSelectedDevices.put(Integer.parseInt(deviceID.toString()));
                    }
                }
            }
            newSelectedDevice.put("selectedGroups", newSelectedGroups);
            newSelectedDevice.put("selectedDevices", newSelectedDevices);
        } catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while rendering device list", e);
        }

        return newSelectedDevice;
    }

    /**
     * Replaces the stored "CloudUploadDevice" value with the filtered selection, only when that
     * selection lists at least one device or group; the checks read the current tables, so deleted
     * hosts and groups drop out here.
     */
    public static void renderFilterDevices() {
        try {
            if (getDeviceAvailable()) {
                String Criteria = getCriteria("CloudUploadDevice");
                updateCriteria(renderDeviceCriteria(Criteria).toString(), "CloudUploadDevice");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while rendering device list for Filter Option", e);
        }
    }

    /**
     * True when a HostGroup row has this ID; a lookup failure counts as absent, so
     * renderDeviceCriteria drops the group.
     */
    private static boolean checkForGroupAvailable(Long groupId) {
        try {
            Persistence persistence = PersistenceDBUtil.getPersistence();
            DataObject DObj = persistence.get("HostGroup", new Criteria(Column.getColumn("HostGroup", "ID"), groupId, 0));
            Iterator Itr = DObj.getRows("HostGroup");
            if (!Itr.hasNext()) {
                return false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while getting values from DeviceGroups", e);
            return false;
        }
        return true;
    }

    /**
     * True when a Hosts row has this HOST_ID; as with the group check, an error counts as absent.
     */
    private static boolean checkForDeviceAvailable(Long deviceId) {
        try {
            Persistence persistence = PersistenceDBUtil.getPersistence();
            DataObject DObj = persistence.get("Hosts", new Criteria(Column.getColumn("Hosts", "HOST_ID"), deviceId, 0));
            Iterator Itr = DObj.getRows("Hosts");
            if (!Itr.hasNext()) {
                return false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while getting values from Device", e);
            return false;
        }
        return true;
    }

    /**
     * True when at least one host is mapped to the group; a failed lookup counts as an empty
     * group.
     */
    private static boolean groupNotEmpty(Long groupId) {
        try {
            Persistence persistence = PersistenceDBUtil.getPersistence();
            DataObject DObj = persistence.get("HostGroupMapping", new Criteria(Column.getColumn("HostGroupMapping", "GROUPID"), groupId, 0));
            Iterator Itr = DObj.getRows("HostGroupMapping");
            if (!Itr.hasNext()) {
                return false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while getting values from DeviceGroupsMapping", e);
            return false;
        }
        return true;
    }

    /**
     * Looks only at the first HostGroupMapping row returned for the device and returns true when
     * its GROUPID is in groupList. A device in several groups counts as covered only if that first
     * mapping is a kept group.
     */
    private static boolean checkForDeviceInGroup(HashSet<Long> groupList, Long deviceId) {
        try {
            Persistence persistence = PersistenceDBUtil.getPersistence();
            DataObject DObj = persistence.get("HostGroupMapping", new Criteria(Column.getColumn("HostGroupMapping", "HOSTID"), deviceId, 0));
            Iterator Itr = DObj.getRows("HostGroupMapping");
            if (!Itr.hasNext()) {
                return false;
            }
            Row row  = (Row) Itr.next();
            Long groupId = Long.parseLong(row.get("GROUPID").toString());
            if(!groupList.contains(groupId)) {
                return false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while getting values from DeviceGroupsMapping", e);
            return false;
        }
        return true;
    }

    /**
     * Maps the selected host IDs to the FORMAT_CONFIG_ID values of ELAConfiguredLogFormats rows
     * whose DEVICE_ID is among them. Exceptions print a stack trace rather than going to LOGGER,
     * and the set collected so far is returned.
     */
    public static HashSet<String> getMatchedAppIds() {
        HashSet<String> appIds = new HashSet<String>();
        try {
            ArrayList<String> selDeviceList = new ArrayList<String>(getSelectedDevices());
            Long[] hostIds =  new Long[selDeviceList.size()];
            for (int i = 0; i < selDeviceList.size(); i++) {
                hostIds[i] = Long.parseLong(selDeviceList.get(i));
            }
            Persistence persistence = PersistenceDBUtil.getPersistence();
            DataObject dObj = persistence.get("ELAConfiguredLogFormats", new Criteria(Column.getColumn("ELAConfiguredLogFormats", "DEVICE_ID"), hostIds, 8));
            Iterator Itr = dObj.getRows("ELAConfiguredLogFormats");
            while(Itr.hasNext()) {
                Row row = (Row) Itr.next();
                appIds.add(row.get("FORMAT_CONFIG_ID").toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appIds;
    }

}
