/*
 * Builds jstree node lists that show the scan status of file share folders: the top-level shares
 * of a data source and, on request, the children of one folder. File system access happens in
 * doAction, which runs through the impersonation call in ADHandler for the source that owns the
 * path's server. The path, source id and flags reach doAction through instance fields, and its
 * result comes back in resultantObject. Each node's icon comes from the execution state
 * DataSourceInterimListHandler reports for the path in the current schedule: completed,
 * inprogress, or anything else shown as queued.
 */
package com.calvodex.dsp.riskanalysis.schedule.status;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.objects.impersonation.Impersonatable;
import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.dsp.riskanalysis.schedule.DataSourceInterimListHandler;
import com.calvodex.dsp.riskanalysis.schedule.RAExecutionHandler;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.dlp.Policy;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class FolderExecutionStatusObject implements Impersonatable{
    private static Logger logger = Logger.getLogger("RiskAnalysisLogger");
    private RAExecutionHandler executionHandler = null;
    public FolderExecutionStatusObject(RAExecutionHandler executionHandler) {
        this.executionHandler = executionHandler;
    }
    /*
        Gets the initial list which is used to render the result in jstree.
    */
    public ArrayList<HashMap<String, Object>> getInitialSharesList(DataSourceStatusObject dataSourceObject) {
      
        // Only file server share and OneDrive sources produce nodes; any other id returns an empty
        // list.
        Integer dataSourceId = dataSourceObject.getSourceId();
        ArrayList<HashMap<String, Object>> resultantInitialShareList = new ArrayList<HashMap<String, Object>>();
        
        if( ( dataSourceId == RAConstants.DataSource.FILE_SERVER_SHARE ) || ( dataSourceId == RAConstants.DataSource.ONE_DRIVE )){

            ArrayList<HashMap<String, String>> initialSharesList = dataSourceObject.getInitialEntityList();
            for (HashMap<String, String> shareDetails : initialSharesList) {
                String shareDisplayName     = shareDetails.get("DISPLAY_NAME");
                String fullPath             = shareDetails.get("FULL_PATH");
                HashMap<String, Object> resultantShareDetails = new HashMap<>();
                String executionState       = DataSourceInterimListHandler.getShareExecutionState(fullPath, executionHandler.getExecutionScheduleId());
                // The status suffixes keep their trailing space because they are appended to the
                // icon class and later compared against "schedule " with the space included.
                String statusIcon           = (executionState.equalsIgnoreCase("completed")) ? "done " : (executionState.equalsIgnoreCase("inprogress")) ? "search " : "schedule " ;
                String objectType = "file";
                // Fetching native details impersonates once per share. When no source matches the
                // path's server, the result is null and the type stays "file".
                HashMap<String, Object> objectDetails = getObjectDetailsFromNative(fullPath, false);
                if ( objectDetails != null ) {
                    String nativeObjType = (String)objectDetails.get("objectType");
                    if ( nativeObjType != null) {
                        objectType = nativeObjType;
                    }
                }
                resultantShareDetails.put("text", shareDisplayName);
                resultantShareDetails.put("id", fullPath);
                // In jstree, a parent of "#" makes the node a root, and children set to true marks
                // it as expandable before its children are loaded.
                resultantShareDetails.put("parent", "#");
                // A node counts as queued when the isRootQueued field is set or when its own state
                // maps to the schedule icon.
                resultantShareDetails.put("isRootQueued", (isRootQueued) ? isRootQueued : statusIcon.equalsIgnoreCase("schedule "));
                resultantShareDetails.put("icon", "jstree-icon jstree-icn-folder-"+statusIcon);
                resultantShareDetails.put("children", true);
                resultantInitialShareList.add(resultantShareDetails);
                }
        }
        return resultantInitialShareList;
    }
    
    
     /*
        Gets the sub-folders list which is used to render the result in jstree.
    */
    public ArrayList<HashMap<String, Object>> getSubFolderExecutionStatus(String fullPathFolderName, boolean isRootQueued) {
       
        // Asks for the sub-folder listing. A null result and a missing list both give an empty
        // list, so this method never returns null.
        HashMap<String, Object> objectDetails = getObjectDetailsFromNative(fullPathFolderName, true, isRootQueued);
        if ( objectDetails != null ) {
            ArrayList<HashMap<String, Object>> resultantInitialShareList = (ArrayList<HashMap<String, Object>>) objectDetails.get("subFoldersList");
            if( resultantInitialShareList != null) {
               return resultantInitialShareList;
            }
            return  new ArrayList<HashMap<String, Object>>();
        }
    
        return  new ArrayList<HashMap<String, Object>>();
    }
    
    /**
     * These fields carry the inputs to doAction and its output back out, so they hold meaningful
     * values only during a getObjectDetailsFromNative call.
     */
    private Long sourceId = null;
    private String fileName = null;
    private boolean isRootQueued = false;
    private boolean isSubFolderDetailsNeeded = false;
    private HashMap<String, Object> resultantObject = null;

    /**
     * Synchronized because the inputs and the result live in shared fields; two concurrent calls
     * on one instance would otherwise overwrite each other. Afterwards the fields are cleared and
     * the result is taken out and nulled, so a later call whose impersonation is skipped returns
     * null rather than a stale map.
     */
    private synchronized HashMap<String, Object> getObjectDetailsFromNative(String fileObjectName, boolean isSubFolderDetailsNeeded) {
        
        fileName = fileObjectName;
        sourceId = getSourceIdForImpersonation(fileObjectName);
        if(sourceId!=null) {
            this.isSubFolderDetailsNeeded = isSubFolderDetailsNeeded;
            try {
                ADHandler.impersonateAndCalldoAction(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        fileName = null;
        sourceId = null;
        this.isSubFolderDetailsNeeded = false;
        HashMap<String, Object> returnObj = resultantObject;
        resultantObject = null;
        return returnObj;
    }
    
    /**
     * Same flow as the two-argument form, but it also records isRootQueued, which doAction reads
     * to mark every child as queued.
     */
    private synchronized HashMap<String, Object> getObjectDetailsFromNative(String fileObjectName, boolean isSubFolderDetailsNeeded, boolean isRootQueued) {
        
        fileName = fileObjectName;
        this.isRootQueued = isRootQueued;
        sourceId = getSourceIdForImpersonation(fileObjectName);
        if(sourceId!=null) {
            this.isSubFolderDetailsNeeded = isSubFolderDetailsNeeded;
            try {
                ADHandler.impersonateAndCalldoAction(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        fileName = null;
        sourceId = null;
        this.isSubFolderDetailsNeeded = false;
        HashMap<String, Object> returnObj = resultantObject;
        resultantObject = null;
        return returnObj;
    }
    
    /**
     * Throws when no source id was resolved, rather than returning null.
     */
    @Override
    public Long getSourceId() throws Exception
    {
        if(sourceId!=null) {
            return sourceId;
        }
        throw new Exception("sourceId Id null for impersonatable object");
    }
    /**
     * A path that is not a directory, including one that does not exist, is reported as a "file"
     * with an empty list. A directory is listed only when sub-folder details were requested.
     */
    @Override
    public boolean doAction() {
            resultantObject = new HashMap<String, Object>();
            ArrayList<HashMap<String, Object>> subFoldersList = new ArrayList<HashMap<String, Object>>();
            ArrayList<HashMap<String, Object>> subFilesList = new ArrayList<HashMap<String, Object>>();
            File fileObj = new File(fileName);
            String objectType;
            if (fileObj.isDirectory()) {
                objectType = "directory";
                if( isSubFolderDetailsNeeded ) {
                    // list returns null on an I/O error, which leaves the result empty.
                    String [] filesList = fileObj.list();
                    if(filesList != null) {
                        for ( String shareDisplayName : filesList  ){
                            // Child paths are joined with a backslash, so the listing expects
                            // Windows style paths.
                            String fullPath = fileName+"\\"+shareDisplayName;
                            HashMap<String, Object> resultantShareDetails = new HashMap<>();
                            String executionState       = DataSourceInterimListHandler.getShareExecutionState(fullPath, executionHandler.getExecutionScheduleId());
                            String statusIcon           = "";
                            // When the root is queued, every child is shown as scheduled, whatever
                            // its own recorded state.
                            if( isRootQueued ) {
                                statusIcon = "schedule ";
                            } else {
                                statusIcon           = (executionState.equalsIgnoreCase("completed")) ? "done " : (executionState.equalsIgnoreCase("inprogress")) ? "search " : "schedule " ;
                            }
                            File subFolderFileObj = new File(fullPath);
                            resultantShareDetails.put("text", shareDisplayName);
                            resultantShareDetails.put("id", fullPath);
                            // This true is overwritten below for files; only directories keep it.
                            resultantShareDetails.put("children", true);
                            resultantShareDetails.put("isRootQueued", (isRootQueued) ? isRootQueued : statusIcon.equalsIgnoreCase("schedule "));
                            if( subFolderFileObj.isDirectory()) {
                                resultantShareDetails.put("icon", "jstree-icon jstree-icn-folder-"+statusIcon);
                                resultantShareDetails.put("children", true);
                                subFoldersList.add(resultantShareDetails);
                            } else {
                                resultantShareDetails.put("icon", "jstree-icon jstree-icn-file ");
                                resultantShareDetails.put("children", false);
                                subFilesList.add(resultantShareDetails);
                            }
                        }
                    }
                }
            } else {
                objectType = "file";
            }
            // Files are appended after folders, so folders come first in the tree, each group in
            // the order File.list returned it.
            subFoldersList.addAll(subFilesList);
            resultantObject.put("objectType", objectType);
            resultantObject.put("subFoldersList", subFoldersList);
        return true;
    }

    /**
     * Resolves the owning source from the server name that Policy.getFileDetails extracts from the
     * path, taking the first DspShareGeneralDetails row whose HOST_COMPUTER matches it. Returns
     * null when there is no server name, no matching row or a lookup error, and a null here skips
     * impersonation.
     */
    private Long getSourceIdForImpersonation(String fullPathFileName) {
        HashMap<String, String> fileProps = Policy.getFileDetails(fullPathFileName);
        String serverName = fileProps.get("serverName");
        if(serverName != null) {
            try {
                Criteria criteria = new Criteria(Column.getColumn("DspShareGeneralDetails", "HOST_COMPUTER"), serverName, 0);
                DataObject shareListDO = CommonUtil.getPersistence().get("DspShareGeneralDetails", criteria);
                Row row = shareListDO.getRow("DspShareGeneralDetails", (Criteria) null);
                if ( row == null ) {
                    return null;
                } else {
                    Long sourceId = (Long) row.get("SOURCE_ID");
                    return sourceId;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
}
