/*
 * Reads the connectors from server.xml and writes the protocol and port into the first
 * ADSProductDetails row of the current product. A missing connector or missing row is logged and
 * leaves the table unchanged. Any exception is caught and logged.
 */
package com.calvodex.log360.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ServerHandler {

    private static final Logger LOGGER = Logger.getLogger(ServerHandler.class.getName());

    /**
     * Records the web server's protocol and port (HTTPS when it has an HTTPS connector) in this
     * product's ADSProductDetails row, which the integrated products read to reach it.
     */
    public static void notifyConnectionSettings() {
        try {
            JSONObject connection = new XMLHandler("server.xml").getConnectionSettings();
            // When server.xml has both connectors, HTTPS is chosen.
            boolean https = connection.has("HTTPS");
            if (!https && !connection.has("HTTP")) {
                LOGGER.log(Level.INFO, "No connector in server.xml");
                return;
            }
            Long productId = CommonUtil.getProductId();
            DataObject details = CommonUtil.getPersistence().get("ADSProductDetails",
                    new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
            if (details.isEmpty()) {
                LOGGER.log(Level.INFO, "No product details to record the connection in");
                return;
            }
            Row row = details.getFirstRow("ADSProductDetails");
            row.set("PROTOCOL", https ? "https" : "http");
            // A port that is not a number makes Integer.valueOf throw, so no row is updated.
            row.set("PORT", Integer.valueOf(connection.getString(https ? "HTTPS" : "HTTP")));
            // The change is first recorded in the data object and then written to the database by
            // the persistence update.
            details.updateRow(row);
            CommonUtil.getPersistence().update(details);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Connection settings could not be recorded", e);
        }
    }
}
