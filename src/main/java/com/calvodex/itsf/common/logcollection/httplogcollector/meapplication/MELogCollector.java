package com.calvodex.itsf.common.logcollection.httplogcollector.meapplication;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import org.json.JSONObject;

public interface MELogCollector {

    /**
     * Integrates a product using the given request parameters.
     *
     * @param requestParams  the json request parameters
     * @param responseObject the json response to be sent back
     * @throws BaseStatusCode when unable to integrate the product
     */
    void integrate(JSONObject requestParams, JSONObject responseObject) throws BaseStatusCode;

    /**
     * Processes the data sent for an integrated product.
     *
     * @param requestParams  the json request parameters
     * @param responseObject the json response to be sent back
     * @throws BaseStatusCode when unable to process the data
     */
    void process(JSONObject requestParams, JSONObject responseObject) throws BaseStatusCode;

    /**
     * Disintegrates a product using the given request parameters.
     *
     * @param requestParams  the json request parameters
     * @param responseObject the json response to be sent back
     * @throws BaseStatusCode when unable to disintegrate the product
     */
    void disintegrate(JSONObject requestParams, JSONObject responseObject) throws BaseStatusCode;
}
