/*
 * Resolves which log collector class handles a product name or an application key by querying log
 * format mapping tables. It also keeps a static map from application key to a JSON details object
 * holding that class under "logcollectorClass". getClassForApplicationKey reads this map first and
 * fills it after a successful query. isApplicationEnabled evicts a key the database no longer
 * knows before it throws. Eviction asks MEAsyncRequestHandler to drop its object for a class once
 * no remaining cached application names that class. generateUniqueCode is unrelated to the map and
 * builds random codes from a caller-supplied alphabet.
 */
package com.calvodex.itsf.common.logcollection.httplogcollector.meapplication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.util.JSONUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util Class for Logcollector
 */
public class MELogCollectorUtil {

    /**
     * This cache is maintained across the system
     **/
    protected static final Map<String, JSONObject> APPLICATION_DETAILS_CACHE = new HashMap<>();

    /**
     * Method that returns logcollector class for the product
     * @throws DataAccessException
     */
    public static String getClassForProduct(String productName) throws DataAccessException {
        // The query is rooted at the collector mapping table and reaches the product name by way
        // of the format details table. The product criteria therefore filters the mapping rows
        // through that chain.
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ITSLogFormatToLogCollectorMapping"));
        selectQuery.addJoin(new Join(Table.getTable("ITSLogFormatToLogCollectorMapping"), Table.getTable("ELALogFormatDetails"), new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 2));
        selectQuery.addJoin(new Join(Table.getTable("ELALogFormatDetails"), Table.getTable("ProductNameToAppTypeMapping"), new String[]{"FORMAT_IDENTITY"}, new String[]{"APP_TYPE"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("ITSLogFormatToLogCollectorMapping","LOGCOLLECTOR_CLASS"));
        selectQuery.addSelectColumn(Column.getColumn("ITSLogFormatToLogCollectorMapping","UID"));
        selectQuery.setCriteria(new Criteria(new Column("ProductNameToAppTypeMapping","PRODUCT_NAME"),productName, 0));
        // No cache is used here, so every call runs the query against persistence.
        DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
        if(dataObject != null && dataObject.containsTable("ITSLogFormatToLogCollectorMapping")) {
            // When several mappings match the product, only the first returned row is used.
            Row row = dataObject.getFirstRow("ITSLogFormatToLogCollectorMapping");
            if(row != null) {
                return row.get("LOGCOLLECTOR_CLASS").toString();
            }
        }
        // A null result means either no row or no mapping table in the result, and callers cannot
        // tell these cases apart.
        return null;
    }

    /**
     * Method that returns logcollector class for the application
     * @throws DataAccessException
     */
    public static String getClassForApplicationKey(String applicationKey) throws DataAccessException, JSONException {
        // A cache hit needs both the key and a "logcollectorClass" entry, because details merged
        // in by other callers may lack the class.
        if (APPLICATION_DETAILS_CACHE.containsKey(applicationKey) && APPLICATION_DETAILS_CACHE.get(applicationKey).has("logcollectorClass")) {
            return APPLICATION_DETAILS_CACHE.get(applicationKey).getString("logcollectorClass");
        }

        // The chain runs from application key through the configured format to the collector
        // mapping, with the configured format id joined on APPID.
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("AppResourceUniqueIdentifier"));
        selectQuery.addJoin(new Join(Table.getTable("AppResourceUniqueIdentifier"), Table.getTable("ELAConfiguredLogFormats"), new String[]{"APPID"}, new String[]{"FORMAT_CONFIG_ID"}, 2));
        selectQuery.addJoin(new Join(Table.getTable("ELAConfiguredLogFormats"), Table.getTable("ITSLogFormatToLogCollectorMapping"), new String[]{"FORMAT_ID"}, new String[]{"FORMAT_ID"}, 2));
        selectQuery.setCriteria(new Criteria(new Column("AppResourceUniqueIdentifier","APPLICATION_KEY"),applicationKey, 0));
        selectQuery.addSelectColumn(Column.getColumn("ITSLogFormatToLogCollectorMapping","LOGCOLLECTOR_CLASS"));
        selectQuery.addSelectColumn(Column.getColumn("ITSLogFormatToLogCollectorMapping","UID"));
        DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
        if(dataObject != null && dataObject.containsTable("ITSLogFormatToLogCollectorMapping")) {
            Row row = dataObject.getFirstRow("ITSLogFormatToLogCollectorMapping");
            if(row != null) {
                String logcollectorClass = row.get("LOGCOLLECTOR_CLASS").toString();
                JSONObject applicationDetails = new JSONObject();
                applicationDetails.put("logcollectorClass", logcollectorClass);
                // Only successful lookups are cached. An unknown key returns null and runs the
                // query again on every call.
                addToApplicationDetailCache(applicationKey, applicationDetails);
                return logcollectorClass;
            }
        }
        return null;
    }

    /**
     * Method that verifies if the application format is enabled or not
     * @throws DataAccessException
     * @throws BaseStatusCode
     */
    public static boolean isApplicationEnabled(String appKey) throws DataAccessException, BaseStatusCode, JSONException {
        // The configured format row is found through the application key, so one query both checks
        // that the key exists and reads its enabled flag.
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogFormats"));
        selectQuery.addJoin(new Join(Table.getTable("ELAConfiguredLogFormats"), Table.getTable("AppResourceUniqueIdentifier"), new String[]{"FORMAT_CONFIG_ID"}, new String[]{"APPID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats","FORMAT_CONFIG_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats","IS_ENABLED"));
        selectQuery.setCriteria(new Criteria(new Column("AppResourceUniqueIdentifier","APPLICATION_KEY"),appKey, 0));
        DataObject dataObject = PersistenceHandler.getPersistence().get(selectQuery);
        if(dataObject != null && dataObject.containsTable("ELAConfiguredLogFormats")) {
            Row row = dataObject.getFirstRow("ELAConfiguredLogFormats");
            // Only a stored value of exactly 1 counts as enabled. For example 0 or 2 both give
            // false.
            return (Integer) row.get("IS_ENABLED") == 1;
        }

        //remove the applicationKey on cache if invalid one is found.
        removeFromApplicationDetailCache(appKey);

        Logger.getLogger(MEAsyncRequestHandler.class.getName()).log(Level.INFO, "Invalid parameter {0} : {1}", new Object[]{"applicationKey", appKey});
        // An unknown key ends in status code 7427 after its cache entry has been evicted, so stale
        // details are not served later.
        throw BaseStatusCode.getBaseStatusCode(7427, "Invalid Application Key");
    }

    /**
     * Method that adds applicationDetails cache which is used to find the impClass used to process the log.
     * @param key applicationKey
     * @param value application details to merge into the cache
     */
    public static void addToApplicationDetailCache(String key, JSONObject value) throws JSONException {
        // A null value is ignored and leaves any existing entry unchanged.
        if(value != null) {
            if(APPLICATION_DETAILS_CACHE.containsKey(key)) {
                // An existing entry is combined with the new details through
                // JSONUtil.mergeJSONObject rather than replaced outright.
                value = JSONUtil.mergeJSONObject(APPLICATION_DETAILS_CACHE.get(key), value);
            }
            APPLICATION_DETAILS_CACHE.put(key, value);
        }
    }

    /**
     * Method that removes an applicationDetails cache which is used to find the impClass used to process the log.
     * @param key applicationKey
     */
    public static void removeFromApplicationDetailCache(String key) throws JSONException {
        if(APPLICATION_DETAILS_CACHE.containsKey(key)) {
            JSONObject applicationDetails = APPLICATION_DETAILS_CACHE.remove(key);
            // The entry is removed before the check below runs, so the entry just evicted cannot
            // count as a user of its own class.
            clearClassObjectClassIfNeeded(applicationDetails.optString("logcollectorClass", null));
        }
    }

    private static void clearClassObjectClassIfNeeded(String impClass) {
        // The class object is released only if no other cached application still maps to the same
        // class name. For example, if two keys share class C and one is removed, C is kept.
        if(impClass != null && APPLICATION_DETAILS_CACHE.values().stream().noneMatch(value -> value.has("logcollectorClass") && value.optString("logcollectorClass").equals(impClass))) {
            MEAsyncRequestHandler.removeClassObjectFromMap(impClass);
        }
    }

    /**
     * This method generates a random code of the given length from the given characters
     */
    public static String generateUniqueCode(int len, String characters) {
        // With no start or end bounds, the code picks len characters from the given alphabet using
        // a SecureRandom. A len of 0 gives an empty string. A null alphabet passes no array, so
        // the library falls back to its own character range.
        return RandomStringUtils.random(len, 0, 0, false, false, characters == null ? null : characters.toCharArray(), new SecureRandom());
    }
}
