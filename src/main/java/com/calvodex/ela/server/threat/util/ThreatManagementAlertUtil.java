/*
 * Tracks which notification profiles do threat analysis and which log field each one analyses. A
 * static map from notification ID to analysis field, "THREAT_SOURCE" or "EMAIL", is filled from
 * criteria trees by checkAndAddNfIdToThreatList and read by isThreatNfID and getAnalysisField.
 * getNFID lazily looks up the default threat profile, the NotificationType row with TYPE -1000,
 * renames it if its name clashes with a custom profile, and registers it in the map. The cached ID
 * and the HashMap are plain static fields with no synchronization.
 */
package com.calvodex.ela.server.threat.util;

import com.zoho.za.dae.database.DBManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThreatManagementAlertUtil {
    /**
     * -1 means not yet loaded; while it stays -1, for example after a failed lookup, each getNFID
     * call repeats the database query.
     */
    private static long threatNfId = -1;
    /**
     * Keys are notification IDs; values name the analysed field, "THREAT_SOURCE" for threat
     * criteria or "EMAIL" for breach or botnet source criteria.
     */
    private static Map<Long, String> threatNfIdVsAnalysisField = new HashMap<>();
    private static final Logger LOGGER = Logger.getLogger(ThreatManagementAlertUtil.class.getName());

    public static long getNFID() {
        if (threatNfId == -1) {
            try {
                Map<String, Object> columnValues = new HashMap<>();
                columnValues.clear();
                columnValues.put("TYPE",-1000L);
                String[] columns = new String[] {"NOTIFID","TYPE"};

                //Fetch the NFID of threat analysis with type -1000

                threatNfId = (long) DBManager.getSingleResult("NotificationType", columns,
                        DBManager.formCriteriaMap(columnValues), null, "NOTIFID");

                //Set default threat profile name

                setThreatProfileName(threatNfId);

                //Register the default profile as a threat source profile
                addNfIDFromThreatList(threatNfId, "THREAT_SOURCE");

                LOGGER.log(Level.INFO, "NotifID for default threat profile : "+ threatNfId);
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Exception occurred while getting Notification ID for threat analysis : ", exception);
            }
        }
        return threatNfId;
    }

    /**
     * Reads the default profile name and compares it, trimmed, with every custom profile name
     * (TYPE -1). On a clash it renames the default profile in NotificationType and its LACriteria
     * row to the text before the first hyphen plus "-" and the round's suffix, then checks again.
     * Example: default "Threat" and custom "Threat" give "Threat-1 "; if "Threat-1" also exists,
     * the next round gives "Threat-2 ".
     */
    private static void setThreatProfileName(long nfID){
        Map<String, Object> columnValues = new HashMap<>();
        int i;
        int suffix = 0;
        String profileName;
        String customProfileName;
        boolean successfullyChanged;
        try {
            String[] columns = new String[]{"NOTIFID", "NOTIFNAME","TYPE"};
            columnValues.clear();
            columnValues.put("TYPE", -1000L);
            profileName = DBManager.getSingleStringResult("NotificationType", columns,
                    DBManager.formCriteriaMap(columnValues), null, "NOTIFNAME");
            do {
                successfullyChanged = false;
                suffix++;
                i = 0;
                columnValues.clear();
                columnValues.put("TYPE", -1);
                // Custom names are read again in each round, so every candidate name is checked
                // against the full current set.
                HashSet<String> customProfileNames = DBManager.getSingleRow(DBManager.executeSELECTQuery("NotificationType", columns,
                        DBManager.formCriteriaMap(columnValues), null), "NOTIFNAME");
                for (String Name : customProfileNames) {
                    customProfileName = Name;
                    if (!profileName.trim().equals(customProfileName.trim())) {
                        // i counts custom names that differ; a clash breaks out early and leaves i
                        // below the set size, which forces another round.
                        ++i;
                    } else {
                        columnValues.clear();

                        //Name clashes with a custom profile: append a suffix to the default profile name

                        columnValues.put("TYPE", -1000L);
                        profileName = profileName.split("-")[0] + "-" + suffix + " ";

                        DBManager.executeUPDATEQuery("NotificationType", DBManager.formCriteriaMap(columnValues),
                                "NOTIFNAME", profileName);
                        columnValues.clear();
                        columnValues.put("CRIT_ID", nfID);
                        DBManager.executeUPDATEQuery("LACriteria", DBManager.formCriteriaMap(columnValues),
                                "CRITERIA_NAME", profileName);
                        // Stop scanning after a rename so the new name is compared from the start
                        // in the next round.
                        break;
                    }
                }
                // Every custom name differed, so the current name is final; an empty set gives 0
                // == 0 and ends at once.
                if  (customProfileNames.size() == i) {
                    LOGGER.log(Level.INFO, "Default threat profile name : " + profileName);
                    successfullyChanged = true;
                }
            } while (!successfullyChanged);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to set threat profile name : ", e);
        }
    }

    /**
     * Registers the profile if its criteria tree contains a threat or darkweb criterion. Otherwise
     * it removes any earlier registration, so a profile edited to drop those criteria stops being
     * treated as a threat profile.
     */
    public static void checkAndAddNfIdToThreatList(long nfID, long type, JSONObject critObj) {
        boolean isThreatNFIDFlagged = false;
        isThreatNFIDFlagged = isThreatCriteriaAddNfId(nfID, type, critObj, isThreatNFIDFlagged);
        if(!isThreatNFIDFlagged && threatNfIdVsAnalysisField.containsKey(nfID)){
            removeNfIDFromThreatList(nfID);
        }
    }

    /**
     * Depth-first search: a node that matches registers the ID and is not searched further, and
     * the first match in tree order decides the field. Example:
     * {"key":"SOURCETYPE","value":"botnet"} registers "EMAIL", and {"key":"THREAT_SOURCE"}
     * registers "THREAT_SOURCE".
     */
    private static boolean isThreatCriteriaAddNfId(long nfID, long type, JSONObject critObj, boolean flag) {
        if(isThreatAnalysisCriteria(critObj.optString("key",null))){
            addNfIDFromThreatList(nfID, "THREAT_SOURCE");
            return true;
        } else if(isDarkwebAnalysisCriteria(critObj.optString("key",null),critObj.optString("value",null))){
            addNfIDFromThreatList(nfID,"EMAIL");
            return true;
        }
        else if(critObj.has("crit")) {
            JSONArray critArray = critObj.getJSONArray("crit");
            for(int i=0;i<critArray.length();i++) {
                JSONObject critArrayjson = critArray.getJSONObject(i);
                // Once any child matches, flag stays true and the loop ends, so later siblings
                // cannot re-register the ID under another field.
                flag = flag || isThreatCriteriaAddNfId(nfID, type, critArrayjson, flag);
                if(flag) break;
            }
            return flag;
        }
        // A leaf that matches neither check returns the incoming flag, which is false from the
        // top-level call.
        return flag;
    }

    public static void removeNfIDFromThreatList(long nfID) {
        threatNfIdVsAnalysisField.remove(nfID);
    }

    public static void addNfIDFromThreatList(long nfID, String analysisField) {
        threatNfIdVsAnalysisField.put(nfID, analysisField);
    }

    public static boolean isThreatNfID(Long nfID) {
        return threatNfIdVsAnalysisField.containsKey(nfID);
    }

    public static String getAnalysisField(Long nfId){
        // The default of null makes this the same as get: unregistered IDs yield null.
        return threatNfIdVsAnalysisField.getOrDefault(nfId,null);
    }

    public static boolean isThreatAnalysisCriteria(String key){
        // A missing "key" is passed as null, and equalsIgnoreCase(null) returns false.
        return "THREAT_SOURCE".equalsIgnoreCase(key);
    }
    
    public static boolean isDarkwebAnalysisCriteria(String key,String value){
        // Both key and value compare without regard to case, so "SourceType" with "Botnet" also
        // matches.
        return "SOURCETYPE".equalsIgnoreCase(key) && ("breach".equalsIgnoreCase(value) || "botnet".equalsIgnoreCase(value));
    }
}
