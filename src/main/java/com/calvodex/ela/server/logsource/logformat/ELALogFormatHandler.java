/*
 * Keeps a process-wide set of device types, in lower case, loaded from the TYPE column of
 * HostDetails. initDeviceTypeSet builds a new set from all host rows. It then updates the shared
 * set in place with retainAll followed by addAll, so holders of the set keep the same object. On a
 * read failure the set keeps its previous contents.
 */
package com.calvodex.ela.server.logsource.logformat;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The device types that the configured devices have, in lower case.
 */
public class ELALogFormatHandler {

    private static final Logger LOGGER = Logger.getLogger(ELALogFormatHandler.class.getName());

    /**
     * Public and mutable. A concurrent key set lets threads read and iterate it while a reload
     * changes it.
     */
    public static final Set<String> deviceTypeSet = ConcurrentHashMap.newKeySet();

    private ELALogFormatHandler() {
    }

    /**
     * Reloads the set from the types of the configured devices.
     */
    public static void initDeviceTypeSet() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("HostDetails"));
            query.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
            query.addSelectColumn(Column.getColumn("HostDetails", "TYPE"));
            DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
            Set<String> types = ConcurrentHashMap.newKeySet();
            Iterator<?> rows = dobj.getRows("HostDetails");
            while (rows.hasNext()) {
                Object type = ((Row) rows.next()).get("TYPE");
                // Rows with a null TYPE are ignored.
                if (type != null) {
                    types.add(type.toString().toLowerCase());
                }
            }
            // retainAll first drops types no longer in use, then addAll adds new ones. Between the
            // two steps a reader can see only the types common to the old and new sets.
            deviceTypeSet.retainAll(types);
            deviceTypeSet.addAll(types);
        } catch (DataAccessException exp) {
            LOGGER.log(Level.WARNING, "Unable to read the device types", exp);
        }
    }
}
