/*
 * Queues incoming logs and evaluates incident rules on them with a pool of worker threads.
 * addLogInIncidentRuleQueue appends to one static queue, and each worker instance loops taking
 * logs and passing them to the shared IncidentRuleHandler. init starts one worker, creates that
 * shared handler and schedules a task that adds or stops workers every two seconds according to
 * queue depth, while another scheduled task logs the counters. stop and destroy only clear the
 * workers' run flags.
 */
package com.calvodex.ela.server.incident.rule;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.incident.rule.IncidentRuleHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ELAIncidentRuleHandler implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(ELAIncidentRuleHandler.class.getName());

    /**
     * Created without a capacity; MAX_QUEUE_SIZE only sets the thresholds for scaling workers and
     * does not limit additions.
     */
    private static LinkedBlockingQueue<JSONObject> incidentLogQueue = new LinkedBlockingQueue<>();
    private final AtomicBoolean status = new AtomicBoolean(true);
    /**
     * These counters are only read by the logging task.
     */
    private static final AtomicLong DATA_RECEIVED = new AtomicLong(0);
    private static final AtomicLong DATA_PROCESSED = new AtomicLong(0);
    private static final String INCIDENT_HANDLER_THREADS_COUNT = "maxIncidentRuleHandlerThread";
    private static final String INCIDENT_QUEUE_SIZE = "IncidentRuleBufferSize";
    private static final int MAX_QUEUE_SIZE;
    private static final Map<String, String> CONFIGURATIONS;
    private static final int MAX_EXECUTORS;
    private static final ExecutorService EXECUTOR_SERVICE;
    private static final List<ELAIncidentRuleHandler> PROCESSORS;
    private static final ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE ;
    private static IncidentRuleHandler<JSONObject> incidentRuleHandler = null;

    static {
        // Both settings come from system configuration; the defaults are 2 workers and a reference
        // queue size of 30000.
        CONFIGURATIONS = CommonUtil.getSysConfigurations(new String[]{INCIDENT_HANDLER_THREADS_COUNT, INCIDENT_QUEUE_SIZE});
        String incidentHandlerExec = CONFIGURATIONS.get(INCIDENT_HANDLER_THREADS_COUNT);
        MAX_EXECUTORS = incidentHandlerExec != null ? Integer.parseInt(incidentHandlerExec) : 2;
        String queueLimit = CONFIGURATIONS.get(INCIDENT_QUEUE_SIZE);
        MAX_QUEUE_SIZE = queueLimit != null ? Integer.parseInt(queueLimit) : 30000;
        SCHEDULED_EXECUTOR_SERVICE = Executors.newSingleThreadScheduledExecutor();
        EXECUTOR_SERVICE = Executors.newFixedThreadPool(MAX_EXECUTORS);
        PROCESSORS = new ArrayList<>();
        SCHEDULED_EXECUTOR_SERVICE.scheduleWithFixedDelay(() -> printProcessedData(), 1, 2, TimeUnit.SECONDS);
    }

    private static void printProcessedData() {
        LOGGER.log(Level.FINE, "Received Log count  {0}", DATA_RECEIVED.get());
        LOGGER.log(Level.FINE, "Log processed count  {0}", DATA_PROCESSED.get());
        LOGGER.log(Level.FINE, "Total executors running  {0}", PROCESSORS.size());
    }

    private ELAIncidentRuleHandler() {
    }

    public static IncidentRuleHandler<JSONObject> getIncidentRuleHandler() {
        return incidentRuleHandler;
    }

    public static void init() {
        addProcessor();
        incidentRuleHandler = new IncidentRuleHandler<JSONObject>();
        SCHEDULED_EXECUTOR_SERVICE.scheduleWithFixedDelay(() -> adjustExecutors(), 1, 2, TimeUnit.SECONDS);
    }

    public static void refreshIncidentRules() throws DataAccessException {
        if (incidentRuleHandler != null) {
            incidentRuleHandler.refreshAllIncidentRules();
        }
    }

    private static void addProcessor() {
        LOGGER.log(Level.FINE, "Going to add new executor, current processors {0}", PROCESSORS.size());
        ELAIncidentRuleHandler processor = new ELAIncidentRuleHandler();
        EXECUTOR_SERVICE.execute(processor);
        PROCESSORS.add(processor);
        LOGGER.log(Level.FINE, "New executor added successfully, current processors {0}", PROCESSORS.size());
    }

    /**
     * With the default 30000, a queue of 7500 or more adds one worker per run up to MAX_EXECUTORS,
     * fewer than 3000 stops the newest worker while more than one is listed, and sizes in between
     * change nothing.
     */
    private static void adjustExecutors() {
        int size = incidentLogQueue.size();
        if (size >= (MAX_QUEUE_SIZE / 4)) {
            if (MAX_EXECUTORS > PROCESSORS.size()) {
                addProcessor();
            }
        } else if (size < (MAX_QUEUE_SIZE / 10)) {
            int totalExecutors = PROCESSORS.size();
            if (totalExecutors > 1) {
                LOGGER.log(Level.FINE, "Going to remove existing processor, current processors {0}", PROCESSORS.size());
                // Stopping only clears the flag, so a worker waiting on an empty queue keeps its
                // pool thread until one more log arrives and is processed.
                PROCESSORS.get(totalExecutors - 1).stop();
                PROCESSORS.remove(totalExecutors - 1);
                LOGGER.log(Level.FINE, "Successfully removed existing processor, current processors {0}", PROCESSORS.size());
            }
        }
    }

    public static void destroy() {
        try {
            PROCESSORS.forEach(proc -> proc.stop());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addLogInIncidentRuleQueue(JSONObject log) {
        incidentLogQueue.add(log);
        DATA_RECEIVED.incrementAndGet();
    }

    @Override
    public void run() {
        try {
            // The flag is checked only between logs; any exception, including an interrupt inside
            // take or a failure in rule processing, is logged and ends this worker for good while
            // it stays listed in PROCESSORS.
            while (status.get()) {
                JSONObject log = incidentLogQueue.take();
                if (log != null) {
                    processIncidentRule(log);
                    DATA_PROCESSED.incrementAndGet();
                }
            }
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, exp.getMessage(), exp);
        }
    }

    public void stop() {
        status.set(false);
    }

    private void processIncidentRule(JSONObject log) {
        // Relies on init having assigned the shared handler.
        incidentRuleHandler.process(log);
    }

}
