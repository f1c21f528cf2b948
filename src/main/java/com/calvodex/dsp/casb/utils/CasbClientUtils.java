/*
 * Builds the JSON payloads a servlet layer exchanges: dropdown entries keyed by OBJECT_NAME and
 * value (with optional extra keys), success and failure alert objects, and request input parsed
 * from the jsonData parameter. The exception-based failure builder starts from a generic failure
 * and swaps in a localized message when the exception message is a known code. The array builder
 * and getTson reuse the single-entry builder and getJson.
 */
package com.calvodex.dsp.casb.utils;

import com.google.gson.Gson;
import com.calvodex.dsp.casb.constants.CasbMessages;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class CasbClientUtils {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * The name serves as both label and value, so the entry displays and submits the same string.
     */
    public static JSONObject getDropdownObj(String name) {
        return getDropdownObj(name, name); //NO I18N
    }

    public static JSONObject getDropdownObj(String name, Object value) {
        JSONObject json = new JSONObject();
        json.put("OBJECT_NAME", name); //NO I18N
        json.put("value", value); //NO I18N
        return json;
    }

    /**
     * Writes into the caller's object, keeping its other keys and overwriting OBJECT_NAME and
     * value, and returns that same instance.
     */
    public static JSONObject getDropdownObj(String name, Object value, JSONObject json) {
        json.put("OBJECT_NAME", name);
        json.put("value", value);
        return json;
    }

    public static JSONObject getDropdownObj(String name, Object value, Object optional_value1, Object optional_value2, Object optional_value3) {
        JSONObject json = new JSONObject();
        json.put("OBJECT_NAME", name); //NO I18N
        json.put("value", value); //NO I18N
        json.put("optional_value1", optional_value1);
        json.put("optional_value2", optional_value2);
        json.put("optional_value3", optional_value3);
        return json;
    }

    public static JSONObject getDropdownObj(String name, Object value, Boolean hasAdditionalValue, Object additional_value) {
        JSONObject json = new JSONObject();
        json.put("OBJECT_NAME", name); //NO I18N
        json.put("value", value); //NO I18N
        json.put("hasAdditionalValue", hasAdditionalValue);
        json.put("additional_value", additional_value);
        return json;
    }

    /**
     * Uses OBJECT_ID instead of value, so consumers read the domain id from that key.
     */
    public static JSONObject getDropdownObjForDomain(String domain_name, Long domain_id) {
        JSONObject json = new JSONObject();
        json.put("OBJECT_NAME", domain_name);
        json.put("OBJECT_ID", domain_id);
        return json;
    }

    public static JSONObject getSuccessAlertJSON(String message) {
        JSONObject resultJson = new JSONObject();
        // Any exception from put is logged and swallowed, so the caller still gets an object,
        // possibly missing keys.
        try {
            resultJson.put("success", true); //NO I18N
            resultJson.put("message", message); //NO I18N
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
        return resultJson;
    }

    public static JSONObject getFailureAlertJSON(Exception e) {
        AdapterI18NBase rb = I18NUtils.getInstance();
        // This generic result, with the exception text appended, is kept when the message matches
        // no case below.
        JSONObject resultJson = getFailureAlertJSON(CasbMessages.opFailed(rb), e);
        // A null exception or message becomes "", because a switch on a null String throws
        // NullPointerException.
        String failureMessage = (e != null) ? ((e.getMessage() != null) ? e.getMessage() : "") : ""; //NO I18N
        switch (failureMessage) {
            case "DUP_ALIAS":
                // For example, a message of "DUP_SERVER" yields opFailed plus a space plus the
                // dupServer text. Passing null keeps the raw code and class name out and omits
                // extraMessage.
                resultJson = getFailureAlertJSON(CasbMessages.opFailed(rb) + " " + CasbMessages.dupAlias(rb), null);
                break;
            case "DUP_SERVER":
                resultJson = getFailureAlertJSON(CasbMessages.opFailed(rb) + " " + CasbMessages.dupServer(rb), null);
                break;
            case "CERT_EXPIRED":
                resultJson = getFailureAlertJSON(CasbMessages.opFailed(rb) + " " + CasbMessages.certExpired(rb), null);
                break;
            case "DUP_CERT":
                // From here on, the cases drop the op-failed prefix and show only the specific
                // message.
                resultJson = getFailureAlertJSON(CasbMessages.duplicateCert(rb), null);
                break;
            case "INVALID_CERT":
                resultJson = getFailureAlertJSON(CasbMessages.invalidCert(rb), null);
                break;
            case "DEMO_BLOCKED":
                // Looked up by resource key through rb rather than a CasbMessages helper.
                resultJson = getFailureAlertJSON(rb.getString("dsp.cp.common.error.demo"), null); //NO I18N
                break;
            case "EMPTY_CERT_UPLOAD":
                resultJson = getFailureAlertJSON(CasbMessages.emptyCertUpload(rb), null);
                break;
            case "DUP_CA_CERT":
                resultJson = getFailureAlertJSON(CasbMessages.dupCaCert(rb), null);
                break;
            case "UPLOADED_ISSUER_CA_DOESNT_TRUST_CLIENT_CERT":
                resultJson = getFailureAlertJSON(CasbMessages.invalidCACert(rb), null);
                break;
            case "CLIENT_CERT_DOESNT_CONTAIN_VALID_ENTRIES":
                resultJson = getFailureAlertJSON(CasbMessages.invalidClientCert(rb), null);
                break;
            case "DUPLICATE_CLIENT_CERT_ENTRY":
                resultJson = getFailureAlertJSON(CasbMessages.duplicateClientCert(rb), null);
                break;
            case "DEFAULT_CA_CANNOT_BE_DELETED":
                resultJson = getFailureAlertJSON(rb.getString("dsp.webgateway.config.ca_management.default_ca_cert_deletion_failure"), null); //NO I18N
                break;
            case "DEFAULT_CA_CERT_NAME_CANNOT_BE_CHANGED":
                resultJson = getFailureAlertJSON(rb.getString("dsp.webgateway.config.ca_management.default_ca_cert_rename_failure"), null); //NO I18N
                break;
        }
        return resultJson;
    }

    /**
     * With msg "Failed" and an IllegalStateException("x"), message becomes "Failed x" and
     * extraMessage becomes "FailedIllegalStateException -  x". Without an exception, only failure
     * and message are set.
     */
    public static JSONObject getFailureAlertJSON(String msg, Exception e) {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("failure", true); //NO I18N
            if (e != null) {
                resultJson.put("message", msg + getExMessage(e.getMessage())); //NO I18N
                resultJson.put("extraMessage", msg + getExClassName(e.getClass().toString()) + " - " + getExMessage(e.getMessage())); //NO I18N
            } else {
                resultJson.put("message", msg); //NO I18N
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
        return resultJson;
    }

    private static String getExClassName(String exClass) {
        // Class.toString gives "class pkg.Name", so the last dot-separated piece is the simple
        // name; a nested class keeps its "Outer$Inner" form.
        String[] split = exClass.split("\\.");
        return split[split.length - 1];
    }

    private static String getExMessage(String message) {
        if (message == null) {
            return "";
        }
        // The leading space lets the result be appended directly after msg.
        return " " + message; //NO I18N
    }

    public static JSONObject getJson(HttpServletRequest request) throws Exception {
        String inputStr = request.getParameter("jsonData"); //NO I18N
        if (inputStr != null) {
            // Malformed text makes the JSONObject constructor throw, which propagates to the
            // caller. A missing parameter yields an empty object.
            return new JSONObject(inputStr);
        }
        return new JSONObject();
    }

    public static <T> T getTson(HttpServletRequest request, Class<T> clazz) throws Exception {
        JSONObject json = getJson(request);
        Gson gson = new Gson();
        // The parsed object is re-serialized and mapped by Gson, so fields bind by Gson's name
        // matching; absent input maps from {}.
        T t = gson.fromJson(json.toString(), clazz);
        return t;
    }

    public static JSONArray getJSONArrayForDropdown(Map<String, String> input) throws Exception {
        JSONArray retArray = new JSONArray();
        Iterator entries = input.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry) entries.next();
            // Each entry becomes {OBJECT_NAME: key, value: value}, in the map's iteration order.
            retArray.put(getDropdownObj(entry.getKey(), entry.getValue()));
        }
        return retArray;
    }
}
