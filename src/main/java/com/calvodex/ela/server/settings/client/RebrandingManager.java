/*
 * Applies and undoes custom branding for the server. Uploaded images replace logo files under the
 * web, help and tray image folders, and submitted text values are stored as a properties file that
 * the product bundle reloads. On the first image update, the original images are copied into a
 * backup folder. Reverting copies them back, deletes that folder and the properties file, then
 * reloads the bundle. Both the update and revert paths push the toll-free number and support email
 * into SupportLinks rows and record an audit entry. Every path is built once from the server.home
 * system property when the class loads.
 */
package com.calvodex.ela.server.settings.client;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.nf.NotificationManager;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.security.utils.SecurityUtils;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.json.JSONObject;

public class RebrandingManager
{

    private static final Logger LOGGER = Logger.getLogger(RebrandingManager.class.getName());
    /**
     * The index matters: upload field "rebrandImage"+i replaces entry i. An upload in slot 1 also
     * sets the logo-rebranded flag.
     */
    public static final String[] REBRAND_IMAGES={"eventlog_login_logo.png","syslog_logo.png","pdf.jpg","tray_status_top.png"};
    /**
     * Preview images are only backed up and restored; no upload ever replaces them.
     */
    public static final String[] PREVIEW_IMAGES={"ela_login_preview.png", "top_band_preview.png", "pdf_preview.gif", "tray_status_preview.png"};
    /**
     * Each key serves both as a request parameter name and as a property name in Rebranding.txt.
     */
    public static final String[] REBRAND_KEYS={"CompanyName","BrandName","CompanyWebsite","ProductWebsite","SupportEMail","SalesEMail","TollFree"};
    /**
     * Read once at class initialization; if server.home is unset, string concatenation makes every
     * path below start with "null".
     */
    public static String ela_home_dir = System.getProperty("server.home");
    public static String tray_img_dir = ela_home_dir + File.separator +"images";
    public static String rebrand_img_dir = tray_img_dir + File.separator + "rebrand" ;
    public static String help_img_dir = ela_home_dir + File.separator + "help" + File.separator + "images"; 
    public static String client_img_dir = ela_home_dir + File.separator + "webapps" + File.separator + "event" + File.separator + "images";
    public static String rebrand_file_loc = ela_home_dir + File.separator + "server" + File.separator + "conf";    
    
    /**
     * The size check runs before anything is written, and any failure there becomes status 6664.
     * Images are replaced only when UPDATEIMAGE is set and files arrived; strings are replaced
     * when UPDATESTRING is set. Failures in the second block are logged and become 7432.
     */
    public static void updateRebrandingDetails(JSONObject reqJsonObject, HttpServletRequest request) throws BaseStatusCode
    {
   	 SecurityRequestWrapper securedRequest = SecurityRequestWrapper.getInstance(request);
   	 List<UploadedFileItem> items = securedRequest.getMultipartFiles();
   	try {
   		if(items.size() > 0) {
   			preCheckImages(items);
   		}
   	 }
   	 catch(Exception e) {
   		throw BaseStatusCode.getBaseStatusCode(6664);
   	 }
   	 try 
   	 {
   		 if(reqJsonObject.optBoolean("UPDATEIMAGE") && items.size() > 0)
   		 {
   			processImageDetails(request);
            
   		 }
   		if(reqJsonObject.optBoolean("UPDATESTRING"))
   		 {
   			processStringDetails(request);
   		 }
	 	          
   		// The audit entry is written whenever either flag is set, even if no files were uploaded.
   		if(reqJsonObject.optBoolean("UPDATEIMAGE") || reqJsonObject.optBoolean("UPDATESTRING"))
   		{
   			new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SYSTEM_SETTINGS, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_SYSTEM_SETTINGS", "Re-branding", "ads.technician_audit.success.message").commitEntry();
   		}
   	 }
   	 catch(Exception e) 
   	 {
   		LOGGER.log(Level.INFO, e.getMessage(), e); 
   		throw BaseStatusCode.getBaseStatusCode(7432);
   	 }
    }

    /**
     * Files are restored and Rebranding.txt is removed before populateRebrandingHash, so the
     * reload sees the reverted state. The config flag, bean and notifiers are reset afterwards.
     */
    public static void revertChanges() throws BaseStatusCode
    {
    	try 
    	{
    		revertImagesToBase();
			revertStringsToBase();
			ProductBundle.getInstance().populateRebrandingHash();
			LOGGER.info("NOTE:::::Rebranding:::::Successfully Reverted");
			ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "isProductLogoRebranded","false",true);
			ServerDetailsBean.getInstance().setIsProductLogoRebranded(false);
			NotificationManager.getInstance().refreshAllNotifiers();
			new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.SYSTEM_SETTINGS, ELATechnicianAuditEntry.AuditActions.UPDATE, "AUDIT_UPDATE_SYSTEM_SETTINGS", "Re-branding", "ads.technician_audit.success.message").commitEntry();
    	}
        catch(Exception e) 
	    {
	    	LOGGER.log(Level.INFO, e.getMessage(), e);
	    	throw BaseStatusCode.getBaseStatusCode(7432);
	    }
    }
    
    private static void revertImagesToBase()
    {
    	// This is the same folder takeBackupImages fills. copyFile skips names absent there, so an
    	// image with no backup keeps its current file.
    	String backupDir=client_img_dir+File.separator+"RebrandBackup";
    	for(int i=0;i<REBRAND_IMAGES.length;i++)
    	{
    		String imageName=REBRAND_IMAGES[i];
    		copyFile(backupDir,client_img_dir,imageName,imageName);
    	}
    	
    	for(int i=0;i<PREVIEW_IMAGES.length;i++)
    	{
    		String previewName=PREVIEW_IMAGES[i];
    		copyFile(backupDir,client_img_dir,previewName,previewName);
    	}
    	
    	// The source and target names differ here, so the restored help logo is written under a
    	// .jpg name.
    	copyFile(backupDir,help_img_dir,"adv_logo.png","adv_logo.jpg");
    	copyFile(backupDir,help_img_dir,"syslog_logo.png","syslog_logo.png");
    	copyFile(backupDir,tray_img_dir,"tray_status_top.png", "tray_status_top.png");
    
    	try
    	{
    		// Removing the backup makes the next image update take a fresh backup of whatever
    		// files are current then. It also makes isRebranded depend only on Rebranding.txt.
    		boolean status=deleteDir(new File(backupDir));
    		LOGGER.info("Rebranding::::::image back up directory has been removed :::::---> "+status);
    	}
    	catch(Exception ex)
    	{
    		LOGGER.log(Level.INFO, ex.getMessage(), ex);
    	}
    }
    
    private static void revertStringsToBase()
    {
    	try 
	    {
	    	File rebrandFile = new File(rebrand_file_loc+File.separator+"Rebranding.txt");
	    	ProductBundle bundle=ProductBundle.getInstance();

	    	if (rebrandFile.exists())
			{
				rebrandFile.delete();//Deleting the Rebrand file
			}
		 	// The values read next come from the bundle after refreshString, so SupportLinks
		 	// receives whatever the bundle reports once Rebranding.txt is gone.
		 	bundle.refreshString();//Refresh Hash
		 	String tollFree=bundle.getRebrandingString("TollFree");
		 	String supportEmail=bundle.getRebrandingString("SupportEMail");
	 	 	updateCommunityTables(tollFree,supportEmail);
	    }
	    catch(Exception ee)
	    {
	    	LOGGER.log(Level.INFO, ee.getMessage(), ee);
	    }
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory, and stops at the
     * first failure. If list() returns null, the loop throws, and revertImagesToBase logs it.
     */
    private static boolean deleteDir(File backupDir)
    {
    	if(backupDir.isDirectory())
    	{
    		String[] children = backupDir.list();
    		for (int i=0; i<children.length; i++)
    		{
    			boolean success = deleteDir(new File(backupDir, children[i]));
    			if(!success)
    			{
    				return false;
    			}
    		}
    	}
    	return backupDir.delete();
    }
    
    private static void processImageDetails(HttpServletRequest request)
    {
    	JSONObject imageDetails = null;
    	SecurityRequestWrapper securedRequest = SecurityRequestWrapper.getInstance(request);
    	// The backup happens before any file is overwritten, and only if no backup folder exists
    	// yet. This keeps the pre-rebranding originals across repeated updates.
    	takeBackupImages();
	 	try
	 	{
	 		for(int i = 0; i < REBRAND_IMAGES.length; i++)
			{
				String originalFile = REBRAND_IMAGES[i];
				// A missing field leaves that image untouched, so a partial upload replaces only
				// some logos.
				UploadedFileItem uploadFile = securedRequest.getMultipartParameter("rebrandImage"+i);
				if(uploadFile != null)
				{
					writeImageFile(new File(client_img_dir+File.separator+originalFile),uploadFile.getDiskFileItem());
				}
			}
					
			// These copies run after the uploads so the help and tray copies follow the new
			// images. A missing source is skipped silently.
			copyFile(client_img_dir, help_img_dir, "adv_logo.png","adv_logo.jpg");
			copyFile(client_img_dir, help_img_dir, "syslog_logo.png","syslog_logo.png");
			copyFile(client_img_dir, tray_img_dir, "tray_status_top.png","tray_status_top.png");
					
			File rebrandDir = new File(rebrand_img_dir);
			if ( !rebrandDir .exists())
			{
				rebrandDir.mkdirs();
			}
					
			for(int i = 0; i < REBRAND_IMAGES.length; i++)
			{
				String imageName = REBRAND_IMAGES[i];
				copyFile(client_img_dir,rebrand_img_dir,imageName,imageName);
			}
					
			LOGGER.info("NOTE:::::Rebranding:::::Successfully Rebranded");
		    // Only slot 1 (syslog_logo.png) turns on the logo-rebranded flag in the config table
		    // and the bean, and refreshes notifiers.
		    UploadedFileItem topBandLogo  = securedRequest.getMultipartParameter("rebrandImage1");
		    if(topBandLogo != null && !topBandLogo.getFieldName().isEmpty())
			{
				ITSFCommonUtil.updateConfigurationForConfTable("SystemConfigurations", "isProductLogoRebranded","true",true);
				ServerDetailsBean.getInstance().setIsProductLogoRebranded(true);
				NotificationManager.getInstance().refreshAllNotifiers();
			}
			
	 	}
	 	catch(Exception e)
		{
			// Failures are only logged, so the caller still commits the audit entry.
			LOGGER.log(Level.INFO, e.getMessage(), e);
		}  	 	                   
	
    }

    /**
     * Integer division by 1,000,000 rounds down before the comparison. For example, 5,900,000
     * bytes gives 5 and passes, while 6,000,000 gives 6 and throws. Zero-byte items skip the
     * check.
     */
    private static void preCheckImages(List<UploadedFileItem> items) throws RuntimeException
    {    	
   	 items.iterator().forEachRemaining(file->
   	 	{
   	    Long size = file.getFileSize(); //Gives sizeOf in bytes 
   			if(size > 0)
   			{
   				size = size / 1000000;
   				if(size > 5)
   				{
   					throw new RuntimeException("File size is high");
   				}
   			}
   	 	});
    }
	    
    /**
     * All values are collected and checked first. If any value fails checkXSS, the method returns
     * before Rebranding.txt is touched, so nothing changes.
     */
    private static void processStringDetails(HttpServletRequest request)
    {
	 	String rebrandValue = null;
	 	String[] rebrandValues= new String[REBRAND_KEYS.length];
	 	for(int i=0;i<REBRAND_KEYS.length;i++)
		{
			rebrandValue=request.getParameter(REBRAND_KEYS[i]);
			
			if(SecurityUtils.checkXSS(rebrandValue))
			{
				return;
			}
			rebrandValues[i]=rebrandValue;
		}

		ProductBundle bundle=ProductBundle.getInstance();
		Hashtable oldHash=bundle.getRebrandingHash();
		String reFile=rebrand_file_loc+File.separator+"Rebranding.txt";
		FileOutputStream fos=null;
		try 
		{
			File rebrandFile = new File(reFile);
			// The file is recreated empty here and filled only after all properties are built.
			if (rebrandFile.exists())
			{
				rebrandFile.delete();
			}
			rebrandFile.createNewFile();
			Properties rebrandProp = new Properties();

			for(int i=0;i<REBRAND_KEYS.length;i++)
			{
				String key=REBRAND_KEYS[i];
				String value=rebrandValues[i];

				// An empty or missing value keeps the earlier one, taken from the bundle's hash
				// or, when there is no hash, asked from the bundle per key. If that fallback is
				// null, Properties (a Hashtable) throws NullPointerException. The catch below logs
				// it, and the file stays empty.
				if (value != null && (!"".equals(value)))
				{
					rebrandProp.put(key, value);
				}
				else if(oldHash==null)
				{
					rebrandProp.put(key, bundle.getRebrandingString(key));
				}
				else
				{
					rebrandProp.put(key, oldHash.get(key));
				}
			}
			fos = new FileOutputStream(rebrandFile);
			rebrandProp.store(fos, null);
			// Reloading right after store makes getRebrandingString return the new values for
			// SupportLinks.
			bundle.populateRebrandingHash();
			String tollFree=bundle.getRebrandingString("TollFree");
	 		String supportEmail=bundle.getRebrandingString("SupportEMail");
	 		updateCommunityTables(tollFree,supportEmail);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, e.getMessage(), e);
		}
		finally
		{
		     try
		     {
		    	 if(fos!=null)
		    	 {
		    		 fos.close();
		    	 }
		     }
		     catch(Exception e)
		     {
		     }
		}
    }
	    
    /**
     * An existing folder means a backup was already taken. It is never refreshed until
     * revertImagesToBase deletes it.
     */
    private static void takeBackupImages()
    {
		String backupDir=client_img_dir+File.separator+"RebrandBackup";
		File backDir = new File(backupDir);
		if(backDir.exists())
		{
			LOGGER.info("Rebranding::::::RebrandingORG.txt and image backup has been taken already:::::Not of FIRST time:::");
		}
		else
		{
			backDir.mkdirs();
			for(int i=0;i<REBRAND_IMAGES.length;i++)
			{
				String imageName=REBRAND_IMAGES[i];
				copyFile(client_img_dir,backupDir,imageName,imageName);
			}
			for(int i=0;i<PREVIEW_IMAGES.length;i++)
            {
                    String previewName=PREVIEW_IMAGES[i];
                    copyFile(client_img_dir,backupDir,previewName,previewName);
            }
			
		}
  	}
    
    /**
     * Streams the file through a 1 KB buffer, overwriting the destination. When the source is
     * absent, nothing happens and the destination stays as it was. Errors are logged, not thrown,
     * so callers can't tell that a copy failed.
     */
    public static void copyFile(String srcDir,String destDir,String srcImage,String destImage)
    {
        InputStream input = null;
        OutputStream output = null;
        try
    		{
            File fone = new File(srcDir,srcImage);
            if(fone.exists())
    			{
                 input = new FileInputStream(fone);
                 output = new FileOutputStream(new File(destDir,destImage));
    
                 byte[] buf = new byte[1024];
    
                 int len;
                 while ((len = input.read(buf)) > 0)
    	    	{
    	         output.write(buf, 0, len);
    	    	}         
    			 }
    		}
        catch(Exception e)
   		{
        	LOGGER.log(Level.INFO, e.getMessage(), e);       
   		}
        finally
        {
               try 
      			{
                  if(input != null)
      				{
                      input.close();
      				}
                  if(output != null)
      				{
                      output.close();
      				}
      			}
                catch(Exception e1)
      			{
                	LOGGER.log(Level.INFO, e1.getMessage(), e1);       
      			}  
        }
    }

    /**
     * Writes only when the content type starts with "image/" and the client file name is
     * non-empty; otherwise the existing file is kept. The old file is deleted before writing, so a
     * failed read leaves only the bytes copied so far.
     */
    private static void writeImageFile(File orgFile,DiskFileItem fileItemList)
    {
        String inputFile;
        if(!fileItemList.getContentType().startsWith("image/"))
        {
    		  return ;	
    	}
        inputFile = fileItemList.getName();
        if(inputFile != null && (!"".equals(inputFile)))
        {
        
        if(orgFile.exists())
  		{
    		orgFile.delete();
    	}
        InputStream input = null;
        OutputStream output = null;
        try
        {
            input = fileItemList.getInputStream();
    		output = new FileOutputStream(orgFile);
    		byte[] buf = new byte[1024];

    		int len;
    		while ((len = input.read(buf)) > 0)
    		{
    			output.write(buf, 0, len);
    		}         
        }
        catch(Exception e)
  		{
        	LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        finally
        {
        	try
        	{
        		if(input != null)
        		{
        			input.close();
        		}
        		if(output != null)
        		{
        			output.close();
        		}
        	}
        	catch(Exception e1)
        	{
        		LOGGER.log(Level.INFO, e1.getMessage(), e1);
        	}  
        }
        }
    }
    /**
     * Selects the rows for this product whose tab is TollFree or ContactSupport. It sets LINK to
     * the toll-free number or support email, then saves all changed rows in one DataAccess.update.
     * Failures are logged at severe level and not thrown.
     */
    private static void updateCommunityTables(String tollFree,String supportEmail)
  	{
  		LOGGER.info("Going to update values in SupportLinks");
		String communityTableName = "SupportLinks";
		String productNameColumn = "PRODUCT_NAME";
		String tabNameColumn = "TAB_NAME";
		String productName = "eventlog_analyzer";
		String tollFreeString = "TollFree";
		String contactSupport = "ContactSupport";
		String updateColumn = "LINK";
		try
		{
			Criteria communityCriteria = new Criteria(Column.getColumn(communityTableName, productNameColumn),productName, 0);
			Criteria communityCriteria1 = new Criteria(Column.getColumn(communityTableName, tabNameColumn),tollFreeString, 0);
			communityCriteria1 = communityCriteria1.or(new Criteria(Column.getColumn(communityTableName, tabNameColumn),contactSupport, 0));
			communityCriteria = communityCriteria.and(communityCriteria1);
			DataObject dobj = DataAccess.get(communityTableName, communityCriteria);
			Iterator supportLinkRowIterator = dobj.getRows(communityTableName);
			while(supportLinkRowIterator.hasNext())
			{
				Row supportLinkRow = (Row)supportLinkRowIterator.next();
				String tabName = (String)supportLinkRow.get(tabNameColumn);
				if(tollFreeString.equals(tabName))
				{
					supportLinkRow.set(updateColumn, tollFree);
					dobj.updateRow(supportLinkRow);
				}
				else if(contactSupport.equals(tabName))
				{
					supportLinkRow.set(updateColumn, supportEmail);
					dobj.updateRow(supportLinkRow);
				}
			}
			DataAccess.update(dobj);
			LOGGER.info("After update supportLinks in DataAccess");
		}
		catch(Exception ex)
		{
			LOGGER.severe("Exception while updating values in supportLink : "+ex.toString());
		}
  	}

		/**
		 * Either the image backup folder or Rebranding.txt marks the product as rebranded. An
		 * image-only rebranding counts because its backup folder exists.
		 */
		public static boolean isRebranded()
		{
			String backupDir=client_img_dir+File.separator+"RebrandBackup";
			File backDir = new File(backupDir);
			if(backDir.exists())
			{
				return true;
			}
			else
			{
				backupDir=rebrand_file_loc+File.separator+"Rebranding.txt";
				backDir = new File(backupDir);
				if(backDir.exists())
				{
					return true;
				}
			}
		return false;
		}
		
}
