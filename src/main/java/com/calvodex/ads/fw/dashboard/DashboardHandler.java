package com.calvodex.ads.fw.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.layout.CustomizationHandler;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.user.UserHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The dashboard of integrated products: each tab of a user's dashboard layout shows the widgets of
 * one product (ADSTabVsProduct).
 */
public class DashboardHandler {

    private static final Logger LOGGER = Logger.getLogger(DashboardHandler.class.getName());

    /**
     * The tab the logged-in user's dashboard opens with; -1 when the user has no dashboard tab.
     */
    public static long getIntegratedTabId() {
        Long layoutId = CustomizationHandler.getLayoutId(UserHandler.getUserId());
        Long tabId = layoutId == null ? null : TabsHandler.getTabIdWithLowestPriority(layoutId);
        return tabId == null ? -1 : tabId;
    }

    /**
     * The user's dashboard layout; -1 when the user has none.
     */
    public static long getLayoutId(long userId) {
        Long layoutId = CustomizationHandler.getLayoutId(userId);
        return layoutId == null ? -1 : layoutId;
    }

    /**
     * The product the tab shows: {PRODUCT_ID, PRODUCT_NAME, DISPLAY_NAME, PRODUCT_TYPE, tabName};
     * empty when the tab shows none.
     */
    public static JSONObject getProductDetails(long tabId) {
        JSONObject details = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSTabVsProduct"));
            query.addJoin(new Join("ADSTabVsProduct", "ADSProducts", new String[] {"PRODUCT_ID"}, new String[] {"PRODUCT_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ADSTabVsProduct", "*"));
            query.addSelectColumn(Column.getColumn("ADSProducts", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADSTabVsProduct", "TAB_ID"), tabId, 0));
            DataObject dataObject = DBHandler.getPersistenceObject().get(query);
            if (!dataObject.isEmpty()) {
                Row mapping = dataObject.getFirstRow("ADSTabVsProduct");
                Row product = dataObject.getRow("ADSProducts", mapping);
                details.put("PRODUCT_ID", mapping.get("PRODUCT_ID"));
                details.put("PRODUCT_TYPE", mapping.get("PRODUCT_TYPE"));
                if (product != null) {
                    details.put("PRODUCT_NAME", product.get("PRODUCT_NAME"));
                    details.put("DISPLAY_NAME", product.get("DISPLAY_NAME"));
                }
                details.put("tabName", TabsHandler.getTabName(tabId, null));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Product of tab " + tabId + " could not be read", e);
        }
        return details;
    }
}
