package com.calvodex.ads.fw.common.api.jsonapi;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Serves the requests on one resource: a handler is made for each request with the resource's
 * id (null for the collection), the query parameters, the request document and the request, and
 * answers by the request's method.
 */
public abstract class JSONAPIResourceHandler {

    private final String resourceIdentifier;
    private final JSONObject queryParams;
    private final JSONAPIPayload jsonApiRequestPayload;
    private final HttpServletRequest httpServletRequest;

    public JSONAPIResourceHandler(String resourceIdentifier, JSONObject queryParams, JSONAPIPayload jsonApiRequestPayload, HttpServletRequest httpServletRequest) {
        this.resourceIdentifier = resourceIdentifier;
        this.queryParams = queryParams;
        this.jsonApiRequestPayload = jsonApiRequestPayload;
        this.httpServletRequest = httpServletRequest;
    }

    public abstract JSONAPIPayload handleGET();

    public abstract JSONAPIPayload handlePOST();

    public abstract JSONAPIPayload handlePATCH();

    public abstract JSONAPIPayload handleDELETE();

    public String getResourceIdentifier() {
        return this.resourceIdentifier;
    }

    public JSONObject getQueryParams() {
        return this.queryParams;
    }

    public JSONAPIPayload getJSONAPIRequestPayload() {
        return this.jsonApiRequestPayload;
    }

    public HttpServletRequest getHttpServletRequest() {
        return this.httpServletRequest;
    }
}
