/*
 * Deletes the files and folders selected in a report view on a file server, audits each outcome
 * and starts an incremental scan when anything was removed. deleteFiles runs doAction under
 * impersonation through ADHandler, which uses getSourceId to pick the domain. doAction re-queries
 * a fixed deletion report view for the chosen node keys, splits the rows into files and
 * directories, and deletes the files in one batch and the folders one by one. Counts and failure
 * reasons accumulate in the public status map that deleteFiles returns. The constructor must run
 * first because every later step reads the fields it fills in.
 */
package com.calvodex.dsp.fileanalysis.reports.filesOperation;

import com.calvodex.dsp.fileanalysis.component.datacollection.ScheduleStatusManager;
import com.calvodex.dsp.fileanalysis.component.reports.AnalysisReportViewManager;
import com.calvodex.dsp.fileanalysis.component.scan.TriggerScan;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch.CrunchConstants;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.dsp.framework.objects.impersonation.Impersonatable;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteFilesFromReports implements Impersonatable {

    protected static Logger logger = Logger.getLogger("com.adventnet");

    /**
     * Report view used to re-fetch the selected rows; it is resolved once, when the class loads.
     */
    private static Long delViewId = DBObjectUtil.getUVHValues("DspReportViews", "DspReportViews:REPORT_VIEW_ID:FAN_85");

    /**
     * Schedule id of the incremental scan; it is resolved once, when the class loads, and is
     * reused both to trigger the scan and to mark its status.
     */
    private static Long incrementalScanScheduleId = DBObjectUtil.getUVHValues("DataCollectionSchedules", "DataCollectionSchedules:SCHEDULE_ID:12");

    private Long sourceID = null;

    private String targetName = null;

    private Long serverID = null;

    private HttpServletRequest request = null;

    /**
     * Filled by doAction with the counts and reasons, and by deleteFiles with impersonation
     * errors; the caller reads this same map.
     */
    public HashMap status = new HashMap();

    private FileAnalysisServerObject cObj = null;

    private JSONObject requestJSON = null;

    private JSONObject incrementalScanObj = null;

    /**
     * Caps the rows fetched per request: one page starting at 1 with 400 rows, so any selection
     * beyond 400 entries is not deleted in this call.
     */
    private static final int DELETION_LIMIT = 400;

    DeleteFilesFromReports(HttpServletRequest request) {
        try {
            requestJSON = new JSONObject((String) request.getParameter("DATA_OBJECT"));
            cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(requestJSON.getLong("SERVER_ID"));
            // The domain id becomes the source id that the impersonation layer asks for through
            // getSourceId.
            this.sourceID = cObj.getDomainID();
            this.request = request;
            this.serverID = requestJSON.getLong("SERVER_ID");
            this.targetName = requestJSON.getString("reportViewName");
            // Prebuilt once so that every folder deletion and every scan trigger shares the same
            // server and schedule pair.
            incrementalScanObj = new JSONObject();
            incrementalScanObj.put("SERVER_ID", serverID);
            incrementalScanObj.put("SCHEDULE_ID", incrementalScanScheduleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean doAction() {
        try {
            // Only requests flagged as admin do any deletion; for others status stays empty and
            // doAction still returns true.
            if (requestJSON.getBoolean("isAdminUser")) {
                String serverName = requestJSON.get("SERVERNAME").toString();
                AnalysisReportView delView = null;
                delView = AnalysisReportViewManager.getInstance().getReportView(delViewId, serverID);
                JSONObject inputParams = new JSONObject();
                JSONArray nodeUniqueKeyList = requestJSON.getJSONArray("nodeUniqueKey");
                JSONObject PAGE_CRITERIA = requestJSON.getJSONObject("PAGE_CRITERIA");
                // The client's page criteria are reused, but the start and range are overwritten
                // so the query always reads the first DELETION_LIMIT rows.
                PAGE_CRITERIA.put("startValue", 1);
                PAGE_CRITERIA.put("rangeValue", DELETION_LIMIT);
                inputParams.put("PAGE_CRITERIA", PAGE_CRITERIA);
                inputParams.put("NODE_UNIQUE_KEY_CRITERIA", nodeUniqueKeyList);
                inputParams.put("serverId", serverID);
                // Re-querying the view by node key gives the server-side LOCAL_PATH and directory
                // flag for each selected row instead of trusting client-sent paths.
                JSONObject delViewResult = delView.getViewDataAsRawFormat(inputParams, ReportViewConstants.ReturnType.TABLE_VIEW);

                //Split files and folders
                ArrayList dirList = new ArrayList();
                ArrayList fileList = new ArrayList();
                if ((Integer) delViewResult.get("TotalCount") > 0) {
                    JSONArray delData = (JSONArray) delViewResult.get("reportList");
                    for (int i = 0; i < delData.length(); i++) {
                        JSONObject data = delData.getJSONObject(i);
                        // IS_DIRECTORY arrives as a string, so parseBoolean treats anything other
                        // than "true" (any case) as a file.
                        if (Boolean.parseBoolean((String) data.get("IS_DIRECTORY"))) {
                            dirList.add((String) data.get("LOCAL_PATH"));
                        } else {
                            fileList.add((String) data.get("LOCAL_PATH"));
                        }
                    }
                }

                int deletedFile = 0;
                int deletedFolder = 0;
                int failedFile = 0;
                int failedFolder = 0;
                JSONArray failedReasonArray = new JSONArray();
                ArrayList successArray = new ArrayList();
                ArrayList failedArray = new ArrayList();

                // Delete files
                if (fileList.size() > 0) {
                    // All plain files go to the server in one call, while folders are handled one
                    // at a time below.
                    Hashtable delStatus = com.calvodex.fap.common.server.ADHandler.deleteFiles(fileList, serverName);
                    Hashtable failDetails = (Hashtable) delStatus.get("failDetails");
                    Set<String> keys = failDetails.keySet();
                    for (String key : keys) {
                        JSONObject fail = new JSONObject();
                        // Failure keys are UNC-style paths, so they are converted to drive-letter
                        // form before being reported.
                        fail.put("localPath", getLocalPath(key));
                        fail.put("Reason", failDetails.get(key));
                        failedReasonArray.put(fail);
                    }
                    //Auditing
                    if (delStatus.containsKey("successFiles")) {
                        updateInternalAuditingForSuccess((ArrayList) delStatus.get("successFiles"), true);
                    }
                    if (delStatus.containsKey("failedFiles")) {
                        updateInternalAuditingForFailure((ArrayList) delStatus.get("failedFiles"), true);
                    }
                    deletedFile += (Integer) (delStatus.get("deletedFile"));
                    failedFile += (Integer) (delStatus.get("failedFile"));
                }

                //Delete folders
                if (dirList.size() > 0) {
                    Iterator dirFileListIterator = dirList.iterator();
                    // Passed to each folder call and then cleared, so impersonation is requested
                    // only for the folder right after a threshold-triggered scan.
                    boolean needImpersonation = false;
                    while (dirFileListIterator.hasNext()) {
                        String dir = (String) dirFileListIterator.next();
                        Hashtable dirStatus = com.calvodex.fap.common.server.ADHandler.deleteFolders(dir, serverName, serverID, sourceID, needImpersonation, incrementalScanObj);
                        needImpersonation = false;
                        // The success flag comes back as a string, so a missing or non-"true"
                        // value counts the folder as failed.
                        if (Boolean.parseBoolean((String) dirStatus.get("success"))) {
                            successArray.add(dir);
                        } else {
                            failedArray.add(dir);
                            Hashtable failDetails = (Hashtable) dirStatus.get("failDetails");
                            Set<String> keys = failDetails.keySet();
                            for (String key : keys) {
                                JSONObject fail = new JSONObject();
                                fail.put("localPath", getLocalPath(key));
                                fail.put("Reason", failDetails.get(key));
                                failedReasonArray.put(fail);
                            }
                        }
                        // Totals are cumulative across the file batch and every folder handled so
                        // far, including folders that failed partly.
                        deletedFile += (Integer) (dirStatus.get("deletedFile"));
                        deletedFolder += (Integer) (dirStatus.get("deletedFolder"));
                        failedFile += (Integer) (dirStatus.get("failedFile"));
                        failedFolder += (Integer) (dirStatus.get("failedFolder"));
                        // Once either running total passes 10000, a scan is triggered after each
                        // further folder as well; for example, 10001 deleted files after the third
                        // folder triggers a scan after that folder and after every later one.
                        if (deletedFolder > 10000 || deletedFile > 10000) {
                            initiateIncrementalScan();
                            needImpersonation = true;
                        }
                    }
                }

                // Folders are audited only after the loop, with isFile false, because their
                // entries are already local paths taken from the report.
                if (successArray.size() > 0) {
                    updateInternalAuditingForSuccess(successArray, false);
                }
                if (failedArray.size() > 0) {
                    updateInternalAuditingForFailure(failedArray, false);
                }
                status.put("successDirCount", deletedFolder);
                status.put("successFileCount", deletedFile);
                status.put("failedDirCount", failedFolder);
                status.put("failedFileCount", failedFile);
                status.put("failedReasonArray", failedReasonArray);
                // A final scan refreshes the report data whenever at least one file or folder was
                // deleted, even if scans were already started inside the loop.
                if (deletedFolder > 0 || deletedFile > 0) {
                    initiateIncrementalScan();
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Any exception is printed and swallowed, so the caller always sees success and must read
        // status for the outcome.
        return Boolean.TRUE;
    }

    /**
     * Updates the audit history with the failed files
     * @param failedArray the array which contains the list of files which failed to delete
     */

    private void updateInternalAuditingForFailure(ArrayList failedArray, Boolean isFile) {
        AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        for (Object failed : failedArray) {
            String fail = (String) failed;
            // Only file entries are UNC paths; folder entries are already local, so converting
            // them again would cut off their drive part.
            if (isFile) {
                fail = getLocalPath(fail);
            }
            logger.info("Deletion unsuccessful for " + (String) fail + " file from " + RB.getString(targetName));
            // Each failure is recorded with critical severity against the report named by
            // targetName, resolved through the resource bundle.
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.REPORT_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE, "dsp.fileanalysis.reports.file_delete_fail", (String) fail, RB.getString(targetName), cObj.getServerName(), cObj.getDomainName(), "fap.reports.fileAnalysis", request);
        }
    }

    /**
     * Updates the audit history with the successfully deleted files
     * @param successArray  the array which contains the list of files which are successfully deleted
     */

    private void updateInternalAuditingForSuccess(ArrayList successArray, Boolean isFile) {
        AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        for (Object success : successArray) {
            String suc = (String) success;
            if (isFile) {
                suc = getLocalPath(suc);
            }
            logger.log(Level.INFO, "Deleted: " + (String) suc);
            // Successes use the lower trouble severity and the file_delete key, while failures use
            // critical severity and file_delete_fail.
            InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.REPORT_MODULE, InternalAuditing.SEVERITY_TROUBLE, TechnicianActionsConstants.UPDATE, "dsp.fileanalysis.reports.file_delete", (String) suc, RB.getString(targetName), cObj.getServerName(), cObj.getDomainName(), "fap.reports.fileAnalysis", request);
        }
    }

    /**
     * Keeps the text after the host segment that follows "UNC\" and turns the first "$" into ":".
     * For example "UNC\srv\D$\data\a.txt" becomes "D:\data\a.txt". Without "UNC\", indexOf returns
     * -1, so the search for the first backslash starts at index 3.
     */
    public String getLocalPath(String uncPath) {
        String res = "";
        // The backslash found is the one ending the host name, so substring(ind + 1) starts at the
        // share such as "D$".
        int ind = uncPath.indexOf("\\", uncPath.indexOf("UNC\\") + 4);
        res = uncPath.substring(ind + 1, uncPath.length());
        // The "[$]" character class matches a literal dollar sign, because a bare "$" in a regex
        // would match the end of the string.
        res = res.replaceFirst("[$]", ":");
        return res;
    }

    public HashMap deleteFiles() {
        try {
            // doAction runs inside this call under the identity chosen through getSourceId, and
            // the returned map reports only impersonation-level errors.
            HashMap errStatus = ADHandler.impersonateAndCalldoActionWithReturnValue(this);
            // Error details are merged into status only when errOccured is true, next to any
            // counts that doAction already stored.
            if ((Boolean) errStatus.get("errOccured")) {
                status.putAll(errStatus);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Required by Impersonatable; the id was taken from the server object in the constructor.
     */
    @Override
    public Long getSourceId() throws Exception {
        if (sourceID != null) {
            return sourceID;
        }
        throw new Exception("sourceId Id null for impersonatable object");
    }

    private void initiateIncrementalScan() {
        try {
            JSONObject triggerScanStatus = TriggerScan.triggerScan(incrementalScanObj, false);
            // When the trigger is refused, the schedule is set to WAITING so the scan can still
            // run later.
            if (!triggerScanStatus.getBoolean("success")) {
                ScheduleStatusManager.setStatus(serverID, incrementalScanScheduleId, CrunchConstants.CrunchStatus.WAITING);
            }
        } catch (Exception exception) {
            // Failures are logged and swallowed so that a scan problem never hides the deletion
            // results already gathered.
            logger.log(Level.SEVERE, "Exception in initiating incremental scan for server: " + serverID);
            exception.printStackTrace();
        }

    }
}
