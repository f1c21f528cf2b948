/*
 * Loads, from Search_FormatFields and FormatFields, the field lists of each host type and
 * application format into a map whose keys ignore case, and answers lookups from it.
 * addIndexFields builds new maps and then swaps both volatile references, so readers see either
 * the old maps or the new ones. The constructor runs it once, through the synchronized
 * get_instance. Application formats are keyed by their id as digits only; getAllIndexedFields and
 * getHostType tell them apart by that. The class also keeps static state: a per-user map of chosen
 * columns, and a set of numeric fields that is cached once it has been read.
 */
package com.adventnet.sa.server.lc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields of each log type: for a host type (Search_FormatFields: LOGTYPE, FORMAT_NAME,
 * FIELDS, VIEW_FIELDS, INDEX_FIELDS, comma-separated) and for an application format
 * (FormatFields: FORMATID, FIELDNAME, keyed by the format id as text). Log type names are matched
 * ignoring case. It also keeps the search columns each user chose.
 */
public class FieldRepository {

    private static final Logger LOGGER = Logger.getLogger(FieldRepository.class.getName());

    /**
     * Host types whose fields imports do not change.
     */
    public static final Set<String> HOSTTYPE_SKIP_LIST;

    static {
        // The case-insensitive order makes contains("windows") match "Windows"; the unmodifiable
        // wrapper stops callers from changing the set.
        Set<String> skip = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        skip.addAll(Arrays.asList("Windows", "Unix", "FIM"));
        HOSTTYPE_SKIP_LIST = Collections.unmodifiableSet(skip);
    }

    /**
     * Positions inside the three-list value of typeVsCols, in the order addIndexFields adds them:
     * fields, view fields, index fields.
     */
    private static final int FIELDS = 0;
    private static final int VIEW_FIELDS = 1;
    private static final int INDEX_FIELDS = 2;

    private static FieldRepository instance = null;
    /**
     * Stays null until getNumericFields reads the table without failing; after that the set is
     * reused for the life of the process.
     */
    private static volatile Set<String> numericFields = null;
    /**
     * Static and shared by every caller; user id to the column text last set by updateSelColumns.
     */
    private static final Map<Long, String> SELECTED_COLUMNS = new ConcurrentHashMap<Long, String>();

    /**
     * Key is a log type or a format id as text, compared ignoring case; value is [fields, view
     * fields, index fields]. The whole map is replaced on reload, never edited in place.
     */
    private volatile Map<String, List<List>> typeVsCols = new TreeMap<String, List<List>>(String.CASE_INSENSITIVE_ORDER);
    private volatile Map<String, String> typeVsFormatNames = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    private FieldRepository() {
        addIndexFields();
    }

    public static synchronized FieldRepository get_instance() {
        if (instance == null) {
            instance = new FieldRepository();
        }
        return instance;
    }

    /**
     * Loads the fields of every log type and application format.
     */
    public synchronized void addIndexFields() {
        // Rows are collected into local maps and published only at the end, so a reload never
        // shows a half-filled map to getCols.
        Map<String, List<List>> cols = new TreeMap<String, List<List>>(String.CASE_INSENSITIVE_ORDER);
        Map<String, String> formatNames = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        try {
            Iterator<?> rows = PersistenceDBUtil.getPersistence().get("Search_FormatFields", (Criteria) null).getRows("Search_FormatFields");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String logType = (String) row.get("LOGTYPE");
                // split trims each name and drops blank ones; a null FIELDS column gives an empty
                // list.
                List<String> fields = split(row.get("FIELDS"));
                // A missing VIEW_FIELDS or INDEX_FIELDS falls back to the very same list object as
                // FIELDS.
                List<String> viewFields = row.get("VIEW_FIELDS") != null ? split(row.get("VIEW_FIELDS")) : fields;
                List<String> indexFields = row.get("INDEX_FIELDS") != null ? split(row.get("INDEX_FIELDS")) : fields;
                cols.put(logType, new ArrayList<List>(Arrays.asList(fields, viewFields, indexFields)));
                if (row.get("FORMAT_NAME") != null) {
                    formatNames.put(logType, (String) row.get("FORMAT_NAME"));
                }
            }
            Map<String, List<String>> formatFields = new TreeMap<String, List<String>>();
            rows = PersistenceDBUtil.getPersistence().get("FormatFields", (Criteria) null).getRows("FormatFields");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // String.valueOf turns a Long 12 into the key "12", the digits-only form that
                // getAllIndexedFields and getHostType rely on.
                String formatId = String.valueOf(row.get("FORMATID"));
                if (!formatFields.containsKey(formatId)) {
                    formatFields.put(formatId, new ArrayList<String>());
                }
                formatFields.get(formatId).add((String) row.get("FIELDNAME"));
            }
            for (Map.Entry<String, List<String>> entry : formatFields.entrySet()) {
                // A format has a single field list, so it fills all three positions. A host type
                // row whose LOGTYPE is the same digits is replaced here.
                cols.put(entry.getKey(), new ArrayList<List>(Arrays.asList(entry.getValue(), entry.getValue(), entry.getValue())));
            }
        } catch (Exception e) {
            // No rethrow: the maps published below then hold whatever rows were read before the
            // failure.
            LOGGER.log(Level.SEVERE, "Log type fields could not be loaded", e);
        }
        typeVsCols = cols;
        typeVsFormatNames = formatNames;
    }

    /**
     * Reloads the fields after a log format changed.
     */
    public void customFieldsUpdated(String formatName) {
        // The argument is not consulted; every log type and format is reloaded.
        addIndexFields();
    }

    public List getIndexFields(String logType) {
        return getCols(logType, INDEX_FIELDS);
    }

    /**
     * Same result as getIndexFields: the index fields of the key, or null when the key is unknown
     * or null.
     */
    public List getIndexedFields(String key) {
        return getCols(key, INDEX_FIELDS);
    }

    /**
     * The fields of the application format, else of the host type.
     */
    public List getIndexedFields(String formatId, String logType) {
        // The format id wins. For example, if "12" is not loaded, the index fields of logType are
        // returned, and null when neither key is known.
        List fields = getCols(formatId, INDEX_FIELDS);
        return fields != null ? fields : getCols(logType, INDEX_FIELDS);
    }

    /**
     * The fields of the group of the log type, kept as the log type named
     * LOGTYPE_group; empty when there is none.
     */
    public List getFields(String logType, int group) {
        // For logType "Windows" and group 3 the key is "Windows_3". A miss returns a new empty
        // list each call, never null.
        List fields = getCols(logType + "_" + group, FIELDS);
        return fields != null ? fields : new ArrayList();
    }

    public List<String> getAllIndexedFields() {
        return getAllIndexedFields(true);
    }

    /**
     * Every field of the host types, with those of the application formats when asked, sorted.
     */
    public List<String> getAllIndexedFields(boolean withFormatFields) {
        // The TreeSet drops names shared by several types and sorts them in case-sensitive natural
        // order.
        Set<String> all = new TreeSet<String>();
        for (Map.Entry<String, List<List>> entry : typeVsCols.entrySet()) {
            // A digits-only key marks an application format. With false, "12" is skipped and
            // "Windows" is kept.
            if (withFormatFields || !entry.getKey().matches("\\d+")) {
                all.addAll(entry.getValue().get(INDEX_FIELDS));
            }
        }
        return new ArrayList<String>(all);
    }

    /**
     * Log type (or format id) to [fields, view fields, index fields].
     */
    public Map<String, List<List>> getAllTypeVsColsMap() {
        // Returns the live map, not a copy; a later reload replaces the reference, so a caller
        // holding the old map keeps the old data.
        return typeVsCols;
    }

    /**
     * The application formats (FORMAT_NAME, comma-separated) of the host type.
     */
    public String getFormatName(String logType) {
        // A TreeMap ordered by String.CASE_INSENSITIVE_ORDER throws NullPointerException on a null
        // key, hence the guard.
        return logType == null ? null : typeVsFormatNames.get(logType);
    }

    /**
     * The host type the format belongs to, followed by the formats of that host type
     * (comma-separated); null when no host type lists it.
     */
    public String getHostType(String formatIdOrName) {
        String formatName = formatIdOrName;
        // A digits-only argument is taken as a format id and turned into a name from DbUtil's
        // in-memory map; an unknown id is matched as the digits themselves.
        if (formatIdOrName != null && formatIdOrName.matches("\\d+")) {
            String name = com.adventnet.sa.server.parser.DbUtil.get_instance().getLogTypeNameForFormatId(Long.parseLong(formatIdOrName));
            formatName = name != null ? name : formatIdOrName;
        }
        for (Map.Entry<String, String> entry : typeVsFormatNames.entrySet()) {
            // The first entry in key order whose list names the format wins. For example,
            // "Windows" -> "IIS, Exchange" with formatName "iis" returns "Windows,IIS, Exchange".
            for (String name : entry.getValue().split(",")) {
                if (name.trim().equalsIgnoreCase(formatName)) {
                    return entry.getKey() + "," + entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * True for a log type the product ships (ADSLogTypes.IS_PREDEFINED).
     */
    public boolean isDefaultLogType(String logType) {
        try {
            // The name may match either the SERVER_VALUE or the NAME column; the predefined flag
            // is required on top of that.
            Criteria criteria = new Criteria(Column.getColumn("ADSLogTypes", "SERVER_VALUE"), logType, QueryConstants.EQUAL, false)
                    .or(new Criteria(Column.getColumn("ADSLogTypes", "NAME"), logType, QueryConstants.EQUAL, false));
            criteria = criteria.and(new Criteria(Column.getColumn("ADSLogTypes", "IS_PREDEFINED"), Boolean.TRUE, QueryConstants.EQUAL));
            return !PersistenceDBUtil.getPersistence().get("ADSLogTypes", criteria).isEmpty();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Log type " + logType + " could not be read", e);
            // A failed read is reported as not predefined.
            return false;
        }
    }

    /**
     * The fields of the log type that the product does not ship (ADSFields not predefined).
     */
    public LinkedHashSet<String> getCustomFieldsForLogType(String logType) throws Exception {
        LinkedHashSet<String> custom = new LinkedHashSet<String>();
        // Uses the FIELDS list, not the index fields. An unknown type or an empty list returns
        // before any query with an empty IN list is built.
        List fields = getCols(logType, FIELDS);
        if (fields == null || fields.isEmpty()) {
            return custom;
        }
        Criteria criteria = new Criteria(Column.getColumn("ADSFields", "NAME"), fields.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("ADSFields", "IS_PREDEFINED"), Boolean.FALSE, QueryConstants.EQUAL));
        Iterator<?> rows = PersistenceDBUtil.getPersistence().get("ADSFields", criteria).getRows("ADSFields");
        while (rows.hasNext()) {
            // The LinkedHashSet keeps the order of the rows and drops repeated names.
            custom.add((String) ((Row) rows.next()).get("NAME"));
        }
        return custom;
    }

    /**
     * The fields whose values are numbers (ADSFields of run time type Number).
     */
    public static Set<String> getNumericFields() {
        // Unsynchronized: two threads may both run the query, and the last assignment wins.
        if (numericFields == null) {
            Set<String> fields = new TreeSet<String>();
            try {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSFields"));
                query.addSelectColumn(Column.getColumn("ADSFields", "*"));
                query.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[]{"RUN_TIME_TYPE_ID"}, new String[]{"RUN_TIME_TYPE_ID"}, Join.INNER_JOIN));
                query.setCriteria(new Criteria(Column.getColumn("ADSFieldRunTimeTypes", "RUN_TIME_TYPE"), "Number", QueryConstants.EQUAL));
                DataObject dataObject = PersistenceDBUtil.getPersistence().get(query);
                Iterator<?> rows = dataObject.getRows("ADSFields");
                while (rows.hasNext()) {
                    fields.add((String) ((Row) rows.next()).get("NAME"));
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Numeric fields could not be read", e);
                // The partial set is returned without being cached, so the next call queries
                // again.
                return fields;
            }
            numericFields = Collections.unmodifiableSet(fields);
        }
        return numericFields;
    }

    /**
     * The search columns the users chose, by user id.
     */
    public static JSONObject populateFields(Long userId) throws JSONException {
        // Copies every entry of SELECTED_COLUMNS, with the user id as text for the key.
        JSONObject columns = new JSONObject();
        for (Map.Entry<Long, String> entry : SELECTED_COLUMNS.entrySet()) {
            columns.put(entry.getKey().toString(), entry.getValue());
        }
        return columns;
    }

    public static void updateSelColumns(Long userId, String columns) {
        // ConcurrentHashMap rejects null values, so a null column text removes the user's entry
        // instead of storing it.
        if (columns == null) {
            SELECTED_COLUMNS.remove(userId);
        } else {
            SELECTED_COLUMNS.put(userId, columns);
        }
    }

    /**
     * Forgets the chosen columns of the users.
     */
    public static void deleteMapValues(Long[] userIds) {
        // ConcurrentHashMap.remove throws NullPointerException on a null key, so every id in the
        // array must be non-null.
        for (Long userId : userIds) {
            SELECTED_COLUMNS.remove(userId);
        }
    }

    private List getCols(String key, int kind) {
        // Same null guard as getFormatName; an unknown key also yields null, and callers
        // substitute their own fallback.
        List<List> cols = key == null ? null : typeVsCols.get(key);
        return cols == null ? null : cols.get(kind);
    }

    private static List<String> split(Object value) {
        List<String> list = new ArrayList<String>();
        if (value != null) {
            // For example, "A, ,B " gives [A, B].
            for (String field : value.toString().split(",")) {
                if (!field.trim().isEmpty()) {
                    list.add(field.trim());
                }
            }
        }
        return list;
    }
}
