package com.calvodex.ads.fw.onpremise.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs external commands. The command is given as separate arguments and never passed through a
 * shell.
 */
public class ProcessUtil {

    private static final Logger LOGGER = Logger.getLogger(ProcessUtil.class.getName());

    static final long TIMEOUT_MINUTES = 10;

    /**
     * Runs the command and gives the lines it printed (with its error output when
     * includeErrorStream). Waits at most ten minutes; a command still running then is killed.
     */
    public static List<String> executeAndGetOutput(boolean includeErrorStream, String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(Arrays.asList(command));
        builder.redirectErrorStream(includeErrorStream);
        if (!includeErrorStream) {
            builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        }
        Process process = builder.start();
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        if (!process.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            throw new IllegalStateException("Command timed out: " + command[0]);
        }
        if (process.exitValue() != 0) {
            LOGGER.log(Level.FINE, "{0} exited with {1}", new Object[] { command[0], process.exitValue() });
        }
        return lines;
    }
}
