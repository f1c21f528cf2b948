package com.calvodex.ads.fw.common.scheduleexport;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

/**
 * The notifications sent for the runs of scheduled exports (ExportScheduleHistory).
 */
public class ScheduleExportUtil {

    private static final String TABLE = "ExportHistoryNotificationStatus";

    /**
     * Records the status of the notification by the mode (MAIL, SMS...) of the export run
     * historyId; a later status of the same mode replaces the earlier one.
     */
    public static void updateExportNotification(Long historyId, Object status, String mode) throws DataAccessException {
        Persistence persistence = DBHandler.getPersistenceObject();
        Criteria criteria = new Criteria(Column.getColumn(TABLE, "HISTORY_ID"), historyId, 0)
                .and(new Criteria(Column.getColumn(TABLE, "MODE"), mode, 0));
        DataObject dataObject = persistence.get(TABLE, criteria);
        Row row = dataObject.isEmpty() ? new Row(TABLE) : dataObject.getFirstRow(TABLE);
        row.set("HISTORY_ID", historyId);
        row.set("MODE", mode);
        row.set("STATUS", String.valueOf(status));
        row.set("UPDATED_TIME", System.currentTimeMillis());
        if (dataObject.isEmpty()) {
            dataObject.addRow(row);
            persistence.add(dataObject);
        } else {
            dataObject.updateRow(row);
            persistence.update(dataObject);
        }
    }
}
