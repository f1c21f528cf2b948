/*
 * Looks up the graph details of a set of monitor names with one IN query on GRAPHNAME, and returns
 * one Properties per matching row through one shared instance.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * The graph details of monitors (GRAPHDETAILS: GRAPHNAME, DISPLAYNAME, YAXISTEXT).
 */
public class GraphInfoDBUtil {

    private static final GraphInfoDBUtil INSTANCE = new GraphInfoDBUtil();

    public static GraphInfoDBUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The details of the monitors' graphs, one Properties each.
     */
    public List getGraphDetails(String[] monitors) throws Exception {
        List<Properties> details = new ArrayList<Properties>();
        // An empty array returns an empty list without querying the database.
        if (monitors.length == 0) {
            return details;
        }
        Iterator<?> rows = PersistenceDBUtil.getPersistence().get("GRAPHDETAILS",
                new Criteria(Column.getColumn("GRAPHDETAILS", GraphConstants.GRAPHNAME), monitors, QueryConstants.IN)).getRows("GRAPHDETAILS");
        // Each row found gives one entry, so monitors without a row add nothing and the list can
        // be shorter than the array. Its order follows the rows as returned.
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Properties props = new Properties();
            for (String column : new String[]{GraphConstants.GRAPHNAME, GraphConstants.DISPLAYNAME, GraphConstants.YAXISTEXT}) {
                // Properties is a Hashtable and throws on null values, so null columns are left
                // out rather than stored.
                if (row.get(column) != null) {
                    props.put(column, row.get(column));
                }
            }
            details.add(props);
        }
        return details;
    }
}
