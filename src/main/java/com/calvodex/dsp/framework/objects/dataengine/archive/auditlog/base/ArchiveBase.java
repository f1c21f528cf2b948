package com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.base;

import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.others.ArchiveConstants;
import com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.others.ArchiveHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the historical archive root locations and resolves which root, or which full folder, holds
 * a given archive block file.
 */
public class ArchiveBase {

    private static volatile ArchiveBase instance = null;
    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");
    private HashMap<String, Long> allLocationsList = null;
    /**
     * Suffixes tried between a block's name and its extension, in this order. The empty entry
     * checks the exact name first. For example, "blk.zip" is checked as "blk.zip", "blk_S1.zip",
     * "blk_S2.zip", "blk_s1.zip", "blk_s2.zip".
     */
    private final String[] blockVersions = { "", "_S1", "_S2", "_s1", "_s2" };

    /**
     * This method is to get ArchiveBase instance object 
     * @return ArchiveBase  ArchiveBase object
     */
   public static ArchiveBase getInstance() {
        // Double-checked lazy creation. The volatile field makes sure other threads see a fully
        // built instance.
        if (instance == null) {
            synchronized (ArchiveBase.class) {
                if (instance == null) {
                    instance = new ArchiveBase();
                }
            }
        }
        return instance;
    }

    /**
     * Constructs an instance of ArchiveBase
     */
    private ArchiveBase()
    {
        // Locations are read once here and then reused from the cache until setAllLocationsList is
        // called again.
        setAllLocationsList();
    }

    /**
     * This method is to get all the historical archive folder locations
     * @return HashMap  All Historical Archive locations
     */
    public HashMap<String, Long> getAllLocationsList() {
        if (allLocationsList == null) {
            setAllLocationsList();
        }
        return allLocationsList;
    }
    
   /**
    * This method is to set all the historical archive folder locations
    */
    public void setAllLocationsList() {
        try {
            allLocationsList = ArchiveHelper.getHistoricalArchiveLocations();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while setAllLocationsList : ", e);
            // On failure an empty map is cached, so lookups find nothing and return null instead
            // of failing.
            allLocationsList = new HashMap<>();
        }
    }

    /**
     * This method is to get the location for block name given
     * @param blockName the block name of which the location is needed
     * @param isFullLocation whether to return the complete path instead of the root location
     * @return String the location, or null if the block is not found
     */
    public String getLocationForBlock(String blockName, boolean isFullLocation) {
        if (blockName != null) {
            if (allLocationsList == null) {
                setAllLocationsList();
            }
            // The first root whose folder holds any name variant wins. HashMap order is not
            // defined, so if several roots hold the block, which one is returned is not fixed.
            for (Map.Entry<String, Long> entry : allLocationsList.entrySet()) {
                String eachLocation = entry.getKey();
                // If no repository matches the block name, no root can match and the method
                // returns null.
                CtlrDataRepository dataRepo = DE.DR().getDataRepositoryWithPrefixIfExists(blockName);
                if (dataRepo != null) {
                    String fullLocation = eachLocation + File.separator + dataRepo.getContainerName() + File.separator + dataRepo.getRepositoryName() + ArchiveConstants.ARCHIVE_FULL_PATH;
                    String[] nameAndExtension = extractFileNameAndExtension(blockName);
                    for (String eachVersion : blockVersions) {
                        String eachVariation = nameAndExtension[0] + eachVersion + nameAndExtension[1];
                        if (new File(fullLocation, eachVariation).exists()) {
                            return isFullLocation ? fullLocation : eachLocation;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * This method is to split a block name into name and extension
     * @param fileName the block name of which the extension is needed
     * @return String[] name and extension
     */
    private static String[] extractFileNameAndExtension(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return new String[] { fileName, ""};
        }
        // Splits at the last dot and keeps the dot with the extension. "a.tar.gz" gives "a.tar"
        // and ".gz", so a suffixed variant is "a.tar_S1.gz". A name with no dot gets an empty
        // extension.
        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex == -1) {
            return new String[]{fileName, ""};
        }
        String name = fileName.substring(0, lastDotIndex);
        String extension = fileName.substring(lastDotIndex);
        return new String[]{name, extension};
    }
    
}
