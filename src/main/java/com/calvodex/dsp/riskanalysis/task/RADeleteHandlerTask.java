/*
 * A Runnable clean-up pass that removes stored data of disabled shares, deletes three working
 * folders under server.home/Tmp, clears the clear-disk-space flag, prunes RAOOMErrorTracker and
 * removes week-old Tika and PDFBox temporary files under the Temp environment folder.
 * startDeleteProcess runs these steps in a fixed order, each in its own try, so a failure is
 * logged and the next step still runs. Disabled-share data goes in stages: entity rows by share
 * location first, then incident ids paged from the search index, then violation and incident rows
 * by those ids. Ownership analysis restarts only after that stage reports success.
 */
package com.calvodex.dsp.riskanalysis.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.dataengine.controller.datarepository.DRQuery;
import com.calvodex.dsp.framework.objects.datatable.curd.DECurdOperation;
import com.calvodex.dsp.riskanalysis.RALuceneUtil;
import com.calvodex.dsp.riskanalysis.RaParams;
import com.calvodex.dsp.riskanalysis.analyzer.ownership.OwnershipAnalysisHandler;
import com.calvodex.dsp.riskanalysis.component.server.shares.RASharesHandler;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Removes data of disabled shares, temporary folders and old temporary files.
 *
 */
public class RADeleteHandlerTask implements Runnable {
    private static Logger logger = Logger.getLogger("RAScanLogger");
    /**
     * Set once per deleteTmpFiles call, so every file in one pass is aged against the same
     * instant.
     */
    private long currentTimeinMilliSeconds;
    /**
     * 7 days × 24 × 3,600 × 1,000 = 604,800,000 ms.
     */
    private static long noOfMilliSecondsForSevenDays = 604800000L ;

    @Override
    public void run() {

        // The class lock makes overlapping run calls wait instead of deleting the same data and
        // folders at once.
        synchronized(RADeleteHandlerTask.class){
            startDeleteProcess();
        }
    }

    public void startDeleteProcess(){
	String raTempV = System.getProperty("server.home") + File.separator + "Tmp" + File.separator +"raTempV";
	String raTempOldV = System.getProperty("server.home") + File.separator + "Tmp" + File.separator +"raTempOldV";
	String raTempOld =  System.getProperty("server.home") + File.separator + "Tmp" + File.separator +"raTempOld";
	// Read from the process environment; when Temp is absent this is null, new File(null) throws,
	// and that step's catch logs it.
	String tempPath =  System.getenv("Temp");
	try {
	    if(deleteDisabledData()){
		logger.log(Level.INFO , "Deleted disabled Shares Data Successfully");
		// Reached only when deleteDisabledData returns true, that is, when at least one disabled
		// share produced a search query.
		OwnershipAnalysisHandler.getInstance().initiateNewOwnershipAnalysis();
	    }
	} catch (Exception ex) {
	    logger.log(Level.INFO, "Exception in RADeleteHandlerThread - deleteDisableData" + ex.getStackTrace());
	}
	try {
	    if(deleteDirectory(raTempV)) {
		logger.log(Level.INFO , "Deleted raTempV folder Successfully");
	    }
	} catch (Exception ex) {
	    logger.log(Level.INFO, "Exception in RADeleteHandlerThread - delete raTempV" + ex.getStackTrace());
	}
	try {
	    if(deleteDirectory(raTempOldV)) {
		logger.log(Level.INFO , "Deleted raTempOldV folder Successfully");
	    }
	} catch (Exception ex) {
	    logger.log(Level.INFO, "Exception in RADeleteHandlerThread - delete raTempOldV" + ex.getStackTrace());
	}
	try {
	    if(deleteDirectory(raTempOld)) {
		logger.log(Level.INFO , "Deleted raTempOld folder Successfully");
	    }
	} catch (Exception ex) {
	    logger.log(Level.INFO, "Exception in RADeleteHandlerThread - delete raTempOld" + ex.getStackTrace());
	}
	if(RaParams.clearDiskSpace()) {
	    try {
		RaParams.disableClearDiskSpace();
	    }catch (Exception ex) {
		logger.log(Level.INFO, "Exception in RADeleteHandlerThread - disable clear disk space" + ex.getStackTrace());
	    }
	}
	try{
	    truncateOOMErrorTracker();
	}
	catch(Exception ex){
	    logger.log(Level.SEVERE,"Error while truncating RAOOMErrorTracker table");
	    ex.printStackTrace();
	}
	try {
	    if(deleteTmpFiles(tempPath)) {
		logger.log(Level.INFO , "Deleted tmp files from the environment variable Temp Successfully");
	    }
	} catch (Exception ex) {
	    logger.log(Level.INFO, "Exception in RADeleteHandlerThread - delete tmp files" + ex.getStackTrace());
	}
    }
	
    private boolean deleteDisabledData() throws Exception {
	boolean isDeleted = false;
	// An empty disabled list gives an empty query string, so nothing is deleted and false is
	// returned.
	ArrayList<String> disabledList = RASharesHandler.getDisabledShares();
	String searchQuery = getSearchQueryForDisabled(disabledList);
	logger.log(Level.INFO,"Incident search query is "+searchQuery);
	if(searchQuery!= null && !searchQuery.isEmpty()){
	    // Entity rows are removed in one call with the location query itself, before any incident
	    // paging starts.
	    deleteDisabledEntities(searchQuery);
	    // Up to 999 ids per page, newest TIME_GENERATED first.
	    Integer pageSize = 999;
	    Integer rowNum = 1;
	    Integer count;
	    // each batch is deleted, so the first page is fetched again until nothing is left
	    do{
		count = 0;
		ArrayList<String> batchIncidentIds = new ArrayList<String>();
		String columnNameList = "INCIDENT_ID";
		String sortColumn = "TIME_GENERATED";
		String sortOrder = "DESC";
		HashMap<String,Object> resultData = RALuceneUtil.getIncidentData(searchQuery,columnNameList,sortColumn,sortOrder,pageSize,rowNum);
		ArrayList<HashMap<String,Object>> result =  (ArrayList<HashMap<String,Object>>) resultData.get("reportList");
		// A null or empty reportList leaves count at 0, which ends the loop.
		if(result!=null && result.size()>0){
		    for(HashMap<String,Object> map : result){
			batchIncidentIds.add(map.get("INCIDENT_ID").toString()) ;
			count++;
		    }
		}
		logger.log(Level.INFO,"Incident Ids Count - "+ count);
		if(count>0){
		    deleteBatchOfDisabledData(batchIncidentIds);
		}
	    }while(count>0);
	    // True means the paging finished, even if no incident matched the query.
	    isDeleted =true;
	}else{
	    logger.log(Level.INFO,"Incident query is empty for getting incident ids to delete");
	}
	return isDeleted;
    }

    /**
     * Violation records go before the incidents, both selected by the same INCIDENT_ID query;
     * failures are only logged, never rethrown, so the caller's paging loop continues.
     */
    private void deleteBatchOfDisabledData(ArrayList<String> batchIncidentIds){
	try {
	    String deleteQuery = getDeleteQueryForDisabled(batchIncidentIds);
	    if (deleteQuery!=null){

		JSONObject violationResult = DECurdOperation.deleteData("RAViolationRecords",deleteQuery);
		JSONObject incidentResult = DECurdOperation.deleteData("RAIncidents",deleteQuery);
		logger.log(Level.INFO,"Incident delete query result is "+incidentResult);
		logger.log(Level.INFO,"Violation delete query result is "+violationResult);
	    }
	} catch (Exception ex) {
	    logger.log(Level.INFO, "Exception in deleting  batch of disabledData" + ex.getStackTrace());
	}
    }

    private void deleteDisabledEntities(String deleteQuery){
	try {
	    if (deleteQuery!=null){
		JSONObject entityResult = DECurdOperation.deleteData("RAEntityDetails",deleteQuery);
		logger.log(Level.INFO,"Entity delete query result is "+entityResult);
	    }
	} catch (Exception ex) {
	    logger.log(Level.INFO, "Exception in deleting  RAentity disabledData" + ex.getStackTrace());
	}
    }

    /**
     * For shares [A, B] the result is "( clauseA ) OR ( clauseB )", where each clause is the
     * LOCATION clause that DRQuery builds for that share.
     */
    private String getSearchQueryForDisabled(ArrayList<String> disabledList) throws Exception{
	StringBuilder queryBuilder = new StringBuilder();
	for(int index = 0; index<disabledList.size(); index++){
	    if(index!=0){
		queryBuilder.append(" OR ");
	    }
	    queryBuilder.append("( ");
	    queryBuilder.append(DRQuery.buildSingleQueryClauseStr("LOCATION",disabledList.get(index),7,Boolean.FALSE,Boolean.TRUE));
	    queryBuilder.append(" )");
	}
	return queryBuilder.toString();
    }
    
    private String getDeleteQueryForDisabled(ArrayList<String>incidentIds) throws Exception{
	// $(ids) is a literal placeholder, replaced by the ids that RALuceneUtil joins with OR.
	String deleteQuery = "(INCIDENT_ID:($(ids)))";
	String deleteCriteria = RALuceneUtil.parseCommaToLogicalOperator(incidentIds,"OR",false);
	deleteQuery = deleteQuery.replace("$(ids)",deleteCriteria);
	return deleteQuery;
    }

    private boolean deleteDirectory(String directoryFilePath) throws IOException {

	// Walks depth first: each file is deleted when visited and each folder, the root included,
	// after its contents, because Files.delete refuses a non-empty folder.
	Path directory = Paths.get(directoryFilePath);
	if (Files.exists(directory)) {
	    Files.walkFileTree(directory, new SimpleFileVisitor < Path > () {
		@Override
		public FileVisitResult visitFile(Path path, BasicFileAttributes basicFileAttributes) throws IOException {
		    Files.delete(path);
		    return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult postVisitDirectory(Path directory, IOException ioException) throws IOException {
		    Files.delete(directory);
		    return FileVisitResult.CONTINUE;
		}
	    });
	}
	// Also returns true when the folder does not exist; a failed delete throws IOException to the
	// caller instead.
	return true;
    }
    
    /**
     * Deletes the RAOOMErrorTracker rows that are not in the interim table.
     * 
     * @throws Exception
     */
    private void truncateOOMErrorTracker() throws Exception {
	logger.log(Level.INFO,"Going to truncate RAOOMErrorTracker");
	CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("RAOOMErrorTracker","IN_INTERIM_TABLE"),false,0));
    }
    
    /**
     * Deletes Tika and PDFBox temporary files older than seven days below the given folder.
     * @return
     */

    private boolean deleteTmpFiles(String tempPath) {

	File tmpFolder = new File(tempPath) ;
	// Each pattern has to match the whole file name, because String.matches anchors both ends.
	String [] fileNamePatterns ={"TIKA_streamstore_[0-9]+.tmp","PDFBox[0-9]+.tmp","apache-tika-[0-9]+.tmp"};
	currentTimeinMilliSeconds = System.currentTimeMillis();
	iterateDirectory(tmpFolder, fileNamePatterns);
	return true;
    }
    
    private void iterateDirectory(File tmpFolder,String [] fileNamePatterns) {
	try {
	    // list() returns null for an unreadable or non-folder path, and then this folder is
	    // skipped.
	    String listOfFiles[] = tmpFolder.list();
	    if(listOfFiles != null) {
		for (int i = 0; i < listOfFiles.length; i++) {
		    File currentFile = new File(tmpFolder,listOfFiles[i]);
		    if (currentFile.isDirectory()) {
			// Recurses into every subfolder, so files at any depth are checked; folders themselves
			// are never deleted here.
			iterateDirectory(currentFile,fileNamePatterns);
		    } else {
			// The per-file try keeps one failing file from stopping the rest of the folder.
			try {
			    String fileName = currentFile.getName();
			    for(String fileNamePattern:fileNamePatterns) {
				if(fileName.matches(fileNamePattern)) {
				    long lastModifedTimeInMilliSeconds = currentFile.lastModified();
				    long differenceInTime = currentTimeinMilliSeconds - lastModifedTimeInMilliSeconds;
				    // A file modified eight days ago gives 691,200,000 ≥ 604,800,000 and is
				    // deleted; one from six days ago gives 518,400,000 and is kept.
				    if(differenceInTime >= noOfMilliSecondsForSevenDays) {
					currentFile.delete();
					logger.log(Level.INFO , "Successfully deleted the file - "+fileName);
				    }
				}
			    }
			} catch (Exception ex) {
			    logger.log(Level.INFO, "Exception caught while deleting file - "+ex);
			}
		    }
		}
	    }

	} catch (Exception ex) {
	    logger.log(Level.INFO, "Exception caught while iterating folder - "+ex);
	}
    }

}
