/* Stand-in for the platform's task engine service: while started, due Task_Input rows are run every taskengine.poll.interval milliseconds (1000 by default). */
package com.adventnet.taskengine.internal;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;

public class TaskEngineService implements Service {

    @Override
    public void create(DataObject serviceDO) throws Exception {
    }

    @Override
    public void start() throws Exception {
        SchedulerBean.startPolling(Long.getLong("taskengine.poll.interval", 1000L));
    }

    @Override
    public void stop() throws Exception {
        SchedulerBean.stopPolling();
    }

    @Override
    public void destroy() throws Exception {
    }
}
