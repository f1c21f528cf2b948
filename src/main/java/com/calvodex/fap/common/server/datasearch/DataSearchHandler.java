/*
 * Drives a data discovery scan: it either walks file share paths recursively or pages through
 * interim MS SQL table records, and turns each file or table into a search task submitted to the
 * shared ExecutionThreadHandler pattern-match queue, whose execution queue the static entry points
 * return. A private instance is built per scan and loads folder exclusions, file-type exclusions
 * and per-policy violation stats in its constructor; that stats map is passed to every task it
 * creates. Producers throttle themselves by polling for queue space every 500 ms. Audit and share
 * scans set flags on the thread handler that make normal file and table walks wait, while share
 * walks wait only on audit. Stop and exclusion-time conditions are signalled by throwing an
 * Exception whose message the callers match as a string.
 */
package com.calvodex.fap.common.server.datasearch;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.dsp.framework.component.eventcollection.EventCollectionStatus;
import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.dsp.riskanalysis.RALuceneUtil;
import com.calvodex.dsp.riskanalysis.analyzer.RAAnalyzerLuceneUtil;
import com.calvodex.dsp.riskanalysis.analyzer.ownership.OwnershipAnalysisHandler;
import com.calvodex.dsp.riskanalysis.component.server.shares.RASharesHandler;
import com.calvodex.dsp.riskanalysis.datasearch.ExecutionThreadHandler;
import com.calvodex.dsp.riskanalysis.exclusion.RAExclusionUtil;
import com.calvodex.dsp.riskanalysis.schedule.DataSourceInterimListHandler;
import com.calvodex.dsp.riskanalysis.schedule.RAExecutionHandler;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.datasearch.tika.TikaLoggerManager;
import com.calvodex.fap.common.server.dlp.DLPScheduleUtil;
import com.calvodex.fap.common.server.dlp.Policy;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.time.StopWatch;

public class DataSearchHandler {

    private static Logger logger = Logger.getLogger("RiskAnalysisLogger");
    /**
     * Only reported in log lines; updateNoOfThreadsCount changes the thread handler, not this
     * field.
     */
    private static Integer no_of_threads = 2;

    /**
     * Poll interval in milliseconds used by every wait-for-queue-space loop below.
     */
    private static final Integer QUEUE_THREAD_WAITING_TIME = 500;

    /**
     * Static entry for file-share and other non-SQL scans. For FILE_SERVER_SHARE it calls
     * doSearchWindowsShares synchronously, before the ownership thread starts. For any other data
     * source it only builds the handler, whose constructor loads exclusions and policy stats. A
     * failure of the share call is logged rather than thrown, so the ownership thread still starts
     * and the queue is still returned.
     */
    public static BlockingQueue doSearch(ArrayList<String> foldersList,  Long id, Integer dataSource, RAExecutionHandler executionHandler, int scanType) throws Exception {
        logger.log(Level.INFO, "DataSearchHandler no_of_threads -- " + no_of_threads + " dataSource- " + dataSource);
        if (DLPScheduleUtil.getIsParseLinks()) {
            logger.log(Level.INFO, "risk_assessment_parse_links is set to true.");
        }
        TikaLoggerManager.setCustomLogLevel();

        DataSearchHandler handler = new DataSearchHandler(foldersList, id, dataSource, executionHandler, scanType);
      
        if(dataSource == RAConstants.DataSource.FILE_SERVER_SHARE) {
            try {
                handler.doSearchWindowsShares();
            } catch(Exception e) {
                // A message containing this code marks the execution as unreachable. Any other
                // failure is only logged.
                if(e.getMessage().contains("8007203a")) {//Share is unreachable by server
                    executionHandler.setIsUnReachableFlag(true);
                    logger.log(Level.SEVERE, "Share unreachable while starting scan");
                } else {
                    logger.log(Level.INFO, "Exception while initiating doSearchWindowsShares"+e.getStackTrace());
                }
            }
            
        } 
        
        // Ownership analysis runs on its own thread, which is never joined, so this method returns
        // while it may still be running; its errors are only logged.
        Thread t  = new Thread(new Runnable() {
           
            public void run() {
                try {
                    OwnershipAnalysisHandler instance = OwnershipAnalysisHandler.getInstance();
                    instance.initiateNewOwnershipAnalysis();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error while calculating risk score", e);
                }
            }
        });
        t.start();
        return ExecutionThreadHandler.getHandler().getExecutionQueue();
    }
    
    /**
     * Scans MS SQL tables for one main execution by paging through RAInterimMSSQLTableList records
     * between the minimum and maximum RECORD_ID and handing each page to doSearchInMSSQL. The
     * handler is built with no folder list, source id 0 and scan type 3.
     */
    public static BlockingQueue doSearchMsSQL(Long mainExecutionId, Integer dataSource, RAExecutionHandler executionHandler) throws Exception {
        logger.log(Level.INFO, "DataSearchHandler no_of_threads -- " + no_of_threads + " dataSource- " + dataSource);
        DataSearchHandler handler = new DataSearchHandler(null, 0L, dataSource, executionHandler, 3);
        Long[] interimcount = getMssqlInterimTableCount(mainExecutionId);
        logger.log(Level.INFO, "interimcount is : " + interimcount[0] + " and " + interimcount[1]);
        Long rnum = interimcount[0];
        ArrayList<HashMap<String,Object>> inputTableList = null;
        // Null bounds mean that no interim rows matched or that the count query failed; nothing is
        // submitted and the queue is returned as is.
        if(rnum==null || interimcount[1]==null){
            return ExecutionThreadHandler.getHandler().getExecutionQueue();
        }
        while(true){
            // Each pass gives rnum and rnum+100 as the range bounds, and the finally block
            // advances rnum by 101. Example with min 1 and max 250: passes begin at 1, 102, 203
            // and 304. The range check runs after the fetch, so the pass starting at 304 is also
            // fetched before the loop breaks.
            Long extream = rnum + 100;
            try{
                inputTableList = DataSourceInterimListHandler.getMssqlTablesForScan(mainExecutionId,true,rnum,extream);
                
                if(inputTableList != null) {
                    logger.log(Level.INFO, "inputTableList sizeee..." + inputTableList.size());
                    handler.doSearchInMSSQL(inputTableList);
                }
                
                if(rnum>interimcount[1]){
                    logger.log(Level.INFO, "break in doSearchMsSQL");
                    break;
                }
            }catch(Exception ee){
                // A failing page is printed and skipped; the finally block still advances rnum, so
                // the loop keeps moving toward its exit.
                ee.printStackTrace();
            } finally{
                rnum=rnum+101;
                inputTableList = null;
            }
            
        }
        return ExecutionThreadHandler.getHandler().getExecutionQueue();
    }

    /**
     * Returns {min, max} RECORD_ID of the interim MS SQL rows for the given execution schedule.
     * Any query failure is printed and leaves both entries null. When no rows match, the MIN and
     * MAX aggregates also come back null, which doSearchMsSQL reads as nothing to scan.
     */
    public static Long[] getMssqlInterimTableCount(Long mainExecutionId) throws DataAccessException {
        DataSet ds = null;
        Connection con = null;
        Long[] res = new Long[2];
        try {
            Table tab = new Table("RAInterimMSSQLTableList");
            SelectQuery sQuery = new SelectQueryImpl(tab);
            Column col = Column.getColumn(tab.getTableName(), "RECORD_ID").minimum();
            col.setColumnAlias("Tblcntmin");
            Column col1 = Column.getColumn(tab.getTableName(), "RECORD_ID").maximum();
            col1.setColumnAlias("Tblcntmax");
            Criteria criteria = new Criteria(Column.getColumn("RAInterimMSSQLTableList", "EXECUTION_SCHEDULE_ID"), mainExecutionId, QueryConstants.EQUAL);

            sQuery.addSelectColumn(col);
            sQuery.addSelectColumn(col1);
            sQuery.setCriteria(criteria);

            RelationalAPI relapi = RelationalAPI.getInstance();
            con = relapi.getConnection();
            ds = relapi.executeQuery(sQuery, con);
            // An aggregate query without grouping yields exactly one row, so a single next() is
            // enough.
            ds.next();
            res[0] = (Long) ds.getValue("Tblcntmin");
            res[1] = (Long) ds.getValue("Tblcntmax");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The data set and the connection are closed separately, so a failure closing one
            // still lets the other be released.
            if (ds != null) {
                try {
                    ds.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return res;
    }

    public static void updateNoOfThreadsCount(int count) {
        ExecutionThreadHandler.getHandler().updateNoOfThreadsCount(count);
    }
    private RAExecutionHandler executionHandler = null;
    private ExecutionThreadHandler threadsHandler = null;
    private ArrayList<String> inputSharesList;
    /**
     * The constructor sets only one of domainId, onedriveId or mssqlId, chosen by data source;
     * file tasks are always given domainId.
     */
    private Long domainId = null;
    private Long onedriveId = null;
    private Long mssqlId= null;
    Integer dataSource= 0;
    /**
     * -1 means no depth limit; while it stays -1, the depth checks in both walks never stop
     * recursion.
     */
    private int subFolderMax = -1;
    private int scanType = 0;
    /**
     * Lowercased exclusion paths and their ids are kept in parallel, so the id of a matched path
     * sits at the same index.
     */
    private ArrayList<String> excludedFoldersList = new ArrayList();
    private ArrayList<String> excludedFoldersId = new ArrayList();
    private ArrayList<String> excludedFileTypes = new ArrayList();

    /**
     * Picks which id field receives the source id based on the data source; MS SQL keeps no folder
     * list. Exclusions are read from the database here and are not reloaded later by this class.
     * getConvertedExcludedFoldersList is called once per key, so folder exclusions are fetched
     * twice.
     */
    private DataSearchHandler(ArrayList<String> foldersList,  Long sourceId, Integer dataSource, RAExecutionHandler executionHandler, int scanType) {
        if(dataSource == RAConstants.DataSource.FILE_SERVER_SHARE)
        {
            this.inputSharesList = foldersList;
            domainId = sourceId;
        }
        else if (dataSource == RAConstants.DataSource.MS_SQL_SERVER) {
            mssqlId=sourceId;
        }
        else {
            this.inputSharesList = foldersList;
            onedriveId = sourceId;
        }
        threadsHandler = ExecutionThreadHandler.getHandler();
        this.dataSource=dataSource;
        this.executionHandler = executionHandler;
        this.scanType = scanType;
        
        excludedFoldersList = (ArrayList) getConvertedExcludedFoldersList().get("exclusionPaths");
        excludedFoldersId = (ArrayList) getConvertedExcludedFoldersList().get("exclusionPathIds");
        
        excludedFileTypes = (ArrayList) RAExclusionUtil.getExclusionFileTypeListFromDB().get("fileTypes");

        // Must run after executionHandler is assigned, because it reads that execution's policies.
        initiateRiskScoreStats(dataSource);
        
    }

    /**
     * Passes this handler and the domain id to ADHandler.impersonateForDLP. Exceptions propagate
     * to the static doSearch, which checks them for the unreachable-share code.
     */
    public void doSearchWindowsShares() throws Exception {
        ADHandler.impersonateForDLP(domainId, this);
    }
    /**
     * Dispatches on scan type: audit and share scans have their own loops, and anything else walks
     * each input path with performSearch from depth 0. An interrupt thrown anywhere in the walk
     * ends the whole loop, so later roots are not scanned. The result is always true.
     */
    public boolean doSearch() {
        if (scanType == RAConstants.ScanType.AUDIT_SCAN) {
            return doAuditSearch();
        }
        if (scanType == RAConstants.ScanType.SHARE_SCAN) {
            return doShareSearch();
        }
        logger.log(Level.INFO, "Impersonated doSearch called");
     
        try {
            for(String entityName : inputSharesList){
                performSearch(entityName, 0);
            }
        } catch(Exception e) {
           if("excludeTimeInterrupt".equals(e.getMessage())){
               DLPScheduleUtil.updateScanStatus(executionHandler.getExecutionScheduleId(), 4);//Scan paused due to exclusion time interrupt
                logger.log(Level.INFO, "Exclude Time Interrupt");
                executionHandler.setTimeInteruppted();
            } else if("stopExecutionInterrupt".equals(e.getMessage())){
                DLPScheduleUtil.updateScanStatus(executionHandler.getExecutionScheduleId(), 3); //Scan Stopped explicitly.
                logger.log(Level.INFO, "Stop Execution for the data discovery");
            } else {
                e.printStackTrace();
            }
        }
          return true;
    }
    
    
    /**
     * Walks every root with performShareSearch while the share-scan flag is set, which makes
     * normal file and table producers wait. Errors are caught per root, so one failing path does
     * not stop the rest, and the flag is cleared afterwards.
     */
    public boolean doShareSearch() {
        logger.log(Level.INFO, "Impersonated doShareSearch called");
        try {
            threadsHandler.setShareScan(true);
            for(String entityName : inputSharesList){
                try{
                    performShareSearch(entityName, 0);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            threadsHandler.setShareScan(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    
    /**
     * Treats each input entry as a single file path, applies folder and file-type exclusions, and
     * submits it without walking any directory. The audit flag set for the duration holds back
     * both share and normal producers, while this loop itself waits only for queue space.
     */
    private boolean doAuditSearch() {
        logger.log(Level.INFO, "Impersonated doAuditSearch called for domain:"+domainId+" Files Count:"+inputSharesList.size());
        try {
            threadsHandler.setAuditTask(true);
            for(String entityName : inputSharesList){
                try{
                    if(!excludedFoldersList.isEmpty()){
                        String folderPath = entityName.substring(0, entityName.lastIndexOf("\\"));//for folderpath from file
                        if(excludedFoldersList.contains(folderPath.toLowerCase())){
                            logger.log(Level.INFO, "Excluding " + entityName + "scan for folder path- " + folderPath);
                            continue;
                        }
                    }
                    //Excluding the list of filetypes.
                    if(!excludedFileTypes.isEmpty()){
                        // The extension is the text after the last dot and is matched
                        // case-sensitively, so a.PDF gives PDF. For a name without a dot,
                        // lastIndexOf returns -1 and the whole path is compared.
                        String extension = entityName.substring(entityName.lastIndexOf('.') + 1);
                        if(excludedFileTypes.contains(extension)){
                            continue;
                        }
                    }
                    HashMap<String,Object> entityDetails = new HashMap();
                    entityDetails.put("shareName", entityName);
                    
                    while (true) { //Patternmatch taskQueue.
                        if (threadsHandler.isPatternMatchQueueHaveSpace()) {
                            break;
                        }
                        Thread.sleep(QUEUE_THREAD_WAITING_TIME);
                    }
                    SearchTask task = new FileSearchTask(entityName, entityDetails, domainId, executionHandler, policyViolationStats, scanType);
                    threadsHandler.submitTaskForPatternMatch(task);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            threadsHandler.setAuditTask(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    
    /**
     * Recursive walk for normal scans: files become FileSearchTasks, and directories are listed
     * and descended, with each child path joined by a backslash. Stop and exclusion-time
     * conditions are thrown as exceptions, so the whole recursion unwinds to doSearch.
     */
    private void performSearch(String entityName, int subFolderLevel) throws Exception {
        ArrayList<String> disabledSharesList = RASharesHandler.getDisabledSharesListFromCache();
        for (int index = 0; index < disabledSharesList.size(); index++) {
                // The trailing backslash makes this a prefix match on whole path segments. A
                // disabled \\srv\a skips \\srv\a\x but not \\srv\ab\x, and the root \\srv\a itself
                // is not matched.
                if (entityName.startsWith(disabledSharesList.get(index) + "\\")) {
                    logger.log(Level.INFO, "Disabled - Not Scanning :" + entityName);
                    return;
                }
            }
        
        if(subFolderMax!=-1 && subFolderLevel>subFolderMax){
            return;
        }
        
        HashMap<String, Object> entityDetails = new HashMap();
        entityDetails.put("shareName", entityName);
        
        // Only the File construction is timed, and its elapsed milliseconds are added to the
        // execution's network timing.
        StopWatch networkIOTimer = new StopWatch();
        networkIOTimer.start();
               
        File entityObj = new File(entityName);
        
        networkIOTimer.suspend();
        executionHandler.addNetworkModuleTiming(networkIOTimer.getTime());
       
        if (!entityObj.isDirectory()) {
            //Excluding the list of filetypes.
            if(!excludedFileTypes.isEmpty()){
                String extension = entityName.substring(entityName.lastIndexOf('.') + 1);
                if(excludedFileTypes.contains(extension)){
                    logger.log(Level.INFO, "Excluding a file with the extension ." + extension);
                    return;
                }
            }

            Long oomFileId = null;
            // Files that isThisOOMFile flags are skipped, and their id is queued on the execution
            // handler for deletion.
            if ((oomFileId = DLPScheduleUtil.isThisOOMFile(entityName)) != null) {
                logger.log(Level.INFO, "File scan skipped - file name : " + entityName);
                executionHandler.addOOMFileToDeleteList(oomFileId);
                return;
            }
            
            // While event collection is stopped or the DE check fails, the walk blocks here after
            // recording status 5 or 6. The sleep starts at 2 s and grows by 10 s while it is below
            // 60 s, so the waits run 2, 12, 22, 32, 42 and 52 s and then stay at 62 s. Status 0 is
            // written once both conditions clear.
            if(EventCollectionStatus.getInstance().isEventCollectionStopped() || !RALuceneUtil.checkDEAvailability(false))
            {
                if(EventCollectionStatus.getInstance().isEventCollectionStopped())
                {
                    DLPScheduleUtil.updateScanStatus(executionHandler.getExecutionScheduleId(),5);//Scan paused due to Disk Space issue
                    logger.log(Level.INFO, "Scan paused due to Disk Space issue");
                }
                else
                {
                    DLPScheduleUtil.updateScanStatus(executionHandler.getExecutionScheduleId(),6);//Scan paused due to DE availability issue
                    logger.log(Level.INFO, "Scan paused due to DE availablity issue");
                }
                int sleepTimeForDiskSpeed = 2000;
                while(EventCollectionStatus.getInstance().isEventCollectionStopped() || !RALuceneUtil.checkDEAvailability(true))
                {
                    Thread.sleep(sleepTimeForDiskSpeed);
                    if(sleepTimeForDiskSpeed<60000)
                    {
                        sleepTimeForDiskSpeed = sleepTimeForDiskSpeed + 10000;
                    }
                }
                logger.log(Level.INFO, "Scan resumes");
                DLPScheduleUtil.updateScanStatus(executionHandler.getExecutionScheduleId(),0);//Scan is processing
                
            }
            
            // Waits until the queue has space and no audit or share scan is running. The stop
            // check is reached only after a sleep, so a stop that arrives while waiting still
            // unwinds the recursion.
            while (true) { //Patternmatch taskQueue.
                if (threadsHandler.isPatternMatchQueueHaveSpace()  && !threadsHandler.isAuditTaskExecuting() && !threadsHandler.isShareScanExecuting()) {
                    break;
                }
                Thread.sleep(QUEUE_THREAD_WAITING_TIME);
                if (executionHandler.isStopExecution()) {
                    throw new Exception("stopExecutionInterrupt");
                }
            }
            SearchTask task = new FileSearchTask(entityName, entityDetails, domainId, executionHandler, policyViolationStats, scanType);
            threadsHandler.submitTaskForPatternMatch(task);

        }
        else{
            // Reparse points are logged and never listed or descended.
            if (!ADHandler.isReparsePointWithoutImpersnation(entityName, domainId)) {
                // These checks run only when a directory is entered. Files inside a directory that
                // is already being walked are still submitted until the next subdirectory is
                // reached.
                if (executionHandler.isItAExclusionTime()) {
                    throw new Exception("excludeTimeInterrupt");
                }
                if(executionHandler.isStopExecution()){
                    throw new Exception("stopExecutionInterrupt");
                }
                if(!excludedFoldersList.isEmpty() && excludedFoldersList.contains(entityName.toLowerCase())){
                    // The folder id for the log is taken from the same index in the parallel id
                    // list.
                    logger.log(Level.INFO, "Excluding subfolder scanning for Folder ID: "+excludedFoldersId.get(excludedFoldersList.indexOf(entityName.toLowerCase()))+" Table name:RAScanFolderExclusion");
                    return;
                }
               
                StopWatch networkIOTimer2 = new StopWatch();
                networkIOTimer2.start();
            
                // list() returns null when the path cannot be read as a directory; in that case
                // nothing is registered or descended.
                String[] filesList = entityObj.list();
                
                networkIOTimer2.suspend();
                executionHandler.addNetworkModuleTiming(networkIOTimer2.getTime());
                
                if (filesList != null) {
                    // All children are registered with the execution handler before any of them is
                    // searched.
                    executionHandler.addSubFolderForProcessing(RAConstants.DataSource.FILE_SERVER_SHARE, domainId, entityDetails, filesList);
                    for (String filename : filesList) {
                        String newEntityName = entityName + "\\" + filename;
                        performSearch(newEntityName, subFolderLevel + 1);
                    }
                }
            } else {
                logger.log(Level.INFO, "Reparse point detected while scanning at: " + entityName);
            }
        }
    }

    /**
     * Same walk as performSearch, but without the stop and exclusion-time checks, the disk and DE
     * pause, the OOM skip or the network timing. It waits for queue space and for no audit task,
     * and it ignores the share flag that its own caller sets.
     */
    private void performShareSearch(String entityName, int subFolderLevel) throws Exception {
        ArrayList<String> disabledSharesList = RASharesHandler.getDisabledSharesListFromCache();
        for (int index = 0; index < disabledSharesList.size(); index++) {
                if (entityName.startsWith(disabledSharesList.get(index) + "\\")) {
                    logger.log(Level.INFO, "Disabled - Not Scanning :" + entityName);
                    return;
                }
            }
        
        if(subFolderMax!=-1 && subFolderLevel>subFolderMax){
            return;
        }
        HashMap<String, Object> entityDetails = new HashMap();
        entityDetails.put("shareName", entityName);
        File entityObj = new File(entityName);
        if (!entityObj.isDirectory()) {
            //Excluding the list of filetypes.
            if(!excludedFileTypes.isEmpty()){
                String extension = entityName.substring(entityName.lastIndexOf('.') + 1);
                if(excludedFileTypes.contains(extension)){
                    return;
                }
            }

            while (true) { //Patternmatch taskQueue.
                if (threadsHandler.isPatternMatchQueueHaveSpace()  && !threadsHandler.isAuditTaskExecuting()) {
                    break;
                }
                Thread.sleep(QUEUE_THREAD_WAITING_TIME);
            }
            SearchTask task = new FileSearchTask(entityName, entityDetails, domainId, executionHandler, policyViolationStats, scanType);
            threadsHandler.submitTaskForPatternMatch(task);

        }
        else{
            if (!ADHandler.isReparsePointWithoutImpersnation(entityName, domainId)) {
                if(!excludedFoldersList.isEmpty() && excludedFoldersList.contains(entityName.toLowerCase()))
                {
                    logger.log(Level.INFO, "Excluding subfolder scanning for : " + entityName);
                    return;
                }
                String[] filesList = entityObj.list();
                if (filesList != null) {
                    executionHandler.addSubFolderForProcessing(RAConstants.DataSource.FILE_SERVER_SHARE, domainId, entityDetails, filesList);
                    for (String filename : filesList) {
                        String newEntityName = entityName + "\\" + filename;
                        performShareSearch(newEntityName, subFolderLevel + 1);
                    }
                }
            } else {
                logger.log(Level.INFO, "Reparse point detected while scanning at: " + entityName);
            }
        }
    }
    /**
     * Maps policy id to violation details. It is built once per handler and passed by reference to
     * every task the handler submits.
     */
    HashMap<Long, HashMap<String, Long>> policyViolationStats = null;

    /**
     * dataSource 1 uses FILE_SERVER_SHARE details, and every other value, MS SQL included, uses
     * ONE_DRIVE details. A policy whose lookup fails is printed and gets no entry.
     */
    private void initiateRiskScoreStats(Integer dataSource) {
        policyViolationStats = new HashMap();
        for (Policy policy : executionHandler.getPolicies()) {
            try {
                HashMap<String, Long> policyDetails = new HashMap();
                if (dataSource == 1) {
                
                policyDetails = RAAnalyzerLuceneUtil.getPolicyViolationsDetails(policy, RAConstants.DataSource.FILE_SERVER_SHARE);
                
                }
                else {
                
                    policyDetails = RAAnalyzerLuceneUtil.getPolicyViolationsDetails(policy, RAConstants.DataSource.ONE_DRIVE);               
                }
                policyViolationStats.put(policy.getId(), policyDetails);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
  /**
   * Returns the database folder exclusions with the paths lowercased under exclusionPaths and the
   * ids unchanged under exclusionPathIds. Each list comes from its own database read.
   */
  public static HashMap<String,ArrayList<String>> getConvertedExcludedFoldersList() {
      HashMap<String,ArrayList<String>> caseConvertedListWithIds = new HashMap<>();
      ArrayList<String> foldersList = (ArrayList)RAExclusionUtil.getExclusionFolderListFromDB().get("exclusionPaths");
      ArrayList<String> foldersIds = (ArrayList)RAExclusionUtil.getExclusionFolderListFromDB().get("exclusionPathIds");
      ArrayList<String> caseConvertedList = new ArrayList<>();
        for (String folder : foldersList) {
            try{
                caseConvertedList.add(folder.toLowerCase());
            }catch(Exception e){
               e.printStackTrace();
            }
        }
      
      caseConvertedListWithIds.put("exclusionPaths", caseConvertedList);
      caseConvertedListWithIds.put("exclusionPathIds", foldersIds);

      return caseConvertedListWithIds;
  }  
  
  
      /**
       * Submits each table of one page in order. An interrupt ends only this page, writes no scan
       * status and still returns true. doSearchMsSQL then moves on to the next page, whose first
       * table throws again while the condition holds.
       */
      private boolean doSearchInMSSQL(ArrayList<HashMap<String,Object>> inputTableList) throws Exception {
        try {         
            for(HashMap<String,Object> table : inputTableList){
                doTableSearch(table,executionHandler);
            }
        } catch(Exception e) {
            if("excludeTimeInterrupt".equals(e.getMessage())){
                logger.log(Level.INFO, "Exclude Time Interrupt");
                executionHandler.setTimeInteruppted();
            } else if("stopExecutionInterrupt".equals(e.getMessage())){
                logger.log(Level.INFO, "Stop Execution for the data discovery");
            } else {
                e.printStackTrace();
            }
        }
          return true;
    }
    
 /**
  * Checks exclusion time on the parameter and the stop flag on the field; the only caller passes
  * the field, so both refer to the same handler. It then waits for queue space with no audit or
  * share scan running and submits an MSSQLTableSearchTask. A task that fails to build or submit is
  * logged and skipped.
  */
 private void doTableSearch(HashMap<String,Object> table,RAExecutionHandler executionHandler) throws Exception 
 {        
            if (executionHandler.isItAExclusionTime()) {
                throw new Exception("excludeTimeInterrupt");
            }
            if(this.executionHandler.isStopExecution())
            {
                throw new Exception("stopExecutionInterrupt");
            }
            // Unlike performSearch, this loop does not recheck the stop flag while waiting.
            while (true) { //Patternmatch taskQueue.
                if (threadsHandler.isPatternMatchQueueHaveSpace() && !threadsHandler.isAuditTaskExecuting() && !threadsHandler.isShareScanExecuting() ) {
                    break;
                }
                Thread.sleep(QUEUE_THREAD_WAITING_TIME);
            }
            
            try{
                try{
                    SearchTask task = new MSSQLTableSearchTask(table, executionHandler,policyViolationStats);
                    threadsHandler.submitTaskForPatternMatch(task);
                }
                catch(Exception e){
                    logger.log(Level.INFO, "Exception in task initiation "+e.getMessage());
                }
                
            }
            
            catch(Exception e){
                e.printStackTrace();
            }
           
          
    
 }
}
