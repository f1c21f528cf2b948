/*
 * Teaches the smart threshold model hourly event counts through getThresholdCount, then sends a
 * burst and expects it flagged as an anomaly. Samples are kept per notification, host, weekday and
 * hour in ADSSmartThresholdModel, which is created before the tests if absent. Deleting the
 * profile's threshold clears the learning at both ends, so runs do not affect each other.
 */
package com.calvodex.ads.fw.anomalydetection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.anomalydetection.SmartThreshold.SmartThresholdUtil;
import com.zoho.za.ano.ml.model.Event;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs against the PostgreSQL database of ${server.home}/conf/database_params.conf. */
public class SmartThresholdUtilTest {

    /**
     * A fixed profile id, used for every call, so delete removes exactly this test's model.
     */
    private static final long PROFILE = 987654321L;

    @BeforeClass
    public static void createTable() throws Exception {
        // Falls back to a "home" folder when server.home is unset, so the database settings can be
        // found.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        RelationalAPI.getInstance().execute("CREATE TABLE IF NOT EXISTS ADSSmartThresholdModel (NOTIF_ID BIGINT, HOST_ID BIGINT, DAY_OF_WEEK INTEGER,"
                + " HOUR INTEGER, SAMPLES BIGINT, MEAN DOUBLE PRECISION, M2 DOUBLE PRECISION, PRIMARY KEY (NOTIF_ID, HOST_ID, DAY_OF_WEEK, HOUR))");
    }

    private static JSONObject count(long time) {
        Event event = new Event();
        event.put("TIME", Long.toString(time));
        // Only the event time changes between calls, and the other arguments stay fixed.
        return SmartThresholdUtil.getThresholdCount(event, PROFILE, 1L, 60, 0, 0, null, Boolean.TRUE);
    }

    @Test
    public void burstAboveTheLearntHourlyCountIsAnAnomaly() {
        // Removing first, then configuring, starts the model from nothing even after an
        // interrupted run.
        SmartThresholdUtil.deleteSmartThreshold(PROFILE);
        SmartThresholdUtil.configureSmartThreshold(PROFILE);
        // Ten weeks back at 10:00, on the same weekday as today, so each week fills the same
        // weekday and hour slot.
        ZonedDateTime monday = ZonedDateTime.now(ZoneId.systemDefault()).withHour(10).withMinute(0).withSecond(0).withNano(0).minusWeeks(10);
        // Ten Mondays at 10:00 with two events each teach a baseline of two an hour.
        for (int week = 0; week < 10; week++) {
            long start = monday.plusWeeks(week).toInstant().toEpochMilli();
            // The first event of each past week must not be flagged while the model is still
            // learning.
            assertFalse(count(start).getBoolean("isThresholdAnomaly"));
            // A second event a minute later makes two in that hour.
            count(start + 60000);
        }
        long now = monday.plusWeeks(10).toInstant().toEpochMilli();
        JSONObject result = null;
        // Three events within three seconds of the eleventh week's 10:00 are one more than the two
        // learnt for that hour.
        for (int i = 0; i < 3; i++) {
            result = count(now + i * 1000L);
        }
        assertTrue(result.getBoolean("isThresholdAnomaly"));
        SmartThresholdUtil.deleteSmartThreshold(PROFILE);
        // With the model deleted, the same hour is no longer judged against any learnt count.
        assertFalse(count(now + 5000L).getBoolean("isThresholdAnomaly"));
    }
}
