/*
 * Runs each queued MySQLCommonDiscoveryExecutor taken from the ConcurrentQueue under a time limit
 * through CommonTimerTask. It then notifies the executor's own callback with its discovery input.
 * That notification happens whether the run finished, timed out or threw.
 */
package com.calvodex.ela.server.application.mysqlserver.discovery.processor;

import com.calvodex.ela.server.application.mysqlserver.discovery.executors.MySQLCommonDiscoveryExecutor;
import com.calvodex.ela.server.application.mysqlserver.util.MySQLUtil;
import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.executors.processor.ConcurrentQueueProcessor;
import com.calvodex.itsf.common.executors.processor.extended.CommonTimerTask;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MySQLDiscoveryProcessor extends ConcurrentQueueProcessor<MySQLCommonDiscoveryExecutor> {

    private static final Logger LOGGER = Logger.getLogger(MySQLDiscoveryProcessor.class.getName());
    /**
     * Read once when the class is initialised, so a later change to the stored timeout has no
     * effect until reload. MySQLUtil falls back to 120 when the setting cannot be read.
     */
    private static final long DISCOVERY_TIMEOUT = MySQLUtil.getDiscoveryTimeout();

    public MySQLDiscoveryProcessor(ConcurrentQueue<MySQLCommonDiscoveryExecutor> queue) {
        super(queue);
    }

    @Override
    public void process(MySQLCommonDiscoveryExecutor data) throws Exception {
        try {
            CommonTimerTask.execute(() -> {
                // The executor runs only while processStatus() is true. Otherwise the task returns
                // 0 at once without doing any discovery.
                if (processStatus()) {
                    data.execute();
                }
                return 0;
            }, DISCOVERY_TIMEOUT);
        } catch (ExecutionException | TimeoutException exp) {
            LOGGER.log(Level.FINER, "MySQL discovery process timed out for device- {0}", data.getDeviceName());
        } catch (Exception exp) {
            LOGGER.log(Level.FINER, "Unable to process discovery", exp);
        } finally {
            // In the finally block, so the callback fires on success, timeout and error alike. Its
            // arguments hold only "DISCOVERY_INPUT", with no "CONFIGURATIONS" entry.
            CallBackArguments arguments = new CallBackArguments();
            arguments.put("DISCOVERY_INPUT", data.getDiscoveryInput());
            data.getProcessCallBack().callBack(arguments);
        }
    }
}
