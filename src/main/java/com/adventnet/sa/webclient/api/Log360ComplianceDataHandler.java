/*
 * Serves compliance report requests. It fetches report data after adding user, session and time
 * zone to the JSON "request" parameter, and runs a two-step export: one call starts an export per
 * report in REPORT_LIST under an EXPORT_ID, and later GET_STATUS calls poll that id. When every
 * status updater for the id has a complete status, the updaters are removed and their files are
 * zipped, streamed as an attachment and deleted. Before export, device and group selections are
 * cut down to those the user's delegation allows. Other helpers copy a remote HTTP response into a
 * file, either streaming it back or storing it under the same selector_exportId naming pattern
 * that the admin-server branch of sendFileResponse looks for.
 */
package com.adventnet.sa.webclient.api;

import HTTPClient.HTTPResponse;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.onpremise.export.ExportStatusUpdater;
import com.calvodex.ela.server.adsreports.util.ExportUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.delegation.DelegationUtil;
import com.calvodex.ela.server.compliance.ELAComplianceDataHandler;
import com.calvodex.ela.server.compliance.export.ComplianceExportHandler;
import com.calvodex.ela.server.security.constants.SecurityConstants;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Log360ComplianceDataHandler {

    private static final Logger LOGGER = Logger.getLogger(Log360ComplianceDataHandler.class.getName());

    /**
     * One shared instance, so export start and status polling see the same export state.
     */
    private static final ComplianceExportHandler COMPLIANCE_EXPORT_HANDLER = new ComplianceExportHandler();

    /**
     * Returns an empty JSON when the handler or the "request" parameter is null; a JSONException
     * is logged and the object built so far is returned, which is empty if parsing itself failed.
     */
    public static JSONObject fetchDataFromReportsForLog360(ClientRequestHandler elarequestHandler) {
        JSONObject requestJSON = new JSONObject();
        String requestParameter = null;
        try {
            if (elarequestHandler == null) {
                return requestJSON;
            }
            requestParameter = elarequestHandler.getRequestParameter("request");
            if (requestParameter == null) {
                return new JSONObject();
            }
            requestJSON = new JSONObject(requestParameter);
            requestJSON.put("USER_ID", elarequestHandler.getUserID());
            requestJSON.put("UNIQUE_ID", elarequestHandler.getSession().getId());
            requestJSON.put("IS_LOG360_REQUEST", elarequestHandler.isLog360Request());

            // A Timezone field in the request takes priority over the session time zone; TIME_ZONE
            // is left out when neither exists.
            if(requestJSON.has("Timezone")) {
                requestJSON.put("TIME_ZONE", requestJSON.getString("Timezone"));
            } else if (elarequestHandler.getTimeZone() != null) {
                requestJSON.put("TIME_ZONE", elarequestHandler.getTimeZone());
            }
           return ELAComplianceDataHandler.fetchDataFromReportsForCompliance(requestJSON);
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching data from reports for Log360", e);
        }
        return requestJSON;
    }

    /**
     * EXPORT_OPERATION defaults to EXPORT_REPORT; only GET_STATUS is handled specially, and any
     * other value starts an export when REPORT_LIST and EXPORT_ID are both present. A null
     * parameter does nothing, and exceptions are printed, not passed to the caller.
     */
    public static void exportFromReportsForLog360(ClientRequestHandler clientRequestHandler, HttpServletResponse response) {
        String requestParameter = clientRequestHandler.getRequestParameter("request");
        if (requestParameter != null) {
            try {
                JSONObject requestJSON = new JSONObject(requestParameter);

                String exportOperation =  requestJSON.optString("EXPORT_OPERATION", "EXPORT_REPORT");

                switch (exportOperation) {
                case "GET_STATUS" : 
                    getExportStatus(requestJSON, response, clientRequestHandler);
                    break;
                default:
                    if (requestJSON != null && requestJSON.has("REPORT_LIST") && requestJSON.has("EXPORT_ID")) {
                        initializeExport(requestJSON, clientRequestHandler);
                    }
                    break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reports through the EXPORT_STATUS header: FAILED when no updaters are known for the id,
     * NOT_COMPLETED once any updater is unfinished, otherwise COMPLETED followed by the file. A
     * missing or zero EXPORT_ID sets no header at all.
     */
    private static void getExportStatus(JSONObject requestJSON, HttpServletResponse response, ClientRequestHandler clientRequestHandler) {
        if(requestJSON.has("EXPORT_ID")) {
            Long exportId = requestJSON.optLong("EXPORT_ID",0);
            if (exportId != 0) {
                List<ExportStatusUpdater> reportStatusUpdaters = COMPLIANCE_EXPORT_HANDLER.getExportStatusUpdaters(exportId);

                boolean isOverallExportCompleted = true;

                ArrayList<File> filesList = null;
                if(reportStatusUpdaters != null) {
                    for (ExportStatusUpdater statusUpdater : reportStatusUpdaters) {
                        // Stops at the first unfinished updater; files gathered so far are
                        // dropped.
                        if (!ExportUtil.EXPORT_COMPLETE_STATUSES.contains(statusUpdater.getExportStatus()))
                        {
                            isOverallExportCompleted = false;
                            break;
                        }
                        // An empty updater list counts as completed while filesList stays null.
                        if(filesList == null) {
                            filesList = new ArrayList<>();
                        }
                        filesList.add(new File(statusUpdater.getFilePath()));
                    }
                    if(isOverallExportCompleted)
                    {
                        response.setHeader("EXPORT_STATUS", "COMPLETED");
                        // Removal comes before sending, so a failed send still ends tracking for
                        // this id.
                        COMPLIANCE_EXPORT_HANDLER.removeExportStatusUpdaters(exportId);
                        try
                        {
                            // No servlet request or cid list is passed here.
                            sendFileResponse(exportId, response, clientRequestHandler, filesList, null, null);
                        }
                        catch (Exception e)
                        {
                           LOGGER.log(Level.SEVERE, "Exception while sending file response ", e );
                        }
                    }
                    else
                    {
                        response.setHeader("EXPORT_STATUS", "NOT_COMPLETED");
                    }
                } else {
                    response.setHeader("EXPORT_STATUS", "FAILED");
                }
            }
        }
    }

    /**
     * Each entry is filtered and exported on its own with the shared request JSON; a non-object
     * entry throws a JSONException to the caller.
     */
    private static void initializeExport(JSONObject requestJSON, ClientRequestHandler clientRequestHandler) throws Exception {
        JSONArray reportArray = requestJSON.optJSONArray("REPORT_LIST");
        if (reportArray != null) {
            for(int i=0; i<reportArray.length(); i++){
                JSONObject reportJSON = reportArray.getJSONObject(i);

                setDeviceFilter(clientRequestHandler, reportJSON);

                JSONObject exportDetails = ComplianceExportHandler.getExportDetails(requestJSON, reportJSON);
                COMPLIANCE_EXPORT_HANDLER.exportReport(requestJSON, exportDetails);
            }
        }

    }
    
    /**
     * Always rewrites DEVICES on reportJSON; a report without REPORT_CRITERIA, or whose criteria
     * has neither selection key, gets an empty DEVICES object that replaces any existing one.
     */
    private static void setDeviceFilter(ClientRequestHandler clientRequestHandler, JSONObject reportJSON)
            throws JSONException {
        JSONObject devicesJSON = new JSONObject();
        if(reportJSON.has("REPORT_CRITERIA")) {
            JSONObject criteriaJSON = reportJSON.getJSONObject("REPORT_CRITERIA");
            if(criteriaJSON.has("SELECTED_ELEMENTS") || criteriaJSON.has("SELECTED_GROUPS")) {

                // Read with getJSONArray, so criteria holding only SELECTED_GROUPS throws a
                // JSONException here.
                JSONArray selectedDevices = criteriaJSON.getJSONArray("SELECTED_ELEMENTS");
                JSONArray selectedGroups = criteriaJSON.optJSONArray("SELECTED_GROUPS");

                // Restricted users keep only selected ids found in their allowed set, e.g.
                // selected [1,2,3] with allowed {2,3,7} gives [2,3]; an empty result leaves
                // selectedDevices out.
                if(!DelegationUtil.checkItHasFullDataAccess(clientRequestHandler)){
                    Set<Long> devicesSet = DelegationUtil.getAllAllowedDevices(clientRequestHandler);

                    JSONArray allowedDevicesArray = new JSONArray();
                    for (int j = 0; j < selectedDevices.length(); j++) {
                        Long hostId = selectedDevices.getLong(j);
                        if (devicesSet.contains(hostId)) {
                            allowedDevicesArray.put(hostId);
                        }
                    }

                    if (allowedDevicesArray.length() > 0) {
                        devicesJSON.put("selectedDevices", allowedDevicesArray);
                    }

                    // Groups are filtered the same way against the allowed group set.
                    if(selectedGroups != null && selectedGroups.length() > 0) {
                        Set<Long> groupsSet = DelegationUtil.getAllAllowedGroups(clientRequestHandler);

                        JSONArray allowedGroupsArray = new JSONArray();
                        for (int j = 0; j < selectedGroups.length(); j++) {
                            Long hostId = selectedGroups.getLong(j);
                            if (groupsSet.contains(hostId)) {
                                allowedGroupsArray.put(hostId);
                            }
                        }

                        if (allowedGroupsArray.length() > 0) {
                            devicesJSON.put("selectedGroups", allowedGroupsArray);
                        }

                    }
                }
                else
                {
                    // Only users with full data access reach this branch, so the repeated access
                    // check gives null for the group set; getReportCriteria then fills DEVICES
                    // from the criteria when it can.
                    ELAComplianceDataHandler.getReportCriteria(reportJSON, true, DelegationUtil.checkItHasFullDataAccess(clientRequestHandler) ? null : DelegationUtil.getAllAllowedGroups(clientRequestHandler));
                    if(reportJSON.has("DEVICES"))
                    {
                        devicesJSON = reportJSON.getJSONObject("DEVICES");
                    }
                }
            }
        }
        reportJSON.put("DEVICES", devicesJSON);
    }
   
  
    /**
     * On an admin server, gathers each existing file named cid_exportId_REPORT_EXPORT.zip, e.g.
     * "5_42_REPORT_EXPORT.zip" for cid 5 and export 42, and zips them under one fixed name.
     * Otherwise it zips fileLocations as exportId_REPORT_EXPORT.zip. Both names are relative, so
     * they resolve against the working directory.
     */
    public static void sendFileResponse(Long exportId, HttpServletResponse response, ClientRequestHandler requestHandler, ArrayList<File> fileLocations, HttpServletRequest request, List cidList) throws BaseStatusCode, IOException {
        String fileLocation = null;
        ArrayList fileList = new ArrayList<>();
        boolean isAdminServer = ServerDetailsBean.getInstance().isAdminServer();
        if(isAdminServer) {
            for(int i=0; i<cidList.size(); i++) {
                File f = new File(cidList.get(i)+"_"+exportId+"_REPORT_EXPORT.zip");
                if(f.isFile()) {
                    fileList.add(f);
                }
            }
        }
        // No zip is built when an admin server found no files or another server got a null list;
        // then nothing is written to the response.
        if((isAdminServer && fileList.size() > 0) || (!isAdminServer && fileLocations != null)) {
            try
            {
                String fileName = isAdminServer ? "ELA_REPORT_EXPORT.zip" : exportId+"_REPORT_EXPORT.zip";
                ZipFile zipFileObject = new ZipFile(fileName);
                ZipParameters zipParameters = new ZipParameters();
                zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
                zipParameters.setCompressionLevel(CompressionLevel.NORMAL);
                zipFileObject.addFiles(isAdminServer ? fileList : fileLocations, zipParameters);
                LOGGER.log(Level.FINE, "Created zip");
                fileLocation = fileName;
            }
            catch (ZipException ze)
            {
                // A zip failure is only logged; fileLocation stays null, so no body is sent.
                LOGGER.log(Level.INFO, "Exception while creating zip : " + ze.getMessage());
                ze.printStackTrace();
            }
        }
        if (fileLocation != null) {
            File file = new File(fileLocation);

            if (file.exists()) {

                setResponseHeaders(file, isAdminServer ? request : requestHandler.getRequest(), response, "attachment"); // no I18N
                response.setContentLength((int) file.length());

                try {
                    fillServletresponse(file, response);
                } catch (IOException exp) {
                    exp.printStackTrace();
                } finally {
                    // Runs whether streaming failed or not: the zip is always deleted, and on an
                    // admin server the per-cid source files are too, while other servers leave
                    // their source files in place.
                    SecurityFileUtil.deleteFile(file, SecurityConstants.WHITELISTED_PATHS);
                    if(isAdminServer) {
                        for(int i=0; i<fileList.size(); i++) {
                            File f = (File)fileList.get(i);
                            if(f.exists()) {
                                SecurityFileUtil.deleteFile(f, SecurityConstants.WHITELISTED_PATHS);
                            }
                        }
                    }
                }
            }

        } 
    }
    
    /**
     * The temp file is named by the current millisecond in the working directory. The whole remote
     * body is buffered in memory, written to that file and then streamed back; errors are only
     * printed.
     */
    public static void sendFileAsResponse(HTTPResponse httpResponse, HttpServletRequest request, HttpServletResponse response) {

        File f = new File(System.currentTimeMillis() + "");
        OutputStream os = null;
        InputStream is = null;

        try {
            is = httpResponse.getInputStream();

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[16384];

            while ((nRead = is.read(data, 0, data.length)) != -1) {
              buffer.write(data, 0, nRead);
            }

            byte bytes[] = buffer.toByteArray();

            os = new FileOutputStream(f);

            os.write(bytes);

            setResponseHeaders(f, request, response, "attachment"); // no I18N
            response.setContentLength((int) f.length());
            fillServletresponse(f, response);

        } catch (IOException exp) {
            exp.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeOutputsStream(is, os);
        }
    }
    
    /**
     * The name is resolved through SecurityFileUtil against the blacklisted paths. A failure to
     * create the file is logged and the write still runs, and nothing is sent to the servlet
     * response.
     */
    public static void storeAsTempFile(HTTPResponse httpResponse, HttpServletRequest request, HttpServletResponse response, Long selector_id, Long exportId) throws BaseStatusCode, IOException {

        File f = SecurityFileUtil.getFile(selector_id + "_"+ exportId + "_REPORT_EXPORT.zip", null, SecurityConstants.BLACKLISTED_PATHS);

        try {
            f.createNewFile();
        } catch (IOException e) {
            LOGGER.warning("Exception Occurred while creating file. Exception : " + e.getMessage());
        }
        OutputStream os = null;
        InputStream is = null;

        try {
            is = httpResponse.getInputStream();

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[16384];

            while ((nRead = is.read(data, 0, data.length)) != -1) {
              buffer.write(data, 0, nRead);
            }

            byte bytes[] = buffer.toByteArray();

            os = new FileOutputStream(f);
            os.write(bytes);
        } catch (IOException exp) {
            exp.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeOutputsStream(is, os);
        }
    }

    /**
     * Sets Content-Disposition with the URL-encoded file name, the extension as FILE_TYPE and the
     * absolute path as REPORT_FILEPATH. The MIME type comes from the servlet context, falling back
     * to application/octet-stream. Errors are printed, which can leave the headers partly set.
     */
    private static void setResponseHeaders(File file, HttpServletRequest request, HttpServletResponse response, String type) {
        try {
            response.setHeader("Content-Disposition", type + ";filename=" + URLEncoder.encode(file.getName(), "UTF-8"));
            response.setHeader("FILE_TYPE", FilenameUtils.getExtension(file.getName()));
            ServletContext context = request.getSession().getServletContext();
            String mimeType = context.getMimeType(file.getAbsolutePath());
            LOGGER.info("MIME type from ServletContext : " + mimeType);
            response.setHeader("REPORT_FILEPATH", file.getAbsolutePath());
            if (mimeType == null) {
                response.setContentType("application/octet-stream");
            } else {
                response.setContentType(mimeType);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Copies in 4096-byte chunks from a stream opened through SecurityFileUtil with the
     * whitelisted paths; the finally closes the servlet output stream too, so nothing can be
     * written after this call.
     */
    private static void fillServletresponse(File file, HttpServletResponse response) throws IOException, BaseStatusCode {
        OutputStream outStream = null;
        FileInputStream inStream = null;
        try {
            outStream = response.getOutputStream();
            inStream = SecurityFileUtil.getFileInputStream(file, SecurityConstants.WHITELISTED_PATHS);
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytesRead);
            }
        } finally {
            closeOutputsStream(inStream, outStream);
        }
    }

    /**
     * Closes the output before the input, each on its own, so a failed close only prints and never
     * stops the other.
     */
    private static void closeOutputsStream(InputStream input, OutputStream outPut) {

        if (outPut != null) {
            try {
                outPut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
