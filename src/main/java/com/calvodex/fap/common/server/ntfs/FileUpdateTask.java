/*
 * Walks one server's entries that map a share path to a local path. For each entry it starts a
 * ShareFileReadThread that runs a report for the domain through ObjectUpdateHandler, using a
 * FilesAndFolderListener built from that share's details. A static counter shared by all instances
 * caps the running reader threads at five: updateFiles raises it before starting each reader, and
 * the reader lowers it once its listener reports completion. The task runs on its own thread when
 * constructed with newThread true; otherwise the caller must call run or updateFiles itself.
 */
package com.calvodex.fap.common.server.ntfs;

import com.calvodex.dsp.framework.component.adobjects.ObjectUpdateHandler;
import com.calvodex.dsp.framework.utils.EscapeUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * <br>
 * <b>Class Description : </b>Runnable class for Files and Folder information and Storing it in DB
 * <br>
 */

public class FileUpdateTask extends Thread {
	
	public static final Logger REPORT_LOGGER = Logger.getLogger("ReportLogger");
	
    /**
     * Counts reader threads that have started and not yet finished, across all tasks; it changes
     * only through setWorkingThreadCount, which is synchronized on the class.
     */
    private volatile static int workingThreadCount = 0;
    private static int maxThreadCount = 5;
    protected Properties shareProperties = null;
    private Long domainId = null;
    private String serverName = null;
    private String tableName = null;
    
    public static synchronized void setWorkingThreadCount(int i){
        workingThreadCount = workingThreadCount + i;
    }
    

    public FileUpdateTask(Long domainId, String serverName, Properties shareProperties, boolean newThread) {
        this.domainId = domainId;
        this.serverName = serverName;
        this.shareProperties = shareProperties;
        if (newThread) {
            start();
        }
    }
    
    /**
     * Exceptions from updateFiles are printed and end the thread.
     */
    public void run() {
        try {
            updateFiles();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	/**
	 * <br>
	 * <b>Method Description : </b>This method starts a scanner thread for each share of the current server, limiting the number of concurrent scans
	 * @throws Exception
	 */
    public void updateFiles() throws Exception {
        
        REPORT_LOGGER.log(Level.INFO, "Getting Files and Folders for Server [{0}] started.",new Object[]{serverName});
        
        REPORT_LOGGER.log(Level.INFO, "Creating table for Server [{0}].",new Object[]{serverName});
        
        REPORT_LOGGER.log(Level.INFO, "Share List for Server [{0}] started.",new Object[]{serverName});
        
        String sharePath = null;
        String shareLocalPath = null;
        
        // Null or empty share properties start no readers.
        if (shareProperties != null && !shareProperties.isEmpty()) {
            Enumeration shares = shareProperties.keys();
            while (shares.hasMoreElements()) {
                sharePath = (String) shares.nextElement();
                shareLocalPath = (String) shareProperties.getProperty(sharePath);

                // When the database server name is mssql, the share path is escaped before it is
                // logged and handed to the listener and reader; the local path is passed
                // unchanged.
                if(CommonUtil.getDBServerName().equalsIgnoreCase("mssql")) {
                    sharePath = EscapeUtil.escSplCharsAsMSSQL(sharePath);
                }
                REPORT_LOGGER.log(Level.INFO, "Started getting Shares for [{0}]. The local path is [{1}].",new Object[]{sharePath,shareLocalPath});
                
                Properties props = new Properties();
                props.put("sharePath",sharePath);
                props.put("shareLocalPath",shareLocalPath);
                props.put("tableName",tableName);
                props.put("serverName",serverName);
                props.put("domainId",domainId);
                
                FilesAndFolderListener scannerListener = new FilesAndFolderListener(props,this);
                
                // Blocks this loop, polling every 300 ms, until the shared count is below five,
                // then takes a slot. For example, with five readers running, the next share waits
                // until one of them finishes and the count drops to four.
                synchronized (this) {
                    while (true) {
                        if (workingThreadCount < maxThreadCount) {
                            setWorkingThreadCount(1);
                            break;
                        } else {
                            Thread.sleep(300);
                        }
                    }
                }
                
                Thread scannerThread = new ShareFileReadThread(domainId, sharePath, shareLocalPath, scannerListener, "ShareFileReadThread");
                scannerThread.start(); 
            }   
        }
    }
    
    /**
     * 
     * <br>
     * <b>Class Description : </b> Thread for Files Information Scanning 
     * <br>
     */
    static class ShareFileReadThread extends Thread{
        
        String domainName = null;
        String sharePath = null;
        String shareLocalPath = null;
        FilesAndFolderListener listener = null;
        FileUpdateTask fileUpdateTask = null;
        Long domainId = null;
                
        public ShareFileReadThread(Long domainId, String sharePath, String shareLocalPath, FilesAndFolderListener scannerListener, String name) {
            super(name);
            this.domainId = domainId;
            this.sharePath = sharePath;
            this.shareLocalPath = shareLocalPath;
            this.listener = scannerListener;
            this.fileUpdateTask = fileUpdateTask;
        }
        
        @Override
        public void run() {
            
            // After the report call returns, the thread polls every second until the listener
            // reports completion, and only then frees its slot.
            ObjectUpdateHandler.runReport(domainId,listener,810);
            
            REPORT_LOGGER.log(Level.INFO, "Is Listener Completed : "+listener.isListenerCompleted());
            
            while (!listener.isListenerCompleted()) {
                try {
                    REPORT_LOGGER.log(Level.INFO, "Waiting for Files and Folder Listener to complete ...");
                    Thread.sleep(1000);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
            REPORT_LOGGER.log(Level.INFO,"Finished getting Shares for [{0}]. The local path is [{1}].",new Object[]{sharePath,shareLocalPath});
            FileUpdateTask.setWorkingThreadCount(-1);
        }
    }
}
