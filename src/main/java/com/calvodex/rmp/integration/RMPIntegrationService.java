/*
 * Startup service that prepares storage and search, registers backup, export, restore and account
 * objects, and repairs operations left interrupted by the last shutdown. start sets the
 * integration system property and the product flag, ensures the data directory exists, and starts
 * the embedded search node only when the search feature is not enabled. It then writes node and
 * repository records, and hands interrupted backups to a background thread that refreshes their
 * indices and resets their refresh interval under each backup's lock. stop mirrors the search-node
 * decision made in start.
 */
package com.calvodex.rmp.integration;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.aspose.email.License;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESTemplateIndexer;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.office365.explorer.SearchObject;
import com.calvodex.rmp.office365.export.O365ExportUtil;
import com.calvodex.rmp.office365.flowhandler.schedule.Backup;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollectionManager;
import com.calvodex.rmp.office365.restore.O365RestoreUtil;
import com.calvodex.rmp.patch.PatchManager;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;
import com.calvodex.rmp.virtual.repository.VMRepositoryServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RMPIntegrationService implements Service {
    private static final Logger LOGGER = Logger.getLogger(RMPIntegrationService.class.getName());
	/**
	 * Set to true in start only for one product name; nothing here sets it back to false.
	 */
	public static boolean isMMPIntegrated = false;

    /**
     * Read once at class load; start and stop both decide from this same snapshot.
     */
    static JSONObject featureDetails = FeatureUtil.getFeatureDetails("ELASTICSEARCH");

    public void create(DataObject serviceDO) throws Exception {

    }

    @Override
	public void start() throws Exception {
    	// The property is "true" for either of two product names and "false" otherwise.
    	if(GeneralUtil.getBuildProperty("product.name").equalsIgnoreCase("CalvoDex M365 Security Plus") || GeneralUtil.getBuildProperty("product.name").equalsIgnoreCase("CalvoDex Office365 Manager Plus")) {
			System.setProperty("IS_RMP_INTEGRATED_TO_OMP","true");
		}else {
			System.setProperty("IS_RMP_INTEGRATED_TO_OMP","false");
		}
    	if(GeneralUtil.getBuildProperty("product.name").equalsIgnoreCase("CalvoDex Office365 Manager Plus")) {
			isMMPIntegrated = true;
		}
		// mkdir creates only the last directory, so the parent elasticsearch directory must
		// already exist.
		File esData = new File(RmpPaths.RMP_ROOT_DIR+File.separator +"elasticsearch" +File.separator +"data");
		if(!esData.exists()) {
			esData.mkdir();
		}
		if(!featureDetails.optBoolean("IS_ENABLED")) {
			startOrStopADSElasticsearch(true);
		}
		// Node, repository and object registrations, and the interrupted-state updates, all finish
		// before the background thread starts.
		updateNodeDetails();
     	ESNodeDetails.registerAllNodeObjects();
		O365BackupUtil.registerAllBackupObjects();
     	O365ExportUtil.updateInterruptedOperations();
    	// Only the backupIds list is used below.
    	HashMap<String, ArrayList<Long>> interruptedDetails = O365BackupUtil.checkAndUpdateInterruptedBackups();
    	ArrayList<Long> backupIdentifiers = interruptedDetails.get("backupIdentifiers");
    	ArrayList<Long> backupIds = interruptedDetails.get("backupIds");
    	O365RestoreUtil.checkAndUpdateInterruptedRestores();
    	TenantConfigurationServer.registerAllO365AccountObjects();
		updateAsposeLicense();
		// Runs on its own thread so start returns without waiting on the index refresh and
		// settings retries.
		new Thread(()-> {
			PatchManager.getDataMigrationStatus();
			ESTemplateIndexer.checkForUnindexedTemplates();
			SearchObject.deleteAllTempIndices();
			for(Long backupId : backupIds) {
				Backup backup = null;
				boolean isLocked = false;
				try {
					// For backupId 42 with version ids 3 and 5, the names are o365mailboxtree_42_3
					// and o365mailboxcontent_42_5.
					String treeIndexName = "o365mailboxtree_" +backupId+"_"+  ESIndexUtil.getVersionId(backupId,0);
                    String contentIndexName = "o365mailboxcontent_" +backupId+"_"+ ESIndexUtil.getVersionId(backupId,1);
					ESIndexer.refreshIndexWithRetry(treeIndexName);
					ESIndexer.refreshIndexWithRetry(contentIndexName);
					backup = BackupCollectionManager.getCollectionManager().getBackupObject(backupId);
                    // Settings are changed only when the backup's lock is free; a null
                    // refresh_interval resets it to the Elasticsearch default.
                    if (!backup.lock.isLocked()) {
                        backup.lockCheck();
                        isLocked = true;
						ESIndexer.updateSettingsWithRetry(treeIndexName,new JSONObject().put("index.refresh_interval",JSONObject.NULL));
						ESIndexer.updateSettingsWithRetry(contentIndexName,new JSONObject().put("index.refresh_interval",JSONObject.NULL));
                    }
				} catch (Exception e) {
					LogWriter.office365.severe("Exception during reset refresh settings for interrupted backup indices:\n"+ LogWriter.getStackTrace(e));
				}finally {
				    // The lock is released only if this iteration took it; a failure is logged and
				    // the loop moves on to the next backup.
				    if(isLocked){
				        backup.lockRelease();
                    }

                }
			}

		}).start();
		return;
	}

	/**
	 * Maps a mailbox type name to a RecipientType ordinal: "Office365Group" gives GroupMailbox,
	 * and any unlisted name gives Other. The argument must be non-null, since a switch on a null
	 * String throws NullPointerException.
	 */
	public static int getMailboxTypeFromRMP(String ompMailboxType) {
		switch (ompMailboxType) {
		case "UserMailbox":
			return O365Constants.RecipientType.UserMailbox.ordinal();
		case "SharedMailbox":
			return O365Constants.RecipientType.SharedMailbox.ordinal();
		case "EquipmentMailbox":
			return O365Constants.RecipientType.EquipmentMailbox.ordinal();
		case "RoomMailbox":
			return O365Constants.RecipientType.RoomMailbox.ordinal();
		case "DiscoveryMailbox":
			return O365Constants.RecipientType.DiscoveryMailbox.ordinal();
		case "Office365Group":
			return O365Constants.RecipientType.GroupMailbox.ordinal();
		default:
			return O365Constants.RecipientType.Other.ordinal();
		}
	}
	/**
	 * Failures are logged at INFO level and not rethrown, so start and stop carry on.
	 */
	private void startOrStopADSElasticsearch(boolean toStart) {
		try {
			if (toStart) {
				ESHandler.startESNode();
			} else {
				ESHandler.stopElasticsearch(true);
			}

		} catch (Exception e) {
			LogWriter.general.log(Level.INFO, "Exception while Starting ADS ES"+e.getMessage(), e);
		}
	}



    @Override
	public void stop() throws Exception {
		if(!featureDetails.optBoolean("IS_ENABLED")) {
			startOrStopADSElasticsearch(false);
		}
		return;
	}

    public void destroy() throws Exception {

    }

	/**
	 * Returns an empty string when the local host name cannot be resolved.
	 */
	public static String getlocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "";
		}
	}
	
	/**
	 * Validates the search data path, creates a repository from its sizes, and, only when a
	 * repository id comes back, stores node and data-path rows and registers the repository. Any
	 * exception is logged and not rethrown.
	 */
	public static void  updateNodeDetails(){
		try
		{
			JSONObject repoStatus=VMRepositoryServer.validateBackupRepository((GeneralUtil.isRMPIntegratedToOMP()?RmpPaths.ES_DATA_PATH_FOR_OMP:RmpPaths.ES_DATA_PATH),"","",true);
			// A freespace of "120" becomes "120 GB"; a non-integer value throws
			// NumberFormatException, which is caught and logged below.
			String freeSpace=Integer.parseInt(repoStatus.get("freespace").toString()) +" GB";
			String capacity=Integer.parseInt(repoStatus.get("capacity").toString()) +" GB";
			Long backupSize=Long.parseLong(repoStatus.get("backupSize").toString());
			JSONObject status=VMRepositoryServer.createBackupRepository(ESUtils.getMasterNodeName(),(GeneralUtil.isRMPIntegratedToOMP()?RmpPaths.ES_DATA_RELATIVE_PATH_FOR_OMP:RmpPaths.ES_DATA_RELATIVE_PATH),"","",freeSpace,capacity,backupSize,true,true);
			if(status.has("repositoryid")){
				Long repositoryId=Long.parseLong(status.get("repositoryid").toString());
				DataObject nodeDObj = new WritableDataObject();
				Row nodeRow = new Row("RMPESNodesDetails");
				nodeRow.set("REPOSITORY_ID", repositoryId);
				nodeRow.set("HOST_NAME", "localhost");
				nodeRow.set("DOMAIN_NAME", "");
				nodeRow.set("DIRECTORY","."+File.separator+".."+File.separator);
				nodeRow.set("OS","Windows");
				nodeRow.set("IP", "localhost");
				nodeRow.set("STATUS", 5);
				nodeRow.set("STATUS_MSG","rmp.admin.dm.node_successful");
				nodeRow.set("TCP_PORT",ESUtil.getlocalhostTcpPort());
				nodeRow.set("NODE_NAME",ESUtils.getMasterNodeName());
				nodeRow.set("ISMASTER",true);
                nodeRow.set("NOTIFIED_FOR_STATUS",Boolean.FALSE);
                nodeRow.set("NOTIFIED_FOR_STORAGE",Boolean.FALSE);
				nodeDObj.addRow(nodeRow);
				CommonUtil.getPersistence().add(nodeDObj);

				DataObject pathDObj = new WritableDataObject();
				Row pathRow = new Row("RMPESDataPaths");
				// The node row is added first and its UNIQUE_ID is read afterwards, so the path
				// row is linked to the stored node.
				pathRow.set("NODE_ID", nodeRow.get("UNIQUE_ID"));
				pathRow.set("DATA_PATH", RmpPaths.ES_DATA_RELATIVE_PATH_FOR_OMP);
				pathRow.set("CAPACITY",capacity);
				pathRow.set("FREE_SPACE",freeSpace);
				pathRow.set("USAGE",backupSize);
				pathRow.set("STATUS","Connected");
				pathRow.set("IS_SERVICE_PATH", true);
				pathDObj.addRow(pathRow);
				CommonUtil.getPersistence().add(pathDObj);

				// The config entry ties the repository id to the new path row's PATH_ID before the
				// repository is registered.
				JSONObject xmlAttributes = new JSONObject();
				xmlAttributes.put("ID", repositoryId);
				xmlAttributes.put("META_ID", repositoryId);
				xmlAttributes.put("PATH_ID", pathRow.get("PATH_ID"));
				xmlAttributes.put("TYPE", RepositoryConstants.RepositoryTypes.LOCAL.repositoryType);
				xmlAttributes.put("LOCATION", RmpPaths.ES_DATA_RELATIVE_PATH_FOR_OMP);
				xmlAttributes.put("ACTIVE", true);
				RepositoryUtil.addConfigXML(xmlAttributes);
				RepositoryCollectionManager.getCollectionManager().registerRepository(repositoryId);
			}
		}catch(Exception ex){
			LogWriter.elasticsearch.severe("Exception in updateDefaultNodeDetails ex : "+ LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Loads the email library licence from the licenses directory; a missing or unreadable file is
	 * logged and startup continues.
	 */
	private void updateAsposeLicense() {
    	try {
	    	License license = new License();
	    	license.setLicense(new FileInputStream(RmpPaths.RMP_ROOT_DIR +File.separator +"licenses" +File.separator +"ASPOSE_EMAIL_FOR_JAVA_19.10.txt"));
	    	LogWriter.general.info("Starter.updateAsposeLicense: licensed aspose library");
    	}catch (Exception e) {
    		LogWriter.general.severe("Exception in updateAsposeLicense -> "+LogWriter.getStackTrace(e));
		}
	}

}
