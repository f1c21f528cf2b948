/*
 * Adds product rules to the shared layout framework by overriding DefaultLayoutAdapterImpl hooks.
 * After a layout or its containers load with DASHBOARD_TRACK_REQUEST set, the view is counted
 * through DashboardMeTracker. The authorization hooks check each request level: a layout must be
 * in the compliance group or pass the user's login-layout and name checks. Containers and header
 * containers must have their tab inside the given layout, and components must have their container
 * inside it. Device summary requests without a layout ID get special handling.
 */
package com.calvodex.ela.server.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.layout.CustomizationHandler;
import com.calvodex.ads.fw.common.layout.DefaultLayoutAdapterImpl;
import com.calvodex.ads.fw.common.layout.LayoutUtil;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ELADashboardAdapter extends DefaultLayoutAdapterImpl {

    private static Logger out = Logger.getLogger("ADSLayoutLogger");

    /**
     * Compared case-insensitively with the layout name taken from request parameters, to recognise
     * device summary requests.
     */
    private static final String DEVICE_SUMMARY_LAYOUT_NAME = "ads.home.layout.name.devicesummary";

    @Override
    public void preProcessLayout(JSONObject layoutParams) {
    }

    @Override
    public void postProcessLayout(JSONObject layoutParams) {

        // The "params" object is required; getJSONObject throws when it is missing.
        JSONObject params = layoutParams.getJSONObject("params");

        if (params.optBoolean("DASHBOARD_TRACK_REQUEST", false)) {

            DashboardMeTracker.getInstance().updateMetrackDetails(params);
        }
    }

    @Override
    public void preProcessContainers(JSONObject containerParams) {
    }

    @Override
    public void postProcessContainers(JSONObject containerParams) {

        JSONObject params = containerParams.getJSONObject("params");

        if (params.optBoolean("DASHBOARD_TRACK_REQUEST", false)) {
            
            DashboardMeTracker.getInstance().updateMetrackDetails(params);
        }
    }

    @Override
    public void preProcessComponent(JSONObject componentParams) {
    }

    @Override
    public void postProcessComponent(JSONObject componentParams) {
    }

    @Override
    public boolean isTabVsTemplateMappingNeeded() {
        return true;
    }

    @Override
    public void processComponentData(JSONObject componentData) {
    }

    /**
     * Only EmbedWidget is gated, on the current user's EMBED_DASHBOARD action; every other menu
     * name is reported as available.
     */
    @Override
    public boolean isMenuAvailable(String menuName) throws Exception {

        boolean isAvailable = true;

        switch (menuName) {
            case "EmbedWidget":
                UserAccessResource userAccessResource = UserAccessResource
                        .getUserAccessResource(UserHandler.getUserId());
                isAvailable = userAccessResource.isValidAction("EMBED_DASHBOARD"); // No I18N
                break;

            default:
                break;
        }
        return isAvailable;
    }

    @Override
    public boolean isLoadLayoutAuthorised(JSONObject layoutParams, HttpServletRequest request,
            HttpServletResponse response) {

        boolean isLoadLayoutAuthorised = true;

        ArrayList<String> tableList = new ArrayList<>();
        tableList.add("ADSLayout");
        tableList.add("ADSLayoutGroup");

        // The criterion spans both tables and matches only when the requested layout name belongs
        // to the layout group named "compliance".
        Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"),
                layoutParams.optString("layoutName"), QueryConstants.EQUAL);

        criteria.and(
                new Criteria(Column.getColumn("ADSLayoutGroup", "LAYOUT_GROUP_NAME"), "compliance", QueryConstants.EQUAL));

        DataObject dataObject;
        boolean isComplianceRequest;
        try {
            dataObject = CommonUtil.getPersistence().get(tableList, criteria);
            // A non-empty result marks the request as a compliance request, and such requests skip
            // the login-layout check below.
            isComplianceRequest = !dataObject.isEmpty();
        } catch (DataAccessException e) {
            out.log(Level.SEVERE, "Exception occurred while checking isComplianceRequest");
            // A database error refuses the load without writing any response text.
            return false;
        }

        if (!isComplianceRequest) {
            Long layoutId = CustomizationHandler.getLayoutId(UserHandler.getUserId());
            // A return of -1 is treated as the user having no login layout, and the load is
            // refused.
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(layoutId);

            if (loginLayoutId == -1) {
                out.log(Level.SEVERE, "Hacking attempt - Dashboard Layout"); // No I18N
                CommonUtil.setResponseText(response, "HACKING_ATTEMPT"); // No I18N
                return false;
            }
        }

        // check if the layout name from the request matches the user's layout
        String layoutName = layoutParams.optString("layoutName", null);
        Long userId = UserHandler.getUserId();
        // This name check also applies to compliance requests. A non-empty layout name must match
        // the user's layout or be a compliance layout name; an absent or empty name passes.
        if (layoutName != null && !layoutName.isEmpty() && (!LayoutUtil.isLayoutNameMatches(userId, layoutName)
                && !LayoutUtil.isLayoutNameFromComplianceRequest(layoutName))) {
            isLoadLayoutAuthorised = false;
            out.log(Level.SEVERE, "Hacking attempt - Dashboard Layout"); // No I18N
            CommonUtil.setResponseText(response, "HACKING_ATTEMPT");
        }

        return isLoadLayoutAuthorised;
    }

    @Override
    public boolean isLoadContainersAuthorised(JSONObject containerParams, HttpServletRequest request, HttpServletResponse response) {
        boolean isLoadContainersAuthorised = true;

        // tabId is required, since getLong throws when it is missing.
        Long tabId = containerParams.getLong("tabId");

        if (!containerParams.has("LAYOUT_ID")) {
        	// Without a LAYOUT_ID, only device summary requests are allowed, and no tab check is
        	// made for them.
        	isLoadContainersAuthorised = isDeviceSummaryRequest(containerParams);
        } else {
        	
        	String layoutID = containerParams.optString("LAYOUT_ID");
        	
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutID));
            
            // Compliance layouts bypass the -1 check. For example, loginLayoutId -1 on a
            // non-compliance layout gives false without consulting isTabInLayout; otherwise the
            // tab must belong to the layout.
            boolean isTabIdMatches = ( (loginLayoutId == -1) && !LayoutUtil.isLayoutIdFromComplianceRequest(layoutID)) ? false
                                   : TabsHandler.isTabInLayout(tabId, Long.parseLong(layoutID));
            
            if ( !isTabIdMatches ) {
                isLoadContainersAuthorised = Boolean.FALSE;
            }
        }

        // Both branches share this logging and response text, so every refusal is reported the
        // same way.
        if (!isLoadContainersAuthorised) {
            out.log(Level.WARNING, "Hacking attempt - Dashboard Layout"); // No I18N
            CommonUtil.setResponseText(response, "HACKING_ATTEMPT"); // No I18N
        }

        return isLoadContainersAuthorised;
    }

    @Override
    public boolean isLoadHeaderContainersAuthorised(JSONObject containerParams, HttpServletRequest request,
            HttpServletResponse response) {
        boolean isLoadHeaderContainersAuthorised = true;

        Long tabId = containerParams.getLong("tabId");

        // LAYOUT_ID is effectively required here: optString gives "" when it is absent, and
        // Long.parseLong("") throws NumberFormatException.
        String layoutID = containerParams.optString("LAYOUT_ID");
        long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutID));
        boolean isTabIdMatches = ((loginLayoutId == -1) && !LayoutUtil.isLayoutIdFromComplianceRequest(layoutID))
                ? false
                : TabsHandler.isTabInLayout(tabId, Long.parseLong(layoutID));

        if (!isTabIdMatches) {
            isLoadHeaderContainersAuthorised = false;
            out.log(Level.WARNING, "Hacking attempt - Dashboard Layout"); // No I18N
            CommonUtil.setResponseText(response, "HACKING_ATTEMPT"); // No I18N
        }
        return isLoadHeaderContainersAuthorised;
    }

    @Override
    public boolean isLoadComponentAuthorised(JSONObject componentParams, HttpServletRequest request,
            HttpServletResponse response) {
        
        boolean isLoadComponentAuthorised = true;

        if (!componentParams.has("LAYOUT_ID")) {
            // Starts refused. A request without LAYOUT_ID that is not a device summary stays
            // refused, and no response text is written for it.
            isLoadComponentAuthorised = Boolean.FALSE;
            if (isDeviceSummaryRequest(componentParams)) {
                UserAccessResource userAccessResource;
                try {
                    userAccessResource = UserAccessResource.getUserAccessResource(UserHandler.getUserId());
                    isLoadComponentAuthorised = userAccessResource.checkItHasFullDataAccess();
                    
                    if( !isLoadComponentAuthorised ){
                        
                        // Without full data access, the user must be allowed the device named
                        // first in CRITERIA.deviceCriteria.selectedElements. For example, selected
                        // [5, 9] with allowed {5} is authorised, and an empty selection is
                        // refused.
                        Set<Long> allowedDevices = userAccessResource.getAllAllowedDevices();
                        JSONArray selectedElements = componentParams.getJSONObject("CRITERIA") .getJSONObject("deviceCriteria") .getJSONArray("selectedElements");
                        if(selectedElements.length() > 0 && allowedDevices.contains(selectedElements.getLong(0))){
                            isLoadComponentAuthorised = Boolean.TRUE;
                        }
                        else {
                            out.log(Level.WARNING, "Hacking attempt - Dashboard Layout");        //No I18N
                            CommonUtil.setResponseText(response, "HACKING_ATTEMPT");    //No I18N
                        }
                    }
                } catch (BaseStatusCode e) {
                    out.log(Level.INFO, "Exception occurred while getting component data", e);
                }
            }
        } else {
        	
        	String layoutId = componentParams.optString("LAYOUT_ID");
        	
            long loginLayoutId = CustomizationHandler.getLoginUserLayoutId(Long.parseLong(layoutId));            
            // containerId may arrive as a number or a string; toString lets both parse. As with
            // tabs, compliance layouts skip the -1 refusal.
            boolean isContainerIdMatches = ((loginLayoutId == -1) && !LayoutUtil.isLayoutIdFromComplianceRequest(layoutId)) ? false
                                         : LayoutUtil.isContainerIdMatches(Long.parseLong(layoutId), Long.parseLong(componentParams.get("containerId").toString()));
            
            if ( !isContainerIdMatches ) {
                isLoadComponentAuthorised = false;
                out.log(Level.WARNING, "Hacking attempt - Dashboard Layout");        //No I18N
                CommonUtil.setResponseText(response, "HACKING_ATTEMPT");    //No I18N
            }
        }      
        return isLoadComponentAuthorised;
    }

    private Boolean isDeviceSummaryRequest(JSONObject containerOrComponentParams) {
        String layoutName = LayoutUtil.getLayoutNameFromRequestParams(containerOrComponentParams);
        return DEVICE_SUMMARY_LAYOUT_NAME.equalsIgnoreCase(layoutName);
    }

}
