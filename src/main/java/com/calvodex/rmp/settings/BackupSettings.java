package com.calvodex.rmp.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

/**
 * The backup settings of a domain (RMPADBackupSettings).
 */
public class BackupSettings {

    public Long repositoryId;
    /** The repository archived backups are moved to; null when none is set. */
    public Long archiveRepositoryId;

    /**
     * The domain's settings; with no row, both repositories are null.
     */
    public static BackupSettings getBackupSettings(long domainId) {
        BackupSettings settings = new BackupSettings();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("RMPADBackupSettings",
                    new Criteria(Column.getColumn("RMPADBackupSettings", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("RMPADBackupSettings");
                settings.repositoryId = (Long) row.get("REPOSITORY_ID");
                settings.archiveRepositoryId = (Long) row.get("ARCHIVE_REPOSITORY_ID");
            }
        } catch (Exception e) {
            LogWriter.backup.severe("Backup settings of domain " + domainId + " not read: " + LogWriter.getStackTrace(e));
        }
        return settings;
    }
}
