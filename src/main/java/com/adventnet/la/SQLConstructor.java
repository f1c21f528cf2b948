package com.adventnet.la;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs the query of a report building block (ReportBuildingBlock.SQLSTRING of the RBBNAME).
 * The query may name values of the report context as ${name}; these are values the server
 * computed (such as the list accessibleAppIDs), never user input.
 */
public class SQLConstructor {

    /**
     * The rows of the block's query as a data set, null when the block has no query.
     */
    public static Object generateReport(String rbbName, Map context) throws Exception {
        DataObject block = PersistenceDBUtil.getPersistence().get("ReportBuildingBlock",
                new Criteria(Column.getColumn("ReportBuildingBlock", "RBBNAME"), rbbName, QueryConstants.EQUAL));
        String sql = block.isEmpty() ? null : (String) block.getFirstValue("ReportBuildingBlock", "SQLSTRING");
        if (sql == null) {
            return null;
        }
        for (Object key : context.keySet()) {
            sql = sql.replace("${" + key + "}", String.valueOf(context.get(key)));
        }
        Connection connection = RelationalAPI.getInstance().getConnection();
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> columns = new ArrayList<String>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnLabel(i));
            }
            List<List<Object>> rows = new ArrayList<List<Object>>();
            while (rs.next()) {
                List<Object> row = new ArrayList<Object>();
                for (int i = 1; i <= columns.size(); i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
            return new RSDatasetModel(columns, rows);
        } finally {
            RelationalAPI.close(connection);
        }
    }
}
