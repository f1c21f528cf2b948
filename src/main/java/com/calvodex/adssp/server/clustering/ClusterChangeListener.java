/*
 * Pushes this node's files and settings to other cluster nodes when it is given the addresses of
 * the nodes to sync. onMessage turns each address string into a cluster Address, then runs the
 * sync steps in a fixed order: license, SAML and iOS profile certificates, STE mail attachments,
 * the logon script, resource bundles and watched files. The file steps read bytes from under the
 * server.dir property and send them in UPDATE_FILES messages whose FILES map goes from path to
 * content. Steps that take a named cluster lock release it in a finally block.
 */
package com.calvodex.adssp.server.clustering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPUtil;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.ads.fw.onpremise.loadbalancing.file.FileWatcher;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgroups.Address;
import org.json.JSONObject;

public class ClusterChangeListener implements MessageListener
{
	public static final String LOGON_SCRIPT = "LOGON_SCRIPT";

	/**
	 * A payload that is not a List fails the cast, which is caught and printed, so no step runs.
	 * The helpers in this class catch their own exceptions, so a failure inside one does not stop
	 * the later steps. An exception thrown directly here, such as from IOSProfileConfigHandler,
	 * ends the sequence. FileWatcher.copyFiles gets the raw strings rather than the resolved
	 * addresses.
	 */
	public void onMessage(Object clusterAddObj)
	{
		try
		{
			if(clusterAddObj != null)
			{
				List<String> clusterAddr = (List<String>) clusterAddObj;
				List<Address> address = new ArrayList<>();
				for(int i =0; i< clusterAddr.size(); i++)
				{
					address.add(ClusterManager.getInstance().getAddress(clusterAddr.get(i)));
				}
				applyLicenseInCluster();
                updateSAMLCertificatesInCluster(address);
                IOSProfileConfigHandler.updateCertsInCluster(address);
				mirrorSTEAttachments(address);
				copyLogonScriptToCluster(address);
				copyI18nResourceToCluster(address);
				FileWatcher.copyFiles(clusterAddr);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Only when clustering is enabled and active, sends every entry of server.dir/bin/rsa/sdk in a
	 * single UPDATE_FILES message keyed by absolute path, with null as the address list.
	 */
	private void updateSDKConfigFilesInCluster()
	{

		File folder = new File(System.getProperty("server.dir") + File.separator + "bin"+ File.separator +"rsa" + File.separator +"sdk"+File.separator);
		File[] listOfFiles = folder.listFiles();
		if(ClusterUtil.isClusteringEnabledAndActive())
		{
			try {
				if(listOfFiles!=null)
				{
					ClusterManager.getInstance().lock("UPDATE_SDKCONFIG");
					HashMap dataToUpdate = ClusterUtil.constructData("UPDATE_FILES");
					HashMap<String,byte[]> files = new HashMap<>();

					for(File file : listOfFiles) {
						String filePath=file.getAbsolutePath();
						byte[] rsaAPIPropsBytes = FileUtil.getFileContentAsBytes(filePath, FileUtil.WHITE_LISTED_FILE_PATHS.RSA_SDK);
						files.put(filePath,rsaAPIPropsBytes);
					}
					dataToUpdate.put("FILES", files);
					ClusterManager.getInstance().sendMessage(dataToUpdate, null, -1);
				}
			}catch (Exception e) {
				Logger.getLogger("serverout").log(Level.SEVERE,"Error while locking cluster",e);
			}finally{
				ClusterManager.getInstance().unlock("UPDATE_SDKCONFIG");
			}
		}
	}

	private void updateConnector()
	{
		if(ClusterUtil.isClusteringEnabled())
		{
			try {
				JSONObject accessURLProperties = AccessURLHandler.getAccessURLProperties();
				if (accessURLProperties != null) {
					// optString yields an empty protocol and a null server name when they are
					// absent, while a missing PORT_NO makes getInt throw, which is printed.
					AccessURLHandler.updateConnector(accessURLProperties.optString("PROTOCOL"), accessURLProperties.optString("SERVER_NAME", null), accessURLProperties.getInt("PORT_NO"));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void copyI18nResourceToCluster(List<Address> address)
	{
		try {
			String folder = "resources";
			String productCode = File.separator+folder+File.separator+"adssp";
			String productCode2 = File.separator+folder+File.separator+"ads";
			
			File file = new File(System.getProperty("server.dir") + productCode);
			File file2 = new File(System.getProperty("server.dir") + productCode2);
			// The two trees are independent, since copyFiles catches its own errors.
			copyFiles(file,address);
			copyFiles(file2,address);
			
		}catch (Exception e)	{
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks the tree recursively and sends each changed file as its own message. The catch sits
	 * outside the loop, so an error stops the remaining entries of this directory, while a failure
	 * in a subdirectory stays inside its recursive call.
	 */
	private void copyFiles(File file,List<Address> address)
	{
		FileInputStream fis = null; 
		Path targetDir=null;
		try {
			byte[] bytes = null;
			File[] fileArr = file.listFiles();
			if(fileArr != null && fileArr.length > 0)
			{
				for(int i=0;i<fileArr.length;i++)
				{
					if(fileArr[i].isFile())
					{
						HashMap files;
						// Example: with server.dir set to /opt/app,
						// /opt/app/resources/adssp/a.properties becomes
						// resources/adssp/a.properties, the key passed to isModified and
						// setFileLastModifiedTime.
						String filePathWithoutServerDir = fileArr[i].getAbsolutePath().replace(System.getProperty("server.dir")+File.separator, ""); 
						targetDir = Paths.get(filePathWithoutServerDir);
						if (FileWatcher.isModified(targetDir))
						{
							fis = new FileInputStream(fileArr[i]);
							bytes= new byte[fis.available()];
							fis.read(bytes);
							fis.close();
							files = new HashMap<>();
							// This key keeps the leading separator (/resources/adssp/a.properties
							// in the example), unlike the tracking key.
							files.put(fileArr[i].getAbsolutePath().replace(System.getProperty("server.dir"), ""), bytes);
							HashMap dataToUpdate = ClusterUtil.constructData("UPDATE_FILES");
							dataToUpdate.put("FILES", files);
							ClusterManager.getInstance().sendMessage(dataToUpdate, address, -1);
							// Recorded only after the send returns, so a file whose send threw
							// does not get its new time recorded.
							ClusterUtil.setFileLastModifiedTime(filePathWithoutServerDir, fileArr[i].lastModified());
						}
					}
					else if(fileArr[i].isDirectory())
					{
						copyFiles(fileArr[i],address);
					}
				}
			}
			
		} catch (Exception e) 
		{
			e.printStackTrace();
		}finally {
			CommonUtil.closeSilently(fis);
		}
	}


	/**
	 * Failures such as a missing script file are logged at INFO with only the message text.
	 */
	public static void copyLogonScriptToCluster(List<Address> address)
	{
		FileInputStream fis = null;
		String path=File.separator+ "bin" + File.separator + "ADSelfService_Enroll.hta";
		try
        {
        	ClusterManager.getInstance().lock(LOGON_SCRIPT);
			fis = new FileInputStream(System.getProperty("server.dir")+path);
			byte[] bytes= new byte[fis.available()];
			fis.read(bytes);
			HashMap files = new HashMap<>();
			files.put(path, bytes);
			HashMap dataToUpdate = ClusterUtil.constructData("UPDATE_FILES");
			dataToUpdate.put("FILES", files);
			ClusterManager.getInstance().sendMessage(dataToUpdate, address, -1);
        }
		catch(Exception ex)
		{
			Logger.getLogger("serverout").log(Level.INFO,"Inside copyLogonScriptToCluster exception occurred ::"+ex.getMessage());
		}
		finally
        {
        	CommonUtil.closeSilently(fis);
            ClusterManager.getInstance().unlock(LOGON_SCRIPT);
        }
	}

 	/**
 	 * Passes null for both arguments, and any exception is printed and swallowed.
 	 */
 	static void applyLicenseInCluster(){
 		try {
 			LicenseUtil.applyLicenseInClusterNodes(null,null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
 	}

	static void updateSAMLCertificatesInCluster(List<Address> address)
	{
		try
		{
			ClusterManager.getInstance().lock("SAML_CERT_LOCK");
			SAMLIDPUtil.updateSAMLCertificatesInCluster(address);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			ClusterManager.getInstance().unlock("SAML_CERT_LOCK");
		}
	}

	/**
	 * Mirrors webapps/adssp/<path> to the given nodes for each SSPSTEMailDetails row that has an
	 * attachment path.
	 */
	static void mirrorSTEAttachments(List<Address> address){
		FileInputStream fis = null;
 		try
		{
			ClusterManager.getInstance().lock("STE_ATT_LOCK");
			// comparator 1: attachment path not equal to null
			Criteria atthmentPathCrit = new Criteria(Column.getColumn("SSPSTEMailDetails","MAIL_ATT_PATH"),null, 1);
			DataObject mailDataObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get("SSPSTEMailDetails", atthmentPathCrit);
			Row r = mailDataObj.getRow("SSPSTEMailDetails");
			for (Iterator<Row> iterator = mailDataObj.getRows("SSPSTEMailDetails"); iterator.hasNext(); ) {
				r = iterator.next();
				String folderPath=(String) r.get("MAIL_ATT_PATH");
				folderPath=File.separator+"webapps"+File.separator+"adssp"+File.separator+folderPath;
				// Sent before the files: SSPClusterMessageListener handles this type by deleting
				// that folder under server.home, so files no longer present here are cleared
				// before the current ones are sent.
				HashMap pathData = ClusterUtil.constructData("MIRROR_STE_ATTACHMENTS");
				pathData.put("FOLDER_PATH", folderPath);
				ClusterManager.getInstance().sendMessage(pathData, address, -1);
				File[] message = new File(System.getProperty("server.dir")+folderPath).listFiles();
				// Only the folder's direct entries are sent, and the null test covers a folder
				// that is missing on this node.
				for (int i=0;message != null && i<message.length;i++)
				{	
					fis = new FileInputStream(message[i]);
					byte[] bytes= new byte[fis.available()];
					fis.read(bytes);
					fis.close();
					HashMap<String,byte[]> files = new HashMap<>();
					// Each forward slash in the folder path is doubled, so a stored path of
					// mail/12 gives a key containing mail//12, then the separator and the file
					// name.
					files.put(folderPath.replace("/", "//")+File.separator+message[i].getName(), bytes);
					HashMap dataToUpdate = ClusterUtil.constructData("UPDATE_FILES");
					dataToUpdate.put("FILES", files);
					ClusterManager.getInstance().sendMessage(dataToUpdate, address, -1);
				}

			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			ClusterManager.getInstance().unlock("STE_ATT_LOCK");
			CommonUtil.closeSilently(fis);
		}
	}
}
