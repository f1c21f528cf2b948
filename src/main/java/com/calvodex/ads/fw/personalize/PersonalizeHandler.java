/*
 * Builds a request user's settings from PersonalizeUtil's values for the user id, then lays the
 * ADSSystemDefaults rows over them; it also writes one of those rows by name. The read copes with
 * a missing user and an unreadable table, while the write throws.
 */
package com.calvodex.ads.fw.personalize;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The personal settings of the user of a request, with the product-wide defaults the admin sets
 * (ADSSystemDefaults: PARAM_NAME, PARAM_VALUE; e.g. BROWSER_TITLE, FAVICON_PATH).
 */
public class PersonalizeHandler {

    private static final Logger LOGGER = Logger.getLogger(PersonalizeHandler.class.getName());
    private static final String SYSTEM_DEFAULTS = "ADSSystemDefaults";

    /**
     * The date-time format of the request's user (see PersonalizeUtil).
     */
    public static JSONObject getDateTimeFormat(HttpServletRequest request) {
        return PersonalizeUtil.getDateTimeFormat(request);
    }

    /**
     * The personal settings of the request's user with the product-wide defaults; BROWSER_TITLE is
     * the product name unless one is set.
     */
    public static JSONObject getPersonalizeSettings(HttpServletRequest request) {
        // Stays null when UserHandler throws, and PersonalizeUtil is then asked with a null id.
        Long userId = null;
        try {
            userId = UserHandler.getUserId();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No user for the request", e);
        }
        JSONObject settings = PersonalizeUtil.getPersonalizeSettings(userId);
        try {
            // Reads the whole table with no criteria. Each row with a value is put after the
            // personal settings, so a default replaces a personal entry of the same name.
            Iterator<?> rows = DBHandler.getPersistenceObject().get(SYSTEM_DEFAULTS, (Criteria) null).getRows(SYSTEM_DEFAULTS);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // A null value is skipped, which leaves any personal entry of that name in place.
                if (row.get("PARAM_VALUE") != null) {
                    settings.put((String) row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
                }
            }
        } catch (Exception e) {
            // On a read failure the settings keep whatever was put before the error.
            LOGGER.log(Level.SEVERE, "System defaults could not be read", e);
        }
        // The product name is used only when the key is missing; a BROWSER_TITLE set personally or
        // as a default wins.
        if (!settings.has("BROWSER_TITLE")) {
            settings.put("BROWSER_TITLE", String.valueOf(CommonUtil.getProductName()));
        }
        return settings;
    }

    /**
     * Sets the product-wide default of the name.
     */
    public static void updateADSSystemDefaults(String paramName, String paramValue) throws Exception {
        Persistence persistence = DBHandler.getPersistenceObject();
        // Selects by PARAM_NAME. With no row a new one is added; otherwise only the first matching
        // row's value is changed.
        DataObject dataObject = persistence.get(SYSTEM_DEFAULTS, new Criteria(Column.getColumn(SYSTEM_DEFAULTS, "PARAM_NAME"), paramName, 0));
        if (dataObject.isEmpty()) {
            Row row = new Row(SYSTEM_DEFAULTS);
            row.set("PARAM_NAME", paramName);
            row.set("PARAM_VALUE", paramValue);
            dataObject.addRow(row);
            persistence.add(dataObject);
        } else {
            Row row = dataObject.getFirstRow(SYSTEM_DEFAULTS);
            row.set("PARAM_VALUE", paramValue);
            dataObject.updateRow(row);
            persistence.update(dataObject);
        }
    }
}
