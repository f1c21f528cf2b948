/*
 * Writes a series of JVM thread dumps to a text file under threadDumpPath, and also starts the CPU
 * monitor thread. generateThreadDump builds a ThreadDumpGenerator, which picks one file for the
 * whole series and then appends one dump per round, sleeping between rounds. Each dump pairs every
 * thread's stack info with its CPU figures from JVMInfo samples, then lists per-sample CPU use for
 * threads whose delta is not zero. Daily dumps share one file per date; other dumps get a file per
 * second.
 */
package com.calvodex.ela.server.performance.cpu;

import com.calvodex.ela.server.performance.cpu.thread.ThreadStats;
import com.calvodex.ela.server.performance.jvm.JVMInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CPUUtil{

    /**
     * The path is relative to the process working directory, so the dump folder depends on where
     * the server is launched from; getFileName reads this public, mutable field each time it
     * builds a name.
     */
    public static String threadDumpPath = ".." + File.separator + "logs" + File.separator + "threadDumps" + File.separator;
    
    public static final int DEFAULT_THREAD_DUMP_COUNT = 3;
    /**
     * Passed to Thread.sleep, so the default pause between dumps is 5 milliseconds.
     */
    public static final int DEFAULT_THREAD_DUMP_INTERVAL = 5;

    public static void generateThreadDump(boolean isDailyDump) {
        try {
            // Any exception from the dump run is printed here and not passed on to the caller.
            generateThreadDump(DEFAULT_THREAD_DUMP_COUNT, DEFAULT_THREAD_DUMP_INTERVAL, isDailyDump);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param totalCount which represents total number of thread dumps which has
     * to be taken
     * @param interval which represents the pause in milliseconds between two
     * thread dumps
     */
    public static void generateThreadDump(int totalCount, int interval, boolean isDailyDump) {
        ThreadDumpGenerator threadDumpGenerator = new ThreadDumpGenerator();
        threadDumpGenerator.dumpThread(totalCount, interval, isDailyDump);
    }

    public static class ThreadDumpGenerator {

        /**
         * @param totalCount which represents total number of thread dumps which
         * has to be taken
         * @param interval which represents for each interval the thread dump
         * has to be taken
         */
        public void dumpThread(int totalCount, long interval, boolean isDailyDump) {
            // The file is chosen once, so all totalCount dumps of one run land in the same file
            // even if the clock crosses a second boundary.
            File file = getFile(isDailyDump);
            for (int i = 0; i < totalCount; i++) {
                dumpThreadDump(file, i);
                try {
                    // The pause also follows the final dump; an interrupt is printed and the loop
                    // moves on to the next round.
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        private void dumpThreadDump(File file, int count) {
            ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();

            BufferedWriter writer = null;
            try {
                // Append mode keeps earlier dumps in the same file, such as the rest of a daily
                // series; the ten blank lines below separate this dump from the previous one.
                writer = new BufferedWriter(new FileWriter(file, true));
                for (int i = 0; i < 10; i++) {
                    writer.newLine();
                }

                JVMInfo vmInfo = new JVMInfo();

                // Both flags true ask the JMX bean to include locked monitors and ownable
                // synchronizers in each ThreadInfo.
                ThreadInfo[] threadInfoArray = threadMxBean.dumpAllThreads(true,true);

                List<Map<Long, ThreadStats>> samples = vmInfo.getThreadCpuUtilizationSamples(3);

                writer.write("-------------------------------------------------- Thread Dump " + (count + 1) + " @ " + getCurrentTimestampString(true) + "-------------------------------------------------");
                writer.newLine();

                for (ThreadInfo ti : threadInfoArray) {
                    // The CPU line is written only when samples exist; each sample holding this
                    // thread id adds one bracket, so a thread missing from a sample just gets
                    // fewer brackets.
                    if (samples != null && !samples.isEmpty()) {
                        writer.write("Thread CPU Utilization: ");
                        for (Map<Long, ThreadStats> sample : samples) {
                            if (sample.containsKey(ti.getThreadId())) {
                                ThreadStats stats = sample.get(ti.getThreadId());
                                writer.write("[Delta:" + stats.getDeltaCPUUtilizationPercent() + "%,Total:" + stats.getCPUUtilizationPercent() + "%] ");
                            }
                        }
                        writer.newLine();
                    }                   
                    writer.write(ti.toString());
                    writer.newLine();
                }
                // Any exception in this block ends the dump where it is, without a message, and
                // the finally block still closes the writer so the appended text is flushed.
                logSortedThreadCPUUsage(samples, writer);
            } catch (Exception e) {
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException e) {
                }
            }
        }

        private void logSortedThreadCPUUsage(List<Map<Long, ThreadStats>> samples, BufferedWriter writer) throws IOException {
            // A null sample list writes nothing here; an empty list writes only the heading.
            if (samples != null) {
                writer.write("----------Sorted Thread CPU Utilization----------");
                for (int i = 0; i < samples.size(); i++) {
                    writer.write("\n\n--Sample " + (i + 1) + "--");
                    writer.newLine();
                    for (ThreadStats stats : JVMInfo.getSortedCpuThreadStats(samples.get(i))) {
                        double utilization = stats.getDeltaCPUUtilizationPercent();
                        // Threads whose delta utilization is exactly zero are left out, so each
                        // sample lists only threads that used CPU.
                        if (utilization != 0) {
                            writer.write("Id=" + stats.getThreadId() + " \"" + stats.getThreadName() + "\": " + utilization + "%");
                            writer.newLine();
                        }
                    }
                }
            }
        }

        private File getFile(boolean isDailyDump) {
            File file = null;
            try {
                file = new File(getFileName(isDailyDump));
                // createDirectory makes only the last folder, threadDumps, so the logs folder
                // above it must already exist; an IOException here is dropped and the File is
                // returned anyway.
                if (!file.getParentFile().exists()) {
                    Files.createDirectory(file.getParentFile().toPath());
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
            } catch (IOException e) {
            }
            return file;
        }

        private String getFileName(boolean isDailyDump) {
            String strDate = getCurrentTimestampString(!isDailyDump);
            // Makes the stamp fit a file name: yyyy-MM-dd HH:mm:ss becomes yyyy-MM-dd_HH-mm-ss,
            // while a daily stamp yyyy-MM-dd is unchanged, so every daily dump of a date goes to
            // one file.
            strDate = strDate.replaceAll("\\s+", "_");
            strDate = strDate.replaceAll(":", "-");
            return threadDumpPath + "threadDump_" + strDate + ".txt";
        }

        private String getCurrentTimestampString(boolean includeTime) {
            SimpleDateFormat sdfDate;
            if (includeTime) {
                // A new SimpleDateFormat on each call avoids sharing that non-thread-safe class;
                // times are in the JVM default time zone.
                sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            } else {
                sdfDate = new SimpleDateFormat("yyyy-MM-dd");
            }
            Date now = new Date();
            return sdfDate.format(now);
        }
    }

    /**
     * Method to start listening for the CPU state of the system in every 100 milliseconds
     */
    public static void startCPUListener() {
        // The monitor starts only when the database notification row is enabled; each call that
        // passes this check starts another thread, created with default settings so it inherits
        // daemon status from the caller.
        if(ELACPUListener.showNotification()){
            Thread cpuThread = new Thread(new ELACPUListener());
            cpuThread.start();
        }
    }
}
