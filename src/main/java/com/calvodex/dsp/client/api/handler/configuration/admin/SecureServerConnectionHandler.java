/*
 * Handles administrator requests that test and save secure-server and NAT connection settings,
 * delegating to the SecureServerConnectionSettings and NATConnectionSettings singletons. Each
 * method parses DATA_OBJECT where it needs input, forwards it, and sends the returned map back as
 * a JSON string. The two save methods also write an internal audit entry whose severity follows
 * the map's ERROR flag. Exceptions are caught and logged, and no response is sent after one.
 */
package com.calvodex.dsp.client.api.handler.configuration.admin;

import com.calvodex.dsp.framework.component.admin.connection.nat.NATConnectionSettings;
import com.calvodex.dsp.framework.component.admin.connection.secureServer.SecureServerConnectionSettings;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SecureServerConnectionHandler
{
    private static final Logger LOGGER = Logger.getLogger("AdminLogger");
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * handler.
     */
    private static volatile SecureServerConnectionHandler instance = null;

    public static SecureServerConnectionHandler getInstance()
    {
        if (instance == null)
        {
            synchronized (SecureServerConnectionHandler.class)
            {
                if (instance == null)
                {
                    instance = new SecureServerConnectionHandler();
                }
            }
        }
        return instance;
    }
  
    /**
     * Reads no request parameters; the status check runs against the settings
     * SecureServerConnectionSettings already holds.
     */
    public void testSecureServerSettings(HttpServletRequest request, HttpServletResponse response) throws Exception
    {  
        LOGGER.log(Level.INFO, "Test SecureServer Settings Started");
        try
        {   
            HashMap testSecureServer_dataMap = SecureServerConnectionSettings.getInstance().checkStatusForSecureServer();
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(testSecureServer_dataMap));
        } 
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception : ", ex); 
        }
        LOGGER.log(Level.INFO, "Test SecureServer Settings Finished");
    }
    
    public void testNATSettings(HttpServletRequest request, HttpServletResponse response)
    {
        LOGGER.log(Level.INFO, "Test NAT Settings Started");
        try
        {           
            // A missing or malformed DATA_OBJECT throws here, so no test runs and only the log
            // records it.
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            HashMap testNAT_dataMap = NATConnectionSettings.getInstance().testNATSettings(jsonData);
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(testNAT_dataMap));
        }
        catch (Exception se)
        {
            LOGGER.log(Level.SEVERE, "Exception while Test NAT Settings : ", se);
        }
        LOGGER.log(Level.INFO, "Test NAT Settings Finished");
    }
   
    public void saveNATSettings(HttpServletRequest request, HttpServletResponse response)
    {
        LOGGER.log(Level.INFO, "Save NAT Settings Started");
        try
        {
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            HashMap saveNAT_dataMap = NATConnectionSettings.getInstance().saveNATSettings(jsonData);
            // ERROR must be present and boolean; a missing key fails on unboxing, which the catch
            // logs without auditing or responding.
            if((boolean)saveNAT_dataMap.get("ERROR"))
            {
                // On error the map's MESSAGE is used as the audit message, so the failure reason
                // is recorded in place of a fixed message key.
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, (String)saveNAT_dataMap.get("MESSAGE"), null, null, null, null, "DATASECURITY PLUS", request);
            }
            else
            {
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.Admin.Successfully_Configured_NAT_Settings", null, null, null, null, "DATASECURITY PLUS", request);
            }
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(saveNAT_dataMap));
        }
        catch (Exception se)
        {
            LOGGER.log(Level.SEVERE, "Exception while Test NAT Settings : ", se);
        }
        LOGGER.log(Level.INFO, "Save NAT Settings Finished");
    }
    
    public void saveSecureServerSettings(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        LOGGER.log(Level.INFO, "Save NAT Settings Started");
        try
        {
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            HashMap saveSecureServer_dataMap = SecureServerConnectionSettings.getInstance().saveSecureServerSettings(jsonData);
            // Same rule as the NAT save: ERROR decides between a critical entry carrying MESSAGE
            // and an attention entry with the fixed success key.
            if((boolean)saveSecureServer_dataMap.get("ERROR"))
            {
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, (String)saveSecureServer_dataMap.get("MESSAGE"), null, null, null, null, "DATASECURITY PLUS", request);
            }
            else
            {
                InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.Admin.Successfully_Configured_SecureServer_Settings", null, null, null, null, "DATASECURITY PLUS", request);
            }
            // The map is sent after auditing, so if the audit call throws, the client receives
            // nothing.
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(saveSecureServer_dataMap));
        }
        catch (Exception se)
        {
            LOGGER.log(Level.SEVERE, "Exception while Test NAT Settings : ", se);
        }
        LOGGER.log(Level.INFO, "Save Secure Server Settings Finished");
    }
}
