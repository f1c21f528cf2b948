/*
 * Loads dashboard header widgets, body widgets and client component names from the database.
 * Header and body widget details are queried fresh on every call. Only component names are
 * memoized, in a static map keyed by component ID. Base select queries come from DashboardUtils,
 * and these methods narrow each one to a single ID.
 */
package com.calvodex.ela.server.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DashboardWidgetsCache {

    /**
     * Entries are never removed. computeIfAbsent does not store a null result, so a component
     * whose name lookup failed is queried again on the next call.
     */
    private static final Map<Long, String> CONTAINERCOMPONENTNAMECACHE = new HashMap<>();

    private static final Logger LOGGER = Logger.getLogger(DashboardWidgetsCache.class.getName());

    public static DataObject getHeaderDetails(Long headerWidgetId) {
        return getHeaderDetailsFromDB(headerWidgetId);
    }

    public static DataObject getWidgetDetails(Long widgetId) {
        return getWidgetDetailsFromDB(widgetId);
    }

    public static String getClientComponentName(Long componentId) {
        return CONTAINERCOMPONENTNAMECACHE.computeIfAbsent(componentId, DashboardWidgetsCache::getComponentNameFromDB);
    }

    private static DataObject getHeaderDetailsFromDB(Long headerWidgetId) {
        try {
            SelectQuery selectQuery = DashboardUtils.getHeaderWidgetsSelectQuery();
            Criteria criteria = new Criteria(Column.getColumn("DashboardHeaderWidgetDetails", "HEADER_WIDGET_ID"),
                    headerWidgetId, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            return PersistenceDBUtil.getPersistenceLite().get(selectQuery);
        } catch (Exception e) {
            // Callers only ever see an IllegalArgumentException with a fixed message; the
            // underlying message is logged at FINE.
            LOGGER.log(Level.FINE, "Exception occurred while getting from db - {0}", e.getMessage());
            throw new IllegalArgumentException("Exception while getting DataObject from DB");
        }
    }

    private static String getComponentNameFromDB(Long componentId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("DashboardComponentClientEmberComponent", "COMPONENT_ID"),
                    componentId, QueryConstants.EQUAL);
            DataObject dataObject = PersistenceDBUtil.getPersistenceLite()
                    .get("DashboardComponentClientEmberComponent", criteria);

            // Returns CLIENT_COMPONENT_NAME from the first matching row.
            return (String) dataObject.getFirstValue("DashboardComponentClientEmberComponent",
                    "CLIENT_COMPONENT_NAME");
        } catch (DataAccessException e) {
            LOGGER.log(Level.FINE, "Exception occurred while getting client component - {0}", e.getMessage());
            return null;
        }
    }

    private static DataObject getWidgetDetailsFromDB(Long widgetId) {
        try {
            SelectQuery selectQuery = DashboardUtils.getBodyWidgetsSelectQuery();
            Criteria criteria = new Criteria(Column.getColumn("DashboardBodyWidgets", "WIDGET_ID"),
                    widgetId, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            return PersistenceDBUtil.getPersistenceLite().get(selectQuery);
        } catch (Exception e) {
            // The stack trace goes to standard error rather than the logger, and the caller gets
            // the same IllegalArgumentException as on the header path.
            e.printStackTrace();
            throw new IllegalArgumentException("Exception while getting DataObject from DB");
        }
    }

}
