package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.office365;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Drains one output stream of a PowerShell process on its own thread, so that the process never
 * blocks on a full pipe, and copies each line to a print stream. All that was read stays in
 * output, the lines joined without separators; output is null while nothing was read.
 */
public class PowerShellStreamHandler implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(PowerShellStreamHandler.class.getName());

    private final InputStream inputStream;
    private final PrintStream printStream;

    public volatile String output = null;

    public PowerShellStreamHandler(InputStream inputStream, PrintStream printStream) {
        this.inputStream = inputStream;
        this.printStream = printStream;
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                output = output == null ? line : output + line;
                if (printStream != null) {
                    printStream.println(line);
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "PowerShell stream closed", e);
        }
    }
}
