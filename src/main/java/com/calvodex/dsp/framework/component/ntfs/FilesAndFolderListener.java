/*
 * Receives rows from a file and folder scan of one share and tracks the largest file creation time
 * seen. doAction starts the scan through ADHandler.getFilesAndFolders, passing itself, the share
 * paths and the update count and last creation time read at construction. Rows arriving through
 * addRow are handled until one is marked isCompleted true. At that point the tracked time goes to
 * updateRecentFileTime.
 */
package com.calvodex.dsp.framework.component.ntfs;

import com.calvodex.dsp.framework.component.adobjects.ObjectListener;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.fap.common.server.ADHandler;
import com.calvodex.fap.common.server.model.NativeListener;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This will take care of updation of
 *the backend table with file system details.
 *
 */
public class FilesAndFolderListener extends ObjectListener{
	
	
	private String sharePath = null;
	private String shareLocalPath = null;
	private long updateCount = 0;
	private long lastFileCreatedTime = 0;
	private long recentEventTime = 0;
	private long maxFileTime = 0;
	private String serverName = null;
	private static Logger reportLogger = Logger.getLogger("ReportLogger");
	private String domainName = null;
	private ArrayList clusterNodes = null;
	
	
	public FilesAndFolderListener(Properties shareProperites, FileUpdateTask fileUpdateTask) {
		this.sharePath = shareProperites.getProperty("sharePath");		
		this.shareLocalPath = shareProperites.getProperty("shareLocalPath");
		shareProperites.getProperty("tableName");
		this.serverName = shareProperites.getProperty("serverName");
		this.domainName = shareProperites.getProperty("domainName");
		// updateTimes[0] holds the update count and updateTimes[1] the last file creation time,
		// both 0 from getUpdateCount.
		long[] updateTimes = getUpdateCount(sharePath);
		this.updateCount = updateTimes[0];
		this.lastFileCreatedTime = updateTimes[1];
		reportLogger.log(Level.INFO, "Started Getting Files for  server [{0}], share [{1}]: ", new Object[]{serverName, sharePath});
		reportLogger.log(Level.INFO, "FFL updateCount : "+this.updateCount);
		reportLogger.log(Level.INFO, "FFL recentEventTime : "+this.recentEventTime);
		reportLogger.log(Level.INFO, "FFL lastFileCreatedTime : "+this.lastFileCreatedTime);
	}
	
	@Override
	protected void checkAttributeList(ArrayList attributeList) {
		
	}

	@Override
	public void addRow(Properties properties) {

		try{
			// Every property value is an ArrayList whose first element is read as a String. A
			// missing key or a non-numeric time throws, is printed, and drops that row.
			String isFinished = (String)((ArrayList)properties.get("isCompleted")).get(0);
			if(isFinished.equalsIgnoreCase("false")){
				long creationTime = Long.parseLong((String)((ArrayList)(properties.get("Creation Time"))).get(0));
				// Creation Time is converted by TimeUtil.getUnixTimeFromFileTime only for the
				// comparison with recentEventTime; maxFileTime keeps the raw unconverted value.
				if(TimeUtil.getUnixTimeFromFileTime(creationTime) <= recentEventTime){
					properties.setProperty("serverName", serverName);
					properties.setProperty("domainName", domainName);
					
					if(creationTime > maxFileTime){
						maxFileTime = creationTime;
					}
				}
			} else if(isFinished.equalsIgnoreCase("true")){
				long maxFileTimeFirst = Long.parseLong((String)((ArrayList)properties.get("MaxFileTime")).get(0));
				// When updateCount is 0, the scan's own MaxFileTime replaces the value tracked
				// from rows. A resulting value of 0 skips updateRecentFileTime.
				if(updateCount == 0){
					maxFileTime = maxFileTimeFirst;
				}
				
				if(maxFileTime > 0){
					updateRecentFileTime(sharePath, maxFileTime);
				}
				
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	public void updateRecentFileTime(String uncPath, long maxFiletime) {
		try {
			reportLogger.log(Level.INFO, "Updating Latest File Time"+maxFiletime);
			reportLogger.log(Level.INFO, "sharePath:"+sharePath);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}


	public long[] getUpdateCount(String sharePath) {
		long updateCount = 0;
		long lastFileCreatedTime = 0;
		long[] updateTimes = new long[2];
		updateTimes[0] = updateCount;
		updateTimes[1] = lastFileCreatedTime;
		
		return updateTimes;
	}

	@Override
	protected void doAction(Long domainID, Long attribId, ArrayList attributeList, NativeListener objectListener) throws Exception {
		// objectSID and objectGUID are removed from the requested attributes before the scan
		// starts.
		attributeList.remove("objectSID");
		attributeList.remove("objectGUID");
		ADHandler.getFilesAndFolders(domainID, this.sharePath, this.shareLocalPath, this.lastFileCreatedTime, this.updateCount, attribId, attributeList, this);
	}

	@Override
	protected void doAction(JSONObject domainObject, NativeListener objectListener) throws Exception {
		
	}

}
