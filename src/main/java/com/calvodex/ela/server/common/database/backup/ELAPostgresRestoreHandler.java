/*
 * Runs a database restore from the command line. main takes the archive path, and restoreDB checks
 * that the file exists and that the server is stopped. It then loads system and persistence
 * configuration and restores through a new server instance using the backup password. After a
 * successful restore it extracts the key file from the same archive into conf. restoreDB always
 * ends the JVM, with status 0 unless an exception escaped the restore steps, so control never
 * returns to the caller.
 */
package com.calvodex.ela.server.common.database.backup;

import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.RestoreDB;
import com.adventnet.mfw.ServerInterface;
import com.adventnet.mfw.Starter;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.db.backup.ADSBackupPasswordProvider;
import com.zoho.framework.utils.archive.SevenZipUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;

public class ELAPostgresRestoreHandler
{
    /**
     * The logger is named after RestoreDB, so these messages go wherever that logger is
     * configured.
     */
    private static final Logger LOGGER = Logger.getLogger (RestoreDB.class.getName ());

    /**
     * Takes the backup file path from the first argument and calls restoreDB method to restore the persistence database
     */
    
    public static void main (String[] args)
    {
        try
        {
            // A failure to initialize logging is ignored, and the restore goes ahead.
            LoggerUtil.initLog ("restore");
        }
        catch (Exception e)
        {
           
        }
        // With no argument the process exits with status 1 before any setup.
        if(args.length==0){
                  ConsoleOut.println ("File to be restored is not specified");
                  System.exit(1);
          }
        
        String src=args[0];
        restoreDB(src);
    }

    

    public static void restoreDB (String srcFile)
    {
        String src=srcFile;
        // The same guard covers callers that invoke restoreDB directly with a null or empty path.
        if(srcFile==null || srcFile.equals("")){
            ConsoleOut.println ("File to be restored is not specified");
            System.exit(1);
      }
      FilenameUtils.getBaseName(src);
        boolean exitStatus =true;
        try
        {

            if (!new File (src).exists ())
            {
                ConsoleOut.println ("Please enter a valid File Name [" + src + "].");
                throw new FileNotFoundException ("Please enter a valid File Name [" + src + "].");
            }

            // A false result here is treated as a running server; throwing sends control to the
            // catch, and the process exits with status 1.
            if (!Starter.checkShutdownListenerPort ())
            {
                ConsoleOut.println ("\nServer seems to be running. Please shutdown server.\n");
                throw new RuntimeException ("Server seems to be running. Please shutdown server.");
            }


            LOGGER.log (Level.INFO, "Restore DB Started");
            // The disk space monitor started here is always shut down in the finally block,
            // whatever the outcome.
            Starter.loadSystemProperties ();
            ServerInterface server = Starter.getNewServerClassInstance ();
            Starter.initializeDiskSpaceMonitor ();

            PersistenceInitializer.loadPersistenceConfigurations ();

            // Any status other than successful completion skips the key restore but still exits
            // with status 0, because no exception is thrown.
            int status = server.restoreDB (src,ADSBackupPasswordProvider.getPassword());
            if (status == BackupRestoreConfigurations.RESTORE_STATUS.RESTORE_SUCCESSFULLY_COMPLETED.getValue ()) 
            {
                String keyName = "ela_key.key";
                String home = System.getProperty("server.home");
                String keyFile = Paths.get(home, "conf", keyName).toString();
                restoreELAKey(src, keyName, keyFile);
            }
        }
        catch (Exception e)
        {
            LOGGER.log (java.util.logging.Level.INFO, "Problem while Restoring DB. ", e);
            e.printStackTrace();
            exitStatus=false;
        }
        finally
        {
            // Because both branches call System.exit, exceptions never propagate out of restoreDB.
            Starter.shutDownDiskSpaceMonitor ();
            if(exitStatus){
            System.exit(0);
            }else{
                System.exit(1);
            }
        }
    }
    
    /**
     * The current key is first moved to keypath_old, so a failed extraction (result -1) can move
     * it back; after success the _old file is left in place. If no key file exists, the first move
     * throws, nothing is extracted, and the exception is only logged.
     */
    private static void restoreELAKey(String zipName, String keyFileName, String keypath) {	
	    int result = -1;
	    try {	
		    ArrayList<String> includeFileList= new ArrayList<>();
            includeFileList.add(keyFileName);
            Files.move(Paths.get(keypath), Paths.get(keypath + "_old"), StandardCopyOption.ATOMIC_MOVE);
            String home = System.getProperty("server.home");
            String keyFileLocation = Paths.get(home, "conf").toString();
		    // Extracts just the entry named keyFileName into conf under server.home, using the
		    // same backup password as the database restore.
		    result = SevenZipUtils.unZip(new File(zipName), new File(keyFileLocation), includeFileList, null,ADSBackupPasswordProvider.getPassword());	
		    if (result != -1) {
	        	LOGGER.log(Level.INFO, "ELA Key restored successfully");
		    } else {
	            LOGGER.log(Level.INFO, "Error in ELA Key restore so restoring existing key"); 
	            Files.move(Paths.get(keypath + "_old"), Paths.get(keypath), StandardCopyOption.ATOMIC_MOVE);	
		    }
	    } catch (Exception ex) {
	        LOGGER.log(Level.INFO, "Exception while restoring ELA key : " + ex.getMessage());
            ex.printStackTrace();
	    }
  }

  /**
   * Copies bytes in 1024-byte chunks until read returns a negative value, then flushes; neither
   * stream is closed here.
   */
  private static void copyInputStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) >= 0) {
            out.write(buffer, 0, len);        
        }
        out.flush();
  } 
}
