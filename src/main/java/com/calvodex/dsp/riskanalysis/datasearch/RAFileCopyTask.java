/*
 * Copies a file into a local temp folder while impersonating a domain and then queues the copy for
 * pattern matching as a share scan. run hands the task to ADHandler.impersonateAndCalldoAction,
 * which receives the domain through getSourceId. doAction copies the file, waits until the
 * pattern-match queue has room and submits a FileSearchTask for the local copy.
 */
package com.calvodex.dsp.riskanalysis.datasearch;

import com.calvodex.dsp.framework.objects.impersonation.Impersonatable;
import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.dsp.riskanalysis.schedule.RAExecutionHandler;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.datasearch.FileSearchTask;
import com.calvodex.fap.common.server.datasearch.SearchTask;
import com.calvodex.fap.common.server.dlp.Policy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class RAFileCopyTask implements Impersonatable, Runnable{
	
	private static Logger logger = Logger.getLogger(RAFileCopyTask.class.getName());
	
	private String filename;
	private HashMap<String, Object> entityDetails;
	private Long domainId;
	private RAExecutionHandler taskExectionHandler=null;
	private HashMap<Long, HashMap<String,Long>> policyViolationStats=null;
	private String localFileName;
	
	public RAFileCopyTask(String fileName, HashMap<String, Object> entityDetails, Long domainId, RAExecutionHandler executionHandler,HashMap<Long, HashMap<String,Long>> policyViolationStats){
		this.filename = fileName;
		this.domainId = domainId;
		this.taskExectionHandler = executionHandler;
		this.policyViolationStats = policyViolationStats;
		this.entityDetails = entityDetails;
		String fileNameAlone = (String) Policy.getFileDetails(filename).get("fileName");
		// The local path is server.home/Tmp/ra_file_copy_temp/ followed by the bare file name, so
		// two files with the same name in different folders map to the same local path.
		localFileName= System.getProperty("server.home")+File.separator+"Tmp"+File.separator+"ra_file_copy_temp"+File.separator+fileNameAlone;
		
	}
	
	@Override
	public void run() {
		try {
			ADHandler.impersonateAndCalldoAction(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Long getSourceId() throws Exception {
		return this.domainId;
	}

	@Override
	public boolean doAction() {
		try {
			FileUtils.copyFile(new File(filename), new File(localFileName));
			// Wait until the pattern match queue can take another task.
			while(!ExecutionThreadHandler.getHandler().isPatternMatchQueueHaveSpace()){
				Thread.sleep(3000L);
			}
			// The search task gets the local copy's path, not the original file name.
			SearchTask task = new FileSearchTask(localFileName, this.entityDetails, this.domainId, this.taskExectionHandler, this.policyViolationStats , RAConstants.ScanType.SHARE_SCAN);
			ExecutionThreadHandler.getHandler().submitTaskForPatternMatch(task);
		}
		catch (FileNotFoundException e) {
			logger.log(Level.INFO,"FileNotFoundException for "+filename);
		}catch (IOException e) {
			logger.log(Level.INFO,"IOException for "+filename);
		}
		catch (Throwable e) {
			logger.log(Level.INFO,"Throwable for "+filename+" , Exception - "+e);
			e.printStackTrace();
		}
		return true;
	}
	

}
