/*
 * Serves device-management requests as JSON. `execute` reads the "operation" parameter and picks
 * one branch. That branch gathers its inputs from request parameters or from a JSON "params"
 * string and passes them to a device, domain, workgroup or host handler, whose result becomes the
 * response body. The locale is resolved once before dispatch and is used both by the handlers and
 * to resolve the final status message. Every exception becomes a status on the same
 * `ResponseBuilder`, so the response JSON is written on every path and `execute` returns null;
 * callers share one instance obtained through `getInstance`.
 */
package com.calvodex.ela.webclient.ember.servlet.config.device;

import com.adventnet.la.util.ProductBundle;
import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.handlers.workgroup.WorkgroupHandler;
import com.calvodex.ela.server.dbsync.device.InheritedDeviceHandler;
import com.calvodex.ela.server.dbsync.domain.DomainSyncHandler;
import com.calvodex.ela.server.distributed.device.Log360DeviceManagementUtil;
import com.calvodex.ela.webclient.ember.common.constants.ResponseType;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class Log360DeviceManagementAction {

    /**
     * Declared volatile so that the double-checked locking in `getInstance` hands other threads a
     * fully constructed instance.
     */
    private static volatile Log360DeviceManagementAction instance = null;

    /**
     * Private, so the only way to get an instance is `getInstance`.
     */
    private Log360DeviceManagementAction() {
    }

    /**
     * The check outside the lock skips synchronization once the instance exists. The second check
     * inside the lock stops two threads that both saw null from each creating an instance.
     */
    public static Log360DeviceManagementAction getInstance() {
        if (instance == null) {
            synchronized (Log360DeviceManagementAction.class) {
                if (instance == null) {
                    instance = new Log360DeviceManagementAction();
                }
            }
        }
        return instance;
    }

    /**
     * Dispatches on the "operation" parameter, compared case-insensitively. An operation that
     * matches no branch leaves the builder with neither a response nor a status, and it is still
     * written. A missing operation parameter makes the first comparison throw, which ends in the
     * generic catch with status 7427.
     */
    public String execute(HttpServletRequest request, HttpServletResponse response) {
        response.setContentType(ResponseType.APPLICATIONJSON.getResponseType());
        // Resolved before the try block so that the catch paths and the final `resolveStatusMsg`
        // both have a locale.
        Locale locale = getLocaleFromLog360Params(request);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            String operation = request.getParameter("operation");
            if (operation.equalsIgnoreCase("getAllocatedDevices")) {
                // "params" must hold a JSON object. searchQuery and selectedStatusFilter are
                // required, because `getJSONObject` and `getJSONArray` throw when they are absent.
                // The other keys have defaults: categoryName null, categoryType "ALL", STARTFROM
                // 1, LIMIT 25. For example, {"searchQuery":{},"selectedStatusFilter":[]} asks for
                // rows 1 to 25 of all category types.
                JSONObject params = new JSONObject(request.getParameter("params"));
                String categoryName = params.optString("categoryName", null);
                String categoryType = params.optString("categoryType", "ALL");
                long startFrom = params.optLong("STARTFROM", 1L);
                long limit = params.optLong("LIMIT", 25L);
                JSONObject searchQuery = params.getJSONObject("searchQuery");
                JSONArray selStatusFilter = params.getJSONArray("selectedStatusFilter");
                // The device category is always the Windows category name, whatever categoryType
                // says.
                responseBuilder.setResponse(Log360DeviceManagementUtil.getDeviceManagementInstance()
                    .getAllocatedDevices(categoryName, categoryType, searchQuery, selStatusFilter, locale,
                        DeviceCategory.WINDOWS.getCategoryName(), startFrom, limit));
            } else if (operation.equalsIgnoreCase("getAllocatedDeviceStatusList")) {
                responseBuilder.setResponse(new JSONObject().put(
                    "statusList",
                    Log360DeviceManagementUtil.getDeviceManagementInstance()
                        .getStatusFilterJSON(ProductBundle.getInstance(), locale)
                ));
            } else if (operation.equalsIgnoreCase("addDevices")) {
                String categoryName = request.getParameter("categoryName");
                // componentId must parse as a long. A missing or non-numeric value throws before
                // any device is touched and is answered with 7427.
                Long cId = Long.parseLong(request.getParameter("componentId"));
                String categoryType = request.getParameter("categoryType");
                JSONArray deviceArr = new JSONArray(request.getParameter("deviceIds"));
                // A categoryType of "DOMAIN" (in any case) resolves the id through the domain sync
                // handler; every other value is treated as a workgroup name. Both lookups are
                // keyed by category name and componentId.
                Long categoryId = categoryType.equalsIgnoreCase("DOMAIN") ?
                    DomainSyncHandler.getUniqueASDomainId(cId,categoryName) : WorkgroupHandler.getWorkgroupId(categoryName, cId);
                Integer deviceSourceId = Integer.valueOf(request.getParameter("deviceSourceId"));
                responseBuilder.setResponse(Log360DeviceManagementUtil.getDeviceManagementInstance()
                    .addDevices(categoryType, categoryId, categoryName, JSONUtil.toStringArray(deviceArr), deviceSourceId, cId, locale));
            } else if (operation.equalsIgnoreCase("getComponentDetails")) {
                String compOperation = request.getParameter("comp_operation");
                String compIdStr = request.getParameter("component_id");
                // A component_id that is absent or is the literal text "null" in any case becomes
                // -1; otherwise it must parse as a long. Example: "null" gives -1 and "12" gives
                // 12.
                Long compId = compIdStr != null && !compIdStr.equalsIgnoreCase("null")  ? Long.parseLong(compIdStr) : -1L;
                responseBuilder.setResponse(Log360DeviceManagementUtil.getDeviceManagementInstance().getServerDetails(compId, compOperation, locale));
            } else if(operation.equalsIgnoreCase("getDuplicateDevices")) {
                JSONObject params = new JSONObject(request.getParameter("params"));
                String categoryName = params.optString("categoryName");
                String categoryType = params.optString("categoryType", "ALL");
                // deviceId is required. categoryName defaults to an empty string here, unlike
                // getAllocatedDevices, where it defaults to null. An absent DATE_FORMAT is passed
                // on as null.
                Long deviceId = params.getLong("deviceId");
                JSONObject dateFormat= params.optJSONObject("DATE_FORMAT");
                responseBuilder.setResponse(HostDBHandler.getDuplicateDeviceDetails(categoryName,categoryType,deviceId,DeviceCategory.WINDOWS.getCategoryName(),dateFormat));
            } else if (operation.equalsIgnoreCase("deleteDevice")) {
                JSONObject params = new JSONObject(request.getParameter("params"));
                responseBuilder.setResponse(Log360DeviceManagementUtil.getDeviceManagementInstance().deleteDevice(params, ProductBundle.getInstance().getBundle(locale), locale));
            } else if (operation.equalsIgnoreCase("updateInheritedDeviceSyncSettings")) {
                // "enableSync" must be present and boolean; the handler's result is echoed under
                // IS_SUCCESS.
                responseBuilder.setResponse(new JSONObject().put("IS_SUCCESS",
                    InheritedDeviceHandler.updateInheritedDeviceSyncSettings(new JSONObject(request.getParameter("params")).getBoolean("enableSync"))));
            } else if (operation.equalsIgnoreCase("getInheritedDeviceSyncSettings")) {
                responseBuilder.setResponse(new JSONObject().put("IS_ENABLED",
                    InheritedDeviceHandler.getInheritedDeviceSyncStatus()));
            } else if (operation.equalsIgnoreCase("retryAddDevice")) {
                responseBuilder.setResponse(Log360DeviceManagementUtil.getDeviceManagementInstance().retryAddDevice(Long.parseLong(request.getParameter("deviceId")), locale));
            } else if (operation.equalsIgnoreCase("getDomainData")) {
                responseBuilder.setResponse(new JSONObject().put("domains",
                    Log360DeviceManagementUtil.getDeviceManagementInstance().getDomainNames()));
            }
        } catch (BaseStatusCode ex) {
            // A `BaseStatusCode` thrown by a handler keeps its own specific code; any other
            // exception collapses to 7427 below.
            responseBuilder.setStatus(ex);
            ex.printStackTrace();
        } catch (Exception ex) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            ex.printStackTrace();
        }
        // Runs on every path, so the status is always localized before the body is written.
        CommonUtil.setResponseJSON(response, responseBuilder.resolveStatusMsg(locale).getResponse());
        return null;
    }

    /**
     * Locale precedence is: an explicit "locale" parameter, then whatever `I18NUtil` derives from
     * the request, then the `I18NUtil` default if the earlier steps gave null. If a lookup throws,
     * the method keeps whatever value it held at that point, starting from the container's request
     * locale.
     */
    private Locale getLocaleFromLog360Params(HttpServletRequest request) {
        Locale locale = request.getLocale();
        try{
            if(request.getParameter("locale") != null){
                locale = I18NUtil.getLocale(request.getParameter("locale"));
            }
            else{
                locale = I18NUtil.getLocale(request);
            }
            if(locale == null){
                locale = I18NUtil.getDefaultLocale();
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return locale;
    }
}
