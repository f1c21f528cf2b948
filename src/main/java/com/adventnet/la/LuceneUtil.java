/*
 * Keeps two static maps from log type to column list, plus a fixed set of fields left out of
 * search results. initForELA fills both maps from Search_FormatFields, and the add and remove
 * methods change single keys afterwards. initForELA clears both maps first, so a reload replaces
 * all earlier entries. If reading fails partway, the maps hold only the rows loaded before the
 * failure. Each row puts its own copy of the same columns into both maps, so they start out equal
 * and differ only through later single-key calls.
 */
package com.adventnet.la;

import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The columns of the log index per log type: the columns an application's logs hold and the
 * columns shown for it, and the fields never shown in search results.
 */
public class LuceneUtil {

    private static final Logger LOGGER = Logger.getLogger(LuceneUtil.class.getName());

    /**
     * These are concurrent maps, so a null log type or column list passed to put throws
     * NullPointerException; during initForELA the catch below logs it and loading stops.
     */
    private static final Map<String, List<String>> APP_TO_COLS = new ConcurrentHashMap<String, List<String>>();
    private static final Map<String, List<String>> VIEW_COLS = new ConcurrentHashMap<String, List<String>>();
    private static final Collection<String> ELA_EXCLUDE_FIELDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "FORMATID", "APPID", "TIME_STAMP", "SOURCE_ID", "UUID", "TAGS", "IMPORTED_TIME", "TIME_STRING", "SERVERTIME",
            "TYPESEVERITY", "TYPEFACILITY", "MATCHING_REPORTS")));

    /**
     * Loads the columns of each log type from Search_FormatFields (LOGTYPE, FIELDS).
     */
    public static void initForELA() {
        APP_TO_COLS.clear();
        VIEW_COLS.clear();
        try {
            Iterator<?> rows = PersistenceDBUtil.getPersistence().get("Search_FormatFields", (Criteria) null).getRows("Search_FormatFields");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String fields = (String) row.get("FIELDS");
                if (fields != null) {
                    // The split does no trimming: "a, b" gives "a" and " b", and an empty FIELDS
                    // value gives one empty column name.
                    List<String> columns = new ArrayList<String>(Arrays.asList(fields.split(",")));
                    addAppToColsMap((String) row.get("LOGTYPE"), columns);
                    addViewColsMap((String) row.get("LOGTYPE"), columns);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Log type columns could not be loaded", e);
        }
    }

    public static Collection<String> getELAExcludeFields() {
        return ELA_EXCLUDE_FIELDS;
    }

    public static void addAppToColsMap(String key, List<String> columns) {
        // The list is copied, so later changes to the caller's list do not reach the map.
        APP_TO_COLS.put(key, new ArrayList<String>(columns));
    }

    public static void addViewColsMap(String key, List<String> columns) {
        VIEW_COLS.put(key, new ArrayList<String>(columns));
    }

    public static void removeAppToColsMap(String key) {
        APP_TO_COLS.remove(key);
    }

    public static void removeViewColsMap(String key) {
        VIEW_COLS.remove(key);
    }
}
