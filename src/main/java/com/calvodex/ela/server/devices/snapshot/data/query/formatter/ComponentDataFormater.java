/*
 * Contract for turning one query-result JSON object into a widget payload.
 */
package com.calvodex.ela.server.devices.snapshot.data.query.formatter;

import org.json.JSONException;
import org.json.JSONObject;

public interface ComponentDataFormater {

    public JSONObject transform(JSONObject data) throws JSONException;
}
