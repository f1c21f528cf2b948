/*
 * Checks whether the credentials in a request can reach a remote IIS host, through WMI, through an
 * SMB folder probe on the admin share, or both, depending on three request flags. Results are
 * written as WMI_STATUS_CODE and SMB_STATUS_CODE in a JSON object that becomes the response body,
 * and the response status is set along the way.
 */
package com.calvodex.ela.server.application.webserver.iis;

import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.application.webserver.iis.constants.IISApplicationConstants;
import com.calvodex.ela.server.common.smb.SMBObject;
import com.calvodex.itsf.common.credential.HostCredential;
import com.calvodex.itsf.common.credential.HostCredentialHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyIISLogin
{


    /**
     * The WMI check writes its status into the same response that the SMB branch later overwrites,
     * so the final status comes from the last check that ran.
     */
    public static void verfiyLogin(JSONObject reqJsonObject, ResponseBuilder response) throws JSONException
    {

        HostCredentialHandler credentialHandler = new HostCredentialHandler();
        HostCredential credential = (HostCredential) credentialHandler.getCustomCredential(reqJsonObject);
        credential.resolveDomainAndUserName();
        // If resolution leaves no domain, the machine name is used as the domain.
        if (credential.getDomain() == null)
        {
            credential.setDomain(credential.getMachineName());
        }
        String deviceName = credential.getMachineName();
        // optBoolean yields false for any missing key, so a request without these flags goes
        // straight to the SMB probe alone.
        boolean is_wmi_enable = reqJsonObject.optBoolean("IS_WMI_AUTHENTICATION");
        boolean isWmiAuthType = reqJsonObject.optBoolean("ISLOCAL_AUTH");
        boolean wmiCred = reqJsonObject.optBoolean("SEP_CRED");

        JSONObject res = new JSONObject();
        try
        {
            // Only when all three flags are true is WMI the sole check; SMB is skipped, and the
            // response keeps whatever status the WMI check set.
            if (isWmiAuthType && is_wmi_enable && wmiCred)
            {
                CommonUtil.wmiauthenticationcheck(credential, response, deviceName);
                res.put("WMI_STATUS_CODE", response.getResponseJson().optString("STATUS_CODE"));
            }
            else
            {
                // WMI is on but no separate credential is given, so WMI runs first and the SMB
                // probe still follows with the same credential.
                if (is_wmi_enable && !wmiCred)
                {
                    CommonUtil.wmiauthenticationcheck(credential, response, deviceName);
                    res.put("WMI_STATUS_CODE", response.getResponseJson().optString("STATUS_CODE"));
                }
                SMBObject smbObject = new SMBObject(credential);
                // Whether the inetsrv folder exists under ADMIN$ is used as the test of SMB
                // access.
                boolean isDriveExists = smbObject.isFolderExists(IISApplicationConstants.VERIFY_LOGIN_DIRECTORY);
                smbObject.close();
                if (isDriveExists)
                {
                    // The same code is written into the JSON and into the response status, 0 here
                    // and 7426 in the else branch.
                    res.put("SMB_STATUS_CODE", Long.valueOf(0L));
                    response.setStatus(BaseStatusCode.getBaseStatusCode(0));
                }
                else
                {
                    res.put("SMB_STATUS_CODE", Long.valueOf(7426L));
                    response.setStatus(BaseStatusCode.getBaseStatusCode(7426));
                }
            }
            response.setResponse(res);
        }
        catch (Exception e)
        {
            // Any exception sets status 7426 with an empty SMB_STATUS_CODE, while a
            // WMI_STATUS_CODE that was already added stays in the body.
            response.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            res.put("SMB_STATUS_CODE", "");
            response.setResponse(res);
        }
    }
}
