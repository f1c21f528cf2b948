/*
 * Declares two hooks that get the request JSON and the built response and return the response to
 * use; the second also gets the rows read.
 */
package com.calvodex.ads.fw.common.reports.adapter;

import com.adventnet.persistence.DataObject;

import org.json.JSONObject;

/**
 * Changes the response of a reports request.
 */
public interface ReportsResponseAdapter {

    JSONObject getModifiedResponse(JSONObject reqJSONObject, JSONObject response) throws Exception;

    JSONObject getModifiedResponse(JSONObject reqJSONObject, DataObject dataObject, JSONObject response) throws Exception;
}
