package com.calvodex.ads.fw.common.incident.adapter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns one kind of participant of an incident (a user, a host, a process...) found in its tab
 * data into what is shown for it.
 */
public interface IncidentParticipantAdapter {

    /** What the data store knows about the field's values in the active tab rows. */
    Object getValuesFromDataStore(Long userId, JSONArray activeTabArray, String fieldName);

    Object formatParticipantData(Long userId, Locale locale, String fieldName, Object fieldValue, JSONObject userData, JSONObject eventDataObject,
            Object valueFromDataSource) throws BaseStatusCode;
}
