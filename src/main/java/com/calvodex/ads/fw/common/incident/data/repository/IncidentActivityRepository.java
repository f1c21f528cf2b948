package com.calvodex.ads.fw.common.incident.data.repository;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The kinds of activity recorded for an incident. An activity name is the kind, optionally
 * followed by the separator and the field or value it concerns (for example UPDATE_STATUS); its
 * texts are ads.incident.activity.&lt;name&gt;.header and .message.
 */
public class IncidentActivityRepository {

    public enum IncidentActivities {
        CREATE, UPDATE, ASSIGN, NOTE, EVIDENCE, CLOSE, REOPEN, DELETE
    }

    private static final IncidentActivityRepository INSTANCE = new IncidentActivityRepository();
    private static final String SEPARATOR = "_";

    private IncidentActivityRepository() {
    }

    public static IncidentActivityRepository getInstance() {
        return INSTANCE;
    }

    public String getIncidentActivityKeySeparator() {
        return SEPARATOR;
    }

    /** HEADER_KEY and MESSAGE_KEY of the activity; its KIND when it names a known one. */
    public JSONObject getMessageKeyFromActivityName(String activityName) {
        String key = activityName.toLowerCase(Locale.ENGLISH);
        JSONObject keys = new JSONObject();
        keys.put("HEADER_KEY", "ads.incident.activity." + key + ".header");
        keys.put("MESSAGE_KEY", "ads.incident.activity." + key + ".message");
        String kind = activityName.contains(SEPARATOR) ? activityName.substring(0, activityName.indexOf(SEPARATOR)) : activityName;
        for (IncidentActivities activity : IncidentActivities.values()) {
            if (activity.name().equalsIgnoreCase(kind)) {
                keys.put("KIND", activity.name());
            }
        }
        return keys;
    }
}
