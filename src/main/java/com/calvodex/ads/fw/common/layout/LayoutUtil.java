package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Ownership checks of layouts (ADSLayout), their groups (ADSLayoutGroup) and containers.
 */
public class LayoutUtil {

    private static final Logger LOGGER = Logger.getLogger(LayoutUtil.class.getName());

    /** The layout group whose layouts are shared by all users. */
    private static final String COMPLIANCE_GROUP = "compliance";

    /**
     * The layout adapter of the product (ObjectFactory key LAYOUT_ADAPTER_IMPL), else the
     * default one.
     */
    public static DefaultLayoutAdapterImpl getLayoutAdapter() {
        Object adapter = ObjectFactory.getInstance().getImpl("LAYOUT_ADAPTER_IMPL");
        return adapter instanceof DefaultLayoutAdapterImpl ? (DefaultLayoutAdapterImpl) adapter : new DefaultLayoutAdapterImpl();
    }

    /**
     * The value of the column, translated by the bundle when the row's IS_TRANSLATION_NEEDED is
     * true.
     */
    public static String getDisplayName(Row row, String column, ADSResourceBundle rb) {
        String name = (String) row.get(column);
        return name != null && rb != null && Boolean.TRUE.equals(row.get("IS_TRANSLATION_NEEDED")) ? rb.getString(name) : name;
    }

    /**
     * The layout name of a container or component load request (layoutName, else LAYOUT_NAME).
     */
    public static String getLayoutNameFromRequestParams(JSONObject params) {
        return params.optString("layoutName", params.optString("LAYOUT_NAME", null));
    }

    /**
     * Whether the container belongs to the layout.
     */
    public static boolean isContainerIdMatches(long layoutId, long containerId) {
        Criteria criteria = new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"), layoutId, 0)
                .and(new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerId, 0));
        return exists("ADSLayoutContainers", criteria);
    }

    /**
     * Whether the layout (id as text) is one of the compliance group.
     */
    public static boolean isLayoutIdFromComplianceRequest(String layoutId) {
        try {
            return isComplianceLayout(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), Long.valueOf(layoutId), 0));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Whether a layout of the name is one of the compliance group.
     */
    public static boolean isLayoutNameFromComplianceRequest(String layoutName) {
        return isComplianceLayout(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutName, 0));
    }

    /**
     * Whether the user has a layout of the name.
     */
    public static boolean isLayoutNameMatches(Long userId, String layoutName) {
        Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, 0)
                .and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutName, 0));
        return exists("ADSLayout", criteria);
    }

    private static boolean isComplianceLayout(Criteria layoutCriteria) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSLayout"));
            query.addJoin(new Join("ADSLayout", "ADSLayoutGroup", new String[] {"LAYOUT_GROUP_ID"}, new String[] {"LAYOUT_GROUP_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ADSLayout", "*"));
            query.setCriteria(layoutCriteria.and(new Criteria(Column.getColumn("ADSLayoutGroup", "LAYOUT_GROUP_NAME"), COMPLIANCE_GROUP, 0)));
            return !DBHandler.getPersistenceObject().get(query).isEmpty();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Layout group could not be read", e);
            return false;
        }
    }

    static boolean exists(String tableName, Criteria criteria) {
        try {
            return !DBHandler.getPersistenceObject().get(tableName, criteria).isEmpty();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, tableName + " could not be read", e);
            return false;
        }
    }
}
