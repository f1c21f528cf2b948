/*
 * Pushes a patch file to a managed collector server, or asks that server to revert, on a thread of
 * its own. The constructor builds the servlet URL from the base URL, the collector's build number
 * and the requested process. For "UP", run picks a compatible patch, checks that the file exists
 * and was not sent before, then streams it through upgrade up to three times and records it in
 * ManagedServerPPMList on success. Any other process sends a revert request for the last reverted
 * version instead. Outcomes are reported through the collector's data-collection status.
 */
package com.calvodex.ela.server.enterprise;

import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.NVPair;

import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.tools.update.installer.UpdateManager;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ela.server.distributed.DistributedSystemConstants;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.DistributedSystemServletHandler;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;
import com.calvodex.ela.server.enterprise.dc.DCManager;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.logging.Level;

public class SUMServer extends Thread{

	private String baseURL = "";
	/**
	 * Sent as the process query parameter; "UP" (case-sensitive) selects the upgrade path and any
	 * other value the revert path.
	 */
	private String todo = "";
	/**
	 * Grows after construction: upgrade appends the hash sum once, and revert appends the
	 * revertVer parameter.
	 */
	private String completeURL = "";
	private long collectorID = 0;
	private String buildVersion;

	public SUMServer(String url, long collectorID, String todo, String buildVersion){
		this.baseURL = url;
		this.collectorID = collectorID;
		this.todo = todo;
		this.buildVersion=buildVersion; 
		String servletUrl="/servlet/sumClient";
		Long buildNumber=DistributedSystemUtil.AdminServerUtil.getCollectorBuildNumber(collectorID);
		if(buildNumber >= 12216L)
		{
			servletUrl="/servlet/distributed/sumClient";
		}
		completeURL = this.baseURL + servletUrl + "?process=" + todo;
	}
	
	@Override
	public void run(){
		
					
	    try{
	    	String confPath="server" + File.separator + "conf";
	    		UpdateManager umgr = new UpdateManager(confPath, System.getProperty("server.home"));
	    		if(this.todo.equals("UP")){
	    			String[] servicePackVersionList=UpdateManager.getAllServicePackVersions(".."+File.separator);
	    			if(servicePackVersionList==null || servicePackVersionList.length==0){
	    				DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.PPM_NOT_AVAILABLE,"Collector.Setting.PPM.NotAvailable");
					DistributedSystemProperties.LOGGER.log(Level.SEVERE,"SUMServer.run - BuildCompatibility: No Patch file exist");
					return;
	    			}
					// When no compatible patch is returned, the patch name of the current service
					// pack set just below stays in use.
					String compatiblePatch = DistributedSystemUtil.AdminServerUtil.getCompatiblePatch(servicePackVersionList,buildVersion);
					ArrayList<String> previousPPMFileList = DistributedSystemUtil.AdminServerUtil.getPreviousPPMFileList(collectorID);
					String patchFileName = umgr.getPatchFileName(UpdateManager.getCurrentServicePackVersion());
					if(!Objects.isNull(compatiblePatch)){
						patchFileName=umgr.getPatchFileName(compatiblePatch);
					}
					File ppmFile = new File(DistributedSystemConstants.Directories.PATCH_FOLDER + File.separator + patchFileName);
					if(!ppmFile.exists()){
						DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.PPM_NOT_AVAILABLE,"Collector.Setting.PPM.NotAvailable");
						DistributedSystemProperties.LOGGER.log(Level.SEVERE,"SUMServer.run - BuildCompatibility: Patch file does not exist ::"+ patchFileName);
						return;
					}
					
					// A patch already in this collector's history is not sent again; the status is
					// set to copy failed and the managed server's logs are pointed to.
					boolean tryToTransferPPM = !previousPPMFileList.contains(patchFileName);
					if(!tryToTransferPPM){
							DistributedSystemProperties.LOGGER.log(Level.INFO,patchFileName+" has been already sent to the managed server of collectorID "+collectorID+" check managed server logs for upgrade error");
							DCManager.getInstance().updateDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.MS_PPM_COPY_FAILED,"Collector.Setting.PPM.Failed");
							return;
					}
					
					// upgrade returns true when another try is needed, so the loop ends at the
					// first success or after three attempts.
					int attempt = 1;
					int attemptLimit = 3;
					
					while( attempt<= attemptLimit && tryToTransferPPM){
						DistributedSystemProperties.LOGGER.log(Level.INFO, "SUMServer.run - calling upgrade : attempt = " + attempt + ", collectorID = " + collectorID);						
						tryToTransferPPM = upgrade(ppmFile);
						attempt++;
					}
					
						// Still true here only when every attempt asked for a retry.
						if(tryToTransferPPM ){
							DCManager.getInstance().updateDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.MS_PPM_COPY_FAILED,"Collector.Setting.PPM.Failed");
							DistributedSystemProperties.LOGGER.log(Level.SEVERE,"SUMServer.run - PPM transfer failed for {0} attempts",new Object[]{attemptLimit});
						}else{
							DistributedSystemProperties.LOGGER.log(Level.INFO,patchFileName +" has been sent successfully to the managed server of collectorID "+collectorID);							
							if(!previousPPMFileList.contains(patchFileName)){
								// The history row makes the check above skip this patch on later
								// upgrade requests for the same collector.
								updateInPPMHistory(patchFileName);
							}
						}
	    		}else{
	    			// revert returns without a request when this version is null or blank.
	    			String revertVersion = UpdateManager.getLastRevertedVersion();
	    			revert(revertVersion);
	    		}
	    }catch(Exception e){
			DistributedSystemProperties.LOGGER.log(Level.INFO,"Err in SumServer Thread");
			e.printStackTrace();
	    }
	}

	/**
	 * Record the patch file which has been sent to the collector
	 * @param ppmName
	 * @throws DataAccessException
	 */
	private void updateInPPMHistory(String ppmName) throws DataAccessException {
		// One row holds the collector ID, the patch name and the current time.
		DataObject dataObject = new WritableDataObject();
		Row row = new Row("ManagedServerPPMList");
		row.set("CID",collectorID);
		row.set("PPM_NAME", ppmName);
		row.set("DATE_SENT", new Timestamp(new Date().getTime()));
		dataObject.addRow(row);
		PersistenceDBUtil.getPersistenceLite().add(dataObject);
	}

	private void revert(String revertVersion){
		if(revertVersion ==null){
			return;
		}
		revertVersion = revertVersion.trim();
		if("".equals(revertVersion)){
			return;
		}
		// The version is appended to the instance's URL, so the request carries both process and
		// revertVer.
		completeURL += "&revertVer=" + revertVersion;
		NVPair nvpair1 = new NVPair("Pragma", "no-cache");
		NVPair nvpair2 = new NVPair("reqFrm", "fwaas");
		NVPair[] nvpairarray = {nvpair1, nvpair2};
		try {

			// A BaseStatusCode failure is rethrown unchecked and ends up in run's catch block.
			DistributedSystemServletHandler.managedServerPostRequestWithCSRF(collectorID,completeURL, nvpairarray,true);
		} catch (BaseStatusCode e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns true when the transfer must be retried: any exception, a failed body write, or a
	 * hash check reported false. Returns false on success and also when no response is obtained.
	 */
	private boolean upgrade(File ppmFile){
		try{
		    // The check keeps the hash from being appended twice, since completeURL keeps it
		    // across retries on the same instance.
		    if(!completeURL.contains("ppm_hashSum")){
                 completeURL += "&ppm_hashSum=" + CipherUtil.getSHA2Sum(ppmFile);
             }
			// The stream is sized to the file length cast to int, so the body length is fixed
			// before any bytes are written.
			HttpOutputStream out = new HttpOutputStream((int) ppmFile.length());
			FileInputStream fis = new FileInputStream(ppmFile);
			HTTPResponse rsp = null;
			// Login is repeated before every attempt's post.
			DistributedSystemUtil.AdminServerUtil.login(collectorID);		
			rsp = DistributedSystemServletHandler.managedServerPostRequestWithCSRF(collectorID,completeURL, out);
			if(rsp == null) {
				fis.close();
				return false;
			}
			// The body is written in 1024-byte chunks only after the request has been issued; the
			// finally block closes both streams and logs the send even when a write fails.
			try{
				byte[] buff = new byte[1024];
			        int count=0;
				    while((count = fis.read(buff)) !=-1 ){
						out.write(buff, 0, count);
					}
				out.flush();
			}catch(Exception err){
				DistributedSystemUtil.log(err);
				return true;
			}finally{
				fis.close();
				out.close();
				DistributedSystemProperties.LOGGER.log(Level.INFO, "BuildCompatibility: Patch file has been sent "+ ppmFile + ", collectorID : " + this.collectorID);
			}
			// a failed hash check on the managed server means the transfer must be retried
			if(rsp.getHeader("ppm_hashSum_check") !=null && !Boolean.valueOf(rsp.getHeader("ppm_hashSum_check"))){
				    return true;
		    }
			// Reached when the header is missing or reads "true" in any case, so the transfer
			// counts as successful.
			return false;
	    }catch(Exception e){
	    	DistributedSystemUtil.log(e);
	    	return true;
	    }
	}
}
