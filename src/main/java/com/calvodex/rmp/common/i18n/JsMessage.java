package com.calvodex.rmp.common.i18n;

import java.util.ResourceBundle;

import org.json.JSONObject;

/**
 * The texts the browser client needs, as one JSON object of key and text.
 */
public class JsMessage {

    private final JSONObject messages = new JSONObject();

    public JsMessage(ResourceBundle bundle) {
        for (String key : bundle.keySet()) {
            if (key.startsWith("rmp.")) {
                this.messages.put(key, bundle.getString(key));
            }
        }
    }

    public JSONObject getJsonObject() {
        return this.messages;
    }
}
