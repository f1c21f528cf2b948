package com.adventnet.sa.server.imp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads exported Windows event log files (.evt, .evtx) with the Windows event utility
 * (wevtutil), which renders each event as one line of XML. Where the utility is missing (on
 * other systems) no file is read.
 */
public class ImportEvtLogs {

    private static final Logger LOGGER = Logger.getLogger(ImportEvtLogs.class.getName());

    static final int EVENTS_PER_FILE = 10000;
    private static final Pattern COMPUTER = Pattern.compile("<Computer>([^<]*)</Computer>");
    private static final Pattern TIME_CREATED = Pattern.compile("<TimeCreated SystemTime=['\"]([^'\"]+)['\"]");

    /**
     * The computer the events were logged on and the times of the first and last event, as
     * [device name, min time, max time]; null when the file cannot be read.
     *
     * @param logType  the Windows log the file holds (Security, System...)
     * @param maxCount the most events to look at, 0 for all
     */
    public List getDetails(String filePath, String logType, int maxCount) {
        final String[] device = {null};
        final long[] range = {Long.MAX_VALUE, Long.MIN_VALUE};
        boolean read = readEvents(filePath, maxCount, event -> {
            Matcher computer = COMPUTER.matcher(event);
            if (device[0] == null && computer.find()) {
                device[0] = computer.group(1);
            }
            Long time = getTime(event);
            if (time != null) {
                range[0] = Math.min(range[0], time);
                range[1] = Math.max(range[1], time);
            }
        });
        if (!read || device[0] == null || range[0] == Long.MAX_VALUE) {
            return null;
        }
        return new ArrayList<Object>(Arrays.asList(device[0], range[0], range[1]));
    }

    /**
     * Writes the events of the file within the time range (timeRange: min, max) to the files
     * fileName_0, fileName_1..., at most EVENTS_PER_FILE events each, one event a line. Returns
     * "lastIndex,eventCount".
     */
    public String importEvt(String filePath, ArrayList eventIds, ArrayList sources, String logType, int hostId, String fileName,
            int maxCount, int offset, List timeRange) throws Exception {
        final long min = timeRange != null && timeRange.size() > 0 ? ((Number) timeRange.get(0)).longValue() : Long.MIN_VALUE;
        final long max = timeRange != null && timeRange.size() > 1 ? ((Number) timeRange.get(1)).longValue() : Long.MAX_VALUE;
        final int[] counts = {0, 0};
        final BufferedWriter[] writer = {new BufferedWriter(new FileWriter(new File(fileName + "_0")))};
        try {
            readEvents(filePath, maxCount, event -> {
                Long time = getTime(event);
                if (time != null && (time < min || time > max)) {
                    return;
                }
                try {
                    if (counts[1] > 0 && counts[1] % EVENTS_PER_FILE == 0) {
                        writer[0].close();
                        writer[0] = new BufferedWriter(new FileWriter(new File(fileName + "_" + (++counts[0]))));
                    }
                    writer[0].write(event);
                    writer[0].newLine();
                    counts[1]++;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        } finally {
            writer[0].close();
        }
        return counts[0] + "," + counts[1];
    }

    private interface EventHandler {
        void handle(String event);
    }

    private static boolean readEvents(String filePath, int maxCount, EventHandler handler) {
        List<String> command = new ArrayList<String>(Arrays.asList("wevtutil", "qe", filePath, "/lf:true", "/f:xml"));
        if (maxCount > 0) {
            command.add("/c:" + maxCount);
        }
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("<Event")) {
                        handler.handle(line);
                    }
                }
            }
            return process.waitFor() == 0;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Event log file {0} could not be read: {1}", new Object[]{filePath, e.getMessage()});
            return false;
        }
    }

    private static Long getTime(String event) {
        Matcher matcher = TIME_CREATED.matcher(event);
        if (matcher.find()) {
            try {
                return Instant.parse(matcher.group(1)).toEpochMilli();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
