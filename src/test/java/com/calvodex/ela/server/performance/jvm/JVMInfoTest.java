/*
 * Checks thread CPU sampling under load. A spinner thread burns CPU while JVMInfo takes two
 * samples, each a map from thread id to ThreadStats. The test then checks that
 * getSortedCpuThreadStats returns every entry of a sample, ordered by delta CPU percent from
 * highest to lowest. The running flag is shared by the test thread and the spinner, and it is
 * cleared in finally, followed by join, so the spinner does not outlive the test.
 */
package com.calvodex.ela.server.performance.jvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.ela.server.performance.cpu.thread.ThreadStats;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/**
 * Thread CPU samples as the thread dump lists them: one map per sample, sorted by the CPU used
 * within the sample.
 */
public class JVMInfoTest {

    @Test
    public void busyThreadIsSampledAndSortedByItsShare() throws Exception {
        // An AtomicBoolean makes the flag change made on the test thread visible to the spinner's
        // loop, which reads it on every turn.
        final AtomicBoolean running = new AtomicBoolean(true);
        Thread spinner = new Thread(() -> {
            long x = 0;
            while (running.get()) {
                // Calling nanoTime on each turn gives the loop real work whose result feeds x.
                x += System.nanoTime() % 7;
            }
            // Using x after the loop gives the summed value a reader, so the loop body is not work
            // without effect.
            if (x == 42) {
                System.out.print("");
            }
        }, "cpu-spinner");
        spinner.start();
        try {
            // Two samples are asked for, and the spinner must show nonzero CPU in each of them, so
            // it has to be running during both sampling intervals.
            List<Map<Long, ThreadStats>> samples = new JVMInfo().getThreadCpuUtilizationSamples(2);
            assertEquals(2, samples.size());
            for (Map<Long, ThreadStats> sample : samples) {
                ThreadStats busy = sample.get(spinner.getId());
                assertTrue("spinner sampled", busy != null);
                assertTrue("spinner used CPU", busy.getDeltaCPUUtilizationPercent() > 0);
                List<ThreadStats> sorted = JVMInfo.getSortedCpuThreadStats(sample);
                assertEquals(sample.size(), sorted.size());
                // Compares neighbouring pairs, so the list must never rise; equal shares pass
                // because of >=.
                for (int i = 1; i < sorted.size(); i++) {
                    assertTrue(sorted.get(i - 1).getDeltaCPUUtilizationPercent() >= sorted.get(i).getDeltaCPUUtilizationPercent());
                }
            }
        } finally {
            // The flag is cleared before join; joining first would wait on a loop that never ends.
            running.set(false);
            spinner.join();
        }
    }
}
