/*
 * Looks up an account row in ADSCreatorDetails by name once, at construction, and uses its columns
 * to build a report URL whose records are fetched through RestAPI. The constructor stores the
 * looked-up details. viewRecords reads only those stored details, so an account added later is not
 * seen by an existing instance.
 */
package com.calvodex.ads.fw.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Reads the records of a report of an online form application whose account is configured
 * under a name (ADSCreatorDetails: NAME, API_URL, OWNER_NAME, APP_LINK_NAME,
 * REPORT_PRIVATE_LINK).
 */
public class CreatorV2API {

    private static final Logger LOGGER = Logger.getLogger(CreatorV2API.class.getName());
    private static final String TABLE = "ADSCreatorDetails";

    private final JSONObject details;

    public CreatorV2API(String name) {
        this.details = getCreatorDetails(name);
    }

    /**
     * The configured account of the name; empty when none.
     */
    public static JSONObject getCreatorDetails(String name) {
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get(TABLE, new Criteria(Column.getColumn(TABLE, "NAME"), name, 0));
            // Only the first matching row is used. A read error is logged and treated like no
            // account, so the constructor does not throw.
            return dataObject.isEmpty() ? new JSONObject() : DBUtil.getRowAsJSON(dataObject.getFirstRow(TABLE));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Details of " + name + " could not be read", e);
            return new JSONObject();
        }
    }

    /**
     * The records of the report matching the criteria: {RESPONSE_STR: the answer's text}, read
     * from {API_URL}/{OWNER_NAME}/{APP_LINK_NAME}/report/{viewLink}.
     */
    public JSONObject viewRecords(String viewLink, String criteria) throws Exception {
        // Empty details (no row, or a read error) have no API_URL, so the call fails here instead
        // of building a URL from empty parts.
        if (!this.details.has("API_URL")) {
            throw new IllegalStateException("No account is configured");
        }
        StringBuilder url = new StringBuilder(this.details.getString("API_URL"));
        // A slash is added only when API_URL lacks one: API_URL "base", OWNER_NAME "o",
        // APP_LINK_NAME "a" and view "v" give "base/o/a/report/v". A missing OWNER_NAME or
        // APP_LINK_NAME becomes an empty segment.
        url.append(url.toString().endsWith("/") ? "" : "/").append(this.details.optString("OWNER_NAME")).append('/')
                .append(this.details.optString("APP_LINK_NAME")).append("/report/").append(viewLink);
        Properties params = new Properties();
        params.put("method", "get");
        if (criteria != null) {
            params.put("criteria", URLEncoder.encode(criteria, "UTF-8"));
        }
        if (this.details.has("REPORT_PRIVATE_LINK")) {
            params.put("privatelink", URLEncoder.encode(this.details.getString("REPORT_PRIVATE_LINK"), "UTF-8"));
        }
        RestAPI api = new RestAPI();
        // The true flag makes RestAPI send the parameters as they are, since the criteria and
        // private link were encoded above. The method entry is removed from the parameters and
        // makes it a GET with a query string.
        api.execute(url, params, true);
        return new JSONObject().put("RESPONSE_STR", api.getResponseText());
    }
}
