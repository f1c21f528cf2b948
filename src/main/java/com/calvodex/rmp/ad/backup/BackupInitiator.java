/*
 * Keeps a domain's backup statistics row in step after backups are removed. It reads the domain's
 * RMPBackupStatistics row and creates one when there is none. Otherwise it lowers the held-backup
 * count and records the new oldest full backup. Any failure of the read or the write is logged and
 * swallowed, so callers never see an exception.
 */
package com.calvodex.rmp.ad.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

public class BackupInitiator {

    /**
     * After backups of the domain were removed: the oldest full backup kept and the number of
     * backups held (RMPBackupStatistics) are brought up to date.
     */
    public static void updateBackupStatInDB(Long domainId, long oldestFullBackupId, int removedBackups) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("RMPBackupStatistics",
                    new Criteria(Column.getColumn("RMPBackupStatistics", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
            // With no row yet, a fresh row starts at zero held backups, and removedBackups is not
            // applied because there is no earlier count to lower.
            if (dataObject.isEmpty()) {
                DataObject newObject = new WritableDataObject();
                Row row = new Row("RMPBackupStatistics");
                row.set("DOMAIN_ID", domainId);
                row.set("OLDEST_FULLBACKUP_ID", oldestFullBackupId);
                row.set("TOTAL_BACKUPS", 0);
                newObject.addRow(row);
                CommonUtil.getPersistence().add(newObject);
                return;
            }
            Row row = dataObject.getFirstRow("RMPBackupStatistics");
            int total = row.get("TOTAL_BACKUPS") == null ? 0 : ((Number) row.get("TOTAL_BACKUPS")).intValue();
            // The count is clamped at zero: a total of 3 with removedBackups 5 stores 0 rather
            // than -2, and a null count is taken as 0.
            row.set("TOTAL_BACKUPS", Math.max(0, total - removedBackups));
            row.set("OLDEST_FULLBACKUP_ID", oldestFullBackupId);
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            LogWriter.backup.severe("Backup statistics of domain " + domainId + " not updated: " + LogWriter.getStackTrace(e));
        }
    }
}
