/*
 * Runs the local action for each cluster message on a receiving node, chosen by message type:
 * applying a license, deleting a PPE dictionary, clearing a mirrored attachment folder, backing up
 * the database, checking a path, changing log forwarding, or reapplying the access URL. Only
 * BACKUP_DB and CHECK_AUTO_ENROLL_FILE_PATH return a value, and unknown types return null.
 */
package com.calvodex.adssp.server.clustering;

import com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterMessageListener;
import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.admin.BackupHandler;
import com.calvodex.adssp.server.admin.IntegrationHandler;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.license.LicenseUtil;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SSPClusterMessageListener implements ClusterMessageListener
{
	private static Logger logger = Logger.getLogger(SSPClusterMessageListener.class.getName());
	public static final String APPLY_LICENSE = "APPLY_LICENSE";
	public static final String DELETE_PPE_DICTIONARY = "DELETE_PPE_DICTIONARY";
	public static final String MIRROR_STE_ATTACHMENTS = "MIRROR_STE_ATTACHMENTS";
	public static final String BACKUP_DB= "BACKUP_DB";
	public static final String CHECK_AUTO_ENROLL_FILE_PATH= "CHECK_AUTO_ENROLL_FILE_PATH";
	public static final String UPDATE_ACCESS_URL= "UPDATE_ACCESS_URL";
	public static final String INITIATE_LOG_FORWARDING = "INITIATE_LOG_FORWARDING";
	public static final String REMOVE_LOG_FORWARDING = "REMOVE_LOG_FORWARDING";

	@Override
	public Object onMessage(String messageType, Map<String, Object> messageContent)
	{
		Object returnObj = null;
		switch (messageType)
		{
		case APPLY_LICENSE:
			// Objects.equals against an autoboxed true matches only a Boolean true, so an
			// evaluation license is ignored by a node that is already in trial.
			if(Objects.equals(messageContent.get("IS_EVAL_LICENSE"),true) && LicenseManager.getInstance().isTrial())
				return null;
			else
				LicenseUtil.applyLicense(messageContent);
			break;
		case DELETE_PPE_DICTIONARY:
			try{
				PPEHandler.deleteDict((String) messageContent.get("FILE_NAME"));
			}
			catch(Exception ex)
			{
				logger.log(Level.SEVERE, "Exception while deleting dictionary  file " + ex.getMessage());
			}
			break;
		case MIRROR_STE_ATTACHMENTS:
			mirrorSTEAttachments(messageContent);
			break;
		case BACKUP_DB:
			returnObj = BackupHandler.executeDBBackupOperation();
			break;
		case CHECK_AUTO_ENROLL_FILE_PATH:
			String path = (String) messageContent.get("PATH");
			// A missing PATH gives Boolean false instead of an exception.
			returnObj = path != null && new File(path).exists();
			break;
		case INITIATE_LOG_FORWARDING:
			// Nothing catches here, unlike the neighbouring cases, so an exception from the
			// handler reaches the caller of onMessage.
			IntegrationHandler.handleELALogForwardConfiguration();
			break;
		case REMOVE_LOG_FORWARDING :
			try
			{
				IntegrationHandler.removeELASettings();
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE,"Exception while removing log forwarding configuration: " +e.getMessage());
			}
			break;
		case UPDATE_ACCESS_URL:
			try {
				JSONObject accessURLProperties = AccessURLHandler.getAccessURLProperties();
				if (accessURLProperties != null) {
					AccessURLHandler.updateConnector(accessURLProperties.optString("PROTOCOL"), accessURLProperties.optString("SERVER_NAME", null), accessURLProperties.getInt("PORT_NO"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		return  returnObj;
	}

	/**
	 * FOLDER_PATH is resolved against server.home, and the folder is deleted only when it is an
	 * existing directory strictly inside it.
	 */
	private void mirrorSTEAttachments(Map<String, Object> messageContent){
 		try{
 			String folderPath=(String) messageContent.get("FOLDER_PATH");
 			String serverHome=System.getProperty("server.home");
 			File file=new File(serverHome+folderPath);
		 if(isInsideFolder(new File(String.valueOf(serverHome)), file) && file.isDirectory())
		 	FileUtil.deleteDir(file);
		}catch (Exception e){
 			e.printStackTrace();
		}
	}

	/**
	 * Canonical paths resolve .. and symbolic links, and Path.startsWith compares whole name
	 * elements. So with base /srv/app, /../etc resolves to /srv/etc and gives false, /srv/app2 is
	 * not inside, and the base itself gives false.
	 */
	private static boolean isInsideFolder(File baseFolder, File file) throws java.io.IOException
	{
		java.nio.file.Path basePath = baseFolder.getCanonicalFile().toPath();
		java.nio.file.Path filePath = file.getCanonicalFile().toPath();
		return filePath.startsWith(basePath) && !filePath.equals(basePath);
	}
}
