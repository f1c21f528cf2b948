/* Stand-in for the platform's table-view service: runs the request's query through the persistence layer into a CVTableModel. */
package com.adventnet.customview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccessException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomViewManagerImpl implements CustomViewManager {

    private static final Logger LOGGER = Logger.getLogger(CustomViewManagerImpl.class.getName());

    /** Rows of the query, one value per select column in the query's column order. */
    @Override
    public ViewData getData(CustomViewRequest request) throws DataAccessException {
        SelectQuery query = request.getSelectQuery();
        List<Object[]> rows = new ArrayList<Object[]>();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            int columnCount = dataSet.getColumnCount();
            while (dataSet.next()) {
                Object[] row = new Object[columnCount];
                for (int i = 0; i < columnCount; i++) {
                    row[i] = dataSet.getValue(i + 1);
                }
                rows.add(row);
            }
        } catch (Exception e) {
            throw new DataAccessException("Unable to fetch the view data", e);
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Unable to close the view query", e);
            }
        }
        List<Column> columns = query.getSelectColumns();
        return new ViewData(new CVTableModel(columns.toArray(new Column[0]), rows));
    }
}
