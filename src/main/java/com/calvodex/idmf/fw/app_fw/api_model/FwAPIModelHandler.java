/*
 * Picks an FwAPIModelInterface implementation by class name from a Properties set, and forwards
 * endpoint lookup and execution to it for one stored mapping id. The constructor does all the
 * setup, so the other methods only delegate. runInternalSDK chains them: it fetches the endpoints
 * and runs the single one.
 */
package com.calvodex.idmf.fw.app_fw.api_model;

import com.calvodex.idmf.fw.app_fw.api_model.dto.APIEndpoint;

import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class FwAPIModelHandler {
    
    private final Long appObjectTypeActionMappingId;
    private final FwAPIModelInterface fwAPIModelInterface;
    
    public FwAPIModelHandler(Long appId, Long objectTypeId, Long actionId) throws Exception {
        Long apiModelId = 0L;
        Properties apiModelProps = getAPIModelProps(apiModelId);
        String apiModelHandlerClassName = apiModelProps.getProperty("API_MODEL_HANDLER_CLASS");
        Class<?> apiModelHandlerClass = Class.forName(apiModelHandlerClassName);
        // MAPPING_ID is read with get rather than getProperty, so it must be stored as a Long
        // object; a String value fails this cast.
        this.appObjectTypeActionMappingId = (Long) apiModelProps.get("MAPPING_ID");
        // Reflection needs the named class to have an accessible no-argument constructor and to
        // implement FwAPIModelInterface, otherwise creation or the cast throws.
        this.fwAPIModelInterface = (FwAPIModelInterface) apiModelHandlerClass.newInstance();
    }

    public List<APIEndpoint> getAPIModelEndpoints() throws Exception {
        return fwAPIModelInterface.getAPIModelEndpoints(this.appObjectTypeActionMappingId);
    }

    public JSONObject executeAPIEndpoint(APIEndpoint apiEndpoint, JSONObject requestAttributes) throws Exception {
        return fwAPIModelInterface.executeAPIEndpoint(apiEndpoint, requestAttributes);
    }

    public void runInternalSDK(JSONObject requestAttributes) throws Exception {
        List<APIEndpoint> apiModelEndpoints = getAPIModelEndpoints();
        if (apiModelEndpoints.size() > 1) {
            //TODO----- Multiple endpoints not supported for INTERNAL SDK run
            throw new Exception("Multiple api endpoints for action");
        }
        executeAPIEndpoint(apiModelEndpoints.get(0), requestAttributes);
    }

    private Properties getAPIModelProps(Long apiModelId) throws Exception {
        Properties props = new Properties();
        return props;
    }
}
