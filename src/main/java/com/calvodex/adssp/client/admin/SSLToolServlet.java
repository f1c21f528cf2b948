/*
 * Runs the admin SSL actions: generating a certificate signing request, creating and applying a
 * self-signed certificate, uploading and applying a certificate file or ZIP bundle, and restarting
 * the product. Each action catches its own failures and writes a JSON object with sSTATUS on
 * success or a localized eSTATUS on failure. The two apply actions follow the same order. They
 * read from server.xml whether SSL was already enabled, put the certificate in place, and call
 * SSLHandler.applyCertificate. Only when the first returned status is the success key do they
 * record the SSL parameter and run updateConfidential. Uploaded file names are resolved inside the
 * certificate directory through getCertificateDirFile.
 */
package com.calvodex.adssp.client.admin;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.ssl.SSLCertificationTool;
import com.calvodex.ads.fw.ssl.SSLConstants;
import com.calvodex.ads.fw.ssl.SSLErrorHandler;
import com.calvodex.ads.fw.ssl.SSLGenerationTool;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.util.encoders.DecoderException;
import org.json.JSONArray;
import org.json.JSONObject;

import sun.security.x509.X500Name;

/**
 * Callers get instances through getInstance; the private constructor stops other classes from
 * creating their own.
 */
public class SSLToolServlet extends HttpServlet {
    private static Logger logger = Logger.getLogger(SSLToolServlet.class.getName());

    /**
     * The field is volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile SSLToolServlet instance = null;

    /**
     * The first check avoids taking the lock once the instance exists. The second check, made
     * under the lock, stops two threads that both passed the first check from each creating an
     * instance.
     */
    public static SSLToolServlet getInstance() {
        if (instance == null) {
            synchronized (SSLToolServlet.class) {
                if (instance == null) {
                    instance = new SSLToolServlet();
                }
            }
        }
        return instance;
    }

    private SSLToolServlet() {

    }

    /**
     * Rejects a COMMON_NAME that StringUtil.isFilePath flags before any file is created, because
     * the name later becomes the CSR file name. It creates the CSR from the request's SSL
     * settings. It stores the file name in the session and returns the CSR text read from the
     * certificate directory, with lines joined by the platform separator. An ADSSPException's
     * message is treated as a resource key, while any other failure is logged and reported with
     * the generic CSR failure key.
     */
    @SuppressWarnings({ "deprecation", "unchecked" })
    public void generateCSR(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        try {
            String cn = request.getParameter("COMMON_NAME");

            if (StringUtil.isFilePath(cn)) {
                throw new ADSSPException("ads.admin.ssl_tool.alert_invalid_cn");
            }
            new SSLGenerationTool().createCSR(SSLHandler.getSSLSettings(request));

            // Each '*' becomes '_' before ".csr" is appended. For example, "*.example.com" gives
            // "_.example.com.csr".
            String csrFileName = request.getParameter("COMMON_NAME").replace("*", "_") + ".csr";

            request.getSession().setAttribute("CSR_FILE_NAME", csrFileName);
            status.put("sSTATUS", "ads.admin.ssl_tool.csr_generation_success");
            // The three TROUBLESHOOT arrays are parallel. Index 0 holds the action, its localized
            // label and its argument, which is the CSR file name.
            status.put("TROUBLESHOOT_ACTION", new JSONArray(new Object[] { "openCert" }));
            status.put("TROUBLESHOOT_TEXT", new JSONArray(new Object[] { rb.getString("ads.admin.ssl_tool.download_here") }));
            status.put("TROUBLESHOOT_ACTION_PARAMS", new JSONArray(new Object[] { csrFileName }));
            status.put("CSR_CONTENT", FileUtil.getFileContent(com.calvodex.ads.fw.ssl.SSLConstants.SERVER_HOME + File.separator + com.calvodex.ads.fw.ssl.SSLConstants.DEFAULT_CERTIFICATE_DIR + File.separator + csrFileName, null, System.lineSeparator()));
            status.put("AUTO_CLOSE", false);
        } catch (ADSSPException sspEx) {
            status.put("eSTATUS", rb.getString(sspEx.getMessage()));
        } catch (Exception e) {
            logger.log(Level.INFO," ",e);
            status.put("eSTATUS", rb.getString("ads.admin.ssl_tool.csr_generation_failed"));
        }
        CommonUtil.setResponseJSON(response, status.toString());
    }

    /**
     * Builds a CA subject from the product name and fixed organization and location values. It
     * converts that subject to an X500Principal through its distinguished-name string, then
     * creates and applies a self-signed certificate for the request's SSL settings.
     */
    @SuppressWarnings("deprecation")
    public void applySelfSignedCertificate(HttpServletRequest request, HttpServletResponse servletResponse) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONArray statusArr = new JSONArray();
        JSONObject response = new JSONObject();
        try {
            X500Name x500NameCA = new X500Name(CommonUtil.getProductName(), "ExampleCA", "Example Organization", "Springfield", "CA", "US");

            XMLHandler serverXML = new XMLHandler("server.xml");
            JSONObject connectionDetails = serverXML.getConnectionDetails();
            // This is read before the new certificate is applied, so showAccessURLLink is true
            // only when SSL was off before this call.
            Boolean isSSLEnabledAlready = connectionDetails.optBoolean("IS_SSL_ENABLED");

            X500Principal CAPrincipal = new X500Principal(x500NameCA.getName());
            new SSLGenerationTool().applySelfSignedCertificateWithCA(SSLHandler.getSSLSettings(request), CAPrincipal);

            JSONObject requestParams = new JSONObject();
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestParams);
            new SSLHandler().applyCertificate(requestParams, statusArr);
            // Only the first entry of statusArr is checked. The comparison with the success key
            // ignores case.
            String sStatus = statusArr.getJSONObject(0).optString("sSTATUS", null);
            if (sStatus.equalsIgnoreCase("ads.ssl_tool.message.applyCertificate.success")) {
                ADSSPPersUtil.updateSyMParameter("SSL", "true");
                updateConfidential();
            }
            // A status other than success is still returned under sSTATUS, unchanged, with no
            // eSTATUS added.
            response.put("sSTATUS", sStatus);
            response.put("showAccessURLLink", !isSSLEnabledAlready);
        } catch (Exception e) {
            logger.log(Level.INFO," ",e);
            response.put("eSTATUS", rb.getString("ads.admin.ssl_tool.apply_selfsigned_certificate_falied"));
        }
        CommonUtil.setResponseJSON(servletResponse, response.toString());
    }

    /**
     * Resolves messages through the ADSSP resource bundle, unlike the other actions, which use the
     * I18N bundle.
     */
    public void addNewCertificate(HttpServletRequest request, HttpServletResponse servletResponse) throws Exception {

        JSONArray statusArr = new JSONArray();
        JSONObject response = new JSONObject();
        FileOutputStream fOut = null;
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

        try {
            XMLHandler serverXML = new XMLHandler("server.xml");
            JSONObject connectionDetails = serverXML.getConnectionDetails();
            Boolean isSSLEnabledAlready = connectionDetails.optBoolean("IS_SSL_ENABLED");

            // This runs before any uploaded file is written into the certificate directory.
            SSLCertificationTool.initCertDirectory();
            File file = ClientUtil.getFileFromRequest(request, "certFile");

            String fileName = ClientUtil.getUploadedFileName(request, "certFile");
            // A ZIP upload is written into the certificate directory under its uploaded name and
            // passed with certPassword to HandleZIPUpload. That copy is not deleted here.
            if (FilenameUtils.getExtension(fileName).equalsIgnoreCase("zip")) {
                File zipFile = getCertificateDirFile(fileName);
                fOut = new FileOutputStream(zipFile);
                fOut.write(Files.readAllBytes(file.toPath()));
                // The stream is closed here and again in the finally block, so it is also released
                // when the write throws before this line.
                fOut.close();
                SSLCertificationTool.HandleZIPUpload(zipFile, request.getParameter("certPassword"));
            } else {
                // Any other extension is copied in and handled with its lower-cased extension, an
                // empty array of extra files and the password.
                File cert = getCertificateDirFile(fileName);
                FileUtils.copyFile(file, cert);
                try {
                    SSLCertificationTool.handleCertFile(cert, new File[] {}, FilenameUtils.getExtension(fileName).toLowerCase(), request.getParameter("certPassword"));
                } finally {
                    // The finally block deletes the copied certificate even when handleCertFile
                    // throws, so it does not stay in the certificate directory.
                    FileUtils.deleteQuietly(cert);
                }
            }
            JSONObject requestParams = new JSONObject();
            com.calvodex.adssp.server.util.CommonUtil.parseRequest(request, requestParams);
            new SSLHandler().applyCertificate(requestParams, statusArr);
            String sStatus = statusArr.getJSONObject(0).optString("sSTATUS", null);
            if (sStatus.equalsIgnoreCase("ads.ssl_tool.message.applyCertificate.success")) {
                ADSSPPersUtil.updateSyMParameter("SSL", "true");
                updateConfidential();
            }
            response.put("sSTATUS", sStatus);
            response.put("showAccessURLLink", !isSSLEnabledAlready);
        } catch (CertificateException | PEMException | DecoderException e) {
            logger.log(Level.INFO," ",e);
            response.put("eSTATUS", rb.getString(SSLErrorHandler.getErrorObject("00006006").optString("STATUS_MESSAGE", null)));
        } catch (IllegalArgumentException e) {
            logger.log(Level.INFO," ",e);
            response.put("eSTATUS", rb.getString(SSLErrorHandler.getErrorObject("00006019").optString("STATUS_MESSAGE", null)));
        } catch (FileNotFoundException e) {
            logger.log(Level.INFO," ",e);
            response.put("eSTATUS", rb.getString(SSLErrorHandler.getErrorObject("00006030").optString("STATUS_MESSAGE", null)));
        } catch (Exception e) {
            logger.log(Level.INFO," ",e);
            // For any other exception, the exception's message is itself used as the error code.
            response.put("eSTATUS", rb.getString(SSLErrorHandler.getErrorObject(e.getMessage()).optString("STATUS_MESSAGE", null)));
        } finally {
            com.calvodex.adssp.server.util.CommonUtil.closeResources(new Object[] { fOut });
        }
        // Unlike the other actions, this result is written as plain text through the request-aware
        // helper.
        com.calvodex.adssp.server.util.CommonUtil.setResponsePlainText(request, servletResponse, response);
    }

    /**
     * Builds the target under the certificate directory and compares canonical paths. It rejects
     * any name that resolves outside that directory or to the directory itself. For example,
     * "../server.xml" resolves to the parent and fails startsWith, while "" or "." resolves to the
     * base directory and fails the equals check. Path.startsWith compares whole name elements, so
     * a sibling directory whose name merely begins with the same text does not pass. The returned
     * File is the non-canonical target.
     */
    private static File getCertificateDirFile(String fileName) throws IOException {
        String certDir = com.calvodex.ads.fw.ssl.SSLConstants.SERVER_HOME + File.separator + com.calvodex.ads.fw.ssl.SSLConstants.DEFAULT_CERTIFICATE_DIR;
        File baseDir = new File(certDir).getCanonicalFile();
        File target = new File(certDir + File.separator + fileName);
        File canonicalTarget = target.getCanonicalFile();
        if (!canonicalTarget.toPath().startsWith(baseDir.toPath()) || canonicalTarget.equals(baseDir)) {
            throw new IllegalArgumentException("Invalid certificate file name");
        }
        return target;
    }

    /**
     * Returns the JSON result of SSLHandler.restartProduct called with null and true.
     */
    @SuppressWarnings("deprecation")
    public void restartProduct(HttpServletRequest request, HttpServletResponse response) throws Exception {
        CommonUtil.setResponseJSON(response, SSLHandler.restartProduct(null, true).toString());
    }

        /**
         * Updates the confidential setting in the web.xml under webapps/adssp/WEB-INF. Any
         * exception is logged at SEVERE and not rethrown, so the calling apply action still
         * reports the status from applyCertificate.
         */
        public void updateConfidential() {
            try {
                XMLHandler webXML = new XMLHandler("webapps" + File.separator + "adssp" + File.separator + "WEB-INF", "web.xml");
                webXML.updateConfidential(true);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception is updateConfidential method :: " + e.getMessage(), e);
            }
        }

}
