/*
 * Holds two housekeeping routines for backup searches. The first drops every Elasticsearch index
 * whose name starts with the temporary mailbox prefix. The second merges mailbox ids into a JSON
 * map kept as a single SystemParams row: it reads the stored text, adds or overwrites entries,
 * then inserts the row if it is absent or updates it otherwise.
 */
package com.calvodex.rmp.office365.explorer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * Searches over backups: their temporary result indices, and the record of mailboxes whose
 * backup data could not be deleted (SystemParams FAILED_TO_DELETE_MAILBOXES).
 */
public class SearchObject {

    /**
     * Name of the SystemParams row, used both as the lookup key and as the PARAM_NAME written on
     * insert.
     */
    private static final String FAILED_TO_DELETE = "FAILED_TO_DELETE_MAILBOXES";

    /**
     * Removes the temporary indices left by searches (after a restart nothing uses them).
     */
    public static void deleteAllTempIndices() {
        // The trailing "*" makes the lookup a prefix wildcard; each matching index is then deleted
        // in turn.
        for (String index : ESIndexer.getIndicesWithRetry(O365Constants.TEMP_MAIL_BOX_PREFIX + "*")) {
            ESIndexer.deleteIndex(index);
        }
    }

    /**
     * Records the mailboxes, with the date of the failed deletion: {mailboxId: date}.
     */
    public static synchronized void addToFailedToDeleteList(List<Long> mailboxIds, String date) {
        try {
            String stored = GeneralUtil.getSystemParamsValue(FAILED_TO_DELETE);
            // A missing row starts an empty map and existing entries are kept, but a mailbox
            // already present has its date replaced. For example, {"5":"d1"} plus ids [5,7] with
            // date d2 becomes {"5":"d2","7":"d2"}.
            JSONObject failed = stored == null ? new JSONObject() : new JSONObject(stored);
            for (Long mailboxId : mailboxIds) {
                failed.put(String.valueOf(mailboxId), date);
            }
            // The row is fetched to choose between insert and update. The method is synchronized,
            // so concurrent calls in this process cannot interleave the read and write and drop
            // each other's ids.
            Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), FAILED_TO_DELETE, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("SystemParams", criteria);
            if (dataObject.isEmpty()) {
                DataObject newObject = new WritableDataObject();
                Row row = new Row("SystemParams");
                row.set("PARAM_NAME", FAILED_TO_DELETE);
                row.set("PARAM_VALUE", failed.toString());
                newObject.addRow(row);
                CommonUtil.getPersistence().add(newObject);
            } else {
                Row row = dataObject.getFirstRow("SystemParams");
                row.set("PARAM_VALUE", failed.toString());
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so callers get no sign that the ids were not
            // recorded.
            LogWriter.office365.severe("Exception in addToFailedToDeleteList: " + LogWriter.getStackTrace(e));
        }
    }
}
