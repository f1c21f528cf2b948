package com.calvodex.ads.fw.common.layout;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The hooks a product gives the layout loads of {@link LayoutAPI}; configured under the
 * ObjectFactory key LAYOUT_ADAPTER_IMPL. By default every load is allowed, every menu shown and
 * nothing changed.
 * <p>
 * The pre/post hooks get {"params": request params} (post hooks also the response under
 * "RESPONSE"); the authorisation hooks get the request params themselves and write the response
 * when they refuse.
 */
public class DefaultLayoutAdapterImpl {

    public void preProcessLayout(JSONObject layoutParams) {
    }

    public void postProcessLayout(JSONObject layoutParams) {
    }

    public void preProcessContainers(JSONObject containerParams) {
    }

    public void postProcessContainers(JSONObject containerParams) {
    }

    public void preProcessComponent(JSONObject componentParams) {
    }

    public void postProcessComponent(JSONObject componentParams) {
    }

    /**
     * Whether the tabs of a loaded layout carry the name of their template (TEMPLATE_NAME).
     */
    public boolean isTabVsTemplateMappingNeeded() {
        return false;
    }

    /**
     * Lets the product change the component model before it is answered.
     */
    public void processComponentData(JSONObject componentData) {
    }

    /**
     * Whether the container menu of the name (ADSMenu NAME) is offered.
     */
    public boolean isMenuAvailable(String menuName) throws Exception {
        return true;
    }

    public boolean isLoadLayoutAuthorised(JSONObject layoutParams, HttpServletRequest request, HttpServletResponse response) {
        return true;
    }

    public boolean isLoadContainersAuthorised(JSONObject containerParams, HttpServletRequest request, HttpServletResponse response) {
        return true;
    }

    public boolean isLoadHeaderContainersAuthorised(JSONObject containerParams, HttpServletRequest request, HttpServletResponse response) {
        return true;
    }

    public boolean isLoadComponentAuthorised(JSONObject componentParams, HttpServletRequest request, HttpServletResponse response) {
        return true;
    }
}
