/*
 * Runs tasks through the Scheduler bean and the task engine, and records each TaskContext that
 * RecordingTask receives in a static list. One test runs a task once with inputs. The other stores
 * a one-second periodic schedule and a one-time calendar schedule, runs the engine for about four
 * and a half seconds, and then counts the runs by schedule id. The list and the latch are shared
 * with engine threads, so each test resets them before it starts work.
 */
package com.adventnet.taskengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.internal.TaskEngineService;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SchedulerTest {

    /**
     * Engine threads add to this list while the test reads it. Iterating it needs the lock that
     * the synchronized block further down takes.
     */
    static final List<TaskContext> RUNS = Collections.synchronizedList(new ArrayList<TaskContext>());
    /**
     * Volatile so that engine threads see the latch a test puts here, not an earlier one.
     */
    static volatile CountDownLatch expected = new CountDownLatch(0);

    /**
     * The engine receives this task only as a class name, so it is a public static nested class.
     */
    public static class RecordingTask implements Task {
        @Override
        public void executeTask(TaskContext taskContext) {
            RUNS.add(taskContext);
            // Counting down lets a test wait for a run instead of sleeping a fixed time.
            expected.countDown();
        }

        @Override
        public void stopTask() {
        }
    }

    private static Scheduler scheduler() throws Exception {
        return (Scheduler) BeanUtil.lookup("Scheduler");
    }

    @Test
    public void asynchronousTaskRunsOnceWithItsInputs() throws Exception {
        RUNS.clear();
        expected = new CountDownLatch(1);
        Properties inputs = new Properties();
        inputs.setProperty("SCHEDULE_ID", "42");
        // The task is named by class name, with no delay.
        scheduler().executeAsynchronously(RecordingTask.class.getName(), 0L, inputs, null, -1);

        assertTrue(expected.await(5, TimeUnit.SECONDS));
        // The extra wait leaves room for a second run, which the size check would then catch.
        Thread.sleep(300);
        assertEquals(1, RUNS.size());
        // Each default input arrives as a row with VARIABLE_NAME and VARIABLE_VALUE.
        Row input = (Row) RUNS.get(0).getDefaultTaskInputs().next();
        assertEquals("SCHEDULE_ID", input.get("VARIABLE_NAME"));
        assertEquals("42", input.get("VARIABLE_VALUE"));
    }

    /** Stores the rows as the product's schedule builders do, through the Persistence bean and the database. */
    @Test
    public void storedSchedulesRunAtTheirIntervalAndOnce() throws Exception {
        RUNS.clear();
        Persistence persistence = PersistenceUtil.getPersistence();
        // The nanoTime suffix keeps schedule and task names unique across runs, so stored rows
        // never collide.
        String name = "test_" + System.nanoTime();

        DataObject periodic = new WritableDataObject();
        Row schedule = new Row("Schedule");
        schedule.set("SCHEDULE_NAME", name + "_every");
        periodic.addRow(schedule);
        Row task = new Row("TaskEngine_Task");
        task.set("TASK_NAME", name);
        task.set("CLASS_NAME", RecordingTask.class.getName());
        periodic.addRow(task);
        Row interval = new Row("Periodic");
        // Each dependent row copies the SCHEDULE_ID held by the Schedule row, so all rows in this
        // DataObject refer to it when they are added together.
        interval.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        interval.set("TIME_PERIOD", Long.valueOf(1));
        interval.set("UNIT_OF_TIME", "Seconds");
        periodic.addRow(interval);
        Row scheduled = new Row("Scheduled_Task");
        scheduled.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        scheduled.set("TASK_ID", task.get("TASK_ID"));
        scheduled.set("ADMIN_STATUS", Integer.valueOf(3));
        periodic.addRow(scheduled);
        Row input = new Row("Task_Input");
        input.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        input.set("TASK_ID", task.get("TASK_ID"));
        input.set("SCHEDULE_TIME", new Timestamp(System.currentTimeMillis()));
        periodic.addRow(input);
        // The DataObject returned by add is the stored one, and the id is read from it.
        periodic = persistence.add(periodic);
        Long everyId = (Long) periodic.getFirstRow("Schedule").get("SCHEDULE_ID");

        DataObject once = new WritableDataObject();
        Row onceSchedule = new Row("Schedule");
        onceSchedule.set("SCHEDULE_NAME", name + "_once");
        once.addRow(onceSchedule);
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.SECOND, 2);
        CalendarRowConfig config = new CalendarRowConfig();
        config.setScheduleType("None");
        config.setExecutionTime(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), soon.get(Calendar.SECOND));
        // Calendar.MONTH counts from zero, which matches how setStartDate reads its month
        // argument.
        config.setStartDate(soon.get(Calendar.DAY_OF_MONTH), soon.get(Calendar.MONTH), soon.get(Calendar.YEAR));
        Row calendar = config.toCalendarRow();
        calendar.set("SCHEDULE_ID", onceSchedule.get("SCHEDULE_ID"));
        once.addRow(calendar);
        once = persistence.add(once);
        Long onceId = (Long) once.getFirstRow("Schedule").get("SCHEDULE_ID");
        DataObject onceInput = new WritableDataObject();
        onceInput.addRow(new Row("Task_Input"));
        // The one-time schedule is tied to the task by name through scheduleTask, not through a
        // Scheduled_Task row.
        scheduler().scheduleTask(name + "_once", name, onceInput);

        TaskEngineService engine = new TaskEngineService();
        engine.start();
        try {
            // At one run a second this allows several periodic runs, and the one-time run two
            // seconds ahead.
            Thread.sleep(4500);
        } finally {
            // Cleanup runs in finally, so the schedules and the task are removed even if the wait
            // is interrupted.
            engine.stop();
            scheduler().removeSchedule(everyId);
            scheduler().removeSchedule(onceId);
            persistence.delete(new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), name, QueryConstants.EQUAL));
        }
        List<Long> every = new ArrayList<Long>();
        int onceRuns = 0;
        synchronized (RUNS) {
            for (TaskContext run : RUNS) {
                if (everyId.equals(run.getScheduleID())) {
                    every.add(run.getActualScheduleTime());
                } else if (onceId.equals(run.getScheduleID())) {
                    onceRuns++;
                }
            }
        }
        // 4.5 seconds of one-second runs gives a few runs, so the bounds allow for start-up delay
        // on either side.
        assertTrue("runs: " + every, every.size() >= 3 && every.size() <= 6);
        for (int i = 1; i < every.size(); i++) {
            // Consecutive actual schedule times must be exactly 1000 ms apart, so each run is
            // planned from the last planned time.
            assertEquals(1000L, every.get(i) - every.get(i - 1));
        }
        assertEquals(1, onceRuns);
    }
}
