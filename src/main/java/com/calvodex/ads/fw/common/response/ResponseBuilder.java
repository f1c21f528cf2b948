package com.calvodex.ads.fw.common.response;

import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.Collection;
import java.util.Locale;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the JSON a handler answers with:
 * <pre>
 * { "STATUS_CODE": 0, "STATUS_MSG": "...", "response": ..., "TOTAL_COUNT": n, other keys... }
 * </pre>
 * STATUS_CODE is the numeric code of the status set last (0 when none was set). STATUS_MSG is
 * filled by {@link #resolveStatusMsg(Locale)} from the custom status message, or else from the
 * display text of the status.
 */
public class ResponseBuilder {

    private static final Logger LOGGER = Logger.getLogger(ResponseBuilder.class.getName());

    public static final String STATUS_CODE = "STATUS_CODE";
    public static final String STATUS_MSG = "STATUS_MSG";
    public static final String RESPONSE = "response";
    public static final String TOTAL_COUNT = "TOTAL_COUNT";
    public static final String CUSTOM_TOTAL_COUNT = "CUSTOM_TOTAL_COUNT";
    public static final String STATUS = "STATUS";

    private JSONObject responseJson = new JSONObject();
    private BaseStatusCode status = null;
    private String customStatusMsg = null;

    public ResponseBuilder() {
        this.responseJson.put(STATUS_CODE, 0);
    }

    public ResponseBuilder setStatus(BaseStatusCode status) {
        this.status = status;
        if (status != null) {
            this.responseJson.put(STATUS_CODE, status.getOrgStatusCode());
        }
        return this;
    }

    public ResponseBuilder setStatus(int statusCode) {
        return setStatus(BaseStatusCode.getBaseStatusCode(statusCode));
    }

    /**
     * Detailed status (e.g. a result per item), answered under the key STATUS.
     */
    public ResponseBuilder setStatus(JSONObject status) {
        this.responseJson.put(STATUS, status);
        return this;
    }

    /**
     * An i18n key (or plain text) answered as STATUS_MSG instead of the status' own text.
     */
    public ResponseBuilder setCustomStatusMsg(String customStatusMsg) {
        this.customStatusMsg = customStatusMsg;
        return this;
    }

    /**
     * Like {@link #setCustomStatusMsg(String)}, but keeps the current message when given null or
     * an empty text.
     */
    public ResponseBuilder safeSetCustomStatusMsg(String customStatusMsg) {
        if (customStatusMsg != null && !customStatusMsg.trim().isEmpty()) {
            this.customStatusMsg = customStatusMsg;
        }
        return this;
    }

    public ResponseBuilder setResponse(Object response) {
        if (response instanceof Collection) {
            response = new JSONArray((Collection<?>) response);
        }
        this.responseJson.put(RESPONSE, response == null ? JSONObject.NULL : response);
        return this;
    }

    public ResponseBuilder setResponse(boolean response) {
        this.responseJson.put(RESPONSE, response);
        return this;
    }

    /**
     * Replaces the keys of the answer with those of the given object; the status stays.
     */
    public ResponseBuilder setCustomResponse(JSONObject customResponse) {
        for (String key : customResponse.keySet()) {
            this.responseJson.put(key, customResponse.get(key));
        }
        return this;
    }

    public ResponseBuilder addKeyPair(String key, Object value) {
        if (value instanceof Collection) {
            value = new JSONArray((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            value = new JSONArray(value);
        }
        this.responseJson.put(key, value == null ? JSONObject.NULL : value);
        return this;
    }

    public ResponseBuilder addKeyPair(String key, boolean value) {
        this.responseJson.put(key, value);
        return this;
    }

    public ResponseBuilder addKeyPair(String key, int value) {
        this.responseJson.put(key, value);
        return this;
    }

    public ResponseBuilder addKeyPair(String key, long value) {
        this.responseJson.put(key, value);
        return this;
    }

    /**
     * Adds the entries of the array to the array already held under the key.
     */
    public ResponseBuilder appendValue(String key, JSONArray values) {
        JSONArray existing = this.responseJson.optJSONArray(key);
        if (existing == null) {
            existing = new JSONArray();
            this.responseJson.put(key, existing);
        }
        for (int i = 0; i < values.length(); i++) {
            existing.put(values.get(i));
        }
        return this;
    }

    public boolean hasKey(String key) {
        return this.responseJson.has(key);
    }

    public ResponseBuilder setTotalCount(long totalCount) {
        this.responseJson.put(TOTAL_COUNT, totalCount);
        return this;
    }

    public ResponseBuilder setCustomTotalCount(long totalCount) {
        this.responseJson.put(CUSTOM_TOTAL_COUNT, totalCount);
        return this;
    }

    public boolean isSuccess() {
        return this.responseJson.optLong(STATUS_CODE) == 0L;
    }

    /**
     * Fills STATUS_MSG with the message of the custom status message, or of the status, in the
     * given locale.
     */
    public ResponseBuilder resolveStatusMsg(Locale locale) {
        String message = null;
        if (this.customStatusMsg != null) {
            message = I18N.getInstance().getBundle(locale != null ? locale : Locale.getDefault()).getString(this.customStatusMsg);
        } else if (this.status != null) {
            message = this.status.resolveDisplayText(locale).getDisplayText();
        }
        if (message != null) {
            this.responseJson.put(STATUS_MSG, message);
        }
        return this;
    }

    public JSONObject getResponseJson() {
        return this.responseJson;
    }

    public String getResponse() {
        return this.responseJson.toString();
    }
}
