/*
 * Shared helpers for robo update. They find the creator URL and the Patch directory, open HTTP
 * connections with an optional proxy and Basic proxy authentication, and keep each product's
 * ADSRUMAudit rows. addToDB writes one DOWNLOADED row per product and build.
 * updateInstalledPatches turns DOWNLOADED rows at or below the running build into SUCCESS.
 * getUpdateHistory reads the rows that getLatestAudit, isPreviousUpgradeFailed and
 * getFailedUpdateDetails build on. Database errors in the reading and marking methods are logged
 * rather than thrown, while addToDB lets them propagate.
 */
package com.calvodex.ads.fw.roboupdate;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * Robo update (automatic service pack updates). Patches are listed by the robo update manager
 * (RUM) at the creator URL, downloaded into ${server.home}/Patch and installed by the update
 * process on restart. Each patch of a product is audited in ADSRUMAudit (PRODUCT_ID, VERSION,
 * BUILD_NO, FILE_NAME, UPDATED_TIME, STATUS, STATUS_MESSAGE): DOWNLOADED, then SUCCESS or FAILED
 * written by the update process.
 */
public class RoboUpdateUtil {

    private static final Logger LOGGER = Logger.getLogger(RoboUpdateUtil.class.getName());

    public static final String AUDIT_TABLE = "ADSRUMAudit";

    public static final String STATUS_DOWNLOADED = "DOWNLOADED";
    public static final String STATUS_SUCCESS = "SUCCESS";
    public static final String STATUS_FAILED = "FAILED";

    /** Product parameter, else ObjectFactory property, naming the creator URL. */
    public static final String CREATOR_URL_PARAM = "RUM_CREATOR_URL";

    /**
     * Milliseconds: 60 seconds to connect and 75 seconds to wait on each read.
     */
    static final int CONNECT_TIMEOUT = 60000;
    static final int READ_TIMEOUT = 75000;

    /**
     * The URL patches are listed at, or null when none is configured.
     */
    public static String getRUMParam() {
        String url = CommonUtil.getProductParamValue(CREATOR_URL_PARAM);
        // A blank product parameter falls through to the ObjectFactory property; whichever value
        // is used is trimmed.
        if (url == null || url.trim().isEmpty()) {
            url = ObjectFactory.getProperty(CREATOR_URL_PARAM);
        }
        return url == null || url.trim().isEmpty() ? null : url.trim();
    }

    public static File getPatchDirectory() {
        // The directory sits under server.home, or under the working directory when that property
        // is unset.
        return new File(System.getProperty("server.home", "."), "Patch");
    }

    /**
     * Audits the downloaded patch (PRODUCT_NAME, PRODUCT_VERSION, BUILD_NO, FILE_NAME) as
     * DOWNLOADED; a patch already audited for the build is updated.
     */
    public static void addToDB(Properties patch) throws Exception {
        // When the patch's product name yields no ID, the running product's ID is used instead.
        Long productId = CommonUtil.getProductId(patch.getProperty("PRODUCT_NAME", CommonUtil.getProductName()));
        if (productId == null) {
            productId = CommonUtil.getProductId();
        }
        // BUILD_NO must be present and numeric; otherwise this throws before anything is written.
        Long buildNo = Long.valueOf(patch.getProperty("BUILD_NO").trim());
        Persistence persistence = CommonUtil.getPersistence();
        // Product and build together act as the key, so downloading the same build again rewrites
        // its row instead of adding another.
        DataObject auditDO = persistence.get(AUDIT_TABLE, new Criteria(Column.getColumn(AUDIT_TABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(AUDIT_TABLE, "BUILD_NO"), buildNo, QueryConstants.EQUAL)));
        // When several rows match, only the first one is rewritten.
        Row row = auditDO.isEmpty() ? new Row(AUDIT_TABLE) : auditDO.getFirstRow(AUDIT_TABLE);
        row.set("PRODUCT_ID", productId);
        row.set("VERSION", patch.getProperty("PRODUCT_VERSION"));
        row.set("BUILD_NO", buildNo);
        row.set("FILE_NAME", patch.getProperty("FILE_NAME"));
        row.set("UPDATED_TIME", System.currentTimeMillis());
        row.set("STATUS", STATUS_DOWNLOADED);
        row.set("STATUS_MESSAGE", "Downloaded");
        if (auditDO.isEmpty()) {
            auditDO.addRow(row);
        } else {
            auditDO.updateRow(row);
        }
        // Nothing reaches the database until this call.
        persistence.update(auditDO);
    }

    /**
     * Whether the latest audited update of the product failed.
     */
    public static boolean isPreviousUpgradeFailed(String productName) {
        JSONObject latest = getLatestAudit(productName);
        // "Latest" means the newest UPDATED_TIME, not the highest build.
        return latest != null && STATUS_FAILED.equalsIgnoreCase(latest.optString("STATUS"));
    }

    /**
     * The failed update (BUILD_NO, VERSION, STATUS_MESSAGE, UPDATED_TIME); empty when the latest
     * update did not fail.
     */
    public static JSONObject getFailedUpdateDetails(String productName) {
        JSONObject latest = getLatestAudit(productName);
        return latest != null && STATUS_FAILED.equalsIgnoreCase(latest.optString("STATUS")) ? latest : new JSONObject();
    }

    /**
     * The audited updates of the product, newest build first.
     */
    public static JSONArray getUpdateHistory(String productName) {
        JSONArray history = new JSONArray();
        try {
            Long productId = CommonUtil.getProductId(productName);
            // Every row of the product is read, whatever its status.
            DataObject auditDO = CommonUtil.getPersistence().get(AUDIT_TABLE, new Criteria(Column.getColumn(AUDIT_TABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
            java.util.List<JSONObject> rows = new java.util.ArrayList<>();
            Iterator<?> it = auditDO.getRows(AUDIT_TABLE);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                JSONObject entry = new JSONObject();
                // Null columns are left out of the entry, so callers read entries with opt
                // getters.
                for (Object column : row.getColumns()) {
                    Object value = row.get((String) column);
                    if (value != null) {
                        entry.put((String) column, value);
                    }
                }
                rows.add(entry);
            }
            // Sorted by descending BUILD_NO; a row without a build counts as 0 and sorts after any
            // positive build.
            rows.sort((a, b) -> Long.compare(b.optLong("BUILD_NO"), a.optLong("BUILD_NO")));
            for (JSONObject row : rows) {
                history.put(row);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Update history could not be read", e);
        }
        return history;
    }

    /**
     * Marks DOWNLOADED patches up to the running build as installed; called after a restart.
     */
    public static void updateInstalledPatches() {
        try {
            // A running build number that is not numeric throws here; the error is logged and
            // every row stays unchanged.
            long currentBuild = Long.parseLong(com.calvodex.ads.fw.roboupdate.process.RoboUpdateProcessUtil.getBuildNumber());
            Long productId = CommonUtil.getProductId();
            Persistence persistence = CommonUtil.getPersistence();
            DataObject auditDO = persistence.get(AUDIT_TABLE, new Criteria(Column.getColumn(AUDIT_TABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(AUDIT_TABLE, "STATUS"), STATUS_DOWNLOADED, QueryConstants.EQUAL)));
            Iterator<?> it = auditDO.getRows(AUDIT_TABLE);
            boolean changed = false;
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // For example, with build 1200 running, DOWNLOADED rows for 1150 and 1200 become
                // SUCCESS, while a row for 1300 stays DOWNLOADED.
                if (((Number) row.get("BUILD_NO")).longValue() <= currentBuild) {
                    row.set("STATUS", STATUS_SUCCESS);
                    row.set("STATUS_MESSAGE", "Installed");
                    row.set("UPDATED_TIME", System.currentTimeMillis());
                    auditDO.updateRow(row);
                    changed = true;
                }
            }
            // The database is written only when at least one row changed.
            if (changed) {
                persistence.update(auditDO);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Installed patches could not be audited", e);
        }
    }

    private static JSONObject getLatestAudit(String productName) {
        JSONArray history = getUpdateHistory(productName);
        JSONObject latest = null;
        for (int i = 0; i < history.length(); i++) {
            JSONObject entry = history.getJSONObject(i);
            // The comparison is strictly greater, so among equal times the earlier entry in the
            // history, which is the higher build, is kept.
            if (latest == null || entry.optLong("UPDATED_TIME") > latest.optLong("UPDATED_TIME")) {
                latest = entry;
            }
        }
        return latest;
    }

    /**
     * A connection to the URL, through the proxy of the settings (SERVER_NAME, PORT, USER_NAME,
     * PASSWORD) when one is set.
     */
    static HttpURLConnection openConnection(String url, JSONObject proxySettings) throws Exception {
        URL target = new URL(url);
        HttpURLConnection connection;
        // Null settings or a blank SERVER_NAME give a direct connection.
        String proxyHost = proxySettings == null ? "" : proxySettings.optString("SERVER_NAME", "").trim();
        if (!proxyHost.isEmpty()) {
            // PORT defaults to 80; a non-numeric value throws.
            int port = Integer.parseInt(proxySettings.optString("PORT", "80").trim());
            connection = (HttpURLConnection) target.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, port)));
            String user = proxySettings.optString("USER_NAME", "");
            if (!user.isEmpty()) {
                // The user and password are joined by a colon, encoded as UTF-8 and then Base64
                // for the Proxy-Authorization header; a missing password becomes empty.
                String credentials = user + ":" + proxySettings.optString("PASSWORD", "");
                connection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
        } else {
            connection = (HttpURLConnection) target.openConnection();
        }
        // Both timeouts apply to proxied and direct connections alike.
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        return connection;
    }

}
