package com.adventnet.la.ssh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ela.server.archive.ArchiveConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers of the transfer of archive files to the central archive.
 */
public class SSHUtils {

    private static final Logger LOGGER = Logger.getLogger(SSHUtils.class.getName());

    /**
     * The archive files yet to be sent to the central archive (STATUS yet to upload); none when
     * they cannot be read.
     */
    public static DataObject getArchivedFileDO() {
        try {
            return PersistenceDBUtil.getPersistence().get("SysArchivedFiles",
                    new Criteria(Column.getColumn("SysArchivedFiles", "STATUS"), (long) ArchiveConstants.ARCHIVE_STATUS_YET_TO_UPLOAD, QueryConstants.EQUAL));
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Archive files to upload could not be read", e);
            return new WritableDataObject();
        }
    }
}
