/*
 * Deletes the duplicate files picked in a report from a file server, then brings the
 * DuplicateFilesCrunch report table in line with the files that remain. The constructor reads the
 * request's DATA_OBJECT JSON and resolves the server object and its domain ID. deleteFiles hands
 * the object to ADHandler.impersonateAndCalldoAction and returns the shared status map that
 * doAction fills. doAction fetches the picked rows, deletes each file through MoveDeleteOperations
 * and audits every attempt. It then either drops the whole group from the table or removes the
 * deleted rows and rewrites the group's top row with a smaller TOTAL_FILES.
 */
package com.calvodex.dsp.fileanalysis.reports.filesOperation;

import com.adventnet.persistence.Row;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisDataTableUtil;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObject;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.incidents.response.MoveDeleteOperations;
import com.calvodex.dsp.framework.objects.datatable.curd.DECurdOperation;
import com.calvodex.dsp.framework.objects.impersonation.Impersonatable;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fileauditplus.constants.AuditingModuleConstants;
import com.calvodex.fileauditplus.constants.TechnicianActionsConstants;
import com.calvodex.fileauditplus.objects.internalauditing.InternalAuditing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDeleter implements Impersonatable {


	protected static Logger logger = Logger.getLogger("com.adventnet");
	private Long sourceID = null;
	private HttpServletRequest request =null;
	/**
	 * Read by the caller of deleteFiles: "success" holds the number of files deleted and "fail"
	 * the list of local paths that could not be deleted.
	 */
	public HashMap status = new HashMap();
	private FileAnalysisServerObject cObj = null;
    private JSONObject requestJSON = null;

    /**
     * Templates for DECurdOperation.deleteData; String.replace fills every $(...) placeholder
     * literally, and the ID list goes in as an OR chain.
     */
    public static final String UNIQUE_ID_LIST_DELETE_QUERY = "(UNIQUE_ID:($(unique_id_list)))";
    public static final String GROUP_ID_DELETE_QUERY = "(GROUP_ID:($(group_id)) AND SERVERNAME:($(server_name)))";
	/**
	 * Reads SERVER_ID from the DATA_OBJECT parameter. On a JSONException the trace is printed and
	 * requestJSON, cObj, sourceID and request can stay null, in which case getSourceId throws.
	 */
	FileDeleter(HttpServletRequest request){
	
		try{
            requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
            cObj=FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(requestJSON.getLong("SERVER_ID"));
            sourceID = cObj.getDomainID();
			this.request=request;
		}catch(JSONException e){
			e.printStackTrace();
		}
}	 

	/**
	 * Does the deletion and the table update, with every failure caught inside, so it returns true
	 * whatever happens; the outcome is reported only through status.
	 */
	@Override
	public boolean doAction(){	
		AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        List<String> successArray = new ArrayList();
        List<String> failed = new ArrayList();
		try {
			// A request that is not from an admin does nothing and reports zero successes and an
			// empty fail list.
			if (requestJSON.getBoolean("isAdminUser")) {
                boolean updateRequired = true;
                boolean toShow = false;
                String serverName = requestJSON.get("SERVERNAME").toString();
                // Column positions in a DuplicateFilesCrunch row; they are used to read both the
                // fetched rows and the root row rewritten later.
                int uniqueIDIndex = FileAnalysisDataTableUtil.getColumnIndex("DuplicateFilesCrunch", "UNIQUE_ID");
                int localPathIndex = FileAnalysisDataTableUtil.getColumnIndex("DuplicateFilesCrunch", "LOCAL_PATH");
                int groupIdIndex = FileAnalysisDataTableUtil.getColumnIndex("DuplicateFilesCrunch", "GROUP_ID");
                int totalFilesIndex = FileAnalysisDataTableUtil.getColumnIndex("DuplicateFilesCrunch", "TOTAL_FILES");
                int toShowIndex = FileAnalysisDataTableUtil.getColumnIndex("DuplicateFilesCrunch", "TO_SHOW");
                JSONObject queryResponse = DE.queryConsoleViewActions().executeQuery(constructFetchByUniqueIDListQuery(requestJSON.getJSONArray("uniqueId")).toString());
                JSONArray responseDataRowListArray = FileAnalysisDataTableUtil.constructJSONArrayFromDEDataArray(queryResponse.getJSONArray("dataArray"));
                Long totalFiles = 0L;
                Long groupId = null;
                for (int i = 0; i < responseDataRowListArray.length(); i++) {
                    JSONArray rowJSONArray = responseDataRowListArray.getJSONArray(i);
                    String localPath = rowJSONArray.getString(localPathIndex);
                    // The whole selection is treated as one group: GROUP_ID comes from the first
                    // row, and TOTAL_FILES from the first row that gives a nonzero count.
                    if (totalFiles == 0L) {
                        totalFiles = Long.parseLong(rowJSONArray.getString(totalFilesIndex));
                    }
                    if(groupId == null) {
                        groupId = Long.parseLong(rowJSONArray.getString(groupIdIndex));
                    }
                    // A success keeps the row's unique ID so the row can be removed from the table
                    // later, while a failure keeps the local path for the "fail" list.
                    if (MoveDeleteOperations.getInstance().deleteFile(localPath, serverName)) {
                        successArray.add(rowJSONArray.getString(uniqueIDIndex));
                        logger.info("Deletion successful for " + localPath + " file from duplicate files report");
                        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.REPORT_MODULE, InternalAuditing.SEVERITY_TROUBLE, TechnicianActionsConstants.UPDATE, "dsp.fileanalysis.reports.duplicate_file_delete", localPath, RB.getString("dsp.fileanalysis.duplciate_files_report"), cObj.getServerName(), cObj.getDomainName(), "fap.reports.fileAnalysis", request);
                    } else {
                        failed.add(localPath);
                        logger.info("Deletion unsuccessful for " + localPath + " file from duplicate files report");
                        InternalAuditing.getInstance().updateInternalAuditing(AuditingModuleConstants.REPORT_MODULE, InternalAuditing.SEVERITY_CRITICAL, TechnicianActionsConstants.UPDATE, "dsp.fileanalysis.reports.file_delete_fail", localPath, RB.getString("dsp.fileanalysis.duplciate_files_report"), cObj.getServerName(), cObj.getDomainName(), "fap.reports.fileAnalysis", request);
                    }
                }
                logger.log(Level.INFO,"Total files: "+totalFiles);
                logger.log(Level.INFO,"SuccessArray size: "+successArray.size());
                // When at most one file of the group remains, the whole group is dropped from the report
                if(totalFiles != 0L && (totalFiles - successArray.size()) <= 1L) {
                    // Example: TOTAL_FILES 3 with 2 deleted leaves 1, so all rows with that
                    // GROUP_ID and SERVERNAME are removed and no root rewrite follows. A count of
                    // 0 always goes to the else branch.
                    updateRequired = false;
                    removeDeletedFilesFromTableByGroupId(Long.toString(groupId),serverName);
                }
                else {
                    // Only the rows whose files were actually deleted are removed; rows of failed
                    // files stay in the report.
                    removeDeletedFilesFromTableByUniqueId(successArray);
                }
                if(updateRequired) {
                    // Fetches the one row of the group with the highest TOTAL_FILES, which is the
                    // root row whose count has to shrink.
                    JSONObject updateQueryResponse = DE.queryConsoleViewActions().executeQuery(constructFetchByGroupIDListQuery(Long.toString(groupId),serverName).toString());
                    JSONArray updateResponseDataRowListArray = FileAnalysisDataTableUtil.constructJSONArrayFromDEDataArray(updateQueryResponse.getJSONArray("dataArray"));
                    if(updateResponseDataRowListArray.length() > 0) {
                        JSONArray updateResponseDataRowJSONArray = updateResponseDataRowListArray.getJSONArray(0);
                        String updateRecordUniqueId = updateResponseDataRowJSONArray.getString(uniqueIDIndex);
                        ArrayList<String> deleteList = new ArrayList();
                        deleteList.add(updateRecordUniqueId);
                        // The root row is changed by deleting it and inserting it again, so if the
                        // new count is 1 or less it is simply left deleted.
                        removeDeletedFilesFromTableByUniqueId(deleteList);
                        // Example: TOTAL_FILES 5 with 2 deleted gives 3, which is above 1, so the
                        // root row goes back in with TOTAL_FILES "3" and TO_SHOW "true". When the
                        // picked rows gave 0, the root row's own count is used instead.
                        if(totalFiles > 0L) {
                            totalFiles = totalFiles - successArray.size();
                        }
                        else {
                            Long previousTotalFiles = Long.parseLong(updateResponseDataRowJSONArray.getString(totalFilesIndex));
                            totalFiles = previousTotalFiles - successArray.size();
                        }
                        if(totalFiles > 1L) {
                            updateResponseDataRowJSONArray.put(totalFilesIndex, Long.toString(totalFiles));
                            updateResponseDataRowJSONArray.put(toShowIndex, Boolean.TRUE.toString());
                            JSONArray insertDataRowListArray = new JSONArray();
                            // Null columns are turned into empty strings before the row is
                            // inserted.
                            insertDataRowListArray.put(prepareJSONArrayForDEInsert(updateResponseDataRowJSONArray));
                            DECurdOperation.addData("DuplicateFilesCrunch", insertDataRowListArray);
                            logger.log(Level.INFO, "Root file updated after deletion");
                        }
                    }
                }
            }
		} catch (Exception ex) {

            // Any exception, including the ones rethrown by the removal helpers, stops the
            // remaining steps here. The status map still receives whatever was counted up to that
            // point.
            ex.printStackTrace();
		}
		status.put("success",successArray.size());
		status.put("fail", failed);
		return Boolean.TRUE;
	}

    /**
     * Copies the row position by position, writing an empty string wherever the value is
     * JSONObject.NULL and keeping every other value unchanged.
     */
    private JSONArray prepareJSONArrayForDEInsert(JSONArray rowJSONArray) {
        JSONArray formattedJSONArray = new JSONArray();
        for(int i= 0;i<rowJSONArray.length();i++) {
            Object columnValue = rowJSONArray.get(i);
            if(columnValue == JSONObject.NULL) {
                formattedJSONArray.put(i, "");
            }
            else {
                formattedJSONArray.put(i, columnValue);
            }
        }
        return formattedJSONArray;
    }
	
	/**
	 * Returns the status map as doAction left it; the map stays empty if the impersonated call
	 * throws before doAction fills it.
	 */
	public HashMap deleteFiles(){
		
        try {
            ADHandler.impersonateAndCalldoAction(this);
        } catch (Exception e) {
            
            e.printStackTrace();
        }
		return status;
	}

    /**
     * Builds a dr_search request for DuplicateFilesCrunch rows whose UNIQUE_ID matches any of the
     * given IDs, chained with OR. It selects every column of the table's row template, over the
     * full Long range.
     */
    private JSONObject constructFetchByUniqueIDListQuery(JSONArray uniqueIDJSONArray) {
        List<String> uniqueIDList = new ArrayList();
        for(int i=0;i<uniqueIDJSONArray.length();i++) {
            uniqueIDList.add(uniqueIDJSONArray.get(i).toString());
        }
        String queryString = "UNIQUE_ID: ("+FileAnalysisDataTableUtil.constructLogicalOperatorChainedStringFromList(uniqueIDList, "OR", false)+")";
        Row templateRow = new Row("DuplicateFilesCrunch");
        JSONObject queryJSON = new JSONObject();
        queryJSON.put("dr_name_list", new JSONArray().put("DuplicateFilesCrunch"));
        queryJSON.put("query", queryString);
        queryJSON.put("action", "dr:/dr_search");
        queryJSON.put("select_fields", new JSONArray(templateRow.getColumns()));
        queryJSON.put("range_from", Long.MIN_VALUE);
        queryJSON.put("range_to", Long.MAX_VALUE);
        return queryJSON;
    }

    /**
     * Builds a dr_search request for rows with this GROUP_ID and SERVERNAME. Sorting by
     * TOTAL_FILES descending with size 1 returns only the row with the largest count.
     */
    private JSONObject constructFetchByGroupIDListQuery(String groupID,String serverName) {
        Row templateRow = new Row("DuplicateFilesCrunch");
        JSONObject queryJSON = new JSONObject();
        queryJSON.put("dr_name_list", new JSONArray().put("DuplicateFilesCrunch"));
        queryJSON.put("sort_fields", new JSONArray().put("TOTAL_FILES"));
        queryJSON.put("sort_orders", new JSONArray().put("DESC"));
        queryJSON.put("offset",0);
        queryJSON.put("size",1);
        queryJSON.put("query", "GROUP_ID: ("+groupID+")  AND SERVERNAME:"+serverName);
        queryJSON.put("action", "dr:/dr_search");
        queryJSON.put("select_fields", new JSONArray(templateRow.getColumns()));
        queryJSON.put("range_from", Long.MIN_VALUE);
        queryJSON.put("range_to", Long.MAX_VALUE);
        return queryJSON;
    }

    /**
     * Removes rows by unique ID. It logs and rethrows a failure, so doAction skips the root row
     * rewrite when this removal fails.
     */
    private void removeDeletedFilesFromTableByUniqueId(List<String> uniqueIDList) throws Exception {
        String deleteQuery = UNIQUE_ID_LIST_DELETE_QUERY.replace("$(unique_id_list)",FileAnalysisDataTableUtil.constructLogicalOperatorChainedStringFromList(uniqueIDList,"OR",false));
        try {
            JSONObject deResponse = DECurdOperation.deleteData("DuplicateFilesCrunch", deleteQuery);
            logger.log(Level.INFO,"DuplicateFilesCrunch remove deleted files from reports response:" + deResponse.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while removing deleted files from DuplicateFilesCrunch report"+ deleteQuery, e);
            throw e;
        }
    }

    /**
     * Removes every row of the group on this server, and logs the filled query before sending it.
     * It also rethrows failures to doAction.
     */
    private void removeDeletedFilesFromTableByGroupId(String groupId,String serverName) throws Exception {
        String deleteQuery = GROUP_ID_DELETE_QUERY.replace("$(group_id)",groupId).replace("$(server_name)",serverName);
        logger.log(Level.INFO,"FileDeleter delete query is-"+deleteQuery);
        try {
            JSONObject deResponse = DECurdOperation.deleteData("DuplicateFilesCrunch", deleteQuery);
            logger.log(Level.INFO,"DuplicateFilesCrunch remove deleted files from reports response:" + deResponse.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while removing deleted files from DuplicateFilesCrunch report" + deleteQuery, e);
            throw e;
        }
    }

    /**
     * Gives back the domain ID resolved in the constructor, and throws when that lookup did not
     * complete.
     */
    @Override
	public Long getSourceId() throws Exception {
		if (sourceID != null) {
			return sourceID;
		} else {
			throw new Exception("sourceId Id null for impersonatable object");
		}
	}

}
