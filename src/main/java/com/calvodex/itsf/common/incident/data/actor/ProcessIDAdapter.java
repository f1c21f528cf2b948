/*
 * Fills the process entry of an incident view: it copies the incident UUID from the event data
 * and, when a value is present, attaches a dropdown component built for that field, returning the
 * value unchanged.
 */
package com.calvodex.itsf.common.incident.data.actor;

import com.calvodex.ads.fw.common.incident.adapter.IncidentParticipantAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.incident.workbench.util.AnalysisFieldDropdownUtil;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ProcessIDAdapter implements the IncidentParticipantAdapter to update data in the process tab
 */
public class ProcessIDAdapter implements IncidentParticipantAdapter {

    @Override
    public Object getValuesFromDataStore(Long userId, JSONArray activeTabArray, String fieldName) {
        // Returns null, so no value is fetched from a data store for this field.
        return null;
    }

    @Override
    public Object formatParticipantData(Long userId, Locale locale, String fieldName,  Object fieldValue,  JSONObject processDataJSON, JSONObject eventDataObject, Object valueFromDataSource) throws BaseStatusCode {
        processDataJSON.put("UUID", eventDataObject.opt("INCIDENT_UUID"));
        // A null value leaves COMPONENT unset, while UUID is still written.
        if (fieldValue != null) {
            Object componentData = AnalysisFieldDropdownUtil.getComponentData(fieldName, fieldValue.toString(), Boolean.FALSE, ".fw [data-page-id='alerts-tab'][data-tab-id='incident-view']", null, null);
            processDataJSON.put("COMPONENT", componentData);
        }
        return fieldValue;
    }
}
