package com.calvodex.ads.fw.common.layout.customization;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.LayoutUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The tabs of a layout: ADSLayoutTabs, ordered by the PRIORITY_ID of their ADSLayoutLHS entry.
 */
public class TabsHandler {

    private static final Logger LOGGER = Logger.getLogger(TabsHandler.class.getName());

    /**
     * The tabs of the layout, first in priority order first, joined with their ADSLayoutLHS row.
     */
    public static DataObject getTabs(Long layoutId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSLayoutTabs"));
        query.addJoin(new Join("ADSLayoutTabs", "ADSLayoutLHS", new String[] {"TAB_ID"}, new String[] {"TAB_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("ADSLayoutTabs", "*"));
        query.addSelectColumn(Column.getColumn("ADSLayoutLHS", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, 0));
        query.addSortColumn(new SortColumn(Column.getColumn("ADSLayoutLHS", "PRIORITY_ID"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("ADSLayoutTabs", "TAB_ID"), true));
        return DBHandler.getPersistenceObject().get(query);
    }

    /**
     * The tab of the layout that comes first; null when the layout has no tab.
     */
    public static Long getTabIdWithLowestPriority(Long layoutId) {
        try {
            DataObject tabs = getTabs(layoutId);
            return tabs.containsTable("ADSLayoutTabs") ? (Long) tabs.getFirstRow("ADSLayoutTabs").get("TAB_ID") : null;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Tabs of layout " + layoutId + " could not be read", e);
            return null;
        }
    }

    /**
     * The name of the tab, translated when it is a resource key; null for an unknown tab.
     */
    public static String getTabName(Long tabId, ADSResourceBundle rb) {
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get("ADSLayoutTabs",
                    new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, 0));
            if (!dataObject.isEmpty()) {
                Row tabRow = dataObject.getFirstRow("ADSLayoutTabs");
                return LayoutUtil.getDisplayName(tabRow, "TAB_NAME", rb);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Tab " + tabId + " could not be read", e);
        }
        return null;
    }

    /**
     * Whether the tab belongs to the layout.
     */
    public static boolean isTabInLayout(Long tabId, long layoutId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, 0)
                    .and(new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, 0));
            return !DBHandler.getPersistenceObject().get("ADSLayoutTabs", criteria).isEmpty();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Tab " + tabId + " could not be read", e);
            return false;
        }
    }
}
