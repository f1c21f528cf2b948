/*
 * Component generator whose default raw-data step hands back the given data model unchanged.
 */
package com.calvodex.ela.webclient.ember.servlet.dashboard;

import com.calvodex.ads.fw.layout.ComponentGenerator;

import org.json.JSONObject;

public interface ELAComponentGenerator extends ComponentGenerator {
    default JSONObject generateRawData(JSONObject dataModel) throws Exception
    {
        return dataModel;
    }
}
