package com.calvodex.dsp.fileaudit.objects.troubleshoot;

import com.calvodex.dsp.fileaudit.constants.Severity;

import org.json.JSONObject;

/**
 * One health check's outcome: its name and message as resource keys, how severe it is, and the
 * values ({0}, {1}, ...) the message is filled with.
 */
public class HealthObject {

    private final String name;
    private String message;
    private Severity severity;
    private JSONObject additionalDetail;

    public HealthObject(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Severity getSeverity() {
        return severity;
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

    public JSONObject getAdditionalDetail() {
        return additionalDetail;
    }

    public void setAdditionalDetail(JSONObject additionalDetail) {
        this.additionalDetail = additionalDetail;
    }
}
