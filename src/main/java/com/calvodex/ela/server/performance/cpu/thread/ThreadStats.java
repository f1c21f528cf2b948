package com.calvodex.ela.server.performance.cpu.thread;

/**
 * CPU use of one JVM thread at one sampling point.
 * <p>
 * {@link #getCPUUtilizationPercent()} is the share of all processors the thread has used since the
 * JVM started; {@link #getDeltaCPUUtilizationPercent()} is the share it used between the previous
 * sample and this one. Both are rounded to two decimals.
 */
public class ThreadStats {

    private final long threadId;
    private final String threadName;
    private final double cpuUtilizationPercent;
    private final double deltaCpuUtilizationPercent;

    public ThreadStats(long threadId, String threadName, double cpuUtilizationPercent, double deltaCpuUtilizationPercent) {
        this.threadId = threadId;
        this.threadName = threadName;
        this.cpuUtilizationPercent = round(cpuUtilizationPercent);
        this.deltaCpuUtilizationPercent = round(deltaCpuUtilizationPercent);
    }

    public long getThreadId() {
        return threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public double getCPUUtilizationPercent() {
        return cpuUtilizationPercent;
    }

    public double getDeltaCPUUtilizationPercent() {
        return deltaCpuUtilizationPercent;
    }

    private static double round(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value < 0) {
            return 0;
        }
        return Math.round(value * 100) / 100.0;
    }

    @Override
    public String toString() {
        return "Id=" + threadId + " \"" + threadName + "\" [Delta:" + deltaCpuUtilizationPercent + "%,Total:" + cpuUtilizationPercent + "%]";
    }
}
