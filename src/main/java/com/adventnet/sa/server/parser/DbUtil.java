/*
 * Keeps the application log formats of FormatDetails in two concurrent maps that are updated
 * together: id to name, and lowercased name to id. The maps are filled when get_instance first
 * creates the instance. getFormatId and getFormatName fall back to reading the table and cache the
 * row they find. getFormatIdForLogType and getLogTypeNameForFormatId look only in memory.
 * addToFormatMap, deleteFromFormatMap and updateFormatNameIntoMap change both maps, so they stay
 * inverse to each other.
 */
package com.adventnet.sa.server.parser;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The application log formats of the parser (FormatDetails: FORMATID, FORMATNAME), kept in
 * memory by id and by name (ignoring case). A name or id not in memory is looked up in the table.
 */
public class DbUtil {

    private static final Logger LOGGER = Logger.getLogger(DbUtil.class.getName());

    private static DbUtil instance = null;

    /**
     * Name keys are stored lowercased, so lookups by name ignore case.
     */
    private final Map<Long, String> idVsName = new ConcurrentHashMap<Long, String>();
    private final Map<String, Long> nameVsId = new ConcurrentHashMap<String, Long>();

    private DbUtil() {
        try {
            Iterator<?> rows = PersistenceDBUtil.getPersistence().get("FormatDetails", (Criteria) null).getRows("FormatDetails");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                addToFormatMap((Long) row.get("FORMATID"), (String) row.get("FORMATNAME"));
            }
        } catch (Exception e) {
            // No rethrow: the maps keep the rows read before the failure, and misses fall back to
            // table reads.
            LOGGER.log(Level.SEVERE, "Log formats could not be loaded", e);
        }
    }

    public static synchronized DbUtil get_instance() {
        if (instance == null) {
            instance = new DbUtil();
        }
        return instance;
    }

    public void addToFormatMap(long formatId, String formatName) {
        idVsName.put(formatId, formatName);
        // Two names differing only in case share one key, and the later id replaces the earlier
        // one.
        nameVsId.put(formatName.toLowerCase(), formatId);
    }

    public void deleteFromFormatMap(long formatId) {
        // The stored name locates the lowercase key, so the old spelling leaves nameVsId too.
        String name = idVsName.remove(formatId);
        if (name != null) {
            nameVsId.remove(name.toLowerCase());
        }
    }

    public void updateFormatNameIntoMap(long formatId, String newFormatName) {
        // Deleting first removes the old name's key; adding alone would leave the old name still
        // pointing at this id.
        deleteFromFormatMap(formatId);
        addToFormatMap(formatId, newFormatName);
    }

    /**
     * The id of the format in memory, null when it is not there.
     */
    public Long getFormatIdForLogType(String formatName) {
        return formatName == null ? null : nameVsId.get(formatName.toLowerCase());
    }

    /**
     * The id of the format, null when there is no format of the name.
     */
    public Long getFormatId(String formatName) {
        Long formatId = getFormatIdForLogType(formatName);
        if (formatId == null && formatName != null) {
            // A name found in the table is cached, so the next call is answered from memory.
            Row row = read(new Criteria(Column.getColumn("FormatDetails", "FORMATNAME"), formatName, QueryConstants.EQUAL, false));
            if (row != null) {
                formatId = (Long) row.get("FORMATID");
                addToFormatMap(formatId, (String) row.get("FORMATNAME"));
            }
        }
        return formatId;
    }

    public String getLogTypeNameForFormatId(long formatId) {
        return idVsName.get(formatId);
    }

    /**
     * The name of the format, null when there is no format of the id.
     */
    public String getFormatName(long formatId) {
        String name = idVsName.get(formatId);
        if (name == null) {
            Row row = read(new Criteria(Column.getColumn("FormatDetails", "FORMATID"), formatId, QueryConstants.EQUAL));
            if (row != null) {
                name = (String) row.get("FORMATNAME");
                addToFormatMap(formatId, name);
            }
        }
        return name;
    }

    public Map<Long, String> getAppIdVsLogTypeNameMap() {
        // A copy, so callers cannot change the cache and later updates do not show up in it.
        return new HashMap<Long, String>(idVsName);
    }

    private static Row read(Criteria criteria) {
        try {
            DataObject dataObject = PersistenceDBUtil.getPersistence().get("FormatDetails", criteria);
            // Only the first matching row is used; a failed read is logged and treated as not
            // found.
            return dataObject.isEmpty() ? null : dataObject.getFirstRow("FormatDetails");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Log format could not be read", e);
            return null;
        }
    }
}
