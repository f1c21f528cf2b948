/*
 * Checks a webhook's details, normalizes them through WebhookTemplate and writes them as one
 * ADSWebhookTemplate row, adding or updating it. It then reports the stored ID back in both the
 * details and the response.
 */
package com.calvodex.ads.fw.webhook;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import org.json.JSONObject;

/**
 * Saves webhooks (see {@link WebhookTemplate}).
 */
public class WebhookUtil {

    private WebhookUtil() {
    }

    /**
     * Adds the webhook, or updates it when it has an ID, and puts its ID into the details; the
     * response gets ID and sSTATUS.
     */
    public static void saveWebhookTemplate(JSONObject webhookDetails, JSONObject response) throws Exception {
        // A missing or blank URL is rejected before any database access.
        if (webhookDetails.optString("URL", "").trim().isEmpty()) {
            throw new IllegalArgumentException("A webhook needs a URL");
        }
        JSONObject json = new WebhookTemplate(webhookDetails).serializeToJson();
        DataObject dataObject = json.has("ID")
                ? DBHandler.getPersistenceObject().get("ADSWebhookTemplate", new Criteria(Column.getColumn("ADSWebhookTemplate", "ID"), json.getLong("ID"), 0))
                : DBHandler.getPersistenceObject().constructDataObject();
        // An ID with no stored row also lands here, so it is added as a new row.
        boolean isNew = dataObject.isEmpty();
        Row row = isNew ? new Row("ADSWebhookTemplate") : dataObject.getFirstRow("ADSWebhookTemplate");
        // isNull turns the JSON null that serializeToJson writes into a database null.
        row.set("NAME", json.isNull("NAME") ? null : json.getString("NAME"));
        row.set("URL", json.getString("URL"));
        row.set("METHOD", json.getString("METHOD"));
        row.set("HEADERS", json.getJSONArray("HEADERS").toString());
        row.set("PARAMS", json.getJSONArray("PARAMS").toString());
        row.set("BODY", json.optString("BODY", null));
        row.set("CONTENT_TYPE", json.optString("CONTENT_TYPE", null));
        if (isNew) {
            dataObject.addRow(row);
            dataObject = DBHandler.getPersistenceObject().add(dataObject);
        } else {
            dataObject.updateRow(row);
            dataObject = DBHandler.getPersistenceObject().update(dataObject);
        }
        // The row never sets ID, so the ID is read from the DataObject that the add or update
        // returns.
        Long id = (Long) dataObject.getFirstValue("ADSWebhookTemplate", "ID");
        webhookDetails.put("ID", id);
        response.put("ID", id);
        response.put("sSTATUS", "ads.webhook.saved");
    }
}
