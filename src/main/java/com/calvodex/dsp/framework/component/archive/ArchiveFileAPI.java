/*
 * Reads and writes the archive configuration held in the DspArchiveConfig table through the shared
 * persistence layer, and pushes the base directory into the DataArchiver singleton.
 * addOrUpdateArchiveConfig updates the existing row or adds a new one, then passes the same map to
 * updateDataArchiver so the in-memory directory follows the stored value. Persistence errors are
 * printed and swallowed, so callers see a null row or no effect rather than an exception.
 * checkArchiveFolderPermission probes a directory by creating and then removing a test file.
 */
package com.calvodex.dsp.framework.component.archive;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.CommonUtil;

import java.io.File;
import java.util.HashMap;

/**
 * Represents the API to access Archive System.
 *
 */
public class ArchiveFileAPI {

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    private static volatile ArchiveFileAPI archiveFileAPI = null;

    public static ArchiveFileAPI getInstance() {
        if (archiveFileAPI == null) {
            synchronized (ArchiveFileAPI.class) {
                // The second check inside the lock stops two threads that both passed the first
                // check from creating two instances.
                if (archiveFileAPI == null) {
                    archiveFileAPI = new ArchiveFileAPI();
                }
            }
        }
        return archiveFileAPI;
    }

    private ArchiveFileAPI() {
    }

    /**
     * Returns the ArchiveConfig Row object.
     *
     * @return Row
     */
    public Row getArchiveConfig() {
        // Stays null when the table is empty or the lookup throws; DataArchiver.initialize treats
        // null as meaning no configuration has been stored yet.
        Row row = null;
        try {
            DataObject archiveDataObject = CommonUtil.getPersistence().get("DspArchiveConfig", (Row) null);
            if (archiveDataObject.size("DspArchiveConfig") > 0) {
                // Only one row is read, so the table is treated as holding a single configuration.
                row = archiveDataObject.getRow("DspArchiveConfig");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * Method to add or update ArchiveConfigurations.
     *
     * @param archiveConfigMap
     */
    public void addOrUpdateArchiveConfig(HashMap archiveConfigMap) {
        try {
            DataObject archiveDataObject = CommonUtil.getPersistence().get("DspArchiveConfig", (Row) null);
            if (archiveDataObject.size("DspArchiveConfig") > 0) {
                // The row comes from a second lookup; the map values are written into it before it
                // is updated in the data object fetched above.
                Row row = getArchiveConfig();
                CommonUtil.getRowObject(row, archiveConfigMap);
                archiveDataObject.updateRow(row);
                CommonUtil.getPersistence().update(archiveDataObject);
                updateDataArchiver(archiveConfigMap);
            } else {
                // No row exists yet, so a new one is built from the map and added.
                Row row = new Row("DspArchiveConfig");
                CommonUtil.getRowObject(row, archiveConfigMap);
                archiveDataObject.addRow(row);
                CommonUtil.getPersistence().add(archiveDataObject);
                updateDataArchiver(archiveConfigMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to update DataArchiver with local changes.
     *
     * @param archiveConfigMap
     */
    public void updateDataArchiver(HashMap archiveConfigMap) {
        // Only the BASE_ARCHIVE_DIRECTORY key has an effect, and HashMap keys are case-sensitive,
        // so other spellings are ignored.
        if (archiveConfigMap.get("BASE_ARCHIVE_DIRECTORY") != null) {
            String path = (String) archiveConfigMap.get("BASE_ARCHIVE_DIRECTORY");
            // Appends the separator when the last character is not one, so "/data/arch" becomes
            // "/data/arch/". An empty string has lastIndexOf -1, which equals length - 1, so it
            // stays empty.
            if (path.lastIndexOf(File.separator) != (path.length() - 1)) {
                path = path + File.separator;
            }
            DataArchiver.getInstance().setBaseArchiveDirectory(path);
        }
    }
    
    /**
     * It will take path as argument and return a String type result.
     * @param archivePath full path to store archived data
     * @return String
     */
     public String checkArchiveFolderPermission(String archivePath) throws Exception {
         
         AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
         String message = null;
         // The probe file is Test.txt inside the given directory.
         File file = new File(archivePath+File.separator+"Test.txt");

	// createNewFile returns false when Test.txt already exists, which is reported as a failure. An
	// IOException, such as one for a missing directory, propagates to the caller.
	if(file.createNewFile()){
                message = "Success";
		file.delete();
	}else{
                // On failure the caller gets the localized message instead of the literal
                // "Success".
                message =  rb.getString("fap.ArchiveFileAPI.Unable_to_write_to_given_directory_kindly_change_to_necessary_permissions");
            }
         return message;
     }

}
