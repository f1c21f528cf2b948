/*
 * Helpers for raw database access: closing a data set and a connection together, and fetching a
 * select query's rows as a table model through the TableViewManager bean.
 */
package com.calvodex.rmp.db.dbutil;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.calvodex.rmp.common.LogWriter;

import java.sql.Connection;

public class DBUtil {

    /** A range that takes every row. */
    public static final Range FULL_RANGE = new Range(1, -1);

    /**
     * Closes both, each only when open; errors are logged.
     */
    public static void closeDataSetAndConnection(DataSet dataSet, Connection connection) {
        // Each close has its own try, so a failure closing the data set still lets the connection
        // close. Null or already closed arguments are skipped.
        try {
            if (dataSet != null && !dataSet.isClosed()) {
                dataSet.close();
            }
        } catch (Exception e) {
            LogWriter.general.severe("Data set not closed: " + e.getMessage());
        }
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (Exception e) {
            LogWriter.general.severe("Connection not closed: " + e.getMessage());
        }
    }

    /**
     * The rows of the query as a table model (columns in select order).
     */
    public static CVTableModel getCVTableModel(SelectQuery query) throws Exception {
        // The bean is looked up on every call; a missing bean or a failed query propagates as an
        // exception.
        CustomViewManager manager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
        return (CVTableModel) manager.getData(new CustomViewRequest(query)).getModel();
    }
}
