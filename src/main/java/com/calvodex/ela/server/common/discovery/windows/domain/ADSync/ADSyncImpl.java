/*
 * Receives the objects that a directory sync reports for one domain and hands each one, with its
 * GUID and its deleted, recycled and restored flags, to a discovery-changes handler's temp table.
 * Most other sync callbacks only log or return fixed values. The caller must call setObjectType
 * and setDomainDiscoveryChangesHandler before the sync drives addRow, because both values decide
 * how each row is classified and where it goes. waitForCompletion then hands over to the handler's
 * flushDiscoveryChanges.
 */
package com.calvodex.ela.server.common.discovery.windows.domain.ADSync;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.adsync.ADSyncDefaultImpl;
import com.calvodex.itsf.common.discovery.windows.domain.DomainDiscoveryChangesHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ADSyncImpl extends ADSyncDefaultImpl {
    private static final Logger LOGGER = Logger.getLogger(ADSyncImpl.class.getName());
    /**
     * Written into every change row as DOMAIN_ID and passed to the temp table insert.
     */
    private long domianID;
    /**
     * Set for each pass by the caller. Type 5 lets whenCreated override the deletion flags, and
     * type 3 makes restored rows carry their name.
     */
    private int objectType;
    int batchSize = 500;
    int count;
    DataObject dataObject;
    private String changeTable = "DiscoveryChanges";
    /**
     * Must be set before addRow or waitForCompletion runs; until then it is null.
     */
    private DomainDiscoveryChangesHandler domainDiscoveryChangesHandler;

    public ADSyncImpl(long domainID) {
        this.domianID = domainID;
        count = 0;
    }
    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }
    @Override
    public String getTableName() {
        return null;
    }

    @Override
    public void setMultiDCTableName(String s) {

    }

    @Override
    public void setAttributeList(ArrayList arrayList) {

    }

    @Override
    public void setSyncType(String s) {

    }

    @Override
    public String createMultiDCTable(String s) {
        return null;
    }

    @Override
    public void setOtherProperties(Hashtable hashtable) {

    }

    @Override
    public boolean isSyncSuccess() {
        return Boolean.FALSE;
    }

    void setDomainDiscoveryChangesHandler(DomainDiscoveryChangesHandler domainDiscoveryChangesHandler) {
        this.domainDiscoveryChangesHandler = domainDiscoveryChangesHandler;
    }

    /**
     * Each property value is expected to be an ArrayList of strings, of which only the first
     * element is used.
     */
    @Override
    public void addRow(Properties properties) {
        try {
            // The GUID becomes the key passed to addToTempTable, so a row without one cannot be
            // stored and is dropped.
            if (!properties.containsKey("objectGUID")) {
                LOGGER.severe("guid not present in add row properties");
                return;
            }
            JSONObject changesRow = getJSON(properties);
            changesRow.put("DOMAIN_ID", domianID);
            boolean isRecycled = false;
            boolean isDeleted = false;
            boolean isRestored = false;
            // isRecycled is true only when the first value equals "1", ignoring case. A missing
            // key or an empty list leaves it false.
            if(properties.containsKey("isRecycled")){
                ArrayList<String> array = (ArrayList<String>)properties.get("isRecycled");
                if(array.size() >0)
                    isRecycled="1".equalsIgnoreCase(array.get(0));
            }
            // An isDeleted key with an empty list marks the object as restored. Otherwise a first
            // value of "1" marks it deleted, and an absent key leaves all three flags false.
            if(properties.containsKey("isDeleted")){
                ArrayList<String> array = (ArrayList<String>)properties.get("isDeleted");
                if(array.size() ==0)
                    isRestored=true;
                else
                    isDeleted="1".equalsIgnoreCase(array.get(0));
            }

            // For type 5, a row that carries whenCreated counts as live, so this clears both flags
            // even when they were set above. isRestored is left unchanged.
            if(this.objectType == 5) {
                if(properties.containsKey("whenCreated")) {
                    isDeleted = false;
                    isRecycled = false;
                }
            }
            String name = null;
            // Reads the first name value only for restored type 3 objects. A missing or empty name
            // list throws, and the catch below then drops the row.
            if(this.objectType== 3 && isRestored) {
                name = (String)((ArrayList) properties.get("name")).get(0);
            }


            // getGuid strips braces, so a value of "{ab-12}" is stored as "ab-12".
            domainDiscoveryChangesHandler.addToTempTable(getGuid(properties, "objectGUID").toString(), domianID, changesRow,domainDiscoveryChangesHandler.getTempTableName(),objectType,isRecycled,isDeleted,isRestored,name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isCompleted() {
        LOGGER.info("[ADSyncImpl]isCompleted");
        return true;
    }

    @Override
    public void initialize(String domainName, ArrayList ldapURLs, boolean isUserInitiated) {
        LOGGER.info("[ADSyncImpl]initialize:"+domainName+":"+ldapURLs.toString()+":"+isUserInitiated);
    }

    @Override
    public void initialize(String domianName, boolean isUserInitiated) {
        LOGGER.info("[ADSyncImpl]initialize:"+domianName+":"+ isUserInitiated);
    }

    @Override
    public String initialize(String ldapURL, boolean isUserInitiated, String isConfiguredDomain, ArrayList objectAttrib, String baseDN) {
        LOGGER.info("[ADSyncImpl]initialize:"+ldapURL+":"+ isUserInitiated+":"+isConfiguredDomain);
        return isConfiguredDomain;
    }

    @Override
    public void waitForCompletion() {
        LOGGER.info("[ADSyncImpl]waitforCompletions");
        try {
            // Errors from the flush are printed and not rethrown, so the sync framework does not
            // see them.
            domainDiscoveryChangesHandler.flushDiscoveryChanges();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean waitForCompletion(String s) {
        LOGGER.info("[ADSyncImpl]waitForCompletion");
        return true;
    }

    @Override
    public void postNativeUpdation(Hashtable hashtable) {
        LOGGER.info("[ADSyncImpl]postNativeUpdation:"+hashtable.toString());
    }

    @Override
    public void handleDeletedObjects(String s) throws Exception {
        LOGGER.info("[ADSyncImpl]handleDeletedObjects:"+s);
    }

    @Override
    public void updateOtherObjects(Properties properties) throws Exception {
        LOGGER.info("[ADSyncImpl]updateOtherObjects:"+properties.toString());
    }

    @Override
    public boolean handleError(Properties properties) {
        LOGGER.info("[ADSyncImpl]handleError:"+properties.toString());
        return true;
    }
    /**
     * Takes the first objectGUID value and, if it contains "{", removes every brace. Returns null
     * when the key is absent or its list is empty. A non-String value throws ClassCastException.
     */
    public static Object getGuid(Properties values, String key) {
        Object guid=getSingleValue(values, key);
        if(guid != null){
            if( ((String) guid).contains("{") )
                guid = ((String) guid).replaceAll("[{}]", "");
            return guid;
        }
        return null;
    }
    /**
     * Returns null for an absent key or an empty list, and ignores any values after the first.
     */
    public static Object getSingleValue(Properties values, String key) {
        ArrayList adValues = (ArrayList) values.get(key);

        if(adValues == null || adValues.size() <= 0){
            return null;
        }
        return adValues.get(0);
    }

    /**
     * Builds one JSON entry per property key from its first value. Under org.json, put with a null
     * value removes the key, so keys with empty lists are left out.
     */
    public static JSONObject getJSON(Properties prop) throws JSONException {
        JSONObject obj = new JSONObject();
        for(Object key:prop.keySet()){

            obj.put(key.toString(), getSingleValue(prop, key.toString()));
        }
        return obj;
    }
}
