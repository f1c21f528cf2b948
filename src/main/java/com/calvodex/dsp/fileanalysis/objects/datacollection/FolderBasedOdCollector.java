package com.calvodex.dsp.fileanalysis.objects.datacollection;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.objects.reports.FileAnalysisViewUtil;
import com.calvodex.dsp.framework.constants.ReportInputConstants;
import com.calvodex.dsp.framework.objects.reports.view.inputs.SublevelViewInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tracks per-folder progress for an on-demand report. Expected counts come from
 * REPORT_INPUT.FOLDERS, and actual counts come from RootDirectory/CurrentCount in the batch
 * metadata.
 */
public class FolderBasedOdCollector extends OndemandCollector {
    HashMap<String, Long> expectedCountPerFolder = new HashMap<String, Long>();//Maintaines expected count for each folder.
    HashMap<String, Long> actualCountPerFolder = new HashMap<String, Long>();//Maintaines actual count for each folder.
    String currentFolder;//Currently processing folder which will be used for calculation of progress for currently processing folder.
    HashSet<String> completedFolders = new HashSet<String>();//Completed folders are maintained to update client via communication queue about completion of folder 
    /**
     * Folders whose expected count lookup returned -1. Each one is announced once on the message
     * queue, and any entry makes calculateProgress throw SOME.
     */
    HashSet<String> expectedCountUnknownFolders = new HashSet<String>();
    
    public FolderBasedOdCollector(Long serverId, Long collectorId) {
        super(serverId, collectorId);
    }

    public FolderBasedOdCollector(Long serverId, Row collectorRow) {
        super(serverId, collectorRow);
        
    }
    public FolderBasedOdCollector(Long serverId, Row collectorRow, Long reportGenerationId) {
        super(serverId, collectorRow, reportGenerationId);
        
    }
    
    //As this processs combines with multiple recplicaCollector process can be called parallely.
    @Override
    public Boolean process(ArrayList<Row> dataList, JSONObject metaData) {
    	boolean result = super.process(dataList, metaData); 
        // Batches without RootDirectory, or with a JSON null or the literal string "null", are not
        // counted per folder.
        if(metaData.has("RootDirectory") && metaData.get("RootDirectory") !=null && !metaData.get("RootDirectory").toString().equals("null")){
            currentFolder =  metaData.get("RootDirectory").toString() ;

            // Only one trailing character is removed, so "D:\data\" becomes "D:\data" and the key
            // matches what calculateExpectedCount stores.
            if(currentFolder.endsWith("\\") || currentFolder.endsWith(":")){
                currentFolder = currentFolder.substring(0, currentFolder.length()-1);
            }

            if(metaData.has("CurrentCount")){
                // Parsed through toString, so a number or a numeric string both work. A
                // non-numeric value throws out of process.
                Long currentCount = Long.parseLong(metaData.get("CurrentCount").toString());
                updateActualMap(metaData,currentCount);
            }
        }
        return result;
    }
    
    //Locked the method while updating hashmap with actual count for each folder from data collected from distributed collectors.
    //For each follder collector will be running parallely and updating actual count for each folder from data collected from distributed collector as it runs in its own thread.
    private synchronized void  updateActualMap(JSONObject metaData, Long currentCount) {
        logger.info("Adding to actualCountPerFolder map : "+currentFolder+". parsed from "+metaData.get("RootDirectory").toString());
        // Replaces the stored value, so CurrentCount is taken as the folder's running total, not
        // an increment.
        actualCountPerFolder.put(currentFolder, currentCount);
    }
    
    //Locked the method while updating hashmap with expected count for each folder.
    private synchronized void  updateExpectedMap(String folder, Long currentCount) {
        logger.info("Adding to expected map : "+folder+". Count -  "+currentCount);
        expectedCountPerFolder.put(folder, currentCount);
    }

    /**
     * Builds expectedCountPerFolder from the report input. Any exception is printed and swallowed,
     * which can leave the map partly filled.
     */
    private void  calculateExpectedCount() {
        try {
            if(reportInputs.has("REPORT_INPUT")) {
                JSONObject reportInputObj = (JSONObject) reportInputs.get("REPORT_INPUT");
                JSONArray folderObj = (JSONArray) reportInputObj.get("FOLDERS");
                ReportInputConstants.MonitorType monitorType = ReportInputConstants.MonitorType.FILES_AND_FOLDERS;
                if(reportInputObj.has("MONITORTYPE")) {
                    int monitorTypeInt = (int) reportInputObj.get("MONITORTYPE");
                    // MONITORTYPE is an ordinal into MonitorType.values(). An out-of-range value
                    // aborts the whole calculation through the outer catch.
                    monitorType = ReportInputConstants.MonitorType.values()[monitorTypeInt];
                }

                // Stays -1 if the sublevel cannot be read, and is passed on unchanged.
                int sublevel = -1;

                try {
                    sublevel =  SublevelViewInput.getSublevelValue(reportInputObj);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                for(int i=0; i<folderObj.length(); i++){
                    String folder = folderObj.getString(i);
                    // -1 marks a failed lookup. Such folders go to expectedCountUnknownFolders and
                    // never into the sum.
                    long expectedCount = -1l;
                    try {
                        expectedCount = FileAnalysisViewUtil.getFileFolderCount(serverID, folder, sublevel, monitorType);
                    } catch (Exception e) {
                        logger.severe(e.toString());
                    }
                    
                    // The lookup uses the path as given. Only the map key loses its trailing
                    // backslash, so it matches the keys built in process.
                    if(folder.endsWith("\\")){
                        folder = folder.substring(0, folder.length()-1);
                    }
                    
                    if(expectedCount == -1){
                    	// add returns false for a folder already recorded, so the message is
                    	// queued once per folder across recalculations.
                    	if(updateUnknownFolder(folder))
                   		{
	                   		JSONObject messageObj = new JSONObject();
	                       messageObj.put("UNKNOWN_EXPECTED_COUNT", folder);
	                       collectionProgress.messageQueue.addMessage(messageObj);
                   		}
                    }else{
                        expectedCountPerFolder.put(folder, expectedCount);
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized boolean updateUnknownFolder(String folder)
    {
    	return expectedCountUnknownFolders.add(folder);
    }
    
    private synchronized boolean updateCompletedFolder(String folder)
    {
    	return completedFolders.add(folder);
    }
    
    @Override
    public long getExpectedCount(){
        long expectedCount =0l;
        // Recalculates only while the map is empty. If every folder is unknown, the lookups repeat
        // on each call.
        if(expectedCountPerFolder.isEmpty()){
            calculateExpectedCount();
        }
        
        Iterator<String> iter = expectedCountPerFolder.keySet().iterator();
        while (iter.hasNext()) {
            expectedCount+=expectedCountPerFolder.get(iter.next());
        }
        return expectedCount;
    }
    
    //Calculation: sum of each match percents for folders.
    @Override
    public int calculateProgress() throws MaxCountUnknownException{
    	int progress = 0;
        try{
              long expectedCount = getExpectedCount();
              if(expectedCount <= 0){
            	  //Here its not allowed to report 100% as expected count is not got for any folder
            	  throw new MaxCountUnknownException(MaxCountUnknownException.FailureType.ALL);
              }
              
              Iterator<String> iter = actualCountPerFolder.keySet().iterator();
              
              while (iter.hasNext()) {
               String processingFolder=iter.next();
               logger.info("CalculatingFolder - "+processingFolder+" curentFolder - "+ currentFolder);
               logger.info("actual "+actualCountPerFolder.toString());
               logger.info("expected "+expectedCountPerFolder.toString());
               logger.info("Total expected "+expectedCount);
               //For the folder still in progress %(percent) is count collected for that folder/ complete count for all folders.
               if(processingFolder.equals(currentFolder)){
                    long count = actualCountPerFolder.get(processingFolder);
                    // Share of the folder still in progress, e.g. 300 collected of 1000 expected
                    // gives 30. Integer division truncates.
                    progress+= count*100/expectedCount;
               }
               //If actual count for processing folder is got %(percent) is (complete count of that folder)/ (complete count for all folder)
               else{
            	   //If not completed folder already then update it.
            	   if(updateCompletedFolder(processingFolder))
            	   {
	            	   JSONObject messageObj = new JSONObject();
	                   messageObj.put("COMPLETED_FOLDER", processingFolder);
	                   collectionProgress.messageQueue.addMessage(messageObj);
            	   }
                   // Any other reported folder counts as finished with its full expected share,
                   // e.g. 500 of 1000 gives 50. A folder with no expected entry fails unboxing
                   // here, and the partial sum is returned after logging.
                   progress+= expectedCountPerFolder.get(processingFolder)*100/expectedCount;
               }
           }
           if(progress>=100){
               //Progress is capped at 99% until completion
               progress =99;
           }
           // Thrown after COMPLETED_FOLDER messages are queued, so the caller never gets the
           // computed progress while any folder is unknown.
           if(expectedCountUnknownFolders.size()>0)
           {
        	   throw new MaxCountUnknownException(MaxCountUnknownException.FailureType.SOME);
           }
           // After all files are processed, every folder, including the current one, is marked
           // completed, each still only once.
           if(collectionProgress.allFilesProcessed())
           {
        	    Iterator<String> iter1 = actualCountPerFolder.keySet().iterator();
	            while (iter1.hasNext()) {
	                String processingFolder=iter1.next();
	                if(updateCompletedFolder(processingFolder))
	         	   {
		             	JSONObject messageObj = new JSONObject();
		                messageObj.put("COMPLETED_FOLDER", processingFolder);
		                collectionProgress.messageQueue.addMessage(messageObj);
	         	   }
	            }
           }
        }catch (MaxCountUnknownException ex) {
        	// Rethrown so the generic catch below does not swallow it. Other exceptions are logged
        	// and the progress so far is returned.
        	throw ex;
        }
        catch (Exception e) {
            logger.severe(e.getMessage());
        }
        
        return progress;
    }
}
