/*
 * Both methods load every row of the types table with a null criteria. Reading turns each row into
 * JSON. Updating flips IS_ENABLED on the rows whose ids are listed and then writes the whole
 * DataObject back in one update. Ids are compared as strings on both sides, so a caller can send
 * back the keys it was given.
 */
package com.calvodex.ads.fw.instanotification;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The kinds of instant notification and whether each is on (ADSInstaNotificationTypes: ID,
 * NOTIFICATION_NAME, NOTIFICATION_PARENT_NAME, IS_ENABLED).
 */
public class InstaNotificationHandler {

    private static final String TABLE = "ADSInstaNotificationTypes";

    private InstaNotificationHandler() {
    }

    public static JSONArray getAllNotificationTypes() throws Exception {
        JSONArray types = new JSONArray();
        DataObject dataObject = DBHandler.getPersistenceObject().get(TABLE, (Criteria) null);
        for (Iterator<?> rows = dataObject.getRows(TABLE); rows.hasNext();) {
            Row row = (Row) rows.next();
            JSONObject type = new JSONObject();
            type.put("ID", String.valueOf(row.get("ID")));
            type.put("NOTIFICATION_NAME", row.get("NOTIFICATION_NAME"));
            // The key is left out, not set to null, for a type without a parent.
            if (row.get("NOTIFICATION_PARENT_NAME") != null) {
                type.put("NOTIFICATION_PARENT_NAME", row.get("NOTIFICATION_PARENT_NAME"));
            }
            // A null or non-Boolean IS_ENABLED is reported as off.
            type.put("IS_ENABLED", Boolean.TRUE.equals(row.get("IS_ENABLED")));
            types.put(type);
        }
        return types;
    }

    /** Sets each listed type (ID to enabled) on or off; types not listed keep their state. */
    public static void updateNotificationTypeDetails(JSONObject enabledById) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get(TABLE, (Criteria) null);
        for (Iterator<?> rows = dataObject.getRows(TABLE); rows.hasNext();) {
            Row row = (Row) rows.next();
            String id = String.valueOf(row.get("ID"));
            if (enabledById.has(id)) {
                // getBoolean takes a Boolean or the text true/false and throws for anything else,
                // which ends the loop before the update below.
                row.set("IS_ENABLED", enabledById.getBoolean(id));
                dataObject.updateRow(row);
            }
        }
        // Written once after the loop, so the changes are stored together, or none are if the loop
        // throws.
        DBHandler.getPersistenceObject().update(dataObject);
    }
}
