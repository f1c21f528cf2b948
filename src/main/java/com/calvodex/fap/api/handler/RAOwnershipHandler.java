/*
 * Serves the ownership view of risk analysis as servlet endpoints. Each endpoint reads a JSON
 * payload from the DATA_OBJECT request parameter and replies through JsonResponse or the raw
 * output stream. Owner listings and per-owner details come from RAOwnershipAccountDetails. There,
 * the account source decides which detail table or cloud user lookup fills in identity fields and
 * which localized label is shown. The attachment endpoints share a folder named by FOLDER_NAME
 * under Tmp/auditTemp/SetAttachment, which sendMail requires to exist and closeNotifyUser deletes.
 * Before touching that folder, each of them compares canonical paths with
 * RAConstants.TempPaths.whiteListPath.
 */
package com.calvodex.fap.api.handler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.mail.SendMailAPI;
import com.calvodex.dsp.framework.constants.LoggerConstants;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.dsp.riskanalysis.analyzer.ownership.OwnershipAnalysisHandler;
import com.calvodex.dsp.riskanalysis.cloud.frequent.UsersUtil;
import com.calvodex.dsp.riskanalysis.component.reports.RAReportViewManager;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RAOwnershipHandler {
    private static Logger logger = Logger.getLogger(LoggerConstants.RISKANALYSIS_LOGGER.getValue());
    /**
     * Volatile so that a thread passing the unsynchronized null check in getInstance sees a fully
     * constructed instance; the second check inside the lock stops two threads that both saw null
     * from each creating one.
     */
    private static volatile RAOwnershipHandler instance = null;
    public static RAOwnershipHandler getInstance(){
        if(instance == null){
            synchronized (RAOwnershipHandler.class){
                if(instance == null){
                    instance = new RAOwnershipHandler();
                }
            }
        }
        return instance;
    }
    /**
     * Returns one page of owners as a JSON array, ordered by RISK_SCORE with the sort's ascending
     * flag set false so the highest scores come first. The page starts at the payload's index and
     * holds at most noOfRecords rows; both must be JSON integers or the casts fail before any
     * query runs.
     */
    public void fetchUserData(HttpServletRequest request, HttpServletResponse response) throws Exception{
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject page = new JSONObject(request.getParameter("DATA_OBJECT"));
        page.get("mode").toString();
        Integer index = (Integer) page.get("index");
        JSONArray resultArray = new JSONArray();
        Integer noOfRecords = (Integer)page.get("noOfRecords");
        Integer startValue = index ;
        Table baseTable = Table.getTable("RAOwnershipAccountDetails");
        SelectQuery sq = new SelectQueryImpl(baseTable);
        sq.addSelectColumn(Column.getColumn(null, "*"));
        sq.addSortColumn(new SortColumn("RAOwnershipAccountDetails","RISK_SCORE",false));
        // Range takes the start position and the row count, so index 20 with noOfRecords 10 asks
        // for the ten rows beginning at position 20 of the sorted result.
        Range rangeObj = new Range(startValue,noOfRecords);
        sq.setRange(rangeObj);
        try{
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            Iterator iter = dataObj .getRows("RAOwnershipAccountDetails");
            while(iter.hasNext()){
                JSONObject eachOwnerRecord = new JSONObject();
                Row accountRow = (Row) iter.next();
                eachOwnerRecord.put("FILES_COUNT",(Integer) accountRow.get("RISK_SCORE"));
                eachOwnerRecord.put("VIOLATIONS_COUNT",0);
                eachOwnerRecord.put("FILE_OWNER",(String) accountRow.get("DISPLAY_NAME"));
                eachOwnerRecord.put("RISK_SCORE",(Integer)accountRow.get("RISK_SCORE"));
                // An ACCOUNT_SOURCE matching none of the three known sources leaves the
                // ACCOUNT_SOURCE key out of the record, while a null value throws and ends the
                // loop.
                Integer accountSource = (Integer) accountRow.get("ACCOUNT_SOURCE");
                if(accountSource.equals(OwnershipAnalysisHandler.LOCAL_OBJECT)){
                    eachOwnerRecord.put("ACCOUNT_SOURCE",rb.getString("fap.risk_analysis.ownership_analysis.local_account"));
                }else if(accountSource.equals(OwnershipAnalysisHandler.AD_OBJECT)){
                    eachOwnerRecord.put("ACCOUNT_SOURCE",rb.getString("fap.risk_analysis.ownership_analysis.active_directory"));
                }else if(accountSource.equals(OwnershipAnalysisHandler.O365_OBJECT)){
                    eachOwnerRecord.put("ACCOUNT_SOURCE",rb.getString("fap.risk_analysis.ownership_analysis.azure_account"));
                }
                eachOwnerRecord.put("ACCOUNT_ID",(Object)accountRow.get("ACCOUNT_ID"));
                resultArray.put(eachOwnerRecord);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        JsonResponse.getInstance().sendResponse(response, resultArray.toString());
    }
    /**
     * Builds the detail view of one owner identified by the payload's accountId. It combines the
     * owner's RAOwnershipAccountDetails row, identity fields from the source-specific table or
     * cloud user lookup, and the report view of the owner's incident records; an optional
     * SEARCH_DATA object is passed on to that report.
     */
    public void getOwnerData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject dataObject = new JSONObject(request.getParameter("DATA_OBJECT"));
        Long accountId = dataObject.getLong("accountId");
        JSONObject searchData = new JSONObject();
        if(dataObject.has("SEARCH_DATA")){
             searchData = dataObject.getJSONObject("SEARCH_DATA");
        }
        /* Fetching from RAOwnershipAccountDetails table */
        JSONObject returnJsonObject = new JSONObject();
        try {
            // The summary row is read first because its ACCOUNT_SOURCE picks which of the branches
            // below supplies the identity fields.
            Row baseAccountRow = CommonUtil.getPersistence().get("RAOwnershipAccountDetails",new Criteria(Column.getColumn("RAOwnershipAccountDetails","ACCOUNT_ID"),accountId, 0)).getFirstRow("RAOwnershipAccountDetails");
            Integer riskScore = (Integer) baseAccountRow.get("RISK_SCORE");
            Integer accountSource = (Integer) baseAccountRow.get("ACCOUNT_SOURCE");
            String displayAccountName = (String) baseAccountRow.get("DISPLAY_NAME");


            // These defaults stay in place for any source that no branch handles, so the non-cloud
            // reply then carries empty strings and IS_USER true.
            String accountName = "";
            String domainOrServerName = "";
            String accountSid = "";
            String displayName = "";
            String tenantName = "";
            Boolean isUser = true;
            if (accountSource.equals(OwnershipAnalysisHandler.AD_OBJECT)) {
                DataObject dataDO = CommonUtil.getPersistence().get("RAADAccountDetails", new Criteria(Column.getColumn("RAADAccountDetails", "ACCOUNT_ID"), accountId, 0));
                Row ADAccountRow = dataDO.getFirstRow("RAADAccountDetails");
                accountName = (String) ADAccountRow.get("ACCOUNT_NAME");
                domainOrServerName = (String) ADAccountRow.get("DOMAIN_NAME");
                accountSid = (String) ADAccountRow.get("SID");
                isUser = (Boolean) ADAccountRow.get("IS_USER");
            } else if (accountSource.equals(OwnershipAnalysisHandler.LOCAL_OBJECT)) {
                DataObject dataDO = CommonUtil.getPersistence().get("RALocalAccountDetails", new Criteria(Column.getColumn("RALocalAccountDetails", "ACCOUNT_ID"), accountId, 0));
                Row localAccountRow = dataDO.getFirstRow("RALocalAccountDetails");
                accountName = (String) localAccountRow.get("ACCOUNT_NAME");
                domainOrServerName = (String) localAccountRow.get("HOST_NAME");
                accountSid = (String) localAccountRow.get("SID");
                isUser = (Boolean) localAccountRow.get("IS_USER");
            } else if (accountSource.equals(OwnershipAnalysisHandler.O365_OBJECT)) {
                // For cloud accounts the stored display name is the key used to find the user id,
                // and the user's name is then read through that id.
                String userId = UsersUtil.getUserId(displayAccountName);
                displayName =UsersUtil.getUserName(userId);
                UsersUtil.getCloudId(userId).longValue();
            }
            // Request for the report-view manager: view RA_1 returned as a table, with OWNER_NAME
            // set to this account's display name and the report type OwnershipUserIncidentRecords.
            JSONObject entitiesTableJsonData = new JSONObject();
            entitiesTableJsonData.put("USER_ID",1L);
            Long viewId = DBObjectUtil.getUVHValues("DspReportViews", "DspReportViews:REPORT_VIEW_ID:RA_1");
            entitiesTableJsonData.put("VIEW_ID", viewId);
            entitiesTableJsonData.put("RETURN_TYPE", ReportViewConstants.ReturnType.TABLE_VIEW);
            entitiesTableJsonData.put("OWNER_NAME",displayAccountName);
            entitiesTableJsonData.put("RA_REPORT_TYPE","OwnershipUserIncidentRecords");
            // The search object is forwarded only when it holds FILE_NAME or LOCATION; a search
            // object with neither key is not passed on.
            if(searchData.has("FILE_NAME") || searchData.has("LOCATION")){
                entitiesTableJsonData.put("SEARCH_DATA",searchData);
            }
            JSONObject violationTableData = RAReportViewManager.getInstance().getViewResult(entitiesTableJsonData);
            violationTableData.put("initFilters", true);
            // TOTAL_ENTITIES is filled from the total_pages value in the view result's navigation
            // object.
            Integer totalRecords = violationTableData.getJSONObject("navigationObject").getInt("total_pages");

            returnJsonObject.put("RISK_SCORE",riskScore);
            if (accountSource.equals(OwnershipAnalysisHandler.LOCAL_OBJECT)) {
                returnJsonObject.put("ACCOUNT_SOURCE", rb.getString("fap.risk_analysis.ownership_analysis.local_account"));
            } else if (accountSource.equals(OwnershipAnalysisHandler.AD_OBJECT)) {
                returnJsonObject.put("ACCOUNT_SOURCE", rb.getString("fap.risk_analysis.ownership_analysis.active_directory"));
            } else if (accountSource.equals(OwnershipAnalysisHandler.O365_OBJECT)) {
                returnJsonObject.put("ACCOUNT_SOURCE", rb.getString("fap.risk_analysis.ownership_analysis.azure_account"));
            }
            if(accountSource.equals(OwnershipAnalysisHandler.O365_OBJECT)){
                returnJsonObject.put("DISPLAY_NAME", displayName);
                returnJsonObject.put("TENANT_NAME", tenantName);
                returnJsonObject.put("USER_PRINCIPAL_NAME", displayAccountName);
                returnJsonObject.put("IS_AZURE", true);
            }else {
                returnJsonObject.put("GENERIC_ACCOUNT_NAME", displayAccountName);
                returnJsonObject.put("ACCOUNT_NAME", accountName);
                returnJsonObject.put("ACCOUNT_SID", accountSid);
                returnJsonObject.put("DOMAIN_OR_SERVER_NAME", domainOrServerName);
                returnJsonObject.put("IS_USER", isUser);
                returnJsonObject.put("IS_AZURE", false);
            }
            returnJsonObject.put("VIOLATION_TABLE_DATA",violationTableData);
            returnJsonObject.put("TOTAL_ENTITIES",totalRecords);
            returnJsonObject.put("TOTAL_VIOLATIONS",0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
    }
    /**
     * Stamps the payload with the logged-in user's id, replacing any USER_ID the client sent,
     * before the report-view manager prepares the attachment; its result is returned as JSON.
     */
    public void setMailAttachment(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long userID= AuthUtil.getUserCredential().getUserId();
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        jsonData.put("USER_ID", userID);
        JSONObject returnObject = RAReportViewManager.getInstance().setAttachment(request, response, jsonData);
        JsonResponse.getInstance().sendResponse(response, returnObject.toString());
    }
    public void previewAttachment(HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        String dir = System.getProperty("product.home") + File.separator + "Tmp" + File.separator + "auditTemp" + File.separator + "SetAttachment" + File.separator + jsonData.getString("FOLDER_NAME");
        String designFileName = jsonData.getString("FILE_OWNER").replace("\\","-")+ "_" + "RiskAnalysisRecords";
        String extension = ".pdf";
        URL exportFile = null;
        URLConnection urlConn = null;
        ServletOutputStream stream = null;
        BufferedInputStream buf = null;
        try {
            // Canonical paths resolve .. segments before comparing, so a FOLDER_NAME or FILE_OWNER
            // that climbs out of the folder shows up in the prefix checks below.
            String whiteListPath = new File(RAConstants.TempPaths.whiteListPath).getCanonicalPath();
            String dirPath = new File(dir).getCanonicalPath();
            String exportPath = new File(dir + File.separator + designFileName + extension).getCanonicalPath();
            // Appending the separator keeps a sibling folder from passing: with dirPath .../abc, a
            // file at .../abcd/x.pdf does not start with .../abc/ and is refused.
            if (dirPath.startsWith(whiteListPath) && exportPath.startsWith(dirPath + File.separator)) {
                exportFile = Paths.get(dir + File.separator + designFileName + extension).toUri().toURL();
                stream = response.getOutputStream();
                // The name is URL-encoded for the header, so spaces become + and non-ASCII
                // characters become percent escapes.
                designFileName = URLEncoder.encode(designFileName + extension, "UTF-8");
                response.setContentType("application/PDF");
                response.setHeader("Content-Disposition", "attachment; filename=\"" + designFileName + "\"");
                urlConn = exportFile.openConnection();
                // For a file URL the connection reports the file's size, which becomes the
                // Content-Length.
                response.setContentLength(urlConn.getContentLength());
                buf = new BufferedInputStream(urlConn.getInputStream());
                int readBytes = 0;
                // Bytes are copied one at a time; the BufferedInputStream keeps each single-byte
                // read from going straight to the file.
                while ((readBytes = buf.read()) != -1) {
                    stream.write(readBytes);
                }
            } else {
                throw new Exception("RA - Invalid Path - " + dir);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
                if (stream != null) {
                    stream.close();
                }
                if (buf != null) {
                    buf.close();
                }
            }
    }
    /**
     * Mails the FOLDER_NAME folder under server.dir to EMAIL_ID with the payload's SUBJECT and
     * MESSAGE. The reply's mailSent flag is true only when SendMailAPI reports success, and its
     * message describes each failure case. The reply is written only when the payload carries
     * EMAIL_ID.
     */
    public void sendMail(HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        String storagePath = System.getProperty("server.dir") + File.separator + "Tmp" + File.separator + "auditTemp" + File.separator + "SetAttachment" + File.separator + jsonData.getString("FOLDER_NAME");
        if(jsonData.has("EMAIL_ID")) {
            File f = new File(storagePath);
            JSONObject returnJsonObject = new JSONObject();

            String whiteListPath = new File(RAConstants.TempPaths.whiteListPath).getCanonicalPath();
            // Here only the folder's canonical path is compared with the whitelist root, and that
            // check comes before the check that the folder exists.
            if (new File(storagePath).getCanonicalPath().startsWith(whiteListPath)) {
                if (f.exists()) {
                    HashMap sendMailMap = new HashMap<>();
                    sendMailMap.put("toAddress", new String[]{jsonData.getString("EMAIL_ID")});
                    sendMailMap.put("subject", jsonData.getString("SUBJECT"));
                    // The attachment entry is the folder path, not a single file inside it.
                    sendMailMap.put("attachment", storagePath);
                    sendMailMap.put("message", jsonData.getString("MESSAGE"));
                    try {
                        boolean sendMailStatus = SendMailAPI.getInstance().sendMail(sendMailMap);
                        if (sendMailStatus) {
                            returnJsonObject.put("mailSent", true);
                            returnJsonObject.put("message", "Email sent successfully");
                        } else {
                            returnJsonObject.put("mailSent", false);
                            returnJsonObject.put("message", "Email sending failed");
                        }
                    } catch (Exception e) {
                        returnJsonObject.put("mailSent", false);
                        returnJsonObject.put("message", e.getMessage());
                    }
                } else {
                    logger.log(Level.INFO, "File not present in the path:  " + storagePath);
                    returnJsonObject.put("mailSent", false);
                    returnJsonObject.put("message", "Unable to sent the mail, contact support.");
                }
            } else {
                logger.log(Level.INFO, "Invalid File Path while sendMail: " + storagePath);
                returnJsonObject.put("mailSent", false);
                returnJsonObject.put("message", "Given File path is invalid");
            }
            JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
        }
    }
    /**
     * Deletes the FOLDER_NAME folder under server.dir with all its contents once its canonical
     * path lies under the whitelist root; no reply body is written.
     */
    public void closeNotifyUser(HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
        String storagePath = System.getProperty("server.dir") + File.separator + "Tmp" + File.separator + "auditTemp" + File.separator + "SetAttachment" + File.separator + jsonData.getString("FOLDER_NAME");
        String whiteListPath = new File(RAConstants.TempPaths.whiteListPath).getCanonicalPath();
        try {
            File directory= new File(storagePath);
            if (new File(storagePath).getCanonicalPath().startsWith(whiteListPath)) {
                // forceDelete removes a directory recursively and throws an IOException on
                // failure, a FileNotFoundException when the path is absent, which the handler
                // below prints.
                FileUtils.forceDelete(directory);
            } else {
                throw new Exception("RA - Invalid Path - " + storagePath);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
