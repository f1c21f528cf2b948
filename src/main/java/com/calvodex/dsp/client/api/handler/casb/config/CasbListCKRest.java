/*
 * Handles requests that change or read the CK certificate store through CKManager: deleting
 * entries by alias, downloading one entry, and calling restoreClientKeystore with false for
 * reimport or true for reset. The three handlers that change state share one flow. A demo server
 * is refused by throwing into the handler's own catch. The handler then builds a success or
 * failure alert JSON and writes a technician audit record of type DSP in a finally block. Only
 * after that is the JSON sent through CasbCommonRest. The download handler passes the response to
 * CKManager and writes no audit record.
 */
package com.calvodex.dsp.client.api.handler.casb.config;

import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditLog;
import com.calvodex.dsp.casb.component.config.ck.CKManager;
import com.calvodex.dsp.casb.constants.CasbMessages;
import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.casb.utils.TechnicianAuditUtils;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpTechnicianAuditBase;
import com.calvodex.dsp.client.api.handler.casb.CasbCommonRest;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.ServerUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state, so the one shared instance can serve every request.
 */
public class CasbListCKRest
{
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * Volatile so that a thread reading a non-null value in getInstance also sees the fully
     * constructed object.
     */
    private static volatile CasbListCKRest instance = null;

    /**
     * Double-checked locking: the lock is taken only while the instance is still null, and the
     * second null check stops two threads that both passed the first check from each creating an
     * instance.
     */
    public static CasbListCKRest getInstance()
    {
        if (instance == null)
        {
            synchronized (CasbListCKRest.class)
            {
                if (instance == null)
                {
                    instance = new CasbListCKRest();
                }
            }
        }
        return instance;
    }

    /**
     * Expects a JSON body with an "alias_list" array. A missing key, a non-array value or a
     * CKManager failure all end in the catch, which sends a failure alert instead of a success
     * alert.
     */
    public void deleteCertificateEntry(HttpServletRequest request, HttpServletResponse response)
    {
        LOGGER.log(Level.INFO, "Casb - CasbListCKRest - deleteCertificateEntry - start");

        JSONObject resultJson = new JSONObject();
        TechnicianAuditLog auditLog = new TechnicianAuditLog("Delete CK Settings", "Import Certificate", "Deletion");
        AdapterI18NBase rb = I18NUtils.getInstance();
        JSONArray aliasList = new JSONArray();
        String aliasListInUI = null;

        try
        {
            // Throwing here sends demo servers down the normal failure path, so they get a failure
            // alert and a failure audit entry like any other error.
            if (ServerUtils.isDemo())
            {
                throw new Exception("DEMO_BLOCKED");
            }

            JSONObject inputJson = CasbClientUtils.getJson(request);
            aliasList = inputJson.getJSONArray("alias_list");
            // Shortens long alias lists for the audit text: a 60-character JSON string keeps its
            // first 49 characters plus "...]", giving 53 characters. Strings of 50 characters or
            // fewer are kept whole.
            aliasListInUI = aliasList.toString().length() > 50 ? aliasList.toString().substring(0, 49)+"...]" : aliasList.toString();
            CKManager.getInstance().deleteCertEntry(aliasList);
            resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.deleted(rb));
            String auditMsg = rb.getString("dsp.cp.ck.delete_success", new String []{aliasListInUI } );
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Success");
        }
        catch (Exception ex)
        {
            // aliasListInUI is still null here when the failure comes before truncation, for
            // example in demo mode or when "alias_list" is missing. The failure message then gets
            // null as its argument.
            String auditMsg = rb.getString("dsp.cp.ck.delete_failure", new String []{aliasListInUI } );
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Failure");
            LOGGER.log(Level.INFO, "Casb - CasbListCKRest - deleteCertificateEntry - Exception : ", ex);
            resultJson = CasbClientUtils.getFailureAlertJSON(ex);
        }
        finally
        {
            // Running this in finally records the audit entry on both the success and the failure
            // path, and it happens before the response is written.
            TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request, AdapterCpTechnicianAuditBase.TechnicianAuditTypes.DSP);
        }

        CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());

        LOGGER.log(Level.INFO, "Casb - CasbListCKRest - deleteCertificateEntry - end");
    }

    /**
     * CKManager writes the file straight to the response. When it throws, this method only logs,
     * so no alert JSON is sent from here.
     */
    public void downloadCertificateEntry(HttpServletRequest request, HttpServletResponse response)
    {
        LOGGER.log(Level.INFO, "Casb - CasbListCKRest - downloadCertificateEntry - start");
        try
        {
            JSONObject inputJson = CasbClientUtils.getJson(request);
            // The "alias" value is read with get(...).toString(), so any JSON type is accepted as
            // text. A missing key throws and lands in the catch.
            CKManager.getInstance().downloadCertEntry(inputJson.get("alias").toString(), response);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.INFO, "Casb - downloadCertificateEntry - Exception : ", ex);
        }

        LOGGER.log(Level.INFO, "Casb - CasbListCKRest - downloadCertificateEntry - end");
    }

    /**
     * Same flow as the reset handler, except that restoreClientKeystore gets false and the
     * messages and audit keys are the restore ones.
     */
    public void reimportClientKeystore(HttpServletRequest request, HttpServletResponse response)
    {
        LOGGER.log(Level.INFO, "Casb - CasbListCKRest - reimportClientKeystore - start");

        JSONObject resultJson = new JSONObject();
        TechnicianAuditLog auditLog = new TechnicianAuditLog("Configuration Settings", "Reimport ClientKeystore", "Modification");
        AdapterI18NBase rb = I18NUtils.getInstance();

        try
        {
            if (ServerUtils.isDemo())
            {
                throw new Exception("DEMO_BLOCKED");
            }

            CKManager.getInstance().restoreClientKeystore(Boolean.FALSE);
            resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.reimport(rb));
            String auditMsg = rb.getString("dsp.cp.ck.restore_success");
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Success");
        }
        catch (Exception ex)
        {
            String auditMsg = rb.getString("dsp.cp.ck.restore_fail");
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Failure");
            LOGGER.log(Level.INFO, "Casb - reimportClientKeystore - Exception : ", ex);
            resultJson = CasbClientUtils.getFailureAlertJSON(ex);
        }
        finally
        {
            TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request, AdapterCpTechnicianAuditBase.TechnicianAuditTypes.DSP);
        }

        CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());

        LOGGER.log(Level.INFO, "Casb - CasbListCKRest - reimportClientKeystore - end");
    }


    /**
     * Same flow as the reimport handler, except that restoreClientKeystore gets true and the
     * messages and audit keys are the reset ones.
     */
    public void resetClientKeystore(HttpServletRequest request, HttpServletResponse response)
    {
        LOGGER.log(Level.INFO, "Casb - CasbListCKRest - resetClientKeystore - start");

        JSONObject resultJson = new JSONObject();
        TechnicianAuditLog auditLog = new TechnicianAuditLog("Configuration Settings", "Reset ClientKeystore", "Modification");
        AdapterI18NBase rb = I18NUtils.getInstance();

        try
        {
            if (ServerUtils.isDemo())
            {
                throw new Exception("DEMO_BLOCKED");
            }

            CKManager.getInstance().restoreClientKeystore(Boolean.TRUE);
            resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.reset(rb));
            String auditMsg = rb.getString("dsp.cp.ck.reset_success");
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Success");
        }
        catch (Exception ex)
        {
            String auditMsg = rb.getString("dsp.cp.ck.reset_fail");
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Failure");
            LOGGER.log(Level.INFO, "Casb - resetClientKeystore - Exception : ", ex);
            resultJson = CasbClientUtils.getFailureAlertJSON(ex);
        }
        finally
        {
            TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request, AdapterCpTechnicianAuditBase.TechnicianAuditTypes.DSP);
        }

        CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());

        LOGGER.log(Level.INFO, "Casb - CasbListCKRest - resetClientKeystore - end");
    }
}
