/*
 * Routes administrator requests about SSL connection settings, encryption, certificates, CSRs and
 * proxy settings to the SSLConnectionSettings singleton. Most methods read JSON text from a
 * request parameter, pass the parsed object on, and send back the returned map after APIUtil turns
 * it into a JSON string. Every method catches its exceptions and only logs them; the map-returning
 * methods then send nothing, while generateCSR and applySelfSignedCertificate still send an empty
 * JSON object. addNewCertificate and downloadCSR hand the response itself to SSLConnectionSettings
 * to write.
 */
package com.calvodex.dsp.client.api.handler.configuration.admin;

import com.calvodex.dsp.framework.component.admin.sslconnection.SSLConnectionSettings;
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

public class SSLConnectionHandler
{

    private static final Logger LOGGER = Logger.getLogger("AdminLogger");
    /**
     * Lazily created shared handler; volatile makes sure a thread that sees it non-null after the
     * unlocked check also sees a fully constructed object.
     */
    private static volatile SSLConnectionHandler instance = null;

    /**
     * Double-checked locking: the first check skips the lock once the instance exists, and the
     * second check inside the lock stops two racing first callers from each building one.
     */
    public static SSLConnectionHandler getInstance()
    {
        if (instance == null)
        {
            synchronized (SSLConnectionHandler.class)
            {
                if (instance == null)
                {
                    instance = new SSLConnectionHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Takes no request parameters; the settings map from SSLConnectionSettings is serialised and
     * sent as is.
     */
    public void getConnectionSettings(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            HashMap<Object, Object> usersMap = SSLConnectionSettings.getInstance().getConnectionSettings();
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(usersMap));
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception : ", ex);

        }
    }

    /**
     * Same flow as getConnectionSettings, but uses the settings variant that SSLConnectionSettings
     * builds for agent installation.
     */
    public void getConnectionSettingsForAgentInstall(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            HashMap<Object, Object> usersMap = SSLConnectionSettings.getInstance().getConnectionSettingsForAgentInstall();
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(usersMap));
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception : ", ex);

        }
    }

    public void saveConnectionSettings(HttpServletRequest request, HttpServletResponse response)
    {
        LOGGER.log(Level.INFO, "Save Connection Settings Started");
        try
        {
            // A missing or malformed CONNECTION_PARAMS value makes this throw, so nothing is saved
            // or sent and only the log records it.
            JSONObject jsonData = new JSONObject(request.getParameter("CONNECTION_PARAMS"));
            HashMap<Object, Object> dataMap = SSLConnectionSettings.getInstance().saveConnectionSettings(jsonData, request);
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(dataMap));
        }
        catch (Exception se)
        {
            LOGGER.log(Level.SEVERE, "Exception : ", se);
        }
        LOGGER.log(Level.INFO, "Save Connection Settings Finished");
    }

    /**
     * TYPE is passed through unchecked, so it may be null; DATA_OBJECT must hold valid JSON or the
     * call is skipped and the error logged.
     */
    public void updateEncrypt(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            String type = request.getParameter("TYPE");
            JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
            HashMap<Object, Object> dataMap = SSLConnectionSettings.getInstance().updateEncrypt(type, jsonData, request);
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(dataMap));
        }
        catch (Exception se)
        {
            LOGGER.log(Level.SEVERE, "Exception : ", se);
        }
    }

    public void addNewCertificate(HttpServletRequest request, HttpServletResponse response)
    {
        LOGGER.log(Level.INFO, "Add New Certificate Started");
        try
        {
            // SSLConnectionSettings writes the reply into the response itself, so this method
            // sends nothing of its own.
            SSLConnectionSettings.getInstance().addNewCertificate(request, response);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception : ", e);
        }
    }

    public void generateCSR(HttpServletRequest request, HttpServletResponse response)
    {
        LOGGER.log(Level.INFO, "Generate CSR Started");
        // Starts as an empty object so that, if generation throws, the client still receives "{}"
        // rather than no reply.
        JSONObject responseJSON = new JSONObject();
        try
        {
            responseJSON = SSLConnectionSettings.getInstance().generateCSR(request);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception : ", e);
        }
        JsonResponse.getInstance().sendResponse(response, responseJSON.toString());
    }

    public void downloadCSR(HttpServletRequest request, HttpServletResponse response)
    {
        LOGGER.log(Level.INFO, "Download CSR Started");
        // Stays true only when the download call returns normally, so exactly one audit entry is
        // written: critical on failure, attention on success.
        boolean flag = true;
        try
        {
            SSLConnectionSettings.getInstance().downloadCSR(request, response);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "CSR Download Failed : ", e);
            flag = false;
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE_FAIL, "dsp.audit.SSLTools.csr_download_failed", null, null, null, null, "DATASECURITY PLUS", request);
        }
        if (flag)
        {
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "dsp.audit.SSLTools.csr_download_success", null, null, null, null, "DATASECURITY PLUS", request);
        }
        LOGGER.log(Level.INFO, "Download CSR Finished");
    }

    public void applySelfSignedCertificate(HttpServletRequest request, HttpServletResponse response)
    {
        LOGGER.log(Level.INFO, "Apply Self-Signed Certificate Started");
        // Same fallback as generateCSR: a failure leaves this empty and "{}" is sent.
        JSONObject responseJSON = new JSONObject();
        try
        {
            responseJSON = SSLConnectionSettings.getInstance().applySelfSignedCertificate(request);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception : ", e);
        }
        JsonResponse.getInstance().sendResponse(response, responseJSON.toString());
    }

    public void saveProxySettings(HttpServletRequest request, HttpServletResponse response)
    {
        LOGGER.log(Level.INFO, "saveProxySettings :: Save Proxy Settings Started");
        try
        {
            JSONObject params = new JSONObject(request.getParameter("PARAMS"));
            JSONObject proxySettings = params.getJSONObject("PROXY_PARAMS");
            // Read before the branch, so a missing or non-boolean isUpdate fails the whole request
            // even when the proxy is being reset.
            Boolean isUpdate = params.getBoolean("isUpdate");
            HashMap<Object, Object> dataMap;
            // For example, PARAMS {"PROXY_PARAMS":{"IS_PROXY_CONFIGURED":false},"isUpdate":true}
            // takes the reset path, where isUpdate and the other proxy fields are not used.
            if (proxySettings.getBoolean("IS_PROXY_CONFIGURED"))
            {
                dataMap = SSLConnectionSettings.getInstance().saveProxySettings(proxySettings, isUpdate, request);
            }
            else
            {
                dataMap = SSLConnectionSettings.getInstance().resetProxySettings(request);
            }
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(dataMap));
        }
        catch (Exception se)
        {
            LOGGER.log(Level.SEVERE, "saveProxySettings :: Exception : ", se);
        }
        LOGGER.log(Level.INFO, "saveProxySettings :: Save Proxy Settings Finished");
    }

}
