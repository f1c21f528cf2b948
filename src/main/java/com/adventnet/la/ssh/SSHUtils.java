package com.adventnet.la.ssh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ela.server.archive.ArchiveConstants;

/**
 * Helpers of the transfer of archive files to the central archive.
 */
public class SSHUtils {

    /**
     * The archive files yet to be sent to the central archive (STATUS yet to upload).
     */
    public static DataObject getArchivedFileDO() throws DataAccessException {
        return PersistenceDBUtil.getPersistence().get("SysArchivedFiles",
                new Criteria(Column.getColumn("SysArchivedFiles", "STATUS"), (long) ArchiveConstants.ARCHIVE_STATUS_YET_TO_UPLOAD, QueryConstants.EQUAL));
    }
}
