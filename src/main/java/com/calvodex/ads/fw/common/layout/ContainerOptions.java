/*
 * Reads a container's ADSContainerVsType rows and returns their chart settings keyed by a position
 * counter, wrapped under "TYPE". A read failure is logged and still yields the wrapper, holding
 * whatever types were read before the failure, possibly none.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The chart options of a container, ADSContainerVsType.
 */
public class ContainerOptions {

    private static final Logger LOGGER = Logger.getLogger(ContainerOptions.class.getName());

    /**
     * {"TYPE": {"1": {TYPE, CHART_COLOR, IS_STACKED, IS_LOGARITHMIC}, "2": ...}}: the container's
     * chart types keyed by their priority (1 first); TYPE is empty when the container has none.
     */
    public JSONObject getDataModel(Long containerId) {
        JSONObject types = new JSONObject();
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get("ADSContainerVsType",
                    new Criteria(Column.getColumn("ADSContainerVsType", "CONTAINER_ID"), containerId, 0));
            Iterator<?> rows = dataObject.getRows("ADSContainerVsType");
            // The priority is the row's position in the order the rows come back, not a stored
            // column.
            int priority = 0;
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                JSONObject type = new JSONObject();
                for (String column : new String[] {"TYPE", "CHART_COLOR", "IS_STACKED", "IS_LOGARITHMIC"}) {
                    Object value = row.get(column);
                    // Null values become JSONObject.NULL because putting a Java null removes the
                    // key in org.json, and callers read each column with get.
                    type.put(column, value == null ? JSONObject.NULL : value);
                }
                // Pre-increment makes the first row "1", the second "2".
                types.put(String.valueOf(++priority), type);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Options of container " + containerId + " could not be read", e);
        }
        return new JSONObject().put("TYPE", types);
    }
}
