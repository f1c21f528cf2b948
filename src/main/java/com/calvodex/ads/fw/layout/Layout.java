package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.user.UserHandler;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A layout, and the links that share a dashboard tab (ADSEmbedDashboardDetails) or a widget
 * (ADSEmbedWidgetDetails) by an access token.
 */
public class Layout {

    private static final Logger LOGGER = Logger.getLogger(Layout.class.getName());

    private static final String DASHBOARD_TABLE = "ADSEmbedDashboardDetails";
    private static final String WIDGET_TABLE = "ADSEmbedWidgetDetails";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The columns the link keeps from its creation. */
    private static final List<String> OWN_COLUMNS = Arrays.asList("UNIQUE_ID", "ACCESS_TOKEN", "USER_ID", "CREATED_TIME");

    /**
     * The layout row of the name for the user (of any user when null); see
     * {@link LayoutBean#getLayout(Long, String)}.
     */
    public JSONObject getDataModel(Long userId, String layoutName) throws Exception {
        return new LayoutBean().getLayout(userId, layoutName);
    }

    /**
     * The columns of the shared dashboard link; empty for an unknown id.
     */
    public static JSONObject getEmbedDashboardDetails(long uniqueId) {
        return getEmbedDetails(DASHBOARD_TABLE, uniqueId);
    }

    /**
     * The columns of the shared widget link; empty for an unknown id.
     */
    public static JSONObject getEmbedWidgetDetails(long uniqueId) {
        return getEmbedDetails(WIDGET_TABLE, uniqueId);
    }

    /**
     * Saves the shared dashboard link UNIQUE_ID (a new one, with a new access token, when not
     * given) with the columns of the params (TAB_ID, DURATION...; not its owner, token or id; domainName and locale are
     * taken as DOMAIN_NAME and LOCALE) and answers its columns.
     */
    public static JSONObject updateEmbedDashboardDetails(JSONObject params) throws Exception {
        return updateEmbedDetails(DASHBOARD_TABLE, params);
    }

    /**
     * Saves the shared widget link (CONTAINER_ID, CONTAINER_NAME...) as
     * {@link #updateEmbedDashboardDetails(JSONObject)} does.
     */
    public static JSONObject updateEmbedWidgetDetails(JSONObject params) throws Exception {
        return updateEmbedDetails(WIDGET_TABLE, params);
    }

    private static JSONObject getEmbedDetails(String table, long uniqueId) {
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get(table, new Criteria(Column.getColumn(table, "UNIQUE_ID"), uniqueId, 0));
            return dataObject.isEmpty() ? new JSONObject() : DBUtil.getRowAsJSON(dataObject.getFirstRow(table));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Embed link " + uniqueId + " could not be read", e);
            return new JSONObject();
        }
    }

    private static JSONObject updateEmbedDetails(String table, JSONObject params) throws Exception {
        Persistence persistence = DBHandler.getPersistenceObject();
        DataObject dataObject;
        Row row;
        boolean isNew = !params.has("UNIQUE_ID");
        if (isNew) {
            dataObject = persistence.constructDataObject();
            row = new Row(table);
            row.set("ACCESS_TOKEN", newAccessToken());
            row.set("USER_ID", UserHandler.getUserId());
            row.set("CREATED_TIME", System.currentTimeMillis());
        } else {
            dataObject = persistence.get(table, new Criteria(Column.getColumn(table, "UNIQUE_ID"), params.getLong("UNIQUE_ID"), 0));
            if (dataObject.isEmpty()) {
                throw new IllegalArgumentException("No embed link " + params.get("UNIQUE_ID"));
            }
            row = dataObject.getFirstRow(table);
        }
        if (params.has("domainName")) {
            row.set("DOMAIN_NAME", params.get("domainName"));
        }
        if (params.has("locale")) {
            row.set("LOCALE", params.get("locale"));
        }
        for (Object column : row.getColumns()) {
            String name = (String) column;
            if (params.has(name) && !OWN_COLUMNS.contains(name)) {
                row.set(name, params.isNull(name) ? null : params.get(name));
            }
        }
        if (isNew) {
            dataObject.addRow(row);
            persistence.add(dataObject);
        } else {
            dataObject.updateRow(row);
            persistence.update(dataObject);
        }
        return DBUtil.getRowAsJSON(row);
    }

    private static String newAccessToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }
}
