package com.calvodex.ads.fw.ssl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies an uploaded certificate: a zip (ZIP, with ZIP_PASSWORD) or a certificate file with its
 * CA files (CERT_FILE, CA_FILES, with CERT_PASSWORD). Each uploaded file is described by its path
 * (FILE_PATH).
 */
public class SSLAPI {

    private static final Logger LOGGER = Logger.getLogger(SSLAPI.class.getName());
    private static final SSLAPI INSTANCE = new SSLAPI();

    private SSLAPI() {
    }

    public static SSLAPI getInstance() {
        return INSTANCE;
    }

    /**
     * Makes the pending keystore of the upload and applies it; throws with the status message
     * when it could not be applied.
     */
    public JSONArray addNewCertificate(HttpServletRequest request, HttpServletResponse response, JSONObject requestParams, JSONObject uploadedFiles) throws Exception {
        SSLCertificationTool.initCertDirectory();
        if (uploadedFiles.has("ZIP")) {
            SSLCertificationTool.HandleZIPUpload(getFile(uploadedFiles.getJSONObject("ZIP")), requestParams.optString("ZIP_PASSWORD", null));
        } else if (uploadedFiles.has("CERT_FILE")) {
            File certFile = getFile(uploadedFiles.getJSONObject("CERT_FILE"));
            List<File> caFiles = new ArrayList<File>();
            JSONArray caArray = uploadedFiles.optJSONArray("CA_FILES");
            for (int i = 0; caArray != null && i < caArray.length(); i++) {
                caFiles.add(getFile(caArray.getJSONObject(i)));
            }
            String name = certFile.getName();
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
            SSLCertificationTool.handleCertFile(certFile, caFiles.toArray(new File[0]), ext, requestParams.optString("CERT_PASSWORD", null));
        }
        JSONArray statusArr = new JSONArray();
        new SSLHandler().applyCertificate(requestParams, statusArr);
        JSONObject status = statusArr.getJSONObject(0);
        if (status.has("eSTATUS")) {
            throw new IllegalStateException(status.getString("eSTATUS"));
        }
        LOGGER.info("Uploaded certificate applied");
        return statusArr;
    }

    private static File getFile(JSONObject fileDetails) {
        String path = fileDetails.optString("FILE_PATH", fileDetails.optString("PATH", fileDetails.optString("ABSOLUTE_PATH", null)));
        if (path == null) {
            throw new IllegalArgumentException(SSLErrorHandler.FILE_NOT_FOUND);
        }
        return new File(path);
    }
}
