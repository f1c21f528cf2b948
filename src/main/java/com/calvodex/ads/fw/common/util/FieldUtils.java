/*
 * Builds the JSON that tells the client which comparators each run-time type of a field allows.
 * getADSComparators reads all comparators and keys them by client id with localized labels.
 * getADSFieldDetails calls it and reads the comparator table a second time to map database ids to
 * client ids. It then reads the types and the type-to-comparator links and joins the three in
 * memory. A row's client id is its client column when set, else its database id, and the result
 * uses that id both as keys and as values.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The run-time types of log fields and the comparators each may be filtered with, from
 * ADSFieldRunTimeTypes (RUN_TIME_TYPE_ID, RUN_TIME_TYPE, RUN_TIME_TYPE_CLIENT_ID),
 * ADSFieldComparators (COMPARATOR_ID, COMPARATOR_CLIENT_ID, DISPLAY_NAME, ORDER) and
 * ADSFieldRunTimeTypeVsComparator (RUN_TIME_TYPE_ID, COMPARATOR_ID).
 */
public class FieldUtils {

    private static final String RUN_TIME_TYPES = "ADSFieldRunTimeTypes";
    private static final String COMPARATORS = "ADSFieldComparators";
    private static final String TYPE_VS_COMPARATOR = "ADSFieldRunTimeTypeVsComparator";

    private static DataObject read(String tableName) throws Exception {
        // A null criteria reads every row of the table.
        return DBHandler.getPersistenceObject().get(tableName, (Criteria) null);
    }

    private static Object clientId(Row row, String clientColumn, String idColumn) {
        Object clientValue = row.get(clientColumn);
        // Example: a row with COMPARATOR_ID 3 and no COMPARATOR_CLIENT_ID gets client id 3.
        return clientValue != null ? clientValue : row.get(idColumn);
    }

    /**
     * The comparators, by their client id: {"id": .., "label": text in the locale}.
     */
    public static JSONObject getADSComparators(Locale locale) throws Exception {
        ADSResourceBundle bundle = I18N.getInstance().getBundle(locale);
        JSONObject comparators = new JSONObject();
        Iterator rows = read(COMPARATORS).getRows(COMPARATORS);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object id = clientId(row, "COMPARATOR_CLIENT_ID", "COMPARATOR_ID");
            Object name = row.get("DISPLAY_NAME");
            // DISPLAY_NAME is a resource key rather than text, and without it the id serves as its
            // own label; rows sharing a client id overwrite each other, and the later one is kept.
            comparators.put(String.valueOf(id), new JSONObject().put("id", id).put("label", name == null ? String.valueOf(id) : bundle.getString(String.valueOf(name))));
        }
        return comparators;
    }

    /**
     * adsFieldRunTimeTypes: each type by name with its client id; and
     * adsFieldRunTimeTypesVsComparator: by type client id, the comparators (value and label) the
     * type may be filtered with.
     */
    public static JSONObject getADSFieldDetails(Locale locale) throws Exception {
        JSONObject comparators = getADSComparators(locale);
        // Maps COMPARATOR_ID to client id, because the link table refers to comparators by
        // database id while the result uses client ids.
        Map<Object, Object> comparatorClientIds = new HashMap<Object, Object>();
        Iterator comparatorRows = read(COMPARATORS).getRows(COMPARATORS);
        while (comparatorRows.hasNext()) {
            Row row = (Row) comparatorRows.next();
            comparatorClientIds.put(row.get("COMPARATOR_ID"), clientId(row, "COMPARATOR_CLIENT_ID", "COMPARATOR_ID"));
        }
        JSONObject runTimeTypes = new JSONObject();
        JSONObject typeVsComparator = new JSONObject();
        Map<Object, JSONArray> optionsByType = new HashMap<Object, JSONArray>();
        Iterator typeRows = read(RUN_TIME_TYPES).getRows(RUN_TIME_TYPES);
        while (typeRows.hasNext()) {
            Row row = (Row) typeRows.next();
            Object id = clientId(row, "RUN_TIME_TYPE_CLIENT_ID", "RUN_TIME_TYPE_ID");
            // Keyed by type name, so two types with the same name keep only the later entry.
            runTimeTypes.put(String.valueOf(row.get("RUN_TIME_TYPE")), new JSONObject().put("id", id));
            JSONArray options = new JSONArray();
            // The same options array is also held in optionsByType, so adding to it in the loop
            // below fills the result already placed here.
            typeVsComparator.put(String.valueOf(id), new JSONObject().put("options", options));
            // Keyed by database id, the id the link table uses.
            optionsByType.put(row.get("RUN_TIME_TYPE_ID"), options);
        }
        Iterator mappingRows = read(TYPE_VS_COMPARATOR).getRows(TYPE_VS_COMPARATOR);
        while (mappingRows.hasNext()) {
            Row row = (Row) mappingRows.next();
            JSONArray options = optionsByType.get(row.get("RUN_TIME_TYPE_ID"));
            Object comparatorId = comparatorClientIds.get(row.get("COMPARATOR_ID"));
            // Links to an unknown type or comparator are skipped; options appear in the order the
            // link rows are read.
            if (options != null && comparatorId != null) {
                // The entry is expected here, since both comparators and comparatorClientIds are
                // built from the comparator table with the same client-id rule.
                JSONObject comparator = comparators.getJSONObject(String.valueOf(comparatorId));
                options.put(new JSONObject().put("value", comparatorId).put("label", comparator.get("label")));
            }
        }
        return new JSONObject().put("adsFieldRunTimeTypes", runTimeTypes).put("adsFieldRunTimeTypesVsComparator", typeVsComparator);
    }
}
