/*
 * Defines string key constants for response-related data: response id, incident profile id, event
 * row, class name, source and module.
 */
package com.calvodex.dsp.framework.component.incidents;

public class ResponseConstants {
    public static final String RESPONSE_ID = "responseId";
    public static final String INCIDENT_PROFILE_ID = "incidentProfileId";
    public static final String EVENT_ROW = "eventRow";
    public static final String CLASS_NAME = "className";
    public static final String SOURCE_ID = "sourceId";
    public static final String MODULE_ID = "moduleId";
}
