/*
 * Calls syncAllServers on the FileAnalysisServerManager instance once each time run executes, as a
 * thread or executor would. Any Exception is logged as SEVERE and does not escape run.
 */
package com.calvodex.fap.common.server;

import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FileTypeCategorySync implements Runnable {
	
	protected Logger logger = Logger.getLogger(FileTypeCategorySync.class.getName());

	@Override
	public void run() {
		try{	
			FileAnalysisServerManager.getInstance().syncAllServers();
			} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while syncing for filetype save : "+ ex);
			}
		
	}

}
