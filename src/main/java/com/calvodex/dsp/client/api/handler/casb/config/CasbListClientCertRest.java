/*
 * Handles client certificate requests through CCManager: a multipart upload that adds a
 * certificate entry, deletion by alias list, and download of one certificate with a password.
 * Audit records of type BOTH are written in finally blocks. The upload can write a second record
 * when CCManager reports an imported CA certificate through a list passed into the call. The
 * upload answers with an HTML script that hands the status JSON to a field in the parent window,
 * and it treats two issuer-CA message prefixes as lookup results rather than errors. Deletion
 * answers with alert JSON through CasbCommonRest, and download writes to the response through
 * CCManager.
 */
package com.calvodex.dsp.client.api.handler.casb.config;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditLog;
import com.calvodex.dsp.casb.component.config.cc.CCManager;
import com.calvodex.dsp.casb.constants.CasbMessages;
import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.utils.TechnicianAuditUtils;
import com.calvodex.dsp.casb.zcp.impl.base.AdapterCpTechnicianAuditBase;
import com.calvodex.dsp.client.api.handler.casb.CasbCommonRest;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from the shared instance, so one object serves all requests.
 */
public class CasbListClientCertRest
{
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    private static volatile CasbListClientCertRest instance = null;

    /**
     * Double-checked locking on the volatile field, so at most one instance is built even when
     * first calls happen at the same time.
     */
    public static CasbListClientCertRest getInstance()
    {
        if (instance == null)
        {
            synchronized (CasbListClientCertRest.class)
            {
                if (instance == null)
                {
                    instance = new CasbListClientCertRest();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the multipart fields "wg-clientcert" (required), "wg-cacert-manual" (optional CA
     * file), "wg-clientcert-password", "wg-clientcert-host" and "wg-clientcert-findissuerca". It
     * passes them to CCManager.createNewClientCertificateEntry and always answers through the
     * script written in finally, never through sendResponse.
     */
    public void uploadClientCert(HttpServletRequest request, HttpServletResponse response)
    {
        LOGGER.log(Level.INFO, "Casb - CasbListClientCertRest - uploadClientCert - start");

        InputStream clientCertStream = null;
        JSONObject returnJson = new JSONObject();
        AdapterI18NBase rb = I18NUtils.getInstance();

        TechnicianAuditLog auditLog = new TechnicianAuditLog("Configuration Settings", "Upload Client Certificate", "Addition");
        TechnicianAuditLog caImportAuditLog = new TechnicianAuditLog("Configuration Settings", "Import Certificate", "Addition");
        
        String certName = null;
        File clientCertTrustCAFile = null;
        // Also read in finally: when true, the main audit record is not written, even if the
        // upload fails for another reason.
        Boolean isFindIssuerCA= false;
        // Handed to CCManager and read afterwards. The first entry names the CA certificate used
        // in the second audit record, and an empty list means no CA audit record is written.
        ArrayList<String> caCertImported = new ArrayList<>();
        
        try
        {
        	if (ServerUtils.isDemo())
        	{
        		throw new Exception("DEMO_BLOCKED");
        	}
        	
            // The cast requires the container to supply a SecurityRequestWrapper. Any other
            // request type throws ClassCastException, which is handled like any other upload
            // failure.
            SecurityRequestWrapper secrequest= (SecurityRequestWrapper) request;
            UploadedFileItem clientCertItem = secrequest.getMultipartParameter("wg-clientcert");
            if(clientCertItem == null){
                LOGGER.log(Level.INFO, "Casb - CasbListClientCertRest - uploadClientCert : Empty Cert Upload");
                throw new Exception("EMPTY_CERT_UPLOAD");
            }
            File clientCert = clientCertItem.getUploadedFile();
            clientCertStream = new FileInputStream(clientCert);
            // Stays null when no CA file was uploaded, and CCManager receives that null.
            UploadedFileItem clientCertTrustCA = (UploadedFileItem) secrequest.getMultipartParameter("wg-cacert-manual");
            if(clientCertTrustCA != null){
                clientCertTrustCAFile = clientCertTrustCA.getUploadedFile();
            }
            String clientCertPass = secrequest.getParameter("wg-clientcert-password");
            String hostName = (String)secrequest.getParameter("wg-clientcert-host");
            // Boolean.parseBoolean gives true only for "true" in any letter case. A missing
            // parameter or any other text gives false.
            isFindIssuerCA = Boolean.parseBoolean(secrequest.getParameter("wg-clientcert-findissuerca"));
 
            // A stream with zero available bytes, such as an empty uploaded file, is treated as a
            // failed upload.
            if(clientCertStream.available() > 0){
                certName = CCManager.getInstance().createNewClientCertificateEntry(hostName, clientCertStream, clientCertPass, clientCertTrustCAFile, isFindIssuerCA,caCertImported);
                returnJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.clientCertUploadSuccess(rb, certName));
                String auditMsg = rb.getString("dsp.webgateway.config.twowayssl.technician.addclientcert.success", new String []{certName});
                auditLog.setMessage(auditMsg);
                auditLog.setStatus("Success");
                // Only the first imported CA name is audited, even if the list holds more entries.
                if (!caCertImported.isEmpty()) {
                    String caImportedName = caCertImported.get(0);
                    String caImportAuditMsg = rb.getString("dsp.cp.ck.create_success", new String []{caImportedName } );
                    caImportAuditLog.setMessage(caImportAuditMsg);
                    caImportAuditLog.setStatus("Success");
                }
            }else{
                LOGGER.log(Level.INFO, "Casb - CasbListClientCertRest - uploadClientCert : File Upload Failed");
                throw new Exception("File Upload Failed");
            }
        }
        catch(Exception e)
        {
            String auditMsg = rb.getString("dsp.webgateway.config.twowayssl.technician.addclientcert.failure");
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Failure");
            // Here the CA audit record is marked as failed, even though a CA name was already
            // added to the list during the call.
            if (!caCertImported.isEmpty()) {
                String caImportedName = caCertImported.get(0);
                String caImportAuditMsg = rb.getString("dsp.cp.ck.create_failure", new String []{caImportedName } );
                caImportAuditLog.setMessage(caImportAuditMsg);
                caImportAuditLog.setStatus("Failure");
            }
            // The text after the first colon, up to any second colon, is taken as the issuer. For
            // example, "ISSUER_CA_NOT_FOUND - ISSUERNAME:Root CA" yields "Root CA". For these two
            // prefixes, returnJson carries only the lookup fields and no failure alert.
            if(e.getMessage().startsWith("ISSUER_CA_NOT_FOUND - ISSUERNAME:")){
                String issuerName = e.getMessage().split(":")[1];
                returnJson.put("IS_RESPONSE_FOR_FIND_CA", true);
                returnJson.put("ISSUER_CA_FOUND", false);
                returnJson.put("ISSUER_CA", issuerName);
            }else if(e.getMessage().startsWith("ISSUER_CA_FOUND - ISSUERNAME:")){
                String issuerName = e.getMessage().split(":")[1];
                returnJson.put("IS_RESPONSE_FOR_FIND_CA", true);
                returnJson.put("ISSUER_CA_FOUND", true);
                returnJson.put("ISSUER_CA", issuerName);
            }else{
                returnJson = CasbClientUtils.getFailureAlertJSON(e);
            }
            LOGGER.log(Level.INFO, "Casb - CasbListClientCertRest - uploadClientCert - Exception - " + e.getMessage());
        }
        finally
        {
            // Skipped for issuer-CA lookups, so a lookup that ends with an ISSUER_CA_FOUND or
            // ISSUER_CA_NOT_FOUND message writes no main audit record.
            if (!isFindIssuerCA) {
                TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request,
                        AdapterCpTechnicianAuditBase.TechnicianAuditTypes.BOTH);
            }
            if (!caCertImported.isEmpty()) {
                TechnicianAuditUtils.getInstance().updateTechnicianAuditing(caImportAuditLog, request,
                        AdapterCpTechnicianAuditBase.TechnicianAuditTypes.BOTH);
            }
            // Closed here so the stream is released on every path, including the exceptions thrown
            // after it was opened.
            CasbCommonUtils.checkAndClose(clientCertStream);

            try
            {
                // Sent as HTML with a script instead of JSON, so the reply runs in the page that
                // receives it and passes the status up to the parent window's jQuery.
                response.setContentType("text/html");
                PrintWriter out = response.getWriter();
                // Escape the JSON so it stays inside the single-quoted script string
                String statusJson = returnJson.toString().replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\u003c");
                String retScript = "<script> ";
                // The status JSON becomes the value of the element with id
                // wg-clientcert-upload-status in the parent page, where the page's own scripts can
                // read it.
                retScript += "window.parent.$('#wg-clientcert-upload-status').val('"+statusJson+"');";
                retScript += "</script>";
                out.write(retScript);
            }
            catch (Exception e)
            {
                // A failure while writing the reply is only logged, because no other channel is
                // left to report it to the client.
                LOGGER.log(Level.SEVERE, "Casb - CasbListClientCertRest - uploadClientCert - "
                    + "UnExpected Error while responding to client cert upload - Exception : ", e);
            }
        }
    }


    /**
     * Expects a JSON body with an "alias_list" array, which is passed whole to
     * CCManager.deleteClientCert. The audit type is BOTH, unlike the DSP type used for CK entries.
     */
    public void deleteClientCert(HttpServletRequest request, HttpServletResponse response)
    {
        LOGGER.log(Level.INFO, "Casb - CasbListClientCertRest - deleteClientCert - start");

        JSONObject resultJson = new JSONObject();
        AdapterI18NBase rb = I18NUtils.getInstance();
        JSONArray aliasList = new JSONArray();

        TechnicianAuditLog auditLog = new TechnicianAuditLog("Configuration Settings", "Delete Client Certificate", "Deletion");
        String aliasListInUI=null;

        try
        {
            if (ServerUtils.isDemo())
            {
                throw new Exception("DEMO_BLOCKED");
            }

            JSONObject inputJson = CasbClientUtils.getJson(request);
            aliasList = inputJson.getJSONArray("alias_list");
            CCManager.getInstance().deleteClientCert(aliasList);
            resultJson = CasbClientUtils.getSuccessAlertJSON(CasbMessages.deleted(rb));
            // Computed only after the delete succeeds, so a failure in the delete, the demo check
            // or the body parsing leaves aliasListInUI null in the failure message. Lists longer
            // than 50 characters are cut to 49 characters plus "...]".
            aliasListInUI = aliasList.toString().length() > 50 ? aliasList.toString().substring(0, 49)+"...]" : aliasList.toString();
            String auditMsg = rb.getString("dsp.webgateway.config.twowayssl.technician.deleteclientcert.success", new String []{aliasListInUI });
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Success");
        }
        catch (Exception ex)
        {
            String auditMsg = rb.getString("dsp.webgateway.config.twowayssl.technician.deleteclientcert.failure", new String []{aliasListInUI });
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Failure");
            LOGGER.log(Level.INFO, "Casb - CasbListClientCertRest - deleteClientCert - Exception : ", ex);
            resultJson = CasbClientUtils.getFailureAlertJSON(ex);
        }
        finally
        {
            TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request,
                AdapterCpTechnicianAuditBase.TechnicianAuditTypes.BOTH);
            // The response is sent inside finally, after the audit record, so a reply goes out on
            // both paths.
            CasbCommonRest.getInstance().sendResponse(response, resultJson.toString());
        }

        LOGGER.log(Level.INFO, "Casb - CasbListClientCertRest - deleteClientCert - end");
    }

    /**
     * Expects "alias" and "cc-password" in the JSON body. CCManager writes the certificate to the
     * response, and on failure this method only logs and audits without sending any alert.
     */
    public void downloadClientCertificate(HttpServletRequest request, HttpServletResponse response)
    {
        LOGGER.log(Level.INFO, "Casb - CasbListClientCertRest - downloadClientCertificate - start");

        AdapterI18NBase rb = I18NUtils.getInstance();
        TechnicianAuditLog auditLog = new TechnicianAuditLog("Configuration Settings", "Download Client Certificate", "Download");

        String alias = null;

        try
        {
            JSONObject inputJson = CasbClientUtils.getJson(request);
            alias = inputJson.get("alias").toString();
            // Both values are read with get(...).toString(). A missing "cc-password" throws after
            // alias is already set, so the failure message still names the alias.
            CCManager.getInstance().downloadClientCertificate(alias, inputJson.get("cc-password").toString(), response);
            String auditMsg = rb.getString("dsp.webgateway.config.twowayssl.technician.downloadclientcert.success", new String []{alias });
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Success");
        }
        catch (Exception ex)
        {
            // alias is null here when reading the body or the "alias" key failed.
            String auditMsg = rb.getString("dsp.webgateway.config.twowayssl.technician.downloadclientcert.failure", new String []{alias });
            auditLog.setMessage(auditMsg);
            auditLog.setStatus("Failure");
            LOGGER.log(Level.INFO, "Casb - CasbListClientCertRest  - downloadClientCertificate - Exception : ", ex);
        }
        finally
        {
        	// Runs on both paths, so every download attempt leaves an audit record.
        	TechnicianAuditUtils.getInstance().updateTechnicianAuditing(auditLog, request,
        			AdapterCpTechnicianAuditBase.TechnicianAuditTypes.BOTH);
        }

        LOGGER.log(Level.INFO, "Casb - CasbListClientCertRest - downloadClientCertificate - end");
    }
}
