package com.calvodex.o365.server.restapi;

import org.json.JSONObject;

/**
 * A call to the cloud service's REST API that an operation makes: METHOD, URL (below the Graph
 * address, with {Name} placeholders for input values), and the operation's definition
 * (PARAMETERS, AVAILABILITY_RULE, SUB_OPERATION_TYPE, INPUT_PROPERTIES).
 */
public class RestAPIRequest {

    private final JSONObject definition;

    public RestAPIRequest(JSONObject definition) {
        this.definition = definition;
    }

    public String getMethod() {
        return this.definition.optString("METHOD", "POST");
    }

    public String getUrl() {
        return this.definition.getString("URL");
    }

    public JSONObject getDefinition() {
        return this.definition;
    }
}
