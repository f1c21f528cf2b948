package com.calvodex.ela.server.performance.jvm;

import com.calvodex.ela.server.performance.cpu.thread.ThreadStats;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Samples the CPU time of every live JVM thread.
 * <p>
 * A baseline is read first; each following sample is read {@link #getSampleIntervalMillis()} later
 * and reports, per thread, the CPU share used since the previous reading (delta) and since the JVM
 * started (total). Shares are of all available processors, so 100% means every core was busy.
 */
public class JVMInfo {

    private static final Logger LOGGER = Logger.getLogger(JVMInfo.class.getName());

    /**
     * Pause between two readings; system property "threadCpuSampleInterval" in milliseconds,
     * 500 by default.
     */
    private final long sampleIntervalMillis;

    private final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    private final RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
    private final int processors = Math.max(1, Runtime.getRuntime().availableProcessors());

    public JVMInfo() {
        long interval = 500L;
        try {
            interval = Long.parseLong(System.getProperty("threadCpuSampleInterval", "500"));
        } catch (NumberFormatException e) {
            // keep default
        }
        this.sampleIntervalMillis = Math.max(1L, interval);
    }

    /**
     * Takes {@code sampleCount} samples. Returns an empty list when thread CPU time is not
     * supported by this JVM or {@code sampleCount} is not positive; if the sampling thread is
     * interrupted, the samples taken so far are returned.
     */
    public List<Map<Long, ThreadStats>> getThreadCpuUtilizationSamples(int sampleCount) {
        List<Map<Long, ThreadStats>> samples = new ArrayList<>();
        if (sampleCount <= 0 || !threadMXBean.isThreadCpuTimeSupported()) {
            return samples;
        }
        try {
            if (!threadMXBean.isThreadCpuTimeEnabled()) {
                threadMXBean.setThreadCpuTimeEnabled(true);
            }
        } catch (UnsupportedOperationException | SecurityException e) {
            LOGGER.log(Level.FINE, "Unable to enable thread cpu time", e);
            return samples;
        }

        Map<Long, Long> previousCpu = readCpuTimes();
        long previousNanos = System.nanoTime();
        for (int i = 0; i < sampleCount; i++) {
            try {
                Thread.sleep(sampleIntervalMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            Map<Long, Long> currentCpu = readCpuTimes();
            long currentNanos = System.nanoTime();
            long wallNanos = Math.max(1L, currentNanos - previousNanos);
            long upNanos = Math.max(1L, runtimeMXBean.getUptime() * 1000000L);

            Map<Long, ThreadStats> sample = new HashMap<>();
            long[] ids = toArray(currentCpu);
            ThreadInfo[] infos = threadMXBean.getThreadInfo(ids);
            for (int j = 0; j < ids.length; j++) {
                long id = ids[j];
                Long cpu = currentCpu.get(id);
                if (cpu == null || cpu < 0) {
                    continue;
                }
                Long before = previousCpu.get(id);
                long delta = before == null || before < 0 ? cpu : Math.max(0L, cpu - before);
                String name = infos[j] != null ? infos[j].getThreadName() : String.valueOf(id);
                double total = cpu * 100.0 / ((double) upNanos * processors);
                double deltaPercent = delta * 100.0 / ((double) wallNanos * processors);
                sample.put(id, new ThreadStats(id, name, total, deltaPercent));
            }
            samples.add(sample);
            previousCpu = currentCpu;
            previousNanos = currentNanos;
        }
        return samples;
    }

    /**
     * The stats of one sample, highest delta first (ties broken by total, then id).
     */
    public static List<ThreadStats> getSortedCpuThreadStats(Map<Long, ThreadStats> sample) {
        if (sample == null || sample.isEmpty()) {
            return Collections.emptyList();
        }
        List<ThreadStats> sorted = new ArrayList<>(sample.values());
        sorted.sort(Comparator.comparingDouble(ThreadStats::getDeltaCPUUtilizationPercent).reversed()
                .thenComparing(Comparator.comparingDouble(ThreadStats::getCPUUtilizationPercent).reversed())
                .thenComparingLong(ThreadStats::getThreadId));
        return sorted;
    }

    private Map<Long, Long> readCpuTimes() {
        Map<Long, Long> times = new HashMap<>();
        for (long id : threadMXBean.getAllThreadIds()) {
            long cpu = threadMXBean.getThreadCpuTime(id);
            if (cpu >= 0) {
                times.put(id, cpu);
            }
        }
        return times;
    }

    private static long[] toArray(Map<Long, Long> map) {
        long[] ids = new long[map.size()];
        int i = 0;
        for (Long id : map.keySet()) {
            ids[i++] = id;
        }
        return ids;
    }
}
