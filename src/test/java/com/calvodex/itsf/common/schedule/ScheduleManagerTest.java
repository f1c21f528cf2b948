/*
 * Creates one-time, periodic and calendar schedules through ScheduleManager.addSchedule and reads
 * the stored rows back through PersistenceUtil. One test starts a TaskEngineService so that
 * RecordingTask actually runs. Every schedule is named NAME plus a kind, and removeSchedules
 * deletes whichever of the three exist after each test, so no test sees another's rows.
 * RecordingTask passes SOURCE_ID values back to the test thread through a static blocking queue.
 */
package com.calvodex.itsf.common.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.internal.TaskEngineService;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Schedules made through the configured scheduler adapter run their task on the task engine. */
public class ScheduleManagerTest {

    private static final String NAME = "ScheduleManagerTest_";

    /** Records the SOURCE_ID input of each run. */
    public static class RecordingTask implements Task {
        /**
         * The engine is given only the class name through SCHEDULE_CLASS, so runs are reported
         * through a static queue instead of an instance the test holds.
         */
        static final BlockingQueue<String> RUNS = new LinkedBlockingQueue<String>();

        @Override
        public void executeTask(TaskContext context) {
            // Task inputs arrive as rows of VARIABLE_NAME and VARIABLE_VALUE; only the SOURCE_ID
            // value is recorded.
            Iterator<Row> inputs = context.getDefaultTaskInputs();
            while (inputs.hasNext()) {
                Row input = inputs.next();
                if ("SOURCE_ID".equals(input.get("VARIABLE_NAME"))) {
                    RUNS.add((String) input.get("VARIABLE_VALUE"));
                }
            }
        }

        @Override
        public void stopTask() {
        }
    }

    @BeforeClass
    public static void setHome() {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
    }

    @After
    public void removeSchedules() throws Exception {
        for (String kind : new String[] {"once", "periodic", "weekly"}) {
            // The lookup by name gives null when that kind was never stored, or was already
            // deleted by the test.
            Long scheduleId = PersistenceUtil.getIDByNameForSchedule(NAME + kind);
            if (scheduleId != null) {
                ScheduleManager.deleteSchedule(new JSONArray().put(scheduleId));
            }
        }
    }

    /**
     * Builds the shared schedule JSON: the type, the name NAME plus kind, the task class, the pool
     * "test_pool" and the TIME object.
     */
    private static JSONObject params(String type, String kind, JSONObject time) {
        return new JSONObject().put("scheduleType", type).put("SCHEDULE_NAME", NAME + kind)
                .put("SCHEDULE_CLASS", RecordingTask.class.getName()).put("THREAD_POOL", "test_pool").put("TIME", time);
    }

    private static Row taskInput(long scheduleId) throws Exception {
        // Task_Input row of the schedule, or null once it is gone. The one-time test waits for
        // that null.
        return PersistenceUtil.getSchedule(scheduleId, true).getRow("Task_Input");
    }

    @Test
    public void oneTimeScheduleRunsOnceWithItsInputs() throws Exception {
        HashMap<String, String> inputs = new HashMap<String, String>();
        inputs.put("SOURCE_ID", "7");
        // SCHEDULE_AT is now, so the schedule is due as soon as the engine starts. The inputs map
        // supplies SOURCE_ID 7 to the run.
        JSONObject result = ScheduleManager.addSchedule(params("ONE_TIME_SCHEDULE", "once", new JSONObject().put("SCHEDULE_AT", System.currentTimeMillis())), inputs);
        assertTrue(result.getBoolean("JobCreated"));
        TaskEngineService engine = new TaskEngineService();
        engine.start();
        try {
            // poll returns null after 20 seconds without a run, which fails the comparison with
            // "7".
            assertEquals("7", RecordingTask.RUNS.poll(20, TimeUnit.SECONDS));
            long deadline = System.currentTimeMillis() + 10000L;
            // After the single run, the Task_Input row is expected to vanish. The test checks
            // every 200 ms for up to 10 seconds.
            while (taskInput(result.getLong("ScheduleId")) != null && System.currentTimeMillis() < deadline) {
                Thread.sleep(200L);
            }
            assertNull(taskInput(result.getLong("ScheduleId")));
        } finally {
            engine.stop();
        }
    }

    @Test
    public void periodicScheduleIsMadeOnceAndChanged() throws Exception {
        long before = System.currentTimeMillis();
        // A period of 0 hours and 30 minutes, with a retry after 2 minutes and at most 3 failures.
        JSONObject result = ScheduleManager.addSchedule(params("PERIODIC_SCHEDULE", "periodic", new JSONObject().put("HOUR", 0).put("MINUTES", 30))
                .put("RETRY_TIME", new JSONObject().put("MINUTES", 2)).put("FAIL_MAX_COUNT", 3));
        long scheduleId = result.getLong("ScheduleId");
        long due = ((Timestamp) taskInput(scheduleId).get("SCHEDULE_TIME")).getTime();
        // The first run is due one period after creation: 30 * 60000 = 1,800,000 ms after a moment
        // between before and now.
        assertTrue(due >= before + 30 * 60000L && due <= System.currentTimeMillis() + 30 * 60000L);

        // Adding again under the same name creates nothing and returns the existing schedule's ID.
        JSONObject again = ScheduleManager.addSchedule(params("PERIODIC_SCHEDULE", "periodic", new JSONObject().put("MINUTES", 5)));
        assertFalse(again.getBoolean("JobCreated"));
        assertEquals(scheduleId, again.getLong("ScheduleId"));

        // With arguments 1 and 0, the expected TIME_PERIOD is 3600, one hour counted in seconds.
        // The last argument, 5, becomes the retry period read below.
        assertTrue(ScheduleManager.updatePeriodicSchedule(1, 0, scheduleId, "test_pool", 5));
        assertEquals(3600L, ((Number) PersistenceUtil.getSchedule(scheduleId).getRow("Periodic").get("TIME_PERIOD")).longValue());
        // The retry row is looked up by SCHEDULE_ID through a Criteria on ScheduledTask_Retry.
        assertEquals(5, ((Number) PersistenceUtil.getPersistence().get("ScheduledTask_Retry", new Criteria(Column.getColumn("ScheduledTask_Retry", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL))
                .getRow("ScheduledTask_Retry").get("RETRY_TIME_PERIOD")).intValue());

        assertTrue(ScheduleManager.disableSchedule(scheduleId));
        // Disabling leaves the Task_Input row in place with ADMIN_STATUS 4.
        assertEquals(4, ((Number) taskInput(scheduleId).get("ADMIN_STATUS")).intValue());

        // Deleting removes both the schedule name and the task name.
        ScheduleManager.deleteSchedule(new JSONArray().put(scheduleId));
        assertNull(PersistenceUtil.getIDByNameForSchedule(NAME + "periodic"));
        assertNull(PersistenceUtil.getIDByNameForTask(NAME + "periodic"));
    }

    @Test
    public void weeklyScheduleRunsOnItsDayAndTime() throws Exception {
        // DAY_OF_WEEK 2 is expected to fall on Monday, which counts Sunday as 1, as
        // java.util.Calendar does.
        JSONObject result = ScheduleManager.addSchedule(params("CALENDAR_SCHEDULE", "weekly", new JSONObject().put("HOUR", 2).put("MINUTES", 30).put("DAY_OF_WEEK", 2)));
        LocalDateTime due = ((Timestamp) taskInput(result.getLong("ScheduleId")).get("SCHEDULE_TIME")).toLocalDateTime();
        assertEquals(DayOfWeek.MONDAY, due.getDayOfWeek());
        assertEquals(2, due.getHour());
        assertEquals(30, due.getMinute());
    }

    @Test
    public void scheduleWithoutPeriodIsRefusedAndNothingStored() throws Exception {
        // An empty TIME must raise IllegalArgumentException before anything is stored. Any other
        // exception type propagates and fails the test, and no exception at all reaches the
        // AssertionError below.
        try {
            ScheduleManager.addSchedule(params("PERIODIC_SCHEDULE", "periodic", new JSONObject()));
        } catch (IllegalArgumentException expected) {
            assertNull(PersistenceUtil.getIDByNameForSchedule(NAME + "periodic"));
            return;
        }
        throw new AssertionError("A periodic schedule without a period was made");
    }
}
