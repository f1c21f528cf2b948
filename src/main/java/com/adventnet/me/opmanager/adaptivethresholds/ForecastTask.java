/*
 * run reads the statistics with a plain JDBC statement on a connection of its own, then writes the
 * result through an update query of the persistence layer. Any failure is logged and ends the run
 * without being thrown, and the finally block closes the connection on every path.
 */
package com.adventnet.me.opmanager.adaptivethresholds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Forecasts the thresholds of one monitor (poll data and instance) for the next day from the
 * hourly values of the last seven days: the upper threshold is the mean plus three standard
 * deviations (ATDETAILS.UPPER_THRESHOLD), and LASTFORECAST_TIME is stamped.
 */
public class ForecastTask implements Runnable {

    /**
     * Seven days, 604,800,000 ms.
     */
    static final long HISTORY = 7L * 24 * 60 * 60 * 1000;

    private final Long pollId;
    private final String instance;
    private final Long lastForecastTime;
    private final String modelId;

    public ForecastTask(Long pollId, String instance, Long lastForecastTime, String modelId) {
        this.pollId = pollId;
        this.instance = instance;
        this.lastForecastTime = lastForecastTime;
        this.modelId = modelId;
    }

    @Override
    public void run() {
        Connection connection = null;
        try {
            long now = System.currentTimeMillis();
            connection = RelationalAPI.getInstance().getConnection();
            Double mean = null;
            Double deviation = null;
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT AVG(VAL), STDDEV_POP(VAL) FROM STATSDATA_HOURLY WHERE POLLID = ? AND TTIMEVAL >= ?")) {
                statement.setLong(1, pollId);
                statement.setLong(2, now - HISTORY);
                try (ResultSet rs = statement.executeQuery()) {
                    // With no rows in the window AVG is null, so mean stays null and no threshold
                    // is written.
                    if (rs.next() && rs.getObject(1) != null) {
                        mean = rs.getDouble(1);
                        deviation = rs.getDouble(2);
                    }
                }
            }
            UpdateQuery update = new UpdateQueryImpl("ATDETAILS");
            update.setCriteria(new Criteria(Column.getColumn("ATDETAILS", "POLLID"), pollId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ATDETAILS", "INSTANCE"), instance, QueryConstants.EQUAL)));
            // The time is stamped even without data, so getPDsToBeForecasted treats the entry as
            // not due until a day later.
            update.setUpdateColumn("LASTFORECAST_TIME", now);
            if (mean != null) {
                // Mean 40 and deviation 5 give an upper threshold of 40 + 3 × 5 = 55; without data
                // the stored threshold stays as it was.
                update.setUpdateColumn("UPPER_THRESHOLD", mean + 3 * deviation);
            }
            PersistenceDBUtil.getPersistence().update(update);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "[::AdaptiveThresholds::] forecast of poll data " + pollId + " failed", e);
        } finally {
            RelationalAPI.close(connection);
        }
    }
}
