/*
 * Fills in a report page response after checking the request. It checks in turn that the user has
 * access to the report, that the report is enabled, and that its FwReports row has a UNIQUE_KEY.
 * Each failure throws its own status code. It then adds device availability, the names of the
 * custom UI components, and flags for showing menus. Requests loaded externally or from the admin
 * server have those menus switched off. The overload that takes a DataObject returns null.
 */
package com.calvodex.ela.server.adsreports.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.customcomponent.CustomComponentsHandler;
import com.calvodex.ads.fw.common.reports.adapter.ReportsResponseAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ela.server.adsreports.devices.ReportsDeviceHandler;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InnerFrameAdapter implements ReportsResponseAdapter
{
    private static final Logger LOGGER = Logger.getLogger(InnerFrameAdapter.class.getName());

    public JSONObject getModifiedResponse(JSONObject reqJSONObject, JSONObject response) throws Exception
    {
        // A component key missing from the map gives null, and org.json's put with a null value
        // removes that key instead of storing it.
        HashMap<String, String> customComponents = CustomComponentsHandler.getInstance().getCustomComponents("ADS_REPORTS");
        long reportId = reqJSONObject.getLong("REPORT_ID");
        String isAdminReq = reqJSONObject.optString("IS_ADMIN_REQUEST");
        boolean isAdminServerRequest = isAdminReq != null && isAdminReq.equalsIgnoreCase("true");
        // USER_ID defaults to 0 when absent.
        long userId = reqJSONObject.optLong("USER_ID");
        // Access is checked before enabled state, so a user without access gets 7426 even if the
        // report is disabled.
        if(!ELAReportsUtil.hasReportAccess(userId, reportId))
        {
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
        if(!ELAReportsUtil.isReportEnabled(userId, reportId))
		{
			throw BaseStatusCode.getBaseStatusCode(11063);
		}
        // Reads UNIQUE_KEY from the FwReports row whose REPORT_ID matches the request.
        Object uniqueKey = DBUtil.getColumnValue("FwReports", "UNIQUE_KEY", new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0));


        if(uniqueKey == null)
        {
            LOGGER.log(Level.INFO, "UNIQUE_KEY value is NULL for ReportID ::::::: {0}", reportId);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }

        UserAccessResource accessResource = UserAccessResource.getUserAccessResource(userId);
        boolean manageCustomView = accessResource.isValidAction("CREATE_MANAGE_CUSTOM_REPORT");
        // A request that already carries deviceCriteria is marked as having devices, with no
        // lookup of the report's selected devices.
        if((!reqJSONObject.isNull("CRITERIA") && !reqJSONObject.getJSONObject("CRITERIA").isNull("deviceCriteria")))
        {
        	JSONObject deviceAvailable = new JSONObject();
        	deviceAvailable.put("IS_AVAILABLE", true);
        	response.put("DEVICES", deviceAvailable);
        }
        else
        {
        	// The selected devices are limited to ALLOWED_GROUPS. For external or admin-server
        	// loads their LINK entry is dropped.
        	JSONObject selectedDevices = ReportsDeviceHandler.getSelectedDevices(reportId, reqJSONObject.optJSONArray("ALLOWED_GROUPS"));
        	if(reqJSONObject.optBoolean("IS_LOAD_EXTERNALLY", false) || isAdminServerRequest)
        	{
        		selectedDevices.remove("LINK");
        	}
        	response.put("DEVICES", selectedDevices);
        }
        // The DEVICES object must hold a boolean IS_AVAILABLE or getBoolean throws. The header and
        // criteria components are added only when devices are available.
        if(response.getJSONObject("DEVICES").getBoolean("IS_AVAILABLE"))
        {
        	response.put("REPORTS_HEADER_COMPONENT_NAME", customComponents.get("ADS_REPORTS_HEADER"));
            response.put("REPORTS_CRITERIA_COMPONENT_NAME", customComponents.get("ADS_REPORTS_CRITERIA"));
        }
        response.put("REPORTS_BODY_COMPONENT_NAME", customComponents.get("ADS_REPORTS_BODY"));
        response.put("DATE_PICKER_COMPONENT_NAME", customComponents.get("ADS_REPORTS_DATE_PICKER"));
        response.put("CUSTOM_CRITERIA_COMPONENT_NAME", customComponents.get("ADS_REPORTS_CUSTOM_CRITERIA"));
        response.put("PROMOTION_COMPONENT", customComponents.get("PROMOTION_BANNER"));
        response.put("SAVE_AS_REPORT_COMPONENT_NAME", customComponents.get("SAVE_AS_REPORT"));

        response.put("showManageCustomView", manageCustomView);
        
        if(reqJSONObject.has("CRITERIA"))
        {
        	// New criteria evict the cached table structure for this report id.
        	ClientTableStructureHandler.removeTableStructureFromCache(String.valueOf(reportId));
        }
        if(reqJSONObject.optBoolean("IS_LOAD_EXTERNALLY", false) || isAdminServerRequest)
        {
        	// Overrides the showManageCustomView value set above, so this block must stay after
        	// that put.
        	response.put("showManageCustomView", false);
            response.put("showMoreOption", false);
            response.put("showScheduleOption", false);
            response.put("parentClass", "fw-ml-10 fw-mr-10 fw-mt-5");
        }

        response.put("ADS_REPORTS_SCHEDULE_POPUP", customComponents.get("ADS_REPORTS_SCHEDULE_POPUP"));
        response.put("ADS_REPORTS_FIELD_POPUP", customComponents.get("ADS_REPORTS_FIELD_POPUP"));
        if(!accessResource.isValidAction("DASHBOARD")){
			// Without the DASHBOARD action the pin option is turned off; otherwise the key is left
			// unset.
			response.put("showPinToDashboard",false);
		}
        return response;
    }

    public JSONObject getModifiedResponse(JSONObject reqJSONObject, DataObject dataObject, JSONObject response) throws Exception
    {
        return null;
    }
}
