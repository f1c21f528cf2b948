/*
 * Serves a fixed list of severity choices as JSON for field-value lookups. The JSON is parsed
 * once, when the class loads, and getValueList returns that same object for every field id.
 */
package com.calvodex.ela.server.fields;

import com.calvodex.ads.fw.common.logtypefields.FieldValueProvider;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Provides a list of pre-defined Severity.
 */
public class SeverityFieldValueProvider implements FieldValueProvider {

    private static final Logger LOGGER = Logger.getLogger(SeverityFieldValueProvider.class.getName());
    /**
     * Holds ten entries with ids 0 to 9, each with matching value and title and selected set to
     * false. org.json's lenient parser accepts the unquoted severitylist key, and a malformed
     * literal would make class initialization fail.
     */
    private static final JSONObject SEVERITY_LIST_OBJECT = new JSONObject("{ severitylist : [ { \"value\" :\"Emergency\", \"title\" : \"Emergency\", \"selected\" :false,  \"id\":0 },{ \"value\":\"Alert\", \"title\" : \"Alert\", \"selected\" :false,  \"id\":1 },{ \"value\":\"Critical\", \"title\" : \"Critical\", \"selected\" :false,  \"id\":2 },{ \"value\":\"Error\", \"title\" : \"Error\", \"selected\" :false,  \"id\":3 },{ \"value\":\"Warning\", \"title\" : \"Warning\", \"selected\" :false,  \"id\":4 },{ \"value\":\"Information\", \"title\" : \"Information\", \"selected\" :false,  \"id\":5 },{ \"value\":\"Notice\", \"title\" : \"Notice\", \"selected\" :false,  \"id\":6 },{ \"value\":\"Debug\", \"title\" : \"Debug\", \"selected\" :false,  \"id\":7 },{ \"value\":\"Success\", \"title\" : \"Success\", \"selected\" :false,  \"id\":8 },{ \"value\":\"Failure\", \"title\" : \"Failure\", \"selected\" :false,  \"id\":9 } ] }");


    /**
     * Ignores fieldId, even when it is null. All callers share one instance, so any change one
     * makes to it shows up in every later result.
     */
    @Override
    public JSONObject getValueList(Long fieldId) { return SEVERITY_LIST_OBJECT; }

}
