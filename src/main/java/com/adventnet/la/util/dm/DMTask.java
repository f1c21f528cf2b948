/*
 * Runs the processes of one task one after another. For each process it loads the handler class by
 * name, creates an instance and hands it the process config, the task config and this task. It
 * then runs the handler with a statement on a new connection from RelationalAPI.
 */
package com.adventnet.la.util.dm;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the processes of one task in order, each with its own statement. A failing process is
 * logged and the next one runs.
 */
public class DMTask {

    private static final Logger LOGGER = Logger.getLogger(DMTask.class.getName());

    private final DMTaskConfig config;

    public DMTask(DMTaskConfig config) {
        this.config = config;
    }

    public DMTaskConfig getConfig() {
        return config;
    }

    public void execute() {
        for (DMProcessConfig processConfig : config.getProcesses()) {
            Connection connection = null;
            try {
                // The named class must be a DMProcessHandler with a no-argument constructor. A
                // missing class or a failed cast ends in the catch below, so only that process is
                // skipped.
                DMProcessHandler handler = (DMProcessHandler) Class.forName(processConfig.getClassName()).newInstance();
                handler.setConfig(processConfig, config, this);
                connection = RelationalAPI.getInstance().getConnection();
                try (Statement statement = connection.createStatement()) {
                    handler.executeProcess(statement);
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Process " + processConfig.getName() + " of task " + config.getName() + " failed", e);
            } finally {
                // Runs whether the handler succeeded or threw, so each process gives back the
                // connection it took before the next one starts.
                RelationalAPI.close(connection);
            }
        }
    }
}
