/*
 * Keeps email attachment files under the webapp's mail_attachments folders in step with a database
 * buffer table that ties a login to an attachment folder. createMailAttachmentIdentifier adds a
 * buffer row and returns its id, and getBufferTableData turns that id back into a folder name, but
 * only for the same login. The cleanup methods delete buffer rows by id, by age or all at once.
 * They also remove the matching temp folders, files missing from a keep-list and whole unused
 * folders. The file-removal methods follow each local delete with a DELETE_FILES message when
 * clustering is active, and every method except storeFile catches and logs its own exceptions.
 */
package com.calvodex.adssp.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.adssp.server.configuration.SoonToExpireHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class FileAttachmentHandler
{
    private static Logger logger = Logger.getLogger(FileAttachmentHandler.class.getName());
    /**
     * Root for stored attachments; callers add a baseFolder such as "scheduler", then one folder
     * per mail.
     */
    public static final String BASE_ATTACHMENT_DIRECTORY = FileUtil.WEBAPP_HOME + File.separator + "mail_attachments";
    /**
     * Staging root for uploads not yet saved; deleteTempMailAttFolder and
     * cleanUpBufferAttachmentDetails remove folders here.
     */
    public static final String BASE_TEMP_DIRECTORY = FileUtil.WEBAPP_HOME + File.separator + "temp" + File.separator + "mail_attachments";
    /**
     * The Java literal yields two backslash characters after each segment at runtime.
     */
    public static final String TEMP_MAIL_ATTACHMENT_PATH = "temp\\\\mail_attachments\\\\";
    public static final String IMAGE_LINKS = FileUtil.WEBAPP_HOME + File.separator + "image_links";
    
    /**
     * Table and column names for Column.getColumn and Row access on the attachment buffer table.
     */
    public static final String SSP_EMAIL_ATTACHMENT_BUFFER = "SSPEmailAttachmentBufferTable";
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final String CREATED_TIME = "CREATED_TIME";
    public static final String LOGIN_ID = "LOGIN_ID";
    public static final String MAIL_ATT_PATH = "MAIL_ATT_PATH";
    
    /**
     * Delegates to FileUtil under the MAIL_ATTACHMENTS whitelist category; unlike the other
     * methods, exceptions reach the caller.
     */
    public static String storeFile(File formFile, String directory, String fileName) throws Exception
    {
        return FileUtil.storeFile(formFile, directory, fileName, FileUtil.WHITE_LISTED_FILE_PATHS.MAIL_ATTACHMENTS );
    }
    
    /**
     * filesInUse maps a folder name to a JSON array of file names to keep; e.g. {"f1":["a.pdf"]}
     * deletes every other entry in BASE_ATTACHMENT_DIRECTORY/baseFolder/f1.
     */
    public static void removeUnusedMailAttachments(String baseFolder, JSONObject filesInUse) throws Exception
    {
        try
        {
            Iterator keys = filesInUse.keys();
            while (keys.hasNext())
            {
                String folderName = (String) keys.next();
                List savedFiles = filesInUse.getJSONArray(folderName).toList();
                // Used only to build the cluster path: the absolute directory has
                // "<user.dir><separator>.." cut out so peers receive a relative path.
                String serverHome = System.getProperty("user.dir");
                String directory = BASE_ATTACHMENT_DIRECTORY +File.separator+baseFolder;
                File file = new File(directory+File.separator+folderName);
                // listFiles returns null for a missing folder, so an absent folder is skipped
                // rather than failing the loop.
                File[] fList = file.listFiles();
                if(fList!=null)
                {
                    for (int i = 0; i < fList.length; i++)
                    {
                        String fileName = fList[i].getName();
                        if (!savedFiles.contains(fileName))
                        {
                            File removeFile = new File(file + File.separator + fList[i].getName());
                            // The local delete happens only when the canonical path passes the
                            // whitelist check, but the cluster message below is sent either way.
                            if (FileUtil.isWritePermitted(removeFile.getCanonicalPath(), FileUtil.WHITE_LISTED_FILE_PATHS.MAIL_ATTACHMENTS))
                            {
                                removeFile.delete();
                            }
                            deleteFileInCluster(((directory).replace(((serverHome + File.separator) + ".."),""))+File.separator +folderName,removeFile.getName());
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in removeUnusedMailAttachments method ",e);
        }
    }
    
    /**
     * Does nothing unless clustering is enabled and active; sends a one-entry FILES list with
     * operation DELETE_FILES. Errors are logged here, so the caller's loop goes on to its next
     * file.
     */
    private static void deleteFileInCluster(String dirPath,String fileName)
    {
        try{ 
            if(!ClusterUtil.isClusteringEnabledAndActive())
            {
                return;
            }
            HashMap<String, Object> data = new HashMap<String,Object>();
            List<String> filePaths = new ArrayList<String>();
            filePaths.add(dirPath+File.separator+fileName);
            data.put("OPERATION", "DELETE_FILES");
            data.put("FILES",filePaths);
            ClusterManager.getInstance().sendMessage(data, null, -1);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception in deleteFileInCluster method ",e);
        }
        
    }
    /**
     * Deletes every entry directly under baseFolder whose name is not in savedFolders, along with
     * its direct children, and sends a cluster delete for each child and for the folder itself.
     */
    public static void deleteMailAttachmentFolder(String baseFolder, ArrayList<String> savedFolders)
    {
        try
        {
            // Two literal backslashes are appended, so the cluster paths built below join the
            // folder name right after them.
            String attachment_path = BASE_ATTACHMENT_DIRECTORY + File.separator + baseFolder + "\\\\";
            Collection<String> distinctAttachmentFiles = new ArrayList<String>();
            
            if (!(attachment_path.equals("-")))
            {
                File cpFile = new File(attachment_path);
                File[] fList = cpFile.listFiles();
                if(fList!=null)
                {
                    for (int k = 0; k < fList.length; k++)
                    {
                        String attachName = fList[k].getName();
                        distinctAttachmentFiles.add(attachName);
                    }
                }
            }
            
            // Copy of all listed names minus the saved ones; removeAll compares names exactly.
            ArrayList<String> destinationList = new ArrayList<String>(distinctAttachmentFiles);
            destinationList.removeAll(savedFolders);
            File file = new File(attachment_path);
            File[] fList = file.listFiles();
            if(fList!=null)
            {
                for (int i = 0; i < destinationList.size(); i++)
                {
                    for (int j = 0; j < fList.length; j++)
                    {
                        // Matching is by substring, so the first listed entry whose name contains
                        // the unsaved name is removed, and break moves on to the next name.
                        if (fList[j].getName().contains(destinationList.get(i)))
                        {
                            // Children are deleted one by one because File.delete cannot remove a
                            // non-empty directory; deeper subfolders are not walked.
                            String[] entries = fList[j].list();
                            for (String s : entries)
                            {
                                File currentFile = new File(fList[j].getPath(), s);
                                if (FileUtil.isWritePermitted(currentFile.getCanonicalPath(), FileUtil.WHITE_LISTED_FILE_PATHS.MAIL_ATTACHMENTS))
                                {
                                    currentFile.delete();
                                }
                                // The cluster path is the attachment path with the server.dir
                                // system property removed, then the folder name, then the child
                                // name.
                                deleteFileInCluster((attachment_path.replace(System.getProperty("server.dir"), "")+fList[j].getName()),currentFile.getName());
                            }
                            fList[j].delete();
                            // An empty file name makes the message path the folder path plus a
                            // trailing separator.
                            deleteFileInCluster((attachment_path.replace(System.getProperty("server.dir"), ""))+fList[j].getName(),"");
                            break;
                        }
                    }
                }
            }
                    
        }
        catch (Exception e)
        {
               logger.log(Level.SEVERE, "Exception in deleteMailAttachmentFolder method ",e);
        }
    }
    
    /**
     * The two criteria are joined with and, so only rows of this login whose UNIQUE_ID is among
     * uniqueIds are deleted.
     */
    public static void deleteBufferEntries(ArrayList uniqueIds, Long loginId)
    {
        try
        {
            Criteria crit = new Criteria(Column.getColumn(SSP_EMAIL_ATTACHMENT_BUFFER, LOGIN_ID), loginId, 0);
            crit = crit.and(new Criteria(Column.getColumn(SSP_EMAIL_ATTACHMENT_BUFFER, UNIQUE_ID), uniqueIds.toArray(), 8));
            DBUtil.getPersistence().delete(crit);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in deleteBufferEntries method ",e);
        }
    }
    
    /**
     * Everything runs in one try, so if the table delete throws, the temp folder and the scheduler
     * folders are left in place.
     */
    public static void cleanUpBufferTableEntries()
    {
        try 
        {
            DeleteQuery deleteQuery = new DeleteQueryImpl(SSP_EMAIL_ATTACHMENT_BUFFER);
            DBUtil.getPersistence().delete(deleteQuery);
            deleteTempMailAttFolder();
            // Scheduler folders are kept only if SoonToExpireHandler lists them as saved.
            deleteMailAttachmentFolder("scheduler",SoonToExpireHandler.getSavedFolders());
        }
        catch(Exception e) 
        {   
            logger.log(Level.SEVERE, "Exception in cleanUpBufferTableEntries method ",e); 
        }
    }
    
    public static void deleteTempMailAttFolder() 
    {
        try 
        {
            // Removes the whole temp tree recursively, including folders still tied to buffer
            // rows.
            org.apache.commons.io.FileUtils.deleteDirectory(new File(BASE_TEMP_DIRECTORY));
        } 
        catch (Exception e) 
        {
            logger.log(Level.SEVERE, "Exception in deleteTempMailAttFolder method ",e);
        }
    }
    
    public static void cleanUpBufferAttachmentDetails()
    {
        // Cutoff is 24*60*60*1000 = 86,400,000 ms before now.
        long oneDayBeforeDuration = System.currentTimeMillis() - 24 * 60 * 60 * 1000;
        Criteria crit;
        try
        {
            // The same criteria both selects the rows whose temp folders are removed and then
            // deletes those rows.
            crit = new Criteria(Column.getColumn(SSP_EMAIL_ATTACHMENT_BUFFER, CREATED_TIME), oneDayBeforeDuration, 6);
            DataObject obj = DBUtil.getPersistence().get(SSP_EMAIL_ATTACHMENT_BUFFER, crit);
            if (!obj.isEmpty())
            {
                Iterator rows = obj.getRows(SSP_EMAIL_ATTACHMENT_BUFFER);
                while (rows.hasNext())
                {
                    Row row = (Row) rows.next();
                    // Strips the prefix written by createMailAttachmentIdentifier; e.g. a stored
                    // value of mail_attachments plus two backslashes plus "abc" resolves to temp
                    // folder "abc".
                    String folderName = row.get(MAIL_ATT_PATH).toString().replace("mail_attachments\\\\", "");
                    FileUtils.deleteDirectory(new File(BASE_TEMP_DIRECTORY + File.separator + folderName));   
                }
            }
            // Runs even when no rows matched.
            DBUtil.getPersistence().delete(crit);
        }
        catch (Exception e)
        {
            // Logged at INFO with only the exception text, no stack trace.
            logger.log(Level.INFO, "Exception in cleanUpBufferEntries method " + e);
        }
           
    }
    /**
     * Each named folder is removed recursively; one failure stops the rest, since the loop sits
     * inside a single try.
     */
    public static void deleteUnUsedFolders(String baseFolder, ArrayList<String> unUsedFolders)
    {
        try
        {
            String directory = BASE_ATTACHMENT_DIRECTORY +File.separator+baseFolder;
            for(String folderName : unUsedFolders)
            {
                FileUtils.deleteDirectory(new File(directory + File.separator + folderName));
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception in deleteUnUsedFolders method " + e);
        }
    }
    
    /**
     * Returns null when the id is empty or "-", when no row exists, when the row belongs to
     * another login, or on error.
     */
    public static String getBufferTableData(String uniqueId, Long loginId)
    {
        String mailAttPath = null;
        try
        {
            if(!(StringUtil.isEmpty(uniqueId)) && !(uniqueId.equals("-")))
            {
                Criteria crit = new Criteria(Column.getColumn(SSP_EMAIL_ATTACHMENT_BUFFER, UNIQUE_ID), uniqueId, 0);
                DataObject obj = DBUtil.getPersistence().get(SSP_EMAIL_ATTACHMENT_BUFFER, crit);
                if(!obj.isEmpty())
                {
                    Row row = obj.getFirstRow(SSP_EMAIL_ATTACHMENT_BUFFER);
                    // Ownership check, so one login cannot resolve another login's attachment
                    // folder.
                    if(loginId.equals(row.get(LOGIN_ID)))
                    {
                        // Removes the same prefix that createMailAttachmentIdentifier writes, so
                        // the two strings must stay in step.
                        mailAttPath = row.get(MAIL_ATT_PATH).toString().replace("mail_attachments\\\\", "");
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in getBufferTableData method ",e);
        }
        return mailAttPath;
    }
    
    
    
    /**
     * Returns the UNIQUE_ID read back from the row after the insert, or 0 if anything fails.
     */
    public static Long createMailAttachmentIdentifier(Long loginId, String folderName)
    {
        Long uniqueId = 0L;
        try
        {
            DataObject dataObject = DBUtil.getPersistence().constructDataObject();
            // Stored path is mail_attachments plus two backslashes plus folderName, the prefix
            // that getBufferTableData and cleanUpBufferAttachmentDetails remove.
            String mailPath = "mail_attachments\\\\"+folderName;
            Row r = new Row(SSP_EMAIL_ATTACHMENT_BUFFER);
            r.set(LOGIN_ID, loginId);
            r.set(CREATED_TIME, folderName);
            r.set(MAIL_ATT_PATH, mailPath);
            dataObject.addRow(r);
            DBUtil.getPersistence().add(dataObject);
            uniqueId = (Long) r.get(UNIQUE_ID); 
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in createMailAttachmentIdentifier method ",e);
        }
        return uniqueId;
    }
    
    /**
     * Both arguments are relative to WEBAPP_HOME; each top-level entry is copied with storeFile
     * under the same name.
     */
    public static void moveTempFileToMailAttachDirectory(String baseFolder, String destinationFolder)
    {
        String baseDirectory = FileUtil.WEBAPP_HOME + File.separator + baseFolder;
        String destinationDirectory = FileUtil.WEBAPP_HOME + File.separator + destinationFolder;
        try
        {
            File file = new File(baseDirectory);
            File[] fList = file.listFiles();
            if(fList!=null)
            {
                for (int i = 0; i < fList.length; i++)
                {
                    String fName = fList[i].getName();
                    File tempFiles = new File(file + File.separator + fName);
                    FileUtil.storeFile(tempFiles, destinationDirectory, fName, FileUtil.WHITE_LISTED_FILE_PATHS.MAIL_ATTACHMENTS);
                } 
            }
            // The source is deleted only after every copy succeeds; an exception above skips this,
            // so the originals remain.
            FileUtil.deleteDirectory(baseDirectory);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in moveTempFileToMailAttachDirectory method ",e);
        }  
    }
}
