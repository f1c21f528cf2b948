package com.zoho.log360.agent.upload.filter;

import java.util.Map;

import org.json.JSONObject;

/**
 * Turns an indexed log (field name to value) into the JSON record uploaded to the cloud, null when
 * it cannot be converted. The product's implementation is named by the agent property
 * log360.agent.upload.convertor.class.
 */
public interface UploadMaptoJsonConvertor {

    JSONObject jsonConvertor(Map log);
}
