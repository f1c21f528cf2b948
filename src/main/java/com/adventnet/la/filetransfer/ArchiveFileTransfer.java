package com.adventnet.la.filetransfer;

import com.adventnet.persistence.Row;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An archive file (SysArchivedFiles row) sent from a managed server to the central archive: the
 * name it gets there, and its removal from the managed server once it arrived.
 */
public class ArchiveFileTransfer {

    private static final Logger LOGGER = Logger.getLogger(ArchiveFileTransfer.class.getName());

    /**
     * The name of the file in the collector's folder of the central archive: its own name.
     */
    public String getFileName(String fileName) {
        return new File(fileName.replace('\\', '/')).getName();
    }

    /**
     * Deletes the archive file of the row (FILE_NAME).
     */
    public void deleteFiles(Row archiveRow) {
        File file = new File((String) archiveRow.get("FILE_NAME"));
        if (file.exists() && !file.delete()) {
            LOGGER.log(Level.INFO, "Could not delete {0}", file);
        }
    }
}
