package com.calvodex.ads.fw.common.incident.adapter;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The product's tabs of an incident (evidence, notes, activity) as a whole.
 */
public interface IncidentTabAdapter {

    /** Fills the tabs of an incident a rule created from the object that matched it. */
    <T> void createIncidentFromRule(Long incidentId, Long ruleCreatedByUserId, long incidentCreationTime, T objectToBeMatchedWithCriteria, Locale locale);

    void deleteIncidents(Long[] incidentIds) throws BaseStatusCode;

    JSONObject getRemediationData(JSONObject incidentTabData, Locale locale);

    JSONObject getUnsavedIncidentTabData(Long userId, JSONObject requestJson, TimeZone timeZone, Locale locale) throws DataAccessException, BaseStatusCode;

    JSONObject saveActivityData(Long incidentId, Long incidentCreationTime, String activityName, Long userId, String oldValue, String newValue) throws BaseStatusCode;
}
