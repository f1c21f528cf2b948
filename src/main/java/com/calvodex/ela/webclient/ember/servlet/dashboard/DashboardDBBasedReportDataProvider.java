/*
 * Gathers the context a database-backed report widget needs and hands it to
 * DashboardUtils.populateWidgetDetails. It looks the widget up in DashboardWidgetsCache and then
 * adds to the caller's jsonObject the user id, locale, time zone, admin flag, important-event
 * session attributes and the devices the user may see. An unknown widget returns null and clears
 * isDataAvailable. Other failures are logged, and the partly filled object is returned.
 */
package com.calvodex.ela.webclient.ember.servlet.dashboard;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.la.LaUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.sa.server.util.CommonUtil;
import com.adventnet.sa.webclient.util.DashboardUtil;
import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.dashboard.DashboardUtils;
import com.calvodex.ela.server.dashboard.DashboardWidgetsCache;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DashboardDBBasedReportDataProvider implements ComponentDataProvider{

    private static final Logger LOGGER = Logger.getLogger(DashboardDBBasedReportDataProvider.class.getName());
    private boolean isDataAvailable = true;

    @Override
    public boolean isDataAvailable() {
        return this.isDataAvailable;
    }

    @Override
    public JSONObject getDataModel(HttpServletRequest httpServletRequest, JSONObject jsonObject) {
        try{
            Long widgetId = jsonObject.getLong("componentId");
            DataObject widgetDetails = DashboardWidgetsCache.getWidgetDetails(widgetId);
            jsonObject.put("WIDGET_ID", widgetId);
            // Callers must handle a null return, which happens only when the widget id is not in
            // the cache.
            if(widgetDetails == null){
                this.isDataAvailable = false;
                return null;
            }
            Credential credential = (Credential)httpServletRequest.getSession().getAttribute("com.adventnet.authentication.Credential");
            // Falls back to the credential from AuthUtil when the session holds none.
            credential = credential == null? AuthUtil.getUserCredential():credential;
            Long userId = credential.getUserId();
            Locale locale = credential.getUserLocale();
            TimeZone timeZone =  CommonUtil.getTimezoneFromOffset((String)httpServletRequest.getSession().getAttribute("clientTimeZoneID"));
            jsonObject.put("IS_ADMIN",TechnicianUtil.isAdministrator(userId));
            jsonObject.put("TIME_ZONE", timeZone);
            jsonObject.put("LOCALE",locale);
            jsonObject.put("USER_ID",userId);
            // Called for its effect on the session; the three attributes copied next are read only
            // after this call.
            DashboardUtil.getInstance().getSelectedImportantEvent(userId,httpServletRequest);
            jsonObject.put("IENAMES",httpServletRequest.getSession().getAttribute("IENAMES"));
            jsonObject.put("Comp_SysLog_IEs",httpServletRequest.getSession().getAttribute("Comp_SysLog_IEs"));
            jsonObject.put("Comp_EvtLog_IEs",httpServletRequest.getSession().getAttribute("Comp_EvtLog_IEs"));

            UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(userId);
            boolean hasCompleteAccess = userAccessResource.checkItHasFullDataAccess();
            // Users with full data access get the HOSTID entry of LaUtil's access map. Others get
            // their own set of allowed device ids.
            if (hasCompleteAccess) {
                Map<String, Collection<?>> accessMap = LaUtil.getAccessMap(userId);
                jsonObject.put("ALLOWED_DEVICES", accessMap.get("HOSTID"));
            } else {
                Set<Long> allowedHostIds = userAccessResource.getAllAllowedDevices();
                jsonObject.put("ALLOWED_DEVICES", allowedHostIds);
            }
            jsonObject.put("FULL_DATA_ACCESS", hasCompleteAccess);
            // Runs last, because it receives jsonObject with all the context added above.
            DashboardUtils.populateWidgetDetails(jsonObject, widgetDetails);
            // get throws when "type" is absent after population. That is caught below without
            // clearing isDataAvailable.
            jsonObject.put("GRAPH_TYPE",jsonObject.get("type"));
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception occurred while getting dashboard data - {0}",e.getMessage());
            e.printStackTrace();
        }
        return jsonObject;
    }
}
