/*
 * Counts how often each dashboard tab is viewed, for usage tracking. When the class loads, the
 * static initializer fills two caches: one from non-custom ADSTabTemplates rows (template ID to
 * bundle key), and one from rows already in METrackerViewedDashboardTabs (tab ID to template
 * name). updateMetrackDetails takes the tab from the request JSON and falls back to the layout's
 * lowest-priority tab. It then resolves the tab's display name through getDashboardName. Only when
 * a name is found does it ask METrackerUtil to increment the COUNT column for that tab. The
 * singleton has no instance state; everything lives in the static maps.
 */
package com.calvodex.ela.server.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.METrackerUtil;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.dashboard.DashboardHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DashboardMeTracker {

    /**
     * Marked volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance.
     */
    private static volatile DashboardMeTracker dashboardInstance = null;

    /**
     * Holds built-in template IDs mapped to resource-bundle keys, not to display text;
     * getDashboardName resolves the keys with ProductBundle.
     */
    private static HashMap<Long, String> templateIdVsNames = new HashMap<>();
    /**
     * Maps tab ID to a resolved dashboard name. Once a tab is present here, getDashboardName never
     * queries the database for it again.
     */
    private static HashMap<Long, String> tabVsTemplateName = new HashMap<>();

    private static Persistence persistence = null;

    private static final Logger LOGGER = Logger.getLogger(DashboardMeTracker.class.getName());

    static {
        // Template names must be loaded before any lookup can match a TEMPLATE_ID. Failures in
        // either loader are only logged, which can leave a map partly filled or empty.
        populateLayoutTabDetailsMap();
        populateDashboardMetrackerMap();
    }

    private DashboardMeTracker() {
    }

    public static DashboardMeTracker getInstance() {
        if (dashboardInstance == null) {
            synchronized (DashboardMeTracker.class) {
                if (dashboardInstance == null) {
                    dashboardInstance = new DashboardMeTracker();
                }
            }
        }
        return dashboardInstance;
    }

    public void updateMetrackDetails(JSONObject map) {
        String tabId = null;
        String userId = null;
        Long layoutId = null;

        // Accepts either key spelling. tabId is null only when neither "tabId" nor "TAB_ID" is
        // present, because optString then returns the inner fallback.
        tabId = map.optString("tabId", map.optString("TAB_ID", null));
        // userId is required, since get throws JSONException when the key is missing.
        userId = String.valueOf(map.get("userId"));
        if (tabId == null) {
            // The LAYOUT_ID from the request wins; otherwise the user's own layout is used. The
            // default argument is evaluated even when LAYOUT_ID is present.
            layoutId = map.optLong("LAYOUT_ID", DashboardHandler.getLayoutId(Long.parseLong(userId)));
            tabId = String.valueOf(TabsHandler.getTabIdWithLowestPriority(layoutId));
        }
        HashMap<String, String> rowData = new HashMap<>();
        rowData.put("TAB_ID", tabId);
        rowData.put("TEMPLATE_NAME", getDashboardName(tabId));
        // A tab whose name could not be resolved is not counted at all.
        if (rowData.get("TEMPLATE_NAME") != null) {
            METrackerUtil.getInstance().updateCount(rowData, "METrackerViewedDashboardTabs", "COUNT");
        }
    }

    /**
     * tabId must parse as a Long. On a cache miss it loads the tab's ADSLayoutTabs row. If the
     * row's TEMPLATE_ID is a known built-in template, that template's bundle key is resolved in US
     * English. Otherwise, if IS_TRANSLATION_NEEDED is true, TAB_NAME itself is treated as a bundle
     * key. In any other case, or on an exception (which is logged), null is returned and nothing
     * is cached, so the query runs again on the next call.
     */
    private String getDashboardName(String tabId) {
        String dashboardName = null;
        if (!tabVsTemplateName.containsKey(Long.valueOf(tabId))) {
            try {
                Persistence persistence = PersistenceDBUtil.getPersistence();
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSLayoutTabs"));
                query.addSelectColumn(Column.getColumn("ADSLayoutTabs", "*"));
                query.setCriteria(
                        new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, QueryConstants.EQUAL));
                DataObject dataObject = persistence.get(query);
                Row row = dataObject.getRow("ADSLayoutTabs");

                // The row value is used directly as the lookup key, so it must compare equal to
                // the Long IDs stored by populateLayoutTabDetailsMap.
                if (templateIdVsNames.containsKey(row.get("TEMPLATE_ID"))) {
                    dashboardName = ProductBundle.getInstance().getString(Locale.US,
                            templateIdVsNames.get(row.get("TEMPLATE_ID")));
                    tabVsTemplateName.put(Long.valueOf(tabId), dashboardName);
                } else if (row.get("IS_TRANSLATION_NEEDED").equals(true)) {
                    dashboardName = ProductBundle.getInstance().getString(Locale.US, (String) row.get("TAB_NAME"));
                    tabVsTemplateName.put(Long.valueOf(tabId), dashboardName);
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, e.getMessage(), e);
            }
        } else {
            dashboardName = tabVsTemplateName.get(Long.valueOf(tabId));
        }
        return dashboardName;
    }

    /**
     * Adds the ID and NAME of every non-custom template into the shared static map and returns
     * that same map. A null or empty result leaves it unchanged.
     */
    public static HashMap<Long, String> populateLayoutTabDetailsMap() {
        try {
            Persistence persistence = PersistenceDBUtil.getPersistence();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSTabTemplates")); // No I18N
            query.addSelectColumn(Column.getColumn("ADSTabTemplates", "*")); // No I18N
            Criteria criteria = new Criteria(Column.getColumn("ADSTabTemplates", "IS_CUSTOM"), false, QueryConstants.EQUAL); // No I18N
            query.setCriteria(criteria);

            DataObject dataObject = persistence.get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<?> key = dataObject.getRows("ADSTabTemplates"); // No I18N
                while (key.hasNext()) {
                    Row row = (Row) key.next();
                    templateIdVsNames.put((Long) row.get("ID"), (String) row.get("NAME")); // No I18N
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        return templateIdVsNames;
    }

    /**
     * Seeds tab names from tabs already in the tracking table, so those tabs skip the
     * ADSLayoutTabs lookup. Returns the shared static map itself.
     */
    public static HashMap<Long, String> populateDashboardMetrackerMap() {
        try {
            Persistence persistence = PersistenceDBUtil.getPersistence();
            SelectQuery query = new SelectQueryImpl(Table.getTable("METrackerViewedDashboardTabs")); // No I18N
            query.addSelectColumn(Column.getColumn("METrackerViewedDashboardTabs", "*")); // No I18N
            DataObject dataObject = persistence.get(query);

            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<?> key = dataObject.getRows("METrackerViewedDashboardTabs"); // No I18N
                while (key.hasNext()) {
                    Row row = (Row) key.next();
                    tabVsTemplateName.put((Long) row.get("TAB_ID"), (String) row.get("TEMPLATE_NAME")); // No I18N
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        return tabVsTemplateName;
    }
}
