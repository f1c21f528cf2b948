/*
 * Resets export state after a restart. It bulk-updates both export tables so that no operation or
 * mailbox row is left showing RUNNING or IN_QUEUE.
 */
package com.calvodex.rmp.office365.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.O365Constants;

public class O365ExportUtil {

    /**
     * After a restart: exports left running or queued, and their mailboxes, are marked
     * interrupted.
     */
    public static void updateInterruptedOperations() {
        try {
            // The operation table is updated before the mailbox table; an exception on the first
            // update skips the second.
            for (String table : new String[] {O365ExportServer.OPERATION, O365ExportServer.OBJECTS}) {
                UpdateQuery query = new UpdateQueryImpl(table);
                query.setCriteria(new Criteria(Column.getColumn(table, "STATUS"), new Integer[] {O365Constants.RUNNING, O365Constants.IN_QUEUE}, QueryConstants.IN));
                // Each table gets a single UPDATE, and rows in any other state, including finished
                // ones, are untouched.
                query.setUpdateColumn("STATUS", O365Constants.INTERRUPTED);
                CommonUtil.getPersistence().update(query);
            }
        } catch (Exception e) {
            LogWriter.office365.severe("Exception in updateInterruptedOperations: " + LogWriter.getStackTrace(e));
        }
    }
}
