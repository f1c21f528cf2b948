/* Stand-in for the task engine: runs Task classes asynchronously, and runs the due Task_Input rows of stored schedules, then moves each to its next time or deletes it. */
package com.adventnet.taskengine.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerBean implements Scheduler {

    private static final Logger LOGGER = Logger.getLogger(SchedulerBean.class.getName());

    private static final int ENABLED = 3;
    private static final int DISABLED = 4;

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(daemon("TaskEngine-Timer"));
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(daemon("TaskEngine-Worker"));

    /** Task_Input instances being run now, so a slow run is not started twice. */
    private static final Set<Long> RUNNING = ConcurrentHashMap.newKeySet();
    /** SCHEDULE_TIME of the last run started per instance, so a row read before that run moved it is not run again. */
    private static final Map<Long, Long> LAST_DUE = new ConcurrentHashMap<Long, Long>();
    /** Failed runs in a row per Task_Input instance, for the retry handler. */
    private static final Map<Long, Integer> FAILURES = new ConcurrentHashMap<Long, Integer>();

    private static ScheduledFuture<?> poller;
    private static volatile boolean pollFailing;

    static synchronized void startPolling(long intervalMillis) {
        if (poller == null) {
            poller = TIMER.scheduleWithFixedDelay(SchedulerBean::poll, 0L, intervalMillis, TimeUnit.MILLISECONDS);
        }
    }

    static synchronized void stopPolling() {
        if (poller != null) {
            poller.cancel(false);
            poller = null;
        }
    }

    @Override
    public void executeAsynchronously(String className, long delay, Properties taskInputs, Row auditRow, int transactionTime) throws Exception {
        Class.forName(className);
        List<Row> inputs = new ArrayList<Row>();
        if (taskInputs != null) {
            for (Map.Entry<Object, Object> entry : taskInputs.entrySet()) {
                Row input = new Row("Default_Task_Input");
                input.set("VARIABLE_NAME", String.valueOf(entry.getKey()));
                input.set("VARIABLE_VALUE", String.valueOf(entry.getValue()));
                inputs.add(input);
            }
        }
        DataObject audit = null;
        if (auditRow != null) {
            audit = new WritableDataObject();
            audit.addRow(auditRow);
        }
        TaskContext context = new TaskContext(null, auditRow == null ? null : (Long) auditRow.get("SCHEDULE_ID"),
                auditRow == null ? null : (Long) auditRow.get("TASK_ID"), System.currentTimeMillis() + delay * 1000L, null, null, inputs, audit);
        TIMER.schedule(() -> WORKERS.execute(() -> runTask(className, context)), delay, TimeUnit.SECONDS);
    }

    @Override
    public DataObject scheduleTask(String scheduleName, String taskName, DataObject taskInputDO) throws Exception {
        Long scheduleId = PersistenceUtil.getIDByNameForSchedule(scheduleName);
        Long taskId = PersistenceUtil.getIDByNameForTask(taskName);
        if (scheduleId == null || taskId == null) {
            throw new Exception("No schedule " + scheduleName + " or no task " + taskName);
        }
        Persistence persistence = PersistenceUtil.getPersistence();
        Row input = taskInputDO.getRow("Task_Input");
        if (input == null) {
            input = new Row("Task_Input");
            taskInputDO.addRow(input);
        }
        input.set("SCHEDULE_ID", scheduleId);
        input.set("TASK_ID", taskId);
        if (input.get("ADMIN_STATUS") == null) {
            input.set("ADMIN_STATUS", Integer.valueOf(ENABLED));
        }
        if (input.get("SCHEDULE_TIME") == null) {
            long next = ScheduleUtil.calculateNextScheduleTime(PersistenceUtil.getSchedule(scheduleId), -1L, false);
            if (next < 0) {
                throw new Exception("Schedule " + scheduleName + " has no run left");
            }
            input.set("SCHEDULE_TIME", new Timestamp(next));
        }
        if (persistence.get("Scheduled_Task", byScheduleAndTask("Scheduled_Task", scheduleId, taskId)).isEmpty()) {
            Row scheduled = new Row("Scheduled_Task");
            scheduled.set("SCHEDULE_ID", scheduleId);
            scheduled.set("TASK_ID", taskId);
            scheduled.set("ADMIN_STATUS", Integer.valueOf(ENABLED));
            taskInputDO.addRow(scheduled);
        }
        DataObject stored = persistence.add(taskInputDO);
        wake();
        return stored;
    }

    @Override
    public void updateSchedule(DataObject scheduleDO) throws Exception {
        PersistenceUtil.getPersistence().update(scheduleDO);
        wake();
    }

    @Override
    public void removeSchedule(Long scheduleId) throws Exception {
        Persistence persistence = PersistenceUtil.getPersistence();
        Iterator<?> inputs = persistence.get("Task_Input", bySchedule("Task_Input", scheduleId)).getRows("Task_Input");
        while (inputs.hasNext()) {
            Object instanceId = ((Row) inputs.next()).get("INSTANCE_ID");
            persistence.delete(new Criteria(Column.getColumn("Default_Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
        }
        for (String table : new String[]{"Task_Input", "ScheduledTask_Retry", "Scheduled_Task", "Periodic", "Calendar", "Schedule"}) {
            persistence.delete(bySchedule(table, scheduleId));
        }
    }

    @Override
    public void preponeTask(Long instanceId) throws Exception {
        updateTaskInput(instanceId, "SCHEDULE_TIME", new Timestamp(System.currentTimeMillis()));
        wake();
    }

    @Override
    public void updateNextScheduleTime(UpdateQuery updateQuery) throws Exception {
        PersistenceUtil.getPersistence().update(updateQuery);
        wake();
    }

    @Override
    public void setTaskInputAdminStatus(Long instanceId, int adminStatus) throws Exception {
        updateTaskInput(instanceId, "ADMIN_STATUS", Integer.valueOf(adminStatus));
    }

    @Override
    public void setScheduledTaskAdminStatus(Long scheduleId, Long taskId, int adminStatus) throws Exception {
        UpdateQuery update = new UpdateQueryImpl("Scheduled_Task");
        update.setUpdateColumn("ADMIN_STATUS", Integer.valueOf(adminStatus));
        update.setCriteria(byScheduleAndTask("Scheduled_Task", scheduleId, taskId));
        PersistenceUtil.getPersistence().update(update);
    }

    @Override
    public void setScheduledTaskAdminStatus(String scheduleName, String taskName, int adminStatus) throws Exception {
        setScheduledTaskAdminStatus(PersistenceUtil.getIDByNameForSchedule(scheduleName), PersistenceUtil.getIDByNameForTask(taskName), adminStatus);
    }

    @Override
    public Integer getScheduledTaskAdminStatus(String scheduleName, String taskName) throws Exception {
        Row scheduled = PersistenceUtil.getPersistence().get("Scheduled_Task", byScheduleAndTask("Scheduled_Task",
                PersistenceUtil.getIDByNameForSchedule(scheduleName), PersistenceUtil.getIDByNameForTask(taskName))).getRow("Scheduled_Task");
        return scheduled == null ? null : Integer.valueOf((int) ScheduleUtil.toLong(scheduled.get("ADMIN_STATUS"), ENABLED));
    }

    /** Starts the enabled Task_Input rows whose SCHEDULE_TIME has come. */
    static void poll() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Task_Input"));
            query.addSelectColumn(Column.getColumn("Task_Input", "*"));
            Iterator<?> rows = PersistenceUtil.getPersistence().get(query).getRows("Task_Input");
            long now = System.currentTimeMillis();
            while (rows.hasNext()) {
                Row input = (Row) rows.next();
                long due = ScheduleUtil.toMillis(input.get("SCHEDULE_TIME"));
                if (due < 0 || due > now || ScheduleUtil.toLong(input.get("ADMIN_STATUS"), ENABLED) == DISABLED) {
                    continue;
                }
                Long instanceId = (Long) input.get("INSTANCE_ID");
                if (Long.valueOf(due).equals(LAST_DUE.get(instanceId)) || !RUNNING.add(instanceId)) {
                    continue;
                }
                LAST_DUE.put(instanceId, due);
                WORKERS.execute(() -> runScheduled(instanceId, (Long) input.get("SCHEDULE_ID"), (Long) input.get("TASK_ID"), due, input.get("POOL_ID")));
            }
            pollFailing = false;
        } catch (Exception e) {
            if (!pollFailing) {
                LOGGER.log(Level.WARNING, "Cannot read the due Task_Input rows", e);
            }
            pollFailing = true;
        }
    }

    /**
     * Runs one due instance unless its Scheduled_Task is disabled, then sets its next time: after
     * a failure the retry time when the task has a retry handler, else the schedule's next time
     * (from now when SKIP_MISSED_SCHEDULE and that time has passed). Without a next time the
     * instance and its inputs are deleted.
     */
    private static void runScheduled(Long instanceId, Long scheduleId, Long taskId, long due, Object poolId) {
        try {
            Persistence persistence = PersistenceUtil.getPersistence();
            DataObject schedule = PersistenceUtil.getSchedule(scheduleId.longValue(), true);
            Row scheduled = null;
            Iterator<?> tasks = schedule.getRows("Scheduled_Task");
            while (tasks.hasNext()) {
                Row row = (Row) tasks.next();
                if (taskId.equals(row.get("TASK_ID"))) {
                    scheduled = row;
                }
            }
            if (scheduled == null || ScheduleUtil.toLong(scheduled.get("ADMIN_STATUS"), ENABLED) != DISABLED) {
                boolean done = runInstance(persistence, schedule, scheduled, instanceId, scheduleId, taskId, due, poolId);
                if (!done && retry(persistence, scheduled, instanceId, scheduleId, taskId, System.currentTimeMillis())) {
                    return;
                }
            }
            FAILURES.remove(instanceId);
            long now = System.currentTimeMillis();
            long next = ScheduleUtil.calculateNextScheduleTime(schedule, due, false);
            if (next >= 0 && next <= now && scheduled != null && Boolean.TRUE.equals(scheduled.get("SKIP_MISSED_SCHEDULE"))) {
                next = ScheduleUtil.calculateNextScheduleTime(schedule, now, false);
            }
            if (next < 0) {
                LAST_DUE.remove(instanceId);
                persistence.delete(new Criteria(Column.getColumn("Default_Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
                persistence.delete(new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
            } else {
                updateTaskInput(instanceId, "SCHEDULE_TIME", new Timestamp(next));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Scheduled run of Task_Input " + instanceId + " failed", e);
        } finally {
            RUNNING.remove(instanceId);
        }
    }

    private static boolean runInstance(Persistence persistence, DataObject schedule, Row scheduled, Long instanceId, Long scheduleId,
            Long taskId, long due, Object poolId) throws Exception {
        Row task = persistence.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), taskId, QueryConstants.EQUAL)).getRow("TaskEngine_Task");
        if (task == null) {
            LOGGER.log(Level.SEVERE, "No TaskEngine_Task row with TASK_ID {0}", taskId);
            return false;
        }
        List<Row> defaults = new ArrayList<Row>();
        Iterator<?> rows = persistence.get("Default_Task_Input", new Criteria(Column.getColumn("Default_Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL)).getRows("Default_Task_Input");
        while (rows.hasNext()) {
            defaults.add((Row) rows.next());
        }
        String poolName = null;
        if (poolId != null) {
            Row pool = persistence.get("ThreadPool", new Criteria(Column.getColumn("ThreadPool", "THREADPOOL_ID"), poolId, QueryConstants.EQUAL)).getRow("ThreadPool");
            poolName = pool == null ? null : (String) pool.get("THREADPOOL_NAME");
        }
        boolean audited = scheduled != null && Boolean.TRUE.equals(scheduled.get("AUDIT_FLAG"));
        Row audit = new Row("Schedule_Audit");
        audit.set("SCHEDULE_ID", scheduleId);
        audit.set("TASK_ID", taskId);
        audit.set("TASK_INPUT_ID", instanceId);
        Row scheduleRow = schedule.getRow("Schedule");
        audit.set("SCHEDULE_NAME", scheduleRow == null ? null : scheduleRow.get("SCHEDULE_NAME"));
        audit.set("TASK_NAME", task.get("TASK_NAME"));
        audit.set("SCHEDULED_TIME", new Timestamp(due));
        audit.set("SCHEDULE_START_TIME", new Timestamp(System.currentTimeMillis()));
        DataObject auditDO = new WritableDataObject();
        auditDO.addRow(audit);
        if (audited) {
            auditDO = persistence.add(auditDO);
            audit = auditDO.getRow("Schedule_Audit");
        }
        boolean done = runTask((String) task.get("CLASS_NAME"), new TaskContext(instanceId, scheduleId, taskId, Long.valueOf(due), poolName, schedule, defaults, auditDO));
        if (audited) {
            audit.set("SCHEDULE_FINISH_TIME", new Timestamp(System.currentTimeMillis()));
            audit.set("TASK_EXECUTION_STATUS", done ? "SUCCESS" : "FAILURE");
            auditDO.updateRow(audit);
            persistence.update(auditDO);
        }
        return done;
    }

    /** Moves the instance to its next retry time, if its retry handler gives one. */
    private static boolean retry(Persistence persistence, Row scheduled, Long instanceId, Long scheduleId, Long taskId, long failedAt) throws Exception {
        if (scheduled == null || scheduled.get("RETRY_HANDLER") == null) {
            return false;
        }
        Row retryRow = persistence.get("ScheduledTask_Retry", byScheduleAndTask("ScheduledTask_Retry", scheduleId, taskId)).getRow("ScheduledTask_Retry");
        if (retryRow == null) {
            return false;
        }
        DefaultScheduleRetryHandler handler = (DefaultScheduleRetryHandler) Class.forName((String) scheduled.get("RETRY_HANDLER")).getDeclaredConstructor().newInstance();
        long at = handler.getRetryTime(retryRow, FAILURES.merge(instanceId, 1, Integer::sum), failedAt);
        if (at < 0) {
            return false;
        }
        updateTaskInput(instanceId, "SCHEDULE_TIME", new Timestamp(at));
        return true;
    }

    private static boolean runTask(String className, TaskContext context) {
        try {
            Task task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
            task.executeTask(context);
            return true;
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Task " + className + " failed, " + context, e);
            return false;
        }
    }

    private static void updateTaskInput(Long instanceId, String column, Object value) throws Exception {
        UpdateQuery update = new UpdateQueryImpl("Task_Input");
        update.setUpdateColumn(column, value);
        update.setCriteria(new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
        PersistenceUtil.getPersistence().update(update);
    }

    /** Polls at once when the engine runs, so a task made due now does not wait for the next poll. */
    private static synchronized void wake() {
        if (poller != null) {
            TIMER.execute(SchedulerBean::poll);
        }
    }

    private static Criteria bySchedule(String table, Long scheduleId) {
        return new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
    }

    private static Criteria byScheduleAndTask(String table, Long scheduleId, Long taskId) {
        return bySchedule(table, scheduleId).and(new Criteria(Column.getColumn(table, "TASK_ID"), taskId, QueryConstants.EQUAL));
    }

    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
