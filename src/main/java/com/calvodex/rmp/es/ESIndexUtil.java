/*
 * Keeps one version counter per operation and index type in RMPESIndexVersion. Callers can read
 * the current version, advance it when a fresh index is needed, or drop all counters of an
 * operation. Failures are logged and answered with a fixed value instead of an exception.
 */
package com.calvodex.rmp.es;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

/**
 * The generation of each backup's indices (RMPESIndexVersion). A backup's tree index (type 0)
 * and content index (type 1) are named o365mailboxtree_ / o365mailboxcontent_
 * &lt;backupId&gt;_&lt;version&gt;; a new version starts a new index.
 */
public class ESIndexUtil {

    private static final String TABLE = "RMPESIndexVersion";

    /**
     * Matches one operation and index type; both readers take only the first matching row.
     */
    private static Criteria criteria(Long operationId, int indexType) {
        return new Criteria(Column.getColumn(TABLE, "OPERATION_ID"), operationId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(TABLE, "INDEX_TYPE"), indexType, QueryConstants.EQUAL));
    }

    /**
     * The current version, 0 when none is recorded.
     */
    public static int getVersionId(Long operationId, int indexType) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(TABLE, criteria(operationId, indexType));
            if (!dataObject.isEmpty()) {
                // VERSION_ID is read as any Number and narrowed to int.
                return ((Number) dataObject.getFirstRow(TABLE).get("VERSION_ID")).intValue();
            }
        } catch (Exception e) {
            // Errors also answer 0, the same as having no record.
            LogWriter.elasticsearch.severe("Exception in ESIndexUtil.getVersionId: " + LogWriter.getStackTrace(e));
        }
        return 0;
    }

    /**
     * Moves the index type of the operation to its next version (1 for the first).
     */
    public static synchronized int updateIndexVersionId(Long operationId, int indexType) {
        // The method lock serialises calls within this process, so two callers here do not read
        // the same version and both write its successor.
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(TABLE, criteria(operationId, indexType));
            int version;
            if (dataObject.isEmpty()) {
                version = 1;
                DataObject newObject = new WritableDataObject();
                Row row = new Row(TABLE);
                row.set("OPERATION_ID", operationId);
                row.set("INDEX_TYPE", indexType);
                row.set("VERSION_ID", version);
                newObject.addRow(row);
                CommonUtil.getPersistence().add(newObject);
            } else {
                Row row = dataObject.getFirstRow(TABLE);
                // For example, a stored 3 becomes 4, which is written back and returned.
                version = ((Number) row.get("VERSION_ID")).intValue() + 1;
                row.set("VERSION_ID", version);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
            return version;
        } catch (Exception e) {
            LogWriter.elasticsearch.severe("Exception in ESIndexUtil.updateIndexVersionId: " + LogWriter.getStackTrace(e));
            // -1 lies outside the range of real versions, which start at 1.
            return -1;
        }
    }

    public static void deleteOperationId(Long operationId) {
        try {
            // Removes the counters of every index type of the operation, so a later update starts
            // again at 1.
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(TABLE, "OPERATION_ID"), operationId, QueryConstants.EQUAL));
        } catch (Exception e) {
            LogWriter.elasticsearch.severe("Exception in ESIndexUtil.deleteOperationId: " + LogWriter.getStackTrace(e));
        }
    }
}
