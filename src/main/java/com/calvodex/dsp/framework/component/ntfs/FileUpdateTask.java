/*
 * Walks a map of share paths to local paths for one server and starts a ShareFileReadThread for
 * each share. Each thread drives a FilesAndFolderListener through ObjectUpdateHandler.runReport. A
 * static counter shared by all tasks caps concurrent share reads at maxThreadCount. updateFiles
 * increments it before starting a thread, and each thread decrements it after its listener reports
 * completion. With threaded false, the caller must call updateFiles.
 */
package com.calvodex.dsp.framework.component.ntfs;

import com.calvodex.dsp.framework.component.adobjects.ObjectUpdateHandler;
import com.calvodex.dsp.framework.utils.EscapeUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class will take care of File system scans.
 * 
 */



public class FileUpdateTask extends Thread{
    
public static final Logger REPORT_LOGGER = Logger.getLogger("ReportLogger");
	
	/**
	 * Counts share reads in progress across every FileUpdateTask. It changes only through the
	 * synchronized setWorkingThreadCount and is read by the wait loop in updateFiles.
	 */
	private static volatile int workingThreadCount=0;
	private static int maxThreadCount=5;
	
	protected Properties shareProperties = null;
	private Long domainId = null;
	private String serverName = null;
	private String tableName = null;
	
	public static synchronized void setWorkingThreadCount(int incr_decr) {
		workingThreadCount = workingThreadCount+incr_decr;
	}
	
	/**
	 * With threaded true, start() is called from the constructor, so run may begin before the
	 * caller holds the reference.
	 */
	public FileUpdateTask(Long domainId,String serverName,Properties shareProperties, boolean threaded) {

		this.domainId = domainId;
		this.serverName = serverName;
		this.shareProperties = shareProperties;
        if(threaded) {
        	start();	
        }
		
	}

	@Override
	public void run(){
		try{
			updateFiles();
		}catch(Exception ex){
			
			ex.printStackTrace();
		}
		
	}

	public void updateFiles() throws Exception {
		REPORT_LOGGER.log(Level.INFO, "Getting Files and Folders for Server [{0}] started.", new Object[]{serverName});
		REPORT_LOGGER.log(Level.INFO, "Creating table for Server [{0}].", new Object[]{serverName});

		REPORT_LOGGER.log(Level.INFO, "Share List for Server [{0}] started.", new Object[]{serverName});
		if (shareProperties != null && !shareProperties.isEmpty()) {
			Enumeration shares = shareProperties.keys();
			while (shares.hasMoreElements()) {
				String sharePath = (String) shares.nextElement();
				String shareLocalPath = shareProperties.getProperty(sharePath);
				// MSSQL escaping changes only sharePath, which goes to both the listener params
				// and the read thread; shareLocalPath is passed unchanged.
				String dbName = CommonUtil.getDBServerName();
				if(dbName.equalsIgnoreCase("mssql")){
					sharePath = EscapeUtil.escSplCharsAsMSSQL(sharePath);
				}
				REPORT_LOGGER.log(Level.INFO, "Started getting Shares for [{0}]. The local path is [{1}].", new Object[]{sharePath, shareLocalPath});
				Properties params = new Properties();
				params.put("sharePath", sharePath);
				params.put("shareLocalPath", shareLocalPath);
				// Properties rejects null values; tableName is never assigned
				if(tableName != null){
					params.put("tableName", tableName);
				}
				params.put("serverName", serverName);
				params.put("domainId", domainId);
				FilesAndFolderListener listener = new FilesAndFolderListener(params, this);
				// Polls every 300 ms until fewer than maxThreadCount reads are running, then
				// claims a slot. For example, with 5 running it sleeps until a thread drops the
				// count to 4. The share loop blocks here, so reads start in enumeration order.
				synchronized(this){
					while(true){
						if(workingThreadCount<maxThreadCount){
							setWorkingThreadCount(1);
							break;
						}
						Thread.sleep(300);
					}
				}
				ShareFileReadThread fileReadThread = new ShareFileReadThread(domainId, sharePath, shareLocalPath, listener, "ShareFileReadThread");
				fileReadThread.start();
			}
		}
    }
	
	
	static class ShareFileReadThread extends Thread {
		
		String domainName;
		String sharePath;
		String shareLocalPath;
		FilesAndFolderListener listener;
		FileUpdateTask fileUpdateTask;
		Long domainId;
		
		public ShareFileReadThread(Long domainId, String path, String localPath, FilesAndFolderListener listener,String threadName) {
			super(threadName);
			this.domainId = domainId;
			this.sharePath = path;
			this.shareLocalPath = localPath;
			this.listener = listener;
			this.fileUpdateTask = fileUpdateTask;
			
		}
		
		@Override
		public void run() {
			
			// After runReport returns, the thread polls every second until the listener reports
			// completion. Only then does it release its slot in the shared counter.
			ObjectUpdateHandler.runReport(domainId,listener, 810);
			
			REPORT_LOGGER.log(Level.INFO, "Is Listener Completed : "+listener.isListenerCompleted());
			while(!listener.isListenerCompleted()){
					try {
						REPORT_LOGGER.log(Level.INFO, "Waiting for Files and Folder Listener to complete ...");
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				REPORT_LOGGER.log(Level.INFO, "Finished getting Shares for [{0}]. The local path is [{1}].", new Object[]{sharePath, shareLocalPath});
				setWorkingThreadCount(-1);
			}
		}
	
	
	
}
