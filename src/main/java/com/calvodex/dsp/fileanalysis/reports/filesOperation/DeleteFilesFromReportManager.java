/*
 * Routes a file-deletion request from the servlet layer to one of two deleters. It reads the JSON
 * in the DATA_OBJECT request parameter, looks up the server by SERVER_ID and checks that the
 * server is enabled. Duplicate-file requests go to FileDeleter and all others to
 * DeleteFilesFromReports; each gets the raw request and parses it again itself.
 */
package com.calvodex.dsp.fileanalysis.reports.filesOperation;

import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DeleteFilesFromReportManager {

    protected static Logger logger = Logger.getLogger("com.adventnet");

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile DeleteFilesFromReportManager instance = null;

    public static DeleteFilesFromReportManager getInstance() {
        if (instance == null) {
            synchronized (DeleteFilesFromReportManager.class) {
                if (instance == null) {
                    instance = new DeleteFilesFromReportManager();
                }
            }
        }
        return instance;
    }

    /**
     * Calls the class to delete files based on whether duplicate files are requested
     * @param request servlet request object
     * @return a map consisting deletion status
     */

    public HashMap deleteFiles(HttpServletRequest request) throws Exception{
        HashMap status = new HashMap();
        // A missing or malformed DATA_OBJECT makes JSONObject throw, and the exception propagates
        // to the caller.
        JSONObject requestJSON = new JSONObject((String) request.getParameter("DATA_OBJECT"));
        Long serverId = requestJSON.getLong("SERVER_ID");
        FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverId);
        if(cObj.isEnabled()){
            // A missing isDuplicateFiles key makes getBoolean throw rather than fall back to the
            // report path.
            if(requestJSON.getBoolean("isDuplicateFiles")){
                FileDeleter fileDeleter = new FileDeleter(request);
                status = fileDeleter.deleteFiles();
            }else{
                DeleteFilesFromReports deleteFilesFromReports = new DeleteFilesFromReports(request);
                status = deleteFilesFromReports.deleteFiles();
            }
        }else{
            // The value is a resource key rather than display text, and no deletion is attempted
            // for a disabled server.
            status.put("error","dsp.fileanalysis.cannot_delete_for_disabled_server");
        }
        return status;
    }

}
