/*
 * Builds per-folder summary rows (file counts, sizes, stale, non-business, duplicate and junk
 * totals, latest timestamps) for every configured drive of one server, then copies drive-level
 * totals into the JunkFiles table. runCrunch first deletes the server's earlier rows, then for
 * each drive pages through the FileFolderRunnerView results and feeds them to extractSummary.
 * extractSummary keeps a stack of open folders: files are added to the folder on top, and a folder
 * is written out and merged into its parent once an entry arrives that lies outside it. Rows are
 * batched in a WritableDataObject and flushed in chunks, and the root rows written this way are
 * what updateJunkCrunchStats reads back.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.dsp.fileanalysis.component.reports.AnalysisReportViewManager;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.config.fileAnalysisConfig.FileAnalysisConfigManager;
import com.calvodex.dsp.fileanalysis.constants.FANConfigEnum;
import com.calvodex.dsp.fileanalysis.constants.FolderSummaryDataParamsEnum;
import com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch.helpers.DriveLevelDuplicateFilesRunnerCache;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.fileanalysis.objects.server.FileAnalysisServerObjectUtil;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.fap.common.server.ServerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FolderSummaryCrunch extends DataCruncher{

	/**
	 * Page size requested from the report view per call; also the step by which runCrunchForDrive
	 * advances its offset.
	 */
	private static final long MAX_ROW_COUNT = 5000;
	/**
	 * Counts entries that fit under no folder on the stack; it is only logged at the end of
	 * runCrunch.
	 */
	Long failedCount = 0L;
	/**
	 * Cut-off in epoch seconds, fixed once in the constructor; a file whose access and write times
	 * are both at or below it counts as stale.
	 */
	Long staleThreshold;
	/**
	 * Set by runCrunch and read later by getDriveJunkStats, so it holds the drives of the current
	 * run.
	 */
	private ArrayList<String> configuredDriveList;

	public FolderSummaryCrunch(Long serverId, Row collectorRow, CrunchWrapper crunchWrapper) {

		super(serverId, collectorRow, crunchWrapper);
		this.tablePrefix = "DspFANFolderSummaryReport";
		// One table per server, for example serverID 7 gives DspFANFolderSummaryReport_7; every
		// row built by constructFolderSummaryRow targets it.
		this.tableName = tablePrefix+"_"+serverID;
		this.staleThreshold = getStaleThreshold();
	}

	/**
	 * Paging uses a search-after cursor rather than offsets, so startValue stays 1 and each call
	 * asks for the next MAX_ROW_COUNT rows after the cursor; totalCount is the value reported by
	 * the previous page, 0 on the first call.
	 */
	private JSONObject constructCriteria(String searchAfter, Long totalCount, String driveName){
		JSONObject criteriaJSON = new JSONObject();

		JSONObject pageCriteria = new JSONObject();
		pageCriteria.put("rangeValue", MAX_ROW_COUNT); 
		pageCriteria.put("startValue", 1);
		pageCriteria.put("totalCount", totalCount);
		criteriaJSON.put("PAGE_CRITERIA",pageCriteria);

		// The first page has no cursor, so the key is left out rather than sent empty.
		if(searchAfter != null){
			criteriaJSON.put("SEARCH_AFTER",searchAfter);
		}
		criteriaJSON.put("DRIVE_LETTER",driveName);

		return criteriaJSON;
	}

	/**
	 * Reads back the summary rows of the drive roots only, one per configured drive, as inputs for
	 * the JunkFiles update.
	 */
	private DataObject getDriveJunkStats() throws Exception{
		String dataTable="DspFANFolderSummaryReport_"+serverID;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(dataTable, tablePrefix));
		selectQuery.addSelectColumn(Column.getColumn(tablePrefix, "*"));
		Criteria driveLetterCrit=null;
		// Builds one OR of equality criteria, so a drive list of C: and D: matches rows whose
		// FILE_FOLDER_NAME is C:\ or D:\; it is called only after runCrunch has found the list
		// non-empty.
		for(String drive:configuredDriveList){
			drive += "\\";
			Criteria tempCriteria=new Criteria(Column.getColumn(tablePrefix, "FILE_FOLDER_NAME"),drive,QueryConstants.EQUAL);
			driveLetterCrit=driveLetterCrit==null?tempCriteria:driveLetterCrit.or(tempCriteria);
		}		
		selectQuery.setCriteria(driveLetterCrit);
		logger.log(Level.INFO, "Junk select query: "+selectQuery.toString());
		return CommonUtil.getPersistence().get(selectQuery);
	}

	/**
	 * Copies each drive root's totals into the JunkFiles row for the same server and drive; any
	 * exception is logged and swallowed, so it never changes the status returned by runCrunch.
	 */
	private void updateJunkCrunchStats(){
		logger.log(Level.INFO, "Updating junk stats for server: "+serverID);
		try{
			DataObject folderSummaryJunkStats=getDriveJunkStats();
			String[] updateCols={"JUNK_COUNT","JUNK_SIZE","STALE_COUNT","STALE_SIZE","NON_BUSINESS_COUNT","NON_BUSINESS_SIZE","DUPLICATE_COUNT","DUPLICATE_SIZE"};
			if(!folderSummaryJunkStats.isEmpty()){
				Iterator<Row> rowIterator=folderSummaryJunkStats.getRows(tablePrefix);
				// Shared by every per-drive update; each row adds its own DRIVE_LETTER condition
				// to it.
				Criteria serverIDCriteria=new Criteria(Column.getColumn("JunkFiles", "SERVER_ID"), serverID,QueryConstants.EQUAL);
				while(rowIterator.hasNext()){
					Row dataRow=rowIterator.next();
					UpdateQuery updateQuery=new UpdateQueryImpl("JunkFiles");
					Criteria driveLetterCriteria=new Criteria(Column.getColumn("JunkFiles", "DRIVE_LETTER"), dataRow.getString("DRIVE_LETTER"),QueryConstants.EQUAL);
					Criteria updateCriteria=driveLetterCriteria.and(serverIDCriteria);
					updateQuery.setCriteria(updateCriteria);
					for(String column:updateCols){
						updateQuery.setUpdateColumn(column, dataRow.getLong(column));
					}
					// Percentages use integer division and truncate, for example 37 junk files out
					// of 400 gives 3700/400 = 9.
					updateQuery.setUpdateColumn("JUNK_PERCENT", dataRow.getLong("JUNK_COUNT")*100/dataRow.getLong("INNER_FILE_COUNT"));
					updateQuery.setUpdateColumn("STALE_PERCENT", dataRow.getLong("STALE_COUNT")*100/dataRow.getLong("INNER_FILE_COUNT"));
					updateQuery.setUpdateColumn("DUPLICATE_PERCENT", dataRow.getLong("DUPLICATE_COUNT")*100/dataRow.getLong("INNER_FILE_COUNT"));
					updateQuery.setUpdateColumn("NON_BUSINESS_PERCENT", dataRow.getLong("NON_BUSINESS_COUNT")*100/dataRow.getLong("INNER_FILE_COUNT"));
					logger.log(Level.INFO, "Junk update query: "+updateQuery.toString());
					CommonUtil.getPersistence().update(updateQuery);
				}				
			}else{
				logger.log(Level.SEVERE, "Issue in getting folder summary junk stats");
			}

		}catch(Exception ex){
			logger.log(Level.SEVERE, "Exception while updating junk files crunch data with folder summary data", ex);
		}
	}

	/**
	 * Synchronized so two runs on the same instance cannot interleave their use of
	 * configuredDriveList and failedCount. Old rows are deleted before the drives are read, so a
	 * failed drive leaves no stale data behind; a failing drive marks the run failed but the other
	 * drives still run and junk stats are still updated. A DataAccessException from the delete or
	 * the drive lookup ends the run at once.
	 */
	@Override
	public synchronized Long runCrunch() {
		// 3 = completed, 2 = failed
		long status = 3L;
		logger.info("Running crunch for FolderSummaryCrunch serverID "+serverID);
		try{
			deleteOlderCrunchedDataForServer();			
			configuredDriveList=FileAnalysisServerObjectUtil.getConfiguredDriveNames(serverID);
			if(!configuredDriveList.isEmpty()){
				Iterator<String> driveItr=configuredDriveList.iterator();
				while(driveItr.hasNext()){
					// The trailing backslash turns a drive name into its root path, matching the
					// format of the LOCAL_PATH values the view returns.
					String drive=driveItr.next()+"\\";
					try{	
						logger.info("Running FolderSummaryCrunch for drive- "+drive);
						runCrunchForDrive(drive);
					}catch(Exception e){
						status = 2L;
						logger.log(Level.SEVERE, "Exception while running FolderSummaryCrunch for drive "+drive,e);
					}
				}
				updateJunkCrunchStats();
			}else{
				logger.log(Level.SEVERE, "Drive list empty");
			}
		}
		catch (DataAccessException e) {
			status = 2L;                
			logger.log(Level.SEVERE, "DataAccessException in FolderSummaryCrunch.", e);                
		}
		logger.info("FolderSummaryCrunch for serverID:"+serverID+", failed count- "+failedCount);
		return status;
	}

	/**
	 * Pages through every file and folder of one drive and writes a summary row for each folder.
	 * The folder stack is shared across pages, so a folder opened near the end of one page is
	 * still filled by entries on the next page; it is emptied only after the last page.
	 */
	private void runCrunchForDrive(String driveName) throws Exception
	{
		List fileFolderRunnerViewResultList;
		HashMap fileFolderObjectMap;
		AnalysisReportView fileFolderRunnerView = null;		
		Stack<HashMap<String, Object>> folderCache = new Stack<HashMap<String, Object>>();
		WritableDataObject writableDataObject = new WritableDataObject();
		long totalSearchCount = 0, searchOffset = 1;
		String searchAfter=null;
		// Built per drive so duplicate checks look only within the drive being crunched.
		DriveLevelDuplicateFilesRunnerCache duplicateFilesRunnerCache=new DriveLevelDuplicateFilesRunnerCache(serverID, driveName);
		DataObject mappedViewsForCrunchDataObject = CrunchUtil.getViewsForCrunch(crunchID);
		// Only a mapped view named FileFolderRunnerView (case ignored) is used; if several match,
		// the last one read wins.
		if (!mappedViewsForCrunchDataObject.isEmpty()) {
			Iterator mappedViewsForCrunchIterator = mappedViewsForCrunchDataObject.getRows("CrunchViewMapping");
			while (mappedViewsForCrunchIterator.hasNext()) {
				Row mappedViewRow = (Row)mappedViewsForCrunchIterator.next();
				Long viewId = (Long)mappedViewRow.get("REPORT_VIEW_ID");
				String viewName = (String)mappedViewRow.get("REPORT_VIEW_NAME");
				if(viewName.equalsIgnoreCase("FileFolderRunnerView"))
					fileFolderRunnerView = AnalysisReportViewManager.getInstance().getReportView(viewId, serverID);

			}
		}		
		// The loop stops once the offset passes the reported total, for example a total of 12000
		// reads pages at offsets 1, 5001 and 10001 and stops when the offset reaches 15001.
		do{
			JSONObject searchJSON = constructCriteria(searchAfter,totalSearchCount,driveName);
			JSONObject fileFolderRunnerViewResult = fileFolderRunnerView.getViewDataAsRawFormat(searchJSON,ReportViewConstants.ReturnType.TABLE_VIEW);
			totalSearchCount = fileFolderRunnerViewResult.getLong("TotalCount");
			// The cursor returned here is sent with the next page so the view continues after the
			// last row of this one.
			searchAfter=fileFolderRunnerViewResult.getString("searchAfter");
			fileFolderRunnerViewResultList =  ServerUtil.JsonObjectArrayToList((JSONArray)fileFolderRunnerViewResult.get("reportList"));
			Iterator fileFolderRunnerViewResultListItr = fileFolderRunnerViewResultList.iterator();
			while(fileFolderRunnerViewResultListItr.hasNext())
			{
				fileFolderObjectMap = (HashMap) fileFolderRunnerViewResultListItr.next();
				// Only entries with a drive-style path go through the stack; a directory without
				// one is written at once as its own row with zeroed totals, and a file without one
				// is dropped.
				if(StringUtils.contains((String) fileFolderObjectMap.get("LOCAL_PATH"), ":\\")){
					writableDataObject = extractSummary(fileFolderObjectMap, folderCache, writableDataObject,duplicateFilesRunnerCache);					
				}else{
					if(Boolean.parseBoolean(fileFolderObjectMap.get("IS_DIRECTORY").toString())){
						writableDataObject = processPoppedFolderObject(writableDataObject,prepareFileFolderObjectMapForCache(fileFolderObjectMap));
					}
				}				
			}

			searchOffset += MAX_ROW_COUNT;			
		}while(totalSearchCount > (searchOffset));
		// Folders still open after the last page are written here, innermost first, so their
		// totals reach their parents before the parents are written.
		writableDataObject = clearOutCache(writableDataObject, folderCache);
		// Writes whatever is left of the batch; earlier batches were already flushed by
		// processRow.
		CommonUtil.getPersistence().add(writableDataObject);
	}

	/**
	 * The crunch may run only when CrunchUtil reports the data engine available.
	 */
	@Override
	boolean checkCrunchPrerequisites() {
		return CrunchUtil.checkDEAvailability();
	}

	/**
	 * Removes every row of this server from its table so a rerun does not add duplicate summaries.
	 */
	private void deleteOlderCrunchedDataForServer() throws DataAccessException
	{
		Criteria deleteCriteria = new Criteria(Column.getColumn(tableName, "SERVER_ID"), serverID, QueryConstants.EQUAL);
		CommonUtil.getPersistenceLite().delete(deleteCriteria);		
	}

	/**
	 * Drains the stack from the top: each popped folder is written, then merged into the folder
	 * below it, which is pushed back so it keeps collecting until it too is popped.
	 */
	private WritableDataObject clearOutCache(WritableDataObject writableDataObject,	Stack<HashMap<String, Object>> folderCache) throws DataAccessException {			
		while(!folderCache.empty()){
			HashMap<String, Object> popObject = folderCache.pop();
			writableDataObject = processPoppedFolderObject(writableDataObject,popObject);
			if(!folderCache.empty())  
				folderCache.push(getUpdatedFolderSummaryFromFolder(folderCache.pop(),popObject));
		}
		return writableDataObject;
	}

	/**
	 * Places one entry in the folder tree. Entries are expected in depth-first order, so the stack
	 * holds the open folders from the outermost down to the current one. A child of the top folder
	 * is added directly; any other entry first closes folders until its parent is on top. Returns
	 * the batch object, which may be a new one after a flush.
	 */
	private WritableDataObject extractSummary(HashMap<String, Object> fileFolderObjectMap,Stack<HashMap<String, Object>> folderCache,WritableDataObject writableDataObject,DriveLevelDuplicateFilesRunnerCache duplicateFilesRunnerCache) throws Exception 
	{
		// Caps nesting depth at 1000 open folders; past that the drive fails with the stack's
		// paths logged.
		if(folderCache.size()>1000){
			StringBuilder  errorString=new StringBuilder("Cache limit exceeded. Values-");
			for(HashMap<String, Object> cacheObject:folderCache){
				String localPath=cacheObject.get("LOCAL_PATH").toString();
				errorString.append("\n").append(localPath);
			}
			logger.log(Level.SEVERE,errorString.toString());
			throw new Exception("Stack size reached 1000, aborting the crunch");			
		}
		// With no open folder a file has nothing to count against and is ignored; a directory
		// becomes the first open folder.
		if(folderCache.empty()){
			if(Boolean.parseBoolean(fileFolderObjectMap.get("IS_DIRECTORY").toString())){
				folderCache.push(prepareFileFolderObjectMapForCache(fileFolderObjectMap));				
			}
		}else{
			HashMap<String,Object> cacheLeaf=folderCache.peek();
			String cacheLeafKey = (String)cacheLeaf.get("CALCULATED_KEY");
			String fileFolderObjectMapParentKey = getCalculatedParentKeyFromFileFolderObjectMap(fileFolderObjectMap);
			// Keys join drive letter with NODE_INDEX for folders and with PARENT_ID for entries,
			// so a folder with NODE_INDEX 42 on drive C has key C42 and its children also give
			// C42.
			if(cacheLeafKey.equalsIgnoreCase(fileFolderObjectMapParentKey)){
				if(Boolean.parseBoolean(fileFolderObjectMap.get("IS_DIRECTORY").toString())){
					folderCache.push(prepareFileFolderObjectMapForCache(fileFolderObjectMap));
				}else{
					// Pop, update and push keep the updated map on top.
					folderCache.push(getUpdatedFolderSummaryFromFile(folderCache.pop(),fileFolderObjectMap,duplicateFilesRunnerCache));
				}
			}else{
				// Copy kept only to log the stack as it was if popping runs past its bottom.
				Stack<HashMap<String, Object>> cacheClone=(Stack<HashMap<String, Object>>) folderCache.clone();
				try {
					HashMap<String, Object> popObject = folderCache.pop();
					
					// Each folder that neither is the parent nor contains the entry is complete:
					// it is written, its totals are merged into the folder below, and that folder
					// is then tested in turn.
					while(checkIfPopPossible(popObject, fileFolderObjectMap)){
						writableDataObject = processPoppedFolderObject(writableDataObject,popObject);						
						folderCache.push(getUpdatedFolderSummaryFromFolder(folderCache.pop(),popObject));
						popObject = folderCache.pop();
					}
					// Checked against the first folder that stopped the loop, which is either the
					// direct parent or an ancestor by path.
					if(checkIfPushPossible(popObject, fileFolderObjectMap)){
						if(Boolean.parseBoolean(fileFolderObjectMap.get("IS_DIRECTORY").toString())){
							// The parent goes back first so the new folder sits above it.
							folderCache.push(popObject);
							folderCache.push(prepareFileFolderObjectMapForCache(fileFolderObjectMap));
						}else{
							folderCache.push(getUpdatedFolderSummaryFromFile(popObject,fileFolderObjectMap,duplicateFilesRunnerCache));
						}
					}else{
						// An entry that is inside a folder by path but has no direct parent on the
						// stack is skipped and counted in failedCount, and the folder stays open.
						folderCache.push(popObject);
						logger.log(Level.FINE, "The directory structure could be wrong. FileFolderObject is-"+Collections.singletonList(fileFolderObjectMap));
						logger.log(Level.FINE,"top of the stack - "+Collections.singletonList(popObject));
						failedCount++;
					}
				} catch (EmptyStackException e) {
					logger.log(Level.SEVERE,"EmptyStackException",e);
					logger.log(Level.SEVERE,"File path - "+fileFolderObjectMap.get("LOCAL_PATH"));
					StringBuilder stackContent=new StringBuilder("{");
					for(HashMap<String, Object> iterObject: cacheClone){
						stackContent.append("'").append(iterObject.get("LOCAL_PATH").toString()).append("',");
					}
					stackContent.append("}");
					logger.log(Level.SEVERE,"Stack content - "+stackContent);
					throw e;
				}
			}
		}
		return writableDataObject;
	}

	/**
	 * Accepts the folder as a direct parent if the keys match or if its LOCAL_PATH equals the
	 * entry's path minus the last segment, ignoring case.
	 */
	private boolean checkIfPushPossible(HashMap<String, Object> peekObject, HashMap<String, Object> fileFolderObjectMap) {
		String calculatedParentKey = getCalculatedParentKeyFromFileFolderObjectMap(fileFolderObjectMap);
		boolean matchByParentKey = checkIfParent(peekObject,calculatedParentKey);
		String calculatedParentPath = getCalculatedParentPath(fileFolderObjectMap);
		boolean matchByParentPath = checkIfParentUsingLocalPath(peekObject,calculatedParentPath);
		return matchByParentKey || matchByParentPath;
	}

	/**
	 * True only when the folder is neither the direct parent by key nor an ancestor by path,
	 * meaning the entry lies outside it.
	 */
	private boolean checkIfPopPossible(HashMap<String, Object> peekObject,HashMap<String, Object> fileFolderObjectMap) {
		String peekObjectCalculatedKey = (String)peekObject.get("CALCULATED_KEY");
		boolean parentIdMisMatch=!peekObjectCalculatedKey.equalsIgnoreCase(getCalculatedParentKeyFromFileFolderObjectMap(fileFolderObjectMap));
		String incomingLocalPath=(String)fileFolderObjectMap.get("LOCAL_PATH");
		String peekObjectLocalPath=(String)peekObject.get("LOCAL_PATH");
		// Adding the separator stops a folder C:\Data from counting as the ancestor of
		// C:\Data2\x.txt.
		if(!StringUtils.endsWith(peekObjectLocalPath, "\\")){
			peekObjectLocalPath=peekObjectLocalPath.concat("\\");
		}
		boolean notAncestorByPath=!StringUtils.startsWithIgnoreCase(incomingLocalPath, peekObjectLocalPath);
		return parentIdMisMatch && notAncestorByPath;
	}

	private boolean checkIfParentUsingLocalPath(HashMap<String, Object> parentHolder, String calculatedParentPath) {
		String parentLocalPath = (String)parentHolder.get("LOCAL_PATH");
		return parentLocalPath.equalsIgnoreCase(calculatedParentPath);
	}

	/**
	 * Drops the last path segment, for example C:\Data\a.txt gives C:\Data; a path with no
	 * backslash comes back unchanged.
	 */
	private String getCalculatedParentPath(HashMap<String, Object> fileFolderObjectMap) {
		String localPath=(String)fileFolderObjectMap.get("LOCAL_PATH");
		return StringUtils.substringBeforeLast(localPath, "\\");
	}

	/**
	 * Folds a finished child folder into its parent for every parameter marked requiresProcessing,
	 * using that parameter's own combining function; the parent map is changed in place and
	 * returned.
	 */
	private HashMap<String, Object> getUpdatedFolderSummaryFromFolder(HashMap<String, Object> parentFolderCacheObject,	HashMap<String, Object> childFolderCacheObject) {
		FolderSummaryDataParamsEnum.stream().filter(folderParam -> folderParam.requiresProcessing)
		.forEach(	folderParam -> {
			Object processedValue = folderParam.folderProcessorMethod.processFolderData(
					Long.parseLong(parentFolderCacheObject.get(folderParam.columnName).toString()),
					Long.parseLong(childFolderCacheObject.get(folderParam.columnName).toString()));

			parentFolderCacheObject.put(folderParam.columnName,processedValue);
		});
		return parentFolderCacheObject;
	}

	/**
	 * Returns true unless both maps carry the same drive letter, ignoring case.
	 */
	private boolean isDriveLetterMissMatch(HashMap<String, Object> cacheLeaf,	HashMap<String, Object> fileFolderObjectMap) 
	{
		boolean returnValue=true;
		String driveLetter1 = (String)cacheLeaf.get("DRIVE_LETTER");
		String driveLetter2 = (String)fileFolderObjectMap.get("DRIVE_LETTER");

		if(driveLetter1.equalsIgnoreCase(driveLetter2))returnValue=false;		

		return returnValue;
	}

	/**
	 * Turns a finished folder into a row and adds it to the current batch, which may be flushed
	 * and replaced.
	 */
	private WritableDataObject processPoppedFolderObject(WritableDataObject writableDataObject, HashMap<String, Object> popObject) throws DataAccessException
	{
		Row folderSummaryRow = constructFolderSummaryRow(popObject);
		writableDataObject = processRow(writableDataObject, folderSummaryRow);
		return writableDataObject;
	}

	/**
	 * Key comparison ignores case, matching extractSummary.
	 */
	private boolean checkIfParent(HashMap<String, Object> parentHolder, String calculatedParentKey)
	{
		String parentHolderKey = (String)parentHolder.get("CALCULATED_KEY");
		return parentHolderKey.equalsIgnoreCase(calculatedParentKey)  ;		
	}

	/**
	 * Adds one file to its folder. isJunk is reset first, then the stale, non-business and
	 * duplicate checks may set it, so the junk check has to run after all three. The file map
	 * itself is changed through the isJunk flag.
	 */
	private HashMap<String, Object> getUpdatedFolderSummaryFromFile(HashMap<String, Object> cachedFolder, HashMap<String, Object> fileFolderObjectMap, DriveLevelDuplicateFilesRunnerCache duplicateFilesRunnerCache) throws Exception  {

		fileFolderObjectMap.put("isJunk", false);
		calculateStaleSummary(cachedFolder,fileFolderObjectMap);
		calculateNonBusinessSummary(cachedFolder,fileFolderObjectMap);
		calculateDuplicateSummary(cachedFolder,fileFolderObjectMap,duplicateFilesRunnerCache);
		calculateJunkSummary(cachedFolder,fileFolderObjectMap);		
		calculateTotalSummary(cachedFolder,fileFolderObjectMap);	
		calculateInnerFileMaxAccessTimeForFile(cachedFolder,fileFolderObjectMap);
		calculateInnerFileMaxWriteTimeForFile(cachedFolder,fileFolderObjectMap);
		calculateInnerFileMaxCreationTimeForFile(cachedFolder,fileFolderObjectMap);
		calculateEffectiveLastAccessTimeForFile(cachedFolder,fileFolderObjectMap);
		calculateEffectiveLastCreationTimeForFile(cachedFolder,fileFolderObjectMap);
		calculateEffectiveLastWriteTimeForFile(cachedFolder,fileFolderObjectMap);
		return cachedFolder;
	}


	/**
	 * A file is counted once as junk even if it is stale, non-business and duplicate at the same
	 * time.
	 */
	private void calculateJunkSummary(HashMap<String, Object> cachedFolder,HashMap<String, Object> fileFolderObjectMap) {

		boolean isJunk= (Boolean) fileFolderObjectMap.get("isJunk");
		long fileSize = Long.parseLong(fileFolderObjectMap.get("FILE_SIZE").toString());	
		long sizeOnDisk = Long.parseLong(fileFolderObjectMap.get("SIZE_ON_DISK").toString());
		long parentJunkCount = Long.parseLong(cachedFolder.get("JUNK_COUNT").toString());
		long parentJunkSize = Long.parseLong(cachedFolder.get("JUNK_SIZE").toString());				
		long parentJunkSizeOnDisk = Long.parseLong(cachedFolder.get("JUNK_SIZE_ON_DISK").toString());
		if(isJunk){
			cachedFolder.put("JUNK_COUNT", (parentJunkCount+1));
			cachedFolder.put("JUNK_SIZE", (parentJunkSize+fileSize));
			cachedFolder.put("JUNK_SIZE_ON_DISK",(parentJunkSizeOnDisk+sizeOnDisk));
		}
	}


	/**
	 * Duplicates are looked up by SORTABLE_LOCAL_PATH in the drive's cache and raise only the
	 * count and size totals.
	 */
	private void calculateDuplicateSummary(HashMap<String, Object> cachedFolder,HashMap<String, Object> fileFolderObjectMap,DriveLevelDuplicateFilesRunnerCache duplicateFilesRunnerCache) throws Exception {
		long fileSize = Long.parseLong(fileFolderObjectMap.get("FILE_SIZE").toString());
		long parentDuplicateCount = Long.parseLong(cachedFolder.get("DUPLICATE_COUNT").toString());
		long parentDuplicateSize = Long.parseLong(cachedFolder.get("DUPLICATE_SIZE").toString());	
		String fileSortableLocalPath = (String) fileFolderObjectMap.get("SORTABLE_LOCAL_PATH");
		boolean isDuplicate=duplicateFilesRunnerCache.isDuplicate(fileSortableLocalPath);
		if(isDuplicate){
			cachedFolder.put("DUPLICATE_COUNT", (parentDuplicateCount+1));
			cachedFolder.put("DUPLICATE_SIZE", (parentDuplicateSize+fileSize));
			fileFolderObjectMap.put("isJunk", true);
		}
	}


	/**
	 * The effective times start from the folder's own timestamps in
	 * prepareFileFolderObjectMapForCache, so they end up as the latest of the folder and its
	 * files.
	 */
	private void calculateEffectiveLastAccessTimeForFile(HashMap<String, Object> cachedFolder,HashMap<String, Object> fileFolderObjectMap) 
	{
		long fileLastAccessTime = Long.parseLong(fileFolderObjectMap.get("LAST_ACCESS_TIME").toString());

		long currentEffectiveMaxAccessTime = Long.parseLong(cachedFolder.get("EFFECTIVE_LAST_ACCESS_TIME").toString());
		if(fileLastAccessTime > currentEffectiveMaxAccessTime) {
			cachedFolder.put("EFFECTIVE_LAST_ACCESS_TIME", fileLastAccessTime);
		}
	}

	private void calculateEffectiveLastCreationTimeForFile(HashMap<String, Object> cachedFolder,HashMap<String, Object> fileFolderObjectMap) 
	{
		long fileCreationTime = Long.parseLong(fileFolderObjectMap.get("CREATION_TIME").toString());
		long currentEffectiveLastCreationTime = Long.parseLong(cachedFolder.get("EFFECTIVE_LAST_CREATION_TIME").toString());
		if(fileCreationTime > currentEffectiveLastCreationTime) {
			cachedFolder.put("EFFECTIVE_LAST_CREATION_TIME", fileCreationTime);
		}
	}

	private void calculateEffectiveLastWriteTimeForFile(HashMap<String, Object> cachedFolder,HashMap<String, Object> fileFolderObjectMap) 
	{
		long fileLastWriteTime = Long.parseLong(fileFolderObjectMap.get("LAST_WRITE_TIME").toString());
		long currentEffectiveLastWriteTime = Long.parseLong(cachedFolder.get("EFFECTIVE_LAST_WRITE_TIME").toString());
		if(fileLastWriteTime > currentEffectiveLastWriteTime) {
			cachedFolder.put("EFFECTIVE_LAST_WRITE_TIME", fileLastWriteTime);
		}
	}

	/**
	 * Unlike the effective times, this maximum is raised only by the folder's files.
	 */
	private void calculateInnerFileMaxAccessTimeForFile(HashMap<String, Object> cachedFolder,HashMap<String, Object> fileFolderObjectMap) 
	{
		long fileLastAccessTime = Long.parseLong(fileFolderObjectMap.get("LAST_ACCESS_TIME").toString());
		long currentMaxAccessTime = Long.parseLong(cachedFolder.get("INNER_FILES_MAX_ACCESS_TIME").toString());
		if(fileLastAccessTime > currentMaxAccessTime) {
			cachedFolder.put("INNER_FILES_MAX_ACCESS_TIME", fileLastAccessTime);
		}
	}

	private void calculateInnerFileMaxWriteTimeForFile(HashMap<String, Object> cachedFolder,HashMap<String, Object> fileFolderObjectMap) 
	{
		long fileLastWriteTime = Long.parseLong(fileFolderObjectMap.get("LAST_WRITE_TIME").toString());
		long currentMaxWriteTime = Long.parseLong(cachedFolder.get("INNER_FILES_MAX_WRITE_TIME").toString());
		if(fileLastWriteTime > currentMaxWriteTime) {
			cachedFolder.put("INNER_FILES_MAX_WRITE_TIME", fileLastWriteTime);
		}
	}

	private void calculateInnerFileMaxCreationTimeForFile(HashMap<String, Object> cachedFolder,HashMap<String, Object> fileFolderObjectMap) 
	{
		long fileCreationTime = Long.parseLong(fileFolderObjectMap.get("CREATION_TIME").toString());
		long currentMaxCreationTime = Long.parseLong(cachedFolder.get("INNER_FILES_MAX_CREATION_TIME").toString());
		if(fileCreationTime > currentMaxCreationTime) {
			cachedFolder.put("INNER_FILES_MAX_CREATION_TIME",fileCreationTime);
		}
	}



	/**
	 * A file counts as stale only when both its access time and its write time are at or below the
	 * threshold; either one newer keeps it out.
	 */
	private void calculateStaleSummary(HashMap<String, Object> cachedFolder, HashMap<String, Object> fileFolderObjectMap)
	{
		boolean isStale=true;
		long lastAccessTime = Long.parseLong(fileFolderObjectMap.get("LAST_ACCESS_TIME").toString());
		long lastWriteTime = Long.parseLong(fileFolderObjectMap.get("LAST_WRITE_TIME").toString());
		long fileSize = Long.parseLong(fileFolderObjectMap.get("FILE_SIZE").toString());	
		long sizeOnDisk = Long.parseLong(fileFolderObjectMap.get("SIZE_ON_DISK").toString());
		long parentStaleCount = Long.parseLong(cachedFolder.get("STALE_COUNT").toString());
		long parentStaleSize = Long.parseLong(cachedFolder.get("STALE_SIZE").toString());				
		long parentStaleSizeOnDisk = Long.parseLong(cachedFolder.get("STALE_SIZE_ON_DISK").toString());
		if(lastAccessTime > staleThreshold){
			isStale = false;
		}
		if(lastWriteTime>staleThreshold){
			isStale = false;
		}
		if(isStale){
			cachedFolder.put("STALE_COUNT", (parentStaleCount+1));
			cachedFolder.put("STALE_SIZE", (parentStaleSize+fileSize));
			cachedFolder.put("STALE_SIZE_ON_DISK",(parentStaleSizeOnDisk+sizeOnDisk));
			fileFolderObjectMap.put("isJunk", true);
		}
	}

	/**
	 * The flag is read as text, so only a value whose text is true (case ignored) marks the file.
	 */
	private void calculateNonBusinessSummary(HashMap<String, Object> cachedFolder,HashMap<String, Object> fileFolderObjectMap)
	{			
		long fileSize = Long.parseLong(fileFolderObjectMap.get("FILE_SIZE").toString());	
		long sizeOnDisk = Long.parseLong(fileFolderObjectMap.get("SIZE_ON_DISK").toString());
		long parentNonBusinessCount = Long.parseLong(cachedFolder.get("NON_BUSINESS_COUNT").toString());
		long parentNonBusinessSize = Long.parseLong(cachedFolder.get("NON_BUSINESS_SIZE").toString());				
		long parentNonBusinessSizeOnDisk = Long.parseLong(cachedFolder.get("NON_BUSINESS_SIZE_ON_DISK").toString());
		boolean isNonBusiness=Boolean.parseBoolean(fileFolderObjectMap.get("NON_BUSINESS_FILE").toString());
		if(isNonBusiness){
			cachedFolder.put("NON_BUSINESS_COUNT", (parentNonBusinessCount+1));
			cachedFolder.put("NON_BUSINESS_SIZE", (parentNonBusinessSize+fileSize));
			cachedFolder.put("NON_BUSINESS_SIZE_ON_DISK",(parentNonBusinessSizeOnDisk+sizeOnDisk));
			fileFolderObjectMap.put("isJunk", true);
		}
	}

	/**
	 * Every file raises the totals, whatever its other flags.
	 */
	private void calculateTotalSummary(HashMap<String, Object> cachedFolder,HashMap<String, Object> fileFolderObjectMap)
	{
		long fileSize = Long.parseLong(fileFolderObjectMap.get("FILE_SIZE").toString());	
		long sizeOnDisk = Long.parseLong(fileFolderObjectMap.get("SIZE_ON_DISK").toString());
		long parentTotalCount = Long.parseLong(cachedFolder.get("INNER_FILE_COUNT").toString());
		long parentTotalSize = Long.parseLong(cachedFolder.get("FOLDER_SIZE").toString());				
		long parentTotalSizeOnDisk = Long.parseLong(cachedFolder.get("FOLDER_SIZE_ON_DISK").toString());
		cachedFolder.put("INNER_FILE_COUNT", (parentTotalCount+1));
		cachedFolder.put("FOLDER_SIZE", (parentTotalSize+fileSize));
		cachedFolder.put("FOLDER_SIZE_ON_DISK",(parentTotalSizeOnDisk+sizeOnDisk));
	}

	/**
	 * Prepares a folder map in place before it is pushed: its own key, every processed total set
	 * to 0, and effective times seeded from its own timestamps.
	 */
	private HashMap<String, Object> prepareFileFolderObjectMapForCache(HashMap<String, Object> fileFolderObjectMap)
	{		
		fileFolderObjectMap.put("CALCULATED_KEY", getCalculatedSelfKeyFromFileFolderObjectMap(fileFolderObjectMap));
		FolderSummaryDataParamsEnum.stream().filter(folderParam -> folderParam.requiresProcessing)
		.forEach(	folderParam -> fileFolderObjectMap.put(folderParam.columnName,0L));
		fileFolderObjectMap.put("EFFECTIVE_LAST_ACCESS_TIME",Long.parseLong(fileFolderObjectMap.get("LAST_ACCESS_TIME").toString()));
		fileFolderObjectMap.put("EFFECTIVE_LAST_CREATION_TIME",Long.parseLong(fileFolderObjectMap.get("CREATION_TIME").toString()));
		fileFolderObjectMap.put("EFFECTIVE_LAST_WRITE_TIME",Long.parseLong(fileFolderObjectMap.get("LAST_WRITE_TIME").toString()));
		return fileFolderObjectMap;		
	}

	/**
	 * Built the same way as the self key so a child's parent key can be compared directly with a
	 * folder's key.
	 */
	private String	getCalculatedParentKeyFromFileFolderObjectMap(HashMap<String, Object> fileFolderObjectMap)
	{
		String driveLetter = (String)fileFolderObjectMap.get("DRIVE_LETTER");
		String parentId = (fileFolderObjectMap.get("PARENT_ID")).toString() ;
		return driveLetter + parentId;
	}

	private String	getCalculatedSelfKeyFromFileFolderObjectMap(HashMap<String, Object> fileFolderObjectMap)
	{
		String driveLetter = (String)fileFolderObjectMap.get("DRIVE_LETTER");
		String nodeIndex = (fileFolderObjectMap.get("NODE_INDEX")).toString() ;
		return driveLetter + nodeIndex;
	}

	/**
	 * Config holds a number of days; the result is in epoch seconds, for example 90 days gives the
	 * current second minus 7776000.
	 */
	private Long getStaleThreshold(){
		Long thresholdConfigValueInDays = Long.parseLong((String)FileAnalysisConfigManager.getInstance().getFANConfigValue(FANConfigEnum.STALE_CONFIG.reportNameId));
		Long thresholdValue = System.currentTimeMillis()/1000 - (thresholdConfigValueInDays * 24 * 60 * 60);
		return thresholdValue;
	}

	/**
	 * Copies every enum parameter, not only the processed ones, so all summary columns are filled
	 * from the folder map.
	 */
	private Row constructFolderSummaryRow(HashMap<String, Object> folderSummaryMap)
	{
		Row row = new Row(tableName);
		row.set("PARENT_ID", folderSummaryMap.get("PARENT_ID"));
		row.set("DRIVE_LETTER", folderSummaryMap.get("DRIVE_LETTER"));
		row.set("SERVER_ID", serverID);
		row.set("SOURCE_ID", FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID).getSourceID());
		row.set("SERVERNAME", FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID).getServerName());
		row.set("REPORT_GENERATION_ID", reportGenerationID);
		row.set("IS_HIDDEN",  Boolean.valueOf(Boolean.parseBoolean(folderSummaryMap.get("IS_HIDDEN").toString())));
		row.set("OWNER_DEPARTMENT", folderSummaryMap.get("OWNER_DEPARTMENT"));
		FolderSummaryDataParamsEnum.stream()
		.forEach(folderParam ->row.set(folderParam.columnName, folderSummaryMap.get(folderParam.columnName)));				
		return row;
	}

	/**
	 * Flushes the batch once it holds 2000 rows of the table and starts a new one; callers must
	 * keep the returned object, which is why every call site reassigns it.
	 */
	private WritableDataObject processRow(WritableDataObject wDObj, Row row) throws DataAccessException
	{
		if(wDObj.size(tableName) >= 2000)
		{
			CommonUtil.getPersistence().add(wDObj);
			wDObj = new WritableDataObject();
		}
		wDObj.addRow(row);
		return wDObj;
	}
}
