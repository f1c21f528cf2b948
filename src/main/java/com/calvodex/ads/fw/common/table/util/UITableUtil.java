/*
 * Resolves a UI table name to its numeric TABLEID. The details row is read through
 * ClientTableStructureHandler on the first request for a name, and the result is kept in a static
 * concurrent map.
 */
package com.calvodex.ads.fw.common.table.util;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UITableUtil {

    private static final Logger LOGGER = Logger.getLogger(UITableUtil.class.getName());

    /**
     * Entries are never removed or refreshed in this class. If two threads miss at the same time,
     * both read the row and the later put stores the same value.
     */
    private static final Map<String, Long> TABLE_IDS = new ConcurrentHashMap<String, Long>();

    /**
     * The TABLEID of the named UI table in ADSUITableDetails; 7427 for an unknown name.
     */
    public static Long getUITableID(String tableName) throws BaseStatusCode {
        if (tableName == null) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        Long tableId = TABLE_IDS.get(tableName);
        if (tableId == null) {
            Row row = null;
            try {
                row = ClientTableStructureHandler.getTableDetailsRow(tableName);
            } catch (Exception e) {
                // A read failure is only logged, and it then ends in the same 7427 as an unknown
                // name, so callers cannot tell the two apart.
                LOGGER.log(Level.WARNING, "UI table " + tableName + " could not be read", e);
            }
            if (row == null) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            // The value is converted through Number, so any numeric type the row holds gives a
            // long.
            tableId = ((Number) row.get("TABLEID")).longValue();
            TABLE_IDS.put(tableName, tableId);
        }
        return tableId;
    }
}
