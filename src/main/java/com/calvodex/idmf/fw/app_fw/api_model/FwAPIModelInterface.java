package com.calvodex.idmf.fw.app_fw.api_model;

import com.calvodex.idmf.fw.app_fw.api_model.dto.APIEndpoint;

import java.util.List;

import org.json.JSONObject;

/**
 * FwAPIModelHandler creates implementations reflectively, so each needs a public no-argument
 * constructor.
 */
public interface FwAPIModelInterface {

    /**
     * Get API Model endpoint of APP Object Type and Action provided in "appObjectTypeActionMappingId"
     * @param appObjectTypeActionMappingId
     * @return List<APIEndpoint>
     * @throws Exception
     */
    List<APIEndpoint> getAPIModelEndpoints(Long appObjectTypeActionMappingId) throws Exception;

    /**
     * Execute "APIEndpoint" and return Response of the API execution
     * @param apiEndpoint
     * @param requestAttributes
     * @return
     * @throws Exception
     */
    JSONObject executeAPIEndpoint(APIEndpoint apiEndpoint, JSONObject requestAttributes) throws Exception;
}
