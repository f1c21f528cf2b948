/*
 * Loads transformer mappings from two database tables into static maps, then uses them to add
 * transformed fields to log maps. populateMaps reads TransformerToKeysMapping rows into a
 * keys-ID-to-transformer map and a keys-ID-to-(input key, output key) map. It reads
 * TransformerKeysIDToLogTypeMapping rows into lists of keys IDs, grouped by host type or, when the
 * host type is empty, by format ID. initAllTransformers then calls the static init of each
 * configured transformer class that the key mapping references. tryAndTransform depends on init
 * having run first; before that the maps are empty and logs pass through unchanged.
 */
package com.calvodex.ela.server.common.data.conversion.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.lc.Log;
import com.calvodex.ela.server.common.data.conversion.DefaultDataTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.elasticsearch.common.Strings;

public class TransformerUtil {

    /**
     * Format ID to keys IDs, built only from rows whose HOST_TYPE is null or empty; each list
     * keeps row order, and a repeated row adds its ID again.
     */
    private static HashMap<Long, ArrayList<Long>> formatIDToKeysIDMap = new HashMap<>();
    /**
     * Host type to keys IDs, built from rows that carry a non-empty HOST_TYPE; tryAndTransform
     * checks this map before the format map.
     */
    private static HashMap<String, ArrayList<Long>> hostTypeToKeysIDMap = new HashMap<>();
    /**
     * Keys ID to the transformer ID that DefaultDataTransformer.getTransformer resolves for that
     * mapping.
     */
    private static HashMap<Long, Long> keysIDToTransformerIDMap = new HashMap<>();
    /**
     * Keys ID to a pair whose left is the log field read and whose right is the field written.
     */
    private static HashMap<Long, ImmutablePair<String,String>> keysIDToKeysMap = new HashMap<>();

    private static final Logger LOGGER = Logger.getLogger(TransformerUtil.class.getName());

    /**
     * populateMaps must run first, because its returned set decides which configured transformer
     * classes initAllTransformers initializes.
     */
    public static void init() {
        HashSet<Long> knownTransformers = populateMaps();
        initAllTransformers(knownTransformers);
    }

    private static void initAllTransformers(HashSet<Long> knownTransformers) {
        String transformConfig = "ElaTransformConfigurations";
        SelectQuery selectQuery = new SelectQueryImpl(new Table(transformConfig));
        selectQuery.addSelectColumn(Column.getColumn(transformConfig, "*"));
        try {
            DataObject dObj = DataAccess.get(selectQuery);
            Iterator<Row> rows = dObj.getRows(transformConfig);
            while (rows.hasNext()) {
                Row row = rows.next();
                // Only transformers referenced by some key mapping are initialized; CLASS must
                // name a class with a public static no-argument init, since invoke gets a null
                // target. The catch sits outside the loop, so the first failure stops every
                // remaining row.
                if(knownTransformers.contains((Long)row.get("TRANSFORM_ID"))) {
                    Class.forName((String)row.get("CLASS")).getMethod("init").invoke(null);
                }
            }
        } catch (Exception e) {
             e.printStackTrace();
        }
    }

    private static HashSet<Long> populateMaps() {
        String table = "TransformerToKeysMapping";
        SelectQuery selectQuery = new SelectQueryImpl(new Table(table));
        selectQuery.addSelectColumn(Column.getColumn(table, "*"));
        String keysIDToLogTypeMapping = "TransformerKeysIDToLogTypeMapping";
        SelectQuery selectQuery1 = new SelectQueryImpl(new Table(keysIDToLogTypeMapping));
        selectQuery1.addSelectColumn(Column.getColumn(keysIDToLogTypeMapping, "*"));
        HashSet<Long> knownTransformers = new HashSet<>();
        try {
            // A later mapping row with the same ID overwrites the earlier entries in both keys-ID
            // maps.
            DataObject dObj = DataAccess.get(selectQuery);
            Iterator<Row> rows = dObj.getRows(table);
            Long transformerID = null, keysID = null;
            while(rows.hasNext()) {
                Row row = rows.next();
                transformerID = (Long) row.get("TRANSFORMER_ID");
                keysID = (Long) row.get("ID");
                keysIDToTransformerIDMap.put(keysID, transformerID);
                keysIDToKeysMap.put(keysID, new ImmutablePair((String)row.get("INPUT_KEY"), (String)row.get("OUTPUT_KEY")));
                knownTransformers.add(transformerID);
            }
            dObj = DataAccess.get(selectQuery1);
            Iterator<Row> rows1 = dObj.getRows(keysIDToLogTypeMapping);
            while(rows1.hasNext()) {
                Row row = rows1.next();
                String hostType = (String)row.get("HOST_TYPE");
                // Each row lands in exactly one of the two maps, and a null or empty host type
                // sends it to the format-ID map.
                if(Strings.isNullOrEmpty(hostType)) {
                    Long formatID = (Long) row.get("FORMAT_ID");
                    if(!formatIDToKeysIDMap.containsKey(formatID)) {
                        formatIDToKeysIDMap.put(formatID, new ArrayList<>());
                    }
                    formatIDToKeysIDMap.get(formatID).add((Long)row.get("KEYS_ID"));
                } else {
                    if(!hostTypeToKeysIDMap.containsKey(hostType)) {
                        hostTypeToKeysIDMap.put(hostType, new ArrayList<>());
                    }
                    hostTypeToKeysIDMap.get(hostType).add((Long)row.get("KEYS_ID"));
                }
            }

        } catch (DataAccessException e) {
            e.printStackTrace();
        }
         // If a DataAccessException occurs, this returns whatever was added before it, and the
         // maps stay partly filled.
         return knownTransformers;
    }


    /**
     * The map must really be a Log, or the cast throws and the map is left untouched. Results go
     * into localMap and are merged only at the end, so every transformer reads original values,
     * and any exception discards all results. Example: host type T lists keys ID 5 with pair (a,
     * b) and transformer 7; transformer 7's result for logMap.get("a"), if non-null, is stored
     * under "b".
     */
    public static void tryAndTransform(Map<String, Object> logMap){
        HashMap<String,Object> localMap = new HashMap<>();
        try {
            String hosttype = ((Log) logMap).getType();
            Long formatId = ((Log) logMap).getFormatid();
            // A non-null host type wins; the format ID is ignored even when that host type has no
            // mappings.
            if(hosttype != null) {
                ArrayList<Long> keysMatched = hostTypeToKeysIDMap.get(hosttype);
                if(keysMatched != null) {
                    for(Long keysID: keysMatched) {
                        ImmutablePair<String, String> keys = keysIDToKeysMap.get(keysID);
                        // The two trailing nulls are passed as is, and a null result writes
                        // nothing, so an existing output field keeps its value.
                        Object value = DefaultDataTransformer.getTransformer(keysIDToTransformerIDMap.get(keysID)).transform(logMap.get(keys.getLeft()),null,null);
                        if(value != null) {
                            localMap.put(keys.getRight(), value);
                        }
                    }
                }
            }else if (formatId!=null){
                ArrayList<Long> keysMatched = formatIDToKeysIDMap.get(formatId);
                if(keysMatched != null) {
                    for(Long keysID: keysMatched) {
                        ImmutablePair<String, String> keys = keysIDToKeysMap.get(keysID);
                        Object value = DefaultDataTransformer.getTransformer(keysIDToTransformerIDMap.get(keysID)).transform(logMap.get(keys.getLeft()),null,null);
                        if(value != null) {
                            localMap.put(keys.getRight(), value);
                        }
                    }
                }
            }
            // The merge overwrites any existing values under the output keys.
            logMap.putAll(localMap);
            
        }catch (Exception e) {
            LOGGER.info("Failed to try and transform. "+e);
            e.printStackTrace();
        }
    }
}
