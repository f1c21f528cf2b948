/*
 * Keeps the base archive directory for the process in a lazily built singleton whose constructor
 * loads it from the stored configuration. When no configuration row exists, it creates a default
 * directory under server.home/archive and saves default settings with archiving disabled.
 * ArchiveFileAPI later calls setBaseArchiveDirectory to push changes.
 */
package com.calvodex.dsp.framework.component.archive;

import com.adventnet.persistence.Row;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataArchiver {
    
    private static final Logger LOGGER = Logger.getLogger(DataArchiver.class.getName());
    private String baseArchiveDirectory = null;
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, which is one day.
     */
    private long archiveFileCreationTime = 24 * 3600 * 1000;	// Archive Time
    /**
     * 172,800,000 ms is two days and still below the int limit of 2,147,483,647, so the int
     * arithmetic does not overflow.
     */
    private long archiveZipCreationTime = 2 * 24 * 3600 * 1000;
    private static volatile DataArchiver dataArchiver = null;

    
    private void initialize() {

        Row archiveConfigRow  = ArchiveFileAPI.getInstance().getArchiveConfig();
        if (archiveConfigRow == null) {
           
            // If server.home is unset, string concatenation yields "null/archive/", which resolves
            // relative to the working directory.
            String dirName = System.getProperty("server.home");
            baseArchiveDirectory = dirName + File.separator + "archive" + File.separator;
            File baseArchiveDir = new File(baseArchiveDirectory);
            if (!baseArchiveDir.exists()) {
                baseArchiveDir.mkdirs();
            }
            try {
                // The canonical form resolves relative parts; if it throws, the uncanonicalized
                // path from above is kept.
                baseArchiveDirectory = baseArchiveDir.getCanonicalPath() + File.separator;
            } catch (Exception e) {
                e.printStackTrace();
            }

            HashMap archiveConfigMap = new HashMap();
            archiveConfigMap.put("baseArchiveDirectory", baseArchiveDirectory);
            archiveConfigMap.put("FILE_CREATION_INTERVAL", archiveFileCreationTime);
            archiveConfigMap.put("ZIP_CREATION_INTERVAL", archiveZipCreationTime);
            archiveConfigMap.put("ENABLE_ARCHIVING", false);
            // Saves the defaults so that later starts take the else branch.
            ArchiveFileAPI.getInstance().addOrUpdateArchiveConfig(archiveConfigMap);
            
        } else {
            baseArchiveDirectory = (String) archiveConfigRow.get("BASE_ARCHIVE_DIRECTORY");
            // Only a trailing backslash is checked; with "/" as the separator, "/data/" becomes
            // "/data//".
            if(!baseArchiveDirectory.endsWith("\\")){
                    baseArchiveDirectory = baseArchiveDirectory+File.separator;
            }

        }
        LOGGER.log(Level.INFO, " BASE ARCHIVE DIRECTORY IS ==={0}",baseArchiveDirectory);
    }

    /**
     * Returns the BaseArchiveDirectory.
     *
     * @return
     */
    public String getBaseArchiveDirectory() {
        return this.baseArchiveDirectory;
    }

    /**
     * Sets the BaseArchiveDirectory.
     *
     * @param archiveDirectory
     */
    public void setBaseArchiveDirectory(String archiveDirectory) {
        if(!archiveDirectory.endsWith("\\")){
                archiveDirectory = archiveDirectory+File.separator;
        }
        this.baseArchiveDirectory = archiveDirectory;
    }

    /**
     * Uses the same double-checked locking as ArchiveFileAPI.getInstance.
     */
    public static DataArchiver getInstance() {
        if (dataArchiver == null) {
            synchronized (DataArchiver.class) {
                if (dataArchiver == null) {
                    dataArchiver = new DataArchiver();
                }
            }
        }
        return dataArchiver;
    }

    private DataArchiver() {
        // The first getInstance call blocks on this database read and possible directory creation.
        initialize();
    }
}
