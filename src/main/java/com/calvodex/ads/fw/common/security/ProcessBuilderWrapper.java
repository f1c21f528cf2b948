package com.calvodex.ads.fw.common.security;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts a program with its arguments given one by one, so that no shell ever reads them.
 */
public class ProcessBuilderWrapper {

    private static final Logger LOGGER = Logger.getLogger(ProcessBuilderWrapper.class.getName());

    public static Process executeCommand(String command, List<String> arguments) throws IOException {
        return executeCommand(command, arguments, null, null, false);
    }

    /**
     * @param environment         variables added to the program's environment, may be null
     * @param directory           the working directory, null for the current one
     * @param redirectErrorStream whether the error output is merged into the output
     */
    public static Process executeCommand(String command, List<String> arguments, Map<String, String> environment,
            File directory, boolean redirectErrorStream) throws IOException {
        return executeCommand(command, arguments, environment, directory, redirectErrorStream, null);
    }

    /**
     * @param outputFile the file the output is written to, null to read it from the process
     */
    public static Process executeCommand(String command, List<String> arguments, Map<String, String> environment,
            File directory, boolean redirectErrorStream, File outputFile) throws IOException {
        if (command == null || command.trim().isEmpty()) {
            throw new IOException("No command to run");
        }
        List<String> commandLine = new ArrayList<String>();
        commandLine.add(command);
        if (arguments != null) {
            commandLine.addAll(arguments);
        }
        ProcessBuilder builder = new ProcessBuilder(commandLine);
        if (environment != null) {
            builder.environment().putAll(environment);
        }
        if (directory != null) {
            builder.directory(directory);
        }
        builder.redirectErrorStream(redirectErrorStream);
        if (outputFile != null) {
            builder.redirectOutput(outputFile);
        }
        LOGGER.log(Level.FINE, "Running {0}", command);
        return builder.start();
    }
}
