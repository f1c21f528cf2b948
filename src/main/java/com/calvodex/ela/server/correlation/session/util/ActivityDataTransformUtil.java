/*
 * Static helpers that turn a status or a severity constant into a JSON object pairing its numeric
 * value with its constant name; the private constructor keeps the class from being instantiated.
 */
package com.calvodex.ela.server.correlation.session.util;

import com.calvodex.ela.server.correlation.common.constants.SyslogSeverityConstants;
import com.calvodex.ela.server.correlation.common.constants.WindowsLogSeverityConstants;
import com.calvodex.ela.server.correlation.session.constants.ActivityStatus;

import org.json.JSONObject;

/**
 * Client objects of session statuses and log severities.
 */
public class ActivityDataTransformUtil {

    private ActivityDataTransformUtil() {
    }

    /**
     * {"STATUS": code, "STATUS_MESSAGE": name}; a null status gives an empty object.
     */
    public static JSONObject prepareStatusObject(ActivityStatus status) {
        JSONObject object = new JSONObject();
        if (status != null) {
            object.put("STATUS", status.getValue());
            object.put("STATUS_MESSAGE", status.name());
        }
        return object;
    }

    /**
     * The severity must not be null, as its value and name are read directly.
     */
    public static JSONObject prepareSeverityObject(WindowsLogSeverityConstants severity) {
        return new JSONObject().put("SEVERITY", severity.getValue()).put("SEVERITY_MESSAGE", severity.name());
    }

    /**
     * Same keys as the Windows overload, so a client reads both kinds of severity in the same way.
     */
    public static JSONObject prepareSeverityObject(SyslogSeverityConstants severity) {
        return new JSONObject().put("SEVERITY", severity.getValue()).put("SEVERITY_MESSAGE", severity.name());
    }
}
