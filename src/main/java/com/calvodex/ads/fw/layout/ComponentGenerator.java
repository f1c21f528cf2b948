package com.calvodex.ads.fw.layout;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import org.json.JSONObject;

/**
 * Turns the data model of a dashboard component into what the page shows (a chart, a table...).
 * The class is named by GENERATOR_CLASS of the component's module (ADSLayoutModules).
 */
public interface ComponentGenerator {

    JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb) throws Exception;
}
