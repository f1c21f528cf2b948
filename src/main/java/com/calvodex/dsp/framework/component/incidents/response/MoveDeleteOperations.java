/*
 * Moves and deletes files on a remote Windows host through drive-share UNC paths. A local path
 * such as C:/data/a.txt is rewritten by constructUNCPath to two separators, the server name, C$
 * and /data/a.txt, while a path already starting with a backslash is used as given. moveFile keeps
 * the file name and, if the target exists, retries under a name with a time and random suffix;
 * deleteFile wraps deleteUsingUNC. Failures are logged instead of thrown, so callers learn of them
 * only through the delete result. Callers reach the operations through a lazily created singleton,
 * while deleteFullDirectory is a static local recursive delete.
 */
package com.calvodex.dsp.framework.component.incidents.response;

import java.io.File;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class MoveDeleteOperations {
    
    protected static Logger logger = Logger.getLogger(
                    "com.adventnet");
    /**
     * volatile so the double-checked lock in getInstance never hands out a partly built instance.
     */
    private static volatile MoveDeleteOperations instance = null;
    
    
    public static MoveDeleteOperations getInstance() {
        if (null == instance) {
            synchronized (MoveDeleteOperations.class) {
                if (null == instance) {
                    instance = new MoveDeleteOperations();  
                }
            }
        }
        return instance;
    }
    
    
    public void moveFile(String filePath, String destinationDirectory, String serverName){
        try{
            String uncPath = "";
            String uncdestinationPath = "";
            // A leading backslash marks a path that is already in UNC form.
            if(!filePath.startsWith("\\")){
                uncPath = constructUNCPath(filePath,serverName);
            }else{
                uncPath = filePath;
            }
            if(!destinationDirectory.startsWith("\\")){
                uncdestinationPath = constructUNCPath(destinationDirectory,serverName);
            }else{
                uncdestinationPath = destinationDirectory;
            }
            Path file = Paths.get(uncPath);
            // The trailing slash lets the source file name be appended directly to form the target
            // path.
            if(uncdestinationPath != null && !uncdestinationPath.endsWith("/")) {
                uncdestinationPath = uncdestinationPath + "/";
            }
            Path destFile = Paths.get(uncdestinationPath +file.getFileName().toString());
            logger.info("Trying to move with unc");
            boolean uncStatus = false;
            try {
                Path targetPath = Files.move(file, destFile);
                logger.info("Successfully Moved " + file + " to " + destFile);
                logger.info("target path after move:" + targetPath.toString());
            } catch (FileAlreadyExistsException e) {
                try {
                    String destFileName = destFile.getFileName().toString();
                    String destFileExtension = "";
                    int extensionIndex = destFileName.lastIndexOf('.');
                    // A name without a dot gets the suffix at the end, and a name starting with
                    // its only dot, such as .env, keeps the whole name as the extension.
                    if(extensionIndex >=0)
                    {
                        destFileExtension = destFileName.substring(extensionIndex);
                        destFileName = destFileName.substring(0, extensionIndex);
                    }
                    String renamedFileName = destFileName+"_s"+System.currentTimeMillis()+"r"+new SecureRandom().nextInt(50000)+ destFileExtension;
                    Path renamedFile = destFile.resolveSibling(renamedFileName);
                    logger.info(destFileName+" already exists in destination location. Renamed to "+ renamedFile);
                    Path targetPath = Files.move(file, renamedFile);
                    logger.info("Successfully renamed and Moved file"+ file +" to " + renamedFile);
                    logger.fine("target path after move:" + targetPath);

                } catch (Exception exception) {
                    logger.log(Level.SEVERE, " Move Failed for "+filePath+ " using UNC",exception);
                }
            }   catch (Exception e1) {
                    logger.log(Level.SEVERE, " Move Failed for "+filePath+ " using UNC",e1);                
            }
        } catch(Exception ex){
            logger.log(Level.SEVERE, "Exception in move for "+filePath,ex);

        }
        
        
    }
    
    /**
     * Converts a drive path to UNC and deletes only when the text right after the two leading
     * separators equals serverName, case ignored. Returns false only when forceDelete or the check
     * throws; when the names differ nothing is deleted and true is returned.
     */
    private boolean deleteUsingUNC(String filePath,String serverName) {
        boolean status1 = true;
        String uncPath = filePath;
        if(!filePath.startsWith("\\")) {
            uncPath = constructUNCPath(filePath,serverName);
        }
        File file = new File(uncPath);
        try {
            if (uncPath != null && uncPath.substring(2, serverName.length()+2).equalsIgnoreCase(serverName)) {   //UNC file path starts with //ServerName
                logger.info("Trying to delete "+filePath+ " file via UNC");
                FileUtils.forceDelete(file);
                logger.info("Deletion successful=" + status1+ " for "+filePath+" file via UNC");
            }
        } catch (Exception e1) {
            logger.log(Level.SEVERE, "Deletion unsuccessful for "+filePath+ " file via UNC", e1);
            status1 = false;
        }
        return status1;
    }
    
    /**
     * The result mirrors deleteUsingUNC, which already catches its own exceptions.
     */
    public boolean deleteFile(String filePath,String serverName){
        boolean status = Boolean.TRUE;
        try{
            status = deleteUsingUNC(filePath, serverName);
        }catch(Exception e2){
            logger.info("Deletion unsuccessful for "+ filePath +" file via fileutils");
        }
        return status;
    }
    
    /**
     * Needs a path that starts with a drive letter and colon: the letter becomes the share name
     * with $ and everything after the colon is kept. Returns null when the path has fewer than two
     * characters.
     */
    private String constructUNCPath(String filePath,String serverName){
        String uncPath = "";
        try {
            //Path : "C:/Users/..." -> "//ServerName/C$/Users"
            filePath.substring(0,2);
            uncPath = File.separator + File.separator
                            + serverName + File.separator
                            + filePath.substring(0, 1) + "$"
                            + filePath.substring(2);                                                                                                                                                                                  
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in constructUNCPath:", e);
            return null;
        }
        logger.info("uncPath :"+uncPath);
        return uncPath;
    }
    
    /**
     * Depth first: files are deleted, subdirectories are emptied recursively, then the directory
     * itself. Only that last delete decides the result, so a child that could not be removed shows
     * up as false because the directory is not empty.
     */
    public static boolean deleteFullDirectory(File directory){
        if(directory.isFile()) {
            return directory.delete();
        }
        File[] files = directory.listFiles();
        if(files != null) {
            for(File file : files) {
                if(file.isFile()) {
                    file.delete();
                }
                else {
                    deleteFullDirectory(file);
                }
            }
        }
        return directory.delete();
    }
    
}
