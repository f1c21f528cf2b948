/*
 * Wraps the technician-audit servlet filter so that audit steps around a request never break it:
 * each entry point catches and logs its own exceptions. The pre step may swap in the response
 * returned by the filter. The post step records an access-denied audit entry for 401 and 403
 * responses and otherwise lets the filter run its post action. addDefaultLogEntries fills an audit
 * record with the current user's and client's details.
 */
package com.calvodex.ela.server.technician.audit.handler;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditHandler;
import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditLog;
import com.calvodex.ads.fw.common.technicianaudit.filter.RequestParserUtils;
import com.calvodex.ads.fw.common.technicianaudit.filter.TechnicianAuditFilter;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.common.data.conversion.transformers.GeoLocationTransformer;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ELATechnicianAuditRequestHandler {

    private static final Logger LOGGER = Logger.getLogger(ELATechnicianAuditRequestHandler.class.getName());

    /**
     * Returns the filter's response when it supplies one; with a null filter or an exception, the
     * response passed in is returned unchanged.
     */
    public static ServletResponse handlePreFilter(ServletRequest servletRequest, ServletResponse servletResponse, TechnicianAuditFilter technicianAuditFilter)
    {
        try
        {
            if(technicianAuditFilter != null)
            {
                servletResponse = technicianAuditFilter.doPreAction(servletRequest, servletResponse);
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Error occurred while performing Technician audit prehandling", ex);
        }
        return servletResponse;
    }

    public static void handlePostFilter(ServletRequest servletRequest, ServletResponse servletResponse, TechnicianAuditFilter technicianAuditFilter)
    {
        try
        {
            if(technicianAuditFilter != null)
            {
                // These casts expect an HTTP request and response; any other type throws
                // ClassCastException, which the catch below logs.
                HttpServletRequest httpServletRequest = (HttpServletRequest)servletRequest;
                HttpServletResponse httpServletResponse = (HttpServletResponse)servletResponse;

                int status = httpServletResponse.getStatus();
                // Rejected requests are audited here, marked as access denied, instead of going
                // through doPostAction.
                if (status == 401 || status == 403) {
                    handleUnauthorisedRequest(httpServletRequest);
                }
                else {
                    technicianAuditFilter.doPostAction(httpServletRequest, httpServletResponse);
                }
        }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Error occurred while performing Technician audit posthandling", ex);
        }
    }

    public static void handleUnauthorisedRequest(HttpServletRequest request)
    {
        JSONObject auditJson = RequestParserUtils.getAuditOperation(request);
        // Requests for which no audit operation is parsed produce no log entry at all.
        if(auditJson != null)
        {
            TechnicianAuditLog auditLog = TechnicianAuditFilter.formAuditLog(auditJson);
            // The entry is indexed, and handlePostAudit then called, only when handlePreAudit
            // returns true.
            if (TechnicianAuditHandler.handlePreAudit())
            {
                auditLog.setStatus("Access Denied");
                // The message is stored as a resource key, not as resolved text.
                auditLog.setMessage("ads.technician_audit.message.access_denied");
                TechnicianAuditHandler.indexAuditLog(request, TechnicianAuditHandler.getAuditLog(auditLog));
                TechnicianAuditHandler.handlePostAudit();
            }
        }
    }

    public static void addDefaultLogEntries(JSONObject auditLog, HttpServletRequest servletRequest)
    {
        Long userId = UserHandler.getUserId();

        // User fields are added only when a current user id exists, and a failure getting the
        // display name leaves USERNAME out while keeping the other fields.
        if (userId != null)
        {
            auditLog.put("USERID", userId);
            auditLog.put("LOCALE", AuthUtil.getUserCredential().getUserLocale().getDisplayName());

            try
            {
                auditLog.put("USERNAME", UserHandler.getUserDisplayName());
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.WARNING, "Error occurred while adding User Name to auditLog", ex);
            }
        }

        if (servletRequest != null)
        {
            String ipAddress = servletRequest.getRemoteAddr();
            String countryName = null;

            GeoLocationTransformer ipTransformer = AlertUtil.getGeoLocTransformer();
            Object transformedValue = ipTransformer.transform(ipAddress, null, null);
            if (transformedValue != null)
            {
                countryName = transformedValue.toString();
            }
            // org.json removes a key whose put value is null, so COUNTRY is absent when the geo
            // lookup yields nothing, as is USER_AGENT when the header is missing.
            auditLog.put("IPADDRESS", ipAddress);
            auditLog.put("COUNTRY", countryName);
            auditLog.put("USER_AGENT", servletRequest.getHeader("user-agent"));
        }
    }
}
