/*
 * Feeds a queue to a pool of processor threads and checks that every element reaches process, that
 * a failing element does not stop the others, and that the pool refuses a processor beyond its
 * size. A second test drains a PriorityBlockingQueue of priority runnables to check the order in
 * which waiting tasks are taken.
 */
package com.calvodex.ads.fw.common.executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvodex.ads.fw.common.executors.processor.ConcurrentQueueProcessor;
import com.calvodex.ads.fw.common.executors.processor.ProcessorPoolExecutor;
import com.calvodex.ads.fw.common.executors.processor.ProcessorPoolExecutorImpl;
import com.calvodex.ads.fw.common.executors.processor.queue.priority.Priority;
import com.calvodex.ads.fw.common.executors.processor.queue.priority.PriorityQueueFieldRunnable;
import com.calvodex.ads.fw.common.executors.queue.ConcurrentQueueImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Queued elements reach the processor threads (a failing one does not stop them), the pool keeps
 * to its size, and waiting tasks run by priority.
 */
public class ExecutorsTest {

    @Test
    public void everyQueuedElementIsProcessedEvenAfterAFailure() throws Exception {
        ConcurrentQueueImpl<String> queue = new ConcurrentQueueImpl<String>();
        List<String> done = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch latch = new CountDownLatch(3);
        // The latch counts down before the bad element throws, so all three elements count,
        // including the failing one.
        ConcurrentQueueProcessor<String> processor = new ConcurrentQueueProcessor<String>(queue) {
            @Override
            public void process(String data) {
                latch.countDown();
                if (data.equals("bad")) {
                    throw new IllegalStateException("bad element");
                }
                done.add(data);
            }

            @Override
            protected String getData() throws InterruptedException {
                // getData blocks on the queue until an element arrives.
                return queue.get();
            }
        };
        // The pool is created with room for 2 processors.
        ProcessorPoolExecutor executor = new ProcessorPoolExecutorImpl(processor, 2);
        executor.addProcessor();
        executor.addProcessor();
        try {
            // A third addProcessor throws IllegalAccessException.
            executor.addProcessor();
            fail("a third processor was started");
        } catch (IllegalAccessException expected) {
            // pool is full
        }
        queue.add("a");
        queue.add("bad");
        queue.add("b");
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        // countDown comes before done.add, so the short sleep gives the last thread time to add
        // its element.
        Thread.sleep(50);
        Collections.sort(done);
        // "bad" threw before it was added, leaving "a" and "b", which the sort puts in that order.
        assertEquals(2, done.size());
        assertEquals("a", done.get(0));
    }

    @Test
    public void higherPriorityTasksAreTakenFirst() {
        // PriorityBlockingQueue alone gives no order among equal priorities, so medium1 coming
        // before medium2 has to come from the runnables' own comparison.
        PriorityBlockingQueue<PriorityQueueFieldRunnable> waiting = new PriorityBlockingQueue<PriorityQueueFieldRunnable>();
        waiting.add(task(Priority.LOW, "low"));
        waiting.add(task(Priority.MEDIUM, "medium1"));
        waiting.add(task(Priority.HIGH, "high"));
        waiting.add(task(Priority.MEDIUM, "medium2"));
        StringBuilder order = new StringBuilder();
        while (!waiting.isEmpty()) {
            order.append(waiting.poll().toString()).append(' ');
        }
        assertEquals("high medium1 medium2 low", order.toString().trim());
    }

    /**
     * The name is returned by toString to build the order string. run is empty because the tasks
     * are never run.
     */
    private static PriorityQueueFieldRunnable task(Priority priority, String name) {
        return new PriorityQueueFieldRunnable(priority) {
            @Override
            public void run() {
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }
}
