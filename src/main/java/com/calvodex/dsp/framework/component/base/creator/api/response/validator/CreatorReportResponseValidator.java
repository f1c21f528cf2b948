/*
 * Offers one static entry that takes an HTTP-style response code and a JSON body and returns a
 * new, empty JSONObject. Neither argument is read.
 */
package com.calvodex.dsp.framework.component.base.creator.api.response.validator;

import org.json.JSONObject;

public class CreatorReportResponseValidator {

    private static final long SLEEP_TIME = 60000L;
    public static JSONObject validateResponse(int responseCode, JSONObject response) {
        JSONObject result = new JSONObject ();
        return result;
    }

    private static String getMessage(JSONObject response) {
        String message = "";
        return message;
    }
}
