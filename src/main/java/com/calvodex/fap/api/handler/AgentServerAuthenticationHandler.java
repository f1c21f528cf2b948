/*
 * Serves agent-related admin requests: returning or regenerating the agent installation key,
 * saving a new one, and answering agent liveness checks. Each handler builds a JSON object and
 * writes it through JsonResponse. Keys cross the wire only in the form AesBase64Wrapper produces
 * with AgentServerAuthentication.passkey, both when sent and when received. The handler is a
 * single shared instance reached through getInstance.
 */
package com.calvodex.fap.api.handler;

import com.calvodex.dsp.framework.agent.authentication.AesBase64Wrapper;
import com.calvodex.dsp.framework.agent.authentication.AgentServerAuthentication;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AgentServerAuthenticationHandler
{
    static private Logger logger = Logger.getLogger(AgentServerAuthenticationHandler.class.getName());
    /**
     * Assigned when the class loads, so getInstance normally returns it at once; volatile lets the
     * double-checked locking there publish a fully built object.
     */
    private static volatile AgentServerAuthenticationHandler instance = new AgentServerAuthenticationHandler();

    private
    AgentServerAuthenticationHandler()
    {
    }

    public static
    AgentServerAuthenticationHandler getInstance()
    {
        if (instance == null)
        {
            synchronized (AgentServerAuthenticationHandler.class)
            {
                if (instance == null)
                {
                    instance = new AgentServerAuthenticationHandler();
                }
            }
        }

        return instance;
    }

    public
    void getAgentConfiguration(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            JSONObject returnJsonObject = new JSONObject();
            String AgentInstallationKey = AgentServerAuthentication.getInstance().getAgentInstallationKey();
            // The key is sent encrypted with the shared passkey and encoded, the same form
            // setAgentConfiguration decodes.
            returnJsonObject.put("AgentInstallationKey", AesBase64Wrapper.getInstance().encryptAndEncode(AgentInstallationKey, AgentServerAuthentication.passkey));
            JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
        }
        catch (Exception e)
        {
            // On failure no JSON body is written for this request.
            logger.log(Level.SEVERE, "Cannot getAgentConfiguration handler", e);
        }
    }

    public
    void generateAgentInstallationKey(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            JSONObject returnJsonObject = new JSONObject();
            String AgentInstallationKey = AgentServerAuthentication.getInstance().generateKey();
            // The reply uses the same encrypted form as getAgentConfiguration.
            returnJsonObject.put("AgentInstallationKey", AesBase64Wrapper.getInstance().encryptAndEncode(AgentInstallationKey, AgentServerAuthentication.passkey));
            JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Cannot generateAgentInstallationKey handler", e);
        }
    }

    public
    void setAgentConfiguration(HttpServletRequest request, HttpServletResponse response)
    {
        // Created before the try so the catch can still report savedStatus false and the single
        // send at the end always has an object to write.
        JSONObject returnJsonObject = new JSONObject();
        try
        {
            String AgentInstallationKey = request.getParameter("AgentInstallationKey");
            // The parameter must arrive in the encrypted form the get and generate handlers send;
            // if this or any later step throws, the catch reports savedStatus false.
            AgentInstallationKey = AesBase64Wrapper.getInstance().decodeAndDecrypt(AgentInstallationKey, AgentServerAuthentication.passkey);

            boolean savedStatus = AgentServerAuthentication.getInstance().setAgentInstallationKey(AgentInstallationKey);
            returnJsonObject.put("savedStatus", savedStatus);
            // The audit entry is written after the save whether savedStatus came back true or
            // false.
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.ADMIN_MODULE, InternalAuditing.SEVERITY_ATTENTION, TechnicianActionsConstants.UPDATE, "fap.admin.administration.agent_settings.new_AgentInstallationKey_audit", null, null, null, null, "DATASECURITY PLUS", request);
        }
        catch (Exception e)
        {
            // This overwrites any value put earlier, so if the save succeeded but the audit call
            // threw, the reply still says false.
            returnJsonObject.put("savedStatus", false);
            logger.log(Level.SEVERE, "Cannot setAgentConfiguration handler", e);
        }
        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
    }

    public
    void isCommunicationAlive(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject returnJsonObject = new JSONObject();
        try
        {
            String serverName = request.getHeader("AgentName");
            String domainName = request.getHeader("DomainName");
            // Agents may send the header values as encoded byte strings
            if (Boolean.parseBoolean(request.getHeader("isEncoded")))
            {
                serverName = APIUtil.getInstance().bytesStringToValueString(serverName);
                domainName = APIUtil.getInstance().bytesStringToValueString(domainName);
            }
            // The name and domain are echoed back so the agent can check what the server read.
            returnJsonObject.put("AgentName", serverName);
            returnJsonObject.put("DomainName", domainName);
            // Status 200 is set only when every step above succeeds; otherwise the status is left
            // as it was.
            response.setStatus(HttpServletResponse.SC_OK);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Cannot isCommunicationAlive handler", e);
        }
        // Sent outside the try, so a reply always goes out, even an empty {} when decoding fails
        // before anything is put.
        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
    }
}
