package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.common.i18n.I18N;

import org.json.JSONObject;

/**
 * Errors passed on as exception messages: an error is its code and the text of the code in the
 * product's bundle, as a JSON text.
 */
public class ADSErrorHandler {

    /**
     * The error of the code as the JSON text {"ERROR_CODE": code, "STATUS_MESSAGE": text}.
     */
    public static String getFormattedError(String errorCode) {
        return getErrorObject(errorCode).toString();
    }

    /**
     * The error of a code, or the error a formatted error text holds.
     */
    public static JSONObject getErrorObject(String errorCodeOrText) {
        String text = errorCodeOrText == null ? "" : errorCodeOrText.trim();
        if (text.startsWith("{")) {
            try {
                JSONObject error = new JSONObject(text);
                if (error.has("ERROR_CODE")) {
                    return error;
                }
            } catch (Exception e) {
                // not a formatted error: taken as a code below
            }
        }
        JSONObject error = new JSONObject();
        error.put("ERROR_CODE", text);
        error.put("STATUS_MESSAGE", I18N.getInstance().getBundle().getString(text));
        return error;
    }
}
