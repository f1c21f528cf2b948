package com.adventnet.la.util.dm;

import java.sql.Statement;

/**
 * The work of one data-management process. The task creates the handler of the class its
 * configuration names, hands it the configuration, then runs it with a statement on the
 * product's database.
 */
public abstract class DMProcessHandler {

    private DMProcessConfig processConfig;
    private DMTaskConfig taskConfig;
    private DMTask task;

    public void setConfig(DMProcessConfig processConfig, DMTaskConfig taskConfig, DMTask task) {
        this.processConfig = processConfig;
        this.taskConfig = taskConfig;
        this.task = task;
    }

    public abstract void executeProcess(Statement statement) throws Exception;
}
