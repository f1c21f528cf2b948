package com.calvodex.dsp.casb.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.casb.constants.CasbDbAccessException;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CasbQueryUtil is a query-util used to fetch or execute SQL queries and Persistence queries.
 */
public class CasbQueryUtil {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * Used to get the generated value from the UVHValues table.
     * @param tableName Name of the table (not used).
     * @param uvhString Pattern to match in the UVHValues table.
     * @return Generated value, or null if none is found.
     */
    public static Long getUVHValues(String tableName, String uvhString) {
        Long uvh = null;
        try {
            // 0 is the equality comparator
            Criteria criteria = new Criteria(Column.getColumn("UVHValues", "PATTERN"), uvhString, 0);
            DataObject dataObject = DBUtils.getPersistence().get("UVHValues", criteria);
            // If several rows match, only the first is used. On any exception the stack trace is
            // printed and null is returned.
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow("UVHValues");
                uvh = (Long) row.get("GENVALUES");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uvh;
    }

    /**
     * Used to escape the character '"' in the specified string.
     * @param query String of query to be escaped.
     * @return String with escaping character in place of specific characters.
     */
    private static String escape(String query) {
        // Every double quote in the query becomes &quot; before execution, so the query text must
        // not depend on literal double quotes.
        query = query.replaceAll("\"", "&quot;");
        return query;
    }

    /**
     * Used to execute query and return the resultset.
     * @param name Name of query to be execute.
     * @param statement Statement in which the query needs to be executed.
     * @param query Query to be executed.
     * @return Resultset object.
     * @throws Exception
     */
    public static ResultSet executeAndGetDashCountData(String name, Statement statement, String query) throws Exception {
        ResultSet resultSet = null;
        try {
            Long startTime = System.currentTimeMillis();
            query = escape(query);
            LOGGER.log(Level.FINE, "Executing query [{0}] for [{1}]", new Object[]{query, name});
            resultSet = statement.executeQuery(query);
            // startTime is reused to hold the elapsed milliseconds for the next log line.
            startTime = System.currentTimeMillis() - startTime;
            LOGGER.log(Level.FINE, "Time taken for executing query [{0}] for [{1}] time taken is [{2}]", new Object[]{query, name, startTime});
            return resultSet;
        } catch (Exception exception) {
            LOGGER.log(Level.INFO, "Casb - executeQuery : Error executing the query : " + query);
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), exception);
            throw new Exception(exception);
        }
    }

    /**
     * Used to execute a Dashboard's Task Query.
     * @param dashboardTaskName Name of the Dashboard task
     * @param dashboardTaskQuery Query to be executed
     * @throws Exception
     */
    public static void executeDashboardTaskQuery(String dashboardTaskName, String dashboardTaskQuery) throws Exception {
        Connection connection = null;
        Statement statement = null;
        try {
            // This method opens its own connection, and the finally block closes the statement
            // before the connection. Any failure is rethrown as CasbDbAccessException.
            connection = DBUtils.getRelationAPI().getConnection();
            statement = connection.createStatement();
            LOGGER.log(Level.INFO,"Executing Query "+dashboardTaskName+" for "+dashboardTaskQuery);
            Long startTime = System.currentTimeMillis();
            statement.execute(dashboardTaskQuery);
            LOGGER.log(Level.INFO,"Time taken for execution is "+(System.currentTimeMillis()-startTime));
        } catch (Exception exception) {
            LOGGER.log(Level.INFO, "Casb - executeSingleQuery : Error executing the query.");
            throw new CasbDbAccessException("Casb Sql query exception", exception);
        } finally {
            CasbCommonUtils.checkAndClose(statement);
            CasbCommonUtils.checkAndClose(connection);
        }
    }

}
