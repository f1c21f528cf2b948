/*
 * Starts an external process when the thread runs, merges its error output into its standard
 * output, and logs each output line tagged with the command name, followed by the exit code.
 * Callers start it as a thread. run returns only after the output reaches its end and the process
 * has exited, so the thread lives as long as the process.
 */
package com.calvodex.ela.server.enterprise;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a command with its arguments in a working directory on its own thread, logging its output
 * and exit code.
 */
public class RunCmd extends Thread {

    private static final Logger LOGGER = Logger.getLogger(RunCmd.class.getName());

    /**
     * The command name comes first and the arguments follow, as ProcessBuilder expects. A null
     * argument list leaves just the command.
     */
    private final List<String> command = new ArrayList<>();
    private final File workingDirectory;

    public RunCmd(String command, ArrayList<String> arguments, File workingDirectory) {
        super("RunCmd-" + command);
        this.command.add(command);
        if (arguments != null) {
            this.command.addAll(arguments);
        }
        this.workingDirectory = workingDirectory;
    }

    @Override
    public void run() {
        try {
            // Merging the error stream lets one reader drain all output, so the process cannot
            // stall on a full, unread error pipe.
            Process process = new ProcessBuilder(command).directory(workingDirectory).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    LOGGER.log(Level.INFO, "{0} : {1}", new Object[]{command.get(0), line});
                }
            }
            // waitFor is reached only after the output stream ends, so the exit code is logged
            // after every output line.
            LOGGER.log(Level.INFO, "{0} exited with {1}", new Object[]{command, process.waitFor()});
        } catch (IOException exp) {
            LOGGER.log(Level.WARNING, "Unable to run " + command, exp);
        } catch (InterruptedException exp) {
            // Restores the interrupt flag so the caller can still see it. No exit code is logged
            // in this case.
            Thread.currentThread().interrupt();
        }
    }
}
