/*
 * Singleton registry that maps unique names to DspTroubleshoot implementations and each group to a
 * JSONArray of names. Callers register through addTroubleShootObject, then run one name, an
 * explicit list, or a whole group. List and group runs collect each result under its name and
 * record a failure as an ERROR entry instead of stopping. Both maps are static but created by the
 * private constructor, and they are plain HashMaps with no locking.
 */
package com.calvodex.dsp.framework.component.troubleshoot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DspTroubleshootManager {

    private static volatile DspTroubleshootManager instance = null;
    private static Logger logger = Logger.getLogger("com.adventnet");
    /**
     * Names are kept per group in registration order, and one name can appear in several groups.
     */
    private static HashMap<DspTroubleshootGroupName, JSONArray> moduleAndItsTroubleshootMap = null;
    private static HashMap<String, DspTroubleshoot> troubleshootMap = null;

    public static DspTroubleshootManager getInstance() {
        if (instance == null) {
            synchronized (DspTroubleshootManager.class) {
                if (instance == null) {
                    instance = new DspTroubleshootManager();
                }
            }
        }
        return instance;
    }

    private DspTroubleshootManager() {
        moduleAndItsTroubleshootMap = new HashMap<DspTroubleshootGroupName, JSONArray>();
        troubleshootMap = new HashMap<String, DspTroubleshoot>();
        logger.log(Level.INFO, "DspToubleshootManager initialized successfully");
    }

    /**
     * A duplicate name throws before anything is stored, and so does a null or blank name.
     */
    public void addTroubleShootObject(ArrayList<DspTroubleshootGroupName> groupNameList, String troubleshootName, DspTroubleshoot troubleshootObject) throws Exception {
        if (instance == null) {
            throw new Exception("Troubleshoot manager not initialized properly");
        }
        if (troubleshootMap.containsKey(troubleshootName)) {
            throw new Exception("Already a troubleshoot with name " + troubleshootName + " exist");
        }
        if (troubleshootName == null || troubleshootName.trim().length() == 0) {
            throw new Exception("Troubleshoot name must not be null or empty");
        }

        troubleshootMap.put(troubleshootName, troubleshootObject);

        // A null group list registers the name for direct lookup only, so no group run includes
        // it.
        if (groupNameList != null) {
            for (DspTroubleshootGroupName groupName : groupNameList) {
                // An existing array is reused and appended to. For example, registering "x" for
                // [AGENT, FRAMEWORK] adds "x" to both groups' arrays.
                JSONArray troubleshootNameList = new JSONArray();
                if (moduleAndItsTroubleshootMap.containsKey(groupName)) {
                    troubleshootNameList = moduleAndItsTroubleshootMap.get(groupName);
                }
                troubleshootNameList.put(troubleshootName);
                moduleAndItsTroubleshootMap.put(groupName, troubleshootNameList);
            }
        }
    }

    /**
     * An unregistered group yields null, which the list overload rejects with an exception.
     */
    public JSONObject getCurrentState(DspTroubleshootGroupName groupName, JSONObject data) throws Exception {
        return getCurrentState(moduleAndItsTroubleshootMap.get(groupName), data);
    }

    public JSONObject getCurrentState(JSONArray troubleshootList, JSONObject data) throws Exception {
        JSONObject result = new JSONObject();
        if (troubleshootList == null || troubleshootList.length() == 0) {
            throw new Exception("troubleshoot list must not be empty");
        }
        // Each name runs separately. For list ["a","b"] where b throws "x", the result is {"a":
        // <state>, "b": {"ERROR": "x"}}, and an unregistered name gets a "Key not found" entry.
        for (int index = 0; index < troubleshootList.length(); index++) {
            String name = troubleshootList.getString(index);
            try {
                result.put(name, getCurrentState(name, data));
            }
            catch (Exception ex) {
                result.put(name, new JSONObject().put("ERROR", ex.getMessage()));
                logger.log(Level.SEVERE, "Error while execution troubleshoot " + name, ex);
            }
        }
        return result;
    }

    /**
     * An unknown name throws instead of returning an empty object, and exceptions from the
     * implementation propagate.
     */
    public JSONObject getCurrentState(String troubleshootName, JSONObject data) throws Exception {
        JSONObject result = new JSONObject();
        if (troubleshootMap.containsKey(troubleshootName)) {
            DspTroubleshoot troubleshootObject = troubleshootMap.get(troubleshootName);
            result = troubleshootObject.getCurrentState(data);
        }
        else {
            throw new Exception("Key not found");
        }
        return result;
    }

    /**
     * Same lookup as getCurrentState, but it calls the repair method, which DspAgentRegistry
     * always rejects.
     */
    public JSONObject troubleshoot(String troubleshootName, JSONObject data) throws Exception {
        JSONObject result = new JSONObject();
        if (troubleshootMap.containsKey(troubleshootName)) {
            DspTroubleshoot troubleshootObject = troubleshootMap.get(troubleshootName);
            result = troubleshootObject.troubleshoot(data);
        }
        else {
            throw new Exception("Key not found");
        }
        return result;
    }

}
