/*
 * REST flavour of FwAPIModelInterface: endpoint lookup returns a new empty list for any mapping
 * id, and execution returns a new empty JSONObject.
 */
package com.calvodex.idmf.fw.app_fw.api_model;

import com.calvodex.idmf.fw.app_fw.api_model.dto.APIEndpoint;
import com.calvodex.idmf.fw.app_fw.api_model.dto.RestAPIEndpoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FwRestAPIModelImpl implements FwAPIModelInterface {

    @Override
    public List<APIEndpoint> getAPIModelEndpoints(Long appObjectTypeActionMappingId) {

        List<APIEndpoint> apiEndpointList = new ArrayList<APIEndpoint>();

        return apiEndpointList;
    }

    @Override
    public JSONObject executeAPIEndpoint(APIEndpoint apiEndpoint, JSONObject requestAttributes) throws Exception {

        // Throws ClassCastException unless the endpoint is a RestAPIEndpoint; a null endpoint
        // passes the cast.
        RestAPIEndpoint restAPIEndpoint = (RestAPIEndpoint) apiEndpoint;

        return new JSONObject();
    }
    
}
