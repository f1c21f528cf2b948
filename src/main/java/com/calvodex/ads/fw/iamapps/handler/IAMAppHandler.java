/*
 * Switches the IS_ENABLED flag of IDMFAppConfig rows: the given ids are read with one IN query,
 * each fetched row is changed inside the same data object, and a single update writes them all
 * back.
 */
package com.calvodex.ads.fw.iamapps.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.Iterator;

import org.json.JSONArray;

/**
 * The configured applications (IDMFAppConfig).
 */
public class IAMAppHandler {

    private IAMAppHandler() {
    }

    /** Enables or disables the application configurations. */
    public static void setHostStatus(JSONArray appConfigIds, boolean isEnabled) throws Exception {
        // An empty array returns here, so no IN criteria with an empty id list is ever built.
        if (appConfigIds.length() == 0) {
            return;
        }
        Long[] ids = new Long[appConfigIds.length()];
        // getLong converts each element, so a non-numeric entry throws before the database is
        // touched.
        for (int i = 0; i < ids.length; i++) {
            ids[i] = appConfigIds.getLong(i);
        }
        DataObject dataObject = DBHandler.getPersistenceObject().get("IDMFAppConfig", new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"), ids, QueryConstants.IN));
        for (Iterator<?> rows = dataObject.getRows("IDMFAppConfig"); rows.hasNext();) {
            Row row = (Row) rows.next();
            row.set("IS_ENABLED", isEnabled);
            dataObject.updateRow(row);
        }
        // Ids with no matching row are simply not in the data object and are skipped.
        DBHandler.getPersistenceObject().update(dataObject);
    }
}
